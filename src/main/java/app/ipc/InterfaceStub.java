package app.ipc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * An extension of {@link Binder} to be used by Binder stubs.
 */
public class InterfaceStub extends Binder implements IInterface {

    /**
     * Should be called by stub constructors to attach the stub to the interface.
     */
    protected InterfaceStub(String descriptor) {
        // Makes queryLocalInterface return this stub, so callers in the same process can skip the
        // proxy.
        attachInterface(this, descriptor);
    }

    @Override
    public IBinder asBinder() {
        return this;
    }

    /**
     * Dispatches the transaction to {@link #handleTransaction(int, Parcel, Parcel, int)}
     * if {@link Binder#onTransact(int, Parcel, Parcel, int)} has not handled the transaction.
     */
    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
            throws RemoteException {
        // Framework transaction, don't check for our interface token.
        boolean handled = false;
        // Codes up to LAST_CALL_TRANSACTION are our calls and must carry our token, or
        // enforceInterface throws. Higher codes go to Binder first.
        if (code <= IBinder.LAST_CALL_TRANSACTION) {
            data.enforceInterface(getInterfaceDescriptor());
        } else {
            handled = super.onTransact(code, data, reply, flags);
        }

        // A framework code that Binder did not handle still falls through to handleTransaction.
        return handled ? handled : handleTransaction(code, data, reply, flags);
    }

    /**
     * Handles the transaction and returns true, if successful.
     * Subclasses override this; the base implementation is not meant to be called.
     */
    protected boolean handleTransaction(int code, Parcel data, Parcel reply, int flags) {
        throw null;
    }
}
