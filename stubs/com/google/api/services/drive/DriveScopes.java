/*
 * Stand-in for the Google Drive v3 API client (google-api-services-drive): Google Drive cannot be
 * reached here, so files live in a local folder per account (files/drive-standin/<account> in
 * the app data). Only the calls DriveHelper makes; queries understand name, mimeType, trashed
 * and "in parents" clauses joined by "and".
 */
package com.google.api.services.drive;

public class DriveScopes {
    public static final String DRIVE = "https://www.googleapis.com/auth/drive";
    public static final String DRIVE_FILE = "https://www.googleapis.com/auth/drive.file";
}
