/*
 * Drives the app's page screens under Robolectric with native graphics, from the screen a user
 * reaches to the image files each job leaves on disk. Each test first calls newDocument, which
 * points storage at the app's files folder, starts MainActivity and builds a document whose pages
 * all come from the synthetic shot drawn by pageShot. The document is then reached through the
 * shared Document instance. Activities are built and driven by menu clicks, dialog button clicks
 * and delivered results, and background work is awaited with waitFor, which sleeps and idles the
 * main looper until a condition on the document or its files holds. Assertions read pixels back
 * from the page JPEGs through grey, halfWidth and isStampRed.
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
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;


/** The page screens, each job from the screen the user reaches to its result on disk. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PageScreensTest {

    /** A 300x240 shot: a white page quad TL(40,30) TR(260,40) BR(250,200) BL(30,190) on dark grey. */
    static Bitmap pageShot() {
        int w = 300, h = 240;
        // The quad's corners in the order TL, TR, BR, BL; the corners expected after detection are
        // these points scaled to 0..10000 of the shot, e.g. 40 / 300 * 10000 ≈ 1333 and 30 / 240 *
        // 10000 = 1250.
        int[] q = {40, 30, 260, 40, 250, 200, 30, 190};
        int[] px = new int[w * h];
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++) {
                // A pixel starts inside and is marked outside as soon as it lies on the wrong side
                // of any of the four edges.
                boolean in = true;
                for (int i = 0; i < 4; i++) {
                    // Edge i runs from corner i to corner i + 1, and the % 8 wraps the last edge
                    // from BL back to TL.
                    int ax = q[2 * i], ay = q[2 * i + 1], bx = q[(2 * i + 2) % 8], by = q[(2 * i + 3) % 8];
                    // With y growing downward and the corners in this order, the cross product is
                    // non-negative on the page side, so pixels exactly on an edge count as inside;
                    // for the point (150,100) and the top edge it is 220 * 70 - 10 * 110 = 14300.
                    if ((bx - ax) * (y - ay) - (by - ay) * (x - ax) < 0) in = false;
                }
                // Both colours are neutral grey, so reading the red channel in grey gives the grey
                // level: 235 on the page, 50 on the background.
                px[y * w + x] = in ? Color.rgb(235, 235, 235) : Color.rgb(50, 50, 50);
            }
        // setPixels takes the packed ARGB ints row by row with a stride of w.
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        b.setPixels(px, 0, w, 0, 0, w, h);
        return b;
    }

    /**
     * Writes the bitmap as a JPEG at quality 95 into the app's cache folder and returns the file;
     * a repeated name overwrites the earlier file, and pixels read back later are only close to
     * the drawn ones because of JPEG loss.
     */
    static File jpeg(Bitmap b, String name) throws Exception {
        File f = new File(org.robolectric.RuntimeEnvironment.getApplication().getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        return f;
    }

    /** Starts the app (MainActivity) and opens a new document of n pages made from the shot. */
    static ScanPage newDocument(int n) throws Exception {
        // AppConfig sets the storage folder once per run; each test gets its own
        android.app.Application app = org.robolectric.RuntimeEnvironment.getApplication();
        // Each test points the scan folder at its own files directory before MainActivity starts,
        // so documents land where the test can read them.
        Preferences.setMdscanDir(app, app.getFilesDir().getPath());
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The first page comes from createDocument; the remaining n - 1 pages are appended with
        // savePage, each from a freshly written shot.jpg, so every page starts from the same
        // picture.
        Document.createDocument(main, jpeg(pageShot(), "shot.jpg").getPath(), false, "", null);
        for (int i = 1; i < n; i++)
            Document.getInstance().savePage(main, jpeg(pageShot(), "shot.jpg").getPath(), false);
        // The page screens work on the current page, so page 0 is made current before a test
        // builds them.
        Document.setCurrentPage(0);
        return Document.getInstance().getPage(0);
    }

    /**
     * Polls at most 600 times with 25 ms sleeps, about 15 seconds, idling the main looper each
     * round so results that background work posts back are delivered; the closing assert fails
     * with "timed out" if the condition still does not hold.
     */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 600 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            ShadowLooper.idleMainLooper();
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    /**
     * Returns the width of a page's image file, or Integer.MAX_VALUE while the file cannot be
     * decoded, so a wait for a width below some bound keeps going until the file is readable.
     */
    static int halfWidth(int page) {
        Bitmap b = BitmapFactory.decodeFile(Document.getInstance().getPage(page).getPageImagePath());
        return b == null ? Integer.MAX_VALUE : b.getWidth();
    }

    /**
     * Reads the red channel of the pixel at the fractions fx, fy of the decoded image, where 0 is
     * the first pixel and 1 the last; for example, fy = 0.5 on a 240-high image reads row 119.
     */
    static int grey(String path, float fx, float fy) {
        Bitmap b = BitmapFactory.decodeFile(path);
        return Color.red(b.getPixel((int) (fx * (b.getWidth() - 1)), (int) (fy * (b.getHeight() - 1))));
    }

    /**
     * Clicks a button, such as DialogInterface.BUTTON_POSITIVE, of the latest dialog, which must
     * be an AlertDialog, then idles the main looper so the click's posted work runs.
     */
    static void clickDialog(int which) {
        Dialog d = ShadowDialog.getLatestDialog();
        ((AlertDialog) d).getButton(which).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void selectAreaDetectsCornersAndOkCropsThePage() throws Exception {
        ScanPage page = newDocument(1);
        SelectAreaActivity a = Robolectric.buildActivity(SelectAreaActivity.class).setup().get();
        // A fresh area screen has not yet detected the page.
        assertEquals(SelectAreaActivity.AreaMode.CALCULATE, a.mode);

        shadowOf(a).clickMenuItem(R.id.menu_calc_bounds);
        // Detection runs in the background, and the mode switches to RESET once the corners are
        // in.
        waitFor(() -> a.mode == SelectAreaActivity.AreaMode.RESET);
        Point[] c = page.getCorners();
        // Corners are stored in units of 1/10000 of the image size, so the tolerance of 250 allows
        // 2.5 % of either side.
        int[] expect = {1333, 1250, 8667, 1667, 8333, 8333, 1000, 7917};
        for (int i = 0; i < 4; i++) {
            assertEquals("x" + i, expect[2 * i], c[i].x, 250);
            assertEquals("y" + i, expect[2 * i + 1], c[i].y, 250);
        }
        // a turn right and back left leaves the corners where they were
        shadowOf(a).clickMenuItem(R.id.menu_rotate_right);
        assertEquals(90, a.angle);
        shadowOf(a).clickMenuItem(R.id.menu_rotate_left);
        // Turning back restores the detected corners, checked here on the first one.
        assertEquals(expect[0], a.corners[0].x, 250);

        // Preset and layout are set before OK so that the result does not depend on preferences
        // left by earlier tests.
        Preferences.setPreset(a, 0);
        Preferences.setUiLayout(a, 0);
        shadowOf(a).clickMenuItem(R.id.menu_ok);
        assertEquals(PageActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        // Cropping runs in the export task, so the file is read only after its state is PROCESSED.
        waitFor(() -> AppConfig.getExportTask().getState() == ImageProcessor.ProcessState.STATE_PROCESSED);
        Bitmap out = BitmapFactory.decodeFile(page.getPageImagePath());
        // The straightened page takes the quad's edge lengths: the top edge is sqrt(220² + 10²) ≈
        // 220 and the left edge sqrt(10² + 160²) ≈ 160, with 12 pixels of slack.
        assertEquals(220, out.getWidth(), 12);
        assertEquals(160, out.getHeight(), 12);
        // Near-white corners in the result show that the dark background was cut away.
        assertTrue(grey(page.getPageImagePath(), 0.03f, 0.03f) > 180);
        assertTrue(grey(page.getPageImagePath(), 0.97f, 0.97f) > 180);
    }

    @Test
    public void pageViewerFiltersUndoesNotesSavesAndFinishes() throws Exception {
        // Two pages give the pager a second page to swipe to.
        ScanPage page = newDocument(2);
        PageActivity a = Robolectric.buildActivity(PageActivity.class).setup().get();
        String path = page.getPageImagePath();
        // The centre of the shot lies on the page, at grey 235.
        assertTrue(grey(path, 0.5f, 0.5f) > 200);

        shadowOf(a).clickMenuItem(R.id.invert);
        // Inverting 235 gives about 20, and the filter writes the file in the background.
        waitFor(() -> grey(path, 0.5f, 0.5f) < 50);
        shadowOf(a).clickMenuItem(R.id.undo);
        // Undo and redo change the file at once, with no wait.
        assertTrue(grey(path, 0.5f, 0.5f) > 200);
        shadowOf(a).clickMenuItem(R.id.redo);
        assertTrue(grey(path, 0.5f, 0.5f) < 50);
        // the preset list: black-and-white document turns the even page white
        shadowOf(a).clickMenuItem(R.id.process_preset);
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        // The preset result is awaited on the same centre pixel, which must pass 245, above the
        // shot's 235.
        waitFor(() -> grey(path, 0.5f, 0.5f) > 245);

        // text note
        shadowOf(a).clickMenuItem(R.id.annotation);
        Dialog note = ShadowDialog.getLatestDialog();
        ((EditText) note.findViewById(R.id.edit)).setText("call back");
        // OK stores the typed text on the page object.
        note.findViewById(R.id.ok_btn).performClick();
        assertEquals("call back", page.getText());
        // The delete goes through the fragment's context-menu handler, as a long press would.
        a.pageFragment.onContextItemSelected(new RoboMenuItem(R.id.annotation_delete));
        File pageDir = new File(path).getParentFile();
        // A ScanPage built anew from the page's folder reads what is on disk, so this checks that
        // the deletion was saved and not only applied in memory.
        assertEquals("", new ScanPage(pageDir.getParent(), pageDir.getName(), 5).getText());

        // save the page as JPEG through the system picker
        shadowOf(a).clickMenuItem(R.id.saveimg);
        // Without export folders the save goes out through the system's create-document picker.
        Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, pick.getAction());
        File target = new File(a.getCacheDir(), "saved.jpg");
        // The picker's answer is a file Uri in the cache folder, and the activity writes the JPEG
        // there.
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(target)));
        assertTrue(BitmapFactory.decodeFile(target.getPath()).getWidth() > 0);
        // ... and, with export folders on, through the in-app dialog into the pages folder
        File pages = new File(a.getFilesDir(), "Pages");
        pages.mkdirs();
        Preferences.setPagesDir(a, pages.getPath());
        // The preference is written straight to shared preferences and committed, so the next save
        // sees it at once.
        androidx.preference.PreferenceManager.getDefaultSharedPreferences(a).edit().putBoolean("use_export_folders", true).commit();
        shadowOf(a).clickMenuItem(R.id.saveimg);
        Dialog named = ShadowDialog.getLatestDialog();
        ((EditText) named.findViewById(R.id.fileName)).setText("copy");
        // The saved file gets the .jpg extension added to the typed name.
        named.findViewById(R.id.fileSaveLoad).performClick();
        assertTrue(BitmapFactory.decodeFile(new File(pages, "copy.jpg").getPath()).getWidth() > 0);

        // swipe to page 2
        a.pageFragment.pager.setCurrentItem(1);
        // Idling lets the pager's page-change callback run, which updates the current page.
        ShadowLooper.idleMainLooper();
        assertEquals(1, Document.getCurrentPage());

        // done: rename dialog, then the pages list
        shadowOf(a).clickMenuItem(R.id.done);
        Dialog rename = ShadowDialog.getLatestDialog();
        ((EditText) rename.findViewById(R.id.newName)).setText("Invoice");
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Invoice", Document.getInstance().getTitle());
        assertEquals(1, Document.getCurrentPage());   // kept in its folder, not reopened
        // Done ends on the pages list.
        assertEquals(PagesListActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void adjustmentBrightensThePage() throws Exception {
        ScanPage page = newDocument(1);
        String path = page.getPageImagePath();
        // x = 0.02 falls left of the page quad, on the dark background, so brightening has room
        // before 255.
        int before = grey(path, 0.02f, 0.5f);
        AdjustmentActivity a = Robolectric.buildActivity(AdjustmentActivity.class).setup().get();
        SeekBar bar = a.findViewById(R.id.seekBarBrightness);
        bar.setProgress(80);
        // The listener is called directly with fromUser true, as a drag by the user would.
        a.onProgressChanged(bar, 80, true);
        shadowOf(a).clickMenuItem(R.id.action_save_adjustment);
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        // A progress of 80 is expected to lift the background by about 90 grey levels, within 6
        // for JPEG loss.
        assertEquals(before + 90, grey(path, 0.02f, 0.5f), 6);
        // Saving keeps a backup of the earlier image.
        assertTrue(page.hasBackup());
    }

    @Test
    public void adjustmentOfADocumentWithoutPagesShowsAnError() throws Exception {
        newDocument(1);
        // The document is left with no pages, so the adjustment has no page to save into.
        Document.getInstance().clearPages();
        AdjustmentActivity a = Robolectric.buildActivity(AdjustmentActivity.class).setup().get();
        shadowOf(a).clickMenuItem(R.id.action_save_adjustment);
        // On the error the screen stays open and tells the user with a toast.
        assertFalse(a.isFinishing());
        assertEquals(a.getString(R.string.err_message_saving_adjustment), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void recreatedPageViewerStillTakesThePickedPicture() throws Exception {
        newDocument(1);
        // recreate() destroys and rebuilds the activity, so the result below reaches a fresh
        // instance.
        PageActivity pa = Robolectric.buildActivity(PageActivity.class).setup().recreate().get();
        Bitmap red = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        // The result is passed straight to the rebuilt activity under request code 13117, carrying
        // a 40x40 JPEG.
        pa.onActivityResult(13117, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(jpeg(red, "stamp.jpg"))));
        Intent stamp = shadowOf(pa).getNextStartedActivityForResult().intent;
        assertEquals(AddPictureActivity.class.getName(), stamp.getComponent().getClassName());
    }

    @Test
    public void pictureStampIsDrawnIntoThePage() throws Exception {
        ScanPage page = newDocument(1);
        PageActivity pa = Robolectric.buildActivity(PageActivity.class).setup().get();
        // Inserting a picture first opens a chooser for the picture.
        shadowOf(pa).clickMenuItem(R.id.menu_insert_picture);
        Intent chooser = shadowOf(pa).getNextStartedActivityForResult().intent;
        Bitmap red = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        // Answering with a pure red picture leads on to the stamp screen.
        shadowOf(pa).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(jpeg(red, "stamp.jpg"))));
        Intent stamp = shadowOf(pa).getNextStartedActivityForResult().intent;
        assertEquals(AddPictureActivity.class.getName(), stamp.getComponent().getClassName());

        // The stamp screen is built from the very intent the page screen started.
        AddPictureActivity a = Robolectric.buildActivity(AddPictureActivity.class, stamp).setup().get();
        // Opening the stamp screen already places the picture on the page as an overlay.
        assertNotNull(page.getPhotoOverlay());
        shadowOf(a).clickMenuItem(R.id.doc_remove_stamp);
        assertEquals(null, page.getPhotoOverlay());
        shadowOf(a).clickMenuItem(R.id.doc_add_stamp);
        // resize in mm: 50.8 x 25.4 mm is stored as 2 x 1 inch and gives the stamp that shape
        Preferences.setUnits(a, 0);
        shadowOf(a).clickMenuItem(R.id.doc_stamp_size);
        Dialog size = ShadowDialog.getLatestDialog();
        ((EditText) size.findViewById(R.id.txtWidth)).setText("50.8");
        ((EditText) size.findViewById(R.id.txtHeight)).setText("25.4");
        // OK converts the typed millimetres to inches: 50.8 / 25.4 = 2 and 25.4 / 25.4 = 1.
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        float[] inch = new float[2];
        Preferences.getStampSize(a, inch);
        assertEquals(2f, inch[0], 0.01f);
        // The overlay's crop rectangle takes the 2:1 shape.
        assertEquals(2f, page.getPhotoOverlay().cropRect.width() / page.getPhotoOverlay().cropRect.height(), 0.01f);
        // an emptied width is refused and keeps the size
        shadowOf(a).clickMenuItem(R.id.doc_stamp_size);
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.txtWidth)).setText("");
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        Preferences.getStampSize(a, inch);
        assertEquals(2f, inch[0], 0.01f);
        // Done draws the stamp into the page file and returns RESULT_OK.
        shadowOf(a).clickMenuItem(R.id.doc_add_done);
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        Bitmap out = BitmapFactory.decodeFile(page.getPageImagePath());
        // The pixel that isStampRed samples near the bottom right must be red in the saved page.
        assertTrue(isStampRed(out));
        // back on the page screen the shown page is reloaded
        shadowOf(pa).receiveResult(stamp, Activity.RESULT_OK, new Intent());
        ShadowLooper.idleMainLooper();
        // Page views in the container are tagged with their index as a string.
        ZoomImageView shown = pa.pageFragment.pageContainer.findViewWithTag("0");
        assertTrue(isStampRed(((android.graphics.drawable.BitmapDrawable) shown.getDrawable()).getBitmap()));
    }

    @Test
    public void pagesListSelectsCopiesPastesSplitsAndDeletes() throws Exception {
        newDocument(3);
        // The pages get the texts A, B and C, so their order can be read back as a string.
        for (int i = 0; i < 3; i++) Document.getInstance().getPage(i).setText("ABC".substring(i, i + 1));
        String folder = Document.getInstance().getFolderPath();
        PagesListActivity a = Robolectric.buildActivity(PagesListActivity.class).setup().get();
        PagesListFragment f = (PagesListFragment) a.getSupportFragmentManager().findFragmentById(R.id.fragment_list);
        ListView list = f.getListView();
        assertEquals(3, list.getAdapter().getCount());
        // The list has one row per page.
        shadowOf(list).performItemClick(2);   // the page pane shows the last page

        // select mode: a click toggles a page
        shadowOf(a).clickMenuItem(R.id.action_reorder_img);
        shadowOf(list).performItemClick(0);
        shadowOf(list).performItemClick(2);
        // Pages 0 and 2 are now selected.
        assertEquals(2, f.pagesAdapter.countSelected());

        // copy the selected pages, paste them after the long-pressed first row
        f.contextMenuInfo = new AdapterView.AdapterContextMenuInfo(list.getChildAt(0), 0, 0);
        f.handleMenuAction(R.id.action_copy_selected);
        f.handleMenuAction(R.id.action_apply_to_selected);
        String order = "";
        for (int i = 0; i < 5; i++) order += Document.getInstance().getPage(i).getText();
        // The copies of A and C go right after the first row: A, then the pasted A and C, then the
        // old B and C.
        assertEquals("AACBC", order);
        // Cleared so that later menu actions do not act on the long-pressed row.
        f.contextMenuInfo = null;
        shadowOf(a).clickMenuItem(R.id.action_reorder);
        shadowOf(list).performItemClick(2);   // a pasted page opens in the pane

        // a new document from the selected pages under a typed name
        f.pagesAdapter.clearSelection();
        f.pagesAdapter.toggleSelection(1);
        // The action on a selection asks for the name of a new document made from the selected
        // pages.
        shadowOf(a).clickMenuItem(R.id.action_rename_page);
        AlertDialog named = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText input = (EditText) shadowOf(named).getView();
        input.setText("Part");
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        Dialog progress = ShadowDialog.getLatestDialog();
        // The split runs behind a progress dialog, and its closing marks the end.
        waitFor(() -> !progress.isShowing());
        File part = null;
        // Every subfolder of the document folder that is not the open document's folder is a
        // match, and the last one found is taken.
        for (File d : new File(folder).listFiles(File::isDirectory))
            if (!d.getPath().equals(new File(Document.getInstance().getPath()).getPath())) part = d;
        // The new document is read straight from disk to check what was saved.
        Document split = new Document(a, new File(folder).getName(), part.getName());
        split.loadPages(a, split.readDocument());
        assertEquals("Part", split.getTitle());
        assertEquals(1, split.getPageCount());

        // with a later page in the pane: select all, delete the selected
        shadowOf(list).performItemClick(3);
        shadowOf(a).clickMenuItem(R.id.action_reorder_img);
        shadowOf(a).clickMenuItem(R.id.action_select_all);
        shadowOf(a).clickMenuItem(R.id.action_delete_selected);
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        // Select all, then delete with confirmation, leaves no pages.
        assertEquals(0, Document.getInstance().getPageCount());
    }

    @Test
    public void draggingAPageByItsGrabberReordersAndSaves() throws Exception {
        newDocument(3);
        ArrayList<File> before = new ArrayList<>();
        // The image files are kept in their starting order to compare with the saved order.
        for (int i = 0; i < 3; i++) before.add(new File(Document.getInstance().getPage(i).getPageImagePath()));
        PagesListActivity a = Robolectric.buildActivity(PagesListActivity.class).setup().get();
        PagesListFragment f = (PagesListFragment) a.getSupportFragmentManager().findFragmentById(R.id.fragment_list);
        shadowOf(a).clickMenuItem(R.id.action_reorder_img);   // grabbers show
        TestSupport.dragFirstRowToThird(f.getListView());
        // The document is reopened from disk by its folder name and its own folder name, so the
        // check covers what the drag saved.
        Document saved = new Document(a, "", new File(Document.getInstance().getFolderPath()).getName() + "/"
                + new File(Document.getInstance().getPath()).getName());
        saved.loadPages(a, saved.readDocument());
        // Moving row 0 onto row 2 shifts the others up: saved page i is former page (i + 1) % 3,
        // so page 0 is former page 1 and page 2 is former page 0.
        for (int i = 0; i < 3; i++)
            assertEquals(before.get((i + 1) % 3), new File(saved.getPage(i).getPageImagePath()));
    }

    @Test
    public void deleteAllPagesStopsThePagePane() throws Exception {
        newDocument(2);
        PagesListActivity a = Robolectric.buildActivity(PagesListActivity.class).setup().get();
        // Empties the document from the list's menu.
        shadowOf(a).clickMenuItem(R.id.action_empty);
        ShadowLooper.idleMainLooper();
        assertEquals(0, Document.getInstance().getPageCount());
        // The document without pages opens again: the page pane builds its menu with no page.
        Robolectric.buildActivity(PagesListActivity.class).setup();
    }

    @Test
    public void bookModeCropsBothHalvesInTheBatch() throws Exception {
        // A single page is the last one: its right half goes to a new page from the same shot.
        for (int pages : new int[] {2, 1}) {
            // Runs with two pages, then with one, each time in a fresh document.
            newDocument(pages);
            SelectAreaActivity a = Robolectric.buildActivity(SelectAreaActivity.class).setup().get();
            // Book mode for all pages splits each shot into a left half and a right half.
            shadowOf(a).clickMenuItem(R.id.menu_all_pages_book);
            Preferences.setPreset(a, 0);
            shadowOf(a).clickMenuItem(R.id.menu_ok);
            // Here OK leads to the pages list rather than the page screen.
            assertEquals(PagesListActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
            // the task's state turns PROCESSED with its first page, so wait on both pages' files
            waitFor(() -> Document.getInstance().getPageCount() == 2 && Document.getInstance().countSelected() == 0
                    && halfWidth(0) < 200 && halfWidth(1) < 200);
            for (int i = 0; i < 2; i++) {
                Bitmap half = BitmapFactory.decodeFile(Document.getInstance().getPage(i).getPageImagePath());
                // Each half is half the 300-wide shot, at its full 240 height.
                assertEquals(150, half.getWidth(), 3);
                assertEquals(240, half.getHeight(), 3);
            }
        }
    }

    @Test
    public void pendingPagesPromptProcessesThemWithProgress() throws Exception {
        newDocument(3);
        // The same quad as the shot's page, in 1/10000 units.
        Point[] quad = {new Point(1333, 1250), new Point(8667, 1667), new Point(8333, 8333), new Point(1000, 7917)};
        for (int i = 0; i < 3; i++) {
            Document.getInstance().getPage(i).setCorners(quad);
            Document.getInstance().getPage(i).setSize(0, 2);
        }
        // With corners set on every page, opening the pages list brings up a prompt to process
        // them.
        PagesListActivity a = Robolectric.buildActivity(PagesListActivity.class).setup().get();
        PagesListFragment f = (PagesListFragment) a.getSupportFragmentManager().findFragmentById(R.id.fragment_list);
        // The adapter is replaced once processing ends, which gives a condition to wait on.
        PageAdapter before = f.pagesAdapter;
        // Accepting the prompt starts the processing.
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof android.app.ProgressDialog);
        waitFor(() -> f.pagesAdapter != before);
        assertFalse(progress.isShowing());
        // Each page is cropped to the quad and comes out 221 wide within 4, as in the single-page
        // crop.
        for (int i = 0; i < 3; i++)
            assertEquals(221, BitmapFactory.decodeFile(Document.getInstance().getPage(i).getPageImagePath()).getWidth(), 4);
    }

    /**
     * Samples the pixel 5 % plus 3 pixels in from the bottom-right corner; red above 200 with
     * green below 80 marks the red stamp even after JPEG loss.
     */
    static boolean isStampRed(Bitmap b) {
        int px = b.getPixel(b.getWidth() - b.getWidth() / 20 - 3, b.getHeight() - b.getHeight() / 20 - 3);
        return Color.red(px) > 200 && Color.green(px) < 80;
    }
}
