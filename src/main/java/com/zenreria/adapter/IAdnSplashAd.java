package com.zenreria.adapter;

/**
 * 开屏广告。可视类，沿用 {@link IAdnViewAd} 的 {@code show(ViewGroup)}。
 */
public interface IAdnSplashAd extends IAdnViewAd {
}
