// Stand-in for the CSJ ad SDK's TTNativeExpressAd (express banner): its view is a placeholder
// "AD" with a small close mark; the show is reported when the view is attached to a window, a tap
// on "AD" reports a click, and a tap on the close mark (content description "close") reports
// through the dislike callback.
package com.bytedance.sdk.openadsdk;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.bytedance.sdk.openadsdk.mediation.manager.MediationNativeManager;

public class TTNativeExpressAd {

    public interface ExpressAdInteractionListener {
        void onAdClicked(View view, int type);

        void onAdShow(View view, int type);

        void onRenderFail(View view, String msg, int code);

        void onRenderSuccess(View view, float width, float height);
    }

    private final FrameLayout mView;
    private ExpressAdInteractionListener mListener;
    private TTAdDislike.DislikeInteractionCallback mDislike;
    private boolean mShown;

    TTNativeExpressAd(Context context) {
        mView = new FrameLayout(context);
        TextView ad = TTAdNative.placeholder(context, Color.rgb(0x43, 0xA0, 0x47));
        ad.setOnClickListener(v -> {
            if (mListener != null) mListener.onAdClicked(mView, 0);
        });
        mView.addView(ad, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        TextView close = new TextView(context);
        close.setText("×");
        close.setContentDescription("close");
        close.setOnClickListener(v -> {
            if (mDislike != null) mDislike.onSelected(0, "close", false);
        });
        mView.addView(close, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.TOP | Gravity.END));
        mView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                if (!mShown && mListener != null) {
                    mShown = true;
                    mListener.onAdShow(mView, 0);
                }
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
            }
        });
    }

    public View getExpressAdView() {
        return mView;
    }

    /**
     * Ignored here; the CSJ SDK rotates a carousel banner on this interval.
     */
    public void setSlideIntervalTime(int intervalMs) {
    }

    /**
     * With no render step here, onRenderSuccess and onRenderFail never fire; the CSJ SDK reports
     * them after render().
     */
    public void setExpressInteractionListener(ExpressAdInteractionListener listener) {
        mListener = listener;
    }

    public void setDislikeCallback(Activity activity, TTAdDislike.DislikeInteractionCallback callback) {
        mDislike = callback;
    }

    public MediationNativeManager getMediationManager() {
        return new MediationNativeManager();
    }

    public void destroy() {
        mListener = null;
        mDislike = null;
    }
}
