/*
 * Configures a base service client for a remote auth service. It supplies the interface
 * descriptor, the start action and an empty extras Bundle, and turns the connected binder into a
 * service interface. hasValidAccount reports whether the connection settings hold both an account
 * name and scopes for AUTH_API.
 */
package app.auth;

import android.content.Context;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;
import android.text.TextUtils;

import app.authapi.AuthApis;
import app.client.ApiClient;
import app.common.BaseServiceClient;
import app.common.ConnectionSettings;

public final class AuthServiceClient extends BaseServiceClient {
    /**
     * Created once in the constructor and returned by every createExtras call, so all callers
     * share the same Bundle.
     */
    private final Bundle extras;

    public AuthServiceClient(final Context context, final Looper looper, final ConnectionSettings settings, final AuthOptions authCredentialsOptions, final ApiClient.ConnectedListener connectedListener, final ApiClient.ConnectionFailedListener onConnectionFailedListener) {
        super(context, looper, 16, settings, connectedListener, onConnectionFailedListener);
        // request options are not supported by this client
        if (authCredentialsOptions != null) {
            throw new NoSuchMethodError();
        }
        extras = new Bundle();
    }

    @Override
    protected final Bundle createExtras() {
        return extras;
    }

    @Override
    protected final String getServiceDescriptor() {
        return "com.google.android.gms.auth.api.internal.IAuthService";
    }

    @Override
    protected final IInterface createServiceInterface(final IBinder iBinder) {
        // A null binder yields null. A binder in the same process answers queryLocalInterface with
        // the service object itself, which is returned without a proxy; any other binder is
        // wrapped in an AuthServiceProxy.
        if (iBinder == null) {
            return null;
        }
        final IInterface queryLocalInterface = iBinder.queryLocalInterface("com.google.android.gms.auth.api.internal.IAuthService");
        if (queryLocalInterface instanceof AuthService) {
            return (AuthService) queryLocalInterface;
        }
        return new AuthServiceProxy(iBinder);
    }

    @Override
    public final boolean hasValidAccount() {
        final ConnectionSettings settings = getSettings();
        // For example, an account name paired with an empty scope set for AUTH_API returns false.
        return !TextUtils.isEmpty(settings.getAccountName()) && !settings.getScopesFor(AuthApis.AUTH_API).isEmpty();
    }

    @Override
    protected final String getStartServiceAction() {
        return "com.google.android.gms.auth.service.START";
    }

    @Override
    public final int getMinApkVersion() {
        return 12451000;
    }
}
