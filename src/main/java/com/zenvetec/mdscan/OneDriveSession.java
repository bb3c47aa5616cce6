package com.zenvetec.mdscan;

import android.app.Activity;
import android.content.Context;

import androidx.preference.Preference;

import com.onedrive.sdk.extensions.IOneDriveClient;
import com.onedrive.sdk.extensions.OneDriveClient;

/**
 * The signed-in OneDrive client, shared by every OneDrive task, and the autosave entry points.
 */
public class OneDriveSession {

    static IOneDriveClient oneDriveClient = null;

    public void signIn(Context context) {
        if (oneDriveClient == null) {
            oneDriveClient = new OneDriveClient(context.getApplicationContext());
        }
    }

    /**
     * Turning OneDrive autosave on signs in; the switch goes back off when that fails.
     */
    public void connect(Activity activity, Preference preference) {
        signIn(activity);
        if (oneDriveClient == null) {
            Preferences.setAutosaveOnedrive(activity, false);
        }
    }

    public void disconnect(Activity activity) {
        oneDriveClient = null;
    }

    /**
     * Autosave after a document change. The PDF at path is uploaded, or one is written when path is
     * null; an upload newer than the last local save is left alone.
     */
    public void startSync(Context context, Document document, String path, String name, boolean overwrite) {
        new OneDriveUploadTask(context, document, path, name, overwrite).execute();
    }

    /**
     * Uploads the document again, for instance after a rename.
     */
    public void sync(Activity activity, Document document) {
        new OneDriveUploadTask(activity, document, null, document.getSafeTitle(), false).execute();
    }
}
