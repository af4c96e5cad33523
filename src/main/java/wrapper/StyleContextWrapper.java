package wrapper;

import android.content.Context;

import androidx.appcompat.view.ContextThemeWrapper;

/**
 * A context that applies the given style resource as its theme, and reports it through
 * getThemeResId().
 */
public class StyleContextWrapper extends ContextThemeWrapper {

    public StyleContextWrapper(Context base, int themeResId) {
        super(base, themeResId);
    }
}
