// Stand-in for the CSJ ad SDK's CSJSplashAd: showing puts a placeholder view into the container,
// reports the show, a tap on it reports a click, and after a few seconds the splash reports close.
package com.bytedance.sdk.openadsdk;

import android.graphics.Color;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bytedance.sdk.openadsdk.mediation.manager.MediationSplashManager;

public class CSJSplashAd {

    /** The close type of a splash whose countdown ran out. */
    private static final int CLOSE_COUNTDOWN = 2;

    public interface SplashAdListener {
        void onSplashAdShow(CSJSplashAd ad);

        void onSplashAdClick(CSJSplashAd ad);

        void onSplashAdClose(CSJSplashAd ad, int closeType);
    }

    private SplashAdListener mListener;

    CSJSplashAd() {
    }

    public void setSplashAdListener(SplashAdListener listener) {
        mListener = listener;
    }

    public MediationSplashManager getMediationManager() {
        return new MediationSplashManager();
    }

    public void showSplashView(ViewGroup container) {
        final SplashAdListener listener = mListener;
        TextView view = TTAdNative.placeholder(container.getContext(), Color.rgb(0x1E, 0x88, 0xE5));
        view.setOnClickListener(v -> {
            if (listener != null) listener.onSplashAdClick(this);
        });
        container.addView(view, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        TTAdNative.post(() -> {
            if (listener != null) listener.onSplashAdShow(this);
        }, 0);
        TTAdNative.post(() -> {
            if (listener != null) listener.onSplashAdClose(this, CLOSE_COUNTDOWN);
        }, TTAdNative.PLAY_MS);
    }
}
