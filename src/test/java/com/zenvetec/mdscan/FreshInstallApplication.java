package com.zenvetec.mdscan;

import android.content.Context;

import androidx.core.content.FileProvider;
import androidx.work.impl.WorkManagerImpl;

import java.lang.reflect.Field;
import java.util.Map;

/**
 * The application under test (robolectric.properties). Robolectric gives every test a fresh install
 * (empty settings, new files folder) but keeps static state for the whole run: this resets the
 * process-wide start-up flag, the open document, FileProvider's cached roots and WorkManager, as a
 * new process would, so each test starts from its own files folder and not from the previous one's.
 */
public class FreshInstallApplication extends MyApplication {
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        try {   // before the providers are installed
            Field roots = FileProvider.class.getDeclaredField("sCache");
            roots.setAccessible(true);
            ((Map<?, ?>) roots.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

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
        try {
            for (String name : new String[] {"sDelegatedInstance", "sDefaultInstance"}) {
                Field workManager = WorkManagerImpl.class.getDeclaredField(name);
                workManager.setAccessible(true);
                workManager.set(null, null);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        super.onCreate();
    }
}
