/*
 * Supplies static activity hooks whose lifecycle methods do nothing and whose menu-view lookup
 * returns null.
 */
package com.zenvetec.mdscan;

import android.app.Activity;
import android.view.View;

public abstract class ActivityUtils {

    static int counter;

    public static void onResume(Activity activity){
    }

    public static void onPause(Activity activity){
    }

    public static View findMenuView(Activity activity){ return null;}
}
