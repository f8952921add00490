// Stand-in for androidx.lifecycle's lifecycle registry as the obfuscated w_2 holds it: e(event)
// hands it a lifecycle event. No observers are part of this program.
package androidx.lifecycle;

public class LifecycleRegistry {
    public void e(Lifecycle.Event event) {
    }
}
