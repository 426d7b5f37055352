package com.mivorio.dev528355.app506243;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

/**
 * Base of every screen. onCreate sets the screen's content view, title and ads through the hooks
 * below; the colours hook runs from onPostCreate, once the screen has built its views.
 */
public abstract class MivorioActivity extends AppCompatActivity {
    /** While true, a returning shared-element transition waits for the list to lay out. */
    protected boolean transitionsEnabled;
    /** Set when a load was asked for although loading is deferred. */
    protected boolean loadRequested;

    /** The class names of the screens of the app's main list. */
    public abstract String[] getActivityClasses();

    /** The analytics category of the screen. */
    protected abstract String getActivityType();

    protected abstract String getActivityTitle();

    protected abstract boolean shouldShowAds();

    /** Calls setContentView with the screen's layout. */
    protected abstract void setContentLayout();

    /**
     * Colours the screen's views. -1 means no colour: bg is the toolbar colour, fg the accent.
     */
    protected void applyColors(int bg, int fg) {
    }

    /** Runs when ads are shown; the screens load their banner into contentAdLayout. */
    public void loadAds() {
    }

    protected boolean shouldDeferLoad(Activity activity) {
        return false;
    }

    protected void startLoading() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CacheSettings.init(this);
        setContentLayout();
        setTitle(getActivityTitle());
        Analytics.logEvent(getActivityType(), "Open", getClass().getSimpleName());

        if (shouldShowAds()) {
            loadAds();
        } else {
            View adLayout = findViewById(R.id.contentAdLayout);
            if (adLayout != null) {
                adLayout.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        int bg = -1;
        int fg = -1;
        TypedValue value = new TypedValue();
        if (getTheme().resolveAttribute(R.attr.toolbar_theme, value, true) && value.resourceId != 0) {
            bg = getThemeColor(value.resourceId, R.attr.colorPrimary);
            fg = getThemeColor(value.resourceId, R.attr.colorAccent);
        }
        applyColors(bg, fg);
    }

    private int getThemeColor(int styleId, int attr) {
        TypedArray a = obtainStyledAttributes(styleId, new int[]{attr});
        int color = a.getColor(0, -1);
        a.recycle();
        return color;
    }

    /** Sets the action bar title and shows the up button, which closes the screen. */
    protected void setActivityTitle(int titleResId) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(titleResId);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    /** Adds the items every screen has, after the screen's own. */
    protected boolean createOptionsMenu(MenuInflater inflater, Menu menu) {
        menu.add(Menu.NONE, R.id.menu_settings, Menu.CATEGORY_SECONDARY, R.string.menu_settings);
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return createOptionsMenu(getMenuInflater(), menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
            return true;
        } else if (id == R.id.menu_settings) {
            startActivity(new Intent(this, SettingsActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** Ad gate: the screens pass their ad policy, and "none" means no ads. */
    public static class AdPolicy {
        public AdPolicy() {
        }

        public boolean isEnabled(Context context, String policy) {
            return !"none".equals(policy);
        }
    }

    /** Access gate of the screens that check access rather than ads. */
    public static class AccessChecker extends AdPolicy {
    }

    /** Feature gate of the screens that check a feature rather than ads. */
    public static class FeatureCheck extends AdPolicy {
    }
}
