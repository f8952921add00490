// Stand-in for the CSJ ad SDK's TTFullScreenVideoAd (interstitial): showing plays a placeholder
// over the activity for a few seconds (a tap reports a bar click), then reports completion and
// close (or, when a test set TTAdNative.silentNext, never reports anything).
package com.bytedance.sdk.openadsdk;

import android.app.Activity;
import android.graphics.Color;
import android.widget.TextView;

public class TTFullScreenVideoAd {

    public interface FullScreenVideoAdInteractionListener {
        void onAdShow();

        void onAdVideoBarClick();

        void onAdClose();

        void onVideoComplete();

        void onSkippedVideo();
    }

    private FullScreenVideoAdInteractionListener mListener;

    TTFullScreenVideoAd() {
    }

    public void setFullScreenVideoAdInteractionListener(FullScreenVideoAdInteractionListener listener) {
        mListener = listener;
    }

    /**
     * Playback here cannot be skipped, so onSkippedVideo is never called, unlike the CSJ SDK's
     * skip button.
     */
    public void showFullScreenVideoAd(Activity activity) {
        if (TTAdNative.silentNext) {
            TTAdNative.silentNext = false;
            return;
        }
        final FullScreenVideoAdInteractionListener listener = mListener;
        TextView view = TTAdNative.placeholder(activity, Color.rgb(0x8E, 0x24, 0xAA));
        view.setOnClickListener(v -> {
            if (listener != null) listener.onAdVideoBarClick();
        });
        TTAdNative.play(activity, view, () -> {
            if (listener != null) listener.onAdShow();
        }, () -> {
            if (listener == null) return;
            listener.onVideoComplete();
            listener.onAdClose();
        });
    }
}
