// Stand-in for Google Sign-In's GoogleSignInAccount (play-services-auth): signing in needs Google Play services, a host that is not here.
package com.google.android.gms.auth.api.signin;

import android.accounts.Account;

/** A signed-in Google account, known by its e-mail address. */
public class GoogleSignInAccount {
    private final String email;

    GoogleSignInAccount(String email) {
        this.email = email;
    }

    /** The Android account ("com.google" type) that GoogleAccountCredential gets tokens for. */
    public Account getAccount() {
        return new Account(email, "com.google");
    }
}
