package com.zenvetec.mdscan;

import java.io.InputStream;

/**
 * Receives the stream of a downloaded backup; the receiver closes it.
 */
public interface DownloadCallback {
    void accept(InputStream data);
}
