// Stand-in for Flutter's webview_flutter plug-in's JavaScriptChannel: a(channel, message) passes a
// message from the page's JavaScript to Dart, which is not part of this program.
package io.flutter.plugins.webviewflutter;

public class JavaScriptChannel {
    public static void a(JavaScriptChannel channel, String message) {
    }
}
