// Stand-in for an obfuscated library class (b.k_2): holds one pending task, b.
package b;

public class k_2 {
    public Runnable b;
}
