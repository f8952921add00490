/*
 * Builds WindowLayoutManager on a WindowLayoutAdapterRef whose component only records the
 * listeners it is given. The tests can therefore count registrations and removals, and push
 * layouts by calling a recorded listener themselves. One test follows the subscriptions of an
 * activity and of a non-activity context; the other checks removeListener against the static
 * instanceLock.
 */
package app.window.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;

import androidx.window.extensions.layout.WindowLayoutComponent;
import androidx.window.extensions.layout.WindowLayoutInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

import layoutinfo.LayoutInfoConsumer;
import layoutinfo.WindowLayoutInfoValue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WindowLayoutManagerTest {
    /**
     * JUnit creates a new test object for each method, so added and removed start empty in every
     * test.
     */
    final List<Consumer<WindowLayoutInfo>> added = new ArrayList<>();
    final List<Consumer<WindowLayoutInfo>> removed = new ArrayList<>();

    WindowLayoutManager newManager() {
        return new WindowLayoutManager(new WindowLayoutAdapterRef(new WindowLayoutComponent() {
            @Override
            public void addWindowLayoutInfoListener(Context context, Consumer<WindowLayoutInfo> listener) {
                added.add(listener);
            }

            @Override
            public void removeWindowLayoutInfoListener(Consumer<WindowLayoutInfo> listener) {
                removed.add(listener);
            }
        }));
    }

    @Test
    public void subscriptionsOfOneActivityShareOneRegistration() {
        WindowLayoutManager manager = newManager();
        // setup() takes the activity to the resumed state, so its window exists when the
        // subscription is made.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<WindowLayoutInfoValue> first = new ArrayList<>();
        List<WindowLayoutInfoValue> second = new ArrayList<>();
        LayoutInfoConsumer firstConsumer = first::add;
        LayoutInfoConsumer secondConsumer = second::add;

        manager.addListener(activity, null, firstConsumer);
        assertEquals(1, added.size());
        // Calling the recorded listener runs WindowLayoutAdapterRef's lambda, which wraps the
        // features and passes them through the callback to the first consumer.
        added.get(0).accept(new WindowLayoutInfo(Collections.singletonList("fold")));
        assertEquals(1, first.size());

        manager.addListener(activity, null, secondConsumer);
        // A second subscription of the same activity adds no registration and receives the stored
        // value at once, as the very same object.
        assertEquals(1, added.size());
        assertSame(first.get(0), second.get(0));

        manager.removeListener(firstConsumer);
        // The registration is dropped only when the activity's last subscription is removed.
        assertTrue(removed.isEmpty());
        manager.removeListener(secondConsumer);
        assertSame(added.get(0), removed.get(0));

        List<WindowLayoutInfoValue> plain = new ArrayList<>();
        manager.addListener(RuntimeEnvironment.getApplication(), null, plain::add);
        // A context that isn't an Activity receives an empty feature list right away.
        assertTrue(plain.get(0).displayFeatures.isEmpty());
    }

    @Test
    public void removeListenerWaitsForTheLockThatAddListenerHolds() throws InterruptedException {
        WindowLayoutManager manager = newManager();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LayoutInfoConsumer consumer = info -> { };
        manager.addListener(activity, null, consumer);
        Thread remover = new Thread(() -> manager.removeListener(consumer));
        // The test thread takes the lock first, so the remover blocks inside removeListener.
        WindowLayoutManager.instanceLock.lock();
        try {
            remover.start();
            // join(500) returns after at most 500 ms while the remover is still waiting, so
            // nothing has reached the component yet.
            remover.join(500);
            assertTrue(removed.isEmpty());
        } finally {
            WindowLayoutManager.instanceLock.unlock();
        }
        // Once the lock is released, the remover finishes and unregisters the listener that
        // addListener registered.
        remover.join();
        assertSame(added.get(0), removed.get(0));
    }
}
