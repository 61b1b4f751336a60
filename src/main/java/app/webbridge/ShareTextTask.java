package app.webbridge;

import android.content.Intent;

/** Shows the system share chooser for text passed from the page. */
public final class ShareTextTask implements Runnable {
    public final JsBridge bridge;
    public final String subject;
    public final String text;

    public ShareTextTask(JsBridge bridge, String subject, String text) {
        this.bridge = bridge;
        this.subject = subject;
        this.text = text;
    }

    @Override
    public void run() {
        // Subject and text are joined into one EXTRA_TEXT with a space, and a null part becomes
        // empty; for example, subject Hi and text there give "Hi there", while a null subject
        // gives just "there".
        Intent intent = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, (subject == null ? "" : subject + " ")
                        + (text == null ? "" : text));
        // The chooser lets the user pick the target app each time.
        bridge.activity.startActivity(Intent.createChooser(intent, "Share"));
    }
}
