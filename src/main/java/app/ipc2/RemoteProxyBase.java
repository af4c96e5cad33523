/*
 * Base for Binder client proxies: newParcel starts a request parcel with the interface token, and
 * subclasses write their arguments and pass it to transactRemote, which sends it synchronously and
 * returns the reply.
 */
package app.ipc2;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public class RemoteProxyBase implements IInterface {

    private final IBinder remote;
    private final String descriptor;

    protected RemoteProxyBase(IBinder remote, String descriptor) {
        this.remote = remote;
        this.descriptor = descriptor;
    }

    @Override
    public IBinder asBinder() {
        return remote;
    }

    protected final Parcel newParcel() {
        final Parcel parcel = Parcel.obtain();
        parcel.writeInterfaceToken(descriptor);
        return parcel;
    }

    /**
     * Always recycles dataParcel. The reply is recycled on failure and otherwise belongs to the
     * caller, who must recycle it. readException rethrows an exception written by the remote side.
     */
    protected final Parcel transactRemote(int code, Parcel dataParcel) throws RemoteException {
        final Parcel replyParcel = Parcel.obtain();

        try {
            remote.transact(code, dataParcel, replyParcel, 0);
            replyParcel.readException();
        } catch (RuntimeException | RemoteException e) {
            replyParcel.recycle();
            throw e;
        } finally {
            dataParcel.recycle();
        }
        return replyParcel;
    }
}
