/*
 * Adapts a plain Runnable to the platform biometric prompt, so callers pass only the code to run
 * on success; other callback events keep the default behavior.
 */
package app.webbridge;

import android.hardware.biometrics.BiometricPrompt;

/** Runs the given action when biometric authentication succeeds. */
public final class AuthSuccessCallback extends BiometricPrompt.AuthenticationCallback {
    public final Runnable successAction;

    public AuthSuccessCallback(Runnable successAction) {
        this.successAction = successAction;
    }

    @Override
    public final void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
        successAction.run();
    }
}
