/*
 * Turns the scanned pages of a Document into PDF output and imports PDFs back as pages. Export
 * goes through writeDocument for the whole document or exportCurrentPage for the current page;
 * each picks one of three writers from the PdfWriterMode preference: the PdfWriter encoder,
 * pdfwriter.PdfBuilder or the platform PdfDocument. Page sizes come from the paper size preference
 * in inches. Import runs openPdfUri or a chooser callback into convertPdf, which rasterises each
 * page to a JPEG and adds it to the Document singleton. Errors are not thrown to callers but
 * recorded in the shared AppConfig.lastError and errorDetail, which ProgressWorkTask callbacks
 * read in onFinished.
 */
package com.zenvetec.mdscan;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.pdf.PdfDocument;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.print.PrintManager;
import android.provider.DocumentsContract;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.print.PrintHelper;

import filepicker.DialogType;
import filepicker.FileCallback;
import filepicker.FileChooser;
import com.calroren.pdfreader.PDFiumCore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;

public abstract class PdfExporter {

    /**
     * Chosen by Preferences.getPdfWriter. writeDocument sends BASIC to writeEncodedPages, ADVANCED
     * to writeBitmapPages and SYSTEM to writePdfPages; exportCurrentPage sends ADVANCED to
     * exportPageEncoded, BASIC to exportPageImage and SYSTEM to exportPageDocument.
     */
    enum PdfWriterMode { PDF_WRITER_BASIC, PDF_WRITER_ADVANCED, PDF_WRITER_SYSTEM }

    /**
     * ADVANCED writer for the whole document, through pdfwriter.PdfBuilder. Plain pages are fitted
     * into the paper and may crop it; PageGroup pages are drawn child by child at their computed
     * placements. With the add-text preference, the text of all pages is gathered up front and
     * passed to the builder, and each page with its own OCR file gets a text layer. includeText is
     * only handed on to builder.writeTo.
     */
    private static void writeBitmapPages(Document doc, Context context,
                                         OutputStream stream, boolean includeText) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Reads only the first page's bounds, without decoding pixels; that one image sets the
        // orientation of every page in the document.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(doc.getPage(0).getPageImagePath(), options);
        float[] paper_size = new float[2];
        Preferences.getPaperSize(context, paper_size);
        float paper_width;
        float paper_height;
        // A landscape first image swaps the paper: with an 8.5 x 11 inch preference and a 3000 x
        // 2000 first image, every page gets 11 x 8.5.
        if (options.outWidth > options.outHeight) {
            paper_width = paper_size[1];
            paper_height = paper_size[0];
        } else {
            paper_width = paper_size[0];
            paper_height = paper_size[1];
        }
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        ActivityManager activityManager =
                (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        activityManager.getMemoryInfo(mi);
        long availableMegs = mi.availMem;
        boolean encodeOnFly = false;
        long size = doc.getTotalSize(context);
        // availMem is in bytes and the total size is compared with it unscaled apart from the
        // factor ten: a total of 100,000,000 against 800,000,000 available gives 1,000,000,000,
        // which is larger, so the builder encodes on the fly.
        if (size * 10 > availableMegs) {
            encodeOnFly = true;
        }

        int pageNo;
        int pageCount = doc.getPageCount();
        String allPagesText;
        String ocrSettings;
        // The page texts are joined with newlines into one string, so texts A and B become A\nB,
        // and are passed to the builder with the document's OCR settings; without the preference
        // both stay null.
        if (Preferences.isAddTextToPdf(context)) {
            ocrSettings = doc.getOcrSettings(context);
            allPagesText = null;
            for (pageNo = 0; pageNo < pageCount; pageNo++) {
                ScanPage page = doc.getPage(pageNo);
                String text = page.readText();
                if (allPagesText == null && text != null) {
                    allPagesText = text;
                } else {
                    allPagesText = allPagesText + "\n" + text;
                }
            }
        } else {
            allPagesText = null;
            ocrSettings = null;
        }
        pdfwriter.PdfBuilder builder = new pdfwriter.PdfBuilder(context, paper_width, paper_height,
                encodeOnFly, allPagesText, ocrSettings);
        try {
            for (pageNo = 0; pageNo < pageCount; pageNo++) {
                ScanPage page = doc.getPage(pageNo);
                // A text layer needs both the preference and an OCR file for this page.
                boolean has_ocr = Preferences.isAddTextToPdf(context) && page.hasOcrFile();
                // A group always fills the full paper, never cropped, and each child image goes to
                // the bounds computePlacement returns, drawn rotated when the placement says so.
                if (page instanceof PageLayout.PageGroup) {
                    PageLayout.PageGroup group = (PageLayout.PageGroup) page;
                    builder.startPage(context, paper_width, paper_height, has_ocr, true);
                    for (int gi = 0; gi < group.pages.size(); gi++) {
                        String child_path = ((ScanPage) group.pages.get(gi)).getPageImagePath();
                        PageLayout.Placement zb = group.computePlacement(gi, null);
                        if (zb.rotated) {
                            builder.drawRotatedImage(zb.bounds.left, zb.bounds.top,
                                    zb.bounds.width(), zb.bounds.height(), child_path);
                        } else {
                            builder.drawImage(zb.bounds.left, zb.bounds.top,
                                    zb.bounds.width(), zb.bounds.height(), child_path);
                        }
                    }
                } else {
                String imagePath;
                imagePath = page.getPageImagePath();
                BitmapFactory.Options imageDimensions = new BitmapFactory.Options();
                imageDimensions.inJustDecodeBounds = true;
                // Only the size is read here, to fit the image to the paper.
                BitmapFactory.decodeFile(imagePath, imageDimensions);
                int imageWidth = imageDimensions.outWidth;
                int imageHeight = imageDimensions.outHeight;

                float imageDrawWidth = paper_width;
                float imageDrawHeight = paper_height;

                // Fits the image inside the paper, keeping its aspect ratio; the cross products
                // compare the two ratios without division. For 8.5 x 11 paper and a 1000 x 1500
                // image, 11000 is not greater than 12750, so the height fills 11 inches and the
                // width becomes 1000 * 11 / 1500 = 7.33.
                if (imageWidth * paper_height > imageHeight * paper_width) {
                    imageDrawHeight = imageHeight * paper_width / imageWidth;
                } else {
                    imageDrawWidth = imageWidth * paper_height / imageHeight;
                }

                // Cropping only shrinks this page, the paper size of the other pages stays
                float pageWidth = paper_width;
                float pageHeight = paper_height;
                // With cropping the page takes the image's drawn size, for example 7.33 x 11
                // inches, so dx and dy below both come out 0.
                if (Preferences.isCropPdfPaper(context)) {
                    pageWidth = imageDrawWidth;
                    pageHeight = imageDrawHeight;
                }

                builder.startPage(context, pageWidth, pageHeight, has_ocr, true);
                // Centers the image: a 7.33 inch width on uncropped 8.5 inch paper gives dx 0.58
                // and dy 0.
                float dx = (pageWidth - imageDrawWidth) / 2f;
                float dy = (pageHeight - imageDrawHeight) / 2f;
                builder.drawImage(dx, dy, imageDrawWidth, imageDrawHeight, imagePath);
                // The OCR text gets the same offset and size as the image.
                if (has_ocr) {
                    page.drawOcrTextTo(builder, dx, dy, imageDrawWidth, imageDrawHeight);
                }
                }
                // Text stored on the page is added with drawText on both page kinds, after the
                // images.
                String text1 = page.getText();
                if (text1 != null && text1.length() > 0) {
                    builder.drawText(text1);
                }
                builder.endPage();
            }
        } catch (UnsupportedEncodingException e) {
            AppConfig.lastError =  AppConfig.ErrorCode.ERROR_LANG;
            AppConfig.errorDetail = e.getMessage();
        } catch (IOException e) {
            AppConfig.lastError =  AppConfig.ErrorCode.ERROR_FILE;
            AppConfig.errorDetail = e.getMessage();
        } catch (Throwable e) {
            AppConfig.lastError =  AppConfig.ErrorCode.ERROR_MEMORY;
            AppConfig.errorDetail = e.getMessage();
        } finally {
            try {
                // Runs after errors too, so the output holds the pages finished before the
                // failure. An IOException here is recorded as a file error.
                builder.writeTo(stream, includeText);
                stream.close();
            } catch (IOException e) {
                AppConfig.lastError =  AppConfig.ErrorCode.ERROR_FILE;
                AppConfig.errorDetail = e.getMessage();
            }
        }
    }

    /**
     * BASIC writer: hands each page's image file in order to PdfWriter on the orientation-adjusted
     * paper and saves. No text, OCR or group placement is involved; a group page contributes
     * whatever getPageImagePath returns for it. The stream is left open for the caller. Any
     * Throwable sets ERROR_MEMORY, and errorDetail keeps whatever it held before.
     */
    private static void writeEncodedPages(Document doc, Context context, OutputStream stream) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(doc.getPage(0).getPageImagePath(), options);
        float[] paper_size = new float[2];
        Preferences.getPaperSize(context, paper_size);
        float paper_width;
        float paper_height;
        if (options.outWidth > options.outHeight) {
            paper_width = paper_size[1];
            paper_height = paper_size[0];
        } else {
            paper_width = paper_size[0];
            paper_height = paper_size[1];
        }
        try {
            PdfWriter encoder = new PdfWriter(paper_width, paper_height, stream);
            int pageCount = doc.getPageCount();
            for (int pageNo = 0; pageNo < pageCount; pageNo++) {
                ScanPage page = doc.getPage(pageNo);
                String imageFile = page.getPageImagePath();
                encoder.addImageFile(imageFile);
            }

            encoder.save();
        } catch (Throwable e) {
            AppConfig.lastError = AppConfig.ErrorCode.ERROR_MEMORY;
        }
    }

    /**
     * SYSTEM writer: draws each scan on one page of the platform PdfDocument, every page at the
     * full paper size converted to points. Group children go through drawBitmap and
     * drawRotatedBitmap; a plain page is fitted and centered on the paper. Any Throwable sets
     * ERROR_MEMORY. The finally block writes the finished pages and closes both the document and
     * the stream.
     */
    private static void writePdfPages(Document doc, Context context,
                                      OutputStream stream, boolean includeText) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(doc.getPage(0).getPageImagePath(), options);
        float[] paper_size = new float[2];
        Preferences.getPaperSize(context, paper_size);
        float paper_width;
        float paper_height;
        if (options.outWidth > options.outHeight) {
            paper_width = paper_size[1];
            paper_height = paper_size[0];
        } else {
            paper_width = paper_size[0];
            paper_height = paper_size[1];
        }
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        ActivityManager activityManager =
                (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        activityManager.getMemoryInfo(mi);
        doc.getTotalSize(context);

        String allPagesText = null;
        int pageNo;
        int pageCount = doc.getPageCount();
        String ocrSettings;
        if (Preferences.isAddTextToPdf(context)) {
            ocrSettings = doc.getOcrSettings(context);
            for (pageNo = 0; pageNo < pageCount; pageNo++) {
                ScanPage page = doc.getPage(pageNo);
                String text = page.readText();
                if (allPagesText == null && text != null) {
                    allPagesText = text;
                } else {
                    allPagesText = allPagesText + "\n" + text;
                }
            }
        } else {
            ocrSettings = null;
        }
        PdfDocument document = new PdfDocument();
        PdfDocument.PageInfo pageInfo;
        PdfDocument.Page pdf_page;
        try {
            for (pageNo = 0; pageNo < pageCount; pageNo++) {
                ScanPage page = doc.getPage(pageNo);
                String imagePath;
                boolean has_ocr = Preferences.isAddTextToPdf(context) && page.hasOcrFile();

                // Page size in points at 72 per inch, so 8.5 x 11 inches gives 612 x 792; page
                // numbers start at 1.
                pageInfo = new PdfDocument.PageInfo.Builder(
                        (int) (72f * paper_width),
                        (int) (72f * paper_height),
                        pageNo + 1
                ).create();


                pdf_page = document.startPage(pageInfo);
                // Group bounds are in inches; drawBitmap and drawRotatedBitmap convert them to
                // points themselves.
                if (page instanceof PageLayout.PageGroup) {
                    PageLayout.PageGroup group = (PageLayout.PageGroup) page;
                    for (int gi = 0; gi < group.pages.size(); gi++) {
                        String child_path = ((ScanPage) group.pages.get(gi)).getPageImagePath();
                        PageLayout.Placement zb = group.computePlacement(gi, null);
                        if (zb.rotated) {
                            drawRotatedBitmap(pdf_page, zb.bounds.left, zb.bounds.top,
                                    zb.bounds.width(), zb.bounds.height(), child_path);
                        } else {
                            drawBitmap(pdf_page, zb.bounds.left, zb.bounds.top,
                                    zb.bounds.width(), zb.bounds.height(), child_path);
                        }
                    }
                } else {
                imagePath = page.getPageImagePath();
                BitmapFactory.Options imageDimensions = new BitmapFactory.Options();
                imageDimensions.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(imagePath, imageDimensions);
                int imageWidth = imageDimensions.outWidth;
                int imageHeight = imageDimensions.outHeight;

                float imageDrawWidth = paper_width;
                float imageDrawHeight = paper_height;

                // Same aspect-ratio fit as in writeBitmapPages, here setting both sides in each
                // branch.
                if (imageWidth * paper_height > imageHeight * paper_width) {
                    imageDrawWidth = paper_width;
                    imageDrawHeight = imageHeight * paper_width / imageWidth;
                } else {
                    imageDrawHeight = paper_height;
                    imageDrawWidth = imageWidth * paper_height / imageHeight;
                }

                float pageWidth = paper_width;
                float pageHeight = paper_height;
                if (Preferences.isCropPdfPaper(context)) {
                    pageWidth = imageDrawWidth;
                    pageHeight = imageDrawHeight;
                }

                // Offsets are taken against the full paper, so the image sits in the middle of the
                // page.
                float dx = (paper_width - imageDrawWidth) / 2f;
                float dy = (paper_height - imageDrawHeight) / 2f;
                // The OCR text is drawn first, in points, and the bitmap after it, so in drawing
                // order the image is painted over the text.
                if (has_ocr) {
                    page.drawOcrText(pdf_page, dx * 72f, dy * 72f,
                            imageDrawWidth * 72f, imageDrawHeight * 72f);
                }
                drawBitmap(pdf_page, dx, dy, imageDrawWidth, imageDrawHeight, imagePath);
                }
                String text = page.getText(); // !!! no text
                // PdfDocument allows only one open page, so finishPage must run before the next
                // startPage.
                document.finishPage(pdf_page);
            }
        } catch (Throwable e) {
            AppConfig.lastError = AppConfig.ErrorCode.ERROR_MEMORY;
            AppConfig.errorDetail = e.getMessage();
        } finally {
            // Runs after errors too; an IOException while writing or closing is recorded as
            // ERROR_FILE.
            try {
                document.writeTo(stream);
                document.close();
                stream.close();
            } catch (IOException e) {
                AppConfig.lastError =  AppConfig.ErrorCode.ERROR_FILE;
                AppConfig.errorDetail = e.getMessage();
            }
        }
    }

    /**
     * Overwrites the private file with the password in the platform default charset; loadPassword
     * reads the same file name back. Failures are silently ignored.
     */
    public static void savePassword(Activity activity, String password) {
        try {
            // Kept in the app's private storage
            FileOutputStream fOut = activity.openFileOutput("asdf_13", Context.MODE_PRIVATE);
            OutputStreamWriter osw = new OutputStreamWriter(fOut);
            osw.write(password);
            osw.close();
            fOut.close();
        } catch (Throwable e) {
        }
    }

    /**
     * Copies the contents of the InputStream into a cache file and returns its path, or null on failure
     */
    private static String copyToDocumentFile(Activity activity, InputStream stream) {
        // The copy goes to the temp PDF path from Utils.tmpPdfFile. The input stream is not closed
        // here; openPdfUri closes it.
        try {
            String fileName = Utils.tmpPdfFile(activity, "document");

            File file = new File(fileName);
            FileOutputStream fileOutput = new FileOutputStream(file);

            // Using a 16k buffer for copying
            byte[] buf = new byte[16384];
            int len;
            // Copies until read returns -1, writing only the len bytes actually read, since the
            // last chunk is usually shorter than the buffer.
            while((len = stream.read(buf, 0, buf.length)) != -1){
                fileOutput.write(buf, 0, len);
            }

            fileOutput.close();

            return fileName;
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Saves the current document in the background to a stream that is already open; fileName is
     * used only for the success toast.
     */
    static class PdfSaveTask extends ProgressWorkTask {
        Activity activity;
        OutputStream stream;
        String fileName;

        public PdfSaveTask(Activity activity, OutputStream stream, String fileName) {
            super(activity);
            this.activity = activity;
            this.stream = stream;
            this.fileName = fileName;
        }

        /**
         * Runs after doWork: shows the recorded error, or on success a centered toast naming the
         * file when a name is known.
         */
        @Override
        public void onFinished() {
            if (AppConfig.lastError != AppConfig.ErrorCode.ERROR_OK) {
                AppConfig.showLastError(activity);
            } else {
                if (fileName != null) {
                    Toast toast =
                            Toast.makeText(activity, activity.getString(R.string.filesaved) + " " + fileName,
                                    Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                }
            }
        }

        @Override
        public void doWork() {
            // This flag is passed to writeDocument as its includeText argument, and
            // writeBitmapPages passes it on to builder.writeTo. It is true only when encryption is
            // on and the ADVANCED writer is chosen.
            boolean encrypt = Preferences.isPdfEncryption(activity) &&
                    Preferences.getPdfWriter(activity) == PdfWriterMode.PDF_WRITER_ADVANCED;
            PdfExporter.writeDocument(Document.getInstance(), activity, stream, encrypt);
            try {
                // The ADVANCED and SYSTEM writers already close the stream in their finally
                // blocks. For BASIC, and for an empty document that writeDocument skips, this is
                // the close that ends the file.
                stream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Imports the PDF chosen in the system picker. lastError is reset before the task, so
     * onFinished sees only errors from this import. On success, an activity implementing
     * UriUtils.PickerCallback is told the picker finished.
     */
    public static void handleActivityResult(final Activity activity, int requestCode,
                                            int resultCode, final Intent intent,
                                            final boolean newDocument, final String description) {

        AppConfig.lastError = AppConfig.ErrorCode.ERROR_OK;
        new ProgressWorkTask(activity) {

            @Override
            public void doWork() {
                try {
                    // Errors that openPdfUri records in lastError, and exceptions thrown from it,
                    // reach the user.
                    PdfExporter.openPdfUri(intent.getData(), activity, newDocument, description);
                } catch (Exception ex) {
                    AppConfig.lastError = AppConfig.ErrorCode.ERROR_LANG;
                    AppConfig.errorDetail = ex.getLocalizedMessage();
                }
            }

            @Override
            public void onFinished() {
                if (AppConfig.lastError != AppConfig.ErrorCode.ERROR_OK) {
                    AppConfig.showLastError(activity);
                } else {
                    if (activity instanceof UriUtils.PickerCallback) {
                        ((UriUtils.PickerCallback) activity).onPickerOpened();
                    }
                }
            }
        };
    }

    /**
     * Saves the document to the URI returned by the system picker. With encryption and the
     * ADVANCED writer, the password dialog comes first and the save starts only from its OK
     * button; otherwise the stream is opened and the save starts at once. The display name falls
     * back from a file path to the provider's file name to the raw URI path. An unopenable URI is
     * shown as ERROR_FILE straight away.
     */
    public static void handleFragmentResult(final Fragment fragment, int requestCode,
                                            int resultCode, final Intent intent) {

        if (Preferences.isPdfEncryption(fragment.getActivity()) &&
                Preferences.getPdfWriter(fragment.getActivity()) == PdfWriterMode.PDF_WRITER_ADVANCED) {
            PdfExporter.showPasswordDialog(fragment.getActivity(), new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            try {
                                Uri uri = intent.getData();
                                // Opened only after the password is confirmed, so nothing is
                                // opened when the dialog closes without OK.
                                OutputStream stream = fragment.getActivity().getContentResolver().openOutputStream(uri);
                                String fileName = UriUtils.getPathFromUri(fragment.getActivity(), uri);
                                if (fileName == null) {
                                    fileName = FileUtils.getFileName(fragment.getActivity(), uri);
                                }
                                if (fileName == null) {
                                    fileName = uri.getPath();
                                }
                                new PdfSaveTask(fragment.getActivity(), stream, fileName);
                            } catch (FileNotFoundException e) {
                                AppConfig.lastError = AppConfig.ErrorCode.ERROR_FILE;
                                AppConfig.errorDetail = e.getLocalizedMessage();
                                AppConfig.showLastError(fragment.getActivity());
                            }
                        }
                    }
            );
        } else {
            try {
                Uri uri = intent.getData();
                OutputStream stream = fragment.getActivity().getContentResolver().openOutputStream(uri);
                String fileName = UriUtils.getPathFromUri(fragment.getActivity(), uri);
                if (fileName == null) {
                    fileName = FileUtils.getFileName(fragment.getActivity(), uri);
                }
                if (fileName == null) {
                    fileName = uri.getPath();
                }
                new PdfSaveTask(fragment.getActivity(), stream, fileName);
            } catch (FileNotFoundException e) {
                AppConfig.lastError = AppConfig.ErrorCode.ERROR_FILE;
                AppConfig.errorDetail = e.getLocalizedMessage();
                AppConfig.showLastError(fragment.getActivity());
            }
        }
    }

    /**
     * Decodes the whole image at full resolution and scales it into the rectangle, given in inches
     * and converted to points at 72 per inch: x 1 with w 2 covers 72 to 216.
     */
    private static void drawBitmap(PdfDocument.Page pdf_page,
                            float x, float y, float w, float h, String fileName) {
        Canvas canvas = pdf_page.getCanvas();
        Paint paint = new Paint();
        RectF rect = new RectF(x * 72, y * 72, (x + w) * 72f, (y + h) * 72f);
        Bitmap bitmap = BitmapFactory.decodeFile(fileName);
        canvas.drawBitmap(bitmap, new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()), rect, paint);
    }

    /**
     * Like drawBitmap, but the image is scaled into rect and then turned a quarter turn
     * counter-clockwise about rect's center. A 2 x 1 inch rect at (1, 1) therefore shows as a 1 x
     * 2 inch area centered at (2, 1.5) inches.
     */
    private static void drawRotatedBitmap(PdfDocument.Page pdf_page,
                            float x, float y, float w, float h, String fileName) {
        Canvas canvas = pdf_page.getCanvas();
        Paint paint = new Paint();
        RectF rect = new RectF(x * 72, y * 72, (x + w) * 72f, (y + h) * 72f);
        canvas.save();
        Matrix matrix = new Matrix();
        matrix.setRotate(-90f, rect.centerX(), rect.centerY());
        // setMatrix replaces the canvas matrix instead of adding to it; save and restore put the
        // previous matrix back for later drawing.
        canvas.setMatrix(matrix);
        Bitmap bitmap = BitmapFactory.decodeFile(fileName);

        canvas.drawBitmap(bitmap, new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()), rect, paint);
        canvas.restore();
    }

    /**
     * Asks for the PDF password, then calls listener. The field is prefilled from the stored
     * password when saving is enabled, and shown in clear text when the view preference is set. On
     * OK, savePassword always writes the typed text, whatever the save box says, and both checkbox
     * states are stored as preferences. The save box therefore decides only whether the password
     * is prefilled next time.
     */
    public static void showPasswordDialog(final Activity activity, final View.OnClickListener listener) {
        final Dialog dialog = new Dialog(activity) {
            @Override
            public void onStop() {
                super.onStop();
            }
        };
        dialog.setContentView(R.layout.encrypt_pdf);

        final EditText password = dialog.findViewById(R.id.password);
        if (Preferences.isSavePdfPassword(activity)) {
            password.setText(loadPassword(activity));
        }
        if (Preferences.isViewPdfPassword(activity)) {
            password.setInputType(InputType.TYPE_CLASS_TEXT |
                    InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        }

        final CheckBox view = dialog.findViewById(R.id.view);
        view.setChecked(Preferences.isViewPdfPassword(activity));
        view.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b) {
                    password.setInputType(InputType.TYPE_CLASS_TEXT |
                            InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                } else {
                    password.setInputType(InputType.TYPE_CLASS_TEXT |
                            InputType.TYPE_TEXT_VARIATION_PASSWORD);
                }
            }
        });

        final CheckBox save = dialog.findViewById(R.id.save);
        save.setChecked(Preferences.isSavePdfPassword(activity));

        View ok = dialog.findViewById(R.id.ok);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View clicked) {
                String s = password.getText().toString();
                PdfExporter.savePassword(activity, s);
                Preferences.setSavePdfPassword(activity, save.isChecked());
                Preferences.setViewPdfPassword(activity, view.isChecked());

                // The listener receives the OK button as its view before the dialog closes;
                // closing the dialog any other way never calls it.
                listener.onClick(dialog.findViewById(R.id.ok));
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Imports a PDF file as pages. Preferences choose between the platform PdfRenderer and the
     * bundled PDFiumCore. With newDocument, the first page starts a new document titled
     * saveDocumentTitle; otherwise every page goes to the current document.
     */
    static void convertPdf(final Activity activity, final boolean newDocument, final String path,
                           final String description, final String saveDocumentTitle) {
        boolean useSystemPdfReader = Preferences.isUseSystemPdfReader(activity);
        if (useSystemPdfReader) {
            renderPdfPages(activity, newDocument, path, description, saveDocumentTitle);
        } else {
            renderImagePages(activity, newDocument, path, description, saveDocumentTitle);
        }
    }

    /**
     * Rasterises each page with the platform PdfRenderer into a JPEG whose long side is imageSize
     * pixels and adds it to the document. Failures to open or write a file become ERROR_LANG;
     * other exceptions reach the caller.
     */
    private static void renderPdfPages(final Activity activity, final boolean newDocument,
                               final String path, final String description,
                               final String saveDocumentTitle) {
        try {
            ParcelFileDescriptor fileDescriptor = ParcelFileDescriptor.open(new File(path),
                    ParcelFileDescriptor.MODE_READ_ONLY);
            PdfRenderer renderer = new PdfRenderer(fileDescriptor);
            int pageCount = renderer.getPageCount();

            int imageSize = Preferences.getImageSize(activity);
            // A zero preference means the default of 2048 pixels.
            if (imageSize == 0) imageSize = 2048;
            int width;
            int height;
            // One temp path is reused for every page, so createDocument and savePage must be done
            // with the file before the next page overwrites it.
            String tempFileName = Utils.tmpImageFile(activity, "tmp");
            for (int i = 0; i < pageCount; ++i) {
                PdfRenderer.Page pdfPage = renderer.openPage(i);
                int pageWidth = pdfPage.getWidth();
                int pageHeight = pdfPage.getHeight();
                // imageSize is on both sides, so this compares pageHeight with pageWidth. For a
                // 612 x 792 point page and 2048, height is 2048 and width is 2048 * 612 / 792 in
                // integer arithmetic, 1582, which (int) (1582 + 0.5) leaves at 1582.
                if (imageSize * pageHeight > imageSize * pageWidth) {
                    height = imageSize;
                    width = (int) (imageSize * pageWidth / pageHeight + 0.5);
                } else {
                    width = imageSize;
                    height = (int) (imageSize * pageHeight / pageWidth + 0.5);
                }

                Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                android.graphics.Canvas canvas = new Canvas(bitmap);

                canvas.drawRGB(225, 225, 255);

                // The white fill covers the whole bitmap before rendering, so transparent parts of
                // the page come out white in the JPEG.
                Paint paint = new Paint();
                paint.setColor(Color.WHITE);
                paint.setStyle(Paint.Style.FILL);
                canvas.drawRect(0, 0, width, height, paint);
                // With a null clip and a null transform, PdfRenderer scales the page to fill the
                // whole bitmap.
                pdfPage.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                // PdfRenderer keeps only one page open, so this close must come before openPage
                // for the next index.
                pdfPage.close();

                FileOutputStream stream = new FileOutputStream(new File(tempFileName));
                bitmap.compress(Bitmap.CompressFormat.JPEG, 85, stream);
                stream.close();
                bitmap.recycle();
                // The first page of a new import creates the document, which is renamed and saved
                // when the title is not empty. Every later page, and every page when newDocument
                // is false, is appended to the current document.
                if ((i == 0) && newDocument) {
                    Document.createDocument(activity, tempFileName, true, description, null);
                    if (saveDocumentTitle != null && saveDocumentTitle.length() > 0) {
                        Document.getInstance().setTitle(activity, saveDocumentTitle);
                        Document.getInstance().save();
                    }
                } else {
                    Document.getInstance().savePage(activity, tempFileName, true);
                }
            }
            renderer.close();
        } catch (FileNotFoundException ee) {
            ee.printStackTrace();
            AppConfig.lastError = AppConfig.ErrorCode.ERROR_LANG;
            AppConfig.errorDetail = ee.getLocalizedMessage();
        } catch (IOException ee) {
            ee.printStackTrace();
            AppConfig.lastError = AppConfig.ErrorCode.ERROR_LANG;
            AppConfig.errorDetail = ee.getLocalizedMessage();
        }
    }

    /**
     * Same import flow, using PDFiumCore. Any failure is reported as ERROR_LANG, with the
     * exception's message.
     */
    private static void renderImagePages(final Activity activity, final boolean newDocument,
                               final String path, final String description,
                               final String saveDocumentTitle) {
        try {
            PDFiumCore renderer = new PDFiumCore(activity, path);
            int pageCount = renderer.getPageCount();

            int imageSize = Preferences.getImageSize(activity);
            if (imageSize == 0) imageSize = 2048;
            // As in renderPdfPages, one temp path serves every page in turn.
            String tempFileName = Utils.tmpImageFile(activity, "tmp");
            for (int i = 0; i < pageCount; ++i) {
                Bitmap bitmap = renderer.renderPage(imageSize, imageSize, i);
                FileOutputStream stream = new FileOutputStream(new File(tempFileName));
                bitmap.compress(Bitmap.CompressFormat.JPEG, 85, stream);
                stream.close();
                bitmap.recycle();
                if ((i == 0) && newDocument) {
                    Document.createDocument(activity, tempFileName, true, description, null);
                    if (saveDocumentTitle != null && saveDocumentTitle.length() > 0) {
                        Document.getInstance().setTitle(activity, saveDocumentTitle);
                        Document.getInstance().save();
                    }
                } else {
                    Document.getInstance().savePage(activity, tempFileName, true);
                }
            }
            // renderer.close is reached only when every page succeeds; a failure jumps to the
            // catch.
            renderer.close();
        } catch (Exception e) {
            AppConfig.lastError = AppConfig.ErrorCode.ERROR_LANG;
            AppConfig.errorDetail = e.getLocalizedMessage();
        }
    }

    /**
     * Returns the password stored by savePassword, or an empty string when the file is missing or
     * cannot be read. The buffer is sized from fIn.available(), which is a byte count.
     */
    public static String loadPassword(Context context) {
        String password = "";
        try {
            FileInputStream fIn = context.openFileInput("asdf_13");
            InputStreamReader isr = new InputStreamReader(fIn);
            char[] inputBuffer = new char[fIn.available()];
            int read = isr.read(inputBuffer);
            isr.close();
            fIn.close();
            // Multi-byte characters leave fewer chars than bytes, so keep only what was read
            password = new String(inputBuffer, 0, Math.max(read, 0));
        } catch (Throwable e) {
        }
        return password;
    }

    /**
     * Imports a PDF URI unless the read-PDF feature is locked; then only the lock message is shown
     * and lastError is untouched. A URI whose path names an existing file is converted in place,
     * titled with the file's full name. Otherwise the content is copied through the
     * ContentResolver into a temp PDF, titled with the provider's file name minus its last
     * extension: report.final.pdf becomes report.final, while .pdf keeps its name because its dot
     * is at index 0. If the copy fails or its file is missing, the method returns without
     * recording an error.
     */
    public static void openPdfUri(final Uri uri, Activity activity, final boolean newDocument, final String description) {
        if (FeatureGate.isFeatureLocked(activity, R.id.read_pdf_feature)) {
            Utils.notInFreeMessage(activity, R.id.read_pdf_feature);
            return;
        }
        // getPath is tried first, and the resolved path only when it is null; either is used only
        // if a file exists there.
        String folderLocation = uri.getPath();
        if (folderLocation == null) {
            folderLocation = UriUtils.getPathFromUri(activity, uri);
        }
        if (folderLocation != null){
            File file = new File(folderLocation);
            if (file.exists()) {
                convertPdf(activity, newDocument, folderLocation, description, new File(folderLocation).getName());
                return;
            }
        }

        ContentResolver resolver = activity.getContentResolver();
        try {
            String fileName = FileUtils.getFileName(activity, uri);
            int index = fileName.lastIndexOf(".");
            if (index > 0) {
                fileName = fileName.substring(0, index);
            }
            InputStream input = resolver.openInputStream(uri);
            String path = copyToDocumentFile(activity, input);
            // Closed here, after copyToDocumentFile has read the stream to its end.
            if (input != null) {
                input.close();
            }
            if (path != null){
                File file = new File(path);
                if (file.exists()) {
                    convertPdf(activity, newDocument, path, description, fileName);
                    return;
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            AppConfig.lastError = AppConfig.ErrorCode.ERROR_LANG;
            AppConfig.errorDetail = e.getLocalizedMessage();
        }
    }

    /**
     * Starts PDF import for an activity. When export folders are preferred it opens the built-in
     * chooser; otherwise it opens the system open-document picker for application/pdf, whose
     * result comes back with AppConfig.importPdfRequest. If starting the picker throws, the
     * built-in chooser is used instead.
     */
    public static void pickPdf(final Activity activity, final boolean newDocument, final String description) {
        if (FeatureGate.isFeatureLocked(activity, R.id.read_pdf_feature)) {
            Utils.notInFreeMessage(activity, R.id.read_pdf_feature);
            return;
        }
        if (Preferences.isUseExportFolders(activity)) {
            openPdfPicker(activity, newDocument, description);
        } else {
            try {
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);

                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("application/pdf");
                intent.putExtra(Intent.EXTRA_TITLE, activity.getString(R.string.import_pdf_label));
                FileUtils.startActivityForResult(activity, intent, AppConfig.importPdfRequest);
            } catch (Exception ex) {
                openPdfPicker(activity, newDocument, description);
            }
        }
    }


    /**
     * Same as pickPdf, but the system picker result is delivered to the fragment; the built-in
     * chooser still uses the fragment's activity.
     */
    public static void pickPdfFromFragment(final Fragment fragment,
                                           final boolean newDocument, final String description) {
        Activity activity = fragment.getActivity();
        if (FeatureGate.isFeatureLocked(activity, R.id.read_pdf_feature)) {
            Utils.notInFreeMessage(activity, R.id.read_pdf_feature);
            return;
        }
        if (Preferences.isUseExportFolders(activity)) {
            openPdfPicker(activity, newDocument, description);
        } else {
            try {
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);

                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("application/pdf");
                intent.putExtra(Intent.EXTRA_TITLE, activity.getString(R.string.import_pdf_label));
                FileUtils.startFragmentForResult(fragment, intent, AppConfig.importPdfRequest);
            } catch (Exception ex) {
                openPdfPicker(activity, newDocument, description);
            }
        }
    }


    /**
     * Opens the built-in chooser limited to .pdf files; the selection goes to
     * FolderSelectCallback, which imports it.
     */
    public static void openPdfPicker(final Activity activity, final boolean newDocument,
                               final String description) {

        FileCallback callback =
                new FolderSelectCallback(activity, newDocument, description);

        String[] extensions = {".pdf"};
        FileChooser fc = new FileChooser(activity,
                DialogType.LOAD, callback, extensions);
        fc.show();
    }

    /**
     * Prints the current page; an invalid current page prints nothing. Where the platform supports
     * printing, a PageGroup goes through PrintManager with PrintPageAdapter so its layout is
     * drawn, and a plain page is printed as its image by PrintHelper. Otherwise the page is
     * exported to a temp PDF in the background and opened in PrintDialogActivity.
     */
    public static void printCurrent(final Activity activity) {
        if (PrintHelper.systemSupportsPrint()) {
            final int pag_no = Document.getCurrentPage();
            if (pag_no != -1 && pag_no < Document.getInstance().getPageCount()) {
                ScanPage page = Document.getInstance().getPage(pag_no);
                if (page instanceof PageLayout.PageGroup) {
                    printSinglePage(activity, page);
                } else {
                    printFile(activity, pag_no);
                }
            }
        } else {
            final String pdfPath =
                    Utils.tmpPdfFile(activity, "Page " + Integer.toString(Document.getCurrentPage() + 1));
            new ProgressWorkTask(activity) {
                @Override
                public void onFinished() {
                    if (AppConfig.lastError != AppConfig.ErrorCode.ERROR_OK) {
                        AppConfig.showLastError(activity);
                    } else {
                        // The file reaches PrintDialogActivity as a content URI from
                        // FileUtils.getUriForFile with read and write grants, and the document
                        // title goes with it as the title extra.
                        Intent intent = new Intent(activity, PrintDialogActivity.class);
                        intent.setDataAndType(FileUtils.getUriForFile(activity, new File(pdfPath)),
                                "application/pdf");
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                        intent.putExtra("title", Document.getInstance().getTitle());
                        activity.startActivity(intent);
                    }
                }

                @Override
                public void doWork() {
                    // Page text is left out of this temporary print PDF.
                    exportCurrentPage(activity, pdfPath, false);
                }
            };
        }
    }

    public static void printAll(Activity activity) {
        printAllPages(activity);
    }

    /**
     * Hands the whole document to the system print dialog; PrintAllAdapter lays out and writes the
     * pages.
     */
    public static void printAllPages(Activity activity) {
        PrintManager printManager = (PrintManager) activity.getSystemService(Context.PRINT_SERVICE);
        printManager.print(activity.getString(R.string.app_name), new PrintAllAdapter(activity), null);
    }

    private static void printSinglePage(Activity activity, ScanPage page) {
        PrintManager printManager = (PrintManager) activity.getSystemService(Context.PRINT_SERVICE);
        printManager.print(activity.getString(R.string.app_name), new PrintPageAdapter(activity, page), null);
    }

    /**
     * A missing image file is only logged; the user sees nothing.
     */
    private static void printFile(Activity activity, int pageNo) {
        PrintHelper photoPrinter = new PrintHelper(activity);
        String fileName = Document.getInstance().getPage(pageNo).getPageImagePath();
        Uri imageUri = Uri.fromFile(new File(fileName));
        try {
            photoPrinter.printBitmap(activity.getString(R.string.app_name), imageUri);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes the current page to path with the writer the preference selects, and does nothing
     * when no valid page is current.
     */
    public static  void exportCurrentPage(Activity activity, String path, boolean includeText) {
        int pag_no = Document.getCurrentPage();
        if (pag_no == -1 || pag_no >= Document.getInstance().getPageCount()) {
            return;
        }
        switch (Preferences.getPdfWriter(activity)) {
            case PDF_WRITER_ADVANCED:
                exportPageEncoded(activity, path, includeText);
                break;
            case PDF_WRITER_BASIC:
                exportPageImage(activity, path);
                break;
            case PDF_WRITER_SYSTEM:
                exportPageDocument(activity, path, includeText);
                break;
        }
    }

    /**
     * ADVANCED writer for one page, through pdfwriter.PdfBuilder with on-the-fly encoding off; it
     * resets lastError itself. Text and OCR need both the add-text preference and includeText, and
     * the builder gets only this page's text. Cropping here overwrites the paper size, so dx and
     * dy come out 0 and the page is exactly the image. The file is written with writeTo(stream,
     * false).
     */
    private static void exportPageEncoded(Activity activity, String path, boolean includeText) {
        int pag_no = Document.getCurrentPage();
        if (pag_no == -1 || pag_no >= Document.getInstance().getPageCount()) {
            return;
        }

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        AppConfig.lastError = AppConfig.ErrorCode.ERROR_OK;
        BitmapFactory.decodeFile(Document.getInstance().getPage(pag_no).getPageImagePath(), options);
        float[] paper_size = new float[2];
        Preferences.getPaperSize(activity, paper_size);
        float paper_width;
        float paper_height;
        if (options.outWidth > options.outHeight) {
            paper_width = paper_size[1];
            paper_height = paper_size[0];
        } else {
            paper_width = paper_size[0];
            paper_height = paper_size[1];
        }

        String allPagesText = null;
        String ocrSettings;
        ScanPage page = Document.getInstance().getPage(pag_no);
        if (Preferences.isAddTextToPdf(activity) && includeText) {
            ocrSettings = Document.getInstance().getOcrSettings(activity);
            String text = page.readText();
            allPagesText = text;
        } else {
            ocrSettings = null;
        }

        try {

            pdfwriter.PdfBuilder builder = new pdfwriter.PdfBuilder(activity, paper_width, paper_height,
                    false, allPagesText, ocrSettings);

            boolean has_ocr = Preferences.isAddTextToPdf(activity) && page.hasOcrFile() && includeText;
            if (page instanceof PageLayout.PageGroup) {
                PageLayout.PageGroup group = (PageLayout.PageGroup) page;
                builder.startPage(activity, paper_width, paper_height, has_ocr, true);
                for (int gi = 0; gi < group.pages.size(); gi++) {
                    String child_path = ((ScanPage) group.pages.get(gi)).getPageImagePath();
                    PageLayout.Placement zb = group.computePlacement(gi, null);
                    if (zb.rotated) {
                        builder.drawRotatedImage(zb.bounds.left, zb.bounds.top,
                                zb.bounds.width(), zb.bounds.height(), child_path);
                    } else {
                        builder.drawImage(zb.bounds.left, zb.bounds.top,
                                zb.bounds.width(), zb.bounds.height(), child_path);
                    }
                }
            } else {
            String imagePath;
            imagePath = page.getPageImagePath();
            BitmapFactory.Options imageDimensions = new BitmapFactory.Options();
            imageDimensions.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(imagePath, imageDimensions);
            int imageWidth = imageDimensions.outWidth;
            int imageHeight = imageDimensions.outHeight;

            float imageDrawWidth = paper_width;
            float imageDrawHeight = paper_height;

            // Same fit as writeBitmapPages: a 1000 x 1500 image on 8.5 x 11 paper is drawn at 7.33
            // x 11, and with cropping the page itself becomes 7.33 x 11.
            if (imageWidth * paper_height > imageHeight * paper_width) {
                imageDrawHeight = imageHeight * paper_width / imageWidth;
            } else {
                imageDrawWidth = imageWidth * paper_height / imageHeight;
            }

            if (Preferences.isCropPdfPaper(activity)) {
                paper_width = imageDrawWidth;
                paper_height = imageDrawHeight;
            }

            builder.startPage(activity, paper_width, paper_height, has_ocr, true);
            float dx = (paper_width - imageDrawWidth) / 2f;
            float dy = (paper_height - imageDrawHeight) / 2f;
            builder.drawImage(dx, dy, imageDrawWidth, imageDrawHeight, imagePath);
            if (has_ocr) {
                page.drawOcrTextTo(builder, dx, dy, imageDrawWidth, imageDrawHeight);
            }
            }
            String text = page.getText();
            if (text != null && text.length() > 0) {
                builder.drawText(text);
            }
            builder.endPage();
            // The output file is created only after the page is built, so a failure while building
            // does not create it.
            FileOutputStream stream = new FileOutputStream(path);
            builder.writeTo(stream, false);
            stream.close();
        } catch (UnsupportedEncodingException e) {
            AppConfig.lastError =  AppConfig.ErrorCode.ERROR_LANG;
            AppConfig.errorDetail = e.getMessage();
        } catch (IOException e) {
            AppConfig.lastError =  AppConfig.ErrorCode.ERROR_FILE;
            AppConfig.errorDetail = e.getMessage();
        } catch (Throwable e) {
            AppConfig.lastError =  AppConfig.ErrorCode.ERROR_MEMORY;
            AppConfig.errorDetail = e.getMessage();
        }
    }

    /**
     * BASIC writer for the current page. It doesn't check the page index itself and relies on
     * exportCurrentPage for that. lastError is not reset; IO failures set ERROR_FILE.
     */
    private static void exportPageImage(Activity activity, String path) {
        int pag_no = Document.getCurrentPage();
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        String fileName = Document.getInstance().getPage(pag_no).getPageImagePath();
        BitmapFactory.decodeFile(fileName, options);
        float[] paper_size = new float[2];
        Preferences.getPaperSize(activity, paper_size);
        float paper_width;
        float paper_height;
        // Orientation comes from this one page, as in the other single-page writers.
        if (options.outWidth > options.outHeight) {
            paper_width = paper_size[1];
            paper_height = paper_size[0];
        } else {
            paper_width = paper_size[0];
            paper_height = paper_size[1];
        }
        try {
            FileOutputStream stream = new FileOutputStream(path);
            PdfWriter encoder = new PdfWriter(paper_width, paper_height, stream);
            encoder.addImageFile(fileName);
            encoder.save();
            // Only IOException is caught here.
            stream.close();
        } catch (IOException e) {
            AppConfig.lastError =  AppConfig.ErrorCode.ERROR_FILE;
            AppConfig.errorDetail = e.getMessage();
        }
    }

    /**
     * SYSTEM writer for one page on the platform PdfDocument; it resets lastError itself. The page
     * is drawn at the full paper size in points, without cropping. A plain page's image is drawn
     * first and its OCR text on top, when both the preference and includeText allow. The file is
     * written only after the page is finished.
     */
    private static void exportPageDocument(Activity activity, String path, boolean includeText) {
        int pag_no = Document.getCurrentPage();
        if (pag_no == -1 || pag_no >= Document.getInstance().getPageCount()) {
            return;
        }

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        AppConfig.lastError = AppConfig.ErrorCode.ERROR_OK;
        BitmapFactory.decodeFile(Document.getInstance().getPage(pag_no).getPageImagePath(), options);
        float[] paper_size = new float[2];
        Preferences.getPaperSize(activity, paper_size);
        float paper_width;
        float paper_height;
        if (options.outWidth > options.outHeight) {
            paper_width = paper_size[1];
            paper_height = paper_size[0];
        } else {
            paper_width = paper_size[0];
            paper_height = paper_size[1];
        }

        String allPagesText = null;
        String ocrSettings;
        ScanPage page = Document.getInstance().getPage(pag_no);
        if (Preferences.isAddTextToPdf(activity) && includeText) {
            ocrSettings = Document.getInstance().getOcrSettings(activity);
            String text = page.readText();
            allPagesText = text;
        } else {
            ocrSettings = null;
        }

        PdfDocument.PageInfo pageInfo;
        PdfDocument.Page pdf_page;
        try {
            PdfDocument document = new PdfDocument();
            boolean has_ocr;
            String imagePath;
            has_ocr = Preferences.isAddTextToPdf(activity) && page.hasOcrFile() && includeText;

            // Points at 72 per inch, one page numbered 1.
            pageInfo = new PdfDocument.PageInfo.Builder(
                    (int) ((72f * paper_width)),
                    (int) (72f * paper_height),
                    1
            ).create();

            pdf_page = document.startPage(pageInfo);
            if (page instanceof PageLayout.PageGroup) {
                PageLayout.PageGroup group = (PageLayout.PageGroup) page;
                for (int gi = 0; gi < group.pages.size(); gi++) {
                    String child_path = ((ScanPage) group.pages.get(gi)).getPageImagePath();
                    PageLayout.Placement zb = group.computePlacement(gi, null);
                    if (zb.rotated) {
                        drawRotatedBitmap(pdf_page, zb.bounds.left, zb.bounds.top,
                                zb.bounds.width(), zb.bounds.height(), child_path);
                    } else {
                        drawBitmap(pdf_page, zb.bounds.left, zb.bounds.top,
                                zb.bounds.width(), zb.bounds.height(), child_path);
                    }
                }
            } else {
            imagePath = page.getPageImagePath();
            BitmapFactory.Options imageDimensions = new BitmapFactory.Options();
            imageDimensions.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(imagePath, imageDimensions);
            int imageWidth = imageDimensions.outWidth;
            int imageHeight = imageDimensions.outHeight;

            float imageDrawWidth = paper_width;
            float imageDrawHeight = paper_height;

            if (imageWidth * paper_height > imageHeight * paper_width) {
                imageDrawWidth = paper_width;
                imageDrawHeight = imageHeight * paper_width / imageWidth;
            } else {
                imageDrawHeight = paper_height;
                imageDrawWidth = imageWidth * paper_height / imageHeight;
            }

            float dx = (paper_width - imageDrawWidth) / 2f;
            float dy = (paper_height - imageDrawHeight) / 2f;
            drawBitmap(pdf_page, dx, dy, imageDrawWidth, imageDrawHeight, imagePath);
            if (has_ocr) {
                page.drawOcrText(pdf_page, dx * 72f, dy * 72f,
                        imageDrawWidth * 72f, imageDrawHeight * 72f);
            }
            }
            String text = page.getText();

            document.finishPage(pdf_page);
            // Opened only after finishPage, so a drawing failure creates no file.
            FileOutputStream stream = new FileOutputStream(path);
            document.writeTo(stream);
            document.close();
            stream.close();
        } catch (UnsupportedEncodingException e) {
            AppConfig.lastError =  AppConfig.ErrorCode.ERROR_LANG;
            AppConfig.errorDetail = e.getMessage();
        } catch (IOException e) {
            AppConfig.lastError =  AppConfig.ErrorCode.ERROR_FILE;
            AppConfig.errorDetail = e.getMessage();
        } catch (Throwable e) {
            AppConfig.lastError =  AppConfig.ErrorCode.ERROR_MEMORY;
            AppConfig.errorDetail = e.getMessage();
        }
    }

    /**
     * Starts saving the whole document as PDF. Normally it launches the system create-document
     * picker with the safe title plus .pdf and the PDF folder as the starting point; the result
     * arrives with AppConfig.requestCodePdfWrite. When export folders are preferred, or no picker
     * activity exists, it shows the in-app file name dialog instead, which saves into the PDF
     * folder and can change that folder.
     */
    public static void showSaveDialog(final Fragment fragment) {
        final Activity activity = fragment.getActivity();
        try {
            // Falls back to the built-in dialog when export folders are used
            if (Preferences.isUseExportFolders(activity)) throw new ActivityNotFoundException();
            String default_name = Document.getInstance().getSafeTitle() + ".pdf";

            Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("application/pdf");
            intent.putExtra(Intent.EXTRA_TITLE, default_name);
            intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI,
                    Uri.fromFile(new File(AppConfig.getPdfsPath(fragment.getActivity()))));
            FileUtils.startFragmentForResult(fragment, intent, AppConfig.requestCodePdfWrite);
        } catch (ActivityNotFoundException ex) {

        final Dialog dialog = new Dialog(activity);
        dialog.setContentView(R.layout.filename_dialog);
            CheckBox cb = dialog.findViewById(R.id.not_use_default_folder);
            cb.setChecked(Preferences.isNotUseDefaultFolder(activity));
            // The box is set from its preference but kept hidden.
            cb.setVisibility(View.GONE);


        dialog.setTitle(activity.getString(R.string.savepdf));
            String title = Document.getInstance().getSafeTitle();


            String fileName =
                    Utils.uniqueFileName(AppConfig.getPdfsPath(activity), title, ".pdf");

            EditText fileField = dialog.findViewById(R.id.fileName);
            fileField.setText(fileName);

            String saveToLabel;
            saveToLabel = activity.getString(R.string.willbesaved) + "\n" +
                    AppConfig.getPdfsPath(activity);
            TextView saveToField = dialog.findViewById(R.id.foldertext);
            saveToField.setText(saveToLabel);

        // Reset before any save this dialog starts, as well as inside writeDocument.
        AppConfig.lastError = AppConfig.ErrorCode.ERROR_OK;

        dialog.findViewById(R.id.fileSaveLoad).setOnClickListener(
              new View.OnClickListener() {
                  @Override
                  public void onClick(View view) {
                      // AppConfig.getPdfsPath is read when Save is pressed, not when the dialog
                      // opened. The typed name goes through normalizeFName and .pdf is appended to
                      // it.
                      final String file_name = AppConfig.getPdfsPath(activity) + '/' +
                              Utils.normalizeFName(
                                      ((EditText) dialog.findViewById(R.id.fileName)).getText()
                                              .toString()) + ".pdf";

                      if (Preferences.isPdfEncryption(fragment.getActivity()) &&
                              Preferences.getPdfWriter(fragment.getActivity()) == PdfExporter.PdfWriterMode.PDF_WRITER_ADVANCED) {
                          showPasswordDialog(fragment.getActivity(), new View.OnClickListener() {
                              @Override
                              public void onClick(View view) {
                                  try {
                                      FileOutputStream stream = new FileOutputStream(new File(file_name));
                                      new PdfSaveTask(fragment.getActivity(), stream, file_name);
                                  } catch (FileNotFoundException e) {
                                      AppConfig.lastError = AppConfig.ErrorCode.ERROR_FILE;
                                      AppConfig.errorDetail = e.getLocalizedMessage();
                                      AppConfig.showLastError(activity);
                                  }
                              }
                          });
                      } else {
                          try {
                              FileOutputStream stream = new FileOutputStream(new File(file_name));
                              new PdfSaveTask(fragment.getActivity(), stream, file_name);
                          } catch (FileNotFoundException e) {
                              AppConfig.lastError = AppConfig.ErrorCode.ERROR_FILE;
                              AppConfig.errorDetail = e.getLocalizedMessage();
                              AppConfig.showLastError(activity);
                          }
                      }

                      // The name dialog closes right away, even while the password dialog is still
                      // waiting for OK.
                      dialog.dismiss();
                    }
                  });

        dialog.findViewById(R.id.fileCancel).setOnClickListener(
            new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                }
            }
        );
        dialog.findViewById(R.id.changeFolder).setOnClickListener(
            new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    FileCallback callback = new FileCallback() {
                        @Override
                        public void onFileSelected(final String folder, boolean ro) {
                            // The override stores the chosen folder with setPdfsDir and rewrites
                            // the folder label from AppConfig.getPdfsPath.
                            new Utils.SetDirWithOwnedAlert(activity, ro) {
                                @Override
                                void setDir(Activity activity) {
                                    Preferences.setPdfsDir(activity, folder);
                                    String saveToLabel = activity.getString(R.string.willbesaved) + "\n" +
                                            AppConfig.getPdfsPath(activity);
                                    ((TextView) dialog.findViewById(R.id.foldertext)).setText(saveToLabel);
                                }
                            };
                        }
                    };
                    FileChooser fc = new FileChooser(activity,
                            DialogType.FOLDER_SAVE_PDF, callback, null);
                    fc.show();
                }
            }
        );
        dialog.show();
        }
    }

    /**
     * Returns at once for an empty document, leaving lastError as it was; otherwise resets
     * lastError and dispatches on the writer preference. includeText reaches only the ADVANCED and
     * SYSTEM writers, and only the ADVANCED path uses it.
     */
    public static void writeDocument(Document doc, Context context, OutputStream stream,
                                     boolean includeText) {
        if (doc.getPageCount() == 0) return;

        AppConfig.lastError =  AppConfig.ErrorCode.ERROR_OK;

        switch (Preferences.getPdfWriter(context)) {
            case PDF_WRITER_BASIC:
                writeEncodedPages(doc, context, stream);
                break;
            case PDF_WRITER_ADVANCED:
                writeBitmapPages(doc, context, stream, includeText);
                break;
            case PDF_WRITER_SYSTEM:
                writePdfPages(doc, context, stream, includeText);
                break;
        }
    }

    /**
     * The stream is closed here as well, which ends the file for the BASIC writer that leaves it
     * open. Only failures to open or close the file set ERROR_FILE in this method.
     */
    public static void writeDocumentToFile(Document doc, Context context, String path,
                                           boolean includeText) {
        try {
            FileOutputStream stream = new FileOutputStream(path);
            writeDocument(doc, context, stream, includeText);
            stream.close();
        } catch (IOException e) {
            AppConfig.lastError =  AppConfig.ErrorCode.ERROR_FILE;
            AppConfig.errorDetail = e.getMessage();
        }
    }

}
