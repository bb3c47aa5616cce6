/*
 * Stand-in for the Yandex Disk REST client, whose service cannot be reached here: resources live
 * in a local folder (files/yandex-disk-standin in the app data), paths are "disk:/folder/name".
 * Only the calls the app makes.
 */
package com.yandex.disk.rest;

import java.util.Date;

public class Resource {
    private final String path;
    private final String name;
    private final Date modified;

    Resource(String path, String name, Date modified) {
        this.path = path;
        this.name = name;
        this.modified = modified;
    }

    public String getPath() { return path; }

    public String getName() { return name; }

    public Date getModified() { return modified; }
}
