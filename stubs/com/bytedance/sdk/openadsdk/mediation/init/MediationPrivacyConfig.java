// Stand-in for the CSJ GroMore SDK's MediationPrivacyConfig: the personalised-ads switch.
package com.bytedance.sdk.openadsdk.mediation.init;

public abstract class MediationPrivacyConfig {

    public boolean isLimitPersonalAds() {
        return false;
    }
}
