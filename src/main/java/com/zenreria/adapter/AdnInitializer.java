/*
 * Starts ad-network SDKs lazily for one ad unit and tells the caller when enough of them are
 * usable. ensureReady returns at once if consent is missing, no network is listed, or all listed
 * networks are already inited. Otherwise it registers one Waiter on a per-network Task through
 * ensureAdn. The task map, guarded by sLock, lets concurrent requests for the same network share a
 * single adapter.init, and settle wakes that task's waiters from any thread. Each waiter counts
 * settlements on the main thread, and the last settlement or a timeout (the smaller of five
 * seconds and the unit's total timeout) decides ready or failed.
 */
package com.zenreria.adapter;

import android.os.Handler;
import android.os.Looper;

import com.zenreria.AdError;
import com.zenreria.ZenreRia;
import com.zenreria.config.AdUnit;
import com.zenreria.config.AdnSlot;
import com.zenreria.config.ConfigManager;
import com.zenreria.util.AdLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * ADN SDK 的<b>按需、单例、幂等</b>初始化器。
 *
 * <p>除非某家 ADN 真的被某个广告位用上，否则它的 {@link IAdnAdapter#init} 不会被执行。</p>
 *
 * <h3>三条保证</h3>
 * <ol>
 *   <li><b>幂等</b>：{@code isInited()==true} 的 ADN 直接放行，绝不重复 init。</li>
 *   <li><b>单例</b>：对同一个 ADN 并发调用 {@link #ensureReady} 时，只发起一次
 *       {@code adapter.init}，其余请求挂起排队等结果（见 {@link Task}）。</li>
 *   <li><b>超时</b>：一次 {@link #ensureReady} 最多等 {@link #INIT_TIMEOUT_MS} 与广告位总超时中较小者。
 *       超时不代表那家真的没好，只是<b>这次广告请求别再等了</b>——先用已就绪的 ADN 出广告。</li>
 * </ol>
 */
public final class AdnInitializer {

    private AdnInitializer() {}

    /** 等待 ADN 初始化的最长时间 */
    private static final long INIT_TIMEOUT_MS = 5000L;

    /** 保护单例任务表的锁 */
    private static final Object sLock = new Object();

    /** 每家 ADN 的初始化任务，合并并发请求 */
    private static final Map<String, Task> sTasks = new HashMap<>();

    /** 主线程执行，保证回调线程稳定 */
    private static final Handler sMain = new Handler(Looper.getMainLooper());

    // ==================== 对外：按广告位确保初始化 ====================

    /**
     * 确保某个广告位用到的 ADN 都已就绪。
     *
     * <p>等用到的 ADN 这一轮初始化结束（或超时）就进入调度：至少一家就绪回调
     * {@link Callback#onReady()}，一家都没有则回调 {@link Callback#onFail}。</p>
     *
     * <p><b>隐私授权是硬门槛</b>：未授权时连 init 都不会发起。</p>
     *
     * @param unit 用户选中的那个广告位
     * @param cb   结果回调
     */
    public static void ensureReady(AdUnit unit, Callback cb) {
        // 规则：无用户隐私权限，禁止任何第三方 SDK 的初始化参与流程
        if (!ZenreRia.isPrivacyGranted()) {
            cb.onFail(new AdError(AdError.ERR_NO_PRIVACY,
                    "用户尚未同意隐私政策，不允许初始化 ADN"));
            return;
        }

        // 只关心“用得到的 ADN”，其余一概不碰
        Set<String> adns = adnTypesOf(unit);
        // adnTypesOf skips slots with a null or empty network type, so a unit whose slots all lack
        // one fails here with ERR_NO_CONFIG.
        if (adns.isEmpty()) {
            cb.onFail(new AdError(AdError.ERR_NO_CONFIG, "广告位没有配置任何代码位: " + unit.unitId));
            return;
        }

        // 用到的 ADN 全部已就绪就直接放行
        int waiting = adns.size() - readyCount(adns);
        // Example: with csj and gdt listed and only csj inited, waiting is 1 and the wait path
        // runs. Only when both are inited does the caller get onReady synchronously.
        if (waiting == 0) {
            cb.onReady();
            return;
        }

        // Example: a unit with totalTimeoutMs 3000 waits 3000ms, while one with 8000 is capped at
        // 5000ms.
        final long waitMs = Math.min(INIT_TIMEOUT_MS, unit.totalTimeoutMs);
        AdLog.i("广告位 " + unit.unitId + " 需要的 ADN: " + adns + "，按需初始化（最多等 "
                + waitMs + "ms）");

        // 每家 ADN 结算一次（含已就绪、跳过的），pending 减一
        final int[] pending = {adns.size()};
        // This is the once-flag shared by the timer and the waiter. Both read and set it on the
        // main thread, so finish runs at most once.
        final boolean[] settled = {false};
        // One-element arrays let the anonymous classes update shared state and refer to the waiter
        // created after them, since captured locals must be effectively final.
        final Waiter[] self = {null};
        final Runnable finish = new Runnable() {
            @Override public void run() {
                // 有就绪的就进入调度；一家都没就绪按失败结算，不让展示链路悬着
                int ready = readyCount(adns);
                // Readiness is recounted at the end, so a network that failed or was skipped does
                // not count, whichever path triggered finish.
                if (ready > 0) {
                    AdLog.i("ADN 就绪 " + ready + "/" + adns.size() + "，进入调度: " + unit.unitId);
                    cb.onReady();
                } else {
                    cb.onFail(new AdError(AdError.ERR_ALL_FAILED,
                            "广告位涉及的 ADN 全部不可用: " + adns));
                }
            }
        };

        // 超时兜底：到点还有没好的，直接按现状进入调度，不再等
        final Runnable[] timeout = {new Runnable() {
            @Override public void run() {
                if (settled[0]) return;
                settled[0] = true;
                // Detaches this waiter from every task, so a late settlement cannot decrement a
                // request that is already finished.
                removeWaiter(self[0]);
                AdLog.w("等待 ADN 初始化超过 " + waitMs
                        + "ms，用已就绪的部分继续: " + unit.unitId);
                finish.run();
            }
        }};
        // The timer is armed before the ensureAdn loop, so when every network settles
        // synchronously, removeCallbacks has a posted timer to cancel.
        sMain.postDelayed(timeout[0], waitMs);

        // 用 pending 计数收尾：用到的 ADN 全部结算后才进入调度
        self[0] = new Waiter() {
            @Override public void onSettled() {
                // Settlement can come from an adapter callback on any thread; moving it to the
                // main thread keeps pending and settled on one thread.
                postToMain(new Runnable() {
                    @Override public void run() {
                        if (settled[0]) return;
                        // pending starts at the number of distinct networks and drops once per
                        // network, including those already inited or skipped. Example: with three
                        // networks, one inited and two initializing, it goes 3, 2, 1, 0, and
                        // finish runs at 0.
                        if (--pending[0] <= 0) {
                            settled[0] = true;
                            sMain.removeCallbacks(timeout[0]);
                            finish.run();
                        }
                    }
                });
            }
        };

        for (String adnType : adns) {
            // self[0] is assigned before this loop, so every task stores the same waiter object
            // that removeWaiter later removes.
            ensureAdn(adnType, self[0]);
        }
    }

    /** 当前已就绪（{@link IAdnAdapter#isInited()}）的 ADN 数量 */
    private static int readyCount(Set<String> adns) {
        int n = 0;
        for (String adnType : adns) {
            // A network with no registered adapter counts as not ready.
            IAdnAdapter adapter = AdnRegistry.get(adnType);
            if (adapter != null && adapter.isInited()) n++;
        }
        return n;
    }

    /** 丢掉一个等待者（超时后用，免得它事后被误计进 pending） */
    private static void removeWaiter(Waiter w) {
        synchronized (sLock) {
            for (Task t : sTasks.values()) {
                t.waiters.remove(w);
            }
        }
    }

    /** 切到主线程执行，保证 Waiter 的回调总在主线程 */
    private static void postToMain(Runnable r) {
        // On the main thread the runnable runs inline, so synchronous settlements during the
        // ensureReady loop update pending immediately.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            r.run();
        } else {
            sMain.post(r);
        }
    }

    /** 确保单个 ADN 就绪，结束后回调 w */
    private static void ensureAdn(String adnType, Waiter w) {
        IAdnAdapter adapter = AdnRegistry.get(adnType);
        if (adapter == null) {
            // SDK 里根本没有这家的 adapter，直接跳过
            AdLog.d("未接入该 ADN 的 adapter，跳过初始化: " + adnType);
            // The no-adapter, already-inited and missing-appId cases each settle right away
            // without touching the task map.
            w.onSettled();
            return;
        }

        // 已初始化：幂等，直接放行
        if (adapter.isInited()) {
            w.onSettled();
            return;
        }

        // 服务端没下发这家的 appId，无从初始化
        String appId = ConfigManager.adnAppId(adnType);
        // A null appId and an empty one are treated alike: the network is skipped and counts as
        // not ready.
        if (appId == null || appId.isEmpty()) {
            AdLog.w("服务端未下发该 ADN 的 appId，跳过初始化: " + adnType);
            w.onSettled();
            return;
        }

        // 单例保证：同一家 ADN 正在初始化就排队，不重复 init
        boolean startInit;
        boolean inited;
        synchronized (sLock) {
            Task task = sTasks.get(adnType);
            if (task == null) {
                task = new Task();
                sTasks.put(adnType, task);
            }
            // The waiter is added under the same lock that settle takes, so it cannot be missed by
            // a settle that is clearing the list.
            task.waiters.add(w);
            // Rechecked under the lock: an init that settled after the check above is not run
            // again, and settle wakes this waiter at once.
            inited = adapter.isInited();
            // Only a caller that finds no init running starts one. Later callers return after
            // queuing and are woken by that init's settle.
            startInit = !task.initializing && !inited;
            if (startInit) task.initializing = true;
        }
        // If another thread's init finished between the unlocked check and the lock, settling now
        // wakes this waiter and any others queued.
        if (inited) {
            settle(adnType);
            return;
        }
        if (!startInit) {
            AdLog.d("该 ADN 正在初始化，本次请求排队等待: " + adnType);
            return;
        }

        AdLog.i("首次用到，开始初始化 ADN: " + adnType + " appId=" + appId);
        final long begin = System.currentTimeMillis();
        // A throw from adapter.init is settled like a failure. This clears the task's initializing
        // flag and wakes the queued waiters instead of leaving them to their timeouts.
        try {
            adapter.init(ZenreRia.getContext(), appId, ZenreRia.getConfig().isLimitPersonalAds(),
                    new AdnInitListener() {
                @Override public void onSuccess() {
                    AdLog.i("ADN 初始化成功: " + adnType
                            + " 耗时 " + (System.currentTimeMillis() - begin) + "ms");
                    settle(adnType);
                }
                @Override public void onFail(AdError error) {
                    AdLog.w("ADN 初始化失败: " + adnType + " " + error);
                    settle(adnType);
                }
            });
        } catch (Throwable e) {
            AdLog.e("ADN 初始化异常: " + adnType, e);
            settle(adnType);
        }
    }

    /** 结算某个 ADN 的初始化任务，唤醒它所有排队等待者。任何线程可调 */
    private static void settle(String adnType) {
        List<Waiter> wake;
        synchronized (sLock) {
            Task task = sTasks.get(adnType);
            if (task == null) return;
            // A second settle for the same network, such as a repeated adapter callback, finds an
            // empty waiter list and wakes no one.
            task.initializing = false;
            // Waiters are copied and cleared under the lock but called outside it. The next
            // ensureAdn then starts a fresh waiter list.
            wake = new ArrayList<>(task.waiters);
            task.waiters.clear();
        }
        for (Waiter w : wake) {
            w.onSettled();
        }
    }

    // ==================== 内部数据 ====================

    /** 从广告位收集全部 adnType（去重） */
    private static Set<String> adnTypesOf(AdUnit unit) {
        // A LinkedHashSet drops duplicates while keeping slot order. For example, slots csj, gdt,
        // csj give {csj, gdt}, so each network counts once in pending.
        Set<String> adns = new LinkedHashSet<>();
        for (AdnSlot slot : unit.slots) {
            if (slot.adnType != null && !slot.adnType.isEmpty()) {
                adns.add(slot.adnType);
            }
        }
        return adns;
    }

    /** 一次 ensureReady 调用的等待者，挂在它用到的各家 ADN 的初始化任务上 */
    public interface Waiter {
        /** 某家 ADN 这一轮已结算（就绪、失败或跳过），让 pending 减一 */
        void onSettled();
    }

    /** 单个 ADN 的初始化任务：保证并发只 init 一次 */
    public static final class Task {
        /** 是否正在初始化（发起 init 尚未结束） */
        boolean initializing;
        /** 等待本次初始化结束的全部回调（合并所有并发请求） */
        final List<Waiter> waiters = new ArrayList<>();
    }

    /** 广告位维度的就绪结果回调 */
    public interface Callback {
        /** 该广告位涉及的 ADN 至少有一家已就绪，可以进入调度 */
        void onReady();
        /** 该广告位无法进入调度（未授权、无配置或 ADN 全部不可用） */
        void onFail(AdError error);
    }
}
