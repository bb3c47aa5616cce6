/*
 * Stand-in for the Google Drive v3 API client (google-api-services-drive): Google Drive cannot be
 * reached here, so files live in a local folder per account (files/drive-standin/<account> in
 * the app data). Only the calls DriveHelper makes; queries understand name, mimeType, trashed
 * and "in parents" clauses joined by "and".
 */
package com.google.api.services.drive;

import android.net.Uri;

import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.http.FileContent;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;
import com.google.api.services.drive.model.Permission;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Properties;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Drive {
    private static final String QUOTED = "'((?:[^'\\\\]|\\\\.)*)'";
    private final java.io.File root;

    private Drive(Builder builder) {
        String account = builder.credential.getSelectedAccountName();
        root = new java.io.File(builder.credential.getContext().getFilesDir(),
                "drive-standin/" + (account == null ? "default" : account));
        root.mkdirs();
    }

    public Files files() { return new Files(); }

    public Permissions permissions() { return new Permissions(); }

    public static class Builder {
        private final GoogleAccountCredential credential;

        public Builder(HttpTransport transport, JacksonFactory jsonFactory, GoogleAccountCredential credential) {
            this.credential = credential;
        }

        public Builder setApplicationName(String name) { return this; }

        public Drive build() { return new Drive(this); }
    }

    private java.io.File metaFile(String id) { return new java.io.File(root, id + ".meta"); }

    private java.io.File dataFile(String id) { return new java.io.File(root, id + ".data"); }

    private Properties readMeta(String id) throws IOException {
        java.io.File f = metaFile(id);
        // A missing id raises a plain IOException, where the library raises a
        // GoogleJsonResponseException for HTTP 404.
        if (!f.exists()) throw new IOException("File not found: " + id);
        Properties p = new Properties();
        try (InputStream in = new FileInputStream(f)) { p.load(in); }
        return p;
    }

    private void writeMeta(String id, Properties p) throws IOException {
        try (OutputStream out = new FileOutputStream(metaFile(id))) { p.store(out, null); }
    }

    private File toFile(String id, Properties p) {
        // The webViewLink is a file: URI of the local data file, not a Drive web page.
        return new File().setId(id).setName(p.getProperty("name")).setMimeType(p.getProperty("mimeType"))
                .setParents(Arrays.asList(p.getProperty("parents", "root").split(",")))
                .setWebViewLink(Uri.fromFile(dataFile(id)).toString());
    }

    private static String unquote(String s) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\\' && i + 1 < s.length()) c = s.charAt(++i);
            out.append(c);
        }
        return out.toString();
    }

    /** True when every clause of the query holds for the item. */
    private static boolean matches(String q, Properties p) {
        // Only the first clause of each of the four kinds is checked, and anything else, such as
        // or, not or contains, is ignored, where the Drive API applies or rejects it.
        if (q == null) return true;
        Matcher m = Pattern.compile("name\\s*=\\s*" + QUOTED).matcher(q);
        if (m.find() && !unquote(m.group(1)).equals(p.getProperty("name"))) return false;
        m = Pattern.compile("mimeType\\s*=\\s*" + QUOTED).matcher(q);
        if (m.find() && !unquote(m.group(1)).equals(p.getProperty("mimeType"))) return false;
        m = Pattern.compile("trashed\\s*=\\s*(true|false)").matcher(q);
        if (m.find() && !m.group(1).equals(p.getProperty("trashed", "false"))) return false;
        m = Pattern.compile(QUOTED + "\\s+in\\s+parents").matcher(q);
        if (m.find() && !Arrays.asList(p.getProperty("parents", "root").split(",")).contains(unquote(m.group(1)))) return false;
        return true;
    }

    public class Files {
        public List list() { return new List(); }

        public Create create(File metadata) { return new Create(metadata, null); }

        public Create create(File metadata, FileContent content) { return new Create(metadata, content); }

        public Delete delete(String fileId) { return new Delete(fileId); }

        public Get get(String fileId) { return new Get(fileId); }

        public Update update(String fileId, File metadata) { return new Update(fileId, metadata); }

        public class List {
            private String q;

            public List setQ(String q) { this.q = q; return this; }

            /**
             * Spaces are ignored, so every item in the account folder is searched.
             */
            public List setSpaces(String spaces) { return this; }

            // every match comes back in one page
            public List setPageToken(String pageToken) { return this; }

            public FileList execute() throws IOException {
                java.util.List<File> result = new ArrayList<>();
                java.io.File[] metas = root.listFiles((dir, name) -> name.endsWith(".meta"));
                if (metas != null) {
                    java.util.List<Properties> found = new ArrayList<>();
                    for (java.io.File meta : metas) {
                        String id = meta.getName().substring(0, meta.getName().length() - 5);
                        Properties p = readMeta(id);
                        p.setProperty("id", id);
                        if (matches(q, p)) found.add(p);
                    }
                    // oldest first, as created
                    found.sort((a, b) -> a.getProperty("created", "").compareTo(b.getProperty("created", "")));
                    for (Properties p : found) result.add(toFile(p.getProperty("id"), p));
                }
                return new FileList(result);
            }
        }

        public class Create {
            private final File metadata;
            private final FileContent content;

            Create(File metadata, FileContent content) {
                this.metadata = metadata;
                this.content = content;
            }

            public File execute() throws IOException {
                String id = UUID.randomUUID().toString().replace("-", "");
                Properties p = new Properties();
                p.setProperty("name", metadata.getName() == null ? "Untitled" : metadata.getName());
                if (metadata.getMimeType() != null) p.setProperty("mimeType", metadata.getMimeType());
                p.setProperty("parents", metadata.getParents() == null ? "root" : String.join(",", metadata.getParents()));
                // Nothing here ever sets trashed to true, so a query for trashed = true finds
                // nothing.
                p.setProperty("trashed", "false");
                p.setProperty("created", String.format("%020d", System.currentTimeMillis()) + id);
                if (content != null) {
                    Files.this.copy(content.getFile(), dataFile(id));
                }
                writeMeta(id, p);
                return toFile(id, p);
            }
        }

        private void copy(java.io.File from, java.io.File to) throws IOException {
            java.nio.file.Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }

        public class Delete {
            private final String fileId;

            Delete(String fileId) { this.fileId = fileId; }

            public Void execute() throws IOException {
                readMeta(fileId);
                dataFile(fileId).delete();
                metaFile(fileId).delete();
                return null;
            }
        }

        public class Get {
            private final String fileId;

            Get(String fileId) { this.fileId = fileId; }

            /**
             * Ignored: the call returns all stored fields, while Drive returns only the fields
             * asked for.
             */
            public Get setFields(String fields) { return this; }

            public File execute() throws IOException { return toFile(fileId, readMeta(fileId)); }

            public InputStream executeMediaAsInputStream() throws IOException {
                readMeta(fileId);
                return new FileInputStream(dataFile(fileId));
            }
        }

        public class Update {
            private final String fileId;
            private final File metadata;

            Update(String fileId, File metadata) {
                this.fileId = fileId;
                this.metadata = metadata;
            }

            public File execute() throws IOException {
                Properties p = readMeta(fileId);
                if (metadata.getName() != null) p.setProperty("name", metadata.getName());
                if (metadata.getMimeType() != null) p.setProperty("mimeType", metadata.getMimeType());
                writeMeta(fileId, p);
                return toFile(fileId, p);
            }
        }
    }

    public class Permissions {
        public Create create(String fileId, Permission permission) { return new Create(fileId, permission); }

        public class Create {
            private final String fileId;
            private final Permission permission;

            Create(String fileId, Permission permission) {
                this.fileId = fileId;
                this.permission = permission;
            }

            public Permission execute() throws IOException {
                Properties p = readMeta(fileId);
                // The permission is only written into the metadata, so no one is given access, and
                // the returned object gets no permission ID.
                p.setProperty("permission." + permission.getType(), permission.getRole());
                writeMeta(fileId, p);
                return permission;
            }
        }
    }
}
