package com.mivorio.dev528355.app506243;

import android.support.v7.preference.PreferenceFragmentCompat;

/**
 * Fills a preference fragment with the app's settings (res/xml/preferences.xml).
 */
public final class PreferenceLoader {
    private PreferenceLoader() {
    }

    public static void loadPreferences(PreferenceFragmentCompat fragment) {
        fragment.addPreferencesFromResource(R.xml.preferences);
    }
}
