package app.auth;

import android.os.IInterface;

/**
 * Binder interface "com.google.android.gms.auth.api.internal.IAuthService" of the auth service.
 */
public interface AuthService extends IInterface {
}
