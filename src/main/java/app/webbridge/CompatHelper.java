/*
 * Wraps two newer platform calls: a one-shot vibration at default amplitude, and an important
 * renderer priority that is waived while the WebView is not visible.
 */
package app.webbridge;

import android.os.VibrationEffect;
import android.webkit.WebView;

public abstract class CompatHelper {

    /**
     * JsBridge.haptic uses this before Q, with durations of 12 or 28 ms.
     */
    public static VibrationEffect oneShotVibration(long millis) {
        return VibrationEffect.createOneShot(millis, VibrationEffect.DEFAULT_AMPLITUDE);
    }

    public static void applyRendererPriority(WebView webView) {
        webView.setRendererPriorityPolicy(WebView.RENDERER_PRIORITY_IMPORTANT, true);
    }
}
