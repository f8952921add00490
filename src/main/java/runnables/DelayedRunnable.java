/*
 * One Runnable type for several delayed steps. run() acts only for kind 12 and does nothing for
 * any other kind.
 */
package runnables;

import app.download.ui.DeleteTaskClickListener;

import com.byazt.qa.Downloader;

/**
 * A step run later on the main thread; kind says which. Kind 12: after the delete dialog switched
 * a task to Wi-Fi only and paused it, resume it so it waits for Wi-Fi.
 */
public final class DelayedRunnable implements Runnable {
    public final int kind;
    public final Object target;

    public DelayedRunnable(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void run() {
        if (kind == 12) {
            // For kind 12, target must be a DeleteTaskClickListener, or the cast throws
            // ClassCastException.
            DeleteTaskClickListener listener = (DeleteTaskClickListener) target;
            // The task is found again by its DownloadInfo id, through the Downloader of the
            // listener's activity.
            Downloader.getInstance(listener.activity).resume(listener.downloadInfo.getId());
        }
    }
}
