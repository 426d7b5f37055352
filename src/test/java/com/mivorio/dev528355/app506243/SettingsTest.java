/*
 * Checks the settings screen under Robolectric. It starts SettingsActivity with CacheSettings set
 * up, then lays out the preference list at a fixed size so its rows exist, and reads the row texts
 * to find three titles and the word "Stream". It then checks the stored defaults through
 * CacheSettings and PodcastPreferences. Taps on the two check boxes must show up in the static
 * CacheSettings reads, and switching the cache off must disable the auto-download box.
 */
package com.mivorio.dev528355.app506243;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Test
    public void showsThePreferencesAndCacheSettingsReadsWhatTheyStore() {
        // CacheSettings is read through static methods below, so it gets the application before
        // the screen stores or reads anything.
        CacheSettings.init(RuntimeEnvironment.getApplication());
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // Runs the work posted to the main looper, so the preference fragment is attached before
        // it is looked up.
        ShadowLooper.idleMainLooper();
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat)
                activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
        RecyclerView list = fragment.getListView();
        // A RecyclerView creates no row views until it is measured and laid out. The exact 480 by
        // 1600 pixel frame gives the preference rows views for texts() to read.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);

        List<String> shown = texts(list);
        assertTrue(shown.contains(activity.getString(R.string.pref_cache_enabled_title)));
        assertTrue(shown.contains(activity.getString(R.string.pref_auto_download_title)));
        assertTrue(shown.contains(activity.getString(R.string.pref_player_type_title)));
        // Besides the three titles, the plain text "Stream" must appear in some row.
        assertTrue(shown.contains("Stream"));

        // The defaults: cache on, queued downloads not resumed, streaming player.
        assertTrue(CacheSettings.isCacheEnabled());
        assertFalse(CacheSettings.isAutoDownloadEnabled());
        assertEquals(PlayerType.STREAM, PodcastPreferences.getPlayerType(activity));

        CheckBoxPreference autoDownload = (CheckBoxPreference) fragment.findPreference("auto_download");
        // performClick toggles the box through the preference. CacheSettings reading true
        // afterwards shows that it reads the value the preference writes.
        autoDownload.performClick();
        assertTrue(CacheSettings.isAutoDownloadEnabled());

        // Resuming downloads depends on the cache: switching the cache off disables it.
        CheckBoxPreference cache = (CheckBoxPreference) fragment.findPreference("cache_enabled");
        cache.performClick();
        assertFalse(CacheSettings.isCacheEnabled());
        assertFalse(autoDownload.isEnabled());

        ListPreference player = (ListPreference) fragment.findPreference("player_type");
        assertNotNull(player);
        // The list preference stores the name of the enum constant, so "STREAM" matches
        // PlayerType.STREAM read above.
        assertEquals("STREAM", player.getValue());
    }

    /**
     * Collects the text of every TextView in the tree, depth first in child order. Views that are
     * neither text nor groups add nothing.
     */
    private static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        if (view instanceof TextView) {
            out.add(((TextView) view).getText().toString());
        } else if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                out.addAll(texts(group.getChildAt(i)));
            }
        }
        return out;
    }
}
