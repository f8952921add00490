/*
 * Runs the app end to end under Robolectric. It starts a MediationServer with port 0 and the
 * zenreria_config.json asset and puts its baseUrl in the zenreria.base_url system property. It
 * then launches MainActivity with consent and calls start, showSplashAd and showRewardAd in turn,
 * printing each reply.
 */
package com.xyjy.ynstil;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import server.MediationServer;

/**
 * The app's start: MainActivity under Robolectric (the Android host), the SDK pointed at the
 * stand-in server on this machine, and a short Dart side that calls the ad channel and prints
 * each reply. Not part of the test run; README names the command.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp extends ChannelTest {

    @Test
    public void run() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The asset is read as UTF-8 text and handed to the server as its config.
        String config = new String(app.getAssets().open("zenreria_config.json").readAllBytes(), "UTF-8");
        MediationServer server = new MediationServer(0, "YOUR_ZENRERIA_APP_KEY", config).start();
        // Set before launch, so it is already in place when the activity and the SDK start.
        System.setProperty("zenreria.base_url", server.baseUrl());
        try {
            launch(true);
            for (String method : new String[] {"start", "showSplashAd", "showRewardAd"}) {
                List<Object> replies = call(method, null);
                // Each call gets 15 s of looper time, the span the splash tests give a splash to
                // end and reply.
                idle(15000);
                System.out.println(method + " -> " + replies);
            }
        } finally {
            // The server is stopped even if a call throws.
            server.stop();
        }
    }
}
