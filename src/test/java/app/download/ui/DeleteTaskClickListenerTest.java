/*
 * Drives DeleteTaskClickListener.onClick with the flag on and off and the last argument 0 or 1. It
 * checks the status strings the Downloader records for each task id and, for the delete, that the
 * activity finishes.
 */
package app.download.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import com.byazt.qa.Downloader;
import com.byazt.ul.DownloadInfo;
import com.ss.android.socialbase.appdownloader.view.DownloadTaskDeleteActivity;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class DeleteTaskClickListenerTest {
    @Test
    public void deletesOrSwitchesToWifiOnlyByType() {
        DownloadTaskDeleteActivity activity = Robolectric.buildActivity(DownloadTaskDeleteActivity.class).setup().get();
        // Fetched the same way DelayedRunnable fetches it, so the test reads the status map that
        // the listener's work writes to.
        Downloader downloader = Downloader.getInstance(activity);
        DownloadInfo deleted = new DownloadInfo(1);
        DownloadInfo wifiOnly = new DownloadInfo(2);

        new DeleteTaskClickListener(activity, true, deleted, 0, 0).onClick(null, 0);
        assertEquals("deleted", downloader.status.get(1));
        assertTrue(activity.isFinishing());

        new DeleteTaskClickListener(activity, true, wifiOnly, 0, 1).onClick(null, 0);
        assertTrue(wifiOnly.onlyWifi);
        // Only paused so far: the resume is a kind 12 DelayedRunnable still waiting on the main
        // looper.
        assertEquals("paused", downloader.status.get(2));
        // Robolectric's paused main looper runs only the tasks due within these 100 ms, and the
        // posted resume is one of them.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals("resumed", downloader.status.get(2));

        DownloadInfo kept = new DownloadInfo(3);
        new DeleteTaskClickListener(activity, false, kept, 0, 0).onClick(null, 0);
        new DeleteTaskClickListener(activity, false, wifiOnly, 0, 1).onClick(null, 0);
        // With the flag false, type 0 gives task 3 no status at all, while type 1 marks task 2
        // deleted.
        assertFalse(downloader.status.containsKey(3));
        assertEquals("deleted", downloader.status.get(2));
    }
}
