/*
 * Deletes a file from Dropbox in the background. The token is read only from preferences; with no
 * token, or on any exception, the result is false. Only a successful delete passes an empty value
 * to PdfMetaCache.setAuthor.
 */
package com.zenvetec.mdscan;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Deletes a document's uploaded PDF from Dropbox by its remote id, then forgets the id.
 */
public class DropboxDeleteTask extends BackgroundTask<Void, Void, Boolean> {
    private final Context context;
    private final Document document;
    private final String fileId;

    public DropboxDeleteTask(Context context, Document document, String fileId) {
        this.context = context;
        this.document = document;
        this.fileId = fileId;
    }

    /**
     * Returning this allows the task to be built and started in one expression.
     */
    public DropboxDeleteTask start() {
        execute();
        return this;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        SharedPreferences prefs = context.getSharedPreferences("dropbox_send_link", Context.MODE_PRIVATE);
        String accessToken = prefs.getString("access-token-cr", null);
        // With no stored token the task ends at once, without starting a Dropbox link.
        if (accessToken == null) return false;
        try {
            DropboxClientHolder2.initClient(context, accessToken);
            DropboxClientHolder2.getClient().files().deleteV2(fileId);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        if (deleted) {
            PdfMetaCache.setAuthor(context, document, "");
        }
    }
}
