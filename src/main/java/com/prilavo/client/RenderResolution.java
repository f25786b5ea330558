/*
 * Chooses and stores the render resolution's short edge, limited to the presets in SHORT_EDGES and
 * to the screen's own short edge. selected passes the stored value through resolve with the real
 * display size, save rejects values the screen can't take, and dimensionsLabel builds the size
 * text for a choice.
 */
package com.prilavo.client;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;

final class RenderResolution {
    private static final String PREFS = "darkzmu_graphics";
    private static final String KEY = "resolution_short_edge";
    static final int[] SHORT_EDGES = {720, 1080, 1440};
    static final String[] LABELS = {"HD (720)", "FHD (1080)", "QHD (1440)"};
    private RenderResolution() {
    }

    public static int selected(Activity activity) {
        Point size = displaySize(activity);
        return selected(activity, size.x, size.y);
    }

    public static int selected(Context context, int width, int height) {
        return resolve(context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getInt(KEY, 0),
                width, height);
    }

    public static int resolve(int shortEdge, int width, int height) {
        // The legacy value 432 is treated as 720.
        if (shortEdge == 432) {
            shortEdge = 720;
        }
        if (supported(shortEdge, width, height)) {
            return shortEdge;
        }
        // If the stored value doesn't fit, the cap is that preset, 1080 for 0, or no cap for any
        // other value, and the largest fitting preset under the cap wins. For example, 1440 on
        // 1080x2400 gives 1080, and 0 on 720x1600 gives 720.
        int requested = isPreset(shortEdge) ? shortEdge : (shortEdge == 0 ? 1080 : Integer.MAX_VALUE);
        for (int index = SHORT_EDGES.length - 1; index >= 0; index--) {
            int candidate = SHORT_EDGES[index];
            if (candidate <= requested && supported(candidate, width, height)) {
                return candidate;
            }
        }
        // Reached when even 720 exceeds the screen's short edge or a dimension is not positive.
        return 0;
    }

    public static boolean save(Context context, int shortEdge, int width, int height) {
        // A 0 is saveable only on a real screen too small for every preset; 0 on 1080x2400 is
        // refused because resolve(0) gives 1080 there.
        if (!supported(shortEdge, width, height)
                && !(shortEdge == 0 && width > 0 && height > 0
                && resolve(0, width, height) == 0)) {
            return false;
        }
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putInt(KEY, shortEdge).apply();
        return true;
    }

    public static boolean supported(int shortEdge, int width, int height) {
        return isPreset(shortEdge) && width > 0 && height > 0 && shortEdge <= Math.min(width, height);
    }

    public static Point displaySize(Activity activity) {
        Point size = new Point();
        // getRealSize reports the full display in its current orientation, without subtracting
        // system decorations.
        activity.getWindowManager().getDefaultDisplay().getRealSize(size);
        return size;
    }

    public static String dimensionsLabel(int shortEdge, int width, int height, boolean automatic) {
        int longEdge = Math.max(width, height);
        int screenShortEdge = Math.min(width, height);
        if (screenShortEdge <= 0) {
            return "No disponible";
        }
        if (automatic) {
            // Fits within 720 on the short edge and 1280 on the long edge and never scales up;
            // 720x1600 gives min(1, 0.8) = 0.8, so 1280 x 576.
            double scale = Math.min((double) 720 / screenShortEdge, (double) 1280 / longEdge);
            scale = Math.min(1, scale);
            int outputWidth = Math.max(1, (int) (longEdge * scale));
            int outputHeight = Math.max(1, (int) (screenShortEdge * scale));
            return outputWidth + " x " + outputHeight + " px";
        }
        // A non-preset, or a preset at least as large as the screen, shows the native size.
        if (!isPreset(shortEdge) || shortEdge >= screenShortEdge) {
            return longEdge + " x " + screenShortEdge + " px";
        }
        // Scales the long edge by shortEdge/screenShortEdge, works in long to avoid overflow and
        // adds half the divisor to round; 2400x1080 at 720 gives (1728000 + 540) / 1080 = 1600.
        int outputWidth = (int) (((long) longEdge * shortEdge + screenShortEdge / 2)
                / screenShortEdge);
        return outputWidth + " x " + shortEdge + " px";
    }

    private static boolean isPreset(int shortEdge) {
        for (int preset : SHORT_EDGES) {
            if (shortEdge == preset) {
                return true;
            }
        }
        return false;
    }
}
