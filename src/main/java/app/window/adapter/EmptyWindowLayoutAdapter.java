/*
 * Provider that answers every subscriber at once with an empty layout value and keeps no state.
 */
package app.window.adapter;

import android.content.Context;

import layoutinfo.LayoutInfoConsumer;
import layoutinfo.WindowLayoutInfoValue;

import layoutprovider.WindowLayoutProvider;

import values.EmptyValue;

import windowing.WindowContext;

/**
 * 空实现：注册时直接回传空的布局信息，注销时什么也不做。
 */
public final class EmptyWindowLayoutAdapter implements WindowLayoutProvider {
    @Override
    public void addListener(Context context, WindowContext windowContext, LayoutInfoConsumer consumer) {
        // A new value is built for each call and delivered on the caller's thread before
        // addListener returns.
        consumer.accept(new WindowLayoutInfoValue(EmptyValue.INSTANCE));
    }

    @Override
    public void removeListener(LayoutInfoConsumer consumer) {
    }
}
