package com.mivorio.dev528355.app506243;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad network's content ads, which are not rebuilt. Every call is a no-op: the ad
 * layout stays empty.
 */
public final class ContentAds {
    private ContentAds() {
    }

    public static void load(Activity activity, LinearLayout adLayout) {
    }

    public static void reset() {
    }
}
