/*
 * Creates and restores zip backups of the app's document directory. storeBackup and restoreBackup
 * each show a cancellable progress dialog and do the file work on a new thread. The thread reports
 * back through a Handler with OK, PROGRESS or ERROR messages, and the handler closes the dialog
 * and shows the result. Store walks the tree twice, once to count files and once to zip them, and
 * after each file writes a companion "_dt" entry holding its modification time. Restore extracts
 * into the external cache, then merges folders and projects into the documents folder, using those
 * times to decide whether a backed-up project replaces an existing one. The dialog, counters,
 * handler, cancel flag and path are shared by the worker thread and the handler, and each job
 * resets them.
 */
package com.zenvetec.mdscan;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.widget.Toast;

import com.galdatec.FileSelector.FileOperation;
import com.galdatec.FileSelector.FileSelector;
import com.galdatec.FileSelector.OnHandleFileListener;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class Backup {
    /**
     * BACKUP_STORE writes the zip to the external storage root and shows its path. The other two
     * write to the external cache dir, then either hand the zip to SendPicture or upload it with
     * DropBoxUtils.
     */
    enum BACKUP_SERVICE {BACKUP_STORE, BACKUP_STORE_SEND, BACKUP_DROPBOX};

    private ProgressDialog mProgress;
    /**
     * numFiles is filled by calcFiles before zipping, and curFile grows by one per zipped file.
     * Their ratio is the progress percentage.
     */
    private int numFiles;
    private int curFile;
    private Handler handler;
    final int OK_MESSAGE = 0;
    final int PROGRESS_MESSAGE = 1;
    final int ERROR_MESSAGE = 2;
    /**
     * Volatile because the cancel button sets it on the UI thread while the worker thread reads it
     * in its loops.
     */
    private volatile boolean needCancel = false;

    /**
     * Path of the zip being written. The handler sends, uploads or reports it only while it is
     * non-empty.
     */
    private String strToSend;

    final String backupName = "MDScan3Backup";

    public Backup() {
    }

    private boolean isDateFile(File file) {
        return file.getName().endsWith("_dt");
    }

    /**
     * new Handler() binds to the calling thread's Looper, so this must be called on a thread that
     * has one, such as the UI thread.
     */
    public void storeBackup(final Activity activity, final BACKUP_SERVICE service) {
        needCancel = false;

        mProgress = new ProgressDialog(activity);
        mProgress.setMax(100);
        mProgress.setMessage(activity.getString(R.string.processing));
        mProgress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        mProgress.setProgress(0);
        mProgress.setCancelable(false);

        String strCancel = activity.getString(android.R.string.cancel);
        mProgress.setButton(AlertDialog.BUTTON_NEGATIVE, strCancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                needCancel = true;
            }
        });
        mProgress.show();

        strToSend = "";
        numFiles = 0;
        curFile = 0;

        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // OK and ERROR both end the job. The dialog is dismissed, and any failure to
                // dismiss it is ignored.
                if (msg.what == OK_MESSAGE || msg.what == ERROR_MESSAGE) {
                    try {
                        mProgress.dismiss();
                    } catch (Exception e) {
                    }
                    mProgress = null;

                    // After a cancel or an error the path is cleared, so nothing is sent; after a
                    // cancel no error toast is shown.
                    if (needCancel || msg.what == ERROR_MESSAGE) strToSend = "";

                    if (strToSend.length() != 0) {
                        switch (service) {
                            case BACKUP_DROPBOX:
                                DropBoxUtils.uploadFile(activity, strToSend);
                                break;
                            case BACKUP_STORE_SEND: {
                                new SendPicture(strToSend, "application/zip", activity,
                                        activity.getString(R.string.send_backup_title), "MDScan3Backup");
                            }
                            break;
                            case BACKUP_STORE: {
                                Toast t = Toast.makeText(activity, activity.getString(R.string.backup_store_as) + " " + strToSend, Toast.LENGTH_LONG);
                                t.setGravity(Gravity.CENTER, 0, 0);
                                t.show();
                            }
                            break;
                        }
                    } else if (!needCancel) {
                        Toast t = Toast.makeText(activity, activity.getString(R.string.error_backup), Toast.LENGTH_LONG);
                        t.setGravity(Gravity.CENTER, 0, 0);
                        t.show();
                    }
                }
                if (msg.what == PROGRESS_MESSAGE) {
                    try {
                        // The +0.5 rounds to the nearest percent. For example 3 of 7 files gives
                        // 42.86 + 0.5, which truncates to 43.
                        int percent = (int) ((100.0 * curFile) / numFiles + 0.5);
                        mProgress.setProgress(percent);
                    } catch (Exception e) {
                    }
                }
            }
        };

        Thread thread = new Thread() {
            @Override
            public void run() {

                // Any exception not caught below still clears the path and sends ERROR, so the
                // dialog is dismissed.
                this.setUncaughtExceptionHandler(new UncaughtExceptionHandler() {
                    @Override
                    public void uncaughtException(Thread th, Throwable ex) {
                        strToSend = "";
                        handler.sendEmptyMessage(ERROR_MESSAGE);
                    }
                });

                // BACKUP_STORE writes to the external storage root. The send and Dropbox modes
                // write into the app's external cache dir.
                String folder_main = (service == BACKUP_SERVICE.BACKUP_STORE) ? Environment.getExternalStorageDirectory().getPath() : activity.getExternalCacheDir().getPath();
                strToSend = folder_main + "/" + backupName + ".zip";

                try {

                    File fOut = new File(strToSend);
                    if (fOut.exists()) fOut.delete();

                    // create a ZipOutputStream to zip the data to
                    zipDirectory(new File(Prefs.getMDScanDir(activity)), new File(strToSend), handler);
                    // A cancel during zipping leaves a partial zip and is reported as ERROR.
                    // Because needCancel is set, the handler then shows no toast and sends
                    // nothing.
                    if (needCancel) {
                        handler.sendEmptyMessage(ERROR_MESSAGE);
                        return;
                    }
                } catch (Exception e) {
                    // Failing to create or write the zip ends the job with ERROR.
                    handler.sendEmptyMessage(ERROR_MESSAGE);
                    return;
                }
                handler.sendEmptyMessage(OK_MESSAGE);
            }
        };
        thread.start();
    }

    /**
     * Entry names are paths relative to directory, because directory is passed as the base for the
     * whole recursion.
     */
    public void zipDirectory(File directory, File zip, Handler handler) throws IOException {
        // Files are counted only when a dialog is showing. When this runs, calcFiles also deletes
        // files ending in "_dt", so they are not zipped as ordinary entries.
        if (mProgress != null) calcFiles(directory);
        // The finally block closes the stream even when zipping throws, and also after a cancel.
        ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zip));
        try {

        // write the files to the disk
        zip(directory, directory, zos, handler);

        } finally {
        // close the stream
        zos.close();
        }
    }

    /**
     * Recursive count that stops early once needCancel is set.
     */
    private void calcFiles(File directory) throws IOException {
        // get all the files from a directory
        File[] fList = directory.listFiles();

        int n = fList.length;
        for (int i = 0; i < n && !needCancel; i++) {
            // count files recursively, removing stale date files
            if (fList[i].isDirectory()) {
                calcFiles(fList[i]);
            } else if (isDateFile(fList[i])) {
                fList[i].delete();
            } else {
                numFiles++;
            }
        }
    }

    /**
     * Used on a project moved in from a backup, so its restored "_dt" companions do not stay in
     * the documents folder.
     */
    private void deleteDateFiles(File directory) {
        // get all the files from a directory
        File[] fList = directory.listFiles();

        int n = fList.length;
        for (int i = 0; i < n; i++) {
            // if its a directory, recurse into it
            if (fList[i].isDirectory()) {
                deleteDateFiles(fList[i]);
            } else if (isDateFile(fList[i])) {
                fList[i].delete();
            }
        }
    }

    /**
     * base stays the top directory on every recursive call, so each entry name keeps its full
     * relative path.
     */
    private void zip(File directory, File base, ZipOutputStream zos, Handler handler) throws IOException {
        if (needCancel) return;
        // get all the files from a directory
        File[] fList = directory.listFiles();
        byte[] buffer = new byte[8192];
        int read;

        int n = fList.length;
        for (int i = 0; i < n && !needCancel; i++) {
            // if its a directory, call zip!
            if (fList[i].isDirectory()) {
                zip(fList[i], base, zos, handler);
            } else {
                // create an input stream to read the file
                FileInputStream in = new FileInputStream(fList[i]);
                // An entry name is the file path minus the base path and its separator. For
                // example base /x/MDScan and file /x/MDScan/.Projects/F/S/a.jpg give
                // .Projects/F/S/a.jpg.
                try {
                // create a zipentry
                ZipEntry entry = new ZipEntry(fList[i].getPath().substring(base.getPath().length() + 1));
                // set the name and add it to the ZipOutputStream
                zos.putNextEntry(entry);

                // read in data in 8kb chunks, and write it out
                while (-1 != (read = in.read(buffer))) {
                    zos.write(buffer, 0, read);
                }

                // store the file's modification time in a companion "_dt" entry
                ZipEntry entryDateTime = new ZipEntry(fList[i].getPath().substring(base.getPath().length() + 1) + "_dt");
                // The companion entry holds 8 bytes: lastModified in ByteBuffer's default
                // big-endian order. restoreProject reads it back.
                zos.putNextEntry(entryDateTime);
                long dt = fList[i].lastModified();

                ByteBuffer buf = ByteBuffer.allocate(8);
                buf.putLong(dt);
                zos.write(buf.array(), 0, 8);

                } finally {
                in.close();
                }
                // Progress is posted per file and only while a dialog and a handler exist, so
                // zipDirectory can run without them.
                curFile++;

                if (mProgress != null && handler != null) handler.sendEmptyMessage(PROGRESS_MESSAGE);
            }
        }
    }

    /**
     * Opens a backup file by path. If the file is missing, an error toast is shown and no dialog
     * opens.
     */
    public void restoreBackup(Activity activity, String strToRestore) {

        FileInputStream is;
        try {
            is = new FileInputStream(new File(strToRestore));
            restoreBackup(activity, is);
        } catch (FileNotFoundException e) {
            Toast t = Toast.makeText(activity, activity.getString(R.string.error_backup), Toast.LENGTH_LONG);
            t.setGravity(Gravity.CENTER, 0, 0);
            t.show();
        }
    }

    /**
     * The stream is closed by the handler once the job ends, on any message other than PROGRESS.
     */
    public void restoreBackup(final Activity activity, final InputStream is) {
        needCancel = false;

        mProgress = new ProgressDialog(activity);
        mProgress.setMessage(activity.getString(R.string.processing));
        mProgress.setCancelable(false);

        String strCancel = activity.getString(android.R.string.cancel);
        mProgress.setButton(AlertDialog.BUTTON_NEGATIVE, strCancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                needCancel = true;
            }
        });
        mProgress.show();

        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == PROGRESS_MESSAGE) {
                    try {
                        int percent = (int) ((100.0 * curFile) / numFiles + 0.5);

                        mProgress.setProgress(percent);
                    } catch (Exception e) {
                    }

                } else {
                    try {
                        mProgress.dismiss();
                    } catch (Exception e) {
                    }

                    // After a cancel the error toast is suppressed.
                    if (msg.what == ERROR_MESSAGE) {
                        if (!needCancel) {
                            Toast t = Toast.makeText(activity, activity.getString(R.string.error_backup), Toast.LENGTH_LONG);
                            t.setGravity(Gravity.CENTER, 0, 0);
                            t.show();
                        }
                    }
                    try {
                        is.close();
                    } catch (IOException e) {
                    }
                }
            }
        };

        Thread thread = new Thread() {
            @Override
            public void run() {
                this.setUncaughtExceptionHandler(new UncaughtExceptionHandler() {
                    @Override
                    public void uncaughtException(Thread th, Throwable ex) {
                        handler.sendEmptyMessage(OK_MESSAGE);
                    }
                });

                // The extraction dir is deleted and recreated first, so files from an earlier
                // restore do not mix with this one.
                String str = activity.getExternalCacheDir().getPath();
                File file = new File(str, "MDScan");
                try {
                    Utils.deleteRecursive(file);
                    file.mkdirs();
                    unzip(is, file);
                } catch (Exception e) {
                    handler.sendEmptyMessage(ERROR_MESSAGE);
                    return;
                }
                // unzip does not read needCancel, so a cancel takes effect only after extraction.
                // It ends as OK, so no error toast appears.
                if (needCancel) {
                    handler.sendEmptyMessage(OK_MESSAGE);
                    return;
                }

                // Each direct subdirectory of .Projects is a folder of projects.
                File projDir = new File(file, ".Projects");

                FilenameFilter filter = new FilenameFilter() {
                    public boolean accept(File dir, String filename) {
                        File sel = new File(dir, filename);
                        return sel.isDirectory();
                    }
                };

                String[] list = projDir.list(filter);
                // list is null when the backup has no .Projects directory, which is reported as an
                // error.
                if (list == null) {
                    handler.sendEmptyMessage(ERROR_MESSAGE);
                    return;
                }
                int l = list.length;
                for (int i = 0; i < l; i++) {
                    restoreFolder(activity, projDir.getPath(), list[i]);
                }

                handler.sendEmptyMessage(OK_MESSAGE);
            }
        };
        thread.start();
    }

    /**
     * A folder with no equal counterpart in the documents folder is moved in whole under a new
     * name. Otherwise its projects are merged one by one.
     */
    protected void restoreFolder(Activity activity, String projectsPath, String folder) {
        if (!Folder.equalFolders(projectsPath + "/" + folder, Globals.docsFolder(activity) + "/" + folder)) {
            copyFolder(activity, projectsPath, folder);
        } else {
            File projDir = new File(projectsPath + "/" + folder);
            FilenameFilter filter = new FilenameFilter() {
                public boolean accept(File dir, String filename) {
                    File sel = new File(dir, filename);
                    return sel.isDirectory();
                }
            };

            String[] list = projDir.list(filter);
            int l = list.length;
            for (int i = 0; i < l; i++) {
                restoreProject(activity, projectsPath, folder, list[i]);
            }
        }
    }

    private void copyFolder(Activity activity, String projectsPath, String folder) {
        File dir;
        // The search starts at 1 and takes the first unused name. With "Folder 1" and "Folder 2"
        // present, it picks "Folder 3".
        int n = 1;
        do {
            String name = "Folder " + Integer.toString(n);
            String str = Globals.docsFolder(activity) + "/" + name;
            dir = new File(str);
            n++;
        } while (dir.exists());

        // The extracted folder is moved only if the new directory could be created.
        if (dir.mkdirs()) {
            File ff = new File(projectsPath + "/" + folder);
            ff.renameTo(dir);
        }
    }

    /**
     * A project without an equal document in the same folder is copied in as a new scan. An equal
     * one is replaced only when the backup's saved time is strictly newer.
     */
    protected void restoreProject(Activity activity, String projectsPath, String folder, String project) {
        if (!Document.equalDocuments(projectsPath + "/" + folder + "/" + project, Globals.docsFolder(activity) + "/" + folder + "/" + project)) {
            copyProject(activity, projectsPath, folder, project);
        } else {
            String strProject = projectsPath + "/" + folder + "/" + project + Document.DOC_DAT_FNAME;

            File fileProjectDT = new File(strProject + "_dt");
            // If the "_dt" file is missing or unreadable, projectTime stays 0, so for any normal
            // modification time the existing project is kept.
            long projectTime = 0;
            try {
                FileInputStream is = new FileInputStream(fileProjectDT);
                ByteBuffer buf = ByteBuffer.allocate(8);
                is.read(buf.array(), 0, 8);
                projectTime = buf.getLong();
                is.close();
            } catch (Exception e) {
            }
            String strOldProject = Globals.docsFolder(activity) + "/" + folder + "/" + project + Document.DOC_DAT_FNAME;
            File fileOldProject = new File(strOldProject);
            long oldProjectTime = fileOldProject.lastModified();

            if (oldProjectTime < projectTime) {
                // The existing project is deleted before the backup copy moves in under a fresh
                // "Scan N" name.
                Document.delete(activity, folder, project);

                copyProject(activity, projectsPath, folder, project);
            }
        }
    }

    private void copyProject(Activity activity, String projectsPath, String folder, String project) {
        File dir;
        String name;
        // The search starts at 0 and takes the first unused name. With "Scan 0" present, it picks
        // "Scan 1".
        int n = 0;
        do {
            name = "Scan " + Integer.toString(n);
            String str = Globals.docsFolder(activity) + "/" + folder + "/" + name;
            dir = new File(str);
            n++;
        } while (dir.exists());

        File ff = new File(projectsPath + "/" + folder + "/" + project);
        ff.renameTo(dir);
        // Removing the "_dt" companions after the move leaves only the project's own files in the
        // documents folder.
        deleteDateFiles(dir);
    }

    public static final void unzip(InputStream is, File extractTo) throws IOException {
        ZipInputStream zis = new ZipInputStream(new BufferedInputStream(is));
        ZipEntry entry;
        // The trailing separator stops a sibling such as extractTo's name plus extra characters
        // from passing the prefix check.
        String basePath = extractTo.getCanonicalPath() + File.separator;

        while ((entry = zis.getNextEntry()) != null) {
            File file = new File(extractTo, entry.getName());
            // skip entries that would be written outside the target directory
            if (!file.getCanonicalPath().startsWith(basePath)) continue;
            if (entry.isDirectory()) {
                if (!file.exists()) file.mkdirs();
            } else {
                // Entries can arrive without their directory entries, so parent dirs are created
                // as needed.
                if (!file.getParentFile().exists())
                    file.getParentFile().mkdirs();

                BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(file));
                try {

                byte[] buffer = new byte[8192];
                int read;
                while (-1 != (read = zis.read(buffer))) {
                    out.write(buffer, 0, read);
                }

                } finally {
                out.close();
                }
            }
        }
        // Closing the ZipInputStream also closes the stream it wraps.
        zis.close();
    }

    public void restoreFromSD(final Activity activity) {
        String path = Environment.getExternalStorageDirectory().getPath() + "/" + backupName + ".zip";
        File fOut = new File(path);
        // A backup at the default path is restored directly. Otherwise the user is told the
        // expected name and a file selector opens, filtered to that name.
        if (fOut.exists()) {
            restoreBackup(activity, path);
        } else {
            AlertDialog.Builder alert = new AlertDialog.Builder(activity);
            String message = activity.getString(R.string.select_backup) + backupName + ".zip";
            alert.setMessage(message);
            alert.setPositiveButton(activity.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    OnHandleFileListener handle = new OnHandleFileListener() {
                        public void handleFile(final String filePath, boolean appOwned) {
                            restoreBackup(activity, filePath);
                        }
                    };

                    String[] filt = new String[1];
                    filt[0] = backupName + ".zip";

                    FileSelector selector = new FileSelector(activity, FileOperation.LOAD, handle, filt);
                    selector.show();
                }
            });
            alert.show();
        }
    }

    public void restoreFromDropBox(final Activity activity) {
        // Dropbox downloads are fed into the stream-based restore through this callback.
        ProcessDownloadStream p = new ProcessDownloadStream() {
            @Override
            public void processDownloadStream(InputStream is) {
                restoreBackup(activity, is);
            }
        };
        DropBoxUtils.getInputStream(activity, "/" + backupName + ".zip", p);
    }
}
