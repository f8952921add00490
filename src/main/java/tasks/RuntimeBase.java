package tasks;

/**
 * Base of the app's runtime holders.
 */
public abstract class RuntimeBase {
}
