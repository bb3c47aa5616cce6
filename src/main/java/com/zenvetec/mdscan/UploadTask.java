/*
 * Runs one Dropbox upload as a background task and reports the outcome through UploadCallback.
 * doInBackground uploads the file, can create a shared link, and keeps any exception in error.
 * onPostExecute then calls onError or onUploaded, depending on whether metadata came back. It
 * passes the task itself to onUploaded, so the caller can read getSharedLink.
 */
package com.zenvetec.mdscan;

import android.content.Context;
import android.net.Uri;

import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.WriteMode;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

/**
 * Uploads one local file (given as a file URI) into a Dropbox folder, optionally creating a shared
 * link for it. Parameters of execute: the file URI, then the remote folder path.
 */
public class UploadTask extends BackgroundTask<String, Void, FileMetadata> {

    public interface UploadCallback {
        void onError(Exception e);

        void onUploaded(FileMetadata uploaded, UploadTask upl);
    }

    private final Context context;
    private final DbxClientV2 client;
    private final UploadCallback callback;
    private final boolean createLink;
    /**
     * Set by doInBackground when the upload or the link creation throws. It stays null after
     * success and is handed to onError.
     */
    private Exception error;
    private String sharedLink;

    public UploadTask(Context context, DbxClientV2 client, UploadCallback callback, boolean createLink) {
        this.context = context;
        this.client = client;
        this.callback = callback;
        this.createLink = createLink;
    }

    public String getSharedLink() {
        return sharedLink;
    }

    @Override
    protected FileMetadata doInBackground(String... params) {
        File localFile = new File(Uri.parse(params[0]).getPath());
        String remotePath = params[1] + "/" + localFile.getName();
        try (InputStream in = new FileInputStream(localFile)) {
            // WriteMode.ADD with autorename keeps an existing remote file and stores this one
            // under a new name on a clash. The returned metadata can therefore name a different
            // path than remotePath.
            FileMetadata metadata = client.files().uploadBuilder(remotePath)
                    .withMode(WriteMode.ADD)
                    .withAutorename(true)
                    .uploadAndFinish(in);
            if (createLink) {
                // A failure here, after the upload itself succeeded, still lands in the catch and
                // is reported as an error.
                sharedLink = client.sharing().createSharedLinkWithSettings(metadata.getPathLower()).getUrl();
            }
            return metadata;
        } catch (Exception e) {
            error = e;
            return null;
        }
    }

    @Override
    protected void onPostExecute(FileMetadata result) {
        if (result == null) {
            callback.onError(error);
        } else {
            callback.onUploaded(result, this);
        }
    }
}
