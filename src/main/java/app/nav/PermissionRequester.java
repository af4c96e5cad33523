package app.nav;

import android.app.Activity;

import androidx.core.app.ActivityCompat;

/**
 * Asks the user for runtime permissions. The answer reaches the activity's
 * onRequestPermissionsResult with the same request code.
 */
public final class PermissionRequester {
    private PermissionRequester() {
    }

    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        ActivityCompat.requestPermissions(activity, permissions, requestCode);
    }
}
