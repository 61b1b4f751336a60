/*
 * Decides what the WebView does as pages load. App URLs and about, data and blob URLs stay inside
 * it, and any other link goes to the activity's external opener. A failed main-frame load swaps in
 * a blank page and the offline view. It shares the activity's pageLoaded flag with the progress
 * handler, so the connecting overlay is scheduled to hide after the first finished load.
 */
package app.webbridge;

import android.net.Uri;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.obribex.app.MainActivity;

/** Keeps app pages in the WebView, opens other links externally and shows the offline view on errors. */
public final class AppWebViewClient extends WebViewClient {
    public final MainActivity activity;

    public AppWebViewClient(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        // pageLoaded makes this run once, and never while the offline view is showing.
        if (!activity.pageLoaded && activity.offlineView.getVisibility() != View.VISIBLE) {
            activity.pageLoaded = true;
            // Action 4 falls to MainActionTask's default branch, which calls hideConnectingOverlay
            // after 250 ms.
            activity.mainHandler.postDelayed(new MainActionTask(activity, 4), 250);
        }
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        if (request.isForMainFrame()) {
            // Loading about:blank replaces the WebView's own error page under the offline view.
            // Only main-frame errors reach here, so a failed image or script leaves the page
            // alone.
            view.loadUrl("about:blank");
            activity.offlineView.setVisibility(View.VISIBLE);
            activity.hideConnectingOverlay();
        }
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        Uri uri = request.getUrl();
        if (MainActivity.isAppUrl(uri)) return false;
        if ("about".equals(uri.getScheme()) || "data".equals(uri.getScheme())
                || "blob".equals(uri.getScheme())) return false;
        activity.openExternalLink(uri);
        // Returning true cancels the WebView's own navigation once the link has been handed off.
        return true;
    }
}
