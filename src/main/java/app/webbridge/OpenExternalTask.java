/*
 * Opens a URL supplied by the page through the activity's external-link handler on the main
 * thread; JsBridge.openExternal has already dropped null URLs.
 */
package app.webbridge;

import android.net.Uri;

public final class OpenExternalTask implements Runnable {
    public final JsBridge bridge;
    public final String url;

    public OpenExternalTask(JsBridge bridge, String url) {
        this.bridge = bridge;
        this.url = url;
    }

    @Override
    public void run() {
        bridge.activity.openExternalLink(Uri.parse(url));
    }
}
