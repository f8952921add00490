/*
 * Sits between an ADN ad and the mediation engine. Each callback is first recorded in the tracking
 * session through track(), then forwarded. Load results always go to loadTarget. Show-phase events
 * go to showTarget only once one is set, so before setShowTarget they are only recorded. Tracking
 * errors are caught and logged and never stop the forward.
 */
package com.zenreria.mediation;

import com.zenreria.AdError;
import com.zenreria.adapter.AdnAdListener;
import com.zenreria.adapter.IAdnAd;
import com.zenreria.config.AdnSlot;
import com.zenreria.track.TrackSession;
import com.zenreria.util.AdLog;

/** 转发各 ADN 回调，并把每个回调同时记入漏斗。 */
public class ForwardingListener implements AdnAdListener {
    /**
     * Called directly without a null check, so it must be non-null.
     */
    private final AdnAdListener loadTarget;
    private final TrackSession session;
    private final AdnSlot slot;
    private final IAdnAd ad;
    // 展示阶段回调的转发目标；为 null 时展示阶段事件仅上报。
    // 加载阶段的 onLoaded/onLoadFailed 不经此，由 loadTarget 接收。
    private volatile AdnAdListener showTarget;

    public ForwardingListener(AdnAdListener loadTarget, TrackSession session, AdnSlot slot, IAdnAd ad) {
        this.loadTarget = loadTarget; this.session = session; this.slot = slot; this.ad = ad;
    }

    /** 设置展示阶段回调的转发目标。 */
    public void setShowTarget(AdnAdListener showTarget) { this.showTarget = showTarget; }

    /**
     * Recording comes first; because track() swallows its own errors, the load result still
     * reaches loadTarget.
     */
    @Override public void onLoaded() {
        track(EV_ADN_FILL, null);
        loadTarget.onLoaded();
    }
    @Override public void onLoadFailed(AdError error) {
        track(EV_ADN_FAIL, error);
        loadTarget.onLoadFailed(error);
    }

    // 展示后事件：上报漏斗，并转给 showTarget（为 null 时仅上报）
    @Override public void onShow() {
        track(EV_IMPRESSION, null);
        // showTarget is read once into a local, so the null check and the call see the same value
        // even if setShowTarget runs concurrently.
        AdnAdListener t = showTarget; if (t != null) t.onShow();
    }
    @Override public void onClick() {
        track(EV_CLICK, null);
        AdnAdListener t = showTarget; if (t != null) t.onClick();
    }
    @Override public void onReward() {
        track(EV_REWARD, null);
        AdnAdListener t = showTarget; if (t != null) t.onReward();
    }
    @Override public void onVideoComplete() {
        // 不入漏斗，仅转发
        AdnAdListener t = showTarget; if (t != null) t.onVideoComplete();
    }
    @Override public void onClose() {
        track(EV_CLOSE, null);
        AdnAdListener t = showTarget; if (t != null) t.onClose();
    }

    public TrackSession session() { return session; }

    /**
     * Private codes used only to choose the session method inside track().
     */
    private static final int EV_ADN_FILL = 0;
    private static final int EV_ADN_FAIL = 1;
    private static final int EV_IMPRESSION = 2;
    private static final int EV_CLICK = 3;
    private static final int EV_CLOSE = 4;
    private static final int EV_REWARD = 5;

    /** 落入漏斗：内部捕获异常，不影响广告流程。 */
    private void track(int kind, AdError error) {
        // Without a session, callbacks are only forwarded.
        if (session == null) return;
        // Catches Throwable, so any tracking failure, including an Error, is logged instead of
        // reaching the ADN's callback thread.
        try {
            switch (kind) {
                case EV_ADN_FILL: session.onAdnFill(slot, ad); break;
                case EV_ADN_FAIL: session.onAdnFail(slot, error); break;
                case EV_IMPRESSION: session.onImpression(slot, ad); break;
                case EV_CLICK: session.onClick(slot, ad); break;
                case EV_CLOSE: session.onClose(slot, ad); break;
                case EV_REWARD: session.onReward(slot, ad); break;
                default: break;
            }
        } catch (Throwable t) {
            AdLog.e("埋点采集异常（不影响广告流程）", t);
        }
    }
}
