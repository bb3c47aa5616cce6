/*
 * Stand-in for the Google Drive v3 API client (google-api-services-drive): Google Drive cannot be
 * reached here, so files live in a local folder per account (files/drive-standin/<account> in
 * the app data). Only the calls DriveHelper makes; queries understand name, mimeType, trashed
 * and "in parents" clauses joined by "and".
 */
package com.google.api.services.drive.model;

public class Permission {
    private String role;
    private String type;

    public String getRole() { return role; }
    public Permission setRole(String role) { this.role = role; return this; }
    public String getType() { return type; }
    public Permission setType(String type) { this.type = type; return this; }
}
