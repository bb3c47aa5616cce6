/*
 * Static activity hooks that do nothing here: shouldIntercept always returns false, shouldFinish
 * always returns true, and the create, resume, new-intent, destroy and activity-result hooks have
 * empty bodies.
 */
package com.zenvetec.mdscan;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public abstract class ActivityHooks2 {
    static boolean shouldIntercept(Activity activity) {
        return false;
    }
    static boolean shouldFinish(Activity activity) {
        return true;
    }
    static void onActivityResultHook(int requestCode, int resultCode, Intent data) {
    }
    static void onCreateHook(Activity activity, Bundle savedInstanceState) {

    }

    static void onResumeHook(Activity activity) {

    }

    public static void onNewIntentHook(Activity activity, Intent intent) {

    }

    static void onDestroyHook(Activity activity) {

    }
}
