/*
 * Backs up a zip file to a Google Drive folder, and restores a named backup from it, after a
 * Google sign-in that requests the drive.file scope. Both paths launch sign-in through the
 * activity and stop there. The host activity must pass its result to onActivityResult, which on
 * success builds a shared credential and starts the upload or restore task chosen by the static
 * uploading flag. The pending request's backup path, restore name and callback live on the single
 * instance from getInstance, so a second request made before sign-in finishes overwrites the
 * first. Results and errors appear as plain alerts posted to the UI thread.
 */
package com.zenvetec.mdscan;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.tasks.Tasks;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.GooglePlayServicesAvailabilityIOException;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.services.drive.Drive;

import java.io.File;
import java.io.InputStream;
import java.util.Collections;

public class DriveBackup {

    /**
     * Set by uploadBackup and cleared by restoreBackup; onSignedIn reads it to choose which task
     * to start.
     */
    private static boolean uploading;
    /**
     * Each constructor call replaces this, so the newest instance is the one the static methods
     * use.
     */
    static DriveBackup instance;

    private String backupPath;
    private String restoreName;

    DownloadCallback restoreCallback;
    /**
     * Built in onSignedIn from the signed-in account and passed to each task created after that.
     */
    static GoogleAccountCredential credential;
    /**
     * Replaced by each task's constructor; background work then uses whichever helper was built
     * last.
     */
    private DriveHelper driveHelper;
    /**
     * Name of the Drive folder that holds every backup; upload creates it when missing, and
     * restore fails without it.
     */
    final String backupName = "MDScan Backup";

    public DriveBackup() {
        instance = this;
    }


    static public DriveBackup getInstance() {
        if (instance == null) {
            instance = new DriveBackup();
        }
        return instance;
    }

    /**
     * Uploads backupPath into the backup folder behind a non-cancelable progress dialog. On
     * failure the exception is kept in error, the task is cancelled, and onCancelled picks its
     * message from that error.
     */
    private class UploadTask extends BackgroundTask {
        private Drive drive = null;
        private Exception error = null;
        ProgressDialog progressDialog;
        private Activity activity;

        public UploadTask(Activity activity, GoogleAccountCredential credential) {
            progressDialog = new ProgressDialog(activity);
            progressDialog.setMessage(activity.getString(R.string.uploading));
            progressDialog.setCancelable(false);

            this.activity = activity;

            HttpTransport transport = AndroidHttp.newCompatibleTransport();
            JacksonFactory jsonFactory = JacksonFactory.getDefaultInstance();
            drive = new Drive.Builder(
                    transport, jsonFactory, credential)
                    .setApplicationName(activity.getString(R.string.app_name))
                    .build();

            driveHelper = new DriveHelper(drive);
        }

        @Override
        protected void onPreExecute() {
            progressDialog.show();
        }

        protected String doUpload(Void... params) {
            try {

                String mdscanFolderId = null;

                // Tasks.await blocks this worker thread until each Drive call finishes and throws
                // if the call failed, so the steps run strictly in order and any failure jumps to
                // the catch.
                DriveFile mdscanFolder = Tasks.await(driveHelper.findFolderAsync(backupName));

                if (mdscanFolder != null) {
                    mdscanFolderId = mdscanFolder.getId();
                }

                // The first upload creates the folder. Later uploads delete the earlier file with
                // the same name once the new one is stored, keeping one copy per name.
                String olderBackupId = null;
                if (mdscanFolderId == null) {
                    mdscanFolderId = Tasks.await(driveHelper.createFolderAsync(backupName, null)).getId();
                } else {
                    File backupFile = new File(backupPath);
                    String backupFileName = backupFile.getName();
                    olderBackupId = Tasks.await(driveHelper.findFileIdAsync(backupFileName, mdscanFolderId));
                }

                // The new file is stored before the older one is deleted, so a failed upload
                // throws first and leaves the earlier backup in place.
                if (mdscanFolderId != null) {
                    Tasks.await(driveHelper.uploadFileAsync(
                            new java.io.File(backupPath),
                            "application/zip",
                            mdscanFolderId,
                            false));
                }
                if (olderBackupId != null)
                    Tasks.await(driveHelper.deleteFileAsync(olderBackupId));
                // An empty string marks success; null is returned after a failure.
                return "";
            } catch (Exception ex) {
                error = ex;
                cancel(true);
            }

            return null;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return doUpload();
        }

        protected void showUploadResult(String result) {
            progressDialog.dismiss();
            // Success also goes through showError, which is only a plain alert, here carrying the
            // upload_success text.
            if (result == null) {
                showError(activity, "Unknown error!");
            } else {
                showError(activity, activity.getString(R.string.upload_success));
            }
        }

        @Override
        protected void onPostExecute(Object result) {
            showUploadResult((String) result);
        }

        @Override
        public void onCancelled() {
            progressDialog.dismiss();

            if (error != null) {
                // Play Services problems get the shared Play Services dialog. Auth errors the user
                // can fix launch their recovery intent under REQUEST_AUTHORIZATION. Anything else
                // shows its message.
                if (error instanceof GooglePlayServicesAvailabilityIOException) {
                    DriveUploader.showPlayServicesError(activity,
                            ((GooglePlayServicesAvailabilityIOException) error)
                                    .getConnectionStatusCode());
                } else if (error instanceof UserRecoverableAuthIOException) {
                    android.content.Intent intent = ((UserRecoverableAuthIOException) error).getIntent();
                    FileUtils.startActivityForResult(activity, intent, AppConfig.REQUEST_AUTHORIZATION);
                } else {
                    showError(activity, error.getLocalizedMessage());
                }
            }
        }
    }

    public static void release() {
    }

    /**
     * Finds the backup folder, then the file named restoreName inside it, opens a stream to that
     * file, and on success hands the stream to the callback.
     */
    private class RestoreTask extends BackgroundTask {
        private Drive drive = null;
        InputStream inputStream;
        Activity activity;
        DownloadCallback callback;

        public RestoreTask(Activity activity, DownloadCallback callback, GoogleAccountCredential credential) {
            this.activity = activity;
            this.callback = callback;
            HttpTransport transport = AndroidHttp.newCompatibleTransport();
            JacksonFactory jsonFactory = JacksonFactory.getDefaultInstance();
            drive = new Drive.Builder(
                    transport, jsonFactory, credential)
                    .setApplicationName(activity.getString(R.string.app_name))
                    .build();

            driveHelper = new DriveHelper(drive);
        }

        protected Boolean doDownload(Void... params) {
            try {

                String mdscanFolderId = null;

                DriveFile mdscanFolder = Tasks.await(driveHelper.findFolderAsync(backupName));

                if (mdscanFolder != null) {
                    mdscanFolderId = mdscanFolder.getId();
                }

                // A missing folder, a missing file and any exception all end as false, which shows
                // one generic alert, so the cause is not kept.
                if (mdscanFolderId == null) {
                    return false;
                }

                String fileId = Tasks.await(driveHelper.findFileIdAsync(restoreName, mdscanFolderId));
                if (fileId == null) {
                    return false;
                }

                // The stream is kept in a field so onRestoreResult can pass it to the callback
                // after the background step.
                inputStream = Tasks.await(driveHelper.openFileStreamAsync(fileId));

            } catch (Exception ex) {
                return false;
            }

            return true;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return doDownload();
        }

        protected void onRestoreResult(Boolean result) {
            if (result == false) {
                showError(activity, "Cannot restore backup!");
            } else {
                callback.accept(inputStream);
            }
        }

        @Override
        protected void onPostExecute(Object result) {
            onRestoreResult((Boolean) result);
        }
    }

    /**
     * The mode flag is set before sign-in because it is the only thing that tells onSignedIn which
     * task to start.
     */
    static public void uploadBackup(Activity activity, String path) {
        uploading = true;
        DriveBackup.getInstance().signInForUpload(activity, path);
    }

    static public void restoreBackup(Activity activity, String name, DownloadCallback callback) {
        uploading = false;
        // The callback is stored on the instance because startRestore reads restoreCallback, not
        // the parameter.
        DriveBackup.getInstance().restoreCallback = callback;
        DriveBackup.getInstance().signInForRestore(activity, name, callback);
    }

    private void startUpload(Activity activity) {
        new UploadTask(activity, credential).execute();
    }

    private void startRestore(Activity activity) {
        new RestoreTask(activity, restoreCallback, credential).execute();
    }

    /**
     * Turns the sign-in result intent into an account; success continues in onSignedIn, and
     * failure shows the exception message.
     */
    private static void handleSignInResult(Activity activity, Intent completedTask) {
        GoogleSignIn.getSignedInAccountFromIntent(completedTask)
                .addOnSuccessListener(googleAccount -> onSignedIn(activity, googleAccount))
                .addOnFailureListener(e -> onSignInFailed(activity, e));
    }

    /**
     * Records the file name for the task and launches the sign-in screen; the flow resumes only
     * when the activity forwards its result to onActivityResult.
     */
    private void signInForRestore(Activity activity, String name, DownloadCallback callback) {
        restoreName = name;

        GoogleSignInOptions signInOptions =
                new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                        .requestEmail()
                        .requestScopes(new Scope("https://www.googleapis.com/auth/drive.file"))
                        .build();
        GoogleSignInClient client = GoogleSignIn.getClient(activity, signInOptions);

        FileUtils.startActivityForResult(activity, client.getSignInIntent(), AppConfig.REQUEST_SIGN_IN);
    }

    /**
     * Same sign-in as restore, but it keeps the local zip path for the upload task.
     */
    private void signInForUpload(Activity activity, String path) {
        backupPath = path;

        GoogleSignInOptions signInOptions =
                new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                        .requestEmail()
                        .requestScopes(new Scope("https://www.googleapis.com/auth/drive.file"))
                        .build();
        GoogleSignInClient client = GoogleSignIn.getClient(activity, signInOptions);

        FileUtils.startActivityForResult(activity, client.getSignInIntent(), AppConfig.REQUEST_SIGN_IN);
    }

    // Only a missing Play Services installation counts as unavailable
    public static boolean isPlayServicesAvailable(Context context) {
        // Returns true only while FeatureGate.pendingInit is set and Play Services reports any
        // status other than SERVICE_MISSING; for example, an install that needs updating still
        // counts as available.
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        if (FeatureGate.pendingInit) {
            int result = googleAPI.isGooglePlayServicesAvailable(context);
            if (result != ConnectionResult.SERVICE_MISSING) {
                return true;
            }
        }
        return false;
    }

    private static void onSignedIn(Activity activity, GoogleSignInAccount googleAccount) {
        // The credential asks for the same drive.file scope as the sign-in and uses the account
        // just returned.
        credential =
                GoogleAccountCredential.usingOAuth2(activity,
                        Collections.singleton("https://www.googleapis.com/auth/drive.file"));
        credential.setSelectedAccount(googleAccount.getAccount());

        if (uploading) {
            DriveBackup.getInstance().startUpload(activity);
        } else {
            DriveBackup.getInstance().startRestore(activity);
        }
    }

    private static void onSignInFailed(Activity activity, Exception error) {
        showError(activity, error.getLocalizedMessage());
    }

    /**
     * Only REQUEST_SIGN_IN with RESULT_OK goes on; a cancelled sign-in or any other request code
     * does nothing here and shows no alert.
     */
    public static void onActivityResult(Activity activity, int req, int res, Intent data) {
        if (req == AppConfig.REQUEST_SIGN_IN) {
            if (res == Activity.RESULT_OK) {
                handleSignInResult(activity, data);
            }
        }
    }

    private static void showError(Activity activity, String msg) {
        // Posting to the UI thread lets this be called from any thread; the alert carries only the
        // message and has no buttons.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setMessage(msg);
                builder.show();
            }
        });
    }
}
