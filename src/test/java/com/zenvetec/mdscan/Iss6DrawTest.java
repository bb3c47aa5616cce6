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
public class Iss6DrawTest {

    @After
    public void reset() {
        AdsManager.useAds = 0;
    }

    /** A document of n white pages, w x h; the current page is 0. */
    static void makeDocument(int n, int w, int h) throws Exception {
        File img = new File(RuntimeEnvironment.getApplication().getCacheDir(), "white.jpg");
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.WHITE);
        try (FileOutputStream os = new FileOutputStream(img)) {
            b.compress(Bitmap.CompressFormat.JPEG, 95, os);
        }
        Document.createDocument(RuntimeEnvironment.getApplication(), img.getPath(), false, "", null);
        for (int i = 1; i < n; i++)
            Document.getInstance().savePage(RuntimeEnvironment.getApplication(), img.getPath(), false);
        Document.setCurrentPage(0);
    }

    static void drag(View v, float x0, float y0, float x1, float y1) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
        for (int i = 1; i <= 10; i++)
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE,
                    x0 + (x1 - x0) * i / 10, y0 + (y1 - y0) * i / 10, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 220, MotionEvent.ACTION_UP, x1, y1, 0));
        ShadowLooper.idleMainLooper();
    }

    static <T extends View> T find(View root, Class<T> type) {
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
        menu.performIdentifierAction(R.id.menu_draw, 0);
        Intent started = shadowOf(page).getNextStartedActivity();
        assertEquals(DrawActivity.class.getName(), started.getComponent().getClassName());

        ActivityController<DrawActivity> c = Robolectric.buildActivity(DrawActivity.class, started).setup();
        DrawActivity draw = c.get();
        DrawView dv = find(draw.getWindow().getDecorView(), DrawView.class);
        assertNotNull(dv);
        assertTrue(dv.getWidth() > 0);
        drag(dv, dv.getWidth() * 0.2f, dv.getHeight() * 0.5f, dv.getWidth() * 0.8f, dv.getHeight() * 0.5f);
        assertEquals(1, dv.getAllItem().size());

        Menu dm = shadowOf(draw).getOptionsMenu();
        assertNotNull(dm.findItem(R.id.action_apply));
        dm.performIdentifierAction(R.id.action_apply, 0);
        assertTrue(draw.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(draw).getResultCode());
        Bitmap saved = BitmapFactory.decodeFile(pagePath);
        assertEquals(300, saved.getWidth());
        assertTrue(darkPixels(saved) > 100);
    }
}
