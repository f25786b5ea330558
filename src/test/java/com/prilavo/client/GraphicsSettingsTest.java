/*
 * Robolectric tests of how the settings dialog and the app's exit records shape the next start of
 * the game screen. Choices clicked in the settings list are saved and come back as intent extras
 * of a freshly built activity. A native crash recorded for this process blocks the backend it ran,
 * and a normal finish approves the backend studied on the first start.
 */
package com.prilavo.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.os.Process;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.shadows.ShadowToast;

/**
 * At mdpi one dp is one pixel, so the screen is 1080 x 2400 px, which the resolution labels show.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1080dp-h2400dp-mdpi")
public class GraphicsSettingsTest {
    private static ActivityController<MuMainNativeActivity> start() {
        return Robolectric.buildActivity(MuMainNativeActivity.class).setup();
    }

    /** Opens the settings from the game screen's button and returns the choice showing text. */
    private static TextView choice(MuMainNativeActivity activity, String text) {
        // Each call reopens the settings dialog and searches the latest one; the check-mark prefix
        // marking the current choice is removed before comparing.
        MuMainNativeActivity.onViewClick(activity, activity.buttonBar.getContentView().findViewWithTag(0));
        ViewGroup list = (ViewGroup) ((ViewGroup) ShadowDialog.getLatestDialog()
                .findViewById(android.R.id.content)).getChildAt(0);
        list = (ViewGroup) list.getChildAt(0);
        for (int index = 0; index < list.getChildCount(); index++) {
            TextView view = (TextView) list.getChildAt(index);
            if (view.getText().toString().trim().replace("\u2713 ", "").equals(text)) {
                return view;
            }
        }
        throw new AssertionError("no choice " + text);
    }

    @Test
    public void savedChoicesAreHandedToTheEngineAtTheNextStart() {
        MuMainNativeActivity activity = start().get();
        // Before anything is saved, Automatico carries the check mark.
        assertTrue(choice(activity, "Automatico").getText().toString().startsWith("\u2713"));
        // A resolution change is not applied live; the toast says it takes effect at the next
        // start.
        choice(activity, "FHD (1080) - 2400 x 1080 px").performClick();
        assertEquals("Se aplicara en el proximo inicio del juego", ShadowToast.getTextOfLatestToast());
        choice(activity, "60 FPS").performClick();
        choice(activity, "ANGLE GLES").performClick();
        assertTrue(choice(activity, "60 FPS").getText().toString().startsWith("\u2713"));

        // A second activity reads the saved choices: short edge 1080, 60 fps and backend 1 with
        // the manual ANGLE GLES flag; the default -2 would show a missing extra.
        MuMainNativeActivity next = start().get();
        assertEquals(1080, next.getIntent().getIntExtra(MuMainNativeActivity.EXTRA_SHORT_EDGE, -2));
        assertEquals(60, next.getIntent().getIntExtra(MuMainNativeActivity.EXTRA_FRAME_RATE, -2));
        assertEquals(1, next.getIntent().getIntExtra(MuMainNativeActivity.EXTRA_BACKEND, -2));
        assertTrue(next.getIntent().getBooleanExtra(MuMainNativeActivity.EXTRA_MANUAL_ANGLE_GLES, false));
    }

    @Test
    public void nativeCrashBlocksTheBackendAtTheNextStart() {
        Context context = RuntimeEnvironment.getApplication();
        // The host gives the process a real pid, and the app reads the clock that Robolectric keeps.
        ShadowProcess.setPid(4242);
        // Backend 2 is selected before the start, so the launch carries it as the backend extra.
        new GraphicsBackendPreferences(context).select(2);
        MuMainNativeActivity crashed = start().get();
        assertEquals(2, crashed.getIntent().getIntExtra(MuMainNativeActivity.EXTRA_BACKEND, -2));
        // The exit record uses this process's pid and name, REASON_CRASH_NATIVE and the shadow
        // clock's current time, so it falls within the attempt that the start began.
        ApplicationExitInfo exit = ShadowActivityManager.ApplicationExitInfoBuilder.newBuilder().setPid(Process.myPid())
                .setProcessName(context.getApplicationInfo().processName)
                .setReason(ApplicationExitInfo.REASON_CRASH_NATIVE)
                .setTimestamp(ShadowSystem.currentTimeMillis()).build();
        shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).addApplicationExitInfo(exit);

        // The next start finds the native crash, blocks backend 2 and passes -1 as the backend.
        MuMainNativeActivity next = start().get();
        assertEquals(-1, next.getIntent().getIntExtra(MuMainNativeActivity.EXTRA_BACKEND, -2));
        assertFalse(next.backendPreferences.selectable(2));
    }

    @Test
    public void normalFinishApprovesTheBackendTried() {
        ActivityController<MuMainNativeActivity> first = start();
        // Nothing is chosen yet, so the first start studies the ANGLE Vulkan backend.
        assertEquals(2, first.get().getIntent().getIntExtra(MuMainNativeActivity.EXTRA_BACKEND, -2));
        // finish() followed by the full pause, stop and destroy cycle ends the run normally, so
        // the next start keeps backend 2 and reports it as selected.
        first.get().finish();
        first.pause().stop().destroy();
        MuMainNativeActivity next = start().get();
        assertEquals(2, next.getIntent().getIntExtra(MuMainNativeActivity.EXTRA_BACKEND, -2));
        assertNotNull(next.backendPreferences);
        assertEquals(2, next.backendPreferences.selectedBackend());
    }
}
