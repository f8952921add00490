/*
 * Runs one of several unrelated jobs on whatever thread executes it, chosen by the integer step
 * and fed by three untyped slots that run() casts back to each job's types. Step 0 encodes a
 * transport event and schedules it, steps 1 to 4 hand work to view and web-client code, and steps
 * 5 and 6 reply to a Flutter MethodChannel.Result. Any other step invokes a channel method.
 */
package app.task

import obsavo.AdExecutors
import obsavo.ZenreriaAds
import androidx.fragment.app.C0_2
import androidx.fragment.app.e_2
import androidx.fragment.app.n
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.webkit.ClientCertRequest
import android.webkit.WebResourceRequest
import android.webkit.WebView
import app.channel.ChannelTaskRunner
import app.event.EventData
import app.event.PendingEvent
import app.event.TransportContext
import app.plugin.ChannelHolder
import com.zenreria.AdError
import com.alipay.sdk.app.PayTask
import com.xyjy.ynstil.MainActivity
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugins.webviewflutter.WebViewClientProxyApi
import java.util.HashMap
import kotlin.jvm.internal.Ref

/**
 * Runnable whose work is selected by [step]; [first], [second] and [third] hold that work's arguments.
 */
class DispatchTask(
    val first: Any?,
    val second: Any?,
    val third: Any?,
    val step: Int,
) : Runnable {
    /**
     * Builds a step-0 task from the runtime, transport context and event; the record argument is
     * not stored.
     */
    constructor(
        runtime: TransportRuntime,
        context: TransportContext,
        record: PendingEvent?,
        event: EventData,
    ) : this(runtime, context, event, 0)

    /**
     * Each branch casts first, second and third to its own types, so a task built with a step that
     * does not match its arguments fails here with a ClassCastException.
     */
    override fun run() {
        when (step) {
            0 -> {
                val runtime = first as TransportRuntime
                val context = second as TransportContext
                val event = third as EventData
                try {
                    // The backend is looked up by the context's name, so encoding depends on a
                    // backend registered under that name before this runs.
                    val backend = runtime.backendRegistry.get(context.name)
                    if (backend == null) {
                        TransportRuntime.logger.warning("Transport backend '${context.name}' is not registered")
                        return
                    }
                    // The event is encoded on this thread, and only the encoded form is passed to
                    // the scheduled EnqueueEventTask.
                    runtime.executor.schedule(EnqueueEventTask(
                        runtime,
                        context,
                        backend.encode(event),
                    ))
                } catch (exception: Exception) {
                    // Failures in lookup, encoding or scheduling are logged and swallowed, so the
                    // event is dropped without reaching the caller.
                    TransportRuntime.logger.warning("Error scheduling event ${exception.message}")
                }
            }
            1 -> {
                val container = first as ViewGroup
                val childView = second as View
                val pendingTransaction = third as e_2
                container.endViewTransition(childView)
                pendingTransaction.c.a.c(pendingTransaction)
            }
            2 -> {
                val from = first as C0_2
                val to = second as C0_2
                val pendingTransaction = third as n
                val inFragment = from.c
                val outFragment = to.c
                val isPop = pendingTransaction.o
                // Which fragment's enter-transition callback is read depends on the transaction's
                // pop flag.
                if (isPop) {
                    outFragment.getEnterTransitionCallback()
                } else {
                    inFragment.getEnterTransitionCallback()
                }
            }
            3 -> {
                WebViewClientProxyApi.WebViewClientImpl.e(
                    first as WebViewClientProxyApi.WebViewClientImpl,
                    second as WebView,
                    third as WebResourceRequest,
                )
            }
            4 -> {
                WebViewClientProxyApi.WebViewClientImpl.s(
                    first as WebViewClientProxyApi.WebViewClientImpl,
                    second as WebView,
                    third as ClientCertRequest,
                )
            }
            5 -> {
                val startSettled = first as Ref.BooleanRef
                val error = second as AdError
                val result = third as MethodChannel.Result
                // The shared flag lets only the first settlement reply, because a
                // MethodChannel.Result may be answered once; later calls see true and do nothing.
                if (!startSettled.element) {
                    startSettled.element = true
                    Log.w("ZenreriaChannel", "ZenreRia start 失败 code=${error.code} msg=${error.message}")
                    ZenreriaAds.replyResult(result, false)
                }
            }
            6 -> {
                val activity = first as MainActivity
                val payInfo = second as String
                val result = third as MethodChannel.Result
                val uiThread = AdExecutors.mainHandler
                val resultMap = HashMap<String, String>()
                try {
                    val aliPay = PayTask(activity)
                    // payV2 blocks until the payment flow returns, and its result map is then
                    // read.
                    val payResult = aliPay.payV2(payInfo, true)
                    // A key missing from the result becomes an empty string, so all three keys are
                    // always present in the reply.
                    resultMap["resultStatus"] = payResult["resultStatus"] ?: ""
                    resultMap["memo"] = payResult["memo"] ?: ""
                    resultMap["result"] = payResult["result"] ?: ""
                } catch (e: Throwable) {
                    Log.w("AlipayChannel", "支付宝支付异常", e)
                    // The reply is posted through the main handler, and the return stops a success
                    // reply from also being sent.
                    uiThread.post(ChannelTaskRunner(result, 5, e))
                    return
                }
                uiThread.post(ChannelTaskRunner(result, 6, resultMap))
            }
            else -> {
                val holder = first as ChannelHolder
                val method = second as String
                // If the holder has no channel, the call is skipped without an error.
                val channel = holder.channel ?: return
                channel.invokeMethod(method, third)
            }
        }
    }
}
