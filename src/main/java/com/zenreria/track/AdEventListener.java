package com.zenreria.track;

/**
 * 广告事件监听器 —— 让接入方实时看见广告每一步的结果。
 *
 * <p>契约：
 * <ul>
 *   <li>回调在主线程触发。</li>
 *   <li>接入方回调抛出的异常由 SDK 内部吞掉，不影响广告与埋点主链路。</li>
 *   <li>埋点未启动时不会回调；事件类型见 {@link AdEventType}。</li>
 * </ul>
 */
public interface AdEventListener {

    /** 广告事件回调（主线程）。事件类型见 {@link AdEventType}。 */
    void onAdEvent(AdEvent event);
}
