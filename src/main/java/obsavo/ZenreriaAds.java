/*
 * Static state shared by the splash and reward ad flows, with two teardown methods that answer the
 * Flutter MethodChannel result. dismissSplash removes pending timeouts, views and the splash ad
 * before replying with a status, and finishReward does the same for the reward timeout and ad.
 * Each runs at most once per pending flow: dismissSplash is gated by splashFinished and
 * finishReward by a non-null rewardResult. Results go through replyResult, which ignores a null
 * result and catches failures from success.
 */
package obsavo;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewPropertyAnimator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import app.channel.ChannelTaskRunner;
import app.channel.DelayedTask;

import com.zenreria.api.RewardAd;
import com.zenreria.api.RewardAdListener;
import com.zenreria.api.SplashAd;

import io.flutter.plugin.common.MethodChannel;

import locks.RewardLoadingRelease;

/**
 * 开屏与激励广告的共享状态，以及向 Flutter 侧回传结果。
 */
public abstract class ZenreriaAds {
    public static boolean splashLoading;
    public static boolean splashShown;
    public static boolean initialized;
    public static int splashRetryCount;
    public static FrameLayout splashContainer;
    public static SplashAd splashAd;
    /**
     * Answered and cleared by dismissSplash.
     */
    public static MethodChannel.Result pendingResult;
    /**
     * Handles to splash tasks on mainHandler; dismissSplash removes them and sets them to null.
     */
    public static DelayedTask splashTimeoutTask;
    public static DelayedTask displayTimeoutTask;
    public static DelayedTask onAdShowTimeoutTask;
    public static TextView adLabelView;
    public static TextView skipPillView;
    public static ImageView logoView;
    public static boolean rewardLoading;
    public static RewardAd rewardAd;
    /**
     * Answered and cleared by finishReward; while null, finishReward returns immediately.
     */
    public static MethodChannel.Result rewardResult;
    public static ChannelTaskRunner rewardTimeoutTask;
    public static long rewardStartTime;
    public static RewardAdListener rewardListener;
    public static RewardState rewardState;
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());
    public static final Object adLock = new Object();
    // 为 true 时表示没有需要收尾的开屏
    public static boolean splashFinished = true;
    public static final RewardLoadingRelease rewardLoadingRelease = new RewardLoadingRelease();

    /**
     * 收尾开屏：取消计时任务、移除视图、销毁广告并回传状态，只执行一次。
     */
    public static void dismissSplash(String statusCode) {
        if (splashFinished) {
            return;
        }
        // The flag is set before any teardown, so a call made during teardown returns at once.
        splashFinished = true;
        DelayedTask splashTimeout = splashTimeoutTask;
        Handler handler = mainHandler;
        if (splashTimeout != null) {
            // Pending timeout callbacks are removed so none runs after the splash is gone.
            handler.removeCallbacks(splashTimeout);
        }
        DelayedTask displayTimeout = displayTimeoutTask;
        if (displayTimeout != null) {
            handler.removeCallbacks(displayTimeout);
        }
        DelayedTask onAdShowTimeout = onAdShowTimeoutTask;
        if (onAdShowTimeout != null) {
            handler.removeCallbacks(onAdShowTimeout);
        }
        splashTimeoutTask = null;
        displayTimeoutTask = null;
        onAdShowTimeoutTask = null;
        View logo = logoView;
        if (logo != null) {
            ViewPropertyAnimator animator = logo.animate();
            if (animator != null) {
                animator.cancel();
            }
        }
        // Child views are detached from their parents before the container, and each may already
        // be null.
        removeFromParent(adLabelView);
        removeFromParent(skipPillView);
        removeFromParent(logoView);
        removeFromParent(splashContainer);
        splashContainer = null;
        adLabelView = null;
        skipPillView = null;
        logoView = null;
        SplashAd ad = splashAd;
        if (ad != null) {
            ad.destroy();
        }
        splashAd = null;
        // The status is sent only after the ad is destroyed; a null pendingResult is skipped by
        // replyResult.
        replyResult(pendingResult, statusCode);
        pendingResult = null;
    }

    public static void removeFromParent(View view) {
        ViewGroup group = null;
        // A null view, or one whose parent is not a ViewGroup, is left as is.
        ViewParent parent = view != null ? view.getParent() : null;
        if (parent instanceof ViewGroup) {
            group = (ViewGroup) parent;
        }
        if (group != null) {
            group.removeView(view);
        }
    }

    public static void replyResult(MethodChannel.Result result, Object code) {
        if (result != null) {
            try {
                // Any Throwable from success is logged instead of reaching the caller.
                result.success(code);
            } catch (Throwable ex) {
                Log.w("ZenreriaChannel", "result 回传失败（引擎已销毁？）", ex);
            }
        }
    }

    /**
     * 收尾激励广告：取消超时任务、销毁广告并回传结果。
     */
    public static final void finishReward(RewardAd localAd, String userReason) {
        // A null rewardResult means no reward is pending, which also makes repeated calls no-ops.
        if (rewardResult == null) {
            return;
        }
        ChannelTaskRunner timeoutTask = rewardTimeoutTask;
        if (timeoutTask != null) {
            mainHandler.removeCallbacks(timeoutTask);
        }
        rewardTimeoutTask = null;
        // The ad passed in is destroyed, not the rewardAd field, though the field is cleared just
        // after.
        localAd.destroy();
        rewardAd = null;
        rewardStartTime = 0L;
        // rewardResult is answered before being cleared, and the listener reference is dropped
        // last.
        replyResult(rewardResult, userReason);
        rewardResult = null;
        rewardListener = null;
    }
}
