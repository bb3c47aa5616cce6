package com.zenvetec.mdscan;

/**
 * What the app keeps of a Drive file or folder: its id, name and web link.
 */
public class DriveFile {
    private String id;
    private String name;
    private String webViewLink;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getWebLink() {
        return webViewLink;
    }

    public void setWebViewLink(String webViewLink) {
        this.webViewLink = webViewLink;
    }
}
