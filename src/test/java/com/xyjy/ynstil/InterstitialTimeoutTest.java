/*
 * Uses TTAdNative.silentNext so that the next ad action never reports back, and checks both
 * timeouts. A show of the cached ad answers failed between 7.9 s and 8.1 s and keeps
 * InterstitialAds.showing set for a while after. A load with nothing cached answers failed between
 * 9.9 s and 10.1 s while InterstitialAds.loading stays set.
 */
package com.xyjy.ynstil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.bytedance.sdk.openadsdk.TTAdNative;

import obsavo.InterstitialAds;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** A show that never reports answers failed at 8 s and frees the lock later; a silent load fails at its timeout. */
@RunWith(RobolectricTestRunner.class)
public class InterstitialTimeoutTest extends ChannelTest {

    @Test
    public void silentShowAndSilentLoadAnswerFailed() {
        launchStarted();
        call("showSplashAd", null);
        call("preloadInterstitialAd", null);
        // 15 s lets the splash finish and the preload fill the cache before the show.
        idle(15000);

        TTAdNative.silentNext = true;
        List<Object> replies = call("showInterstitialAd", null); // the cached ad never shows
        idle(7900);
        assertEquals("[]", replies.toString());
        idle(200);
        assertEquals("[failed]", replies.toString());
        // The lock outlasts the failed reply, so a show right after it still fails.
        assertEquals("[failed]", call("showInterstitialAd", null).toString()); // still locked
        idle(60000);
        assertFalse(InterstitialAds.showing);

        TTAdNative.silentNext = true;
        replies = call("showInterstitialAd", null); // nothing cached: the load never answers
        idle(9900);
        assertEquals("[]", replies.toString());
        idle(200);
        assertEquals("[failed]", replies.toString());
        // The timeout answers the caller while the loading flag is still set.
        assertTrue(InterstitialAds.loading);
    }
}
