/*
 * Routes each back event from the dispatcher to the activity's handleBack, so the activity keeps
 * all back logic in one place.
 */
package app.webbridge;

import android.window.OnBackInvokedCallback;

import com.obribex.app.MainActivity;

/** Forwards predictive-back events to the activity's back handling. */
public final class BackInvokedHandler implements OnBackInvokedCallback {
    public final MainActivity activity;

    public BackInvokedHandler(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onBackInvoked() {
        activity.handleBack();
    }
}
