package com.mivorio.dev528355.app506243;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

/**
 * Starts the apps and screens that the web screen's links lead to.
 */
public final class IntentUtils {
    private IntentUtils() {
    }

    /** Throws ActivityNotFoundException when no browser is installed. */
    public static void openInBrowser(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        context.startActivity(intent);
    }

    /** A VIEW intent for the URI; smsto: links, which name a recipient, get SENDTO. */
    public static Intent createViewIntent(Uri uri, String scheme) {
        String action = "smsto".equals(scheme) ? Intent.ACTION_SENDTO : Intent.ACTION_VIEW;
        return new Intent(action, uri);
    }

    /**
     * Opens the app's screen that a mivorio: link names by class, as in mivorio:Audio603655.
     * Returns false when the app has no such screen.
     */
    public static boolean handleAppUri(Activity activity, Uri uri) {
        ComponentName screen = new ComponentName(activity, activity.getPackageName() + "." + uri.getSchemeSpecificPart());
        try {
            activity.getPackageManager().getActivityInfo(screen, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
        activity.startActivity(new Intent().setComponent(screen));
        return true;
    }
}
