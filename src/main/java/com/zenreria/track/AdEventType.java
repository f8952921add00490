package com.zenreria.track;

/**
 * 广告事件类型常量（{@link AdEvent#type} 的取值）。
 */
public final class AdEventType {

    /**
     * Holds constants only. AdEvent copies type unchanged from TrackEvent.type, so these are the
     * exact strings a listener compares against.
     */
    private AdEventType() {}

    /** 广告请求开始。 */
    public static final String AD_REQUEST = "ad_request";

    /** 单家 ADN 请求。 */
    public static final String ADN_REQUEST = "adn_request";

    /** 单家 ADN 填充。 */
    public static final String ADN_FILL = "adn_fill";

    /** 单家 ADN 失败。 */
    public static final String ADN_FAIL = "adn_fail";

    /** 填充成功。 */
    public static final String FILL = "fill";

    /** 无填充。 */
    public static final String NO_FILL = "no_fill";

    /** 广告展示。 */
    public static final String IMPRESSION = "impression";

    /** 激励验证。 */
    public static final String REWARD = "reward";

    /** 广告被点击。 */
    public static final String CLICK = "click";

    /** 广告关闭。 */
    public static final String CLOSE = "close";
}
