/*
 * Shows the server's beta report page in a WebView inside a dialog over the game, and answers the
 * page's requests. The page calls the MuReport methods off the main thread. They store any
 * callback name in a static field and post a BetaReportAction or RoutedRunnable to the main-thread
 * handler. The dialog, WebView and owning activity live in static fields: show() sets them and
 * onDismissed() clears them. sendInfo() and hideForCapture() do nothing once owner is null.
 * Results return to the page through deliverToPage(), which runs "callback(json);" in the WebView.
 */
package com.prilavo.client;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.PixelCopy;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;

import java.io.ByteArrayOutputStream;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The beta report page of the game's server, in a dialog over the game screen. The page calls the
 * "MuReport" interface from a WebView thread; each call is posted to the main thread.
 */
final class BetaReportDialog {
    /**
     * Bound to the main looper, so dialog, WebView and PixelCopy work posted from the page's calls
     * runs on the UI thread.
     */
    private static final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Only one dialog is tracked; calling show() again replaces all three references with the new
     * dialog's.
     */
    private static Dialog shownDialog;
    private static WebView webView;
    private static MuMainNativeActivity owner;
    /**
     * Holds the latest requested callback name; a second request made before the first is handled
     * replaces it.
     */
    private static String infoCallback;
    private static String captureCallback;

    private BetaReportDialog() {
    }

    static void show(MuMainNativeActivity activity) {
        Dialog dialog = new Dialog(activity);
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        Button close = new Button(activity);
        close.setText("Cerrar");
        close.setOnClickListener(new DialogClickListener(dialog, 0));
        layout.addView(close);
        WebView page = new WebView(activity);
        page.getSettings().setJavaScriptEnabled(true);
        page.addJavascriptInterface(new PageInterface(activity), "MuReport");
        layout.addView(page, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT));
        dialog.setContentView(layout);
        dialog.setOnDismissListener(new DialogDismissListener());
        dialog.setOnKeyListener(new DialogKeyListener());
        // The references are stored before the page loads, so calls the page makes while loading
        // already find the dialog, view and owner.
        shownDialog = dialog;
        webView = page;
        owner = activity;
        try {
            // The path is absolute, so it replaces any path on the data server address: a base
            // with path /api/ resolves to /beta-report/ on the same host.
            page.loadUrl(new URL(new URL(PreloadActivity.dataServer(activity)), "/beta-report/").toString());
        } catch (MalformedURLException exception) {
            // A malformed data server setting shows a plain-text message instead of a page.
            page.loadData("Direccion del servidor invalida", "text/plain", "UTF-8");
        }
        dialog.show();
    }

    /** What the report page may call. */
    static final class PageInterface {
        /**
         * Used only by openLink to start the view intent.
         */
        private final Activity activity;

        PageInterface(Activity activity) {
            this.activity = activity;
        }

        @JavascriptInterface
        public void close() {
            handler.post(new BetaReportAction(0));
        }

        @JavascriptInterface
        public void requestInfo(String callback) {
            // The callback is stored before the action is posted, so the action that runs on the
            // main thread reads this request's name.
            infoCallback = callback;
            handler.post(new BetaReportAction(1));
        }

        @JavascriptInterface
        public void requestCapture(String callback) {
            captureCallback = callback;
            handler.post(new BetaReportAction(2));
        }

        @JavascriptInterface
        public void openLink(String url) {
            handler.post(new RoutedRunnable(0, activity, Uri.parse(url)));
        }
    }

    static void dismissShownDialog() {
        if (shownDialog != null) {
            shownDialog.dismiss();
        }
    }

    static void dismissDialog(Dialog dialog, View view) {
        dialog.dismiss();
    }

    static void onDismissed(DialogInterface dialog) {
        // Clears state only for the tracked dialog, so dismissing an older dialog cannot wipe the
        // references of a newer one.
        if (dialog == shownDialog) {
            shownDialog = null;
            webView = null;
            owner = null;
        }
    }

    static boolean onBackKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        // Returns false when the key is not Back or the page has no history, which lets the dialog
        // handle Back itself.
        if (keyCode != KeyEvent.KEYCODE_BACK || webView == null || !webView.canGoBack()) {
            return false;
        }
        // Both key-down and key-up are consumed, but the page goes back only on key-up, so one
        // press moves back one page.
        if (event.getAction() == KeyEvent.ACTION_UP) {
            webView.goBack();
        }
        return true;
    }

    /** Hands the page the app version, the device and the current graphics settings. */
    static void sendInfo() {
        if (owner == null) {
            return;
        }
        try {
            JSONObject info = new JSONObject()
                    .put("appVersion", PreloadActivity.appVersion(owner))
                    .put("model", Build.MODEL)
                    .put("android", Build.VERSION.RELEASE)
                    .put("resolution", RenderResolution.selected(owner))
                    .put("frameRate", RenderFrameRate.selected(owner))
                    .put("backend", owner.backendPreferences.selectedBackend())
                    .put("gpuProfile", owner.backendPreferences.gpuProfile());
            // The object is sent as its JSON text, together with the callback name saved by
            // requestInfo.
            handler.post(new RoutedRunnable(1, infoCallback, info.toString()));
        } catch (PackageManager.NameNotFoundException | JSONException exception) {
            // Failing to read the app's own package info, or a JSON error, becomes an unchecked
            // exception on the main thread.
            throw new IllegalStateException(exception);
        }
    }

    /** Hides the dialog, captures the game screen, shows the dialog again and hands the page the image. */
    static void hideForCapture() {
        if (owner == null) {
            return;
        }
        // The dialog and callback are captured now, so a later dismiss or a new capture request
        // cannot change which dialog is shown again or which callback receives this image.
        Dialog dialog = shownDialog;
        View screen = owner.getWindow().getDecorView();
        // Bitmap.createBitmap rejects zero sizes, so a view that has not been laid out still gets
        // a 1x1 bitmap.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, screen.getWidth()), Math.max(1, screen.getHeight()),
                Bitmap.Config.ARGB_8888);
        String callback = captureCallback;
        // The dialog is hidden while the copy is taken and shown again in the result listener,
        // whether or not the copy succeeded.
        dialog.hide();
        PixelCopy.request(owner.getWindow(), bitmap, result -> {
            dialog.show();
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
            // On failure the page gets an empty string instead of a data URL; the bitmap is
            // compressed in either case.
            String image = result == PixelCopy.SUCCESS
                    ? "data:image/png;base64," + Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP) : "";
            // JSONObject.quote turns the image text into a quoted, escaped string literal, which
            // is valid as the call's argument.
            deliverToPage(callback, JSONObject.quote(image));
        }, handler);
    }

    static void openExternalFromPage(Activity activity, Uri uri) {
        activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
    }

    /** Calls the page's callback with a JSON value. */
    static void deliverToPage(String callback, String json) {
        if (webView != null && callback != null) {
            // The name is used as written: callback "onInfo" with {"a":1} runs onInfo({"a":1});.
            // Nothing runs after the dialog is dismissed or when no callback was given.
            webView.evaluateJavascript(callback + "(" + json + ");", null);
        }
    }
}
