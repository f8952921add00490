// Stand-in for the live plug-in's LivePluginHelper: keeps the init listeners and the
// stop-applog-on-background flag; LiveInitCallback.INSTANCE is the callback it gives to init.
package com.bytedance.android.openliveplugin;

import com.bytedance.android.live.base.api.ILiveInitCallback;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class LivePluginHelper {
    public static final List<ILiveInitCallback> initListeners = new CopyOnWriteArrayList<>();
    public static volatile boolean stopAppLogOnEnterBackground;

    public static void addInitListener(ILiveInitCallback callback) {
        initListeners.add(callback);
    }

    public static boolean getStopAppLogOnEnterBackground() {
        return stopAppLogOnEnterBackground;
    }

    public static class LiveInitCallback implements ILiveInitCallback {
        public static final LiveInitCallback INSTANCE = new LiveInitCallback();
    }
}
