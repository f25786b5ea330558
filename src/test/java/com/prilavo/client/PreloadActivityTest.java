/*
 * Robolectric tests of the preload flow against a local DataServer serving sample data, whose URL
 * is saved in preferences before each test. They cover the rotating banner, the account form that
 * must be complete before credentials are saved, a full update that installs data and opens the
 * game screen, and a catalog signed with a foreign key, which shows an error and a retry button
 * that runs the update again.
 */
package com.prilavo.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import dataserver.DataServer;

import java.io.File;
import java.nio.file.Files;
import java.security.KeyPairGenerator;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PreloadActivityTest {
    private DataServer server;

    @Before
    public void startServer() throws Exception {
        // The catalog is signed with the project key, which the app accepts; the authorization
        // value is set on the server object.
        server = new DataServer(DataServer.SAMPLE_DATA, DataServer.projectKey());
        server.authorization = "Basic ZGVtbzpkZW1v";
        PreloadActivity.preferences(RuntimeEnvironment.getApplication()).edit()
                .putString(PreloadActivity.KEY_DATA_SERVER, server.baseUrl()).commit();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Saved credentials let the preload screen proceed without starting the account form.
     */
    private static void saveAccount() {
        PreloadActivity.preferences(RuntimeEnvironment.getApplication()).edit()
                .putString(PreloadActivity.KEY_USER, "demo").putString(PreloadActivity.KEY_PASSWORD, "demo").commit();
    }

    /**
     * The form is the content view's first child. Tests reach its views by index: 1 title, 2
     * detail and 5 retry on the preload screen; 0 user, 1 password, 2 button and 3 message on the
     * account screen.
     */
    private static ViewGroup form(Activity activity) {
        return (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** Runs the main looper until the update thread has posted its outcome. */
    private static void awaitUpdate(PreloadActivity activity) throws InterruptedException {
        // The update runs on another thread, so the loop sleeps 25 ms and drains the main looper
        // up to 400 times, about 10 seconds, until the activity finishes or the retry button
        // appears.
        View retry = form(activity).getChildAt(5);
        for (int wait = 0; wait < 400 && !activity.isFinishing() && retry.getVisibility() != View.VISIBLE; wait++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void bannerCyclesUntilTheActivityStops() {
        saveAccount();
        // With the server stopped the update can't succeed, so the activity stays on the preload
        // screen while the banner is watched.
        server.stop();
        ActivityController<PreloadActivity> controller = Robolectric.buildActivity(PreloadActivity.class).setup();
        PreloadActivity activity = controller.get();
        // 2400 ms plus a 300 ms margin lets the banner advance once, to index 1 and the second
        // image; 10 more seconds after stop leave it at 1, so the cycle ends with the activity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2400 + 300));
        assertEquals(1, PreloadActivity.bannerIndex(activity));
        assertEquals(Resources.mipmap.banner_preload_2,
                shadowOf(PreloadActivity.bannerView(activity).getDrawable()).getCreatedFromResId());
        controller.pause().stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10000));
        assertEquals(1, PreloadActivity.bannerIndex(activity));
    }

    @Test
    public void accountFormRefusesEmptyFieldsAndSavesAFilledOne() {
        PreloadActivity preload = Robolectric.buildActivity(PreloadActivity.class).setup().get();
        // With no saved account, the preload screen starts AccountActivity.
        Intent next = shadowOf(preload).getNextStartedActivity();
        assertEquals(AccountActivity.class.getName(), next.getComponent().getClassName());
        AccountActivity account = Robolectric.buildActivity(AccountActivity.class, next).setup().get();
        ViewGroup form = form(account);
        ((EditText) form.getChildAt(0)).setText("demo");
        // Only the user is filled in, so the click shows the prompt, saves nothing and keeps the
        // form open.
        form.getChildAt(2).performClick();
        assertEquals("Escribe el usuario y la contrasena", ((TextView) form.getChildAt(3)).getText().toString());
        assertFalse(PreloadActivity.preferences(account).contains(PreloadActivity.KEY_USER));
        assertFalse(account.isFinishing());

        ((EditText) form.getChildAt(1)).setText("secreto");
        // With both fields filled in, the password is saved, the preload screen is started again
        // and the form finishes.
        form.getChildAt(2).performClick();
        assertEquals("secreto", PreloadActivity.preferences(account).getString(PreloadActivity.KEY_PASSWORD, null));
        assertEquals(PreloadActivity.class.getName(),
                shadowOf(account).getNextStartedActivity().getComponent().getClassName());
        assertTrue(account.isFinishing());
    }

    @Test
    public void fullUpdateFromTheServerOpensTheGameScreen() throws Exception {
        saveAccount();
        PreloadActivity activity = Robolectric.buildActivity(PreloadActivity.class).setup().get();
        awaitUpdate(activity);
        assertEquals(MuMainNativeActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // The installed file holds the sample data's content, and the server's request log shows
        // the catalog was fetched.
        File installed = new File(activity.getFilesDir(), "Data/Item/Item.txt");
        assertEquals("Espada corta\nEscudo pequeno\n", new String(Files.readAllBytes(installed.toPath())));
        assertTrue(server.requests.contains("manifest.json"));
    }

    @Test
    public void badCatalogSignatureShowsTheErrorAndRetry() throws Exception {
        saveAccount();
        server.stop();
        // A server signing with a fresh random key yields a catalog that the app rejects with the
        // signature message.
        server = new DataServer(DataServer.SAMPLE_DATA, KeyPairGenerator.getInstance("RSA").generateKeyPair().getPrivate());
        PreloadActivity.preferences(RuntimeEnvironment.getApplication()).edit()
                .putString(PreloadActivity.KEY_DATA_SERVER, server.baseUrl()).commit();
        PreloadActivity activity = Robolectric.buildActivity(PreloadActivity.class).setup().get();
        awaitUpdate(activity);
        ViewGroup form = form(activity);
        assertEquals("Error al actualizar los datos", ((TextView) form.getChildAt(1)).getText().toString());
        assertEquals("Firma del catalogo invalida", ((TextView) form.getChildAt(2)).getText().toString());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Clearing the log shows the retry fetches the catalog again; the retry button hides while
        // the new attempt runs.
        server.requests.clear();
        form.getChildAt(5).performClick();
        assertEquals(View.GONE, form.getChildAt(5).getVisibility());
        awaitUpdate(activity);
        assertTrue(server.requests.contains("manifest.json"));
    }
}
