// Stand-in for GoogleAuthUtil (play-services-auth-base), which GoogleAccountCredential calls for OAuth tokens: tokens come from Google Play services, a host that is not here.
package com.google.android.gms.auth;

import android.content.Context;

import java.io.IOException;

/** Hands out a fixed bearer token per account, for a local stand-in of the Drive server. */
public final class GoogleAuthUtil {
    private GoogleAuthUtil() {
    }

    public static String getToken(Context context, String accountName, String scope) throws IOException, GoogleAuthException {
        if (accountName == null) {
            throw new GoogleAuthException("No account selected");
        }
        return "stand-in-token-" + accountName;
    }

    /** Tokens here are fixed, so there is no cached token to drop. */
    public static void clearToken(Context context, String token) throws GoogleAuthException, IOException {
    }
}
