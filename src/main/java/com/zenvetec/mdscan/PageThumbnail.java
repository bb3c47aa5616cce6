/*
 * Places the current signature image, whose private file name comes from
 * Preferences.getCurSignature, near the bottom-right of a page image. Bounds are in page-pixel
 * coordinates. loadBitmap decodes the same file on request. updateBounds re-reads the file name
 * after the signature may have changed and refits the width, keeping the existing position and
 * height.
 */
package com.zenvetec.mdscan;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.RectF;

import java.io.FileInputStream;
import java.io.InputStream;

public class PageThumbnail {

    RectF       bounds;
    public String        fileName;
    Context context;

    /**
     * The box starts at 80% of the page width and height. It is scaled so that the signature's
     * longer side is one tenth of the page's longer side. Example: page 2000x3000 and signature
     * 600x200 give max 300 and scale 0.5, so a 300x100 box at (1600,2400). Any failure leaves
     * bounds null.
     */
    public PageThumbnail(Context context, ScanPage page)
    {
        this.context = context;
        String fn = Preferences.getCurSignature(context);
        fileName = fn;
        Point pageSize = Utils.getBitmapSize(page.getPageImagePath());

        try {

            FileInputStream is = context.openFileInput(fn);
            Point thumbSize = Utils.getBitmapSize(is);
            is.close();
            float w = thumbSize.x;
            float h = thumbSize.y;

            float maxThumbSize = pageSize.x > pageSize.y ? pageSize.x : pageSize.y;
            maxThumbSize /= 10;
            float scale;
            if( w > h)
                scale = maxThumbSize / w;
            else
                scale = maxThumbSize / h;

            float x = pageSize.x * 8f / 10f;
            float y = pageSize.y * 8f / 10f;
            bounds = new RectF( x, y, x + w * scale, y + h * scale);

        } catch (Exception e) {
            bounds = null;
        }

    }

    /**
     * Returns null if the file cannot be opened or read.
     */
    public Bitmap loadBitmap()
    {
        Bitmap mBitmap;

        try {
            FileInputStream is = context.openFileInput(fileName);
            mBitmap = BitmapFactory.decodeStream(is);
            is.close();
        } catch (Exception e) {
            return null;
        }

        return mBitmap;
    }

    /**
     * A missing signature file sets bounds to null. Null bounds are rebuilt as in the constructor.
     * Otherwise the height and top-left stay fixed and only the right edge moves to keep the new
     * aspect ratio. Example: height 100 and a 400x200 signature give scale 0.5 and a width of 200.
     */
    public void updateBounds(Context context, ScanPage page)
    {
        float w, h;
        fileName = Preferences.getCurSignature(context);

        try {

            FileInputStream is = context.openFileInput(fileName);
            Point thumbSize = Utils.getBitmapSize(is);
            is.close();
            w = thumbSize.x;
            h = thumbSize.y;
        } catch (Exception e) {
            bounds = null;
            return;
        }

        if (bounds == null) {
            bounds = new PageThumbnail(context, page).bounds;
            return;
        }
        float scale = bounds.height() / h;
        bounds.right = bounds.left + w * scale;
    }
}
