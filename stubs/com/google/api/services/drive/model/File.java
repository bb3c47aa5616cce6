/*
 * Stand-in for the Google Drive v3 API client (google-api-services-drive): Google Drive cannot be
 * reached here, so files live in a local folder per account (files/drive-standin/<account> in
 * the app data). Only the calls DriveHelper makes; queries understand name, mimeType, trashed
 * and "in parents" clauses joined by "and".
 */
package com.google.api.services.drive.model;

import java.util.List;

public class File {
    private String id;
    private String name;
    private String mimeType;
    private List<String> parents;
    private String webViewLink;

    public String getId() { return id; }
    public File setId(String id) { this.id = id; return this; }
    public String getName() { return name; }
    public File setName(String name) { this.name = name; return this; }
    public String getMimeType() { return mimeType; }
    public File setMimeType(String mimeType) { this.mimeType = mimeType; return this; }
    public List<String> getParents() { return parents; }
    public File setParents(List<String> parents) { this.parents = parents; return this; }
    public String getWebViewLink() { return webViewLink; }
    public File setWebViewLink(String webViewLink) { this.webViewLink = webViewLink; return this; }
}
