package app.compat;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.core.content.ContextCompat;

/**
 * Permission checks and task-stack starts, handed on to androidx ContextCompat.
 */
public class ActivityCompatHelper {

    public static int checkPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission);
    }

    public static int checkSelfPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission);
    }

    public static boolean startActivitiesCompat(Context context, Intent[] intents, Bundle options) {
        return ContextCompat.startActivities(context, intents, options);
    }
}
