// Stand-in for an obfuscated library class (f3.B_2): a callback handed the loaded Typeface.
package f3;

import android.graphics.Typeface;

public class B_2 {
    public void c(Typeface typeface) {
    }
}
