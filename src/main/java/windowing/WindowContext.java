package windowing;

/**
 * What a subscriber hands along with its context when it asks for window layout info; the
 * providers take it but read nothing from it.
 */
public interface WindowContext {
}
