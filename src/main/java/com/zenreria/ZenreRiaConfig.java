/*
 * Immutable settings object built through a fluent Builder whose setters return the builder for
 * chaining. build copies the builder's current state, so one builder can produce several configs,
 * and later builder changes do not alter configs already built. The facade reads debug to set log
 * verbosity, and the initializer passes limitPersonalAds to each network adapter's init.
 */
package com.zenreria;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * SDK 全量配置（不可变），通过链式 Builder 构建。
 */
public class ZenreRiaConfig {

    // ===== 基础 =====
    private final boolean debug;
    private final boolean limitPersonalAds;

    // ===== 渠道属性 =====
    private final String channel;
    private final String subChannel;
    private final String userValueGroup;
    private final Map<String, String> segmentCustomInfos;

    private ZenreRiaConfig(Builder b) {
        this.debug = b.debug;
        this.limitPersonalAds = b.limitPersonalAds;

        this.channel = b.channel;
        this.subChannel = b.subChannel;
        this.userValueGroup = b.userValueGroup;
        // The custom-info map is copied and wrapped as unmodifiable. Callers of
        // getSegmentCustomInfos cannot change it, and later segmentCustomInfo calls on the builder
        // do not show up in it.
        this.segmentCustomInfos = Collections.unmodifiableMap(
                new HashMap<>(b.segmentCustomInfos));
    }

    public static class Builder {

        // ===== 基础 =====
        private boolean debug = false;
        private boolean limitPersonalAds = false;

        // ===== 渠道属性 =====
        private String channel = null;
        private String subChannel = null;
        private String userValueGroup = null;
        /**
         * This map is mutated in place, so entries accumulate across calls and a repeated key
         * keeps the last value. For example, ("tier","a") then ("tier","b") leaves tier=b.
         */
        private final Map<String, String> segmentCustomInfos = new HashMap<>();

        // --- 基础 ---

        public Builder debug(boolean v) {
            this.debug = v;
            return this;
        }

        /**
         * 限制个性化广告，初始化 ADN 时传给各 adapter。
         */
        public Builder limitPersonalAds(boolean v) {
            this.limitPersonalAds = v;
            return this;
        }

        // --- 渠道属性（全部可选，有默认值） ---

        /**
         * 渠道号。<br>
         * 默认值为 {@code null}。
         */
        public Builder channel(String v) {
            this.channel = v;
            return this;
        }

        /**
         * 子渠道号。<br>
         * 默认值为 {@code null}。
         */
        public Builder subChannel(String v) {
            this.subChannel = v;
            return this;
        }

        /**
         * 用户价值分组。<br>
         * 默认值为 {@code null}。
         */
        public Builder userValueGroup(String v) {
            this.userValueGroup = v;
            return this;
        }

        /**
         * 用户自定义属性。<br>
         * 单次追加 1 个键值对，key 或 value 为 null 时忽略。<br>
         * 默认值为空 Map。
         */
        public Builder segmentCustomInfo(String key, String value) {
            // A pair with a null key or a null value is dropped without error rather than stored.
            if (key != null && value != null) {
                segmentCustomInfos.put(key, value);
            }
            return this;
        }

        public ZenreRiaConfig build() {
            return new ZenreRiaConfig(this);
        }
    }

    // ==================== Getter ====================

    // --- 基础 ---

    public boolean isDebug() {
        return debug;
    }

    public boolean isLimitPersonalAds() {
        return limitPersonalAds;
    }

    // --- 渠道属性 ---

    public String getChannel() {
        return channel;
    }

    public String getSubChannel() {
        return subChannel;
    }

    public String getUserValueGroup() {
        return userValueGroup;
    }

    public Map<String, String> getSegmentCustomInfos() {
        return segmentCustomInfos;
    }
}
