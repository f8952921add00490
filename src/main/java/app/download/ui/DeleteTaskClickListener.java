/*
 * Dialog click handler that acts on one download task, chosen by the fields set at construction,
 * and then closes the activity in every branch. Type 0 hands the task to
 * DownloadTaskDeleteActivity.a only when deleteFile is set; any other type either switches the
 * task to Wi-Fi only and pauses it, or hands it to that same method.
 */
package app.download.ui;

import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;

import com.byazt.qa.Downloader;
import com.byazt.ul.DownloadInfo;
import com.ss.android.socialbase.appdownloader.view.DownloadTaskDeleteActivity;

import runnables.DelayedRunnable;

public final class DeleteTaskClickListener implements DialogInterface.OnClickListener {
    public final int type;
    public final DownloadTaskDeleteActivity activity;
    public final boolean deleteFile;
    public final DownloadInfo downloadInfo;
    public final int position;

    public DeleteTaskClickListener(DownloadTaskDeleteActivity activity, boolean deleteFile, DownloadInfo downloadInfo, int position, int type) {
        this.type = type;
        this.activity = activity;
        this.deleteFile = deleteFile;
        this.downloadInfo = downloadInfo;
        this.position = position;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (this.type) {
            case 0:
                {
                    if (deleteFile) {
                        DownloadTaskDeleteActivity.a(activity, this.downloadInfo, this.position);
                    }
                    activity.finish();
                    return;
                }
            default:
                {
                    if (deleteFile) {
                        // 改为仅 Wi-Fi 下载并暂停当前任务
                        downloadInfo.setOnlyWifi(true);
                        Downloader.getInstance(activity).pause(downloadInfo.getId());
                        // The runnable holds this listener and runs on the main thread at least
                        // 100 ms later, after finish() below has already been called.
                        new Handler(Looper.getMainLooper()).postDelayed(new DelayedRunnable(12, this), 100L);
                    } else {
                        // In this branch the flag works the other way from type 0: false, not
                        // true, is what sends the task to DownloadTaskDeleteActivity.a.
                        DownloadTaskDeleteActivity.a(activity, downloadInfo, this.position);
                    }
                    activity.finish();
                    return;
                }
        }
    }
}
