/*
 * Callback contract reporting a ready file path and a rename.
 */
package com.zenvetec.mdscan;

public interface ProjectListener {
    public void onFileReady(String path);
    public void onFileRenamed(String oldName, String newName);
}
