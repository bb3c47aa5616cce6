/*
 * Robolectric tests for exporting the current Document as PDF, JPEGs, ZIP, mail and print, started
 * from PageActivity's menu or by calling PdfExporter directly, with output checked through PDFBox.
 * Helpers build the singleton Document from generated JPEGs, write OCR word files, set default
 * preferences and poll the main looper until a condition holds. The Printer shadow captures the
 * adapter handed to PrintManager, and print() then runs layout and write on it as the spooler
 * would. Tests create the document before building PageActivity so the screen shows it.
 * FeatureGate.licensed and the captured adapter are shared static state, reset after each test.
 */
package com.zenvetec.mdscan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintJob;
import android.print.PrintManager;
import android.os.Environment;
import android.widget.EditText;
import android.widget.TextView;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.pdfbox.text.TextPosition;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import javax.imageio.ImageIO;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipFile;


/** Export, share, print and mail, each from the screen where the user starts it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ExportTest.Printer.class})
public class ExportTest {
    /** The print spooler: keeps the adapter that the app hands to PrintManager. */
    @Implements(PrintManager.class)
    public static class Printer {
        /**
         * Static so a test can read the adapter after a menu click without reaching the shadow
         * instance; tearDown clears it.
         */
        static PrintDocumentAdapter adapter;
        @Implementation protected PrintJob print(String name, PrintDocumentAdapter a, PrintAttributes at) {
            adapter = a;
            // No PrintJob is returned; the tests only need the adapter.
            return null;
        }
    }

    Context app;

    @After
    public void tearDown() {
        // Some tests turn the licence flag on; resetting it keeps later tests unlicensed.
        FeatureGate.licensed = false;
        Printer.adapter = null;
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    static File jpeg(File f, int w, int h) throws Exception {
        f.getParentFile().mkdirs();
        // A blank ARGB bitmap saved as JPEG at quality 90 gives a page image of the exact size
        // wanted; the file is returned for chaining.
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return f;
    }

    /** A document of the given page sizes (w, h pairs), current page 0. */
    Document document(int... sizes) throws Exception {
        // Sizes are read in pairs, so an odd count fails at sizes[i + 1]. For document(300, 400,
        // 400, 300), in0.jpg (300x400) creates the document and in2.jpg (400x300) is appended by
        // savePage.
        for (int i = 0; i < sizes.length; i += 2) {
            String img = jpeg(new File(app.getCacheDir(), "in" + i + ".jpg"), sizes[i], sizes[i + 1]).getPath();
            if (i == 0) Document.createDocument(app, img, false, "", null);
            else Document.getInstance().savePage(app, img, false);
        }
        // Page 0 is made current so screens built next open on the first page.
        Document.setCurrentPage(0);
        return Document.getInstance();
    }

    /** Writes page.ocr: each word followed by its pixel box x1, y1, x2, y2. */
    static void ocrWord(ScanPage page, Object... words) throws Exception {
        // Layout: an int word count, a float (90 here), then for each word its four box ints, its
        // length, and its UTF-16 chars from writeChars. Arguments come in groups of five (text,
        // x1, y1, x2, y2), so ten arguments write a count of 2.
        try (DataOutputStream o = new DataOutputStream(new FileOutputStream(page.getOcrPath()))) {
            o.writeInt(words.length / 5);
            o.writeFloat(90f);
            for (int i = 0; i < words.length; i += 5) {
                for (int k = 1; k < 5; k++) o.writeInt((Integer) words[i + k]);
                o.writeInt(((String) words[i]).length());
                o.writeChars((String) words[i]);
            }
        }
    }

    static void await(BooleanSupplier done) throws Exception {
        // Up to 400 rounds with 25 ms sleeps, about 10 s plus idle time; the main looper is idled
        // before each check so posted callbacks run first.
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            Thread.sleep(25);
        }
        fail("timed out");
    }

    // Only Boolean and String values are handled; any other type fails the String cast. commit
    // writes synchronously, so the app sees the value at once.
    void pref(String key, Object value) {
        android.content.SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(app).edit();
        if (value instanceof Boolean) e.putBoolean(key, (Boolean) value);
        else e.putString(key, (String) value);
        e.commit();
    }

    static String text(PDDocument pdf) throws Exception {
        return new PDFTextStripper().getText(pdf);
    }

    @Test
    public void savePdfThroughSystemPickerWithPassword() throws Exception {
        // Page 0 gets its text set directly and page 1 gets it from an OCR file, so the PDF's text
        // layer is checked for both sources.
        Document doc = document(300, 400, 400, 300);
        doc.getPage(0).setText("Invoice 42");
        ocrWord(doc.getPage(1), "Hello", 40, 100, 240, 160);
        pref("add_text_to_pdf", true);
        pref("pdfencryption", true);
        PageActivity act = Robolectric.buildActivity(PageActivity.class).setup().get();
        assertTrue(shadowOf(act).clickMenuItem(R.id.savepdf));

        ShadowActivity.IntentForResult picker = shadowOf(act).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.intent.getAction());
        assertEquals(doc.getSafeTitle() + ".pdf", picker.intent.getStringExtra(Intent.EXTRA_TITLE));
        File out = new File(app.getCacheDir(), "chosen.pdf");
        Uri uri = Uri.fromFile(out);
        // Registering an output stream for the file URI lets the app's content-resolver write land
        // in out.
        shadowOf(app.getContentResolver()).registerOutputStream(uri, new FileOutputStream(out));
        shadowOf(act).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(uri));

        // Because pdfencryption is on, a password dialog follows the picker result.
        Dialog pw = ShadowDialog.getLatestDialog();
        ((EditText) pw.findViewById(R.id.password)).setText("s3cret");
        pw.findViewById(R.id.ok).performClick();
        // The wait ends only when bytes are written and the dialog is gone, so the PDF is complete
        // before it is loaded.
        await(() -> out.length() > 0 && !ShadowDialog.getLatestDialog().isShowing());

        try {
            Loader.loadPDF(out, "wrong").close();
            fail("opened with a wrong password");
        } catch (InvalidPasswordException expected) {
        }
        // 595.4 pt is the A4 width, 8.27 in times 72.
        try (PDDocument pdf = Loader.loadPDF(out, "s3cret")) {
            assertTrue(pdf.isEncrypted());
            assertEquals(2, pdf.getNumberOfPages());
            String t = text(pdf);
            assertTrue(t, t.contains("Invoice 42") && t.contains("Hello"));
            // A4 portrait, then landscape because the first image decides the orientation only
            assertEquals(595.4f, pdf.getPage(0).getMediaBox().getWidth(), 0.5f);
        }
    }

    PageActivity pageScreen(int... sizes) throws Exception {
        document(sizes);
        return Robolectric.buildActivity(PageActivity.class).setup().get();
    }

    /** Presses the menu item and waits for the chooser it starts; returns the shared intent. */
    static Intent shared(Activity act, int item) throws Exception {
        // Clearing earlier starts ensures the chooser found belongs to this click; the shared
        // intent is the chooser's EXTRA_INTENT.
        shadowOf(act).clearNextStartedActivities();
        assertTrue(shadowOf(act).clickMenuItem(item));
        AtomicReference<Intent> started = new AtomicReference<>();
        await(() -> { started.set(shadowOf(act).getNextStartedActivity()); return started.get() != null; });
        assertEquals(Intent.ACTION_CHOOSER, started.get().getAction());
        return started.get().getParcelableExtra(Intent.EXTRA_INTENT);
    }

    File file(Uri contentUri) {
        // FileProvider paths: the last segments name the file under the app's folders
        String name = contentUri.getLastPathSegment();
        for (File dir : new File[] {app.getCacheDir(), app.getExternalCacheDir(), app.getFilesDir()}) {
            File[] found = listAll(dir, name);
            if (found.length > 0) return found[0];
        }
        fail("no file for " + contentUri);
        return null;
    }

    static File[] listAll(File dir, String name) {
        ArrayList<File> out = new ArrayList<>();
        // A null folder or an unreadable listing gives an empty result rather than an error.
        File[] list = dir == null ? null : dir.listFiles();
        if (list != null) for (File f : list) {
            if (f.isDirectory()) for (File g : listAll(f, name)) out.add(g);
            else if (f.getName().equals(name)) out.add(f);
        }
        return out.toArray(new File[0]);
    }

    @Test
    public void sharePdfJpegsZipAndPage() throws Exception {
        PageActivity act = pageScreen(300, 400, 300, 400);
        // The shared PDF's name is the title passed through Utils.normalizeFName.
        String title = Utils.normalizeFName(Document.getInstance().getTitle());

        Intent pdf = shared(act, R.id.share);
        assertEquals("application/pdf", pdf.getType());
        Uri u = pdf.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals(title + ".pdf", u.getLastPathSegment());
        try (PDDocument d = Loader.loadPDF(file(u))) {
            assertEquals(2, d.getNumberOfPages());
        }

        Intent jpegs = shared(act, R.id.shareasjpegs);
        // The JPEG share carries one URI per page, so two pages give two streams.
        assertEquals(Intent.ACTION_SEND_MULTIPLE, jpegs.getAction());
        ArrayList<Uri> pages = jpegs.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(2, pages.size());
        assertTrue(file(pages.get(1)).length() > 0);

        Intent zip = shared(act, R.id.sendzip);
        assertEquals("application/zip", zip.getType());
        try (ZipFile z = new ZipFile(file(zip.getParcelableExtra(Intent.EXTRA_STREAM)))) {
            assertEquals(2, z.size());
        }

        Intent one = shared(act, R.id.sendimg);
        assertEquals("image/jpeg", one.getType());
        assertTrue(file(one.getParcelableExtra(Intent.EXTRA_STREAM)).length() > 0);
    }

    @Test
    public void sendLinkSavesArchiveCopy() throws Exception {
        PageActivity act = pageScreen(300, 400);
        // The licence flag is set so the send-link path runs; service "3" makes it ask where to
        // save an archive copy through ACTION_CREATE_DOCUMENT.
        FeatureGate.licensed = true;
        pref("send_link_service", "3");
        assertTrue(shadowOf(act).clickMenuItem(R.id.sendlink));
        AtomicReference<ShadowActivity.IntentForResult> picker = new AtomicReference<>();
        await(() -> { picker.set(shadowOf(act).getNextStartedActivityForResult()); return picker.get() != null; });
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.get().intent.getAction());
        File out = new File(app.getCacheDir(), "archive.pdf");
        Uri uri = Uri.fromFile(out);
        shadowOf(app.getContentResolver()).registerOutputStream(uri, new FileOutputStream(out));
        shadowOf(act).receiveResult(picker.get().intent, Activity.RESULT_OK, new Intent().setData(uri));
        // Idling the looper runs the posted save before the file is loaded.
        shadowOf(Looper.getMainLooper()).idle();
        try (PDDocument d = Loader.loadPDF(out)) {
            assertEquals(1, d.getNumberOfPages());
        }
    }

    @Test
    public void quickMailSetUpThenSendsPdf() throws Exception {
        PageActivity act = pageScreen(300, 400);
        FeatureGate.licensed = true;
        assertTrue(shadowOf(act).clickMenuItem(R.id.quickmail));
        // On first use Quick Mail opens a setup dialog; after OK, the started activity wraps the
        // mail intent in EXTRA_INTENT.
        Dialog setup = ShadowDialog.getLatestDialog();
        ((EditText) setup.findViewById(R.id.email)).setText("me@example.org");
        ((EditText) setup.findViewById(R.id.body_text)).setText("Scans attached");
        setup.findViewById(R.id.ok).performClick();
        AtomicReference<Intent> started = new AtomicReference<>();
        await(() -> { started.set(shadowOf(act).getNextStartedActivity()); return started.get() != null; });
        Intent mail = started.get().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("me@example.org", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("Scans attached", mail.getStringExtra(Intent.EXTRA_TEXT));
        // The subject is the title followed by " (" and more text, so only the prefix is checked.
        assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).startsWith(Document.getInstance().getTitle() + " ("));
        try (PDDocument d = Loader.loadPDF(file(mail.getParcelableExtra(Intent.EXTRA_STREAM)))) {
            assertEquals(1, d.getNumberOfPages());
        }
    }

    /** Lays the adapter out on A4 without margins and writes the ranges, as the print spooler does. */
    static File print(PrintDocumentAdapter a, File out, PageRange... ranges) throws Exception {
        // A4 at 300 dpi with no margins; onLayout gets null old attributes and null extras, and
        // its result is read right away, so layout must finish synchronously.
        PrintAttributes attrs = new PrintAttributes.Builder()
                .setMediaSize(PrintAttributes.MediaSize.ISO_A4)
                .setResolution(new PrintAttributes.Resolution("r", "r", 300, 300))
                .setMinMargins(PrintAttributes.Margins.NO_MARGINS).build();
        AtomicReference<PrintDocumentInfo> info = new AtomicReference<>();
        a.onLayout(null, attrs, new CancellationSignal(), new PrintDocumentAdapter.LayoutResultCallback() {
            @Override public void onLayoutFinished(PrintDocumentInfo i, boolean changed) { info.set(i); }
        }, null);
        assertNotNull(info.get());
        AtomicReference<Boolean> written = new AtomicReference<>();
        // Writing may end on another thread, so await polls the callback; a cancelled or failed
        // write stores false and fails the assertion.
        ParcelFileDescriptor fd = ParcelFileDescriptor.open(out,
                ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_READ_WRITE);
        a.onWrite(ranges, fd, new CancellationSignal(), new PrintDocumentAdapter.WriteResultCallback() {
            @Override public void onWriteFinished(PageRange[] pages) { written.set(true); }
            @Override public void onWriteCancelled() { written.set(false); }
            @Override public void onWriteFailed(CharSequence error) { written.set(false); }
        });
        await(() -> written.get() != null);
        assertTrue(written.get());
        return out;
    }

    @Test
    public void printAllAndCurrentPage() throws Exception {
        // The middle page is landscape (400x300); a width of about 595 pt shows it is still
        // printed on portrait A4.
        PageActivity act = pageScreen(300, 400, 400, 300, 300, 400);
        assertTrue(shadowOf(act).clickMenuItem(R.id.printpdf));
        File out = print(Printer.adapter, new File(app.getCacheDir(), "print.pdf"), PageRange.ALL_PAGES);
        try (PDDocument d = Loader.loadPDF(out)) {
            assertEquals(3, d.getNumberOfPages());
            assertEquals(595f, d.getPage(1).getMediaBox().getWidth(), 1f);
        }
        assertTrue(shadowOf(act).clickMenuItem(R.id.printimg));
        // The image print goes through androidx PrintHelper, recognised by its adapter's class
        // name.
        assertEquals("androidx.print.PrintHelper$PrintUriAdapter", Printer.adapter.getClass().getName());
    }

    @Test
    public void printOnePageAdapterWritesOnePage() throws Exception {
        document(300, 400, 300, 400);
        // PrintPageAdapter is given page 1 alone, so the output has one page even though ALL_PAGES
        // is requested.
        File out = print(new PrintPageAdapter(Robolectric.buildActivity(Activity.class).setup().get(),
                Document.getInstance().getPage(1)), new File(app.getCacheDir(), "one.pdf"), PageRange.ALL_PAGES);
        try (PDDocument d = Loader.loadPDF(out)) {
            assertEquals(1, d.getNumberOfPages());
        }
    }

    @Test
    public void savePdfInAppDialogAfterFolderChangeWithBasicWriter() throws Exception {
        // Export folders are on and pdf_writer is "0"; the Exports folder is created first so the
        // folder chooser can list it.
        pref("use_export_folders", true);
        pref("pdf_writer", "0");
        File exports = new File(Environment.getExternalStorageDirectory(), "Exports");
        assertTrue(exports.mkdirs());
        PageActivity act = pageScreen(300, 400, 400, 300);
        assertTrue(shadowOf(act).clickMenuItem(R.id.savepdf));
        Dialog save = ShadowDialog.getLatestDialog();

        save.findViewById(R.id.changeFolder).performClick();
        android.app.AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
        int item = 0;
        while (!"Exports/".equals(shadowOf(chooser).getItems()[item].toString())) item++;
        shadowOf(chooser).clickOnItem(item);
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets the positive-button handler update the save dialog's folder text before it
        // is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(((TextView) save.findViewById(R.id.foldertext)).getText().toString().endsWith(exports.getPath()));

        save.findViewById(R.id.fileSaveLoad).performClick();
        File out = new File(exports, Document.getInstance().getSafeTitle() + ".pdf");
        // The toast marks the end of the save; its text is the assertion message if the file is
        // missing.
        await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertTrue(ShadowToast.getTextOfLatestToast(), out.exists());
        try (PDDocument pdf = Loader.loadPDF(out)) {
            assertEquals(2, pdf.getNumberOfPages());
            // Page 1 of the basic writer's PDF holds exactly one image XObject.
            assertEquals(1, pdf.getPage(1).getResources().getXObjectNames().spliterator().getExactSizeIfKnown());
        }
    }

    /** Writes the document with the current settings and returns the positions of its words. */
    List<TextPosition> wordsOf(File out) throws Exception {
        // Text positions come from a PDFTextStripper subclass that collects every run's
        // TextPosition in reading order.
        PdfExporter.writeDocumentToFile(Document.getInstance(), app, out.getPath(), false);
        List<TextPosition> all = new ArrayList<>();
        try (PDDocument pdf = Loader.loadPDF(out)) {
            new PDFTextStripper() {
                @Override protected void writeString(String t, List<TextPosition> p) { all.addAll(p); }
            }.getText(pdf);
        }
        return all;
    }

    @Test
    public void ocrLayerLiesOnTheWordsBox() throws Exception {
        // 300x400 on A4 (8.27 x 11.69 in): drawn 8.27 x 11.027 in, 0.33 in from the top
        document(300, 400);
        ocrWord(Document.getInstance().getPage(0), "Hello", 30, 100, 180, 140, "WORLD", 200, 100, 290, 140);
        pref("add_text_to_pdf", true);
        // Both paper-size preferences are set to A4, so the result does not depend on which of the
        // two the app reads.
        pref("papersize_metric", "A4");
        pref("papersize_imperial", "A4");
        List<TextPosition> w = wordsOf(new File(app.getCacheDir(), "ocr.pdf"));
        // Worked numbers: 30/300 of 8.27 in is 59.5 pt for the left edge of "H"; 40/400 of 11.027
        // in is 79.4 pt for the font size. Index 4 is the "o" of "Hello", whose right edge is
        // 180/300 of 8.27 in, 357.3 pt.
        assertEquals('H', w.get(0).getUnicode().charAt(0));
        assertEquals(30 / 300f * 8.27f * 72, w.get(0).getXDirAdj(), 1f);
        // the font size is the box height: 40 of 400 px of 11.027 in
        assertEquals(40 / 400f * 11.027f * 72, w.get(0).getFontSizeInPt(), 1f);
        TextPosition o = w.get(4);
        assertEquals(180 / 300f * 8.27f * 72, o.getXDirAdj() + o.getWidthDirAdj(), 1f);
        try (PDDocument pdf = Loader.loadPDF(new File(app.getCacheDir(), "ocr.pdf"))) {
            assertTrue(text(pdf).contains("Hello WORLD"));
        }
    }

    @Test
    public void sheetsOfCellsArePdfPages() throws Exception {
        pref("papersize_metric", "A4");
        pref("papersize_imperial", "A4");
        String img = jpeg(new File(app.getCacheDir(), "cell.jpg"), 350, 490).getPath();
        // The 350x490 image matches the 3.5 by 4.9 proportions passed to PageLayout; five saved
        // images are grouped into sheets, and page 0 must be a PageGroup holding more than one
        // cell.
        Document.createDocument(app, img, false, "", new PageLayout(app, 8.27f, 11.69f, 3.5f, 4.9f));
        for (int i = 0; i < 4; i++) Document.getInstance().savePage(app, img, false);
        Document doc = Document.getInstance();
        int sheets = doc.getPageCount();
        int cells = ((PageLayout.PageGroup) doc.getPage(0)).pages.size();
        assertTrue(sheets > 1 && sheets < 5 && cells > 1);
        File out = new File(app.getCacheDir(), "sheets.pdf");
        PdfExporter.writeDocumentToFile(doc, app, out.getPath(), false);
        try (PDDocument pdf = Loader.loadPDF(out)) {
            // One PDF page per sheet, one image XObject per cell on the first sheet, and a height
            // of 11.69 in (841.7 pt).
            assertEquals(sheets, pdf.getNumberOfPages());
            assertEquals(cells, pdf.getPage(0).getResources().getXObjectNames().spliterator().getExactSizeIfKnown());
            assertEquals(11.69f * 72, pdf.getPage(0).getMediaBox().getHeight(), 1f);
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)   // the system writer's canvas draws real pixels
    public void systemWriterWithCroppedPaperCentresNarrowPage() throws Exception {
        File img = new File(app.getCacheDir(), "narrow.jpg");   // black, a quarter as wide as tall
        // A new BufferedImage is all black, so the black centre pixel tested below comes from the
        // scan itself.
        assertTrue(ImageIO.write(new BufferedImage(100, 400, BufferedImage.TYPE_INT_RGB), "jpg", img));
        Document.createDocument(app, img.getPath(), false, "", null);
        pref("pdf_writer", "2");
        pref("croppdfpaper", true);
        pref("papersize_metric", "A4");
        pref("papersize_imperial", "A4");
        File out = new File(app.getCacheDir(), "cropped.pdf");
        PdfExporter.writeDocumentToFile(Document.getInstance(), app, out.getPath(), false);
        try (PDDocument pdf = Loader.loadPDF(out)) {
            PDResources r = pdf.getPage(0).getResources();
            // The system writer puts the page into the PDF as a single image, so pixels of the
            // whole page can be read from it.
            BufferedImage page = ((PDImageXObject) r.getXObject(r.getXObjectNames().iterator().next())).getImage();
            // the paper stays A4 and the image sits in its middle: the left margin is blank
            assertEquals(8.27f * 72, page.getWidth(), 1f);
            // With croppdfpaper on, the image is still centred on the full A4 width, so x = 20 is
            // blank white and the centre is black.
            assertEquals(0xFFFFFF, page.getRGB(20, page.getHeight() / 2) & 0xFFFFFF);
            assertEquals(0, page.getRGB(page.getWidth() / 2, page.getHeight() / 2) & 0xFFFFFF);
        }
    }

    @Test
    public void basicWriterDeclaresGreyJpegDeviceGray() throws Exception {
        File img = new File(app.getCacheDir(), "grey.jpg");
        // A TYPE_BYTE_GRAY image makes a one-channel JPEG; the basic writer must declare it
        // DeviceGray.
        assertTrue(ImageIO.write(new BufferedImage(300, 400, BufferedImage.TYPE_BYTE_GRAY), "jpg", img));
        Document.createDocument(app, img.getPath(), false, "", null);
        pref("pdf_writer", "0");
        File out = new File(app.getCacheDir(), "grey.pdf");
        PdfExporter.writeDocumentToFile(Document.getInstance(), app, out.getPath(), false);
        try (PDDocument pdf = Loader.loadPDF(out)) {
            PDResources r = pdf.getPage(0).getResources();
            PDImageXObject image = (PDImageXObject) r.getXObject(r.getXObjectNames().iterator().next());
            assertEquals("DeviceGray", image.getColorSpace().getName());
        }
    }
}
