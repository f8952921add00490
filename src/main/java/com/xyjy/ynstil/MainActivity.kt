/*
 * Wiring only: when the engine is configured, it binds two method channels to
 * ZenreriaChannelHandler instances told apart by 0 and 1, and registers a banner view factory.
 */
package com.xyjy.ynstil

import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel
import obsavo.ZenreriaChannelHandler
import obsavo.ZenreriaPlatformViewFactory

/** The launcher activity: registers the ad and Alipay channels and the banner platform view. */
class MainActivity : FlutterActivity() {
    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        // The base implementation registers the generated plugins, so it runs before the app's own
        // channels are added.
        super.configureFlutterEngine(flutterEngine)
        val messenger = flutterEngine.dartExecutor
        // A channel name must match the one used on the Dart side exactly, or calls on it find no
        // handler.
        MethodChannel(messenger, "com.xyjy.ynstil/zenreria").setMethodCallHandler(ZenreriaChannelHandler(this, 0))
        MethodChannel(messenger, "com.xyjy.ynstil/alipay").setMethodCallHandler(ZenreriaChannelHandler(this, 1))
        flutterEngine.platformViewsController.registerViewFactory(
            "com.xyjy.ynstil/banner", ZenreriaPlatformViewFactory(messenger, this)
        )
    }
}
