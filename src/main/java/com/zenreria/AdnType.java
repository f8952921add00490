/*
 * Fixed lowercase identifiers for the supported ad networks, plus a mock one for local testing;
 * the class cannot be instantiated.
 */
package com.zenreria;

/**
 * 广告平台（ADN）的类型标识。
 */
public final class AdnType {
    private AdnType() {}

    /** 穿山甲（CSJ） */
    public static final String CSJ  = "csj";
    /** 广点通（GDT / 优量汇） */
    public static final String GDT  = "gdt";
    /** 模拟用伪SDK，用于本地联调 */
    public static final String MOCK = "mock";
}
