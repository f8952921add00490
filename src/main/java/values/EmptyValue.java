/*
 * A singleton list of size 0. AbstractList builds iteration and equality from size() and get(), so
 * it equals any other empty list.
 */
package values;

import java.util.AbstractList;
import java.util.RandomAccess;

/**
 * The shared empty list, e.g. the display features of a window without any.
 */
public final class EmptyValue extends AbstractList<Object> implements RandomAccess {
    public static final EmptyValue INSTANCE = new EmptyValue();

    private EmptyValue() {
    }

    @Override
    public Object get(int index) {
        // Every index is out of range because the size is always 0.
        throw new IndexOutOfBoundsException("Empty list doesn't contain element at index " + index + ".");
    }

    @Override
    public int size() {
        return 0;
    }
}
