/*
 * Checks how the showRewardAd reply depends on the time between the show and the reward, kept in
 * ZenreriaAds.rewardStartTime. In the default run the reward comes 3 s after the show and the
 * reply is rewarded. Moving the start time 1 s later cuts the gap to 2 s and the reply becomes
 * closed. Setting TTRewardVideoAd.rewardValid to false also gives closed.
 */
package com.xyjy.ynstil;

import static org.junit.Assert.assertEquals;

import android.os.SystemClock;

import com.bytedance.sdk.openadsdk.TTRewardVideoAd;

import obsavo.ZenreriaAds;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** A showRewardAd call answers rewarded when the reward comes 3 s or more after the show, else closed. */
@RunWith(RobolectricTestRunner.class)
public class RewardChannelTest extends ChannelTest {

    @Test
    public void rewardThreeSecondsAfterShowAnswersRewarded() {
        launchStarted();
        List<Object> replies = call("showRewardAd", null);
        idle(10000);
        assertEquals("[rewarded]", replies.toString());
    }

    @Test
    public void rewardSoonerThanThreeSecondsAnswersClosed() {
        launchStarted();
        List<Object> replies = call("showRewardAd", null);
        idle(1000);
        // As if the show had been reported a second later: the reward now comes 2 s after it.
        ZenreriaAds.rewardStartTime = SystemClock.elapsedRealtime();
        // The reward still comes on its own schedule, now 2 s after the moved start time, which is
        // under 3 s, so the reply is closed.
        idle(10000);
        assertEquals("[closed]", replies.toString());
    }

    @Test
    public void noRewardAnswersClosed() {
        TTRewardVideoAd.rewardValid = false;
        launchStarted();
        List<Object> replies = call("showRewardAd", null);
        idle(10000);
        // The static flag is restored before the assert, so a failing assert cannot leave it false
        // for later tests.
        TTRewardVideoAd.rewardValid = true;
        assertEquals("[closed]", replies.toString());
    }
}
