// Stand-in for Flutter's PlatformViewsController: keeps the registered platform view factories by
// view type.
package io.flutter.plugin.platform;

import java.util.HashMap;
import java.util.Map;

public class PlatformViewsController {
    public final Map<String, PlatformViewFactory> factories = new HashMap<>();

    public void registerViewFactory(String viewTypeId, PlatformViewFactory factory) {
        factories.put(viewTypeId, factory);
    }

    /** The engine's posted view work; this stand-in draws no views of its own, so there is none. */
    public static void b(PlatformViewsController controller) {
    }
}
