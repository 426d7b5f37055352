package com.mivorio.dev528355.app506243;

import android.net.Uri;
import android.telephony.PhoneNumberUtils;

/**
 * Tests and names of the links that the web screen handles.
 */
public final class UriUtils {
    /** Scheme of the links that open one of the app's own screens, as in mivorio:Audio603655. */
    static final String APP_SCHEME = "mivorio";
    private static final int MAX_DISPLAY_LENGTH = 40;

    private UriUtils() {
    }

    public static boolean isAppUri(Uri uri) {
        return APP_SCHEME.equals(uri.getScheme());
    }

    public static boolean isWebUri(Uri uri) {
        String scheme = uri.getScheme();
        return "http".equals(scheme) || "https".equals(scheme);
    }

    /** The part of a link that tells the user what it points at: the host, else the rest. */
    public static String getDisplayName(Uri uri) {
        String host = uri.getHost();
        return host != null ? host : uri.getSchemeSpecificPart();
    }

    /** Cuts a text longer than 40 characters, ending it with an ellipsis. */
    public static String shorten(String text) {
        if (text.length() <= MAX_DISPLAY_LENGTH) {
            return text;
        }
        return text.substring(0, MAX_DISPLAY_LENGTH - 1) + "\u2026";
    }

    /** Drops the visual separators of a tel: number, so that tel:+1 (555) 010-0 dials +15550100. */
    public static Uri normalizePhoneUri(Uri uri) {
        return Uri.fromParts("tel", PhoneNumberUtils.stripSeparators(uri.getSchemeSpecificPart()), null);
    }
}
