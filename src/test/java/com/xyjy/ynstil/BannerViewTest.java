/*
 * Creates banner platform views through the factory registered for com.xyjy.ynstil/banner and
 * checks what they do before and after the SDK starts. create lays a view out at a given width
 * with height width × 0.46875. sent decodes every message the app posted on
 * com.xyjy.ynstil/zenreria into method names. BannerViewLifecycleTest reuses both helpers.
 */
package com.xyjy.ynstil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;

import com.zenreria.config.AdnSlot;
import com.zenreria.config.ConfigManager;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.StandardMethodCodec;

import obsavo.ObsaVoView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/** The banner platform view polls for the SDK, sizes banner_1, loads, shows label and close. */
@RunWith(RobolectricTestRunner.class)
public class BannerViewTest extends ChannelTest {

    /** Makes a view through the registered factory and lays it out as Flutter would: width × 0.46875. */
    static ObsaVoView create(MainActivity activity, int width) {
        ObsaVoView view = (ObsaVoView) activity.getFlutterEngine().getPlatformViewsController().factories
                .get("com.xyjy.ynstil/banner").create(activity, 0, null);
        // 0.46875 is 15/32, so width 320 gives 150 and width 400 gives 187.5, which rounds to 188.
        activity.setContentView(view.getView(), new ViewGroup.LayoutParams(width, Math.round(width * 0.46875f)));
        return view;
    }

    /** What the app sent on the ad channel, as "method" or "method argument". */
    static String sent(MainActivity activity) {
        List<String> calls = new ArrayList<>();
        for (ByteBuffer message : activity.getFlutterEngine().getDartExecutor().sentOn("com.xyjy.ynstil/zenreria")) {
            MethodCall call = StandardMethodCodec.INSTANCE.decodeMethodCall(message);
            // Arguments follow a space, e.g. "bannerSized 100.0"; calls without arguments show
            // only the method.
            calls.add(call.arguments == null ? call.method : call.method + " " + call.arguments);
        }
        return calls.toString();
    }

    @Test
    public void pollsForTheSdkThenSizesTheSlotLoadsAndShowsLabelAndClose() {
        launch(true);
        create(activity, 400);
        // Without start the view keeps polling for the SDK. It has sent nothing at 4900 ms, and it
        // gives up with bannerClosed between 4.9 s and 5.1 s.
        idle(4900);
        assertEquals("[]", sent(activity));
        idle(200);
        assertEquals("[bannerClosed]", sent(activity)); // gave up after its tenth poll

        ObsaVoView view = create(activity, 400);
        idle(1000);
        call("start", null);
        idle(1000);
        // Each banner_1 slot was sized from the laid-out view: 400 wide and 188 tall.
        for (AdnSlot slot : ConfigManager.getUnit("banner_1").slots) {
            assertEquals(400, slot.widthDp);
            assertEquals(188, slot.heightDp);
        }
        ViewGroup root = (ViewGroup) view.getView();
        // After the load, the ad container holds exactly one creative.
        assertEquals(1, ((ViewGroup) root.getChildAt(0)).getChildCount());
        assertEquals(View.VISIBLE, view.getAdLabel().getVisibility());
        assertEquals(View.VISIBLE, view.getCloseButton().getVisibility());
        // Indexes above 0 put the label and close button after the ad container (child 0), so they
        // draw over the ad.
        assertTrue(root.indexOfChild(view.getAdLabel()) > 0 && root.indexOfChild(view.getCloseButton()) > 0);
        // The bannerClosed comes from the first view giving up; only the second view loads.
        assertEquals("[bannerClosed, onAdLoaded]", sent(activity));
    }
}
