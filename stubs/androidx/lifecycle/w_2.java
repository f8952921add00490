// Stand-in for an obfuscated androidx.lifecycle class (w_2): the process-wide lifecycle owner's
// counters (a: started, b: resumed), sent flags (c: pause, d: stop) and registry (f).
package androidx.lifecycle;

public class w_2 {
    public int a;
    public int b;
    public boolean c;
    public boolean d;
    public final LifecycleRegistry f = new LifecycleRegistry();
}
