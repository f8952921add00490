/*
 * Each run reposts itself one second later on ZenreriaAds.mainHandler. The chain ends simply by
 * not reposting, either at the guard or when the count reaches zero.
 */
package countdown

import android.widget.TextView
import kotlin.jvm.internal.Ref
import obsavo.ZenreriaAds

/**
 * The splash skip pill's countdown: once a second it shows the seconds left, and at 0 ends the
 * splash as "shown". It stops once the splash is finished or the pill is disabled.
 */
class CountdownTask(val skipPillView: TextView, val secondsLeft: Ref.IntRef) : Runnable {
    override fun run() {
        if (ZenreriaAds.splashFinished || !skipPillView.isEnabled) return
        // The shared IntRef is decremented before the check. Starting from 3, the runs show 2s,
        // then 1s, and the third run dismisses the splash.
        secondsLeft.element--
        if (secondsLeft.element <= 0) {
            ZenreriaAds.dismissSplash("shown")
            return
        }
        skipPillView.text = "跳过 ${secondsLeft.element}s"
        ZenreriaAds.mainHandler.postDelayed(this, 1000L)
    }
}
