/*
 * Manages the app's Dropbox link. A serialized credential is kept under access-token-cr in the
 * dropbox_send_link preferences, the SDK-held credential is mirrored into it, and the PKCE OAuth
 * flow starts when neither is present. Upload and delete requests become DropboxUploadTask and
 * DropboxDeleteTask instances, created and started under one static lock. syncSettingsLink
 * reconciles the autosave-to-Dropbox preference with the link state. revokeAccess revokes the
 * token on a background thread while clearing the stored credential at once.
 */
package com.zenvetec.mdscan;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceFragmentCompat;

import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.android.Auth;
import com.dropbox.core.android.AuthActivity;
import com.dropbox.core.oauth.DbxCredential;
import com.dropbox.core.v2.DbxClientV2;

import java.util.ArrayList;

public class DropboxAuth {

    /**
     * This key is passed to the SDK when the OAuth flow starts.
     */
    public static final String apiKey = FeatureGate.DROPBOX_APP_KEY;
    
    // Serializes the starting of Dropbox tasks
    static final Object lock = new Object();

    /* Starts the Dropbox OAuth flow when no credential is saved in the
     * preferences nor held by the SDK; always returns true.
     */           
    public boolean ensureAuthorized(Context context) {
        // Mode 0 is Context.MODE_PRIVATE.
        SharedPreferences sharedpref = context.getSharedPreferences("dropbox_send_link", 0);
        String oauth = sharedpref.getString("access-token-cr", null);

        if (oauth == null) {
            // Check dbxCredential stored by the SDK before starting a new OAuth flow.
            oauth = getStoredCredential();
            if (oauth != null) {
                // SDK has a credential but our prefs don't - update our prefs so we
                // don't trigger a new OAuth flow on the next call.
                sharedpref.edit().putString("access-token-cr", oauth).apply();
            }
        }

        if (oauth == null) {
            startOAuth(context);
        }
        return true;
    }

    /**
     * Deletion needs the remote id cached as the document's PDF author. A null or empty id starts
     * no task.
     */
    public static void deleteRemote(Context context, Document document) {

        synchronized (lock) {

            String id = PdfMetaCache.getAuthor(context, document);
            if (id == null || id.length() == 0) return;

            DropboxDeleteTask task = new DropboxDeleteTask(context, document, id);
            task.start();
        }
    }

    static public void uploadDocument(Context context, Document document, String filedir, 
                                    String new_id, boolean check_date) {

        // An upload is skipped only when the cached remote time is strictly newer than the last
        // local save. For example, t=100 and dt=100 still uploads.
        if (check_date) {
            long t = PdfMetaCache.getAuthorTime(context, document);
            long dt = document.getLastSaveTime(context);

            if (t > dt) {
                return;
            }
        }

        // Only the task's creation and start happen under the lock; the date check above runs
        // outside it.
        synchronized (lock) {
            DropboxUploadTask task = new DropboxUploadTask(
                    context, document, filedir, new_id, check_date);
            task.start();
        }
    }

    /**
     * Returns the serialized DbxCredential JSON stored by the Dropbox SDK,
     * or null if no credential is available.
     */
    public static String getStoredCredential() {
        DbxCredential cred = Auth.getDbxCredential();
        if (cred != null) {
            // The credential is serialized to JSON so it can be stored as a plain preference
            // string.
            return DbxCredential.Writer.writeToString(cred);
        }
        return null;
    }

    public static void syncSettingsLink(PreferenceFragmentCompat caller) {

        SharedPreferences sharedpref = caller.getActivity().getSharedPreferences(
                "dropbox_send_link", 0);

        String oauth = getStoredCredential();
        // A non-empty SDK credential takes precedence: it is copied to the preferences and
        // autosave is switched on.
        if (oauth != null && !(oauth.length() == 0)) {
            // we are linked to dropbox, update prefs
            sharedpref.edit().putString("access-token-cr", oauth).apply();
            Preferences.setAutosaveDropbox(caller.getActivity(), true);
            if (caller instanceof SettingsActivityX.AutosavePreferenceFragment)
                ((SettingsActivityX.AutosavePreferenceFragment)caller).updateDropboxPref();
            return;
        }

        // Without an SDK credential, autosave is turned off only if no saved credential exists
        // either. A saved credential leaves the setting unchanged.
        oauth = sharedpref.getString("access-token-cr", null);
        if (oauth == null || oauth.length() == 0) {
            // we are not linked to dropbox nor used to
            Preferences.setAutosaveDropbox(caller.getActivity(), false);
            if (caller instanceof SettingsActivityX.AutosavePreferenceFragment)
                ((SettingsActivityX.AutosavePreferenceFragment)caller).updateDropboxPref();
        }
    }
    
    public static void startOAuth(Context context) {
        String name = context.getString(R.string.app_name);
        // The app's display name is used as the client identifier for the request config.
        DbxRequestConfig config = new DbxRequestConfig(name);
        // Scopes requested from Dropbox
        java.util.ArrayList<String> scopes = new java.util.ArrayList<>();
        scopes.add("account_info.read");
        scopes.add("files.content.write");
        scopes.add("files.content.read");
        scopes.add("sharing.read");
        Auth.startOAuth2PKCE(context, apiKey, config, scopes);
    }

    static Object stateLock = new Object();

    /**
     * The holder signals that no client is set by throwing IllegalStateException, which becomes
     * null here.
     */
    private static DbxClientV2 getClientOrNull() {
        try {
            return DropboxClientHolder2.getClient();
        } catch (IllegalStateException e) {
            return null;
        }
    }

    public void revokeAccess(Activity activity) {
        SharedPreferences sharedpref = activity.getSharedPreferences("dropbox_send_link", 0);
        String oauth = sharedpref.getString("access-token-cr", null);
        if (oauth != null) {
            // Revoke in background thread
            DropboxClientHolder2.initClient(activity, oauth);
            com.dropbox.core.v2.DbxClientV2 client = getClientOrNull();
            if (client != null) {
                // The revoke call runs off the calling thread. Any exception is dropped, and the
                // holder's client is cleared only after a successful revoke.
                Thread thread = new Thread() {
                    @Override
                    public void run() {
                        try {
                            client.auth().tokenRevoke();
                            DropboxClientHolder2.clearClient();
                        } catch (Exception e) {
                            // ignore
                        }
                    }
                };
                thread.start();
            }
            // Local state is cleared without waiting for the revoke thread, and the SDK's static
            // AuthActivity.result is reset as well.
            sharedpref.edit().putString("access-token-cr", null).apply();
            AuthActivity.result = null;
        }
    }
}
