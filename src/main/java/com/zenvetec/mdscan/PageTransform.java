package com.zenvetec.mdscan;

import android.graphics.Bitmap;
import android.graphics.Point;

/**
 * Perspective crop of a shot to the page quadrilateral, and the average aspect ratio of a set of
 * pages. Corners are in 0..10000 per axis, in the order top-left, top-right, bottom-right,
 * bottom-left.
 */
class PageTransform {
    private int imageSize;
    private Bitmap shot;
    private Point[] corners;
    private float aspectRatio = -1;
    private float ratioSum;
    private int ratioCount;

    PageTransform() {
    }

    /**
     * imageSize caps the longer output side (0 = no cap). An aspectRatio above 0 forces the
     * output width / height ratio, keeping the page area.
     */
    PageTransform(int imageSize, Bitmap shot, Point[] corners, float aspectRatio) {
        this.imageSize = imageSize;
        this.shot = shot;
        this.corners = corners;
        this.aspectRatio = aspectRatio;
    }

    void reset() {
        ratioSum = 0;
        ratioCount = 0;
    }

    /** Adds the width / height ratio of the page's selected area in its shot. */
    void addPage(ScanPage page) {
        Point size = page.getShotSize();
        if (size == null || size.x <= 0 || size.y <= 0 || page.getCorners() == null) return;
        float[] q = toPixels(page.getCorners(), size.x, size.y);
        float h = quadHeight(q);
        if (h <= 0) return;
        ratioSum += quadWidth(q) / h;
        ratioCount++;
    }

    /** The average ratio of the added pages, or -1 when none was added. */
    float getAspectRatio() {
        return ratioCount == 0 ? -1 : ratioSum / ratioCount;
    }

    /** Returns the cropped and straightened page; the shot itself when nothing is to be done. */
    Bitmap transform() {
        int sw = shot.getWidth(), sh = shot.getHeight();
        float[] q = toPixels(corners, sw, sh);
        // pixel centres 0..sw-1 span sw pixels
        float w = quadWidth(q) + 1, h = quadHeight(q) + 1;
        if (w < 2 || h < 2) return shot;
        if (aspectRatio > 0) {
            float area = w * h;
            w = (float) Math.sqrt(area * aspectRatio);
            h = w / aspectRatio;
        }
        float max = Math.max(w, h);
        if (imageSize > 0 && max > imageSize) {
            w = w * imageSize / max;
            h = h * imageSize / max;
        }
        int ow = Math.max(1, Math.round(w)), oh = Math.max(1, Math.round(h));
        boolean full = q[0] == 0 && q[1] == 0 && q[2] == sw - 1 && q[3] == 0 && q[4] == sw - 1 && q[5] == sh - 1 && q[6] == 0 && q[7] == sh - 1;
        if (full && ow == sw && oh == sh) return shot;

        // Unit square to quadrilateral (Heckbert): x = (a u + b v + c) / (g u + hh v + 1).
        float x0 = q[0], y0 = q[1], x1 = q[2], y1 = q[3], x2 = q[4], y2 = q[5], x3 = q[6], y3 = q[7];
        float dx1 = x1 - x2, dx2 = x3 - x2, dx3 = x0 - x1 + x2 - x3;
        float dy1 = y1 - y2, dy2 = y3 - y2, dy3 = y0 - y1 + y2 - y3;
        float g = 0, hh = 0;
        float det = dx1 * dy2 - dx2 * dy1;
        if ((dx3 != 0 || dy3 != 0) && det != 0) {
            g = (dx3 * dy2 - dx2 * dy3) / det;
            hh = (dx1 * dy3 - dx3 * dy1) / det;
        }
        float a = x1 - x0 + g * x1, b = x3 - x0 + hh * x3, c = x0;
        float d = y1 - y0 + g * y1, e = y3 - y0 + hh * y3, f = y0;

        int[] src = new int[sw * sh];
        shot.getPixels(src, 0, sw, 0, 0, sw, sh);
        int[] out = new int[ow * oh];
        for (int y = 0; y < oh; y++) {
            float v = oh == 1 ? 0 : y / (float) (oh - 1);
            for (int x = 0; x < ow; x++) {
                float u = ow == 1 ? 0 : x / (float) (ow - 1);
                float z = g * u + hh * v + 1;
                out[y * ow + x] = sample(src, sw, sh, (a * u + b * v + c) / z, (d * u + e * v + f) / z);
            }
        }
        Bitmap result = Bitmap.createBitmap(ow, oh, Bitmap.Config.ARGB_8888);
        result.setPixels(out, 0, ow, 0, 0, ow, oh);
        return result;
    }

    private static float[] toPixels(Point[] c, int w, int h) {
        float[] q = new float[8];
        for (int i = 0; i < 4; i++) {
            q[2 * i] = Math.max(0, Math.min(w - 1, c[i].x * (w - 1) / 10000f));
            q[2 * i + 1] = Math.max(0, Math.min(h - 1, c[i].y * (h - 1) / 10000f));
        }
        return q;
    }

    private static float dist(float[] q, int i, int j) {
        return (float) Math.hypot(q[2 * i] - q[2 * j], q[2 * i + 1] - q[2 * j + 1]);
    }

    private static float quadWidth(float[] q) {
        return (dist(q, 0, 1) + dist(q, 3, 2)) / 2;
    }

    private static float quadHeight(float[] q) {
        return (dist(q, 0, 3) + dist(q, 1, 2)) / 2;
    }

    /** Bilinear sample, clamped to the image. */
    private static int sample(int[] src, int w, int h, float fx, float fy) {
        fx = Math.max(0, Math.min(w - 1, fx));
        fy = Math.max(0, Math.min(h - 1, fy));
        int x0 = (int) fx, y0 = (int) fy;
        int x1 = Math.min(w - 1, x0 + 1), y1 = Math.min(h - 1, y0 + 1);
        float tx = fx - x0, ty = fy - y0;
        int p00 = src[y0 * w + x0], p10 = src[y0 * w + x1], p01 = src[y1 * w + x0], p11 = src[y1 * w + x1];
        int res = 0xff000000;
        for (int s = 0; s <= 16; s += 8) {
            float top = ((p00 >> s) & 0xff) * (1 - tx) + ((p10 >> s) & 0xff) * tx;
            float bot = ((p01 >> s) & 0xff) * (1 - tx) + ((p11 >> s) & 0xff) * tx;
            res |= ((int) (top * (1 - ty) + bot * ty + 0.5f) & 0xff) << s;
        }
        return res;
    }
}
