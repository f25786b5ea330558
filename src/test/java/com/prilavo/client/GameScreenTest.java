/*
 * Robolectric tests of the game screen's input paths into the engine, observed through
 * EngineShadow.sent, which records one string per message. Button clicks become key messages, the
 * settings button opens a dialog instead, and edits in the text window are sent as text messages
 * built from ImeTextDelta, which the last test checks directly.
 */
package com.prilavo.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;

import engine.EngineShadow;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class GameScreenTest {
    private MuMainNativeActivity activity;

    @Before
    public void start() {
        // sent is static, so it is cleared before each activity starts to keep messages from
        // earlier tests out.
        EngineShadow.sent.clear();
        activity = Robolectric.buildActivity(MuMainNativeActivity.class).setup().get();
    }

    /**
     * Buttons are found by the drawable resource they were created from, not by their position in
     * the bar.
     */
    private View button(int image) {
        ViewGroup buttons = (ViewGroup) activity.buttonBar.getContentView();
        for (int index = 0; index < buttons.getChildCount(); index++) {
            View view = buttons.getChildAt(index);
            if (shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId() == image) {
                return view;
            }
        }
        throw new AssertionError("no button " + image);
    }

    @Test
    public void buttonClickSendsItsKeyToTheEngine() {
        button(Resources.mipmap.map).performClick();
        button(Resources.mipmap.hit).performClick();
        assertEquals(Arrays.asList("key " + KeyEvent.KEYCODE_M, "key " + KeyEvent.KEYCODE_SPACE), EngineShadow.sent);
    }

    @Test
    public void settingButtonOpensTheSettingsDialog() {
        button(Resources.mipmap.setting).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity, dialog.getOwnerActivity());
        assertTrue(EngineShadow.sent.isEmpty());
    }

    @Test
    public void textEditsReachTheEngineAsDeletesAndInsertions() {
        // Prefilling the field with abc sends nothing. Changing it to abd sends text 1 d, one
        // deletion and the insertion d, and abdé then sends text 0 é; the done action closes the
        // window.
        activity.requestText("abc");
        shadowOf(Looper.getMainLooper()).idle();
        EditText input = (EditText) activity.textWindow.getContentView();
        assertTrue(activity.textWindow.isShowing());
        assertEquals("abc", input.getText().toString());
        assertTrue(EngineShadow.sent.isEmpty());
        input.setText("abd");
        input.setText("abdé");
        assertEquals(Arrays.asList("text 1 d", "text 0 é"), EngineShadow.sent);
        input.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertFalse(activity.textWindow.isShowing());
    }

    /**
     * The transition is named in each failure message.
     */
    private static void assertDelta(String previous, String current, int deleteCount, String insertion) {
        ImeTextDelta delta = ImeTextDelta.between(previous, current);
        assertEquals(previous + " -> " + current, deleteCount, delta.deleteCount);
        assertEquals(previous + " -> " + current, insertion, delta.insertion);
    }

    @Test
    public void imeTextDeltaRules() {
        // A surrogate pair that differs only in its low half is replaced whole.
        assertDelta("a\uD83D\uDE00", "a\uD83D\uDE01", 1, "\uD83D\uDE01");
        // Dropping one of two emoji gives deleteCount 1 although the pair spans two chars, so
        // deletions count code points.
        assertDelta("\uD83D\uDE00\uD83D\uDE00", "\uD83D\uDE00", 1, "");
        // With no common prefix, all three characters are deleted and the whole new text is
        // inserted.
        assertDelta("abc", "xyz", 3, "xyz");
        assertDelta("abc", "ab", 1, "");
        assertDelta("abc", "abc", 0, "");
    }
}
