package app.webbridge;

import android.view.View;

import com.obribex.app.MainActivity;

/**
 * Runnable actions on the activity: 0 unlocks and fades out the lock overlay, 1 hides the connecting overlay,
 * 2 hides the lock overlay, 3 reloads the terminal, any other value starts hiding the connecting overlay. */
public final class MainActionTask implements Runnable {
    public final int action;
    public final MainActivity activity;

    public MainActionTask(MainActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public void run() {
        switch (action) {
            case 0:
                // This is set before the fade, so it holds even when there is no overlay.
                activity.unlocked = true;
                View overlay = activity.lockOverlay;
                if (overlay != null) {
                    // A view at alpha 0 still takes touches, so task 2 sets it GONE after the 200
                    // ms fade.
                    overlay.animate().alpha(0f).setDuration(200)
                            .withEndAction(new MainActionTask(activity, 2))
                            .start();
                }
                break;
            case 1:
                // Cases 1 and 2 dereference their overlays without a null check.
                activity.connectingOverlay.setVisibility(View.GONE);
                break;
            case 2:
                activity.lockOverlay.setVisibility(View.GONE);
                break;
            case 3:
                activity.reloadTerminal();
                break;
            default:
                // Task 4, posted by ChromeClient and AppWebViewClient, lands here.
                activity.hideConnectingOverlay();
                break;
        }
    }
}
