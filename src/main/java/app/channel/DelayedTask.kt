/*
 * One Runnable class serves several timers, picked by kind. Kinds 2, 3 and 4 end the splash, each
 * with its own reason, and every other kind answers the pending interstitial request with failed.
 */
package app.channel

import obsavo.InterstitialAds
import obsavo.ZenreriaAds

/**
 * The splash and interstitial timers: 2, the splash load timeout; 3, 12 s after the splash showed;
 * 4, no onAdShow 2 s after show; 5, the interstitial request's 12 s.
 */
class DelayedTask(val kind: Int) : Runnable {
    override fun run() {
        when (kind) {
            2 -> ZenreriaAds.dismissSplash("timeout")
            3 -> ZenreriaAds.dismissSplash("shown")
            4 -> ZenreriaAds.dismissSplash("failed")
            else -> InterstitialAds.replyResult("failed")
        }
    }
}
