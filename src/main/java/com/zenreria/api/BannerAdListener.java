package com.zenreria.api;

import com.zenreria.AdError;

/**
 * Banner 广告生命周期回调。
 */
public interface BannerAdListener {

    /**
     * 广告加载成功并开始展示。{@code adnType} 为胜出 ADN。
     */
    void onAdLoaded(String adnType);

    /**
     * Also reported for failed refresh rounds; the banner keeps retrying afterwards.
     */
    void onAdLoadFailed(AdError error);

    void onAdShow();

    /** 用户点击（刷新期间仍会透传）。 */
    void onAdClick();

    /**
     * 用户点击关闭（之后不再刷新）。
     */
    void onAdClose();
}
