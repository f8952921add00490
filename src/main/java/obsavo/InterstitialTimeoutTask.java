/*
 * Delayed checks for one interstitial show: type 0 reports failure if onAdShow has not arrived,
 * and any other type releases the show lock if still nothing came.
 */
package obsavo;

import android.util.Log;

import com.bytedance.sdk.openadsdk.TTFullScreenVideoAd;

public final class InterstitialTimeoutTask implements Runnable {
    public final int type;
    public final TTFullScreenVideoAd ad;

    public InterstitialTimeoutTask(TTFullScreenVideoAd ad, int type) {
        this.type = type;
        this.ad = ad;
    }

    @Override
    public void run() {
        switch (this.type) {
            case 0:
                // Comparing with showingAd makes a check left over from an earlier ad do nothing
                // once another ad is showing or none is.
                if (InterstitialAds.showingAd == this.ad) {
                    if (!InterstitialAds.adShown) {
                        Log.w("InterstitialAds", "穿山甲插屏 8s 内未回调 onAdShow，先回 failed");
                        InterstitialAds.replyResult("failed");
                    }
                }
                break;
            default:
                if (InterstitialAds.showingAd == this.ad) {
                    if (!InterstitialAds.adShown) {
                        Log.w("InterstitialAds", "穿山甲插屏长时间无任何回调，复位展示锁");
                        InterstitialAds.showingAd = null;
                        InterstitialAds.showing = false;
                    }
                }
                break;
        }
    }
}
