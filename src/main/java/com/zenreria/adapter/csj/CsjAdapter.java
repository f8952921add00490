/*
 * Plugs the TTAdSdk into the adapter contract: it reports the code "csj", reads the running SDK
 * version, initializes the SDK in mediation mode and hands out new splash, banner and reward ad
 * objects. init builds a TTAdConfig from the app id, a traffic segment read from
 * ZenreRia.getConfig() and a privacy controller, then starts the SDK. The start callback sets
 * mInited, which isInited combines with the SDK's own readiness flag. The factory methods do not
 * check mInited.
 */
package com.zenreria.adapter.csj;

import android.content.Context;

import com.zenreria.AdError;
import com.zenreria.ZenreRia;
import com.zenreria.ZenreRiaConfig;
import com.zenreria.adapter.AdnInitListener;
import com.zenreria.adapter.IAdnAdapter;
import com.zenreria.adapter.IAdnBannerAd;
import com.zenreria.adapter.IAdnRewardAd;
import com.zenreria.adapter.IAdnSplashAd;
import com.zenreria.util.AdLog;
import com.bytedance.sdk.openadsdk.TTAdConfig;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.TTCustomController;
import com.bytedance.sdk.openadsdk.mediation.init.MediationConfig;
import com.bytedance.sdk.openadsdk.mediation.init.MediationConfigUserInfoForSegment;
import com.bytedance.sdk.openadsdk.mediation.init.MediationPrivacyConfig;

import java.util.Map;

/**
 * 穿山甲 adapter：通过 GroMore 聚合接入 CSJ SDK。
 */
public class CsjAdapter implements IAdnAdapter {

    /**
     * Written from the start callback and read by isInited, possibly on another thread, hence
     * volatile. Only success sets it, and nothing here clears it.
     */
    private volatile boolean mInited;

    @Override
    public String adnType() {
        return "csj";
    }

    @Override
    public String sdkVersion() {
        // 先反射取 SDK 公开字段，再退到 getSDKVersion()，都取不到时返回 "unknown"
        try {
            // getField finds only public fields. get(null) works because the field is static. A
            // missing field throws and drops through to the second attempt.
            java.lang.reflect.Field f = TTAdSdk.class.getField("SDK_VERSION_NAME");
            Object v = f.get(null);
            if (v instanceof String && !((String) v).isEmpty()) return (String) v;
        } catch (Throwable ignore) {
            // fall through
        }
        try {
            // The fallback asks the ad manager, which may throw before the SDK is set up. An empty
            // result also falls through to "unknown".
            String v = TTAdSdk.getAdManager().getSDKVersion();
            if (v != null && !v.isEmpty()) return v;
        } catch (Throwable ignore) {
            // fall through
        }
        return "unknown";
    }

    @Override
    public String expectedSdkVersion() {
        // AdnRegistry compares this with sdkVersion at discovery time.
        return BuildConfig.ADN_SDK_VERSION;
    }

    @Override
    public boolean isInited() {
        // Both must hold: mInited shows that start reported success here, and isSdkReady reflects
        // the SDK's current state.
        return mInited && TTAdSdk.isSdkReady();
    }

    /**
     * 调用 {@link TTAdSdk#init} 与 {@link TTAdSdk#start}，回调 {@link AdnInitListener#onSuccess()} 或 {@link AdnInitListener#onFail(AdError)}。
     *
     * <p>同步阶段抛出的异常也转为 onFail。
     */
    @Override
    public void init(Context context, String appId, boolean limitPersonalAds, AdnInitListener listener) {
        try {
            TTAdConfig config = new TTAdConfig.Builder()
                    .appId(appId)
                    .debug(AdLog.isDebug())
                    .useMediation(true)
                    .setMediationConfig(new MediationConfig.Builder()
                            .setMediationConfigUserInfoForSegment(buildSegment())
                            .build())
                    .customController(buildController(limitPersonalAds))
                    .build();
            // init must come before start. start reports its outcome through the callback rather
            // than by returning.
            TTAdSdk.init(context, config);
            TTAdSdk.start(new TTAdSdk.Callback() {
                @Override
                public void success() {
                    // Set before notifying, so a listener that checks isInited inside onSuccess
                    // already sees this adapter's flag as true.
                    mInited = true;
                    listener.onSuccess();
                }

                @Override
                public void fail(int code, String msg) {
                    // The SDK's own code and message are passed through unchanged, tagged with the
                    // csj source.
                    listener.onFail(new AdError(code, msg, "csj"));
                }
            });
        } catch (Throwable t) {
            // Any exception while building the config, initializing or starting becomes code
            // -1005, so synchronous failures reach the listener instead of propagating to the
            // caller.
            listener.onFail(new AdError(-1005,
                    "穿山甲初始化异常: " + t.getMessage(), "csj"));
        }
    }

    /** 按 ZenreRiaConfig 组装 GroMore 流量分组，仅传非空字段。*/
    private MediationConfigUserInfoForSegment buildSegment() {
        MediationConfigUserInfoForSegment segment = new MediationConfigUserInfoForSegment();
        ZenreRiaConfig config = ZenreRia.getConfig();
        // Without a global config, the segment is sent empty and init still proceeds.
        if (config == null) {
            return segment;
        }
        if (notEmpty(config.getChannel())) {
            segment.setChannel(config.getChannel());
        }
        if (notEmpty(config.getSubChannel())) {
            segment.setSubChannel(config.getSubChannel());
        }
        if (notEmpty(config.getUserValueGroup())) {
            segment.setUserValueGroup(config.getUserValueGroup());
        }
        // Raw Map as returned by the config. It is passed on only when it has entries.
        Map customInfos = config.getSegmentCustomInfos();
        if (customInfos != null && !customInfos.isEmpty()) {
            segment.setCustomInfos(customInfos);
        }
        // Logs the raw config values, so unset fields show as null even though they were not sent.
        AdLog.i("[CSJ] GroMore 流量分组 channel=" + config.getChannel()
                + " subChannel=" + config.getSubChannel()
                + " userValueGroup=" + config.getUserValueGroup()
                + " custom=" + customInfos);
        return segment;
    }

    private static boolean notEmpty(String s) {
        return s != null && !s.isEmpty();
    }

    /**
     * 隐私控制：只允许使用 Android ID 与 WiFi 状态，设备标识返回空串；
     * limitPersonalAds 透传给 GroMore。
     */
    private TTCustomController buildController(final boolean limitPersonalAds) {
        // Every getter returns a constant except getMediationPrivacyConfig, whose
        // isLimitPersonalAds returns the flag captured when init was called.
        return new TTCustomController() {
            @Override
            public boolean isCanUseLocation() {
                return false;
            }

            @Override
            public MediationPrivacyConfig getMediationPrivacyConfig() {
                return new MediationPrivacyConfig() {
                    @Override
                    public boolean isLimitPersonalAds() {
                        return limitPersonalAds;
                    }
                };
            }

            @Override
            public String getDevImei() {
                // IMEI and MAC address are handed over as empty strings.
                return "";
            }

            @Override
            public String getMacAddress() {
                return "";
            }

            @Override
            public boolean alist() {
                return false;
            }

            @Override
            public boolean isCanUseMessage() {
                return false;
            }

            @Override
            public boolean isCanUseWriteExternal() {
                return false;
            }

            @Override
            public boolean isCanUsePermissionRecordAudio() {
                return false;
            }

            @Override
            public boolean isCanUsePhoneState() {
                return false;
            }

            @Override
            public boolean isCanUseWifiState() {
                // Wi-Fi state and Android ID are the only capabilities this controller answers
                // true.
                return true;
            }

            @Override
            public boolean isCanUseAndroidId() {
                return true;
            }
        };
    }

    @Override
    public IAdnSplashAd createSplashAd() {
        // Each call builds a new, unloaded ad object. The adapter keeps no reference to it.
        return new CsjSplashAd();
    }

    @Override
    public IAdnBannerAd createBannerAd() {
        return new CsjBannerAd();
    }

    @Override
    public IAdnRewardAd createRewardAd() {
        return new CsjRewardAd();
    }
}
