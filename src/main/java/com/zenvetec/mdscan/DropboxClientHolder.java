/*
 * Holds a Dropbox API client, passed in at construction, in a final field.
 */
package com.zenvetec.mdscan;

import com.dropbox.core.v2.DbxClientV2;

import f3.s_2;

/**
 * Wrapper around dropbox client.
 */
public class DropboxClientHolder extends s_2 {
    private final DbxClientV2 client;

    public DropboxClientHolder(DbxClientV2 paramClient) {
        this.client = paramClient;
    }
}
