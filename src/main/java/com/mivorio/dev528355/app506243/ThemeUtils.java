package com.mivorio.dev528355.app506243;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads colours from the activity theme and from the theme its attr toolbar_theme names. The
 * screens tint their controls with them: resolveResourceId(ctx, R.attr.toolbar_theme), then
 * wrapTheme with that id, then getTextColor / getSecondaryTextColor of the wrapped context.
 */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /** The resource id that a theme attribute refers to, or 0 when the theme does not set it. */
    public static int resolveResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    /** The colour that a theme attribute holds, or 0 when the theme does not set it. */
    public static int resolveColor(Context context, int attr) {
        TypedArray values = context.obtainStyledAttributes(new int[] {attr});
        int color = values.getColor(0, 0);
        values.recycle();
        return color;
    }

    /** A context that reads its attributes from the given theme. */
    public static Context wrapTheme(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    /** The primary text colour of the context's theme. */
    public static int getTextColor(Context themedContext) {
        return readColor(themedContext, android.R.attr.textColorPrimary, 0);
    }

    /** The secondary text colour of the context's theme, or defaultColor when it has none. */
    public static int getSecondaryTextColor(Context themedContext, int defaultColor) {
        return readColor(themedContext, android.R.attr.textColorSecondary, defaultColor);
    }

    private static int readColor(Context context, int attr, int defaultColor) {
        TypedArray values = context.obtainStyledAttributes(new int[] {attr});
        int color = values.getColor(0, defaultColor);
        values.recycle();
        return color;
    }
}
