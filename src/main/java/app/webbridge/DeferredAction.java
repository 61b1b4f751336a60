/*
 * Runs on the main thread after JsBridge posts it, because WebView JavaScript calls arrive on a
 * background thread. The target is cast according to kind: a JsBridge for kind 0 and a
 * MainActivity otherwise, so the constructor's target and kind must match. Turning the lock off
 * stores false under the lock preference and fires a binoxapp:info event, so the page can read its
 * state again. Turning the lock on is handed to LockActionTask once the prompt succeeds.
 */
package app.webbridge;

import android.app.Activity;
import android.view.WindowManager;

import com.obribex.app.MainActivity;

import biometric.AppLock;
import lock.LockActionTask;

/**
 * Main-thread work posted from the JavaScript bridge: kind 0 toggles the app lock, any other kind toggles keep-screen-on. */
public final class DeferredAction implements Runnable {
    public final int kind;
    /**
     * Typed Object because it holds a JsBridge or a MainActivity depending on kind; a mismatch
     * throws ClassCastException in run.
     */
    public final Object target;
    public final boolean enabled;

    public DeferredAction(Object target, boolean enabled, int kind) {
        this.kind = kind;
        this.target = target;
        this.enabled = enabled;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0: {
                JsBridge bridge = (JsBridge) target;
                MainActivity activity = bridge.activity;
                if (!enabled) {
                    Runnable disableLock = () -> {
                        activity.prefs.edit().putBoolean("lock", false).apply();
                        activity.webView.evaluateJavascript(
                                "window.dispatchEvent(new CustomEvent('binoxapp:info'))", null);
                    };
                    // With biometrics available, disabling needs the same confirmation as
                    // enabling; without them the preference is cleared at once.
                    if (AppLock.isAvailable(activity)) {
                        AppLock.showPrompt(activity, "Turn off fingerprint lock",
                                "Confirm to stop locking BINOX with your fingerprint",
                                disableLock);
                    } else {
                        disableLock.run();
                    }
                } else if (AppLock.isAvailable(activity)) {
                    // Enabling without an available authenticator does nothing, so the page gets
                    // no event and the stored flag is unchanged.
                    AppLock.showPrompt(activity, "Turn on fingerprint lock",
                            "Confirm to lock BINOX with your fingerprint",
                            new LockActionTask(bridge, 3));
                }
                break;
            }
            default: {
                Activity activity = (MainActivity) target;
                // The keep-screen-on flag belongs to this window only and is not stored in
                // preferences.
                if (enabled) activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                else activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                break;
            }
        }
    }
}
