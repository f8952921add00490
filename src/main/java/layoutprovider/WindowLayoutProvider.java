/*
 * The contract between subscribers and a layout source: addListener subscribes a consumer for a
 * context, and removeListener takes it off again by the consumer alone.
 */
package layoutprovider;

import android.content.Context;

import layoutinfo.LayoutInfoConsumer;

import windowing.WindowContext;

/**
 * Hands window layout info to consumers subscribed per context until they are removed.
 */
public interface WindowLayoutProvider {
    void addListener(Context context, WindowContext windowContext, LayoutInfoConsumer consumer);

    void removeListener(LayoutInfoConsumer consumer);
}
