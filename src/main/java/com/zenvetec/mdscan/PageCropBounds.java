/*
 * Computes where an image from a URI should sit on a scanned page, as a rectangle in page-bitmap
 * pixels near the bottom-right corner. The constructor reads the page bitmap size, the image's
 * physical and pixel sizes, and the paper size from preferences; any exception while reading
 * leaves cropRect null. rescale later resizes the rectangle to the stamp size from preferences
 * while keeping its top-left corner. decodeImage loads the image bitmap itself.
 */
package com.zenvetec.mdscan;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;
import android.net.Uri;

import java.io.InputStream;

public class PageCropBounds {
	/**
	 * Stays null after a failed read in the constructor. rescale reads its left and top, so
	 * callers must check it first.
	 */
	RectF cropRect;
	Context context;
	public Uri uri;

	public PageCropBounds(Context context, ScanPage page, Uri uri1) {
		this.context = context;
		this.uri = uri1;
		Point pageSize = Utils.getBitmapSize(page.getPageImagePath());
		int pw = pageSize.x;
		int ph = pageSize.y;	
		
		float w1_cm = 0;
		float h1_cm = 0;
		Point sz = new Point();
		
		InputStream in3 = null;
		try{
			in3 = context.getContentResolver().openInputStream(uri1);
			PointF pdfSize = FileUtils.getPhysicalSize(context,uri1);
			w1_cm = pdfSize.x;
			h1_cm = pdfSize.y;
			in3.close();

			// The stream is reopened so the pixel size is read from the start of the data.
			in3 = context.getContentResolver().openInputStream(uri1);
			sz = FileUtils.readImageSize(in3);
			in3.close();
		}catch(Exception e){
			if (in3 != null) try { in3.close(); } catch (Exception e2) {}
			cropRect = null;
			return;
		}
		
		float isizex = sz.x;
		float isizey = sz.y;

		float[] rect = new float[2];
		Preferences.getPaperSize(context, rect);
		float sizex = 0;
		float sizey = 0;
		// At most half of the page side, placed in the bottom-right corner with a 1/20 margin
		if (pw > ph) {
			// Example: a landscape page with pw=2000, w1_cm=5 and rect[1]=20 gives min(1000,
			// 500)=500 for the width. The height then follows the image's own aspect ratio.
			sizex = Math.min((float) pw / 2.0f, (float) pw * w1_cm / rect[1]);
			sizey = sizex * isizey / isizex;
		} else {
			sizey = Math.min((float) ph / 2.0f, (float) ph * h1_cm / rect[1]);
			sizex = sizey * isizex / isizey;
		}
		// Leaves a margin of one twentieth of each page side from the right and bottom edges. In
		// the example above, xx = 2000 - 500 - 100 = 1400.
		float xx = pw - sizex - pw / 20.0f;
		float yy = ph - sizey - ph / 20.0f;
		cropRect = new RectF(xx, yy, xx + sizex, yy + sizey);		
	}

	/**
	 * Returns null when the stream cannot be opened or decoded, because exceptions are swallowed.
	 */
	public Bitmap decodeImage() {
		
		Bitmap bmp = null;
		
		InputStream in = null;
		try{
			in = context.getContentResolver().openInputStream(uri);
			bmp = BitmapFactory.decodeStream(in);
		}catch(Exception e){
		}finally{
			if (in != null) try { in.close(); } catch (Exception e) {}
		}
		
		return bmp;
	}
	public void rescale(Context context, ScanPage page) {
		
		Point pageSize = Utils.getBitmapSize(page.getPageImagePath());
		int pw = pageSize.x;
		int ph = pageSize.y;	
		
		float sizex = 0;
		float sizey = 0;
		
		float[] rect = new float[2];
		Preferences.getPaperSize(context, rect);
		
		float[] st = new float[2];
		Preferences.getStampSize(context, st);
		
		// Scales the stamp side against the paper measurement along the page's longer axis, then
		// derives the other side from the stamp's aspect ratio. For example, pw=2000, st={4,2} and
		// rect[1]=20 give a 400 by 200 rectangle.
		if (pw > ph) {
			sizex = (float) pw * st[0] / rect[1];
			sizey = sizex * st[1] / st[0];
		} else {
			sizey = (float) ph * st[1] / rect[1];
			sizex = sizey * st[0] / st[1];
		}
		// The top-left corner is kept, so resizing moves only the right and bottom edges.
		float xx = cropRect.left;
		float yy = cropRect.top;
		cropRect = new RectF(xx, yy, xx + sizex, yy + sizey);	
	}
}
