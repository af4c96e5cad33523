package app.auth;

import android.os.IBinder;

/**
 * Proxy for an AuthService living in another process.
 */
public final class AuthServiceProxy extends RemoteProxy implements AuthService {
    AuthServiceProxy(final IBinder binder) {
        super(binder, "com.google.android.gms.auth.api.internal.IAuthService");
    }
}
