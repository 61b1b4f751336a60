package app.webbridge;

import android.content.pm.PackageManager;
import android.net.Uri;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.obribex.app.MainActivity;

/** Handles page permission requests, load progress and file choosing. */
public final class ChromeClient extends WebChromeClient {
    public final MainActivity activity;

    public ChromeClient(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onPermissionRequest(PermissionRequest request) {
        // Grant only to the app's own origin.
        if (request.getOrigin() != null && MainActivity.isAppUrl(request.getOrigin())) request.grant(request.getResources());
        else request.deny();
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        activity.progressBar.setProgress(newProgress);
        // The hide can be scheduled on every 100% report until pageLoaded is set.
        // AppWebViewClient.onPageFinished sets it.
        if (newProgress >= 100 && !activity.pageLoaded) {
            activity.mainHandler.postDelayed(new MainActionTask(activity, 4), 400);
        }
    }

    @Override
    public boolean onShowFileChooser(WebView web, ValueCallback<Uri[]> callback, FileChooserParams params) {
        // An unanswered earlier callback is completed with null before being replaced, because
        // WebView opens no new chooser until it gets a value.
        if (activity.fileCallback != null) activity.fileCallback.onReceiveValue(null);
        activity.fileCallback = callback;
        if (activity.checkSelfPermission(android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            // CAMERA_PERMISSION_REQUEST links the permission result to the saved params.
            activity.requestPermissions(new String[]{android.Manifest.permission.CAMERA},
                    MainActivity.CAMERA_PERMISSION_REQUEST);
            activity.pendingFileParams = params;
        } else {
            activity.openFileChooser(params);
        }
        // Returning true means the callback must always be answered later.
        return true;
    }
}
