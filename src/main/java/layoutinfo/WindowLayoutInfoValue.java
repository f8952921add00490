/*
 * A holder whose only field is final; the List is stored by reference exactly as given.
 */
package layoutinfo;

import java.util.List;

/**
 * The layout of one window: its display features (folds, hinges); empty on a plain screen.
 */
public final class WindowLayoutInfoValue {
    public final List displayFeatures;

    public WindowLayoutInfoValue(List displayFeatures) {
        this.displayFeatures = displayFeatures;
    }
}
