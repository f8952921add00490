// Stand-in for the GDT ad SDK's GlobalSetting: privacy and personalisation switches, kept as given.
package com.qq.e.comm.managers.setting;

/**
 * Each setter only keeps its value in a static field; nothing here acts on it.
 */
public class GlobalSetting {
  public static boolean agreePrivacyStrategy;
  public static boolean agreeReadAndroidId;
  public static boolean agreeReadDeviceId;
  public static boolean enableCollectAppInstallStatus;
  public static int personalizedState;

  public static void setAgreePrivacyStrategy(boolean agree) {
    agreePrivacyStrategy = agree;
  }

  public static void setAgreeReadAndroidId(boolean agree) {
    agreeReadAndroidId = agree;
  }

  public static void setAgreeReadDeviceId(boolean agree) {
    agreeReadDeviceId = agree;
  }

  public static void setEnableCollectAppInstallStatus(boolean enable) {
    enableCollectAppInstallStatus = enable;
  }

  public static void setPersonalizedState(int state) {
    personalizedState = state;
  }
}
