/*
 * Checks per-thread instances: the test thread gets the same Random on every call, a second thread
 * gets a different one, and a bounded draw stays in range.
 */
package app.random;

import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Random;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ThreadLocalRandomSourceTest {
    @Test
    public void eachThreadGetsItsOwnRandom() throws Exception {
        ThreadLocalRandomSource source = new ThreadLocalRandomSource();
        Random mine = source.random();
        AtomicReference<Random> other = new AtomicReference<>();
        Thread thread = new Thread(() -> other.set(source.random()));
        thread.start();
        // join() waits for the thread to finish and makes its write to other visible here before
        // the comparison.
        thread.join();

        assertSame(mine, source.random());
        assertNotSame(mine, other.get());
        int value = source.nextInt(10);
        assertTrue(value >= 0 && value < 10);
    }
}
