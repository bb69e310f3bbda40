/*
 * Runs each of the six soundboard screens built on TrackListActivity, one parameter pair per run.
 * setUp creates one SoundboardService, answers the activity's bind with it, and starts the screen
 * through its launcher entry. Tests drive the screen through its list rows, buttons and context
 * menu. Intents the screen starts are handed to the shared service by hand, and its state is then
 * checked. The track info helpers open the lookup, wait for its task on the main looper and return
 * the dialog that results.
 */
package com.cynelia.fartsoundsprank;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.Collection;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** The six soundboards built on TrackListActivity, each started from its launcher entry. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class TrackListActivityTest {

    /**
     * The name = {0} pattern labels each run with the screen's class name.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        // The screen and the number of its board in the tags of its sound files.
        return Arrays.asList(new Object[][] {
                {"Audio545599", 2},
                {"Audio545603", 3},
                {"Audio545604", 4},
                {"Audio545610", 6},
                {"Audio545626", 8},
                {"Audio545640", 9},
        });
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final String name;
    private final int board;
    private AudioService service;
    private TrackListActivity activity;

    public TrackListActivityTest(String name, int board) {
        this.name = name;
        this.board = board;
    }

    @Before
    public void setUp() throws Exception {
        // Every media source reports a length of 1000 ms with no preparation delay, so any file
        // the service opens can be prepared and played.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Every asset descriptor is one data source here, so the test can give it the tags of the screen's sounds.
        DataSource.setFileDescriptorTransform((descriptor, offset) -> "asset");
        // A single service instance serves all binds, so the test can inspect the same state the
        // activity changes.
        service = Robolectric.buildService(SoundboardService.class).create().get();
        // bindService calls for the SoundboardService component are answered with a ServiceBinder
        // built on that instance.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SoundboardService.class), new ServiceBinder<>(service));

        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        String className = null;
        // Picks the launcher activity whose class name ends with "." plus the screen name; the dot
        // keeps a longer name with the same ending from matching.
        for (ResolveInfo entry : app.getPackageManager().queryIntentActivities(launcher, 0)) {
            if (entry.activityInfo.name.endsWith("." + name)) {
                className = entry.activityInfo.name;
            }
        }
        // Fails when the manifest has no launcher entry for this screen.
        assertNotNull(className);
        launcher.setClassName(app, className);
        // setup() runs create, start, postCreate, resume and visible, with the same intent the
        // launcher would send.
        activity = (TrackListActivity) Robolectric.buildActivity(Class.forName(className).asSubclass(Activity.class), launcher).setup().get();
        // Runs the work the startup posted to the main looper before any test looks at the screen.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private View row(int position) {
        RecyclerView recycler = (RecyclerView) activity.findViewById(R.id.recycler);
        // Without a measure and layout pass, RecyclerView creates no view holders, and
        // findViewHolderForAdapterPosition would return null; 480x800 leaves room for the first
        // rows.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 800);
        return recycler.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Long-presses the row, picks track info, checks dialog 3 and waits for the lookup. Returns dialog 2 if it is shown then. */
    private Dialog trackInfo(int position) throws Exception {
        // Builds the row's context menu directly; its first item is expected to be track info.
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        row(position).createContextMenu(menu);
        MenuItem item = menu.getItem(0);
        assertEquals(app.getString(R.string.track_info_dialog_title), item.getTitle().toString());
        activity.onContextItemSelected(item);
        // Dialog 3 is expected to be a progress dialog shown while the info is looked up.
        assertTrue(shadowOf(activity).getDialogById(3) instanceof ProgressDialog);
        assertTrue(shadowOf(activity).getDialogById(3).isShowing());
        // When a lookup task runs, waits up to 10 seconds for it. Idling the looper then delivers
        // its result on the main thread.
        if (activity.currentTask != null) {
            ((AsyncTask<?, ?, ?>) activity.currentTask).get(10, TimeUnit.SECONDS);
        }
        shadowOf(Looper.getMainLooper()).idle();
        // The progress dialog is expected to be removed once the result arrives.
        assertNull(shadowOf(activity).getDialogById(3));
        Dialog dialog = shadowOf(activity).getDialogById(2);
        // Dialog 2 must be showing whenever it exists; null means no info dialog was opened.
        assertTrue(dialog == null || dialog.isShowing());
        return dialog;
    }

    private static String text(Dialog dialog, int id) {
        TextView view = (TextView) dialog.findViewById(id);
        // A hidden field reads as null, so tests can assert which details were left out.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void listsItsOwnTracksAndATapPlaysTheTrackThroughTheService() {
        // The title carries the board number from the parameters; for example, Audio545603 shows
        // Fart Sounds 3.
        assertEquals("Fart Sounds " + board, activity.getTitle().toString());
        assertEquals("Fart 1", ((TextView) row(0)).getText().toString());
        assertEquals("Fart 2", ((TextView) row(1)).getText().toString());
        // No repeat or shuffle on these screens: their buttons are not shown.
        assertEquals(Arrays.asList(View.GONE, View.GONE), Arrays.asList(activity.findViewById(R.id.indicator_shuffle).getVisibility(),
                activity.findViewById(R.id.indicator_repeat).getVisibility()));

        // Clearing earlier starts makes the next started service the one caused by the tap.
        shadowOf(app).clearStartedServices();
        row(1).performClick();
        Intent play = shadowOf(app).getNextStartedService();
        assertEquals(service.getPlayAction(), play.getAction());
        // Robolectric records startService calls without running them, so the intent is fed to the
        // shared service here.
        service.onStartCommand(play, 0, 1);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("Fart 2", service.getCurrentItem().title);
        // The service's playlist is expected to come from this screen's folder.
        assertEquals(name, service.getPlaylist().folder);
        assertTrue(service.isPlaying());

        // The player buttons of the layout act on the service too.
        activity.findViewById(R.id.pause).performClick();
        // Start ids 2 and 3 follow the id 1 used for the play intent.
        service.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
        assertTrue(service.isPaused());
        activity.findViewById(R.id.play).performClick();
        service.onStartCommand(shadowOf(app).getNextStartedService(), 0, 3);
        assertTrue(service.isPlaying());
        assertEquals("Fart 2", service.getCurrentItem().title);
    }

    @Test
    public void trackInfoShowsTitleDescriptionAndTheTagsOfTheSound() throws Exception {
        // All three tags are registered for the single "asset" data source set up in setUp, so any
        // track on this screen reads them.
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Board " + board);
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ALBUM, "Fart Sounds " + board);
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_YEAR, "2026");

        Dialog dialog = trackInfo(1);

        assertTrue(dialog instanceof AlertDialog);
        // The shoutcast field is expected to be hidden for an asset track, and the year is shown
        // as stored.
        assertEquals(Arrays.asList("Fart 2", "Board " + board, "Fart Sounds " + board, "2026", null, "A long rumble"),
                Arrays.asList(text(dialog, R.id.title_text), text(dialog, R.id.artist_text), text(dialog, R.id.album_text),
                        text(dialog, R.id.year_text), text(dialog, R.id.shoutcast_text), text(dialog, R.id.description_text)));
    }

    @Test
    public void aSoundWhoseDetailsCannotBeReadIsShownWithoutDetails() throws Exception {
        // Every read of the shared source throws, as it would for a sound file whose details
        // cannot be read.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("asset"), new IllegalArgumentException("unreadable"));

        Dialog dialog = trackInfo(0);

        assertTrue(dialog instanceof AlertDialog);
        // Title and description still appear, while the artist, album and year fields are hidden.
        assertEquals(Arrays.asList("Fart 1", null, null, null, "A short one"),
                Arrays.asList(text(dialog, R.id.title_text), text(dialog, R.id.artist_text), text(dialog, R.id.album_text),
                        text(dialog, R.id.year_text), text(dialog, R.id.description_text)));
    }

    @Test
    public void aFailedLookupShowsUnableToGetTrackInfo() throws Exception {
        // A live stream whose status page cannot be read: nothing listens on its port.
        ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        // Port 0 picks a free loopback port. Closing the socket leaves no listener there, so
        // connecting to it is refused.
        socket.close();
        // Turns the first listed item into a stream in place, so trackInfo(0) looks up this
        // address.
        AudioItem item = activity.playlist.getItem(0);
        item.type = AudioItem.Type.STREAM;
        item.uri = "http://" + socket.getInetAddress().getHostAddress() + ":" + socket.getLocalPort() + "/;stream.mp3";

        Dialog dialog = trackInfo(0);

        // No info dialog opens; a toast reports the failure instead.
        assertNull(dialog);
        assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }
}
