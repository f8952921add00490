/*
 * A one-method interface, so a consumer can be a lambda or a method reference such as list::add.
 */
package layoutinfo;

/**
 * Receives the window layout info of the context it subscribed with.
 */
public interface LayoutInfoConsumer {
    void accept(WindowLayoutInfoValue value);
}
