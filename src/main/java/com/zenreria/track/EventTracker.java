/*
 * Collects tracking events: begin creates a TrackSession with a fresh request id and records its
 * request with the expired-cache count for that unit. dispatch forwards each event to
 * EventReporter's queue and, as an AdEvent snapshot, to the current listener on the main thread.
 * start must be called first; until then dispatch and noteCacheExpired do nothing.
 */
package com.zenreria.track;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.zenreria.config.AdUnit;
import com.zenreria.config.ConfigManager;
import com.zenreria.config.ConfigSigner;
import com.zenreria.util.AdLog;

import java.util.HashMap;
import java.util.Map;

/**
 * 埋点门面：广告流程各节点的统一采集入口，负责
 * 把 {@link TrackEvent} 交给 {@link EventReporter} 批量上报并通知接入方监听器，
 * 并返回 {@link TrackSession} 承载单次请求的事件链。
 */
public final class EventTracker {

    /** 进程级会话标识（进程内恒定）。 */
    private static final String SESSION_ID = "s" + ConfigSigner.nonce();

    private static volatile boolean sEnabled;
    private static volatile AdEventListener sListener;
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    /**
     * 过期广告缓存次数累积：广告位 ID → 个数。由下一条 {@link #begin} 开链时取走并回显。
     */
    private static final Map<String, Integer> sCacheExpired = new HashMap<>();

    private EventTracker() {}

    /**
     * 开启埋点（幂等，只有首次调用生效），同时启动上报队列。
     */
    public static void start(Context ctx, String appId, String appKey) {
        if (sEnabled) return;
        sEnabled = true;
        EventReporter.start(ctx, appId, appKey);
        AdLog.i("埋点采集已开启 session=" + SESSION_ID);
    }

    /**
     * 设置事件监听器；传 null 关闭。回调在主线程。
     */
    public static void setListener(AdEventListener listener) {
        sListener = listener;
    }

    /**
     * 开始一次广告位请求，返回承载本次事件链的会话。
     */
    public static TrackSession begin(AdUnit adUnit) {
        return begin(adUnit, null, null);
    }

    /**
     * 开始一次广告位请求（附带加载来源与补位原因）。
     */
    public static TrackSession begin(AdUnit adUnit, String loadSrc, String refillReason) {
        TrackSession s = new TrackSession("r" + ConfigSigner.nonce(), adUnit, loadSrc, refillReason);
        // Example: noteCacheExpired("u1", 2) then ("u1", 3) make the next begin for u1 pass 5 and
        // reset the count; a null unit passes 0 and drains nothing.
        s.onAdRequest(adUnit == null ? 0 : drainCacheExpired(adUnit.unitId));
        return s;
    }

    /**
     * 取走某广告位累积的过期缓存次数并清零（无→0）。
     */
    private static int drainCacheExpired(String unitId) {
        // Drain and accumulation both lock the map itself, so a concurrently added count is either
        // included here or kept for the next begin.
        synchronized (sCacheExpired) {
            Integer n = sCacheExpired.remove(unitId);
            return n == null ? 0 : n;
        }
    }

    /** 累积过期缓存次数，待下条 ad_request 回显。 */
    public static void noteCacheExpired(String unitId, int n) {
        if (!sEnabled || unitId == null || n <= 0) return;
        synchronized (sCacheExpired) {
            Integer cur = sCacheExpired.get(unitId);
            sCacheExpired.put(unitId, (cur == null ? 0 : cur) + n);
        }
    }

    /** 记录一条事件（异步上报 + 通知接入方监听器）。 */
    public static void dispatch(TrackEvent e) {
        if (!sEnabled || e == null) return;
        if (AdLog.isDebug()) AdLog.d("[埋点] " + e);
        EventReporter.enqueue(e);
        notifyListener(e);
    }

    /** 手动触发一次上报。 */
    public static void flush() {
        EventReporter.flushNow();
    }

    /** 向接入方监听器推一条事件（主线程回调；接入方异常只吞不崩）。 */
    private static void notifyListener(final TrackEvent e) {
        // Read once into a local so a concurrent setListener(null) cannot change it between the
        // null check and the post.
        final AdEventListener l = sListener;
        if (l == null) return;
        // Built on the calling thread before posting, so the listener sees the event's values as
        // they were at dispatch.
        final AdEvent ev = new AdEvent(e);
        MAIN.post(new Runnable() {
            @Override public void run() {
                try {
                    l.onAdEvent(ev);
                } catch (Throwable t) {
                    AdLog.e("接入方事件回调抛出异常（已忽略）", t);
                }
            }
        });
    }

    /** 获取进程级会话 id。 */
    public static String sessionId() {
        return SESSION_ID;
    }

    /**
     * 事件时间戳（与鉴权签名同一时钟）。
     */
    public static long eventTimeMs() {
        return ConfigManager.signingNowMs();
    }
}
