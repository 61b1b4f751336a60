/*
 * After a successful confirmation, marks the running activity as unlocked, saves the lock setting
 * as on, and fires a window event so the page rereads the app's info. Everything is reached
 * through the bridge's activity, and the WebView call means the task has to run on the main
 * thread.
 */
package lock;

import com.obribex.app.MainActivity;

import app.webbridge.JsBridge;

/** Runs once the prompt has confirmed turning the app lock on. */
public final class LockActionTask implements Runnable {
    public final int action;
    public final JsBridge bridge;

    public LockActionTask(JsBridge bridge, int action) {
        this.action = action;
        this.bridge = bridge;
    }

    @Override
    public void run() {
        MainActivity activity = bridge.activity;
        // The person has just confirmed, so the running session counts as unlocked and onStart
        // locks again only after the app has been away for more than a minute.
        activity.unlocked = true;
        activity.prefs.edit().putBoolean("lock", true).apply();
        activity.webView.evaluateJavascript(
                "window.dispatchEvent(new CustomEvent('binoxapp:info'))", null);
    }
}
