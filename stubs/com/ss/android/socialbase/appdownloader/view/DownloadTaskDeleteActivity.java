// Stand-in for the download SDK's DownloadTaskDeleteActivity: the screen asking whether to delete a
// download task; a(activity, info, position) deletes the task.
package com.ss.android.socialbase.appdownloader.view;

import android.app.Activity;

import com.byazt.qa.Downloader;
import com.byazt.ul.DownloadInfo;

public class DownloadTaskDeleteActivity extends Activity {
    public static void a(DownloadTaskDeleteActivity activity, DownloadInfo info, int position) {
        Downloader.getInstance(activity).status.put(info.getId(), "deleted");
    }
}
