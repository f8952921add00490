package com.zenreria.adapter;

import com.zenreria.AdError;

/**
 * ADN adapter 向 SDK 上报广告事件的回调。
 */
public interface AdnAdListener {

    /** 获得激励 */
    void onReward();

    /** 广告素材加载完成，此刻可以展示 */
    void onLoaded();

    /** 加载失败 */
    void onLoadFailed(AdError error);

    /** 曝光 */
    void onShow();

    /** 点击 */
    void onClick();

    /** 关闭 */
    void onClose();

    /** 视频播放完毕 */
    void onVideoComplete();
}
