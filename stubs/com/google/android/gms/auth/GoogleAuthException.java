// Stand-in for GoogleAuthException (play-services-auth-base), named in GoogleAccountCredential's catch clauses; the real one is not served here.
package com.google.android.gms.auth;

public class GoogleAuthException extends Exception {
    public GoogleAuthException(String message) {
        super(message);
    }
}
