// Stand-in for the CSJ ad SDK's TTAdNative: loads splash, banner, reward video and full-screen
// video ads. Once the SDK has started, a request with a code id fills on the main looper with a
// plain placeholder view; otherwise (or when a test set failNext) it fails through the listener's
// own error callback. A test may set silentNext so the next splash or full-screen request (or
// full-screen show) never answers.
package com.bytedance.sdk.openadsdk;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Collections;
import java.util.List;

public class TTAdNative {

    /** A test sets this to make the next request fail with no fill; the request clears it. */
    public static volatile boolean failNext;
    /** The last reward video request, so tests can read its user id and custom data. */
    public static volatile AdSlot lastRewardSlot;
    /** A test sets this to make the next splash or full-screen request (or full-screen show) never answer. */
    public static volatile boolean silentNext;

    /** How long a placeholder splash, reward or full-screen video plays. */
    static final long PLAY_MS = 3000;

    private final Context mContext;

    TTAdNative(Context context) {
        mContext = context;
    }

    public interface NativeExpressAdListener {
        void onError(int code, String message);

        void onNativeExpressAdLoad(List<TTNativeExpressAd> ads);
    }

    public interface RewardVideoAdListener {
        void onError(int code, String message);

        void onRewardVideoAdLoad(TTRewardVideoAd ad);

        void onRewardVideoCached();

        void onRewardVideoCached(TTRewardVideoAd ad);
    }

    public interface FullScreenVideoAdListener {
        void onError(int code, String message);

        void onFullScreenVideoAdLoad(TTFullScreenVideoAd ad);

        void onFullScreenVideoCached();

        void onFullScreenVideoCached(TTFullScreenVideoAd ad);
    }

    public interface CSJSplashAdListener {
        void onSplashLoadSuccess(CSJSplashAd ad);

        void onSplashLoadFail(CSJAdError error);

        void onSplashRenderSuccess(CSJSplashAd ad);

        void onSplashRenderFail(CSJSplashAd ad, CSJAdError error);
    }

    /**
     * timeoutMs is ignored here, while the CSJ SDK fails the load when it runs out.
     */
    public void loadSplashAd(AdSlot slot, final CSJSplashAdListener listener, int timeoutMs) {
        if (silentNext) {
            silentNext = false;
            return;
        }
        final CSJAdError error = check(slot);
        post(() -> {
            if (error != null) {
                listener.onSplashLoadFail(error);
                return;
            }
            CSJSplashAd ad = new CSJSplashAd();
            listener.onSplashLoadSuccess(ad);
            listener.onSplashRenderSuccess(ad);
        }, 0);
    }

    public void loadBannerExpressAd(AdSlot slot, final NativeExpressAdListener listener) {
        final CSJAdError error = check(slot);
        post(() -> {
            if (error != null) {
                listener.onError(error.getCode(), error.getMsg());
                return;
            }
            // Always exactly one ad, whatever count was asked for; the CSJ SDK can fill up to the
            // requested count.
            listener.onNativeExpressAdLoad(Collections.singletonList(new TTNativeExpressAd(mContext)));
        }, 0);
    }

    public void loadRewardVideoAd(AdSlot slot, final RewardVideoAdListener listener) {
        lastRewardSlot = slot;
        final CSJAdError error = check(slot);
        post(() -> {
            if (error != null) {
                listener.onError(error.getCode(), error.getMsg());
                return;
            }
            TTRewardVideoAd ad = new TTRewardVideoAd();
            listener.onRewardVideoAdLoad(ad);
            listener.onRewardVideoCached(ad);
        }, 0);
    }

    public void loadFullScreenVideoAd(AdSlot slot, final FullScreenVideoAdListener listener) {
        if (silentNext) {
            silentNext = false;
            return;
        }
        final CSJAdError error = check(slot);
        post(() -> {
            if (error != null) {
                listener.onError(error.getCode(), error.getMsg());
                return;
            }
            TTFullScreenVideoAd ad = new TTFullScreenVideoAd();
            listener.onFullScreenVideoAdLoad(ad);
            listener.onFullScreenVideoCached(ad);
        }, 0);
    }

    /** The error a request ends with, or null when it fills; consumes failNext. */
    private static CSJAdError check(AdSlot slot) {
        boolean forced = failNext;
        failNext = false;
        if (!TTAdSdk.isSdkReady()) {
            return new CSJAdError(4000, "sdk not started");
        }
        if (slot == null || slot.getCodeId() == null || slot.getCodeId().isEmpty()) {
            return new CSJAdError(40006, "code id is empty");
        }
        return forced ? new CSJAdError(20001, "no ad fill") : null;
    }

    static void post(Runnable task, long delayMs) {
        new Handler(Looper.getMainLooper()).postDelayed(task, delayMs);
    }

    /** A plain placeholder: the word "AD" on a solid background. */
    static TextView placeholder(Context context, int color) {
        TextView view = new TextView(context);
        view.setText("AD");
        view.setGravity(Gravity.CENTER);
        view.setTextColor(Color.WHITE);
        view.setBackgroundColor(color);
        return view;
    }

    /**
     * Plays a full-screen placeholder over the activity: reports the show, and after PLAY_MS takes
     * the view off and runs the end callbacks.
     */
    static void play(Activity activity, final View view, Runnable onShow, final Runnable onEnd) {
        activity.addContentView(view, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        post(onShow, 0);
        post(() -> {
            if (view.getParent() instanceof ViewGroup) {
                ((ViewGroup) view.getParent()).removeView(view);
            }
            onEnd.run();
        }, PLAY_MS);
    }
}
