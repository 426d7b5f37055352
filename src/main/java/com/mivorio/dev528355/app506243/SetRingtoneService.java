package com.mivorio.dev528355.app506243;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Makes a track the default ringtone, notification or alarm sound: copies it to the public
 * folder of that kind, adds the copy to the MediaStore and sets it as the default. Tells the
 * result by a local broadcast, RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {
    private static final String AUDIO_ITEM = "com.mivorio.dev528355.app506243.SetRingtoneService.AUDIO_ITEM";
    private static final String AUDIO_FOLDER = "com.mivorio.dev528355.app506243.SetRingtoneService.AUDIO_FOLDER";
    private static final String RINGTONE_TYPE = "com.mivorio.dev528355.app506243.SetRingtoneService.RINGTONE_TYPE";
    private static final String BROADCAST_RINGTONE_SET = "com.mivorio.dev528355.app506243.SetRingtoneService.RINGTONE_SET";
    private static final String BROADCAST_ERROR = "com.mivorio.dev528355.app506243.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
        String folder = intent.getStringExtra(AUDIO_FOLDER);
        int type = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        // Setting a default sound writes a system setting, which needs the user's leave from Android 6.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.System.canWrite(this)) {
            finish(BROADCAST_ERROR);
            return;
        }
        try {
            Uri uri = addToMediaStore(item, folder, type);
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            finish(BROADCAST_RINGTONE_SET);
        } catch (IOException e) {
            finish(BROADCAST_ERROR);
        }
    }

    /**
     * Copies the track into the public folder of its kind, e.g. Notifications, as a MediaStore
     * audio entry marked with that kind. From Android 10 the MediaStore entry is written through
     * the store; before, the file is written and then added by its path.
     */
    private Uri addToMediaStore(AudioItem item, String folder, int type) throws IOException {
        String fileName = Uri.parse(item.uri).getLastPathSegment();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.MIME_TYPE,
                MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(fileName)));
        values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.Media.IS_MUSIC, false);
        Uri uri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directoryFor(type));
            uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            if (uri == null) {
                throw new IOException("MediaStore refused " + fileName);
            }
            InputStream in = openTrack(item, folder);
            try {
                copy(in, getContentResolver().openOutputStream(uri));
            } finally {
                in.close();
            }
        } else {
            File directory = Environment.getExternalStoragePublicDirectory(directoryFor(type));
            if (!directory.isDirectory() && !directory.mkdirs()) {
                throw new IOException("Cannot create " + directory);
            }
            File file = new File(directory, fileName);
            InputStream in = openTrack(item, folder);
            try {
                copy(in, new FileOutputStream(file));
            } finally {
                in.close();
            }
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            if (uri == null) {
                throw new IOException("MediaStore refused " + file);
            }
        }
        return uri;
    }

    /** Closes out; the caller, which opened in before out, closes in. */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            out.close();
        }
    }

    /** An asset lies in the playlist folder; a path is a local file; anything else is a URL. */
    private InputStream openTrack(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            String path = folder.isEmpty() ? item.uri : folder + "/" + item.uri;
            return getAssets().open(path);
        }
        if (item.uri.startsWith("/")) {
            return new FileInputStream(item.uri);
        }
        return new URL(item.uri).openStream();
    }

    private static String directoryFor(int type) {
        if (type == RingtoneManager.TYPE_NOTIFICATION) {
            return Environment.DIRECTORY_NOTIFICATIONS;
        }
        if (type == RingtoneManager.TYPE_ALARM) {
            return Environment.DIRECTORY_ALARMS;
        }
        return Environment.DIRECTORY_RINGTONES;
    }

    private void finish(String action) {
        Intent broadcast = new Intent(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
