/*
 * Keeps a view's content clear of the status and navigation bars, display cutouts and, on Android
 * 11 and later, the on-screen keyboard. It does this by setting the view's padding to the insets
 * and passing the insets on unchanged.
 */
package app.webbridge;

import android.graphics.Insets;
import android.os.Build;
import android.view.View;
import android.view.WindowInsets;

/** Pads the view by the system bar, cutout and keyboard insets. */
public final class WindowInsetsListener implements View.OnApplyWindowInsetsListener {

    @SuppressWarnings({"WrongConstant", "deprecation"})
    @Override
    public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
        int bottom, left, top, right;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            Insets systemBars = insets.getInsets(
                    WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
            Insets ime = insets.getInsets(
                    WindowInsets.Type.ime());
            left = systemBars.left;
            top = systemBars.top;
            right = systemBars.right;
            // Pad by whichever is taller: the system bars or the keyboard.
            bottom = Math.max(systemBars.bottom, ime.bottom);
        } else {
            left = insets.getSystemWindowInsetLeft();
            top = insets.getSystemWindowInsetTop();
            right = insets.getSystemWindowInsetRight();
            bottom = insets.getSystemWindowInsetBottom();
        }
        // For example, a 48 px navigation bar and an 800 px keyboard give 800 px of bottom
        // padding; when the keyboard closes its inset drops to 0 and the padding returns to 48.
        v.setPadding(left, top, right, bottom);
        // Returning the insets unconsumed lets child views still receive them.
        return insets;
    }
}
