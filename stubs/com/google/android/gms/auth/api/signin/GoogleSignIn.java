// Stand-in for Google Sign-In's GoogleSignIn (play-services-auth): signing in needs Google Play services, a host that is not here.
package com.google.android.gms.auth.api.signin;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/**
 * The signed-in account is kept by name in the app's shared preferences, as Play services keeps it
 * across runs. The sign-in result Intent carries the chosen account's name under
 * {@link AccountManager#KEY_ACCOUNT_NAME}; a result without one is a cancelled sign-in.
 */
public final class GoogleSignIn {
    private static final String PREFS = "google_sign_in";
    private static final String KEY_ACCOUNT = "account_name";
    /** GoogleSignInStatusCodes.SIGN_IN_CANCELLED */
    private static final int SIGN_IN_CANCELLED = 12501;

    /** Context of the last sign-in started, where its result is stored. */
    private static Context signInContext;

    private GoogleSignIn() {
    }

    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        String name = prefs(context).getString(KEY_ACCOUNT, null);
        return name == null ? null : new GoogleSignInAccount(name);
    }

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        signInContext = activity.getApplicationContext();
        return new GoogleSignInClient(options);
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        String name = data == null ? null : data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
        if (name == null) {
            return Tasks.forException(new ApiException(new Status(SIGN_IN_CANCELLED)));
        }
        if (signInContext != null) {
            prefs(signInContext).edit().putString(KEY_ACCOUNT, name).apply();
        }
        return Tasks.forResult(new GoogleSignInAccount(name));
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
