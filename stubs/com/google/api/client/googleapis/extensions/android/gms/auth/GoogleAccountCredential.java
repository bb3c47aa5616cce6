/*
 * Stand-in for the Google API client library pieces that the Drive code calls. The Drive service
 * itself is replaced by a local folder (see com.google.api.services.drive.Drive), so transport and
 * JSON factory only carry through the builder.
 */
package com.google.api.client.googleapis.extensions.android.gms.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.Collection;

public class GoogleAccountCredential {
    private final Context context;
    private final Collection<String> scopes;
    private String accountName;

    private GoogleAccountCredential(Context context, Collection<String> scopes) {
        this.context = context.getApplicationContext();
        this.scopes = new ArrayList<>(scopes);
    }

    public static GoogleAccountCredential usingOAuth2(Context context, Collection<String> scopes) {
        return new GoogleAccountCredential(context, scopes);
    }

    public GoogleAccountCredential setSelectedAccount(Account account) {
        accountName = account == null ? null : account.name;
        return this;
    }

    public GoogleAccountCredential setSelectedAccountName(String name) {
        accountName = name;
        return this;
    }

    public String getSelectedAccountName() {
        return accountName;
    }

    public Context getContext() {
        return context;
    }

    public Intent newChooseAccountIntent() {
        return AccountManager.newChooseAccountIntent(null, null, new String[]{"com.google"}, null, null, null, null);
    }
}
