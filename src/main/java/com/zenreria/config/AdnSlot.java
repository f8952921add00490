/*
 * Describes one ad network source inside a placement, parsed from JSON. It holds a network type,
 * slot id, price, bidding flag, per-slot timeout, size in dp, expiry and a free-form string map
 * named ext. The ext helpers read that map with caller-supplied defaults. fromJson accepts an
 * inherited expiry, so the owning placement's value applies when the slot omits its own.
 */
package com.zenreria.config;

import com.zenreria.util.AdLog;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

/** 广告位下的一个 ADN 源。 */
@SuppressWarnings({"unused", "UNCHECKED_CAST"})
public class AdnSlot {

    // 30 minutes, which is 1,800,000 ms.
    public static final long DEFAULT_EXPIRE_MS = 30L * 60L * 1000L;

    public String adnType;

    public String slotId;

    public int price = 0;

    public boolean bidding = false;

    public int timeoutMs = 5_000;

    public int widthDp = 320;

    public int heightDp = 50;

    public long expireMs = DEFAULT_EXPIRE_MS;

    // Starts as the immutable empty map, and parseExt also returns that map when ext is absent or
    // empty. Writing into it can therefore throw, but reads never see null.
    public Map<String, String> ext = Collections.emptyMap();

    // A missing or empty value returns the default. Otherwise only "true" (in any case) or "1"
    // count as true, so "yes" yields false, not the default.
    public boolean extBoolean(String key, boolean defaultValue) {
        String value = ext.get(key);
        if (value == null || value.isEmpty()) {
            return defaultValue;
        }
        return "true".equalsIgnoreCase(value) || "1".equals(value);
    }

    // The default goes through extString as text and is parsed back. A non-numeric value such as
    // "abc" lands in the catch and returns the default.
    public int extInt(String key, int defaultValue) {
        try {
            return Integer.parseInt(extString(key, String.valueOf(defaultValue)));
        } catch (Throwable ignore) {
            return defaultValue;
        }
    }

    // An empty string is treated the same as a missing key.
    public String extString(String key, String defaultValue) {
        String value = ext.get(key);
        return value == null || value.isEmpty() ? defaultValue : value;
    }

    // Every value is converted with optString, so a JSON number 3 is stored as "3" and later read
    // back by extInt.
    private static Map<String, String> parseExt(JSONObject node) {
        if (node == null || node.length() == 0) {
            return Collections.emptyMap();
        }
        Map<String, String> result = new HashMap<>();
        Iterator<String> iterator = node.keys();
        while (iterator.hasNext()) {
            String key = iterator.next();
            result.put(key, node.optString(key));
        }
        return result;
    }

    // Used when no placement is involved, so the 30-minute default stands in as the inherited
    // expiry.
    public static AdnSlot fromJson(JSONObject node) {
        return fromJson(node, DEFAULT_EXPIRE_MS);
    }

    public static AdnSlot fromJson(JSONObject node, long inheritedExpireMs) {
        AdnSlot result = new AdnSlot();
        result.adnType = node.optString("adn");
        result.slotId = node.optString("slot_id");
        result.price = node.optInt("price", 0);
        result.bidding = node.optBoolean("bidding", false);
        result.timeoutMs = node.optInt("timeout_ms", 5_000);
        result.widthDp = node.optInt("width_dp", 320);
        result.heightDp = node.optInt("height_dp", 50);
        // A slot's own expire_ms overrides the value inherited from its placement.
        result.expireMs = node.optLong("expire_ms", inheritedExpireMs);
        result.ext = parseExt(node.optJSONObject("ext"));
        return result;
    }

    @Override
    public String toString() {
        // Shows the price only for waterfall slots; bidding slots are tagged instead.
        return adnType + ":" + AdLog.slotId(slotId) + (bidding ? "(bidding)" : "(price=" + AdLog.price(price) + ")");
    }
}
