/*
 * Preference fragment whose screen is built entirely by PreferenceLoader; the saved state and
 * rootKey are not passed on.
 */
package com.mivorio.dev528355.app506243;

import android.os.Bundle;
import android.support.v7.preference.PreferenceFragmentCompat;

public class MivorioPreferencesFragment extends PreferenceFragmentCompat {
    @Override
    public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        PreferenceLoader.loadPreferences(this);
    }
}
