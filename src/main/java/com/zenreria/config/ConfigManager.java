/*
 * Keeps the active ad configuration as an immutable Snapshot in a volatile static and replaces it
 * whole, so readers always see one consistent set of ADN app ids and units. loadLocal restores the
 * persisted clock offset, then tries the SharedPreferences cache and falls back to an asset file.
 * loadFromServer fetches a signed URL with If-None-Match, then installs and caches a 200 body. It
 * keeps the current snapshot on 304 or any failure. Calling loadLocal first matters: it restores
 * the ETag and clock offset that the remote request and its signature timestamp rely on.
 */
package com.zenreria.config;

import android.content.Context;
import android.content.SharedPreferences;

import com.zenreria.adapter.AdnRegistry;
import com.zenreria.util.AdLog;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Pull remote and local ad configuration, then switch to an atomic immutable snapshot. */
@SuppressWarnings("unused")
public class ConfigManager {

    private static final String API_HOST = "https://api.config-service.example";

    private static final String API_PATH = "/v1/config";

    private static final String SDK_VERSION = "1.0.0";

    private static final String SP_NAME = "zenreria_config";

    private static final String KEY_JSON = "remote_json";

    private static final String KEY_ETAG = "remote_etag";

    private static final String KEY_CLOCK_OFFSET = "clock_offset_ms";

    /**
     * Sentinel for "the response carried no usable Date header"; it is distinct from any real
     * offset, including 0.
     */
    private static final long NO_CLOCK = Long.MIN_VALUE;

    /**
     * Wraps the given maps in unmodifiable views. These are views, not copies, so every caller
     * here passes a freshly built map that nothing else holds.
     */
    public static final class Snapshot {

        final Map<String, String> adnAppIds;

        final Map<String, AdUnit> units;

        public Snapshot(Map<String, String> adnAppIds, Map<String, AdUnit> units) {
            this.adnAppIds = Collections.unmodifiableMap(adnAppIds);
            this.units = Collections.unmodifiableMap(units);
        }
    }

    private static final Snapshot EMPTY = new Snapshot(Collections.<String, String>emptyMap(),
            Collections.<String, AdUnit>emptyMap());

    /**
     * Readers dereference this once per call, so a lookup never mixes two snapshots.
     */
    private static volatile Snapshot sSnapshot = EMPTY;

    /**
     * Null or empty means no If-None-Match header is sent, forcing a full 200 response.
     */
    private static volatile String sEtag;

    /**
     * Added to local time in now() to produce the signing timestamp; it is restored from
     * preferences by loadLocal.
     */
    private static volatile long sClockOffsetMs;

    private static final int R_OK = 0;

    private static final int R_FAIL = 1;

    /**
     * Returned only from the 40102 path after the offset has been saved; it tells loadFromServer
     * to re-sign and retry.
     */
    private static final int R_CLOCK_SKEW = 2;

    /**
     * Returns null for an unknown id, and for every id while the EMPTY snapshot is active.
     */
    public static AdUnit getUnit(String unitId) {
        return sSnapshot.units.get(unitId);
    }

    public static String adnAppId(String adnType) {
        return sSnapshot.adnAppIds.get(adnType);
    }

    // Snapshot methods.

    public static boolean hasAdns() {
        return !sSnapshot.adnAppIds.isEmpty();
    }

    public static Set<String> adnTypes() {
        return sSnapshot.adnAppIds.keySet();
    }

    /**
     * Returns a read-only view of the snapshot current at call time; a later replacement does not
     * update a set already returned.
     */
    public static Set<String> unitIds() {
        return sSnapshot.units.keySet();
    }

    /**
     * Retries at most once. now() is called again after the offset update, so the second signature
     * uses corrected time. A second skew result is not R_OK and therefore returns false.
     */
    public static boolean loadFromServer(Context context, String appId, String accessKey) {
        String capabilities = AdnRegistry.discoveredCodes();
        String adnVersions = AdnRegistry.adnSdkVersions();
        AdLog.i("拉取远端配置 "
                + Endpoints.CONFIG_URL + " appId=" + appId + " sdk_ver=" + SDK_VERSION
                + " adapters=[" + capabilities + "]"
                + " adn_vers=[" + adnVersions + "]");
        int result = request(context, ConfigSigner.signedConfigUrl(Endpoints.CONFIG_URL, appId, accessKey,
                now(), SDK_VERSION, capabilities, adnVersions));
        if (result == R_CLOCK_SKEW) {
            AdLog.i("已按服务端时间校正时钟（偏差 " + sClockOffsetMs + " ms），重新签名重试一次");
            result = request(context, ConfigSigner.signedConfigUrl(Endpoints.CONFIG_URL, appId, accessKey,
                    now(), SDK_VERSION, capabilities, adnVersions));
        }
        return result == R_OK;
    }

    /**
     * Lets other requests reuse the clock correction; it persists an offset only when the response
     * has a Date header.
     */
    public static boolean correctClockFromServer(Context context, HttpURLConnection connection) {
        long offset = serverClockOffset(connection);
        if (offset == NO_CLOCK) {
            return false;
        }
        saveClockOffset(context, offset);
        return true;
    }

    /**
     * A valid cache wins over the bundled asset and also restores the ETag; assets load only when
     * the cache is empty or fails to parse.
     */
    public static void loadLocal(Context context, String assetName) {
        sClockOffsetMs = readClockOffset(context);
        if (loadFromCache(context)) {
            return;
        }
        loadFromAssets(context, assetName);
    }

    public static void loadFromAssets(Context context, String assetName) {
        loadFromAssets(context, assetName, true);
    }

    /**
     * With replace set, the whole snapshot is swapped and the ETag cleared, so the next remote
     * request fetches a full body. Without it, asset entries are merged over the current ones, and
     * asset keys win.
     */
    public static void loadFromAssets(Context context, String assetName, boolean replace) {
        InputStream opened;
        try {
            opened = context.getAssets().open(assetName);
        } catch (FileNotFoundException ignore) {
            AdLog.i("assets 中没有本地兜底配置 " + assetName + "，等待远端下发");
            return;
        } catch (Throwable error) {
            AdLog.e("本地配置读取失败: " + assetName, error);
            return;
        }
        try (InputStream in = opened) {
            String json = readAll(in);
            Snapshot snapshot = parse(json);
            if (replace) {
                replaceAll(snapshot);
                sEtag = null;
            } else {
                mergeInto(snapshot);
            }
            AdLog.i("本地配置加载完成，ADN: " + sSnapshot.adnAppIds.keySet()
                    + " 广告位数量: " + sSnapshot.units.size());
        } catch (Throwable error) {
            AdLog.e("本地配置加载失败: " + assetName, error);
        }
    }

    public static void clearCache(Context context) {
        try {
            sp(context).edit().remove(KEY_JSON).remove(KEY_ETAG).commit();
        } catch (Throwable ignore) {
        }
        sEtag = null;
    }

    /**
     * The ETag is copied to a local variable so the header uses one consistent value even if
     * another thread changes it.
     */
    private static int request(Context context, String url) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(3_000);
            connection.setReadTimeout(3_000);
            String etag = sEtag;
            if (etag != null && !etag.isEmpty()) {
                connection.setRequestProperty("If-None-Match", etag);
            }
            // A 304 keeps the in-memory snapshot and the cache exactly as they are.
            int status = connection.getResponseCode();
            if (status == HttpURLConnection.HTTP_NOT_MODIFIED) {
                AdLog.i("远端配置未变更(304)，沿用当前配置，广告位数量: " + sSnapshot.units.size());
                return R_OK;
            }
            if (status == HttpURLConnection.HTTP_UNAUTHORIZED) {
                return onUnauthorized(context, connection);
            }
            if (status != HttpURLConnection.HTTP_OK) {
                AdLog.w("远端配置响应码异常 " + status + "，继续使用当前配置");
                return R_FAIL;
            }
            String json;
            try (InputStream in = connection.getInputStream()) {
                json = readAll(in);
            }
            // Parsing happens before anything is replaced, so a malformed body throws into the
            // catch and leaves the snapshot, ETag and cache untouched.
            Snapshot snapshot = parse(json);
            // The header may be missing; a null ETag is then stored, and the next request sends no
            // If-None-Match.
            String newEtag = connection.getHeaderField("ETag");
            replaceAll(snapshot);
            sEtag = newEtag;
            saveCache(context, json, newEtag);
            String trimmed = connection.getHeaderField("X-Zenreria-Adn-Trimmed");
            AdLog.i("远端配置加载完成，ADN: " + sSnapshot.adnAppIds.keySet()
                    + " 广告位数量: " + sSnapshot.units.size()
                    + " etag=" + newEtag
                    + " version=" + connection.getHeaderField("X-Zenreria-Config-Version")
                    + (trimmed == null || trimmed.isEmpty() ? "" : " 服务端按本机能力裁掉: " + trimmed));
            return R_OK;
        } catch (Throwable error) {
            AdLog.w("远端配置加载失败，继续使用当前配置: " + error.getMessage());
            return R_FAIL;
        } finally {
            // Runs on every path, including the early returns for 304 and 401.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Only code 40102 with a Date header leads to a retry; every other 401 keeps the current
     * configuration.
     */
    private static int onUnauthorized(Context context, HttpURLConnection connection) {
        int code = readErrorCode(connection);
        switch (code) {
            case 40101:
                AdLog.e("远端配置鉴权失败(40101 签名错误)：请核对 AppID 与 App 密钥是否与管理后台一致、"
                        + "密钥是否已作废。保留当前配置，广告位数量: " + sSnapshot.units.size());
                return R_FAIL;
            case 40102: {
                long offset = serverClockOffset(connection);
                if (offset == NO_CLOCK) {
                    AdLog.e("远端配置鉴权失败(40102 时间戳超窗)，且响应没有 Date 头，无法校时，保留当前配置");
                    return R_FAIL;
                }
                saveClockOffset(context, offset);
                return R_CLOCK_SKEW;
            }
            case 40103:
                AdLog.w("远端配置鉴权失败(40103 nonce 重放)，保留当前配置");
                return R_FAIL;
            default:
                AdLog.e("远端配置鉴权失败(401 code=" + code
                        + ")，保留当前配置，广告位数量: " + sSnapshot.units.size());
                return R_FAIL;
        }
    }

    /**
     * Returns 0 when there is no error body, the body is not JSON, or it has no code field, which
     * routes it to the default branch.
     */
    private static int readErrorCode(HttpURLConnection connection) {
        InputStream error = connection.getErrorStream();
        if (error == null) {
            return 0;
        }
        try {
            JSONObject body = new JSONObject(readAll(error));
            return body.optInt("code", 0);
        } catch (Throwable ignore) {
            return 0;
        } finally {
            try {
                error.close();
            } catch (Throwable close) {
                // ignore
            }
        }
    }

    /**
     * getDate returns 0 without a Date header. Otherwise, with a server time of 100,000 and a
     * local time of 97,000, the offset is +3,000, and now() adds it back.
     */
    private static long serverClockOffset(HttpURLConnection connection) {
        long serverMs = connection.getDate();
        return serverMs > 0 ? serverMs - System.currentTimeMillis() : NO_CLOCK;
    }

    private static void replaceAll(Snapshot next) {
        sSnapshot = next;
    }

    /**
     * Builds new maps from the current snapshot and then overlays the incoming entries, so the
     * same keys take the incoming values while the old snapshot stays unchanged.
     */
    private static void mergeInto(Snapshot incoming) {
        Snapshot current = sSnapshot;
        Map<String, String> adnAppIds = new HashMap<>(current.adnAppIds);
        adnAppIds.putAll(incoming.adnAppIds);
        Map<String, AdUnit> units = new HashMap<>(current.units);
        units.putAll(incoming.units);
        sSnapshot = new Snapshot(adnAppIds, units);
    }

    /**
     * The ETag is restored only after the JSON parses. A corrupt cache is cleared so later
     * launches fall through to assets instead of failing again.
     */
    private static boolean loadFromCache(Context context) {
        SharedPreferences sp = sp(context);
        String json = sp.getString(KEY_JSON, null);
        if (json == null || json.isEmpty()) {
            return false;
        }
        try {
            replaceAll(parse(json));
            sEtag = sp.getString(KEY_ETAG, null);
            AdLog.i("本地缓存配置加载完成，ADN: " + sSnapshot.adnAppIds.keySet()
                    + " 广告位数量: " + sSnapshot.units.size()
                    + " etag=" + sEtag);
            return true;
        } catch (Throwable error) {
            AdLog.w("本地缓存配置解析失败，清除并回退 assets: " + error.getMessage());
            clearCache(context);
            return false;
        }
    }

    /**
     * A failed write still leaves the new snapshot active in memory; only the next launch misses
     * it.
     */
    private static void saveCache(Context context, String json, String etag) {
        try {
            sp(context).edit().putString(KEY_JSON, json).putString(KEY_ETAG, etag).commit();
        } catch (Throwable error) {
            AdLog.w("配置缓存写入失败（不影响本次生效）: " + error.getMessage());
        }
    }

    /**
     * The in-memory offset is set before the write, so the retry uses it even if persisting fails.
     */
    private static void saveClockOffset(Context context, long offset) {
        sClockOffsetMs = offset;
        try {
            sp(context).edit().putLong(KEY_CLOCK_OFFSET, offset).commit();
        } catch (Throwable error) {
            AdLog.w("时钟偏差写入失败（本次仍会用内存里的值）: " + error.getMessage());
        }
    }

    /**
     * Defaults to 0, meaning local time is used unchanged until a server correction is saved.
     */
    private static long readClockOffset(Context context) {
        try {
            return sp(context).getLong(KEY_CLOCK_OFFSET, 0L);
        } catch (Throwable error) {
            return 0L;
        }
    }

    private static long now() {
        return System.currentTimeMillis() + sClockOffsetMs;
    }

    /**
     * The application context ties the preferences to the app rather than to a shorter-lived
     * component.
     */
    private static SharedPreferences sp(Context context) {
        return context.getApplicationContext()
                .getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
    }

    /**
     * A missing units array throws, which callers treat as a failed load. Units without an id are
     * dropped, and for duplicate ids the last one wins.
     */
    private static Snapshot parse(String json) throws JSONException {
        JSONObject root = new JSONObject(json);
        JSONArray units = root.optJSONArray("units");
        if (units == null) {
            throw new IllegalArgumentException("配置中没有 units 字段");
        }
        Map<String, AdUnit> unitMap = new HashMap<>();
        for (int index = 0; index < units.length(); index++) {
            JSONObject unitNode = units.optJSONObject(index);
            if (unitNode == null) {
                continue;
            }
            AdUnit unit = AdUnit.fromJson(unitNode);
            if (unit.unitId != null && !unit.unitId.isEmpty()) {
                unitMap.put(unit.unitId, unit);
            }
        }
        return new Snapshot(parseAdns(root.optJSONArray("adns")), unitMap);
    }

    /**
     * Entries lacking either adn or app_id are skipped; a repeated adn keeps the last app_id.
     */
    private static Map<String, String> parseAdns(JSONArray list) {
        Map<String, String> result = new HashMap<>();
        if (list == null) {
            return result;
        }
        for (int index = 0; index < list.length(); index++) {
            JSONObject node = list.optJSONObject(index);
            if (node == null) {
                continue;
            }
            String adn = node.optString("adn");
            String appId = node.optString("app_id");
            if (!adn.isEmpty() && !appId.isEmpty()) {
                result.put(adn, appId);
            }
        }
        return result;
    }

    /**
     * Exposes the clock-corrected time so other signed requests use the same timestamp base.
     */
    public static long signingNowMs() {
        return now();
    }

    /**
     * Reads until end of stream in 4 KB chunks and decodes as UTF-8; callers own closing the
     * stream.
     */
    private static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        int length;
        while ((length = in.read(chunk)) != -1) {
            buffer.write(chunk, 0, length);
        }
        return buffer.toString("UTF-8");
    }
}
