// Stand-in for an obfuscated androidx.fragment class (C0_2): holds the fragment (c) of a transition.
package androidx.fragment.app;

public class C0_2 {
    public Fragment c;
}
