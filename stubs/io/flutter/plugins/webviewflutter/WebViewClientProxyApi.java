// Stand-in for Flutter's webview_flutter plug-in's WebViewClientProxyApi: its WebViewClientImpl's
// statics report a page request (e) and a client certificate request (s) to Dart, which is not
// part of this program.
package io.flutter.plugins.webviewflutter;

import android.webkit.ClientCertRequest;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

public class WebViewClientProxyApi {
    public static class WebViewClientImpl {
        public static void e(WebViewClientImpl client, WebView view, WebResourceRequest request) {
        }

        /** With no Dart side to pick a certificate, the request is cancelled. */
        public static void s(WebViewClientImpl client, WebView view, ClientCertRequest request) {
            request.cancel();
        }
    }
}
