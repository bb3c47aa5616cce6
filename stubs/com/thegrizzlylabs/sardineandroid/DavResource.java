/*
 * Stand-in for sardine-android's DavResource (see Sardine.java): one entry of a PROPFIND listing.
 */
package com.thegrizzlylabs.sardineandroid;

import java.util.Date;

public class DavResource {
    private final String name;
    private final String etag;
    private final Date modified;
    private final boolean directory;

    public DavResource(String name, String etag, Date modified, boolean directory) {
        this.name = name;
        this.etag = etag;
        this.modified = modified;
        this.directory = directory;
    }

    /** Last path segment of the entry's href, URL-decoded. */
    public String getName() { return name; }

    public String getEtag() { return etag; }

    public Date getModified() { return modified; }

    public boolean isDirectory() { return directory; }
}
