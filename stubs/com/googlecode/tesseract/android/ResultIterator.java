// Stand-in for the Tesseract result iterator (see TessBaseAPI; no engine, so no instance is made).
package com.googlecode.tesseract.android;

public abstract class ResultIterator {
    public abstract void begin();

    public abstract boolean next(int level);

    public abstract String getUTF8Text(int level);

    public abstract int[] getBoundingBox(int level);

    public abstract float confidence(int level);
}
