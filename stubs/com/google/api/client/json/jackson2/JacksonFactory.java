/*
 * Stand-in for the Google API client library pieces that the Drive code calls. The Drive service
 * itself is replaced by a local folder (see com.google.api.services.drive.Drive), so transport and
 * JSON factory only carry through the builder.
 */
package com.google.api.client.json.jackson2;

public class JacksonFactory {
    private static final JacksonFactory INSTANCE = new JacksonFactory();

    public static JacksonFactory getDefaultInstance() {
        return INSTANCE;
    }
}
