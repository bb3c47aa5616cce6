/*
 * Builds and restores the app's backup archive. startBackup zips the app data folder on a worker
 * thread into a temporary zip, reports progress through a Handler, and then passes the zip to the
 * chosen target: a document the user picks, a share, or one of several cloud helpers. Each regular
 * file is stored with a companion entry whose name ends in "_dt" and holds the file's 8-byte
 * modification time; restore uses it to decide whether an archived scan is newer than the local
 * one. Restore takes an InputStream from a picker, a file or a cloud download, unpacks it into a
 * work folder and merges its projects into the projects folder. Instance fields carry one run's
 * dialog, counters and cancel flag, while the static backupPath links the finished zip to the
 * static activity-result handler.
 */
package com.zenvetec.mdscan;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import filepicker.DialogType;
import filepicker.FileCallback;
import filepicker.FileChooser;

import androidx.documentfile.provider.DocumentFile;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class BackupManager2 {
    /**
     * createAutoBackup sets this to true; this class never clears it.
     */
    static boolean       backupInProgress;

    /**
     * Non-null only while a startBackup or restoreFromStream run is active. createBackupZip uses
     * it as the switch for counting files, and zipDirectory posts progress ticks only while it is
     * set.
     */
    private ProgressDialog progressDialog;
    /**
     * Path of the temporary zip from the latest startBackup run. It is static because
     * handleActivityResult, a static method, copies from it after the user picks a save location.
     * It is emptied on failure or cancel, and the handler reads an empty path as no result.
     */
    private static String backupPath;
    /**
     * Number of non-metadata files counted before zipping; it is the denominator of the progress
     * percentage.
     */
    private int totalFiles;
    private int processedFiles;
    private Handler handler;
    /**
     * Message codes posted to handler: the finish message is sent as a literal 0, progress ticks
     * as 1, and STATE_ERROR (2) for failure or cancel.
     */
    final int STATE_IDLE = 0;
    final int STATE_DONE = 1;
    final int STATE_ERROR = 2;

    /**
     * Serializes createAutoBackup runs across all instances, since they all write the same backup
     * file.
     */
    private static Object  lock = new Object();

    /**
     * Written by the Cancel button on the UI thread and polled by the worker thread between files,
     * so it is volatile.
     */
    private volatile boolean cancelled = false;

    public BackupManager2() {
    }

    /**
     * Asks the system document picker for a place to save the zip under the suggested name. The
     * chosen Uri arrives later in handleActivityResult under requestCodeSaveBackup, which copies
     * the static backupPath there. If the picker cannot be launched, the zip is copied to the root
     * of external storage instead and the path is shown in a toast.
     */
    private void createBackupFile(final Activity activity, final String sourcePath) {
        try {
            String name = "MDScan3Backup.zip";

            Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("application/zip");
            intent.putExtra(Intent.EXTRA_TITLE, name);

            String path = Environment.getExternalStorageDirectory().getPath();
            // Hint for the picker's starting folder, passed as a file Uri of the external storage
            // root.
            intent.putExtra("android.provider.extra.INITIAL_URI", Uri.fromFile(new File(path)));

            FileUtils.startActivityForResult(activity, intent, AppConfig.requestCodeSaveBackup);
        } catch (Exception e) {
            // This local name shadows the static field: sourcePath is the temp zip, and this is
            // the fallback destination.
            final String backupPath = android.os.Environment
                    .getExternalStorageDirectory().getPath() + "/MDScan3Backup.zip";

            new ProgressWorkTask(activity) {
                @Override
                public void doWork() {
                    Utils.copyFile(sourcePath, backupPath);
                }
                @Override
                public void onFinished() {
                    Toast toast = Toast.makeText(activity, activity.getString(R.string.backup_store_as)+" "+backupPath, Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                }
            };
        }
    }

    /**
     * Unpacks every entry of the zip stream below outputFolder and creates parent folders as
     * needed. Each entry's canonical path must equal the folder's canonical path or start with it
     * plus a separator. For folder /x/MDScan, an entry "../evil" resolves to /x/evil and aborts
     * the extraction with an IOException, leaving entries already written in place. On an
     * exception the stream is not closed here; restoreFromStream's handler closes the source
     * stream when the run ends.
     */
    public final static void extractZip(InputStream input, File outputFolder)
            throws IOException {

        ZipInputStream stream = new ZipInputStream(
                new BufferedInputStream(input));
        ZipEntry entry;
        String basePath = outputFolder.getCanonicalPath();
        while ((entry = stream.getNextEntry()) != null) {
            File output = new File(outputFolder, entry.getName());
            String outputPath = output.getCanonicalPath();
            // Reject entries that would be written outside the target folder
            if (!outputPath.equals(basePath)
                    && !outputPath.startsWith(basePath + File.separator)) {
                throw new IOException();
            }
            // Directory entries only create the folder. File entries below also create their
            // parent, because a zip may list a file before its folder entry or without one.
            if (entry.isDirectory()) {
                if (!output.exists()) output.mkdirs();
            } else {
                if (!output.getParentFile().exists()) {
                    output.getParentFile().mkdirs();
                }
                final int BUFFER = 8192;
                BufferedOutputStream bos = new BufferedOutputStream(
                        new FileOutputStream(output));
                try {
                    int count;
                    byte data[] = new byte[BUFFER];
                    // ZipInputStream.read returns -1 at the end of the current entry, not of the
                    // archive, so this loop copies exactly one entry.
                    while (-1 != (count = stream.read(data))) {
                        bos.write(data, 0, count);
                    }
                } finally {
                    bos.close();
                }
            }
        }
        stream.close();
    }

    /**
     * Recursively writes every regular file under dir into zos, naming each entry by its path
     * relative to baseDir. With baseDir /d, the file /d/.Projects/P/S/page.jpg becomes the entry
     * ".Projects/P/S/page.jpg". Files already ending in "_dt" are skipped so that old metadata is
     * not archived as data. The method returns as soon as cancelled is seen, leaving the zip
     * partial.
     */
    private void zipDirectory(final File dir, final File baseDir,
                              ZipOutputStream zos, Handler handler) throws IOException {
        if (cancelled) return;

        // listFiles returns null for an unreadable folder or a non-directory; such folders are
        // skipped silently.
        File[] files = dir.listFiles();
        if (files == null)
            return;

        final int BUFFER = 8192;

        // One buffer is reused for every file in this folder; nested folders get their own through
        // recursion.
        byte[] data = new byte[BUFFER];
        int count;

        for (File file : files) {
            if (cancelled) return;

            if (file.isDirectory()) {
                zipDirectory(file, baseDir, zos, handler);
            } else {
                if (!isMetadataFile(file)) {
                    FileInputStream fi = new FileInputStream(file);
                    try {
                        zos.putNextEntry(new ZipEntry(file.getPath().substring(baseDir.getPath().length()+1)));
                        while(-1 != (count = fi.read(data))) {
                            zos.write(data, 0, count);
                        }


                        // add metadata File
                        zos.putNextEntry(new ZipEntry(file.getPath().substring(baseDir.getPath().length()+1)+"_dt"));
                        // The companion entry takes the file's name plus "_dt" and holds its
                        // modification time as 8 bytes in ByteBuffer's default big-endian order.
                        // importScanIfNewer reads it back with getLong.
                        long lastModified = file.lastModified();

                        ByteBuffer byteBuffer = ByteBuffer.allocate(8);
                        byteBuffer.putLong(lastModified);

                        zos.write(byteBuffer.array(), 0, 8);
                    } finally {
                        fi.close();
                    }
                    // Counted only after both entries of the pair are written. Each increment
                    // posts one progress tick (what 1) when a dialog and a handler exist.
                    processedFiles++;

                    if (progressDialog != null && handler != null )
                        handler.sendEmptyMessage(1);
                }
            }
        }
    }

    /**
     * Routes picker results for backups. Returns true when the request was handled, which includes
     * any non-OK result whatever its request code, and false for request codes that are not backup
     * requests. For a save request, the temp zip at backupPath is copied into the chosen document;
     * for an open request, the chosen document is restored through a new instance.
     */
    static public boolean handleActivityResult(final Activity activity, int requestCode, int resultCode, final Intent data) {
        if (resultCode != Activity.RESULT_OK) return true;
        if (requestCode == AppConfig.requestCodeSaveBackup) {
            final Uri uri = data.getData();
            if (uri == null) return true;

            ContentResolver resolver = activity.getContentResolver();
            try {

                // Opened here on the calling thread so that a failure to open is reported through
                // showLastError; the task closes the stream after copying.
                final OutputStream output = resolver.openOutputStream(uri);

                new ProgressWorkTask(activity) {
                    boolean failed = false;
                    @Override
                    public void doWork() {
                        if (!Utils.copyFile(backupPath, output))
                            failed = true;
                        try {
                            output.close();
                        } catch (Exception e) {}
                    }

                    @Override
                    public void onFinished() {
                        // The toast prefers the document's display name and falls back to the
                        // Uri's last path segment when no name is available.
                        DocumentFile documentFile = DocumentFile.fromSingleUri(activity, uri);
                        String name = documentFile != null ? documentFile.getName() : null;
                        if (name == null || name.length() == 0) name = uri.getLastPathSegment();
                        Toast toast = Toast.makeText(activity, failed ? activity.getString(R.string.error_backup) :  activity.getString(R.string.backup_store_as)+" "+name, Toast.LENGTH_LONG);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                    }
                };
            } catch (Exception e) {
                e.printStackTrace();
                AppConfig.lastError = AppConfig.ErrorCode.ERROR_FILE;
                AppConfig.errorDetail = e.getLocalizedMessage();
                AppConfig.showLastError(activity);
            }
            return true;
        }

        if (requestCode == AppConfig.requestCodeOpenBackup) {
            final Uri uri = data.getData();

            ContentResolver resolver = activity.getContentResolver();
            try {
                InputStream stream = resolver.openInputStream(uri);
                // A fresh instance runs the restore, because this static method has no instance
                // state to reuse.
                BackupManager2 mng = new BackupManager2();
                mng.restoreFromStream(activity, stream, BackupTarget.BACKUP_STORE);
            } catch (Exception e) {
                e.printStackTrace();
                AppConfig.lastError = AppConfig.ErrorCode.ERROR_FILE;
                AppConfig.errorDetail = e.getLocalizedMessage();
                AppConfig.showLastError(activity);
            }
            return true;
        }

        return false;
    }


    /**
     * Walks the tree before zipping: deletes every file ending in "_dt" and counts the rest into
     * totalFiles, so the count lines up with the files zipDirectory archives.
     */
    private void countAndCleanFiles(File dir) {
        File[] files = dir.listFiles();
        if (files == null)
            return;

        for (File file : files) {
            if (cancelled) return;

            if (file.isDirectory()) {
                countAndCleanFiles(file);
            } else {
                if (isMetadataFile(file))
                    file.delete();
                else
                    totalFiles++;
            }
        }
    }

    /**
     * Removes the automatic backup file, but only when no documents remain.
     */
    public static void deleteBackupFile(Context context) {
        if (Document.countDocuments(context) == 0) {
            File backupFile = new File(context.getExternalFilesDir(null), "MDScan3Backup.zip");

            backupFile.delete();
        }
    }


    /**
     * Runs only on devices without scoped storage. If an automatic backup exists while there are
     * no documents, it offers to restore it: OK restores it in a new instance, and No deletes the
     * file. Otherwise it shows a pending quota message from backuperror.txt, which keeps appearing
     * until Yes deletes the file.
     */
    public static void checkPendingBackup(Context context) {
        if (DocumentTreeAccessKt.isScopedStorageAvailable()) {
            return;
        }

        File backupFile = new File(context.getExternalFilesDir(null), "MDScan3Backup.zip");

        if (backupFile.exists() && Document.countDocuments(context) == 0) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setMessage(R.string.ask_restor);
            builder.setTitle(R.string.ask_restor_title);
            builder.setIcon(android.R.drawable.stat_notify_error);

            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog,
                                    int which) {
                    try {
                        // Any failure to open the backup is ignored, and no restore starts.
                        FileInputStream stream = new FileInputStream(backupFile);
                        BackupManager2 mng = new BackupManager2();
                        mng.restoreFromStream(context, stream, BackupTarget.BACKUP_STORE);
                    } catch (Exception e) {
                    }
                }
            });
            builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog,
                                    int which) {
                    backupFile.delete();
                }
            });
            builder.show();
            return;
        }

        File errorFile = new File(context.getExternalFilesDir(null), "backuperror.txt");
        if (!errorFile.exists()) return;
        String error = Utils.readStringFromFile(errorFile.getPath());
        // The error file holds two space-separated byte counts, current size first and quota
        // second; with fewer than two fields nothing is shown.
        String [] v = error.split(" ");
        if (v.length < 2) return;

        long current = Long.parseLong(v[0]);
        long max = Long.parseLong(v[1]);

        String message = "A backup size exceeds the quota for Google automatic backup. Please use the menu commands for manual backup";
        try {
            // Byte counts are shown in whole megabytes by integer division, so 30000000 bytes
            // gives 29296 and then 28. If formatting throws, the English fallback set above is
            // kept.
            message = String.format(context.getString(R.string.buquota), current/1024/1024, max/1024/1024);
        } catch ( Throwable th ) {}

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(message);
        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog,
                                int which) {
                errorFile.delete();
            }
        });

        builder.show();

    }

    /**
     * Copies an imported project into a fresh folder under the projects path. The project's own
     * name is used when it is free; otherwise the first free "Folder N" counting from 1 is used,
     * so with "Folder 1" taken the copy goes to "Folder 2". Nothing is copied if the folder cannot
     * be created.
     */
    private void copyToUniqueFolder(Context context, String parentPath, String projectName) {
        File folder = new File(AppConfig.getProjectsPath(context)+"/"+projectName);
        if (folder.exists()) {
            int idx = 1;
            do {
                String folderName = "Folder " + Integer.toString(idx);
                folder = new File(AppConfig.getProjectsPath(context)+"/"+folderName);
                idx++;
            } while (folder.exists());
        }
        if (!folder.mkdirs()) return;

        String path1 = parentPath+"/"+projectName;
        String path2 = folder.toString();

        copyDirectory(path1, path2);
    }

    /**
     * Recursively copies the contents of path1 into path2, creating path2 if needed. document.dat
     * is copied ahead of the other entries, and the loop then copies every entry, handling
     * subfolders through recursion.
     */
    private void copyDirectory(String path1, String path2){

        File folder = new File(path2);
        if (!folder.exists()) {
            if (!folder.mkdirs()) return;
        }

        File[] list = (new File(path1)).listFiles();
        if (list == null) return;
        int fileCount = list.length;

        File documentFile = new File(path1, "document.dat");
        if ( documentFile.exists() ) {

            // document.dat file
            Utils.copyFile( documentFile.getAbsolutePath(), path2+"/"+"document.dat" );
        }

        if (fileCount == 0 && (new File(path1)).isDirectory()) {
            if (( new File(path1, "icon.jpg") ).exists() )
                Utils.copyFile( documentFile.getAbsolutePath(), path2+"/"+"icon.jpg" );
            if (( new File(path1, "page.dat") ).exists() )
                Utils.copyFile( documentFile.getAbsolutePath(), path2+"/"+"page.dat" );
            if (( new File(path1, "page.jpg") ).exists() )
                Utils.copyFile( documentFile.getAbsolutePath(), path2+"/"+"page.jpg" );
            if (( new File(path1, "shot.jpg") ).exists() )
                Utils.copyFile( documentFile.getAbsolutePath(), path2+"/"+"shot.jpg" );
        }

        for (int i = 0; i < fileCount; i++) {

            if (list[i].isDirectory()) {
                copyDirectory(list[i].getAbsolutePath(), path2+"/"+list[i].getName());
            } else
                Utils.copyFile( list[i].getAbsolutePath(), path2+"/"+list[i].getName() );

        }

    }


    /**
     * Copies one scan from the extracted archive into the local project. If the scan's name is
     * already taken, the copy goes to the first free "Scan N" counting from 0. The "_dt" files
     * that came along from the archive are then removed from the copy.
     */
    private void restoreScan(Context context, String path, String projectName, String scanName) {
        File folder = new File(AppConfig.getProjectsPath(context)+"/"+projectName+"/"+scanName);
        if (folder.exists()) {
            int idx = 0;
            do {
                String folderName = "Scan " + Integer.toString(idx);
                folder = new File(AppConfig.getProjectsPath(context)+"/"+projectName+"/"+folderName);
                idx++;
            } while (folder.exists());
        }

        String path1 = path+"/"+projectName+"/"+scanName;
        String path2 = folder.toString();

        copyDirectory(path1, path2);

        deleteMetadataFiles(folder);
    }

    /**
     * Recursively deletes every file whose name ends in "_dt"; the folders themselves are kept.
     */
    private void deleteMetadataFiles(File dir) {
        File[] files = dir.listFiles();
        if (files == null) return;

        for (File file : files) {
            if (file.isDirectory()) {
                deleteMetadataFiles(file);
            } else {
                if (isMetadataFile(file)) file.delete();
            }
        }
    }

    /**
     * Returns FileUtils.getLatestModified over the projects folder. createAutoBackup compares the
     * result with the backup file's lastModified, so the value is handled as a timestamp.
     */
    public static long getBackupSize(Context context) {
        File root = new File(AppConfig.getProjectsPath(context));
        return FileUtils.getLatestModified(root);
    }

    /**
     * Companion entries written by zipDirectory carry this suffix, and any file named this way is
     * treated as metadata.
     */
    private boolean isMetadataFile(File file) {
        return file.getName().endsWith("_dt");
    }

    /**
     * The archive is unpacked into the work folder under "MDScan", emptied first so that an earlier
     * restore's projects are not read again. Projects are then read from its ".Projects" subfolder.
     */
    private void extractAndImport(Context context, final InputStream stream, Handler handler, BackupTarget backupTarget) {
        // Extraction and import run on the worker thread. Every exit path sends either the finish
        // or the error message and, for the Google Drive target, releases DriveBackup.
        String root = Preferences.getMdscanDir( context );
        File folder = new File(root, "MDScan");

        try {
            Utils.deleteRecursive(folder);
            folder.mkdirs();
            extractZip(stream, folder);

            // Cancel is checked only after the whole archive is unpacked. A cancelled run skips
            // the import and sends the finish code 0 rather than STATE_ERROR, so no error toast
            // appears.
            if (cancelled) {
                if (handler != null)
                    handler.sendEmptyMessage(0);
                if (backupTarget == BackupTarget.BACKUP_GOOGLE_DRIVE)
                    DriveBackup.release();
                return;
            }

            importProjects(context, folder);
        } catch (Exception e) {
            if (handler != null)
                handler.sendEmptyMessage(STATE_ERROR);
            if (backupTarget == BackupTarget.BACKUP_GOOGLE_DRIVE)
                DriveBackup.release();
            return;
        }

        if (handler != null)
            handler.sendEmptyMessage(0);

        if (backupTarget == BackupTarget.BACKUP_GOOGLE_DRIVE)
            DriveBackup.release();

    }

    /**
     * Imports each subfolder of the archive's ".Projects" folder as a project; the filter ignores
     * plain files there.
     */
    public void importProjects(Context context, File unzipDir) {
        File projectsDir = new File(unzipDir, ".Projects");
        String [] list = projectsDir.list(new FilenameFilter() {
            public boolean accept(File dir, String name) {
                return new File(dir, name).isDirectory();
            }
        });

        for (String child : list) {
            importProjectDir(context, projectsDir.getPath(), child);
        }
    }

    /**
     * Downloads the named backup through DriveBackup and restores the stream it hands to the
     * callback. The Google Drive target makes extractAndImport release DriveBackup when done.
     */
    public void restoreFromGoogleDrive(final Activity activity) {
        DriveBackup.restoreBackup(activity, "MDScan3Backup.zip", new DownloadCallback() {
            @Override
            public void accept(InputStream data) {
                restoreFromStream(activity, data, BackupTarget.BACKUP_GOOGLE_DRIVE);
            }
        });
    }

    /**
     * Same flow as the Google Drive restore, using OneDriveBackupHelper; no release step follows
     * for this target.
     */
    public void restoreFromOneDrive(final Activity activity) {
        OneDriveBackupHelper.restoreBackup(activity, "MDScan3Backup.zip", new DownloadCallback() {
            @Override
            public void accept(InputStream data) {
                restoreFromStream(activity, data, BackupTarget.BACKUP_ONE_DRIVE);
            }
        });
    }

    /**
     * Tells the user which file name to look for and opens the picker on OK; dismissing the dialog
     * starts nothing.
     */
    public void confirmSelectBackup(final Activity activity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(activity.getString(R.string.select_backup)+" "+"MDScan3Backup.zip");

        builder.setPositiveButton(activity.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                pickBackupFile(activity);
            }
        });
        builder.show();
    }

    /**
     * Same download-then-restore flow, through YandexDiskBackup.
     */
    public void restoreFromYandexDrive(final Activity activity) {
        YandexDiskBackup.beginDownload(activity, "MDScan3Backup.zip", new DownloadCallback() {
            @Override
            public void accept(InputStream data) {
                restoreFromStream(activity, data, BackupTarget.BACKUP_YANDEX_DRIVE);
            }
        });
    }

    /**
     * Chooses where startBackup's handler sends the finished zip; during restore, only
     * BACKUP_GOOGLE_DRIVE changes behaviour.
     */
    enum BackupTarget {
        BACKUP_STORE,
        BACKUP_STORE_SEND,
        BACKUP_DROPBOX,
        BACKUP_GOOGLE_DRIVE,
        BACKUP_ONE_DRIVE,
        BACKUP_WEBDAV,
        BACKUP_YANDEX_DRIVE,
    }

    /**
     * Merges one scan into an existing local project. When isSameDocument reports false, the scan
     * is copied in beside the local one. Otherwise the archive's stored time for the document file
     * is compared with the local file's modification time, and the local scan is replaced only
     * when the archive's time is strictly later.
     */
    protected void importScanIfNewer(Context context, String rootFolder, String projectName, String scanName) {
        if (!Document.isSameDocument(rootFolder+"/"+projectName+"/"+scanName, AppConfig.getProjectsPath(context)+"/"+projectName+"/"+scanName)) {
            restoreScan(context, rootFolder, projectName, scanName);
        } else {
            String pathFileName = rootFolder+"/"+projectName+"/"+scanName+ Document.documentFileName;
            File dateFile = new File(pathFileName+"_dt");
            // If the "_dt" file is missing or unreadable, importedDate stays 0, and since
            // lastModified is never negative, the local scan is kept.
            long importedDate = 0;
            try {
                InputStream stream = new FileInputStream(dateFile);
                ByteBuffer byteBuffer = ByteBuffer.allocate(8);
                stream.read(byteBuffer.array(), 0, 8);
                importedDate = byteBuffer.getLong();
                stream.close();
            } catch (Exception e) {}

            String destFileName = AppConfig.getProjectsPath(context)+"/"+projectName+"/"+scanName+Document.documentFileName;
            File destFile = new File(destFileName);
            long destDate = destFile.lastModified();

            // Example: with a local time of 1000, an archived time of 900 keeps the local scan,
            // while 1100 deletes it and restores the archive's copy.
            if (destDate >= importedDate) {
                return;
            }

            // delete the existing scan before restoring the newer one
            Document.deleteDocument(context, projectName, scanName);
            restoreScan(context, rootFolder, projectName, scanName);
        }
    }

    /**
     * Opens the system picker for a zip, whose result returns through handleActivityResult under
     * requestCodeOpenBackup. If the picker cannot be launched, a FileChooser dialog lets the user
     * pick a file path, which is restored directly.
     */
    public void pickBackupFile(final Activity activity) {
        try {
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("application/zip");

            String path = Environment.getExternalStorageDirectory().getPath();
            intent.putExtra("android.provider.extra.INITIAL_URI", Uri.fromFile(new File(path)));

            FileUtils.startActivityForResult(activity, intent, AppConfig.requestCodeOpenBackup);
        } catch (Exception e) {
            FileCallback callback = new FileCallback() {
                @Override
                public void onFileSelected(String fileName, boolean isDirectory) {
                    restoreFromPath(activity, fileName, BackupTarget.BACKUP_STORE);
                }
            };
            String[] extraArray = { "MDScan3Backup.zip" };
            FileChooser dialog = new FileChooser(activity, DialogType.LOAD, callback, extraArray);
            dialog.show();
        }
    }

    /**
     * Rebuilds the automatic backup in the app's external files folder when it is missing or older
     * than the latest change under the projects folder. It runs synchronously on the calling
     * thread under the shared lock and passes no handler, so no progress is posted. A failed build
     * deletes the partial file.
     */
    public void createAutoBackup(Context context) {
        synchronized (lock) {
            backupInProgress = true;

            File backupFile = new File(context.getExternalFilesDir(null), "MDScan3Backup.zip");
            long maxMod = getBackupSize(context);
            Log.d("mdscan.backup lm doc", new Date(maxMod).toString());
            if ( !backupFile.exists() || backupFile.lastModified() < maxMod ) {
                try {
                    if ( backupFile.exists() ) backupFile.delete();
                    File root = new File(Preferences.getMdscanDir(context));
                    createBackupZip(root, backupFile, null);
                } catch (Exception e) {
                    backupFile.delete();
                }
            }
        }
    }

    /**
     * Starts a manual backup. The dialog, counters and handler are set up on the calling thread
     * before the worker starts, because the worker posts to this handler and the handler reads
     * these fields. The worker writes the zip to a temp file and then posts 0 or STATE_ERROR; the
     * handler then dismisses the dialog and hands a non-empty backupPath to the target.
     */
    public void startBackup(final Activity activity, final BackupTarget target) {
        cancelled = false;
        progressDialog = new ProgressDialog(activity);
        progressDialog.setMax(100);
        progressDialog.setMessage(activity.getString(R.string.processing));
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setProgress(0);
        progressDialog.setCancelable(false);
        String cancel = activity.getString(android.R.string.cancel);
        progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                cancelled = true;
            }
        });
        progressDialog.show();
        // Cleared up front so that a run which fails before setting a path reads as no result.
        backupPath = "";
        totalFiles = 0;
        processedFiles = 0;

        // define the handler
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // Finish and error share one branch. The outcome is read from backupPath rather
                // than from the message code, and a cancel empties the path so nothing is uploaded
                // or reported.
                if (msg.what == 0 || msg.what == STATE_ERROR) {
                    try {
                        progressDialog.dismiss();
                    } catch (Exception e) {}
                    progressDialog = null;
                    if (cancelled) backupPath = "";
                    if ( backupPath.length() != 0 ) {
                        switch ( target ) {
                            case BACKUP_STORE:
                                createBackupFile(activity, backupPath);
                                break;
                            case BACKUP_STORE_SEND:
                                new ShareHelper().shareFile(activity, backupPath, "application/zip", activity.getString(R.string.send_backup_title), "MDScan3Backup.zip");
                                break;
                            case BACKUP_DROPBOX:
                                DropboxHelper.uploadBackup(activity, backupPath);
                                break;
                            case BACKUP_GOOGLE_DRIVE:
                                DriveBackup.uploadBackup(activity, backupPath);
                                break;
                            case BACKUP_ONE_DRIVE:
                                OneDriveBackupHelper.backupToOneDrive(activity, backupPath);
                                break;
                            case BACKUP_WEBDAV:
                                WebDavHelper.backupZip(activity, backupPath);
                                break;
                            case BACKUP_YANDEX_DRIVE:
                                YandexDiskBackup.beginUpload(activity, backupPath);
                                break;
                        }
                    } else {
                        if (!cancelled ) {
                            Toast toast = Toast.makeText(activity, activity.getString(R.string.error_backup), Toast.LENGTH_LONG);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.show();
                        }
                    }
                }

                if (msg.what == 1 ) {
                    try {
                        // Rounded to the nearest percent: 3 of 8 files gives 37.5 + 0.5, which
                        // truncates to 38.
                        int percent = (int) (((double) processedFiles/(double) totalFiles) * 100d + 0.5);
                        progressDialog.setProgress(percent);
                    } catch (Exception e) {}
                }
            }
        };

        Thread thread = new Thread() {
            public void run() {

                // Any uncaught throwable in the worker clears the path and reports an error, so
                // the dialog is still dismissed.
                setUncaughtExceptionHandler(new UncaughtExceptionHandler() {
                    @Override
                    public void uncaughtException(Thread t, Throwable e) {
                        backupPath = "";
                        handler.sendEmptyMessage(STATE_ERROR);
                    }
                });

                backupPath = Utils.tmpZipFile(activity, "MDScan3Backup");

                try {
                    File backupFile = new File(backupPath);

                    // Deleted first so that a stale temp zip from an earlier run is never reused.
                    if (backupFile.exists()) backupFile.delete();

                    File root = new File(Preferences.getMdscanDir(activity));

                    createBackupZip(root, new File(backupPath), handler);

                    // A cancelled run leaves a partial zip; the handler ignores it because
                    // cancelled empties backupPath.
                    if (cancelled) {
                        handler.sendEmptyMessage(STATE_ERROR);
                        return;
                    }

                } catch (Exception e) {
                    backupPath = "";
                    handler.sendEmptyMessage(STATE_ERROR);
                    return;
                }

                handler.sendEmptyMessage(0);

            }
        };

        thread.start();

    }

    /**
     * Counting and cleaning happen first, and only when a progress dialog exists. That is the case
     * for startBackup but not for the fresh instance used by createAutoBackup. The zip stream is
     * closed even when zipping throws.
     */
    public void createBackupZip( File root, File destFile, final Handler handler ) throws IOException {

        if ( progressDialog != null ) countAndCleanFiles(root);

        ZipOutputStream zipOutputStream = new ZipOutputStream(new FileOutputStream(destFile));
        try {
            zipDirectory(root, root, zipOutputStream, handler);
        } finally {
            zipOutputStream.close();
        }
    }

    /**
     * Starts a restore from data on a worker thread with a cancelable progress dialog. The handler
     * closes data on any message other than a progress tick, and shows the error toast only for
     * STATE_ERROR on a run that was not cancelled.
     */
    public void restoreFromStream(final Context context, final InputStream data, BackupTarget backupTarget) {
        cancelled = false;
        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(context.getString(R.string.processing));
        progressDialog.setCancelable(false);
        String cancel = context.getString(android.R.string.cancel);
        progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                cancelled = true;
            }
        });
        progressDialog.show();

        // define the handler
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 1 ) {
                    try {
                        int percent = (int) (processedFiles*100d/totalFiles + 0.5);
                        progressDialog.setProgress(percent);
                    } catch (Exception e1) {}
                } else {
                    try {
                        progressDialog.dismiss();
                    } catch (Exception e) {}
                    if (msg.what == STATE_ERROR) {
                        if (!cancelled) {
                            Toast toast = Toast.makeText(context, context.getString(R.string.error_backup), Toast.LENGTH_LONG);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.show();
                        }
                    }
                    try { data.close(); } catch (Throwable th) {}
                }
            }
        };

        Thread thread = new Thread() {
            public void run() {

                // An uncaught failure sends the finish code, so the dialog closes without an error
                // toast.
                setUncaughtExceptionHandler(new UncaughtExceptionHandler() {
                    @Override
                    public void uncaughtException(Thread t, Throwable e) {
                        handler.sendEmptyMessage(0);
                    }
                });

                extractAndImport(context, data, handler, backupTarget);
            }
        };

        thread.start();
    }

    /**
     * A missing file is ignored: no dialog appears and nothing is restored.
     */
    public void restoreFromPath(Context context, String backupPath, BackupTarget backupTarget) {
        try {
            InputStream stream = new FileInputStream(new File(backupPath));
            restoreFromStream(context, stream, backupTarget);
        } catch (FileNotFoundException e) {
            // do nothing
        }
    }

    /**
     * When isSameFolder reports false for the archived and local project paths, the project is
     * copied into a new folder; otherwise each scan subfolder is merged through importScanIfNewer.
     */
    protected void importProjectDir(Context context, String rootFolder, String projectName) {
        if (!FolderUtils.isSameFolder(rootFolder + "/" + projectName,
                AppConfig.getProjectsPath(context) + "/" + projectName)) {
            copyToUniqueFolder(context, rootFolder, projectName);
        } else {
            String[] scans = new File(rootFolder + "/" + projectName).list(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String filename) {
                    return new File(dir, filename).isDirectory();
                }
            });
            for (String scan : scans) {
                importScanIfNewer(context, rootFolder, projectName, scan);
            }
        }
    }

    /**
     * Same flow as the other cloud restores, through DropboxHelper.
     */
    public void restoreFromDropbox(final Activity activity) {
        DropboxHelper.downloadBackup(activity, "MDScan3Backup.zip", new DownloadCallback() {
            @Override
            public void accept(InputStream data) {
                restoreFromStream(activity, data, BackupTarget.BACKUP_DROPBOX);
            }
        });
    }
}
