package app.widget;

import android.content.Context;

import me.leolin.shortcutbadger.ShortcutBadger;

/**
 * Shows the active-reminder count on the launcher icon badge.
 */
public class ContextHelper {

    /**
     * A count of 0 removes the badge. Launchers without badge support ignore it.
     */
    public static void refreshWidgets(Context context, int count) {
        ShortcutBadger.applyCount(context, count);
    }
}
