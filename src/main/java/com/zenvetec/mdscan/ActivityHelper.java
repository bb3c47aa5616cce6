/*
 * Holds a static attach hook for an Activity whose body is empty.
 */
package com.zenvetec.mdscan;

import android.app.Activity;

public abstract class ActivityHelper {
    static public void attach(Activity activity){
    }

}
