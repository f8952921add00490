package com.zenreria.adapter;

import android.content.Context;

/**
 * ADN adapter 的统一入口，每家 ADN 一份实现。
 *
 * <p>实现类通过 Java SPI 自注册：在 {@code META-INF/services/com.zenreria.adapter.IAdnAdapter}
 * 里写实现类全名，{@link AdnRegistry} 用 {@link java.util.ServiceLoader} 发现。
 */
public interface IAdnAdapter {

    /** ADN 代号（如 csj）。*/
    String adnType();

    /** 该 adapter 实跑的 ADN SDK 版本串，取不到时返回 "unknown"。*/
    String sdkVersion();

    /** 该 adapter 锁定的 ADN SDK 版本。与 {@link #sdkVersion()} 不一致时 {@link AdnRegistry} 打 warn。*/
    String expectedSdkVersion();

    /** 异步初始化，结果通过 listener 回调。
     *
     * @param limitPersonalAds true=限制个性化广告
     */
    void init(Context context, String appId, boolean limitPersonalAds, AdnInitListener listener);

    /**
     * The CSJ implementation reports true only after its start callback succeeded and the SDK
     * itself reports ready.
     */
    boolean isInited();

    /**
     * The CSJ implementation returns a new instance per call.
     */
    IAdnSplashAd createSplashAd();

    IAdnBannerAd createBannerAd();

    IAdnRewardAd createRewardAd();
}
