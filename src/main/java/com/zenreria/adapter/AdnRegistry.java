/*
 * Finds every IAdnAdapter through ServiceLoader once and keys each one by its trimmed adnType in a
 * sorted map. It also records each adapter's running and locked SDK versions in two comma-joined
 * buffers. All state is static and guarded by the class lock. The version, code and mismatch
 * readers call discover first, so whichever runs first triggers the scan. get reads the map
 * directly.
 */
package com.zenreria.adapter;

import com.zenreria.util.AdLog;

import java.util.Iterator;
import java.util.ServiceLoader;
import java.util.TreeMap;

/**
 * ADN adapter 注册中心：通过 {@link ServiceLoader} 发现 classpath 上所有 {@link IAdnAdapter}，
 * 按 adnType 登记，并比对各 adapter 实跑的 ADN SDK 版本与其锁定版本。
 */
public final class AdnRegistry {

    /** adnType → adapter。同一代号后发现者覆盖先发现者。*/
    private static final TreeMap<String, IAdnAdapter> sAdapters = new TreeMap<>();

    /** 已跑过发现流程。*/
    private static boolean sDiscovered;
    /** adnType:sdkVersion 累积，逗号拼。*/
    private static final StringBuilder sVersions = new StringBuilder(32);
    /** 版本与锁定不一致的累积，逗号拼。*/
    private static final StringBuilder sMismatch = new StringBuilder(0);
    /** 发现流程最多扫描的条目数。*/
    private static final int MAX_ENTRIES = 64;

    private AdnRegistry() {
    }

    /** 所有已发现 adapter 的 "代号:实跑版本" 串，逗号拼。惰性触发 discover。*/
    public static synchronized String adnSdkVersions() {
        // This is the lazy trigger. Later calls return at once because sDiscovered is already set.
        discover();
        return sVersions.toString();
    }

    /** 登记 adapter 实跑的 ADN SDK 版本，并与 adapter 锁定版本比对：
     *  两者都已知且不一致时登记 mismatch 并打 warn，否则打 info。*/
    private static void checkSdkVersion(String adnType, IAdnAdapter adapter) {
        String actual = sdkVersionOf(adapter, false);
        // Both values pass through sdkVersionOf, so a null, blank or throwing getter reads as
        // "unknown" and never counts as a mismatch.
        String locked = sdkVersionOf(adapter, true);
        if (sVersions.length() > 0) sVersions.append(',');
        // This is appended on every call, so a duplicated adnType leaves two entries here even
        // though the map keeps only the later adapter.
        sVersions.append(adnType).append(':').append(actual);
        if (!"unknown".equals(actual) && !"unknown".equals(locked) && !actual.equals(locked)) {
            if (sMismatch.length() > 0) sMismatch.append(',');
            sMismatch.append(adnType).append(':').append(actual).append("!=").append(locked);
            AdLog.w("adapter 就绪: " + adnType + " (ADN SDK " + actual + ") ⚠️ 版本与 adapter 锁定的 "
                    + locked + " 不一致 —— adapter 只在 " + locked + " 上做过真机验证，当前版本下可能某个广告位静默不出广告。"
                    + " 宿主工程里应该有人顶了这个 ADN SDK 的版本（自己引了、或被别的三方库带进来、或用 resolutionStrategy.force 覆盖了我方的严格版本约束），请改回 " + locked
                    + "；确需升级请联系平台，由平台验证后发新版 adapter");
            return;
        }
        AdLog.i("adapter 就绪: " + adnType + " (ADN SDK " + actual + ")");
    }

    /** 只执行一次的发现流程：最多扫描 {@link #MAX_ENTRIES} 项，
     *  单个 adapter 实例化失败或未声明 adnType 时跳过。*/
    public static synchronized void discover() {
        if (sDiscovered) return;
        // The flag is set before scanning, so a repeated call, or an exception thrown mid-scan,
        // never starts the scan again.
        sDiscovered = true;
        ServiceLoader<IAdnAdapter> loader =
                ServiceLoader.load(IAdnAdapter.class, IAdnAdapter.class.getClassLoader());
        int scanned = 0;
        Iterator<IAdnAdapter> it = loader.iterator();
        // The post-increment counts every pass, including failed instantiations and skipped
        // adapters, so at most 64 iterations run.
        while (scanned++ < MAX_ENTRIES) {
            IAdnAdapter adapter;
            try {
                // hasNext sits inside the try because the ServiceLoader iterator can throw
                // ServiceConfigurationError from hasNext as well as from next.
                if (!it.hasNext()) break;
                adapter = it.next();
            } catch (Throwable t) {
                // 单家 adapter 类实例化失败不拖垮整体
                AdLog.w("adapter 实例化失败，跳过: " + t);
                continue;
            }
            String type = adapter.adnType();
            if (type == null || type.trim().isEmpty()) {
                AdLog.w("adapter 没有声明 adnType，跳过: " + adapter.getClass().getName());
                continue;
            }
            type = type.trim();
            // Keyed by the trimmed code, so " csj " and "csj" collide and the adapter found later
            // wins.
            IAdnAdapter prev = sAdapters.put(type, adapter);
            if (prev != null) {
                AdLog.w("ADN 代号重复: " + type + "，" + prev.getClass().getName()
                        + " 被 " + adapter.getClass().getName() + " 覆盖");
            }
            checkSdkVersion(type, adapter);
        }
        if (sAdapters.isEmpty()) {
            AdLog.w("没有发现任何 adapter：宿主没引 adapter-* 依赖，或依赖被构建裁掉了");
        }
    }

    /** 已发现的 ADN 代号，逗号拼。惰性触发 discover。*/
    public static synchronized String discoveredCodes() {
        discover();
        StringBuilder sb = new StringBuilder(16);
        // TreeMap iteration is in ascending key order, so keys b and a give "a,b". An empty map
        // gives "".
        for (String s : sAdapters.keySet()) {
            if (sb.length() > 0) sb.append(',');
            sb.append(s);
        }
        return sb.toString();
    }

    /** 按代号取 adapter，未发现时返回 null。*/
    public static synchronized IAdnAdapter get(String adnType) {
        // Does not call discover, so it returns null for every code until one of the discovering
        // methods has run.
        return sAdapters.get(adnType);
    }

    /** 取 adapter 的 SDK 版本，返回 null / 空串 / 抛错时退化为 "unknown"。
     *  expected 取锁定版本，否则取实跑版本。*/
    private static String sdkVersionOf(IAdnAdapter adapter, boolean expected) {
        try {
            String v = expected ? adapter.expectedSdkVersion() : adapter.sdkVersion();
            // Trims the value, so " 1.0 " compares equal to "1.0" in checkSdkVersion.
            return (v == null || v.trim().isEmpty()) ? "unknown" : v.trim();
        } catch (Throwable t) {
            return "unknown";
        }
    }

    /** 版本与 adapter 锁定不一致的累积（"代号:实跑!=锁定"），逗号拼，"" 表示全一致。
     *  惰性触发 discover。*/
    public static synchronized String sdkVersionMismatch() {
        discover();
        return sMismatch.toString();
    }
}
