// Stand-in for the CSJ GroMore SDK's MediationConfigUserInfoForSegment: the traffic segment fields.
package com.bytedance.sdk.openadsdk.mediation.init;

import java.util.Map;

/**
 * Each setter only stores its value; nothing here reads the fields back.
 */
public class MediationConfigUserInfoForSegment {

    private String mChannel;
    private String mSubChannel;
    private String mUserValueGroup;
    private Map<String, String> mCustomInfos;

    public void setChannel(String channel) {
        mChannel = channel;
    }

    public void setSubChannel(String subChannel) {
        mSubChannel = subChannel;
    }

    public void setUserValueGroup(String userValueGroup) {
        mUserValueGroup = userValueGroup;
    }

    public void setCustomInfos(Map<String, String> customInfos) {
        mCustomInfos = customInfos;
    }
}
