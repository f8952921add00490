// Stand-in for the CSJ GroMore SDK's MediationConfig: the mediation part of the init config.
package com.bytedance.sdk.openadsdk.mediation.init;

public class MediationConfig {

    private MediationConfig() {
    }

    public static class Builder {
        /**
         * The segment is dropped here, unlike the GroMore SDK.
         */
        public Builder setMediationConfigUserInfoForSegment(MediationConfigUserInfoForSegment segment) {
            return this;
        }

        public MediationConfig build() {
            return new MediationConfig();
        }
    }
}
