// Stand-in for the live plug-in's LiveReflectFacade: initLiveInPlugin starts the plug-in's init;
// here it counts the starts.
package com.bytedance.android.openliveplugin;

import android.app.Application;

import com.bytedance.android.live.base.api.ILiveHostContextParam;
import com.bytedance.android.live.base.api.ILiveInitCallback;

public class LiveReflectFacade {
    public static volatile int initCount;

    public static void initLiveInPlugin(Application context, String appId, ILiveHostContextParam.Builder builder, boolean runInLiveProcess, ILiveInitCallback callback) {
        initCount++;
    }
}
