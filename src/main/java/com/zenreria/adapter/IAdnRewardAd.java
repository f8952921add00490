/*
 * Extends the ad lifecycle with Activity-hosted showing and server-side verification values.
 */
package com.zenreria.adapter;

import android.app.Activity;

/**
 * 激励视频：在 Activity 上展示，支持服务端验证参数。
 */
public interface IAdnRewardAd extends IAdnAd {

    void show(Activity activity);

    /** 设置服务端验证参数。*/
    void setServerSideVerification(String userId, String customData);
}
