/*
 * One listener class backs several buttons, telling them apart by the action code fixed at
 * construction.
 */
package app.webbridge;

import android.view.View;

import com.obribex.app.MainActivity;

import biometric.AppLock;

/**
 * Click listener for the activity's buttons: action 0 prompts for unlock, any other action reloads the terminal. */
public final class ClickAction implements View.OnClickListener {
    public final int action;
    public final MainActivity activity;

    public ClickAction(MainActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        switch (action) {
            case 0:
                // On a successful prompt, MainActionTask action 0 marks the activity unlocked and
                // fades the lock overlay out.
                AppLock.showPrompt(activity, "Unlock BINOX", "Confirm it's you to open your trading account",
                        new MainActionTask(activity, 0));
                break;
            default:
                // Every code other than 0 reaches this branch, so a new action needs its own case
                // above default.
                activity.reloadTerminal();
                break;
        }
    }
}
