// Stand-in for the fragment library's special effects controller: c(transition) completes a
// pending transition's effect. Nothing else waits on it in this program.
package androidx.fragment.app;

public class SpecialEffectsController {
    public void c(e_2 transition) {
    }
}
