// Stand-in for an obfuscated library class (b.n): the activity that observes a back dispatcher.
package b;

public class n {
    /** Registers the activity as the observer of the dispatcher's back invoker. */
    public static void access$addObserverForBackInvoker(n activity, A_2 dispatcher) {
    }
}
