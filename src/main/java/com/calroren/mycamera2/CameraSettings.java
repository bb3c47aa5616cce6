/*
 * Reads and writes the camera choices through one editor shared by all setters. Each setter
 * applies its change right away, getters read back with built-in defaults, and close() commits
 * synchronously. Changing the orientation also raises a one-shot restart flag, which
 * needsRestart() returns and clears.
 */
package com.calroren.mycamera2;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Pair;

import androidx.preference.PreferenceManager;

/**
 * The in-app camera's choices, kept in the default shared preferences under "camera_*" keys.
 * Each change is applied at once; close() writes them to disk before the camera screen goes.
 */
public class CameraSettings {

    /** True while the user drags the focus bar. */
    public boolean manualFocusActive = false;

    private final SharedPreferences prefs;
    /**
     * One editor kept for the object's whole life. Each put is applied asynchronously, and close()
     * commits whatever it holds.
     */
    private final SharedPreferences.Editor editor;
    /**
     * Set only by setOrientation, and only for a value that differs from the stored one; read and
     * cleared by needsRestart.
     */
    private boolean restart = false;

    public CameraSettings(Context context) {
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        editor = prefs.edit();
    }

    public String getFocusValue(boolean isVideo) {
        // Video and photo keep separate keys; both default to continuous picture focus.
        return prefs.getString(isVideo ? "camera_focus_video" : "camera_focus", "focus_mode_continuous_picture");
    }

    public void setFocusValue(String value) {
        // Writes the key that getFocusValue(false) reads.
        editor.putString("camera_focus", value).apply();
    }

    public String getOrientation() {
        return prefs.getString("camera_orientation", "portrait");
    }

    /** A changed orientation makes the next preview size change rebuild the views. */
    public void setOrientation(String orientation) {
        // Compared with the stored value before the write, so setting the same orientation again
        // does not raise the flag.
        if (!orientation.equals(getOrientation()))
            restart = true;
        editor.putString("camera_orientation", orientation).apply();
    }

    public boolean needsRestart() {
        // Returns the flag once; a second call with no new orientation change returns false.
        boolean r = restart;
        restart = false;
        return r;
    }

    public boolean isAutoStabilization() {
        return prefs.getBoolean("camera_stabilization", false);
    }

    public void setAutoStabilization(boolean value) {
        editor.putBoolean("camera_stabilization", value).apply();
    }

    public boolean isVibrationEnabled() {
        return prefs.getBoolean("camera_vibration", true);
    }

    public void setVibrationEnabled(boolean value) {
        editor.putBoolean("camera_vibration", value).apply();
    }

    public String getFlashValue() {
        return prefs.getString("camera_flash", "flash_auto");
    }

    public void setFlashValue(String value) {
        editor.putString("camera_flash", value).apply();
    }

    public int getExposureCompensation() {
        return prefs.getInt("camera_exposure", 0);
    }

    public void setExposureCompensation(int value) {
        editor.putInt("camera_exposure", value).apply();
    }

    public int getZoom() {
        return prefs.getInt("camera_zoom", 0);
    }

    public void setZoom(int zoom) {
        editor.putInt("camera_zoom", zoom).apply();
    }

    /** The stored preview size, else defaultSize, else 0x0. */
    public Pair<Integer, Integer> getPreviewSize(Pair<Integer, Integer> defaultSize) {
        // Both sides must be positive. A stored width of 1280 with no stored height falls back to
        // defaultSize, and a null default gives 0x0.
        int w = prefs.getInt("camera_preview_w", 0);
        int h = prefs.getInt("camera_preview_h", 0);
        if (w > 0 && h > 0)
            return new Pair<>(w, h);
        return defaultSize != null ? defaultSize : new Pair<>(0, 0);
    }

    public void setPreviewSize(int width, int height) {
        editor.putInt("camera_preview_w", width).putInt("camera_preview_h", height).apply();
    }

    public void close() {
        // commit writes synchronously, so the values are on disk when close returns.
        editor.commit();
    }
}
