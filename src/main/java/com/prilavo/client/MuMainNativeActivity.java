/*
 * Hosts the native game engine and passes the saved start settings to it as Intent extras. The
 * extras must be written before super.onCreate, where the engine loads. onCreate picks the backend
 * from GraphicsBackendPreferences and begins either its pending attempt or a study of an untried
 * backend. onDestroy completes that attempt when the activity finishes. The on-screen buttons and
 * the text field live in PopupWindows over the engine's surface. Button taps become key codes for
 * nativeKey; text edits become deletions and insertions for nativeText. The engine calls
 * requestText and reportRenderer on this activity.
 */
package com.prilavo.client;

import android.app.Dialog;
import android.app.NativeActivity;
import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Game screen: the native engine draws on the window's surface, with the on-screen buttons and the
 * text input over it in popup windows. The start settings reach the engine as Intent extras, read when it loads.
 */
public final class MuMainNativeActivity extends NativeActivity {
    static final String EXTRA_SHORT_EDGE = "short_edge";
    static final String EXTRA_FRAME_RATE = "frame_rate";
    static final String EXTRA_BACKEND = "backend";
    static final String EXTRA_MANUAL_ANGLE_GLES = "manual_angle_gles";
    /** The backend the engine uses when it is handed none. */
    static final int MAIN_BACKEND = 0;
    /**
     * The array index is the backend number used by the preferences, and the settings dialog lists
     * only indexes that are still selectable.
     */
    static final String[] BACKEND_LABELS = {"OpenGL ES", "ANGLE GLES", "ANGLE Vulkan"};
    /** Each button's art and the keyboard key that the engine takes for it; 0 opens the settings. */
    private static final int[][] BUTTONS = {
            {Resources.mipmap.balo, KeyEvent.KEYCODE_V},
            {Resources.mipmap.character, KeyEvent.KEYCODE_C},
            {Resources.mipmap.hit, KeyEvent.KEYCODE_SPACE},
            {Resources.mipmap.map, KeyEvent.KEYCODE_M},
            {Resources.mipmap.minimap, KeyEvent.KEYCODE_TAB},
            {Resources.mipmap.setting, 0}};

    private final Handler handler = new Handler(Looper.getMainLooper());
    GraphicsBackendPreferences backendPreferences;
    /**
     * -1 when no backend is handed to the engine, which then uses MAIN_BACKEND.
     */
    private int backend;
    /**
     * True when this run is a study attempt, so onDestroy completes it with completeStudy instead
     * of complete.
     */
    private boolean study;
    PopupWindow buttonBar;
    PopupWindow textWindow;
    private EditText textInput;
    /**
     * The text the engine is known to have; each edit is diffed against it.
     */
    private String sentText = "";

    native void nativeKey(int keyCode);

    native void nativeText(int deleteCount, String insertion);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        backendPreferences = new GraphicsBackendPreferences(this);
        backend = backendPreferences.selectedBackend();
        boolean manualAngleGles = backendPreferences.manualAngleGlesRequested();
        // With no saved choice, the run studies the first untried backend other than MAIN_BACKEND.
        // If there is none or it cannot begin, backend stays -1.
        if (backend == -1) {
            int candidate = backendPreferences.nextStudy(MAIN_BACKEND, manualAngleGles);
            if (candidate != -1 && backendPreferences.beginStudy(candidate, manualAngleGles)) {
                backend = candidate;
                study = true;
            }
        } else if (!backendPreferences.begin(backend)) {
            backend = -1;
        }
        // These extras must be in place before super.onCreate, because the engine reads them when
        // it loads.
        getIntent().putExtra(EXTRA_SHORT_EDGE, RenderResolution.selected(this))
                .putExtra(EXTRA_FRAME_RATE, RenderFrameRate.selected(this))
                .putExtra(EXTRA_BACKEND, backend)
                .putExtra(EXTRA_MANUAL_ANGLE_GLES, manualAngleGles);
        super.onCreate(savedInstanceState);

        // The engine owns the window's surface and input, so the controls live in windows of their own.
        LinearLayout buttons = new LinearLayout(this);
        for (int[] button : BUTTONS) {
            ImageView view = new ImageView(this);
            view.setImageResource(button[0]);
            // The tag carries the key code, or 0 for the settings button, and onViewClick reads it
            // back.
            view.setTag(button[1]);
            view.setOnClickListener(new ActivityClickListener(this, 1));
            buttons.addView(view);
        }
        buttonBar = new PopupWindow(buttons, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        View screen = getWindow().getDecorView();
        // The bar is shown in a posted runnable, after the decor view is attached and has a window
        // token that showAtLocation can use.
        screen.post(() -> buttonBar.showAtLocation(screen, Gravity.BOTTOM | Gravity.END, 0, 0));
        textInput = new EditText(this);
        textInput.setSingleLine(true);
        textInput.setImeOptions(EditorInfo.IME_ACTION_DONE);
        textInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence text, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence text, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable text) {
                String current = text.toString();
                // sentText is updated on every change, so each delta is measured from the last
                // text sent, and unchanged text sends nothing.
                ImeTextDelta delta = ImeTextDelta.between(sentText, current);
                sentText = current;
                if (delta.deleteCount > 0 || !delta.insertion.isEmpty()) {
                    nativeText(delta.deleteCount, delta.insertion);
                }
            }
        });
        // Every editor action, not only Done, closes the field and the keyboard.
        textInput.setOnEditorActionListener((view, actionId, event) -> {
            hideTextInput();
            return true;
        });
        // The popup is focusable so the EditText can take focus and receive the keyboard's input.
        textWindow = new PopupWindow(textInput, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        textWindow.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
    }

    @Override
    protected void onDestroy() {
        buttonBar.dismiss();
        textWindow.dismiss();
        // Only a finishing destroy completes the attempt, as a success. A destroy for a
        // configuration change does not, and a process that dies before reaching this leaves the
        // attempt pending.
        if (isFinishing() && backend != -1) {
            if (study) {
                backendPreferences.completeStudy(backend, true);
            } else {
                backendPreferences.complete(backend, true);
            }
        }
        super.onDestroy();
    }

    /** Called by the engine, from its own thread, when the game asks for text. */
    public void requestText(String currentText) {
        // The engine calls this from its own thread, so the field is set up on the main thread
        // through RoutedRunnable kind 2.
        handler.post(new RoutedRunnable(2, this, currentText));
    }

    /** Called by the engine with its GL renderer's name once the surface is up. */
    public void reportRenderer(String glRenderer) {
        // A renderer name containing "Mali" records a Mali GPU; a null name records another GPU.
        backendPreferences.detectGpu(glRenderer != null && glRenderer.contains("Mali"));
    }

    public static void handleText(MuMainNativeActivity activity, String text) {
        // The field starts from the engine's text; only later edits go back to it.
        activity.sentText = text;
        activity.textInput.setText(text);
        // The cursor is placed at the end of the text.
        activity.textInput.setSelection(text.length());
        activity.textWindow.showAtLocation(activity.getWindow().getDecorView(), Gravity.TOP, 0, 0);
        activity.textInput.requestFocus();
        inputMethods(activity).showSoftInput(activity.textInput, InputMethodManager.SHOW_IMPLICIT);
    }

    private void hideTextInput() {
        inputMethods(this).hideSoftInputFromWindow(textInput.getWindowToken(), 0);
        textWindow.dismiss();
    }

    private static InputMethodManager inputMethods(Context context) {
        return (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    public static void onViewClick(MuMainNativeActivity activity, View view) {
        // The tag is the Integer set in onCreate; unboxing gives the key code.
        int key = (Integer) view.getTag();
        if (key == 0) {
            activity.openSettings();
        } else {
            activity.nativeKey(key);
        }
    }

    private void openSettings() {
        Dialog dialog = new Dialog(this);
        dialog.setOwnerActivity(this);
        dialog.setTitle("Ajustes");
        LinearLayout list = new LinearLayout(this);
        list.setOrientation(LinearLayout.VERTICAL);
        Point size = RenderResolution.displaySize(this);
        int resolution = RenderResolution.selected(this);
        addHeading(list, "Resolucion");
        // The automatic choice saves value 0; its label shows the dimensions that automatic mode
        // gives on this display.
        addChoice(dialog, list, 0, 0, "Automatico (" + RenderResolution.dimensionsLabel(0, size.x, size.y, true) + ")",
                resolution == 0);
        for (int index = 0; index < RenderResolution.SHORT_EDGES.length; index++) {
            int edge = RenderResolution.SHORT_EDGES[index];
            // Only short edges supported on this display are offered.
            if (RenderResolution.supported(edge, size.x, size.y)) {
                addChoice(dialog, list, 0, edge, RenderResolution.LABELS[index] + " - "
                        + RenderResolution.dimensionsLabel(edge, size.x, size.y, false), resolution == edge);
            }
        }
        int frameRate = RenderFrameRate.selected(this);
        addHeading(list, "Limite de FPS");
        for (int index = 0; index < RenderFrameRate.PRESETS.length; index++) {
            addChoice(dialog, list, 1, RenderFrameRate.PRESETS[index], RenderFrameRate.LABELS[index],
                    frameRate == RenderFrameRate.PRESETS[index]);
        }
        int selectedBackend = backendPreferences.selectedBackend();
        addHeading(list, "Motor grafico");
        for (int index = 0; index < BACKEND_LABELS.length; index++) {
            // Blocked backends are left out of the list.
            if (backendPreferences.selectable(index)) {
                addChoice(dialog, list, 2, index, BACKEND_LABELS[index], selectedBackend == index);
            }
        }
        addHeading(list, "Beta");
        // The report entry has group 3 and is never checked.
        addChoice(dialog, list, 3, 0, "Reportar problema", false);
        ScrollView scroll = new ScrollView(this);
        scroll.addView(list);
        dialog.setContentView(scroll);
        dialog.show();
    }

    private static void addHeading(LinearLayout list, String text) {
        TextView heading = new TextView(list.getContext());
        heading.setText(text);
        heading.setPadding(24, 24, 24, 8);
        list.addView(heading);
    }

    /** A choice's tag holds its group (0 resolution, 1 frame rate, 2 backend, 3 report) and value. */
    private static void addChoice(Dialog dialog, LinearLayout list, int group, int value, String text,
            boolean current) {
        TextView choice = new TextView(list.getContext());
        // A check mark flags the saved value; the other rows get spaces of about the same width.
        choice.setText((current ? "\u2713 " : "    ") + text);
        choice.setPadding(24, 12, 24, 12);
        choice.setTag(new int[]{group, value});
        choice.setOnClickListener(new DialogClickListener(dialog, 1));
        list.addView(choice);
    }

    public static void onDialogViewClick(Dialog dialog, View view) {
        // The owner was set in openSettings, so the cast gives this activity.
        MuMainNativeActivity activity = (MuMainNativeActivity) dialog.getOwnerActivity();
        int[] choice = (int[]) view.getTag();
        // The dialog closes before the choice is saved, so each choice is a single tap.
        dialog.dismiss();
        boolean saved;
        switch (choice[0]) {
            case 0: {
                Point size = RenderResolution.displaySize(activity);
                saved = RenderResolution.save(activity, choice[1], size.x, size.y);
                break;
            }
            case 1: saved = RenderFrameRate.save(activity, choice[1]); break;
            // Selecting fails for a blocked backend, and the toast then reports that the setting
            // could not be saved.
            case 2: saved = activity.backendPreferences.select(choice[1]); break;
            // Group 3 opens the report dialog and returns without a toast.
            default: BetaReportDialog.show(activity); return;
        }
        // The new values are only read from the extras when the engine next loads, hence the
        // message about the next start.
        Toast.makeText(activity, saved ? "Se aplicara en el proximo inicio del juego"
                : "No se pudo guardar el ajuste", Toast.LENGTH_SHORT).show();
    }
}
