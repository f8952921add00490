// Stand-in for the CSJ GroMore SDK's MediationAdSlot: the mediation part of a request; keeps the
// extra objects (e.g. "gromoreExtra" custom data) so tests can read them.
package com.bytedance.sdk.openadsdk.mediation.ad;

import java.util.HashMap;
import java.util.Map;

public class MediationAdSlot {

    private final Map<String, Object> mExtra;

    private MediationAdSlot(Map<String, Object> extra) {
        mExtra = extra;
    }

    public Map<String, Object> getExtraObject() {
        return mExtra;
    }

    public static class Builder {
        private final Map<String, Object> mExtra = new HashMap<>();

        /**
         * Bid notify, mute and shake-button settings are dropped here, unlike the GroMore SDK,
         * which applies them to the request.
         */
        public Builder setBidNotify(boolean bidNotify) {
            return this;
        }

        public Builder setMuted(boolean muted) {
            return this;
        }

        public Builder setSplashShakeButton(boolean show) {
            return this;
        }

        public Builder setExtraObject(String key, Object value) {
            mExtra.put(key, value);
            return this;
        }

        public MediationAdSlot build() {
            return new MediationAdSlot(mExtra);
        }
    }
}
