/*
 * Relays the SDK init outcome to the main thread: success posts a ChannelTaskRunner and failure
 * posts a DispatchTask with the error, both carrying the shared startSettled flag and the Flutter
 * result.
 */
package obsavo

import com.zenreria.AdError
import com.zenreria.ZenreRia
import app.task.DispatchTask
import io.flutter.plugin.common.MethodChannel
import app.channel.ChannelTaskRunner
import kotlin.jvm.internal.Ref
import obsavo.ZenreriaAds.*

class AdInitCallback(val startSettled: Ref.BooleanRef, val result: MethodChannel.Result) : ZenreRia.InitListener {
    override fun onSuccess() {
        mainHandler.post(ChannelTaskRunner(startSettled, 4, result))
    }

    override fun onFail(error: AdError) {
        mainHandler.post(DispatchTask(startSettled, error, result, 5))
    }
}
