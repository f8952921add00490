/*
 * Runs a local MediationServer holding KEY and SERVER_CONFIG, and points ZenreRia at it through
 * the zenreria.base_url property. The unit server_only exists only in the server's config, so
 * getUnit("server_only") shows whether that config is in use; splash_1 marks the local assets
 * config. The cases cover a fetch that replaces the config and a repeat that keeps it, a clock
 * offset corrected after one refused request, and a wrong key that leaves the config alone.
 */
package com.zenreria.config;

import static com.zenreria.Harness.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.zenreria.ZenreRia;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;


import server.MediationServer;

/** Start sends the signed config fetch to the server, with its 200, 304 and 401 answers. */
@RunWith(RobolectricTestRunner.class)
public class ConfigFetchTest {

    static final String KEY = "key-1";
    static final String SERVER_CONFIG = "{\"adns\":[{\"adn\":\"csj\",\"app_id\":\"5000001\"}],"
            + "\"units\":[{\"unit_id\":\"server_only\",\"ad_type\":\"splash\","
            + "\"slots\":[{\"adn\":\"csj\",\"slot_id\":\"888000009\",\"price\":100}]}]}";
    static MediationServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        // Port 0 lets the server take any free port, and baseUrl reports the port it got.
        server = new MediationServer(0, KEY, SERVER_CONFIG).start();
        System.setProperty("zenreria.base_url", server.baseUrl());
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Test
    public void startReplacesLocalConfigAndKeepsItOn304() throws Exception {
        ZenreRia.init(RuntimeEnvironment.getApplication(), "app-1", KEY);
        assertNull(ConfigManager.getUnit("server_only"));
        int before = server.configRequests.size();
        ZenreRia.start(null);
        waitFor(() -> ConfigManager.getUnit("server_only") != null);
        // The first fetch records null and the second, checked below, does not, so the repeat
        // sends something the first fetch did not.
        assertNull(server.configRequests.get(before));
        // Waiting for the ZenreRia-Config thread to end keeps the second start from overlapping
        // the first fetch.
        waitFor(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().equals("ZenreRia-Config")));

        ZenreRia.start(null);
        waitFor(() -> server.configRequests.size() == before + 2);
        assertNotNull(server.configRequests.get(before + 1));
        // After the repeat, server_only is still present and the local splash_1 still absent, so
        // the answer kept the replaced config.
        waitFor(() -> ConfigManager.getUnit("server_only") != null && ConfigManager.getUnit("splash_1") == null);
    }

    @Test
    public void clockSkewIsCorrectedAndRetriedOnce() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // A stored offset of minus ten minutes makes the first signed request fail. loadFromServer
        // retries once, which gives two requests, and then saves an offset within 2 seconds of
        // zero.
        app.getSharedPreferences("zenreria_config", Context.MODE_PRIVATE).edit()
                .putLong("clock_offset_ms", -10 * 60_000L).commit();
        ConfigManager.loadLocal(app, "zenreria_config.json");
        int before = server.configRequests.size();
        assertTrue(ConfigManager.loadFromServer(app, "app-1", KEY));
        assertEquals(before + 2, server.configRequests.size());
        long saved = app.getSharedPreferences("zenreria_config", Context.MODE_PRIVATE)
                .getLong("clock_offset_ms", -1);
        assertTrue("offset " + saved, Math.abs(saved) < 2_000);
        assertNotNull(ConfigManager.getUnit("server_only"));
    }

    @Test
    public void wrongKeyKeepsCurrentConfig() {
        Context app = RuntimeEnvironment.getApplication();
        ConfigManager.loadFromAssets(app, "zenreria_config.json");
        assertFalse(ConfigManager.loadFromServer(app, "app-1", "wrong-key"));
        assertNotNull(ConfigManager.getUnit("splash_1"));
        assertNull(ConfigManager.getUnit("server_only"));
    }
}
