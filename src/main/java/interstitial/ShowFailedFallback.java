/*
 * A stateless LoadFallback whose only effect is to answer the pending interstitial show request
 * with failed.
 */
package interstitial;

import callbacks.LoadFallback;
import obsavo.InterstitialAds;

/** Fallback of an interstitial load when a show request's load failed. */
public final class ShowFailedFallback implements LoadFallback {
    @Override
    public void invoke() {
        // The pending show request gets "failed"; replyResult answers it at most once.
        InterstitialAds.replyResult("failed");
    }
}
