/*
 * Client proxy for AuthManager: getAccountExtras writes its arguments into a descriptor-stamped
 * request, sends Binder transaction code 5, reads a Bundle from the reply and then recycles the
 * reply.
 */
package app.auth;

import android.accounts.Account;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

public final class AuthManagerProxy extends RemoteProxy implements AuthManager {
    AuthManagerProxy(final IBinder binder) {
        super(binder, "com.google.android.auth.IAuthManagerService");
    }

    @Override
    public final Bundle getAccountExtras(final Account account, final String value, final Bundle bundle) throws RemoteException {
        Parcel parcel = newRequestParcel();
        // The write order account, string, bundle must match the order in which the remote side
        // reads them.
        ParcelUtils.writeParcelable(parcel, account);
        parcel.writeString(value);
        ParcelUtils.writeParcelable(parcel, bundle);
        Parcel reply = transactAndRead(5, parcel);
        Bundle result = ParcelUtils.readParcelable(reply, Bundle.CREATOR);
        reply.recycle();
        return result;
    }
}
