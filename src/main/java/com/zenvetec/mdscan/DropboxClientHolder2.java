/*
 * Holds one shared Dropbox client: initClient builds it once from a serialized credential,
 * getClient hands it out, and clearClient drops it so the next initClient can build a new one.
 */
package com.zenvetec.mdscan;

import android.content.Context;

import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.oauth.DbxCredential;
import com.dropbox.core.v2.DbxClientV2;

public abstract class DropboxClientHolder2 {
    private static DbxClientV2 client;

    public static DbxClientV2 getClient() {
        if (client == null) {
            throw new IllegalStateException("Client not initialized.");
        }
        return client;
    }

    /**
     * Does nothing when a client already exists, so a different token is ignored until clearClient
     * runs.
     */
    public static void initClient(Context context, String initToken) {
        if (client == null) {
            DbxRequestConfig config;
            DbxCredential credential;

            try {
                credential = DbxCredential.Reader.readFully(initToken);
            }
            catch (Exception ex) {
                // An unreadable credential leaves the client unset, so a later getClient throws.
                return;
            }

            String appName = context.getString(R.string.app_name);
            config = new DbxRequestConfig(appName);
            client = new DbxClientV2(config, credential);
        }
    }

    public static void clearClient() {
        client = null;
    }
}
