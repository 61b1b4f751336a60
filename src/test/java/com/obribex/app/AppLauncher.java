/*
 * Launches the app's activity under Robolectric the way a launcher or a tapped browsable link
 * would. It then prints which activity started, what URL its WebView loaded and which screen is in
 * front, and saves a PNG of the window. The intent comes from the system property link when that
 * is set, otherwise from the package's launch intent. The package manager resolves it through the
 * manifest, and the resolved class is built and taken through setup. Native graphics mode makes
 * the drawing produce real pixels.
 */
package com.obribex.app;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Starts the app as its host would, with Robolectric standing in for the device:
 * mvn -q test -Dtest=AppLauncher [-Dlink=https://markets.example/markets/btc]
 * (its name keeps it out of the default test run).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

    @Test
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        PackageManager pm = context.getPackageManager();
        String link = System.getProperty("link");
        // Without link, the launcher entry for the package is used. With it, a VIEW intent marked
        // browsable is sent, so only intent filters that accept browsable links can match.
        Intent intent = link == null
                ? pm.getLaunchIntentForPackage(context.getPackageName())
                : new Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE);
        ResolveInfo resolved = pm.resolveActivity(intent, 0);
        // Fails with the intent in the message when no manifest entry matches, instead of failing
        // on a null below.
        assertNotNull("The manifest routes no activity of the app to " + intent, resolved);
        String activityName = resolved.activityInfo.name;
        // setup drives the activity through create, start, resume and visible, so the window has a
        // decor view with a size to draw.
        Activity activity = Robolectric.buildActivity(
                (Class<? extends Activity>) Class.forName(activityName), intent).setup().get();

        // The cast assumes the resolved activity is MainActivity; any other activity throws
        // ClassCastException here.
        MainActivity main = (MainActivity) activity;
        System.out.println("Started " + activityName + " for " + intent);
        System.out.println("WebView loaded: " + shadowOf(main.webView).getLastLoadedUrl());
        // The views are checked in this order, so the first visible one is reported; a null or
        // hidden view counts as not shown.
        System.out.println("Showing: " + (isShown(main.lockOverlay) ? "lock overlay"
                : isShown(main.offlineView) ? "offline view"
                : isShown(main.connectingOverlay) ? "connecting overlay" : "the WebView"));

        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // The path is relative to the working directory, so the target directory has to exist
        // there, as it does after a Maven build.
        try (FileOutputStream out = new FileOutputStream("target/app-start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture of the window: target/app-start.png");
    }

    private static boolean isShown(View view) {
        return view != null && view.getVisibility() == View.VISIBLE;
    }
}
