// Stand-in for the Alipay SDK's PayTask (billing): no payment is made here, so payV2 answers
// unpaid (resultStatus 6001, cancelled).
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class PayTask {
    /** Set only by a test: payV2 throws this. */
    public static volatile RuntimeException failure;

    public PayTask(Activity activity) {
    }

    /**
     * orderInfo and showPayLoading are ignored here, while the real payV2 blocks the calling
     * thread until the Alipay payment ends.
     */
    public Map<String, String> payV2(String orderInfo, boolean showPayLoading) {
        if (failure != null) {
            throw failure;
        }
        Map<String, String> result = new HashMap<>();
        result.put("resultStatus", "6001");
        result.put("memo", "用户中途取消");
        result.put("result", "");
        return result;
    }
}
