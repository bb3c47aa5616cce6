package com.galdatec.ImageSDK;

import android.graphics.Bitmap;

/**
 * Image filters and page corner detection for the scanner, in plain Java over the pixels of an
 * android.graphics.Bitmap. Every filter works in place on a mutable bitmap of the size given to
 * the constructor.
 */
public class ImageSDK {
    private final int width;
    private final int height;

    public ImageSDK(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /** Adaptive threshold: a pixel darker than its neighbourhood mean less offset turns black,
     *  the rest white. The neighbourhood side is percent % of the shorter image side. With mode 0
     *  the dark pixels keep their grey value instead of turning black. */
    public void a(Bitmap bmp, int percent, int offset, int mode) {
        int w = bmp.getWidth(), h = bmp.getHeight();
        int[] px = read(bmp);
        int[] g = grey(px);
        int r = Math.max(2, Math.min(w, h) * percent / 200);
        int[] mean = boxBlur(g, w, h, r);
        for (int i = 0; i < px.length; i++) {
            boolean dark = g[i] * 100 < mean[i] * (100 - 8) - offset * 100;
            int v = dark ? (mode == 0 ? g[i] : 0) : 255;
            px[i] = rgb(v, v, v);
        }
        write(bmp, px);
    }

    /** Auto enhance: smoothing of strength noise, even lighting, a contrast boost, then grey. */
    public void b(Bitmap bmp, int noise, int contrast, int mode) {
        h(bmp, noise, mode);
        e(bmp, mode);
        d(bmp, 0, contrast);
        o(bmp, mode);
    }

    /** Black and white document: adaptive threshold against the local mean. */
    public void c(Bitmap bmp) {
        a(bmp, 12, 0, 1);
    }

    /** Brightness (added, in percent of full scale) and contrast (in percent) on each channel. */
    public void d(Bitmap bmp, int brightness, int contrast) {
        int[] lut = new int[256];
        float k = 1.0f + contrast / 100.0f;
        float add = brightness * 2.55f;
        for (int v = 0; v < 256; v++) {
            lut[v] = clamp(Math.round((v - 128) * k + 128 + add));
        }
        applyLut(bmp, lut);
    }

    /** Flattens the lighting: each pixel is divided by the local paper brightness. */
    public void e(Bitmap bmp, int mode) {
        int w = bmp.getWidth(), h = bmp.getHeight();
        int[] px = read(bmp);
        int[] bg = background(grey(px), w, h);
        for (int i = 0; i < px.length; i++) {
            int b = Math.max(bg[i], 16);
            int p = px[i];
            px[i] = rgb(((p >> 16) & 0xff) * 255 / b, ((p >> 8) & 0xff) * 255 / b, (p & 0xff) * 255 / b);
        }
        write(bmp, px);
    }

    /** Global threshold: pixels at or above level turn white, the others black. */
    public void f(Bitmap bmp, int level) {
        int[] px = read(bmp);
        for (int i = 0; i < px.length; i++) {
            int v = lum(px[i]) >= level ? 255 : 0;
            px[i] = rgb(v, v, v);
        }
        write(bmp, px);
    }

    /** Whiteboard in colour: even lighting, a white board and stronger marker colours. */
    public void g(Bitmap bmp) {
        e(bmp, 0);
        int[] px = read(bmp);
        for (int i = 0; i < px.length; i++) {
            int p = px[i];
            int r = (p >> 16) & 0xff, gr = (p >> 8) & 0xff, b = p & 0xff;
            int l = lum(p);
            if (l >= 220) {
                px[i] = rgb(255, 255, 255);
            } else {
                // saturation x1.6 around the grey value
                px[i] = rgb(l + (r - l) * 8 / 5, l + (gr - l) * 8 / 5, l + (b - l) * 8 / 5);
            }
        }
        write(bmp, px);
    }

    /** Noise reduction: each channel takes the mean of its 3x3 neighbours that differ from it by
     *  less than strength, so edges stay sharp. */
    public void h(Bitmap bmp, int strength, int mode) {
        int w = bmp.getWidth(), h = bmp.getHeight();
        int[] px = read(bmp);
        int[] out = new int[px.length];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int c = px[y * w + x];
                int cr = (c >> 16) & 0xff, cg = (c >> 8) & 0xff, cb = c & 0xff;
                int sr = 0, sg = 0, sb = 0, nr = 0, ng = 0, nb = 0;
                for (int yy = Math.max(0, y - 1); yy <= Math.min(h - 1, y + 1); yy++) {
                    for (int xx = Math.max(0, x - 1); xx <= Math.min(w - 1, x + 1); xx++) {
                        int q = px[yy * w + xx];
                        int qr = (q >> 16) & 0xff, qg = (q >> 8) & 0xff, qb = q & 0xff;
                        if (Math.abs(qr - cr) < strength) { sr += qr; nr++; }
                        if (Math.abs(qg - cg) < strength) { sg += qg; ng++; }
                        if (Math.abs(qb - cb) < strength) { sb += qb; nb++; }
                    }
                }
                // the centre pixel always counts, so no count is 0 while strength > 0
                out[y * w + x] = nr == 0 || ng == 0 || nb == 0 ? c : rgb(sr / nr, sg / ng, sb / nb);
            }
        }
        write(bmp, out);
    }

    /**
     * Finds the page in a photo. vp receives four x,y pixel pairs in the order top-left,
     * top-right, bottom-left, bottom-right. When no page stands out, the whole image is returned.
     */
    public void j(Bitmap bmp, int[] vp, int mode) {
        int w = bmp.getWidth(), h = bmp.getHeight();
        int[] g = boxBlur(grey(read(bmp)), w, h, 1);
        int t = otsu(g);
        // The page is taken to be the side of the threshold that holds the image centre.
        boolean bright = g[(h / 2) * w + w / 2] >= t;
        // The background is what lies on the other side and is reached from the image border;
        // everything else, print on the page included, belongs to the page.
        boolean[] back = new boolean[g.length];
        for (int i = 0; i < g.length; i++) back[i] = (g[i] >= t) != bright;
        boolean[] outside = reachedFromBorder(back, w, h);
        boolean[] comp = new boolean[g.length];
        for (int i = 0; i < g.length; i++) comp[i] = !outside[i];
        int count = 0;
        int tl = -1, tr = -1, bl = -1, br = -1;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int i = y * w + x;
                if (!comp[i]) continue;
                count++;
                if (tl < 0 || x + y < tl % w + tl / w) tl = i;
                if (br < 0 || x + y > br % w + br / w) br = i;
                if (tr < 0 || x - y > tr % w - tr / w) tr = i;
                if (bl < 0 || y - x > bl / w - bl % w) bl = i;
            }
        }
        if (count < g.length / 10 || count > g.length * 97 / 100) {
            tl = 0;
            tr = w - 1;
            bl = (h - 1) * w;
            br = h * w - 1;
        }
        int[] pts = {tl, tr, bl, br};
        for (int k = 0; k < 4; k++) {
            vp[2 * k] = pts[k] % w;
            vp[2 * k + 1] = pts[k] / w;
        }
    }

    /** Inverts every channel. */
    public void k(Bitmap bmp) {
        int[] lut = new int[256];
        for (int v = 0; v < 256; v++) lut[v] = 255 - v;
        applyLut(bmp, lut);
    }

    /** Whiteboard in black and white: even lighting, then the marker strokes turn black. */
    public void l(Bitmap bmp) {
        e(bmp, 0);
        f(bmp, 200);
    }

    /** Receipt: faint print on uneven paper, even lighting and a sensitive adaptive threshold. */
    public void m(Bitmap bmp) {
        e(bmp, 0);
        a(bmp, 6, -2, 1);
    }

    /** Spy shot: stretches each channel so that 1% of pixels clip at either end. */
    public void n(Bitmap bmp) {
        int[] px = read(bmp);
        int[] hist = new int[256];
        for (int p : px) hist[lum(p)]++;
        int clip = px.length / 100, lo = 0, hi = 255, s = 0;
        while (lo < 255 && (s += hist[lo]) < clip) lo++;
        s = 0;
        while (hi > 0 && (s += hist[hi]) < clip) hi--;
        if (hi <= lo) return;
        int[] lut = new int[256];
        for (int v = 0; v < 256; v++) lut[v] = clamp((v - lo) * 255 / (hi - lo));
        applyLut(bmp, lut);
    }

    /** Grey scale. */
    public void o(Bitmap bmp, int mode) {
        int[] px = read(bmp);
        for (int i = 0; i < px.length; i++) {
            int v = lum(px[i]);
            px[i] = rgb(v, v, v);
        }
        write(bmp, px);
    }

    /** Whitens the paper: levels with the white point lowered by white and the black point
     *  raised by black, both in units of full scale / 255. */
    public void p(Bitmap bmp, int white, int black, int mode) {
        int hi = 255 - white;
        int[] lut = new int[256];
        for (int v = 0; v < 256; v++) lut[v] = clamp((v - black) * 255 / Math.max(1, hi - black));
        applyLut(bmp, lut);
    }

    // ---- helpers ----

    private static int[] read(Bitmap bmp) {
        int w = bmp.getWidth(), h = bmp.getHeight();
        int[] px = new int[w * h];
        bmp.getPixels(px, 0, w, 0, 0, w, h);
        return px;
    }

    private static void write(Bitmap bmp, int[] px) {
        int w = bmp.getWidth(), h = bmp.getHeight();
        bmp.setPixels(px, 0, w, 0, 0, w, h);
    }

    private static int clamp(int v) {
        return v < 0 ? 0 : (v > 255 ? 255 : v);
    }

    private static int rgb(int r, int g, int b) {
        return 0xff000000 | (clamp(r) << 16) | (clamp(g) << 8) | clamp(b);
    }

    private static int lum(int p) {
        return (((p >> 16) & 0xff) * 299 + ((p >> 8) & 0xff) * 587 + (p & 0xff) * 114) / 1000;
    }

    private static int[] grey(int[] px) {
        int[] g = new int[px.length];
        for (int i = 0; i < px.length; i++) g[i] = lum(px[i]);
        return g;
    }

    private static void applyLut(Bitmap bmp, int[] lut) {
        int[] px = read(bmp);
        for (int i = 0; i < px.length; i++) {
            int p = px[i];
            px[i] = rgb(lut[(p >> 16) & 0xff], lut[(p >> 8) & 0xff], lut[p & 0xff]);
        }
        write(bmp, px);
    }

    /** Mean over a (2r+1) square, clipped at the borders; two running-sum passes. */
    private static int[] boxBlur(int[] src, int w, int h, int r) {
        int[] tmp = new int[src.length];
        int[] out = new int[src.length];
        for (int y = 0; y < h; y++) {
            int sum = 0, row = y * w;
            for (int x = -r; x <= r; x++) if (x >= 0 && x < w) sum += src[row + x];
            for (int x = 0; x < w; x++) {
                int n = Math.min(w - 1, x + r) - Math.max(0, x - r) + 1;
                tmp[row + x] = sum / n;
                if (x - r >= 0) sum -= src[row + x - r];
                if (x + r + 1 < w) sum += src[row + x + r + 1];
            }
        }
        for (int x = 0; x < w; x++) {
            int sum = 0;
            for (int y = -r; y <= r; y++) if (y >= 0 && y < h) sum += tmp[y * w + x];
            for (int y = 0; y < h; y++) {
                int n = Math.min(h - 1, y + r) - Math.max(0, y - r) + 1;
                out[y * w + x] = sum / n;
                if (y - r >= 0) sum -= tmp[(y - r) * w + x];
                if (y + r + 1 < h) sum += tmp[(y + r + 1) * w + x];
            }
        }
        return out;
    }

    /** Paper brightness per pixel: the brightest value of each block on a coarse grid, smoothed
     *  and interpolated back to full size. */
    private static int[] background(int[] g, int w, int h) {
        int bs = Math.max(8, Math.max(w, h) / 32);
        int gw = (w + bs - 1) / bs, gh = (h + bs - 1) / bs;
        int[] grid = new int[gw * gh];
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++) {
                int k = (y / bs) * gw + x / bs;
                if (g[y * w + x] > grid[k]) grid[k] = g[y * w + x];
            }
        grid = boxBlur(grid, gw, gh, 1);
        int[] out = new int[w * h];
        for (int y = 0; y < h; y++) {
            float fy = Math.max(0, Math.min(gh - 1.001f, (y + 0.5f) / bs - 0.5f));
            int y0 = (int) fy;
            int y1 = Math.min(gh - 1, y0 + 1);
            float ty = fy - y0;
            for (int x = 0; x < w; x++) {
                float fx = Math.max(0, Math.min(gw - 1.001f, (x + 0.5f) / bs - 0.5f));
                int x0 = (int) fx;
                int x1 = Math.min(gw - 1, x0 + 1);
                float tx = fx - x0;
                float top = grid[y0 * gw + x0] * (1 - tx) + grid[y0 * gw + x1] * tx;
                float bot = grid[y1 * gw + x0] * (1 - tx) + grid[y1 * gw + x1] * tx;
                out[y * w + x] = (int) (top * (1 - ty) + bot * ty);
            }
        }
        return out;
    }

    /** Otsu's threshold of a grey image. */
    private static int otsu(int[] g) {
        int[] hist = new int[256];
        for (int v : g) hist[v]++;
        long total = g.length, sumAll = 0;
        for (int i = 0; i < 256; i++) sumAll += (long) i * hist[i];
        long wB = 0, sumB = 0;
        double best = -1;
        int t = 128;
        for (int i = 0; i < 256; i++) {
            wB += hist[i];
            if (wB == 0) continue;
            long wF = total - wB;
            if (wF == 0) break;
            sumB += (long) i * hist[i];
            double mB = (double) sumB / wB, mF = (double) (sumAll - sumB) / wF;
            double between = (double) wB * wF * (mB - mF) * (mB - mF);
            if (between > best) {
                best = between;
                t = i + 1;
            }
        }
        return t;
    }

    /** The set pixels that a 4-connected path of set pixels joins to the image border. */
    private static boolean[] reachedFromBorder(boolean[] on, int w, int h) {
        boolean[] seen = new boolean[on.length];
        int[] stack = new int[on.length];
        int sp = 0;
        for (int i = 0; i < on.length; i++) {
            int x = i % w, y = i / w;
            if ((x == 0 || y == 0 || x == w - 1 || y == h - 1) && on[i]) {
                seen[i] = true;
                stack[sp++] = i;
            }
        }
        while (sp > 0) {
            int i = stack[--sp];
            int x = i % w, y = i / w;
            if (x > 0 && on[i - 1] && !seen[i - 1]) { seen[i - 1] = true; stack[sp++] = i - 1; }
            if (x < w - 1 && on[i + 1] && !seen[i + 1]) { seen[i + 1] = true; stack[sp++] = i + 1; }
            if (y > 0 && on[i - w] && !seen[i - w]) { seen[i - w] = true; stack[sp++] = i - w; }
            if (y < h - 1 && on[i + w] && !seen[i + w]) { seen[i + w] = true; stack[sp++] = i + w; }
        }
        return seen;
    }
}
