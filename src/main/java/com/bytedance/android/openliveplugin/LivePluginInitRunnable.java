/*
 * Deferred live-plugin start-up: when run, it registers the caller's init callback with
 * LivePluginHelper, optionally adds a "stop_applog_on_background" extra to the host context
 * builder, then passes the stored application context, app id, builder and process flag to
 * LiveReflectFacade.initLiveInPlugin.
 */
package com.bytedance.android.openliveplugin;

import android.app.Application;

import util.KeyValueMapFactory;

import com.bytedance.android.live.base.api.ILiveHostContextParam;
import com.bytedance.android.live.base.api.ILiveInitCallback;

class LivePluginInitRunnable implements Runnable {
    private final ILiveInitCallback liveInitCallback;
    private final ILiveHostContextParam.Builder builder;
    private final Application context;
    private final String appId;
    private final boolean runInLiveProcess;

    LivePluginInitRunnable(ILiveInitCallback liveInitCallback, ILiveHostContextParam.Builder builder, Application context, String appId, boolean runInLiveProcess) {
        this.liveInitCallback = liveInitCallback;
        this.builder = builder;
        this.context = context;
        this.appId = appId;
        this.runInLiveProcess = runInLiveProcess;
    }

    @Override
    public void run() {
        // Registered before initLiveInPlugin is called, so the listener is already in place when
        // initialization begins.
        LivePluginHelper.addInitListener(this.liveInitCallback);
        if (LivePluginHelper.getStopAppLogOnEnterBackground()) {
            // The extra must go on the builder before the builder is handed on below; when the
            // flag is false, no key is added.
            this.builder.addHostInitExtra(KeyValueMapFactory.mapOf("stop_applog_on_background", "1"));
        }
        // The caller's callback is not passed here; the shared
        // LivePluginHelper.LiveInitCallback.INSTANCE is passed instead.
        LiveReflectFacade.initLiveInPlugin(this.context, this.appId, this.builder, this.runInLiveProcess, LivePluginHelper.LiveInitCallback.INSTANCE);
    }
}
