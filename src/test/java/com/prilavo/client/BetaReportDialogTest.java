/*
 * Robolectric tests of the beta report dialog, which setUp opens through the game screen's
 * settings button and that dialog's last list entry. Each test calls the page's JavaScript bridge
 * directly and checks what the WebView or the activity then does: a callback script evaluated with
 * JSON data or a PNG capture, back-key navigation inside the page, links handed to a view intent,
 * and dismissal.
 */
package com.prilavo.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class BetaReportDialogTest {
    private MuMainNativeActivity activity;
    private Dialog dialog;
    private WebView page;
    private BetaReportDialog.PageInterface bridge;

    /** Opens the report from the settings dialog's "Reportar problema" entry. */
    @Before
    public void open() {
        // setup() runs the activity through creation and resume, so the button bar exists before
        // it is clicked.
        activity = Robolectric.buildActivity(MuMainNativeActivity.class).setup().get();
        // Tag 0 marks the settings button, whose click shows the settings dialog as the latest
        // dialog.
        activity.buttonBar.getContentView().findViewWithTag(0).performClick();
        // The content's first child wraps the list of choices, and the report item must be its
        // last entry.
        ViewGroup list = (ViewGroup) ((ViewGroup) ((ViewGroup) ShadowDialog.getLatestDialog()
                .findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        TextView report = (TextView) list.getChildAt(list.getChildCount() - 1);
        assertEquals("Reportar problema", report.getText().toString().trim());
        report.performClick();
        dialog = ShadowDialog.getLatestDialog();
        // The WebView is the layout's second child; the first is the control that
        // dismissalForgetsTheShownDialog clicks to close the dialog.
        ViewGroup layout = (ViewGroup) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
        page = (WebView) layout.getChildAt(1);
        // The bridge is fetched from the shadow under the name the page uses, so tests call its
        // methods as page script would.
        bridge = (BetaReportDialog.PageInterface) shadowOf(page).getJavascriptInterface("MuReport");
    }

    private ShadowWebView pageShadow() {
        return shadowOf(page);
    }

    /**
     * Bridge calls post their work to the main looper, so each call is followed by idle() before
     * its effect is checked.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void reportPageGetsItsDataAndClosesItself() throws Exception {
        assertTrue(dialog.isShowing());
        assertTrue(pageShadow().getLastLoadedUrl().endsWith("/beta-report/"));
        // The argument names the page function to call back; the script comes as recibir(<json>);,
        // and the prefix plus the two closing characters are stripped to parse the JSON.
        bridge.requestInfo("recibir");
        idle();
        String script = pageShadow().getLastEvaluatedJavascript();
        assertTrue(script.startsWith("recibir(") && script.endsWith(");"));
        JSONObject info = new JSONObject(script.substring("recibir(".length(), script.length() - 2));
        // 95 is the app version also handed to FileUpdateManager in its tests; frame rate 0 is the
        // automatic setting.
        assertEquals(95, info.getInt("appVersion"));
        assertEquals(0, info.getInt("frameRate"));
        bridge.close();
        idle();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void backKeyGoesBackInThePageWhileItCan() {
        KeyEvent up = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK);
        // With no page history the key is not consumed. Once canGoBack is true, both the down and
        // the up event are consumed, yet goBack runs once for the pair; other key codes are never
        // consumed.
        assertFalse(BetaReportDialog.onBackKey(dialog, KeyEvent.KEYCODE_BACK, up));
        pageShadow().setCanGoBack(true);
        assertTrue(BetaReportDialog.onBackKey(dialog, KeyEvent.KEYCODE_BACK,
                new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertTrue(BetaReportDialog.onBackKey(dialog, KeyEvent.KEYCODE_BACK, up));
        assertEquals(1, pageShadow().getGoBackInvocations());
        assertFalse(BetaReportDialog.onBackKey(dialog, KeyEvent.KEYCODE_MENU, up));
    }

    @Test
    public void linksOpenOutsideTheApp() {
        bridge.openLink("https://example.org/ayuda");
        idle();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Uri.parse("https://example.org/ayuda"), intent.getData());
    }

    @Test
    public void dismissalForgetsTheShownDialog() {
        ((ViewGroup) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0).performClick();
        idle();
        assertFalse(dialog.isShowing());
        bridge.requestInfo("recibir");
        idle();
        // After dismissal the bridge no longer reaches the page, so nothing is evaluated.
        assertNull(pageShadow().getLastEvaluatedJavascript());
    }

    @Test
    public void captureIsDeliveredWithTheDialogShownAgain() {
        // The capture arrives as a PNG data URL whose slash is escaped by the JSON encoding, and
        // the dialog is showing again afterwards.
        bridge.requestCapture("captura");
        idle();
        String script = pageShadow().getLastEvaluatedJavascript();
        assertTrue(script.startsWith("captura(\"data:image\\/png;base64,iVBOR"));
        assertTrue(dialog.isShowing());
    }
}
