package app.nav;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import androidx.core.app.NavUtils;

/**
 * Finds the parent activity declared for an activity (parentActivityName in the manifest).
 * Both methods return null when no parent is declared.
 */
public final class ParentIntentResolver {

    private ParentIntentResolver() {
    }

    public static Intent resolveParentIntent(Activity activity) {
        return NavUtils.getParentActivityIntent(activity);
    }

    public static Intent parentIntentOf(Context context, ComponentName componentName)
            throws PackageManager.NameNotFoundException {
        return NavUtils.getParentActivityIntent(context, componentName);
    }
}
