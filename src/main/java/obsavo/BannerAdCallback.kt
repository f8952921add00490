/*
 * Forwards banner ad events from the ad SDK into the ObsaVoView stored in owner: a load marks it
 * loaded and cancels its timeout, a failure logs the retry count and schedules a retry, and a
 * close notifies the view.
 */
package obsavo

import android.util.Log
import android.view.View
import com.zenreria.AdError
import com.zenreria.api.BannerAdListener

class BannerAdCallback : BannerAdListener {
    /**
     * Must hold the ObsaVoView before any callback fires; each one casts it and throws if it
     * is null or another type.
     */
    var owner: Any? = null

    override fun onAdLoaded(adnType: String?) {
        val v = owner as ObsaVoView
        v.loaded = true
        v.cancelTimeout()
        v.adLabel.visibility = View.VISIBLE
        v.closeButton.visibility = View.VISIBLE
        v.adLabel.bringToFront()
        v.closeButton.bringToFront()
        v.mainHandler.post { v.invokeChannel("onAdLoaded") }
    }

    override fun onAdLoadFailed(error: AdError?) {
        val v = owner as ObsaVoView
        Log.w("ObsaVoView", "banner 加载失败（第 ${v.retryCount} 次）code=${error?.code} msg=${error?.message}")
        v.scheduleRetry()
    }

    /**
     * Repeats the load-time visibility and z-order steps so the label and close button sit above
     * the ad content once it is shown.
     */
    override fun onAdShow() {
        val v = owner as ObsaVoView
        v.adLabel.visibility = View.VISIBLE
        v.closeButton.visibility = View.VISIBLE
        v.adLabel.bringToFront()
        v.closeButton.bringToFront()
    }

    override fun onAdClick() {}

    override fun onAdClose() {
        (owner as ObsaVoView).notifyClosed()
    }
}
