package com.zenreria.api;

import com.zenreria.AdError;

/**
 * 开屏广告位回调。
 */
public interface SplashAdListener {

    /** 加载完成（可 show 了）。 */
    void onAdLoaded(String adnType);

    /** 加载失败。 */
    void onAdLoadFailed(AdError error);

    /** 广告展示（胜出 ADN 的 onShow 触发）。 */
    void onAdShow();

    /**
     * Ad clicked; forwarded from the winning ADN's onClick.
     */
    void onAdClick();

    /** 广告关闭。 */
    void onAdClose();
}
