// Stand-in for the CSJ ad SDK's TTAdDislike: only its callback type, which the banner placeholder's
// close mark reports through.
package com.bytedance.sdk.openadsdk;

public interface TTAdDislike {

    interface DislikeInteractionCallback {
        void onShow();

        void onSelected(int position, String value, boolean enforce);

        void onCancel();
    }
}
