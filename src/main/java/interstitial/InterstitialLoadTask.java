package interstitial;

import callbacks.LoadFallback;
import obsavo.InterstitialAds;

/** Fallback of an interstitial load; kind 3: a show request's load failed. */
public final class InterstitialLoadTask implements LoadFallback {
    public final int kind;

    public InterstitialLoadTask(int kind) {
        this.kind = kind;
    }

    @Override
    public void invoke() {
        // The pending show request gets "failed"; replyResult answers it at most once.
        InterstitialAds.replyResult("failed");
    }
}
