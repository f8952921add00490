/*
 * Holds one tracking event as an immutable value, converts it to and from the server's JSON
 * protocol, and builds a short log string. The ad source is kept in its own field but travels
 * inside the JSON "ext" object. fromJson lifts "adn_source" out of ext and keeps it out of the ext
 * map, and toJson puts it back first. Optional numbers are written only when non-zero and read
 * back with a default of 0, so a round trip keeps them.
 */
package com.zenreria.track;

import com.zenreria.util.AdLog;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 一条已封装好的上报事件（不可变只读）。下发时序列化为服务端 JSON 协议。
 */
final class TrackEvent {

    final String type;        // 事件类型：ad_request/adn_request/adn_fill/adn_fail/fill/no_fill/impression/click/reward/close
    final String unitId;      // 广告位 ID
    final String adType;      // 广告类型
    final String adn;         // 实际请求的 ADN 名
    final String adnSource;   // 广告实际来源名
    final String slotId;      // ADN 层级 id
    final Boolean bidding;    // 是否竞价位（无 slot 时为 null）
    final int ecpm;           // 无填充 0
    final int costMs;         // 该环节耗时
    final int errCode;        // 失败码（有则填）
    final String errMsg;

    final String requestId;   // 同一次广告请求全链路关联
    final String sessionId;
    final long eventTime;
    final Map<String, String> ext; // 自由扩展

    /**
     * Missing string keys become null rather than empty strings. adn, slot_id and bidding are
     * checked with has(), so an absent key stays null, and missing numeric keys become 0. The
     * sdk_version that toJson writes is not read back.
     */
    public static TrackEvent fromJson(JSONObject o) {
        JSONObject extObj = o.optJSONObject("ext");
        Map<String, String> extMap = new LinkedHashMap<>();
        if (extObj != null) {
            Iterator<String> it = extObj.keys();
            while (it.hasNext()) {
                String key = it.next();
                if ("adn_source".equals(key)) {
                    continue;
                }
                // Non-string ext values are stored in their string form through optString.
                extMap.put(key, extObj.optString(key));
            }
        }
        return new TrackEvent(
                o.optString("event_type", null),
                o.optString("unit_id", null),
                o.optString("ad_type", null),
                o.has("adn") ? o.optString("adn") : null,
                extObj == null ? null : extObj.optString("adn_source", null),
                o.has("slot_id") ? o.optString("slot_id") : null,
                o.has("bidding") ? o.optBoolean("bidding") : null,
                o.optInt("ecpm"),
                o.optInt("cost_ms"),
                o.optInt("err_code"),
                o.optString("err_msg", null),
                o.optString("request_id", null),
                o.optString("session_id", null),
                o.optLong("event_time"),
                extMap);
    }

    public TrackEvent(String type, String unitId, String adType, String adn, String adnSource,
                      String slotId, Boolean bidding, int ecpm, int costMs, int errCode, String errMsg,
                      String requestId, String sessionId, long eventTime, Map<String, String> ext) {
        this.type = type;
        this.unitId = unitId;
        this.adType = adType;
        this.adn = adn;
        this.adnSource = adnSource;
        this.slotId = slotId;
        this.bidding = bidding;
        this.ecpm = ecpm;
        this.costMs = costMs;
        this.errCode = errCode;
        this.errMsg = errMsg;
        this.requestId = requestId;
        this.sessionId = sessionId;
        this.eventTime = eventTime;
        // ext is never null after this: null or empty input maps to the shared empty map, and any
        // other map is copied and wrapped read-only, so later changes to the caller's map do not
        // reach this event. toJson and toString rely on ext being non-null.
        this.ext = ext == null || ext.isEmpty() ? Collections.<String, String>emptyMap()
                : Collections.unmodifiableMap(new LinkedHashMap<>(ext));
    }

    /** 下发时序列化（服务端 JSON 协议）。可选字段为 0/null/空 时不写。 */
    public JSONObject toJson() throws JSONException {
        JSONObject o = new JSONObject();
        // org.json drops a key whose value is null, so a null type, unit or ad type is simply
        // absent from the output.
        o.put("event_type", type);
        o.put("unit_id", unitId);
        o.put("ad_type", adType);
        if (adn != null) o.put("adn", adn);
        if (slotId != null) o.put("slot_id", slotId);
        if (bidding != null) o.put("bidding", bidding.booleanValue());
        // A zero ecpm, cost or error code is treated as absent, and fromJson restores it as 0.
        if (ecpm != 0) o.put("ecpm", ecpm);
        if (costMs != 0) o.put("cost_ms", costMs);
        if (errCode != 0) o.put("err_code", errCode);
        if (errMsg != null && !errMsg.isEmpty()) o.put("err_msg", errMsg);
        o.put("sdk_version", "1.0.0");
        o.put("request_id", requestId);
        o.put("session_id", sessionId);
        o.put("event_time", eventTime);
        // adn_source 写入 ext（空则不写）；其余 ext 原样透传
        JSONObject extObj = new JSONObject();
        if (adnSource != null && !adnSource.isEmpty()) {
            extObj.put("adn_source", adnSource);
        }
        // Entries are written after adn_source, so an ext entry with that key would replace it.
        // For example, adnSource "x" with ext {cache_hit=1} gives
        // {"adn_source":"x","cache_hit":"1"}.
        for (Map.Entry<String, String> e : ext.entrySet()) {
            extObj.put(e.getKey(), e.getValue());
        }
        // No ext object is written when both the source and the ext map are empty.
        if (extObj.length() > 0) {
            o.put("ext", extObj);
        }
        return o;
    }

    /** logcat 简洁串。 */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(type).append(' ').append(unitId).append('/').append(adType);
        if (adn != null) sb.append(' ').append(adn);
        if (adnSource != null) sb.append('(').append(adnSource).append(')');
        if (slotId != null) sb.append(':').append(AdLog.slotId(slotId));
        if (ecpm != 0) sb.append(" ecpm=").append(AdLog.price(ecpm));
        if (costMs != 0) sb.append(" cost=").append(costMs).append("ms");
        if (errCode != 0) sb.append(" err=").append(errCode).append(' ').append(errMsg);
        if (!ext.isEmpty()) sb.append(' ').append(ext);
        return sb.append(" req=").append(requestId).toString();
    }
}
