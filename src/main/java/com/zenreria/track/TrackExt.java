/*
 * Defines the shared keys for TrackEvent's ext map, together with the allowed values for the load
 * source and refill reason keys; every member is a string constant.
 */
package com.zenreria.track;

/** {@link TrackEvent#ext} 自由扩展字段的统一 key。 */
public final class TrackExt {

    /** 本次请求命中缓存（值："1"）。 */
    public static final String CACHE_HIT = "cache_hit";
    /** 命中缓存的年龄（秒）。 */
    public static final String CACHE_AGE_S = "cache_age_s";
    /** 本次请求时过期的缓存数量。 */
    public static final String CACHE_EXPIRED = "cache_expired";
    /** 加载来源：preload / refill / load_wait。 */
    public static final String LOAD_SRC = "load_src";
    /** 补货原因：take / expire。 */
    public static final String REFILL_REASON = "refill_reason";
    /** ADN SDK 版本不一致信息。 */
    public static final String ADN_VER_MISMATCH = "adn_ver_mismatch";

    /**
     * Values for LOAD_SRC (the first three) and for REFILL_REASON (the last two).
     */
    public static final String SRC_PRELOAD = "preload";
    public static final String SRC_REFILL = "refill";
    public static final String SRC_LOAD_WAIT = "load_wait";
    public static final String REASON_TAKE = "take";
    public static final String REASON_EXPIRE = "expire";

    /**
     * Holds constants only, so no instances are created.
     */
    private TrackExt() {
    }
}
