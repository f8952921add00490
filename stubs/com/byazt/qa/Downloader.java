// Stand-in for the download SDK's Downloader: the one download manager, keeping what was last done
// to each task ("paused", "resumed", "deleted") by id.
package com.byazt.qa;

import android.content.Context;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Downloader {
    private static final Downloader INSTANCE = new Downloader();

    public final Map<Integer, String> status = new ConcurrentHashMap<>();

    public static Downloader getInstance(Context context) {
        return INSTANCE;
    }

    public void pause(int id) {
        status.put(id, "paused");
    }

    public void resume(int id) {
        status.put(id, "resumed");
    }
}
