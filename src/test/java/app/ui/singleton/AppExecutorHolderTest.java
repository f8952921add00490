/*
 * Checks that getInstance() returns one shared holder and that its executor runs work on a thread
 * other than the caller's.
 */
package app.ui.singleton;

import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppExecutorHolderTest {
    @Test
    public void oneHolderRunsTasksOffTheCallersThread() throws Exception {
        AppExecutorHolder holder = AppExecutorHolder.getInstance();
        assertSame(holder, AppExecutorHolder.getInstance());

        // get() blocks until the submitted Callable has returned the thread it ran on.
        Thread worker = holder.executor.executor.submit(Thread::currentThread).get();
        assertNotSame(Thread.currentThread(), worker);
    }
}
