package com.mivorio.dev528355.app506243;

import android.util.Log;

/**
 * Stand-in for the analytics service, which is not rebuilt. Each event is only written to the log.
 */
public final class Analytics {
    private static final String TAG = "Analytics";

    private Analytics() {
    }

    public static void logEvent(String category, String action, String label) {
        Log.i(TAG, category + " / " + action + " / " + label);
    }
}
