/*
 * Follows one interstitial through the ad channel. A show before start answers failed. After start
 * and the launch splash, preloadInterstitialAd fills InterstitialAds.cachedAd about 4 s later. A
 * show then takes the cached ad at once, answers shown and holds InterstitialAds.showing, so
 * another show fails. When the ad closes the lock clears and a new ad is preloaded into the cache.
 */
package com.xyjy.ynstil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;

import com.bytedance.sdk.openadsdk.TTFullScreenVideoAd;

import obsavo.InterstitialAds;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** The preload fills the cache 4 s later; a show uses it, locks out a second call, refills on close. */
@RunWith(RobolectricTestRunner.class)
public class InterstitialChannelTest extends ChannelTest {

    @Test
    public void preloadCachesThenShowAnswersShownAndClosePreloadsNext() {
        launch(true);
        assertEquals("[failed]", call("showInterstitialAd", null).toString()); // SDK not ready yet
        call("start", null);
        idle(100);
        call("showSplashAd", null); // the launch splash starts the CSJ network
        assertEquals("[true]", call("preloadInterstitialAd", null).toString());
        // The cache is still empty at 3900 ms and filled by 4100 ms.
        idle(3900);
        assertNull(InterstitialAds.cachedAd);
        idle(200);
        TTFullScreenVideoAd cached = InterstitialAds.cachedAd;
        assertNotNull(cached);
        idle(15000); // the splash ends

        List<Object> replies = call("showInterstitialAd", null);
        // The show empties the cache synchronously, before its reply arrives.
        assertNull(InterstitialAds.cachedAd);
        idle(100);
        assertEquals("[shown]", replies.toString());
        assertEquals("[failed]", call("showInterstitialAd", null).toString()); // one is showing
        idle(3500);
        assertFalse(InterstitialAds.showing);
        assertNotNull(InterstitialAds.cachedAd);
        // A different instance shows the close triggered a fresh preload rather than keeping the
        // shown ad.
        assertNotSame(cached, InterstitialAds.cachedAd);
        assertEquals("[shown]", replies.toString());
    }
}
