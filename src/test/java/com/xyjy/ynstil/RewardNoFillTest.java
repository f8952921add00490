/*
 * Makes both networks fail their next request before starting the SDK, then checks that
 * showRewardAd answers failed within 15 s.
 */
package com.xyjy.ynstil;

import static org.junit.Assert.assertEquals;

import com.bytedance.sdk.openadsdk.TTAdNative;
import com.qq.e.comm.managers.GDTAdSdk;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** A showRewardAd call answers failed when no ad network fills (a fresh process: GDT not started yet). */
@RunWith(RobolectricTestRunner.class)
public class RewardNoFillTest extends ChannelTest {

    @Test
    public void noFillAnswersFailed() {
        // Both flags are set before launchStarted so they apply to the first requests made during
        // and after start.
        GDTAdSdk.failNext = true; // GDT's start fails
        TTAdNative.failNext = true; // CSJ's request finds no fill
        launchStarted();
        List<Object> replies = call("showRewardAd", null);
        idle(15000);
        assertEquals("[failed]", replies.toString());
    }
}
