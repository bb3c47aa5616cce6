package com.zenvetec.mdscan;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;

/** Test helpers: fresh start, images, documents, waits and dialogs. */
final class TestSupport {

    /** Starts the home screen on a fresh install (AppConfig's "done" flag is process-wide). */
    static MainActivity startHome() throws Exception {
        Field f = AppConfig.class.getDeclaredField("initState");
        f.setAccessible(true);
        f.setInt(null, -1);
        Document.setInstance(null);
        PageList.clearPages();
        DocsFragment.selectedPosition = -1;
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();   // the licence refusal shows now, not over a later dialog
        // the first start's help page is no answer to a request (the latest start is read first)
        while (shadowOf(home).getNextStartedActivityForResult() != null) ;
        while (shadowOf(home).getNextStartedActivity() != null) ;
        return home;
    }

    static String jpeg(Activity a, String name, int color) throws Exception {
        Bitmap b = Bitmap.createBitmap(40, 60, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        File f = new File(a.getCacheDir(), name + ".jpg");
        try (FileOutputStream out = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return f.getPath();
    }

    /** A one-page document in folder (a technical folder name), made the way an import makes it. */
    static String newDoc(Activity a, String folder, String title) throws Exception {
        Document.createDocument(a, jpeg(a, title, Color.GRAY), false, folder, null);
        Document d = Document.getInstance();
        d.setTitle(a, title);
        d.save();
        return new File(d.getPath()).getName();
    }

    static File projects(Activity a) {
        return new File(AppConfig.getProjectsPath(a));
    }

    /** Idles the main looper until the condition holds (background work of ProgressWorkTask). */
    static void await(Callable<Boolean> cond) throws Exception {
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (cond.call())
                return;
            Thread.sleep(20);
        }
        throw new AssertionError("timed out");
    }

    static AlertDialog dialog() {
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    static void type(AlertDialog d, String text) {
        ((EditText) shadowOf(d).getView()).setText(text);
    }

    static void press(AlertDialog d, int which) {
        d.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lays the list out at 480 x 800 and drags row 0 by its grabber onto row 2. */
    static void dragFirstRowToThird(ListView lv) {
        lv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        lv.layout(0, 0, 480, 800);
        View grab = lv.getChildAt(0).findViewById(R.id.grabber);
        float x = grab.getLeft() + 1, y0 = lv.getChildAt(0).getTop() + 5, y2 = lv.getChildAt(2).getTop() + 5;
        long t0 = SystemClock.uptimeMillis();
        lv.dispatchTouchEvent(MotionEvent.obtain(t0, t0, MotionEvent.ACTION_DOWN, x, y0, 0));
        lv.dispatchTouchEvent(MotionEvent.obtain(t0, t0 + 50, MotionEvent.ACTION_MOVE, x, y2, 0));
        lv.dispatchTouchEvent(MotionEvent.obtain(t0, t0 + 90, MotionEvent.ACTION_UP, x, y2, 0));
    }

    static Intent nextStarted(Activity a) {
        return shadowOf(a).getNextStartedActivity();
    }

    private TestSupport() {
    }
}
