/*
 * Callbacks for a shown full-screen interstitial that report the result through InterstitialAds
 * and release its show lock on close.
 */
package obsavo;

import android.util.Log;

import com.bytedance.sdk.openadsdk.TTFullScreenVideoAd;
import com.xyjy.ynstil.MainActivity;

public final class FullScreenVideoInteractionListener implements TTFullScreenVideoAd.FullScreenVideoAdInteractionListener {
    public final MainActivity activity;

    public FullScreenVideoInteractionListener(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override
    public void onAdClose() {
        Log.i("InterstitialAds", "穿山甲插屏已关闭");
        InterstitialAds.replyResult("shown");
        InterstitialAds.showingAd = null;
        InterstitialAds.showing = false;
        // Closing releases the show lock and posts a preload of the next ad, which runs only if
        // ZenreRia is ready.
        InterstitialAds.mainHandler.post(new MainActivityTask(this.activity, 2));
    }

    @Override
    public void onAdShow() {
        Log.i("InterstitialAds", "穿山甲插屏已弹出");
        // Setting adShown stops both InterstitialTimeoutTask cases from acting for this ad.
        InterstitialAds.adShown = true;
        // Both onAdShow and onAdClose call replyResult with "shown".
        InterstitialAds.replyResult("shown");
    }

    /**
     * The bar click, skip and completion callbacks are left empty.
     */
    @Override
    public void onAdVideoBarClick() {
    }

    @Override
    public void onSkippedVideo() {
    }

    @Override
    public void onVideoComplete() {
    }
}
