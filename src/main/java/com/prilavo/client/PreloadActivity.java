/*
 * Start screen that makes sure the game data is current before the game opens. With no saved user
 * it sends the user to AccountActivity and finishes. Otherwise a "data-update" thread runs
 * FileUpdateManager against the data server, using Basic authorization built from the saved
 * credentials. Listener callbacks and the result arrive on that thread and are posted to the
 * main-thread handler. A usable result opens MuMainNativeActivity. Errors show a retry button. The
 * banner is cycled by PreloadCycler, which is scheduled from onStart to onStop and reaches this
 * activity's fields through the static accessors at the end.
 */
package com.prilavo.client;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Start screen: asks for the account when none is saved, then updates the game data while the
 * banner cycles, and opens the game screen once the data is ready.
 */
public final class PreloadActivity extends Activity implements FileUpdateManager.Listener {
    /**
     * The preferences file shared with AccountActivity, BetaReportDialog and the game screen.
     */
    static final String PREFS = "darkzmu_client";
    static final String KEY_USER = "user";
    static final String KEY_PASSWORD = "password";
    /** The data server's base address; runs and tests point it at their own server. */
    static final String KEY_DATA_SERVER = "data_server";
    /** Verifies the data catalog's signature (RSA, X.509, base64). */
    static final String PUBLIC_KEY = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEArG/W5RtGv3WPlVtRsWljUI+8wet6OM/PL3mTvH4HFEsPCWpL/qZQNP5sM2561REvZBoJLZ8POXuot+zGlFAwVbMCEcW9yo57bcjvcNpIriqPPQ0WgGFHJ8UistcPVxooviVLQGXawBu999sxc3vdzydjUtYZsKY6ZUjLpzUblMjjDqNZHvjYqi4EMn0Q4vvxXun0qbgPFs8nJU8GfzK8G8i/xv7BdCX6zl8QFVGiYU+qk8g7EPpsOoKS7H7FPVNv4O1I5cdtnwpTgquzYkAnDHQccZR3wJe8QDnPLytjbTIUWyTMGX0bJVC/RdviBSLVtaTODlknP9uwFxPH1eEWFQIDAQAB";

    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Posted on the handler while the activity is started; it reads and updates the banner through
     * the static accessors.
     */
    private final PreloadCycler cycler = new PreloadCycler(this);
    private ImageView bannerView;
    private final int[] bannerImages = {Resources.mipmap.banner_preload_1, Resources.mipmap.banner_preload_2};
    private int bannerIndex;
    /**
     * Starts true and becomes false only in onStart, so the cycler sees the activity as stopped
     * until the screen is visible.
     */
    private boolean stopped = true;
    private TextView titleView;
    private TextView detailView;
    private TextView downloadView;
    private ProgressBar progressBar;
    private Button retryButton;

    static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    static String dataServer(Context context) {
        return preferences(context).getString(KEY_DATA_SERVER, FileUpdateManager.BASE_URL);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no saved user nothing else is built. finish() closes this screen, and
        // AccountActivity starts it again after saving.
        if (preferences(this).getString(KEY_USER, "").isEmpty()) {
            startActivity(new Intent(this, AccountActivity.class));
            finish();
            return;
        }
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(32, 32, 32, 32);
        bannerView = new ImageView(this);
        bannerView.setImageResource(bannerImages[bannerIndex]);
        layout.addView(bannerView);
        titleView = new TextView(this);
        layout.addView(titleView);
        detailView = new TextView(this);
        layout.addView(detailView);
        progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        // The bar's scale is 0 to 1000, and onProgress sets it to progress.overall.
        progressBar.setMax(1000);
        layout.addView(progressBar);
        downloadView = new TextView(this);
        layout.addView(downloadView);
        retryButton = new Button(this);
        retryButton.setText("Reintentar");
        retryButton.setVisibility(View.GONE);
        // Retry runs the whole update again from the start.
        retryButton.setOnClickListener(view -> startUpdate());
        layout.addView(retryButton);
        setContentView(layout);
        startUpdate();
    }

    @Override
    protected void onStart() {
        super.onStart();
        stopped = false;
        // The first banner change comes 2.4 seconds after the screen becomes visible.
        handler.postDelayed(cycler, 2400L);
    }

    @Override
    protected void onStop() {
        stopped = true;
        // Removes the pending cycler, so the banner does not change while hidden; onStart posts it
        // again.
        handler.removeCallbacks(cycler);
        super.onStop();
    }

    private void startUpdate() {
        retryButton.setVisibility(View.GONE);
        onStage("Preparando datos...", "");
        File files = getFilesDir();
        String user = preferences(this).getString(KEY_USER, "");
        String password = preferences(this).getString(KEY_PASSWORD, "");
        // The header is "Basic " plus base64 of user:password: user u and password p give "Basic
        // dTpw". NO_WRAP keeps it on one line.
        String authorization = "Basic " + Base64.encodeToString(
                (user + ":" + password).getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
        // Network and file work run off the main thread; only the posted results touch views.
        new Thread(() -> {
            try {
                File data = new File(files, "Data");
                FileUpdateManager manager = new FileUpdateManager(data, new File(files, "DataState"),
                        new URL(dataServer(this)), PUBLIC_KEY, authorization, appVersion(this), this, null);
                // isDataUsable is evaluated here, on the worker thread, before the run starts.
                FileUpdateManager.Result result = manager.run(isDataUsable(data), false);
                // The result is handled on the main thread, where views and startActivity are
                // used.
                handler.post(() -> onResult(result));
            } catch (Exception exception) {
                // Every exception, including a bad server address, is posted to the main thread as
                // RoutedRunnable kind 3.
                handler.post(new RoutedRunnable(3, this, exception));
            }
        }, "data-update").start();
    }

    static int appVersion(Context context) throws PackageManager.NameNotFoundException {
        // The install's versionCode; it is sent to the data server and shown in beta reports.
        return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
    }

    private void onResult(FileUpdateManager.Result result) {
        // A required store update leaves the user on this screen with no retry button and does not
        // open the game.
        if (result == FileUpdateManager.Result.STORE_UPDATE_REQUIRED) {
            titleView.setText("Actualizacion requerida");
            detailView.setText("Instala la version mas reciente del juego desde la tienda");
            return;
        }
        // Any other result opens the game, and finish() keeps Back from returning here.
        startActivity(new Intent(this, MuMainNativeActivity.class));
        finish();
    }

    public static void handleError(PreloadActivity activity, Exception exception) {
        activity.titleView.setText("Error al actualizar los datos");
        // String.valueOf shows "null" when the exception has no message.
        activity.detailView.setText(String.valueOf(exception.getMessage()));
        activity.retryButton.setVisibility(View.VISIBLE);
    }

    @Override
    public void onStage(String title, String detail) {
        // Listener callbacks come from the data-update thread, so every view change is posted to
        // the main thread.
        handler.post(() -> {
            titleView.setText(title);
            detailView.setText(detail);
        });
    }

    @Override
    public void onDownload(long done, long total) {
        handler.post(() -> downloadView.setText(done + " / " + total + " bytes"));
    }

    @Override
    public void onProgress(FileUpdateManager.Progress progress) {
        handler.post(() -> progressBar.setProgress(progress.overall));
    }

    @Override
    public boolean isDataUsable(File dataDir) {
        // File.list returns null when the path is not a readable directory, so the data counts as
        // usable only when the directory exists and has at least one entry.
        String[] names = dataDir.list();
        return names != null && names.length > 0;
    }

    /**
     * These accessors expose private state to PreloadCycler in the same package.
     */
    static boolean isStopped(PreloadActivity activity) {
        return activity.stopped;
    }

    static ImageView bannerView(PreloadActivity activity) {
        return activity.bannerView;
    }

    static int[] bannerImages(PreloadActivity activity) {
        return activity.bannerImages;
    }

    static int bannerIndex(PreloadActivity activity) {
        return activity.bannerIndex;
    }

    static void setBannerIndex(PreloadActivity activity, int index) {
        activity.bannerIndex = index;
    }

    static Handler handler(PreloadActivity activity) {
        return activity.handler;
    }
}
