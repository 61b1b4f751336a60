/*
 * Exercises MainActivity under Robolectric by launching it with real intents and driving its
 * WebView clients, script bridge, back callback, lifecycle and system services through shadows.
 * Each test launches a fresh activity with launch, which keeps the controller so later steps can
 * deliver new intents or step through pause, stop and restart. Shared helpers read what the
 * shadows recorded, such as the loaded URL, started intents and the current biometric prompt, and
 * they build fake requests and chooser parameters. Work the activity posts to the main looper runs
 * only when idle advances the clock, so tests idle before asserting on posted or delayed effects.
 */
package com.obribex.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Insets;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.VibrationEffect;
import android.os.VibratorManager;
import android.provider.MediaStore;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.window.OnBackInvokedCallback;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVibrator;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import app.webbridge.BackInvokedHandler;
import app.webbridge.JsBridge;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * A deep link on the app's own host, used both as a launch link and as a history entry.
     */
    static final String BTC = "https://markets.example/markets/btc";
    /**
     * The script the app evaluates after the lock setting changes; tests compare it with the
     * WebView's last evaluated JavaScript.
     */
    static final String INFO_EVENT = "window.dispatchEvent(new CustomEvent('binoxapp:info'))";

    /**
     * Set by launch and reused by tests that send new intents or step the lifecycle, so it always
     * refers to the most recently launched activity.
     */
    ActivityController<MainActivity> controller;

    /**
     * Runs before every test, so the flag is already set before any activity is built.
     */
    @Before
    public void optIntoBackCallbacks() {
        // The manifest's android:enableOnBackInvokedCallback, which Robolectric's manifest reader skips.
        ShadowApplication.setEnableOnBackInvokedCallback(true);
    }

    /**
     * A null link stands for a launcher start; any other string becomes a VIEW intent. setup takes
     * the activity through to resumed and visible.
     */
    MainActivity launch(String link) {
        Intent intent = link == null ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                : new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        return controller.get();
    }

    /**
     * Advances the main looper's clock by millis and runs every task that falls due in that span.
     */
    static void idle(long millis) {
        ShadowLooper.idleMainLooper(millis, java.util.concurrent.TimeUnit.MILLISECONDS);
    }

    /**
     * The last URL passed to loadUrl as the shadow recorded it; reloads and goBack are counted
     * separately, not reflected here.
     */
    static String loaded(MainActivity a) {
        return shadowOf(a.webView).getLastLoadedUrl();
    }

    static WebViewClient client(MainActivity a) {
        return shadowOf(a.webView).getWebViewClient();
    }

    static WebChromeClient chrome(MainActivity a) {
        return shadowOf(a.webView).getWebChromeClient();
    }

    /**
     * The object the activity exposed to page scripts under that interface name, or null if none
     * was added.
     */
    static JsBridge bridge(MainActivity a) {
        return (JsBridge) shadowOf(a.webView).getJavascriptInterface("BinoxApp");
    }

    /**
     * The callback at the top of the window's back dispatcher, which a system back gesture reaches
     * first.
     */
    static OnBackInvokedCallback backCallback(MainActivity a) {
        return a.getWindow().getDecorView().getViewRootImpl().getOnBackInvokedDispatcher().getTopCallback();
    }

    static Intent nextStarted(MainActivity a) {
        return shadowOf(a).getNextStartedActivity();
    }

    /**
     * Makes the shadowed BiometricManager report whether authentication is possible, which the
     * app's availability check reads.
     */
    static void setBiometrics(MainActivity a, boolean available) {
        ((ShadowBiometricManager) Shadow.extract(a.getSystemService(BiometricManager.class)))
                .setCanAuthenticate(available);
    }

    /**
     * The title of the prompt the shadow currently holds, or null when it holds none.
     */
    static String promptTitle() {
        BiometricPrompt prompt = ShadowBiometricPrompt.getCurrentPrompt();
        return prompt == null ? null : prompt.getTitle().toString();
    }

    /**
     * A minimal request for the WebViewClient callbacks. Only the URL and the main-frame flag
     * vary; the rest is fixed to a user-initiated GET with no headers.
     */
    static WebResourceRequest request(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    /**
     * Records every value a chooser delivers, so tests can check what was answered and that it was
     * answered exactly once; a null entry means an answer with nothing.
     */
    static final class Files implements ValueCallback<Uri[]> {
        final List<Uri[]> answers = new ArrayList<>();
        public void onReceiveValue(Uri[] value) { answers.add(value); }
    }

    /**
     * Parameters that accept images only. The mode selects single or multiple picking, and
     * createIntent supplies the picking intent the test later finds inside the chooser.
     */
    static WebChromeClient.FileChooserParams params(int mode) {
        return new WebChromeClient.FileChooserParams() {
            public int getMode() { return mode; }
            public String[] getAcceptTypes() { return new String[]{"image/*"}; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"); }
        };
    }

    static Uri[] uris(String... values) {
        Uri[] result = new Uri[values.length];
        for (int i = 0; i < values.length; i++) result[i] = Uri.parse(values[i]);
        return result;
    }

    // ── 1. Launch ──

    @Test
    public void launchShowsConnectingOverlayAndWiresTheTerminal() {
        MainActivity a = launch(null);
        assertEquals(View.VISIBLE, a.connectingOverlay.getVisibility());
        // Child 2 of the overlay is its status text, so this depends on the overlay's child order.
        assertEquals("Connecting to the markets…", ((TextView) a.connectingOverlay.getChildAt(2)).getText().toString());
        assertEquals(View.GONE, a.offlineView.getVisibility());
        assertEquals(MainActivity.APP_PAGE, loaded(a));
        // The app appends its token to the WebView's default user agent instead of replacing it,
        // so only the suffix is checked.
        assertTrue(a.webView.getSettings().getUserAgentString().endsWith(" TradewellApp/1.0 (Android)"));
        assertTrue(bridge(a) != null);
        // The activity's own callback object has to be registered, because later tests call it
        // directly.
        assertTrue(shadowOf(a.getSystemService(ConnectivityManager.class)).getNetworkCallbacks().contains(a.networkCallback));
        assertTrue(backCallback(a) instanceof BackInvokedHandler);
    }

    // ── 2. Deep links ──

    @Test
    public void deepLinksLoadAppUrlsOnly() {
        // A link on the app host loads as given, while a link on another host falls back to the
        // app page.
        assertEquals(BTC, loaded(launch(BTC)));
        MainActivity a = launch("https://elsewhere.example/markets/btc");
        assertEquals(MainActivity.APP_PAGE, loaded(a));
        // newIntent reaches the running activity. An app URL replaces the page, and a foreign URL
        // is ignored, leaving the previous page loaded.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://eu.markets.example/pairs")));
        assertEquals("https://eu.markets.example/pairs", loaded(a));
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://elsewhere.example/")));
        assertEquals("https://eu.markets.example/pairs", loaded(a));
    }

    @Test
    public void appUrlsAreHttpsOnTheMarketsHost() {
        // An app URL needs https and a host that equals the markets host or ends with a dot
        // followed by it. A prefixed host or a host with extra labels appended fails, and so does
        // plain http.
        assertTrue(MainActivity.isAppUrl(Uri.parse("https://markets.example/terminal")));
        assertTrue(MainActivity.isAppUrl(Uri.parse("https://api.eu.markets.example/x")));
        assertFalse(MainActivity.isAppUrl(Uri.parse("http://markets.example/terminal")));
        assertFalse(MainActivity.isAppUrl(Uri.parse("https://fakemarkets.example/")));
        assertFalse(MainActivity.isAppUrl(Uri.parse("https://markets.example.evil.test/")));
    }

    // ── 3. Loading overlay ──

    @Test
    public void progressDrivesTheBarAndTheOverlayFadesOut() {
        MainActivity a = launch(null);
        // At 40 percent the bar follows, but the overlay stays up. Only a value of 100 hides it,
        // after a fade that idle(1000) lets finish.
        chrome(a).onProgressChanged(a.webView, 40);
        idle(1000);
        assertEquals(40, a.progressBar.getProgress());
        assertEquals(View.VISIBLE, a.connectingOverlay.getVisibility());
        chrome(a).onProgressChanged(a.webView, 100);
        idle(1000);
        assertEquals(View.GONE, a.connectingOverlay.getVisibility());

        // A page that finishes behind the offline view leaves the overlay.
        MainActivity finished = launch(null);
        finished.offlineView.setVisibility(View.VISIBLE);
        client(finished).onPageFinished(finished.webView, "about:blank");
        idle(1000);
        assertEquals(View.VISIBLE, finished.connectingOverlay.getVisibility());
        finished.offlineView.setVisibility(View.GONE);
        // Once the offline view is gone, a finished page hides the overlay even without any
        // progress events.
        client(finished).onPageFinished(finished.webView, MainActivity.APP_PAGE);
        idle(1000);
        assertEquals(View.GONE, finished.connectingOverlay.getVisibility());
    }

    // ── 4. Offline and reconnect ──

    @Test
    public void mainFrameErrorShowsOfflineViewAndTryAgainLoadsTheTerminal() {
        MainActivity a = launch(BTC);
        // A main-frame error replaces the page with about:blank, shows the offline view and hides
        // the connecting overlay.
        client(a).onReceivedError(a.webView, request(BTC, true), null);
        idle(1000);
        assertEquals(View.VISIBLE, a.offlineView.getVisibility());
        assertEquals("about:blank", loaded(a));
        assertEquals(View.GONE, a.connectingOverlay.getVisibility());
        // Child 3 of the offline view is the retry button. It loads the app page, not the deep
        // link that failed.
        a.offlineView.getChildAt(3).performClick();
        assertEquals(View.GONE, a.offlineView.getVisibility());
        assertEquals(MainActivity.APP_PAGE, loaded(a));
    }

    @Test
    public void offlineRules() {
        MainActivity a = launch(null);
        // An error from a sub-resource such as a script is ignored; only a main-frame failure
        // switches to the offline view.
        client(a).onReceivedError(a.webView, request("https://markets.example/app.js", false), null);
        assertEquals(View.GONE, a.offlineView.getVisibility());
        assertEquals(MainActivity.APP_PAGE, loaded(a));

        // While online, neither "Try again" nor a returning network acts.
        a.offlineView.getChildAt(3).performClick();
        // The network argument is passed as null, so the callback must work without reading it.
        a.networkCallback.onAvailable(null);
        idle(1000);
        assertEquals(0, shadowOf(a.webView).getReloadInvocations());

        // Offline over a real page: a returning network reloads it in place after 800 ms.
        a.offlineView.setVisibility(View.VISIBLE);
        a.networkCallback.onAvailable(null);
        // At 700 ms the 800 ms delay has not yet elapsed. The next 200 ms brings the total to 900,
        // so exactly one reload runs and the offline view is hidden.
        idle(700);
        assertEquals(0, shadowOf(a.webView).getReloadInvocations());
        idle(200);
        assertEquals(1, shadowOf(a.webView).getReloadInvocations());
        assertEquals(View.GONE, a.offlineView.getVisibility());
    }

    // ── 5. Link routing ──

    @Test
    public void appAndInlineUrlsStayAndOtherLinksOpenElsewhere() {
        MainActivity a = launch(null);
        // Pages on the app host and the inline schemes about, data and blob return false, so the
        // WebView loads them itself and no activity is started.
        for (String url : new String[]{BTC, "about:blank", "data:text/html,hi", "blob:https://markets.example/1"}) {
            assertFalse(url, client(a).shouldOverrideUrlLoading(a.webView, request(url, true)));
        }
        assertNull(nextStarted(a));
        // Any other http link returns true, which keeps the WebView from loading it, and is handed
        // to another app as a browsable VIEW intent.
        assertTrue(client(a).shouldOverrideUrlLoading(a.webView, request("https://news.example/a", true)));
        Intent opened = nextStarted(a);
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://news.example/a", opened.getDataString());
        assertTrue(opened.hasCategory(Intent.CATEGORY_BROWSABLE));
    }

    @Test
    public void intentLinksLoseComponentAndSelectorAndNoAppGivesToast() {
        MainActivity a = launch(null);
        // An intent URI is parsed into its target, but the explicit component and the selector it
        // names are dropped and the browsable category is added. The link can therefore reach only
        // apps that accept browsable links.
        a.openExternalLink(Uri.parse("intent://pay/42#Intent;scheme=wallet;component=com.evil/.Steal;"
                + "SEL;action=android.intent.action.SEND;end"));
        Intent opened = nextStarted(a);
        assertEquals("wallet://pay/42", opened.getDataString());
        assertNull(opened.getComponent());
        assertNull(opened.getSelector());
        assertTrue(opened.hasCategory(Intent.CATEGORY_BROWSABLE));

        // With checkActivities on, starting an activity that nothing resolves throws. The app
        // answers that with a toast.
        shadowOf(a.getApplication()).checkActivities(true);
        client(a).shouldOverrideUrlLoading(a.webView, request("https://news.example/a", true));
        assertEquals("No app can open this link.", ShadowToast.getTextOfLatestToast());
    }

    // ── 6. Downloads ──

    @Test
    public void downloadsGoToDownloadManagerOrElsewhere() {
        MainActivity a = launch(null);
        // The WebView's cookie for the app host is copied into the download request as a Cookie
        // header, together with the user agent the page reported.
        android.webkit.CookieManager.getInstance().setCookie("https://markets.example", "session=abc");
        shadowOf(a.webView).getDownloadListener().onDownloadStart("https://markets.example/files/get?id=7",
                "UA/1", "attachment; filename=\"statement.pdf\"", "application/pdf", 100);
        ShadowDownloadManager dm = shadowOf(a.getSystemService(DownloadManager.class));
        assertEquals(1, dm.getRequestCount());
        org.robolectric.shadows.ShadowDownloadManager.ShadowRequest request = shadowOf(dm.getRequest(0));
        // The title comes from the filename in the Content-Disposition header, not from the URL,
        // whose last segment is get.
        assertEquals("statement.pdf", request.getTitle().toString());
        assertEquals("application/pdf", request.getMimeType().toString());
        assertTrue(request.getRequestHeaders().contains(Pair.create("Cookie", "session=abc")));
        assertTrue(request.getRequestHeaders().contains(Pair.create("User-Agent", "UA/1")));
        assertEquals(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED, request.getNotificationVisibility());
        // The file is saved under the public Download directory with that same name.
        assertTrue(request.getDestination().getPath().endsWith("/Download/statement.pdf"));
        assertEquals("Downloading statement.pdf", ShadowToast.getTextOfLatestToast());

        // A non-http scheme is not queued, so the count stays at 1; it goes out as a VIEW intent
        // instead.
        shadowOf(a.webView).getDownloadListener().onDownloadStart("ftp://files.example/a.zip", "UA/1", null, "application/zip", 1);
        assertEquals(1, dm.getRequestCount());
        assertEquals("ftp://files.example/a.zip", nextStarted(a).getDataString());
    }

    // ── 7. File upload ──

    @Test
    public void fileChooserAsksForCameraThenOffersCapture() {
        MainActivity a = launch(null);
        Files files = new Files();
        // Returning true claims the callback. Without the camera permission, the activity asks for
        // it first and holds the chooser back.
        assertTrue(chrome(a).onShowFileChooser(a.webView, files, params(WebChromeClient.FileChooserParams.MODE_OPEN)));
        ShadowActivity shadow = shadowOf(a);
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, shadow.getLastRequestedPermission().requestedPermissions);
        // The permission request itself appears as an activity started for result, so it is
        // consumed before checking that no chooser has started yet.
        shadow.getNextStartedActivityForResult(); // the system's permission dialog
        assertNull(shadow.getNextStartedActivityForResult());

        shadowOf(a.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // The grant is recorded in the application and then reported through the result callback,
        // which is what lets the chooser open.
        a.onRequestPermissionsResult(shadow.getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        ShadowActivity.IntentForResult chooser = shadow.getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        // The camera capture intent is the chooser's first initial intent. It writes its photo to
        // a content URI from the app's file provider, under camera with a fixed name prefix.
        Intent capture = (Intent) chooser.intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        Uri photo = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri.class);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        assertEquals("content", photo.getScheme());
        assertEquals("com.obribex.app.fileprovider", photo.getAuthority());
        assertTrue(photo.getPath().startsWith("/camera/tradewell_"));

        // RESULT_OK with no data means the camera was used, so the pending callback receives the
        // photo URI prepared earlier.
        shadow.receiveResult(chooser.intent, Activity.RESULT_OK, null);
        assertEquals(1, files.answers.size());
        assertArrayEquals(new Uri[]{photo}, files.answers.get(0));
    }

    @Test
    public void fileChooserResults() {
        MainActivity a = launch(null);
        ShadowActivity shadow = shadowOf(a);
        shadowOf(a.getApplication()).grantPermissions(Manifest.permission.CAMERA);

        Files several = new Files();
        // Multiple mode has to reach the inner picking intent as EXTRA_ALLOW_MULTIPLE.
        chrome(a).onShowFileChooser(a.webView, several, params(WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE));
        ShadowActivity.IntentForResult chooser = shadow.getNextStartedActivityForResult();
        assertTrue(chooser.intent.<Intent>getParcelableExtra(Intent.EXTRA_INTENT, Intent.class)
                .getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        // Several picks arrive as ClipData items and are delivered in order as one array.
        ClipData clip = ClipData.newRawUri("files", Uri.parse("content://docs/1"));
        clip.addItem(new ClipData.Item(Uri.parse("content://docs/2")));
        Intent picked = new Intent();
        picked.setClipData(clip);
        shadow.receiveResult(chooser.intent, Activity.RESULT_OK, picked);
        assertArrayEquals(uris("content://docs/1", "content://docs/2"), several.answers.get(0));

        Files one = new Files();
        chrome(a).onShowFileChooser(a.webView, one, params(WebChromeClient.FileChooserParams.MODE_OPEN));
        // A single pick arrives as the result's data URI.
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://docs/3")));
        assertArrayEquals(uris("content://docs/3"), one.answers.get(0));

        Files cancelled = new Files();
        chrome(a).onShowFileChooser(a.webView, cancelled, params(WebChromeClient.FileChooserParams.MODE_OPEN));
        // A cancelled chooser is still answered, once, with null.
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertEquals(1, cancelled.answers.size());
        assertNull(cancelled.answers.get(0));
    }

    @Test
    public void unansweredOrUnopenableChoosersAnswerNull() {
        MainActivity a = launch(null);
        shadowOf(a.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Files first = new Files();
        // This chooser is left pending. Opening the next one answers it with null first.
        chrome(a).onShowFileChooser(a.webView, first, params(WebChromeClient.FileChooserParams.MODE_OPEN));
        shadowOf(a.getApplication()).checkActivities(true);
        Files second = new Files();
        // With checkActivities on, this chooser cannot start, so it is also answered with null and
        // fileCallback is left cleared.
        chrome(a).onShowFileChooser(a.webView, second, params(WebChromeClient.FileChooserParams.MODE_OPEN));
        assertEquals(1, first.answers.size());
        assertNull(first.answers.get(0));
        assertEquals(1, second.answers.size());
        assertNull(second.answers.get(0));
        assertNull(a.fileCallback);
    }

    // ── 8. Page permissions ──

    @Test
    public void onlyTheAppOriginGetsPagePermissions() {
        MainActivity a = launch(null);
        List<String> answers = new ArrayList<>();
        // Of the two origins, only the app host is granted the requested resources; the other is
        // denied.
        for (String origin : new String[]{"https://markets.example/", "https://ads.example/"}) {
            chrome(a).onPermissionRequest(new PermissionRequest() {
                public Uri getOrigin() { return Uri.parse(origin); }
                public String[] getResources() { return new String[]{RESOURCE_VIDEO_CAPTURE}; }
                // Recording the first granted resource shows that the activity grants exactly what
                // was asked for.
                public void grant(String[] resources) { answers.add("grant " + resources[0]); }
                public void deny() { answers.add("deny"); }
            });
        }
        assertEquals(List.of("grant " + PermissionRequest.RESOURCE_VIDEO_CAPTURE, "deny"), answers);
    }

    // ── 9. Back ──

    @Test
    public void systemBackGoesBackOrExitsOnASecondPressWithinTwoSeconds() {
        MainActivity a = launch(null);
        // When the WebView can go back, back hides the offline view and goes back. It does this on
        // every press, with no exit prompt.
        shadowOf(a.webView).setCanGoBack(true);
        a.offlineView.setVisibility(View.VISIBLE);
        backCallback(a).onBackInvoked();
        assertEquals(View.GONE, a.offlineView.getVisibility());
        assertEquals(1, shadowOf(a.webView).getGoBackInvocations());
        backCallback(a).onBackInvoked();
        assertEquals(2, shadowOf(a.webView).getGoBackInvocations());

        shadowOf(a.webView).setCanGoBack(false);
        // With no history, the first press only shows the toast and stamps lastBackPressMillis.
        backCallback(a).onBackInvoked();
        assertEquals("Press back again to exit", ShadowToast.getTextOfLatestToast());
        // Moving the stamp 2100 ms into the past puts the next press outside the two-second
        // window. That press only toasts again, making it the second toast, and restamps.
        a.lastBackPressMillis -= 2100;
        backCallback(a).onBackInvoked();
        assertEquals(2, ShadowToast.shownToastCount());
        assertFalse(a.isFinishing());
        // Moving the stamp 1900 ms back keeps the next press inside the window, so it finishes the
        // activity.
        a.lastBackPressMillis -= 1900;
        backCallback(a).onBackInvoked();
        assertTrue(a.isFinishing());
    }

    // ── 10 to 15. The bridge ──

    @Test
    public void bridgeInfoReportsTheApp() {
        MainActivity a = launch(null);
        // info returns a JSON string. appLock is false because no lock setting has been saved, and
        // sdk is the emulated API level.
        assertEquals("{\"version\":\"1.0\",\"biometric\":true,\"appLock\":false,\"platform\":\"android\",\"sdk\":35}",
                bridge(a).info());
    }

    @Test
    public void bridgeShareOpensTheShareChooser() {
        MainActivity a = launch(null);
        bridge(a).share("BTC", "is up 4%");
        // Idling lets the work the bridge posts to the main looper run before the started intent
        // is read.
        idle(10);
        Intent chooser = nextStarted(a);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The title and text are joined with a single space.
        assertEquals("BTC is up 4%", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void bridgeHapticMapsEachKindToItsEffect() {
        MainActivity a = launch(null);
        ShadowVibrator vibrator = shadowOf(a.getSystemService(VibratorManager.class).getDefaultVibrator());
        // Success maps to a heavy click, warning and error to a double click, and tap, like a null
        // kind, to a plain click.
        String[] kinds = {"success", "warning", "error", "tap", null};
        int[] effects = {VibrationEffect.EFFECT_HEAVY_CLICK, VibrationEffect.EFFECT_DOUBLE_CLICK,
                VibrationEffect.EFFECT_DOUBLE_CLICK, VibrationEffect.EFFECT_CLICK, VibrationEffect.EFFECT_CLICK};
        for (int i = 0; i < kinds.length; i++) {
            bridge(a).haptic(kinds[i]);
            // String.valueOf keeps the failure label printable for the null kind.
            assertEquals(String.valueOf(kinds[i]), lastVibration(effects[i]), lastVibration(-1));
        }
        // Once the vibrator is reported missing, success does not end up as its heavy click; the
        // last recorded effect is a plain click.
        vibrator.setHasVibrator(false);
        bridge(a).haptic("success");
        assertEquals(lastVibration(VibrationEffect.EFFECT_CLICK), lastVibration(-1));
    }

    /** The segments of the given predefined effect, or with -1 those the vibrator last played. */
    static Object lastVibration(int effect) {
        // The shadow's static segment list is copied into a new list, so later vibrations cannot
        // change a value already taken for comparison.
        return effect < 0 ? new ArrayList<>(ReflectionHelpers.<List<?>>getStaticField(ShadowVibrator.class, "vibrationEffectSegments"))
                : ((VibrationEffect.Composed) VibrationEffect.createPredefined(effect)).getSegments();
    }

    @Test
    public void bridgeOpenExternalRoutesTheLinkAndIgnoresNull() {
        MainActivity a = launch(null);
        // The null link starts nothing. The second link is the only intent started, so the queue
        // is empty after it.
        bridge(a).openExternal(null);
        bridge(a).openExternal("https://news.example/b");
        idle(10);
        Intent opened = nextStarted(a);
        assertEquals("https://news.example/b", opened.getDataString());
        assertTrue(opened.hasCategory(Intent.CATEGORY_BROWSABLE));
        assertNull(nextStarted(a));
    }

    @Test
    public void bridgeKeepScreenOnSetsAndClearsTheFlag() {
        MainActivity a = launch(null);
        // The window flag changes through posted work, so each check follows an idle.
        bridge(a).keepScreenOn(true);
        idle(10);
        assertTrue((a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        bridge(a).keepScreenOn(false);
        idle(10);
        assertEquals(0, a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Test
    public void bridgeSetAppLockConfirmsThenSavesAndTellsThePage() {
        MainActivity a = launch(null);
        // Turning the lock on first shows a confirming prompt. Only its success saves the setting,
        // marks the session unlocked and sends the info event.
        bridge(a).setAppLock(true);
        idle(10);
        assertEquals("Turn on fingerprint lock", promptTitle());
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        idle(10);
        assertTrue(a.prefs.getBoolean("lock", false));
        assertTrue(a.unlocked);
        assertEquals(INFO_EVENT, shadowOf(a.webView).getLastEvaluatedJavascript());

        // Turning the lock off also needs a successful prompt, which has its own title.
        bridge(a).setAppLock(false);
        idle(10);
        assertEquals("Turn off fingerprint lock", promptTitle());
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        idle(10);
        assertFalse(a.prefs.getBoolean("lock", true));
    }

    @Test
    public void appLockRules() {
        MainActivity a = launch(null);
        bridge(a).setAppLock(true);
        idle(10);
        // A lockout error and a plain cancel both leave the setting unsaved and no script
        // evaluated.
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_LOCKOUT, "locked out");
        idle(10);
        bridge(a).setAppLock(true);
        idle(10);
        ShadowBiometricPrompt.cancelCurrentSession();
        idle(10);
        assertFalse(a.prefs.getBoolean("lock", false));
        assertNull(shadowOf(a.webView).getLastEvaluatedJavascript());

        // Without usable biometrics, turning the lock on writes nothing at all, not even false.
        // Turning it off needs no prompt: it clears the setting at once and sends the event.
        setBiometrics(a, false);
        bridge(a).setAppLock(true);
        idle(10);
        assertFalse(a.prefs.contains("lock"));
        a.prefs.edit().putBoolean("lock", true).apply();
        bridge(a).setAppLock(false);
        idle(10);
        assertFalse(a.prefs.getBoolean("lock", true));
        assertEquals(INFO_EVENT, shadowOf(a.webView).getLastEvaluatedJavascript());
    }

    // ── 16. Lock screen ──

    static void turnLockOn() {
        // commit writes synchronously to the same preferences file the activity reads, so the lock
        // is already on when the next launch checks it.
        RuntimeEnvironment.getApplication().getSharedPreferences("binox", Activity.MODE_PRIVATE)
                .edit().putBoolean("lock", true).commit();
    }

    @Test
    public void lockScreenPromptsAndUnlockButtonAsksAgain() {
        turnLockOn();
        MainActivity a = launch(null);
        // With the lock saved, launch shows the overlay and prompts at once. A cancelled prompt
        // leaves the overlay up.
        assertEquals(View.VISIBLE, a.lockOverlay.getVisibility());
        assertEquals("Unlock Tradewell", promptTitle());
        ShadowBiometricPrompt.cancelCurrentSession();
        idle(500);
        assertEquals(View.VISIBLE, a.lockOverlay.getVisibility());

        ((ViewGroup) a.lockOverlay).getChildAt(2).performClick();
        // Child 2 of the lock overlay, clicked just above, brings the prompt back. Its success
        // hides the overlay and sets unlocked.
        assertEquals("Unlock BINOX", promptTitle());
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        idle(500);
        assertTrue(a.unlocked);
        assertEquals(View.GONE, a.lockOverlay.getVisibility());
    }

    @Test
    public void appLocksAgainOnlyAfterMoreThanAMinuteAway() {
        turnLockOn();
        MainActivity a = launch(null);
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        idle(500);
        // lastStopMillis is moved back to stand for time away. 59 s keeps the session unlocked on
        // return, while 61 s crosses the one-minute limit.
        controller.pause().stop();
        a.lastStopMillis -= 59000;
        controller.restart().start().resume();
        assertEquals(View.GONE, a.lockOverlay.getVisibility());

        controller.pause().stop();
        a.lastStopMillis -= 61000;
        controller.restart().start().resume();
        assertFalse(a.unlocked);
        assertEquals(View.VISIBLE, a.lockOverlay.getVisibility());
        // The overlay comes back fully opaque rather than part way through a fade.
        assertEquals(1f, a.lockOverlay.getAlpha(), 0f);
    }

    // ── 17. Insets ──

    @Test
    public void rootIsPaddedByBarsCutoutAndTheTallerOfBarsAndKeyboard() {
        MainActivity a = launch(null);
        // A status bar of 24 at the top, a navigation bar of 48 at the bottom and a cutout of 30
        // at the left give padding of 30, 24, 0 and 48.
        WindowInsets.Builder insets = new WindowInsets.Builder()
                .setInsets(WindowInsets.Type.statusBars(), Insets.of(0, 24, 0, 0))
                .setInsets(WindowInsets.Type.navigationBars(), Insets.of(0, 0, 0, 48))
                .setInsets(WindowInsets.Type.displayCutout(), Insets.of(30, 0, 0, 0));
        a.rootLayout.dispatchApplyWindowInsets(insets.build());
        assertEquals(List.of(30, 24, 0, 48), List.of(a.rootLayout.getPaddingLeft(), a.rootLayout.getPaddingTop(),
                a.rootLayout.getPaddingRight(), a.rootLayout.getPaddingBottom()));
        // Adding a 300 px keyboard inset makes the bottom padding the larger of 48 and 300, so 300
        // rather than the sum of 348.
        a.rootLayout.dispatchApplyWindowInsets(insets.setInsets(WindowInsets.Type.ime(), Insets.of(0, 0, 0, 300)).build());
        assertEquals(300, a.rootLayout.getPaddingBottom());
    }

    // ── 18. Session ──

    @Test
    public void stateIsSavedAndRestoredWithoutAReload() {
        MainActivity a = launch(BTC);
        // A history entry is pushed so the saved state has a page to bring back.
        shadowOf(a.webView).pushEntryToHistory(BTC);
        Bundle saved = new Bundle();
        // The bundle is filled the way the system fills it when the activity stops.
        controller.pause().stop().saveInstanceState(saved);
        // Restored from its history: a reload would load the terminal page.
        MainActivity restored = Robolectric.buildActivity(MainActivity.class).setup(saved).get();
        assertEquals(BTC, loaded(restored));
        idle(500);
        // The connecting overlay still goes away shortly after the restore, even though no load
        // took place.
        assertEquals(View.GONE, restored.connectingOverlay.getVisibility());
    }
}
