/*
 * Keeps per-unit queues of auction winners in one static map guarded by the class lock. put adds a
 * candidate while the unit's cacheSize allows, stamps its load time and schedules a main-thread
 * check for when it would expire; take removes and returns the highest-ecpm usable entry. put,
 * take and size first purge entries that are expired or no longer ready, destroying them, then
 * outside the lock report the purged count to EventTracker and post AdPreloader.onCacheExpired on
 * the main thread. clear and clearAll destroy entries without that report.
 */
package com.zenreria.cache;

import android.os.Handler;
import android.os.Looper;

import com.zenreria.adapter.IAdnAd;
import com.zenreria.config.AdUnit;
import com.zenreria.mediation.Candidate;
import com.zenreria.track.EventTracker;
import com.zenreria.track.TrackSession;
import com.zenreria.util.AdExpiry;
import com.zenreria.util.AdLog;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * 预加载广告缓存池。
 * <p>按广告位缓存竞价胜出的广告，最多 unit.cacheSize 条；池满时丢弃新广告。
 * 过期或不可用的广告会被销毁丢弃。
 * <p>{@link #take} 只是把 ecpm 最高的广告从池移出、返回让调用方持有绑定，
 * 不在此触发任何 UI。
 */
public final class AdCachePool {

    /**
     * Keyed by unitId; put creates deques lazily and only clear removes them.
     */
    private static final Map<String, Deque<Candidate<? extends IAdnAd>>> sPool = new HashMap<>();

    private AdCachePool() {
    }

    /**
     * 尝试入池；返回是否成功入池。满（达到 unit.cacheSize）时不入池。
     * <p>入池前清理过期，失效广告销毁丢弃。
     */
    public static boolean put(AdUnit unit, Candidate<? extends IAdnAd> candidate) {
        if (unit == null || candidate == null) {
            return false;
        }
        // A negative cacheSize counts as zero, which disables pooling.
        int max = Math.max(0, unit.cacheSize);
        if (max == 0) {
            return false;
        }
        int purged;
        int size;
        synchronized (AdCachePool.class) {
            Deque<Candidate<? extends IAdnAd>> q = sPool.get(unit.unitId);
            if (q == null) {
                q = new ArrayDeque<>();
                sPool.put(unit.unitId, q);
            }
            // 入池前清理过期
            purged = purgeUnusable(unit.unitId, q);
            // Purging first frees room held by dead entries; a full pool rejects the newcomer even
            // if its ecpm is higher, e.g. cacheSize 2 with two live entries returns false, and the
            // rejected candidate is not destroyed here.
            if (q.size() >= max) {
                AdLog.i("缓存池已满(" + max + ")，丢弃新广告: " + unit.unitId);
                // 上报本次清理掉的过期广告
                reportExpired(unit.unitId, purged);
                return false;
            }
            // An existing loadedAt is kept so expiry counts from the original load, not from
            // pooling.
            if (candidate.loadedAt <= 0) {
                candidate.loadedAt = AdExpiry.now();
            }
            q.addLast(candidate);
            size = q.size();
        }
        // Computed outside the lock from the stamped time; it also sets the delay of the expiry
        // check.
        long remainMs = AdExpiry.remainMs(candidate.slot, candidate.loadedAt);
        AdLog.i("入缓存池 " + unit.unitId + " " + candidate.slot.adnType
                + " ecpm=" + AdLog.price(candidate.ecpm) + " 当前" + size + "/" + max
                + "，有效期剩余 " + (remainMs / 1000) + "s");
        // 安排主线程到期检查：到点无人 take 也回收空间
        scheduleExpiryCheck(unit.unitId, remainMs);
        reportExpired(unit.unitId, purged);
        return true;
    }

    /** 上报清理掉的过期广告数量，并在主线程通知 AdPreloader。 */
    private static void reportExpired(final String unitId, final int expired) {
        // Zero purges send neither the tracker event nor the main-thread post.
        if (expired <= 0) {
            return;
        }
        // 统计模块先记
        EventTracker.noteCacheExpired(unitId, expired);
        // 主线程回调 AdPreloader
        sMain.post(new Runnable() {
            @Override
            public void run() {
                // Posting puts AdPreloader on the main thread whatever thread purged, and never
                // under the pool lock.
                AdPreloader.onCacheExpired(unitId);
            }
        });
    }

    /** 在主线程中 remainMs + 容忍度后检查该 unit 池，清除过期广告并上报。 */
    private static void scheduleExpiryCheck(final String unitId, long remainMs) {
        // size does the purge and report; e.g. remainMs 30000 fires at 30200 ms, and a negative
        // remainMs is clamped so the check runs after 200 ms.
        sMain.postDelayed(new Runnable() {
            @Override
            public void run() {
                // size 内会清理过期广告并上报
                size(unitId);
            }
        }, Math.max(0L, remainMs) + EXPIRY_CHECK_SLACK_MS);
    }

    private static final Handler sMain = new Handler(Looper.getMainLooper());
    /** 到期检查的容忍度：放宽一点避免立即删。 */
    private static final long EXPIRY_CHECK_SLACK_MS = 200;

    /** 取出该 unit 缓存中 ecpm 最高的一条，按缓存命中处理；队列为空返回 null。 */
    @SuppressWarnings("unchecked")
    public static <T extends IAdnAd> Candidate<T> take(String unitId) {
        // The plain take is the cache-hit path: it logs the hit and reports onCacheHit.
        return take(unitId, true);
    }

    /**
     * 取出该 unit 缓存中 ecpm 最高的一条。
     * <ul>
     *   <li>true：按缓存命中处理，记录日志并上报 onCacheHit。</li>
     *   <li>false（等待入池场景）：同样返回最高 ECPM，仅记录日志。</li>
     * </ul>
     */
    @SuppressWarnings("unchecked")
    public static <T extends IAdnAd> Candidate<T> take(String unitId, boolean reRequest) {
        Candidate<T> cached = null;
        int purged;
        int size;
        synchronized (AdCachePool.class) {
            Deque<Candidate<? extends IAdnAd>> q = sPool.get(unitId);
            if (q == null) {
                // A unit that never had a put returns null without purging or reporting.
                return null;
            }
            // 先把过期的赶走，避免取到过期广告
            purged = purgeUnusable(unitId, q);
            // 取最高 ECPM：O(n) 扫描
            if (!q.isEmpty()) {
                Candidate<T> best = null;
                for (Candidate<? extends IAdnAd> c : q) {
                    // Strict greater-than keeps the earliest-added entry on ties, since the deque
                    // iterates from its head; ecpm 5, 8, 8 returns the first 8.
                    if (best == null || c.ecpm > best.ecpm) {
                        best = (Candidate<T>) c;
                    }
                }
                if (best != null) {
                    q.remove(best);
                }
                cached = best;
            }
            size = q.size();
        }
        // Reported after the lock is released, like every other reportExpired call.
        reportExpired(unitId, purged);
        if (cached == null) {
            return null;
        }
        long stayMs = AdExpiry.now() - cached.loadedAt;
        if (!reRequest) {
            AdLog.i("取到等待中的入池广告 " + unitId + " " + cached.slot.adnType
                    + " ecpm=" + AdLog.price(cached.ecpm));
        } else {
            AdLog.i("缓存命中 " + unitId + " " + cached.slot.adnType
                    + " ecpm=" + AdLog.price(cached.ecpm)
                    + " 已缓存" + (stayMs / 1000) + "s，池中剩余" + size + "，跳过实时请求");
            // Only the cache-hit path reports to the tracking session, and a failure there is
            // swallowed so the candidate is still returned.
            if (cached.listener != null) {
                TrackSession s = cached.listener.session();
                if (s != null) {
                    try {
                        s.onCacheHit(stayMs);
                    } catch (Throwable ignore) {
                    }
                }
            }
        }
        return cached;
    }

    /** 清空指定 unit 的缓存（会销毁广告对象）。 */
    public static synchronized void clear(String unitId) {
        // Removing the queue first means a later put on this unit starts from an empty deque.
        Deque<Candidate<? extends IAdnAd>> q = sPool.remove(unitId);
        if (q == null) {
            return;
        }
        for (Candidate<? extends IAdnAd> c : q) {
            destroyQuietly(c);
        }
    }

    /** 清空全部缓存。 */
    public static synchronized void clearAll() {
        // Keys are copied because clear mutates the map; the nested synchronized call reenters the
        // class lock the caller already holds.
        for (String unitId : new ArrayList<>(sPool.keySet())) {
            clear(unitId);
        }
    }

    /** 缓存池当前条数。过期会被顺手清理。 */
    public static int size(String unitId) {
        int purged;
        int size;
        synchronized (AdCachePool.class) {
            Deque<Candidate<? extends IAdnAd>> q = sPool.get(unitId);
            if (q == null) {
                return 0;
            }
            purged = purgeUnusable(unitId, q);
            size = q.size();
        }
        reportExpired(unitId, purged);
        return size;
    }

    /** 清理不可用/过期的缓存广告，销毁掉；返回清理个数给调用方触发 reportExpired。 */
    private static int purgeUnusable(String unitId, Deque<Candidate<? extends IAdnAd>> q) {
        // Callers must hold the class lock; removal goes through the iterator so the scan stays
        // valid.
        int count = 0;
        Iterator<Candidate<? extends IAdnAd>> it = q.iterator();
        while (it.hasNext()) {
            Candidate<? extends IAdnAd> c = it.next();
            if (!isUsable(c)) {
                AdLog.w("缓存广告已过期或失效，销毁丢弃: " + unitId + " "
                        + c.slot.adnType + " 已缓存" + ((AdExpiry.now() - c.loadedAt) / 1000) + "s");
                it.remove();
                destroyQuietly(c);
                count++;
            }
        }
        return count;
    }

    private static boolean isUsable(Candidate<? extends IAdnAd> c) {
        if (c == null || c.ad == null) {
            return false;
        }
        if (AdExpiry.isExpired(c.slot, c.loadedAt)) {
            return false;
        }
        // An ad whose isReady throws counts as unusable and is purged.
        try {
            return c.ad.isReady();
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Destroy failures are swallowed so one faulty ad cannot stop a purge or clear loop.
     */
    private static void destroyQuietly(Candidate<? extends IAdnAd> c) {
        if (c == null || c.ad == null) {
            return;
        }
        try {
            c.ad.destroy();
        } catch (Throwable ignore) {
        }
    }

}
