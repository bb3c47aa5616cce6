package com.zenvetec.mdscan;

import androidx.appcompat.app.AppCompatDelegate;

import n0.b_2;

public class MyApplication extends b_2 {

    static {
        // Runs once at class load, before any activity inflates vector resources.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }
}
