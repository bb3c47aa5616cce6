/*
 * Runs backup, restore and autosave jobs against cloud and device targets and checks the results
 * as files and document counts. Each test starts from startHome, builds a one-colour document with
 * BackupTest.newDoc, then waits with BackupTest.await for an alert, toast, file or count to
 * appear. signIn answers the sign-in request that a Google Drive job starts, so it must follow
 * startBackup or restoreFromGoogleDrive. The two tests that need pre-scoped-storage behaviour
 * lower Build.VERSION.SDK_INT and set it back in a finally block.
 */
package com.zenvetec.mdscan;

import static com.zenvetec.mdscan.TestSupport.startHome;
import static com.zenvetec.mdscan.BackupTest.await;
import static com.zenvetec.mdscan.BackupTest.isPdf;
import static com.zenvetec.mdscan.BackupTest.newDoc;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;

import androidx.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class StorageTargetsTest {

    /** The OneDrive client is static; one from a former test keeps that test's folder. */
    @org.junit.Before
    public void signOut() {
        ReflectionHelpers.setStaticField(OneDriveSession.class, "oneDriveClient", null);
    }

    /** Google's sign-in screen answers the request that DriveBackup started; MainActivity routes it back. */
    static void signIn(MainActivity main) throws Exception {
        // A one-element array lets the polling lambda keep the intent it found.
        Intent[] req = new Intent[1];
        await(() -> {
            // Each poll takes the next started-for-result intent, and intents with other request
            // codes are dropped.
            org.robolectric.shadows.ShadowActivity.IntentForResult r = shadowOf(main).getNextStartedActivityForResult();
            if (r != null && r.requestCode == AppConfig.REQUEST_SIGN_IN) req[0] = r.intent;
            return req[0] != null;
        });
        // The reply goes straight to MainActivity with RESULT_OK and an account extra, as after a
        // successful sign-in.
        main.onActivityResult(AppConfig.REQUEST_SIGN_IN, Activity.RESULT_OK, new Intent().putExtra("account", "anna@example.org"));
    }

    /** Backup to Google Drive through the sign-in, then restore from it after the scans are lost. */
    @Test
    public void backupToGoogleDriveThenRestoreFromIt() throws Exception {
        MainActivity main = startHome();
        newDoc(main, "Drive", Color.GREEN);
        new BackupManager2().startBackup(main, BackupManager2.BackupTarget.BACKUP_GOOGLE_DRIVE);
        signIn(main);
        await(() -> {
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            // Success shows as an alert whose message is upload_success.
            return d != null && main.getString(R.string.upload_success).equals(shadowOf(d).getMessage().toString());
        });
        // Deleting the projects folder loses every document, so the document counted after the
        // restore can only come from the backup.
        Utils.deleteFolder(AppConfig.getProjectsPath(main));
        assertEquals(0, Document.countDocuments(main));
        new BackupManager2().restoreFromGoogleDrive(main);
        // Restoring asks for a sign-in again.
        signIn(main);
        await(() -> Document.countDocuments(main) == 1);
    }

    /** Backup to OneDrive, then restore from it. */
    @Test
    public void backupToOneDriveThenRestoreFromIt() throws Exception {
        MainActivity main = startHome();
        newDoc(main, "One", Color.YELLOW);
        new BackupManager2().startBackup(main, BackupManager2.BackupTarget.BACKUP_ONE_DRIVE);
        // OneDrive success shows as a toast rather than an alert.
        await(() -> main.getString(R.string.upload_success).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(new File(main.getFilesDir(), "onedrive-standin/MDScan Backup/MDScan3Backup.zip").isFile());
        Utils.deleteFolder(AppConfig.getProjectsPath(main));
        new BackupManager2().restoreFromOneDrive(main);
        await(() -> Document.countDocuments(main) == 1);
    }

    /** Autosave after a change: the PDF goes to the device folder (a file path before scoped storage) and to OneDrive and Yandex Disk. */
    @Test
    public void autosaveWritesThePdfToTheDeviceFolderAndUploadsIt() throws Exception {
        // SDK_INT is lowered to 28, and the finally block sets it to 35 for the tests that follow.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);
        try {
            // MainActivity enqueues work at this level, so WorkManager must be set up first.
            workManager();
            MainActivity main = startHome();
            PreferenceManager.getDefaultSharedPreferences(main).edit().putBoolean("autosave_dev", true)
                    .putBoolean("autosave_onedrive", true).putBoolean("autosave_yandex_drive", true).commit();
            new OneDriveSession().signIn(main); // as the settings switch does
            newDoc(main, "Auto Doc", Color.BLUE);
            Document d = Document.getInstance();
            // Saving in the background sets off every enabled autosave target.
            d.saveInBackground(main);
            // The device PDF is named after the document's title.
            File dev = new File(AppConfig.getPdfsPath(main), "Auto Doc.pdf");
            await(() -> isPdf(dev));
            File one = new File(main.getFilesDir(), "onedrive-standin");
            // Uploads are searched for anywhere in the folder tree.
            await(() -> findPdf(one) != null);
            await(() -> findPdf(new File(main.getFilesDir(), "yandex-disk-standin")) != null);
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
        }
    }

    /** With autosave_jpegs on, a new page is also saved to the gallery under the default JPEG name. */
    @Test
    public void newPageIsSavedToTheGallery() throws Exception {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);
        try {
            workManager();
            MainActivity main = startHome();
            PreferenceManager.getDefaultSharedPreferences(main).edit().putBoolean("autosave_jpegs", true).commit();
            newDoc(main, "Gallery", Color.RED);
            File dir = new File(android.os.Environment.getExternalStoragePublicDirectory(
                    android.os.Environment.DIRECTORY_PICTURES), main.getString(R.string.app_name) + " scans");
            // Exactly one JPEG is expected, from the new document's single page.
            String[] jpgs = dir.list();
            assertEquals(1, jpgs.length);
            android.graphics.Bitmap b = android.graphics.BitmapFactory.decodeFile(new File(dir, jpgs[0]).getPath());
            assertEquals(40, b.getWidth());
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
        }
    }

    /** Before scoped storage MainActivity enqueues the daily backup. */
    static void workManager() {
        androidx.work.WorkManager.initialize(org.robolectric.RuntimeEnvironment.getApplication(),
                new androidx.work.Configuration.Builder().build());
    }

    /**
     * Depth-first search returning the first file whose name ends in .pdf and that isPdf accepts;
     * a missing or unreadable folder yields null from listFiles, so the result is null.
     */
    static File findPdf(File dir) throws Exception {
        File[] l = dir.listFiles();
        if (l == null) return null;
        for (File f : l) {
            File r = f.isDirectory() ? findPdf(f) : (f.getName().endsWith(".pdf") && isPdf(f) ? f : null);
            if (r != null) return r;
        }
        return null;
    }
}
