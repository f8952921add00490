package com.zenreria.api;

import com.zenreria.AdError;

/**
 * 激励广告生命周期回调。
 */
public interface RewardAdListener {

    /**
     * Fires synchronously inside load() on a cache hit; otherwise it fires later from the async
     * round.
     */
    void onAdLoaded(String adnType);

    void onAdLoadFailed(AdError error);

    void onAdShow();

    void onAdClick();

    /** 视频播放完毕。*/
    void onVideoComplete();

    /**
     * 激励已到账。
     *
     * <p>这是<b>唯一</b>可发奖励的回调（视频放完 ≠ 奖励到账）。
     */
    void onReward();

    /**
     * 广告关闭后调用。
     *
     * <p>不携带任何"是否看完"的信息：奖励另走 {@link #onReward()}，没收到 onReward 就等于没拿到奖励。
     */
    void onAdClose();
}
