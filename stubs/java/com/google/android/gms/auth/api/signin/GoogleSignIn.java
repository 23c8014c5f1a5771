package com.google.android.gms.auth.api.signin;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/**
 * Stand-in for Google Sign-In's GoogleSignIn (not the real library): keeps the signed-in account.
 * The sign-in screen's result signs in when it carries the player's account name in
 * AccountManager.KEY_ACCOUNT_NAME; a result without it (cancelled, or null) fails with status 12501.
 */
public final class GoogleSignIn {
    /** Stand-in state: the signed-in account for the whole process, null while signed out; tests may set or clear it. */
    public static GoogleSignInAccount account = null;

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient();
    }

    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        return account;
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        String name = data == null ? null : data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
        if (name == null)
            return Tasks.forException(new ApiException(new Status(12501))); // SIGN_IN_CANCELLED
        account = GoogleSignInAccount.fromAccount(new Account(name, "com.google"));
        return Tasks.forResult(account);
    }
}
