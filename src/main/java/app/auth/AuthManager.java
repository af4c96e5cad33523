/*
 * Binder interface with a single remote call returning a Bundle for an account.
 */
package app.auth;

import android.accounts.Account;
import android.os.Bundle;
import android.os.IInterface;
import android.os.RemoteException;

public interface AuthManager extends IInterface
{
    Bundle getAccountExtras(Account account, String value, Bundle bundle) throws RemoteException;
}
