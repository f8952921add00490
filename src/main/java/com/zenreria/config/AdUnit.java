/*
 * Holds one ad placement's settings parsed from a JSON object, including timeouts, cache and
 * refill limits, expiry and its list of ADN source slots. fromJson reads each key with a fallback
 * and clamps several of them. It then passes the placement's expiry to every slot as that slot's
 * default. waterfallSlots and biddingSlots split the slots by their bidding flag, and only the
 * waterfall list is reordered.
 */
package com.zenreria.config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** 单个广告位配置。 */
@SuppressWarnings("unused")
public class AdUnit {

    public static final int DEFAULT_PRELOAD_TIMEOUT_MS = 10_000;

    public static final int DEFAULT_REFILL_MIN_INTERVAL_SEC = 30;

    public String unitId;

    public String adType;

    public final List<AdnSlot> slots = new ArrayList<>();

    public int totalTimeoutMs = 8_000;

    public int biddingTimeoutMs = 3_000;

    public int refreshIntervalSec = 0;

    public int cacheSize = 1;

    public boolean autoRefill = false;

    public int refillMinIntervalSec = DEFAULT_REFILL_MIN_INTERVAL_SEC;

    public int preloadTimeoutMs = DEFAULT_PRELOAD_TIMEOUT_MS;

    public long expireMs = AdnSlot.DEFAULT_EXPIRE_MS;

    public boolean useAdOnTimeout = true;

    /**
     * Used by fromJson when cache_size is absent: "banner" gives 0, and every other type,
     * including null or empty, gives 1.
     */
    public static int defaultCacheSize(String adType) {
        return "banner".equals(adType) ? 0 : 1;
    }

    /**
     * Splash placements default to not using an ad that arrives after the timeout; every other
     * type, including null, defaults to true.
     */
    public static boolean defaultUseAdOnTimeout(String adType) {
        return !"splash".equals(adType);
    }

    /**
     * True only for "splash" and "banner"; a null adType gives false because the literal is the
     * receiver.
     */
    public boolean isViewAd() {
        return "splash".equals(adType) || "banner".equals(adType);
    }

    /**
     * Returns a new list of non-bidding slots, highest price first. For example, prices 5, 20, 10
     * come out as 20, 10, 5, and Collections.sort is stable, so equal prices keep their config
     * order.
     */
    public List<AdnSlot> waterfallSlots() {
        List<AdnSlot> result = new ArrayList<>();
        for (AdnSlot slot : slots) {
            if (!slot.bidding) {
                result.add(slot);
            }
        }
        Collections.sort(result, new Comparator<AdnSlot>() {
            @Override
            public int compare(AdnSlot a, AdnSlot b) {
                return b.price - a.price;
            }
        });
        return result;
    }

    /**
     * Returns a new list on each call, with bidding slots in config order.
     */
    public List<AdnSlot> biddingSlots() {
        List<AdnSlot> result = new ArrayList<>();
        for (AdnSlot slot : slots) {
            if (slot.bidding) {
                result.add(slot);
            }
        }
        return result;
    }

    public static AdUnit fromJson(JSONObject node) {
        AdUnit result = new AdUnit();
        // optString yields "" rather than null for a missing key; ConfigManager.parse drops units
        // whose id is empty.
        result.unitId = node.optString("unit_id");
        result.adType = node.optString("ad_type");
        result.totalTimeoutMs = node.optInt("total_timeout_ms", 8_000);
        result.biddingTimeoutMs = node.optInt("bidding_timeout_ms", 3_000);
        result.refreshIntervalSec = node.optInt("refresh_interval_sec", 0);
        // A negative cache_size is raised to 0, and an absent one takes the per-type default.
        // adType must already be set, as it is on the line above.
        result.cacheSize = Math.max(0, node.optInt("cache_size", defaultCacheSize(result.adType)));
        result.autoRefill = node.optBoolean("auto_refill", false);
        // Floors the refill interval at one second, so a configured 0 or negative value becomes 1.
        result.refillMinIntervalSec = Math.max(1, node.optInt("refill_min_interval_sec", DEFAULT_REFILL_MIN_INTERVAL_SEC));
        // The preload timeout is never shorter than the total timeout: with total 12000 and
        // preload absent, the result is 12000, not the 10000 default.
        result.preloadTimeoutMs = Math.max(result.totalTimeoutMs, node.optInt("preload_timeout_ms", DEFAULT_PRELOAD_TIMEOUT_MS));
        // Read before the slots are parsed, because each slot without its own expire_ms inherits
        // this value.
        result.expireMs = node.optLong("expire_ms", AdnSlot.DEFAULT_EXPIRE_MS);
        result.useAdOnTimeout = node.optBoolean("use_ad_on_timeout", defaultUseAdOnTimeout(result.adType));
        JSONArray listNode = node.optJSONArray("slots");
        if (listNode != null) {
            for (int index = 0; index < listNode.length(); index++) {
                // Entries that are not JSON objects are skipped silently.
                JSONObject slotNode = listNode.optJSONObject(index);
                if (slotNode != null) {
                    result.slots.add(AdnSlot.fromJson(slotNode, result.expireMs));
                }
            }
        }
        return result;
    }
}
