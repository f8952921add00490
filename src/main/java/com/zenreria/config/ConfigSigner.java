/*
 * Builds signed query strings for config requests. nonce() and sign() supply the random token and
 * the digest, and signedConfigUrl() computes ts, nonce and sign once and uses the same values in
 * the digest and in the query, so the two always agree. Any parameter appended after sign is
 * outside the digest.
 */
package com.zenreria.config;

import android.net.Uri;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 配置拉取签名。
 *
 * 待签字符串（拼接，无分隔符）：
 *   "app_id=" + appId + "&nonce=" + nonce + "&ts=" + ts + "&key=" + signKey
 * 签名：
 *   sign = 待签字符串 UTF-8 字节的 SHA-256 小写 hex（key 只用于待签串、不拼进 URL）
 *
 * 请求 URL 追加：app_id、ts（秒级时间戳）、nonce、sign。
 */
public final class ConfigSigner {

    private ConfigSigner() {}

    /**
     * One shared generator supplies the random half of every nonce.
     */
    private static final SecureRandom RANDOM = new SecureRandom();
    /**
     * Process-wide counter, so two nonces taken in the same instant still differ in their last
     * four hex digits.
     */
    private static final AtomicInteger SEQ = new AtomicInteger();

    /**
     * Writes one byte as two lowercase hex digits, high nibble first. The mask after the unsigned
     * shift keeps negative bytes in range, so a byte of -91 (0xA5) becomes "a5".
     */
    private static void appendHex(StringBuilder sb, byte b) {
        sb.append(Character.forDigit((b >>> 4) & 0x0f, 16));
        sb.append(Character.forDigit(b & 0x0f, 16));
    }

    /** 20 位 hex nonce（8 字节随机数的 16 位 hex + 4 位 hex 序列号）。 */
    public static String nonce() {
        byte[] rnd = new byte[8];
        RANDOM.nextBytes(rnd);
        StringBuilder sb = new StringBuilder(20);
        for (byte b : rnd) appendHex(sb, b);
        // Only the low 16 bits are kept and left-padded to four digits. For example, counter 10
        // gives "a", which becomes "000a"; at 65536 the suffix wraps back to "0000".
        String s = Integer.toHexString(SEQ.incrementAndGet() & 0xFFFF);
        for (int i = s.length(); i < 4; i++) sb.append('0');
        sb.append(s);
        return sb.toString();
    }

    /** sign = sha256( "app_id="+appId+"&nonce="+nonce+"&ts="+ts+"&key="+signKey )，小写 hex。 */
    public static String sign(String appId, String nonce, String tsSeconds,
            String signKey) {
        // The string to sign uses the raw values, while appendQueryParameter percent-encodes them
        // in the URL, so the digest covers the decoded values.
        StringBuilder raw = new StringBuilder();
        raw.append("app_id=").append(appId)
           .append("&nonce=").append(nonce)
           .append("&ts=")
           .append(tsSeconds)
           .append("&key=").append(signKey);
        // Checked failures from getInstance and getBytes are rethrown unchecked, so callers never
        // handle a checked exception.
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(raw.toString().getBytes("UTF-8"));
            StringBuilder out = new StringBuilder(digest.length * 2);
            for (byte b : digest) appendHex(out, b);
            return out.toString();
        } catch (Exception e) {
            throw new IllegalStateException("SHA-256 不可用", e);
        }
    }

    /**
     * 构造已签名的配置拉取 URL：在原 URL 上追加 app_id/ts/nonce/sign 查询参数。
     *
     * @param nowMillis 当前本地时间（毫秒），内部折算为秒级 ts
     */
    public static String signedConfigUrl(String baseUrl, String appId,
            String signKey, long nowMillis, String sdkVer, String visibleAdapterFingerprint,
            String zenreriaAdapterVersions) {
        // Integer division truncates toward zero, so 12345678 ms becomes ts 12345.
        long ts = nowMillis / 1000L;
        String tsStr = String.valueOf(ts);
        String n = nonce();
        String s = sign(appId, n, tsStr, signKey);
        Uri.Builder b = Uri.parse(baseUrl).buildUpon()
                .appendQueryParameter("app_id", appId)
                .appendQueryParameter("ts", tsStr)
                .appendQueryParameter("nonce", n)
                .appendQueryParameter("sign", s);
        // sdk_ver, adapters and adn_vers are added after sign and are not covered by it. An empty
        // adapters string is still sent; only null skips it.
        if (sdkVer != null && !sdkVer.isEmpty()) {
            b.appendQueryParameter("sdk_ver", sdkVer);
        }
        if (visibleAdapterFingerprint != null) {
            b.appendQueryParameter("adapters", visibleAdapterFingerprint);
        }
        if (zenreriaAdapterVersions != null && !zenreriaAdapterVersions.isEmpty()) {
            b.appendQueryParameter("adn_vers", zenreriaAdapterVersions);
        }
        return b.build().toString();
    }

    /**
     * Produces only the four signed parameters, with no extra fields.
     */
    public static String signedUrl(String baseUrl, String appId,
            String signKey, long nowMillis) {
        return signedConfigUrl(baseUrl, appId, signKey, nowMillis, null, null, null);
    }
}
