// Stand-in for the GDT ad SDK's SDKStatus: answers the SDK version the adapter is locked to.
package com.qq.e.comm.managers.status;

public class SDKStatus {
  public static String getIntegrationSDKVersion() {
    return com.zenreria.adapter.gdt.BuildConfig.ADN_SDK_VERSION;
  }
}
