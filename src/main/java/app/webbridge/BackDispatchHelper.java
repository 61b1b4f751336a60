/*
 * Registers a back callback on the given dispatcher at default priority, so a BackInvokedHandler
 * receives back events.
 */
package app.webbridge;

import android.window.OnBackInvokedDispatcher;

public abstract class BackDispatchHelper {

    public static void registerBackCallback(OnBackInvokedDispatcher dispatcher, BackInvokedHandler callback) {
        dispatcher.registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, callback);
    }
}
