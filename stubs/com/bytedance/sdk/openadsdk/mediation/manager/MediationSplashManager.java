// Stand-in for the CSJ GroMore SDK's MediationSplashManager: the eCPM info of a splash ad.
package com.bytedance.sdk.openadsdk.mediation.manager;

public class MediationSplashManager extends MediationBaseManager {
}
