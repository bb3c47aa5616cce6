/*
 * Turns gallery picks into document pages. launchPicker or launchPickerFragment opens a chooser
 * for one or more images under AppConfig.requestCodeGetImage, and handleResult or
 * handleFragmentResult routes the returned Intent. A ClipData with more than one item goes to a
 * BatchDialog. A single item or a plain data URI goes through openUri, which finds a filesystem
 * path or copies the content stream to a temporary file. It then either creates a new Document or
 * adds a page to the current one.
 */
package com.zenvetec.mdscan;

import android.app.Activity;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.fragment.app.Fragment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * Utility class for handling picture selection from the system gallery.
 */
public abstract class UriUtils {

    /**
     * Callback interface for picker lifecycle events.
     */
    public static interface PickerCallback {
        void    onPickerOpened();
        /**
         * handleResult and handleFragmentResult call this after opening a single image; with
         * several images the callback is handed to BatchDialog instead.
         */
        void    onPickFinished();
    }

    /**
     * Returns true only for this request code with RESULT_OK, so the caller can handle any other
     * result itself; newFile picks createDocument over savePage, and name is used for the new
     * document.
     */
    static boolean handleResult(Activity activity, int requestCode, int resultCode, Intent data,
                                  boolean newFile, final String name) {
        if (requestCode == AppConfig.requestCodeGetImage && resultCode == Activity.RESULT_OK) {
            // Pickers that return one image may leave ClipData null, which sends the result to the
            // getData branch below.
            ClipData cd = data.getClipData();
            // Multiple images.
            if(cd != null && cd.getItemCount() > 1) {
                // For example, three picked images become one BatchDialog holding all three URIs
                // in pick order.
                return handleClipData(activity, cd, newFile, name);
            }
            else if(cd != null) {
                // Multiple images, which contains only one image.
                UriUtils.openUri(cd.getItemAt(0).getUri(), activity, newFile, name);
                if(activity instanceof PickerCallback)
                    ((PickerCallback) activity).onPickFinished();
                // True even when openUri failed, because openUri swallows its own errors and
                // reports nothing back.
                return true;
            }
            else {
                // single image.
                UriUtils.openUri(data.getData(), activity, newFile, name);
                if(activity instanceof PickerCallback)
                    ((PickerCallback)activity).onPickFinished();
                return true;
            }
        }
        return false;
    }

    /**
     * Same routing as handleResult, but pages are opened through fragment.getActivity(), and the
     * callback check is made on the fragment rather than on its activity.
     */
    static boolean handleFragmentResult(Fragment fragment, int requestCode, int resultCode, Intent data,
                                          boolean newFile, final String name) {
        if (requestCode == AppConfig.requestCodeGetImage && resultCode == Activity.RESULT_OK) {
            ClipData cd = data.getClipData();
            // Multiple images.
            if(cd != null && cd.getItemCount() > 1) {
                return handleFragmentClipData(fragment, cd, newFile, name);
            }
            else if(cd != null) {
                // Multiple images, which contains only one image.
                UriUtils.openUri(cd.getItemAt(0).getUri(), fragment.getActivity(), newFile, name);
                if(fragment instanceof PickerCallback)
                    ((PickerCallback) fragment).onPickFinished();
                return true;
            }
            else {
                // single image.
                UriUtils.openUri(data.getData(), fragment.getActivity(), newFile, name);
                if(fragment instanceof PickerCallback)
                    ((PickerCallback)fragment).onPickFinished();
                return true;
            }
        }
        return false;
    }

    static void launchPicker(Activity activity) {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        // With multiple selection allowed, the result may come back as ClipData rather than a
        // single data URI.
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        // Results come back under requestCodeGetImage, the only code handleResult accepts.
        FileUtils.startActivityForResult(activity, Intent.createChooser(intent, activity.getString(R.string.selectpicture)), AppConfig.requestCodeGetImage);
    }

    static void launchPickerFragment(Fragment fragment) {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        FileUtils.startFragmentForResult(fragment, Intent.createChooser(intent, fragment.getActivity().getString(R.string.selectpicture)), AppConfig.requestCodeGetImage);
    }

    /**
     * Asks the content resolver for the MediaStore DATA column of the first row. It returns null
     * when the query gives no cursor or no rows. getColumnIndexOrThrow throws if the provider
     * lacks that column.
     */
    public static String getPathFromUri(Activity activity, Uri uri) {
        String filePath = null;

        String[] filePathColumn = {MediaStore.Images.Media.DATA};

        Cursor cursor = activity.getContentResolver().query(uri, filePathColumn, null, null, null);
        if(cursor != null) {
            if (cursor.moveToFirst()) {
                int columnIndex = cursor.getColumnIndexOrThrow(filePathColumn[0]);
                filePath = cursor.getString(columnIndex);
            }
            cursor.close();
        }
        return filePath;
    }

    /**
     * Tries uri.getPath() first, then the MediaStore lookup. A path that is null or names no
     * existing file falls back to reading the content stream.
     */
    public static void openUri(Uri uri, Activity activity, boolean newFile, String name) {
        String filePath = uri.getPath();
        if (filePath == null)
            filePath = getPathFromUri(activity, uri);
        // The stream branch passes true as the third argument of createDocument or savePage for
        // the temporary copy; the branch for an existing file passes false.
        if (filePath == null || !(new File(filePath).exists())) {
            // filesystem failed, try to open as stream
            ContentResolver resolver = activity.getContentResolver();
            try {
                // If openInputStream returns null, the read inside copyStreamToFile fails and is
                // caught there, so filePath1 is null and no page is added.
                InputStream iStream = resolver.openInputStream(uri);
                String filePath1 = copyStreamToFile(activity, iStream);
                if (iStream != null) iStream.close();
                if(filePath1!=null && new File(filePath1).exists()) {
                   if(newFile)  {
                      Document.createDocument(activity, filePath1, true, name, null);
                    }
                    else {
                      Document.getInstance().savePage(activity, filePath1, true);
                    }
                }
            } catch (Exception e) {
                // nothing else can be done
            }
        }
        else {
            if(newFile) {
                     Document.createDocument(activity, filePath, false, name, null);
            }
            else {
                     Document.getInstance().savePage(activity, filePath, false);
            }
        }
    }

    /**
     * Processes a list of image URIs by opening a {@link BatchDialog}.
     *
     * @param activity the activity context
     * @param uris the list of image URIs to process
     * @param newFile whether a new document is created
     * @param name document name (used when newFile is true)
     * @return true
     */
    public static boolean processUris(Activity activity, ArrayList uris, boolean newFile, final String name) {
        // Always returns true. The BatchDialog gets the activity as callback only when it
        // implements PickerCallback, otherwise null.
        new BatchDialog(
                activity,
                activity instanceof PickerCallback ? (PickerCallback)activity : null,
                uris,
                newFile,
                name);
        return true;
    }

    /**
     * Collects every item URI in index order and hands the list and the callback to a BatchDialog.
     */
    private static boolean handleClipData(Activity activity, ClipData cd, boolean newFile, final String name) {
        final int itemCount = cd.getItemCount();
        final ArrayList uris = new ArrayList();
        for(int idx=0; idx < itemCount; idx++) {
            uris.add(cd.getItemAt(idx).getUri());
        }
        new BatchDialog(
                activity,
                activity instanceof PickerCallback ? (PickerCallback)activity : null,
                uris,
                newFile,
                name);
        return true;
    }

    /**
     * Same as handleClipData, but the dialog is built on the fragment's host activity and the
     * fragment is used as the callback.
     */
    private static boolean handleFragmentClipData(Fragment fragment, ClipData cd, boolean newFile, final String name) {
        final int itemCount = cd.getItemCount();
        final ArrayList uris = new ArrayList();
        for(int idx=0; idx < itemCount; idx++) {
            uris.add(cd.getItemAt(idx).getUri());
        }
        new BatchDialog(
                fragment.getActivity(),
                fragment instanceof PickerCallback ? (PickerCallback)fragment : null,
                uris,
                newFile,
                name);
        return true;
    }

    /**
     * Copies the stream in 16 KiB chunks into a new file from Utils.tmpImageFile. It returns that
     * path, or null on any failure, including failing to create the file.
     */
    private static String copyStreamToFile(Activity activity, InputStream iStream) {
        try {
            String filePath = Utils.tmpImageFile(activity, "image");
            File f = new File(filePath);
            FileOutputStream oStream = new FileOutputStream(f);
            try {
                int read;
                byte[] buffer = new byte[16384];
                while ((read = iStream.read(buffer, 0, buffer.length)) != -1) {
                    oStream.write(buffer, 0, read);
                }
                oStream.close();
            } catch (Exception e) {
                // The partial file is deleted before the exception is rethrown, so the outer catch
                // returns null and leaves no half-written image behind.
                f.delete();
                oStream.close();
                throw e;
            }
            return filePath;
        } catch(Exception e) {
            return null;
        }
    }

}
