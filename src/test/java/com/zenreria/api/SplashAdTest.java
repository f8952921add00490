/*
 * Loads and shows SplashAd through Harness, checking callbacks as Harness.Calls strings and the
 * pool through ZenreRia.getCachedCount. One case goes through load, show, click and close and then
 * refuses a second show. The other gives CSJ no answer and times the -1004 failure against
 * total_timeout_ms.
 */
package com.zenreria.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.FrameLayout;

import com.bytedance.sdk.openadsdk.TTAdNative;
import com.zenreria.Harness;
import com.zenreria.ZenreRia;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Splash load and show, through the pool when cache_size > 0, and the total timeout. */
@RunWith(RobolectricTestRunner.class)
public class SplashAdTest {

    /**
     * s_slow and s_live differ only in cache_size 0, so the timeout case runs once through the
     * pool and once on the live path.
     */
    private static final String CONFIG = Harness.config(
            "{'unit_id':'s_pool','ad_type':'splash','slots':[{'adn':'gdt','slot_id':'9000000000000001','bidding':true},"
            + "{'adn':'csj','slot_id':'888000001','price':800},{'adn':'gdt','slot_id':'9000000000000002','price':500}]},"
            + "{'unit_id':'s_slow','ad_type':'splash','total_timeout_ms':1000,'slots':[{'adn':'csj','slot_id':'888000009'}]},"
            + "{'unit_id':'s_live','ad_type':'splash','total_timeout_ms':1000,'cache_size':0,'slots':[{'adn':'csj','slot_id':'888000009'}]}");

    @Test
    public void loadThroughPoolThenShowClickCloseAndNoSecondShow() {
        Harness.start(CONFIG);
        Activity activity = Harness.activity();
        FrameLayout container = Harness.container(activity);
        Harness.Calls calls = new Harness.Calls();
        SplashAd splash = new SplashAd("s_pool");
        splash.load(activity, calls);
        Harness.idle(500);
        assertEquals("[loaded csj]", calls.toString());
        // The count is zero after the load because the ad was handed to this SplashAd rather than
        // left in the pool.
        assertEquals(0, ZenreRia.getCachedCount("s_pool"));

        assertTrue(splash.show(container));
        Harness.idle(100);
        container.getChildAt(0).performClick();
        Harness.idle(3000);
        assertEquals("[loaded csj, show, click, close]", calls.toString());
        assertFalse(splash.show(container));
    }

    @Test
    public void noFillWithinTotalTimeoutFailsWithMinus1004() {
        Harness.start(CONFIG);
        Activity activity = Harness.activity();
        for (String unit : new String[] {"s_slow", "s_live"}) {
            Harness.Calls calls = new Harness.Calls();
            // silentNext keeps the next CSJ request from ever answering, so only the timeout can
            // end the load.
            TTAdNative.silentNext = true;
            new SplashAd(unit).load(activity, calls);
            // This 990 ms wait and the 20 ms after it bracket the 1000 ms timeout: nothing has
            // happened by 990 ms, and failed -1004 has arrived by 1010 ms.
            Harness.idle(990);
            assertEquals(unit, "[]", calls.toString());
            Harness.idle(20);
            assertEquals(unit, "[failed -1004]", calls.toString());
        }
    }
}
