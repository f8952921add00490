/*
 * A static wrapper over android.util.Log with one tag. Debug output is switched at runtime through
 * a volatile flag, and the price and slot id helpers format values for log lines.
 */
package com.zenreria.util;

import android.util.Log;

/** SDK 日志：统一 tag，d 仅在 debug 下输出。 */
public final class AdLog {

    private static final String TAG = "ZenreRia";

    /**
     * Volatile, so setDebug() on one thread takes effect for d() calls on every thread.
     */
    private static volatile boolean sDebug = false;

    private AdLog() {}

    public static void setDebug(boolean debug) {
        sDebug = debug;
    }

    public static boolean isDebug() {
        return sDebug;
    }

    public static void d(String msg) {
        if (sDebug) Log.d(TAG, msg);
    }

    public static void i(String msg) {
        Log.i(TAG, msg);
    }

    public static void w(String msg) {
        Log.w(TAG, msg);
    }

    public static void e(String msg) {
        Log.e(TAG, msg);
    }

    public static void e(String msg, Throwable error) {
        Log.e(TAG, msg, error);
    }

    /** eCPM（分）在日志里的样子：分与元。 */
    public static String price(int fen) {
        // For example, 150 gives 150分(1.50元). Locale.US keeps the decimal point a dot whatever the
        // device locale is.
        return fen + "分(" + String.format(java.util.Locale.US, "%.2f", fen / 100.0) + "元)";
    }

    /** ADN 以文本给出的 eCPM（分）；不是整数则原样输出。 */
    public static String price(String fen) {
        try {
            // Decimal text is truncated by the int cast, so "123.9" logs as 123分(1.23元). Text that
            // doesn't parse, or null, reaches the catch and is returned as is, with null shown as
            // "null".
            return price((int) Double.parseDouble(fen));
        } catch (Throwable ignore) {
            return String.valueOf(fen);
        }
    }

    /** 代码位 id 在日志里的样子：只露出末四位。 */
    public static String slotId(String slotId) {
        if (slotId == null || slotId.length() <= 4) return String.valueOf(slotId);
        // For example, "1234567890" becomes ***7890; ids of four characters or fewer, and null,
        // are shown whole.
        return "***" + slotId.substring(slotId.length() - 4);
    }
}
