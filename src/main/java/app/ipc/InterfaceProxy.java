package app.ipc;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * A base {@link IInterface} implementation to be used by Binder proxies.
 */
public class InterfaceProxy implements IInterface {

    private final IBinder remote;
    private final String descriptor;

    protected InterfaceProxy(IBinder remote, String descriptor) {
        this.remote = remote;
        this.descriptor = descriptor;
    }

    @Override
    public IBinder asBinder() {
        return remote;
    }

    /**
     * Creates a parcel for a request transaction.
     * <p>
     * To be used by subclass proxies.
     * Write any parameters after this call.
     */
    protected final Parcel newRequestParcel() {
        Parcel data = Parcel.obtain();
        // The interface token must be written first; the stub's enforceInterface reads it before
        // any parameter, so anything written earlier would be taken as the token.
        data.writeInterfaceToken(descriptor);
        return data;
    }

    /**
     * Performs a transaction using instance supplied data.<br>
     * To be used by subclass proxies.<br>
     * Reads the raised exception, if any.
     * Recycles the supplied {@code data} parcel.
     *
     * @throws RemoteException if the transaction failed at the remote side.
     */
    protected final void transactAndRead(int code, Parcel data) throws RemoteException {
        Parcel reply = Parcel.obtain();
        try {
            remote.transact(code, data, reply, 0);
            // Rethrows an exception the remote side wrote into the reply, so remote failures reach
            // the caller as exceptions.
            reply.readException();
        } finally {
            // Both parcels are recycled even when transact or readException throws, so callers
            // must not touch data after this call.
            data.recycle();
            reply.recycle();
        }
    }

    /**
     * Sends a oneway transaction using instance supplied data.
     * To be used by subclass proxies.
     * Sends the given transaction code.
     * Recycles the supplied {@code data} parcel.
     *
     * @throws RemoteException if the transaction failed at the remote side.
     */
    protected final void transactOneway(int code, Parcel data) throws RemoteException {
        try {
            // No reply parcel is passed because a oneway call returns without waiting for the
            // remote side.
            remote.transact(code, data, null, IBinder.FLAG_ONEWAY);
        } finally {
            data.recycle();
        }
    }
}
