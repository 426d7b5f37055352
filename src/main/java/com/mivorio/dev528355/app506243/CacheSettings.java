package com.mivorio.dev528355.app506243;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v7.preference.PreferenceManager;

/**
 * Reads the offline cache settings of the settings screen. The screens and the cache service ask
 * without a Context, so the app hands the application context in once through init().
 */
public final class CacheSettings {
    static final String KEY_CACHE_ENABLED = "cache_enabled";
    static final String KEY_AUTO_DOWNLOAD = "auto_download";

    private static Context appContext;

    private CacheSettings() {
    }

    public static void init(Context context) {
        appContext = context.getApplicationContext();
    }

    /** Whether tracks may be downloaded and played from the cache. */
    public static boolean isCacheEnabled() {
        return preferences().getBoolean(KEY_CACHE_ENABLED, true);
    }

    /** Whether queued downloads are started again when a playlist is checked. */
    public static boolean isAutoDownloadEnabled() {
        return preferences().getBoolean(KEY_AUTO_DOWNLOAD, false);
    }

    private static SharedPreferences preferences() {
        return PreferenceManager.getDefaultSharedPreferences(appContext);
    }
}
