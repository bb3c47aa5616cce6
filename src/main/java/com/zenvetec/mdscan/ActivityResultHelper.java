package com.zenvetec.mdscan;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Point;
import android.util.DisplayMetrics;

/**
 * Checks before the drawing and signing screens open, and the results they send back.
 */
public abstract class ActivityResultHelper {

    /**
     * True when the drawing screen would not fit in memory; the memory error is then shown and
     * the screen must not open. A signature is drawn on a screen-sized canvas, a page drawing on
     * the current page at the given fit scale; the canvas and its rendered copy take 4 bytes a
     * pixel each.
     */
    public static boolean checkLimit(Activity activity, boolean sign, float fitScale) {
        long pixels;
        if (sign) {
            DisplayMetrics dm = activity.getResources().getDisplayMetrics();
            pixels = (long) dm.widthPixels * dm.heightPixels;
        } else {
            ScanPage page = Document.getInstance().getPage(Document.getCurrentPage());
            if (page == null) return false;
            Point size = Utils.getBitmapSize(page.getPageImagePath());
            float scale = Math.max(fitScale, 1.0f);
            pixels = (long) (Math.max(size.x, 0) * scale) * (long) (Math.max(size.y, 0) * scale);
        }
        Runtime rt = Runtime.getRuntime();
        long free = rt.maxMemory() - (rt.totalMemory() - rt.freeMemory());
        if (pixels * 4 * 2 <= free) return false;

        AppConfig.lastError = AppConfig.ErrorCode.ERROR_MEMORY;
        AppConfig.showLastError(activity);
        return true;
    }

    /**
     * A signature drawn in NewSignActivity (requested under requestCodeNewSign) was saved and made the
     * current one; true tells the caller to show it.
     */
    public static boolean handleActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        return requestCode == AppConfig.requestCodeNewSign && resultCode == Activity.RESULT_OK
                && Preferences.getCurSignature(activity) != null;
    }
}
