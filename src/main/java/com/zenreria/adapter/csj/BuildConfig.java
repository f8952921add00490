package com.zenreria.adapter.csj;

/**
 * adapter-csj 的构建常量。
 */
public final class BuildConfig {

    public static final boolean DEBUG = false;
    public static final String LIBRARY_PACKAGE_NAME = "com.zenreria.adapter.csj";
    public static final String BUILD_TYPE = "release";
    /** 锁定的穿山甲 SDK 版本。*/
    public static final String ADN_SDK_VERSION = "7.7.1.6";
}
