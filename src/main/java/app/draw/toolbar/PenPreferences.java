/*
 * Reads and writes drawing-tool settings in the default SharedPreferences, and each getter falls
 * back to a default when its key is missing. Color and size keys are built per tool type as "st_"
 * + type + suffix, so each type keeps its own values. Default sizes scale with maxSize, which
 * setMaxSize derives from the drawing area, so it should run before these getters if the defaults
 * are to fit the surface. Setters use apply, which updates the in-memory values at once and writes
 * to disk in the background.
 */
package app.draw.toolbar;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Paint;

import androidx.preference.PreferenceManager;

public abstract class PenPreferences {
    /**
     * Shorter side of the drawing area in pixels, at least 640 once setMaxSize has run, and 800
     * before that.
     */
    private static int maxSize = 800;

    public static int getColor(Context context, String type) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

        // The key is built from the tool type, e.g. "st_marker_color". An absent key marks an unset
        // value and falls back to a per-type default.
        String key = "st_" + type + "_color";
        int color = preferences.getInt(key, -1);

        // contains is checked instead of comparing with -1 because -1 is a real color, opaque
        // white, and a stored white must not read back as unset.
        if (preferences.contains(key)) {
            return color;
        } else {
            switch (type) {
                case "marker":
                    return Color.YELLOW;
                case "brush":
                    return Color.BLUE;
                default:
                    return Color.RED;
            }
        }
    }

    public static int getSize(Context context, String type) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

        int size = preferences.getInt("st_" + type + "_size", -1);

        // Here -1 serves as the unset marker, so a stored size of -1 reads back as the type's
        // default.
        if (size != -1) {
            return size;
        } else {
            switch (type) {
                case "brush":
                    // With the starting maxSize of 800, a brush gets max(3, 4) = 4 and any other
                    // type max(13, 4) = 13; with a 1080-pixel shorter side they are 4 and 18.
                    return Math.max(maxSize / 240, 4);
                default:
                    return Math.max(maxSize / 60, 4);
            }
        }
    }

    public static String getBrushType(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString("sp_brushtype", "brush");
    }

    public static String getFontFamily(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString("sp_fontfamily", "sans-serif");
    }

    public static PenType getPen(Context context) {
        // The stored int id is mapped back through PenType.fromId, and an unset pen reads as id 1.
        return PenType.fromId(PreferenceManager.getDefaultSharedPreferences(context).getInt("st_pen", 1));
    }

    public static Paint.Align getTextAlign(Context context) {
        // Stored as 0 for left, 1 for center and 2 for right; any other stored value reads as
        // left.
        switch (PreferenceManager.getDefaultSharedPreferences(context).getInt("st_text_align", 0)) {
            case 2:
                return Paint.Align.RIGHT;
            case 1:
                return Paint.Align.CENTER;
            default:
                return Paint.Align.LEFT;
        }
    }

    public static boolean isTextBold(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("st_text_bold", false);
    }

    public static int getTextColor(Context context) {
        // Text color has its own key, separate from the per-type tool colors, and reads as black
        // when unset.
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("st_text_color", Color.BLACK);
    }

    public static boolean isTextItalic(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("st_text_italic", false);
    }

    public static int getTextSize(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        int size = prefs.getInt("st_text_size", -1);

        if (size != -1) {
            return size;
        } else {
            // Integer division: 800 / 26 gives 30, and the 640 floor gives 24.
            return maxSize / 26;
        }
    }

    public static boolean isTextUnderlined(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("st_text_underlined", false);
    }

    public static boolean isZoomEnabled(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("sp_zoomer", true);
    }

    public static void setMaxSize(int width, int height) {
        // Takes the shorter side and raises it to at least 640, so 480 by 800 gives 640 and 1080
        // by 1920 gives 1080.
        maxSize = Math.min(width, height);
        maxSize = Math.max(640, maxSize);
    }

    public static void setColor(Context context, String type, int color) {
        SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(context).edit();

        // This is the same key getColor reads, so setting one type's color leaves the other types
        // unchanged.
        prefs.putInt("st_" + type + "_color", color);

        prefs.apply();
    }

    public static void setSize(Context context, String type, int size) {
        SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(context).edit();

        prefs.putInt("st_" + type + "_size", size);

        prefs.apply();
    }

    public static void setBrushType(Context context, String type) {
        SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(context).edit();

        prefs.putString("sp_brushtype", type);

        prefs.apply();
    }

    public static void setFontFamily(Context context, String family) {
        SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(context).edit();

        prefs.putString("sp_fontfamily", family);

        prefs.apply();
    }

    public static void setPen(Context context, PenType type) {
        SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(context).edit();

        // Stores the id from getId, which getPen maps back with PenType.fromId.
        prefs.putInt("st_pen", type.getId());

        prefs.apply();
    }

    public static void setTextAlign(Context context, Paint.Align align) {
        int value;
        // Mirrors getTextAlign: RIGHT is stored as 2, CENTER as 1 and LEFT as 0.
        switch (align) {
            case RIGHT:
                value = 2;
                break;
            case CENTER:
                value = 1;
                break;
            default:
                value = 0;
                break;
        }
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();

        editor.putInt("st_text_align", value);

        editor.apply();
    }

    public static void setTextBold(Context context, boolean bold) {
        SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(context).edit();

        prefs.putBoolean("st_text_bold", bold);

        prefs.apply();
    }

    public static void setTextColor(Context context, int color) {
        SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(context).edit();

        prefs.putInt("st_text_color", color);

        prefs.apply();
    }

    public static void setTextItalic(Context context, boolean italic) {
        SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(context).edit();

        prefs.putBoolean("st_text_italic", italic);

        prefs.apply();
    }

    public static void setTextSize(Context context, int size) {
        SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(context).edit();

        prefs.putInt("st_text_size", size);

        prefs.apply();
    }

    public static void setTextUnderlined(Context context, boolean underlined) {
        SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(context).edit();

        prefs.putBoolean("st_text_underlined", underlined);

        prefs.apply();
    }

    public static void setZoomEnabled(Context context, boolean enabled) {
        SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(context).edit();

        prefs.putBoolean("sp_zoomer", enabled);

        prefs.apply();
    }
}
