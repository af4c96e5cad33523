package app.authapi;

import app.auth.compat.AuthApi;
import app.base.ApiBase;

/**
 * Handles of the auth APIs, used to look up the scopes that apply to them.
 */
public final class AuthApis {
    public static final ApiBase AUTH_API = new AuthApi();

    private AuthApis() {
    }
}
