package com.zenreria.adapter;

import android.view.ViewGroup;

/**
 * 可视化广告的中间层：把"挂载进 ViewGroup 容器展示"作为契约。
 */
public interface IAdnViewAd extends IAdnAd {

    /** 把广告 view 挂到 container 里展示。*/
    void show(ViewGroup container);
}
