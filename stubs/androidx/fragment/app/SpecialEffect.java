// Stand-in for the fragment library's special effect behind e_2.c: a holds its controller.
package androidx.fragment.app;

public class SpecialEffect {
    public SpecialEffectsController a;
}
