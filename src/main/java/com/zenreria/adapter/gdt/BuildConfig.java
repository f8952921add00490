package com.zenreria.adapter.gdt;

/**
 * Adapter AAR 的编译时常量。
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;

  public static final String BUILD_TYPE = "release";

  public static final String LIBRARY_PACKAGE_NAME = "com.zenreria.adapter.gdt";

  /** 所集成 ADN SDK 的版本号。 */
  public static final String ADN_SDK_VERSION = "4.680.1550";
}
