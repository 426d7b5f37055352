package com.mivorio.dev528355.app506243;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * Download, play and delete for offline use from Audio603655's track context menu (groups 11
 * download and play, 12 download, 19 delete), and cancel (13) from Audio603775's; Audio603655's
 * service bindings and track info over a rotation. Its data's remote tracks and podcast feed are
 * served on 127.0.0.1:8655, the address that the data names. Also a screen turned while it plays the
 * track that it was opened to play (Audio603719).
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheScreenTest {
    private static final String REMOTE = "http://127.0.0.1:8655/tone_e.wav";

    private final Application app = RuntimeEnvironment.getApplication();
    private final AppHost host = new AppHost();
    private HttpServer server;
    private Activity activity;
    private int row;

    @Before
    public void openScreen() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AudioCacheService.registerCache("audio_cache.dat", null);
        server = AppHost.serveScreenData();
        host.bind(AudioService.class);
        host.bind(AudioCacheService.class);
        activity = Robolectric.buildActivity(Audio603655.class).setup().get();
        host.settle();
        // A row of the remote track that is not the current one, whose row names its playback state.
        PlaylistAdapter adapter = (PlaylistAdapter) list().getAdapter();
        row = 0;
        while (!REMOTE.equals(((AudioItem) adapter.getItem(row)).uri) || rowView().isActivated()) {
            row++;
        }
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private RecyclerView list() {
        return (RecyclerView) activity.findViewById(R.id.recycler);
    }

    /** The context item of this group on the remote track's row. */
    private void contextItem(int group) {
        RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(group);
        activity.onContextItemSelected(item);
        host.settle();
    }

    private View rowView() {
        list().scrollToPosition(row);
        ShadowLooper.idleMainLooper();
        return list().findViewHolderForAdapterPosition(row).itemView;
    }

    private String rowState() {
        return ((TextView) rowView().findViewById(R.id.row_state)).getText().toString();
    }

    private AudioCacheService cache() {
        return host.service(AudioCacheService.class);
    }

    @Test
    public void aDownloadedTrackShowsInItsRowPlaysFromTheCacheAndIsDeleted() throws Exception {
        contextItem(12);
        File file = new File(cache().getItemPath(REMOTE));
        assertTrue(cache().isItemCached(REMOTE));
        assertEquals(12148, file.length());
        assertEquals(app.getString(R.string.cache_state_downloaded), rowState());

        rowView().performClick();
        host.settle();
        AudioService service = host.service(AudioService.class);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals(REMOTE, service.getCurrentItem().uri);
        assertFalse(service.isStreaming());

        contextItem(19);
        for (int i = 0; i < 200 && file.exists(); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        assertFalse(file.exists());
        assertFalse(cache().isItemCached(REMOTE));
    }

    @Test
    public void downloadAndPlayPlaysTheTrackOnceDownloadedAndAtOnceWhenCached() {
        AudioService service = host.service(AudioService.class);
        contextItem(11);
        assertTrue(cache().isItemCached(REMOTE));
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals(REMOTE, service.getCurrentItem().uri);
        assertFalse(service.isStreaming());

        app.startService(new Intent(service.getStopAction(), null, app, AudioService.class));
        host.settle();
        contextItem(11);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertTrue(shadowOf(cache()).isForegroundStopped());
    }

    /** A screen stopped before its services connect, as in a quick rotation, leaves no binding behind. */
    @Test
    public void aScreenStoppedBeforeItsServicesConnectLeavesNoBinding() {
        List<ServiceConnection> bound = new ArrayList<>(shadowOf(app).getBoundServiceConnections());
        Robolectric.buildActivity(Audio603655.class).create().start().stop();
        assertEquals(bound, shadowOf(app).getBoundServiceConnections());
    }

    /**
     * Turned while a bundled track's info loads: the restored progress dialog is prepared before the
     * playlist is loaded again (Robolectric restores no managed dialog, so the test shows it again).
     */
    @Test
    public void aTrackInfoLoadingOverARotationIsShown() throws Exception {
        ActivityController<Audio603655> controller = Robolectric.buildActivity(Audio603655.class).setup();
        host.settle();
        RoboMenuItem info = new RoboMenuItem(0);
        info.setGroupId(6);
        controller.get().onContextItemSelected(info);
        controller.recreate();
        controller.get().showDialog(3);
        host.settle();
        for (int i = 0; i < 200 && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) == null; i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        TextView title = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title_text);
        assertEquals("Tone A", title.getText().toString());
    }

    /** Opened to play a track, then turned while it plays: the track plays on, not from its start. */
    @Test
    public void aTurnedScreenDoesNotRestartTheTrackItWasOpenedToPlay() {
        Intent intent = new Intent(app, Audio603719.class).putExtra("AutoPlayTrack", 1);
        ActivityController<Audio603719> controller = Robolectric.buildActivity(Audio603719.class, intent).setup();
        host.settle();
        AudioService service = host.service(AudioService.class);
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        host.pass(1000);
        int position = service.getPosition();

        controller.recreate();
        host.settle();
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertTrue(service.getPosition() >= position);
    }

    @Test
    public void cancellingAQueuedDownloadAsksTheDownloaderToStopIt() {
        activity = Robolectric.buildActivity(Audio603775.class).setup().get();
        host.settle();
        row = 0;
        String uri = ((AudioItem) ((PlaylistAdapter) list().getAdapter()).getItem(row)).uri;
        cache().setItemStatus(uri, CacheItem.CacheState.QUEUED);
        RoboMenuItem cancel = new RoboMenuItem(row);
        cancel.setGroupId(13);
        activity.onContextItemSelected(cancel);

        Intent sent = shadowOf(app).getNextStartedService();
        assertNotNull(sent);
        assertEquals("com.mivorio.dev528355.app506243.FileDownloader.action.CANCEL", sent.getAction());
        assertEquals(uri, sent.getStringExtra("com.mivorio.dev528355.app506243.extra.FROM_URI"));
    }
}
