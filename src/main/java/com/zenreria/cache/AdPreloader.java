/*
 * Keeps a per-unit ad cache filled, either on an explicit preload or automatically after an ad is
 * taken or expires. Every path goes through start, which allows at most one pooled load per unit
 * at a time: the first caller creates the sInFlight entry, later callers only add waiters. After
 * the ad network is ready, a mediation round runs and its winner is put into AdCachePool; settle
 * then notifies all waiters and calls tryRefill again. Automatic refill counts owed slots in
 * RefillState.pending and spends them only when a backoff interval has passed, a usable foreground
 * Activity exists and failures stay below the cap. Preload, timers and reset run on the main
 * thread via sMain.
 */
package com.zenreria.cache;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.zenreria.AdError;
import com.zenreria.ZenreRia;
import com.zenreria.adapter.AdnInitializer;
import com.zenreria.adapter.IAdnAd;
import com.zenreria.adapter.IAdnAdapter;
import com.zenreria.config.AdUnit;
import com.zenreria.config.ConfigManager;
import com.zenreria.mediation.Candidate;
import com.zenreria.mediation.MediationEngine;
import com.zenreria.track.TrackExt;
import com.zenreria.util.AdLog;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 预加载 + 补位编排中心。
 *
 * <p>把三件事收拢到一处：
 * <ol>
 *   <li>{@link #preload}：主动预加载编排——独占短路 + 把调用方回调登记为 waiter。</li>
 *   <li>{@link #onTaken}：取走后自动补位——by-count 排队 + {@link RefillState#pending}。</li>
 *   <li>{@link #startMediation}：后台入池调度——复用 {@link MediationEngine#asPooledRound}
 *       走完整瀑布流，成功 {@code put} 入 {@link AdCachePool} 并 settle 所有 waiter。</li>
 * </ol>
 *
 * <p>独占短路：每 unit 同一刻最多 1 个入池调度在飞（{@link #sInFlight}），后到的 waiter 合并进去。
 *
 * <p><b>线程契约</b>：{@link #preload} 在非主线程调用时经 {@link #sMain} 切回主线程；
 * 补位定时器与 {@link #resetRefill} 同样在主线程执行。
 */
public final class AdPreloader {

    /** 预加载结果回调（{@code null} 则静默）。 */
    public interface PreloadListener {
        /**
         * adnType comes from sLastAdnType at settle time, so it may be null if that unit was never
         * put into the pool.
         */
        void onSuccess(String unitId, String adnType);

        void onFail(String unitId, AdError error);
    }

    /** 入池调度结束的 waiter；{@code err == null} 表示成功入池。 */
    public interface Waiter {
        /**
         * err is null only after AdCachePool.put accepted the winner; ensureReady failures, no
         * fill and a rejected put all arrive here as non-null.
         */
        void onSettled(AdError err);
    }

    /** 主线程句柄。 */
    private static final Handler sMain = new Handler(Looper.getMainLooper());

    // ---- 独占短路（每 unit 同时只 1 个入池调度在飞）----
    private static final Map<String, List<Waiter>> sInFlight = new HashMap<String, List<Waiter>>();

    // ---- 补位状态机（by-count：取走 / 过期 → 排队）----
    /** 每 unit 单一补位状态。 */
    public static final class RefillState {
        /** 排队待补位数（上限 cache_size）。 */
        int pending;
        /** 补位原因：take / expire。 */
        String reason;
        /** 连续补位失败次数（触顶暂停）。 */
        int consecutiveFails;
        /** 上次补位请求起始时刻（{@link #now()} ms）；仅在真正发起补位请求时更新。 */
        long lastRequestAt;
        /** 定时器是否已 post（去重，防多个定时器并发）。 */
        boolean timerPosted;
        /** 视图广告消费场景保护：消费 Activity（弱引用，防泄漏）。 */
        WeakReference<Activity> consumer = new WeakReference<Activity>(null);
        /** 消费 Activity 上次取走时刻（{@link #now()} ms），配合最小间隔保护。 */
        long consumerTakenAt;

        /**
         * Instances are created only by refillState, lazily, one per unit id.
         */
        private RefillState() {
        }
    }

    /**
     * Entries are never removed one by one; only resetRefill empties the map, so a unit keeps its
     * state across many take/refill cycles.
     */
    private static final Map<String, RefillState> sRefill = new HashMap<String, RefillState>();

    // ---- 各 unit 最近一次入池时实际填充的 ADN 类型 ----
    private static final Map<String, String> sLastAdnType = new HashMap<String, String>();

    private AdPreloader() {
    }

    // ======================== 公开入口 ========================

    /** 仅预加载，不带监听。 */
    public static void preload(Activity activity, String unitId) {
        preload(activity, unitId, null);
    }

    /**
     * 主动预加载：在主线程执行（非主线程调用时 post 到主线程）。
     *
     * <p>已有入池调度在飞则合并进去；成功 put 入池后回调 {@link PreloadListener#onSuccess}，失败回调 onFail。
     */
    public static void preload(final Activity activity, final String unitId, final PreloadListener listener) {
        // Calls from other threads re-enter this method on the main thread, so every check below
        // and the sInFlight/sRefill access run there.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            sMain.post(new Runnable() {
                @Override
                public void run() {
                    preload(activity, unitId, listener);
                }
            });
            return;
        }
        if (!ZenreRia.isReady()) {
            notifyFail(listener, unitId, new AdError(AdError.ERR_NOT_INIT,
                    "SDK 未就绪，请先完成 ZenreRia.init() 并在隐私授权后调用 ZenreRia.start()"));
            return;
        }
        final AdUnit unit = ConfigManager.getUnit(unitId);
        if (unit == null || unit.slots.isEmpty()) {
            notifyFail(listener, unitId, new AdError(AdError.ERR_NO_CONFIG, "广告位无配置: " + unitId));
            return;
        }
        // 前置拦截：cache_size<=0 不进入入池调度，直接报错。
        if (unit.cacheSize <= 0) {
            notifyFail(listener, unitId,
                    new AdError(-1002, "该广告位未开启缓存（cache_size=0）: " + unitId));
            return;
        }
        // 缓存已满 → 不再进入入池调度，直接失败回调。
        if (AdCachePool.size(unitId) >= unit.cacheSize) {
            AdLog.d("缓存已满，跳过预加载: " + unitId);
            notifyFail(listener, unitId, new AdError(-1002, "缓存已满: " + unitId));
            return;
        }
        // 主动预加载清零自动补位的连续失败计数。
        RefillState st = sRefill.get(unitId);
        if (st != null) {
            st.consecutiveFails = 0;
        }
        // With a null listener no waiter is registered, and start still runs or merges the load
        // with a null waiter.
        List<Waiter> waiters = listener == null ? null : new ArrayList<Waiter>();
        if (waiters != null) {
            Waiter bridge = new Waiter() {
                @Override
                public void onSettled(AdError err) {
                    if (err != null) {
                        listener.onFail(unitId, err);
                    } else {
                        // 成功：adnType 取 sLastAdnType（put 时记录）
                        listener.onSuccess(unitId, lastAdnType(unitId));
                    }
                }
            };
            waiters.add(bridge);
        }
        // The list holds exactly the bridge, so get(0) passes that single waiter.
        boolean leader = start(activity, unit, TrackExt.SRC_PRELOAD, null, waiters == null ? null : waiters.get(0));
        if (!leader) {
            // 已有调度在飞 → 本次预加载合并进去。
            AdLog.i("该广告位已有入池调度在飞，本次预加载合并进去: " + unitId);
        }
    }

    /** 直接入池（走独占调度，自动复用在飞请求）；不做主线程切换。 */
    public static void loadIntoPool(Activity activity, AdUnit unit, Waiter waiter) {
        // Unlike preload, this skips the readiness, config and pool-size checks, so the caller
        // must supply a valid unit.
        start(activity, unit, TrackExt.SRC_LOAD_WAIT, null, waiter);
    }

    /** 已有入池调度在飞则把 waiter 挂上去等它结算，返回 true；没有在飞的返回 false。 */
    public static boolean awaitInFlight(String unitId, Waiter waiter) {
        List<Waiter> list = sInFlight.get(unitId);
        if (list == null) {
            return false;
        }
        // The waiter is called once, when the running load settles; nothing is started here.
        list.add(waiter);
        return true;
    }

    /** 撤回等待：在飞调度照常跑完，结果进池，只是不再回调这个 waiter。 */
    public static void cancelWait(String unitId, Waiter waiter) {
        List<Waiter> list = sInFlight.get(unitId);
        if (list != null) {
            // After settle the entry is gone, so a late cancel is a no-op and the waiter has
            // already been called.
            list.remove(waiter);
        }
    }

    /** 缓存被取走 → 排队补位。 */
    public static void onTaken(Activity activity, AdUnit unit) {
        if (unit == null || !unit.autoRefill || unit.cacheSize <= 0) {
            return;
        }
        RefillState st = refillState(unit.unitId);
        // pending is capped at cache_size: with cache_size 2, three takes in a row leave pending
        // at 2.
        st.pending = Math.min(unit.cacheSize, st.pending + 1);
        st.reason = TrackExt.REASON_TAKE;
        // A take is a fresh signal, so it clears the failure pause that tryRefill would otherwise
        // enforce.
        st.consecutiveFails = 0;
        // 视图广告：记消费 Activity 与取走时刻，用于最小间隔保护。
        if (unit.isViewAd()) {
            st.consumer = new WeakReference<Activity>(activity);
            // The timestamp feeds the consumer wait in tryRefill, which delays refill while the
            // user stays on this Activity.
            st.consumerTakenAt = now();
        }
        AdLog.i("缓存被取走，排队补位: " + unit.unitId + "（待补 " + st.pending + "）");
        tryRefill(unit.unitId);
    }

    /** App 回前台（{@link ForegroundActivity} 的 onActivityResumed）→ 对所有待补 unit 触发 tryRefill。 */
    public static void onForeground() {
        if (sRefill.isEmpty()) {
            return;
        }
        // A copy of the keys is iterated so that any change to sRefill during a tryRefill call
        // cannot break the loop.
        for (String unitId : new ArrayList<String>(sRefill.keySet())) {
            tryRefill(unitId);
        }
    }

    /**
     * 缓存过期被丢弃 → 排队补位。unit 不存在 / 未开自动补位 / 未开缓存则忽略。
     */
    public static void onCacheExpired(String unitId) {
        AdUnit unit = ConfigManager.getUnit(unitId);
        if (unit == null || !unit.autoRefill || unit.cacheSize <= 0) {
            return;
        }
        RefillState st = refillState(unitId);
        st.pending = Math.min(unit.cacheSize, st.pending + 1);
        // Unlike onTaken, an expiry does not reset consecutiveFails, so a paused unit stays
        // paused.
        st.reason = TrackExt.REASON_EXPIRE;
        AdLog.i("缓存过期被丢弃，排队补位: " + unitId + "（待补 " + st.pending + "）");
        tryRefill(unitId);
    }

    // ======================== 内部 ========================

    /**
     * 重置补位状态：清 {@link #sRefill} → 已排队 / 连续失败 / consumer 等全丢。
     *
     * <p>不动 {@link AdCachePool} 已缓存条目。主线程执行，与补位定时器串行。
     */
    public static void resetRefill() {
        // The clear is posted even when already on the main thread, so it runs after any work
        // queued earlier. Timers posted before it find no state for their unit and return.
        sMain.post(new Runnable() {
            @Override
            public void run() {
                sRefill.clear();
            }
        });
    }

    /** adType → 创建对应类型广告实例的 AdCreator。 */
    private static MediationEngine.AdCreator<IAdnAd> creatorFor(final String adType) {
        return new MediationEngine.AdCreator<IAdnAd>() {
            @Override
            public IAdnAd create(IAdnAdapter adapter) {
                // Any type other than these three yields a null ad instance.
                if ("reward".equals(adType)) {
                    return adapter.createRewardAd();
                }
                if ("splash".equals(adType)) {
                    return adapter.createSplashAd();
                }
                if ("banner".equals(adType)) {
                    return adapter.createBannerAd();
                }
                AdLog.w("未知的 ad_type，无法预加载: " + adType);
                return null;
            }
        };
    }

    /**
     * 登记 waiter 并尝试起一条独占调度。
     * 返回 {@code true} = 已发起新调度；{@code false} = 已有调度在飞，
     * waiter 排队等其结算，本次不发起新请求。
     */
    private static boolean start(Activity activity, final AdUnit unit, String src, String reason, Waiter waiter) {
        final String unitId = unit.unitId;
        List<Waiter> list = sInFlight.get(unitId);
        // A second caller never starts a second request for the same unit; it only waits for the
        // running one.
        if (list != null) {
            // 独占模式：排队等在飞调度结算。
            if (waiter != null) {
                list.add(waiter);
            }
            return false;
        }
        list = new ArrayList<Waiter>();
        if (waiter != null) {
            list.add(waiter);
        }
        // The entry is placed before ensureReady, so a callback that arrives at once still finds
        // the list when settle removes it.
        sInFlight.put(unitId, list);
        AdLog.i("开始入池调度 " + unitId + " (" + unit.adType + ") src=" + src);
        AdnInitializer.ensureReady(unit, new AdnInitializer.Callback() {
            @Override
            public void onReady() {
                startMediation(activity, unit, src, reason);
            }

            @Override
            public void onFail(AdError err) {
                AdLog.w("入池调度中止 " + unitId + " " + err);
                settle(unitId, err);
            }
        });
        return true;
    }

    /**
     * src and reason are passed to asPooledRound unchanged; a refill passes its queued reason,
     * while preload and loadIntoPool pass null.
     */
    private static void startMediation(Activity activity, final AdUnit unit, String src, String reason) {
        final String unitId = unit.unitId;
        MediationEngine<IAdnAd> engine = new MediationEngine<IAdnAd>();
        engine.asPooledRound(src, reason).load(activity, unit,
                creatorFor(unit.adType), new MediationEngine.Callback<IAdnAd>() {
                    @Override
                    public void onLoaded(Candidate<IAdnAd> winner) {
                        // A false put means the winner was not admitted, and it is treated as a
                        // failure.
                        if (!AdCachePool.put(unit, winner)) {
                            // 未能入池：销毁广告，按失败兜底。
                            try {
                                // Destroy errors are swallowed so settle still runs and the
                                // in-flight entry is always released.
                                winner.ad.destroy();
                            } catch (Throwable ignored) {
                            }
                            settle(unitId, new AdError(-1002, "缓存已满: " + unitId));
                            return;
                        }
                        sLastAdnType.put(unitId, winner.slot.adnType);
                        settle(unitId, null);
                    }

                    @Override
                    public void onFailed(AdError err) {
                        AdLog.w("入池调度无填充 " + unitId + " " + err);
                        settle(unitId, err);
                    }
                });
    }

    private static void settle(String unitId, AdError err) {
        // Removing the entry before notifying lets a waiter start a new load from its callback.
        List<Waiter> list = sInFlight.remove(unitId);
        if (list != null) {
            for (Waiter w : list) {
                try {
                    w.onSettled(err);
                } catch (Throwable t) {
                    // A throwing waiter is logged and skipped, so the remaining waiters still get
                    // their result.
                    AdLog.e("预加载回调异常（已忽略）", t);
                }
            }
        }
        // 补位闸门是时间 + 容量：失败兜底由 RefillState.consecutiveFails 处理（触顶暂停）。
        tryRefill(unitId);
    }

    // ======================== 补位（by-count）========================

    /**
     * 补位闸门的唯一入口：队列非空 + 等待时间已到 + 有可用前台 Activity → 发起一轮补位请求；
     * 需要等待则按剩余时间挂定时器重评。
     *
     * <p>由 {@link #onTaken} / {@link #onForeground} / {@link #onCacheExpired}、调度结算
     * （{@link #settle}）与定时器触发。
     */
    private static void tryRefill(String unitId) {
        RefillState st = sRefill.get(unitId);
        if (st == null || st.pending <= 0) {
            return;
        }
        AdUnit unit = ConfigManager.getUnit(unitId);
        // A unit whose config no longer allows refill drops its queue instead of keeping it until
        // a later trigger.
        if (unit == null || !unit.autoRefill || unit.cacheSize <= 0 || unit.slots.isEmpty()) {
            st.pending = 0;
            return;
        }
        // 会话无效（未 start / 未初始化）→ 保留 pending，等回前台 / 定时器。
        if (!ZenreRia.isReady()) {
            return;
        }
        // 已有调度在飞 → 等其结算后再评估。
        if (sInFlight.containsKey(unitId)) {
            return;
        }
        // 满 → 无需补，清队列。
        if (AdCachePool.size(unitId) >= unit.cacheSize) {
            st.pending = 0;
            return;
        }
        if (st.consecutiveFails >= MAX_CONSECUTIVE_FAILS) {
            st.pending = 0;
            return;
        }
        // 时间闸门：距上次请求 ≥ 退避间隔（随连续失败翻倍）。
        long now = now();
        long interval = refillInterval(unit, st.consecutiveFails);
        // A lastRequestAt of zero means no refill request has been made yet, so the first one is
        // not delayed.
        long delay = st.lastRequestAt == 0L ? 0L : st.lastRequestAt + interval - now;
        Activity activity = ForegroundActivity.get();
        // 视图广告消费场景保护：仍在同一消费 Activity 内时，距取走至少 refill_min_interval 才补。
        if (activity != null && activity == st.consumer.get()) {
            // Example: taken at 10000 ms, refill_min_interval 30 s, now 25000 ms gives
            // consumerWait 15000, so a 15 s timer is posted.
            long consumerWait = st.consumerTakenAt + unit.refillMinIntervalSec * 1000L - now;
            if (consumerWait > 0L) {
                delay = Math.max(delay, consumerWait);
                // Clearing activity makes sure no request goes out while the consumer wait is
                // still open.
                activity = null;
            }
        }
        if (delay > 0L) {
            postRetry(unitId, st, delay);
            return;
        }
        if (activity == null) {
            // With no usable foreground Activity no timer is set; the next onActivityResumed calls
            // onForeground, which tries again.
            return;
        }
        // One queued slot is used per request and lastRequestAt restarts the interval, so a unit
        // with pending 2 refills one slot at a time.
        st.pending--;
        st.lastRequestAt = now;
        final String reason = st.reason;
        AdLog.i("自动补位 " + unitId + " reason=" + reason
                + " 连续失败=" + st.consecutiveFails);
        // sInFlight was checked above, so this call always starts a new load and registers this
        // waiter.
        start(activity, unit, TrackExt.SRC_REFILL, reason,
                new Waiter() {
                    @Override
                    public void onSettled(AdError err) {
                        if (err == null) {
                            st.consecutiveFails = 0;
                            return;
                        }
                        // 连续失败触顶暂停补位（清队列）；否则把这一位重新排回队列。
                        st.consecutiveFails++;
                        if (st.consecutiveFails >= MAX_CONSECUTIVE_FAILS) {
                            st.pending = 0;
                            AdLog.w("自动补位连续失败 " + st.consecutiveFails + " 次，暂停补位，等下一次取走 / 过期 / 主动 preload 再恢复: " + unitId);
                        } else {
                            // The failed slot goes back into the queue; the doubled interval then
                            // spaces out the retry.
                            st.pending++;
                        }
                    }
                });
    }

    /**
     * 补位请求间隔（ms）：以 refill_min_interval 为基数，按连续失败次数左移翻倍，
     * 封顶 {@link #MAX_BACKOFF_MS}（基数更大时以基数为准）。
     */
    private static long refillInterval(AdUnit unit, int fails) {
        long base = unit.refillMinIntervalSec * 1000L;
        // Example: with a base of 30 s, two failures give 30000<<2 = 120000 ms, and five would
        // give 960000 ms, capped at 600000 ms. A base above 600 s becomes the cap itself.
        return Math.min(Math.max(base, base << Math.min(fails, 10)), Math.max(base, MAX_BACKOFF_MS));
    }

    /**
     * 按剩余等待时间挂定时器，到点重评补位。同一 unit 只挂一个：已挂则 return。
     */
    private static void postRetry(final String unitId, final RefillState st, long delayMs) {
        // Only one timer per unit is posted, because timerPosted stays true until that timer has
        // run.
        if (st.timerPosted) {
            return;
        }
        st.timerPosted = true;
        sMain.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The flag is cleared before tryRefill so that this same call can post the next
                // timer if it still has to wait.
                st.timerPosted = false;
                tryRefill(unitId);
            }
        }, delayMs);
    }

    private static RefillState refillState(String unitId) {
        RefillState st = sRefill.get(unitId);
        if (st == null) {
            st = new RefillState();
            sRefill.put(unitId, st);
        }
        return st;
    }

    /** 补位退避间隔上限（10 分钟）。 */
    private static final long MAX_BACKOFF_MS = 600000L;

    /**
     * 自动补位连续失败上限——达此值暂停补位，等下一次取走 / 主动 preload 清零计数后再恢复。
     */
    private static final int MAX_CONSECUTIVE_FAILS = 3;

    private static String lastAdnType(String unitId) {
        return sLastAdnType.get(unitId);
    }

    private static long now() {
        // elapsedRealtime does not jump when the wall clock is changed, so delays and intervals
        // stay monotonic.
        return SystemClock.elapsedRealtime();
    }

    private static void notifyFail(PreloadListener listener, String unitId, AdError err) {
        // With a null listener, failures before start are dropped and not logged.
        if (listener != null) {
            listener.onFail(unitId, err);
        }
    }
}
