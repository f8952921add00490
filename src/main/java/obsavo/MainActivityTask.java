/*
 * Main-thread preload jobs for interstitials, chosen by type: 0 runs a scheduled preload, 1 a
 * retry, and any other value the preload posted after an ad closes.
 */
package obsavo;

import android.util.Log;

import com.xyjy.ynstil.MainActivity;

import adstate.AdMixStatus;

public final class MainActivityTask implements Runnable {
    public final MainActivity activity;
    public final int type;

    public MainActivityTask(final MainActivity activity, final int type) {
        this.type = type;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (this.type) {
            case 0:
                {
                    // Both scheduled-preload markers are reset before preload runs, since this
                    // task is no longer pending.
                    InterstitialAds.preloadTask = null;
                    InterstitialAds.preloadScheduled = false;
                    InterstitialAds.preload(this.activity);
                    return;
                }
            case 1:
                {
                    // The retry handle is cleared whether or not the retry goes ahead.
                    InterstitialAds.retryTask = null;
                    // The retry is dropped if ZenreRia is not ready or the activity is finishing or
                    // destroyed.
                    if (!AdMixStatus.ready) {
                        Log.i("InterstitialAds", "预热重试取消：ZenreRia 未就绪");
                    } else if (!this.activity.isFinishing() && !this.activity.isDestroyed()) {
                        InterstitialAds.preload(this.activity);
                    } else {
                        Log.i("InterstitialAds", "预热重试取消：Activity 已销毁");
                    }
                    return;
                }
            default:
                {
                    // Posted after an interstitial closes; preloads the next one only when ZenreRia
                    // is ready.
                    if (AdMixStatus.ready) {
                        InterstitialAds.preload(this.activity);
                    }
                    return;
                }
        }
    }
}
