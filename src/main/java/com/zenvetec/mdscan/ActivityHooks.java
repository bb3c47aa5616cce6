/*
 * Two static hooks that take an activity for entering and leaving; both bodies are empty.
 */
package com.zenvetec.mdscan;

import android.app.Activity;

public abstract class ActivityHooks {
    static void onEnter(Activity activity) {
    }

    static void onExit(Activity activity) {

    }
}
