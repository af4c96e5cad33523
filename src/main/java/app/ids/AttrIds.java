package app.ids;

import com.belrodex.anotifier.R;

/**
 * The two theme attribute ids ThemeOverlay reads: the app "theme" attribute (appcompat) and
 * "materialThemeOverlay" (material).
 */
public final class AttrIds {
    public static final int theme = R.attr.theme;
    public static final int themeOverlay = R.attr.materialThemeOverlay;

    private AttrIds() {
    }
}
