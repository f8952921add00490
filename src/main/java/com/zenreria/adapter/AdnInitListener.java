package com.zenreria.adapter;

import com.zenreria.AdError;

/**
 * 初始化结果回调。可能在任意线程回调。
 */
public interface AdnInitListener {
    /** 初始化成功 */
    void onSuccess();

    /** 初始化失败，error 为包装后的错误 */
    void onFail(AdError error);
}
