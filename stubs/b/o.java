// Stand-in for an obfuscated library class (b.o) whose static a(o) runs its deferred work; that
// work is not part of this program.
package b;

public class o {
    public static void a(o target) {
    }
}
