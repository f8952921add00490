/*
 * Wraps a mediation callback so the tracking session records fill or no_fill, and flushes pending
 * slots, before the wrapped callback sees the result. wrap skips the wrapping when there is no
 * session, so session is never null inside an instance.
 */
package com.zenreria.track;

import com.zenreria.AdError;
import com.zenreria.adapter.IAdnAd;
import com.zenreria.mediation.Candidate;
import com.zenreria.mediation.MediationEngine;

/**
 * 埋点回调包装器：包在 {@link MediationEngine.Callback} 外，在 {@code loaded/failed}
 * 回调里先触发会话的 fill/no_fill，再原样转发给目标回调。
 */
public final class TrackingCallback<T extends IAdnAd> implements MediationEngine.Callback<T> {

    private final TrackSession session;
    private final MediationEngine.Callback<T> target;

    private TrackingCallback(TrackSession session, MediationEngine.Callback<T> target) {
        this.session = session;
        this.target = target;
    }

    /** 会话为空时原样返回目标回调，不做包装。 */
    public static <T extends IAdnAd> MediationEngine.Callback<T> wrap(
            TrackSession session, MediationEngine.Callback<T> target) {
        return session == null ? target : new TrackingCallback<>(session, target);
    }

    @Override
    public void onLoaded(Candidate<T> c) {
        // A null target is tolerated; in that case only the tracking side runs.
        session.onFill(c.slot, c.ecpm, c.ad);
        if (target != null) target.onLoaded(c);
    }

    @Override
    public void onFailed(AdError error) {
        session.onNoFill(error);
        if (target != null) target.onFailed(error);
    }
}
