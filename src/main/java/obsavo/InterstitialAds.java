/*
 * All state is static, and every delay is posted to one main-looper Handler. preload() and show
 * requests share loadAd(), which allows one load at a time, arms a 10 s timeout that runs the
 * caller's fallback, and hands the outcome to FullScreenVideoLoadListener. show() consumes the ad
 * and arms two timeout tasks. pendingResult holds the one Flutter result still waiting for an
 * answer, and replyResult() answers it once and cancels its timer.
 */
package obsavo;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import app.channel.DelayedTask;
import app.channel.ViewTaskRunner;

import callbacks.LoadFallback;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.TTFullScreenVideoAd;
import com.xyjy.ynstil.MainActivity;

import io.flutter.plugin.common.MethodChannel;

/**
 * 插屏（穿山甲全屏视频）：预热进 cachedAd，展示缓存或先加载再展示，同一时间只有一个待回结果。
 */
public abstract class InterstitialAds {
    /** 穿山甲插屏代码位（占位，同 ZenreriaChannelHandler 的 app id / key）。 */
    public static final String CODE_ID = "YOUR_CSJ_INTERSTITIAL_CODE_ID";
    /**
     * Built on the main looper, so every task posted here, timeouts and retries alike, runs on the
     * main thread.
     */
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());
    public static boolean preloadScheduled;
    public static MainActivityTask preloadTask;
    public static MainActivityTask retryTask;
    public static int retryCount;
    public static TTFullScreenVideoAd cachedAd;
    public static boolean loading;
    // 为 true 时加载超时（ViewTaskRunner 7）尚未触发或取消
    public static boolean loadPending;
    public static ViewTaskRunner loadTimeoutTask;
    /**
     * Non-null only while a show request awaits its answer. replyResult() sets it to null before
     * answering, so a second reply finds null.
     */
    public static MethodChannel.Result pendingResult;
    public static DelayedTask timeoutTask;
    public static boolean showing;
    public static TTFullScreenVideoAd showingAd;
    public static boolean adShown;

    /** 预热：已有缓存或正在加载时不再发起；失败经 MainActivityTask(activity, 1) 重试。 */
    public static void preload(final MainActivity activity) {
        if (cachedAd != null || loading) {
            return;
        }
        Log.i("InterstitialAds", "插屏预热开始");
        loadAd(new LoadFallback() {
            @Override
            public void invoke() {
                // At most 3 retries, 5 s, 10 s and 15 s apart; a successful load resets the count.
                if (retryCount >= 3) {
                    return;
                }
                retryCount++;
                if (retryTask != null) {
                    // Cancels any retry still waiting, so two failures in a row leave only one
                    // retry pending.
                    mainHandler.removeCallbacks(retryTask);
                }
                retryTask = new MainActivityTask(activity, 1);
                mainHandler.postDelayed(retryTask, 5000L * retryCount);
            }
        }, activity);
    }

    /**
     * 加载一条插屏：10s 内无结果走 fallback。正在加载时不再发起，那次加载成功后会展示给等待中的请求。
     */
    public static void loadAd(LoadFallback fallback, MainActivity activity) {
        if (loading) {
            // A call made while a load is in flight returns here, and this call never takes its
            // fallback.
            return;
        }
        loading = true;
        loadPending = true;
        ViewTaskRunner timeout = new ViewTaskRunner(7, fallback);
        // Kept so that cancelLoadTimeout() can remove exactly this runnable from the handler.
        loadTimeoutTask = timeout;
        mainHandler.postDelayed(timeout, 10000L);
        AdSlot slot = new AdSlot.Builder().setCodeId(CODE_ID).build();
        TTAdSdk.getAdManager().createAdNative(activity)
                .loadFullScreenVideoAd(slot, new FullScreenVideoLoadListener(fallback, activity));
    }

    public static void cancelLoadTimeout() {
        loadPending = false;
        if (loadTimeoutTask != null) {
            mainHandler.removeCallbacks(loadTimeoutTask);
        }
        loadTimeoutTask = null;
    }

    public static void showCached(MainActivity activity, TTFullScreenVideoAd ad) {
        show(activity, ad);
    }

    /** 展示一条插屏：素材只用一次；8s 内无 onAdShow 先回 failed，长时间无回调复位展示锁。 */
    public static void show(MainActivity activity, TTFullScreenVideoAd ad) {
        // Cleared first because the ad object is used once; with cachedAd null, preload() no
        // longer returns early on it.
        cachedAd = null;
        showing = true;
        showingAd = ad;
        // The listener is set before showing, so no callback from the show is missed.
        ad.setFullScreenVideoAdInteractionListener(new FullScreenVideoInteractionListener(activity));
        mainHandler.postDelayed(new InterstitialTimeoutTask(ad, 0), 8000L);
        mainHandler.postDelayed(new InterstitialTimeoutTask(ad, 1), 60000L);
        ad.showFullScreenVideoAd(activity);
    }

    /** 回传并清空待回结果（只回一次），同时取消 12s 计时器。 */
    public static void replyResult(String code) {
        MethodChannel.Result result = pendingResult;
        // A reply with nothing pending, such as a timeout firing after the answer, does nothing.
        if (result == null) {
            return;
        }
        pendingResult = null;
        if (timeoutTask != null) {
            mainHandler.removeCallbacks(timeoutTask);
        }
        timeoutTask = null;
        finish(result, code);
    }

    public static void finish(MethodChannel.Result result, String code) {
        Log.i("InterstitialAds", "插屏结果：" + code);
        ZenreriaAds.replyResult(result, code);
    }
}
