/*
 * A single no-argument callback, so a lambda or a small class can implement it.
 */
package callbacks;

/** What a full-screen ad load falls back to when it fails or times out. */
public interface LoadFallback {
    void invoke();
}
