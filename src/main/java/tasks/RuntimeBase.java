package tasks;

/**
 * Base of the app's runtime holders; kind tells which one a subclass is.
 */
public abstract class RuntimeBase {
    public final int kind;

    public RuntimeBase(int kind) {
        this.kind = kind;
    }
}
