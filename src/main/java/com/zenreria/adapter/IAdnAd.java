package com.zenreria.adapter;

import android.app.Activity;

import com.zenreria.config.AdnSlot;

/**
 * 单个广告实例的核心契约：加载 / 就绪查询 / 胜负回传 / 销毁。
 */
public interface IAdnAd {

    /**
     * Asynchronous; the outcome is reported through the listener's onLoaded or onLoadFailed.
     */
    void load(Activity activity, AdnSlot slot, AdnAdListener listener);

    /** 广告是否可展示。*/
    boolean isReady();

    /** 广告 eCPM（分）。*/
    int getEcpm();

    /** 竞价胜出回传。*/
    void sendWin(int winPrice);

    /** 竞价失败回传。*/
    void sendLoss(int winPrice, String reason, AdnSlot winner);

    /** 释放持有的广告对象、View 与 listener 引用。*/
    void destroy();

    /**
     * 实际分发广告的 ADN 源头名；未知时默认返回 null。
     */
    default String getAdnSourceName() {
        return null;
    }
}
