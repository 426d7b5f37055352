package com.mivorio.dev528355.app506243;

import android.app.Activity;
import android.widget.LinearLayout;

import com.mivorio.dev528355.app506243.ads.AdConfig;

/**
 * Stand-in for the ad network's banner manager, which is not rebuilt. Every call is a no-op: the
 * ad layout stays empty.
 */
public final class AdManager {
    private AdManager() {
    }

    public static void loadBanner(Activity activity, LinearLayout adLayout) {
    }

    public static void showAd(Activity activity, LinearLayout adLayout, AdConfig config) {
    }

    public static void refresh() {
    }
}
