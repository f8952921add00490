// Stand-in for the CSJ ad SDK's TTAdManager: answers the SDK version and hands out TTAdNative.
package com.bytedance.sdk.openadsdk;

import android.content.Context;

public class TTAdManager {

    TTAdManager() {
    }

    public String getSDKVersion() {
        return "7.7.1.6";
    }

    public TTAdNative createAdNative(Context context) {
        return new TTAdNative(context);
    }
}
