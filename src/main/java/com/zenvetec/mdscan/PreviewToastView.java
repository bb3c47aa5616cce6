/*
 * Shows an image file as a downscaled thumbnail inside a short toast, placed at an offset from the
 * top-left, and removes it at the first touch.
 */
package com.zenvetec.mdscan;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

public class PreviewToastView extends ImageView {

    Toast toast;

    public PreviewToastView(Context context, Toast toast) {
        super(context);
        this.toast = toast;
    }

    public static void showPreview(Activity activity, String path_jpg, int size, int x, int y) {
        LayoutInflater inflater = activity.getLayoutInflater();
        LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.preview, (ViewGroup) activity.findViewById(R.id.preview_layout_root));

        Toast toast = new Toast(activity);

        PreviewToastView iv = new PreviewToastView(activity, toast);
        layout.addView(iv);

        iv.loadImage(path_jpg, size);

        toast.setGravity(Gravity.TOP | Gravity.LEFT, x, y);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.setView(layout);
        toast.show();
    }

    public void loadImage(String filename, int size) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filename, options);
        int h = options.outHeight;
        int w = options.outWidth;

        int scale = 1;
        // Raises the sample size one step at a time until both integer-divided sides fit within
        // size, or until it reaches 16. For example, 4000×3000 with size 400 stops at 10, giving
        // 400×300. The decoder may round the sample size down to a power of two, so the bitmap can
        // come out larger than size.
        while (scale < 16) {
            if ((w / scale > size) || (h / scale > size)) {
                scale++;
            } else {
                break;
            }
        }

        options.inJustDecodeBounds = false;
        options.inSampleSize = scale;
        Bitmap bitmap = BitmapFactory.decodeFile(filename, options);
        setImageBitmap(bitmap);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Any touch hides the view and cancels the toast, and the event is consumed.
        setVisibility(GONE);
        toast.cancel();
        return true;
    }
}
