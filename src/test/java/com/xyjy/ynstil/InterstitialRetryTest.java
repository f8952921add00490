/*
 * Starts the SDK without the splash, so the preload keeps failing, and watches
 * InterstitialAds.retryCount step up until retryTask is null and nothing is cached. Later, a show
 * before the splash answers failed. After the splash, a show with an empty cache loads on demand
 * and answers shown, while a second show meanwhile is refused.
 */
package com.xyjy.ynstil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import obsavo.InterstitialAds;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** Before CSJ has started: the preload retries 5, 10, 15 s apart and stops; a show loads on demand. */
@RunWith(RobolectricTestRunner.class)
public class InterstitialRetryTest extends ChannelTest {

    @Test
    public void failedPreloadRetriesUpToCapAndShowLoadsThenShows() {
        launchStarted();
        call("preloadInterstitialAd", null);
        // The count reaches 1 by 4.1 s, 2 by 9.1 s, and 3 between 18.9 s and 19.1 s, which are
        // gaps of about 5 s and then 10 s.
        idle(4100);
        assertEquals(1, InterstitialAds.retryCount);
        idle(5000);
        assertEquals(2, InterstitialAds.retryCount);
        idle(9800);
        assertEquals(2, InterstitialAds.retryCount);
        idle(200);
        assertEquals(3, InterstitialAds.retryCount);
        idle(60000);
        // After another minute no retry is scheduled and nothing was cached, so the retries have
        // stopped at their cap.
        assertNull(InterstitialAds.retryTask);
        assertNull(InterstitialAds.cachedAd);

        List<Object> failed = call("showInterstitialAd", null); // CSJ not started: no fill
        idle(100);
        assertEquals("[failed]", failed.toString());

        call("showSplashAd", null);
        idle(15000);
        List<Object> replies = call("showInterstitialAd", null);
        // While the on-demand load is pending, a second show fails at once.
        assertEquals("[failed]", call("showInterstitialAd", null).toString()); // one is pending
        idle(100);
        assertEquals("[shown]", replies.toString());
    }
}
