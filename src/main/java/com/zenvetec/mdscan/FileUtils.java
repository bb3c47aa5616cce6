package com.zenvetec.mdscan;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * File and activity helpers that have no twin in Utils.
 */
public class FileUtils {

    /**
     * The split toolbar spreads its actions over the whole width: no start or end inset.
     */
    public static void styleToolbar(androidx.appcompat.widget.Toolbar toolbar) {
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
    public static android.graphics.Point readImageSize(InputStream in) {
        android.graphics.BitmapFactory.Options opt = new android.graphics.BitmapFactory.Options();
        opt.inJustDecodeBounds = true;
        android.graphics.BitmapFactory.decodeStream(in, null, opt);
        return new android.graphics.Point(opt.outWidth, opt.outHeight);
    }

    /**
     * Printed size of the image in inches, from its EXIF resolution (72 dpi when it has none).
     */
    public static android.graphics.PointF getPhysicalSize(Context context, android.net.Uri uri) throws java.io.IOException {
        float dpiX = 72f, dpiY = 72f;
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            androidx.exifinterface.media.ExifInterface exif = new androidx.exifinterface.media.ExifInterface(in);
            double rx = exif.getAttributeDouble(androidx.exifinterface.media.ExifInterface.TAG_X_RESOLUTION, 0);
            double ry = exif.getAttributeDouble(androidx.exifinterface.media.ExifInterface.TAG_Y_RESOLUTION, 0);
            // Unit 3 is centimetres, anything else inches.
            double perInch = exif.getAttributeInt(androidx.exifinterface.media.ExifInterface.TAG_RESOLUTION_UNIT, 2) == 3 ? 2.54 : 1.0;
            if (rx > 0) dpiX = (float) (rx * perInch);
            if (ry > 0) dpiY = (float) (ry * perInch);
        }
        android.graphics.Point px;
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            px = readImageSize(in);
        }
        return new android.graphics.PointF(px.x / dpiX, px.y / dpiY);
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
        android.net.ConnectivityManager cm = (android.net.ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm != null && !cm.isActiveNetworkMetered();
    }

    public static void startFragmentForResult(androidx.fragment.app.Fragment fragment, Intent intent, int requestCode) {
        fragment.startActivityForResult(intent, requestCode);
    }

    /**
     * A content URI for the file through the app's FileProvider, for handing it to other apps.
     */
    public static android.net.Uri getUriForFile(Context context, java.io.File file) {
        return androidx.core.content.FileProvider.getUriForFile(context,
                context.getPackageName() + ".fileprovider", file);
    }

    /**
     * The display name the provider gives for the URI, or null when it has none.
     */
    public static String getFileName(Context context, android.net.Uri uri) {
        try (android.database.Cursor cursor = context.getContentResolver().query(uri,
                new String[]{android.provider.OpenableColumns.DISPLAY_NAME}, null, null, null)) {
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
    public static long getLatestModified(java.io.File root) {
        long latest = root.lastModified();
        java.io.File[] files = root.listFiles();
        if (files != null) {
            for (java.io.File file : files) {
                latest = Math.max(latest, file.isDirectory() ? getLatestModified(file) : file.lastModified());
            }
        }
        return latest;
    }

    /**
     * Folder for temporary copies that are handed to other apps.
     */
    public static java.io.File getTempDir(Context context) {
        return context.getExternalCacheDir();
    }

    /**
     * True when the active network is Wi-Fi: the Wi-Fi-only autosave uploads only then.
     */
    public static boolean isStorageAvailable(Context context) {
        android.net.ConnectivityManager cm = (android.net.ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected() && info.getType() == android.net.ConnectivityManager.TYPE_WIFI;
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
