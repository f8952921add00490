/*
 * Holds one scheduled ADN request; the engine fills in ecpm and loadedAt when that request loads,
 * and looks candidates up again by slot identity.
 */
package com.zenreria.mediation;

import com.zenreria.adapter.IAdnAd;
import com.zenreria.config.AdnSlot;

/** 一个被请求的 ADN 广告：广告位、广告实例及其回调转发器。 */
public class Candidate<T extends IAdnAd> {
    public final AdnSlot slot;
    public final T ad;
    public final ForwardingListener listener;
    public int ecpm;          // 拉取成功后记录的 eCPM
    public long loadedAt;     // 拉取成功时刻
    public Candidate(AdnSlot slot, T ad, ForwardingListener listener) {
        this.slot = slot; this.ad = ad; this.listener = listener;
    }
}
