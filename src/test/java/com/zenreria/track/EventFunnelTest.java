/*
 * Records each event listener call as its type, with ! appended when the call arrives off the main
 * looper, through one splash's load, show, click and close. The single comparison at the end
 * checks order and thread together.
 */
package com.zenreria.track;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.os.Looper;
import android.widget.FrameLayout;

import com.zenreria.Harness;
import com.zenreria.ZenreRia;
import com.zenreria.api.SplashAd;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** Listener side of the event funnel: one splash's funnel reaches the event listener on the main thread, in order. */
@RunWith(RobolectricTestRunner.class)
public class EventFunnelTest {

    @Test
    public void splashFunnelInOrderOnMainThread() {
        Harness.start(Harness.config(
                "{'unit_id':'e1','ad_type':'splash','slots':[{'adn':'csj','slot_id':'888000201','price':100}]}"));
        final List<String> events = new ArrayList<>();
        // Any delivery off the main thread shows up as, for example, click! and breaks the match.
        ZenreRia.setEventListener(e -> events.add(e.type + (Looper.myLooper() == Looper.getMainLooper() ? "" : "!")));
        Activity activity = Harness.activity();
        FrameLayout container = Harness.container(activity);
        SplashAd splash = new SplashAd("e1");
        splash.load(activity, new Harness.Calls());
        Harness.idle(500);
        splash.show(container);
        Harness.idle(100);
        container.getChildAt(0).performClick();
        Harness.idle(3000);
        // The unit-level ad_request and fill wrap the network-level adn_request and adn_fill, and
        // these come before impression, click and close.
        assertEquals("[ad_request, adn_request, adn_fill, fill, impression, click, close]", events.toString());
    }
}
