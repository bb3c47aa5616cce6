package com.zenvetec.mdscan;

import android.app.Activity;

/**
 * Fixed defaults: both features are off, and size and offset are {0, 0} for every page.
 */
public abstract class ScannerDefaults {
    public static boolean isFeatureEnabled() {
        return false;
    }

    public static boolean isAutoCapture() {
        return false;
    }

    public static int[] getDefaultSize(ScanPage page, Activity activity) {
        return new int[]{0, 0};
    }

    public static int[] getDefaultOffset(ScanPage page, Activity activity) {
        return new int[]{0, 0};
    }

    /**
     * OCR engines 3 and 4 belong to the scanner feature, which is off: no words are recognised,
     * and the result is the {word count, average confidence} of a failed run.
     */
    public static int[] recognizeEngine3(ScanPage page, Activity activity) {
        return new int[]{0, 0};
    }

    public static int[] recognizeEngine4(ScanPage page, Activity activity) {
        return new int[]{0, 0};
    }
}
