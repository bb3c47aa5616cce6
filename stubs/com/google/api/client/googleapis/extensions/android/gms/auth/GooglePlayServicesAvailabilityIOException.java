/*
 * Stand-in for the Google API client library pieces that the Drive code calls. The Drive service
 * itself is replaced by a local folder (see com.google.api.services.drive.Drive), so transport and
 * JSON factory only carry through the builder.
 */
package com.google.api.client.googleapis.extensions.android.gms.auth;

import java.io.IOException;

public class GooglePlayServicesAvailabilityIOException extends IOException {
    private final int connectionStatusCode;

    public GooglePlayServicesAvailabilityIOException(int connectionStatusCode) {
        super("Google Play services not available: " + connectionStatusCode);
        this.connectionStatusCode = connectionStatusCode;
    }

    public int getConnectionStatusCode() {
        return connectionStatusCode;
    }
}
