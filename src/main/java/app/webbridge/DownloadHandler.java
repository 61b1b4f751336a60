/*
 * Receives a download from the WebView and builds a DownloadManager request for it. The request
 * carries the page's cookies and user agent, so the server sees the same session. The file is
 * named from the URL, content disposition and MIME type, saved under the public Downloads folder
 * with a completion notification, and its name is shown in a toast. Any exception while building
 * or enqueuing sends the URL to the activity's external opener instead.
 */
package app.webbridge;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.URLUtil;
import android.widget.Toast;

import com.obribex.app.MainActivity;

/**
 * Hands WebView downloads to the system DownloadManager, falling back to an external app. */
public final class DownloadHandler implements DownloadListener {
    public final MainActivity activity;

    public DownloadHandler(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onDownloadStart(String url, String userAgent, String contentDisposition,
                                String mimeType, long contentLength) {
        try {
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
            // guessFileName prefers the Content-Disposition file name and otherwise uses the URL's
            // last path segment; for example, a URL ending in report.pdf gives report.pdf.
            String name = URLUtil.guessFileName(url, contentDisposition, mimeType);
            request.setMimeType(mimeType);
            // Pass the WebView's cookies for this URL along with the request.
            request.addRequestHeader("Cookie", CookieManager.getInstance().getCookie(url));
            request.addRequestHeader("User-Agent", userAgent);
            request.setTitle(name);
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, name);
            ((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE)).enqueue(request);
            Toast.makeText(activity, "Downloading " + name, Toast.LENGTH_SHORT).show();
        } catch (Exception ignored) {
            // This covers URLs that DownloadManager.Request rejects, such as non-HTTP schemes, as
            // well as enqueue failures.
            activity.openExternalLink(Uri.parse(url));
        }
    }
}
