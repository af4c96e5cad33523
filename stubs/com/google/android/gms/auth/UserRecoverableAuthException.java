// Stand-in for UserRecoverableAuthException (play-services-auth-base), named in GoogleAccountCredential's catch clauses; the real one is not served here.
package com.google.android.gms.auth;

import android.content.Intent;

public class UserRecoverableAuthException extends GoogleAuthException {
    private final Intent intent;

    public UserRecoverableAuthException(String message, Intent intent) {
        super(message);
        this.intent = intent;
    }

    /** The Intent that lets the user fix the problem (for example grant access). */
    public Intent getIntent() {
        return intent == null ? null : new Intent(intent);
    }
}
