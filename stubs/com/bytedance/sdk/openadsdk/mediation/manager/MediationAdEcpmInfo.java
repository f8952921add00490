// Stand-in for the CSJ GroMore SDK's MediationAdEcpmInfo: the stand-in bids no price of its own, so
// getEcpm is null and the configured slot price counts.
package com.bytedance.sdk.openadsdk.mediation.manager;

public class MediationAdEcpmInfo {

    MediationAdEcpmInfo() {
    }

    public String getEcpm() {
        return null;
    }

    /**
     * Always "pangle" here; GroMore names the network that filled.
     */
    public String getSdkName() {
        return "pangle";
    }

    public String getSlotId() {
        return null;
    }

    public int getReqBiddingType() {
        return 0;
    }

    public String getSegmentId() {
        return null;
    }

    public String getChannel() {
        return null;
    }

    public String getSubChannel() {
        return null;
    }
}
