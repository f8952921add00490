package obsavo;

import android.util.Log;

import com.zenreria.ZenreRia;

/**
 * Runnable posted for an ObsaVoView banner, with type choosing the job: 0 syncs the slot size, 1
 * handles a load timeout, 2 waits for ZenreRia, 3 runs a retry, and any other value re-lays out a
 * loaded banner.
 */
public final class BannerTask implements Runnable {
    public final int type;
    public final ObsaVoView bannerView;

    public BannerTask(ObsaVoView bannerView, int type) {
        this.type = type;
        this.bannerView = bannerView;
    }

    @Override
    public void run() {
        switch (this.type) {
            case 0:
                this.bannerView.syncSlotSize();
                break;
            case 1:
                {
                    ObsaVoView view = this.bannerView;
                    // Each scheduled case first clears the view's handle to itself, since the task
                    // has now run.
                    view.timeoutTask = null;
                    // No retry is scheduled once the banner is disposed, closed or already loaded.
                    if (!(view.disposed || view.closed || view.loaded)) {
                        Log.w("ObsaVoView", "banner 加载超时（第 " + view.retryCount + " 次）");
                        view.scheduleRetry();
                    }
                    break;
                }
            case 2:
                {
                    ObsaVoView view = this.bannerView;
                    view.waitTask = null;
                    if (!(view.disposed || view.closed)) {
                        // If ZenreRia is not ready yet, the wait is handed back to waitForSdk
                        // instead of syncing the size.
                        if (ZenreRia.isReady()) {
                            view.syncSlotSize();
                        } else {
                            view.waitForSdk();
                        }
                    }
                    break;
                }
            case 3:
                {
                    ObsaVoView view = this.bannerView;
                    view.retryTask = null;
                    // Unlike cases 1 and 2, the retry loads without checking disposed or closed
                    // here.
                    view.loadAd();
                    break;
                }
            default:
                {
                    ObsaVoView view = this.bannerView;
                    if (!view.disposed && view.loaded) {
                        ObsaVoView.alignChildren(view);
                        view.reportContentHeight();
                        view.positionButtons();
                    }
                    break;
                }
        }
    }
}
