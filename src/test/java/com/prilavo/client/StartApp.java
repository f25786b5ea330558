/*
 * Walks the app from PreloadActivity through each activity that the current one starts, building
 * each with Robolectric and printing its visible views, until an activity starts nothing more. The
 * data-server address goes into the app's preferences before the first activity is built, so it is
 * already in place when that activity is set up. Only a PreloadActivity is given time on the main
 * looper. An AccountActivity has its form filled in and submitted before the next started activity
 * is read.
 */
package com.prilavo.client;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import dataserver.DataServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app under Robolectric, doing the host's part: the data-server stand-in serves the
 * sample Data folder, the app's data-server setting points at it, and each activity that the app
 * starts is followed and printed. Run it with: mvn -B test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        // The server listens on a free loopback port, so its URL is only known once it has been
        // constructed.
        DataServer server = new DataServer(DataServer.SAMPLE_DATA, DataServer.projectKey());
        // With this set, the server answers 401 to any request whose Authorization header is not
        // exactly this value.
        server.authorization = "Basic ZGVtbzpkZW1v";
        // commit writes synchronously, so the address is stored before PreloadActivity is built.
        PreloadActivity.preferences(RuntimeEnvironment.getApplication()).edit()
                .putString(PreloadActivity.KEY_DATA_SERVER, server.baseUrl()).commit();
        try {
            Intent next = new Intent(RuntimeEnvironment.getApplication(), PreloadActivity.class);
            while (next != null) {
                Activity activity = Robolectric.buildActivity(
                        Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
                // A PreloadActivity gets at most 20000 ms of polling; any other activity skips the
                // loop.
                long deadline = System.currentTimeMillis() + 20000;
                while (!activity.isFinishing() && activity instanceof PreloadActivity
                        && System.currentTimeMillis() < deadline) {
                    // idle runs what has been posted to the main looper so far, and the 50 ms
                    // sleep gives other threads time to post more.
                    shadowOf(Looper.getMainLooper()).idle();
                    Thread.sleep(50);
                }
                // Runs anything posted after the loop ended; for activities other than
                // PreloadActivity this is the only idle.
                shadowOf(Looper.getMainLooper()).idle();
                System.out.println("== " + activity.getClass().getSimpleName());
                print(activity.getWindow().getDecorView());
                if (activity instanceof MuMainNativeActivity) {
                    print(((MuMainNativeActivity) activity).buttonBar.getContentView());
                }
                // The form is taken to be the first child of the content view, with text fields at
                // indices 0 and 1 and the submit view at 2; another layout breaks these casts.
                if (activity instanceof AccountActivity) {
                    // The person at the screen types the sample account and submits it.
                    ViewGroup form = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
                    ((EditText) form.getChildAt(0)).setText("demo");
                    ((EditText) form.getChildAt(1)).setText("demo");
                    form.getChildAt(2).performClick();
                    System.out.println("   (cuenta demo enviada)");
                }
                // Robolectric removes the intent it returns, so if an activity starts two others
                // only the first is followed; null ends the walk.
                next = shadowOf(activity).getNextStartedActivity();
            }
        } finally {
            // In finally, so the server's port is released even when an activity or a cast fails.
            server.stop();
        }
    }

    /**
     * Depth first: a view that is not VISIBLE is skipped together with its whole subtree.
     */
    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // EditText extends TextView, so it has to be tested first, or its typed text would print
        // instead of its hint.
        if (view instanceof EditText) {
            System.out.println("   [campo] " + ((EditText) view).getHint());
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("   " + ((TextView) view).getText());
        } else if (view instanceof ImageView) {
            // Uses the resource id that Robolectric recorded when the drawable was loaded, so the
            // output names the image resource.
            System.out.println("   [imagen " + view.getResources().getResourceEntryName(
                    shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId()) + "]");
        }
        if (view instanceof ViewGroup) {
            for (int index = 0; index < ((ViewGroup) view).getChildCount(); index++) {
                print(((ViewGroup) view).getChildAt(index));
            }
        }
    }
}
