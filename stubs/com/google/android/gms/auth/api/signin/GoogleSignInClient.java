// Stand-in for Google Sign-In's GoogleSignInClient (play-services-auth): signing in needs Google Play services, a host that is not here.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.common.api.Scope;

import java.util.ArrayList;

/**
 * Builds the Intent that asks for a sign-in. Its result is read by
 * {@link GoogleSignIn#getSignedInAccountFromIntent(Intent)}.
 */
public class GoogleSignInClient {
    private final GoogleSignInOptions options;

    GoogleSignInClient(GoogleSignInOptions options) {
        this.options = options;
    }

    /** Action of the sign-in Intent, with the requested scopes and e-mail flag as extras. */
    public Intent getSignInIntent() {
        ArrayList<String> scopes = new ArrayList<>();
        for (Scope scope : options.scopes) {
            scopes.add(scope.getScopeUri());
        }
        return new Intent("com.google.android.gms.auth.GOOGLE_SIGN_IN")
                .putStringArrayListExtra("scopes", scopes)
                .putExtra("requestEmail", options.requestEmail);
    }
}
