// Stand-in for ML Kit's on-device text recognizer, whose engine is native Android code that needs
// Google Play services. It recognizes on this host's Tesseract (see the TessBaseAPI stand-in) with
// the language data in -Dmdscan.tessdata (default: Debian's tesseract-ocr data, English), and
// groups the words into lines and the lines into blocks by Tesseract's own layout boxes.
package com.google.mlkit.vision.text;

import android.graphics.Rect;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;
import com.googlecode.tesseract.android.ResultIterator;
import com.googlecode.tesseract.android.TessBaseAPI;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class TextRecognizer implements java.io.Closeable {
    private static final Executor executor = Executors.newCachedThreadPool();

    public Task<Text> process(final InputImage image) {
        return Tasks.call(executor, new Callable<Text>() {
            @Override
            public Text call() {
                return recognize(image);
            }
        });
    }

    private static Text recognize(InputImage image) {
        String data = System.getProperty("mdscan.tessdata", "/usr/share/tesseract-ocr/5/tessdata");
        String lang = System.getProperty("mdscan.tesslang", "eng");
        TessBaseAPI api = new TessBaseAPI();
        if (!api.init(new File(data).getParent(), lang)) {
            throw new IllegalStateException("No recognition model in " + data);
        }
        try {
            // The image's rotation degrees are not applied here, while ML Kit turns the image by
            // them before reading, so a rotated photo is read as it lies.
            api.setImage(image.getBitmapInternal());
            api.getUTF8Text();
            List<Rect> blockBoxes = boxes(api, TessBaseAPI.PageIteratorLevel.RIL_BLOCK);
            List<Rect> lineBoxes = boxes(api, TessBaseAPI.PageIteratorLevel.RIL_TEXTLINE);
            List<List<Text.Element>> lineWords = new ArrayList<>();
            for (int i = 0; i < lineBoxes.size(); i++) lineWords.add(new ArrayList<Text.Element>());
            ResultIterator it = api.getResultIterator();
            if (it != null) {
                int level = TessBaseAPI.PageIteratorLevel.RIL_WORD;
                it.begin();
                do {
                    String word = it.getUTF8Text(level);
                    int[] b = it.getBoundingBox(level);
                    Rect box = new Rect(b[0], b[1], b[2], b[3]);
                    int line = indexOf(lineBoxes, box);
                    if (word.length() > 0 && line >= 0) lineWords.get(line).add(new Text.Element(word, box));
                } while (it.next(level));
                it.delete();
            }
            String code = new Locale(lang.split("[+_]")[0]).getLanguage();
            List<List<Text.Line>> blockLines = new ArrayList<>();
            for (int i = 0; i < blockBoxes.size(); i++) blockLines.add(new ArrayList<Text.Line>());
            for (int i = 0; i < lineBoxes.size(); i++) {
                int block = indexOf(blockBoxes, lineBoxes.get(i));
                if (!lineWords.get(i).isEmpty() && block >= 0) {
                    blockLines.get(block).add(new Text.Line(lineWords.get(i), lineBoxes.get(i)));
                }
            }
            List<Text.TextBlock> blocks = new ArrayList<>();
            for (List<Text.Line> lines : blockLines) {
                // Every block gets the same code, taken from the configured Tesseract language or
                // und when that code is not two letters long, while ML Kit detects each block's
                // language on its own.
                if (!lines.isEmpty()) blocks.add(new Text.TextBlock(lines, code.length() == 2 ? code : "und"));
            }
            return new Text(blocks);
        } finally {
            api.end();
        }
    }

    private static List<Rect> boxes(TessBaseAPI api, int level) {
        List<Rect> res = new ArrayList<>();
        ResultIterator it = api.getResultIterator();
        if (it == null) return res;
        it.begin();
        do {
            int[] b = it.getBoundingBox(level);
            res.add(new Rect(b[0], b[1], b[2], b[3]));
        } while (it.next(level));
        it.delete();
        return res;
    }

    /** The box among boxes that holds the centre of the given one, or -1. */
    private static int indexOf(List<Rect> boxes, Rect r) {
        for (int i = 0; i < boxes.size(); i++) {
            if (boxes.get(i).contains(r.centerX(), r.centerY())) return i;
        }
        return -1;
    }

    /**
     * Does nothing in this stub, while ML Kit's close releases the recognizer's resources.
     */
    @Override
    public void close() {
    }
}
