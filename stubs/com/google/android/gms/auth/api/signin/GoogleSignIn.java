/*
 * Stand-in for Google sign-in (no registry here serves it): it holds in memory the account that
 * the device is signed in to.
 */
package com.google.android.gms.auth.api.signin;

import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.tasks.Task;

public final class GoogleSignIn {

    private static GoogleSignInAccount deviceAccount;

    /** Stand-in only: the person signs the device in to this account, or out with null, in the system settings. */
    public static synchronized void setDeviceAccount(String email) {
        deviceAccount = email == null ? null : new GoogleSignInAccount(email);
    }

    public static synchronized GoogleSignInAccount getLastSignedInAccount(Context context) {
        return deviceAccount;
    }

    public static GoogleSignInClient getClient(Context context, GoogleSignInOptions options) {
        return new GoogleSignInClient(context);
    }

    /** The sign-in screen's result names the account picked, under AccountManager.KEY_ACCOUNT_NAME. */
    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        String email = data == null ? null : data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
        if (email == null) {
            return new Task<>(null, new Exception("Sign-in was cancelled"));
        }
        setDeviceAccount(email);
        return new Task<>(getLastSignedInAccount(null), null);
    }
}
