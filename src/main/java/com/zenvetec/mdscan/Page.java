/*
 * Keeps one scanned page as a folder of files inside a document folder: the captured shot, the
 * processed page image, a cached icon, single-step undo and redo copies, OCR output, and a small
 * binary page.dat holding crop corners, angle and deferred-processing settings. Constructors
 * either create a fresh PageN folder through init and copy images into it, or reopen an existing
 * folder and read page.dat back. save writes that record, and savePageBitmap calls save after each
 * successful image write. Most methods report a missing page folder through Globals.error and
 * swallow I/O failures, so callers see only a false, null or unchanged result. Crop corners live
 * in a 0..CORNERPRECISION square that does not depend on image size, and ocr writes the word boxes
 * that addTextLayer later places into a PDF.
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
import android.media.ExifInterface;

import com.googlecode.tesseract.android.ResultIterator;
import com.googlecode.tesseract.android.TessBaseAPI;
import com.galdatec.pdfwriter.PDFWriter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

public class Page {
    /**
     * Parent document folder; every page file path is built as docFolder + '/' + dirName + '/' +
     * file name.
     */
    private String docFolder;
    /**
     * Name of the page's own subfolder, such as Page2; it stays null when init could not create
     * the folder, and most methods check for that before touching files.
     */
    private String dirName;
    /**
     * Crop quadrilateral in the order top-left, top-right, bottom-right, bottom-left, as the
     * defaults show, with each coordinate a fraction of the image width or height scaled to
     * 0..CORNERPRECISION rather than pixels.
     */
    private Point[]	clipcorners=new Point[4];
    /**
     * Kept as a float, but save truncates it to whole degrees, so 12.7 is stored and read back as
     * 12.
     */
    private float angle=0.0f;
    /**
     * Full-scale value for corner coordinates: 5000 means half the width or half the height.
     */
    public static final int CORNERPRECISION=10000;
    /**
     * The processing and auto-crop fields hold 0 or 1 and the preset holds any int; all three are
     * the last three ints of page.dat, so a pending job survives reopening the page.
     */
    private int delayedProcessing=0;
    private int delayedPreset=0;
    private int delayedAutoCrop=0;
    /**
     * Slot 0 receives the word count of the last OCR run; slot 1 is a cancel flag that ocr checks
     * before and after recognition, and the whole array is handed to the recognizer.
     */
    private int[] ocrProgress = new int[2];
    Signature signature=null;

    /**
     * Icon box in density-independent pixels; it is multiplied by the display density before use.
     */
    private static final int iconH=128;
    private static final int iconW=128;

    /**
     * Fixed file names inside each page folder; BUFNAME and REDOFNAME hold the single undo image
     * and the single redo image.
     */
    private static final String PAGEFNAME="page.jpg";
    private static final String TEXTFNAME="page.txt";
    private static final String OCRFNAME="page.ocr";
    private static final String HOCRFNAME="page.html";
    private static final String SHOTFNAME="shot.jpg";
    private static final String ICONFNAME="icon.jpg";
    private static final String BUFNAME="bu.jpg";
    private static final String REDOFNAME="redo.jpg";

    /**
     * getBitmap only ever sets this to true, and once true it makes savePageBitmap store a grey
     * copy of every new page image.
     */
    private boolean isGrey=false;

    private Page() {
    }

    /**
     * Creates a new, empty page folder with full-frame corners; no image is copied in.
     */
    public Page(String folder) {
        init(folder);

        clipcorners[0] = new Point(0, 0);
        clipcorners[1] = new Point(CORNERPRECISION, 0);
        clipcorners[2] = new Point(CORNERPRECISION, CORNERPRECISION);
        clipcorners[3] = new Point(0, CORNERPRECISION);

        // init leaves dirName null when mkdirs fails, which is the case this branch reports.
        if (dirName == null || dirName.length() == 0)
            Globals.error = Globals.ERROR.ERROR_FOLDERS;
        else {
            Globals.error = Globals.ERROR.ERROR_OK;
            angle = 0.0f;
        }
    }

    /**
     * Reopens an existing page folder without creating anything; any value page.dat cannot supply
     * keeps the default set just below.
     */
    public Page(String folder, String pgFolder) {
        dirName = pgFolder;
        docFolder = folder;

        clipcorners[0] = new Point(0, 0);
        clipcorners[1] = new Point(CORNERPRECISION, 0);
        clipcorners[2] = new Point(CORNERPRECISION, CORNERPRECISION);
        clipcorners[3] = new Point(0, CORNERPRECISION);

        if (dirName == null || dirName.length() == 0)
            Globals.error = Globals.ERROR.ERROR_FOLDERS;
        else {
            Globals.error = Globals.ERROR.ERROR_OK;

            // page.dat layout, big-endian as ByteBuffer defaults and as save writes it: eight ints
            // of corner x/y pairs (32 bytes), an int angle, then ints for delayed processing,
            // preset and auto-crop, 48 bytes in all.
            File file = new File(docFolder + '/' + pgFolder +"/page.dat");
            FileInputStream fIn = null;
            try {
                fIn = new FileInputStream(file);

                FileChannel fc = fIn.getChannel();
                ByteBuffer cornersBuffer = ByteBuffer.allocate(32);
                cornersBuffer.position(0);
                // FileChannel.read may return fewer bytes than asked, so it loops until the buffer
                // is full; reaching end of file throws into the empty catch, and the defaults
                // stay.
                while (cornersBuffer.remaining() > 0) {
                    int nBytes = fc.read(cornersBuffer);
                    if (nBytes == -1)
                        throw new IOException();
                }
                cornersBuffer.position(0);
                // Corners are replaced only after all 32 bytes have arrived, so a short file never
                // leaves a half-read set.
                for (int i = 0; i < 4; i++) {
                    clipcorners[i] = new Point();
                    clipcorners[i].x = cornersBuffer.getInt();
                    clipcorners[i].y = cornersBuffer.getInt();
                }

                ByteBuffer lBuffer = ByteBuffer.allocate(4);
                lBuffer.position(0);
                while (lBuffer.remaining() > 0) {
                    int nBytes = fc.read(lBuffer);
                    if (nBytes == -1)
                        throw new IOException();
                }
                lBuffer.position(0);
                angle = (float) lBuffer.getInt();

                // A file that ends right after the angle, 36 bytes long, is accepted; eof then
                // means no delayed processing is pending.
                boolean eof=false;

                lBuffer.position(0);
                while (lBuffer.remaining() > 0) {
                    int nBytes = fc.read(lBuffer);
                    if (nBytes == -1) {
                        eof=true;
                        break;
                    }
                }
                if (eof)
                    delayedProcessing =0;
                else {
                    lBuffer.position(0);
                    delayedProcessing = lBuffer.getInt();

                    lBuffer.position(0);
                    while (lBuffer.remaining() > 0) {
                        if (fc.read(lBuffer) == -1)
                            break;
                    }
                    lBuffer.position(0);
                    delayedPreset = lBuffer.getInt();

                    lBuffer.position(0);
                    while (lBuffer.remaining() > 0) {
                        if (fc.read(lBuffer) == -1)
                            break;
                    }
                    lBuffer.position(0);
                    delayedAutoCrop = lBuffer.getInt();
                }

                fc.close();
                fIn.close();
            } catch (Exception e) {
            } finally {
                // Runs when an exception skipped the close calls above; on the normal path the
                // stream is already closed and closing it again has no effect.
                if (fIn != null) try { fIn.close(); } catch (IOException e) { }
            }
        }
    }

    /**
     * Creates a new PageN folder and copies an existing shot and page image into it under the
     * standard names, leaving the source files in place.
     */
    public Page(String folder, String rawName, String pageName, Point[] corners, float _angle) {
        init(folder);

        if (dirName == null || dirName.length() == 0)
            Globals.error = Globals.ERROR.ERROR_FOLDERS;
        else {
            Globals.error = Globals.ERROR.ERROR_OK;

            String pageFolder = docFolder + '/' + dirName + '/';
            Utils.copyFile(rawName, pageFolder + SHOTFNAME);
            Utils.copyFile(pageName, pageFolder + PAGEFNAME);

            angle = _angle;

            // Each corner is copied into a new Point, so later edits to this page never change the
            // caller's array; a null entry leaves that slot null.
            if (corners != null) {
                for (int i = 0; i < 4; i++) {
                    if (corners[i] != null)
                        clipcorners[i] = new Point(corners[i]);
                }
            } else {
                clipcorners[0] = new Point(0, 0);
                clipcorners[1] = new Point(CORNERPRECISION, 0);
                clipcorners[2] = new Point(CORNERPRECISION, CORNERPRECISION);
                clipcorners[3] = new Point(0, CORNERPRECISION);
            }
        }
    }

    //Move Names!
    public Page(String folder, String srcFileName, boolean rotate) {
        // Imports one image file as a new page: it becomes shot.jpg, goes through
        // Utils.removeExif, and is then duplicated as page.jpg, so both start identical.
        init(folder);

        clipcorners[0] = new Point(0, 0);
        clipcorners[1] = new Point(CORNERPRECISION, 0);
        clipcorners[2] = new Point(CORNERPRECISION, CORNERPRECISION);
        clipcorners[3] = new Point(0, CORNERPRECISION);

        if (dirName == null || dirName.length() == 0)
            Globals.error = Globals.ERROR.ERROR_FOLDERS;
        else {
            Globals.error = Globals.ERROR.ERROR_OK;

            angle = 0.0f;

            String pageFolder=docFolder + '/' + dirName + '/';
            Utils.copyFile(srcFileName,pageFolder + SHOTFNAME);
            Utils.removeExif(pageFolder + SHOTFNAME);
            Utils.copyFile(pageFolder + SHOTFNAME, pageFolder + PAGEFNAME);

            // With rotate true the source file is deleted after copying, which makes the import a
            // move.
            if (rotate) {
                File file = new File(srcFileName);
                file.delete();
            }
        }
    }

    public void setGrey(boolean grey) {
        isGrey=grey;
    }
    public boolean isGrey() {
        return isGrey;
    }

    /**
     * Picks the first PageN name that does not yet exist, counting from 0: with Page0 and Page1
     * present it creates Page2. If mkdirs fails dirName keeps its old value, null for a new
     * object, and callers report ERROR_FOLDERS.
     */
    private void init(String pathName) {
        docFolder = pathName;

        int i=0;
        String newPageDir;
        File file;
        do {
            newPageDir="Page" + Integer.toString(i);
            String pNname=pathName + "/" + newPageDir ;

            file=new File(pNname);

            i++;

        } while (file.exists());


        if (file.mkdirs())
            dirName=newPageDir;
    }

    /**
     * Replaces both shot and page image with the same new file and resets corners and angle to the
     * full frame; nothing reaches page.dat until save is called.
     */
    public void setNewShot(String newShot) {
        if (dirName == null || dirName.length() == 0)
            Globals.error = Globals.ERROR.ERROR_FOLDERS;
        else {
            Globals.error = Globals.ERROR.ERROR_OK;

            String pageFolder=docFolder + '/' + dirName + '/';
            Utils.copyFile(newShot, pageFolder + SHOTFNAME);
            Utils.copyFile(newShot, pageFolder + PAGEFNAME);

            clipcorners[0] = new Point(0, 0);
            clipcorners[1] = new Point(CORNERPRECISION, 0);
            clipcorners[2] = new Point(CORNERPRECISION, CORNERPRECISION);
            clipcorners[3] = new Point(0, CORNERPRECISION);
            angle = 0.0f;
        }
    }

    /**
     * Duplicates srcPage into a fresh folder under folder through the five-argument constructor;
     * corners and angle are copied, while the delayed-processing fields start at 0.
     */
    public Page(String folder, Page srcPage) {
        this(folder,
                srcPage.getShotFileName(),
                srcPage.getPageFileName(),
                srcPage.clipcorners,
                srcPage.angle);
    }

    /**
     * Overwrites page.dat with the 48-byte record the two-argument constructor reads back; returns
     * false when the folder is missing or any write step throws.
     */
    public boolean save() {
        boolean result=false;
        if (dirName == null || dirName.length() == 0)
            Globals.error = Globals.ERROR.ERROR_FOLDERS;
        else {
            Globals.error = Globals.ERROR.ERROR_OK;

            try {
                File file=new File(docFolder + '/' + dirName +"/page.dat");
                FileOutputStream fOut = new FileOutputStream(file);


                FileChannel fc = fOut.getChannel();

                // Twelve ints of 4 bytes each; their order must match the reader exactly.
                ByteBuffer buffer=ByteBuffer.allocateDirect(48);

                for (int i=0;i<4;i++) {
                    buffer.putInt(clipcorners[i].x);
                    buffer.putInt(clipcorners[i].y);
                }
                // The cast truncates toward zero, so -89.6 is written as -89.
                int angleDeg=(int)angle;
                buffer.putInt(angleDeg);

                buffer.putInt(delayedProcessing);
                buffer.putInt(delayedPreset);
                buffer.putInt(delayedAutoCrop);
                // Resetting the position is enough without flip because exactly 48 bytes were put,
                // so the limit already equals the capacity and all of it is written.
                buffer.position(0);
                fc.write(buffer);

                fc.close();

                fOut.flush();
                fOut.close();
                result=true;
            } catch (Exception e) {
            }
        }
        return result;
    }

    public String getDirName() {
        return dirName;
    }

    /**
     * Writes dirName as an int length followed by one UTF-16 char per character, the format
     * readName expects: Page3 takes 4 + 5*2 = 14 bytes.
     */
    public void writeName(FileChannel fc) throws IOException {

        ByteBuffer buffer=ByteBuffer.allocateDirect(dirName.length()*2+4);


        int l=dirName.length();

        buffer.putInt(l);
        char[] buf=new char[l];
        dirName.getChars(0,l,buf,0);
        for (int i=0;i<l;i++) {
            buffer.putChar(buf[i]);
        }

        buffer.position(0);
        fc.write(buffer);

    }

    /**
     * Reads a name written by writeName from the channel's current position, leaving the channel
     * just past it; returns null if the channel ends early.
     */
    public static  String readName(FileChannel fc) {
        String result=null;
        try {
            ByteBuffer lBuffer=ByteBuffer.allocate(4);
            while (lBuffer.remaining()>0)
                if (fc.read(lBuffer)==-1)
                    throw new IOException();
            lBuffer.position(0);
            int l=lBuffer.getInt();


            ByteBuffer strBuffer=ByteBuffer.allocate(l*2);
            while (strBuffer.remaining()>0)
                if (fc.read(strBuffer)==-1)
                    throw new IOException();
            strBuffer.position(0);
            char[] str=new char[l];
            for (int i=0;i<l;i++)
                str[i]=strBuffer.getChar();
            result=new String(str);
        } catch (IOException e) {
        }
        return result;
    }

    /**
     * folder must end with a separator because file names are appended directly. Returns the
     * cached icon.jpg when present; otherwise scales page.jpg to fit the density-scaled 128x128
     * box, keeping the aspect ratio, and saves the result as the cache.
     */
    private static Bitmap getPageIcon(String folder) {
        Bitmap bm = null;
        String iconFName =folder + ICONFNAME;
        File icon=new File(iconFName);
        if (icon.exists()) {
            bm =BitmapFactory.decodeFile(iconFName);
        } else {
            String strFile = folder + PAGEFNAME;
            int iconWW = (int) (iconW * Globals.getDisplayDensity() + 0.5f);
            int iconHH = (int) (iconH * Globals.getDisplayDensity() + 0.5f);
            Bitmap bmTmp;
            try {
                // Throwable is caught so that an OutOfMemoryError on a large page yields null
                // instead of ending the app.
                bmTmp = BitmapFactory.decodeFile(strFile);
            } catch (Throwable e) {
                return null;
            }
            if (bmTmp == null)
                return null;
            int w = bmTmp.getWidth();
            int h = bmTmp.getHeight();
            float scale;
            // Compares aspect ratios without division, and the relatively longer side decides the
            // scale. With density 2 the box is 256x256; a 3000x4000 page gives 768000 < 1024000,
            // so scale is 256/4000 = 0.064 and the icon is 192x256.
            if (w * iconHH > h * iconWW) 	scale = (float) iconWW / (float) w;
            else 							scale = (float) iconHH / (float) h;
            bm = Bitmap.createBitmap((int) (w * scale), (int) (h * scale), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bm);
            final Paint p = new Paint();
            p.setFilterBitmap(true);
            p.setAntiAlias(true);
            Rect src = new Rect(0, 0, w, h);
            Rect dst = new Rect(0, 0, (int) (w * scale), (int) (h * scale));
            canvas.drawBitmap(bmTmp, src, dst, p);
            // bm is a freshly created bitmap, so the large decoded page is released here and only
            // the small icon is kept.
            if (bmTmp != bm) {
                bmTmp.recycle();
            }

            try {
                FileOutputStream fOut = new FileOutputStream(icon);
                bm.compress(Bitmap.CompressFormat.JPEG, 95, fOut);
                fOut.close();
            } catch (Exception e) {
                // A failed cache write returns null even though the icon was drawn.
                bm = null;
            }
        }
        return bm;
    }

    /**
     * Builds the page folder path, with the trailing slash getPageIcon needs, from the documents
     * root, work folder, document and page names.
     */
    public static Bitmap getPageIcon(Activity activity, String work_dir, String doc_name, String page_name) {
        String strFile = Globals.docsFolder(activity) + '/' + work_dir + '/' + doc_name + '/' + page_name + '/';
        return getPageIcon(strFile);
    }

    /**
     * Size of page.jpg in bytes, or 0 when it does not exist.
     */
    public long getSize() {
        String strFile = docFolder + '/' + dirName + '/' + PAGEFNAME;
        File f=new File(strFile);
        if (!f.exists()) return 0;
        else return f.length();
    }

    public Bitmap getPageIcon() {
        String strFile = docFolder + '/' + dirName + '/';
        return getPageIcon(strFile);
    }

    public String getPageFileName() {
        return docFolder + '/' + dirName + '/' + PAGEFNAME;
    }
    public String getShotFileName() {
        return docFolder + '/' + dirName + '/' + SHOTFNAME;
    }
    public String getTextFileName() {
        return docFolder + '/' + dirName + '/' + TEXTFNAME;
    }
    public String getHOCRFileName() {
        return docFolder + '/' + dirName + '/' + HOCRFNAME;
    }
    public String getOCRFileName() {
        return docFolder + '/' + dirName + '/' + OCRFNAME;
    }

    /**
     * Formats getSize as MB from 1024*1024 bytes upward and as KB below that, adding 0.009 before
     * rounding to two places: 1572864 bytes gives 1.509, printed as 1.51MB, and 512000 bytes gives
     * 500.009, printed as 500.01KB. String.format uses the default locale, so the decimal mark can
     * differ.
     */
    String getSizeString() {
        long s=getSize();

        float mb= (float)s/1024/1024;
        String s_mb;
        if (mb>=1)
            s_mb=String.format("%.2fMB",mb+0.009);
        else {
            float kb=(float)s/1024;
            s_mb=String.format("%.2fKB",kb+0.009);
        }

        return s_mb;
    }

    /**
     * Loads shot.jpg or page.jpg, turns it upright from its EXIF orientation and converts it to
     * RGB_565, with isScreen passed on to Utils.decodeFile. Returns null when the file is missing
     * or loading throws or runs out of memory.
     */
    private Bitmap getBitmap(boolean isShot, boolean isScreen) {
        try {
            String strFile;
            if (isShot) {
                strFile = getShotFileName();
            } else {
                strFile = getPageFileName();
            }
            File imgFile = new File(strFile);
            if (imgFile.exists()) {
                Bitmap bm=Utils.decodeFile(strFile, isScreen);

                // Only the page image feeds the grey test, and only while isGrey is still false.
                if (!isShot && !isGrey)
                    isGrey=Utils.isGrey(bm);

                // Any failure or out-of-memory while rotating keeps the unrotated bitmap rather
                // than failing the whole load.
                try {
                    // rotate if nessesary
                    ExifInterface exif = new ExifInterface(strFile);
                    int orient = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);


                    float rt = 0;
                    switch (orient) {
                        case ExifInterface.ORIENTATION_ROTATE_180:
                            rt = 180.0f;
                            break;
                        case ExifInterface.ORIENTATION_ROTATE_270:
                            rt = 270.0f;
                            break;
                        case ExifInterface.ORIENTATION_ROTATE_90:
                            rt = 90.0f;
                            break;
                    }

                    // Any orientation value other than the three rotations leaves the bitmap as
                    // decoded.
                    if (rt != 0.0f) {
                        Matrix m = new Matrix();
                        m.postRotate(rt, 0.0f, 0.0f);
                        int w = bm.getWidth();
                        int h = bm.getHeight();
                        // The pivot has no effect on the result because createBitmap places the
                        // rotated image inside its new bounds; 90 and 270 swap width and height.
                        Bitmap bm1 = Bitmap.createBitmap(bm, 0, 0, w, h, m, true);
                        bm.recycle();
                        bm = bm1;
                    }
                } catch (Exception | OutOfMemoryError e) {
                }

                // RGB_565 uses half the memory of ARGB_8888; if the copy fails, the bitmap is
                // returned in its original config.
                if (bm.getConfig() !=Bitmap.Config.RGB_565) {
                    try {
                        Bitmap bm1 = bm.copy(Bitmap.Config.RGB_565, true);
                        bm.recycle();
                        bm=bm1;
                    }
                    catch (Exception | OutOfMemoryError e) {
                    }
                }

                return bm;
            }
        } catch (Exception | OutOfMemoryError e) {
        }
        return null;
    }

    /**
     * Synchronized with savePageBitmap and saveShotBitmap on the same object, so a read here never
     * runs while one of those writes.
     */
    synchronized public Bitmap getPageBitmap(boolean isScreen) {
        return getBitmap(false, isScreen);
    }

    public Bitmap getShotBitmap(boolean isScreen) {
        return getBitmap(true, isScreen);
    }

    /**
     * Returns the live array, so changes made by the caller alter this page's corners directly.
     */
    public Point[] getCorners() {
        return clipcorners;
    }

    /**
     * Deletes the whole page folder from disk and then removes this page from the clipboard.
     */
    public void removeContent() {
        String dirName1= docFolder + '/' + dirName;

        Utils.deleteFolder(dirName1);
        Clipboard.deletePage(this);
    }

    /**
     * Copies each of the first four points, so the caller can reuse its array afterwards; corners
     * must hold at least four non-null points.
     */
    public void setCorners(Point[] corners) {
        for (int i=0;i<4;i++) {
            clipcorners[i]=new Point(corners[i]);
        }
    }

    /**
     * True when the corners equal the full-frame default. A null array or null first corner is
     * first rebuilt as that default, so this check can also change state.
     */
    public boolean isCornersReseted() {
        if (clipcorners == null || clipcorners[0] == null) {
            if (clipcorners == null) clipcorners = new Point[4];
            clipcorners[0] = new Point(0, 0);
            clipcorners[1] = new Point(CORNERPRECISION, 0);
            clipcorners[2] = new Point(CORNERPRECISION, CORNERPRECISION);
            clipcorners[3] = new Point(0, CORNERPRECISION);
            return true;
        }
        return !(clipcorners[0].x != 0 || clipcorners[0].y != 0 ||
                clipcorners[1].x != CORNERPRECISION || clipcorners[1].y != 0 ||
                clipcorners[2].x != CORNERPRECISION || clipcorners[2].y != CORNERPRECISION ||
                clipcorners[3].x != 0 || clipcorners[3].y != CORNERPRECISION);
    }

    /**
     * Resets in place when the points exist, so arrays obtained earlier from getCorners see the
     * change.
     */
    public void resetCorners() {
        if (clipcorners == null || clipcorners[0] == null) {
            if (clipcorners == null) clipcorners = new Point[4];
            clipcorners[0] = new Point(0, 0);
            clipcorners[1] = new Point(CORNERPRECISION, 0);
            clipcorners[2] = new Point(CORNERPRECISION, CORNERPRECISION);
            clipcorners[3] = new Point(0, CORNERPRECISION);
        } else {
            clipcorners[0].x = 0;
            clipcorners[0].y = 0;
            clipcorners[1].x = CORNERPRECISION;
            clipcorners[1].y = 0;
            clipcorners[2].x = CORNERPRECISION;
            clipcorners[2].y = CORNERPRECISION;
            clipcorners[3].x = 0;
            clipcorners[3].y = CORNERPRECISION;
        }
    }

    /**
     * Stores bmIn as page.jpg at the given JPEG quality, in grey when isGrey is set, then
     * refreshes page.dat and drops the cached icon so getPageIcon rebuilds it. With thumb true it
     * writes the new icon itself at quality 85. The caller's bitmap is never recycled here; only a
     * grey copy made from it is.
     */
    synchronized public void  savePageBitmap(Bitmap bmIn, int quality, boolean thumb, boolean crud) {
        try {
            // When crud is true a Watermark is constructed on bmIn before the grey conversion and
            // the write.
            if (crud)
                new Watermark(bmIn);

            Bitmap bm;
            if (isGrey)
                bm=Utils.convertToGrey(bmIn);
            else
                bm=bmIn;
            if (bm != null) {
                FileOutputStream fOut = new FileOutputStream(getPageFileName());
                // When compress fails, page.dat and the icon are left untouched.
                if (!bm.compress(Bitmap.CompressFormat.JPEG, quality, fOut)) {
                    fOut.close();
                    if (bm!=bmIn)
                        bm.recycle();
                } else {
                    fOut.close();

                    File file=new File(docFolder+'/'+dirName+"/icon.jpg");
                    file.delete();
                    //recache icon
                    file=new File(docFolder+'/'+dirName+"/icon.jpg");
                    if (file !=null && file.exists())
                        file.delete();

                    // save runs after every successful write, so the corners and delayed settings
                    // held in memory reach page.dat together with the new image.
                    save();

                    if (!thumb) {
                        if (bm!=bmIn)
                            bm.recycle();
                    }
                    else {
                        file = new File(docFolder + '/' + dirName + "/icon.jpg");

                        int w = bm.getWidth();
                        int h = bm.getHeight();
                        int iconWW = (int) (iconW * Globals.getDisplayDensity() + 0.5f);
                        int iconHH = (int) (iconH * Globals.getDisplayDensity() + 0.5f);

                        float scale;
                        // Same fit rule as getPageIcon: the relatively longer side decides the
                        // scale.
                        if (w * iconHH > h * iconWW)
                            scale = (float) iconWW / (float) w;
                        else
                            scale = (float) iconHH / (float) h;
                        Bitmap bmThumb = Bitmap.createBitmap((int) (w * scale), (int) (h * scale), Bitmap.Config.ARGB_8888);

                        Canvas canvas = new Canvas(bmThumb);
                        final Paint p = new Paint();
                        p.setFilterBitmap(true);
                        p.setAntiAlias(true);
                        Rect src = new Rect(0, 0, w, h);
                        Rect dst = new Rect(0, 0, (int) (w * scale), (int) (h * scale));
                        canvas.drawBitmap(bm, src, dst, p);

                        FileOutputStream fOut1 = new FileOutputStream(file);
                        bmThumb.compress(Bitmap.CompressFormat.JPEG, 85, fOut1);

                        // createBitmap made a new bitmap, so the thumbnail is released once it has
                        // been written.
                        if (bmThumb !=bm)
                            bmThumb.recycle();
                        fOut1.close();
                        if (bm!=bmIn)
                            bm.recycle();
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * The flags are ints so they fit page.dat; only the value 1 counts as true.
     */
    public boolean getDelayedProcessing() {
        return delayedProcessing==1;
    }

    void setDelayedProcessing(boolean pr) {
        delayedProcessing =(pr?1:0);
    }

    /**
     * Marks the page for later processing with the given preset and auto-crop choice; the values
     * persist only after save.
     */
    public void needProcessing(int preset,boolean autocrop) {
        delayedProcessing =1;
        delayedPreset =preset;
        delayedAutoCrop =(autocrop?1:0);
    }

    public int getDelayedPreset() {
        return delayedPreset;
    }

    public boolean getDelayedAutoCrop() {
        return delayedAutoCrop==1;
    }

    /**
     * Path of page.jpg for a page given by names alone, without creating a Page object.
     */
    public static String getPageBitmapFile(Activity activity, String work_dir, String doc_name, String page_name) {
        String strFile = Globals.docsFolder(activity) + '/' + work_dir + '/' + doc_name + '/' + page_name + '/' + PAGEFNAME;
        return strFile;
    }

    /**
     * Copies page.jpg to a temporary file named from strLvd and hands that copy to SendPicture as
     * a JPEG, so sharing works on the copy rather than on page.jpg.
     */
    public void send(Activity ctx, String strLvd) {
        String strTmp = Utils.tmpImageFile(ctx, Utils.normalizeFName(strLvd));
        Utils.copyFile(getPageFileName(), strTmp);
        new SendPicture(strTmp, "image/jpeg", ctx, ctx.getString(R.string.sendimg), strLvd);
    }

    /**
     * Starts a new undo point: clears both history files, then copies the current page.jpg to
     * bu.jpg. Call it before page.jpg is changed.
     */
    public void updateBU() {
        deleteUndoRedo();
        Utils.copyFile(getPageFileName(), getBUFileName());
    }

    private String getBUFileName() {
        return docFolder + '/' + dirName + '/' + BUFNAME;
    }
    private String getRedoFileName() {
        return docFolder + '/' + dirName + '/' + REDOFNAME;
    }
    /**
     * Whether undo or redo is possible depends only on the file existing, so the history survives
     * reopening the page.
     */
    public boolean canUndo() {
        File file = new File(getBUFileName());
        return file.exists();
    }
    public boolean canRedo() {
        File file = new File(getRedoFileName());
        return file.exists();
    }

    public void deleteUndoRedo() {
        File file = new File(getBUFileName());
        file.delete();
        file = new File(getRedoFileName());
        file.delete();
    }

    /**
     * Single-step undo: the current image goes to redo.jpg, bu.jpg is restored as page.jpg and
     * then deleted, so a second undo does nothing until updateBU or redo runs.
     */
    public void undo() {
        if (canUndo()) {
            Utils.copyFile(getPageFileName(), getRedoFileName());
            Utils.copyFile(getBUFileName(), getPageFileName());
            File file = new File(getBUFileName());
            file.delete();
        }
    }

    /**
     * Mirror of undo: the current image becomes bu.jpg, then redo.jpg is restored as page.jpg and
     * deleted.
     */
    public void redo() {
        if (canRedo()) {
            Utils.copyFile(getPageFileName(), getBUFileName());
            Utils.copyFile(getRedoFileName(), getPageFileName());
            File file = new File(getRedoFileName());
            file.delete();
        }
    }

    /**
     * Rotates the upright, RGB_565 shot by any angle and rewrites shot.jpg at quality 85; crop
     * corners follow only for exactly 90 or -90.
     */
    public void rotateShot(int angle) {
        Bitmap bmSrc=getBitmap(true,false);
        if (bmSrc!=null) {
            Matrix mtx = new Matrix();
            mtx.postRotate(angle);

            Bitmap bm = Bitmap.createBitmap(bmSrc, 0, 0, bmSrc.getWidth(), bmSrc.getHeight(), mtx, true);

            try {
                FileOutputStream fOut = new FileOutputStream(getShotFileName());
                bm.compress(Bitmap.CompressFormat.JPEG,85,fOut);
                fOut.close();

                //fix corner here
                if (angle== 90)
                    rotateCornersCW();
                if (angle==-90)
                    rotateCornersCCW();
            } catch (Throwable e) {
            }
        }
    }

    /**
     * Remaps corners for a quarter turn of the image without touching any file; any other value is
     * ignored.
     */
    public void rotateCorners(int dAngle) {
        if (dAngle== 90)
            rotateCornersCW();
        if (dAngle==-90)
            rotateCornersCCW();
    }

    /**
     * Under a clockwise quarter turn a point (x, y) moves to (P - y, x), with P = CORNERPRECISION.
     * Indices shift by one so slot 0 is still the top-left: the old bottom-left (0, P) becomes (0,
     * 0).
     */
    private void rotateCornersCW() {
        if (clipcorners == null || clipcorners[0] == null) {
            if (clipcorners == null) clipcorners = new Point[4];
            clipcorners[0] = new Point(0, 0);
            clipcorners[1] = new Point(CORNERPRECISION, 0);
            clipcorners[2] = new Point(CORNERPRECISION, CORNERPRECISION);
            clipcorners[3] = new Point(0, CORNERPRECISION);
        } else {
            // A snapshot is needed because the slots are updated in place, and later lines would
            // otherwise read corners already overwritten.
            Point[] orig_corners = new Point[4];
            for (int i = 0; i < 4; i++)
                orig_corners[i] = new Point(clipcorners[i]);

            clipcorners[0].x = CORNERPRECISION - orig_corners[3].y;
            clipcorners[0].y = orig_corners[3].x;
            clipcorners[1].x = CORNERPRECISION - orig_corners[0].y;
            clipcorners[1].y = orig_corners[0].x;
            clipcorners[2].x = CORNERPRECISION - orig_corners[1].y;
            clipcorners[2].y = orig_corners[1].x;
            clipcorners[3].x = CORNERPRECISION - orig_corners[2].y;
            clipcorners[3].y = orig_corners[2].x;
        }
    }


    /**
     * Inverse of rotateCornersCW: (x, y) moves to (y, P - x), and slot 0 comes from the old
     * top-right, so (P, 0) becomes (0, 0).
     */
    private void rotateCornersCCW() {
        if (clipcorners == null || clipcorners[0] == null) {
            if (clipcorners == null) clipcorners = new Point[4];
            clipcorners[0] = new Point(0, 0);
            clipcorners[1] = new Point(CORNERPRECISION, 0);
            clipcorners[2] = new Point(CORNERPRECISION, CORNERPRECISION);
            clipcorners[3] = new Point(0, CORNERPRECISION);
        } else {
            Point[] orig_corners = new Point[4];
            for (int i = 0; i < 4; i++)
                orig_corners[i] = new Point(clipcorners[i]);

            clipcorners[0].x = orig_corners[1].y;
            clipcorners[0].y = CORNERPRECISION - orig_corners[1].x;
            clipcorners[1].x = orig_corners[2].y;
            clipcorners[1].y = CORNERPRECISION - orig_corners[2].x;
            clipcorners[2].x = orig_corners[3].y;
            clipcorners[2].y = CORNERPRECISION - orig_corners[3].x;
            clipcorners[3].x = orig_corners[0].y;
            clipcorners[3].y = CORNERPRECISION - orig_corners[0].x;
        }
    }

    /**
     * Slot 0 of ocrProgress, which ocr resets to 0 at its start and sets to the word count at its
     * end.
     */
    public int getCurNumWords() {
        return ocrProgress[0];
    }

    /**
     * Any nonzero value makes ocr return {0,0} if it is set before recognition starts or after it
     * finishes; ocr never clears it.
     */
    public void setOcrCancel(int cancel) {
        ocrProgress[1]=cancel;
    }

    /**
     * Runs Tesseract on page.jpg with the language from Preferences and returns {word count,
     * average confidence}, or {0,0} when the data path is missing, the run is cancelled or nothing
     * is found. A successful run writes plain text to page.txt, hOCR to page.html and word boxes
     * to page.ocr.
     */
    public int[] ocr(Activity activity) {
        String dataPath=Ocr.getDataPath(activity);
        if (dataPath==null)
            return new int[] {0,0};

        String lang=Preferences.getOcrLanguage(activity);
        ocrProgress[0]=0;
        if (ocrProgress[1]!=0)
            return new int[] {0,0};

        TessBaseAPI tessBaseAPI = new TessBaseAPI();
        tessBaseAPI.init(dataPath, lang);
        Bitmap bm=getPageBitmap(false);
        if (bm==null) {
            tessBaseAPI.end();
            return new int[] {0,0};
        }
        // Converted to ARGB_8888 before setImage; if the copy fails, the RGB_565 bitmap is passed
        // as it is.
        if (bm.getConfig()!= Bitmap.Config.ARGB_8888) {
            try {
                Bitmap bm1=bm.copy(Bitmap.Config.ARGB_8888,true);
                bm.recycle();
                bm=bm1;
            } catch (Exception | OutOfMemoryError e) {
            }
        }
        tessBaseAPI.setImage(bm);
        tessBaseAPI.recognize(ocrProgress);
        if (ocrProgress[1]!=0) {
            tessBaseAPI.end();
            return new int[] {0,0};
        }
        String str=tessBaseAPI.getUTF8Text();
        // An empty result returns before any file is written, so OCR files from an earlier run
        // stay in place.
        if (str.length()==0) {
            tessBaseAPI.end();
            return new int[] {0,0};
        }
        Utils.writeStringToFile(str,getTextFileName());
        str=tessBaseAPI.getHOCRText(0);
        Utils.writeStringToFile(str,getHOCRFileName());

        // page.ocr layout: an 8-byte header of int word count and float average confidence, then
        // for each word with text four ints of its box from getBoundingBox, an int length and that
        // many UTF-16 chars.
        ResultIterator iter=tessBaseAPI.getResultIterator();
        if (iter==null) {
            tessBaseAPI.end();
            return new int[] {0,0};
        }
        iter.begin();
        float conf=0.0f;
        int level= TessBaseAPI.PageIteratorLevel.RIL_WORD;
        int n=0;
        FileOutputStream fOut=null;
        File file = new File(getOCRFileName());
        FileChannel fc=null;
        try {
            fOut = new FileOutputStream(file);
            fc=fOut.getChannel();
            // leave room for the header (word count and confidence)
            fc.position(8L);
        } catch (Exception e) {
        }

        // Each record is written as soon as its word is read, so only the running count and
        // confidence sum stay in memory; every iterated word adds to conf, while only words with
        // text get a record and raise n.
        do {
            String text=iter.getUTF8Text(level);
            int[] box=iter.getBoundingBox(level);
            float c=iter.confidence(level);
            conf+=c;

            int l=text.length();
            if (fc!=null && l>0) {
                n++;
                // Five ints plus two bytes per char: the word "scan" takes 20 + 8 = 28 bytes.
                ByteBuffer buffer=ByteBuffer.allocateDirect(5*4 + l*2);
                int i;
                for (i=0;i<4;i++) {
                    buffer.putInt(box[i]);
                }
                buffer.putInt(l);
                char[] buf=new char[l];
                text.getChars(0,l,buf,0);
                for (i=0;i<l;i++) {
                    buffer.putChar(buf[i]);
                }
                buffer.position(0);
                try {
                    fc.write(buffer);
                } catch (IOException e) {
                }
            }
        } while (iter.next(level));
        conf/=n;

        // The header goes last, once n and the average are known, into the 8 bytes skipped at the
        // start.
        if (fc!=null) {
            try {
                fc.position(0L);
                ByteBuffer buffer=ByteBuffer.allocateDirect(8);
                buffer.putInt(n);
                buffer.putFloat(conf);
                buffer.position(0);
                fc.write(buffer);
                fc.force (false);
                fc.close();
                fOut.flush();
                fOut.close();

            } catch (IOException e) {
            }
        }
        tessBaseAPI.end();
        if (n==0)
            return new int[] {0,0};

        // The return value drops the fraction of the confidence; page.ocr keeps the float.
        ocrProgress[0]=n;
        return new int[] {n,(int)conf};
    }

    /**
     * Returns an empty string when no OCR text has been saved.
     */
    public String getOCRText() {
        String f=getTextFileName();
        if (!(new File(f)).exists())
            return "";
        return Utils.readStringFromFile(f);
    }

    /**
     * Adds each word from page.ocr to the PDF at the place it had in page.jpg, mapped into box,
     * given as x, y, width and height. Only the image header is decoded, to get the pixel size
     * used for scaling. A short file ends the loop quietly, keeping the words already added.
     */
    public void addTextLayer(PDFWriter pdfWriter, int[] box) {

        File file = new File(getOCRFileName());
        if (!file.exists()) return;

        BitmapFactory.Options opt=new BitmapFactory.Options();
        opt.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(getPageFileName(),opt);
        int scaleW=opt.outWidth,scaleH=opt.outHeight;

        FileInputStream fIn = null;
        try {
            fIn = new FileInputStream(file);

            FileChannel fc = fIn.getChannel();
            ByteBuffer buffer=ByteBuffer.allocateDirect(8);
            buffer.position(0);
            while (buffer.remaining() > 0) {
                int nBytes = fc.read(buffer);
                if (nBytes == -1)
                    return;
            }
            buffer.position(0);
            int n=buffer.getInt();
            buffer.getFloat();
            int i=0;
            while (i<n) {
                buffer=ByteBuffer.allocateDirect(4*4);
                buffer.position(0);
                while (buffer.remaining() > 0) {
                    int nBytes = fc.read(buffer);
                    if (nBytes == -1) 	return;
                }
                buffer.position(0);
                int[] xywh=new int[4];
                int l;
                int k;
                buffer.position(0);
                for (k=0;k<4;k++) xywh[k]=buffer.getInt();

                buffer=ByteBuffer.allocateDirect(4);
                buffer.position(0);
                while (buffer.remaining() > 0) {
                    int nBytes = fc.read(buffer);
                    if (nBytes == -1) 	return;
                }
                buffer.position(0);
                l=buffer.getInt();
                buffer=ByteBuffer.allocateDirect(l*2);
                buffer.position(0);
                while (buffer.remaining() > 0) {
                    int nBytes = fc.read(buffer);
                    if (nBytes == -1) 	return;
                }
                char[] buf=new char[l];
                buffer.position(0);
                for (k=0;k<l;k++) buf[k]=buffer.getChar();
                String str=new String(buf);
                str=str+" ";
                // Word boxes are left, top, right and bottom in image pixels, scaled into box:
                // with a 1200x1600 image and box (0, 0, 600, 800), the word (100, 200, 300, 240)
                // becomes (50, 100, 150, 120).
                xywh[0]=xywh[0]*box[2]/scaleW + box[0];
                xywh[1]=xywh[1]*box[3]/scaleH + box[1];
                xywh[2]=xywh[2]*box[2]/scaleW + box[0];
                xywh[3]=xywh[3]*box[3]/scaleH + box[1];
                // Flips to a bottom-up y and raises the baseline by a quarter of the word height,
                // 2*box[1] + box[3] - bottom + height/4, so the example gives 0 + 800 - 120 + 5 =
                // 685.
                int y=box[1]*2+box[3]-xywh[3]+(xywh[3]-xywh[1])/4;

                // Twice the average char width, in integer division: "hello " is six chars with
                // the added space, so a width of 100 gives 100/6 = 16 and a size of 32. A word
                // narrower than its length gives 0, which is raised to 1 below.
                int fontSz=(xywh[2]-xywh[0])/str.length()*2;
                i++;

                fontSz=Math.max(1,fontSz);
                pdfWriter.addText(xywh[0], y,fontSz, str);
            }

        } catch (Exception e) {
        } finally {
            if (fIn != null) try { fIn.close(); } catch (IOException e) { }
        }
    }

//Signature

    public void initSignature(Context ctx) {
        // Creates a Signature tied to this page; it stays set until applySignature succeeds or
        // freeSignature clears it.
        signature=new Signature(ctx,this);
    }

    public Signature getSignature() {
        return signature;
    }

    public void freeSignature() {
        signature=null;
    }

    /**
     * Does nothing when initSignature has not been called.
     */
    public void newSignature(Context ctx) {
        if (signature !=null)
            signature.newSignature(ctx,this);
    }

    /**
     * Draws the signature bitmap, scaled into signature.rect, over the page image and writes
     * page.jpg at the preferred quality. Unlike savePageBitmap, it does no grey conversion, keeps
     * the cached icon and does not call save. The signature is cleared only after the write; any
     * failure, including out-of-memory, is swallowed and leaves it set.
     */
    public void applySignature(Context ctx) {
        try {
            if (signature != null) {

                Bitmap bm = getPageBitmap(false);
                Bitmap bs = signature.getBitmap();
                Canvas cv = new Canvas(bm);
                Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                Rect src = new Rect(0, 0, bs.getWidth(), bs.getHeight());
                cv.drawBitmap(bs, src, signature.rect, paint);

                File file = new File(getPageFileName());
                OutputStream fOut = new FileOutputStream(file);
                bm.compress(Bitmap.CompressFormat.JPEG, Preferences.getQuality(ctx), fOut);
                fOut.flush();
                fOut.close();
                signature = null;

            }
        } catch (Throwable e){
        }
    }

    /**
     * Removes the three OCR outputs; File.delete simply returns false for a file that does not
     * exist.
     */
    public void deleteOcrFiles() {
        (new File(getTextFileName())).delete();
        (new File(getHOCRFileName())).delete();
        (new File(getOCRFileName())).delete();
    }

    /**
     * Overwrites shot.jpg only; page.jpg, the corners and the icon cache are left unchanged.
     */
    synchronized public void saveShotBitmap(Bitmap bm, int quality) {
        try {
            FileOutputStream fOut = new FileOutputStream(getShotFileName());
            bm.compress(Bitmap.CompressFormat.JPEG, quality, fOut);
            fOut.close();
        } catch (Exception e) {
        }
    }

}
