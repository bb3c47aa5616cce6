/*
 * Shows a dialog that reports storage used by the internal and external caches, the app's files
 * directory and the scan data directory. Its buttons clear those areas, and the neutral button
 * shares a text report of every file. Sizes come from recursive walks over the directory trees.
 * Each clear action recomputes the figures into the same inflated dialog view, so the numbers
 * refresh while the dialog stays open.
 */
package com.zenvetec.mdscan;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import java.io.File;

public abstract class MemoryManager {

    /**
     * Adds up file lengths recursively. listFiles returns null for a missing, unreadable or
     * non-directory path, so such paths count as 0.
     */
    private static final long directorySize(final File directory) {

        long result = 0;
        File[] fList = directory.listFiles();
        if (fList == null) return result;

        for (File file : fList) {
            if (file.isDirectory()) {
                result += directorySize(file);
            } else {
                result += file.length();
            }
        }

        return result;
    }

    /**
     * Deletes only files; the subdirectories themselves stay. Failed deletions are ignored.
     */
    private static final void clearDirectory(final File directory) {
        File[] fList = directory.listFiles();
        if (fList == null) return;

        for (File file : fList) {
            if (file.isDirectory()) {
                clearDirectory(file);
            } else {
                file.delete();
            }
        }
    }

    /**
     * "Originals" is the total size of shot files in the data directory. "Scans" is the rest of
     * that directory plus the internal files directory. "All" adds both caches to the data and
     * files sizes.
     */
    private static final void updateUsageViews(View dialogView, Activity activity)
    {
        File internalCache = activity.getCacheDir();
        long internalCacheSize = directorySize(internalCache);
        String internalCacheSizeStr = formatSize(internalCacheSize);
        TextView tv = (TextView)dialogView.findViewById(R.id.internal_cash_val);
        tv.setText(internalCacheSizeStr);

        File externalCache = activity.getExternalCacheDir();
        // getExternalCacheDir can return null when external storage is unavailable, so that case
        // counts as 0.
        long externalCacheSize = externalCache == null ? 0 : directorySize(externalCache);
        String externalCacheSizeStr = formatSize(externalCacheSize);
        tv = (TextView)dialogView.findViewById(R.id.external_cash_val);
        tv.setText(externalCacheSizeStr);


        File filesDir = activity.getFilesDir();
        long filesSize = directorySize(filesDir);

        File dataDir = new File( Preferences.getMdscanDir(activity));
        long dataSize = directorySize(dataDir);

        long scansSize = shotFilesSize(dataDir);
        String scansSizeStr = formatSize(scansSize);
        tv = (TextView)dialogView.findViewById(R.id.originals_val);
        tv.setText(scansSizeStr);


        // Example: data 50 MB, of which 30 MB is shots, plus 2 MB in the files directory, gives 22
        // MB.
        String dataSizeStr = formatSize(dataSize - scansSize + filesSize);
        tv = (TextView)dialogView.findViewById(R.id.scans_val);
        tv.setText(dataSizeStr);

        String allSizeStr = formatSize(dataSize + filesSize + externalCacheSize + internalCacheSize);
        tv = (TextView)dialogView.findViewById(R.id.all_val);
        tv.setText(allSizeStr);

    }


    /**
     * Directory lines get level+1 three-space steps, and the files inside them get one more. A
     * null directory gives an empty string, which covers a missing external cache. directorySize
     * is recomputed for each directory, so deep trees are walked more than once.
     */
    private static final String buildUsageTree(final File directory, int level)
    {
        if(directory == null) return "";
        String res = "";
        String levelNames = "";
        // one indent step per level, plus one for the top level
        for(int i = 0; i <= level; ++i)
        {
            levelNames += "   ";
        }
        res += levelNames + directory.getName() + "      " + formatSize(directorySize(directory)) + "\n";

        File[] fList = directory.listFiles();
        if (fList == null) return res;

        for (File file : fList) {
            if (file.isDirectory()) {
                res += buildUsageTree(file, level+1);
            } else {
                res += "   " + levelNames + file.getName() +"      " + formatSize(file.length())  + "\n";
            }
        }

        return res;
    }

    // Sums the sizes of the original shot files found under the directory.
    private static final long shotFilesSize(final File directory) {

        long result = 0;
        File[] fList = directory.listFiles();
        if (fList == null) return result;

        for (File file : fList) {
            if (file.isDirectory()) {
                result += shotFilesSize(file);
            } else {
                String fileName = file.getName();
                // Only files whose name exactly equals ScanPage.getShotFileName() count, at any
                // depth.
                if(fileName.compareTo(ScanPage.getShotFileName()) == 0)
                    result += file.length();
            }
        }

        return result;
    }

    private static final void shareUsageReport(Activity activity){

        String res = "";
        // Sections are appended in a fixed order and passed to FileUtils.shareLink as one string.
        res += "*****INTERNAL CACHE*******\n" + buildUsageTree(activity.getCacheDir(), 0);
        res += "*****EXTERNAL CACHE*******\n" + buildUsageTree(activity.getExternalCacheDir(), 0);
        res += "*****INTERNAL DATA*******\n" + buildUsageTree(activity.getFilesDir(), 0);
        res += "*****DATA*******\n" + buildUsageTree(new File(Preferences.getMdscanDir(activity)), 0);
        FileUtils.shareLink(activity, activity.getString(R.string.memory_manager), res);
    }

    /**
     * Usage is computed once before the dialog opens. Each clear button then recomputes it into
     * dialogView.
     */
    public static final void show(final Activity activity)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(activity.getString(R.string.memory_manager));

        LayoutInflater inflater = activity.getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.memory_manager, null);
        builder.setView(dialogView);

        updateUsageViews(dialogView, activity);

        ImageButton btn =  dialogView.findViewById(R.id.free_internal_cache);
        btn.setOnClickListener(view -> MemoryManager.clearInternalCache(activity, dialogView, view));

        btn =  dialogView.findViewById(R.id.free_external_cache);
        btn.setOnClickListener(view -> MemoryManager.clearExternalCache(activity, dialogView, view));


        btn =  dialogView.findViewById(R.id.free_originals);
        btn.setOnClickListener(view -> MemoryManager.clearOriginals(activity, dialogView, view));

        // OK does nothing extra; the dialog simply closes.
        builder.setPositiveButton(android.R.string.ok, (dialog, which) -> {
            MemoryManager.ignoreClick(dialog, which);
        });

        builder.setNeutralButton(R.string.support, (dialog, which) -> {
            MemoryManager.openSupport(activity, dialog, which);
        });

        builder.show();
    }

    private static final void clearInternalCache(Activity activity, View dialogView, View view){
        File cache = activity.getCacheDir();
        clearDirectory(cache);
        updateUsageViews(dialogView, activity);
    }

    private static final void clearExternalCache(Activity activity, View dialogView, View view){
        File cache = activity.getExternalCacheDir();
        if(cache != null)
            clearDirectory(cache);
        updateUsageViews(dialogView, activity);
    }

    private static final void clearOriginals(Activity activity, View dialogView, View view){

        // Which files count as originals is decided by Document.clearCacheFiles. The views are
        // refreshed afterwards so that the "originals" figure drops.
        Document.clearCacheFiles(activity);
        updateUsageViews(dialogView, activity);
    }



    private static final void ignoreClick(DialogInterface dialog, int which){


    }


    private static final void openSupport(Activity activity, DialogInterface dialog, int which){

        shareUsageReport(activity);
    }


    /**
     * Converts bytes to gigabytes, then picks a unit. GB is used above 1 GB, MB from 1 MB up, and
     * KB below that. The added 0.009 is applied before %.2f rounding. For example, 1536 bytes is
     * about 1.43e-6 GB, which is under 1/1024, so it becomes 1.5 KB and prints as "1.51KB".
     * Exactly 1 GB is not above 1, so it prints as "1024.01MB". The default locale sets the
     * decimal separator.
     */
    private static final String formatSize(long gg)
    {
        float g = ((float)gg)/1024f;
        g = g/1024f;
        g = g/1024f;
        String res;
        if(g > 1)
        {
            res = String.format("%.2fGB", g+0.009);
        } else if(g >= 1/1024f) {
            g = g * 1024;
            res = String.format("%.2fMB", g+0.009);
        } else
        {
            g = g * 1024*1024;
            res = String.format("%.2fKB", g+0.009);
        }
        return res;
    }

}
