/*
 * Shows a splash through the channel and inspects ZenreriaAds' static views. splashContainer and
 * logoView are added straight to the window's decor view. The ad ends up as the overlay's only
 * child and skipPillView counts down. The reply comes once, when the splash is over, and then the
 * container is detached and the static field cleared. A second showSplashAd while one is up
 * answers failed.
 */
package com.xyjy.ynstil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.view.ViewGroup;
import android.widget.FrameLayout;

import obsavo.ZenreriaAds;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** A showSplashAd call covers the screen, shows the ad with a counting skip pill, answers once. */
@RunWith(RobolectricTestRunner.class)
public class SplashChannelTest extends ChannelTest {

    @Test
    public void showSplashAdShowsCountsDownAndAnswersShownOnce() {
        launchStarted();
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        List<Object> replies = call("showSplashAd", null);
        FrameLayout overlay = ZenreriaAds.splashContainer;
        assertSame(decor, overlay.getParent());
        assertSame(decor, ZenreriaAds.logoView.getParent());

        idle(1500);
        assertEquals(1, overlay.getChildCount());
        // At 1.5 s the pill shows 4 s left.
        assertEquals("跳过 4s", ZenreriaAds.skipPillView.getText().toString());
        assertEquals("[]", replies.toString());

        idle(15000);
        // By 16.5 s the splash has ended and the single reply is shown.
        assertEquals("[shown]", replies.toString());
        assertNull(overlay.getParent());
        assertNull(ZenreriaAds.splashContainer);
    }

    @Test
    public void secondShowSplashAdWhileOneIsUpFails() {
        launchStarted();
        List<Object> first = call("showSplashAd", null);
        // The second call is refused at once, while the first still ends with shown.
        assertEquals("[failed]", call("showSplashAd", null).toString());
        idle(15000);
        assertEquals("[shown]", first.toString());
    }
}
