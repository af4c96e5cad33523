/*
 * Callbacks a list row reports to its host: taps, long presses, the more action, and swipe
 * toggling.
 */
package app.listener;

import android.view.View;

public interface EventActionListener {
    void onItemClick(View v);

    boolean onItemLongClick(View v);

    void onMoreClick();

    void disableSwipe();

    void enableSwipe();
}
