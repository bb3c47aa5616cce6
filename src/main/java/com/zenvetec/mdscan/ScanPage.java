/*
 * Keeps one scanned page as a folder named PageN inside a document folder. The folder holds the
 * raw shot (shot.jpg), the edited image (page.jpg), a cached icon.jpg, the binary page.dat, and
 * the OCR outputs page.txt, page.html and page.ocr; page.dat stores the corners, angle, size, text
 * and label. Constructors either create a fresh folder and copy images into it or load page.dat
 * from an existing one, and savePageData writes the same fields back. Image edits go through
 * saveBitmap, which writes page.jpg, drops the icon and rewrites page.dat, while backup, undo and
 * redo swap page.jpg with bu.jpg and redo.jpg using static flags shared by all pages.
 * recognizeText picks an OCR engine; the ML Kit and Tesseract paths write page.ocr word boxes that
 * drawOcrText and drawOcrTextTo read back to place words over the page on a PDF page.
 */
package com.zenvetec.mdscan;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.pdf.PdfDocument;
import android.media.ExifInterface;
import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.text.Text;
import com.google.mlkit.vision.text.TextRecognition;
import com.google.mlkit.vision.text.TextRecognizer;
import com.google.mlkit.vision.text.latin.TextRecognizerOptions;
import com.googlecode.tesseract.android.ResultIterator;
import com.googlecode.tesseract.android.TessBaseAPI;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Serializable;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Serializable, but corners, progress, both overlays and the OCR engine are transient, so the page
 * state that outlives the process is what page.dat and the image files hold. As a TessBaseAPI
 * progress notifier it receives onProgressValues while a Tesseract run started by recognizeText is
 * working.
 */
public class ScanPage implements TessBaseAPI.ProgressNotifier, Serializable {
    protected String pageName;
    protected String folder;

    /**
     * The defaults used throughout are (0,0), (10000,0), (10000,10000), (0,10000), clockwise from
     * the top-left. Because the field is transient, Java deserialization leaves it null without
     * running this initializer; isDefaultCorners and resetCorners rebuild the array in that case.
     */
    private transient Point[] corners = new Point[4];
    /**
     * Written to page.dat as an int, so any fraction is dropped on save: 12.7 comes back as 12.
     */
    private float angle = 0;

    /**
     * Becomes 1 through setSize or setFlag(true), and hasSize tests for exactly 1; page.dat files
     * that end after the angle load with 0 here.
     */
    private int status = 0;
    private int width = 0;
    private int height = 0;
    /**
     * Persisted in page.dat only for loader version 5 or later and copied by the copy constructor;
     * it is separate from page.txt, which readText returns.
     */
    private String text = "";
    /**
     * Name returned by the gallery save in refreshLabel, passed back to it on the next save and
     * stored in page.dat.
     */
    private String label = "";
    /**
     * Percent reported by Tesseract callbacks, reset to 0 at the start of each Tesseract run; the
     * other engines never change it.
     */
    private transient int progress = 0;

    /**
     * Pending overlay for the page; commitOverlay draws it into page.jpg and then sets it to null.
     */
    transient PageThumbnail overlay = null;
    /**
     * Pending photo insert; commitPhotoOverlay draws its decoded image into its cropRect and then
     * sets it to null.
     */
    transient PageCropBounds photoOverlay = null;
    /**
     * When true, saveBitmap and saveBitmapQuick store a grey conversion instead of the given
     * bitmap. loadBitmap with check_mod sets it from Utils.isGrey, and undo and redo restore it
     * from the static flags below.
     */
    private boolean modified = false;
    /**
     * Non-null only while the Tesseract path of recognizeText runs, so stopOcr can reach it;
     * recognizeText and release recycle it and set it back to null.
     */
    transient TessBaseAPI tessEngine;
    /**
     * Static, so there is one undo flag and one redo flag for every ScanPage: they hold the
     * modified value that belongs with bu.jpg and redo.jpg.
     */
    static boolean undoBackupModified;
    static boolean redoBackupModified;

    /**
     * Builds projects/folder/doc/page/page.jpg, the same file getPageImagePath names when folder
     * is projects/folder/doc.
     */
    public static String buildPagePath(Activity activity, String folderName, String docName, String pageName) {
        String path = AppConfig.getProjectsPath(activity);
        return path + "/" + folderName + "/" + docName + "/" + pageName + "/page.jpg";
    }

    /**
     * Resolves the page folder the same way and passes it with a trailing slash, so the result may
     * be an existing icon or one freshly built from page.jpg.
     */
    public static Bitmap loadPageBitmap(Activity activity, String folderName, String docName, String pageName){
        String path = AppConfig.getProjectsPath(activity);
        return ScanPage.loadThumbnail(activity, path + "/" + folderName + "/" + docName + "/" + pageName + "/");
    }

    /**
     * Tries three sources in turn: the file named by PageLayout.getIconFileName, then icon.jpg,
     * then a scaled copy of page.jpg that is also written to icon.jpg so the next call stops at
     * the second step. The folder argument must end with a separator because names are appended
     * directly. Returns null when page.jpg cannot be decoded or the new icon cannot be written.
     */
    private static Bitmap loadThumbnail(Context context, String folder) {
        Bitmap bm = null;
        String fn  = PageLayout.getIconFileName();
        File f = new File(folder + fn);

        if ( f.exists() ){
            bm = BitmapFactory.decodeFile(folder + fn);
        }
        else{
            fn = "icon.jpg";
            f = new File(folder + fn);
            if ( f.exists() ) {
                bm = BitmapFactory.decodeFile(folder + fn);
            }
            else{
                String pfn = folder + "page.jpg";
                // The icon box is 128 density units, rounded to whole pixels: density 2.0 gives
                // (int)(256.5) = 256 pixels per side.
                int iw = (int) (128.0f * AppConfig.getDisplayDensity() + 0.5f);
                int ih = (int) (128.0f * AppConfig.getDisplayDensity() + 0.5f);

                Bitmap sbm;
                try{
                    sbm = BitmapFactory.decodeFile(pfn);
                }
                catch (Throwable e){
                    return null;
                }
                if (sbm == null) {
                    return null;
                }
                int w = sbm.getWidth();
                int h = sbm.getHeight();

                // Fits the page inside the box while keeping its aspect ratio: 1024x2048 at
                // density 1 gives s = min(0.125, 0.0625) = 0.0625, so the icon is 64x128.
                float s = Math.min(iw / (float) w, ih / (float) h);
                iw= (int)(w * s);
                ih= (int)(h * s);
                bm = Bitmap.createBitmap(iw, ih, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bm);
                Paint paint = new Paint();
                paint.setFilterBitmap(true);
                paint.setAntiAlias(true);
                Rect sr = new Rect(0,0,w,h);
                Rect dr = new Rect(0,0,iw,ih);
                canvas.drawBitmap(sbm, sr , dr, paint);
                if (! sbm.equals(bm)) {
                    sbm.recycle();
                }

                // At this point f points at icon.jpg, so the scaled image becomes the cache. If
                // the write fails, the method returns null even though bm has been drawn.
                try{
                    FileOutputStream ios = new FileOutputStream(f);
                    bm.compress(Bitmap.CompressFormat.JPEG, 95, ios);
                    ios.close();
                }
                catch (Exception e){
                    return null;
                }
            }
        }
        return bm;
    }

    public static String getShotFileName() {
        return "shot.jpg";
    }

    /**
     * Hands the whole run to TextRecognizer2, which returns the same {word count, confidence} pair
     * as the other engines.
     */
    private int[] recognizeWithHelper(Activity activity) {
        return new TextRecognizer2().recognizeText(this, activity);
    }

    /**
     * Runs ML Kit Latin text recognition on page.jpg and produces three results: page.ocr with
     * word boxes, page.txt with laid-out text, and the most common language passed to
     * Document.saveOcrText. Returns {0, 0} when the image is missing or the task fails, times out
     * or is interrupted; every one of those paths closes the recognizer first.
     */
    private int[] recognizeWithMlKit(Activity activity) {
        TextRecognizer recognizer = TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS);

        Bitmap bitmap = getBitmap(activity, false, false);

        if (bitmap == null) {
            closeRecognizer(recognizer);
            return new int[]{0, 0};
        }

        // Passes rotation 0 because loadBitmap has already applied the EXIF orientation to the
        // bitmap.
        InputImage image = InputImage.fromBitmap(bitmap, 0);
        Task<Text> result = recognizer.process(image);

        Text mlText;

        try {
            // Blocks the caller for up to 330000 ms (330 s). Tasks.await throws
            // IllegalStateException on the main thread, and that exception is not caught here, so
            // callers must run this off the main thread.
            mlText = Tasks.await(result, 330000, TimeUnit.MILLISECONDS);
        } catch (ExecutionException e) {
            e.printStackTrace();
            closeRecognizer(recognizer);
            return new int[]{0, 0};
        } catch (InterruptedException e) {
            e.printStackTrace();
            closeRecognizer(recognizer);
            return new int[]{0, 0};
        } catch (TimeoutException e) {
            e.printStackTrace();
            closeRecognizer(recognizer);
            return new int[]{0, 0};
        }


        List<Text.TextBlock> blocks = mlText.getTextBlocks();
        int blockCount = blocks.size();
        int lineCount = 0;
        float confidence = 0;

        HashMap<String, Integer> langMap = new HashMap<>();

        for (int index1 = 0; index1 < blockCount; index1 += 1) {
            Text.TextBlock block = blocks.get(index1);

            int lineCount1 = block.getLines().size();

            lineCount += lineCount1;

            // Each block adds a fixed 90 because no per-block score is read, so the stored average
            // is 90 for any page with blocks. With no blocks, 0f/0 gives NaN, which the final int
            // cast turns into 0.
            confidence += 90;

            // Counts blocks per two-letter language prefix and skips the code und. For example,
            // blocks tagged en, en-US and de give en=2 and de=1.
            String lang = block.getRecognizedLanguage();
            if (lang.compareToIgnoreCase("und") != 0) {
                lang = lang.substring(0, 2);
                Integer cc = langMap.get(lang);
                if (cc == null) {
                    langMap.put(lang, 1);
                } else {
                    langMap.put(lang, cc + 1);
                }
            }
        }
        int maxIndex = 0;
        String maxLang = null;

        // Keeps the prefix with the highest block count. On equal counts the winner depends on
        // HashMap iteration order, and when every block was und no language is saved.
        for (String key : langMap.keySet()) {
            if (langMap.get(key) > maxIndex) {
                maxIndex = langMap.get(key);
                maxLang = key;
            }
        }


        if (maxLang != null) {
            Document.getInstance().saveOcrText(activity, maxLang);
        }

        // orders lines top to bottom, then left to right
        class SortableLine implements Comparable {

            Text.Line line;

            SortableLine(Text.Line l) {
                line = l;
            }

            /**
             * Compares the vertical midpoints of each line's left edge, using corners 0 and 3 and
             * halving with integer division; the left x decides only when the midpoints are
             * exactly equal. Lines spanning y 100 to 120 and 101 to 121 have midpoints 110 and
             * 111, so the first sorts earlier whatever their x. When this line has no corner
             * points, both lines use their bounding boxes instead.
             */
            public int compareByPosition(SortableLine sl2) {

                Point[] corners1 = line.getCornerPoints();
                Point[] corners2 = sl2.line.getCornerPoints();

                if (corners1 == null) {
                    corners1 = new Point[4];

                    Rect r = line.getBoundingBox();

                    corners1[0] = new Point(r.left, r.top);
                    corners1[1] = new Point(r.right, r.top);
                    corners1[2] = new Point(r.right, r.bottom);
                    corners1[3] = new Point(r.left, r.bottom);

                    corners2 = new Point[4];

                    r = sl2.line.getBoundingBox();

                    corners2[0] = new Point(r.left, r.top);
                    corners2[1] = new Point(r.right, r.top);
                    corners2[2] = new Point(r.right, r.bottom);
                    corners2[3] = new Point(r.left, r.bottom);
                }

                if ((corners1[0].y + corners1[3].y) / 2 < (corners2[0].y + corners2[3].y) / 2) {
                    return -1;
                } else if ((corners2[0].y + corners2[3].y) / 2 < (corners1[0].y + corners1[3].y) / 2) {
                    return 1;
                } else if (corners1[0].x < corners2[0].x) {
                    return -1;
                } else if (corners1[0].x > corners2[0].x) {
                    return 1;
                } else {
                    return 0;
                }
            }

            @Override
            public int compareTo(Object o2) {
                return compareByPosition((SortableLine) o2);
            }
        }

        // Sized from the first pass so that the second pass fills it exactly, with one slot for
        // each ML Kit line across all blocks.
        SortableLine[] sortable_lines = new SortableLine[lineCount];
        int count = 0;

        for (int index1 = 0; index1 < blockCount; index1 += 1) {
            Text.TextBlock block = blocks.get(index1);

            List<Text.Line> lines = block.getLines();

            for (Text.Line line : lines) {
                sortable_lines[count] = new SortableLine(line);

                count += 1;
            }
        }

        // Any Throwable is swallowed, so a failed sort leaves the lines in whatever order the sort
        // had reached.
        try {
            Arrays.sort(sortable_lines);
        } catch (Throwable ignored) {
        }

        String str = "";

        FileOutputStream fos = null;
        FileChannel channel = null;

        // Opening the stream empties any earlier page.ocr. Position 8 reserves room for the header
        // (word count int, confidence float), which is written after all the words are known.
        File f = new File(getOcrPath());

        try {
            fos = new FileOutputStream(f);
            channel = fos.getChannel();
            channel.position(8);
        } catch (Exception ignored) {
        }

        int wordCount = 0;

        // Walks the lines in sorted order. For each line it appends every word plus a space to str
        // and writes a record for each non-empty word, then decides how many newlines and spaces
        // separate this line from the next one.
        for (int lineIndex1 = 0; lineIndex1 < lineCount; lineIndex1 += 1) {
            SortableLine sortable = sortable_lines[lineIndex1];

            Text.Line line = sortable.line;

            List<Text.Element> elements = line.getElements();

            int elementCount = elements.size();
            int sumWidth = 0;
            int sumHeight = 0;

            for (Text.Element element : elements) {
                Rect rct = element.getBoundingBox();

                String txt = element.getText();
                wordCount += 1;

                str += txt + " ";

                if (txt.length() > 0) {
                    // Adds the element's average character width in whole pixels: a 50-pixel word
                    // of 5 characters adds 10.
                    sumWidth += rct.width() / txt.length();
                }

                sumHeight += rct.height();

                int len1 = txt.length();

                if ((channel != null) && (len1 > 0)) {
                    // Record layout, big-endian by ByteBuffer default: left, top, right and bottom
                    // as ints, the length as an int, then UTF-16 chars. That is 20 bytes plus 2
                    // per character, the format drawOcrText and drawOcrTextTo read.
                    ByteBuffer buf = ByteBuffer.allocateDirect(len1 * 2 + 20);
                    int[] x1y1x2y2 = new int[4];

                    x1y1x2y2[0] = rct.left;
                    x1y1x2y2[1] = rct.top;
                    x1y1x2y2[2] = rct.right;
                    x1y1x2y2[3] = rct.bottom;

                    for (int a = 0; a < 4; a += 1) {
                        buf.putInt(x1y1x2y2[a]);
                    }

                    buf.putInt(len1);
                    char[] chars = new char[len1];
                    txt.getChars(0, len1, chars, 0);
                    for (int a = 0; a < len1; a += 1) {
                        buf.putChar(chars[a]);
                    }

                    buf.position(0);
                    try {
                        channel.write(buf);
                    } catch (IOException ignored) {
                    }
                }
            }

            // Per-line averages, rounded up: character widths 10 and 12 over 2 elements give
            // (22+1)/2 = 11.
            int avlineWidth = (sumWidth + elementCount - 1) / elementCount;
            int avlineHeight = (sumHeight + elementCount - 1) / elementCount;

            if (lineIndex1 < lineCount - 1) {

                SortableLine sortable2 = sortable_lines[lineIndex1 + 1];
                Text.Line line2 = sortable2.line;

                Point[] corners1 = line.getCornerPoints();
                Point[] corners2 = line2.getCornerPoints();

                if (corners1 == null) {
                    corners1 = new Point[4];

                    Rect r = line.getBoundingBox();

                    corners1[0] = new Point(r.left, r.top);
                    corners1[1] = new Point(r.right, r.top);
                    corners1[2] = new Point(r.right, r.bottom);
                    corners1[3] = new Point(r.left, r.bottom);

                    corners2 = new Point[4];

                    r = line2.getBoundingBox();

                    corners2[0] = new Point(r.left, r.top);
                    corners2[1] = new Point(r.right, r.top);
                    corners2[2] = new Point(r.right, r.bottom);
                    corners2[3] = new Point(r.left, r.bottom);

                }

                int dl = 0;

                if (avlineHeight == 0) {
                    dl = 0;
                } else {
                    // Counts newlines as the gap from the middle of this line's left edge to the
                    // top of the next line, in line heights, rounded up. Midpoint 110, next top
                    // 140 and height 20 give (30+19)/20 = 2 newlines; a next top of 102 gives
                    // 11/20 = 0.
                    dl = (corners2[0].y - (corners1[0].y + corners1[3].y) / 2 + avlineHeight - 1) / avlineHeight;
                }

                if (dl < 0) {
                    dl = 0;
                }

                int ds = 0;
                if (avlineWidth == 0) {
                    ds = 0;
                } else {
                    // Counts spaces as the horizontal gap in average character widths, truncated.
                    // This line ends at x 400 and the next starts at 500, so a width of 10 gives
                    // 10 spaces.
                    ds = (corners2[0].x - corners1[1].x) / avlineWidth;
                }

                // A next line on the same row that starts left of this one's end gets a single
                // newline instead of run-on text. Larger vertical gaps are capped at four
                // newlines.
                if ((ds <= 0) && (dl == 0)) {
                    dl = 1;
                    ds = 0;
                }

                if (dl > 4) {
                    dl = 4;
                }

                if ((dl == 0) && (ds <= 0)) {
                    ds = 1;
                }

                for (int a = 0; a < dl; a += 1) {
                    str += "\n";
                }

                for (int a = 0; a < ds; a += 1) {
                    str += " ";
                }
            }
        }

        // Returns to offset 0 to fill in the reserved header, then forces and closes the file;
        // this happens only if the channel was opened.
        if (channel != null) {
            try {
                channel.position(0);
                ByteBuffer buf = ByteBuffer.allocateDirect(8);
                buf.putInt(wordCount);
                buf.putFloat(confidence / blocks.size());
                buf.position(0);
                channel.write(buf);
                channel.force(false);

                channel.close();
                fos.flush();
                fos.close();
            } catch (IOException ignored) {
            }
        }


        // page.txt is written even when page.ocr could not be opened.
        Utils.writeStringToFile(str, getTextPath());
        try {
            recognizer.close();
        }
        catch (Exception ex){
            ex.printStackTrace();
        }

        return new int[]{wordCount, (int)(confidence/blocks.size())};
    }

    /**
     * Closes the ML Kit client and prints any failure instead of throwing, so each early return
     * can call it.
     */
    private static void closeRecognizer(TextRecognizer recognizer) {
        try {
            recognizer.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Delegates to ScannerDefaults with this page; the result is the same {words, confidence}
     * pair.
     */
    private int[] recognizeWithEngine4(Activity activity) {
        return ScannerDefaults.recognizeEngine4(this, activity);
    }

    /**
     * Delegates to ScannerDefaults with this page; the result is the same {words, confidence}
     * pair.
     */
    private int[] recognizeWithEngine3(Activity activity) {
        return ScannerDefaults.recognizeEngine3(this, activity);
    }

    /**
     * Leaves folder and pageName null, so the path getters build strings containing null until
     * both are assigned.
     */
    public ScanPage() {    }

    /**
     * Creates a new PageN folder in dir and copies the shot and the edited image into it. If no
     * folder can be made, pageName stays null, AppConfig.lastError is ERROR_FOLDERS and nothing is
     * copied. Corners are copied point by point, and a null entry leaves that corner null; a null
     * array gives the default corners.
     */
    public ScanPage(String dir, String srcShotFileName, String srcPageFileName, Point[] corners, float angle) {
        createPageFolder(dir);

        if (pageName == null || pageName.length() == 0) {
            AppConfig.lastError = AppConfig.ErrorCode.ERROR_FOLDERS;
            return;
        }

        AppConfig.lastError = AppConfig.ErrorCode.ERROR_OK;

        String path = folder + "/" + pageName + "/";

        Utils.copyFile(srcShotFileName, path + getShotFileName());
        Utils.copyFile(srcPageFileName, path + "page.jpg");

        this.angle = angle;
        if (corners != null) {
            for (int a = 0; a < 4; a += 1) {
                if (corners[a] != null) {
                    this.corners[a] = new Point(corners[a]);
                }
            }
        } else {
            this.corners[0] = new Point(0, 0);
            this.corners[1] = new Point(10000, 0);
            this.corners[2] = new Point(10000, 10000);
            this.corners[3] = new Point(0, 10000);
        }
    }

    /**
     * Duplicates page into a new folder under dir. Images, corners, angle, text and label carry
     * over, while status, width and height start at 0 and the OCR files are not copied.
     */
    public ScanPage(String dir, ScanPage page) {
        this(dir, page.getShotPath(), page.getPageImagePath(), page.corners, page.angle);
        this.text = page.text;
        this.label = page.label;
    }

    /**
     * Imports a photo as a new page with default corners. When MakerNoteInfo reports valid data,
     * its initial file becomes shot.jpg and is deleted, the photo becomes page.jpg, and its
     * border, if present, sets the corners. Otherwise the photo becomes shot.jpg. With deleteSrc
     * the source file is removed at the end, which a folder failure returns before.
     */
    public ScanPage(Context context, String destFolder, String srcPhotoFile, boolean deleteSrc) {
        createPageFolder(destFolder);
        corners[0] = new Point(0, 0);
        corners[1] = new Point(10000, 0);
        corners[2] = new Point(10000, 10000);
        corners[3] = new Point(0, 10000);

        if (pageName == null || pageName.length() == 0) {
            AppConfig.lastError = AppConfig.ErrorCode.ERROR_FOLDERS;
            return;
        }

        AppConfig.lastError = AppConfig.ErrorCode.ERROR_OK;
        MakerNoteInfo info = new MakerNoteInfo(srcPhotoFile);

        angle = 0;
        String path = folder + "/" + pageName + "/";

        if (info.isValid()) {
            Utils.copyFile(info.initial, path + ScanPage.getShotFileName());
            new File(info.initial).delete();
            Utils.removeExif(path + ScanPage.getShotFileName());
            Utils.copyFile(srcPhotoFile, path + "page.jpg");
            refreshLabel(context);
            if (info.border != null) {
                corners[0] = new Point(info.border[0].x, info.border[0].y);
                corners[1] = new Point(info.border[1].x, info.border[1].y);
                corners[2] = new Point(info.border[2].x, info.border[2].y);
                corners[3] = new Point(info.border[3].x, info.border[3].y);
            }

        } else {
            Utils.copyFile(srcPhotoFile, path + ScanPage.getShotFileName());
            Utils.removeExif(path + ScanPage.getShotFileName());
            // Copies page.jpg from the shot after removeExif has run, so the edited image starts
            // as the stripped version.
            Utils.copyFile(path + ScanPage.getShotFileName(), path + "page.jpg");
            refreshLabel(context);
        }

        if (deleteSrc) {
            File f = new File(srcPhotoFile);
            f.delete();
        }
    }

    /**
     * Loads an existing page from folder/pageName/page.dat, starting from the default corners. A
     * missing file, an exception, or an end of file before 32 bytes leaves every field at its
     * initial value. Below version 5 the read stops after height; from version 5 on, text and
     * label follow.
     */
    public ScanPage(String dirName, String pageName, int version) {

        this.pageName = pageName;
        folder = dirName;

        corners[0] = new Point(0, 0);
        corners[1] = new Point(10000, 0);
        corners[2] = new Point(10000, 10000);
        corners[3] = new Point(0, 10000);

        int read = 0;

        if (pageName == null || pageName.length() == 0) {
            AppConfig.lastError = AppConfig.ErrorCode.ERROR_FOLDERS;
            return;
        }

        AppConfig.lastError = AppConfig.ErrorCode.ERROR_OK;
        File f1 = new File(folder + "/" + pageName + "/page.dat");

        try (FileInputStream file = new FileInputStream(f1);
             FileChannel channel = file.getChannel()) {

            // The first 32 bytes are the four corners as x,y int pairs, in corner order.
            ByteBuffer buf = ByteBuffer.allocate(32);
            buf.position(0);
            while (buf.remaining() > 0) {
                read = channel.read(buf);
                if (read == -1) {
                    return;
                }
            }

            buf.position(0);

            for (int a = 0; a < 4; a += 1) {
                corners[a] = new Point();
                corners[a].x = buf.getInt();
                corners[a].y = buf.getInt();
            }

            ByteBuffer buf1 = ByteBuffer.allocate(4);
            buf1.position(0);
            while (buf1.remaining() > 0) {
                read = channel.read(buf1);
                if (read == -1)
                    return;
            }

            buf1.position(0);
            // The angle is stored as a whole-number int and widened back to float.
            angle = buf1.getInt();

            // older files end here and have no status and size
            buf1.position(0);
            // When the status is missing, width and height are skipped and stay 0, so hasSize
            // reports false.
            boolean hasStatus = true;
            while (buf1.remaining() > 0) {
                read = channel.read(buf1);
                if (read == -1) {
                    status = 0;
                    hasStatus = false;
                    break;
                }
            }

            if (hasStatus) {
                buf1.position(0);
                status = buf1.getInt();

                buf1.position(0);
                while (buf1.remaining() > 0) {
                    read = channel.read(buf1);
                    if (read == -1) {
                        break;
                    }
                }

                buf1.position(0);
                width = buf1.getInt();

                buf1.position(0);
                while (buf1.remaining() > 0) {
                    read = channel.read(buf1);
                    if (read == -1) {
                        break;
                    }
                }
                buf1.position(0);
                height = buf1.getInt();
            }
            // Text and label are each an int length followed by that many UTF-16 chars. A length
            // is accepted only when a single read returns all 4 bytes, and a zero length leaves
            // the field as the empty string.
            if (version >= 5) {
                buf1.position(0);
                read = channel.read(buf1);

                if (read == 4) {
                    buf1.position(0);
                    int count1 = buf1.getInt();
                    if (count1 > 0) {
                        char[] chars = new char[count1];
                        ByteBuffer buf2 = ByteBuffer.allocate(count1 * 2);
                        while (buf2.remaining() > 0) {
                            read = channel.read(buf2);
                            if (read == -1)
                                break;
                        }
                        buf2.position(0);
                        for (int a = 0; a < count1; a += 1) {
                            chars[a] = buf2.getChar();
                        }
                        text = new String(chars);
                    }
                }

                try {
                    buf1.position(0);
                    read = channel.read(buf1);
                    if (read == 4) {
                        buf1.position(0);
                        int count1 = buf1.getInt();
                        char[] chars = null;
                        if (count1 > 0) {
                            chars = new char[count1];

                            ByteBuffer buf2 = ByteBuffer.allocate(count1 * 2);
                            while (buf2.remaining() > 0) {
                                read = channel.read(buf2);
                                if (read == -1)
                                    break;
                            }
                            buf2.position(0);
                            for (int a = 0; a < count1; a += 1) {
                                chars[a] = buf2.getChar();
                            }
                            label = new String(chars);
                        }
                    }
                } catch (Throwable ignored) {
                }
            }

            channel.close();
            file.close();
        } catch (Exception ignored) {
        }
    }

    /**
     * Returns the contents of page.txt written by an OCR run, or an empty string when no run has
     * produced it.
     */
    public String readText() {
        String res = "";
        File ft = new File(getTextPath());
        if (ft.exists()) {
            res = Utils.readStringFromFile(getTextPath());
        }
        return res;
    }

    /**
     * Writes page.dat in the version 5 layout the loading constructor reads. The buffer is sized
     * exactly: 32 corner bytes, 8 for angle and status, 16 for width, height and the two lengths,
     * plus 2 per character, so text "ab" with an empty label needs 60 bytes. Returns false when
     * pageName is empty or writing throws; on success it also calls Document.saveIfNeeded.
     */
    public boolean savePageData() {

        if (pageName == null || pageName.length() == 0) {
            AppConfig.lastError = AppConfig.ErrorCode.ERROR_FOLDERS;
            return false;
        }

        AppConfig.lastError = AppConfig.ErrorCode.ERROR_OK;
        File f1 = new File(folder + "/" + pageName + "/page.dat");

        try {
            FileOutputStream os = new FileOutputStream(f1);
            FileChannel channel = os.getChannel();

            ByteBuffer buf = ByteBuffer.allocateDirect(16 * 2 + 8 + 16 + text.length() * 2 + label.length() * 2);
            for (int a = 0; a < 4; a += 1) {
                buf.putInt(corners[a].x);
                buf.putInt(corners[a].y);
            }

            buf.putInt((int) angle);
            buf.putInt(status);
            buf.putInt(width);
            buf.putInt(height);
            int count1 = text.length();
            buf.putInt(count1);
            if (count1 > 0) {
                char[] chars = new char[count1];
                text.getChars(0, count1, chars, 0);
                for (int a = 0; a < count1; a += 1) {
                    buf.putChar(chars[a]);
                }
            }

            count1 = label.length();
            buf.putInt(count1);

            if (count1 > 0) {
                char[] chars = new char[count1];
                label.getChars(0, count1, chars, 0);
                for (int a = 0; a < count1; a += 1) {
                    buf.putChar(chars[a]);
                }
            }

            buf.position(0);
            channel.write(buf);

            channel.close();
            os.flush();
            os.close();
        } catch (Exception ignored) {
            return false;
        }

        Document.getInstance().saveIfNeeded();
        return true;
    }

    /**
     * Asks the overlay to recompute its bounds against this page; nothing happens when no overlay
     * has been created.
     */
    public void drawOverlay(Context context) {
        if (overlay == null) {
            return;
        }
        overlay.updateBounds(context, this);
    }

    /**
     * Chooses one engine. When OcrLanguageManager.isReady, it uses the helper if engine 2 is
     * selected, otherwise ML Kit; failing that it tries engine 3, then engine 4, then Tesseract
     * with a script or language model. Every path returns {word count, integer confidence}, and
     * {0, 0} means nothing was recognised or the engine could not start.
     */
    public int[] recognizeText(Activity activity) {

        String dataPath;

        if (OcrLanguageManager.isReady(activity)) {
            if (Preferences.isOcrEngine2(activity)) {
                return recognizeWithHelper(activity);
            }

            return recognizeWithMlKit(activity);
        }


        if (Preferences.isOcrEngine3(activity)) {
            return recognizeWithEngine3(activity);
        }
        if (Preferences.isOcrEngine4(activity)) {
            return recognizeWithEngine4(activity);
        }


        boolean is_script = Preferences.isUseTessScript(activity);

        if (is_script) {
            dataPath = OcrLanguageManager.getPrimaryScriptPath(activity);
        } else {
            dataPath = OcrLanguageManager.getPrimaryLanguagePath(activity);
        }

        if (dataPath == null) {
            return new int[]{0, 0};
        }

        String lang;

        if (is_script) {
            // In script mode Tesseract receives script/ plus the script name as its language,
            // loaded from the script data path.
            lang = "script/" + Preferences.getOcrScript(activity);
        } else {
            lang = Preferences.getOcrLanguage(activity);
        }

        progress = 0;

        // The page itself is passed as the notifier, so onProgressValues updates progress during
        // this run.
        tessEngine = new TessBaseAPI(this);

        tessEngine.getVersion();

        boolean ok = tessEngine.init(dataPath, lang);

        if (!ok) {
            tessEngine.recycle();
            tessEngine = null;
            return new int[]{0, 0};
        }

        Bitmap bitmap = getBitmap(activity, false, false);

        if (bitmap == null) {
            tessEngine.recycle();
            tessEngine = null;
            return new int[]{0, 0};
        }

        // Converts the bitmap to ARGB_8888 before setImage; if the copy fails, the original bitmap
        // and config are used.
        if (bitmap.getConfig() != Bitmap.Config.ARGB_8888) {
            try {
                Bitmap bm2 = bitmap.copy(Bitmap.Config.ARGB_8888, true);
                bitmap.recycle();
                bitmap = bm2;
            } catch (Exception | OutOfMemoryError ignored) {
            }
        }

        tessEngine.setImage(bitmap);

        int level = TessBaseAPI.PageIteratorLevel.RIL_WORD;
        int count = 0;

        tessEngine.getHOCRText(0);
        String txt = tessEngine.getUTF8Text();

        // An empty result ends the run with {0, 0} before page.txt, page.html or page.ocr is
        // written.
        if (txt.length() == 0) {
            tessEngine.recycle();
            tessEngine = null;
            return new int[]{0, 0};
        }

        Utils.writeStringToFile(txt, getTextPath());
        Utils.writeStringToFile(tessEngine.getHOCRText(0), getHtmlPath());

        // Walks the result at word level from begin until next returns false, writing page.ocr
        // records in the same layout as the ML Kit path.
        ResultIterator iterator = tessEngine.getResultIterator();

        if (iterator == null) {
            tessEngine.recycle();
            tessEngine = null;
            return new int[]{0, 0};
        }

        iterator.begin();

        float confidence = 0.0f;
        FileOutputStream fos = null;
        FileChannel channel = null;

        File f = new File(getOcrPath());

        try {
            fos = new FileOutputStream(f);
            channel = fos.getChannel();
            channel.position(8);
        } catch (Exception ignored) {
        }

        do {
            String word = iterator.getUTF8Text(level);
            int[] bbox = iterator.getBoundingBox(level);
            // Confidence is summed over every iterator position, but count grows only for
            // non-empty words written to the channel. For example, two written words scoring 90
            // and 80 give 85.
            confidence += iterator.confidence(level);
            int len = word.length();

            if ((channel != null) && (len > 0)) {
                count += 1;

                ByteBuffer buf = ByteBuffer.allocateDirect(len * 2 + 20);
                for (int a = 0; a < 4; a += 1) {
                    buf.putInt(bbox[a]);
                }

                buf.putInt(len);

                char[] chars = new char[len];
                word.getChars(0, len, chars, 0);
                for (int a = 0; a < len; a += 1) {
                    buf.putChar(chars[a]);
                }
                buf.position(0);
                try {
                    channel.write(buf);
                } catch (IOException ignored) {
                }
            }

        } while (iterator.next(level));

        // With count 0 this gives NaN or infinity, and that value is still written to the header
        // before the {0, 0} return below.
        confidence = confidence / count;

        if (channel != null) {
            try {
                channel.position(0);
                ByteBuffer buf = ByteBuffer.allocateDirect(8);
                buf.putInt(count);
                buf.putFloat(confidence);
                buf.position(0);
                channel.write(buf);
                channel.force(false);

                channel.close();
                fos.flush();
                fos.close();
            } catch (IOException ignored) {
            }
        }
        if (count == 0) {
            tessEngine.recycle();
            tessEngine = null;
            return new int[]{0, 0};
        }

        tessEngine.recycle();
        tessEngine = null;

        return new int[]{count, (int) confidence};
    }

    /**
     * Empty hook run after the page image changes (icon rewrite, overlay commits, thumbnail
     * invalidation); a subclass can override it.
     */
    public void onPageChanged(Context context) {

    }

    /**
     * Drops the cached icon.jpg after page.jpg was written from outside, so the next thumbnail is
     * built from the new image.
     */
    public void invalidateThumbnail(Context context) {
        new File(folder + "/" + pageName + "/icon.jpg").delete();
        onPageChanged(context);
    }

    /**
     * The same closing steps as saveBitmap after page.jpg was written: gallery label, then page.dat.
     */
    public void saveChanges(Context context) {
        refreshLabel(context);
        savePageData();
    }

    /**
     * Picks the lowest PageN name that does not yet exist in dir, starting at Page0: with Page0
     * and Page1 present, it creates Page2. folder is always set to dir, but pageName is set only
     * when mkdirs succeeds, which the constructors check to report ERROR_FOLDERS.
     */
    private void createPageFolder(String dir) {

        folder = dir;
        int index = 0;
        String name;
        File f;
        do {
            name = "Page" + Integer.toString(index);
            f = new File(dir + "/" + name);
            index += 1;
        } while (f.exists());

        if (!f.mkdirs()) {
            return;
        }
        pageName = name;
    }


    /**
     * Reads one string in the writeName layout: an int length, then that many UTF-16 chars.
     * Returns null at end of stream or on IOException; a zero length gives the empty string.
     */
    public static String readString(FileChannel channel) {
        try {
            ByteBuffer header = ByteBuffer.allocate(4);
            while (header.remaining() > 0) {
                int res = channel.read(header);
                if (res == -1) {
                    return null;
                }
            }
            header.position(0);
            int length = header.getInt();
            ByteBuffer data = ByteBuffer.allocate(length * 2);

            while (data.remaining() > 0) {
                int res = channel.read(data);
                if (res == -1) {
                    return null;
                }
            }

            data.position(0);
            char[] chars = new char[length];
            for (int a = 0; a < length; a += 1) {
                chars[a] = data.getChar();
            }

            return new String(chars);
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Uses the folder-based lookup in loadThumbnail, so it may create icon.jpg from page.jpg as a
     * side effect.
     */
    public Bitmap getThumbnail(Context context) {
        return loadThumbnail(context, folder + "/" + pageName + "/");
    }

    public PageThumbnail getOverlay() {
        return overlay;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    /**
     * Copies each point, so later changes to the caller's array do not move this page's corners;
     * thisCorners must hold at least four non-null points.
     */
    public void setCorners(Point[] thisCorners) {
        for (int a = 0; a < 4; a += 1) {
            corners[a] = new Point(thisCorners[a]);
        }
    }

    /**
     * Replaces any pending overlay with a new PageThumbnail built for this page.
     */
    public void createOverlay(Context context) {
        overlay = new PageThumbnail(context, this);
    }

    /**
     * Replaces any pending photo overlay with one built from uri.
     */
    public void createPhotoOverlay(Context context, Uri uri) {
        photoOverlay = new PageCropBounds(context, this, uri);
    }

    /**
     * Returns true for the exact default quadrilateral. It also returns true after installing the
     * defaults when the array or its first entry is missing, so the call can change state.
     */
    public boolean isDefaultCorners() {
        if (corners != null && corners[0] != null) {
            return corners[0].x == 0 && corners[0].y == 0 && corners[1].x == 10000 && corners[1].y == 0 && corners[2].x == 10000 && corners[2].y == 10000 && corners[3].x == 0 && corners[3].y == 10000;
        }

        // missing corners are reset to the full page
        if (corners == null) {
            corners = new Point[4];
        }
        corners[0] = new Point(0, 0);
        corners[1] = new Point(10000, 0);
        corners[2] = new Point(10000, 10000);
        corners[3] = new Point(0, 10000);

        return true;
    }

    /**
     * Reuses the existing Point objects when present, so references obtained earlier from
     * getCorners also see the reset.
     */
    public void resetCorners() {
        if (corners == null || corners[0] == null) {
            if (corners == null) {
                corners = new Point[4];
            }
            corners[0] = new Point(0, 0);
            corners[1] = new Point(10000, 0);
            corners[2] = new Point(10000, 10000);
            corners[3] = new Point(0, 10000);
        } else {
            corners[0].x = 0;
            corners[0].y = 0;
            corners[1].x = 10000;
            corners[1].y = 0;
            corners[2].x = 10000;
            corners[2].y = 10000;
            corners[3].x = 0;
            corners[3].y = 10000;
        }
    }


    /**
     * Returns the live array rather than a copy: changing its points changes what savePageData
     * writes.
     */
    public Point[] getCorners() {
        return corners;
    }

    /**
     * Besides this setter, loadBitmap, undo and redo also change the flag.
     */
    public synchronized void setModified(boolean modified) {
        this.modified = modified;
    }

    public boolean isModified() {
        return modified;
    }

    /**
     * Marks the page as sized (status 1) and makes sure shot.jpg exists by copying page.jpg when
     * it is missing. The new values reach page.dat only on the next savePageData.
     */
    public void setSize(int width, int height) {
        status = 1;
        this.width = width;
        this.height = height;
        if (!new File(getShotPath()).exists()) {
            Utils.copyFile(getPageImagePath(), getShotPath());
        }
    }

    public boolean hasSize() {
        return this.status == 1;
    }

    public int getHeight() {
        return height;
    }

    public int getWidth() {
        return width;
    }

    /**
     * The path getters below all resolve to folder/pageName/file, so they point at real files only
     * after pageName is set.
     */
    public String getPageImagePath() {
        return folder + "/" + pageName + "/page.jpg";
    }

    public String getHtmlPath() {
        return folder + "/" + pageName + "/page.html";
    }

    public String getOcrPath() {
        return folder + "/" + pageName + "/page.ocr";
    }

    public String getTextPath() {
        return folder + "/" + pageName + "/page.txt";
    }

    Point getPagePoint() {
        return Utils.getBitmapSize(getPageImagePath());
    }

    /**
     * bu.jpg holds the image that undo restores.
     */
    protected String getBackupPath() {
        return folder + "/" + pageName + "/bu.jpg";
    }

    /**
     * redo.jpg holds the image that redo restores.
     */
    protected String getRedoPath() {
        return folder + "/" + pageName + "/redo.jpg";
    }

    /**
     * Loads page.jpg, never the shot, through loadBitmap. The lock is the same one the save
     * methods take on this page.
     */
    public synchronized Bitmap getBitmap(Context context, boolean half_size, boolean check_mod) {

        Bitmap bitmap = loadBitmap(context, false, half_size, check_mod);

        return bitmap;
    }

    /**
     * Writes src_bitmap to page.jpg at the given JPEG quality, using a grey conversion when
     * modified is true. After a good write it refreshes the gallery copy, deletes icon.jpg and
     * saves page.dat; with update_icon it also draws a new icon and calls onPageChanged. Only the
     * grey copy is recycled here, because src_bitmap stays with the caller. Exceptions are
     * swallowed and the method returns normally.
     */
    public synchronized void saveBitmap(Context context, Bitmap src_bitmap, int quality, boolean update_icon, boolean remove_watermark) {
        try {
            if (remove_watermark) {
                new WatermarkDrawer(src_bitmap);
            }

            Bitmap bitmap = (modified) ? (Utils.convertToGrey(src_bitmap)) : src_bitmap;

            if (bitmap == null) {
                return;
            }

            FileOutputStream out = new FileOutputStream(getPageImagePath());
            boolean ok;
            try {
                ok = bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
            } finally {
                out.close();
            }

            // When compress returns false, the label, icon and page.dat steps are all skipped.
            if (!ok) {
                if (bitmap != src_bitmap) {
                    bitmap.recycle();
                }
                return;
            }

            out.close();

            refreshLabel(context);

            // Deleting icon.jpg here means that, when update_icon is false, loadThumbnail rebuilds
            // the icon from the new page.jpg.
            new File(folder + "/" + pageName + "/icon.jpg").delete();
            if ((new File(folder + "/" + pageName + "/icon.jpg")).exists()) {
                (new File(folder + "/" + pageName + "/icon.jpg")).delete();
            }

            savePageData();

            if (! update_icon) {
                if (bitmap != src_bitmap) {
                    bitmap.recycle();
                }
                return;
            }

            File out_file = new File(folder + "/" + pageName + "/icon.jpg");
            int w = bitmap.getWidth();
            int h = bitmap.getHeight();

            bitmap.getConfig();

            // Uses the same 128-unit box and aspect fit as loadThumbnail, but writes at JPEG
            // quality 85 without bitmap filtering.
            int iw = (int) (128.0f * AppConfig.getDisplayDensity() + 0.5f);
            int ih = (int) (128.0f * AppConfig.getDisplayDensity() + 0.5f);

            float s = Math.min(iw / (float) w, ih / (float) h);
            iw = (int) (w * s);
            ih = (int) (h * s);
            Bitmap icon_bitmap = Bitmap.createBitmap(iw, ih, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(icon_bitmap);
            Paint paint = new Paint();
            Rect sr = new Rect(0, 0, w, h);
            Rect dr = new Rect(0, 0, iw, ih);
            canvas.drawBitmap(bitmap, sr, dr, paint);

            FileOutputStream out2 = new FileOutputStream(out_file);
            icon_bitmap.compress(Bitmap.CompressFormat.JPEG, 85, out2);
            // createBitmap always returns a new bitmap, so the icon is recycled once it has been
            // compressed.
            if (icon_bitmap != bitmap) {
                icon_bitmap.recycle();
            }
            out2.close();

            if (bitmap != src_bitmap) {
                bitmap.recycle();
            }

            if (update_icon) {
                onPageChanged(context);
            }

        } catch (Exception e) {
            Throwable ignored = e;
        }
    }

    /**
     * Same steps as saveBitmap except that refreshLabel is not called, so this write makes no
     * gallery copy.
     */
    public synchronized void saveBitmapQuick(Context context, Bitmap src_bitmap, int quality, boolean update_icon, boolean remove_watermark) {
        try {
            if (remove_watermark) {
                new WatermarkDrawer(src_bitmap);
            }

            Bitmap bitmap = (modified) ? (Utils.convertToGrey(src_bitmap)) : src_bitmap;

            if (bitmap == null) {
                return;
            }

            FileOutputStream out = new FileOutputStream(getPageImagePath());
            boolean ok = bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);

            if (!ok) {
                if (bitmap != src_bitmap) {
                    bitmap.recycle();
                }
                out.close();
                return;
            }

            out.close();

            new File(folder + "/" + pageName + "/icon.jpg").delete();
            if ((new File(folder + "/" + pageName + "/icon.jpg")).exists()) {
                (new File(folder + "/" + pageName + "/icon.jpg")).delete();
            }

            savePageData();

            if (! update_icon) {
                if (bitmap != src_bitmap) {
                    bitmap.recycle();
                }
                return;
            }

            File out_file = new File(folder + "/" + pageName + "/icon.jpg");
            int w = bitmap.getWidth();
            int h = bitmap.getHeight();

            bitmap.getConfig();

            int iw = (int) (128.0f * AppConfig.getDisplayDensity() + 0.5f);
            int ih = (int) (128.0f * AppConfig.getDisplayDensity() + 0.5f);

            float s = Math.min(iw / (float) w, ih / (float) h);
            iw = (int) (w * s);
            ih = (int) (h * s);
            Bitmap icon_bitmap = Bitmap.createBitmap(iw, ih, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(icon_bitmap);
            Paint paint = new Paint();
            Rect sr = new Rect(0, 0, w, h);
            Rect dr = new Rect(0, 0, iw, ih);
            canvas.drawBitmap(bitmap, sr, dr, paint);

            FileOutputStream out2 = new FileOutputStream(out_file);
            icon_bitmap.compress(Bitmap.CompressFormat.JPEG, 85, out2);
            if (icon_bitmap != bitmap) {
                icon_bitmap.recycle();
            }
            out2.close();

            if (bitmap != src_bitmap) {
                bitmap.recycle();
            }

            if (update_icon) {
                onPageChanged(context);
            }

        } catch (Exception e) {
            Throwable ignored = e;
        }
    }

    /**
     * Overwrites shot.jpg with the bitmap at the given quality; failures are ignored and page.dat
     * is not touched.
     */
    public synchronized void saveShot(Bitmap bitmap, int quality) {

        try {
            FileOutputStream out = new FileOutputStream(getShotPath());
            boolean ok;
            try {
                ok = bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
            } finally {
                out.close();
            }

            if (!ok) {
                return;
            }

            out.close();

        } catch (Exception e) {
            Throwable ignored = e;
        }
    }

    /**
     * Draws each page.ocr word onto the PDF page canvas, scaling page.jpg pixel boxes into the
     * area at offsetX, offsetY. The text size equals the scaled box height. For example, a
     * 2000x3000 image in a 500x750 area at (20,30) maps box 200,300,400,330 to x 70 to 120 and y
     * 105 to 112.5 with text size 7.5. Drawing stops without error at the first short read.
     */
    public void drawOcrText(PdfDocument.Page page, float offsetX, float offsetY, float areaWidth, float areaHeight) {

        FileInputStream fis = null;
        FileChannel channel = null;
        File f = new File(getOcrPath());
        if (!f.exists()) {
            return;
        }

        // Decodes only the bounds of page.jpg to get the pixel size in which the stored boxes are
        // measured.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(getPageImagePath(), options);
        int picture_width = options.outWidth;
        int picture_height = options.outHeight;

        Canvas canvas = page.getCanvas();

        try {
            fis = new FileInputStream(f);
            channel = fis.getChannel();
        } catch (Exception e) {
            Throwable ignored = e;
            return;
        }

        try {
            ByteBuffer header = ByteBuffer.allocateDirect(8);
            header.position(0);
            while (header.remaining() > 0) {
                int res = 0;
                try {
                    res = channel.read(header);
                    if (res == -1)
                        return;
                } catch (IOException e) {
                    Throwable ignored = e;
                    return;
                }
            }

            header.position(0);

            // The count from the header limits the loop; any records after it are left unread.
            int wordCount = header.getInt();
            // the stored confidence is not needed here
            header.getInt();

            Paint paint = new Paint();

            for (int a = 0; a < wordCount; a += 1) {
                ByteBuffer coords = ByteBuffer.allocateDirect(16);
                coords.position(0);
                while (coords.remaining() > 0) {
                    int res = 0;
                    try {
                        res = channel.read(coords);
                        if (res == -1)
                            return;
                    } catch (IOException e) {
                        Throwable ignored = e;
                        return;
                    }
                }

                coords.position(0);
                int[] x1y1x2y2 = new int[4];
                coords.position(0);
                for (int b = 0; b < 4; b += 1) {
                    x1y1x2y2[b] = coords.getInt();
                }
                ByteBuffer buf2 = ByteBuffer.allocateDirect(4);
                buf2.position(0);
                while (buf2.remaining() > 0) {
                    int res2 = 0;
                    try {
                        res2 = channel.read(buf2);
                        if (res2 == -1)
                            return;
                    } catch (IOException e) {
                        Throwable ignored = e;
                        return;
                    }

                }

                buf2.position(0);
                int len = buf2.getInt();

                ByteBuffer data = ByteBuffer.allocateDirect(len * 2);
                data.position(0);
                while (data.remaining() > 0) {
                    int res = 0;
                    try {
                        res = channel.read(data);
                        if (res == -1)
                            return;
                    } catch (IOException e) {
                        Throwable ignored = e;
                        return;
                    }
                }

                char[] chars = new char[len];
                data.position(0);
                for (int b = 0; b < len; b += 1) {
                    chars[b] = data.getChar();
                }

                String word = new String(chars);

                paint.setTextSize((x1y1x2y2[3] - x1y1x2y2[1]) * areaHeight / picture_height);

                Rect bounds = new Rect();
                paint.getTextBounds(word, 0, word.length(), bounds);

                float sx = x1y1x2y2[0] * areaWidth / picture_width + offsetX;
                float sy = x1y1x2y2[3] * areaHeight / picture_height + offsetY;
                float sxe = x1y1x2y2[2] * areaWidth / picture_width + offsetX;
                float sye = x1y1x2y2[1] * areaHeight / picture_height + offsetY;

                // centre the word inside its recognised box
                canvas.drawText(word, sx + (sxe - sx - bounds.width()) / 2f - bounds.left, sye - (sye - sy - bounds.height()) / 2f - bounds.bottom, paint);

            }
        } catch (Exception ignored) {
        } finally {
            try {
                channel.close();
                fis.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Walks page.ocr the same way as drawOcrText, but gives each word's box to the builder with y
     * measured up from the bottom of the area.
     */
    public void drawOcrTextTo(pdfwriter.PdfBuilder builder, float offsetX, float offsetY, float areaWidth, float areaHeight) {

        FileInputStream fis = null;
        FileChannel channel = null;
        File f = new File(getOcrPath());
        if (!f.exists()) {
            return;
        }

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(getPageImagePath(), options);
        int picture_width = options.outWidth;
        int picture_height = options.outHeight;

        try {
            fis = new FileInputStream(f);
            channel = fis.getChannel();
        } catch (Exception e) {
            Throwable ignored = e;
            return;
        }

        try {
            ByteBuffer header = ByteBuffer.allocateDirect(8);
            header.position(0);
            while (header.remaining() > 0) {
                int res = 0;
                try {
                    res = channel.read(header);
                    if (res == -1)
                        return;
                } catch (IOException e) {
                    Throwable ignored = e;
                    return;
                }
            }

            header.position(0);

            int wordCount = header.getInt();
            // the stored confidence is not needed here
            header.getInt();

            for (int a = 0; a < wordCount; a += 1) {
                ByteBuffer coords = ByteBuffer.allocateDirect(16);
                coords.position(0);
                while (coords.remaining() > 0) {
                    int res = 0;
                    try {
                        res = channel.read(coords);
                        if (res == -1)
                            return;
                    } catch (IOException e) {
                        Throwable ignored = e;
                        return;
                    }
                }

                coords.position(0);
                int[] x1y1x2y2 = new int[4];
                coords.position(0);
                for (int b = 0; b < 4; b += 1) {
                    x1y1x2y2[b] = coords.getInt();
                }
                ByteBuffer buf2 = ByteBuffer.allocateDirect(4);
                buf2.position(0);
                while (buf2.remaining() > 0) {
                    int res2 = 0;
                    try {
                        res2 = channel.read(buf2);
                        if (res2 == -1)
                            return;
                    } catch (IOException e) {
                        Throwable ignored = e;
                        return;
                    }

                }

                buf2.position(0);
                int len = buf2.getInt();

                ByteBuffer data = ByteBuffer.allocateDirect(len * 2);
                data.position(0);
                while (data.remaining() > 0) {
                    int res = 0;
                    try {
                        res = channel.read(data);
                        if (res == -1)
                            return;
                    } catch (IOException e) {
                        Throwable ignored = e;
                        return;
                    }
                }

                char[] chars = new char[len];
                data.position(0);
                for (int b = 0; b < len; b += 1) {
                    chars[b] = data.getChar();
                }

                String word = new String(chars);

                float left_1 = x1y1x2y2[0] * areaWidth / picture_width + offsetX;
                // Flips the y axis: with picture height 3000, area height 750 and box bottom 330,
                // bottom_1 is (3000-330)*0.25 = 667.5 plus offsetY.
                float bottom_1 = (picture_height - x1y1x2y2[3]) * areaHeight / picture_height + offsetY;
                float width_1 = (x1y1x2y2[2] - x1y1x2y2[0]) * areaWidth / picture_width;
                float height_1 = (x1y1x2y2[3] - x1y1x2y2[1]) * areaHeight / picture_height;

                builder.drawText(left_1, bottom_1, width_1, height_1, word);

            }
        } catch (Exception ignored) {
        } finally {
            try {
                channel.close();
                fis.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Decodes shot.jpg when thumb is true, otherwise page.jpg, applies the EXIF orientation, and
     * converts to ARGB_8888 or RGB_565 according to the 24-bit preference. Returns null when the
     * file is missing or decoding fails, including OutOfMemoryError. With check_mod on the page
     * image and modified still false, Utils.isGrey of the decoded bitmap sets modified.
     */
    protected Bitmap loadBitmap(Context context, boolean thumb, boolean half_size, boolean check_mod) {

        try {
            String path = thumb ? getShotPath() : getPageImagePath();

            File file = new File(path);

            if (!file.exists()) {
                return null;
            }

            Bitmap bitmap = Utils.decodeFile(path, half_size);
            if (check_mod && !thumb && !modified) {
                modified = Utils.isGrey(bitmap);
            }

            try {
                ExifInterface exif = new ExifInterface(path);
                // Standard EXIF orientation values: 6 rotates 90, 3 rotates 180 and 8 rotates 270
                // degrees; mirrored values reach the default branch and are left unrotated.
                int orientation = exif.getAttributeInt("Orientation", 1);

                float deg = 0;

                switch(orientation) {
                    case 6:
                        deg = 90;
                        break;
                    case 3:
                        deg = 180;
                        break;

                    case 8:
                        deg = 270;
                        break;
                    case 1:
                        deg = 0;
                        break;
                    default:
                }

                if (deg != 0) {
                    Matrix matrix = new Matrix();
                    matrix.postRotate(deg, 0, 0);
                    // If createBitmap throws, the recycle line is never reached and the unrotated
                    // bitmap is kept.
                    Bitmap bm2 = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                    bitmap.recycle();
                    bitmap = bm2;
                }
            } catch (Exception | OutOfMemoryError ignored) {
            }

            Bitmap.Config config = Preferences.isUse24Bit(context) ? (Bitmap.Config.ARGB_8888) : (Bitmap.Config.RGB_565);

            if (bitmap.getConfig() != config) {
                try {
                    // The copy is mutable; if copying fails, the bitmap keeps its original config.
                    Bitmap bm2 = bitmap.copy(config, true);
                    bitmap.recycle();
                    bitmap = bm2;
                } catch (Exception | OutOfMemoryError ignored) {
                }
            }

            return bitmap;
        } catch (Exception | OutOfMemoryError ignored) {
        }

        return null;
    }

    /**
     * Loads shot.jpg with the same rotation and config handling; modified is never updated on this
     * path.
     */
    public Bitmap getShotBitmap(Context context, boolean check_mod) {
        return loadBitmap(context, true, false, false);
    }

    Point getShotSize() {
        return Utils.getBitmapSize(getShotPath());
    }

    public String getShotPath() {
        return folder + "/" + pageName + "/" + getShotFileName();
    }

    /**
     * A PageLayout.PageGroup compares by identity through Object.equals. Other pages are equal
     * when pageName and folder match, which requires both fields on this page to be non-null.
     */
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof ScanPage)) {
            return false;
        }

        if (this instanceof PageLayout.PageGroup) {
            return super.equals(obj);
        }

        return pageName.compareTo(((ScanPage) obj).pageName) == 0 && folder.compareTo(((ScanPage) obj).folder) == 0;
    }

    public void clearOverlay() {
        overlay = null;
    }

    /**
     * Frees the OCR engine the page may still hold.
     */
    public void release() {
        if (tessEngine != null) {
            tessEngine.recycle();
            tessEngine = null;
        }
    }

    /**
     * Removes the whole PageN folder with all its files, then drops this page from PageList.
     */
    public void deletePage() {
        Utils.deleteFolder(folder + "/" + pageName);
        PageList.removePage(this);
    }

    /**
     * Draws the overlay bitmap scaled into overlay.bounds on top of the page image and rewrites
     * page.jpg at the preferred quality. The overlay is cleared and onPageChanged runs only when
     * every step succeeds; on any Throwable the overlay stays set.
     */
    public void commitOverlay(Context context) {
        if (overlay == null) {
            return;
        }

        try {
            Bitmap bitmap1 = getBitmap(context, false, false);
            Bitmap overlay_bitmap = overlay.loadBitmap();

            Canvas canvas = new Canvas(bitmap1);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

            canvas.drawBitmap(overlay_bitmap, new Rect(0, 0, overlay_bitmap.getWidth(), overlay_bitmap.getHeight()), overlay.bounds, paint);

            File file2 = new File(getPageImagePath());
            OutputStream os = new FileOutputStream(file2);

            bitmap1.compress(Bitmap.CompressFormat.JPEG, Preferences.getQuality(context), os);
            os.flush();
            os.close();

            overlay = null;
            onPageChanged(context);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Same flow as commitOverlay, using the photo overlay's decoded image and its cropRect.
     */
    public void commitPhotoOverlay(Context context) {
        if (photoOverlay == null) {
            return;
        }

        try {
            Bitmap bitmap1 = getBitmap(context, false, false);
            Bitmap overlay_bitmap = photoOverlay.decodeImage();

            Canvas canvas = new Canvas(bitmap1);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

            canvas.drawBitmap(overlay_bitmap, new Rect(0, 0, overlay_bitmap.getWidth(), overlay_bitmap.getHeight()), photoOverlay.cropRect, paint);

            File file2 = new File(getPageImagePath());
            OutputStream os = new FileOutputStream(file2);

            bitmap1.compress(Bitmap.CompressFormat.JPEG, Preferences.getQuality(context), os);
            os.flush();
            os.close();

            photoOverlay = null;
            onPageChanged(context);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Acts only when autosaving JPEGs is enabled. It passes page.jpg and the current label to the
     * gallery save and, when a non-empty name comes back, stores it and rewrites page.dat.
     */
    public void refreshLabel(Context context) {
        if (!Preferences.isAutosaveJpegs(context)) {
            return;
        }
        String s = ScanFilesKt.savePageToGallery(context, getPageImagePath(), label);
        if (s != null && s.length() != 0) {
            label = s;
            savePageData();
        }
    }

    public void clearPhotoOverlay() {
        photoOverlay = null;
    }

    public PageCropBounds getPhotoOverlay() {
        return photoOverlay;
    }

    /**
     * Copies page.jpg to a temp file named after the subject. When Preferences.isUnsupported is
     * true, the shot overwrites it, so the raw capture is shared instead.
     */
    public void sharePage(Activity activity, String actionMailSubject) {

        String share_fname = Utils.tmpImageFile(activity, Utils.normalizeFName(actionMailSubject));
        Utils.copyFile(getPageImagePath(), share_fname);

        if (Preferences.isUnsupported(activity)) {
            Utils.copyFile(getShotPath(), share_fname);
        }

        ShareHelper sharer = new ShareHelper();
        sharer.shareFile(activity, share_fname, "image/jpeg", activity.getString(R.string.sendimg), Utils.normalizeFName(actionMailSubject) + ".jpg");
    }

    public long getPageFileSize() {
        long size = 0;

        File f = new File(getPageImagePath());
        if (f.exists()) {
            size = f.length();
        }

        return size;
    }

    /**
     * Adds 0.009 before formatting to two decimals: 1536000 bytes is 1.4648 MB and shows as
     * 1.47MB, and files under 1 MB are shown in KB. String.format uses the default locale, so the
     * decimal separator may be a comma.
     */
    String getPageSizeText() {
        long sizeBytes = getPageFileSize();
        float sizeKb = sizeBytes / 1024f;
        float sizeMb = sizeKb / 1024f;
        String res = "";

        if (sizeMb >= 1.f) {
            res = String.format("%.2fMB", sizeMb + 0.009);
        } else {
            res = String.format("%.2fKB", sizeKb + 0.009);
        }

        return res;
    }

    /**
     * Writes pageName as an int length followed by UTF-16 chars, the layout readString reads back.
     */
    public void writeName(FileChannel channel) throws IOException {

        ByteBuffer buf = ByteBuffer.allocateDirect(pageName.length() * 2 + 4);
        int len = pageName.length();
        buf.putInt(len);
        char[] chars = new char[len];
        pageName.getChars(0, len, chars, 0);
        for (int a = 0; a < len; a += 1) {
            buf.putChar(chars[a]);
        }
        buf.position(0);
        channel.write(buf);
    }

    /**
     * Deletes both swap files and clears both static flags, leaving nothing to undo or redo.
     */
    public void clearBackups() {
        new File(getBackupPath()).delete();
        new File(getRedoPath()).delete();
        undoBackupModified = false;
        redoBackupModified = false;
    }

    /**
     * Starts a new undo step: any redo is discarded, page.jpg is copied to bu.jpg, and the current
     * modified value is kept with it.
     */
    public void backup() {
        clearBackups();
        Utils.copyFile(getPageImagePath(), getBackupPath());
        undoBackupModified = modified;
    }

    public boolean hasBackup() {
        return (new File(getBackupPath())).exists();
    }

    public boolean hasRedoFile() {
        return (new File(getRedoPath())).exists();
    }

    public boolean hasOcrFile() {
        return (new File(getOcrPath())).exists();
    }

    public void deleteOcrFiles() {
        new File(getTextPath()).delete();
        new File(getHtmlPath()).delete();
        new File(getOcrPath()).delete();
    }

    /**
     * Inverse of undo: the current page.jpg and its flag move to bu.jpg, redo.jpg becomes page.jpg
     * and restores its flag, then redo.jpg is removed. The backup copy has to come first, before
     * page.jpg is overwritten.
     */
    public void redo() {
        if (!hasRedoFile()) {
            return;
        }
        Utils.copyFile(getPageImagePath(), getBackupPath());
        undoBackupModified = modified;
        Utils.copyFile(getRedoPath(), getPageImagePath());
        modified = redoBackupModified;
        new File(getRedoPath()).delete();
        redoBackupModified = false;
    }

    /**
     * Steps back once. page.jpg and its flag go to redo.jpg, then bu.jpg replaces it and modified
     * returns to the value saved by backup. Example: backup at modified false, later edits set it
     * true, and undo leaves redoBackupModified true and modified false.
     */
    public void undo() {
        if (!hasBackup()) {
            return;
        }
        Utils.copyFile(getPageImagePath(), getRedoPath());
        redoBackupModified = modified;
        Utils.copyFile(getBackupPath(), getPageImagePath());
        modified = undoBackupModified;
        new File(getBackupPath()).delete();
        undoBackupModified = false;
    }

    public int getProgress() {
        return progress;
    }

    /**
     * Only a non-zero whatNotifier stops the engine, and only while the Tesseract path holds one;
     * the other engines are not stopped here.
     */
    public void stopOcr(int whatNotifier) {
        if (whatNotifier != 0) {
            if (tessEngine != null) {
                tessEngine.stop();
            }
        }
    }

    /**
     * Called by TessBaseAPI during recognition; stores the percent that getProgress returns.
     */
    @Override
    public void onProgressValues(TessBaseAPI.ProgressValues progressValues) {
        progress = progressValues.getPercent();
    }

    /**
     * Sets status directly, so setFlag(true) makes hasSize true without touching width, height or
     * shot.jpg.
     */
    void setFlag(boolean set) {
        status = set ? 1 : 0;
    }

}
