/*
 * Wraps Toast.makeText behind a signature that also takes a style and an integer duration.
 */
package app.video.util.toast;

import android.content.Context;
import android.widget.Toast;

/**
 * Plain toasts. The style is accepted for the callers' sake and not drawn; a duration above 0
 * means LENGTH_LONG, else LENGTH_SHORT.
 */
public final class ToastHelper {

    public static final int STYLE_DEFAULT = 0;
    public static final int ICON_ERROR = 1;

    private ToastHelper() {
    }

    public static Toast makeText(Context context, String text, int style, int duration) {
        // The Toast is returned without being shown, so callers must call show(). STYLE_DEFAULT
        // and ICON_ERROR change nothing here.
        return Toast.makeText(context, text, duration > 0 ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
    }
}
