package com.zenvetec.mdscan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;

import com.galdatec.ImageSDK.ImageSDK;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules the page jobs rest on (corner detection, filters, perspective crop). */
@RunWith(RobolectricTestRunner.class)
public class PageRulesTest {

    private static int grey(Bitmap b, int x, int y) {
        return Color.red(b.getPixel(x, y));
    }

    private static Bitmap flat(int w, int h, int v) {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.rgb(v, v, v));
        return b;
    }

    @Test
    public void cornerDetectionFindsThePageOrFallsBackToTheWholeShot() {
        Bitmap shot = PageScreensTest.pageShot();
        int[] vp = new int[8];
        new ImageSDK(300, 240).j(shot, vp, 0);
        // top-left, top-right, bottom-left, bottom-right
        int[] expect = {40, 30, 260, 40, 30, 190, 250, 200};
        for (int i = 0; i < 8; i++) assertEquals("v" + i, expect[i], vp[i], 4);

        // a page darker than the desk is found as well
        Bitmap inverse = PageScreensTest.pageShot();
        new ImageSDK(300, 240).k(inverse);
        new ImageSDK(300, 240).j(inverse, vp, 0);
        assertEquals(40, vp[0], 4);
        assertEquals(200, vp[7], 4);

        // nothing stands out: the whole shot
        new ImageSDK(100, 80).j(flat(100, 80, 128), vp, 0);
        assertEquals(java.util.Arrays.toString(new int[] {0, 0, 99, 0, 0, 79, 99, 79}), java.util.Arrays.toString(vp));
    }

    @Test
    public void filtersFollowTheirRules() {
        ImageSDK sdk = new ImageSDK(64, 64);
        Bitmap b = flat(64, 64, 100);
        sdk.k(b);
        assertEquals(155, grey(b, 5, 5));
        sdk.d(b, 10, 0);
        assertEquals(181, grey(b, 5, 5), 1);
        sdk.f(b, 182);
        assertEquals(0, grey(b, 5, 5));

        // grey keeps luminance
        Bitmap red = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.rgb(200, 0, 0));
        new ImageSDK(4, 4).o(red, 0);
        assertEquals(59, grey(red, 1, 1), 1);
        assertEquals(Color.red(red.getPixel(1, 1)), Color.blue(red.getPixel(1, 1)));

        // black-and-white document, receipt and threshold: dark print on shaded paper turns black
        // on white although the shade is darker than some print would be on clean paper
        for (int f = 0; f < 3; f++) {
            Bitmap doc = Bitmap.createBitmap(120, 120, Bitmap.Config.ARGB_8888);
            for (int y = 0; y < 120; y++)
                for (int x = 0; x < 120; x++) {
                    int paper = 240 - x;
                    int v = (x % 20 < 3 && y > 20 && y < 100) ? paper - 90 : paper;
                    doc.setPixel(x, y, Color.rgb(v, v, v));
                }
            ImageSDK s = new ImageSDK(120, 120);
            if (f == 0) s.c(doc);
            else if (f == 1) s.m(doc);
            else s.a(doc, 10, 0, 1);
            assertEquals("filter " + f, 0, grey(doc, 101, 50));
            assertEquals("filter " + f, 255, grey(doc, 110, 50));
            assertEquals("filter " + f, 0, grey(doc, 1, 50));
            assertEquals("filter " + f, 255, grey(doc, 10, 50));
        }

        // spy shot stretches a dull range to the full scale; white paper lifts the paper to white
        Bitmap dull = Bitmap.createBitmap(2, 50, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < 50; y++) dull.setPixel(0, y, Color.rgb(100 + y, 100 + y, 100 + y));
        for (int y = 0; y < 50; y++) dull.setPixel(1, y, Color.rgb(100 + y, 100 + y, 100 + y));
        new ImageSDK(2, 50).n(dull);
        assertEquals(0, grey(dull, 0, 0));
        assertEquals(255, grey(dull, 0, 49));
        Bitmap paper = flat(4, 4, 210);
        new ImageSDK(4, 4).p(paper, 50, 25, 0);
        assertEquals(255, grey(paper, 0, 0));

        // denoise averages the close neighbours but keeps a strong edge
        Bitmap edge = Bitmap.createBitmap(6, 3, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 6; x++)
            for (int y = 0; y < 3; y++) edge.setPixel(x, y, x < 3 ? Color.rgb(20 + 10 * (y % 2), 20, 20) : Color.WHITE);
        new ImageSDK(6, 3).h(edge, 20, 0);
        assertEquals(255, grey(edge, 3, 1));
        assertEquals(23, grey(edge, 2, 1), 1);
    }

    @Test
    public void perspectiveCropStraightensTheQuad() {
        Bitmap shot = PageScreensTest.pageShot();
        Point[] corners = {new Point(1338, 1255), new Point(8696, 1674), new Point(8361, 8368), new Point(1003, 7950)};
        Bitmap page = new PageTransform(0, shot, corners, -1).transform();
        assertEquals(221, page.getWidth(), 3);
        assertEquals(160, page.getHeight(), 3);
        for (int[] p : new int[][] {{2, 2}, {page.getWidth() - 3, 2}, {2, page.getHeight() - 3}, {page.getWidth() - 3, page.getHeight() - 3}})
            assertTrue(grey(page, p[0], p[1]) > 200);

        // a cap on the image size and a forced ratio (the paper's) shape the output
        Bitmap capped = new PageTransform(100, shot, corners, 0.5f).transform();
        assertEquals(100, capped.getHeight());
        assertEquals(50, capped.getWidth());

        // the full frame at full size is the shot itself
        Point[] full = {new Point(0, 0), new Point(10000, 0), new Point(10000, 10000), new Point(0, 10000)};
        assertSame(shot, new PageTransform(0, shot, full, -1).transform());
    }
}
