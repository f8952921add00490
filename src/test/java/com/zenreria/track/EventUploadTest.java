/*
 * Starts ZenreRia against a local MediationServer serving the asset config, then loads splash_1
 * repeatedly to produce events. Events are written to zenreria_events.log in the files directory
 * first, and flushEvents sends them. The log then stays or goes depending on the status the server
 * returns, which nextEventStatus sets one answer at a time.
 */
package com.zenreria.track;

import static com.zenreria.Harness.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.zenreria.AdError;
import com.zenreria.ZenreRia;
import com.zenreria.api.SplashAd;
import com.zenreria.api.SplashAdListener;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;

import server.MediationServer;

/** The event upload: batched, signed, persisted on disk until the server takes or refuses the batch. */
@RunWith(RobolectricTestRunner.class)
public class EventUploadTest {

    static void loadSplash(Activity activity) {
        new SplashAd("splash_1").load(activity, new SplashAdListener() {
            @Override public void onAdLoaded(String adnType) {}
            @Override public void onAdLoadFailed(AdError error) {}
            @Override public void onAdShow() {}
            @Override public void onAdClick() {}
            @Override public void onAdClose() {}
        });
        // Running the posted main-looper work lets the load and its events proceed.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void eventsUploadAsOneSignedBatchAndRetryOrDropByStatus() throws Exception {
        String config = new String(RuntimeEnvironment.getApplication().getAssets()
                .open("zenreria_config.json").readAllBytes(), "UTF-8");
        MediationServer server = new MediationServer(0, "key-1", config).start();
        System.setProperty("zenreria.base_url", server.baseUrl());
        try {
            ZenreRia.init(RuntimeEnvironment.getApplication(), "app-1", "key-1");
            ZenreRia.start(null);
            Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
            File log = new File(activity.getFilesDir(), "zenreria_events.log");

            loadSplash(activity);
            // Events reach disk before any flush is asked for.
            waitFor(log::exists);
            ZenreRia.flushEvents();
            waitFor(() -> server.batches.size() == 1);
            JSONObject batch = new JSONObject(server.batches.get(0));
            assertEquals("app-1", batch.getString("app_id"));
            assertTrue(batch.getJSONArray("events").length() >= 2);
            waitFor(() -> !log.exists());

            server.nextEventStatus = 500;
            loadSplash(activity);
            ZenreRia.flushEvents();
            // The server sets nextEventStatus back to 0 once it has used it, which shows this
            // answer was sent. The 200 ms sleep then gives any deletion time to happen, so a log
            // still present means a 500 keeps the batch for a later try.
            waitFor(() -> server.nextEventStatus == 0);
            Thread.sleep(200);
            assertTrue(log.exists());

            // A 400 refuses the batch for good: the log goes, yet batches still holds one entry,
            // so only accepted batches are recorded.
            server.nextEventStatus = 400;
            ZenreRia.flushEvents();
            waitFor(() -> server.nextEventStatus == 0);
            waitFor(() -> !log.exists());
            assertEquals(1, server.batches.size());
        } finally {
            server.stop();
        }
    }
}
