/*
 * Runs one case per screen name in screens, each against the screen data server started before it.
 * A case opens the screen the way a user would, by tapping its home row, then clicks the first
 * playlist row and expects that track to be playing and titled on screen. It then opens the track
 * info entry from that row's context menu and waits for the dialog to show a non-empty title. open
 * maps the screen name to its title resource, finds the matching home row and builds the activity
 * from the intent that the tap started.
 */
package com.mivorio.dev528355.app506243;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * Each audio screen, opened from the home screen: it plays its first track and shows that track's
 * info. The remote tracks of the screens' data are served on 127.0.0.1:8655 (AppHost).
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class AudioScreenTest {
    /**
     * The name pattern labels each case with its screen name.
     */
    @Parameters(name = "{0}")
    public static List<Object[]> screens() {
        // Each row holds one constructor argument: the screen name used for its title resource.
        return Arrays.asList(new Object[][] {
                {"Audio603652"},
                {"Audio603655"},
                {"Audio603662"},
                {"Audio603663"},
                {"Audio603666"},
                {"Audio603670"},
                {"Audio603676"},
                {"Audio603683"},
                {"Audio603710"},
                {"Audio603713"},
                {"Audio603719"},
                {"Audio603724"},
                {"Audio603725"},
                {"Audio603727"},
                {"Audio603731"},
                {"Audio603737"},
                {"Audio603741"},
                {"Audio603742"},
                {"Audio603746"},
                {"Audio603750"},
                {"Audio603759"},
                {"Audio603764"},
                {"Audio603772"},
                {"Audio603775"},
                {"Audio603779"},
                {"Audio603782"},
                {"Audio603788"},
                {"Audio603790"},
                {"Audio603791"},
                {"Audio603796"},
                {"Audio603802"},
                {"Audio603809"},
                {"Audio603813"},
                {"Audio603816"},
        });
    }

    private final String screen;
    private HttpServer server;

    public AudioScreenTest(String screen) {
        this.screen = screen;
    }

    @Before
    public void startServer() throws Exception {
        server = AppHost.serveScreenData();
    }

    @After
    public void stopServer() {
        // The server is started and stopped around each case, so the next case can serve the same
        // address again.
        server.stop(0);
    }

    @Test
    public void playsTheFirstTrackAndShowsItsInfo() throws Exception {
        // Services are bound before the home screen is built, so screens reach them through this
        // host.
        AppHost host = new AppHost();
        host.bind(AudioService.class);
        host.bind(AudioCacheService.class);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        host.settle();
        Activity activity = open(home, host);

        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        PlaylistAdapter adapter = (PlaylistAdapter) list.getAdapter();
        AudioItem first = (AudioItem) adapter.getItem(0);
        // The row is clicked through its view; the service must then be playing exactly that item
        // and the screen must show its title.
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        host.settle();

        AudioService service = host.service(AudioService.class);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals(first, service.getCurrentItem());
        assertEquals(first.title, ((TextView) activity.findViewById(R.id.track_title)).getText().toString());

        RoboMenu menu = new RoboMenu(activity);
        ((PlaylistAdapter.ContextMenuListener) activity).onCreateItemContextMenu(AppHost.contextMenu(menu), 0);
        MenuItem info = AppHost.itemTitled(menu, R.string.audio_context_menu_track_info);
        activity.onContextItemSelected(info);
        Dialog dialog = infoDialog();

        // The dialog names the track: its title, or the file's own title tag where the screen reads tags.
        assertTrue(((TextView) dialog.findViewById(R.id.title_text)).getText().length() > 0);
    }

    /** The track info dialog, once the reader that the progress dialog waits for has finished. */
    private static Dialog infoDialog() throws InterruptedException {
        // Up to 500 rounds of 10 ms, about 5 seconds; each round first idles the main looper so
        // posted work can show the dialog.
        for (int i = 0; i < 500; i++) {
            ShadowLooper.idleMainLooper();
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing() && dialog.findViewById(R.id.title_text) != null) {
                return dialog;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no track info dialog");
    }

    /** Taps the home row that names the screen and starts the activity that the tap asks for. */
    private Activity open(HomeActivity home, AppHost host) throws Exception {
        // getIdentifier returns 0 when no such resource exists, and getString(0) then throws
        // Resources.NotFoundException, so a screen without a title string fails here.
        String title = home.getString(home.getResources().getIdentifier(screen + "_activity_title", "string", home.getPackageName()));
        RecyclerView rows = (RecyclerView) home.findViewById(R.id.recycler);
        for (int i = 0; i < rows.getAdapter().getItemCount(); i++) {
            // Rows off screen have no view holder until scrolled to and laid out, which the looper
            // idle does; the first matching row is tapped.
            rows.scrollToPosition(i);
            ShadowLooper.idleMainLooper();
            TextView row = (TextView) rows.findViewHolderForAdapterPosition(i).itemView;
            if (row.getText().toString().equals(title)) {
                row.performClick();
                break;
            }
        }
        Intent intent = shadowOf(home).getNextStartedActivity();
        // Built from the class in the started intent's component, with that intent, so the screen
        // gets the extras the home row set.
        Activity activity = Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
        host.settle();
        return activity;
    }

}
