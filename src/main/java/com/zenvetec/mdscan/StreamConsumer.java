/*
 * Declares a one-method callback that receives an InputStream to consume.
 */
package com.zenvetec.mdscan;

import java.io.InputStream;

public interface StreamConsumer {
    void accept(InputStream inputStream);
}
