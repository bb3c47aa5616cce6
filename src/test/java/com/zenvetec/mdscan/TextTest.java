/*
 * Robolectric tests that drive the app's text features through its screens, against three local
 * HTTP servers started before each test. The pack server serves copies of the host's English
 * Tesseract data, once as a language pack and once as a Latin script pack. Each test builds a
 * one-page document from a drawn line of text, clicks menu items or dialog rows, and polls with
 * waitFor until background work shows up as a dialog, a file or a started activity. FeatureGate's
 * URLs and licence flag and two system properties are process-wide, set in startServers and partly
 * reset in stopServers. The started and chosen helpers consume the shadow's queue of started
 * intents, so the order of calls matters.
 */
package com.zenvetec.mdscan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;


import servers.OcrPackServer;
import servers.TranslateServer;
import servers.VisionFunctionsServer;

/** Text recognition, OCR packs, the text screen and translation, each from its screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ExportTest.Printer.class)
public class TextTest {
    /**
     * Host path of Tesseract's data; startServers copies eng.traineddata from here, so Files.copy
     * throws NoSuchFileException when it is not installed.
     */
    static final File TESSDATA = new File("/usr/share/tesseract-ocr/5/tessdata");
    HttpServer packs, functions, translate;

    @Before
    public void startServers() throws Exception {
        // The served tree holds eng.traineddata at its root and script/Latin.traineddata below it,
        // both with the same bytes. This is why the install test can compare the downloaded script
        // file's length with the host file.
        File served = Files.createTempDirectory("packs").toFile();
        new File(served, "script").mkdirs();
        Files.copy(new File(TESSDATA, "eng.traineddata").toPath(), new File(served, "eng.traineddata").toPath());
        Files.copy(new File(TESSDATA, "eng.traineddata").toPath(), new File(served, "script/Latin.traineddata").toPath());
        // Port 0 lets the system pick a free port; the chosen port is read back with
        // getAddress().getPort() to build each URL.
        packs = OcrPackServer.start(0, served);
        functions = VisionFunctionsServer.start(0);
        translate = TranslateServer.start(0);
        FeatureGate.baseUrl = "http://127.0.0.1:" + packs.getAddress().getPort() + "/ocr/";
        // The script URL is the pack URL plus "script/", matching the served folder layout above.
        FeatureGate.scriptBaseUrl = FeatureGate.baseUrl + "script/";
        System.setProperty("mdscan.functions.url", "http://127.0.0.1:" + functions.getAddress().getPort() + "/functions");
        System.setProperty("mdscan.translate.url", "http://127.0.0.1:" + translate.getAddress().getPort() + "/translate");
    }

    @After
    public void stopServers() {
        packs.stop(0);
        functions.stop(0);
        translate.stop(0);
        // The licence flag is static and outlives the test, so it is cleared here and
        // recognizeTextIsBehindTheLicence starts unlicensed; the URLs are simply set again by the
        // next startServers.
        FeatureGate.licensed = false;
    }

    /** The folder where OcrLanguageManager keeps its packs. */
    static File ocrFolder() {
        Context c = RuntimeEnvironment.getApplication();
        // Picks the same root as isScopedStorageAvailable decides: the app-specific external
        // folder when it returns true, else the shared external storage root.
        File root = DocumentTreeAccessKt.isScopedStorageAvailable() ? c.getExternalFilesDir(null) : Environment.getExternalStorageDirectory();
        return new File(root, FeatureGate.ocrDataFolder + "/tessdata");
    }

    /** Starts the app and opens the pages list of a one-page document showing "HELLO WORLD 42". */
    static PagesListActivity textDocument() throws Exception {
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The test draws black 72-pixel text with its baseline at y 160, starting at x 60, on a
        // 900 by 260 white image. The recognize test's box check, with a left edge between 30 and
        // 120, is built around this start of 60.
        Bitmap b = Bitmap.createBitmap(900, 260, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.WHITE);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setColor(Color.BLACK);
        p.setTextSize(72);
        new Canvas(b).drawText("HELLO WORLD 42", 60, 160, p);
        File f = new File(main.getCacheDir(), "text.jpg");
        try (FileOutputStream out = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        Document.createDocument(main, f.getPath(), false, "", null);
        return Robolectric.buildActivity(PagesListActivity.class).setup().get();
    }

    static void setEngine(String engine) {
        // commit writes synchronously, unlike apply, so the engine choice is stored before the
        // next menu click.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("ocr_engine", engine).commit();
    }

    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Robolectric fakes Thread.sleep and the clocks in the sandbox; a latch waits in real time.
        java.util.concurrent.CountDownLatch never = new java.util.concurrent.CountDownLatch(1);
        // Up to 2400 rounds of 25 ms, about 60 seconds of real time. Each round idles the main
        // looper so callbacks posted by background work run and can make done true.
        for (int i = 0; i < 2400 && !done.getAsBoolean(); i++) {
            never.await(25, java.util.concurrent.TimeUnit.MILLISECONDS);
            ShadowLooper.idleMainLooper();
        }
        // Checked once more after the loop, so a condition still false after the last round fails
        // with "timed out".
        assertTrue("timed out", done.getAsBoolean());
    }

    /** Whether cls is among the activities started since the last call. */
    static boolean started(Activity a, Class<?> cls) {
        boolean found = false;
        // Drains the whole queue instead of stopping at the first match, so the next call sees
        // only later starts; tests call started(x, Activity.class) just to empty it. Intents with
        // no component are skipped.
        for (Intent i; (i = shadowOf(a).getNextStartedActivity()) != null; )
            found |= i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName());
        return found;
    }

    static String text(File f) throws Exception {
        // A missing file reads as "", so an assertion reports the text rather than an IOException.
        return f.exists() ? new String(Files.readAllBytes(f.toPath()), "UTF-8") : "";
    }

    /** The latest dialog's message, or "". */
    static String message() {
        Dialog d = ShadowDialog.getLatestDialog();
        // android.R.id.message is the message view of an AlertDialog; a dialog without it, or no
        // dialog, gives "".
        TextView v = d == null ? null : d.findViewById(android.R.id.message);
        return v == null ? "" : v.getText().toString();
    }

    static void clickRow(Dialog d, String label) {
        ViewGroup list = d.findViewById(R.id.list);
        // The dialog is never laid out here on its own, so the list is measured and laid out at
        // exactly 600 by 900 to make its rows exist as children. Only rows placed inside that
        // height can be found; otherwise an AssertionError is thrown.
        list.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(900, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 600, 900);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView row = list.getChildAt(i).findViewById(R.id.textView);
            if (row.getText().toString().equals(label)) {
                row.performClick();
                return;
            }
        }
        throw new AssertionError("no row " + label);
    }

    /** "Recognize text" in the pages list, on the Tesseract, on-device and cloud engines. */
    @Test
    public void recognizeTextOnEachEngine() throws Exception {
        // Puts the English pack in the app's own folder beforehand, so recognition finds it
        // installed without a download.
        ocrFolder().mkdirs();
        Files.copy(new File(TESSDATA, "eng.traineddata").toPath(), new File(ocrFolder(), "eng.traineddata").toPath());
        // The three values are stored as the ocr_engine preference, one full pass per engine, each
        // on a fresh document.
        for (String engine : new String[]{"0", "1", "2"}) {
            PagesListActivity a = textDocument();
            // Set on every pass; without it recognition shows the upgrade prompt instead, as the
            // next test checks.
            FeatureGate.licensed = true;
            setEngine(engine);
            ScanPage page = Document.getInstance().getPage(0);
            shadowOf(a).clickMenuItem(R.id.action_recognize_text);
            // Only the first six characters of the unformatted message are kept. The wait then
            // matches the formatted dialog as long as no placeholder falls inside that prefix.
            String done = a.getString(R.string.page_processed_message).substring(0, 6);
            waitFor(() -> message().startsWith(done));
            String txt = text(new File(page.getTextPath()));
            assertTrue(engine + ": " + txt, txt.contains("HELLO WORLD 42"));
            // RandomAccessFile reads big-endian values. They come in the order this test expects:
            // an int that must be 3, a float above 0.5, four ints of a box, then an int that must
            // be 5.
            try (RandomAccessFile ocr = new RandomAccessFile(page.getOcrPath(), "r")) {
                assertEquals(engine, 3, ocr.readInt());
                assertTrue(engine, ocr.readFloat() > 0.5f);
                int[] box = {ocr.readInt(), ocr.readInt(), ocr.readInt(), ocr.readInt()};
                // The first and second ints are bounded around the drawn text's left of 60; the
                // third is not checked.
                assertTrue(engine, box[0] > 30 && box[0] < 120 && box[1] > 60 && box[3] < 200);
                assertEquals(5, ocr.readInt());
            }
            // Compares the first 20 characters of the message formatted with 3 and 0, so the rest
            // of the text may differ.
            assertTrue(message(), message().startsWith(String.format(a.getString(R.string.page_processed_message), 3, 0).substring(0, 20)));
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            ShadowLooper.idleMainLooper();
            assertTrue(started(a, ViewAsTextActivity.class));
        }
    }

    /** Unlicensed, recognition shows the upgrade prompt and writes nothing. */
    @Test
    public void recognizeTextIsBehindTheLicence() throws Exception {
        PagesListActivity a = textDocument();
        setEngine("1");
        shadowOf(a).clickMenuItem(R.id.action_recognize_text);
        // Idled once, since the prompt is expected at once rather than after background work.
        ShadowLooper.idleMainLooper();
        assertNotNull(ShadowDialog.getLatestDialog());
        // The page's text file must not exist, showing that recognition wrote nothing.
        assertFalse(new File(Document.getInstance().getPage(0).getTextPath()).exists());
    }

    /** The OCR settings screen, built after the licence check so that it offers the pack items. */
    static SettingsActivityX.OcrPreferenceFragment ocrSettings(SettingsActivityX s) {
        FeatureGate.licensed = true;
        SettingsActivityX.OcrPreferenceFragment f = new SettingsActivityX.OcrPreferenceFragment();
        // commitNow attaches the fragment synchronously, so findPreference works as soon as this
        // returns; replace gives each call a new fragment built under the licence just set.
        s.getSupportFragmentManager().beginTransaction().replace(R.id.settings, f).commitNow();
        return f;
    }

    /** Settings, OCR: install a script pack and a language pack from the pack server, then uninstall. */
    @Test
    public void installAndUninstallOcrPacks() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();
        SettingsActivityX s = Robolectric.buildActivity(SettingsActivityX.class).setup().get();
        for (String pack : new String[]{"Latin", "English"}) {
            // Cleared so the waitFor below sees only the dialog this click opens, not one from the
            // previous round.
            ShadowDialog.reset();
            ocrSettings(s).findPreference("install_ocr").performClick();
            waitFor(() -> ShadowDialog.getLatestDialog() != null);
            Dialog d = ShadowDialog.getLatestDialog();
            android.widget.CheckBox script = d.findViewById(R.id.script);
            // The script checkbox picks the list: checked for the Latin script pack, unchecked for
            // languages.
            script.setChecked(pack.equals("Latin"));
            clickRow(d, pack);
            // After Latin, one script and no languages are expected; after English, the script
            // count stays 1 and languages become 1.
            int langs = pack.equals("Latin") ? 0 : 1;
            waitFor(() -> OcrLanguageManager.getScriptCount(s) == 1 && OcrLanguageManager.getInstalledCount(s) == langs);
        }
        assertEquals(new File(TESSDATA, "eng.traineddata").length(), new File(ocrFolder(), "script/Latin.traineddata").length());
        assertEquals("eng", OcrLanguageManager.getLanguageCodes()[0]);
        assertEquals("English", OcrLanguageManager.getLanguageLabels()[0]);

        ShadowDialog.reset();
        ocrSettings(s).findPreference("uninstall_ocr").performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        ((android.widget.CheckBox) d.findViewById(R.id.script)).setChecked(false);
        clickRow(d, "English");
        ((AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(new File(ocrFolder(), "eng.traineddata").exists());
        assertEquals(0, OcrLanguageManager.getInstalledCount(s));
        assertEquals(1, OcrLanguageManager.getScriptCount(s));
    }

    /** Without a script index the download dialog still opens, on the languages, and a language installs. */
    @Test
    public void downloadDialogOpensWhenTheScriptIndexFails() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();
        SettingsActivityX s = Robolectric.buildActivity(SettingsActivityX.class).setup().get();
        // Clears OcrLanguageManager's static remote index so a value left by another test is not
        // reused.
        OcrLanguageManager.remoteIndex = null;
        FeatureGate.scriptBaseUrl = FeatureGate.baseUrl + "script/none/";   // 404
        ShadowDialog.reset();
        ocrSettings(s).findPreference("install_ocr").performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        Dialog d = ShadowDialog.getLatestDialog();
        // With no script index, the script checkbox is hidden and the list starts on languages.
        assertEquals(View.INVISIBLE, d.findViewById(R.id.script).getVisibility());
        clickRow(d, "English");
        waitFor(() -> OcrLanguageManager.getInstalledCount(s) == 1);
    }

    /** The text sent by the latest chooser: its stream's content, or its EXTRA_TEXT. */
    static Intent chosen(Activity a) {
        // Takes the next started intent, so the queue must be drained beforehand; it returns the
        // chooser's inner intent from EXTRA_INTENT.
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    /** The text screen (a tab per page): copy, share, export as .txt, print; saving the text to a file. */
    @Test
    public void viewAsTextCopiesSharesExportsAndSaves() throws Exception {
        textDocument();
        // Writes the page text directly, so the text screen has content without running
        // recognition.
        Utils.writeStringToFile("HELLO WORLD 42", Document.getInstance().getPage(0).getTextPath());
        ViewAsTextActivity v = Robolectric.buildActivity(ViewAsTextActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        assertEquals("HELLO WORLD 42", ((TextView) v.findViewById(R.id.section_label)).getText().toString());
        // Empties the queue of starts made during setup, so chosen sees the share intents.
        started(v, Activity.class);

        shadowOf(v).clickMenuItem(R.id.action_copy);
        ClipboardManager cm = (ClipboardManager) v.getSystemService(Context.CLIPBOARD_SERVICE);
        assertTrue(cm.getPrimaryClip().getItemAt(0).getText().toString().contains("HELLO WORLD 42"));

        shadowOf(v).clickMenuItem(R.id.action_share2);
        Intent share = chosen(v);
        assertEquals("text/plain", share.getType());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("HELLO WORLD 42"));

        shadowOf(v).clickMenuItem(R.id.action_share);
        Intent export = chosen(v);
        assertEquals("text/plain", export.getType());
        android.net.Uri uri = export.getParcelableExtra(Intent.EXTRA_STREAM);
        assertTrue(uri.getLastPathSegment().endsWith(".txt"));
        try (java.io.InputStream in = v.getContentResolver().openInputStream(uri)) {
            assertTrue(new String(in.readAllBytes(), "UTF-8").contains("HELLO WORLD 42"));
        }

        // print: the text laid out on A4, drawn dark inside the half-inch margin
        shadowOf(v).clickMenuItem(R.id.action_share3);
        // ExportTest.Printer, the shadow named in @Config, exposes the adapter; ExportTest.print
        // writes its pages to the given file.
        File printed = ExportTest.print(ExportTest.Printer.adapter, new File(v.getCacheDir(), "text.pdf"),
                android.print.PageRange.ALL_PAGES);
        try (org.apache.pdfbox.pdmodel.PDDocument d = org.apache.pdfbox.Loader.loadPDF(printed)) {
            assertEquals(1, d.getNumberOfPages());
            java.awt.image.BufferedImage page = new org.apache.pdfbox.rendering.PDFRenderer(d).renderImage(0);
            int dark = 0;
            // PDFBox's renderImage uses a scale of 1, that is 72 dpi, so a pixel is a point and 36
            // is half an inch. A pixel with a blue byte below 128 counts as dark. Every dark pixel
            // must lie right of and below the margin, within y 36 to 59, which is the first line.
            for (int x = 0; x < page.getWidth(); x++)
                for (int y = 0; y < page.getHeight(); y++)
                    if ((page.getRGB(x, y) & 0xff) < 128) { dark++; assertTrue(x >= 36 && y >= 36 && y < 60); }
            assertTrue(dark > 50);
        }
        // a long text runs on over as many pages as its lines need
        TextActions.printText(v, String.join("\n", java.util.Collections.nCopies(100, "line")));
        printed = ExportTest.print(ExportTest.Printer.adapter, printed, android.print.PageRange.ALL_PAGES);
        try (org.apache.pdfbox.pdmodel.PDDocument d = org.apache.pdfbox.Loader.loadPDF(printed)) {
            assertEquals(2, d.getNumberOfPages());
        }

        TextActions.saveTextAsFile(v, Document.getInstance().getAllText());
        // saveTextAsFile asks for a target through ACTION_CREATE_DOCUMENT. The result below hands
        // back a file Uri in the cache folder, and the app writes the text there.
        Intent create = shadowOf(v).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, create.getAction());
        File out = new File(v.getCacheDir(), "saved.txt");
        shadowOf(v).receiveResult(create, Activity.RESULT_OK, new Intent().setData(android.net.Uri.fromFile(out)));
        assertTrue(text(out).contains("HELLO WORLD 42"));
    }

    /** Translate: source language, target language, then the translated-text screen. */
    @Test
    public void translateShowsTranslatedText() throws Exception {
        textDocument();
        ViewAsTextActivity v = Robolectric.buildActivity(ViewAsTextActivity.class).setup().get();
        started(v, Activity.class);
        // Reports a connected Wi-Fi network, so code asking for the active network sees one before
        // translating.
        shadowOf((android.net.ConnectivityManager) v.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                org.robolectric.shadows.ShadowNetworkInfo.newInstance(android.net.NetworkInfo.DetailedState.CONNECTED,
                        android.net.ConnectivityManager.TYPE_WIFI, 0, true, android.net.NetworkInfo.State.CONNECTED));
        // ML Kit's list order is used to turn a code into a row index, so the dialog must list
        // languages in that order.
        java.util.List<String> langs = com.google.mlkit.nl.translate.TranslateLanguage.getAllLanguages();
        TextActions.showTranslateDialog(v, "The house is big.");
        // The first dialog takes the source, "en", and the second the target, "es"; each positive
        // click leads to the next step.
        for (String lang : new String[]{"en", "es"}) {
            AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
            shadowOf(d).clickOnItem(langs.indexOf(lang));
            d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            ShadowLooper.idleMainLooper();
        }
        Intent[] result = new Intent[1];
        // The array keeps the intent across calls of the lambda; once set, the || short-circuits
        // and the queue is not polled again. The application's queue is polled rather than v's.
        waitFor(() -> result[0] != null || (result[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        assertEquals(TranslatedTextActivity.class.getName(), result[0].getComponent().getClassName());
        // Built with the captured intent, as the system would deliver it.
        TranslatedTextActivity t = Robolectric.buildActivity(TranslatedTextActivity.class, result[0]).setup().get();
        assertEquals("La casa es grande.", ((TextView) t.findViewById(R.id.mytxt)).getText().toString().trim());
        shadowOf(t).clickMenuItem(R.id.action_copy);
        ClipboardManager cm = (ClipboardManager) t.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("La casa es grande.", cm.getPrimaryClip().getItemAt(0).getText().toString().trim());
        // Empties the queue before sharing, so chosen sees the share intent.
        started(t, Activity.class);
        shadowOf(t).clickMenuItem(R.id.action_share);
        Intent export = chosen(t);
        assertEquals("text/plain", export.getType());
        try (java.io.InputStream in = t.getContentResolver().openInputStream(export.getParcelableExtra(Intent.EXTRA_STREAM))) {
            assertEquals("La casa es grande.", new String(in.readAllBytes(), "UTF-8").trim());
        }
    }
}
