/*
 * Exposes methods to the page's JavaScript through the WebView. info and haptic answer directly on
 * the calling thread. share, openExternal, setAppLock and keepScreenOn post tasks to the
 * activity's main handler, because they touch windows or start activities. The lock state that
 * info reports comes from the same lock preference that DeferredAction writes, so the page sees a
 * change by calling info again.
 */
package app.webbridge;

import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.os.VibratorManager;
import android.webkit.JavascriptInterface;

import com.obribex.app.MainActivity;

import biometric.AppLock;

public final class JsBridge {
    public final MainActivity activity;

    public JsBridge(MainActivity activity) {
        this.activity = activity;
    }

    // Reports app version, biometric availability and lock state as JSON.
    @JavascriptInterface
    public String info() {
        String version;
        try {
            PackageInfo pkg = activity.getPackageManager()
                    .getPackageInfo(activity.getPackageName(), MainActivity.NO_FLAGS);
            version = pkg.versionName;
        } catch (Exception ignored) {
            version = "2";
        }
        // The JSON is built by concatenation; for example, version 1.4 on SDK 34 with biometrics
        // and no lock gives
        // {"version":"1.4","biometric":true,"appLock":false,"platform":"android","sdk":34}.
        return "{\"version\":\"" + version + "\",\"biometric\":" + AppLock.isAvailable(activity)
                + ",\"appLock\":" + activity.prefs.getBoolean("lock", false)
                + ",\"platform\":\"android\",\"sdk\":" + Build.VERSION.SDK_INT + "}";
    }

    @JavascriptInterface
    public void share(String title, String text) {
        activity.mainHandler.post(new ShareTextTask(this, title, text));
    }

    @SuppressWarnings("deprecation")
    @JavascriptInterface
    public void haptic(String kind) {
        Vibrator vibrator;
        // From Android 12 the vibrator comes from VibratorManager; earlier releases fetch Vibrator
        // directly, which is deprecated on newer releases.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            VibratorManager manager = activity.getSystemService(VibratorManager.class);
            vibrator = manager == null ? null : manager.getDefaultVibrator();
        } else {
            vibrator = activity.getSystemService(Vibrator.class);
        }
        if (vibrator == null || !vibrator.hasVibrator()) return;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // A null kind becomes an empty string because switching on a null String throws
            // NullPointerException; the empty string then falls to the default single click.
            String k = kind == null ? "" : kind;
            int effect;
            switch (k) {
                case "success":
                    effect = VibrationEffect.EFFECT_HEAVY_CLICK;
                    break;
                case "warning":
                case "error":
                    effect = VibrationEffect.EFFECT_DOUBLE_CLICK;
                    break;
                default:
                    effect = VibrationEffect.EFFECT_CLICK;
                    break;
            }
            vibrator.vibrate(VibrationEffect.createPredefined(effect));
        } else {
            // Before Q a plain one-shot buzz is used: 12 ms for "tap" and 28 ms for every other
            // kind, null included.
            vibrator.vibrate(CompatHelper.oneShotVibration("tap".equals(kind) ? 12L : 28L));
        }
    }

    @JavascriptInterface
    public void openExternal(String url) {
        // A null URL is dropped here because Uri.parse would throw on it inside the posted task.
        if (url == null) return;
        activity.mainHandler.post(new OpenExternalTask(this, url));
    }

    @JavascriptInterface
    public void setAppLock(boolean enabled) {
        // Passes this bridge as the target because kind 0 reads the activity from it and builds a
        // LockActionTask with it.
        activity.mainHandler.post(new DeferredAction(this, enabled, 0));
    }

    @JavascriptInterface
    public void keepScreenOn(boolean on) {
        // Kind 1 expects the activity itself as the target.
        activity.mainHandler.post(new DeferredAction(activity, on, 1));
    }
}
