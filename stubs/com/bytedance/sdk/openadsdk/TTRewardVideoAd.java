// Stand-in for the CSJ ad SDK's TTRewardVideoAd: showing plays a placeholder over the activity for
// a few seconds (a tap reports a bar click), then reports completion, the reward (valid unless a
// test cleared rewardValid) and close.
package com.bytedance.sdk.openadsdk;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.TextView;

import com.bytedance.sdk.openadsdk.mediation.manager.MediationRewardManager;

public class TTRewardVideoAd {

    public interface RewardAdInteractionListener {
        void onAdShow();

        void onAdVideoBarClick();

        void onAdClose();

        void onVideoComplete();

        void onVideoError();

        void onRewardVerify(boolean rewardVerify, int rewardAmount, String rewardName, int code, String msg);

        void onRewardArrived(boolean isRewardValid, int rewardType, Bundle extraInfo);

        void onSkippedVideo();
    }

    /** A test clears this to have playback end with a reward the network says is not valid. */
    public static volatile boolean rewardValid = true;

    private final long mExpireAt = System.currentTimeMillis() + 30 * 60 * 1000L;
    private RewardAdInteractionListener mListener;

    TTRewardVideoAd() {
    }

    public void setRewardAdInteractionListener(RewardAdInteractionListener listener) {
        mListener = listener;
    }

    public long getExpirationTimestamp() {
        return mExpireAt;
    }

    public MediationRewardManager getMediationManager() {
        return new MediationRewardManager();
    }

    public void showRewardVideoAd(Activity activity) {
        final RewardAdInteractionListener listener = mListener;
        TextView view = TTAdNative.placeholder(activity, Color.rgb(0xFB, 0x8C, 0x00));
        view.setOnClickListener(v -> {
            if (listener != null) listener.onAdVideoBarClick();
        });
        TTAdNative.play(activity, view, () -> {
            if (listener != null) listener.onAdShow();
        }, () -> {
            if (listener == null) return;
            listener.onVideoComplete();
            // The reward always has type 0 and an empty Bundle, and onRewardVerify, onVideoError
            // and onSkippedVideo never fire here, unlike the CSJ SDK.
            listener.onRewardArrived(rewardValid, 0, new Bundle());
            listener.onAdClose();
        });
    }
}
