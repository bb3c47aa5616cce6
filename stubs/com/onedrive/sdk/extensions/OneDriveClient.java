/*
 * Stand-in for the OneDrive SDK for Android (com.onedrive.sdk), which no reachable registry serves
 * and whose service cannot be reached here. Items live in a local folder (files/onedrive-standin
 * in the app data); an item's id is its path below that folder. Sign-in is immediate. Only the
 * calls the app makes.
 */
package com.onedrive.sdk.extensions;

import android.content.Context;
import android.net.Uri;

import com.onedrive.sdk.concurrency.IProgressCallback;
import com.onedrive.sdk.core.ClientException;
import com.onedrive.sdk.core.OneDriveErrorCodes;
import com.onedrive.sdk.options.Option;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.List;

public class OneDriveClient implements IOneDriveClient {
    private final File root;

    public OneDriveClient(Context context) {
        root = new File(context.getFilesDir(), "onedrive-standin");
        root.mkdirs();
    }

    @Override
    public DriveRequestBuilder getDrive() {
        return new DriveRequestBuilder();
    }

    private Item toItem(String path) {
        File file = new File(root, path);
        if (!file.exists()) throw new ClientException("Item not found: " + path, null, OneDriveErrorCodes.ItemNotFound);
        Item item = new Item();
        item.id = path.length() == 0 ? "root" : path;
        item.name = file.getName();
        item.lastModifiedDateTime = Calendar.getInstance();
        item.lastModifiedDateTime.setTimeInMillis(file.lastModified());
        // The web URL here is the local file's URI, not a link to the item on the service.
        item.webUrl = Uri.fromFile(file).toString();
        return item;
    }

    public class DriveRequestBuilder {
        public DriveRequest buildRequest() { return new DriveRequest(); }

        public ItemRequestBuilder getRoot() { return new ItemRequestBuilder(""); }

        public ItemRequestBuilder getItems(String id) { return new ItemRequestBuilder("root".equals(id) ? "" : id); }
    }

    public class DriveRequest {
        public Drive get() {
            Drive drive = new Drive();
            // The drive id is the local folder's name, not an id issued by the service.
            drive.id = root.getName();
            return drive;
        }
    }

    public class ItemRequestBuilder {
        private final String path;

        ItemRequestBuilder(String path) { this.path = path; }

        public ItemRequest buildRequest() { return new ItemRequest(path); }

        public ItemRequestBuilder getItemWithPath(String relative) {
            return new ItemRequestBuilder(path.length() == 0 ? relative : path + "/" + relative);
        }

        /**
         * The descriptor is ignored here, while the SDK sends it with the session request.
         */
        public CreateSessionRequestBuilder getCreateSession(ChunkedUploadSessionDescriptor descriptor) {
            return new CreateSessionRequestBuilder(path);
        }

        public ContentRequestBuilder getContent() { return new ContentRequestBuilder(path); }
    }

    public class ItemRequest {
        private final String path;

        ItemRequest(String path) { this.path = path; }

        public Item get() { return toItem(path); }
    }

    public class ContentRequestBuilder {
        private final String path;

        ContentRequestBuilder(String path) { this.path = path; }

        public ContentRequest buildRequest() { return new ContentRequest(path); }
    }

    public class ContentRequest {
        private final String path;

        ContentRequest(String path) { this.path = path; }

        public InputStream get() {
            try {
                return new FileInputStream(new File(root, path));
            } catch (FileNotFoundException e) {
                throw new ClientException("Item not found: " + path, e, OneDriveErrorCodes.ItemNotFound);
            }
        }
    }

    public class CreateSessionRequestBuilder {
        private final String path;

        CreateSessionRequestBuilder(String path) { this.path = path; }

        public CreateSessionRequest buildRequest() { return new CreateSessionRequest(path); }
    }

    public class CreateSessionRequest {
        private final String path;

        CreateSessionRequest(String path) { this.path = path; }

        public UploadSession post() { return new UploadSession(path); }
    }

    public class UploadSession {
        private final String path;

        UploadSession(String path) { this.path = path; }

        /**
         * The declared size and result type are ignored, and no upload session exists on a server;
         * the stream is read until it ends.
         */
        public <T> ChunkedUploadProvider<T> createUploadProvider(IOneDriveClient client, InputStream input, int size, Class<T> type) {
            return new ChunkedUploadProvider<>(path, input);
        }
    }

    /**
     * Writes the whole stream to the item's path. The "@name.conflictBehavior" option decides what
     * happens when the name is taken: "replace" overwrites, "rename" picks "name 1.ext" and so on,
     * anything else fails with NameAlreadyExists.
     */
    public class ChunkedUploadProvider<T> {
        private final String path;
        private final InputStream input;

        ChunkedUploadProvider(String path, InputStream input) {
            this.path = path;
            this.input = input;
        }

        @SuppressWarnings("unchecked")
        public void upload(List<Option> options, IProgressCallback<T> callback, int... configs) throws IOException {
            String behavior = "fail";
            for (Option option : options) {
                if ("@name.conflictBehavior".equals(option.getName())) behavior = option.getValue();
            }
            String target = path;
            File file = new File(root, target);
            if (file.exists() && !"replace".equals(behavior)) {
                if (!"rename".equals(behavior)) {
                    callback.failure(new ClientException("Name already exists: " + path, null, OneDriveErrorCodes.NameAlreadyExists));
                    return;
                }
                int dot = path.lastIndexOf('.') > path.lastIndexOf('/') ? path.lastIndexOf('.') : path.length();
                for (int n = 1; file.exists(); n++) {
                    target = path.substring(0, dot) + " " + n + path.substring(dot);
                    file = new File(root, target);
                }
            }
            file.getParentFile().mkdirs();
            long total = 0;
            try (OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                int length;
                while ((length = input.read(buffer)) > 0) {
                    out.write(buffer, 0, length);
                    total += length;
                }
            } catch (IOException e) {
                callback.failure(new ClientException(e.getLocalizedMessage(), e, OneDriveErrorCodes.GeneralException));
                return;
            }
            callback.progress(total, total);
            callback.success((T) toItem(target));
        }
    }
}
