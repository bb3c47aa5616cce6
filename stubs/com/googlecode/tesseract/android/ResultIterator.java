// Stand-in for the tess-two result iterator: walks tess4j's result iterator (see TessBaseAPI).
package com.googlecode.tesseract.android;

import com.sun.jna.Pointer;

import net.sourceforge.tess4j.ITessAPI;
import net.sourceforge.tess4j.TessAPI;

import java.nio.IntBuffer;

public class ResultIterator {
    private final ITessAPI.TessResultIterator it;

    ResultIterator(ITessAPI.TessResultIterator it) {
        this.it = it;
    }

    public void begin() {
        TessAPI.INSTANCE.TessPageIteratorBegin(TessAPI.INSTANCE.TessResultIteratorGetPageIterator(it));
    }

    public boolean next(int level) {
        return TessAPI.INSTANCE.TessResultIteratorNext(it, level) != 0;
    }

    public String getUTF8Text(int level) {
        Pointer p = TessAPI.INSTANCE.TessResultIteratorGetUTF8Text(it, level);
        if (p == null) return "";
        String s = p.getString(0, "UTF-8");
        TessAPI.INSTANCE.TessDeleteText(p);
        return s;
    }

    /** {left, top, right, bottom} in image pixels. */
    public int[] getBoundingBox(int level) {
        IntBuffer l = IntBuffer.allocate(1), t = IntBuffer.allocate(1), r = IntBuffer.allocate(1), b = IntBuffer.allocate(1);
        TessAPI.INSTANCE.TessPageIteratorBoundingBox(TessAPI.INSTANCE.TessResultIteratorGetPageIterator(it), level, l, t, r, b);
        return new int[]{l.get(0), t.get(0), r.get(0), b.get(0)};
    }

    public float confidence(int level) {
        return TessAPI.INSTANCE.TessResultIteratorConfidence(it, level);
    }

    public void delete() {
        TessAPI.INSTANCE.TessResultIteratorDelete(it);
    }
}
