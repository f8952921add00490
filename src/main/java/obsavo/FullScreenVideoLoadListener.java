/*
 * Load callbacks for an interstitial: both outcomes cancel the load timeout and clear loading,
 * then either run the failure callback or cache the ad and show it when a request is waiting.
 */
package obsavo;

import android.util.Log;

import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTFullScreenVideoAd;
import com.xyjy.ynstil.MainActivity;

import callbacks.LoadFallback;

public final class FullScreenVideoLoadListener implements TTAdNative.FullScreenVideoAdListener {
    public final MainActivity activity;
    public final LoadFallback failureCallback;

    public FullScreenVideoLoadListener(LoadFallback failureCallback, MainActivity activity) {
        this.failureCallback = failureCallback;
        this.activity = activity;
    }

    @Override
    public void onError(int code, String message) {
        // Cancelling first keeps the timeout from also firing for a load that has already ended.
        InterstitialAds.cancelLoadTimeout();
        InterstitialAds.loading = false;
        Log.w("InterstitialAds", "穿山甲插屏无填充 code=" + code + " msg=" + message);
        this.failureCallback.invoke();
    }

    @Override
    public void onFullScreenVideoAdLoad(TTFullScreenVideoAd ad) {
        InterstitialAds.cancelLoadTimeout();
        InterstitialAds.loading = false;
        // A null ad is treated like an error and goes to the failure callback.
        if (ad == null) {
            this.failureCallback.invoke();
        } else {
            Log.i("InterstitialAds", "穿山甲插屏加载成功");
            // A successful load resets the retry counter.
            InterstitialAds.retryCount = 0;
            InterstitialAds.cachedAd = ad;
            // 有等待中的展示请求时立即展示
            if (InterstitialAds.pendingResult != null) {
                InterstitialAds.show(this.activity, ad);
            }
        }
    }

    @Override
    public void onFullScreenVideoCached(TTFullScreenVideoAd ad) {
    }

    @Override
    public void onFullScreenVideoCached() {
    }
}
