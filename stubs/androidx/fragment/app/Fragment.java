// Stand-in for androidx.fragment's Fragment: only the enter transition callback getter is called.
package androidx.fragment.app;

import android.app.SharedElementCallback;

public class Fragment {
    /** No callback is ever set here, so there is none to return. */
    public SharedElementCallback getEnterTransitionCallback() {
        // This always returns null, while androidx's Fragment returns any callback given to
        // setEnterSharedElementCallback.
        return null;
    }
}
