/*
 * Records the tracking events of one ad request, stamping every event with the same request id,
 * unit, ad type and session-level ext map, and hands each one to EventTracker.dispatch.
 * onAdnRequest registers each ADN slot, and each slot gets at most one terminal adn_fill or
 * adn_fail. onFill or onNoFill settles the request once, then emits adn_fail with a timeout code
 * for every slot still pending. Public methods are synchronized, so the slot map, the settled flag
 * and ext are only touched under the instance lock, and the private helpers assume that lock is
 * held.
 */
package com.zenreria.track;

import android.os.SystemClock;

import com.zenreria.AdError;
import com.zenreria.adapter.AdnRegistry;
import com.zenreria.adapter.IAdnAd;
import com.zenreria.config.AdUnit;
import com.zenreria.config.AdnSlot;

import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 单次广告请求的追踪会话：一次请求内所有事件共享同一个 {@code requestId}，
 * 耗时基于 {@link SystemClock#elapsedRealtime()} 计算。
 *
 * <p>fill/no_fill 只发一次；发出后为仍未回调的 slot 补发 adn_fail。
 */
public final class TrackSession {

    private final String requestId;
    private final String unitId;
    private final String adType;

    /** 会话创建时刻（单调时钟），fill/no_fill 耗时相对它。 */
    private final long startedAt = SystemClock.elapsedRealtime();
    /** fill/no_fill 只发一次。 */
    private boolean settled;

    /** slot -> 请求状态（按对象身份区分）。 */
    private final Map<AdnSlot, SlotState> slots = new IdentityHashMap<>();
    /** 会话级扩展（缓存命中/补货原因等，全部事件共享）。 */
    private final Map<String, String> ext = new LinkedHashMap<>();

    /**
     * A null unit leaves unitId and adType null in every event. Load source, refill reason and any
     * ADN SDK version mismatch go into ext once, here.
     */
    public TrackSession(String requestId, AdUnit unit, String loadSrc, String refillReason) {
        this.requestId = requestId;
        this.unitId = unit == null ? null : unit.unitId;
        this.adType = unit == null ? null : unit.adType;
        if (loadSrc != null) {
            ext.put(TrackExt.LOAD_SRC, loadSrc);
        }
        if (refillReason != null) {
            ext.put(TrackExt.REFILL_REASON, refillReason);
        }
        String mismatch = AdnRegistry.sdkVersionMismatch();
        if (!mismatch.isEmpty()) {
            ext.put(TrackExt.ADN_VER_MISMATCH, mismatch);
        }
    }

    // ===== 请求生命周期 =====

    /** 本会话 requestId（全链路关联 id）。 */
    public String requestId() {
        return requestId;
    }

    public synchronized void onAdRequest(int cacheExpiredCount) {
        Map<String, String> extras = null;
        // The expired-cache count is added only to this ad_request event, not to the session ext.
        if (cacheExpiredCount > 0) {
            extras = new LinkedHashMap<>();
            extras.put(TrackExt.CACHE_EXPIRED, String.valueOf(cacheExpiredCount));
        }
        emit(AdEventType.AD_REQUEST, null, null, null, 0, 0, 0, null, extras);
    }

    /** 某 slot 发起 ADN 请求。 */
    public synchronized void onAdnRequest(AdnSlot slot) {
        if (slot == null) return;
        // put replaces any earlier state for the same slot object, which restarts its timer and
        // clears its terminal mark.
        slots.put(slot, new SlotState());
        emit(AdEventType.ADN_REQUEST, slot, null, null, 0, 0, 0, null);
    }

    /** 某 slot 填充（每个 slot 只记一次终态）。 */
    public synchronized void onAdnFill(AdnSlot slot, IAdnAd ad) {
        // A slot that never went through onAdnRequest is registered here, so its cost is measured
        // from now and comes out near 0.
        SlotState s = markTerminal(slot);
        if (s == null) return;
        emit(AdEventType.ADN_FILL, slot, ad, null, ecpmOf(ad), cost(s.requestedAt), 0, null);
    }

    /** 某 slot 失败（每个 slot 只记一次终态）。 */
    public synchronized void onAdnFail(AdnSlot slot, AdError error) {
        SlotState s = markTerminal(slot);
        if (s == null) return;
        emit(AdEventType.ADN_FAIL, slot, null, null, 0, cost(s.requestedAt),
                error == null ? 0 : error.code, error == null ? null : error.message);
    }

    /** 引擎 loaded 回调：ecpm 大于 0 时直接使用，否则取广告自身的 ecpm。 */
    public synchronized void onFill(AdnSlot slot, int ecpm, IAdnAd ad) {
        if (settled) return;
        settled = true;
        // A passed ecpm of 0 falls back to the ad's own ecpm. The cost is measured from session
        // creation, not from any slot request.
        emit(AdEventType.FILL, slot, ad, null, ecpm > 0 ? ecpm : ecpmOf(ad), cost(startedAt), 0, null);
        // Because flushing happens right after settling, markTerminal drops any late adn callbacks
        // for the flushed slots.
        flushPendingSlots();
    }

    /** 引擎 failed 回调（与 fill 互斥，settled 防重）。 */
    public synchronized void onNoFill(AdError error) {
        if (settled) return;
        settled = true;
        emit(AdEventType.NO_FILL, null, null, null, 0, cost(startedAt),
                error == null ? 0 : error.code, error == null ? null : error.message);
        flushPendingSlots();
    }

    /** 记录缓存命中及缓存年龄（秒），之后的事件都携带。 */
    public synchronized void onCacheHit(long stockAgeMs) {
        ext.put(TrackExt.CACHE_HIT, "1");
        // Negative ages count as 0 and seconds are truncated, so 2500 ms gives "2". Events emitted
        // before this call do not carry these keys.
        ext.put(TrackExt.CACHE_AGE_S, String.valueOf(Math.max(0, stockAgeMs) / 1000L));
    }

    // ===== 展示与互动 =====

    /** 广告曝光，携带广告的 ecpm。 */
    public synchronized void onImpression(AdnSlot slot, IAdnAd ad) {
        emit(AdEventType.IMPRESSION, slot, ad, null, ecpmOf(ad), 0, 0, null);
    }

    public synchronized void onClick(AdnSlot slot, IAdnAd ad) {
        emit(AdEventType.CLICK, slot, ad, null, 0, 0, 0, null);
    }

    public synchronized void onReward(AdnSlot slot, IAdnAd ad) {
        emit(AdEventType.REWARD, slot, ad, null, 0, 0, 0, null);
    }

    public synchronized void onClose(AdnSlot slot, IAdnAd ad) {
        emit(AdEventType.CLOSE, slot, ad, null, 0, 0, 0, null);
    }

    // ===== 内部 =====

    /** 将 slot 标记为终态并返回其状态（未登记的 slot 会先登记）；slot 为 null 或已是终态时返回 null。 */
    private SlotState markTerminal(AdnSlot slot) {
        if (slot == null) return null;
        SlotState st = slots.get(slot);
        if (st == null) {
            st = new SlotState();
            slots.put(slot, st);
        }
        if (st.terminal) return null;
        st.terminal = true;
        return st;
    }

    /**
     * fill/no_fill 发出后兜底：仍未收到回调的 slot 补发 adn_fail，
     * 保证每个登记的 slot 都有终态事件。
     */
    private void flushPendingSlots() {
        // IdentityHashMap iteration order is unspecified, so the order of these adn_fail events is
        // not fixed. emit does not change slots, so emitting inside the loop leaves the iteration
        // intact.
        for (Map.Entry<AdnSlot, SlotState> e : slots.entrySet()) {
            SlotState st = e.getValue();
            if (st.terminal) continue;
            st.terminal = true;
            emit(AdEventType.ADN_FAIL, e.getKey(), null, null, 0, cost(st.requestedAt),
                    AdError.ERR_TIMEOUT, "本轮调度结束前未回调");
        }
    }

    private void emit(String type, AdnSlot slot, IAdnAd ad, String adnSource, int ecpm,
                      int costMs, int errCode, String errMsg) {
        emit(type, slot, ad, adnSource, ecpm, costMs, errCode, errMsg, null);
    }

    private void emit(String type, AdnSlot slot, IAdnAd ad, String adnSource, int ecpm,
                      int costMs, int errCode, String errMsg, Map<String, String> extras) {
        // Without extras, the live session map is passed and TrackEvent copies it. With extras, a
        // merged copy is built, and an extra overrides a session key of the same name.
        Map<String, String> merged = ext;
        if (extras != null && !extras.isEmpty()) {
            merged = new LinkedHashMap<>(ext);
            merged.putAll(extras);
        }
        // adnSource：显式传入优先，其次从广告取
        if (adnSource == null) {
            // Every caller in this class passes null, so the source comes from the ad.
            adnSource = sourceOf(ad);
        }
        String adn = slot == null ? null : slot.adnType;
        String slotId = slot == null ? null : slot.slotId;
        Boolean bidding = slot == null ? null : slot.bidding;
        EventTracker.dispatch(new TrackEvent(type, unitId, adType, adn, adnSource, slotId, bidding,
                ecpm, costMs, errCode, errMsg, requestId, EventTracker.sessionId(),
                EventTracker.eventTimeMs(), merged));
    }

    private static int cost(long fromElapsedMs) {
        // Example: a start of 10000 and a current time of 10350 give 350; a negative difference
        // gives 0.
        long c = SystemClock.elapsedRealtime() - fromElapsedMs;
        return c < 0 ? 0 : (int) c;
    }

    /** 广告的 ecpm；取不到返回 0。 */
    private static int ecpmOf(IAdnAd ad) {
        if (ad == null) return 0;
        // Any Throwable from the adapter yields 0, which toJson then leaves out.
        try {
            return ad.getEcpm();
        } catch (Throwable ignore) {
            return 0;
        }
    }

    /** 广告实际来源名；取不到返回 null。 */
    private static String sourceOf(IAdnAd ad) {
        if (ad == null) return null;
        try {
            return ad.getAdnSourceName();
        } catch (Throwable ignore) {
            return null;
        }
    }

    public static final class SlotState {
        /**
         * Captured when the state is created, at onAdnRequest or at the first terminal callback,
         * and used as the start of that slot's cost.
         */
        final long requestedAt = SystemClock.elapsedRealtime();
        boolean terminal;

        private SlotState() {
        }
    }
}
