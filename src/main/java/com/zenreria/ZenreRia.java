/*
 * Static entry point for the SDK. init stores the application context, id, key and configuration,
 * and start records privacy consent, starts event and foreground tracking, and reports readiness
 * once network configuration exists. If no configuration is cached yet, start queues its listener,
 * launches a single background fetch and arms a five-second timer. Whichever of the fetch
 * completion or the timer reaches the main thread first settles every queued listener, and success
 * means ConfigManager holds at least one network. init must precede start, neither one initializes
 * an ad network, and the preload, cache and event calls forward to their helper classes.
 */
package com.zenreria;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.zenreria.adapter.AdnRegistry;
import com.zenreria.cache.AdCachePool;
import com.zenreria.cache.AdPreloader;
import com.zenreria.cache.ForegroundActivity;
import com.zenreria.config.ConfigManager;
import com.zenreria.track.AdEventListener;
import com.zenreria.track.EventTracker;
import com.zenreria.util.AdLog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * SDK 对外轻门面（聚合调度型）。
 *
 * <pre>
 * 生命周期
 *   ZenreRia.init(context, appId, appKey)      只配好环境，不碰任何 ADN SDK
 *   // 业务侧获得用户同意隐私政策后：
 *   ZenreRia.start(listener)                   拉首次配置 + listener.onSuccess()；
 *                                           此刻仍然一家 ADN 都不初始化
 *
 * 初始化策略（关键）
 *   所有 ADN 一律「按需」——某家 ADN 第一次用到广告位时，才真正初始化它
 *   （幂等、单例、带超时，详见 {@link com.zenreria.adapter.AdnInitializer}）。
 *
 * 其它
 *   ZenreRia.setEventListener(l)               订阅 SDK 内部事件（埋点回调）
 *   ZenreRia.isPrivacyGranted()                隐私授权状态
 *   ZenreRia.getConfig()                       拿到 ZenreRiaConfig
 * </pre>
 */
public final class ZenreRia {

    private ZenreRia() {}

    /** 本地配置文件名 */
    private static final String CONFIG_ASSET = "zenreria_config.json";

    /** start 最多等首次配置这么久；超时本次 start 判失败 */
    private static final long START_TIMEOUT_MS = 5000;

    /**
     * Both the timeout runnable and the fetch-completion post run on this main-looper handler, so
     * queued listeners are settled on the main thread.
     */
    private static final Handler sMain = new Handler(Looper.getMainLooper());

    /**
     * Declared volatile and written last in init, after every other field is assigned, so a thread
     * that reads true also sees those fields.
     */
    private static volatile boolean sInited = false;
    private static Context sContext;
    private static String sAppId;
    private static String sAppKey;
    private static ZenreRiaConfig sConfig;

    /** 隐私授权状态 */
    private static volatile boolean sPrivacyGranted = false;

    /** 是否正在拉取配置；等待首次配置拉取结果的 start 调用 */
    private static final AtomicBoolean sFetching = new AtomicBoolean(false);
    /**
     * Listeners from start calls that are waiting for the first configuration; flushPendingNow
     * empties it, so each queued listener fires once.
     */
    private static final List<InitListener> sPendingListeners = new ArrayList<>();

    // ==================== 对外接口 ====================

    /** 只配好环境：记下 context / appId / appKey。此刻不碰任何 ADN SDK。 */
    public static void init(Context context, String appId, String appKey) {
        init(context, appId, appKey, null);
    }

    /** 只配好环境：记下 context / appId / appKey，并尝试读取本地默认配置。 */
    public static void init(Context context, String appId, String appKey, ZenreRiaConfig config) {
        // A repeated init is ignored together with its arguments, so the first context, id, key
        // and config stay in place.
        if (sInited) return;
        if (context == null)
            throw new IllegalArgumentException("ZenreRia.init: context 不能为空");
        if (isEmpty(appId))
            throw new IllegalArgumentException("ZenreRia.init: AppID 不能为空");
        if (isEmpty(appKey))
            throw new IllegalArgumentException("ZenreRia.init: App 密钥不能为空");

        // Only the application context is kept, so this static field does not hold the passed
        // Activity or other short-lived context.
        sContext = context.getApplicationContext();
        sAppId = appId.trim();
        sAppKey = appKey.trim();
        // A null config falls back to Builder defaults: debug off, personal ads not limited, no
        // channel fields and an empty custom map.
        sConfig = config == null ? new ZenreRiaConfig.Builder().build() : config;
        AdLog.setDebug(sConfig.isDebug());

        // 本地默认配置兜底：有就直接用上，没有也不算错（首次 start 会去拉）
        ConfigManager.loadLocal(sContext, CONFIG_ASSET);

        // 发现 ADN 实现类，但不初始化
        AdnRegistry.discover();

        // Set only after the local config load and adapter discovery return; if either throws, the
        // flag stays false and init can be called again.
        sInited = true;
        AdLog.i("ZenreRia init 完成 appId=" + sAppId + "（尚未初始化 ADN，等待隐私授权）");
    }

    /**
     * 用户同意隐私协议后调用。
     * 本地没有配置则等首次拉取；本地已有配置则直接就绪。整个过程不初始化任何 ADN。
     */
    public static void start(final InitListener listener) {
        if (!sInited) {
            if (listener != null) {
                listener.onFail(new AdError(AdError.ERR_NOT_INIT,
                        "请先调用 ZenreRia.init()"));
            }
            return;
        }

        // Consent is recorded first; AdnInitializer.ensureReady refuses to start any network while
        // this flag is false.
        sPrivacyGranted = true;
        // 启动事件追踪
        EventTracker.start(sContext, sAppId, sAppKey);
        // 注册前台 Activity 追踪
        ForegroundActivity.register(sContext);

        // When networks are already loaded (for example from the bundled asset read in init), the
        // listener succeeds at once and a refresh runs in the background. Otherwise the listener
        // waits for the fetch or the timeout.
        if (!ConfigManager.hasAdns()) {
            // 本地没有配置 → 等首次拉取（带超时兜底）
            AdLog.i("本地没有配置，等待首次拉取（上限 " + START_TIMEOUT_MS + "ms）");
            awaitConfig(listener);
        } else {
            // 用本地已有的配置直接就绪；后台静默再拉一次
            AdLog.i("已有本地配置，直接就绪。ADN: " + ConfigManager.adnTypes()
                    + "（均按需初始化，此刻一家都不会初始化）");
            fetchConfigAsync();
            if (listener != null) {
                listener.onSuccess();
            }
        }
    }

    /** 获取 Application Context */
    public static Context getContext() {
        return sContext;
    }

    public static boolean isReady() {
        // All three conditions are required: init done, consent given, and at least one network
        // configured.
        return sInited && sPrivacyGranted && ConfigManager.hasAdns();
    }

    public static boolean isPrivacyGranted() {
        return sPrivacyGranted;
    }

    public static ZenreRiaConfig getConfig() {
        return sConfig;
    }

    /** 预加载广告位，结果回调 listener */
    public static void preload(Activity activity, String adId, AdPreloader.PreloadListener listener) {
        AdPreloader.preload(activity, adId, listener);
    }

    /** 预加载广告位 */
    public static void preload(Activity activity, String adId) {
        AdPreloader.preload(activity, adId, null);
    }

    /** 订阅 SDK 内部事件（埋点回调） */
    public static void setEventListener(AdEventListener listener) {
        EventTracker.setListener(listener);
    }

    /** 立即上报事件 */
    public static void flushEvents() {
        EventTracker.flush();
    }

    /** 从 assets 加载一份配置文件 */
    public static void loadConfigAsset(String assetName) {
        if (!sInited) {
            AdLog.w("尚未 init，忽略配置加载: " + assetName);
            return;
        }
        ConfigManager.loadFromAssets(sContext, assetName, false);
    }

    /** 清空全部广告缓存池 */
    public static void clearCache() {
        AdCachePool.clearAll();
        AdPreloader.resetRefill();
    }

    /** 查询某广告位当前缓存数 */
    public static int getCachedCount(String adId) {
        return AdCachePool.size(adId);
    }

    // ==================== 拉取首次配置 ====================

    /**
     * 挂一个 start 调用等首次配置，最多等 {@link #START_TIMEOUT_MS}。
     * 超时不影响后台请求继续跑完（拿到配置照样更新），只是本次 start 判失败。
     */
    private static void awaitConfig(InitListener listener) {
        // A null listener is not queued, but the timer and the fetch still run, so configuration
        // is still fetched.
        if (listener != null) sPendingListeners.add(listener);

        // 超时兜底：到点了结掉本次 start，后台请求不受影响
        sMain.postDelayed(new Runnable() {
            @Override public void run() {
                // If the fetch has already settled the listeners, the list is empty and the timer
                // does nothing.
                if (sPendingListeners.isEmpty()) return;
                AdLog.w("等待配置超时，本次 start 判失败（后台仍会把请求跑完）");
                // On timeout the result depends on the current configuration: success if networks
                // arrived in time, otherwise ERR_NO_CONFIG.
                flushPendingNow();
            }
        }, START_TIMEOUT_MS);

        fetchConfigAsync();
    }

    private static void fetchConfigAsync() {
        // Only one fetch runs at a time. A start during a running fetch queues its listener and
        // relies on that fetch's completion post.
        if (!sFetching.compareAndSet(false, true)) return;
        final String appId = sAppId;
        final String appKey = sAppKey;
        new Thread(new Runnable() {
            @Override public void run() {
                try {
                    ConfigManager.loadFromServer(sContext, appId, appKey);
                } finally {
                    // The flag is cleared in finally so a thrown load does not block later
                    // fetches. The exception then ends the thread before the flush post, which
                    // leaves queued listeners to the timer.
                    sFetching.set(false);
                }
                // Posting to the main handler makes the flush run on the same thread as the
                // timeout runnable.
                sMain.post(new Runnable() { @Override public void run() {
                    flushPendingNow();
                }});
            }
        }, "ZenreRia-Config").start();
    }

    /** 把等待配置的 start 回调全部结掉。在主线程调用 */
    private static void flushPendingNow() {
        if (sPendingListeners.isEmpty()) return;
        // The list is copied and cleared before any callback, so a listener that calls start again
        // is queued for a later round rather than joining this loop.
        List<InitListener> list = new ArrayList<>(sPendingListeners);
        sPendingListeners.clear();

        // Readiness is read once, so every listener in this batch gets the same outcome.
        final boolean ready = ConfigManager.hasAdns();
        if (ready) {
            AdLog.i("配置到手，SDK 就绪。ADN: " + ConfigManager.adnTypes()
                    + "（均按需初始化，此刻一家都不会初始化）");
        } else {
            AdLog.w("start 失败：没有拿到任何 ADN 配置，本次会话不要请求广告");
        }
        for (InitListener l : list) {
            if (ready) l.onSuccess();
            else l.onFail(new AdError(AdError.ERR_NO_CONFIG,
                    "未能获取配置，无法确定要初始化哪些 ADN。请检查网络与 AppID / App 密钥"));
        }
    }

    // ==================== 初始化回调 ====================

    public interface InitListener {
        void onSuccess();
        void onFail(AdError error);
    }

    // ==================== 内部工具 ====================

    private static boolean isEmpty(String s) {
        // A whitespace-only string counts as empty; init also trims the id and key before storing
        // them.
        return s == null || s.trim().isEmpty();
    }
}
