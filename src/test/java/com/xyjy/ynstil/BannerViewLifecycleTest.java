/*
 * Exercises the banner platform view after the SDK has started: retries after failed loads, the
 * close button, dispose, and the bannerSized report. The static failNext flags on TTAdNative and
 * GDTAdSdk fail only the next request of each network, so a test sets them again before each
 * request it wants to fail. Results are read from sent, which lists in order what the app sent on
 * the ad channel, and from the view tree that adContainer reaches.
 */
package com.xyjy.ynstil;

import static com.xyjy.ynstil.BannerViewTest.create;
import static com.xyjy.ynstil.BannerViewTest.sent;
import static org.junit.Assert.assertEquals;

import android.view.View;
import android.view.ViewGroup;

import com.bytedance.sdk.openadsdk.TTAdNative;
import com.qq.e.comm.managers.GDTAdSdk;

import obsavo.ObsaVoView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The banner view's retry, close, dispose and size report. */
@RunWith(RobolectricTestRunner.class)
public class BannerViewLifecycleTest extends ChannelTest {

    /** The next request of both networks fails. */
    static void failBoth() {
        TTAdNative.failNext = true;
        GDTAdSdk.failNext = true;
    }

    static ViewGroup adContainer(ObsaVoView view) {
        // The view's root holds the ad container as its first child, and the creative is added
        // inside it.
        return (ViewGroup) ((ViewGroup) view.getView()).getChildAt(0);
    }

    @Test
    public void failedLoadRetriesAfterOneAndAHalfSecondsAndGivesUpAfterTheThirdRequest() {
        launchStarted();
        failBoth();
        ObsaVoView first = create(activity, 320);
        // At 1400 ms no retry has run and nothing is sent. By 1600 ms the retry at 1.5 s has
        // loaded.
        idle(1400);
        assertEquals("[]", sent(activity));
        idle(200);
        assertEquals("[onAdLoaded]", sent(activity));
        first.dispose();

        // Three failed requests in a row: one at creation and retries about 1.5 s and 3 s later.
        // After the third, the view gives up and sends bannerClosed once.
        failBoth();
        create(activity, 320);
        idle(1000);
        failBoth();
        idle(1500);
        failBoth();
        idle(1500);
        assertEquals("[onAdLoaded, bannerClosed]", sent(activity));
        // Another minute adds nothing, so no retry or refresh follows the give-up.
        idle(60_000);
        assertEquals("[onAdLoaded, bannerClosed]", sent(activity));
    }

    @Test
    public void closeButtonClearsTheAdAndSendsBannerClosedOnce() {
        launchStarted();
        ObsaVoView view = create(activity, 320);
        idle(500);
        view.getCloseButton().performClick();
        // A second click must not send a second bannerClosed.
        view.getCloseButton().performClick();
        assertEquals(0, adContainer(view).getChildCount());
        assertEquals(View.GONE, view.getCloseButton().getVisibility());
        idle(60_000);
        assertEquals("[onAdLoaded, bannerClosed]", sent(activity));
    }

    @Test
    public void disposeStopsRefreshAndRetryAndSendsNothing() {
        launchStarted();
        ObsaVoView loaded = create(activity, 320);
        idle(500);
        loaded.dispose();
        assertEquals(0, adContainer(loaded).getChildCount());

        failBoth();
        ObsaVoView retrying = create(activity, 320);
        idle(500);
        // Disposing during the retry wait cancels the pending retry, so this view sends neither
        // onAdLoaded nor bannerClosed.
        retrying.dispose();
        idle(60_000);
        assertEquals("[onAdLoaded]", sent(activity));
    }

    @Test
    public void contentHeightFarFromTheSlotIsSentAsBannerSized() {
        launchStarted();
        ObsaVoView view = create(activity, 320); // slot 320x150 dp at density 1
        idle(500);
        View creative = ((ViewGroup) adContainer(view).getChildAt(0)).getChildAt(0);
        for (int height : new int[] {130, 100, 30}) { // within 20%, reported, below 45 dp
            creative.getLayoutParams().height = height;
            creative.requestLayout();
            idle(100);
        }
        // Against the 150 dp slot, 130 is 20 dp off (about 13%) and ignored, 100 is 50 dp off
        // (about 33%) and sent, and 30 is under 45 dp and ignored.
        assertEquals("[onAdLoaded, bannerSized 100.0]", sent(activity));
    }
}
