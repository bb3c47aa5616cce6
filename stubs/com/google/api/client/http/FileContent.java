/*
 * Stand-in for the Google API client library pieces that the Drive code calls. The Drive service
 * itself is replaced by a local folder (see com.google.api.services.drive.Drive), so transport and
 * JSON factory only carry through the builder.
 */
package com.google.api.client.http;

import java.io.File;

public class FileContent {
    private final String type;
    private final File file;

    public FileContent(String type, File file) {
        this.type = type;
        this.file = file;
    }

    public String getType() {
        return type;
    }

    public File getFile() {
        return file;
    }
}
