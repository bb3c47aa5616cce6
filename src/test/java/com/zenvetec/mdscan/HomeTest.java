/*
 * Drives the home activity and what it opens: the settings popup and SettingsActivityX screens,
 * help pages, the about dialog, menu actions on an open document, licence and activation checks,
 * and dialogs tied to launch counts. Static helpers build and idle activities, pick items from
 * popup menus, find views by type, find shown dialogs by text, and step into a settings screen by
 * its header key. Because the licence flag and the open document are static and outlive a test,
 * the @Before method resets both. Native graphics mode gives real bitmap pixels, which the
 * watermark check reads.
 */
package com.zenvetec.mdscan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.atomic.AtomicReference;

/** The home screen, settings, help and about, licence and purchase gates, rater and warnings. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HomeTest {

    /**
     * Runs every task queued on the main looper, so posted work such as dialogs shown after start
     * has happened before a check.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Builds a fully started MainActivity and idles, so start-up dialogs and started activities
     * are already recorded.
     */
    static MainActivity home() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return main;
    }

    /** Presses a button that opens a popup menu, then the popup's item at position pos. */
    static void pressPopupItem(Activity a, int buttonId, int pos) {
        // The popup is found as the application's latest popup window, so this lookup must follow
        // the click that opened it.
        a.findViewById(buttonId).performClick();
        idle();
        ListView list = findView(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), ListView.class);
        // performItemClick reaches the list's item click listener with the adapter's id, as a tap
        // would.
        list.performItemClick(null, pos, list.getItemIdAtPosition(pos));
        idle();
    }

    /**
     * Depth-first search in child order, the root included, returning the first view that is an
     * instance of type, or null when none is.
     */
    static <T extends View> T findView(View v, Class<T> type) {
        if (type.isInstance(v)) return type.cast(v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T found = findView(((ViewGroup) v).getChildAt(i), type);
                if (found != null) return found;
            }
        return null;
    }

    /** The shown, still open dialog whose title or message holds text. */
    static AlertDialog dialogWith(String text) {
        // Only AlertDialogs still showing are tested; the first in shown order whose title or
        // message contains the text wins, else null.
        for (Dialog d : ShadowDialog.getShownDialogs())
            if (d instanceof AlertDialog && d.isShowing()) {
                CharSequence t = shadowOf((AlertDialog) d).getTitle(), m = shadowOf((AlertDialog) d).getMessage();
                if ((t != null && t.toString().contains(text)) || (m != null && m.toString().contains(text)))
                    return (AlertDialog) d;
            }
        return null;
    }

    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    static SettingsActivityX settingsFrom(Activity caller) {
        // Consumes started-for-result intents in order until one targets SettingsActivityX,
        // skipping earlier ones; when none remains the next call gives null and reading intent
        // throws.
        Intent req;
        do req = shadowOf(caller).getNextStartedActivityForResult().intent;
        while (!SettingsActivityX.class.getName().equals(req.getComponent().getClassName()));
        assertEquals(SettingsActivityX.class.getName(), req.getComponent().getClassName());
        SettingsActivityX s = Robolectric.buildActivity(SettingsActivityX.class, req).setup().get();
        idle();
        return s;
    }

    /** Presses a header of the settings list and returns the screen it opened. */
    static PreferenceFragmentCompat openHeader(SettingsActivityX s, String key) {
        // The header list and each opened screen share the R.id.settings container, so the
        // fragment read afterwards is the screen that replaced the headers, or the headers
        // themselves if the header refused to open.
        PreferenceFragmentCompat headers = (PreferenceFragmentCompat) s.getSupportFragmentManager().findFragmentById(R.id.settings);
        headers.findPreference(key).performClick();
        // Pending fragment transactions run here so the lookup below sees the replacement.
        s.getSupportFragmentManager().executePendingTransactions();
        idle();
        return (PreferenceFragmentCompat) s.getSupportFragmentManager().findFragmentById(R.id.settings);
    }

    /** What the list dialog does when the user picks a value. */
    static void choose(ListPreference p, String value) {
        // The value is stored only when the change listener returns true, so a refused choice
        // leaves the preference unchanged.
        if (p.callChangeListener(value)) p.setValue(value);
        idle();
    }

    @Before
    public void unlicensed() {
        // Both fields are static and survive from test to test, so each test starts unlicensed
        // with no open document.
        FeatureGate.licensed = false;
        Document.setInstance(null);
    }

    @Test
    public void settingsButtonOpensSettingsHelpAndAbout() {
        MainActivity main = home();
        // A first start launches the help index before anything else, so it is read off the start
        // queue first; popup items 0, 1 and 2 are settings, help and about.
        Intent welcome = shadowOf(main).getNextStartedActivity(); // the first start shows the help index
        assertEquals(HelpActivity.class.getName(), welcome.getComponent().getClassName());
        assertEquals("index.html", welcome.getStringExtra("com.zenvetec.MDScan.helppage"));
        pressPopupItem(main, R.id.btn_settings, 0);
        // Settings is started for a result, which the theme test later delivers back to home.
        Intent settings = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(SettingsActivityX.class.getName(), settings.getComponent().getClassName());

        pressPopupItem(main, R.id.btn_settings, 1);
        Intent help = shadowOf(main).getNextStartedActivity();
        assertEquals(HelpActivity.class.getName(), help.getComponent().getClassName());
        HelpActivity h = Robolectric.buildActivity(HelpActivity.class, help).setup().get();
        // The help page is checked by the last URL its WebView loaded.
        String url = shadowOf((WebView) h.findViewById(R.id.homeWebView)).getLastLoadedUrl();
        assertEquals("file:///android_asset/help/index.html", url);

        pressPopupItem(main, R.id.btn_settings, 2);
        Dialog about = ShadowDialog.getLatestDialog();
        assertEquals("v.1.0", ((TextView) about.findViewById(R.id.version)).getText().toString());
        assertEquals(FeatureGate.SUPPORT_MAIL, ((TextView) about.findViewById(R.id.email)).getText().toString());
    }

    /**
     * Opens HelpActivity for one page name and returns the URL its WebView loaded.
     */
    static String helpUrl(String page) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), HelpActivity.class).putExtra("com.zenvetec.MDScan.helppage", page);
        HelpActivity h = Robolectric.buildActivity(HelpActivity.class, i).setup().get();
        return shadowOf((WebView) h.findViewById(R.id.homeWebView)).getLastLoadedUrl();
    }

    @Test
    @Config(qualifiers = "de")
    public void helpShowsTheEnglishPageElseTheIndex() {
        assertEquals("file:///android_asset/help/screen_page.html", helpUrl("screen_page.html"));
        assertEquals("file:///android_asset/help/index.html", helpUrl("no_such_page.html"));
    }

    @Test
    public void extraMenuKeepsTemplateForNewDocumentAndBackExits() {
        MainActivity main = home();
        pressPopupItem(main, R.id.btn_extra_menu, 2); // business card
        PopupWindow next = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // Picking a template opens a second popup, the new-document menu with four items.
        assertEquals(4, findView(next.getContentView(), ListView.class).getAdapter().getCount()); // the new-document menu
        Bundle state = new Bundle();
        main.onSaveInstanceState(state);
        // The chosen template is kept in the saved state under DOC_TEMPLATE.
        PageLayout card = (PageLayout) state.getSerializable("DOC_TEMPLATE");
        assertNotNull(card);

        // The template survives recreation and goes into the next capture.
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup(state).get();
        Bundle state2 = new Bundle();
        again.onSaveInstanceState(state2);
        assertNotNull(state2.getSerializable("DOC_TEMPLATE"));

        // btn_add offers the same new-document menu; "from gallery" opens the image chooser.
        pressPopupItem(main, R.id.btn_add, 2);
        Intent chooser = shadowOf(main).getNextStartedActivity(); // the latest start
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());

        // Back on the home screen finishes the activity.
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void themeChosenInSettingsRestartsHomeAndEveryMenuStaysReachable() {
        MainActivity main = home();
        pressPopupItem(main, R.id.btn_settings, 0);
        SettingsActivityX s = settingsFrom(main);
        PreferenceFragmentCompat screen = openHeader(s, "set_interface");
        ListPreference theme = screen.findPreference("ui_theme");
        choose(theme, "1");
        assertEquals(1, Preferences.getUiTheme(main));
        // The summary shows the entry at the chosen index.
        assertEquals(theme.getEntries()[1], theme.getSummary());

        s.finish();
        // Home gets RESULT_CANCELED yet still finishes and starts a new MainActivity after the
        // theme change.
        main.onActivityResult(AppConfig.requestCodeSettings, Activity.RESULT_CANCELED, null);
        assertTrue(main.isFinishing());
        Intent restart = shadowOf(main).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());

        // Under the light theme the home screen and settings keep an action bar with their menus.
        MainActivity light = Robolectric.buildActivity(MainActivity.class, restart).setup().get();
        assertNotNull(light.getSupportActionBar());
        // The options menu is built by queued work, so the looper is idled before menu is read.
        idle();
        assertNotNull(light.menu.findItem(R.id.action_settings));
        light.onOptionsItemSelected(light.menu.findItem(R.id.action_settings));
        SettingsActivityX s2 = settingsFrom(light);
        assertNotNull(s2.getSupportActionBar());
        screensHaveActionBar();
        // commit writes synchronously, so the screens built next read theme 0.
        prefs().edit().putString("ui_theme", "0").commit();
        screensHaveActionBar();
    }

    @Test
    public void optionsMenuActsOnTheOpenDocument() throws Exception {
        MainActivity main = home();
        String name = TestSupport.newDoc(main, "Home", "Letter");
        File dir = new File(Document.getInstance().getPath());
        for (int id : new int[]{R.id.btn_email, R.id.btn_send, R.id.btn_export_pdf, R.id.btn_export_png, R.id.btn_print, R.id.btn_sendfax})
            assertNotNull(main.menu.findItem(id));

        shadowOf(main).clickMenuItem(R.id.btn_rename);
        AlertDialog rename = TestSupport.dialog();
        TestSupport.type(rename, "Invoice");
        TestSupport.press(rename, DialogInterface.BUTTON_POSITIVE);
        // The title is read back through a new Document loaded from disk, not the singleton, so
        // the check shows the rename was saved.
        Document saved = new Document(main, "Home", name);
        saved.loadPages(main, saved.readDocument());
        assertEquals("Invoice", saved.getTitle());

        shadowOf(main).clickMenuItem(R.id.btn_move);
        assertEquals(DocumentsActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        CaptureTest.pref("send_link_service", "3");   // Export PDF saves to a picked file
        shadowOf(main).clickMenuItem(R.id.btn_export_pdf);
        AtomicReference<ShadowActivity.IntentForResult> picker = new AtomicReference<>();
        // The picker starts after background work, so the test polls, consuming started-for-result
        // intents until one carries the PDF request code.
        TestSupport.await(() -> { picker.set(shadowOf(main).getNextStartedActivityForResult()); return picker.get() != null && picker.get().requestCode == AppConfig.exportPdfRequest; });
        File out = new File(main.getCacheDir(), "home.pdf");
        Uri uri = Uri.fromFile(out);
        // Registers out as the stream that openOutputStream returns for this URI, so the export
        // has somewhere to write.
        shadowOf(main.getContentResolver()).registerOutputStream(uri, new FileOutputStream(out));
        shadowOf(main).receiveResult(picker.get().intent, Activity.RESULT_OK, new Intent().setData(uri));
        idle();
        // A non-empty file shows the PDF was written.
        assertTrue(out.length() > 0);

        shadowOf(main).clickMenuItem(R.id.btn_delete);
        TestSupport.press(TestSupport.dialog(), DialogInterface.BUTTON_POSITIVE);
        // Confirming delete removes the document's directory.
        assertFalse(dir.exists());
    }

    /**
     * Builds three secondary screens under the current theme and checks each has a support action
     * bar.
     */
    static void screensHaveActionBar() {
        Intent text = new Intent(RuntimeEnvironment.getApplication(), TranslatedTextActivity.class).putExtra("TEXT", "t");
        assertNotNull(Robolectric.buildActivity(TranslatedTextActivity.class, text).setup().get().getSupportActionBar());
        assertNotNull(Robolectric.buildActivity(DocumentsActivity.class).setup().get().getSupportActionBar());
        assertNotNull(Robolectric.buildActivity(FoldersActivity.class).setup().get().getSupportActionBar());
    }

    @Test
    public void customPaperSizeIsStoredWhereTheExportReadsIt() {
        MainActivity main = home();
        pressPopupItem(main, R.id.btn_settings, 0);
        PreferenceFragmentCompat output = openHeader(settingsFrom(main), "set_output");
        // Units 0 means metric, and only the paper-size list for the current system is on the
        // screen.
        boolean metric = Preferences.getUnits(main) == 0;
        ListPreference size = output.findPreference(metric ? "papersize_metric" : "papersize_imperial");
        assertNull(output.findPreference(metric ? "papersize_imperial" : "papersize_metric"));
        choose(size, "Custom");
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.custom_width)).setText(metric ? "254" : "10");
        ((EditText) d.findViewById(R.id.custom_height)).setText(metric ? "127" : "5");
        // 254 by 127 mm is 10 by 5 inches, the same size as the imperial values, so the inch
        // checks hold in either system.
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        float[] inches = new float[2];
        Preferences.getPaperSize(main, inches);
        assertEquals(10f, inches[0], 0.01f);
        assertEquals(5f, inches[1], 0.01f);
        // The summary of a custom size starts with "Custom (".
        assertTrue(size.getSummary().toString().startsWith("Custom ("));
        choose(size, "Custom");   // an emptied width is no size: OK keeps the stored one
        d = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.custom_width)).setText("");
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Preferences.getPaperSize(main, inches);
        assertEquals(10f, inches[0], 0.01f);

        // The autosave screen shows the folder name that the autosave job writes into.
        pressPopupItem(main, R.id.btn_settings, 0);
        PreferenceFragmentCompat autosave = openHeader(settingsFrom(main), "set_autosave");
        assertEquals(Preferences.getAutosaveFolderName(main), autosave.findPreference("autosave_folder_name").getSummary());
    }

    @Test
    public void licenceStaysInForce() throws Exception {
        MainActivity main = home();
        // The licence-server stand-in refuses: the not-licensed dialog, whose Exit ends the app.
        AlertDialog refused = dialogWith("not licensed");
        assertNotNull(refused);
        assertFalse(FeatureGate.licensed);
        assertTrue(FeatureGate.licenseChecked);

        // A wrong activation code is refused and no licence file is written.
        main.findViewById(R.id.btn_ad).performClick();
        idle();
        AlertDialog code = dialogWith(main.getString(R.string.activation_code_title));
        // The code field is found by type in the dialog's decor view.
        EditText input = findView(code.getWindow().getDecorView(), EditText.class);
        input.setText("not-a-code");
        code.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertNotNull(dialogWith(main.getString(R.string.activation_code_wrong)));
        // A new checker still reports unlicensed, so the wrong code wrote no licence.
        assertFalse(new LicenseChecker().isLicensed(main, 0));

        // Unlicensed, the OCR settings stay closed and the purchase notice shows instead.
        pressPopupItem(main, R.id.btn_settings, 0);
        SettingsActivityX s = settingsFrom(main);
        Fragment still = openHeader(s, "set_ocr");
        // The headers fragment still fills the container, so the OCR screen never opened.
        assertTrue(still instanceof SettingsActivityX.HeaderFragment);
        assertNotNull(dialogWith(main.getString(R.string.notinfree_ns)));

        // Saved pages carry the watermark while unlicensed.
        Bitmap page = Bitmap.createBitmap(480, 480, Bitmap.Config.ARGB_8888);
        page.eraseColor(Color.WHITE);
        new WatermarkDrawer(page);
        assertTrue(hasDarkPixel(page));

        // The negative button of the refusal dialog is Exit.
        refused.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(main.isFinishing());
    }

    @Test
    public void emptyLicenceFilesMeanUnlicensed() {
        MainActivity main = home();
        new LicenseChecker().saveLicenseFile(main);
        File[] files = main.getFilesDir().listFiles();
        for (File f : files) if (f.isFile()) assertTrue(f.delete() && touch(f));
        long t = System.currentTimeMillis();
        assertFalse(new LicenseChecker().isLicensed(main, 0));
        assertTrue(System.currentTimeMillis() - t < 5000);
    }

    @Test
    public void raterAskedOnSeventhLaunchAfterThreeDays() {
        // Seeds the rater at five launches with the first launch four days back (4 x 86400000 ms);
        // the next start shows no prompt and the one after it does.
        RuntimeEnvironment.getApplication().getSharedPreferences("apprater", 0).edit()
                .putLong("launch_count", 5).putLong("date_firstlaunch", System.currentTimeMillis() - 4L * 86400000L).commit();
        home();
        assertNull(dialogWith(RuntimeEnvironment.getApplication().getString(R.string.ratemsg)));
        MainActivity main = home();
        AlertDialog rate = dialogWith(main.getString(R.string.ratemsg));
        assertNotNull(rate);
        // The positive button opens the app's own URL and sets dontshowagain.
        rate.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(FeatureGate.ownAppUrl, shadowOf(main).getNextStartedActivity().getDataString());
        assertTrue(main.getSharedPreferences("apprater", 0).getBoolean("dontshowagain", false));
    }

    @Test
    public void cleanMasterWarningOnFirstAndEverySixthLaunch() {
        android.content.pm.PackageInfo cm = new android.content.pm.PackageInfo();
        cm.packageName = "com.cmcm.lite";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(cm);
        String warning = RuntimeEnvironment.getApplication().getString(R.string.cleanmaster1).trim();
        home();
        assertNotNull(dialogWithView(warning));
        // Clears the shown-dialog record so only the second start's dialogs are searched.
        ShadowDialog.reset();
        home();
        assertNull(dialogWithView(warning));
    }

    /**
     * Like dialogWith but matches the text of the R.id.text view inside a dialog with a custom
     * layout, and does not require the dialog to still be showing.
     */
    static AlertDialog dialogWithView(String text) {
        for (Dialog d : ShadowDialog.getShownDialogs())
            if (d instanceof AlertDialog) {
                View v = d.findViewById(R.id.text);
                if (v instanceof TextView && ((TextView) v).getText().toString().contains(text)) return (AlertDialog) d;
            }
        return null;
    }

    static boolean touch(File f) {
        // Creates an empty file; false when creation fails or the file already exists, which fails
        // the caller's assert.
        try { return f.createNewFile(); } catch (Exception e) { return false; }
    }

    static boolean hasDarkPixel(Bitmap b) {
        // Samples every second pixel in each direction, a quarter of them, and returns true at the
        // first whose red is below 100.
        for (int y = 0; y < b.getHeight(); y += 2)
            for (int x = 0; x < b.getWidth(); x += 2)
                if (Color.red(b.getPixel(x, y)) < 100) return true;
        return false;
    }
}
