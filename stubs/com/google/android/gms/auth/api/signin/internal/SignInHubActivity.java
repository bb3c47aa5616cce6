/*
 * Stand-in for Google's sign-in screen (see ../GoogleSignIn.java): signs in the device's first
 * Google account, or a local account when the device has none, and returns it to the caller.
 */
package com.google.android.gms.auth.api.signin.internal;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class SignInHubActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Account[] accounts = AccountManager.get(this).getAccountsByType("com.google");
        String email = accounts.length > 0 ? accounts[0].name : "local@localhost";
        getSharedPreferences("google_signin_standin", MODE_PRIVATE).edit().putString("account", email).apply();
        setResult(RESULT_OK, new Intent().putExtra("account", email));
        finish();
    }
}
