/*
 * Checks the preload pool through ZenreRia.preload, getCachedCount and the AdEvent stream from
 * setEventListener. A reward load takes the pooled ad at once, its impression is marked as a cache
 * hit, and auto_refill puts a new ad back. clearCache empties the pool, expire_ms drops a stale
 * ad, and a banner take is refilled after refill_min_interval_sec.
 */
package com.zenreria.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.zenreria.Harness;
import com.zenreria.ZenreRia;
import com.zenreria.api.BannerAd;
import com.zenreria.api.RewardAd;
import com.zenreria.track.AdEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** Preload fills the pool, a load takes it as a cache hit, auto refill, clear, expiry. */
@RunWith(RobolectricTestRunner.class)
public class PreloadCacheTest {

    private static final String CONFIG = Harness.config(
            "{'unit_id':'p1','ad_type':'reward','auto_refill':true,'slots':[{'adn':'csj','slot_id':'888000011','price':1000}]},"
            + "{'unit_id':'p2','ad_type':'reward','expire_ms':2000,'slots':[{'adn':'csj','slot_id':'888000012','price':1000}]},"
            + "{'unit_id':'b1','ad_type':'banner','cache_size':1,'auto_refill':true,'refill_min_interval_sec':1,"
            + "'slots':[{'adn':'csj','slot_id':'888000013','price':300}]}");

    @Test
    public void preloadTakeRefillClearAndExpire() {
        Harness.start(CONFIG);
        Activity activity = Harness.activity();
        final List<AdEvent> events = new ArrayList<>();
        ZenreRia.setEventListener(events::add);
        Harness.Calls calls = new Harness.Calls();
        ZenreRia.preload(activity, "p1", calls);
        Harness.idle(500);
        assertEquals("[preloaded csj]", calls.toString());
        assertEquals(1, ZenreRia.getCachedCount("p1"));

        RewardAd ad = new RewardAd("p1");
        // No idle comes between this load and the check, so a pool hit reports loaded
        // synchronously.
        ad.load(activity, calls);
        assertEquals("[preloaded csj, loaded csj]", calls.toString());
        assertTrue(ad.show(activity));
        Harness.idle(500);
        AdEvent impression = null;
        boolean refilled = false;
        for (AdEvent e : events) {
            if (e.type.equals("impression")) impression = e;
            refilled |= e.type.equals("ad_request") && "refill".equals(e.loadSource);
        }
        assertTrue(impression.cacheHit);
        assertTrue(refilled);
        // The refill request is answered within the 500 ms idle, bringing the count back to one.
        assertEquals(1, ZenreRia.getCachedCount("p1"));

        ZenreRia.clearCache();
        assertEquals(0, ZenreRia.getCachedCount("p1"));

        ZenreRia.preload(activity, "p2");
        Harness.idle(500);
        assertEquals(1, ZenreRia.getCachedCount("p2"));
        // Preloaded within the first 500 ms idle, the ad is at least 2,000 ms old once this idle
        // ends. That reaches expire_ms of 2000, so the ad no longer counts.
        Harness.idle(2000);
        assertEquals(0, ZenreRia.getCachedCount("p2"));
    }

    @Test
    public void bannerTakeRefills() {
        Harness.start(CONFIG);
        Activity activity = Harness.activity();
        final List<AdEvent> events = new ArrayList<>();
        ZenreRia.setEventListener(events::add);
        BannerAd.preload(activity, "b1");
        Harness.idle(500);
        assertEquals(1, ZenreRia.getCachedCount("b1"));

        Harness.Calls calls = new Harness.Calls();
        new BannerAd("b1").load(activity, Harness.container(activity), calls);
        assertTrue(calls.contains("loaded csj"));
        // The banner's take also happens without an idle and empties its cache_size 1 pool.
        assertEquals(0, ZenreRia.getCachedCount("b1"));
        // The 1,500 ms wait passes the 1-second refill_min_interval_sec and leaves time for the
        // refill to load.
        Harness.idle(1500);
        boolean refilled = false;
        for (AdEvent e : events) {
            refilled |= e.type.equals("ad_request") && "refill".equals(e.loadSource);
        }
        assertTrue(refilled);
        assertEquals(1, ZenreRia.getCachedCount("b1"));
    }
}
