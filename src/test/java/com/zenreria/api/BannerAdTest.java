/*
 * Runs BannerAd on the Robolectric main looper and checks each scenario by the string form of its
 * own Harness.Calls, so both the order and the number of listener callbacks matter. The idle times
 * are set against the 30-second refresh_interval_sec: 500 ms lets a load finish, 30,000 ms lets
 * one refresh run, and 90,000 ms would let three more run. That last wait is how the tests show
 * that nothing restarts after a close or a destroy.
 */
package com.zenreria.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.FrameLayout;

import com.qq.e.ads.banner2.UnifiedBannerView;
import com.zenreria.Harness;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

/** A banner shows itself, refreshes, closes on its own close mark (CSJ and GDT), and stops on destroy. */
@RunWith(RobolectricTestRunner.class)
public class BannerAdTest {

    /**
     * Unit b1 offers CSJ at 300 against GDT at 200, and every expected string names csj, so the
     * higher price is the one shown. Unit b2 has only a GDT slot, which is why its banner view can
     * be cast to UnifiedBannerView in the last scenario.
     */
    private static final String CONFIG = Harness.config(
            "{'unit_id':'b1','ad_type':'banner','refresh_interval_sec':30,'slots':["
            + "{'adn':'csj','slot_id':'888000002','price':300,'width_dp':320,'height_dp':150},"
            + "{'adn':'gdt','slot_id':'9000000000000003','price':200,'width_dp':320,'height_dp':150}]},"
            + "{'unit_id':'b2','ad_type':'banner','refresh_interval_sec':30,'slots':[{'adn':'gdt','slot_id':'9000000000000006','price':200}]}");

    @Test
    public void showsRefreshesClosesAndDestroys() {
        Harness.start(CONFIG);
        Activity activity = Harness.activity();
        FrameLayout container = Harness.container(activity);
        Harness.Calls calls = new Harness.Calls();
        BannerAd banner = new BannerAd("b1");
        banner.load(activity, container, calls);
        Harness.idle(500);
        assertEquals("[show, loaded csj]", calls.toString());
        View first = container.getChildAt(0);

        // One refresh interval later the old view is replaced, not stacked: there is still one
        // child, it is a different object, and a second show and loaded pair appears.
        Harness.idle(30_000);
        assertEquals(1, container.getChildCount());
        assertNotSame(first, container.getChildAt(0));
        assertEquals("[show, loaded csj, show, loaded csj]", calls.toString());

        ArrayList<View> close = new ArrayList<>();
        container.findViewsWithText(close, "close", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        close.get(0).performClick();
        assertEquals(0, container.getChildCount());
        Harness.idle(90_000);
        assertEquals("[show, loaded csj, show, loaded csj, close]", calls.toString());

        FrameLayout other = Harness.container(activity);
        Harness.Calls otherCalls = new Harness.Calls();
        BannerAd second = new BannerAd("b1");
        second.load(activity, other, otherCalls);
        Harness.idle(500);
        // Destroy empties the container but, unlike a click on the close mark, adds no close
        // callback, and the 90-second wait after it shows that no refresh restarts.
        second.destroy();
        assertEquals(0, other.getChildCount());
        Harness.idle(90_000);
        assertEquals("[show, loaded csj]", otherCalls.toString());

        FrameLayout gdtContainer = Harness.container(activity);
        Harness.Calls gdtCalls = new Harness.Calls();
        new BannerAd("b2").load(activity, gdtContainer, gdtCalls);
        Harness.idle(500);
        ((UnifiedBannerView) gdtContainer.getChildAt(0)).closeView.performClick();
        assertEquals(0, gdtContainer.getChildCount());
        Harness.idle(90_000);
        assertEquals("[show, loaded gdt, close]", gdtCalls.toString());
    }

    @Test
    public void closeDuringRefreshRoundKeepsBannerClosed() {
        Harness.start(CONFIG);
        Activity activity = Harness.activity();
        FrameLayout container = Harness.container(activity);
        long[] loadedAt = new long[1];
        Harness.Calls calls = new Harness.Calls() {
            @Override public void onAdLoaded(String adnType) {
                loadedAt[0] = SystemClock.uptimeMillis();
                super.onAdLoaded(adnType);
            }
        };
        new BannerAd("b1").load(activity, container, calls);
        Harness.idle(500);
        // Queued behind the refresh tick, so the close lands while the refresh round is in flight.
        new Handler(Looper.getMainLooper()).postAtTime(() -> {
            ArrayList<View> close = new ArrayList<>();
            container.findViewsWithText(close, "close", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
            close.get(0).performClick();
        }, loadedAt[0] + 30_000);
        Harness.idle(90_000);
        assertEquals(0, container.getChildCount());
        // The refresh round begun at that tick must not bring the banner back: the container stays
        // empty and there is no second show or loaded entry.
        assertEquals("[show, loaded csj, close]", calls.toString());
    }
}
