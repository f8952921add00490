// Stand-in for the CSJ GroMore SDK's MediationBaseManager: the best and shown eCPM info of an ad.
package com.bytedance.sdk.openadsdk.mediation.manager;

public class MediationBaseManager {

    public MediationAdEcpmInfo getBestEcpm() {
        return new MediationAdEcpmInfo();
    }

    public MediationAdEcpmInfo getShowEcpm() {
        return new MediationAdEcpmInfo();
    }
}
