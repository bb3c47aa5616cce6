/*
 * Robolectric tests, with native graphics, of the drawing and signature screens reached from
 * PageActivity. They draw and type on a page and apply the result to the page image, create a
 * signature PNG, place, move, resize and switch a signature overlay before saving it, and manage
 * stored signatures. Smaller checks cover DrawView state restore, UndoManager stacks,
 * PenPreferences defaults and SignatureFiles naming. makeDocument builds the Document singleton
 * from white JPEG pages. drag, press and find drive views and the action bar. darkPixels, count
 * and pick read pixel colours back from saved bitmaps. Signature images are stored in the app's
 * files dir as sign_N files.
 */
package com.zenvetec.mdscan;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

import app.draw.toolbar.DrawView;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DrawTest {

    @After
    public void reset() {
        // useAds is a static field that outlives a test. One test sets it to 1, so it is put back
        // after each test.
        AdsManager.useAds = 0;
    }

    /** A document of n white pages, w x h; the current page is 0. */
    static void makeDocument(int n, int w, int h) throws Exception {
        // A single image file is written once and reused for every page.
        File img = new File(RuntimeEnvironment.getApplication().getCacheDir(), "white.jpg");
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.WHITE);
        try (FileOutputStream os = new FileOutputStream(img)) {
            b.compress(Bitmap.CompressFormat.JPEG, 95, os);
        }
        // Creates the document with its first page. The loop adds pages 2..n, so any n of 1 or
        // less still yields one page.
        Document.createDocument(RuntimeEnvironment.getApplication(), img.getPath(), false, "", null);
        for (int i = 1; i < n; i++)
            Document.getInstance().savePage(RuntimeEnvironment.getApplication(), img.getPath(), false);
        // Makes page 0 current, so the PageActivity built next shows it.
        Document.setCurrentPage(0);
    }

    static void drag(View v, float x0, float y0, float x1, float y1) {
        // Sends DOWN, then ten MOVEs 20 ms apart, each a tenth of the way, then UP at 220 ms. For
        // example, from x 60 to 240 the moves go 78, 96, …, 240.
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
        for (int i = 1; i <= 10; i++)
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE,
                    x0 + (x1 - x0) * i / 10, y0 + (y1 - y0) * i / 10, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 220, MotionEvent.ACTION_UP, x1, y1, 0));
        // Runs work posted by the touch handlers before the caller asserts.
        ShadowLooper.idleMainLooper();
    }

    /** Presses a visible item of the screen's action bar (the window's own toolbar). */
    static void press(Activity a, int id) {
        // Idling first lets a pending menu rebuild finish, so findItem sees the current items.
        ShadowLooper.idleMainLooper();
        Menu m = ((androidx.appcompat.widget.Toolbar) a.findViewById(androidx.appcompat.R.id.action_bar)).getMenu();
        // The item must be visible, so the test fails if the screen hides it instead of acting on
        // a hidden item.
        assertTrue(m.findItem(id).isVisible());
        m.performIdentifierAction(id, 0);
        ShadowLooper.idleMainLooper();
    }

    static <T extends View> T find(View root, Class<T> type) {
        // Depth-first search that includes the root itself. It returns the first match in child
        // order, or null if none is found.
        if (type.isInstance(root)) return type.cast(root);
        if (root instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) root;
            for (int i = 0; i < g.getChildCount(); i++) {
                T t = find(g.getChildAt(i), type);
                if (t != null) return t;
            }
        }
        return null;
    }

    static int darkPixels(Bitmap b) {
        int n = 0;
        for (int y = 0; y < b.getHeight(); y++)
            for (int x = 0; x < b.getWidth(); x++)
                if (Color.blue(b.getPixel(x, y)) > 150 && Color.red(b.getPixel(x, y)) < 100) n++;
        return n;
    }

    @Test
    public void drawOnPageWritesStrokeIntoPageImage() throws Exception {
        AdsManager.useAds = 1;
        makeDocument(1, 300, 400);
        String pagePath = Document.getInstance().getPage(0).getPageImagePath();
        PageActivity page = Robolectric.buildActivity(PageActivity.class).setup().get();
        Menu menu = shadowOf(page).getOptionsMenu();
        assertNotNull(menu.findItem(R.id.menu_draw));
        // The captured intent is reused to build DrawActivity, so it gets the same extras
        // PageActivity sent.
        menu.performIdentifierAction(R.id.menu_draw, 0);
        Intent started = shadowOf(page).getNextStartedActivity();
        assertEquals(DrawActivity.class.getName(), started.getComponent().getClassName());

        ActivityController<DrawActivity> c = Robolectric.buildActivity(DrawActivity.class, started).setup();
        DrawActivity draw = c.get();
        ShadowLooper.idleMainLooper();
        DrawView dv = find(draw.getWindow().getDecorView(), DrawView.class);
        assertNotNull(dv);
        // A non-zero width confirms layout has happened, since every drag below is placed as a
        // fraction of the view size.
        assertTrue(dv.getWidth() > 0);
        // A horizontal stroke at half height, from 20% to 80% of the width, becomes the first
        // item.
        drag(dv, dv.getWidth() * 0.2f, dv.getHeight() * 0.5f, dv.getWidth() * 0.8f, dv.getHeight() * 0.5f);
        assertEquals(1, dv.getAllItem().size());
        press(draw, R.id.menu_undo);
        assertEquals(0, dv.getAllItem().size());
        press(draw, R.id.menu_redo);
        assertEquals(1, dv.getAllItem().size());

        ((androidx.appcompat.widget.Toolbar) draw.findViewById(R.id.split_toolbar)).getMenu()
                .performIdentifierAction(R.id.menu_text, 0);   // text tool, then a tap asks for the text
        long t = SystemClock.uptimeMillis();
        dv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, dv.getWidth() * 0.2f, dv.getHeight() * 0.25f, 0));
        dv.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, dv.getWidth() * 0.2f, dv.getHeight() * 0.25f, 0));
        // Lets up to a second of delayed main-looper work run, including whatever opens the text
        // dialog after the tap.
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        android.app.Dialog ask = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        ((android.widget.EditText) ask.findViewById(R.id.edit)).setText("  HELLO  ");
        ask.findViewById(R.id.ok_btn).performClick();
        assertEquals(2, dv.getAllItem().size());
        assertEquals("HELLO", ((app.draw.toolbar.TextItem) dv.getAllItem().get(1)).getText());
        ((androidx.appcompat.widget.Toolbar) draw.findViewById(R.id.split_toolbar)).getMenu()
                .performIdentifierAction(R.id.menu_eraser, 0);   // the object eraser takes the stroke away
        // A vertical drag at 50% width from 40% to 60% height crosses the stroke at half height
        // but not the text at 25%. Only the stroke is erased, leaving one item.
        drag(dv, dv.getWidth() * 0.5f, dv.getHeight() * 0.4f, dv.getWidth() * 0.5f, dv.getHeight() * 0.6f);
        assertEquals(1, dv.getAllItem().size());
        press(draw, R.id.menu_undo);
        // Undo brings the erased stroke back, making two items again.
        assertEquals(2, dv.getAllItem().size());

        press(draw, R.id.action_apply);
        assertTrue(draw.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(draw).getResultCode());
        Bitmap saved = BitmapFactory.decodeFile(pagePath);
        // The saved page keeps the page image's own 300 px width, not the view's width.
        assertEquals(300, saved.getWidth());
        assertTrue(darkPixels(saved) > 100);
        // Black pixels come from the text, counted separately from the bluish stroke checked just
        // above.
        assertTrue(count(saved, Color.BLACK) > 20);   // the text
    }

    static void writePng(String name, int color) throws Exception {
        // 40x20 gives a 2:1 image, which the resize check relies on. Mode 0 is
        // Context.MODE_PRIVATE, in the files dir where signatures are looked for.
        Bitmap b = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        try (FileOutputStream os = RuntimeEnvironment.getApplication().openFileOutput(name, 0)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
    }

    static int count(Bitmap b, int color) {
        int n = 0;
        for (int y = 0; y < b.getHeight(); y++)
            for (int x = 0; x < b.getWidth(); x++) {
                int p = b.getPixel(x, y);
                // A pixel counts when every channel is within 60 of the target. For example,
                // (30,30,200) against blue (0,0,255) differs by 30, 30 and 55, so it is counted.
                if (Math.abs(Color.red(p) - Color.red(color)) < 60 && Math.abs(Color.green(p) - Color.green(color)) < 60
                        && Math.abs(Color.blue(p) - Color.blue(color)) < 60) n++;
            }
        return n;
    }

    @Test
    public void createSignatureSavesPngAndGoesOnToPlaceIt() throws Exception {
        makeDocument(1, 300, 400);
        PageActivity page = Robolectric.buildActivity(PageActivity.class).setup().get();
        // No signature file exists in this test, so the sign action starts NewSignActivity for a
        // result.
        shadowOf(page).getOptionsMenu().performIdentifierAction(R.id.menu_sign, 0);
        org.robolectric.shadows.ShadowActivity.IntentForResult req = shadowOf(page).getNextStartedActivityForResult();
        assertEquals(NewSignActivity.class.getName(), req.intent.getComponent().getClassName());

        NewSignActivity sign = Robolectric.buildActivity(NewSignActivity.class, req.intent).setup().get();
        DrawView dv = find(sign.getWindow().getDecorView(), DrawView.class);
        ShadowLooper.idleMainLooper();
        // A stroke from (20,40) to (width-20,60) across the signature pad.
        drag(dv, 20, 40, dv.getWidth() - 20, 60);
        press(sign, R.id.action_apply);
        assertEquals(Activity.RESULT_OK, shadowOf(sign).getResultCode());
        // The first signature is saved as sign_1.png and becomes the current one.
        assertEquals("sign_1.png", Preferences.getCurSignature(sign));
        Bitmap png = BitmapFactory.decodeFile(new File(sign.getFilesDir(), "sign_1.png").getPath());
        assertEquals(dv.getWidth(), png.getWidth());
        // A pixel near the bottom-left is fully transparent: the saved PNG keeps no background,
        // only the stroke.
        assertEquals(0, Color.alpha(png.getPixel(2, png.getHeight() - 2)));
        assertTrue(count(png, Color.BLUE) > 100);

        // Returning OK to PageActivity moves straight on to AddSignActivity to place the new
        // signature.
        shadowOf(page).receiveResult(req.intent, Activity.RESULT_OK, new Intent());
        assertEquals(AddSignActivity.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    @org.robolectric.annotation.Config(qualifiers = "w360dp-h640dp-xxhdpi")
    public void placeSignatureMoveSwitchRemoveAndSave() throws Exception {
        // Two pages, so the test can check that page 1 stays free of the signature.
        makeDocument(2, 300, 400);
        writePng("sign_1.png", Color.RED);
        writePng("sign_2.png", Color.GREEN);
        Preferences.setCurSignature(RuntimeEnvironment.getApplication(), "sign_1.png");
        PageActivity page = Robolectric.buildActivity(PageActivity.class).setup().get();
        shadowOf(page).getOptionsMenu().performIdentifierAction(R.id.menu_sign, 0);
        Intent started = shadowOf(page).getNextStartedActivity();
        assertEquals(AddSignActivity.class.getName(), started.getComponent().getClassName());

        AddSignActivity add = Robolectric.buildActivity(AddSignActivity.class, started).setup().get();
        ShadowLooper.idleMainLooper();
        ScanPage p0 = Document.getInstance().getPage(0);
        // The current signature is placed on the page as soon as the screen opens.
        assertNotNull(p0.getOverlay());
        press(add, R.id.action_remove_signature);
        assertNull(p0.getOverlay());
        press(add, R.id.action_sign);
        android.graphics.RectF r = new android.graphics.RectF(p0.getOverlay().bounds);
        // Bounds are in page image coordinates. The re-added overlay's left edge sits at 240 on
        // the 300 px page.
        assertEquals(240f, r.left, 0.5f);

        CropImageView v = add.findViewById(R.id.container).findViewWithTag("0");
        float[] c = {r.centerX(), r.centerY(), r.right, r.bottom};
        // Maps the overlay's centre and corner from page coordinates to view coordinates, so the
        // drags start on the overlay itself.
        v.getImageMatrix().mapPoints(c);
        drag(v, c[0], c[1], c[0] - 60, c[1] - 80);   // move
        android.graphics.RectF moved = p0.getOverlay().bounds;
        // k is view pixels per page pixel. A 60 px drag in the view moves the overlay 60/k in page
        // units; with k = 2 that is 30.
        float k = v.getImageMatrix().mapRadius(1f);
        assertEquals(r.left - 60 / k, moved.left, 1f);
        assertEquals(r.top - 80 / k, moved.top, 1f);
        // Moving keeps the overlay's size.
        assertEquals(r.width(), moved.width(), 1f);
        float[] br = {moved.right, moved.bottom};
        v.getImageMatrix().mapPoints(br);
        drag(v, br[0], br[1], br[0] + 40, br[1] + 40);   // resize from the corner
        assertTrue(p0.getOverlay().bounds.width() > r.width() + 10);
        // Resizing keeps the 2:1 ratio of the 40x20 PNG.
        assertEquals(2f, p0.getOverlay().bounds.width() / p0.getOverlay().bounds.height(), 0.05f);

        // This action switches the overlay to the next stored signature, sign_2.png.
        press(add, R.id.action_export_signature);   // next stored signature
        assertEquals("sign_2.png", p0.getOverlay().fileName);
        android.graphics.RectF last = new android.graphics.RectF(p0.getOverlay().bounds);
        press(add, R.id.action_save);
        assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());
        Bitmap saved = BitmapFactory.decodeFile(p0.getPageImagePath());
        // Saving draws the overlay into page 0's image, and its last bounds come out green there.
        assertEquals(Color.GREEN, pick(saved, last));
        // Page 1 gets no signature pixels.
        assertEquals(0, count(BitmapFactory.decodeFile(Document.getInstance().getPage(1).getPageImagePath()), Color.GREEN));
    }

    static int pick(Bitmap b, android.graphics.RectF r) {
        int p = b.getPixel((int) r.centerX(), (int) r.centerY());
        // JPEG saving shifts the exact colour, so near-green counts as GREEN. Anything else
        // returns the raw pixel, so a failed assertion shows the actual colour.
        return Color.green(p) > 200 && Color.red(p) < 60 ? Color.GREEN : p;
    }

    @Test
    public void manageSignaturesAddShareSwipeAndDeleteAll() throws Exception {
        makeDocument(1, 300, 400);
        writePng("sign_1.png", Color.RED);
        writePng("sign_2.png", Color.GREEN);
        PageActivity page = Robolectric.buildActivity(PageActivity.class).setup().get();
        shadowOf(page).getOptionsMenu().performIdentifierAction(R.id.menu_edit_sign, 0);
        Intent started = shadowOf(page).getNextStartedActivity();
        assertEquals(EditSignActivity.class.getName(), started.getComponent().getClassName());
        ActivityController<EditSignActivity> editing = Robolectric.buildActivity(EditSignActivity.class, started).setup();
        EditSignActivity edit = editing.get();
        ShadowLooper.idleMainLooper();
        android.widget.ListView list = find(edit.getWindow().getDecorView(), android.widget.ListView.class);
        // One row per stored signature file.
        assertEquals(2, list.getAdapter().getCount());

        File pic = new File(edit.getCacheDir(), "picked.png");
        Bitmap b = Bitmap.createBitmap(30, 30, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.BLUE);
        try (FileOutputStream os = new FileOutputStream(pic)) { b.compress(Bitmap.CompressFormat.PNG, 100, os); }
        press(edit, R.id.action_add_image);
        org.robolectric.shadows.ShadowActivity.IntentForResult req = shadowOf(edit).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, req.intent.getAction());
        // The chooser result points at the picked PNG. It is imported as sign_3.png at its
        // original 30 px width.
        shadowOf(edit).receiveResult(req.intent, Activity.RESULT_OK, new Intent().setData(FileUtils.getUriForFile(edit, pic)));
        ShadowLooper.idleMainLooper();
        assertEquals(30, BitmapFactory.decodeFile(new File(edit.getFilesDir(), "sign_3.png").getPath()).getWidth());
        assertEquals(3, list.getAdapter().getCount());

        press(edit, R.id.action_share);
        Intent share = shadowOf(edit).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND_MULTIPLE, share.getAction());
        // Sharing sends all three signature files in one ACTION_SEND_MULTIPLE intent.
        assertEquals(3, share.getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());

        shadowOf(list).performItemClick(0);
        ShadowLooper.idleMainLooper();
        // A tap selects the row and shows its mark.
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.mark).getVisibility());
        // Pausing and resuming reloads the list and clears every selection.
        editing.pause().resume();   // back on the list: it is read anew, with nothing selected
        ShadowLooper.idleMainLooper();
        assertEquals(View.INVISIBLE, list.getChildAt(0).findViewById(R.id.mark).getVisibility());
        assertEquals(0, ((SignatureListAdapter) list.getAdapter()).getSelectedFiles().size());

        View row = list.getChildAt(1);
        // The middle of the second row; a drag across the full width swipes that row.
        float y = row.getTop() + row.getHeight() / 2f;
        drag(list, 10, y, list.getWidth() - 10, y);   // swipe the second row away
        android.app.AlertDialog ask = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        ask.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(2, SignatureFiles.countSignatures(edit));
        // Confirming deletes sign_2.png, leaving two signatures.
        assertFalse(new File(edit.getFilesDir(), "sign_2.png").exists());

        press(edit, R.id.action_delete_all);
        ask = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        ask.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(0, SignatureFiles.countSignatures(edit));
        // Deleting all also empties the adapter.
        assertEquals(0, list.getAdapter().getCount());
    }

    /** A curved stroke, kept in the saved state (parcelled) and restored, is drawn the same. */
    @Test
    public void restoredStrokeKeepsItsCurves() throws Exception {
        makeDocument(1, 300, 400);
        DrawActivity draw = Robolectric.buildActivity(DrawActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        DrawView dv = find(draw.getWindow().getDecorView(), DrawView.class);
        float w = dv.getWidth(), h = dv.getHeight();
        long t = SystemClock.uptimeMillis();
        dv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, w * 0.1f, h * 0.2f, 0));
        // Three moves at x = 0.35, 0.60 and 0.85 of the width, alternating between 80% and 20% of
        // the height, make a zigzag.
        for (int i = 1; i <= 3; i++)   // a zigzag: each move adds a curve
            dv.dispatchTouchEvent(MotionEvent.obtain(t, t + 40 * i, MotionEvent.ACTION_MOVE, w * (0.1f + 0.25f * i), h * (i % 2 == 1 ? 0.8f : 0.2f), 0));
        dv.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, w * 0.85f, h * 0.8f, 0));
        Bitmap before = Bitmap.createBitmap(300, 400, Bitmap.Config.ARGB_8888);
        // The item is drawn alone onto a bare bitmap, so the before and after images compare only
        // the stroke.
        dv.getAllItem().get(0).draw(new Canvas(before));

        android.os.Bundle state = new android.os.Bundle();
        dv.onSaveInstanceState(state);
        // The bundle goes through a real Parcel, so the items must survive marshalling and not
        // just sit in memory.
        android.os.Parcel p = android.os.Parcel.obtain();
        state.writeToParcel(p, 0);
        p.setDataPosition(0);
        android.os.Bundle back = android.os.Bundle.CREATOR.createFromParcel(p);
        // Without DrawView's class loader, the bundle could not rebuild the app's parcelable item
        // classes.
        back.setClassLoader(DrawView.class.getClassLoader());
        dv.restoreState(back);
        Bitmap after = Bitmap.createBitmap(300, 400, Bitmap.Config.ARGB_8888);
        dv.getAllItem().get(0).draw(new Canvas(after));
        assertTrue(count(before, Color.BLUE) > 100);
        // sameAs compares every pixel, so any curve lost in the restore fails the test.
        assertTrue(before.sameAs(after));
    }

    /** The pen and text panels show the stored size on their bars, and the pen picker starts from the pen colour. */
    @Test
    public void penAndTextPanelsFollowTheStoredChoices() throws Exception {
        makeDocument(1, 300, 400);
        android.content.Context ctx = RuntimeEnvironment.getApplication();
        // Stored before the activity is built, so the panels start from these values.
        app.draw.toolbar.PenPreferences.setSize(ctx, "brush", 10);
        app.draw.toolbar.PenPreferences.setColor(ctx, "brush", Color.GREEN);
        app.draw.toolbar.PenPreferences.setTextSize(ctx, 30);
        DrawActivity draw = Robolectric.buildActivity(DrawActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        Menu tools = ((androidx.appcompat.widget.Toolbar) draw.findViewById(R.id.split_toolbar)).getMenu();
        // The pen is already selected, so the button opens its panel instead of switching pens.
        tools.performIdentifierAction(R.id.menu_pen_style, 0);   // the selected pen: opens its panel
        View panel = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        android.widget.SeekBar bar = panel.findViewById(R.id.brush_size);
        // Reports a user change at the bar's current progress. The stored size must stay 10, so
        // progress maps back to the same size.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, bar.getProgress(), true);
        assertEquals(10, app.draw.toolbar.PenPreferences.getSize(ctx, "brush"));   // a touch that leaves the bar keeps the size
        panel.findViewById(R.id.btn8).performClick();
        View palette = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        // The palette's starting colour is read by reflection from its private "current" field.
        java.lang.reflect.Field current = palette.getClass().getDeclaredField("current");
        current.setAccessible(true);
        assertEquals(Color.GREEN, current.getInt(palette));

        tools.performIdentifierAction(R.id.menu_text, 0);   // selects the text tool
        // The first press selected the text tool; pressing it again while selected opens the
        // panel.
        tools.performIdentifierAction(R.id.menu_text, 0);   // opens its panel
        panel = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        bar = panel.findViewById(R.id.brush_size);
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, bar.getProgress(), true);
        assertEquals(30, app.draw.toolbar.PenPreferences.getTextSize(ctx));
    }

    /** Undo after a new change, then redo: the selection comes from the latest undo, not from one dropped by the change. */
    @Test
    public void undoStacksKeepSelectionsWithTheirSnapshots() {
        // Only the undo and redo stacks are exercised here, with no view.
        app.draw.toolbar.UndoManager um = new app.draw.toolbar.UndoManager(null);
        java.util.ArrayList<app.draw.toolbar.Shape> items = new java.util.ArrayList<>();
        app.draw.toolbar.PenItem a = new app.draw.toolbar.PenItem("brush", 4, Color.RED);
        app.draw.toolbar.PenItem b = new app.draw.toolbar.PenItem("brush", 4, Color.RED);
        // Takes a snapshot before each change; undo and redo restore to these snapshots.
        um.recordChange(items, null);
        items.add(a);                              // draw a, a selected
        // Every undo and redo call in this test returns -1.
        assertEquals(-1, um.undo(items, a));       // a removed
        assertTrue(items.isEmpty());
        // A new change after an undo empties the redo stack, so a's state can no longer come back.
        um.recordChange(items, null);              // a new change drops what waited for redo
        items.add(b);
        assertEquals(-1, um.undo(items, null));    // undo b, nothing selected
        assertEquals(-1, um.redo(items, null));    // b back, still nothing selected
        assertEquals(1, items.size());
        assertSame(b, items.get(0));
        // With the redo stack empty, redo leaves the list as it was.
        assertEquals(-1, um.redo(items, null));    // nothing more to redo
    }

    @Test
    public void penPreferencesDefaultsAndCodes() {
        android.content.Context ctx = RuntimeEnvironment.getApplication();
        app.draw.toolbar.PenPreferences.setMaxSize(480, 800);   // floor 640
        assertEquals(4, app.draw.toolbar.PenPreferences.getSize(ctx, "brush"));
        assertEquals(10, app.draw.toolbar.PenPreferences.getSize(ctx, "marker"));
        assertEquals(24, app.draw.toolbar.PenPreferences.getTextSize(ctx));
        assertEquals(Color.YELLOW, app.draw.toolbar.PenPreferences.getColor(ctx, "marker"));
        assertEquals(app.draw.toolbar.PenType.BRUSH, app.draw.toolbar.PenPreferences.getPen(ctx));
        // Every alignment value round-trips through the stored preference.
        for (android.graphics.Paint.Align al : android.graphics.Paint.Align.values()) {
            app.draw.toolbar.PenPreferences.setTextAlign(ctx, al);
            assertEquals(al, app.draw.toolbar.PenPreferences.getTextAlign(ctx));
        }
        // An id with no matching pen type maps to NO.
        assertEquals(app.draw.toolbar.PenType.NO, app.draw.toolbar.PenType.fromId(9));
    }

    @Test
    public void signatureNamesAndNextSignatureWrap() throws Exception {
        // A plain Activity is enough here, as a Context for the files dir.
        Activity a = Robolectric.setupActivity(Activity.class);
        writePng("sign_1.png", Color.RED);
        writePng("sign_2.jpg", Color.RED);
        writePng("sign_4.png", Color.RED);
        // Numbers 1, 2 and 4 are taken, whatever the extension, so the lowest free number is 3
        // rather than 5.
        assertEquals("sign_3.png", SignatureFiles.nextSignaturePngName(a));
        assertEquals("sign_3.jpg", SignatureFiles.nextSignatureName(a));
        Preferences.setCurSignature(a, "sign_4.png");
        java.util.List<String> order = java.util.Arrays.asList(a.fileList());
        SignatureFiles.selectNextSignature(a);
        String next = Preferences.getCurSignature(a);
        assertTrue(next.startsWith("sign_"));
        // The next signature is the file after sign_4.png in fileList order, wrapping around. At
        // index i in a list of s files, the expected index is (i+1) % s.
        assertEquals((order.indexOf("sign_4.png") + 1) % order.size(), order.indexOf(next));
    }
}
