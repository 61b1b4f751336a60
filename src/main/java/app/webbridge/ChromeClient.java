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
        MainActivity a = activity;
        a.progressBar.setProgress(newProgress);
        // The hide can be scheduled on every 100% report until pageLoaded is set.
        // AppWebViewClient.onPageFinished sets it.
        if (newProgress >= 100 && !a.pageLoaded) {
            a.mainHandler.postDelayed(new MainActionTask(a, 4), 400);
        }
    }

    @Override
    public boolean onShowFileChooser(WebView web, ValueCallback<Uri[]> callback, FileChooserParams params) {
        MainActivity a = activity;
        // An unanswered earlier callback is completed with null before being replaced, because
        // WebView opens no new chooser until it gets a value.
        if (a.fileCallback != null) a.fileCallback.onReceiveValue(null);
        a.fileCallback = callback;
        if (a.checkSelfPermission(android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            // CAMERA_PERMISSION_REQUEST links the permission result to the saved params.
            a.requestPermissions(new String[]{android.Manifest.permission.CAMERA},
                    MainActivity.CAMERA_PERMISSION_REQUEST);
            a.pendingFileParams = params;
        } else {
            a.openFileChooser(params);
        }
        // Returning true means the callback must always be answered later.
        return true;
    }
}
