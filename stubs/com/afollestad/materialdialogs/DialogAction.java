// Stand-in for the material-dialogs library (com.afollestad.material-dialogs 0.9.x), which needs the old support library that is not served here.
package com.afollestad.materialdialogs;

/** The three action buttons of a {@link MaterialDialog}. */
public enum DialogAction {
    POSITIVE,
    NEUTRAL,
    NEGATIVE
}
