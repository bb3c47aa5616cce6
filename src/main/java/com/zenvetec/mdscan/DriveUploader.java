/*
 * Uploads a PDF to Google Drive and shares its web link. startSignIn stores the path and share
 * title and launches Google sign-in. The hosting activity must forward results to
 * onActivityResult, which leads to onSignedIn, the account picker or authorization, and each of
 * these ends in startUpload. startUpload runs an UploadTask that finds or creates a shared folder,
 * uploads the file, reads back its link and passes it to FileUtils.shareLink. A failure cancels
 * the task, and onCancelled turns it into an error dialog, a toast or a new authorization request
 * that comes back through onActivityResult.
 */
package com.zenvetec.mdscan;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Toast;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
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
import com.google.api.services.drive.DriveScopes;

import java.io.File;
import java.util.Collections;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class DriveUploader
{
    /**
     * The constructor sets this, not getInstance, so any later new DriveUploader() replaces it and
     * the static callbacks then act on that newest instance.
     */
    private static DriveUploader INSTANCE = null;
    private static final String[] DRIVE_SCOPES = {DriveScopes.DRIVE, DriveScopes.DRIVE_FILE};
    /**
     * Shared by all instances and set in onSignedIn. startAccountChooser, startUpload and the
     * account-picker branch all dereference it, so they need onSignedIn to have run first.
     */
    static GoogleAccountCredential credential;
    /**
     * Replaced by each UploadTask constructor and read by that task's upload.
     */
    private DriveHelper driveFiles;
    /**
     * Set by startSignIn on the caller's thread and read later when the background upload opens
     * the file.
     */
    private String filePath;
    private String shareTitle;

    final Executor executor = Executors.newSingleThreadExecutor();

    public static DriveUploader getInstance()
    {
        if (INSTANCE == null)
        {
            // The constructor stores the new object in INSTANCE, so the result of new can be
            // discarded.
            new DriveUploader();
        }
        return INSTANCE;
    }

    public DriveUploader()
    {
        INSTANCE = this;
    }

    private static void startAccountChooser(Activity activity)
    {
        Intent intent = credential.newChooseAccountIntent();
        FileUtils.startActivityForResult(activity, intent, AppConfig.REQUEST_ACCOUNT_PICKER);
    }

    private static void handleSignInIntent(Activity activity, Intent data)
    {
        // Returns at once; one of the two listeners runs later, when the sign-in task completes.
        GoogleSignIn.getSignedInAccountFromIntent(data)
                .addOnSuccessListener(googleAccount -> onSignedIn(activity, googleAccount))
                .addOnFailureListener(exception -> onSignInFailed(activity, exception));
    }

    private boolean isNetworkConnected(Activity activity)
    {
        ConnectivityManager connectivityManager = (ConnectivityManager)activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // A null active network, such as in airplane mode, gives false.
        return networkInfo != null && networkInfo.isConnected();
    }

    private static void onSignedIn(Activity activity, GoogleSignInAccount googleAccount)
    {
        // Only the DRIVE_FILE scope is used, the same scope startSignIn requests at sign-in.
        credential = GoogleAccountCredential.usingOAuth2(
                activity, Collections.singleton(DriveScopes.DRIVE_FILE));
        credential.setSelectedAccount(googleAccount.getAccount());
        getInstance().startUpload(activity);
    }

    private static void onSignInFailed(Activity activity, Exception exception)
    {
        showToast(activity, exception.getLocalizedMessage());
    }

    /**
     * Returns true when the request code belongs to this class, so the caller can skip its own
     * handling. A sign-in result that is not RESULT_OK is not consumed by the first branch and
     * falls through to the checks below.
     */
    public static boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent intent)
    {
        if (requestCode == AppConfig.REQUEST_GOOGLE_SIGN_IN && resultCode == Activity.RESULT_OK)
        {
            handleSignInIntent(activity, intent);
            return true;
        }
        if (requestCode == AppConfig.REQUEST_ACCOUNT_PICKER)
        {
            // A cancelled picker, or one with no extras, is still consumed but starts nothing, so
            // the upload is dropped.
            if (resultCode == Activity.RESULT_OK && intent != null && intent.getExtras() != null)
            {
                String accountName =
                        intent.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
                String authToken =
                        intent.getStringExtra(AccountManager.KEY_AUTHTOKEN);
                if (accountName != null)
                {
                    credential.setSelectedAccountName(accountName);
                    // The chosen name is kept in the activity's private preferences under
                    // GoogleDriveAccountName.
                    SharedPreferences.Editor editor = activity.getPreferences(Context.MODE_PRIVATE).edit();
                    editor.putString("GoogleDriveAccountName", accountName);
                    editor.apply();
                    getInstance().startUpload(activity);
                }
            }
            return true;
        }
        if (requestCode == AppConfig.REQUEST_AUTHORIZATION)
        {
            // A declined consent sends the user back to the picker. An accepted one restarts the
            // whole upload, including the folder lookup.
            if (resultCode != Activity.RESULT_OK)
            {
                startAccountChooser(activity);
            }
            else
            {
                getInstance().startUpload(activity);
            }
            return true;
        }
        return false;
    }

    static void showPlayServicesError(Activity activity, int connectionStatusCode)
    {
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        // The dialog uses REQUEST_AUTHORIZATION, so its result comes back through the
        // authorization branch of onActivityResult.
        Dialog dialog = apiAvailability.getErrorDialog(
                activity, connectionStatusCode, AppConfig.REQUEST_AUTHORIZATION);
        dialog.show();
    }

    private static void showToast(Activity activity, String message)
    {
        // Posted to the UI thread because toasts must be shown there, while callers include task
        // and sign-in callbacks.
        activity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
            }
        });
    }

    private void startUpload(Activity activity)
    {
        // With no account chosen, the picker opens instead, and its result calls startUpload
        // again.
        if (credential.getSelectedAccountName() == null)
        {
            startAccountChooser(activity);
            return;
        }

        if (isNetworkConnected(activity))
        {
            // A new task is made for every attempt, and its constructor builds a new Drive client
            // from the current credential.
            new UploadTask(activity, credential).execute(new Void[0]);
        }
        else
        {
            showToast(activity, "No network connection available.");
        }
    }

    public void startSignIn(String filePath, Activity activity, String shareTitle)
    {
        this.filePath = filePath;
        this.shareTitle = shareTitle;
        GoogleSignInOptions signInOptions =
                new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                        .requestEmail()
                        .requestScopes(new Scope(DriveScopes.DRIVE_FILE))
                        .build();
        GoogleSignInClient client = GoogleSignIn.getClient(activity, signInOptions);

        FileUtils.startActivityForResult(activity, client.getSignInIntent(), AppConfig.REQUEST_GOOGLE_SIGN_IN);
    }

    /**
     * An inner class, so it reads filePath and shareTitle and sets driveFiles on the enclosing
     * DriveUploader.
     */
    private class UploadTask extends BackgroundTask
    {
        ProgressDialog progressDialog;
        private Exception exception;
        private Drive drive;
        private Activity activity;

        public UploadTask(Activity activity, GoogleAccountCredential credential)
        {
            exception = null;
            drive = null;
            progressDialog = new ProgressDialog(activity);
            progressDialog.setMessage(activity.getString(R.string.uploading));
            progressDialog.setCancelable(false);
            this.activity = activity;

            HttpTransport transport = AndroidHttp.newCompatibleTransport();
            JacksonFactory jsonFactory = JacksonFactory.getDefaultInstance();
            // The Drive service wraps the credential, so every request is made as the selected
            // account.
            drive = new com.google.api.services.drive.Drive.Builder(
                    transport, jsonFactory, credential)
                    .setApplicationName(activity.getString(R.string.app_name))
                    .build();
            driveFiles = new DriveHelper(drive);
        }

        protected String uploadToDrive(Void... params)
        {
            String shareUrl = "";
            try
            {
                String appFolderId = null;
                // Tasks.await blocks and throws if called on the main thread, so this must run in
                // doInBackground. The folder is looked up by its display name.
                DriveFile appFolder = Tasks.await(driveFiles.findFolderAsync("MDScan PDFs (shared)"));
                if (appFolder != null)
                    appFolderId = appFolder.getId();

                // A missing folder is created with the same name, so later uploads find and reuse
                // it.
                if (appFolderId == null)
                {
                    appFolder = Tasks.await(driveFiles.createFolderAsync("MDScan PDFs (shared)", null));
                    appFolderId = appFolder.getId();
                }

                if (appFolderId != null) {

                    File localFile = new File(filePath);
                    String mimeType = "application/pdf";

                    DriveFile uploadedFile = Tasks.await(driveFiles.uploadFileAsync(localFile, mimeType, appFolderId, true));
                    // The metadata is fetched again after upload, and the web link is read from
                    // that second result.
                    uploadedFile = Tasks.await(driveFiles.getFileInfoAsync(uploadedFile.getId()));
                    shareUrl = uploadedFile.getWebLink();
                }
            }
            catch (Exception e)
            {
                // The failure is stored for onCancelled to inspect, and null marks the failure
                // path for showResult.
                exception = e;
                cancel(true);
                return null;
            }
            return shareUrl;
        }

        protected void showResult(String shareUrl)
        {
            progressDialog.dismiss();
            // A null value comes only from the catch in uploadToDrive.
            if (shareUrl == null)
            {
                showToast(activity, "Unknown error!");
            }
            else
            {
                FileUtils.shareLink(activity, shareTitle, shareUrl);
            }
        }


        @Override
        protected Object doInBackground(Object[] params)
        {
            return uploadToDrive((Void[])params);
        }

        @Override
        public void onCancelled()
        {
            progressDialog.dismiss();

            // A null exception means cancelled without a failure, so the only effect is dismissing
            // the progress dialog.
            if (exception != null)
            {
                if (exception instanceof GooglePlayServicesAvailabilityIOException)
                {
                    showPlayServicesError(
                            activity,
                            ((GooglePlayServicesAvailabilityIOException) exception)
                                    .getConnectionStatusCode());
                }
                else if (exception instanceof UserRecoverableAuthIOException)
                {
                    // The consent screen is launched under REQUEST_AUTHORIZATION, and
                    // onActivityResult then retries the upload or reopens the picker.
                    FileUtils.startActivityForResult(
                            activity,
                            ((UserRecoverableAuthIOException) exception).getIntent(),
                            AppConfig.REQUEST_AUTHORIZATION);
                }
                else
                {
                    showToast(activity, exception.getLocalizedMessage());
                }
            }
        }

        @Override
        protected void onPostExecute(Object output)
        {
            showResult((String)output);
        }

        @Override
        protected void onPreExecute()
        {
            // The progress dialog shows before the background work starts and is dismissed in
            // showResult or onCancelled.
            progressDialog.show();
        }
    }
}
