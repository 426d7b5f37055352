/*
 * Drives the home screen under Robolectric. Each test builds the activity, idles the main looper
 * so work posted during setup runs, and then acts on it. It checks that the list shows one row per
 * entry of the activity_000_classes array and that tapping a row or the settings menu item starts
 * the matching activity. The started intent is read back from the activity's shadow instead of a
 * real launch.
 */
package com.mivorio.dev528355.app506243;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    @Test
    public void listsTheScreensAndOpensTheOneTapped() {
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // Runs work the activity posted to the main thread during setup, so the adapter and its
        // rows exist before they are read.
        ShadowLooper.idleMainLooper();

        String[] classes = activity.getResources().getStringArray(R.array.activity_000_classes);
        RecyclerView recycler = (RecyclerView) activity.findViewById(R.id.recycler);
        assertEquals(classes.length, recycler.getAdapter().getItemCount());
        assertEquals("Website802876", classes[0]);
        // Row 0 must already be bound, because findViewHolderForAdapterPosition returns null for a
        // position with no bound holder; the looper idle above is what makes that true.
        View row = recycler.findViewHolderForAdapterPosition(0).itemView;
        assertEquals(activity.getString(R.string.Website802876_activity_title),
                ((TextView) row).getText().toString());
        // The ad gate is off ("none"), so the ad container is hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.contentAdLayout).getVisibility());

        row.performClick();
        ShadowLooper.idleMainLooper();

        // getNextStartedActivity pops the intents queued by startActivity; the first one here is
        // the one the click started.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Website802876.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void settingsItemOpensTheSettingsScreen() {
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ShadowLooper.idleMainLooper();

        // The toolbar carrying the options menu is found under the appcompat action bar id.
        Toolbar toolbar = (Toolbar) activity.findViewById(android.support.v7.appcompat.R.id.action_bar);
        // performIdentifierAction returns true only when the item exists and something handled it,
        // so this fails both for a missing menu_settings and for an unhandled one.
        assertTrue(toolbar.getMenu().performIdentifierAction(R.id.menu_settings, 0));
        ShadowLooper.idleMainLooper();

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), started.getComponent().getClassName());
    }
}
