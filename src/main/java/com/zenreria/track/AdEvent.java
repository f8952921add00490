/*
 * Copies a TrackEvent into an immutable object for listeners, taking the load source and cache-hit
 * flag out of the event's ext map, and formats it as a one-line summary in toString.
 */
package com.zenreria.track;

/**
 * 向接入方回传的广告事件（{@link AdEventListener} 的回调参数）。
 *
 * <p>是 SDK 内部 {@link TrackEvent} 的公开视图。{@link #type} 取值见 {@link AdEventType}。
 */
public final class AdEvent {

    /** 事件类型，见 {@link AdEventType}。 */
    public final String type;

    /** 广告位 ID。 */
    public final String unitId;

    /** 广告格式。 */
    public final String adType;

    /** 出量渠道 key；未定为 null。 */
    public final String adn;

    /** 出量渠道来源类型；未定为 null。 */
    public final String adnSource;

    /** 是否走竞价；未定为 null。 */
    public final Boolean bidding;

    /** 耗时（ms）；0 表示无。 */
    public final int costMs;

    /** 错误码；0 表示无错误。 */
    public final int errCode;

    /** 错误描述。 */
    public final String errMsg;

    /** 请求链标识。 */
    public final String requestId;

    /** 会话标识。 */
    public final String sessionId;

    /** 事件发生时间（ms）。 */
    public final long eventTime;

    /** 下发来源（扩展字段 load_src）；未定为 null。 */
    public final String loadSource;

    /** 是否命中缓存（扩展字段 cache_hit 为 "1"）。 */
    public final boolean cacheHit;

    public AdEvent(TrackEvent e) {
        this.type = e.type;
        this.unitId = e.unitId;
        this.adType = e.adType;
        this.adn = e.adn;
        this.adnSource = e.adnSource;
        this.bidding = e.bidding;
        this.costMs = e.costMs;
        this.errCode = e.errCode;
        this.errMsg = e.errMsg;
        this.requestId = e.requestId;
        this.sessionId = e.sessionId;
        this.eventTime = e.eventTime;
        this.loadSource = e.ext.get(TrackExt.LOAD_SRC);
        // "1".equals is null-safe, so a missing cache_hit entry or any value other than exactly
        // "1" gives false.
        this.cacheHit = "1".equals(e.ext.get(TrackExt.CACHE_HIT));
    }

    @Override
    public String toString() {
        // Optional parts are appended only when set and the request id always closes the line. For
        // example, type fill, unit u1, format banner, adn x and cost 120 give "fill u1/banner x
        // cost=120ms req=…", and a null requestId prints as "null".
        StringBuilder b = new StringBuilder(type);
        b.append(' ').append(unitId).append('/').append(adType);
        if (adn != null) b.append(' ').append(adn);
        if (adnSource != null) b.append('(').append(adnSource).append(')');
        if (costMs != 0) b.append(" cost=").append(costMs).append("ms");
        if (errCode != 0) b.append(" err=").append(errCode).append(' ').append(errMsg);
        if (loadSource != null) b.append(" src=").append(loadSource);
        if (cacheHit) b.append(" cacheHit");
        return b.append(" req=").append(requestId).toString();
    }
}
