// Stand-in for an obfuscated androidx.fragment class (n): a pending transition; o tells if it is a pop.
package androidx.fragment.app;

public class n {
    public boolean o;
}
