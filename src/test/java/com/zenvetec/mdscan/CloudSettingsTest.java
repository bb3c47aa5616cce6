/*
 * Tests the cloud and folder connections reached from the Autosave settings, the page menu's
 * send-link item and the shared backup. Each test starts Home with startHome, usually creates a
 * document with newDoc, and then drives switches, sign-in results and share choosers through
 * Robolectric shadows. Helpers poll with await for started requests, choosers and files, because
 * uploads and backups finish on background work. signIn replays a sign-in request into
 * SignInHubActivity and feeds its result back. PickedFolder serves a local folder under its own
 * authority, so tree Uri writes land in a real directory.
 */
package com.zenvetec.mdscan;

import static com.zenvetec.mdscan.HomeTest.openHeader;
import static com.zenvetec.mdscan.HomeTest.pressPopupItem;
import static com.zenvetec.mdscan.HomeTest.settingsFrom;
import static com.zenvetec.mdscan.TestSupport.startHome;
import static com.zenvetec.mdscan.BackupTest.await;
import static com.zenvetec.mdscan.BackupTest.idle;
import static com.zenvetec.mdscan.BackupTest.isPdf;
import static com.zenvetec.mdscan.BackupTest.newDoc;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsProvider;

import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.preference.SwitchPreference;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.internal.SignInHubActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicReference;
import java.util.zip.ZipInputStream;

/** Cloud services connected from Settings, send link through Drive, PDFs to a picked folder, backup shared. */
@RunWith(RobolectricTestRunner.class)
public class CloudSettingsTest {

    @After
    public void unpaid() {
        // licensed is a static field, so a value set in one test would otherwise carry into the
        // next.
        FeatureGate.licensed = false;
    }

    /** Home, the settings button, then the Autosave screen. */
    static PreferenceFragmentCompat autosaveScreen(MainActivity main) {
        // Item 0 of the settings button's popup opens Settings; the Autosave header's fragment is
        // returned so its switches can be found.
        pressPopupItem(main, R.id.btn_settings, 0);
        return openHeader(settingsFrom(main), "set_autosave");
    }

    /** The request for a result that the activity started with this code. */
    static ShadowActivity.IntentForResult started(Activity a, int requestCode) throws Exception {
        // await repeats the check; each pass takes the next started request and keeps it only if
        // its code matches, so requests with other codes are consumed and dropped.
        AtomicReference<ShadowActivity.IntentForResult> r = new AtomicReference<>();
        await(() -> {
            ShadowActivity.IntentForResult next = shadowOf(a).getNextStartedActivityForResult();
            if (next != null && next.requestCode == requestCode) r.set(next);
            return r.get() != null;
        });
        return r.get();
    }

    /** Google's sign-in screen (its stand-in) runs on the request and answers it. */
    static void signIn(Activity a, ShadowActivity.IntentForResult req) {
        // Only create() runs on the hub activity; the result it sets from the request is passed
        // back as the answer, then the looper is idled so the answer's posted work runs.
        SignInHubActivity hub = Robolectric.buildActivity(SignInHubActivity.class, req.intent).create().get();
        shadowOf(a).receiveResult(req.intent, shadowOf(hub).getResultCode(), shadowOf(hub).getResultIntent());
        idle();
    }

    /** The intent handed to the share chooser. */
    static Intent chooser(Activity a) throws Exception {
        // Each poll drains every started activity and keeps the last chooser seen; the shared
        // intent is the chooser's EXTRA_INTENT.
        AtomicReference<Intent> c = new AtomicReference<>();
        await(() -> {
            for (Intent i; (i = shadowOf(a).getNextStartedActivity()) != null; )
                if (Intent.ACTION_CHOOSER.equals(i.getAction())) c.set(i);
            return c.get() != null;
        });
        return c.get().getParcelableExtra(Intent.EXTRA_INTENT);
    }

    /** True when the Drive stand-in's folder holds a PDF of this name. */
    static boolean driveHolds(File dir, String name) throws Exception {
        // A match needs a .meta file containing name=<name> whose sibling .data file is a PDF,
        // e.g. x.meta pairs with x.data; subfolders are searched recursively.
        File[] metas = dir.listFiles((d, n) -> n.endsWith(".meta"));
        if (metas != null)
            for (File m : metas) {
                File data = new File(dir, m.getName().replace(".meta", ".data"));
                if (new String(Files.readAllBytes(m.toPath())).contains("name=" + name) && isPdf(data)) return true;
            }
        File[] subs = dir.listFiles(File::isDirectory);
        if (subs != null) for (File s : subs) if (driveHolds(s, name)) return true;
        return false;
    }

    @Test
    public void sendLinkThroughGoogleDriveSignsInUploadsAndSharesTheLink() throws Exception {
        MainActivity main = startHome();
        newDoc(main, "Drive Link", Color.GREEN);
        // Stored before the page opens, so the sendlink item starts sign-in and then the upload.
        PreferenceManager.getDefaultSharedPreferences(main).edit().putString("send_link_service", "0").commit();
        PageActivity page = Robolectric.buildActivity(PageActivity.class).setup().get();
        // Set only after the page is built and before the menu click; unpaid() clears it again.
        FeatureGate.licensed = true;
        assertTrue(shadowOf(page).clickMenuItem(R.id.sendlink));
        // The page must start a request with REQUEST_GOOGLE_SIGN_IN; answering it lets the upload
        // run and the chooser appear.
        signIn(page, started(page, AppConfig.REQUEST_GOOGLE_SIGN_IN));
        Intent send = chooser(page);
        assertEquals("Drive Link", send.getStringExtra(Intent.EXTRA_SUBJECT));
        // The link text is a Uri whose path points to the uploaded file under drive-standin, and
        // that file must be a PDF.
        File shared = new File(Uri.parse(send.getStringExtra(Intent.EXTRA_TEXT)).getPath());
        assertTrue(shared.getPath().contains("drive-standin"));
        assertTrue(isPdf(shared));
    }

    /** The Drive switch signs in, autosave then uploads the PDF to Drive; switching it off signs out. */
    @Test
    public void driveSwitchInSettingsConnectsAutosavesAndDisconnects() throws Exception {
        MainActivity main = startHome();
        newDoc(main, "Drive Auto", Color.BLUE);
        PreferenceFragmentCompat autosave = autosaveScreen(main);
        Activity s = autosave.getActivity();
        SwitchPreference drive = autosave.findPreference("autosave_drive");
        // The switch starts sign-in with requestCodeSignIn, not the page's code; after the answer
        // the switch, the autosave preference and the last signed-in account are all set.
        drive.performClick();
        signIn(s, started(s, AppConfig.requestCodeSignIn));
        assertTrue(drive.isChecked());
        assertTrue(Preferences.isAutosaveGdrive(s));
        assertNotNull(GoogleSignIn.getLastSignedInAccount(s));

        // A background save starts autosave, so this polls until a PDF named after the title
        // appears anywhere under drive-standin.
        Document.getInstance().saveInBackground(main);
        await(() -> driveHolds(new File(main.getFilesDir(), "drive-standin"), "Drive Auto.pdf"));

        // A second click turns the switch off; after an idle the preference is false and no
        // account is signed in.
        drive.performClick();
        idle();
        assertFalse(Preferences.isAutosaveGdrive(s));
        assertNull(GoogleSignIn.getLastSignedInAccount(s));
    }

    /** OneDrive and Yandex Disk switches sign in and keep the account; switching them off forgets it. */
    @Test
    public void oneDriveAndYandexSwitchesConnectAndDisconnect() throws Exception {
        // oneDriveClient is static, so it is cleared first; the later not-null check then reflects
        // this test's connection.
        ReflectionHelpers.setStaticField(OneDriveSession.class, "oneDriveClient", null);
        MainActivity main = startHome();
        PreferenceFragmentCompat autosave = autosaveScreen(main);
        Activity s = autosave.getActivity();
        SwitchPreference one = autosave.findPreference("autosave_onedrive");
        SwitchPreference yandex = autosave.findPreference("autosave_yandex_drive");
        one.performClick();
        yandex.performClick();
        // No sign-in result is fed here; one idle is enough for both accounts to be kept.
        idle();
        assertTrue(Preferences.isAutosaveOnedrive(s) && Preferences.isAutosaveYandexDrive(s));
        assertNotNull(OneDriveSession.oneDriveClient);
        assertNotNull(YandexDriveUtils2.getToken(s));

        one.performClick();
        yandex.performClick();
        idle();
        assertFalse(Preferences.isAutosaveOnedrive(s) || Preferences.isAutosaveYandexDrive(s));
        assertNull(OneDriveSession.oneDriveClient);
        assertNull(YandexDriveUtils2.getToken(s));
    }

    /** The documents provider behind the folder that the user picks in the system's picker (absent on this host), over a local folder. */
    public static class PickedFolder extends DocumentsProvider {
        /**
         * Authority that the tree Uri is built on below; install registers the provider under it.
         */
        static final String AUTHORITY = "com.zenvetec.mdscan.test.documents";
        /**
         * Parent of the picked folder; document ids are paths relative to it, so id "Picked" is
         * the folder itself.
         */
        static File base;

        /**
         * Registers the provider with MANAGE_DOCUMENTS for reading and writing and with URI grants
         * allowed, the way a documents provider is declared.
         */
        static void install(File folder) {
            base = folder.getParentFile();
            ProviderInfo info = new ProviderInfo();
            info.authority = AUTHORITY;
            info.exported = info.grantUriPermissions = true;
            info.readPermission = info.writePermission = Manifest.permission.MANAGE_DOCUMENTS;
            Robolectric.buildContentProvider(PickedFolder.class).create(info);
        }

        @Override public boolean onCreate() { return true; }

        /**
         * No roots or metadata are served; only createDocument and openDocument touch files.
         */
        @Override public Cursor queryRoots(String[] projection) { return null; }

        @Override public Cursor queryDocument(String id, String[] projection) { return null; }

        /**
         * A child id starts with its parent id plus a slash, e.g. "Picked/Tree Doc.pdf" under
         * "Picked".
         */
        @Override public boolean isChildDocument(String parent, String id) { return id.startsWith(parent + "/"); }

        @Override public Cursor queryChildDocuments(String parent, String[] projection, String sortOrder) { return null; }

        @Override public String createDocument(String parent, String mimeType, String name) throws FileNotFoundException {
            // ".pdf" is appended whatever the MIME type, e.g. name "Tree Doc" in "Picked" becomes
            // the empty file Picked/Tree Doc.pdf under base. An IOException is rethrown as
            // FileNotFoundException, the only checked exception this override may throw.
            String id = parent + "/" + name + ".pdf";
            try {
                new File(base, id).createNewFile();
            } catch (IOException e) {
                throw new FileNotFoundException(e.getMessage());
            }
            return id;
        }

        @Override public ParcelFileDescriptor openDocument(String id, String mode, CancellationSignal signal) throws FileNotFoundException {
            // Maps the id to the same file under base and opens it with the mode string turned
            // into flags by parseMode.
            return ParcelFileDescriptor.open(new File(base, id), ParcelFileDescriptor.parseMode(mode));
        }
    }

    /** Turns the switch on and confirms the warning; returns the folder picker's request. */
    static ShadowActivity.IntentForResult pickFolder(Activity s, SwitchPreference dev) {
        // Turning the switch on shows a warning; confirming it must start
        // ACTION_OPEN_DOCUMENT_TREE, whose request is returned to be answered.
        dev.performClick();
        idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        ShadowActivity.IntentForResult pick = shadowOf(s).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, pick.intent.getAction());
        return pick;
    }

    /** Under scoped storage the device-folder switch asks for a folder; autosave then writes the PDF into it. */
    @Test
    public void deviceFolderSwitchTakesAPickedFolderAndAutosaveWritesThePdfThere() throws Exception {
        MainActivity main = startHome();
        newDoc(main, "Tree Doc", Color.RED);
        File folder = new File(main.getCacheDir(), "Picked");
        folder.mkdirs();
        // Registered before the switch is used, so writes through the tree Uri reach this folder.
        PickedFolder.install(folder);
        PreferenceFragmentCompat autosave = autosaveScreen(main);
        Activity s = autosave.getActivity();
        SwitchPreference dev = autosave.findPreference("autosave_dev");
        ShadowActivity.IntentForResult pick = pickFolder(s, dev);
        shadowOf(s).receiveResult(pick.intent, Activity.RESULT_CANCELED, null);
        assertFalse(dev.isChecked() || Preferences.isAutosaveDev(s));   // no folder, no autosave

        pick = pickFolder(s, dev);
        // Tree id "Picked" matches the folder's name, so with base as its parent the id resolves
        // to the folder on disk.
        Uri tree = DocumentsContract.buildTreeDocumentUri(PickedFolder.AUTHORITY, "Picked");
        shadowOf(s).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(tree));
        idle();
        // The granted tree is stored as the PDF location, and autosave to the device turns on.
        assertEquals(tree, Preferences.getPdfsUri(s));
        assertTrue(Preferences.isAutosaveDev(s));

        Document.getInstance().saveInBackground(main);
        // Autosave creates "Tree Doc.pdf" through the provider; polling waits until that file in
        // the local folder is a PDF.
        await(() -> isPdf(new File(folder, "Tree Doc.pdf")));
    }

    /** A backup handed to a share: the chooser gets the zip with the scans. */
    @Test
    public void backupSharedHandsTheZipToTheChooser() throws Exception {
        MainActivity main = startHome();
        newDoc(main, "Shared", Color.CYAN);
        // BACKUP_STORE_SEND builds the backup and hands it to a share, so the chooser's intent
        // carries a zip stream.
        new BackupManager2().startBackup(main, BackupManager2.BackupTarget.BACKUP_STORE_SEND);
        Intent send = chooser(main);
        assertEquals("application/zip", send.getType());
        // Set when any zip entry ends with Document.documentFileName, showing that the document's
        // data is inside the backup.
        boolean doc = false;
        try (ZipInputStream z = new ZipInputStream(main.getContentResolver().openInputStream(send.getParcelableExtra(Intent.EXTRA_STREAM)))) {
            for (java.util.zip.ZipEntry e; (e = z.getNextEntry()) != null; )
                doc |= e.getName().endsWith(Document.documentFileName);
        }
        assertTrue(doc);
    }
}
