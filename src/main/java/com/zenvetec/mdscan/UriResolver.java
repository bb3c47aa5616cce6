/*
 * Reorders a list of picked image URIs in place, either by lower-cased display name or by date.
 * Each sort first reads one key per entry into a map, so the content resolver is queried once per
 * URI instead of once per comparison. The private sort then applies the key comparator, reversed
 * on request. A null entry, or one whose value cannot be read, gets "" or 0 as its key.
 */
package com.zenvetec.mdscan;

import android.app.Activity;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

/**
 * Sorts picked image URIs by what the content provider (or the file system, for file URIs) says
 * about them. An entry the provider knows nothing about sorts first.
 */
public abstract class UriResolver {

    public static void sortByName(Activity activity, ArrayList uris, boolean reverse) {
        final Map<Object, String> keys = new HashMap<>();
        for (Object u : uris) {
            String name = null;
            if (u != null) {
                Uri uri = (Uri) u;
                // A file URI's name is its last path segment, with no query; any other scheme asks
                // the provider for its display name.
                if ("file".equals(uri.getScheme())) name = uri.getLastPathSegment();
                else name = queryString(activity, uri, OpenableColumns.DISPLAY_NAME);
            }
            // Lower-casing makes the order ignore case, so "a.jpg" comes before "B.jpg". Equal
            // URIs share one map key, which is harmless because they get the same name.
            keys.put(u, name == null ? "" : name.toLowerCase());
        }
        sort(uris, new Comparator<Object>() {
            @Override
            public int compare(Object a, Object b) {
                return keys.get(a).compareTo(keys.get(b));
            }
        }, reverse);
    }

    /** The photo's date taken, else its modification date. */
    public static void sortByDateTaken(Activity activity, ArrayList uris, boolean reverse) {
        final Map<Object, Long> keys = new HashMap<>();
        for (Object u : uris) {
            long date = 0;
            if (u != null) {
                Uri uri = (Uri) u;
                if ("file".equals(uri.getScheme())) {
                    // lastModified is already in milliseconds, and it gives 0 for a file that no
                    // longer exists.
                    date = new File(uri.getPath()).lastModified();
                } else {
                    String taken = queryString(activity, uri, MediaStore.Images.ImageColumns.DATE_TAKEN);
                    String modified = queryString(activity, uri, MediaStore.MediaColumns.DATE_MODIFIED);
                    try {
                        // DATE_TAKEN is read as milliseconds and DATE_MODIFIED as seconds, so a
                        // modified value of 1700 becomes 1700000 and both compare on one scale. An
                        // unparsable value leaves the date at 0.
                        if (taken != null) date = Long.parseLong(taken);
                        else if (modified != null) date = Long.parseLong(modified) * 1000; // seconds
                    } catch (NumberFormatException ignored) {
                    }
                }
            }
            keys.put(u, date);
        }
        sort(uris, new Comparator<Object>() {
            @Override
            public int compare(Object a, Object b) {
                // Long.compare avoids the overflow that subtracting two millisecond values could
                // cause.
                return Long.compare(keys.get(a), keys.get(b));
            }
        }, reverse);
    }

    private static void sort(ArrayList uris, Comparator<Object> c, boolean reverse) {
        // Collections.sort is stable, and a reversed comparator still reports equal keys as equal.
        // Entries with the same key therefore keep their picked order in both directions.
        Collections.sort((ArrayList<Object>) uris, reverse ? Collections.reverseOrder(c) : c);
    }

    private static String queryString(Activity activity, Uri uri, String column) {
        try (Cursor cursor = activity.getContentResolver().query(uri, new String[]{column}, null, null, null)) {
            // Returns null for a missing cursor, no rows or an SQL NULL value; a query that throws
            // also ends in null below.
            if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0))
                return cursor.getString(0);
        } catch (Exception ignored) {
            // the provider lacks the column
        }
        return null;
    }
}
