// Stand-in for the CSJ (Pangle) ad SDK's entry point TTAdSdk: init keeps the config, start answers
// on the main looper (success when the config has a non-empty app id), and the SDK counts as ready
// after a successful start.
package com.bytedance.sdk.openadsdk;

import android.content.Context;

public final class TTAdSdk {

    public interface Callback {
        void success();

        void fail(int code, String msg);
    }

    private static final TTAdManager MANAGER = new TTAdManager();
    private static volatile TTAdConfig sConfig;
    private static volatile boolean sReady;

    private TTAdSdk() {
    }

    public static void init(Context context, TTAdConfig config) {
        sConfig = config;
    }

    public static void start(final Callback callback) {
        final TTAdConfig config = sConfig;
        TTAdNative.post(() -> {
            if (config == null || config.appId == null || config.appId.isEmpty()) {
                callback.fail(4000, "app id is empty or init was not called");
                return;
            }
            sReady = true;
            callback.success();
        }, 0);
    }

    public static boolean isSdkReady() {
        return sReady;
    }

    public static TTAdManager getAdManager() {
        return MANAGER;
    }
}
