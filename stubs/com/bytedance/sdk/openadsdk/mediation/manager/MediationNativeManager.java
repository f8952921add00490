// Stand-in for the CSJ GroMore SDK's MediationNativeManager: the eCPM info of a native ad.
package com.bytedance.sdk.openadsdk.mediation.manager;

public class MediationNativeManager extends MediationBaseManager {
}
