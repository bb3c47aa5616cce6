/*
 * Stand-in for the sardine-android WebDAV client (com.thegrizzlylabs.sardineandroid), which no
 * reachable package registry serves. Only the members WebDavHelper calls; OkHttp does the HTTP.
 */
package com.thegrizzlylabs.sardineandroid;

import java.io.File;
import java.io.IOException;
import java.util.List;

public interface Sardine {
    void setCredentials(String user, String password);

    void setCredentials(String user, String password, boolean preemptive);

    /** The folder itself comes first, followed by its direct children (PROPFIND, Depth 1). */
    List<DavResource> list(String url) throws IOException;

    void createDirectory(String url) throws IOException;

    void put(String url, File localFile, String contentType) throws IOException;

    void move(String sourceUrl, String destinationUrl) throws IOException;

    void delete(String url) throws IOException;
}
