/*
 * Uploads a PDF to a Dropbox folder and then offers the file's shared link to other apps. share
 * records the PDF path, file name and activity in static fields, because the upload may have to
 * wait for an OAuth round trip. It first looks for a token cached in the "dropbox_send_link"
 * preferences, then for a stored credential. If neither is found, it starts OAuth and sets
 * pendingAuth. completeAuth then resumes the upload from the same static fields.
 */
package com.zenvetec.mdscan;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.widget.Toast;

import com.dropbox.core.v2.files.FileMetadata;

import java.io.File;

public class DropboxShareHelper {

    /**
     * Set only by share just before OAuth starts, and cleared by completeAuth, so only the first
     * completeAuth call after a started OAuth does any work.
     */
    private static boolean pendingAuth = false;
    private static String pdfPath;
    private static String fileName;
    static Activity activity;

    /**
     * Does not persist anything; it only initializes the shared client in DropboxClientHolder2.
     * Callers write the token to preferences themselves before calling it.
     */
    private static void saveAccessToken(Activity activity, String accessToken)
    {
        DropboxClientHolder2.initClient(activity, accessToken);
    }


    /**
     * Returns true whenever an OAuth started by share was pending, even when no credential came
     * back; in that case nothing is uploaded. The preferences, client and upload all use the
     * activity stored by share, not the parameter.
     */
    public static boolean completeAuth(Activity activity) {

        if (pendingAuth) {
            pendingAuth = false;
            String accessToken = DropboxAuth.getStoredCredential();

            if (accessToken != null) {
                SharedPreferences prefs = DropboxShareHelper.activity.getSharedPreferences("dropbox_send_link", Context.MODE_PRIVATE);
                prefs.edit().putString("access-token-cr", accessToken).apply();
                saveAccessToken(DropboxShareHelper.activity, accessToken);
                uploadPdf();
            }

            return true;
        }
        return false;
    }

    private static void uploadPdf()
    {
        final ProgressDialog progress = new ProgressDialog(activity);
        progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progress.setCancelable(false);
        progress.setMessage(activity.getString(R.string.uploading));

        // The local PDF path is turned into a file URI, and its string form is what UploadTask
        // receives.
        final Uri uri = Uri.fromFile(new File(pdfPath));

        progress.show();

        // The client is read from DropboxClientHolder2, so saveAccessToken must run before this.
        // The task uploads into the "/MDScan PDFs" folder.
        new UploadTask(activity, DropboxClientHolder2.getClient(), new UploadTask.UploadCallback() {

            @Override
            public void onError(Exception e) {
                progress.dismiss();

                // A null exception or an empty message falls back to a generic text, so the toast
                // never shows "ERROR: " alone.
                String msg = null;
                if(e != null)
                    msg = e.getLocalizedMessage();
                if (msg != null && msg.length() > 0) {
                    msg = "ERROR: " + msg;
                } else {
                    msg = "An error has occurred";
                }
                Toast.makeText(DropboxShareHelper.activity, msg, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onUploaded(FileMetadata uploaded, UploadTask upl) {
                // Upload completed successfully

                progress.dismiss();
                try{
                    // The shared link is offered to the apps that send text, titled with the file
                    // name; a failure here is only logged.
                    String url = upl.getSharedLink();
                    FileUtils.shareLink(DropboxShareHelper.activity, fileName, url);
                } catch (Exception e)
                {
                    e.printStackTrace();
                }
            }

        }, true).execute(uri.toString(), "/MDScan PDFs");

    }

    /**
     * Each call resets pendingAuth and overwrites the static path, name and activity. A second
     * share before the first finishes therefore replaces the first's target. A cached token is
     * used directly; a stored credential is cached first, then used.
     */
    public void share(String pdfPath, Activity activity, String fileName) {
        DropboxShareHelper.pendingAuth = false;
        DropboxShareHelper.pdfPath = pdfPath;
        DropboxShareHelper.fileName = fileName;
        DropboxShareHelper.activity = activity;

        SharedPreferences prefs = activity.getSharedPreferences("dropbox_send_link", Context.MODE_PRIVATE);
        String accessToken = prefs.getString("access-token-cr", null);
        if (accessToken == null) {
            accessToken = DropboxAuth.getStoredCredential();
            if (accessToken != null) {
                prefs.edit().putString("access-token-cr", accessToken).apply();
                saveAccessToken(DropboxShareHelper.activity, accessToken);
                uploadPdf();
            }
            else {
                // Start Dropbox authentication
                DropboxShareHelper.pendingAuth = true;
                // pendingAuth is set before OAuth starts so that completeAuth can recognize the
                // return and finish the upload.
                DropboxAuth.startOAuth(DropboxShareHelper.activity);
            }
        } else {
            saveAccessToken(DropboxShareHelper.activity, accessToken);
            uploadPdf();
        }
    }

}
