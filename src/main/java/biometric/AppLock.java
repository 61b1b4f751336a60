/*
 * Reports whether the device can confirm the person with a weak biometric or a screen-lock
 * credential, and shows the system prompt that does so. The given task runs only after a
 * successful confirmation. Below API 30 the device is reported unavailable, but showPrompt makes
 * no version check of its own.
 */
package biometric;

import android.app.Activity;
import android.content.Context;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.os.Build;
import android.os.CancellationSignal;

import app.webbridge.AuthSuccessCallback;
import app.webbridge.BiometricHelper;

/** Confirms the person with a weak biometric or the device PIN, pattern or password. */
public abstract class AppLock {

    public static boolean isAvailable(Context context) {
        // BiometricHelper needs API 30 or later.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return false;
        BiometricManager manager = context.getSystemService(BiometricManager.class);
        // A missing BiometricManager counts as unavailable rather than throwing. Any status other
        // than success, such as no enrolled biometric, also counts as unavailable.
        return manager != null && BiometricHelper.canAuthenticateBiometricOrCredential(manager)
                == BiometricManager.BIOMETRIC_SUCCESS;
    }

    /** onSuccess runs on the main thread once the person is confirmed, and not otherwise. */
    public static void showPrompt(Activity activity, String title, String subtitle, Runnable onSuccess) {
        BiometricPrompt.Builder builder = new BiometricPrompt.Builder(activity)
                .setTitle(title)
                .setSubtitle(subtitle);
        BiometricHelper.allowBiometricOrCredential(builder);
        // Results are delivered on the activity's main executor through AuthSuccessCallback, which
        // is why onSuccess runs on the main thread.
        builder.build().authenticate(new CancellationSignal(), activity.getMainExecutor(),
                new AuthSuccessCallback(onSuccess));
    }
}
