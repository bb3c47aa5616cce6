/*
 * Draws the app's watermark text into the given bitmap in place, near its bottom-right corner, as
 * black text over a white copy shifted one pixel. Nothing is drawn unless
 * FeatureGate.licenseChecked is true.
 */
package com.zenvetec.mdscan;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

/**
 * Draws the watermark text at the bottom right of a bitmap.
 */
public class WatermarkDrawer
{
    public WatermarkDrawer(Bitmap bitmap)
    {
        if (!FeatureGate.licenseChecked)
            return;

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
        Canvas canvas = new Canvas (bitmap);
        // Font size scales with the bitmap, e.g. a height of 2400 pixels gives 50.
        int fontsize = bitmap.getHeight()/48;
        paint.setTextSize(fontsize);

        // Get the size of the watermark text.
        int maxwidth = 0;
        int height = 0;
        int lineHeight = 0;
        java.lang.String watermark = AppConfig.getWatermarkText();
        java.lang.String[] lines = watermark.split("\n");
        Rect bounds = new Rect();

        for (java.lang.String line : lines)
        {
            paint.getTextBounds(line, 0, line.length(), bounds);
            lineHeight = bounds.height();
            // Each line takes 1.5 times its measured height; the spacing used when drawing comes
            // from the last line's height.
            height += lineHeight*3/2;
            maxwidth = Math.max(maxwidth, bounds.width());
        }

        // Calculate starting position.
        int x = bitmap.getWidth()-maxwidth;
        x -= fontsize;
        int y = bitmap.getHeight()-height/2;
        y -= fontsize;

        // Draw shadow.
        paint.setColor(Color.rgb(255, 255, 255));
        for (java.lang.String line : lines)
        {
            canvas.drawText(line, x +1, y +1, paint);
            y += (3* lineHeight)/2;
        }

        // Draw text.
        paint.setColor(Color.rgb(0, 0, 0));
        // Starts again from the first baseline so the text lands exactly one pixel up and left of
        // its shadow.
        y = bitmap.getHeight()-height/2;
        y -= fontsize;
        for (java.lang.String line : lines)
        {
            canvas.drawText(line, x, y, paint);
            y += (3* lineHeight)/2;
        }
    }
}
