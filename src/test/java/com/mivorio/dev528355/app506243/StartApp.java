/*
 * Drives the app in Robolectric as a scripted user. run() binds the two services, starts the
 * launcher screen, then opens the screen named by -Dscreen from the home list and plays each
 * action from -Dactions in turn. The screens list is the activity stack shared by start(), top()
 * and answer(). After each step answer() plays the device: it starts the app's own screens, grants
 * permission requests, turns on the write setting and pops finished screens. show() then prints
 * rows, cache entries, service state, notification, preferences, dialog, new toasts and default
 * sounds, and saves a PNG of the window.
 */
package com.mivorio.dev528355.app506243;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.preference.EditTextPreference;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceGroup;
import android.support.v7.preference.TwoStatePreference;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import com.sun.net.httpserver.HttpServer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * The start command (see README): runs the app in Robolectric from its launcher, as a device
 * would, and prints what each screen shows. Not a test: it asserts nothing.
 *   mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false -Dscreen=Audio603655 -Dactions=play,next,info:1
 * Actions: play[:N] pause next previous stop share seek:MS shuffle[:off] repeat[:one|:off]
 * and, on row N, info:N ringtone:N notification:N alarm:N share:N download:N delete:N ctx:GROUP:N (a context item of
 * that group, as another menu would supply it), link:URL (a tap on a link of the web page shown); ok and cancel tap a
 * dialog's buttons; menu:ID (any options menu item), pref:KEY (taps a setting of the settings screen), back, wait:MS.
 * Permission requests and the write-settings page are answered as a user who allows. Pictures go to target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    /**
     * The Robolectric application. Its package name is used to find the service classes and to
     * look up ids and strings by name.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * One host serves the whole run: the services bound in run() are fetched from it again in
     * show(), and its settle() follows each step.
     */
    private final AppHost host = new AppHost();
    /** The screens as the device stacks them: the home screen first, the one on top last. */
    private final List<ActivityController<? extends Activity>> screens = new ArrayList<>();
    /**
     * How many shown toasts have already been printed, so each show() prints only the ones that
     * appeared since.
     */
    private int toastsSeen;

    @Test
    public void run() throws Exception {
        // The service classes are loaded by name from the app's package. If one is missing,
        // Class.forName throws ClassNotFoundException and the run stops.
        host.bind(Class.forName(app.getPackageName() + ".AudioService").asSubclass(Service.class));
        host.bind(Class.forName(app.getPackageName() + ".AudioCacheService").asSubclass(Service.class));
        // The launcher activity, as a device would start it from its home screen.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity home = start(launch);
        show("home", home);

        // Without -Dscreen, only the home screen is printed and pictured.
        String screen = System.getProperty("screen", "");
        if (screen.isEmpty()) {
            return;
        }
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // As on a fresh install, the app may not write system settings until the user allows it.
        AppHost.setWriteSettings(AppOpsManager.MODE_DEFAULT);
        // Started only when a screen is named, and stopped after the last action.
        HttpServer server = AppHost.serveScreenData();
        open(home, screen);
        show(screen, top());
        // Actions are separated by commas, and each is split on colons into a name and its
        // arguments, so "info:1" becomes ["info", "1"]. Empty pieces, such as one after a trailing
        // comma, are skipped.
        for (String action : System.getProperty("actions", "").split(",")) {
            if (!action.isEmpty()) {
                System.out.println("> " + action);
                act(top(), action.trim().split(":"));
                host.settle();
                answer();
                // The picture name joins screen and action, with colons and slashes turned into
                // underscores. For example, info:1 on Audio603655 gives Audio603655-info_1, and
                // link URLs give no subfolders.
                show(screen + "-" + action.replace(':', '_').replace('/', '_'), top());
            }
        }
        server.stop(0);
    }

    /** Scrolls the home list to the row that names the screen, taps it and starts the screen that the tap asks for. */
    private void open(Activity home, String screen) throws Exception {
        RecyclerView list = home.findViewById(id("recycler"));
        // The row title comes from the string named screen + "_activity_title", for example
        // Audio603655_activity_title. If no such string exists, getIdentifier gives 0 and
        // getString throws.
        String title = app.getString(app.getResources().getIdentifier(screen + "_activity_title", "string", app.getPackageName()));
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            // Rows outside the laid-out range have no view holder until the list is scrolled to
            // them.
            if (list.findViewHolderForAdapterPosition(i) == null) {
                // The row is below the screenful: the user scrolls to it.
                list.scrollToPosition(i);
                host.settle();
            }
            View row = list.findViewHolderForAdapterPosition(i).itemView;
            // Only the first row whose visible texts include the title is tapped.
            if (texts(row).contains(title)) {
                row.performClick();
                break;
            }
        }
        // peek leaves the intent queued, so answer() below still takes it and starts the screen.
        Intent intent = shadowOf(app).peekNextStartedActivity();
        // Null when no row matched the title or the tap started nothing.
        if (intent == null) {
            throw new IllegalStateException("no home row opens " + screen);
        }
        System.out.println("home opens " + intent.getComponent().getShortClassName());
        answer();
    }

    /** The device's part after a step: starts the app's screens that were asked for and prints the other intents. */
    private void answer() throws Exception {
        Intent sent;
        // Each get removes an intent from the queue. The loop also drains intents that a started
        // screen or a permission result sends while it runs.
        while ((sent = shadowOf(app).getNextStartedActivity()) != null) {
            if (sent.getComponent() != null && sent.getComponent().getPackageName().equals(app.getPackageName())) {
                // Only intents naming a component in the app's own package become screens. The
                // current top is paused and stopped first, as when a new activity covers it.
                screens.get(screens.size() - 1).pause().stop();
                start(sent);
            } else if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(sent.getAction())) {
                // The user allows: the permissions are granted and the result goes to the screen that asked.
                String[] names = sent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
                // One result per requested name, all granted, in the same order as the names.
                int[] results = new int[names.length];
                Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
                shadowOf(app).grantPermissions(names);
                System.out.println("  allow " + String.join(", ", names));
                // The sent intent identifies the request, so the answer reaches the top screen
                // that asked, carrying the names and the granted results.
                shadowOf(top()).receiveResult(sent, Activity.RESULT_OK, new Intent()
                        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
                host.settle();
            } else {
                // Every other intent, such as a share, a view or a settings page, is only printed
                // with its data and extras.
                System.out.println("  intent " + sent.getAction() + " " + extras(sent));
                if (Settings.ACTION_MANAGE_WRITE_SETTINGS.equals(sent.getAction())) {
                    // The settings page: the user turns the write setting on and goes back.
                    AppHost.setWriteSettings(AppOpsManager.MODE_ALLOWED);
                    // The page answers RESULT_CANCELED with no data. Only the changed app-op tells
                    // the screen that writing is now allowed.
                    shadowOf(top()).receiveResult(sent, Activity.RESULT_CANCELED, null);
                    host.settle();
                }
            }
        }
        // A screen that has finished leaves; the one below it comes back.
        while (screens.size() > 1 && top().isFinishing()) {
            screens.remove(screens.size() - 1).pause().stop().destroy();
            screens.get(screens.size() - 1).restart().resume();
            host.settle();
        }
    }

    private Activity start(Intent intent) throws Exception {
        // setup() takes the new activity through create, start, resume and visible before it is
        // pushed as the new top.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
        screens.add(controller);
        host.settle();
        return controller.get();
    }

    private Activity top() {
        // The list is never empty here, because run() starts the home screen before any other
        // call.
        return screens.get(screens.size() - 1).get();
    }

    private void act(Activity activity, String[] action) throws Exception {
        String name = action[0];
        // The second part is read as a number only if it is all digits, otherwise it is -1. For
        // example, "seek:5000" gives 5000, while "shuffle:off" and a bare "share" give -1.
        int row = action.length > 1 && action[1].matches("\\d+") ? Integer.parseInt(action[1]) : -1;
        switch (name) {
            case "play":
                if (row >= 0) {
                    // play:N taps row N
                    RecyclerView list = activity.findViewById(id("recycler"));
                    list.findViewHolderForAdapterPosition(row).itemView.performClick();
                    break;
                }
                // fall through: the play button
            case "pause": case "next":
                // For these actions the button's id name equals the action name, so "next" taps
                // the view with id next.
                activity.findViewById(id(name)).performClick();
                break;
            case "previous":
                // The button's id name is "prev", not the action's name.
                activity.findViewById(id("prev")).performClick();
                break;
            case "stop":
                menu(activity, "stop");
                break;
            case "shuffle":
                // Any argument other than "off", or none, picks the shuffle-on item.
                menu(activity, action.length > 1 && action[1].equals("off") ? "shuffle_mode_off" : "shuffle_mode_on");
                break;
            case "repeat":
                // With no argument the item is repeat_mode_all. "one" picks repeat_mode_single,
                // and any other argument, such as "off", picks repeat_mode_off.
                menu(activity, action.length > 1 ? (action[1].equals("one") ? "repeat_mode_single" : "repeat_mode_off") : "repeat_mode_all");
                break;
            case "seek": {
                // Plays a user drag: tracking starts, the progress is set to MS and reported as
                // coming from the user, and tracking stops. Without a number the target is -1.
                SeekBar bar = activity.findViewById(id("seekbar"));
                SeekBar.OnSeekBarChangeListener listener = shadowOf(bar).getOnSeekBarChangeListener();
                listener.onStartTrackingTouch(bar);
                bar.setProgress(row);
                listener.onProgressChanged(bar, row, true);
                listener.onStopTrackingTouch(bar);
                break;
            }
            case "share":
                // A bare share uses the options menu. share:N uses the context menu of row N.
                if (row < 0) {
                    menu(activity, "share");
                    break;
                }
                // fall through: the share item of row N's context menu
            case "info": case "ringtone": case "notification": case "alarm": {
                // Android prepares a managed dialog each time it shows; Robolectric only when it
                // creates one, so the dialogs of an earlier action are removed first.
                activity.removeDialog(2);
                activity.removeDialog(3);
                // Maps the action to its menu-title suffix: info becomes track_info, notification
                // becomes notification_sound and alarm becomes alarm_sound. ringtone and share
                // keep their names, so share:2 looks for audio_context_menu_share.
                String title = name.equals("info") ? "track_info" : name.equals("notification") ? "notification_sound"
                        : name.equals("alarm") ? "alarm_sound" : name;
                RoboMenu menu = new RoboMenu(activity);
                // The screen's onCreateItemContextMenu(ContextMenu, int) is found by reflection,
                // so it must be public on that activity. A screen without it throws
                // NoSuchMethodException. The menu is built fresh for the row, and the item is then
                // found by its title.
                activity.getClass().getMethod("onCreateItemContextMenu", android.view.ContextMenu.class, int.class)
                        .invoke(activity, AppHost.contextMenu(menu), row);
                android.view.MenuItem item = AppHost.itemTitled(menu,
                        app.getResources().getIdentifier("audio_context_menu_" + title, "string", app.getPackageName()));
                if (item == null) {
                    System.out.println("  row " + row + " has no " + name + " item");
                } else {
                    activity.onContextItemSelected(item);
                }
                break;
            }
            case "download": case "delete": {
                // The context items 12 (download) and 19 (delete) of row N; a delete ends off the main thread.
                RoboMenuItem item = new RoboMenuItem(row);
                // The row becomes the item's id, and the group selects the action, as the existing
                // context handler reads them.
                item.setGroupId(name.equals("download") ? 12 : 19);
                activity.onContextItemSelected(item);
                host.settle();
                // Gives the background work a fixed 100 ms before answer() and show() run.
                Thread.sleep(100);
                break;
            }
            case "ctx": {
                // ctx:GROUP:N takes the group from the first argument and the item id from the
                // second. A missing or non-numeric part throws.
                RoboMenuItem item = new RoboMenuItem(Integer.parseInt(action[2]));
                item.setGroupId(Integer.parseInt(action[1]));
                activity.onContextItemSelected(item);
                break;
            }
            case "menu":
                menu(activity, action[1]);
                break;
            case "pref":
                pref(activity, action[1]);
                break;
            case "ok": case "cancel": {
                // Only the most recently created dialog is looked at. button1 is its positive
                // button and button2 its negative one.
                Dialog dialog = ShadowDialog.getLatestDialog();
                if (dialog == null || !dialog.isShowing()) {
                    System.out.println("  no dialog to " + name);
                } else {
                    dialog.findViewById(name.equals("ok") ? android.R.id.button1 : android.R.id.button2).performClick();
                }
                break;
            }
            case "wait":
                // MS milliseconds pass while the user does nothing
                host.pass(row);
                break;
            case "back": {
                WebView web = activity.findViewById(id("webView1"));
                // The page shown before the back key. A change after the key, with the screen
                // still open, means the web view went back in its history.
                String shown = web == null ? null : web.getUrl();
                activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
                if (web != null && !activity.isFinishing() && !web.getUrl().equals(shown)) {
                    // The web screen went back in its history: the WebView loads that page.
                    AppHost.pageLoaded(web);
                }
                break;
            }
            case "link":
                // link:URL taps a link of the page shown; the URL keeps its colons.
                AppHost.followLink(activity.findViewById(id("webView1")),
                        String.join(":", Arrays.copyOfRange(action, 1, action.length)));
                break;
            default:
                System.out.println("  unknown action " + name);
        }
    }

    private void menu(Activity activity, String item) {
        // Options items are looked up by id name on the app bar's Toolbar. A missing item is
        // printed, not thrown.
        Toolbar bar = activity.findViewById(android.support.v7.appcompat.R.id.action_bar);
        if (bar.getMenu().findItem(id(item)) == null) {
            System.out.println("  menu has no " + item);
        } else {
            bar.getMenu().performIdentifierAction(id(item), 0);
        }
    }

    /** Scrolls the settings list to the preference's row and taps it; a list preference's dialog then gets its next entry tapped. */
    private void pref(Activity activity, String key) {
        PreferenceFragmentCompat settings = preferences(activity);
        if (settings == null) {
            System.out.println("  no settings on this screen");
            return;
        }
        RecyclerView list = settings.getListView();
        // The adapter maps a key to its row, and the result is negative when the key is not in the
        // list.
        int position = ((PreferenceGroup.PreferencePositionCallback) list.getAdapter()).getPreferenceAdapterPosition(key);
        if (position < 0) {
            System.out.println("  settings have no " + key);
            return;
        }
        list.scrollToPosition(position);
        // The list scrolls and settles first, so the row has a view holder to tap.
        host.settle();
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        host.settle();
        // The check box's animation ends, as it would while the user looks.
        list.jumpDrawablesToCurrentState();
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog instanceof android.support.v7.app.AlertDialog && dialog.isShowing()
                && ((android.support.v7.app.AlertDialog) dialog).getListView() != null) {
            ListView entries = ((android.support.v7.app.AlertDialog) dialog).getListView();
            // The next entry wraps around. With entry 2 of 3 checked, (2 + 1) % 3 gives 0. With
            // nothing checked, -1 + 1 also gives 0, the first entry.
            int next = (entries.getCheckedItemPosition() + 1) % entries.getCount();
            System.out.println("  dialog " + texts(dialog.getWindow().getDecorView()) + ", taps " + entries.getItemAtPosition(next));
            shadowOf(entries).performItemClick(next);
        }
    }

    private static PreferenceFragmentCompat preferences(Activity activity) {
        // Only a FragmentActivity whose content frame holds a PreferenceFragmentCompat counts.
        // Every other screen gives null.
        Fragment fragment = activity instanceof FragmentActivity
                ? ((FragmentActivity) activity).getSupportFragmentManager().findFragmentById(android.R.id.content) : null;
        return fragment instanceof PreferenceFragmentCompat ? (PreferenceFragmentCompat) fragment : null;
    }

    /** One line a preference: key, title, summary and value. */
    private static void showPreferences(PreferenceGroup group) {
        for (int i = 0; i < group.getPreferenceCount(); i++) {
            Preference pref = group.getPreference(i);
            // Categories and screens inside the group are walked recursively, and groups
            // themselves print no line.
            if (pref instanceof PreferenceGroup) {
                showPreferences((PreferenceGroup) pref);
                continue;
            }
            // Check boxes and switches print checked or unchecked, list preferences print "=" plus
            // the value, and edit texts print "=" plus the text. Any other preference prints
            // nothing here.
            String value = pref instanceof TwoStatePreference ? (((TwoStatePreference) pref).isChecked() ? "checked" : "unchecked")
                    : pref instanceof ListPreference ? "=" + ((ListPreference) pref).getValue()
                    : pref instanceof EditTextPreference ? "=" + ((EditTextPreference) pref).getText() : "";
            System.out.println("  pref " + pref.getKey() + " \"" + pref.getTitle() + "\" " + pref.getSummary() + " " + value);
        }
    }

    /** Prints what the screen shows and saves a picture of it. */
    private void show(String name, Activity activity) throws IOException {
        System.out.println("[" + name + "] " + activity.getClass().getSimpleName() + " \"" + activity.getTitle() + "\"");
        RecyclerView list = activity.findViewById(id("recycler"));
        if (list != null) {
            for (int i = 0; i < list.getChildCount(); i++) {
                View row = list.getChildAt(i);
                // " *" marks activated or selected rows. The index counts child views on screen,
                // not adapter positions.
                System.out.println("  row " + i + (row.isActivated() || row.isSelected() ? " *" : "  ") + " " + texts(row));
            }
            // A note is added when the adapter holds more items than there are row views.
            if (list.getAdapter().getItemCount() > list.getChildCount()) {
                System.out.println("  (" + list.getAdapter().getItemCount() + " rows, the first " + list.getChildCount() + " on screen)");
            }
        }
        // The cache is looked up by its file name and can be null. Then no cache lines are
        // printed.
        AudioCacheMap cache = AudioCacheService.findCache("audio_cache.dat");
        if (list != null && cache != null && list.getAdapter() instanceof PlaylistAdapter) {
            for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
                String uri = ((AudioItem) ((PlaylistAdapter) list.getAdapter()).getItem(i)).uri;
                if (cache.contains(uri)) {
                    // Each playlist item known to the cache prints its status, and also its file
                    // path once it is cached.
                    System.out.println("  cache " + i + " " + cache.getStatus(uri) + (cache.isCached(uri) ? " " + cache.getPath(uri) : ""));
                }
            }
        }
        AudioService service = host.service(AudioService.class);
        // Service state is printed only on screens with a list, and only while an item is current.
        if (list != null && service.getCurrentItem() != null) {
            System.out.println("  service " + service.getState() + " " + service.getCurrentItem().uri
                    + (service.isStreaming() ? " (streamed)" : " (local file)") + " at " + service.getPosition() + " ms, "
                    + service.getPlaylist().shuffleMode + ", repeat " + service.getPlaylist().repeatMode);
        }
        Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(R.id.audio_playback_notification);
        if (notification != null) {
            System.out.println("  notification \"" + notification.extras.getCharSequence(Notification.EXTRA_TITLE) + "\""
                    + (notification.contentIntent == null ? ""
                    : " opens " + shadowOf(notification.contentIntent).getSavedIntent().getComponent().getShortClassName()));
        }
        PreferenceFragmentCompat settings = preferences(activity);
        if (settings != null) {
            showPreferences(settings.getPreferenceScreen());
        }
        View controls = activity.findViewById(id("music_controls"));
        if (controls instanceof ViewGroup) {
            System.out.println("  controls " + texts(controls));
        }
        WebView web = activity.findViewById(id("webView1"));
        if (web != null) {
            System.out.println("  web " + web.getUrl());
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("  dialog " + texts(dialog.getWindow().getDecorView()));
        }
        List<android.widget.Toast> toasts = shadowOf(app).getShownToasts();
        // Moves toastsSeen past every toast shown so far, so later calls skip them.
        for (; toastsSeen < toasts.size(); toastsSeen++) {
            System.out.println("  toast " + ShadowToast.getTextOfLatestToast());
        }
        // The default sounds that are set, from the MediaStore entries they name.
        String[] kinds = {"ringtone", "notification", "alarm"};
        // Runs in parallel with kinds: the same index names the sound type being printed.
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        for (int i = 0; i < types.length; i++) {
            // The default currently set in system settings for that type, or null if none is set.
            Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, types[i]);
            if (sound != null) {
                try (Cursor entry = app.getContentResolver().query(sound, new String[] {
                        MediaStore.MediaColumns.TITLE, MediaStore.MediaColumns.RELATIVE_PATH}, null, null, null)) {
                    // Prints the MediaStore title and relative path. When the query finds no row,
                    // it prints the raw URI.
                    System.out.println("  sound " + kinds[i] + " " + (entry != null && entry.moveToFirst()
                            ? entry.getString(0) + " (" + entry.getString(1) + ")" : sound));
                }
            }
        }
        // Pictures are taken last, after everything above has been printed.
        picture(name, activity.getWindow().getDecorView());
    }

    private static String extras(Intent intent) {
        Bundle extras = intent.getExtras();
        List<String> out = new ArrayList<>();
        if (intent.getData() != null) {
            // The data URI comes first. Then each extra follows with its key cut after the last
            // dot, so android.intent.extra.TEXT prints as TEXT=value.
            out.add(intent.getDataString());
        }
        if (extras != null) {
            for (String key : extras.keySet()) {
                out.add(key.substring(key.lastIndexOf('.') + 1) + "=" + extras.get(key));
            }
        }
        return out.toString();
    }

    private static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        // Views that are invisible or gone, together with everything inside them, add no text.
        if (view.getVisibility() != View.VISIBLE) {
            return out;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out;
    }

    private static void picture(String name, View view) throws IOException {
        // A view with zero width or height has not been laid out, so no picture and no file are
        // made.
        if (view.getWidth() == 0 || view.getHeight() == 0) {
            return;
        }
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // The folder is relative to the working directory and is created when missing. A picture
        // with the same name is overwritten.
        File dir = new File("target/screens");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            // PNG is lossless, so the quality value of 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private int id(String name) {
        // Gives 0 when the app has no id of that name.
        return app.getResources().getIdentifier(name, "id", app.getPackageName());
    }
}
