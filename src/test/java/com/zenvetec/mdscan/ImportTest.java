/*
 * Drives each import path end to end: gallery picks, multi-picks through the batch dialog, the PDF
 * picker and in-app chooser gated by FeatureGate.licensed, images and PDFs shared in by intent,
 * and imports made inside a folder. Files are written into the activity's files dir by image() and
 * pdf(), handed over as file URIs, and checked through the page images that Document.getInstance()
 * ends up holding. Each test calls main() first so static menu and batch state is reset before the
 * activity is built. Multi-page imports run off the main thread, so those tests poll with
 * waitPages before asserting.
 */
package com.zenvetec.mdscan;

import static com.zenvetec.mdscan.CaptureTest.idle;
import static com.zenvetec.mdscan.CaptureTest.pressFabItem;
import static com.zenvetec.mdscan.CaptureTest.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import androidx.preference.PreferenceManager;
import android.widget.ListView;
import android.app.AlertDialog;
import android.widget.CheckBox;
import android.widget.Spinner;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

/** Images and PDFs picked in the app or shared into it become documents. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImportTest {

    /** A JPEG whose width tags it, so pages can be told apart after import. */
    static Uri image(Activity a, String name, int width) throws Exception {
        // Every test image is uniform grey and 20 pixels high, so its width is the only thing that
        // tells one page from another.
        Bitmap b = Bitmap.createBitmap(width, 20, Bitmap.Config.ARGB_8888);
        b.eraseColor(0xff808080);
        File f = new File(a.getFilesDir(), name);
        try (FileOutputStream o = new FileOutputStream(f)) { b.compress(Bitmap.CompressFormat.JPEG, 90, o); }
        return Uri.fromFile(f);
    }

    /**
     * Decoding bounds only reads the stored page image's size without allocating pixels; an image
     * made with width 40 should read back as 40 here.
     */
    static int pageWidth(int i) {
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(Document.getInstance().getPage(i).getPageImagePath(), o);
        return o.outWidth;
    }

    /**
     * Robolectric removes the intent it returns from its queue, so each call reports the following
     * start, or null when nothing else was started.
     */
    static String next(Activity a) {
        Intent i = shadowOf(a).getNextStartedActivity();
        return i == null ? null : i.getComponent().getClassName();
    }

    /**
     * The static pending action and batch mode are cleared before the build so each activity
     * starts the same way whatever ran earlier.
     */
    static MainActivity main(Intent start) {
        ContextMenuHelper.pendingAction = null;
        CameraUtils.setBatchMode(false);
        return CaptureTest.drained(Robolectric.buildActivity(MainActivity.class, start).setup().get());
    }

    @Test
    public void galleryImageBecomesNewDocument() throws Exception {
        MainActivity main = main(null);
        pressFabItem(main, 2); // "from gallery"
        // Must come after the FAB press, because the constructor takes the request that the press
        // started.
        ShadowActivityResult r = new ShadowActivityResult(main);
        // The started request wraps the real pick intent as its EXTRA_INTENT extra, so the action
        // and multi-select flag are read from that inner intent.
        Intent pick = r.req.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertTrue(pick.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));

        // A single URI set as data, with no clip data, is imported at once as one page and leads
        // straight to area selection.
        r.answer(new Intent().setData(image(main, "one.jpg", 40)));
        assertEquals(1, Document.getInstance().getPageCount());
        assertEquals(40, pageWidth(0));
        assertEquals(SelectAreaActivity.class.getName(), next(main));
    }

    @Test
    public void severalImagesGoThroughBatchDialogSortedByNameReversed() throws Exception {
        MainActivity main = main(null);
        pressFabItem(main, 2);
        ShadowActivityResult r = new ShadowActivityResult(main);
        Intent data = new Intent();
        // Items go in as b, c, a with widths 40, 50, 30; sorting by name gives a, b, c, reversed
        // gives c, b, a, so pages should read 50, 40, 30.
        ClipData clip = ClipData.newRawUri("", image(main, "b.jpg", 40));
        clip.addItem(new ClipData.Item(image(main, "c.jpg", 50)));
        clip.addItem(new ClipData.Item(image(main, "a.jpg", 30)));
        data.setClipData(clip);
        r.answer(data);

        Dialog d = ShadowDialog.getLatestDialog();
        ((Spinner) d.findViewById(R.id.sort)).setSelection(1); // by name
        ((CheckBox) d.findViewById(R.id.revers)).setChecked(true);
        ((Spinner) d.findViewById(R.id.processas_spinner)).setSelection(2);
        // Runs pending main-looper work so the dialog's new choices are applied before start is
        // pressed.
        idle();
        d.findViewById(R.id.batch_start).performClick();
        waitPages(main, 3);
        assertEquals(3, Document.getInstance().getPageCount());
        assertEquals(50, pageWidth(0));
        assertEquals(40, pageWidth(1));
        assertEquals(30, pageWidth(2));
        // the preset is stored on every page for the processor (width = preset)
        assertEquals(2, Document.getInstance().getPage(2).getWidth());
        // The reverse checkbox is expected to be saved as a preference once the batch starts.
        assertTrue(Preferences.isMultLoadSortReverse(main));
        // More than one page leads to the page list rather than to area selection.
        assertEquals(PagesListActivity.class.getName(), next(main));
    }

    /** A PDF of a wide page with its left half black, then a tall page. */
    static Uri pdf(Activity a) throws Exception {
        File f = new File(a.getFilesDir(), "two.pdf");
        try (PDDocument doc = new PDDocument()) {
            // The first page is twice as wide as it is high; the filled rectangle covers its left
            // half and uses the default black fill.
            PDPage wide = new PDPage(new PDRectangle(200, 100));
            doc.addPage(wide);
            try (PDPageContentStream c = new PDPageContentStream(doc, wide)) {
                c.addRect(0, 0, 100, 100);
                c.fill();
            }
            doc.addPage(new PDPage(new PDRectangle(100, 200)));
            doc.save(f);
        }
        return Uri.fromFile(f);
    }

    @Test
    public void pdfPickerIsLockedWhileUnlicensedAndImportsPages() throws Exception {
        MainActivity main = main(null);
        // Unlicensed, the press must not start any activity for a result.
        pressFabItem(main, 3); // "from PDF": only the "not in the free version" message
        assertNull(shadowOf(main).getNextStartedActivityForResult());

        FeatureGate.licensed = true; // paid, set by the test alone
        // The finally block puts the static flag back so later tests run unlicensed even if an
        // assertion fails.
        try {
            pressFabItem(main, 3);
            ShadowActivityResult r = new ShadowActivityResult(main);
            assertEquals(Intent.ACTION_OPEN_DOCUMENT, r.req.getAction());
            assertEquals("application/pdf", r.req.getType());
            r.answer(new Intent().setData(pdf(main)));
            waitPages(main, 2);
        } finally {
            FeatureGate.licensed = false;
        }
        assertEquals(2, Document.getInstance().getPageCount());
        // The document title is expected to be taken from the PDF's file name.
        assertEquals("two.pdf", Document.getInstance().getTitle());
        // Both pages must be rendered at one scale; with a first-page width of 400, its height
        // should be 200, the sample at (100, 100) lies in the black half, the one at (300, 100) in
        // the white half, and the tall second page should be 200 wide.
        int size = pageWidth(0);
        Bitmap wide = BitmapFactory.decodeFile(Document.getInstance().getPage(0).getPageImagePath());
        assertEquals(size / 2, wide.getHeight(), 1);
        assertTrue(Color.red(wide.getPixel(size / 4, size / 4)) < 60);
        assertTrue(Color.red(wide.getPixel(size * 3 / 4, size / 4)) > 200);
        assertEquals(size / 2, pageWidth(1), 1);
    }

    @Test
    public void pdfFromTheInAppChooserWithExportFolders() throws Exception {
        MainActivity main = main(null);
        // Writes two.pdf into the files dir so the chooser, pointed at that dir below, can list
        // it.
        pdf(main);
        // With export folders on, the PDF item opens an in-app list of the initial directory
        // instead of the system picker.
        PreferenceManager.getDefaultSharedPreferences(main).edit().putBoolean("use_export_folders", true)
                .putString("pdfinitialdir", main.getFilesDir().getPath()).commit();
        FeatureGate.licensed = true;
        try {
            pressFabItem(main, 3);
            AlertDialog chooser = (AlertDialog) ShadowDialog.getLatestDialog();
            ListView list = chooser.getListView();
            // Clicks only the entry whose adapter item equals the file name, so other files in the
            // dir are ignored.
            for (int i = 0; i < list.getAdapter().getCount(); i++)
                if ("two.pdf".equals(list.getAdapter().getItem(i))) shadowOf(list).performItemClick(i);
            waitPages(main, 2);
        } finally {
            FeatureGate.licensed = false;
        }
        assertEquals(2, Document.getInstance().getPageCount());
        // The directory the file came from should remain saved as the initial PDF directory.
        assertEquals(main.getFilesDir().getPath(), Preferences.getPdfInitialDir(main));
    }

    @Test
    public void sharedImageIsImportedAfterPermission() throws Exception {
        Intent share = new Intent(Intent.ACTION_SEND).setType("image/jpeg");
        // This first activity only provides a files dir for the image; the activity under test is
        // built again below once the intent carries the stream.
        MainActivity main = main(share);
        Uri uri = image(main, "shared.jpg", 60);
        share.putExtra(Intent.EXTRA_STREAM, uri);
        main = main(share);
        // The shared image is imported only after the permission result arrives.
        grant(main);
        assertEquals(1, Document.getInstance().getPageCount());
        assertEquals(60, pageWidth(0));
        assertEquals(SelectAreaActivity.class.getName(), next(main));
    }

    @Test
    public void sharedPdfStaysBehindTheLockWhileUnlicensedThenImports() throws Exception {
        MainActivity main = main(null);
        Uri pdf = pdf(main);
        // A viewed PDF while unlicensed must import nothing and open no picker, even after
        // permission is granted.
        main = main(new Intent(Intent.ACTION_VIEW).setDataAndType(pdf, "application/pdf"));
        grant(main);
        assertEquals(0, Document.getInstance().getPageCount());
        assertNull(shadowOf(main).getNextStartedActivityForResult());

        main = main(new Intent(Intent.ACTION_SEND).setType("application/pdf").putExtra(Intent.EXTRA_STREAM, pdf));
        FeatureGate.licensed = true; // after the start's own licence check
        try {
            grant(main);
        } finally {
            FeatureGate.licensed = false;
        }
        assertEquals(2, Document.getInstance().getPageCount());
    }

    @Test
    public void sharedImagesOpenTheBatchDialog() throws Exception {
        MainActivity main = main(null);
        // x (width 30) comes before y, so with the dialog's default settings the first page should
        // have width 30.
        ArrayList<Uri> uris = new ArrayList<>();
        uris.add(image(main, "x.jpg", 30));
        uris.add(image(main, "y.jpg", 40));
        main = main(new Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/*")
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris));
        grant(main);
        ShadowDialog.getLatestDialog().findViewById(R.id.batch_start).performClick();
        waitPages(main, 2);
        assertEquals(2, Document.getInstance().getPageCount());
        assertEquals(30, pageWidth(0));
    }

    @Test
    public void importsInsideAFolderStayInIt() throws Exception {
        // Clearing the current document makes each result start a new document, so page 0 is the
        // image just delivered.
        Document.setInstance(null);
        DocumentsActivity docs = Robolectric.buildActivity(DocumentsActivity.class,
                new Intent().putExtra("folder_id", "Work")).setup().get();
        DocsFragment f = (DocsFragment) docs.getSupportFragmentManager().findFragmentById(R.id.documents_fragment);
        // from the gallery, then from the document scanner
        f.onActivityResult(AppConfig.requestCodeGetImage, Activity.RESULT_OK, new Intent().setData(image(docs, "g.jpg", 30)));
        assertTrue(Document.getInstance().getPage(0).getPageImagePath().contains("/Work/"));
        Document.setInstance(null);
        // A second request code handled by the same fragment must also place the page image under
        // the folder.
        f.onActivityResult(13119, Activity.RESULT_OK, new Intent().setData(image(docs, "s.jpg", 30)));
        assertTrue(Document.getInstance().getPage(0).getPageImagePath().contains("/Work/"));
    }

    /** BatchRunTask imports on a worker thread; its end reaches the main looper. */
    static void waitPages(Activity a, int n) throws Exception {
        // Polls at most 200 rounds of settle(a, 50) until n pages exist, then settles 300 more so
        // work posted after the last page also runs.
        for (int k = 0; k < 200 && Document.getInstance().getPageCount() < n; k++) settle(a, 50);
        settle(a, 300);
    }

    /** The system's answer to the permission request: all granted. */
    static void grant(MainActivity main) {
        org.robolectric.shadows.ShadowActivity.PermissionsRequest p = shadowOf(main).getLastRequestedPermission();
        // A fresh int array is all zeros, and zero is PackageManager.PERMISSION_GRANTED, so every
        // requested permission reads as granted.
        main.onRequestPermissionsResult(p.requestCode, p.requestedPermissions, new int[p.requestedPermissions.length]);
        idle();
    }

    /** The request MainActivity started for a result, and the way to answer it. */
    static class ShadowActivityResult {
        final Activity a;
        final Intent req;

        ShadowActivityResult(Activity a) {
            this.a = a;
            // Throws NullPointerException if nothing was started for a result, so build this only
            // after the action that starts the request.
            req = shadowOf(a).getNextStartedActivityForResult().intent;
        }

        void answer(Intent data) {
            // Robolectric matches req to the request code it was started with and delivers
            // RESULT_OK to the activity; idle then runs the follow-up work.
            shadowOf(a).receiveResult(req, Activity.RESULT_OK, data);
            idle();
        }
    }
}
