/*
 * Offers doNothing, which takes an activity and does nothing.
 */
package com.zenvetec.mdscan;

import android.app.Activity;

public abstract class NoOpHelper {
    static void doNothing(Activity activity) {
    }
}
