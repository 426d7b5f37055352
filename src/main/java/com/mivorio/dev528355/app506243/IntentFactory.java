package com.mivorio.dev528355.app506243;

import android.net.Uri;

/**
 * Makes the URIs that the web screen hands to other apps.
 */
public final class IntentFactory {
    private IntentFactory() {
    }

    /**
     * The URI as another app expects it: the scheme in lower case. linkKind tells which kind of
     * link the web screen hands out; every kind is rewritten the same way.
     */
    public static Uri rewriteUri(Uri uri, int linkKind) {
        return uri.normalizeScheme();
    }

    /** The same address under https, for a browser. */
    public static Uri toWebUri(Uri uri) {
        return uri.buildUpon().scheme("https").build();
    }
}
