/*
 * Static holder for a single-thread background executor, a main-thread Handler and a volatile
 * initialization flag.
 */
package obsavo;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class AdExecutors {

    public static volatile boolean initialized = false;
    /**
     * Runs submitted tasks one at a time, in order.
     */
    public static final ExecutorService executor = Executors.newSingleThreadExecutor();
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());

}
