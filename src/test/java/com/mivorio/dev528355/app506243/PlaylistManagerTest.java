/*
 * Tests every class on the test class path whose file name matches AudioNNN_PlaylistManager.class,
 * driving each by reflection the way its screen does. It hands over the working playlist through
 * the manager's static void setter that takes a Playlist and starts the service with a SAVE
 * intent. It then clears the playlist, loads through the intent from the manager's static load
 * helper, and finally loads a missing file. A receiver registered before each test collects the
 * manager's local broadcasts, and run checks that exactly one broadcast with the expected action
 * came back.
 */
package com.mivorio.dev528355.app506243;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.List;
import java.util.TreeSet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Every built playlist manager, driven as its screen drives it: SAVE writes the playlist that the
 * screen handed over, LOAD reads it back, and LOAD of a file that is not there reports NOT_FOUND.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final String PACKAGE = "com.mivorio.dev528355.app506243";
    private static final String EXTRA = PACKAGE + ".PlaylistManager.extra.";

    /** The simple names of the Audio*_PlaylistManager classes that the build holds. */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> managers() throws Exception {
        // A TreeSet drops a name found under more than one class path root and sorts the names, so
        // the runs come in a stable order.
        TreeSet<String> names = new TreeSet<String>();
        // getResources gives one URL per class path root that holds the package folder, for
        // example separate folders for main and test classes.
        Enumeration<URL> dirs = PlaylistManagerTest.class.getClassLoader().getResources(PACKAGE.replace('.', '/'));
        while (dirs.hasMoreElements()) {
            URL dir = dirs.nextElement();
            // Only folders on disk can be listed; a root inside a jar gives a non-file URL and
            // contributes no names.
            String[] files = "file".equals(dir.getProtocol()) ? new File(dir.toURI()).list() : null;
            for (String file : files == null ? new String[0] : files) {
                // matches needs the whole name to fit, so Audio603655_PlaylistManager.class is
                // taken while a nested class file with a $ in its name is not.
                if (file.matches("Audio\\d+_PlaylistManager\\.class")) {
                    names.add(file.substring(0, file.length() - ".class".length()));
                }
            }
        }
        List<Object[]> result = new ArrayList<Object[]>();
        // Each manager becomes one parameter set, and its simple name also labels the run through
        // {0}.
        for (String name : names) {
            result.add(new Object[] {name});
        }
        return result;
    }

    private final String name;
    /** "com.mivorio.dev528355.app506243.AudioNNNNNN.PlaylistManager.", as the screens spell it. */
    private final String prefix;
    private final String filename;
    private final Application app = RuntimeEnvironment.getApplication();
    private final AppHost host = new AppHost();
    private final List<Intent> broadcasts = new ArrayList<Intent>();
    private Class<?> manager;
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };

    public PlaylistManagerTest(String name) {
        this.name = name;
        // The screen name is the part before the first underscore: Audio603655_PlaylistManager
        // gives Audio603655, hence the prefix ending in Audio603655.PlaylistManager. and the file
        // Audio603655_playlist.json.
        String screen = name.substring(0, name.indexOf('_'));
        prefix = PACKAGE + "." + screen + ".PlaylistManager.";
        filename = screen + "_playlist.json";
    }

    @Before
    public void listen() throws Exception {
        manager = Class.forName(PACKAGE + "." + name);
        IntentFilter filter = new IntentFilter();
        // All four result actions are listened for, so a wrong broadcast is still captured and run
        // can report its action instead of seeing nothing.
        for (String broadcast : new String[] {"PLAYLIST_SAVED", "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "ERROR"}) {
            filter.addAction(prefix + "broadcast." + broadcast);
        }
        // An intent is delivered only if all its categories are in the filter, so this lets
        // broadcasts that carry the default category through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void stopListening() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }

    @Test
    public void savedPlaylistLoadsAndMissingFileIsNotFound() throws Exception {
        // The id comes from the manager name, so each run saves its own playlist; the three
        // entries cover the asset, remote and stream types.
        Playlist playlist = new Playlist.PlaylistExpander(name + "/playlist_1", "Tones").expand(
                new String[] {"tone_a.wav", "http://127.0.0.1:8080/tone_c.wav", "http://127.0.0.1:8000/live"},
                new String[] {"A", "C", "Live"}, new String[] {"", "", ""},
                new String[] {"asset", "remote", "stream"}).build();
        handOver(playlist);
        // An explicit intent to the manager class with the SAVE action under its screen prefix;
        // the FILENAME extra says where to write.
        Intent save = new Intent(prefix + "action.SAVE", null, app, manager);
        save.putExtra(EXTRA + "FILENAME", filename);
        run(save, "PLAYLIST_SAVED");

        // With the handed-over playlist cleared, the id in the LOADED broadcast can only come from
        // the file.
        handOver(null);
        Intent loaded = run(loadIntent(filename), "PLAYLIST_LOADED");
        assertEquals(playlist.id, loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));

        // No run writes this name, so the load finds no file.
        Intent notLoaded = run(loadIntent("Missing_playlist.json"), "PLAYLIST_NOT_LOADED");
        assertEquals(PlaylistStatus.NOT_FOUND.name(), notLoaded.getStringExtra(EXTRA + "STATUS"));
    }

    /** Sets the manager's working playlist, as the screen does before SAVE and EXPAND. */
    private void handOver(Playlist playlist) throws Exception {
        // The first declared method that fits is used: static, named set..., void, with one
        // Playlist parameter.
        for (Method method : manager.getDeclaredMethods()) {
            if (Modifier.isStatic(method.getModifiers()) && method.getName().startsWith("set")
                    && method.getReturnType() == void.class
                    && method.getParameterTypes().length == 1 && method.getParameterTypes()[0] == Playlist.class) {
                // Lets a private setter be called.
                method.setAccessible(true);
                method.invoke(null, playlist);
                return;
            }
        }
        throw new AssertionError(name + " has no static setter for its playlist");
    }

    /** The manager's own load intent: its one static helper that takes (Context, String). */
    private Intent loadIntent(String file) throws Exception {
        for (Method method : manager.getDeclaredMethods()) {
            // Matched on shape only (static, returns Intent, two parameters) and invoked with the
            // application and the file name.
            if (Modifier.isStatic(method.getModifiers()) && method.getReturnType() == Intent.class
                    && method.getParameterTypes().length == 2) {
                method.setAccessible(true);
                return (Intent) method.invoke(null, app, file);
            }
        }
        throw new AssertionError(name + " has no static load intent helper");
    }

    /** Starts the manager with the intent as a screen does; returns the one broadcast it sent. */
    private Intent run(Intent intent, String expected) {
        // Cleared first, so only broadcasts produced by this start are counted once host.settle
        // returns.
        broadcasts.clear();
        app.startService(intent);
        host.settle();
        assertEquals(name + " broadcasts", 1, broadcasts.size());
        Intent broadcast = broadcasts.get(0);
        // The failure message carries the STATUS extra, so a wrong action also shows the status
        // the manager gave.
        assertEquals(name + " status " + broadcast.getStringExtra(EXTRA + "STATUS"),
                prefix + "broadcast." + expected, broadcast.getAction());
        return broadcast;
    }
}
