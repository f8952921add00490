// Stand-in for the download SDK's DownloadInfo: one download task, by id, and whether it may run
// only on Wi-Fi.
package com.byazt.ul;

public class DownloadInfo {
    public final int id;
    public boolean onlyWifi;

    public DownloadInfo(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    public void setOnlyWifi(boolean onlyWifi) {
        this.onlyWifi = onlyWifi;
    }
}
