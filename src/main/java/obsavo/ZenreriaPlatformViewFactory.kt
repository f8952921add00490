/*
 * Supplies a new ObsaVoView for each platform view Flutter requests, built from the messenger and
 * activity given to this factory; the view id and creation args are not used.
 */
package obsavo

import android.content.Context
import com.xyjy.ynstil.MainActivity
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.StandardMessageCodec
import io.flutter.plugin.platform.PlatformView
import io.flutter.plugin.platform.PlatformViewFactory

/** 创建 ObsaVoView 的 PlatformViewFactory，父 Activity 走参数注入 */
class ZenreriaPlatformViewFactory(
    val messenger: BinaryMessenger,
    val activity: MainActivity
) : PlatformViewFactory(StandardMessageCodec.INSTANCE) {

    override fun create(context: Context, viewId: Int, args: Any?): PlatformView {
        return ObsaVoView(context, messenger, activity)
    }
}
