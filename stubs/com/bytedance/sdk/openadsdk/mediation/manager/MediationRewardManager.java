// Stand-in for the CSJ GroMore SDK's MediationRewardManager: the eCPM info of a reward ad.
package com.bytedance.sdk.openadsdk.mediation.manager;

public class MediationRewardManager extends MediationBaseManager {
}
