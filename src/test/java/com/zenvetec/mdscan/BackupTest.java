/*
 * Robolectric tests that drive backup, restore, autosave and cloud upload through the app's own
 * entry points, against a WebDAV server started in a fresh temp folder for each test. The helpers
 * advance the paused main looper (idle), poll a condition while doing so (await), make a saved
 * one-page document (newDoc) and fill in and confirm the WebDAV login dialog (logIn). Each test
 * checks the outcome on disk, either in the server's folder or in the document folders, and
 * through the dialogs, toasts and started intents that Robolectric records.
 */
package com.zenvetec.mdscan;

import static com.zenvetec.mdscan.TestSupport.startHome;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.widget.EditText;

import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.WorkerParameters;
import androidx.preference.SwitchPreference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import localdav.WebDavServer;

/** Backup, autosave, cloud and storage, through a WebDAV server on this machine. */
@RunWith(RobolectricTestRunner.class)
public class BackupTest {
    private WebDavServer dav;
    private File davRoot;

    @Before
    public void startDav() throws Exception {
        davRoot = Files.createTempDirectory("dav").toFile();
        // Port 0 with fixed credentials; the tests read the address back through url() rather than
        // building it.
        dav = new WebDavServer(davRoot, 0, "anna", "secret");
    }

    @After
    public void stopDav() {
        dav.stop();
    }

    static void idle() {
        // Robolectric's main looper runs nothing until idled, so dialogs, toasts and posted
        // callbacks appear only after this call.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Gives up after 1000 rounds of 20 ms sleep, about 20 seconds plus idle time. Idling before
     * each check lets main-thread work finish before the condition is read.
     */
    static void await(Callable<Boolean> cond) throws Exception {
        for (int i = 0; i < 1000; i++) {
            idle();
            if (cond.call()) return;
            Thread.sleep(20);
        }
        throw new AssertionError("timed out");
    }

    /** A one-page document made the way an import makes it; returns its folder. */
    static File newDoc(Activity a, String title, int color) throws Exception {
        // Afterwards Document.getInstance holds the new document, which the rest of this helper
        // titles and saves.
        Document.createDocument(a, TestSupport.jpeg(a, title, color), false, "", null);
        Document d = Document.getInstance();
        d.setTitle(a, title);
        d.save();
        return new File(d.getPath());
    }

    /** The WebDAV login dialog: types the address of the server on this machine and presses OK. */
    void logIn(Activity a) throws Exception {
        // Assumes the newest dialog is the login dialog; the caller must have waited for it.
        androidx.appcompat.app.AlertDialog d = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.web_dav_url)).setText(dav.url());
        ((EditText) d.findViewById(R.id.web_dav_user)).setText("anna");
        ((EditText) d.findViewById(R.id.web_dav_password)).setText("secret");
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The dialog closes only once the login is accepted, and the saved address is then checked
        // against the server's.
        await(() -> !d.isShowing());
        assertEquals(dav.url(), Preferences.getWebdavUrl(a));
    }

    static boolean isPdf(File f) throws Exception {
        // ISO-8859-1 maps every byte to one character, so any file decodes and the check compares
        // the first four bytes with the PDF header.
        return f.isFile() && new String(Files.readAllBytes(f.toPath()), "ISO-8859-1").startsWith("%PDF");
    }

    @Test
    public void webDavSwitchInSettingsLogsInAndAutosaveUploadsThePdf() throws Exception {
        MainActivity main = startHome();
        newDoc(main, "Dav Doc", Color.GRAY);
        HomeTest.pressPopupItem(main, R.id.btn_settings, 0);
        SettingsActivityX s = HomeTest.settingsFrom(main);
        PreferenceFragmentCompat autosave = HomeTest.openHeader(s, "set_autosave");
        ((SwitchPreference) autosave.findPreference("autosave_webdav")).performClick();
        // Lets the switch's click open the login dialog before logIn looks for it.
        idle();
        logIn(s);
        assertTrue(Preferences.isAutosaveWebdav(s));

        // An edit saves the document in the background; the PDF lands in the autosave folder.
        Document doc = Document.getInstance();
        doc.saveInBackground(main);
        File folder = new File(davRoot, Preferences.getAutosaveFolderName(main));
        // The save runs in the background, so the test polls until the upload is a complete PDF.
        await(() -> isPdf(new File(folder, "Dav Doc.pdf")));

        // A rename follows the title: the earlier upload is replaced, not kept beside the new one.
        doc.setTitle(main, "Dav Renamed");
        doc.saveInBackground(main);
        await(() -> isPdf(new File(folder, "Dav Renamed.pdf")));
        // Checked on its own because the old file may be removed after the new one appears.
        await(() -> !new File(folder, "Dav Doc.pdf").exists());
    }

    @Test
    public void backupToWebDavThenRestoreFromThePickedFile() throws Exception {
        MainActivity main = startHome();
        File first = newDoc(main, "Kept", Color.RED);
        newDoc(main, "Second", Color.BLUE);
        new BackupManager2().startBackup(main, BackupManager2.BackupTarget.BACKUP_WEBDAV);
        // A WebDAV backup first asks for the login.
        await(() -> ShadowDialog.getLatestDialog() instanceof androidx.appcompat.app.AlertDialog);
        logIn(main);
        File backups = new File(davRoot, "MDScan Backup");
        // Exactly one file means one backup zip; its length is awaited separately because the
        // upload may still be writing it.
        await(() -> backups.isDirectory() && backups.list().length == 1);
        File zip = backups.listFiles()[0];
        await(() -> zip.length() > 0);
        try (ZipFile z = new ZipFile(zip)) {
            // Entry name is the document folder relative to the app folder with
            // Document.documentFileName appended directly: app folder "/d" and document folder
            // "/d/p/Kept" give "p/Kept" plus that name.
            String entry = first.getPath().substring(Preferences.getMdscanDir(main).length() + 1)
                    + Document.documentFileName;
            assertNotNull(z.getEntry(entry));
            assertNotNull(z.getEntry(entry + "_dt"));
        }

        // The scans are lost, then the backup is picked in the system picker and restored.
        Utils.deleteFolder(AppConfig.getProjectsPath(main));
        assertEquals(0, Document.countDocuments(main));
        new BackupManager2().pickBackupFile(main);
        // Robolectric records the picker intent without running it, so the result with the zip's
        // file Uri is delivered by hand.
        Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
        main.onActivityResult(AppConfig.requestCodeOpenBackup, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(zip)));
        await(() -> Document.countDocuments(main) == 2);

        // A later restore of a backup without those scans brings none of them back.
        await(() -> !ShadowDialog.getLatestDialog().isShowing());
        Utils.deleteFolder(AppConfig.getProjectsPath(main));
        File empty = new File(main.getCacheDir(), "empty.zip");
        // The zip holds one directory entry and no documents.
        try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(empty))) {
            z.putNextEntry(new ZipEntry(".Projects/"));
        }
        main.onActivityResult(AppConfig.requestCodeOpenBackup, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(empty)));
        Dialog restoring = ShadowDialog.getLatestDialog();
        await(() -> !restoring.isShowing());
        assertEquals(0, Document.countDocuments(main));
    }

    /** Backup to a picked file, then a restore merges it: newer wins, a scan under another title comes back as a copy. */
    @Test
    public void backupToPickedFileAndRestoreMergesNewerWins() throws Exception {
        MainActivity main = startHome();
        File newer = newDoc(main, "Newer here", Color.RED);
        File older = newDoc(main, "Older here", Color.GREEN);
        File lost = newDoc(main, "Lost", Color.BLUE);
        new BackupManager2().startBackup(main, BackupManager2.BackupTarget.BACKUP_STORE);
        // A store backup first opens a create-document picker for the destination.
        await(() -> shadowOf(main).peekNextStartedActivityForResult() != null);
        Intent save = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, save.getAction());
        File picked = new File(main.getCacheDir(), "picked.zip");
        main.onActivityResult(AppConfig.requestCodeSaveBackup, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        await(() -> ShadowToast.getTextOfLatestToast() != null);
        // The toast starts with the store-as string once the zip has been written to the picked
        // file.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(main.getString(R.string.backup_store_as)));

        long now = System.currentTimeMillis();
        // Relative to the backup, "Newer here" is one minute newer locally and "Older here" an
        // hour older. The mark file exists only locally, so it survives where the local copy wins
        // and disappears where the backup's copy replaces the folder.
        assertTrue(new File(newer, "document.dat").setLastModified(now + 60000));
        assertTrue(new File(older, "document.dat").setLastModified(now - 3600000));
        Files.write(new File(newer, "mark").toPath(), new byte[1]);
        Files.write(new File(older, "mark").toPath(), new byte[1]);
        Utils.deleteFolder(lost.getPath());
        // Expected after restore: "Newer here", "Older here", the restored "Lost" and "Made
        // later", 4 in all.
        File local = newDoc(main, "Made later", Color.BLACK);

        main.onActivityResult(AppConfig.requestCodeOpenBackup, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        await(() -> Document.countDocuments(main) == 4);
        // After the count reaches 4 the rest of the restore gets time to finish before the marks
        // are checked.
        Thread.sleep(300);
        idle();
        assertTrue(new File(newer, "mark").exists());
        assertTrue(new File(older, "document.dat").exists());
        assertFalse(new File(older, "mark").exists());
        assertTrue(new File(local, "document.dat").exists());
        assertEquals(4, Document.countDocuments(main));
    }

    /** A zip that fails half-way is reported and never handed on; a cancelled login uploads nothing. */
    @Test
    public void failedBackupShowsTheErrorAndHandsNothingOn() throws Exception {
        MainActivity main = startHome();
        File doc = newDoc(main, "Broken", Color.GRAY);
        // A link to a file that does not exist, so reading it fails part-way through building the
        // zip.
        Files.createSymbolicLink(new File(doc, "gone.jpg").toPath(), new File(doc, "missing").toPath());
        new BackupManager2().startBackup(main, BackupManager2.BackupTarget.BACKUP_STORE);
        await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(main.getString(R.string.error_backup), ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // Drains every started activity and makes sure no create-document picker was opened.
        for (Intent i; (i = shadowOf(main).getNextStartedActivity()) != null; )
            assertFalse(Intent.ACTION_CREATE_DOCUMENT.equals(i.getAction()));

        // Cancelling the WebDAV login of a backup uploads nothing and turns WebDAV autosave off.
        new File(doc, "gone.jpg").delete();
        PreferenceManager.getDefaultSharedPreferences(main).edit().putBoolean("autosave_webdav", true).commit();
        new BackupManager2().startBackup(main, BackupManager2.BackupTarget.BACKUP_WEBDAV);
        await(() -> ShadowDialog.getLatestDialog() instanceof androidx.appcompat.app.AlertDialog);
        ShadowDialog.getLatestDialog().cancel();
        idle();
        assertFalse(Preferences.isAutosaveWebdav(main));
        assertFalse(new File(davRoot, "MDScan Backup").exists());
    }

    /** On a device without scoped storage: the daily worker writes the auto backup, a start with no scans offers it. */
    @Test
    public void dailyWorkerWritesTheAutoBackupAndStartOffersItBack() throws Exception {
        // SDK 28 is the level the test title describes; the finally block sets 35 back so other
        // tests do not run at 28.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);
        try {
            Context app = RuntimeEnvironment.getApplication();
            // Initialized by hand with a default configuration so getInstance works in the test
            // process.
            WorkManager.initialize(app, new Configuration.Builder().build());
            MainActivity main = startHome();
            // startHome is expected to have enqueued the unique work under this name.
            WorkInfo work = WorkManager.getInstance(app).getWorkInfosForUniqueWork("BACKUP_WORKER_NAME").get().get(0);
            assertEquals(WorkInfo.State.ENQUEUED, work.getState());
            newDoc(main, "Auto", Color.GRAY);
            // The job's run, as WorkManager makes it once its constraints are met.
            WorkerParameters params = new WorkerParameters(work.getId(), Data.EMPTY, work.getTags(),
                    new WorkerParameters.RuntimeExtras(), 0, Runnable::run, null, null, null, null);
            assertEquals(ListenableWorker.Result.success(), new BackupWorker(app, params).doWork());
            File zip = new File(app.getExternalFilesDir(null), "MDScan3Backup.zip");
            assertTrue(zip.length() > 0);

            Utils.deleteFolder(AppConfig.getProjectsPath(main));
            MainActivity again = startHome();
            android.app.AlertDialog ask = null;
            // Finds the platform dialog whose message is the restore question; if none is shown,
            // ask stays null and the click below fails the test.
            for (Dialog d : ShadowDialog.getShownDialogs())
                if (d instanceof android.app.AlertDialog && again.getString(R.string.ask_restor)
                        .equals(String.valueOf(shadowOf((android.app.AlertDialog) d).getMessage())))
                    ask = (android.app.AlertDialog) d;
            ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            await(() -> Document.countDocuments(again) == 1);

            // The nobackup setting stops the daily job at the next start.
            PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("nobackup", true).commit();
            startHome();
            // Read again by id, because the WorkInfo above is a snapshot.
            work = WorkManager.getInstance(app).getWorkInfoById(work.getId()).get();
            assertEquals(WorkInfo.State.CANCELLED, work.getState());
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
        }
    }

    /** Backup to Yandex Disk (its stand-in keeps files on this device), then restore from it. */
    @Test
    public void backupToYandexDiskThenRestoreFromIt() throws Exception {
        MainActivity main = startHome();
        newDoc(main, "Yandex", Color.CYAN);
        new BackupManager2().startBackup(main, BackupManager2.BackupTarget.BACKUP_YANDEX_DRIVE);
        // Waits for the upload-success toast, which marks the end of the backup upload.
        await(() -> main.getString(R.string.upload_success).equals(ShadowToast.getTextOfLatestToast()));
        Utils.deleteFolder(AppConfig.getProjectsPath(main));
        new BackupManager2().restoreFromYandexDrive(main);
        await(() -> Document.countDocuments(main) == 1);
    }

    /** Send link through OneDrive: the PDF is uploaded and its link handed to the share chooser. */
    @Test
    public void sendLinkUploadsThePdfToOneDriveAndSharesItsLink() throws Exception {
        MainActivity main = startHome();
        newDoc(main, "Linked", Color.MAGENTA);
        // Selects the send-link service; the checks below show where its link points.
        PreferenceManager.getDefaultSharedPreferences(main).edit().putString("send_link_service", "2").commit();
        Document.getInstance().exportDocument(main);
        Intent[] chooser = new Intent[1];
        // Drains the started activities each round and keeps the last chooser found.
        await(() -> {
            for (Intent i; (i = shadowOf(main).getNextStartedActivity()) != null; )
                if (Intent.ACTION_CHOOSER.equals(i.getAction())) chooser[0] = i;
            return chooser[0] != null;
        });
        Intent send = chooser[0].getParcelableExtra(Intent.EXTRA_INTENT);
        // The shared text is a link whose path is the uploaded file on this device, so it can be
        // opened and checked as a PDF.
        File uploaded = new File(Uri.parse(send.getStringExtra(Intent.EXTRA_TEXT)).getPath());
        assertTrue(uploaded.getPath().contains("MDScan PDFs (shared)"));
        assertTrue(isPdf(uploaded));
        assertEquals("Linked", send.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    /** Renaming onto the title of another uploaded scan moves the upload beside it, not over it. */
    @Test
    public void renameOntoAnUploadedTitleKeepsTheOtherUpload() throws Exception {
        MainActivity main = startHome();
        // Saved directly instead of through the login dialog, pointing at the same server.
        Preferences.setWebdavUrl(main, dav.url());
        Preferences.setWebdavUser(main, "anna");
        Preferences.setWebdavPassword(main, "secret");
        Preferences.setAutosaveWebdav(main, true);
        File folder = new File(davRoot, Preferences.getAutosaveFolderName(main));
        newDoc(main, "A", Color.RED);
        Document.getInstance().saveInBackground(main);
        await(() -> isPdf(new File(folder, "A.pdf")));
        File b = newDoc(main, "B", Color.BLUE);
        Document.getInstance().saveInBackground(main);
        await(() -> isPdf(new File(folder, "B.pdf")));
        byte[] pdfA = Files.readAllBytes(new File(folder, "A.pdf").toPath());
        byte[] pdfB = Files.readAllBytes(new File(folder, "B.pdf").toPath());

        // B takes the title A, the way the documents list renames it.
        Document.renameDocument(main, b.getParentFile().getName(), b.getName(), "A");
        await(() -> !new File(folder, "B.pdf").exists());
        // A.pdf must still be A's bytes, and B's PDF must appear under the next free name,
        // A(1).pdf.
        assertArrayEquals(pdfA, Files.readAllBytes(new File(folder, "A.pdf").toPath()));
        assertArrayEquals(pdfB, Files.readAllBytes(new File(folder, "A(1).pdf").toPath()));
    }
}
