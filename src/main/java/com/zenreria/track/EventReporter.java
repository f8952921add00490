/*
 * Buffers tracking events in an in-memory deque owned by one HandlerThread, mirrors the deque to a
 * file holding one JSON object per line, and uploads the head of the deque in batches of up to 50
 * by signed POST. enqueue and flushNow only post work to that thread, so the deque, the failure
 * counter and the scheduling fields are read and written there alone. Each FLUSH run removes the
 * sent batch and rewrites the file after success or rejection, and otherwise sets a backoff floor
 * that scheduleFlush applies to every later request. start must run first; until it sets sRunning,
 * enqueue and flushNow do nothing.
 */
package com.zenreria.track;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;

import com.zenreria.config.ConfigManager;
import com.zenreria.config.ConfigSigner;
import com.zenreria.config.Endpoints;
import com.zenreria.util.AdLog;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 埋点上报队列：HandlerThread 驱动、本地文件落盘、批量 POST、
 * 指数退避重试 + 连续失败熔断。
 *
 * <p>单个事件入队的同时同步追加到本地文件 {@code filesDir/zenreria_events.log}；
 * 发送成功（或被服务端拒绝）后队首批次才从内存队列与本地文件删除，
 * 失败的事件留在内存与本地文件等待重试。下次启动由 {@link #start}
 * 把未上报事件从本地文件恢复进内存队列继续补报。
 */
final class EventReporter {

    /** 鉴权用 AppID 与密钥。 */
    private static String sAppId;
    /**
     * Used only to sign each upload URL, while sAppId is also written into every request body.
     */
    private static String sAppKey;
    private static final String FILE_NAME = "zenreria_events.log";

    /** 队列上限：超过后丢弃最早事件并告警。 */
    private static final int MAX_QUEUE = 1000;
    /** 单批次最大条数。 */
    private static final int BATCH_SIZE = 50;
    /** 定时刷出间隔。 */
    private static final long FLUSH_INTERVAL_MS = 30_000L;
    /** 指数退避基准 / 上限。 */
    private static final long BACKOFF_BASE_MS = 5_000L;
    /**
     * With BACKOFF_BASE_MS, failures 1 to 6 wait 5, 10, 20, 40, 80 and 160 s; the seventh would be
     * 320 s and is capped to 300 s.
     */
    private static final long BACKOFF_MAX_MS = 300_000L;
    /** 连续失败达到该值后熔断。 */
    private static final int MAX_CONSECUTIVE_FAILURES = 8;
    /** 熔断冷却：30 分钟后再重试。 */
    private static final long CIRCUIT_COOLDOWN_MS = 30 * 60_000L;
    /** 成功上报后，相邻批次的短暂间隔。 */
    private static final long NEXT_BATCH_DELAY_MS = 1_000L;

    /**
     * Application context set in start, used to locate the files directory and passed on for clock
     * correction.
     */
    private static Context sContext;
    /**
     * Volatile because enqueue and flushNow read these from arbitrary threads while start writes
     * them.
     */
    private static volatile Handler sHandler;
    private static volatile boolean sRunning;
    /**
     * Writes the same one-line JSON format that restoreFromDisk parses line by line; a failed
     * write is only logged, and the event can reach the file again when rewriteDisk next writes
     * the whole queue.
     */
    private static void appendToDisk(TrackEvent event) {
        try (FileOutputStream fos = new FileOutputStream(file(), true)) {
            fos.write((event.toJson().toString() + '\n').getBytes("UTF-8"));
        } catch (Throwable t) {
            AdLog.w("埋点落盘失败（内存队列仍在）: " + t.getMessage());
        }
    }

    /** 内存队列，仅在埋点线程访问。 */
    private static final ArrayDeque<TrackEvent> sQueue = new ArrayDeque<>();
    /**
     * Failure streak, earliest uptime a flush may run, and whether and when FLUSH is posted; all
     * are touched only on the handler thread.
     */
    private static int sFailures;
    private static long sNotBeforeUptime;
    private static boolean sFlushScheduled;
    private static long sScheduledAt;

    private EventReporter() {}

    /**
     * Any serialization failure returns null, which upload treats as a rejection, so the batch is
     * dropped instead of failing on every retry.
     */
    private static byte[] encode(List<TrackEvent> batch) {
        try {
            JSONArray arr = new JSONArray();
            for (TrackEvent e : batch) arr.put(e.toJson());
            JSONObject root = new JSONObject();
            root.put("app_id", sAppId);
            root.put("events", arr);
            return root.toString().getBytes("UTF-8");
        } catch (Throwable t) {
            AdLog.e("埋点请求体序列化失败", t);
            return null;
        }
    }

    /** 入队事件（任意线程调用，异步切到埋点线程）。 */
    public static void enqueue(final TrackEvent event) {
        // Events passed before start are discarded, not buffered.
        if (!sRunning || event == null) return;
        sHandler.post(new Runnable() {
            @Override
            public void run() {
                sQueue.addLast(event);
                appendToDisk(event);
                trimIfOverflow();
                // A queue of 50 or more asks for an immediate flush, fewer for one 30 s out;
                // scheduleFlush still raises either target to the backoff floor and keeps an
                // earlier pending flush.
                scheduleFlush(sQueue.size() >= BATCH_SIZE ? 0L : FLUSH_INTERVAL_MS);
            }
        });
    }

    /** 清零退避并立即尝试上报一批。 */
    public static void flushNow() {
        if (!sRunning) return;
        sHandler.post(new Runnable() {
            @Override
            public void run() {
                // Clearing the streak and the floor lets the zero-delay request below bypass a
                // backoff or circuit cooldown in progress, since the later pending FLUSH is then
                // replaced.
                sFailures = 0;
                sNotBeforeUptime = 0L;
                scheduleFlush(0L);
            }
        });
    }

    // ---------------------------------------------------------------- 内部

    private static File file() {
        return new File(sContext.getFilesDir(), FILE_NAME);
    }

    /**
     * 把内存队列当前内容重写回本地文件。先写 .tmp 再 rename 替换：写入中途崩溃
     * 只会留下一个损坏的临时文件，原文件不受影响。
     */
    private static void rewriteDisk() {
        File f = file();
        // Nothing pending means the file is removed rather than written empty, and restoreFromDisk
        // returns early on the next start.
        if (sQueue.isEmpty()) {
            if (f.exists() && !f.delete()) AdLog.w("埋点队列文件删除失败: " + f);
            return;
        }
        File tmp = new File(f.getParentFile(), FILE_NAME + ".tmp");
        try (FileOutputStream fos = new FileOutputStream(tmp, false)) {
            StringBuilder sb = new StringBuilder();
            for (TrackEvent e : sQueue) sb.append(e.toJson().toString()).append('\n');
            fos.write(sb.toString().getBytes("UTF-8"));
        } catch (Throwable t) {
            AdLog.w("埋点队列重写失败: " + t.getMessage());
            return;
        }
        if (!tmp.renameTo(f)) {
            AdLog.w("埋点队列文件替换失败，下次上报可能出现少量重复事件");
            tmp.delete();
        }
    }

    /**
     * Keeps at most one FLUSH pending and only ever moves it earlier; the target is now plus the
     * delay, raised to sNotBeforeUptime. Example: with FLUSH pending at now+20 s, a 30 s request
     * leaves it alone, while a 0 s request with no floor replaces it with an immediate run.
     */
    private static void scheduleFlush(long delayMs) {
        long now = SystemClock.uptimeMillis();
        long target = now + Math.max(0L, delayMs);
        target = Math.max(target, sNotBeforeUptime);
        if (sFlushScheduled && sScheduledAt <= target) {
            // 已有一个不更晚的调度在等，不重复排。
            return;
        }
        // Removing the pending FLUSH before reposting keeps the single-pending rule when it is
        // moved earlier.
        sHandler.removeCallbacks(FLUSH);
        sFlushScheduled = true;
        sScheduledAt = target;
        sHandler.postAtTime(FLUSH, target);
    }

    private static final Runnable FLUSH = new Runnable() {
        @Override
        public void run() {
            // Cleared on entry so scheduleFlush calls made during this run are not skipped as if a
            // flush were still pending.
            sFlushScheduled = false;
            if (sQueue.isEmpty()) return;
            // takeBatch only copies the head; since every queue access runs on this thread and
            // upload blocks it, the head still holds exactly these events when they are polled
            // below.
            List<TrackEvent> batch = takeBatch();
            int result = upload(batch);
            if (result == R_DROP) {
                // 被服务端确定性拒绝：丢弃本批防止重试堵死队列。
                AdLog.e("埋点批次被服务端拒绝，丢弃 " + batch.size() + " 条以免堵塞队列");
            }
            if (result == R_OK || result == R_DROP) {
                for (int i = 0; i < batch.size(); i++) sQueue.pollFirst();
                rewriteDisk();
                sFailures = 0;
                sNotBeforeUptime = 0L;
                // Remaining events go out one second later instead of waiting the full interval.
                if (!sQueue.isEmpty()) scheduleFlush(NEXT_BATCH_DELAY_MS);
            } else {
                // 传输失败：保留事件，退避重试。
                sFailures++;
                long delay;
                // The 8th straight failure waits 30 minutes and resets the count, so a failure
                // after the cooldown starts again at 5 s.
                if (sFailures >= MAX_CONSECUTIVE_FAILURES) {
                    // 熔断：先冷却一段时间再重试。事件始终保留在内存队列与本地文件。
                    delay = CIRCUIT_COOLDOWN_MS;
                    AdLog.w("埋点连续上报失败 " + sFailures + " 次，熔断 30 分钟（事件继续落盘，不会丢）");
                    sFailures = 0;
                } else {
                    // The shift doubles the wait per failure: failure 3 gives 5000 << 2 = 20 000
                    // ms.
                    delay = Math.min(BACKOFF_BASE_MS << (sFailures - 1), BACKOFF_MAX_MS);
                    AdLog.w("埋点上报失败，" + (delay / 1000) + "s 后重试（第 " + sFailures + " 次）");
                }
                // Stored as a floor so events enqueued during the wait cannot bring the upload
                // forward; only a success or flushNow clears it.
                sNotBeforeUptime = SystemClock.uptimeMillis() + delay;
                scheduleFlush(delay);
            }
        }
    };

    /**
     * 本地文件 → 内存队列恢复。解析失败的单行跳过，结束后重写文件去掉损坏行。
     */
    private static void restoreFromDisk() {
        // A read error keeps the events parsed so far in memory and leaves the file as it was,
        // unless a corrupt line was seen.
        File f = file();
        if (!f.exists()) return;
        int restored = 0;
        int corrupt = 0;
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(new FileInputStream(f), "UTF-8"))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.isEmpty()) continue;
                try {
                    sQueue.addLast(TrackEvent.fromJson(new JSONObject(line)));
                    restored++;
                } catch (Throwable t) {
                    corrupt++;
                }
            }
        } catch (Throwable t) {
            AdLog.w("埋点队列读取失败: " + t.getMessage());
        }
        if (restored > 0 || corrupt > 0) {
            AdLog.i("从本地恢复待上报埋点 " + restored + " 条"
                    + (corrupt > 0 ? "（跳过损坏 " + corrupt + " 条）" : ""));
        }
        // Applies the 1000-event cap to restored events too; when it trims, it rewrites the file
        // itself.
        trimIfOverflow();
        // Rewriting drops the skipped lines so they are not parsed and counted as corrupt again on
        // later starts.
        if (corrupt > 0) rewriteDisk();
    }

    /** 取出队首最多 BATCH_SIZE 条（只读，不移除；成功后才移除）。 */
    private static List<TrackEvent> takeBatch() {
        // Example: 120 queued events give a batch of 50 and 7 give 7; the deque itself is left
        // unchanged.
        int n = Math.min(sQueue.size(), BATCH_SIZE);
        List<TrackEvent> batch = new ArrayList<>(n);
        Iterator<TrackEvent> it = sQueue.iterator();
        while (it.hasNext() && batch.size() < n) batch.add(it.next());
        return batch;
    }

    private static void trimIfOverflow() {
        if (sQueue.size() <= MAX_QUEUE) return;
        int dropped = 0;
        // Trims to 90% of the cap, so 1001 events drop the oldest 101 and leave 900, giving room
        // for 100 more before the next trim and full rewrite.
        while (sQueue.size() > MAX_QUEUE * 9 / 10) {
            sQueue.pollFirst();
            dropped++;
        }
        AdLog.w("埋点队列已满(" + MAX_QUEUE + ")，丢弃最早的 " + dropped + " 条");
        rewriteDisk();
    }

    // ---------------------------------------------------------------- 传输

    private static final int R_OK = 0;     // 上报成功：移除本批
    private static final int R_RETRY = 1;  // 传输失败：保留本批重试
    private static final int R_DROP = 2;   // 确定性拒绝：丢弃本批防堵塞
    /**
     * Used only between send and upload: upload turns it into one resend, so FLUSH never sees it.
     */
    private static final int R_CLOCK_SKEW = 3; // 鉴权时间戳超窗：已校时，重签重试一次

    /**
     * 262 144 bytes, checked against the encoded body, so an oversized batch is dropped whole.
     */
    private static final int PROTOCOL_MAX_BODY = 256 * 1024;

    /**
     * Closes the stream and returns an empty string for a null stream or any read error, so
     * callers can parse or log the result without checks.
     */
    private static String readAll(InputStream in) {
        if (in == null) return "";
        try (InputStream is = in) {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int n;
            while ((n = is.read(buf)) != -1) bos.write(buf, 0, n);
            return bos.toString("UTF-8");
        } catch (Throwable t) {
            return "";
        }
    }

    /** 401 分档：40102(时间戳超窗) 且校时成功则重签重试；其余保留本批稍后重试。 */
    private static int onUnauthorized(HttpURLConnection conn) {
        // Stays 0 when the error body is missing or not JSON, which ends in R_RETRY.
        int serverCode = 0;
        try {
            serverCode = new JSONObject(readAll(conn.getErrorStream())).optInt("code", 0);
        } catch (Throwable ignored) {}
        // The clock is corrected only for server code 40102 and only when correctClockFromServer
        // reports success; otherwise the batch waits under normal backoff.
        if (serverCode == 40102
                && ConfigManager.correctClockFromServer(sContext, conn)) {
            return R_CLOCK_SKEW;
        }
        AdLog.e("埋点上报鉴权失败(401 code=" + serverCode + ")：请核对 AppID / App 密钥，"
                + "事件保留在本地等待重试");
        return R_RETRY;
    }

    private static int send(byte[] body) {
        HttpURLConnection conn = null;
        try {
            // Signed anew on every call with the current signing time, so the resend after a clock
            // correction carries a fresh signature.
            String url = ConfigSigner.signedUrl(Endpoints.EVENT_URL, sAppId, sAppKey,
                    ConfigManager.signingNowMs());
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod("POST");
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(8000);
            conn.setDoOutput(true);
            // Fixed-length mode sends the precomputed byte count as the content length instead of
            // chunking the body.
            conn.setFixedLengthStreamingMode(body.length);
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            try (OutputStream os = conn.getOutputStream()) {
                os.write(body);
            }
            int code = conn.getResponseCode();
            if (code == HttpURLConnection.HTTP_OK) {
                if (AdLog.isDebug()) AdLog.d("[埋点] 上报成功 " + readAll(conn.getInputStream()));
                return R_OK;
            }
            if (code == HttpURLConnection.HTTP_UNAUTHORIZED) return onUnauthorized(conn); // 401 分档
            // Resending the same bytes after 400 or 413 cannot succeed, so the batch is dropped;
            // other statuses and exceptions keep it for retry.
            if (code == HttpURLConnection.HTTP_BAD_REQUEST
                    || code == HttpURLConnection.HTTP_ENTITY_TOO_LARGE) {
                AdLog.e("埋点上报被拒 " + code + "：" + readAll(conn.getErrorStream()));
                return R_DROP;
            }
            AdLog.w("埋点上报响应码异常 " + code + "，稍后重试");
            return R_RETRY;
        } catch (Throwable t) {
            AdLog.w("埋点上报失败（网络异常），事件保留在本地: " + t.getMessage());
            return R_RETRY;
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    /** 上报单个批次：0 成功 / 1 稍后重试(传输失败保留) / 2 确定性拒绝(丢弃防堵塞)。
     *  按编码后字节判上限。 */
    private static int upload(List<TrackEvent> batch) {
        byte[] body = encode(batch);
        if (body == null) return R_DROP;
        if (body.length > PROTOCOL_MAX_BODY) {
            AdLog.e("埋点请求体超过 " + PROTOCOL_MAX_BODY + " 字节，丢弃本批");
            return R_DROP;
        }
        int status = send(body);
        // At most two sends per batch; a second R_CLOCK_SKEW becomes R_RETRY, so FLUSH only
        // receives R_OK, R_RETRY or R_DROP.
        if (status == R_CLOCK_SKEW) {
            // 已按服务端时间校正：重新签名后重发一次
            AdLog.i("埋点鉴权时间戳超窗，已按服务端时间校正，重新签名重试一次");
            status = send(body);
        }
        if (status == R_CLOCK_SKEW) return R_RETRY;
        return status;
    }

    // ---------------------------------------------------------------- 生命周期

    /** 启动上报线程并恢复本地未上报事件。 */
    public static void start(Context ctx, String appId, String appKey) {
        if (sRunning) return;
        // The application context is kept rather than the caller's, so a passed Activity is not
        // held by this static field.
        sContext = ctx.getApplicationContext();
        sAppId = appId;
        sAppKey = appKey;
        HandlerThread ht = new HandlerThread("ZenreRia-Event");
        ht.start();
        sHandler = new Handler(ht.getLooper());
        AdLog.i("埋点上报已启动 url=" + Endpoints.EVENT_URL + " 批量=" + BATCH_SIZE
                + " 间隔=" + (FLUSH_INTERVAL_MS / 1000) + "s 队列上限=" + MAX_QUEUE);
        // Restore is the first task on the new thread, and a restored backlog is flushed at once
        // instead of after the 30 s interval.
        sHandler.post(new Runnable() { @Override public void run() {
            restoreFromDisk();
            if (!sQueue.isEmpty()) scheduleFlush(0L);
        } });
        // Set after the restore is posted, so an event enqueued from now on is queued behind it
        // and is not read back from the file a second time.
        sRunning = true;
    }
}
