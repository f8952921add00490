// Stand-in for the window extensions' WindowLayoutComponent: the device's source of window
// layouts, reporting each change to the listeners added for a context.
package androidx.window.extensions.layout;

import android.content.Context;

import java.util.function.Consumer;

public interface WindowLayoutComponent {
    void addWindowLayoutInfoListener(Context context, Consumer<WindowLayoutInfo> listener);

    void removeWindowLayoutInfoListener(Consumer<WindowLayoutInfo> listener);
}
