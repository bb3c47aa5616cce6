package com.zenvetec.mdscan;

import android.app.Activity;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Exports a list of image files into a single ZIP archive.
 */
public class ZipExporter {

    private String[] pagePaths;
    private String outputPath;

    public ZipExporter(String[] imageFiles, String zipPath) {
        this.pagePaths = imageFiles;
        this.outputPath = zipPath;
    }

    /**
     * Writes all images into the ZIP archive. Runs synchronously on the calling
     * thread. Each image is stored as an entry named "pageXX.jpg" (localized).
     *
     * @param context used for getString(R.string.pagenum)
     * @return true on success, false on error
     */
    public boolean exportZip(Activity context) {
        // Any failure returns false. Whatever part of the archive was already written stays on
        // disk.
        try {
            FileOutputStream fout = new FileOutputStream(outputPath);
            ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(fout));
            try {
            byte data[] = new byte[2048];
            int count;
            String pgname = context.getString(R.string.pagenum);
            // Entries follow array order and are numbered from 1. For example, the third file
            // becomes pgname+"3.jpg", whatever its source format.
            for(int i=0; i<pagePaths.length; i++) {
                FileInputStream fi = new FileInputStream(pagePaths[i]);
                BufferedInputStream in = new BufferedInputStream(fi, 2048);
                try {
                ZipEntry entry = new ZipEntry(pgname+Integer.toString(i+1)+".jpg");
                out.putNextEntry(entry);
                while ((count = in.read(data, 0, 2048)) != -1) {
                    out.write(data, 0, count);
                }
                } finally {
                    in.close();
                }
            }
            return true;
            } finally {
                out.close();
            }
        } catch(Exception e) {
            return false;
        }
    }
}
