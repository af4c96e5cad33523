// Stand-in for Google Sign-In's GoogleSignInOptions (play-services-auth): signing in needs Google Play services, a host that is not here.
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.Scope;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** What a sign-in asks for: the e-mail address and the OAuth scopes. */
public class GoogleSignInOptions {
    public static final GoogleSignInOptions DEFAULT_SIGN_IN = new GoogleSignInOptions(new ArrayList<Scope>(), false);

    final List<Scope> scopes;
    final boolean requestEmail;

    private GoogleSignInOptions(List<Scope> scopes, boolean requestEmail) {
        this.scopes = scopes;
        this.requestEmail = requestEmail;
    }

    public static final class Builder {
        private final List<Scope> scopes;
        private boolean requestEmail;

        public Builder(GoogleSignInOptions options) {
            scopes = new ArrayList<>(options.scopes);
            requestEmail = options.requestEmail;
        }

        public Builder requestEmail() {
            requestEmail = true;
            return this;
        }

        public Builder requestScopes(Scope scope, Scope... scopes) {
            this.scopes.add(scope);
            this.scopes.addAll(Arrays.asList(scopes));
            return this;
        }

        public GoogleSignInOptions build() {
            return new GoogleSignInOptions(scopes, requestEmail);
        }
    }
}
