/*
 * Uploads a document as a file into a named folder at the root of the user's Dropbox. The
 * constructor finds a credential and takes the shared client from DropboxClientHolder2. The
 * background step then finds or creates the folder and looks for an earlier upload of the same
 * document by its stored Dropbox file id. It then either adds a new file or overwrites that one.
 * Errors end the upload with a toast, shown only when the context is an Activity.
 */
package com.zenvetec.mdscan;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.widget.Toast;

import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.ListFolderResult;
import com.dropbox.core.v2.files.Metadata;
import com.dropbox.core.v2.files.WriteMode;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Date;

public class DropboxUploadTask extends BackgroundTask<Void, Void, Void>
{
    private Context context;
    private String filePath;
    private String fileName;
    private boolean skipIfRemoteNewer;
    private Document document;
    /**
     * Stays null when no credential is found, which makes uploadInBackground return without doing
     * anything.
     */
    private DbxClientV2 client = null;
    private String folderName;

    public DropboxUploadTask(
            Context context,
            Document document,
            String filePath,
            String fileName,
            boolean skipIfRemoteNewer)
    {
        this.context = context;
        this.document = document;
        this.filePath = filePath;
        this.fileName = fileName;
        this.skipIfRemoteNewer = skipIfRemoteNewer;

        // Read once here, so a folder name changed in preferences later applies only to tasks
        // built afterwards.
        folderName = Preferences.getAutosaveFolderName(context);


        // The credential is cached in private preferences; on first use it is copied there from
        // DropboxAuth.
        SharedPreferences prefs = context.getSharedPreferences("dropbox_send_link", Context.MODE_PRIVATE);
        String accessToken = prefs.getString("access-token-cr", null);
        if ( accessToken == null ) {
            // Load the access token.
            accessToken = DropboxAuth.getStoredCredential();
            prefs.edit().putString("access-token-cr", accessToken).apply();
        }
        if (accessToken == null) return;

        // If no client exists yet and the token cannot be parsed, the holder stays empty and
        // getClient throws IllegalStateException out of this constructor.
        DropboxClientHolder2.initClient(context, accessToken);

        this.client = DropboxClientHolder2.getClient();
    }

    private void uploadFile(Metadata folder) {
        try {
            ListFolderResult folderItems = client.files().listFolder(folder.getPathLower());

            // The id stored for the document by an earlier upload (see setAuthor below) picks out
            // its remote copy; only file entries in the folder are compared.
            String fileid = PdfMetaCache.getAuthor(context, document);

            int nElements = folderItems.getEntries().size();
            FileMetadata existingFile = null;
            for (int i = 0; i < nElements; i++) {
                Metadata metadata = folderItems.getEntries().get(i);
                if (metadata instanceof FileMetadata) {
                    FileMetadata fileMetadata = (FileMetadata) metadata;
                    String metafileid = fileMetadata.getId();
                    if (fileid.compareTo(metafileid) == 0) {
                        existingFile = fileMetadata;
                        break;
                    }
                }
            }

            //if file exist on remote and it is newer skip upload
            if (skipIfRemoteNewer && existingFile != null) {
                long dropboxModDate = existingFile.getServerModified().getTime();
                long documentModDate = document.getLastSaveTime(context);
                new Date(documentModDate);
                // Only a strictly older local save skips the upload: local 1000 ms against remote
                // 2000 ms returns here, while equal times still upload.
                if (documentModDate < dropboxModDate) return;
            }


            // Without a given path the document is first exported to a file at the export path;
            // holding the document's monitor makes other code synchronized on it wait until the
            // file is written.
            String fName = this.filePath;
            if (fName == null) {
                fName = FileUtils.buildExportPath(context, fileName);

                //create file from document
                synchronized (document) {
                    PdfExporter.writeDocumentToFile(document, context, fName, false);
                }

            }
            // The stream is closed in finally even when the upload throws.
            InputStream IS = new FileInputStream(new File(fName));
            try {

            String remoteName = "";
            // A matched file keeps its remote name and is overwritten in place; a new file takes
            // the local name, and autorename keeps it from replacing a different file with the
            // same name.
            if (existingFile == null) {
                remoteName = (new File(fName)).getName();
            } else {
                remoteName = existingFile.getName();
            }
            FileMetadata metadata = client.files().uploadBuilder("/" + this.folderName + "/" + remoteName)
                    .withMode((existingFile == null ? WriteMode.ADD : WriteMode.OVERWRITE))
                    .withAutorename((existingFile == null ? true : false))
                    .uploadAndFinish(IS);

            //set metadata
            PdfMetaCache.setAuthor(context, document, metadata.getId());
            } finally {
                IS.close();
            }

        } catch (Throwable e) {
            // Any failure in listing, exporting or uploading ends the upload with just this toast.
            showToast(context, e.getLocalizedMessage());
        }
    }




    /**
     * Looks the folder up by exact, case-sensitive name among the root entries ("" is the Dropbox
     * root path), where an entry of any type with that name counts as found, and creates it when
     * absent; returns null after a toast on any failure.
     */
    private Metadata getOrCreateRemoteFolder() {
        try {
            ListFolderResult folderItems = client.files().listFolder("");
            Metadata result = null;

            int nElements = folderItems.getEntries().size();
            for (int i = 0; i < nElements; i++) {
                Metadata metadata = folderItems.getEntries().get(i);
                if (metadata.getName().equals(this.folderName)) {
                    result = metadata;
                    break;
                }
            }

            if (result == null) {
                result = client.files().createFolder("/" + this.folderName);
            }
            return result;
        } catch (Throwable e) {
            showToast(context, e.getLocalizedMessage());
        }
        return null;
    }

    /**
     * Contexts that are not an Activity get no message, since the toast is posted through
     * runOnUiThread.
     */
    private void showToast(final Context context, final String message) {
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context, message, Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    /**
     * The folder step must succeed before uploadFile runs; a null folder means its error was
     * already shown.
     */
    protected Void uploadInBackground(Void... v) {
        if (this.client == null) return null;

        Metadata folder = getOrCreateRemoteFolder();
        if (folder != null) {
            uploadFile(folder);
        }
        return null;
    }

    /**
     * Returns this task so construction and start can be chained.
     */
    public DropboxUploadTask start ()
    {
        execute();
        return this;
    }

    protected void onUploadDone(Void v) {

    }

    /**
     * doInBackground and onPostExecute route BackgroundTask's callbacks to uploadInBackground and
     * onUploadDone, which subclasses can override.
     */
    @Override
    protected Void doInBackground(Void... v) {
        return uploadInBackground(v);
    }

    @Override
    protected void onPostExecute(Void v) {
        onUploadDone(v);
    }
}
