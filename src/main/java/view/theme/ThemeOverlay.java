package view.theme;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import app.ids.AttrIds;
import androidx.appcompat.view.ContextThemeWrapper;

public class ThemeOverlay {

    private static final int[] themeAttrs;
    private static final int[] styleAttrs;

    static {
        themeAttrs = new int[] {android.R.attr.theme, AttrIds.theme};
        styleAttrs = new int[] {AttrIds.themeOverlay};
    }

    // Prefers android:theme, falls back to the app theme attribute.
    private static int resolveOverlayStyle(Context context, AttributeSet attrs) {
        // The indexes read below follow this array's order: 0 is android:theme and 1 is the app
        // theme attribute.
        TypedArray a = context.obtainStyledAttributes(attrs, themeAttrs);
        int androidStyle = a.getResourceId(0, 0);
        int appStyle = a.getResourceId(1, 0);
        a.recycle();
        return androidStyle == 0 ? appStyle : androidStyle;
    }

    private static int readStyleAttr(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        TypedArray a = context.obtainStyledAttributes(attrs, styleAttrs, defStyleAttr, defStyleRes);
        int styleRes = a.getResourceId(0, 0);
        a.recycle();
        return styleRes;
    }

    /**
     * Wraps the context in a ContextThemeWrapper built from the themeOverlay attribute, which is
     * resolved through defStyleAttr and defStyleRes. The context comes back unchanged when no
     * style is found. It also comes back unchanged when it is already a wrapper with the same
     * theme resource, so the same style is never nested twice.
     */
    public static Context wrapContext(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        int styleRes = readStyleAttr(context, attrs, defStyleAttr, defStyleRes);
        boolean alreadyApplied = context instanceof ContextThemeWrapper && ((ContextThemeWrapper) context).getThemeResId() == styleRes;
        if (styleRes != 0 && !alreadyApplied) {
            ContextThemeWrapper wrappedContext = new ContextThemeWrapper(context, styleRes);
            int overlayStyle = resolveOverlayStyle(context, attrs);
            if (overlayStyle != 0) {
                // Force is true, so android:theme or the app theme overrides attributes set by the
                // wrapper's style.
                wrappedContext.getTheme().applyStyle(overlayStyle, true);
            }
            return wrappedContext;
        }
        return context;
    }
}
