/*
 * Runs LivePluginInitRunnable twice against the Robolectric application, with the static
 * LivePluginHelper.stopAppLogOnEnterBackground flag on and then off. The first run must add the
 * callback to LivePluginHelper.initListeners, put "1" under stop_applog_on_background in the
 * builder's hostInitExtra, and raise LiveReflectFacade.initCount to 1. The second run, with the
 * flag off, must leave its builder's extras empty.
 */
package com.bytedance.android.openliveplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.bytedance.android.live.base.api.ILiveHostContextParam;
import com.bytedance.android.live.base.api.ILiveInitCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LivePluginInitRunnableTest {
    @Test
    public void registersCallbackAddsExtraOnlyWithFlagAndStartsInitOnce() {
        Application app = RuntimeEnvironment.getApplication();
        ILiveInitCallback callback = new ILiveInitCallback() { };
        ILiveHostContextParam.Builder withFlag = new ILiveHostContextParam.Builder();
        // The flag is static and read while run executes, so it must be set before the runnable
        // starts.
        LivePluginHelper.stopAppLogOnEnterBackground = true;
        new LivePluginInitRunnable(callback, withFlag, app, "app", false).run();

        assertTrue(LivePluginHelper.initListeners.contains(callback));
        assertEquals("1", withFlag.hostInitExtra.get("stop_applog_on_background"));
        assertEquals(1, LiveReflectFacade.initCount);

        ILiveHostContextParam.Builder without = new ILiveHostContextParam.Builder();
        LivePluginHelper.stopAppLogOnEnterBackground = false;
        new LivePluginInitRunnable(callback, without, app, "app", false).run();
        assertTrue(without.hostInitExtra.isEmpty());
        // The count adds up across both runs, so 2 shows the second run also started init once,
        // even though it added no extra.
        assertEquals(2, LiveReflectFacade.initCount);
    }
}
