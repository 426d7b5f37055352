/*
 * Sets the screen's title and, on a first start only, puts a new preferences fragment into the
 * activity's content area.
 */
package com.mivorio.dev528355.app506243;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * The settings screen, opened from the common options menu: hosts MivorioPreferencesFragment.
 */
public class SettingsActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.settings_activity_title);
        // When savedInstanceState is non-null the fragment manager restores the fragment it had,
        // and replacing again would swap that restored fragment for a fresh one.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new MivorioPreferencesFragment())
                    .commit();
        }
    }
}
