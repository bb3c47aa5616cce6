// Stand-in for the Tesseract Android binding (tess-two). Its engine is an Android native library
// that does not run on this host, so init reports failure and the caller returns "no text".
// Handing on to a served Tesseract (tess4j) is still open.
package com.googlecode.tesseract.android;

import android.graphics.Bitmap;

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

    public TessBaseAPI() {
        this(null);
    }

    public TessBaseAPI(ProgressNotifier notifier) {
        this.notifier = notifier;
    }

    public String getVersion() {
        return "";
    }

    /** Always false: there is no engine to load the language data into. */
    public boolean init(String dataPath, String language) {
        return false;
    }

    public void setImage(Bitmap bitmap) {
        throw new IllegalStateException("Tesseract is not initialized");
    }

    public String getUTF8Text() {
        throw new IllegalStateException("Tesseract is not initialized");
    }

    public String getHOCRText(int page) {
        throw new IllegalStateException("Tesseract is not initialized");
    }

    public ResultIterator getResultIterator() {
        return null;
    }

    /** Cancels a running recognition; without an engine none is running. */
    public void stop() {
    }

    public void recycle() {
    }

    public void end() {
    }
}
