package app.client;

import com.google.android.gms.common.internal.BaseGmsClient;

/**
 * The callbacks a service client reports its connection through.
 */
public interface ApiClient {
    interface ConnectedListener extends BaseGmsClient.BaseConnectionCallbacks {
    }

    interface ConnectionFailedListener extends BaseGmsClient.BaseOnConnectionFailedListener {
    }
}
