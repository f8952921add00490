package com.zenreria.config;

/** 服务端端点。 */
public final class Endpoints {
    private Endpoints() {}

    /**
     * Both endpoint URLs derive from this base, so changing it moves config and event traffic
     * together.
     */
    public static final String BASE_URL = "https://api.mediation.example";

    /** 配置拉取。 */
    public static final String CONFIG_URL = BASE_URL + "/v1/config";

    /** 事件上报。 */
    public static final String EVENT_URL = BASE_URL + "/v1/events";
}
