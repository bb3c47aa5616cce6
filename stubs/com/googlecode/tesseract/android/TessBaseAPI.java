// Stand-in for the Tesseract Android binding (tess-two), whose engine is an Android native library.
// It hands on to the same engine on this host: Debian's libtesseract5 through tess4j's JNA calls
// (TessAPI). The page is passed as 8-bit grey bytes, so Leptonica is never loaded. As in tess-two,
// dataPath is the folder that holds tessdata/.
package com.googlecode.tesseract.android;

import android.graphics.Bitmap;

import com.sun.jna.Pointer;

import net.sourceforge.tess4j.ITessAPI;
import net.sourceforge.tess4j.TessAPI;

import java.nio.ByteBuffer;

public class TessBaseAPI {
    public interface ProgressNotifier {
        void onProgressValues(ProgressValues progressValues);
    }

    public static class ProgressValues {
        private final int percent;

        public ProgressValues(int percent) {
            this.percent = percent;
        }

        public int getPercent() {
            return percent;
        }
    }

    public static class PageIteratorLevel {
        public static final int RIL_BLOCK = 0;
        public static final int RIL_PARA = 1;
        public static final int RIL_TEXTLINE = 2;
        public static final int RIL_WORD = 3;
        public static final int RIL_SYMBOL = 4;
    }

    private final ProgressNotifier notifier;
    private ITessAPI.TessBaseAPI handle;

    public TessBaseAPI() {
        this(null);
    }

    public TessBaseAPI(ProgressNotifier notifier) {
        this.notifier = notifier;
    }

    public String getVersion() {
        return TessAPI.INSTANCE.TessVersion();
    }

    /** Loads dataPath/tessdata/language.traineddata; false when it is missing or unreadable. */
    public boolean init(String dataPath, String language) {
        end();
        handle = TessAPI.INSTANCE.TessBaseAPICreate();
        if (TessAPI.INSTANCE.TessBaseAPIInit3(handle, dataPath + "/tessdata/", language) != 0) {
            end();
            return false;
        }
        return true;
    }

    public void setImage(Bitmap bitmap) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        ByteBuffer grey = ByteBuffer.allocateDirect(w * h);
        for (int p : pixels) {
            grey.put((byte) ((((p >> 16) & 0xff) * 299 + ((p >> 8) & 0xff) * 587 + (p & 0xff) * 114) / 1000));
        }
        grey.flip();
        TessAPI.INSTANCE.TessBaseAPISetImage(handle, grey, w, h, 1, w);
    }

    private String text(Pointer p) {
        if (notifier != null) notifier.onProgressValues(new ProgressValues(100));
        if (p == null) return "";
        String s = p.getString(0, "UTF-8");
        TessAPI.INSTANCE.TessDeleteText(p);
        return s;
    }

    public String getUTF8Text() {
        return text(TessAPI.INSTANCE.TessBaseAPIGetUTF8Text(handle));
    }

    public String getHOCRText(int page) {
        return text(TessAPI.INSTANCE.TessBaseAPIGetHOCRText(handle, page));
    }

    public ResultIterator getResultIterator() {
        ITessAPI.TessResultIterator it = TessAPI.INSTANCE.TessBaseAPIGetIterator(handle);
        return it == null ? null : new ResultIterator(it);
    }

    /** Recognition runs inside the text calls, which return when it is done. */
    public void stop() {
    }

    public void recycle() {
        end();
    }

    public void end() {
        if (handle != null) {
            TessAPI.INSTANCE.TessBaseAPIEnd(handle);
            TessAPI.INSTANCE.TessBaseAPIDelete(handle);
            handle = null;
        }
    }
}
