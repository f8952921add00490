package com.zenreria.adapter.gdt;

import android.content.Context;

import com.zenreria.AdError;
import com.zenreria.adapter.AdnInitListener;
import com.zenreria.adapter.IAdnAdapter;
import com.zenreria.adapter.IAdnBannerAd;
import com.zenreria.adapter.IAdnRewardAd;
import com.zenreria.adapter.IAdnSplashAd;
import com.qq.e.comm.managers.GDTAdSdk;
import com.qq.e.comm.managers.setting.GlobalSetting;
import com.qq.e.comm.managers.status.SDKStatus;

/**
 * 优量汇 GDT Adapter：包装 {@code com.qq.e.comm.managers.GDTAdSdk}。
 *
 * <p>行为要点：
 * <ul>
 *   <li>{@link #init} 回调从 {@code GDTAdSdk.OnStartListener} 转入 {@link AdnInitListener}；
 *       失败转为 {@link AdError} {@code code=-1003}，异常转为 {@code -1005}。</li>
 *   <li>{@link #sdkVersion} 用 {@code SDKStatus.getIntegrationSDKVersion()} 取版本，抛异常
 *       返回 {@code "unknown"}。</li>
 *   <li>{@link #createSplashAd} / {@link #createBannerAd} / {@link #createRewardAd}
 *       创建对应的广告包装实例。</li>
 * </ul>
 */
public class GdtAdapter implements IAdnAdapter {

  /**
   * volatile because the start callback writes this flag, and isInited may read it on another
   * thread.
   */
  private volatile boolean mInited;

  @Override
  public String adnType() {
    return "gdt";
  }

  @Override
  public String sdkVersion() {
    try {
      // Throwable is caught so that an SDK class that is absent or throws yields "unknown" instead
      // of propagating.
      return SDKStatus.getIntegrationSDKVersion();
    } catch (Throwable e) {
      return "unknown";
    }
  }

  @Override
  public String expectedSdkVersion() {
    return BuildConfig.ADN_SDK_VERSION;
  }

  @Override
  public boolean isInited() {
    return mInited;
  }

  @Override
  public void init(Context ctx, String appId, boolean limitPersonalAds, final AdnInitListener listener) {
    try {
      // Consent switches are written on every init call, before initWithoutStart. limitPersonalAds
      // true gives state 1, false gives 0.
      GlobalSetting.setAgreePrivacyStrategy(true);
      GlobalSetting.setAgreeReadAndroidId(true);
      GlobalSetting.setAgreeReadDeviceId(false);
      GlobalSetting.setEnableCollectAppInstallStatus(false);
      GlobalSetting.setPersonalizedState(limitPersonalAds ? 1 : 0);

      GDTAdSdk.initWithoutStart(ctx, appId);
      GDTAdSdk.start(new GDTAdSdk.OnStartListener() {
        @Override
        public void onStartFailed(Exception e) {
          listener.onFail(new AdError(-1003,
              "优量汇启动失败: " + e.getMessage(), "gdt"));
        }

        @Override
        public void onStartSuccess() {
          // Marked before onSuccess, so a listener that calls isInited() inside onSuccess already
          // sees true.
          mInited = true;
          listener.onSuccess();
        }
      });
    } catch (Throwable e) {
      // Anything thrown while calling the settings, initWithoutStart or start becomes -1005. A
      // failure reported later through onStartFailed becomes -1003 instead.
      listener.onFail(new AdError(-1005,
          "优量汇初始化异常: " + e.getMessage(), "gdt"));
    }
  }

  @Override
  public IAdnSplashAd createSplashAd() {
    return new GdtSplashAd();
  }

  @Override
  public IAdnBannerAd createBannerAd() {
    return new GdtBannerAd();
  }

  @Override
  public IAdnRewardAd createRewardAd() {
    return new GdtRewardAd();
  }
}
