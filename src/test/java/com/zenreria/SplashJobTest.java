/*
 * Walks the SDK's public path in order: init, start with a listener, a SplashAd load into a set-up
 * activity, and a show into its container. Everything is logged to one list, so entries 0, 1 and 2
 * are the start result, the load result and the show.
 */
package com.zenreria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.FrameLayout;



import com.zenreria.api.SplashAd;
import com.zenreria.api.SplashAdListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Init with the local config, start, and a splash served through the discovered adapters. */
@RunWith(RobolectricTestRunner.class)
public class SplashJobTest {

    @Test
    public void initStartLoadAndShowSplash() {
        final List<String> calls = new ArrayList<>();
        // The SDK must not be ready before init and start.
        assertFalse(ZenreRia.isReady());
        ZenreRia.init(RuntimeEnvironment.getApplication(), "app-1", "key-1");
        ZenreRia.start(new ZenreRia.InitListener() {
            @Override public void onSuccess() { calls.add("started"); }
            @Override public void onFail(AdError error) { calls.add("start failed " + error); }
        });
        // start reports success before returning, since the list is checked without running the
        // looper.
        assertEquals("[started]", calls.toString());
        assertTrue(ZenreRia.isReady());

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout container = new FrameLayout(activity);
        activity.setContentView(container);
        SplashAd splash = new SplashAd("splash_1");
        splash.load(activity, new SplashAdListener() {
            @Override public void onAdLoaded(String adnType) { calls.add("loaded " + adnType); }
            @Override public void onAdLoadFailed(AdError error) { calls.add("failed " + error); }
            @Override public void onAdShow() { calls.add("show"); }
            @Override public void onAdClick() { calls.add("click"); }
            @Override public void onAdClose() { calls.add("close"); }
        });
        // 500 ms lets the load finish. Either network may fill the ad, so the pattern accepts csj
        // or gdt.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(calls.toString(), calls.get(1).matches("loaded (csj|gdt)"));

        // show returns true, and 100 ms later the container holds one view and onAdShow has been
        // logged.
        assertTrue(splash.show(container));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(1, container.getChildCount());
        assertEquals("show", calls.get(2));
    }
}
