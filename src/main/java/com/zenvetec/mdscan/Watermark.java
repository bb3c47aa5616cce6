/*
 * Draws the text from Globals.getWaterMark onto the given bitmap in place, near its lower-right
 * corner, one line per newline-separated part, but only when FeatureGate.licenseChecked is true.
 * The constructor does all the work and keeps no state. Canvas requires a mutable bitmap.
 */
package com.zenvetec.mdscan;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

public class Watermark
{
    public Watermark( Bitmap bitmap )
    {
        if ( FeatureGate.licenseChecked )
        {
            Paint paint = new Paint( Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG );
            Canvas canvas = new Canvas( bitmap );
            // Text height scales with the image, e.g. 2400 px high gives 50.
            int textSize = bitmap.getHeight() / 48;
            paint.setTextSize(textSize);
            
            int h = 0;
            Rect rect = new Rect();
            int w = 0;
            String text = Globals.getWaterMark();
            int dh = 0;
            
            for( String theText : text.split("\n") )
            {
                paint.getTextBounds( theText, 0, theText.length(), rect );
                dh = rect.height();
                // Line pitch is 1.5 times the measured height; dh keeps only the last line's
                // height, which both drawing passes use.
                h += dh * 3 / 2;
                w = Math.max( w, rect.width() );
            }

            int x = bitmap.getWidth() - w - textSize;
            int y = bitmap.getHeight() - h / 2 - textSize;

            paint.setColor( Color.rgb( 255, 255, 255 ) );
            // A white pass shifted by 1 px, then black on top, gives a shadow that stays readable
            // on light and dark images.
            for( String theText : text.split("\n") )
            {
                canvas.drawText(theText, x + 1, y + 1, paint);
                y += dh * 3 / 2;
            }
            
            paint.setColor( Color.rgb( 0, 0, 0 ) );
            y = bitmap.getHeight() - h / 2 - textSize;
            for( String theText : text.split("\n") )
            {
                canvas.drawText(theText, x, y, paint );
                y += dh * 3 / 2;
            }
        }
    }
}
