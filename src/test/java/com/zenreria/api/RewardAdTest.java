/*
 * Loads RewardAd units r1 and r2, which share the same three slots, and checks callbacks through
 * Harness.Calls strings after idling the main looper. The cases cover a reward gated by the
 * network's validity flag, a destroy that lands while a load is still running, and a load with
 * server-side verification. That load must bypass the r2 pool and send the user and extra data to
 * both networks.
 */
package com.zenreria.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTRewardVideoAd;
import com.qq.e.ads.rewardvideo.RewardVideoAD;
import com.zenreria.Harness;
import com.zenreria.ZenreRia;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Reward load and show, the reward only when valid, and server-side verification. */
@RunWith(RobolectricTestRunner.class)
public class RewardAdTest {

    /**
     * The bidding GDT slot has no price, CSJ is fixed at 1500 and the second GDT slot at 1000, and
     * every case expects csj to win.
     */
    private static final String SLOTS = "'slots':[{'adn':'gdt','slot_id':'9000000000000004','bidding':true},"
            + "{'adn':'csj','slot_id':'888000003','price':1500},{'adn':'gdt','slot_id':'9000000000000005','price':1000}]";
    private static final String CONFIG = Harness.config(
            "{'unit_id':'r1','ad_type':'reward'," + SLOTS + "},{'unit_id':'r2','ad_type':'reward'," + SLOTS + "}");

    @Test
    public void rewardOnlyWhenValidThenClose() {
        Harness.start(CONFIG);
        Activity activity = Harness.activity();
        for (boolean valid : new boolean[] {true, false}) {
            // This is a static switch, so it is set before each pass. With false the ad still
            // plays and closes; only the reward entry is missing.
            TTRewardVideoAd.rewardValid = valid;
            Harness.Calls calls = new Harness.Calls();
            RewardAd ad = new RewardAd("r1");
            ad.load(activity, calls);
            Harness.idle(500);
            assertTrue(ad.show(activity));
            Harness.idle(3100);
            assertEquals(valid ? "[loaded csj, show, video, reward, close]" : "[loaded csj, show, video, close]",
                    calls.toString());
        }
    }

    @Test
    public void destroyDuringLiveLoadDropsTheWinner() {
        Harness.start(CONFIG);
        Activity activity = Harness.activity();
        Harness.Calls calls = new Harness.Calls();
        RewardAd ad = new RewardAd("r1");
        ad.load(activity, calls);
        // Destroy runs before any idle, so the load is still in flight; its winner is dropped,
        // with no callback and no adn type.
        ad.destroy();
        Harness.idle(500);
        assertEquals("[]", calls.toString());
        assertNull(ad.getAdnType());

        // The same RewardAd and Calls work again after destroy, and the list gains exactly one
        // loaded entry.
        ad.load(activity, calls);
        Harness.idle(500);
        assertEquals("[loaded csj]", calls.toString());
    }

    @Test
    public void serverSideVerificationSkipsCacheAndReachesNetwork() {
        Harness.start(CONFIG);
        Activity activity = Harness.activity();
        ZenreRia.preload(activity, "r2");
        Harness.idle(500);
        assertEquals(1, ZenreRia.getCachedCount("r2"));

        Harness.Calls calls = new Harness.Calls();
        new RewardAd("r2").setServerSideVerification("user-7", "extra-7").load(activity, calls);
        Harness.idle(500);
        assertEquals("[loaded csj]", calls.toString());
        // The pool still holds its one ad, while lastRewardSlot and lastOptions show that a live
        // request went to both CSJ and GDT.
        assertEquals(1, ZenreRia.getCachedCount("r2"));
        AdSlot slot = TTAdNative.lastRewardSlot;
        assertEquals("user-7", slot.getUserID());
        assertEquals("extra-7", slot.getMediationAdSlot().getExtraObject().get("gromoreExtra"));
        assertEquals("user-7", RewardVideoAD.lastOptions.getUserId());
        assertEquals("extra-7", RewardVideoAD.lastOptions.getCustomData());
    }
}
