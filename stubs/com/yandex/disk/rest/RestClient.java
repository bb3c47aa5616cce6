/*
 * Stand-in for the Yandex Disk REST client, whose service cannot be reached here: resources live
 * in a local folder (files/yandex-disk-standin in the app data), paths are "disk:/folder/name".
 * Only the calls the app makes.
 */
package com.yandex.disk.rest;

import android.content.Context;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Date;

public class RestClient {
    private final File root;

    public RestClient(Context context, String token) {
        if (token == null || token.length() == 0) throw new IllegalArgumentException("No OAuth token");
        root = new File(context.getFilesDir(), "yandex-disk-standin");
        root.mkdirs();
    }

    private File local(String path) {
        return new File(root, path.startsWith("disk:/") ? path.substring(6) : path);
    }

    public void makeFolder(String path) throws IOException {
        File folder = local(path);
        if (folder.exists()) throw new IOException("Resource already exists: " + path);
        if (!folder.mkdirs()) throw new IOException("Cannot create " + path);
    }

    /** Null when there is nothing at path. */
    public Resource getResource(String path) {
        File file = local(path);
        return file.exists() ? new Resource(path, file.getName(), new Date(file.lastModified())) : null;
    }

    public void uploadFile(String path, boolean overwrite, File localFile) throws IOException {
        File target = local(path);
        if (target.exists() && !overwrite) throw new IOException("Resource already exists: " + path);
        if (!target.getParentFile().isDirectory()) throw new FileNotFoundException("No folder for " + path);
        Files.copy(localFile.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    public void downloadFile(String path, File saveTo) throws IOException {
        File source = local(path);
        if (!source.isFile()) throw new FileNotFoundException("Resource not found: " + path);
        Files.copy(source.toPath(), saveTo.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    public void delete(String path) throws IOException {
        File file = local(path);
        // File.delete fails on a folder that still holds items and moves nothing to a trash, while
        // Yandex Disk deletes a folder with its contents and by default puts it in the trash.
        if (!file.delete()) throw new IOException("Cannot delete " + path);
    }
}
