/*
 * Uploads a document as PDF to a Google Drive folder named by the autosave preference, after
 * signing in with the drive.file scope, silently when possible. uploadWithRetry queues uploadNow,
 * which finds or creates the folder, deletes the previous copy, exports the PDF when no path is
 * given, uploads it, and records the new file id in PdfMetaCache. uploadSync, and uploadAsync
 * through it, only calls updateFileAsync on that recorded file when the folder and file still
 * exist. Drive calls block on Tasks.await and errors end as toasts.
 */
package com.zenvetec.mdscan;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;

import java.io.File;
import java.util.Collections;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class DriveUploader2 {

    /**
     * One shared thread for all instances, so queued uploads run one at a time in the order they
     * were submitted.
     */
    private static final Executor executor = Executors.newSingleThreadExecutor();
    /**
     * Set true when uploadNow starts. It is set false when no account is found or any step throws.
     */
    private static boolean signOut;
    /**
     * Counts interactive sign-in starts made by uploadWithRetry while no account is signed in.
     * Calls with no account move it 0→1→2→3. The fourth such call sees 3, resets it to 0, turns
     * Drive autosave off and returns. It is not reset when an account is found.
     */
    private static int signInRetries;

    /**
     * Refreshed from the last signed-in account at the start of each upload method, and filled by
     * silentSignIn when that is null.
     */
    private GoogleSignInAccount account = null;
    private Context context = null;
    private Document document = null;
    private String filePath;
    private String docTitle;
    private boolean replaceExisting;
    private String folderId;
    private DriveHelper driveClient;

    private void runUpload(Activity activity, Document document) {
        uploadSync(activity, document);
    }

    /**
     * Callers run on the executor thread, so the toast is posted to the UI thread. A context that
     * is not an Activity drops the message.
     */
    private static void showToast(Context context, String message) {
        if (context instanceof Activity) {
            ((Activity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context, message, Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    /**
     * Takes the result directly when the task has already succeeded. Otherwise it blocks in
     * Tasks.await, which throws ExecutionException if silent sign-in fails; callers catch that.
     */
    private void silentSignIn(Context context) throws InterruptedException, ExecutionException {
        GoogleSignInClient googleSignInClient = GoogleSignIn.getClient(context, new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).requestScopes(new Scope("https://www.googleapis.com/auth/drive.file")).build());

        Task<GoogleSignInAccount> task = googleSignInClient.silentSignIn();
        if (task.isSuccessful()) {
            account = task.getResult();
        } else {
            account = Tasks.await(task);
        }
    }

    /**
     * Opens the interactive sign-in screen, and the result returns under
     * AppConfig.requestCodeSignIn. A context that is not an Activity starts nothing.
     */
    public void startSignIn(Context context) {
        GoogleSignInClient googleSignInClient = GoogleSignIn.getClient(context, new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).requestEmail().requestScopes(new Scope("https://www.googleapis.com/auth/drive.file")).build());
        Intent signInIntent = googleSignInClient.getSignInIntent();
        if (context instanceof Activity) {
            FileUtils.startActivityForResult((Activity) context, signInIntent, AppConfig.requestCodeSignIn);
        }
    }

    /**
     * Queues uploadSync on the shared executor and returns at once.
     */
    public void uploadAsync(final Activity activity, final Document document) {
        executor.execute(() -> runUpload(activity, document));
    }

    public void uploadSync(Activity activity, Document document) {
        // A null folder name or account is handled below. No interactive sign-in is started here.
        account = GoogleSignIn.getLastSignedInAccount(activity);

        folderId = Preferences.getAutosaveFolderName(activity);
        try {
            if (account == null) {
                silentSignIn(activity);
            }

            if (account == null) {
                signOut = false;
                return;
            }

            GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(activity, Collections.singleton(DriveScopes.DRIVE_FILE));
            credential.setSelectedAccount(account.getAccount());
            HttpTransport transport = AndroidHttp.newCompatibleTransport();
            JacksonFactory jsonFactory = JacksonFactory.getDefaultInstance();
            Drive googleDriveService = new com.google.api.services.drive.Drive.Builder(transport, jsonFactory, credential).setApplicationName(activity.getString(R.string.app_name)).build();

            driveClient = new DriveHelper(googleDriveService);

            // The stored "title" is the Drive file id that uploadNow saved through
            // PdfMetaCache.setTitle. An empty one means no earlier upload, and nothing is sent.
            final String title = PdfMetaCache.getTitle(activity, document);
            if (title.length() == 0) {
                return;
            }

            String id = null;
            DriveFile mFile;

            mFile = Tasks.await(driveClient.findFolderAsync(folderId));
            if (mFile != null) {
                id = mFile.getId();
            }
            // Unlike uploadNow, a missing folder is not created here; the update is skipped.
            if (id == null) {
                return;
            }

            if (!Tasks.await(driveClient.isInFolderAsync(title, id))) {
                return;
            }

            // The file is updated under the document's safe title plus ".pdf", so a safe title
            // "Invoice" becomes "Invoice.pdf".
            String destTitle = document.getSafeTitle() + ".pdf";
            Tasks.await(driveClient.updateFileAsync(title, "application/pdf", destTitle));


        } catch (ExecutionException e) {
            // All three handlers do the same: clear signOut and show the error message, so no
            // failure escapes to the executor.
            signOut = false;
            showToast(activity, e.getLocalizedMessage());
        } catch (InterruptedException e) {
            signOut = false;
            showToast(activity, e.getLocalizedMessage());
        } catch (Exception e) {
            signOut = false;
            showToast(activity, e.getLocalizedMessage());
        }

    }


    /**
     * With no account it starts interactive sign-in but still queues uploadNow. That then tries a
     * silent sign-in and stops if no account is found yet.
     */
    public void uploadWithRetry(final Context context, final Document document, String filePath, String docTitle, boolean replaceExisting) {
        account = GoogleSignIn.getLastSignedInAccount(context);

        try {
            if (account == null) {
                if (signInRetries > 2) {
                    signInRetries = 0;
                    Preferences.setAutosaveDrive(context, false);
                    return;
                }
                signInRetries++;
                startSignIn(context);
            }
        } catch (Exception e) {
            return; // exit
        }

        executor.execute(new Runnable() {
            @Override
            public void run() {
                uploadNow(context, document, filePath, docTitle, replaceExisting);
            }
        });

    }

    public void uploadNow(Context context, Document document, String filePath, String docTitle, boolean replaceExisting) {

        // With replaceExisting, a Drive copy newer than the local save skips the upload. For
        // example, Drive time 1000 and local save 900 skip it, while equal times still upload.
        if (replaceExisting) {
            long lastDriveSave = PdfMetaCache.getTitleTime(context, document);
            long lastSave = document.getLastSaveTime(context);
            if (lastDriveSave > lastSave) {
                return;
            }
        }

        signOut = true;

        // These fields keep the arguments of the latest call; the filePath used below is the
        // parameter itself.
        this.context = context;
        this.document = document;
        this.filePath = filePath;
        this.docTitle = docTitle;
        this.replaceExisting = replaceExisting;

        folderId = Preferences.getAutosaveFolderName(context);

        account = GoogleSignIn.getLastSignedInAccount(context);

        try {
            if (account == null) {
                silentSignIn(context);
            }

            if (account == null) {
                signOut = false;
                return;
            }

            GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(context, Collections.singleton(DriveScopes.DRIVE_FILE));
            credential.setSelectedAccount(account.getAccount());
            HttpTransport transport = AndroidHttp.newCompatibleTransport();
            JacksonFactory jsonFactory = JacksonFactory.getDefaultInstance();
            Drive googleDriveService = new com.google.api.services.drive.Drive.Builder(transport, jsonFactory, credential).setApplicationName(context.getString(R.string.app_name)).build();


            driveClient = new DriveHelper(googleDriveService);

            String id = null;
            DriveFile mFile;
            mFile = Tasks.await(driveClient.findFolderAsync(folderId));
            if (mFile != null) {
                id = mFile.getId();
            }
            // A missing folder is created under the preference name. Otherwise the file recorded
            // for this document is deleted if it is still in the folder, so the new upload takes
            // its place.
            if (id == null) {
                mFile = Tasks.await(driveClient.createFolderAsync(folderId, null));
                id = mFile.getId();
            } else {
                String title = PdfMetaCache.getTitle(context, document);
                if (Tasks.await(driveClient.isInFolderAsync(title, id))) {
                    Tasks.await(driveClient.deleteFileAsync(title));
                }
            }

            // Without a given file, the document is first exported to a path built from docTitle.
            if (filePath == null) {
                filePath = FileUtils.buildExportPath(context, this.docTitle);
                PdfExporter.writeDocumentToFile(document, context, filePath, false);
            }

            mFile = Tasks.await(driveClient.uploadFileAsync(new File(filePath), "application/pdf", id, false));

            // The new Drive file id is stored for the document. Later delete and update calls read
            // it back as its "title".
            PdfMetaCache.setTitle(context, document, mFile.getId());

        } catch (ExecutionException e) {
            signOut = false;
            showToast(context, e.getLocalizedMessage());
        } catch (InterruptedException e) {
            signOut = false;
            showToast(context, e.getLocalizedMessage());
        } catch (Exception e) {
            signOut = false;
            showToast(context, e.getLocalizedMessage());
        }

    }


    /**
     * Does nothing when no account is signed in. The completion listener is empty, so the outcome
     * of the sign-out is not checked.
     */
    public void signOutFromDrive(Activity activity) {
        if (GoogleSignIn.getLastSignedInAccount(activity) == null) {
            return;
        }

        try {
            GoogleSignInClient googleSignInClient = GoogleSignIn.getClient(activity, new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).requestScopes(new Scope("https://www.googleapis.com/auth/drive.file")).build());
            googleSignInClient.signOut().addOnCompleteListener(activity, new OnCompleteListener() {
                @Override
                public void onComplete(Task task) {
                }
            });
        } catch (Exception e) {
            showToast(activity, e.getLocalizedMessage());
        }

    }


}
