/*
 * Turns on AppCompat vector drawables from resources in a static block, before any application
 * instance is created.
 */
package com.zenvetec.mdscan;

import androidx.appcompat.app.AppCompatDelegate;

import android.app.Application;

public class MyApplication extends Application {

    static {
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }
}
