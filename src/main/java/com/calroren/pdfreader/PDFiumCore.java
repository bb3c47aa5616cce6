package com.calroren.pdfreader;

import android.app.Activity;
import android.graphics.Bitmap;

/**
 * Bindings to LibPDFium API
 */
public class PDFiumCore
{

    static
    {
        System.loadLibrary("mixapdfium");
    }

    private long nativeHandle = 0;

    private static native long nativeCreateStr(String path);


    private static native int nativeGetPageCount(long handle);

    private static native long nativeGetPage(long handle, int pageIndex);

    private static native void nativeClose(long handle);

    private static native void nativeClosePage(long handle);

    private static native void nativeRenderPage(long handle, Bitmap bitmap);

    private static native double nativeGetPageWidth(long handle);

    private static native double nativeGetPageHeight(long handle);

    /**
     * Open document from file path.
     *
     * @param path path of the document file
     */
    public PDFiumCore(Activity activ, String path)
    {
        nativeHandle = nativeCreateStr(path);
    }

    /**
     * Get number of page in document
     *
     * @return page count
     */
    public int getPageCount()
    {
        // A zero handle means opening failed, reported as no pages.
        return (nativeHandle == 0 ? 0 : nativeGetPageCount(nativeHandle));
    }

    /**
     * Render page into bitmap. Page is scaled to fit bitmap
     *
     * @param width width of destination bitmap
     * @param height height of destination bitmap
     * @param pageIndex index of page for rendering
     * @return rendered bitmap ready to display
     */
    public Bitmap renderPage(int width, int height, int pageIndex){
        long page = nativeGetPage(nativeHandle, pageIndex);
        Bitmap bitmap = null;

        if(page != 0){
            double dpageWidth = nativeGetPageWidth(page);
            double dpageHeight = nativeGetPageHeight(page);

            // Cross-multiplying compares aspect ratios without dividing: if the box is relatively
            // taller than the page, width shrinks; otherwise height does. For a 1000x1000 box and
            // a 612x792 page, width becomes (int)(1000*612/792+0.5) = 773.
            if(width*dpageHeight>height*dpageWidth){
                // adjust to page height
                width = (int)(height*dpageWidth/dpageHeight+0.5);
            } else {
                // adjust to page width
                height = (int)(width*dpageHeight/dpageWidth+0.5);
            }

            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

            nativeRenderPage(page, bitmap);
            // The page handle is released right after rendering, so each call opens the page
            // again.
            nativeClosePage(page);
        }

        // Null when the page handle is zero; otherwise the bitmap matches the page's aspect ratio.
        return bitmap;
    }

    /**
     * Destroys object properly
     *
     * @throws Throwable
     */
    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        close();
    }

    /**
     * Closes the document now instead of waiting for finalize.
     */
    public void close() {
        if(nativeHandle!=0){
            nativeClose(nativeHandle);
        }

        // Zeroing prevents a second close of the same handle.
        nativeHandle = 0;
    }
}
