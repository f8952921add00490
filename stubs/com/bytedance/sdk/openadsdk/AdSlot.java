// Stand-in for the CSJ ad SDK's AdSlot: an ad request; keeps the code id, user id and mediation
// slot so tests can read what a request was given.
package com.bytedance.sdk.openadsdk;

import com.bytedance.sdk.openadsdk.mediation.ad.MediationAdSlot;

public class AdSlot {

    private final String mCodeId;
    private final String mUserId;
    private final MediationAdSlot mMediationAdSlot;

    private AdSlot(Builder b) {
        mCodeId = b.mCodeId;
        mUserId = b.mUserId;
        mMediationAdSlot = b.mMediationAdSlot;
    }

    public String getCodeId() {
        return mCodeId;
    }

    public String getUserID() {
        return mUserId;
    }

    public MediationAdSlot getMediationAdSlot() {
        return mMediationAdSlot;
    }

    public static class Builder {
        private String mCodeId;
        private String mUserId;
        private MediationAdSlot mMediationAdSlot;

        public Builder setCodeId(String codeId) {
            mCodeId = codeId;
            return this;
        }

        /**
         * The ad count, accepted sizes and orientation are dropped here, unlike the CSJ SDK's
         * AdSlot, which keeps them for the request.
         */
        public Builder setAdCount(int count) {
            return this;
        }

        public Builder setExpressViewAcceptedSize(float widthDp, float heightDp) {
            return this;
        }

        public Builder setImageAcceptedSize(int width, int height) {
            return this;
        }

        public Builder setOrientation(int orientation) {
            return this;
        }

        public Builder setUserID(String userId) {
            mUserId = userId;
            return this;
        }

        public Builder setMediationAdSlot(MediationAdSlot slot) {
            mMediationAdSlot = slot;
            return this;
        }

        public AdSlot build() {
            return new AdSlot(this);
        }
    }
}
