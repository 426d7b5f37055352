package com.mivorio.dev528355.app506243;

import android.app.Activity;
import android.content.Context;
import android.util.TypedValue;

/**
 * Texts and theme look-ups that the screens share.
 */
public final class NowPlayingFormatter {
    private NowPlayingFormatter() {
    }

    /**
     * The last-resort text of "listening to": the screen's name, or the app's name when the
     * context is no screen. index is the screen's selected track, which has no text of its own
     * when this is asked (usually -1).
     */
    public static String format(Context context, int index) {
        if (context instanceof Activity) {
            CharSequence title = ((Activity) context).getTitle();
            if (title != null && title.length() > 0) {
                return title.toString();
            }
        }
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    /** The style that the context's theme names as toolbar_theme, or -1 when it names none. */
    public static int resolveThemeId(Context context) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(R.attr.toolbar_theme, value, true) && value.resourceId != 0) {
            return value.resourceId;
        }
        return -1;
    }
}
