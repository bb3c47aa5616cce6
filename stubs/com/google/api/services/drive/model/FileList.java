/*
 * Stand-in for the Google Drive v3 API client (google-api-services-drive): Google Drive cannot be
 * reached here, so files live in a local folder per account (files/drive-standin/<account> in
 * the app data). Only the calls DriveHelper makes; queries understand name, mimeType, trashed
 * and "in parents" clauses joined by "and".
 */
package com.google.api.services.drive.model;

import java.util.List;

public class FileList {
    private final List<File> files;

    public FileList(List<File> files) { this.files = files; }

    public List<File> getFiles() { return files; }

    public String getNextPageToken() { return null; }
}
