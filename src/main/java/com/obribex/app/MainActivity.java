/*
 * Builds the whole screen in code: a full-size WebView under a connecting overlay, a hidden
 * offline overlay and, when the lock preference is on, a lock overlay built on first use, all
 * stacked in one FrameLayout so later children cover earlier ones. onCreate configures the WebView
 * and hands this activity to each helper object. It then loads saved state, an accepted deep link
 * or APP_PAGE, and registers a default-network callback that onDestroy unregisters. onStart and
 * onStop share lastStopMillis and unlocked to decide when to prompt again. File picks pass through
 * openFileChooser, onRequestPermissionsResult and onActivityResult, which share fileCallback,
 * pendingFileParams and cameraImageUri.
 */
package com.obribex.app;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import biometric.AppLock;

import app.webbridge.CompatHelper;
import app.webbridge.JsBridge;
import app.webbridge.BackDispatchHelper;
import app.webbridge.ClickAction;
import app.webbridge.DownloadHandler;
import app.webbridge.WindowInsetsListener;
import app.webbridge.MainActionTask;
import app.webbridge.BackInvokedHandler;
import app.webbridge.NetworkReadyCallback;
import app.webbridge.ChromeClient;
import app.webbridge.AppWebViewClient;

import java.io.File;

/**
 * Web shell activity hosting the trading terminal in a WebView, with
 * connecting, offline and lock overlays.
 */
public class MainActivity extends Activity {

    /**
     * Created in onCreate and destroyed in onDestroy; its back/forward state goes into the
     * instance-state Bundle and is read back from it.
     */
    public WebView webView;

    /**
     * Stacking parent: the WebView is added first and each overlay after it, so the lock overlay,
     * added last and only on demand, draws above all the others.
     */
    public FrameLayout rootLayout;

    /**
     * Starts GONE; handleBack and reloadTerminal hide it again, and reloadTerminal does nothing
     * unless it is visible.
     */
    public LinearLayout offlineView;

    /**
     * Covers the WebView from startup; hideConnectingOverlay fades it only while it is still
     * VISIBLE.
     */
    public LinearLayout connectingOverlay;

    /**
     * Null until onStart first needs it; buildLockOverlay creates it once and later re-locks only
     * make it visible again.
     */
    public LinearLayout lockOverlay;

    /**
     * Range 0 to 100; this class never sets a progress value on it.
     */
    public ProgressBar progressBar;

    /**
     * Pending answer for the page's file input; onActivityResult delivers it at most once and then
     * nulls it, so a second result with the same request code is ignored.
     */
    public ValueCallback<Uri[]> fileCallback;

    /**
     * Content URI of the temp photo offered in openFileChooser; reset to null on each chooser open
     * and used only when the result carries neither clip data nor a data URI.
     */
    public Uri cameraImageUri;

    /**
     * Kept so onDestroy can unregister the same instance; stays null when no ConnectivityManager
     * is returned.
     */
    public NetworkReadyCallback networkCallback;

    /**
     * Time of the last back press that showed the exit toast; it starts at 0, so the first press
     * at the root page never exits.
     */
    public long lastBackPressMillis;

    /**
     * Opened in onCreate before any lifecycle callback reads it; onStart looks up the boolean
     * "lock" key, defaulting to false.
     */
    public SharedPreferences prefs;

    /**
     * Posts work to the UI thread through the main looper.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * File-chooser params held while the camera permission request is pending;
     * onRequestPermissionsResult reopens the chooser with them whatever the grant result, then
     * clears them.
     */
    public WebChromeClient.FileChooserParams pendingFileParams;

    /** onStop timestamp, used to re-lock after the app has been away too long. */
    public long lastStopMillis = 0L;

    /**
     * Cleared by onStart after more than a minute away; while it is false and the lock is enabled,
     * each onStart shows the overlay and the prompt.
     */
    public boolean unlocked = false;

    public boolean pageLoaded = false;

    /**
     * Zero flags for getPackageInfo, asking for the basic package record only.
     */
    public static final int NO_FLAGS = 0;

    /**
     * On recreation the saved WebView state is restored and the connecting overlay is faded at
     * once; on a fresh start the launch intent's data is loaded only if isAppUrl accepts it.
     */
    @Override public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be set here because onStart, which runs right after onCreate, reads it.
        prefs = getSharedPreferences("binox", MODE_PRIVATE);

        rootLayout = new FrameLayout(this);
        rootLayout.setBackgroundColor(getColor(R.color.bg));
        setContentView(rootLayout);

        rootLayout.setOnApplyWindowInsetsListener(new WindowInsetsListener());

        webView = new WebView(this);
        webView.setBackgroundColor(getColor(R.color.bg));
        // Renders the WebView in its own hardware layer.
        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Only called on API 26 and up, where WebView renderer priority can be set.
            CompatHelper.applyRendererPriority(webView);
        }
        webView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        webView.setVerticalScrollBarEnabled(false);
        rootLayout.addView(webView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setMediaPlaybackRequiresUserGesture(false);
        // An https page in this WebView cannot load http subresources.
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        settings.setSupportZoom(false);
        settings.setBuiltInZoomControls(false);
        settings.setTextZoom(100);
        // Pages cannot load file: URLs from device storage.
        settings.setAllowFileAccess(false);
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        // Append the app marker to the default UA string
        String versionName = "2";
        // If the package lookup throws, the preset fallback stays in the user agent.
        try {
            versionName = getPackageManager().getPackageInfo(getPackageName(), NO_FLAGS).versionName;
        } catch (Exception ignored) {}
        settings.setUserAgentString(settings.getUserAgentString() + " TradewellApp/" + versionName + " (Android)");

        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        // Third-party cookies are enabled for this WebView only, not globally.
        cookieManager.setAcceptThirdPartyCookies(webView, true);

        // Page JavaScript can reach the bridge object through this interface name.
        webView.addJavascriptInterface(new JsBridge(this), "BinoxApp");
        // Each helper receives this activity, which is why the views and state fields above are
        // public.
        webView.setWebViewClient(new AppWebViewClient(this));
        webView.setWebChromeClient(new ChromeClient(this));
        webView.setDownloadListener(new DownloadHandler(this));

        // ── connecting overlay ──
        connectingOverlay = new LinearLayout(this);
        connectingOverlay.setOrientation(LinearLayout.VERTICAL);
        connectingOverlay.setGravity(Gravity.CENTER);
        connectingOverlay.setBackgroundColor(getColor(R.color.bg));
        // Clickable so touches stop here instead of reaching the page beneath while the overlay
        // shows.
        connectingOverlay.setClickable(true);

        ImageView wordmarkImg = new ImageView(this);
        wordmarkImg.setImageResource(R.drawable.logo_wordmark);
        wordmarkImg.setAdjustViewBounds(true);
        connectingOverlay.addView(wordmarkImg,
                new LinearLayout.LayoutParams(dpToPx(210), ViewGroup.LayoutParams.WRAP_CONTENT));

        progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        progressBar.setMax(100);
        progressBar.setProgressTintList(ColorStateList.valueOf(getColor(R.color.accent)));
        // ARGB literal: white with alpha 0x22, about 13 percent opacity, as the track behind the
        // accent progress.
        progressBar.setProgressBackgroundTintList(ColorStateList.valueOf(0x22FFFFFF));
        LinearLayout.LayoutParams progressParams =
                new LinearLayout.LayoutParams(dpToPx(150), dpToPx(3));
        progressParams.topMargin = dpToPx(26);
        connectingOverlay.addView(progressBar, progressParams);

        TextView connectingLabel = new TextView(this);
        connectingLabel.setText("Connecting to the markets…");
        connectingLabel.setTextColor(getColor(R.color.dim));
        connectingLabel.setTextSize(12);
        LinearLayout.LayoutParams labelParams =
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        labelParams.topMargin = dpToPx(12);
        connectingOverlay.addView(connectingLabel, labelParams);

        rootLayout.addView(connectingOverlay, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // Fades the wordmark from 0.55 to full alpha over 900 ms; no repeat is set, so it plays
        // once.
        ObjectAnimator breathe = ObjectAnimator.ofFloat(wordmarkImg, "alpha", 0.55f, 1.0f);
        breathe.setDuration(900);
        breathe.start();

        // ── offline overlay ──
        offlineView = new LinearLayout(this);
        offlineView.setOrientation(LinearLayout.VERTICAL);
        offlineView.setGravity(Gravity.CENTER);
        offlineView.setPadding(dpToPx(32), 0, dpToPx(32), 0);
        offlineView.setBackgroundColor(getColor(R.color.bg));
        // Clickable for the same reason as the connecting overlay: touches must not pass to the
        // page.
        offlineView.setClickable(true);

        ImageView markImg = new ImageView(this);
        markImg.setImageResource(R.drawable.logo_mark);
        markImg.setAdjustViewBounds(true);
        markImg.setAlpha(0.9f);
        offlineView.addView(markImg,
                new LinearLayout.LayoutParams(dpToPx(84), ViewGroup.LayoutParams.WRAP_CONTENT));

        TextView offlineTitle = new TextView(this);
        offlineTitle.setText("You're offline");
        offlineTitle.setTextColor(getColor(R.color.text));
        offlineTitle.setTextSize(20);
        offlineTitle.setTypeface(Typeface.DEFAULT_BOLD);
        LinearLayout.LayoutParams titleParams =
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        titleParams.topMargin = dpToPx(22);
        offlineView.addView(offlineTitle, titleParams);

        TextView offlineMsg = new TextView(this);
        offlineMsg.setText("Check your internet connection. Tradewell reconnects on its own as soon as you're back online.");
        offlineMsg.setTextColor(getColor(R.color.dim));
        offlineMsg.setTextSize(13);
        offlineMsg.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams msgParams =
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        msgParams.topMargin = dpToPx(8);
        offlineView.addView(offlineMsg, msgParams);

        Button retryBtn = new Button(this);
        retryBtn.setText("Try again");
        retryBtn.setAllCaps(false);
        retryBtn.setTextColor(Color.WHITE);
        retryBtn.setTypeface(Typeface.DEFAULT_BOLD);
        GradientDrawable retryBg = new GradientDrawable();
        retryBg.setColor(getColor(R.color.blue));
        retryBg.setCornerRadius(dpToPx(12));
        retryBtn.setBackground(retryBg);
        // Same ClickAction type as the unlock button, with selector 1 instead of 0.
        retryBtn.setOnClickListener(new ClickAction(this, 1));
        LinearLayout.LayoutParams retryParams =
                new LinearLayout.LayoutParams(dpToPx(180), dpToPx(46));
        retryParams.topMargin = dpToPx(24);
        offlineView.addView(retryBtn, retryParams);

        // Hidden before it is added, so it stays out of sight until something makes it visible.
        offlineView.setVisibility(View.GONE);
        rootLayout.addView(offlineView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // ── load: saved state, deep link or the terminal ──
        if (savedInstanceState != null) {
            webView.restoreState(savedInstanceState);
            // Nothing new is loaded here, so the overlay is faded straight away.
            hideConnectingOverlay();
        } else {
            Intent launchIntent = getIntent();
            Uri deepLink = launchIntent != null ? launchIntent.getData() : null;
            // Deep links load only when they pass isAppUrl; anything else opens APP_PAGE.
            String startUrl = (deepLink != null && isAppUrl(deepLink))
                    ? deepLink.toString() : APP_PAGE;
            webView.loadUrl(startUrl);
        }

        // ── network callback ──
        ConnectivityManager cm = getSystemService(ConnectivityManager.class);
        if (cm != null) {
            networkCallback = new NetworkReadyCallback(this);
            try {
                // A failed registration is swallowed; the field stays non-null, and onDestroy's
                // unregister is likewise wrapped in a try.
                cm.registerDefaultNetworkCallback(networkCallback);
            } catch (Exception ignored) {
            }
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // API 33 and up uses the back-invoked dispatcher; older versions reach handleBack
            // through onBackPressed.
            BackDispatchHelper.registerBackCallback(getOnBackInvokedDispatcher(),
                    new BackInvokedHandler(this));
        }
    }

    /**
     * Request codes let onActivityResult and onRequestPermissionsResult tell their own results
     * apart.
     */
    public static final int FILE_REQUEST_CODE = 41;

    public static final int CAMERA_PERMISSION_REQUEST = 42;

    /**
     * First page when no accepted deep link is given, and the page reloadTerminal falls back to.
     */
    public static final String APP_PAGE = "https://markets.example/terminal?source=app";

    @Override public final void onDestroy() {
        ConnectivityManager cm = getSystemService(ConnectivityManager.class);
        if (cm != null && networkCallback != null) {
            try {
                // unregisterNetworkCallback throws IllegalArgumentException for a callback that is
                // not registered, so the try keeps onDestroy going.
                cm.unregisterNetworkCallback(networkCallback);
            } catch (Exception ignored) {}
        }
        // The WebView is destroyed before super.onDestroy.
        webView.destroy();
        super.onDestroy();
    }

    @Override public final void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the WebView's back/forward list beside the activity state, for restoreState in
        // onCreate.
        webView.saveState(outState);
    }

    @Override public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Uri data = intent.getData();
        // An already running instance loads an accepted link in place; a rejected link is ignored,
        // whereas onCreate falls back to APP_PAGE.
        if (data != null && isAppUrl(data)) {
            webView.loadUrl(data.toString());
        }
    }

    @Override public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == FILE_REQUEST_CODE && fileCallback != null) {
            Uri[] results = null;
            if (resultCode == RESULT_OK) {
                // A multi-select result comes as clip data, e.g. three picked files give a
                // three-element array.
                if (data != null && data.getClipData() != null) {
                    int count = data.getClipData().getItemCount();
                    results = new Uri[count];
                    for (int idx = 0; idx < count; idx++) {
                        results[idx] = data.getClipData().getItemAt(idx).getUri();
                    }
                } else if (data != null && data.getData() != null) {
                    results = new Uri[]{data.getData()};
                } else if (cameraImageUri != null) {
                    results = new Uri[]{cameraImageUri};
                }
            }
            // The page's file input must get an answer even when cancelled, so a null array is
            // passed when resultCode is not RESULT_OK.
            fileCallback.onReceiveValue(results);
            fileCallback = null;
        }
    }

    @Override public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == CAMERA_PERMISSION_REQUEST) {
            WebChromeClient.FileChooserParams params = pendingFileParams;
            if (params != null) {
                // The chooser is reopened after the dialog whether or not CAMERA was granted;
                // openFileChooser itself checks the permission again.
                openFileChooser(params);
                pendingFileParams = null;
            }
        }
    }

    @Override public final void onBackPressed() {
        handleBack();
    }

    @Override public final void onStart() {
        super.onStart();
        // Re-lock once the app has been stopped for more than a minute.
        if (lastStopMillis > 0
                && (System.currentTimeMillis() - lastStopMillis) > 60000L) {
            unlocked = false;
        }
        boolean lockEnabled = prefs.getBoolean("lock", false);
        // All three must hold; when AppLock.isAvailable returns false, no overlay or prompt is
        // shown even with the preference on.
        if (lockEnabled && !unlocked && AppLock.isAvailable(this)) {
            if (lockOverlay == null) {
                buildLockOverlay();
            }
            // Visibility and alpha are both set, so the overlay is fully opaque each time it is
            // shown.
            lockOverlay.setVisibility(View.VISIBLE);
            lockOverlay.setAlpha(1f);
            // The callback object gets this activity and selector 0, the same selector as the
            // unlock button's ClickAction.
            AppLock.showPrompt(this, "Unlock Tradewell",
                    "Confirm it's you to open your trading account",
                    new MainActionTask(this, 0));
        }
    }

    @Override public final void onStop() {
        super.onStop();
        // Read by the next onStart to measure how long the app was away.
        lastStopMillis = System.currentTimeMillis();
        // Writes in-memory cookies to storage so a killed process keeps the session.
        CookieManager.getInstance().flush();
    }

    /** Lock overlay, built lazily on first use. */
    void buildLockOverlay() {
        // Added to rootLayout after every other child, so it covers the WebView and both other
        // overlays.
        lockOverlay = new LinearLayout(this);
        lockOverlay.setOrientation(LinearLayout.VERTICAL);
        lockOverlay.setGravity(Gravity.CENTER);
        lockOverlay.setBackgroundColor(getColor(R.color.bg));
        lockOverlay.setClickable(true);

        ImageView logo = new ImageView(this);
        logo.setImageResource(R.drawable.logo_wordmark);
        logo.setAdjustViewBounds(true);
        lockOverlay.addView(logo,
                new LinearLayout.LayoutParams(dpToPx(190), ViewGroup.LayoutParams.WRAP_CONTENT));

        TextView lockTitle = new TextView(this);
        lockTitle.setText("Tradewell is locked");
        lockTitle.setTextColor(getColor(R.color.text));
        lockTitle.setTextSize(16);
        lockTitle.setTypeface(Typeface.DEFAULT_BOLD);
        LinearLayout.LayoutParams titleParams =
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        titleParams.topMargin = dpToPx(28);
        lockOverlay.addView(lockTitle, titleParams);

        Button unlockBtn = new Button(this);
        unlockBtn.setText("Unlock");
        unlockBtn.setAllCaps(false);
        unlockBtn.setTextColor(Color.WHITE);
        unlockBtn.setTypeface(Typeface.DEFAULT_BOLD);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(getColor(R.color.blue));
        bg.setCornerRadius(dpToPx(12));
        unlockBtn.setBackground(bg);
        // Selector 0, matching the task passed to AppLock.showPrompt in onStart.
        unlockBtn.setOnClickListener(new ClickAction(this, 0));
        LinearLayout.LayoutParams btnParams =
                new LinearLayout.LayoutParams(dpToPx(180), dpToPx(46));
        btnParams.topMargin = dpToPx(18);
        lockOverlay.addView(unlockBtn, btnParams);

        rootLayout.addView(lockOverlay, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public final void hideConnectingOverlay() {
        // The 260 ms fade only sets alpha; the end task, given this activity and selector 1, runs
        // once the fade finishes.
        if (connectingOverlay != null && connectingOverlay.getVisibility() == View.VISIBLE) {
            connectingOverlay.animate()
                    .alpha(0f)
                    .setDuration(260)
                    .withEndAction(new MainActionTask(this, 1))
                    .start();
        }
    }

    /**
     * Accepts only https with the base host or a subdomain of it, i.e. a host ending in a dot plus
     * the base host. A host that merely ends in the same letters without the dot, any http URI, or
     * a null host returns false.
     */
    public static boolean isAppUrl(Uri uri) {
        String host = uri.getHost();
        return "https".equals(uri.getScheme()) && host != null
                && (host.equals("markets.example") || host.endsWith(".markets.example"));
    }

    public final int dpToPx(float dp) {
        // Rounds to the nearest pixel, e.g. 3 dp at density 2.75 is 8.25, giving 8 px.
        return Math.round(dp * getResources().getDisplayMetrics().density);
    }

    public final void handleBack() {
        // While the offline view shows and there is history, back hides it and goes back, instead
        // of leaving it over the previous page.
        if (offlineView.getVisibility() == View.VISIBLE && webView.canGoBack()) {
            offlineView.setVisibility(View.GONE);
            webView.goBack();
            return;
        }
        if (webView.canGoBack()) {
            webView.goBack();
            return;
        }
        long now = System.currentTimeMillis();
        // Example: a second press 1,500 ms after the toast finishes the activity; one 2,500 ms
        // after shows the toast again and resets the timer.
        if (now - lastBackPressMillis < 2000) {
            finish();
        } else {
            lastBackPressMillis = now;
            Toast.makeText(this, "Press back again to exit", Toast.LENGTH_SHORT).show();
        }
    }

    @Override public final void onPause() {
        super.onPause();
        // Also flushes on pause, since onStop may not run before the process is killed.
        CookieManager.getInstance().flush();
    }

    public final void openFileChooser(WebChromeClient.FileChooserParams params) {
        Intent chooserIntent;
        try {
            // If createIntent throws, a generic picker for any openable file is used instead.
            chooserIntent = params.createIntent();
        } catch (Exception ignored) {
            chooserIntent = new Intent(Intent.ACTION_GET_CONTENT)
                    .setType("*/*").addCategory(Intent.CATEGORY_OPENABLE);
        }
        if (params.getMode() == WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE) {
            // Multi-select pages get EXTRA_ALLOW_MULTIPLE, which is what makes onActivityResult
            // see clip data.
            chooserIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        }
        Intent wrapped = Intent.createChooser(chooserIntent, "Choose a file");

        // Offer a direct camera capture via FileProvider
        cameraImageUri = null;
        if (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            try {
                // Temp photos go in a camera folder under the cache dir; if the folder or the
                // provider URI cannot be made, the catch drops the camera option and the chooser
                // still opens.
                File photo = new File(getCacheDir(), "camera");
                photo.mkdirs();
                File imageFile = File.createTempFile("tradewell_", ".jpg", photo);
                cameraImageUri = FileProvider.getUriForFile(this, "com.obribex.app.fileprovider", imageFile);
                Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                        .putExtra(MediaStore.EXTRA_OUTPUT, cameraImageUri);
                // The camera app needs write access to fill the file and read access to the URI it
                // was given.
                captureIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                        | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                // Puts the camera capture beside the file pickers in the same chooser.
                wrapped.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{captureIntent});
            } catch (Exception ignored) {
                cameraImageUri = null;
            }
        }
        try {
            startActivityForResult(wrapped, FILE_REQUEST_CODE);
        } catch (ActivityNotFoundException e) {
            // With no chooser activity the page is answered with null at once, so its file input
            // does not wait forever.
            fileCallback.onReceiveValue(null);
            fileCallback = null;
        }
    }

    public final void openExternalLink(Uri uri) {
        try {
            Intent intent;
            // intent: URIs are parsed into a full Intent, and the component and selector are
            // cleared, so the target is chosen only by action, data and categories.
            if (uri.getScheme() != null && uri.getScheme().equals("intent")) {
                intent = Intent.parseUri(uri.toString(), Intent.URI_INTENT_SCHEME);
                intent.setComponent(null);
                intent.setSelector(null);
            } else {
                intent = new Intent(Intent.ACTION_VIEW, uri);
            }
            // BROWSABLE restricts the target to activities that accept links from a browser.
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            startActivity(intent);
        } catch (Exception ignored) {
            // Any parse or launch failure only shows a toast.
            Toast.makeText(this, "No app can open this link.", Toast.LENGTH_SHORT).show();
        }
    }

    public final void reloadTerminal() {
        // Acts only while the offline view is up; otherwise the call does nothing.
        if (offlineView.getVisibility() != View.VISIBLE) return;
        offlineView.setVisibility(View.GONE);
        String currentUrl = webView.getUrl();
        // With no URL, a data: URL or about:blank there is no real page to reload, so APP_PAGE is
        // loaded instead.
        if (currentUrl == null || currentUrl.startsWith("data:") || currentUrl.equals("about:blank")) {
            webView.loadUrl(APP_PAGE);
        } else {
            webView.reload();
        }
    }
}
