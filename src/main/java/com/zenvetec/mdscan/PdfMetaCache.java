/*
 * Keeps per-document metadata strings in one process-wide map that is serialized to a hidden file
 * in the projects folder. Each entry is keyed by its Document's modified time. Getters read one
 * field of the stored CacheEntry and fall back to "" or 0 when nothing is stored. Setters create
 * the entry if needed, write the value plus the current time, and rewrite the whole file through
 * save.
 */
package com.zenvetec.mdscan;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.HashMap;

/**
 * Keys are Long values and values are CacheEntry objects; with the raw HashMap type every read
 * needs a cast.
 */
public class PdfMetaCache extends HashMap {

    /**
     * Null until the first getInstance call; after that it holds the map every static method reads
     * and writes.
     */
    private static PdfMetaCache instance = null;

    /**
     * Reads generateUniqueName; a missing entry and a null field both give "". Example: after
     * setTitle stores "Report" under key 1000, any Document whose modified time is 1000 gets
     * "Report", while one at 2000 gets "".
     */
    public static String getTitle(Context context, Document file) {
        Long timestamp = file.getModifiedTime();
        CacheEntry dInfo;
        String entry;

        dInfo = (CacheEntry) PdfMetaCache.getInstance(context).get(timestamp);
        if (dInfo == null)
            return "";

        entry = dInfo.generateUniqueName;
        if (entry != null)
            return entry;
        else
            return "";
    }

    /**
     * Returns createdTime, set by setTitle, or 0 when no entry exists.
     */
    public static long getTitleTime(Context context, Document file) {
        Long timestamp = file.getModifiedTime();
        CacheEntry dInfo;

        dInfo = (CacheEntry) PdfMetaCache.getInstance(context).get(timestamp);
        if (dInfo == null)
            return 0L;

        return dInfo.createdTime;
    }

    /**
     * Reads setUniqueName, the field setAuthor writes.
     */
    public static String getAuthor(Context context, Document file) {
        Long timestamp = file.getModifiedTime();
        CacheEntry dInfo;
        String entry;

        dInfo = (CacheEntry) PdfMetaCache.getInstance(context).get(timestamp);
        if (dInfo == null)
            return "";

        entry = dInfo.setUniqueName;
        if (entry != null)
            return entry;
        else
            return "";
    }

    /**
     * Returns modifiedTime, stamped by setAuthor, or 0 without an entry.
     */
    public static long getAuthorTime(Context context, Document file) {
        Long timestamp = file.getModifiedTime();
        CacheEntry dInfo;

        dInfo = (CacheEntry) PdfMetaCache.getInstance(context).get(timestamp);
        if (dInfo == null)
            return 0L;

        return dInfo.modifiedTime;
    }

    /**
     * Reads folderUri, the field setFileName writes.
     */
    public static String getPath(Context context, Document file) {
        Long timestamp = file.getModifiedTime();
        CacheEntry dInfo;
        String entry;

        dInfo = (CacheEntry) PdfMetaCache.getInstance(context).get(timestamp);
        if (dInfo == null)
            return "";

        entry = dInfo.folderUri;
        if (entry != null)
            return entry;
        else
            return "";
    }

    /**
     * Returns sizeBytes, which setFileName fills with the time of its call.
     */
    public static long getPathTime(Context context, Document file) {
        Long timestamp = file.getModifiedTime();
        CacheEntry dInfo;

        dInfo = (CacheEntry) PdfMetaCache.getInstance(context).get(timestamp);
        if (dInfo == null)
            return 0L;

        return dInfo.sizeBytes;
    }

    /**
     * Unlike the plain getters, a miss creates an entry, lets CacheEntry.getPdfPath compute the
     * name, stores the entry and saves, so the first call for each key writes the file.
     */
    public static String getFileName(Context context, Document file) {

        String entry;

        Long timestamp = file.getModifiedTime();
        CacheEntry dInfo = (CacheEntry) PdfMetaCache.getInstance(context).get(timestamp);
        if (dInfo == null) {
            dInfo = new CacheEntry();
            // getPdfPath runs before put, so whatever it sets on the new entry is included when
            // save serializes the map.
            entry = dInfo.getPdfPath(context, file);
            PdfMetaCache.getInstance(context).put(timestamp, dInfo);
            save(context);
            return entry;
        }
        return dInfo.getPdfPath(context, file);
    }

    /**
     * Same create, store and save path as getFileName, with the value from
     * CacheEntry.getDocumentUri.
     */
    public static Uri getFileUri(Context context, Document file) {

        Uri entry;

        Long timestamp = file.getModifiedTime();
        CacheEntry dInfo = (CacheEntry) PdfMetaCache.getInstance(context).get(timestamp);
        if (dInfo == null) {
            dInfo = new CacheEntry();
            entry = dInfo.getDocumentUri(context, file);
            PdfMetaCache.getInstance(context).put(timestamp, dInfo);
            save(context);
            return entry;
        }
        return dInfo.getDocumentUri(context, file);
    }

   /**
    * Reads thumbnailPath, the field setKeywords writes.
    */
   public static String getKeywords(Context context, Document file) {
        Long timestamp = file.getModifiedTime();
        CacheEntry dInfo;
        String entry;

        dInfo = (CacheEntry) PdfMetaCache.getInstance(context).get(timestamp);
        if (dInfo == null)
            return "";

        entry = dInfo.thumbnailPath;
        if (entry != null)
            return entry;
        else
            return "";

    }

    /**
     * Reads sourcePath, the field setSortKey writes.
     */
    public static String getSortKey(Context context, Document file) {
        Long timestamp = file.getModifiedTime();
        CacheEntry dInfo;
        String entry;

        dInfo = (CacheEntry) PdfMetaCache.getInstance(context).get(timestamp);
        if (dInfo == null)
            return "";

        entry = dInfo.sourcePath;
        if (entry != null)
            return entry;
        else
            return "";

    }



    /**
     * Loads from disk only on the first call; the result, even an empty map after a failed load,
     * is reused for the rest of the process.
     */
    public static PdfMetaCache getInstance(Context context) {
        if (instance == null) {
            instance = PdfMetaCache.load(context);
        }
        return instance;
    }

    @SuppressWarnings("unchecked")
    private static PdfMetaCache load(Context context) {

        // load and save must build the same path, or entries written by one would never be found
        // by the other.
        File file = new File(AppConfig.getProjectsPath(context) + "/.pdfsmap.dat");
        if (file.exists()) {
            try (FileInputStream fis = new FileInputStream(file)) {
                ObjectInputStream ois = new ObjectInputStream(fis);
                // A stored object of any other type throws ClassCastException, which the catch
                // below turns into an empty cache.
                PdfMetaCache g = (PdfMetaCache) ois.readObject();
                ois.close();
                ois.close();
                return g;

            } catch (Exception e) {
                // Any read error is printed and swallowed, so a corrupt file leaves an empty map
                // and the next save overwrites the file.
                e.printStackTrace();
            }
        }

        return new PdfMetaCache();
    }

    /**
     * Does nothing when no entry exists; otherwise invalidate changes the entry in place, so no
     * put is needed before saving.
     */
    public static void clearEntry(Context context, Document file) {
        Long timestamp = file.getModifiedTime();

        CacheEntry dInfo = (CacheEntry) PdfMetaCache.getInstance(context).get(timestamp);
        if (dInfo == null)
            return;

        dInfo.invalidate(context, file);
        save(context);
    }

    /**
     * Serializes the whole map on each call; FileOutputStream truncates the file when it opens,
     * and write errors are only printed.
     */
    public static void save(Context context) {
        File file = new File(AppConfig.getProjectsPath(context) + "/.pdfsmap.dat");

        try (OutputStream file1 = new FileOutputStream(file)) {
                ObjectOutputStream output = new ObjectOutputStream(file1);
                output.writeObject(PdfMetaCache.getInstance(context));
                output.close();
                file1.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * On a miss a new entry is created and put stores it; for an existing entry put re-stores the
     * same object. createdTime gets the current time in milliseconds.
     */
    public static void setTitle(Context context, Document file,
                                     String title) {

        Long timestamp = file.getModifiedTime();
        CacheEntry dInfo = (CacheEntry) PdfMetaCache.getInstance(context).get(timestamp);
        if (dInfo == null)
            dInfo = new CacheEntry();

        dInfo.generateUniqueName = title;
        dInfo.createdTime = new Date().getTime();
        PdfMetaCache.getInstance(context).put(timestamp, dInfo);
        PdfMetaCache.save(context);
    }

    public static void setAuthor(Context context, Document file,
                                     String title) {

        Long timestamp = file.getModifiedTime();
        CacheEntry dInfo = (CacheEntry) PdfMetaCache.getInstance(context).get(timestamp);
        if (dInfo == null)
            dInfo = new CacheEntry();

        dInfo.setUniqueName = title;
        // The current time goes to modifiedTime, the value getAuthorTime returns.
        dInfo.modifiedTime = new Date().getTime();
        PdfMetaCache.getInstance(context).put(timestamp, dInfo);
        PdfMetaCache.save(context);
    }

    public static void setFileName(Context context, Document file,
                                String title) {

        Long timestamp = file.getModifiedTime();
        CacheEntry dInfo = (CacheEntry) PdfMetaCache.getInstance(context).get(timestamp);
        if (dInfo == null)
            dInfo = new CacheEntry();

        dInfo.folderUri = title;
        // The current time goes to sizeBytes, the value getPathTime returns.
        dInfo.sizeBytes = new Date().getTime();
        PdfMetaCache.getInstance(context).put(timestamp, dInfo);
        PdfMetaCache.save(context);
    }

    public static void setKeywords(Context context, Document file,
                                        String title) {

        Long timestamp = file.getModifiedTime();
        CacheEntry dInfo = (CacheEntry) PdfMetaCache.getInstance(context).get(timestamp);
        if (dInfo == null)
            dInfo = new CacheEntry();

        dInfo.thumbnailPath = title;
        // The current time is stamped into pageCount.
        dInfo.pageCount = new Date().getTime();
        PdfMetaCache.getInstance(context).put(timestamp, dInfo);
        PdfMetaCache.save(context);
    }

    public static void setSortKey(Context context, Document file,
                                   String title) {

        Long timestamp = file.getModifiedTime();
        CacheEntry dInfo = (CacheEntry) PdfMetaCache.getInstance(context).get(timestamp);
        if (dInfo == null)
            dInfo = new CacheEntry();

        dInfo.sourcePath = title;
        // The current time is stamped into lastOpened.
        dInfo.lastOpened = new Date().getTime();
        PdfMetaCache.getInstance(context).put(timestamp, dInfo);
        PdfMetaCache.save(context);
    }


}
