/*
 * Runs SetRingtoneService synchronously on an intent that names the asset audio/tone_c.wav as the
 * notification sound. It runs once with the write settings permission allowed through AppHost and
 * once with it refused. A local receiver records the actions of RINGTONE_SET and ERROR broadcasts
 * in order. When allowed, the test checks the default notification URI, the MediaStore row it
 * points to and the bytes readable through it. When refused, it checks for the error broadcast, an
 * empty external audio table and no default.
 */
package com.mivorio.dev528355.app506243;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AppOpsManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** Setting a track as the default notification sound, with the write setting granted and refused. */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    private static final String RINGTONE_SET = "com.mivorio.dev528355.app506243.SetRingtoneService.RINGTONE_SET";
    private static final String ERROR = "com.mivorio.dev528355.app506243.SetRingtoneService.ERROR";

    private Application app;
    /**
     * Actions of the received broadcasts, in arrival order.
     */
    private final List<String> results = new ArrayList<String>();

    @Before
    public void listen() {
        app = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter(RINGTONE_SET);
        filter.addAction(ERROR);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                results.add(intent.getAction());
            }
        }, filter);
    }

    private void allowWriteSettings(boolean allowed) {
        // MODE_ERRORED is the refused case.
        AppHost.setWriteSettings(allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /** What a screen sends for the asset audio/tone_c.wav. */
    private void setAsNotificationSound() {
        Intent intent = new Intent(app, SetRingtoneService.class);
        // The item's uri is only the file name; the folder extra supplies the asset folder, giving
        // audio/tone_c.wav together.
        intent.putExtra("com.mivorio.dev528355.app506243.SetRingtoneService.AUDIO_ITEM", new AudioItem("tone_c.wav", "Tone C", "", TrackType.ASSET));
        intent.putExtra("com.mivorio.dev528355.app506243.SetRingtoneService.AUDIO_FOLDER", "audio");
        intent.putExtra("com.mivorio.dev528355.app506243.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_NOTIFICATION);
        // handleIntent runs the service's work on this thread, so it is done when the call
        // returns; idling the main looper then delivers the local broadcasts.
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
        ShadowLooper.idleMainLooper();
    }

    private static int length(InputStream in) throws IOException {
        int length = 0;
        byte[] buffer = new byte[4096];
        // Adds the count each read returns, which can be less than the buffer size, until read
        // returns -1.
        for (int count = in.read(buffer); count != -1; count = in.read(buffer)) {
            length += count;
        }
        in.close();
        return length;
    }

    @Test
    public void grantedCopiesTheTrackAddsItToTheMediaStoreAndMakesItTheDefault() throws IOException {
        allowWriteSettings(true);
        setAsNotificationSound();

        assertEquals(RINGTONE_SET, results.get(0));
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION);
        assertNotNull(sound);
        // The default URI must resolve to a MediaStore row that the service wrote.
        Cursor row = app.getContentResolver().query(sound, null, null, null, null);
        assertTrue(row.moveToFirst());
        assertEquals("tone_c.wav", row.getString(row.getColumnIndexOrThrow(MediaStore.MediaColumns.DISPLAY_NAME)));
        // RELATIVE_PATH under Notifications, IS_NOTIFICATION 1 and IS_RINGTONE 0 all follow from
        // TYPE_NOTIFICATION in the intent.
        assertTrue(row.getString(row.getColumnIndexOrThrow(MediaStore.MediaColumns.RELATIVE_PATH)).startsWith("Notifications"));
        assertEquals(1, row.getInt(row.getColumnIndexOrThrow(MediaStore.Audio.Media.IS_NOTIFICATION)));
        assertEquals(0, row.getInt(row.getColumnIndexOrThrow(MediaStore.Audio.Media.IS_RINGTONE)));
        row.close();
        // All 12148 bytes the test expects must be readable through the URI, so a partial copy
        // fails.
        assertEquals(12148, length(app.getContentResolver().openInputStream(sound)));
    }

    @Test
    public void refusedSetsNothingAndBroadcastsAnError() {
        allowWriteSettings(false);
        setAsNotificationSound();

        assertEquals(ERROR, results.get(0));
        // The external audio table stays empty, so nothing was inserted when the permission was
        // refused.
        Cursor rows = app.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null, null, null);
        assertEquals(0, rows.getCount());
        rows.close();
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
    }
}
