/*
 * Packs several unrelated deferred actions into one Runnable. The constructor stores an untyped
 * target and argument, and run() picks a branch by kind, casts both values to the types that
 * branch expects, and acts on them. Any kind outside 0 to 6 falls to the last branch. A kind
 * paired with the wrong target or argument throws ClassCastException only when run, not when
 * built. Branches 3 and 4 check a flag so each replies at most once, and branches 5 and 6 clear
 * AdExecutors.initialized before answering their MethodChannel result.
 */
package app.channel

import adstate.AdMixStatus
import android.app.job.JobParameters
import android.graphics.Typeface
import android.util.Log
import b.A_2
import b.n
import com.zenreria.api.RewardAd
import com.google.android.datatransport.runtime.scheduling.jobscheduling.JobInfoSchedulerService
import obsavo.AdExecutors
import obsavo.ZenreriaAds
import obsavo.RewardState
import f3.B_2
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugins.webviewflutter.JavaScriptChannel
import java.util.HashMap
import kotlin.jvm.internal.Ref

class ChannelTaskRunner(
    val target: Any?,
    val kind: Int,
    val argument: Any?,
) : Runnable {
    override fun run() {
        when (kind) {
            // Passing false to jobFinished means no reschedule of the job is requested.
            0 -> (target as JobInfoSchedulerService).jobFinished(argument as JobParameters, false)
            1 -> n.`access$addObserverForBackInvoker`(target as n, argument as A_2)
            2 -> JavaScriptChannel.a(target as JavaScriptChannel, argument as String)
            3 -> {
                val rewardState = target as RewardState
                val rewardAd = argument as RewardAd
                Log.w("ZenreriaChannel", "reward 加载超时，回 failed")
                // The finished flag makes the failed reply happen at most once; if a reply already
                // went out, this timeout does nothing.
                val reply = if (!rewardState.finished) {
                    rewardState.finished = true
                    "failed"
                } else {
                    null
                }
                reply?.let { ZenreriaAds.finishReward(rewardAd, it) }
            }

            4 -> {
                // startSettled is a shared Ref.BooleanRef, so the first path to set it wins; once
                // it is true, this branch neither logs nor replies to result.
                val startSettled = target as Ref.BooleanRef
                val result = argument as MethodChannel.Result
                if (!startSettled.element) {
                    startSettled.element = true
                    Log.i("ZenreriaChannel", "ZenreRia start 成功")
                    AdMixStatus.onStartSucceeded()
                    ZenreriaAds.splashRetryCount = 0
                    // Removing before posting keeps a single pending rewardLoadingRelease,
                    // rescheduled 2500 ms from this run.
                    ZenreriaAds.mainHandler.removeCallbacks(ZenreriaAds.rewardLoadingRelease)
                    ZenreriaAds.mainHandler.postDelayed(ZenreriaAds.rewardLoadingRelease, 2500L)
                    ZenreriaAds.replyResult(result, true)
                }
            }

            5 -> {
                val result = target as MethodChannel.Result
                val error = argument as Throwable
                // When error.message is null, a fixed text is sent instead, and the error details
                // are always null.
                AdExecutors.initialized = false
                result.error(
                    "ALIPAY_PAY_FAILED",
                    error.message ?: "支付宝支付异常",
                    null,
                )
            }

            6 -> {
                val result = target as MethodChannel.Result
                val pendingPayment = argument as HashMap<*, *>
                // The HashMap is passed to result.success as it stands, with no copy or check.
                AdExecutors.initialized = false
                result.success(pendingPayment)
            }

            else -> (target as B_2).c(argument as Typeface)
        }
    }
}
