/*
 * Lays a document's scanned pages onto printable sheets, a grid of one column and one to four
 * rows. It keeps two structures in step: sheets, a list of PageGroup, and the flat page list that
 * callers pass into each method. save writes the layout with Java serialization to
 * doc_template.dat in the document folder. load reads it back, recomputes the transient grid and
 * swaps each stored page for the document's live page with the same pageName. Each PageGroup acts
 * as one ScanPage: it renders its members into combined_page.jpg, builds a scaled icon, and
 * forwards text, OCR and save calls to its members.
 */
package com.zenvetec.mdscan;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;

public class PageLayout implements Serializable {
    /**
     * Each element is a PageGroup; addPage, insertAt and fillSheets put at most columns * rows
     * pages in one.
     */
    private ArrayList sheets;
    /**
     * Not serialized, so it is null after load until setDocument runs; save, deleteTemplate and
     * getPageCount all need it.
     */
    private transient Document document;

    /**
     * Page and cell sizes are in the units that dpi turns into pixels; these fields and landscape
     * and dpi are written by save.
     */
    private float cellWidth = 0;
    private float cellHeight = 0;
    private float pageWidth = 0;
    private float pageHeight = 0;
    private boolean landscape = true;
    private int dpi = 300;
    /**
     * columns, rows and zoom are transient and come back as zero after deserialization, so
     * computeGrid must run before anything divides by columns or rows.
     */
    private transient int columns = 1;

    private transient int rows = 1;
    private transient float zoom = 1.0f;
    private boolean enabled = true;
    public PageLayout(Context context, float pageWidth, float pageHeight, float cellWidth, float cellHeight)
    {
        this.pageWidth = pageWidth;
        this.pageHeight = pageHeight;
        this.cellWidth = cellWidth;
        this.cellHeight = cellHeight;
        computeGrid();
        sheets = new ArrayList();

    }

    public static String getIconFileName() {
        return "combined_icon.jpg";
    }

    private void computeGrid()
    {
        columns = 1;
        // Rows are how many cells fit the page height, each with 10% extra height, clamped to
        // 1..4. For example, pageHeight 11 and cellHeight 3.5 give 11 / 3.85 = 2.86, so 2 rows.
        // Every call also resets landscape to true.
        rows = (int) (pageHeight / (1.1 * cellHeight));
        if (rows < 1)
            rows = 1;
        if (rows > 4)
            rows = 4;
        landscape=true;
    }


    static PageLayout load(Context context, Document doc) {
        // Returns null when no template file exists, and also when reading it fails for any
        // reason.
        File file = new File(doc.getPath() + "/doc_template.dat");

        if (!file.exists())
            return null;

        try {
            FileInputStream inStream = new FileInputStream(file);
            Object o = null;
            try {
                // A class the stream names that TemplateInputStream rejects throws here and ends
                // in the catch below.
                TemplateInputStream p = new TemplateInputStream(inStream);

                o = p.readObject();

                p.close();
            } finally {
                inStream.close();
            }

            if (o instanceof PageLayout) {
                PageLayout pl = (PageLayout) o;


                // The document and the grid are transient, so both are restored before the layout
                // is used.
                pl.setDocument(doc);
                pl.computeGrid();

                // Deserialized pages are new objects; each is replaced by the document's page
                // object with the same pageName, searching inside the document's own groups as
                // well. In the group branch the break leaves only the inner iterator, so the scan
                // over the document's pages goes on.
                if (doc.getPageCount() != 0) {
                    Iterator si = pl.sheets.iterator();
                    while (si.hasNext()) {
                        PageGroup g = (PageGroup) si.next();
                        int nPage = g.pages.size();
                        for (int j = 0; j < nPage; ++j) {
                            int count = doc.getPageCount();
                            ScanPage opage = (ScanPage) g.pages.get(j);

                            for (int i = 0; i < count; ++i) {
                                ScanPage p_ = doc.getPage(i);
                                if (p_ instanceof PageGroup) {
                                    Iterator j_ = ((PageGroup) p_).pages.iterator();
                                    while (j_.hasNext()) {
                                        ScanPage osub = (ScanPage) j_.next();

                                        if (osub.pageName.compareTo(opage.pageName) == 0) {
                                            g.pages.set(j, osub);
                                            break;
                                        }
                                    }
                                } else if (p_.pageName.compareTo(opage.pageName) == 0) {
                                    g.pages.set(j, p_);
                                    break;
                                }
                            }
                        }

                    }
                }
                return pl;
            }

        } catch (Throwable e) {
            // an unreadable template yields no layout
        }
        return null;
    }


    /**
     * A sheet handled as one page. Its members are drawn into a grid and cached as
     * combined_page.jpg and combined_icon.jpg under the first member's folder. offset picks the
     * member used for thumbnails and by replacePage.
     */
    class PageGroup extends ScanPage implements Serializable {
        ArrayList pages;
        private int offset;

        PageGroup() {
            pages = new ArrayList();
            offset = 0;
        }

        /**
         * Returns where member index goes on the sheet, in page units (pixels divided by dpi); the
         * sheet is cut into equal pixel slots and the cell is centred in its slot. With an 8.5 by
         * 11 page, dpi 300, one column, two rows and a 2 by 3.5 cell, index 1 falls in row 1. Then
         * offsetX = (2550 - 600) / 2 = 975 and offsetY = 1650 + (1650 - 1050) / 2 = 1950, so
         * bounds are 3.25, 6.5, 5.25, 10.0.
         */
        Placement computePlacement(int index, Bitmap bmp) {
            Placement data;
            data = new Placement();
            {
                float width = landscape ? pageWidth : pageHeight;
                float height = landscape ? pageHeight : pageWidth;

                int intWidth = (int) (width * dpi);
                int intHeight = (int) (height * dpi);
                int cellWidth1 = intWidth / columns;
                int cellHeight1 = intHeight / rows;

                int col = index % columns;
                int row = index / columns;
                Point size;
                if (bmp == null)
                    size = ((ScanPage) pages.get(index)).getPagePoint();
                else
                    size = new Point(bmp.getWidth(), bmp.getHeight());

                // The image is turned when its orientation differs from the cell's, that is a
                // portrait cell with a landscape image or the reverse; a square image or a square
                // cell is never turned.
                if ((PageLayout.this.cellHeight > PageLayout.this.cellWidth && size.y < size.x) ||
                        (PageLayout.this.cellHeight < PageLayout.this.cellWidth && size.y > size.x))
                    data.rotated = true;
                else
                    data.rotated = false;

                int offsetX = col * cellWidth1 + (cellWidth1 - (int) (cellWidth * dpi)) / 2;
                int offsetY = row * cellHeight1 + (cellHeight1 - (int) (cellHeight * dpi)) / 2;

                data.bounds = new RectF((float) offsetX / dpi, (float) offsetY / dpi,
                        (float) offsetX / dpi + cellWidth, (float) offsetY / dpi + cellHeight);
            }
            return data;

        }

        /**
         * Cycles offset through the members and wraps to 0 after the last, so repeated calls
         * rotate the thumbnail source.
         */
        public void advance() {
            int count = pages.size();

            ++offset;
            if (offset >= count)
                offset = 0;
        }

        /**
         * Draws every member onto a white sheet bitmap of page size times dpi and writes it as
         * JPEG quality 85 to getPageImagePath. A member whose bitmap is null leaves its cell
         * blank, and any failure is swallowed. The method is synchronized on the group, so two
         * renders of one group never run at once.
         */
        private synchronized void renderPageImage(Context context) {
            try {
                float xx[] = new float[2];
                xx[0] = pageWidth;
                xx[1] = pageHeight;
                int width = (int) ((PageLayout.this.landscape ? xx[0] : xx[1]) * PageLayout.this.dpi);
                int height = (int) ((PageLayout.this.landscape ? xx[1] : xx[0]) * PageLayout.this.dpi);

                // RGB_565 uses two bytes per pixel against four for ARGB_8888, and is chosen
                // unless the 24-bit preference is on.
                boolean c565 = !Preferences.isUse24Bit(context);

                Bitmap output = Bitmap.createBitmap(width, height, c565 ? Bitmap.Config.RGB_565 : Bitmap.Config.ARGB_8888);

                Canvas canvas = new Canvas(output);
                Paint paint = new Paint();
                canvas.drawColor(Color.WHITE);

                String resultPath = getPageImagePath();

                int count = pages.size();
                for (int i = 0; i < count; ++i) {
                    int col = i % PageLayout.this.columns;
                    int row = i / PageLayout.this.columns;

                    ScanPage opage = (ScanPage) pages.get(i);

                    Bitmap bmp = opage.loadBitmap(context, false, false, false);

                    if (bmp != null) {

                        Placement data = computePlacement(i, bmp);

                        // setMatrix replaces the canvas transform with a -90 degree turn about the
                        // cell centre in pixels; save and restore bring back the plain transform
                        // for the next member.
                        if (data.rotated) {
                            canvas.save();
                            Matrix matrix = new Matrix();
                            matrix.setRotate(-90, data.bounds.centerX() * dpi, data.bounds.centerY() * dpi);
                            canvas.setMatrix(matrix);
                        }
                        Rect src = new Rect(0, 0, bmp.getWidth(), bmp.getHeight());
                        Rect dst = new Rect((int) (data.bounds.left * dpi), (int) (data.bounds.top * dpi),
                                (int) (data.bounds.right * dpi), (int) (data.bounds.bottom * dpi));

                        // For a turned image the target is swapped to height by width about the
                        // same centre, so after the rotation it fills the cell. For a 600 by 1050
                        // cell, w = -450, and inset(-225, 225) gives 1050 by 600.
                        if (data.rotated) {
                            int w = dst.width() - dst.height();
                            dst.inset(w / 2, -w / 2);
                        }

                        canvas.drawBitmap(bmp, src, dst, paint);
                        if (data.rotated)
                            canvas.restore();

                        // Each member bitmap is recycled right after drawing, so only one is held
                        // beside the sheet bitmap.
                        bmp.recycle();
                    }

                }

                FileOutputStream out = new FileOutputStream(new File(resultPath));
                try {
                    output.compress(Bitmap.CompressFormat.JPEG, 85, out);
                } finally {
                    out.close();
                }

                output.recycle();
            } catch (Throwable e) {
                // rendering failures are ignored
            }
        }

        /**
         * Also sets folder and pageName from the first member, which deletePageImage and
         * deleteIcon use. A cached icon is decoded as it is. Otherwise the combined image is
         * rendered if absent, scaled to fit a 128 dp square and written as the icon at quality 95.
         * Returns null with no members, when decoding fails, or when writing the icon fails.
         */
        @Override
        public Bitmap getThumbnail(Context context) {

            if (pages == null || pages.size() == 0)
                return null;

            folder = ((ScanPage) pages.get(0)).folder;
            pageName = ((ScanPage) pages.get(0)).pageName;
            String path = folder + "/" + pageName + "/";
            String combined_icon = path + getIconFileName();
            File fileIcon = new File(combined_icon);
            Bitmap orig;

            if (fileIcon.exists() == true) {
                return BitmapFactory.decodeFile(combined_icon);
            } else {
                String filePath = path + "combined_page.jpg";
                File file = new File(filePath);


                if (file.exists() == false)
                    renderPageImage(context);

                int maxWidth = (int) (128 * AppConfig.getDisplayDensity() + 0.5f);
                int maxHeight = (int) (128 * AppConfig.getDisplayDensity() + 0.5f);

                try {
                    orig = BitmapFactory.decodeFile(filePath);
                } catch (Throwable e) {
                    return null;
                }

                if (orig == null)
                    return null;

                int origWidth = orig.getWidth();
                int origHeight = orig.getHeight();

                float scale;
                // The smaller of the two scales keeps both sides inside the box. With density 2
                // the box is 256 pixels; for 2550 by 3300, 2550 * 256 is not above 3300 * 256, so
                // scale = 256 / 3300 and the icon is about 197 by 256.
                if ((origWidth * maxHeight) > (origHeight * maxWidth)) {
                    scale = maxWidth / (float) origWidth;
                } else {
                    scale = maxHeight / (float) origHeight;
                }

                int width = (int) (origWidth * scale);
                int height = (int) (origHeight * scale);

                Bitmap scaled = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(scaled);

                Paint paint = new Paint();

                paint.setFilterBitmap(true);
                paint.setAntiAlias(true);
                Rect src = new Rect(0, 0, origWidth, origHeight);
                Rect dst = new Rect(0, 0, width, height);
                canvas.drawBitmap(orig, src, dst, paint);

                if (orig != scaled)
                    orig.recycle();

                try {
                    FileOutputStream out = new FileOutputStream(fileIcon);
                    scaled.compress(Bitmap.CompressFormat.JPEG, 95, out);
                    out.close();
                    return scaled;
                } catch (Exception e) {
                    return null;
                }
            }
        }

        /**
         * Like each path getter below, returns a fixed file name in the first member's page
         * folder, or an empty string when there are no members. As a side effect it stores that
         * folder and pageName on the group.
         */
        @Override
        public String getPageImagePath() {

            if (pages == null || pages.size() == 0)
                return "";

            folder = ((ScanPage) pages.get(0)).folder;
            pageName = ((ScanPage) pages.get(0)).pageName;

            String path = folder + "/" + pageName + "/combined_page.jpg";

            return path;
        }

        @Override
        protected String getBackupPath() {

            if (pages == null || pages.size() == 0)
                return "";

            folder = ((ScanPage) pages.get(0)).folder;
            pageName = ((ScanPage) pages.get(0)).pageName;
            String path = folder + "/" + pageName + "/combined_bu.jpg";

            return path;
        }

        @Override
        protected String getRedoPath() {

            if (pages == null || pages.size() == 0)
                return "";

            folder = ((ScanPage) pages.get(0)).folder;
            pageName = ((ScanPage) pages.get(0)).pageName;
            String path = folder + "/" + pageName + "/combined_redo.jpg";

            return path;
        }

        @Override
        public String getHtmlPath() {

            if (pages == null || pages.size() == 0)
                return "";

            folder = ((ScanPage) pages.get(0)).folder;
            pageName = ((ScanPage) pages.get(0)).pageName;
            String path = folder + "/" + pageName + "/combined_page.html";

            return path;
        }

        @Override
        public String getTextPath() {

            if (pages == null || pages.size() == 0)
                return "";

            folder = ((ScanPage) pages.get(0)).folder;
            pageName = ((ScanPage) pages.get(0)).pageName;
            String path = folder + "/" + pageName + "/combined_page.txt";

            return path;
        }

        @Override
        public String getOcrPath() {

            if (pages == null || pages.size() == 0)
                return "";

            folder = ((ScanPage) pages.get(0)).folder;
            pageName = ((ScanPage) pages.get(0)).pageName;
            String path = folder + "/" + pageName + "/combined_page.ocr";

            return path;
        }

        /**
         * True as soon as any member has an OCR file; false for no members.
         */
        @Override
        public boolean hasOcrFile() {

            Iterator si = pages.iterator();
            while (si.hasNext()) {
                ScanPage p = (ScanPage) si.next();
                if (p.hasOcrFile())
                    return true;
            }

            return false;
        }

        /**
         * True only when every member is modified; a group with no members counts as modified.
         */
        @Override
        public boolean isModified() {

            int count = pages.size();
            for (int i = 0; i < count; ++i) {
                ScanPage opage = (ScanPage) pages.get(i);
                if (opage.isModified() == false)
                    return false;
            }
            return true;
        }

        /**
         * Runs recognition on each member in turn. The first values are summed, and the second are
         * averaged with integer division, so 80 and 91 from two members give 85.
         */
        @Override
        public int[] recognizeText(Activity activity) {

            int total_c = 0;
            int total_w = 0;

            Iterator si = pages.iterator();
            while (si.hasNext()) {
                ScanPage p = (ScanPage) si.next();

                int[] ocr = p.recognizeText(activity);
                total_c += ocr[0];
                total_w += ocr[1];
            }
            total_w /= pages.size();
            int[] ret = new int[2];
            ret[0] = total_c;
            ret[1] = total_w;
            return ret;
        }

        /**
         * This path and the one in deleteIcon come from the folder and pageName fields, which the
         * path getters, getThumbnail and saveBitmapQuick set from the first member.
         */
        public void deletePageImage() {
            String resultPath = folder + "/" + pageName + "/combined_page.jpg";

            File file = new File(resultPath);
            file.delete();
        }

        public void deleteIcon() {
            String resultPath = folder + "/" + pageName + "/" + PageLayout.getIconFileName();
            File file = new File(resultPath);
            file.delete();
        }

        @Override
        public void deletePage() {
            int length = pages.size();
            for (int i = 0; i < length; ++i) {
                ScanPage opage = (ScanPage) pages.get(i);
                opage.deletePage();
            }
        }

        /**
         * Saves each member; member results are not checked and true is always returned.
         */
        @Override
        public boolean savePageData() {
            int length = pages.size();
            for (int i = 0; i < length; ++i) {
                ScanPage opage = (ScanPage) pages.get(i);
                opage.savePageData();
            }
            return true;
        }

        /**
         * Saves the combined page image; with updatePage the icon is rebuilt and the page change is reported.
         *
         * @param bmp        image to be saved
         * @param quality    JPEG quality
         * @param updatePage if true, rebuild the icon and report the change
         * @param watermark  if true, draw a watermark on the image first
         */
        @Override
        public synchronized void saveBitmapQuick(Context context, Bitmap bmp, int quality, boolean updatePage, boolean watermark) {
            if (pages == null || pages.size() == 0)
                return;

            folder = ((ScanPage) pages.get(0)).folder;
            pageName = ((ScanPage) pages.get(0)).pageName;


            try {

                // When isModified() holds, the image goes through Utils.convertToGrey; a null
                // result aborts without writing.
                if (watermark)
                    new WatermarkDrawer(bmp);

                Bitmap output;
                if (isModified())
                    output = Utils.convertToGrey(bmp);
                else
                    output = bmp;

                if (output == null)
                    return;

                String resultPath = getPageImagePath();
                FileOutputStream out = new FileOutputStream(resultPath);
                boolean written;
                try {
                    written = output.compress(Bitmap.CompressFormat.JPEG, quality, out);
                } finally {
                    out.close();
                }

                if (written == false) {
                    if (output != bmp)
                        output.recycle();
                    return;
                }

                // Stale icons are removed before savePageData. When updatePage is false no icon is
                // rebuilt here, and getThumbnail builds one later from the combined image just
                // written.
                String combined_icon = folder + "/" + pageName + "/combined_icon.jpg";
                File fileIcon = new File(combined_icon);
                fileIcon.delete();

                combined_icon = folder + "/" + pageName + "/combined_icon.jpg";
                fileIcon = new File(combined_icon);

                if (fileIcon.exists())
                    fileIcon.delete();

                savePageData();

                if (!updatePage) {
                    if (output != bmp)
                        output.recycle();

                    return;
                }


                File cache = new File(combined_icon);

                int wb = output.getWidth();
                int hb = output.getHeight();
                output.getConfig();

                // Uses the same fit-into-128-dp scaling as getThumbnail, but with quality 85 and
                // without bitmap filtering.
                int maxWidth = (int) (128 * AppConfig.getDisplayDensity() + 0.5f);
                int maxHeight = (int) (128 * AppConfig.getDisplayDensity() + 0.5f);

                float scale;
                if ((wb * maxHeight) > (hb * maxWidth)) {
                    scale = maxWidth / (float) wb;
                } else {
                    scale = maxHeight / (float) hb;
                }

                int width = (int) (wb * scale);
                int height = (int) (hb * scale);

                Bitmap scaled = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(scaled);

                Paint paint = new Paint();
                Rect src = new Rect(0, 0, wb, hb);
                Rect dst = new Rect(0, 0, width, height);
                canvas.drawBitmap(output, src, dst, paint);
                FileOutputStream iconOut = new FileOutputStream(cache);

                scaled.compress(Bitmap.CompressFormat.JPEG, 85, iconOut);

                if (scaled != output)
                    scaled.recycle();

                iconOut.close();
                if (output != bmp)
                    output.recycle();

                if (updatePage)
                    onPageChanged(context);


            } catch (Exception e) {
                return;
            }
        }

        /**
         * Joins the non-empty texts of the members, each followed by CRLF, and returns null when
         * no member has any text.
         */
        @Override
        public String getText() {

            String text = "";
            Iterator si = pages.iterator();
            boolean textIsNull = true;
            while (si.hasNext()) {
                ScanPage p = (ScanPage) si.next();
                String t1 = p.getText();
                if (t1 != null && t1.length() > 0) {
                    textIsNull = false;
                    text += t1 + "\r\n";
                }
            }

            if (textIsNull)
                return null;
            return text;
        }

        /**
         * The whole text goes to the first member only, so a later getText returns it followed by
         * the other members' own texts.
         */
        @Override
        public void setText(String text) {
            if (pages.size() > 0) {
                ScanPage p = (ScanPage) pages.get(0);
                p.setText(text);
            }

        }

        /**
         * Thumbnails come from the member at offset, clamped to the last member. Full images are
         * re-rendered first unless combined_page.jpg is strictly newer than every member's image,
         * then loaded through the superclass. File.lastModified gives 0 for a missing file, so a
         * missing member image alone does not force a render.
         */
        @Override
        protected Bitmap loadBitmap(Context context, boolean asThumbnail, boolean asPreview, boolean bAspect) {

            if (asThumbnail) {
                if (offset >= pages.size())
                    offset = pages.size() - 1;

                return ((ScanPage) pages.get(offset)).loadBitmap(context, asThumbnail, asPreview, bAspect);
            }

            File combined_page_file = new File(getPageImagePath());

            if (combined_page_file.exists()) {
                // the combined image is current only if every page is older than it
                boolean isUpdated = true;
                for (Object item : pages) {
                    ScanPage opage = (ScanPage) item;
                    File f1 = new File(opage.getPageImagePath());
                    if (f1.lastModified() >= combined_page_file.lastModified()) {
                        isUpdated = false;
                        break;
                    }
                }

                if (isUpdated)
                    return super.loadBitmap(context, asThumbnail, asPreview, bAspect);
            }

            renderPageImage(context);

            return super.loadBitmap(context, asThumbnail, asPreview, bAspect);
        }

        /**
         * Concatenates each member's readText followed by CRLF and, unlike getText, keeps empty
         * results.
         */
        @Override
        public String readText() {
            String text = "";
            Iterator si = pages.iterator();

            while (si.hasNext()) {
                ScanPage p = (ScanPage) si.next();

                String text1 = p.readText();
                text += text1 + "\r\n";
            }
            return text;
        }

        /**
         * Clears the combined files from every member's folder, not only the first's, so they go
         * even if member order changed after they were written.
         */
        public void deleteFiles() {
            if (pages == null || pages.size() == 0)
                return;
            Iterator si = pages.iterator();
            while (si.hasNext()) {
                ScanPage p = (ScanPage) si.next();

                String path = p.folder + "/" + p.pageName + "/";
                File file = new File(path + "combined_page.jpg");
                file.delete();
                file = new File(path + "combined_bu.jpg");
                file.delete();
                file = new File(path + "combined_redo.jpg");
                file.delete();

                file = new File(path + PageLayout.getIconFileName());
                file.delete();

                file = new File(path + "combined_page.txt");
                file.delete();
                file = new File(path + "combined_page.html");
                file.delete();
                file = new File(path + "combined_page.ocr");
                file.delete();
            }
        }

    }

    /**
     * Result of computePlacement: bounds in page units, and whether the image is drawn turned by
     * -90 degrees.
     */
    class Placement {
        public boolean rotated = false;
        public RectF bounds;
    }


    /**
     * Inserts at sheet sheetIndex while keeping sheets and the flat list in step; an index past
     * the last sheet appends through addPage. The flat position is sheetIndex * per-sheet plus the
     * sheet's size modulo per-sheet. With two per sheet, sheet 1 holding one page gives 3, and a
     * full sheet 1 gives 2. The position must not exceed pages.size(), or ArrayList.add throws.
     */
    public void insertAt(int sheetIndex, ScanPage newPage, ArrayList pages) {

        if (sheetIndex >= sheets.size()) {
            addPage(newPage, pages);
            return;
        }

        // Members go in one by one, each checking sheets.get(sheetIndex) for room; new sheets are
        // inserted at sheetIndex2, which moves forward after each insert. All members then enter
        // the flat list together at pos2.
        if (newPage instanceof PageGroup) {
            PageGroup g = (PageGroup) newPage;
            int count = g.pages.size();
            int sheet_images = columns * rows;
            PageGroup pageGroup1 = (PageGroup) sheets.get(sheetIndex);
            int pos = pageGroup1.pages.size() % sheet_images;
            int pos2 = sheetIndex * sheet_images + pos;
            int sheetIndex2 = sheetIndex;
            for (int j = 0; j < count; ++j) {
                ScanPage page2 = (ScanPage) g.pages.get(j);

                pageGroup1 = (PageGroup) sheets.get(sheetIndex);

                if (pageGroup1.pages.size() < sheet_images) {
                    pageGroup1.pages.add(page2);
                    pageGroup1.deleteIcon();
                    pageGroup1.deletePageImage();
                } else {
                    PageGroup group = new PageGroup();
                    sheets.add(sheetIndex2, group);
                    group.pages.add(page2);
                    sheetIndex2++;
                }
            }
            pages.addAll(pos2, g.pages);
        } else {

            int sheet_images = columns * rows;
            PageGroup pageGroup1 = (PageGroup) sheets.get(sheetIndex);
            int pos2 = sheetIndex * sheet_images + pageGroup1.pages.size() % sheet_images;


            // A sheet with room takes the page and loses its cached image and icon; a full sheet
            // gets a new one-page sheet inserted before it.
            if (pageGroup1.pages.size() < sheet_images) {
                pageGroup1.pages.add(newPage);
                pageGroup1.deleteIcon();
                pageGroup1.deletePageImage();
            } else {
                PageGroup group = new PageGroup();
                sheets.add(sheetIndex, group);
                group.pages.add(newPage);
            }

            pages.add(pos2, newPage);
        }
    }

    /**
     * Groups are flattened by recursion. A single page starts a new sheet when the flat count is a
     * multiple of columns * rows, and otherwise joins the last sheet; with two per sheet and three
     * pages already, 3 % 2 = 1, so the last sheet takes it. offset points at the new member so the
     * thumbnail follows it. The method assumes pages and sheets already agree.
     */
    public void addPage(ScanPage newPage, ArrayList pages) {

        if (newPage instanceof PageGroup) {
            PageGroup g = (PageGroup) newPage;
            int count = g.pages.size();
            for (int j = 0; j < count; ++j) {
                ScanPage page2 = (ScanPage) g.pages.get(j);
                addPage(page2, pages);
            }
        } else {
            int sheet_images = columns * rows;
            PageGroup pageGroup;

            if ((pages.size() % sheet_images) == 0) {
                pageGroup = new PageGroup();
                pageGroup.offset = pageGroup.pages.size();
                pageGroup.pages.add(newPage);

                sheets.add(pageGroup);
            } else {
                pageGroup = (PageGroup) sheets.get(sheets.size() - 1);
                pageGroup.offset = pageGroup.pages.size();

                pageGroup.pages.add(newPage);
                pageGroup.deleteIcon();
                pageGroup.deletePageImage();
            }
            pages.add(newPage);
        }
    }

    public void setDocument(Document document) {
        this.document = document;
    }

    /**
     * Needs document set; without the file, load returns null.
     */
    void deleteTemplate() {
        new File(document.getPath() + "/doc_template.dat").delete();
    }


    /**
     * Maps a sheet to the flat index of its offset member; sheet 2 with offset 1 at two per sheet
     * gives 5. A negative index gives 0. An index past the end gives (sheets - 1) * per-sheet - 1,
     * so 3 sheets of two give 3.
     */
    public int getGlobalIndex(int index) {

        if (index < 0)
            return 0;

        if (index >= sheets.size()) {
            return (sheets.size() - 1) * columns * rows - 1;
        }

        PageGroup g = (PageGroup) sheets.get(index);
        return index * columns * rows + g.offset;
    }

    public ScanPage getPage(int sheetIndex) {
        if (sheets == null || sheetIndex < 0 || sheetIndex >= sheets.size())
            return null;

        return (ScanPage) sheets.get(sheetIndex);
    }

    /**
     * Ceiling division: 5 pages at two per sheet need 3 sheets, and 0 pages need 0.
     */
    public int getSheetCount(int pages) {
        int ppp = columns * rows;
        return (pages + ppp - 1) / ppp;
    }

    /**
     * Rebuilds every sheet from the flat list in order, columns * rows per sheet with the last one
     * possibly partial. The old group objects and their offsets are dropped, and the new ones
     * start at offset 0.
     */
    public void fillSheets(ArrayList pages) {
        int length = pages.size();
        int sheet_images = columns * rows;
        int sheets1 = (length + sheet_images - 1) / sheet_images;
        sheets.clear();
        for (int i = 0; i < sheets1; ++i) {
            PageGroup g = new PageGroup();

            for (int j = i * sheet_images; j < (i + 1) * sheet_images; ++j) {
                if (j == pages.size())
                    break;
                g.pages.add((ScanPage) pages.get(j));
            }

            sheets.add(g);
        }
    }

    /**
     * Takes the sheet out and removes its members from the flat list. remove(p) is the Object
     * overload, matched by equals; when nothing matches, remove(sheetIndex2) is the int overload
     * and drops the element at the member's computed flat position.
     */
    public ScanPage removeSheet(int sheetIndex, ArrayList pages) {
        PageGroup g = (PageGroup) sheets.remove(sheetIndex);

        int count = g.pages.size();

        int sheet_images = columns * rows;
        for (int i = 0; i < count; ++i) {
            ScanPage p = (ScanPage) g.pages.get(i);

            if (pages.remove(p) == false) {
                int sheetIndex2 = sheet_images * sheetIndex + i;
                pages.remove(sheetIndex2);
            }
        }

        return g;
    }

    /**
     * Replaces the sheet's offset member in both lists with a single page; a group passed in is
     * ignored. The old member is deleted through deletePage, and the sheet's combined image and
     * icon are removed so they are built again.
     */
    public void replacePage(int sheetIndex, ScanPage page, ArrayList pages) {
        PageGroup g = (PageGroup) sheets.get(sheetIndex);
        if (page instanceof PageGroup)
            return;

        int sheet_images = columns * rows;
        pages.set(sheetIndex * sheet_images + g.offset, page);
        ScanPage p = (ScanPage) g.pages.set(g.offset, page);
        p.deletePage();
        g.deletePageImage();
        g.deleteIcon();
    }

    /**
     * Expects ceil(getPageTotal / per-sheet) sheets and calls document.updateStorage on a
     * mismatch, then returns sheets.size() as read after that call. Needs document set.
     */
    public int getPageCount() {
        if (sheets == null)
            return 0;

        int pages = document.getPageTotal();
        int ppp = columns * rows;
        int sheets1 = (pages + ppp - 1) / ppp;

        if (sheets1 != sheets.size()) {
            document.updateStorage();
        }

        return sheets.size();
    }

    /**
     * Fields marked transient, namely the document, the grid and zoom, are not written; any
     * failure is ignored.
     */
    void save() {

        File file = new File(document.getPath() + "/doc_template.dat");

        try {
            FileOutputStream outStream = new FileOutputStream(file);
            try {
                ObjectOutputStream p = new ObjectOutputStream(outStream);

                p.writeObject(this);

                p.close();
            } finally {
                outStream.close();
            }

        } catch (Throwable e) {
            // ignore if saving template failed
        }
    }

    /**
     * Reads back what save() wrote: only the app's own classes, lists, strings and boxed numbers
     * are resolved; any other class fails the read, and load() returns null.
     */
    static class TemplateInputStream extends java.io.ObjectInputStream {
        TemplateInputStream(java.io.InputStream in) throws java.io.IOException {
            super(in);
        }

        /**
         * The app package is matched by prefix and the other names exactly. Number appears in the
         * stream as the serializable superclass of Integer and Float, and Enum does the same for
         * any enum constant.
         */
        @Override
        protected Class<?> resolveClass(java.io.ObjectStreamClass desc) throws java.io.IOException, ClassNotFoundException {
            String name = desc.getName();
            if (name.startsWith("com.zenvetec.mdscan.") || name.equals(ArrayList.class.getName())
                    || name.equals(String.class.getName()) || name.equals(Number.class.getName())
                    || name.equals(Integer.class.getName()) || name.equals(Float.class.getName())
                    || name.equals(Boolean.class.getName()) || name.equals(Enum.class.getName())) {
                return super.resolveClass(desc);
            }
            throw new java.io.InvalidClassException(name, "not part of a page layout");
        }
    }
}
