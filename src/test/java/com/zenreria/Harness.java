/*
 * Helpers shared by the SDK tests. config builds a JSON config with two adns and the given units.
 * start stores that JSON as the cached remote config in SharedPreferences and then calls
 * ZenreRia.init and start. activity and container give a set-up Activity with an empty FrameLayout
 * as its content. idle advances the main looper, waitFor polls work on other threads, and Calls
 * records each listener callback as a short word that tests compare through toString.
 */
package com.zenreria;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.widget.FrameLayout;

import com.zenreria.api.BannerAdListener;
import com.zenreria.api.RewardAdListener;
import com.zenreria.api.SplashAdListener;
import com.zenreria.cache.AdPreloader;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;

/** Shared test steps: a test config, init + start, a resumed activity, the main looper, a call log. */
public final class Harness {

    /** A config with both networks and the given units; single quotes stand for double. */
    public static String config(String units) {
        // For example, units "{'id':'splash_1'}" gives {"adns":[...],"units":[{"id":"splash_1"}]}.
        // Every single quote becomes a double quote, so units cannot contain a literal apostrophe.
        return ("{'adns':[{'adn':'csj','app_id':'5000001'},{'adn':'gdt','app_id':'1200000001'}],'units':["
                + units + "]}").replace('\'', '"');
    }

    /** Puts json where the SDK keeps its cached remote config (read before the asset), then init and start. */
    public static void start(String json) {
        Application app = RuntimeEnvironment.getApplication();
        // With null nothing is written, and the SDK reads whatever config it would find without
        // this helper.
        if (json != null) {
            app.getSharedPreferences("zenreria_config", 0).edit().putString("remote_json", json).commit();
        }
        ZenreRia.init(app, "app-1", "key-1");
        // A null listener, so the start result is not reported.
        ZenreRia.start(null);
    }

    public static Activity activity() {
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** A new empty container set as the activity's content view. */
    public static FrameLayout container(Activity activity) {
        FrameLayout container = new FrameLayout(activity);
        activity.setContentView(container);
        return container;
    }

    public static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Waits up to 5 s for work on other threads, running the main looper meanwhile. */
    public static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        // 200 rounds of 25 ms is about 5 s of real time. Each round also drains the main looper,
        // so callbacks that other threads posted to it are delivered.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            org.robolectric.shadows.ShadowLooper.idleMainLooper();
        }
        // Checked once more after the loop, so a timeout fails the test here.
        org.junit.Assert.assertTrue(done.getAsBoolean());
    }

    /** Records every callback of the ad listeners as a short word. */
    public static class Calls extends ArrayList<String>
            implements SplashAdListener, BannerAdListener, RewardAdListener, AdPreloader.PreloadListener {
        /**
         * Each entry starts with a word for its callback, e.g. "loaded csj" or "failed -1001".
         */
        @Override public void onAdLoaded(String adnType) { add("loaded " + adnType); }
        @Override public void onAdLoadFailed(AdError error) { add("failed " + error.code); }
        @Override public void onAdShow() { add("show"); }
        @Override public void onAdClick() { add("click"); }
        @Override public void onAdClose() { add("close"); }
        @Override public void onVideoComplete() { add("video"); }
        @Override public void onReward() { add("reward"); }
        @Override public void onSuccess(String unitId, String adnType) { add("preloaded " + adnType); }
        @Override public void onFail(String unitId, AdError error) { add("preload failed " + error.code); }
    }
}
