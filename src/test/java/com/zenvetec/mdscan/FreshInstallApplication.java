package com.zenvetec.mdscan;

import java.lang.reflect.Field;

/**
 * The application under test (robolectric.properties). Robolectric gives every test a fresh install
 * (empty settings, new files folder) but keeps static state for the whole run: this resets the
 * process-wide start-up flag and the open document, as a new process would, so each test starts
 * from its own files folder and not from the previous test's.
 */
public class FreshInstallApplication extends MyApplication {
    @Override
    public void onCreate() {
        try {
            Field initState = AppConfig.class.getDeclaredField("initState");
            initState.setAccessible(true);
            initState.setInt(null, -1);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        Document.setInstance(null);
        super.onCreate();
    }
}
