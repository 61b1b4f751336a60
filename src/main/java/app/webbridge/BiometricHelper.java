/*
 * Uses one authenticator set, weak biometrics or the device credential, both for checking
 * availability and for configuring a prompt, so the check and the prompt agree.
 */
package app.webbridge;

import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;

public abstract class BiometricHelper {

    /**
     * Returns the BiometricManager status code; BIOMETRIC_SUCCESS means a prompt built with
     * allowBiometricOrCredential can run.
     */
    public static int canAuthenticateBiometricOrCredential(BiometricManager manager) {
        return manager.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_WEAK
                | BiometricManager.Authenticators.DEVICE_CREDENTIAL);
    }

    public static void allowBiometricOrCredential(BiometricPrompt.Builder builder) {
        builder.setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_WEAK
                | BiometricManager.Authenticators.DEVICE_CREDENTIAL);
    }
}
