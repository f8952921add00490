/*
 * Load age uses elapsedRealtime(), which counts from boot and is not moved by wall-clock changes.
 * An ADN's own expiry instant is compared with currentTimeMillis() instead.
 */
package com.zenreria.util;

import android.os.SystemClock;

import com.zenreria.config.AdnSlot;

/** 广告时效：以 SystemClock.elapsedRealtime() 计的加载时间 + 广告位的 expire_ms。 */
public final class AdExpiry {

    private AdExpiry() {}

    public static long now() {
        return SystemClock.elapsedRealtime();
    }

    /** 剩余有效时长（ms），未加载（loadedAt <= 0）为 0。 */
    public static long remainMs(AdnSlot slot, long loadedAt) {
        if (loadedAt <= 0) return 0;
        long expireMs = slot == null ? AdnSlot.DEFAULT_EXPIRE_MS : slot.expireMs;
        // For example, loadedAt 1000, expireMs 30000 and now 21000 give 10000 ms; at now 40000 the
        // sum is negative and max clamps it to 0.
        return Math.max(0, loadedAt + expireMs - now());
    }

    public static boolean isExpired(AdnSlot slot, long loadedAt) {
        // Zero remaining counts as expired, so an unloaded ad (loadedAt <= 0) always reports
        // expired.
        return remainMs(slot, loadedAt) <= 0;
    }

    /** ADN 自己给出的过期时刻（墙上时钟 ms）；0 表示没有。 */
    public static boolean isAdnExpired(long expireAt) {
        return expireAt > 0 && System.currentTimeMillis() >= expireAt;
    }
}
