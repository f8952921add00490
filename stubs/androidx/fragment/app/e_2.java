// Stand-in for an obfuscated androidx.fragment class (e_2): a pending view transition whose effect (c)
// is completed once the container ends the transition.
package androidx.fragment.app;

public class e_2 {
    public SpecialEffect c;
}
