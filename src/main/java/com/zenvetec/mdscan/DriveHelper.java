/*
 * Wraps Drive v3 file operations (search, create, upload, update, delete, download) as Play
 * Services Tasks. Each public Async method submits one private blocking helper to a single-thread
 * executor. The calls therefore never run on the caller's thread, and they run one at a time in
 * the order they were submitted. The helpers build Drive query strings, escaping caller values
 * with escapeQuery, and return DriveFile objects or plain ids. An IOException thrown inside a
 * helper becomes a failed Task.
 */
package com.zenvetec.mdscan;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.api.client.http.FileContent;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;
import com.google.api.services.drive.model.Permission;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class DriveHelper {

    /**
     * Mime type Drive uses to mark a folder, used both to create folders and to filter searches
     * for them.
     */
    public  static String FOLDER_MIME_TYPE = "application/vnd.google-apps.folder";

    /**
     * A single worker thread serializes every request made through this instance.
     */
    private final Executor executor = Executors.newSingleThreadExecutor();
    private final Drive drive;
    public DriveHelper(Drive drive) {
        this.drive = drive;
    }

    // Escapes a value placed inside a single-quoted Drive query string
    private static String escapeQuery( String value ) {
        if( value == null ) return null;
        return value.replace("\\", "\\\\").replace("'", "\\'");
    }

    /**
     * Lists every non-trashed child of folderId and scans it for a matching id, following
     * nextPageToken until Drive reports no more pages. fileId must be non-null, since compareTo is
     * called on it.
     */
    private Boolean isInFolder(String folderId, String fileId ) throws IOException {
        String q = "trashed=false and '" + escapeQuery( folderId ) + "' in parents";
        String pageToken = null;
        do {
            FileList result = drive.files().list()
                .setQ( q )
                .setSpaces("drive")
                .setPageToken( pageToken )
                .execute();

            for (File file: result.getFiles() ) {
                if( fileId.compareTo( file.getId() ) == 0 ){
                    return true;
                }
            }
            pageToken = result.getNextPageToken();
        } while( pageToken != null );

        return false;
    }

    /**
     * A null parent places the folder in the Drive root through the root alias. Only the new id is
     * copied into the result.
     */
    private DriveFile createFolder(String parentFolder, String fileName ) throws IOException {

        DriveFile results = new DriveFile();

        List<String> parents = (parentFolder == null ?
                Collections.singletonList("root") :
                Collections.singletonList(parentFolder));

        File metadata = new File()
                .setParents(parents)
                .setMimeType(FOLDER_MIME_TYPE)
                .setName(fileName);

        File googleFile = drive.files().create(metadata).execute();
        if (googleFile == null) {
            throw new IOException("Null result when requesting file creation.");
        }

        results.setId(googleFile.getId());
        return results;
    }

    /**
     * Deletes every non-trashed file with exactly this name directly under parentFolder, so all
     * duplicates go. Only the one list response is read; no page token is requested. Returns null
     * because the Callable must produce a Void.
     */
    private Void deleteByName( String fileName, String parentFolder  ) throws IOException {
        String q =
                "name = '" + escapeQuery( fileName ) + "' "+
                        " and trashed=false" +
                        " and '" + escapeQuery( parentFolder ) + "' in parents" ;

        FileList result = drive.files().list()
                .setQ( q )
                .setSpaces("drive")
                .execute();

        for( File file: result.getFiles() ){
            drive.files().delete(file.getId()).execute();
        }

        return null;
    }

    private Void deleteFile( String fileId  ) throws IOException {
        drive.files().delete(fileId).execute();
        return null;
    }

    /**
     * Returns the id of the first match in Drive's result order, or null when nothing matches.
     */
    private String findFileId( String fileName, String folderId ) throws IOException {

        String q =
            "name = '" + escapeQuery( fileName ) + "' "+
            " and trashed=false" +
            " and '" + escapeQuery( folderId ) + "' in parents" ;
        FileList  result  = drive.files().list()
            .setQ( q )
            .setSpaces("drive")
            .execute();

        if( result.getFiles().size() > 0 ){
            return result.getFiles().get(0).getId();
        }
        return null;
    }

    private DriveFile getFileInfo( String fileId ) throws IOException {

        // The fields mask limits the response to these properties; webContentLink is requested but
        // not copied into the result.
        File file = drive.files().get(fileId).setFields("id, name, webViewLink, webContentLink").execute();
        if( file != null ){
            DriveFile results = new DriveFile();
            results.setId(file.getId());
            results.setName(file.getName());
            results.setWebViewLink(file.getWebViewLink());
            return results;
        }


        return null;
    }

    /**
     * The caller receives the open content stream and is responsible for closing it.
     */
    private InputStream openFileStream( String fileId ) throws IOException {
        drive.files().get(fileId).execute().getName();


        // executeMediaAsInputStream fetches the file's content, not its metadata.
        return drive.files().get(fileId).executeMediaAsInputStream();
    }

    /**
     * Changes metadata only (name and mime type); the file content stays the same. Returns the id
     * from the update response.
     */
    private String updateFile( String fileName, String localMimeType, String fileId ) throws IOException {

        // Create a new metadata object with the updated filename
        File content = new File();
        content.setName(fileName);
        content.setMimeType(localMimeType);

        // Perform the update
        File updatedFile = drive.files().update(fileId, content)
                .execute();

        return updatedFile.getId();
    }

    /**
     * Searches the whole Drive by name with no parent filter, so a same-named folder anywhere
     * matches. The first result wins, and null means none was found.
     */
    private DriveFile findFolder(String folderName ) throws IOException {
        DriveFile results = null;

        String q =
            "mimeType = '" + FOLDER_MIME_TYPE + "' "+
            "and name = '" + escapeQuery( folderName ) + "' " +
            " and trashed=false";

        FileList result = drive.files().list()
                .setQ(q)
                .setSpaces("drive")
                .execute();

        if( result.getFiles().size() > 0 ){
            results = new DriveFile();
            results.setId(result.getFiles().get(0).getId());
            results.setName(result.getFiles().get(0).getName());
        }

        return results;
    }

    /**
     * The id comes first here but last in updateFile.
     */
    public Task<String> updateFileAsync( String fileId, String localMimeType, String fileName) {
        return Tasks.call(executor, () -> updateFile( fileName, localMimeType, fileId ));
    }

    public Task<DriveFile> findFolderAsync(final String folderName) {
        return Tasks.call(executor, () -> findFolder( folderName ));
    }

    /**
     * Creates the file with its metadata and content in one request, named after the local file.
     * If makeItPublic is set, an anyone/reader permission is added before the result is built. A
     * failure at that step fails the whole Task, although the file has already been created.
     */
    public Task<DriveFile> uploadFileAsync( java.io.File localFile, String localMimeType, String parentFolder, boolean makeItPublic ) {

        return Tasks.call(executor, new Callable<DriveFile>() {

            @Override
            public DriveFile call() throws IOException {

                List<String> parents = (parentFolder == null ?
                        Collections.singletonList("root") :
                        Collections.singletonList(parentFolder));

                File metadata = new File()
                        .setParents(parents)
                        .setMimeType(localMimeType)
                        .setName(localFile.getName());

                FileContent fcontent = new FileContent(localMimeType, localFile);

                File googleFile = drive.files().create(metadata, fcontent).execute();

                if ( makeItPublic ) {
                    // Set a reader permission to anyone
                    Permission permission = new Permission();
                    permission.setRole("reader");
                    permission.setType("anyone");
                    drive.permissions()
                            .create(googleFile.getId(), permission).execute();
                }

                {
                    DriveFile results = new DriveFile();
                    results.setId(googleFile.getId());
                    results.setName(googleFile.getName());
                    results.setWebViewLink(googleFile.getWebViewLink());
                    return results;
                }
            }
        });

    }

    /**
     * Arguments reach isInFolder in swapped order, folder first.
     */
    public Task<Boolean> isInFolderAsync(final String fileId, final String folderId ) {
        return Tasks.call(executor, () -> isInFolder( folderId, fileId ));
    }

    /**
     * createFolder takes the parent id first, the reverse of this method's order.
     */
    public Task<DriveFile> createFolderAsync(final String folderName, final String folderId ) {
        return Tasks.call(executor, () -> createFolder( folderId, folderName ));
    }

    public Task<Void> deleteByNameAsync(final String fileName, final String folderId ) {
        return Tasks.call(executor, () -> deleteByName( fileName, folderId ));
    }

    public Task<Void> deleteFileAsync(final String fileId ) {
        return Tasks.call(executor, () -> deleteFile( fileId ));
    }

    public Task<String> findFileIdAsync(final String fileName, final String inFolder ) {
        return Tasks.call(executor, () -> findFileId( fileName, inFolder ));
    }

    public Task<DriveFile> getFileInfoAsync(final String fileId ) {
        return Tasks.call(executor, () -> getFileInfo( fileId ));
    }

    /**
     * The stream is opened on the executor thread but read by whoever consumes the Task result.
     */
    public Task<InputStream> openFileStreamAsync(final String fileId ) {
        return Tasks.call(executor, () -> openFileStream( fileId ));
    }


}
