package com.zenreria.config;

/** 服务端端点。 */
public final class Endpoints {
    private Endpoints() {}

    /**
     * Both endpoint URLs derive from this base, so changing it moves config and event traffic
     * together. The system property zenreria.base_url overrides it, e.g. for a server on this
     * machine.
     */
    public static final String BASE_URL = System.getProperty("zenreria.base_url", "https://api.mediation.example");

    /** 配置拉取。 */
    public static final String CONFIG_URL = BASE_URL + "/v1/config";

    /** 事件上报。 */
    public static final String EVENT_URL = BASE_URL + "/v1/events";
}
