/*
 * Stand-in for the Google API client library pieces that the Drive code calls. The Drive service
 * itself is replaced by a local folder (see com.google.api.services.drive.Drive), so transport and
 * JSON factory only carry through the builder.
 */
package com.google.api.client.googleapis.extensions.android.gms.auth;

import android.content.Intent;

import java.io.IOException;

public class UserRecoverableAuthIOException extends IOException {
    private final Intent intent;

    public UserRecoverableAuthIOException(String message, Intent intent) {
        super(message);
        this.intent = intent;
    }

    public Intent getIntent() {
        return intent;
    }
}
