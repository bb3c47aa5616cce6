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

    public static int[] getDefaultSize(Page page, Activity activity) {
        return new int[]{0, 0};
    }

    public static int[] getDefaultOffset(Page page, Activity activity) {
        return new int[]{0, 0};
    }
}
