/*
 * Loads one express banner through the TTAdSdk native loader, keeps its view and attaches that
 * view to a host container on show. load stores the slot and listener, requests a single ad and
 * wires click, show and dislike callbacks that forward to the current listener. It then records
 * eCPM and load time before reporting onLoaded. isReady and getEcpm read that state, and the eCPM
 * is refreshed again when the ad is shown. destroy raises a flag that makes late load callbacks
 * discard their result and clears every cached field, so a destroyed instance never reports
 * another load.
 */
package com.zenreria.adapter.csj;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.zenreria.AdError;
import com.zenreria.adapter.AdnAdListener;
import com.zenreria.adapter.IAdnBannerAd;
import com.zenreria.config.AdnSlot;
import com.zenreria.util.AdExpiry;
import com.zenreria.util.AdLog;
import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdDislike;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.TTNativeExpressAd;
import com.bytedance.sdk.openadsdk.mediation.ad.MediationAdSlot;
import com.bytedance.sdk.openadsdk.mediation.manager.MediationAdEcpmInfo;
import com.bytedance.sdk.openadsdk.mediation.manager.MediationNativeManager;

import java.util.List;

/**
 * CSJ 横幅适配器：通过 {@link TTAdNative#loadBannerExpressAd} 加载，show 时把 express View 挂到 container。
 */
public class CsjBannerAd implements IAdnBannerAd {

    private AdnSlot mSlot;
    private View mAdView;
    private TTNativeExpressAd mAd;
    private AdnAdListener mListener;
    /**
     * Holds the eCPM in fen once the mediation layer reports one. NO_PRICE means no reported price
     * yet, and getEcpm then falls back to the slot price.
     */
    private volatile int mEcpm = CsjMediation.NO_PRICE;
    /**
     * Set only after the view is captured, and cleared by destroy.
     */
    private boolean mReady;
    /** 已销毁标志：destroy 置 true，之后到达的加载回调被拦截。*/
    private volatile boolean mDestroyed;
    /** 加载完成时刻（{@link AdExpiry#now()}），用于过期判断。*/
    private volatile long mLoadedAt;

    @Override
    public boolean isReady() {
        // Needs a loaded view and a load time still inside the slot's expiry window as judged by
        // AdExpiry. After destroy, mReady is false and mLoadedAt is 0.
        return mReady && mAdView != null
                && !com.zenreria.util.AdExpiry.isExpired(mSlot, mLoadedAt);
    }

    @Override
    public int getEcpm() {
        // Priority order: the reported eCPM, then slot.price, then 0 when load was never called.
        if (mEcpm != CsjMediation.NO_PRICE) {
            return mEcpm;
        }
        if (mSlot == null) {
            return 0;
        }
        return mSlot.price;
    }

    @Override
    public void load(final Activity activity, final AdnSlot slot, final AdnAdListener listener) {
        // Stored before the try, so getEcpm and the expiry check have a slot even if the request
        // throws.
        mSlot = slot;
        mListener = listener;
        try {
            final float density = activity.getResources().getDisplayMetrics().density;
            // Express size is given in dp and image size in pixels. A 320x50 dp slot at density
            // 2.75 gives 880x137, with the int cast truncating 137.5.
            AdSlot adSlot = new AdSlot.Builder()
                    .setCodeId(slot.slotId)
                    .setAdCount(1)
                    .setExpressViewAcceptedSize(slot.widthDp, slot.heightDp)
                    .setImageAcceptedSize(
                            (int) (slot.widthDp * density),
                            (int) (slot.heightDp * density))
                    .setMediationAdSlot(new MediationAdSlot.Builder()
                            .setBidNotify(true)
                            .setMuted(true)
                            .setExtraObject("show_adn_load_error_detail",
                                    AdLog.isDebug())
                            .build())
                    .build();
            TTAdNative adNative = TTAdSdk.getAdManager().createAdNative(activity);
            adNative.loadBannerExpressAd(adSlot, new TTAdNative.NativeExpressAdListener() {
                @Override
                public void onError(int code, String msg) {
                    // 已销毁时不再回调
                    if (mDestroyed) return;
                    // Reports through the listener passed to load, not through mListener.
                    listener.onLoadFailed(new AdError(code, msg, "csj"));
                }

                @Override
                public void onNativeExpressAdLoad(List<TTNativeExpressAd> ads) {
                    // 已销毁时丢弃迟到的广告并释放
                    if (mDestroyed) {
                        AdLog.d("[CSJ Banner] 已销毁，丢弃迟到的广告对象");
                        if (ads != null) {
                            for (TTNativeExpressAd drop : ads) {
                                try { drop.destroy(); } catch (Throwable ignore) {}
                            }
                        }
                        return;
                    }
                    if (ads == null || ads.isEmpty()) {
                        // -1003 marks an empty result, used both for an empty list and for a
                        // missing view.
                        listener.onLoadFailed(new AdError(-1003, "返回空列表", "csj"));
                        return;
                    }
                    // Only the first ad is used, matching setAdCount(1).
                    mAd = ads.get(0);
                    // 关闭 banner 轮播
                    mAd.setSlideIntervalTime(0);
                    // Bound before the view is checked, so callbacks are registered even on the
                    // null-view failure path.
                    bindInteraction(activity, listener);
                    View adView = mAd.getExpressAdView();
                    if (adView == null) {
                        listener.onLoadFailed(new AdError(-1003,
                                "聚合返回的广告 View 为空", "csj"));
                        return;
                    }
                    mAdView = adView;
                    // Captured before mReady flips, so a caller reacting to onLoaded reads the
                    // load-time eCPM.
                    captureEcpm(CsjMediation.best(mediationManager()));
                    // Load time is set before mReady, so isReady never sees a ready ad stamped
                    // with 0.
                    mLoadedAt = com.zenreria.util.AdExpiry.now();
                    mReady = true;
                    listener.onLoaded();
                }
            });
        } catch (Throwable t) {
            // Synchronous failures, such as a null activity or slot, report -1005 with the
            // exception message.
            listener.onLoadFailed(new AdError(-1005, t.getMessage(), "csj"));
        }
    }

    /** 注册展示/点击与关闭回调；回调转发给当前 mListener，销毁后不再转发。*/
    private void bindInteraction(Activity activity, final AdnAdListener listener) {
        // All callbacks read the mListener field, so once destroy nulls it, clicks, shows and
        // closes are dropped.
        mAd.setExpressInteractionListener(new TTNativeExpressAd.ExpressAdInteractionListener() {
            @Override
            public void onAdClicked(View view, int type) {
                if (mListener != null) {
                    mListener.onClick();
                }
            }

            @Override
            public void onAdShow(View view, int type) {
                // Re-reads eCPM and source name at show time, replacing the load-time values when
                // the info carries them.
                captureEcpm(CsjMediation.shown(mediationManager()));
                if (mListener != null) {
                    mListener.onShow();
                }
            }

            @Override
            public void onRenderFail(View view, String msg, int code) {
                // 渲染结果不回传
            }

            @Override
            public void onRenderSuccess(View view, float width, float height) {
                // 渲染结果不回传
            }
        });

        try {
            // Dislike registration is wrapped on its own, so a failure here leaves the interaction
            // listener bound and the load continues.
            mAd.setDislikeCallback(activity, new TTAdDislike.DislikeInteractionCallback() {
                @Override
                public void onShow() {}

                @Override
                public void onSelected(int position, String value, boolean enforce) {
                    // Any dislike selection is forwarded as a close. The enforce flag is not used.
                    AdLog.d("[CSJ Banner] 用户关闭 reason=" + value);
                    if (mListener != null) {
                        mListener.onClose();
                    }
                }

                @Override
                public void onCancel() {}
            });
        } catch (Throwable t) {
            AdLog.w("[CSJ Banner] 关闭回调注册失败: " + t.getMessage());
        }
    }

    private void captureEcpm(MediationAdEcpmInfo info) {
        if (info == null) return;
        int fen = CsjMediation.toFen(info.getEcpm());
        // Only a real price overwrites, so an info without one keeps the earlier value.
        if (fen != CsjMediation.NO_PRICE) mEcpm = fen;
        // A null sdkName likewise keeps the earlier source name.
        if (info.getSdkName() != null) mAdnSourceName = info.getSdkName();
        CsjMediation.log("[CSJ Banner]", info);
    }

    /** GroMore 上报的 ADN 源头名（sdkName）。 */
    private volatile String mAdnSourceName;

    @Override
    public String getAdnSourceName() {
        return mAdnSourceName;
    }

    private MediationNativeManager mediationManager() {
        // Null before load and after destroy.
        return mAd == null ? null : mAd.getMediationManager();
    }

    @Override
    public void sendWin(int secondPrice) {
        // GroMore 内部竞价，adapter 层不回传
        AdLog.d("[CSJ Banner] GroMore 内部竞价，忽略 win 回传 secondPrice="
                + AdLog.price(secondPrice));
    }

    @Override
    public void sendLoss(int winPrice, String reason, AdnSlot winner) {
        // GroMore 内部竞价，adapter 层不回传
        AdLog.d("[CSJ Banner] GroMore 内部竞价，忽略 loss 回传 winPrice="
                + AdLog.price(winPrice));
    }

    @Override
    public void show(ViewGroup container) {
        // Does nothing until a view has loaded, or after destroy.
        if (mAdView == null || container == null) return;
        AdLog.d("穿山甲 Banner 挂载 view=@" + Integer.toHexString(System.identityHashCode(mAdView))
                + " ad=@" + Integer.toHexString(System.identityHashCode(mAd)));
        // Clears the container first, so it holds only this banner.
        container.removeAllViews();
        // A view can have only one parent, and addView throws IllegalStateException otherwise.
        // Detaching it here lets the same banner move between containers.
        if (mAdView.getParent() instanceof ViewGroup) {
            ((ViewGroup) mAdView.getParent()).removeView(mAdView);
        }
        container.addView(mAdView);
    }

    @Override
    public void destroy() {
        // Raised first, so any load callback arriving during or after teardown drops its result.
        mDestroyed = true;
        // Detaches the view from whichever container show placed it in before the ad is released.
        if (mAdView != null && mAdView.getParent() instanceof ViewGroup) {
            ((ViewGroup) mAdView.getParent()).removeView(mAdView);
        }
        if (mAd != null) {
            try {
                mAd.destroy();
            } catch (Throwable ignored) {
            }
        }
        mAd = null;
        mAdView = null;
        mListener = null;
        mReady = false;
        mLoadedAt = 0;
        // 清掉缓存的 eCPM 与源头名，避免读到已销毁广告的值
        mEcpm = CsjMediation.NO_PRICE;
        mAdnSourceName = null;
    }
}
