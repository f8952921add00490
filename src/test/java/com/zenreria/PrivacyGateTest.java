/*
 * Calls ZenreRia.init but never start, then loads a splash, a reward ad and a banner and preloads
 * reward_1, all with one Calls log. After 6 s each request has failed with -1001 in the order it
 * was made, and neither TTAdSdk nor GDTAdSdk has started.
 */
package com.zenreria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;

import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.qq.e.comm.managers.GDTAdSdk;
import com.zenreria.api.BannerAd;
import com.zenreria.api.RewardAd;
import com.zenreria.api.SplashAd;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Privacy gate: before ZenreRia.start every load fails with -1001 and no network SDK starts. */
@RunWith(RobolectricTestRunner.class)
public class PrivacyGateTest {

    @Test
    public void loadsBeforeStartFailAndNoNetworkStarts() {
        ZenreRia.init(RuntimeEnvironment.getApplication(), "app-1", "key-1");
        Activity activity = Harness.activity();
        Harness.Calls calls = new Harness.Calls();
        new SplashAd("splash_1").load(activity, calls);
        new RewardAd("reward_1").load(activity, calls);
        new BannerAd("banner_1").load(activity, Harness.container(activity), calls);
        ZenreRia.preload(activity, "reward_1", calls);
        Harness.idle(6000);
        // Four entries, one per request, show that each was answered exactly once.
        assertEquals("[failed -1001, failed -1001, failed -1001, preload failed -1001]", calls.toString());
        assertFalse(TTAdSdk.isSdkReady());
        assertFalse(GDTAdSdk.started);
    }
}
