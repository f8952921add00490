package com.zenreria.adapter;

/**
 * 横幅广告。可视类，沿用 {@link IAdnViewAd} 的 {@code show(ViewGroup)}。
 */
public interface IAdnBannerAd extends IAdnViewAd {
}
