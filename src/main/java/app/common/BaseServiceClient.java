package app.common;

import android.content.Context;
import android.os.Bundle;
import android.os.IInterface;
import android.os.Looper;

import com.google.android.gms.common.internal.BaseGmsClient;

import app.client.ApiClient;

/**
 * A Play services client bound to one remote service, carrying the settings it connects with.
 */
public abstract class BaseServiceClient extends BaseGmsClient<IInterface> {
    private final ConnectionSettings settings;

    protected BaseServiceClient(Context context, Looper looper, int serviceId, ConnectionSettings settings,
                                ApiClient.ConnectedListener connectedListener,
                                ApiClient.ConnectionFailedListener connectionFailedListener) {
        super(context, looper, serviceId, connectedListener, connectionFailedListener, null);
        this.settings = settings;
    }

    public final ConnectionSettings getSettings() {
        return settings;
    }

    /**
     * Extra arguments sent with the service request.
     */
    protected Bundle createExtras() {
        return new Bundle();
    }

    /**
     * Whether connecting needs a signed-in account.
     */
    public boolean hasValidAccount() {
        return false;
    }

    @Override
    protected Bundle getGetServiceRequestExtraArgs() {
        return createExtras();
    }

    @Override
    public boolean requiresSignIn() {
        return hasValidAccount();
    }
}
