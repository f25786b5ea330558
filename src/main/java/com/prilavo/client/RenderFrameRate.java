/*
 * Stores a frame-rate limit in shared preferences and accepts only values from PRESETS; LABELS
 * holds the display text for each preset at the same index.
 */
package com.prilavo.client;

import android.content.Context;

final class RenderFrameRate {
    private static final String PREFS = "darkzmu_graphics";
    private static final String KEY = "frame_rate_limit";
    /**
     * 0 pairs with the automatic label and -1 with the unlimited one.
     */
    static final int[] PRESETS = {0, 30, 45, 60, 90, 120, -1};
    static final String[] LABELS = {
            "Automatico", "30 FPS", "45 FPS", "60 FPS", "90 FPS", "120 FPS", "Sin limite"};

    private RenderFrameRate() {
    }

    public static int selected(Context context) {
        int value = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getInt(KEY, 0);
        // A stored value missing from PRESETS maps to index 0, so 50 reads back as 0.
        return PRESETS[indexOf(value)];
    }

    public static boolean save(Context context, int value) {
        // indexOf falls back to 0, so a non-preset fails here, e.g. 50 gives PRESETS[0] = 0, which
        // is not 50; apply writes asynchronously after true is returned.
        if (PRESETS[indexOf(value)] != value) {
            return false;
        }
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putInt(KEY, value).apply();
        return true;
    }

    public static int indexOf(int value) {
        for (int index = 0; index < PRESETS.length; index++) {
            if (PRESETS[index] == value) {
                return index;
            }
        }
        return 0;
    }
}
