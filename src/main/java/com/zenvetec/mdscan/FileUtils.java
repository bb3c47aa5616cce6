package com.zenvetec.mdscan;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.PointF;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.OpenableColumns;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;
import androidx.exifinterface.media.ExifInterface;
import androidx.fragment.app.Fragment;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * File and activity helpers that have no twin in Utils.
 */
public class FileUtils {

    /**
     * The split toolbar spreads its actions over the whole width: no start or end inset.
     */
    public static void styleToolbar(Toolbar toolbar) {
        toolbar.setContentInsetsAbsolute(0, 0);
        toolbar.setContentInsetStartWithNavigation(0);
    }

    /**
     * Starts the app again from its launcher activity in a fresh task and finishes this one, so
     * that a new licence state is read from the start.
     */
    public static void restartApp(Activity activity) {
        Intent intent = activity.getPackageManager().getLaunchIntentForPackage(activity.getPackageName());
        if (intent == null)
            intent = new Intent(activity, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
        activity.finish();
    }

    /**
     * Pixel size from the image header; the stream is read from its current position.
     */
    public static Point readImageSize(InputStream in) {
        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inJustDecodeBounds = true;
        BitmapFactory.decodeStream(in, null, opt);
        return new Point(opt.outWidth, opt.outHeight);
    }

    /**
     * Printed size of the image in inches, from its EXIF resolution (72 dpi when it has none).
     */
    public static PointF getPhysicalSize(Context context, Uri uri) throws IOException {
        float dpiX = 72f, dpiY = 72f;
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            ExifInterface exif = new ExifInterface(in);
            double rx = exif.getAttributeDouble(ExifInterface.TAG_X_RESOLUTION, 0);
            double ry = exif.getAttributeDouble(ExifInterface.TAG_Y_RESOLUTION, 0);
            // Unit 3 is centimetres, anything else inches.
            double perInch = exif.getAttributeInt(ExifInterface.TAG_RESOLUTION_UNIT, 2) == 3 ? 2.54 : 1.0;
            if (rx > 0) dpiX = (float) (rx * perInch);
            if (ry > 0) dpiY = (float) (ry * perInch);
        }
        Point px;
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            px = readImageSize(in);
        }
        return new PointF(px.x / dpiX, px.y / dpiY);
    }

    /**
     * Where a file is copied to be shared: the external cache folder, under the same name.
     */
    public static String getShareFilePath(Context context, String name) {
        return context.getExternalCacheDir().getPath() + "/" + name;
    }

    public static void startActivityForResult(Activity activity, Intent intent, int requestCode) {
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Large downloads may run when the current connection is not metered, as on Wi-Fi.
     */
    public static boolean isMobileDataAllowed(Context context) {
        ConnectivityManager cm = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm != null && !cm.isActiveNetworkMetered();
    }

    public static void startFragmentForResult(Fragment fragment, Intent intent, int requestCode) {
        fragment.startActivityForResult(intent, requestCode);
    }

    /**
     * A content URI for the file through the app's FileProvider, for handing it to other apps.
     */
    public static Uri getUriForFile(Context context, File file) {
        return FileProvider.getUriForFile(context,
                context.getPackageName() + ".fileprovider", file);
    }

    /**
     * The display name the provider gives for the URI, or null when it has none.
     */
    public static String getFileName(Context context, Uri uri) {
        try (Cursor cursor = context.getContentResolver().query(uri,
                new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(0);
            }
        }
        return null;
    }

    /**
     * Path of the PDF written for an export or upload, in the external cache folder. The same name
     * always maps to the same path, so a later export replaces the earlier file.
     */
    public static String buildExportPath(Context context, String name) {
        return context.getExternalCacheDir().getPath() + "/" + name + ".pdf";
    }

    /**
     * The newest modification time of the folder and everything under it, 0 when it is missing.
     */
    public static long getLatestModified(File root) {
        long latest = root.lastModified();
        File[] files = root.listFiles();
        if (files != null) {
            for (File file : files) {
                latest = Math.max(latest, file.isDirectory() ? getLatestModified(file) : file.lastModified());
            }
        }
        return latest;
    }

    /**
     * Folder for temporary copies that are handed to other apps.
     */
    public static File getTempDir(Context context) {
        return context.getExternalCacheDir();
    }

    /**
     * True when the active network is Wi-Fi: the Wi-Fi-only autosave uploads only then.
     */
    public static boolean isStorageAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /**
     * Offers the link of an uploaded file to the apps that send text.
     */
    public static void shareLink(Activity activity, String title, String url) {
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, title);
        sendIntent.putExtra(Intent.EXTRA_TEXT, url);
        activity.startActivity(Intent.createChooser(sendIntent, activity.getString(R.string.send_title)));
    }

    /**
     * Copies the whole input to the output; false when reading or writing fails. Neither stream is
     * closed.
     */
    public static boolean copyStreamChecked(InputStream in, OutputStream out) {
        if (in == null || out == null) return false;
        try {
            byte[] buffer = new byte[8192];
            int length;
            while ((length = in.read(buffer)) > 0) {
                out.write(buffer, 0, length);
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
