package interstitial;

import callbacks.LoadFallback;
import obsavo.InterstitialAds;

/** Fallback of an interstitial load; kind 3: a show request's load failed. */
public final class ShowFailedFallback implements LoadFallback {
    public final int kind;

    public ShowFailedFallback(int kind) {
        this.kind = kind;
    }

    @Override
    public void invoke() {
        // The pending show request gets "failed"; replyResult answers it at most once.
        InterstitialAds.replyResult("failed");
    }
}
