/*
 * Immutable error value holding a numeric code, a message and an optional ad-network type. The
 * negative constants are the SDK's own codes, used by the facade and the initializer.
 */
package com.zenreria;

/** 第三方 ADN 的错误统一包装成 AdError。 */
public class AdError {

    /** 通用错误码 */
    public static final int ERR_NOT_INIT = -1001;
    public static final int ERR_NO_CONFIG = -1002;
    public static final int ERR_ALL_FAILED = -1003;
    public static final int ERR_TIMEOUT = -1004;
    public static final int ERR_ADAPTER_MISS = -1005;
    public static final int ERR_NO_PRIVACY = -1006;

    public final int code;
    public final String message;
    /** 第三方 ADN 名字，用于定位问题 */
    public final String adnType;

    public AdError(int code, String message) {
        this(code, message, null);
    }

    public AdError(int code, String message, String adnType) {
        this.code = code;
        // A null message is stored as an empty string. For example, code -1002 with a null message
        // and null adnType prints "AdError{-1002 }".
        this.message = message == null ? "" : message;
        this.adnType = adnType;
    }

    @Override
    public String toString() {
        return "AdError{"
                + (adnType == null ? "" : adnType + " ")
                + code + " " + message + "}";
    }
}
