/*
 * Robolectric tests that drive the app's Dropbox features against a local HTTP server that answers
 * the Dropbox API and keeps its files in a temporary folder. Before each test the server starts on
 * a free port, DropboxRoute is pointed at it, and process-wide sign-in state is cleared; after
 * each test the server stops. Every test starts a feature from the app, calls signIn to play the
 * browser's half of the OAuth sign-in, and then checks the outcome. Outcomes are read from the
 * server's folder, stored preferences, toasts, document counts or a separate SDK client.
 */
package com.zenvetec.mdscan;

import static com.zenvetec.mdscan.TestSupport.startHome;
import static com.zenvetec.mdscan.BackupTest.await;
import static com.zenvetec.mdscan.BackupTest.idle;
import static com.zenvetec.mdscan.BackupTest.isPdf;
import static com.zenvetec.mdscan.BackupTest.newDoc;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;

import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.preference.SwitchPreference;
import androidx.test.platform.app.InstrumentationRegistry;

import com.dropbox.core.DbxException;
import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.android.AuthActivity;
import com.dropbox.core.oauth.DbxCredential;
import com.dropbox.core.v2.DbxClientV2;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.zip.ZipFile;

import hoststandin.DropboxRoute;
import servers.DropboxApiServer;

/** Dropbox: the real SDK talks to the Dropbox API stand-in on this machine (hoststandin.DropboxRoute). */
@RunWith(RobolectricTestRunner.class)
public class DropboxTest {
    private com.sun.net.httpserver.HttpServer server;
    /**
     * Folder that the server treats as the Dropbox account, so tests read uploaded files straight
     * from disk.
     */
    private File box;

    @Before
    public void startServer() throws Exception {
        box = Files.createTempDirectory("dropbox").toFile();
        // Port 0 lets the system choose a free port; the real port is read back from the server's
        // address so the SDK's requests reach this server.
        server = DropboxApiServer.start(0, box);
        DropboxRoute.to(server.getAddress().getPort());
        // Process-wide state that a new process would not have.
        DropboxClientHolder2.clearClient();
        AuthActivity.result = null;
        // The flag is cleared through reflection rather than through any method of
        // DropboxShareHelper.
        ReflectionHelpers.setStaticField(DropboxShareHelper.class, "pendingAuth", false);
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /** The browser's part of the sign-in that the app started: Dropbox's page sends the user back to the SDK's AuthActivity with a code. */
    static void signIn() throws Exception {
        Intent[] start = new Intent[1];
        // Started activities are drained in a loop because the app may start others first; only an
        // intent aimed at the SDK's AuthActivity is kept, and await polls until one appears.
        await(() -> {
            for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; )
                if (i.getComponent() != null && i.getComponent().getClassName().equals(AuthActivity.class.getName())) start[0] = i;
            return start[0] != null;
        });
        // Running AuthActivity through setup makes it start the browser intent, whose data is the
        // Dropbox authorize page that the next line reads.
        ActivityController<AuthActivity> auth = Robolectric.buildActivity(AuthActivity.class, start[0]).setup();
        Uri page = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getData();
        assertEquals("www.dropbox.com", page.getHost());
        // The reply uses the db-<apiKey> scheme, carries a code, and echoes the page's state
        // parameter so the SDK can match the reply to the request it made.
        auth.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("db-" + DropboxAuth.apiKey
                + "://1/connect?oauth_token=oauth2code:&oauth_token_secret=code-from-page&uid=1&state="
                + Uri.encode(page.getQueryParameter("state")))));
        // A finishing AuthActivity and a stored credential show that the SDK accepted the reply.
        assertTrue(auth.get().isFinishing());
        assertNotNull(DropboxAuth.getStoredCredential());
    }

    /**
     * Returns the serialized credential that the app keeps under access-token-cr in the
     * dropbox_send_link preferences (mode 0 is MODE_PRIVATE), or null when nothing is stored.
     */
    static String storedToken(android.content.Context c) {
        return c.getSharedPreferences("dropbox_send_link", 0).getString("access-token-cr", null);
    }

    @Test
    public void settingsSwitchLinksDropboxAndTurningItOffRevokesTheToken() throws Exception {
        MainActivity main = startHome();
        HomeTest.pressPopupItem(main, R.id.btn_settings, 0);
        ActivityController<SettingsActivityX> sc = Robolectric.buildActivity(SettingsActivityX.class,
                shadowOf(main).getNextStartedActivityForResult().intent).setup();
        SettingsActivityX s = sc.get();
        PreferenceFragmentCompat autosave = HomeTest.openHeader(s, "set_autosave");
        SwitchPreference sw = autosave.findPreference("autosave_dropbox");
        // While unlinked, the click starts the sign-in instead of turning the switch on; the
        // switch only shows on after the activity resumes with a credential.
        sw.performClick();
        signIn();
        sc.pause().resume(); // back from the sign-in
        idle();
        assertTrue(sw.isChecked());
        assertTrue(Preferences.isAutosaveDropbox(s));
        // A second client built from the stored credential proves the token works on the server; a
        // new account folder is empty, so the listing has 0 entries.
        DbxClientV2 linked = new DbxClientV2(new DbxRequestConfig("test"), DbxCredential.Reader.readFully(storedToken(s)));
        assertEquals(0, linked.files().listFolder("").getEntries().size());

        // Off: the token is revoked on the server and forgotten here.
        sw.performClick();
        assertNull(storedToken(s));
        // The revoke may finish later than the click, so the old client is polled until the server
        // refuses it.
        await(() -> {
            try {
                linked.files().listFolder("");
                return false;
            } catch (DbxException e) {
                return true;
            }
        });
        sc.pause().resume();
        idle();
        assertFalse(sw.isChecked());
        assertFalse(Preferences.isAutosaveDropbox(s));
    }

    @Test
    public void backupToDropboxThenRestoreFromIt() throws Exception {
        MainActivity main = startHome();
        File doc = newDoc(main, "Boxed", Color.GREEN);
        // While unlinked, this first call only starts the sign-in, which is why the call is
        // repeated after signIn.
        new BackupManager2().startBackup(main, BackupManager2.BackupTarget.BACKUP_DROPBOX);
        signIn();
        // Once linked, the backup command is given again.
        new BackupManager2().startBackup(main, BackupManager2.BackupTarget.BACKUP_DROPBOX);
        await(() -> main.getString(R.string.upload_success).equals(ShadowToast.getTextOfLatestToast()));
        // The zip entry name is the document path relative to the scan folder (the substring also
        // drops the separator) with Document.documentFileName appended.
        try (ZipFile z = new ZipFile(new File(box, "MDScan Backup/MDScan3Backup.zip"))) {
            assertNotNull(z.getEntry(doc.getPath().substring(Preferences.getMdscanDir(main).length() + 1)
                    + Document.documentFileName));
        }
        // Deleting every local project and reaching a count of 0 ensures the document counted
        // after the restore came from the zip.
        Utils.deleteFolder(AppConfig.getProjectsPath(main));
        assertEquals(0, Document.countDocuments(main));
        new BackupManager2().restoreFromDropbox(main);
        await(() -> Document.countDocuments(main) == 1);
    }

    /** Autosave to Dropbox: the PDF goes to the autosave folder, its id is kept for the status icon, a later save replaces it. */
    @Test
    public void autosaveUploadsThePdfToDropboxAndKeepsItsId() throws Exception {
        MainActivity main = startHome();
        PreferenceManager.getDefaultSharedPreferences(main).edit().putBoolean("autosave_dropbox", true).commit();
        new DropboxAuth().ensureAuthorized(main); // as the settings switch does
        signIn();
        newDoc(main, "Box Doc", Color.BLUE);
        Document doc = Document.getInstance();
        doc.saveInBackground(main);
        File pdf = new File(box, Preferences.getAutosaveFolderName(main) + "/Box Doc.pdf");
        // The upload runs in the background; the PDF's author entry in PdfMetaCache starts with
        // "id:" once the Dropbox id is recorded.
        await(() -> isPdf(pdf) && PdfMetaCache.getAuthor(main, doc).startsWith("id:"));
        String id = PdfMetaCache.getAuthor(main, doc);
        // folder_id is the name of the document's parent folder; the first row of that folder's
        // list should show the Dropbox icon.
        DocumentsActivity docs = Robolectric.buildActivity(DocumentsActivity.class, new Intent(main, DocumentsActivity.class)
                .putExtra("folder_id", new File(doc.getPath()).getParentFile().getName())).setup().get();
        android.widget.ListView lv = ((DocsFragment) docs.getSupportFragmentManager().findFragmentById(R.id.documents_fragment)).getListView();
        assertEquals(View.VISIBLE, lv.getAdapter().getView(0, null, lv).findViewById(R.id.dropbox).getVisibility());

        long first = pdf.lastModified();
        doc.setTitle(main, "Box Renamed");
        doc.saveInBackground(main);
        // Even after the rename, the upload overwrites the file at the first name, so the folder
        // still holds one file and the recorded id stays the same.
        await(() -> pdf.lastModified() != first);
        assertEquals(1, pdf.getParentFile().list().length);
        assertEquals(id, PdfMetaCache.getAuthor(main, doc));
    }

    /** A sign-in left in the browser leaves the switch off; a restore with no backup on Dropbox is reported and changes nothing. */
    @Test
    public void cancelledSignInLeavesDropboxOffAndAMissingBackupIsReported() throws Exception {
        MainActivity main = startHome();
        newDoc(main, "Kept", Color.GRAY);
        Intent req = new Intent(main, SettingsActivityX.class);
        ActivityController<SettingsActivityX> sc = Robolectric.buildActivity(SettingsActivityX.class, req).setup();
        // The header click replaces the headers fragment in R.id.settings;
        // executePendingTransactions lets the autosave fragment be found in the same container on
        // the next line.
        PreferenceFragmentCompat headers = (PreferenceFragmentCompat) sc.get().getSupportFragmentManager().findFragmentById(R.id.settings);
        headers.findPreference("set_autosave").performClick();
        sc.get().getSupportFragmentManager().executePendingTransactions();
        SwitchPreference sw = ((PreferenceFragmentCompat) sc.get().getSupportFragmentManager().findFragmentById(R.id.settings))
                .findPreference("autosave_dropbox");
        sw.performClick();
        Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        ActivityController<AuthActivity> auth = Robolectric.buildActivity(AuthActivity.class, start).setup();
        // Leaving and resuming AuthActivity with no reply is how a user returns from the browser
        // without signing in; the activity then finishes with no credential.
        auth.pause().topActivityResumed(false).resume().topActivityResumed(true); // back from the browser, no code
        assertTrue(auth.get().isFinishing());
        sc.pause().resume();
        idle();
        assertFalse(sw.isChecked());
        assertFalse(Preferences.isAutosaveDropbox(main));

        // The first restore only starts a sign-in; the second finds no backup in the empty
        // account, shows error_backup, and leaves the one document in place.
        new BackupManager2().restoreFromDropbox(main);
        signIn();
        new BackupManager2().restoreFromDropbox(main);
        await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(main.getString(R.string.error_backup)));
        assertEquals(1, Document.countDocuments(main));
    }

    /** Send link through Dropbox from the home menu: the account is linked first, then the PDF is uploaded and its link shared. */
    @Test
    public void sendLinkThroughDropboxUploadsThePdfAndSharesItsLink() throws Exception {
        MainActivity main = startHome();
        newDoc(main, "Box Link", Color.MAGENTA);
        // With send_link_service set to "1", the home menu's PDF export shares through Dropbox in
        // this test.
        PreferenceManager.getDefaultSharedPreferences(main).edit().putString("send_link_service", "1").commit();
        shadowOf(main).clickMenuItem(R.id.btn_export_pdf);
        signIn();
        // Back from the sign-in, the share goes on.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(main);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(main);
        Intent[] chooser = new Intent[1];
        await(() -> {
            for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; )
                if (Intent.ACTION_CHOOSER.equals(i.getAction())) chooser[0] = i;
            return chooser[0] != null;
        });
        Intent send = chooser[0].getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Box Link", send.getStringExtra(Intent.EXTRA_SUBJECT));
        // The share uploads to the "MDScan PDFs" folder under the document's title.
        File stored = new File(box, "MDScan PDFs/Box Link.pdf");
        assertTrue(isPdf(stored));
        // The shared link is served by the local server, and its bytes must equal the stored PDF.
        try (InputStream in = new URL(send.getStringExtra(Intent.EXTRA_TEXT)).openStream()) {
            assertArrayEquals(Files.readAllBytes(stored.toPath()), in.readAllBytes());
        }
    }
}
