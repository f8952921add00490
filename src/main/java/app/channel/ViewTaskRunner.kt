/*
 * Runs one of several deferred view and lifecycle actions chosen by kind, casting the single
 * target to whatever that branch needs. Branches 5 to 7 read and write static fields of
 * ZenreriaAds and InterstitialAds. Branch 7 clears loadPending before calling the fallback, so
 * running the same task again does nothing.
 */
package app.channel

import android.util.Log
import android.view.View
import android.widget.FrameLayout
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.w_2
import f3.B_2
import io.flutter.plugin.platform.PlatformViewsController
import obsavo.ZenreriaAds
import obsavo.InterstitialAds
import b.k_2
import b.o
import callbacks.LoadFallback

class ViewTaskRunner(
    val kind: Int,
    val target: Any?,
) : Runnable {
    override fun run() {
        when (kind) {
            0 -> {
                val device = target as Device
                // The DeviceTask is handed to workerThread instead of running here, so run()
                // returns without waiting for it.
                device.workerThread.execute(DeviceTask(device))
            }

            1 -> {
                val registry = target as w_2
                val lifecycle = registry.f
                // ON_PAUSE goes out only when b is 0, and that also sets c. ON_STOP needs a to be
                // 0 and c to be true, and it then sets d.
                if (registry.b == 0) {
                    registry.c = true
                    lifecycle.e(Lifecycle.Event.ON_PAUSE)
                }
                if (registry.a == 0 && registry.c) {
                    lifecycle.e(Lifecycle.Event.ON_STOP)
                    registry.d = true
                }
            }

            2 -> {
                val dispatcher = target as k_2
                val pendingTask = dispatcher.b
                if (pendingTask != null) {
                    // The task runs before b is cleared, so if it throws, b still holds it.
                    pendingTask.run()
                    dispatcher.b = null
                }
            }

            3 -> o.a(target as o)

            4 -> PlatformViewsController.b(target as PlatformViewsController)

            5 -> {
                val removed = target as View
                ZenreriaAds.removeFromParent(removed)
                // Identity comparison clears logoView only if it is the exact view just removed,
                // so a different logo set in the meantime is kept.
                if (ZenreriaAds.logoView === removed) {
                    ZenreriaAds.logoView = null
                }
            }

            6 -> {
                val root = target as FrameLayout
                // The skip pill and ad label are raised only while neither initialized nor
                // splashShown is set.
                if (!ZenreriaAds.initialized && !ZenreriaAds.splashShown) {
                    ZenreriaAds.skipPillView?.let { root.bringChildToFront(it) }
                    ZenreriaAds.adLabelView?.let { root.bringChildToFront(it) }
                }
            }

            7 -> {
                val fallback = target as LoadFallback
                // Clearing the flag before invoke lets the fallback fire at most once; if
                // loadPending is already false, nothing happens.
                if (InterstitialAds.loadPending) {
                    InterstitialAds.loadPending = false
                    Log.w("InterstitialAds", "穿山甲插屏加载超时，降级")
                    fallback.invoke()
                }
            }

            // only fails when the target is null
            else -> target as B_2
        }
    }
}
