/*
 * Tests the playlist manager IntentServices through LOAD, SAVE, EXPAND and CANCEL, with action and
 * broadcast names built from each class name by prefix. manager builds and creates a manager with
 * one action intent. handle registers a receiver, runs the intent synchronously, idles the main
 * looper so local broadcasts arrive, unregisters the receiver and returns the broadcasts in order.
 * Tests then check that sequence, the STATUS extra, the status stored in SharedPreferences named
 * after the prefix, and the static current playlist that each manager class keeps, which tests set
 * or clear before the jobs that read it.
 */
package com.cynelia.fartsoundsprank;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;

/**
 * The nine playlist managers run the same jobs, each written its own way; every job is tested on
 * one or two of them, started by Intent as Android starts an IntentService.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    private static final String EXTRA = "com.cynelia.fartsoundsprank.PlaylistManager.extra.";
    /**
     * One day in milliseconds, 86,400,000. The stale tests write timestamps two of these old.
     */
    private static final long DAY = 24 * 60 * 60 * 1000L;

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Turns the class name into a dotted prefix: Audio545598_PlaylistManager becomes the package
     * name, then Audio545598.PlaylistManager and a trailing dot.
     */
    private static String prefix(Class<?> manager) {
        return "com.cynelia.fartsoundsprank." + manager.getSimpleName().replace('_', '.') + ".";
    }

    /**
     * A null filename leaves out the FILENAME extra. The controller comes back created but not
     * handled, so a test can add extras or send CANCEL first.
     */
    private <T extends IntentService> IntentServiceController<T> manager(Class<T> manager, String action, String filename) {
        Intent intent = new Intent(prefix(manager) + "action." + action, null, app, manager);
        if (filename != null) {
            intent.putExtra(EXTRA + "FILENAME", filename);
        }
        return Robolectric.buildIntentService(manager, intent).create();
    }

    /** Handles the controller's intent and returns the local broadcasts the manager sent. */
    private List<Intent> handle(IntentServiceController<?> controller) {
        // A new list and receiver for each call, unregistered at the end, so broadcasts from one
        // handle never land in another's list.
        final List<Intent> received = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(prefix(controller.get().getClass()) + "broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        };
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        controller.handleIntent();
        // handleIntent runs the job on the test thread, and idling then delivers the broadcasts it
        // queued.
        shadowOf(Looper.getMainLooper()).idle();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        return received;
    }

    private static void assertBroadcasts(List<Intent> received, String... names) {
        // Checks the exact count and order. Each action is matched by suffix, and the action is
        // shown if the check fails.
        assertEquals(names.length, received.size());
        for (int i = 0; i < names.length; i++) {
            assertTrue(received.get(i).getAction(), received.get(i).getAction().endsWith(".broadcast." + names[i]));
        }
    }

    private static String status(Intent broadcast) {
        return broadcast.getStringExtra(EXTRA + "STATUS");
    }

    /**
     * Writes a saved playlist with the given timestamp, id Audio545598 and one asset track to
     * app-private storage, so the load tests control its age.
     */
    private void writeSavedFile(String filename, long timestamp) throws Exception {
        String json = "{\"timestamp\": " + timestamp + ", \"id\": \"Audio545598\", \"name\": \"Audio545598/playlist_1\","
                + " \"tracks\": [{\"title\": \"One\", \"uri\": \"fart1.ogg\", \"type\": \"asset\"}]}";
        OutputStream out = app.openFileOutput(filename, Context.MODE_PRIVATE);
        out.write(json.getBytes("UTF-8"));
        out.close();
    }

    @Test
    public void savedPlaylistLoadsBackFreshWithItsTracks() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        expander.name = "Audio545604/playlist_987297_856181_545604";
        Playlist saved = expander.fromResources(app, R.array.Audio545604_track_files, R.array.Audio545604_track_titles,
                R.array.Audio545604_track_descriptions, R.array.Audio545604_track_types).build();
        // SAVE writes the static current playlist, which is cleared afterwards so the data can
        // come only from the file.
        Audio545604_PlaylistManager.setCurrentPlaylist(saved);
        assertBroadcasts(handle(manager(Audio545604_PlaylistManager.class, "SAVE", "Audio545604_playlist.json")), "PLAYLIST_SAVED");
        Audio545604_PlaylistManager.setCurrentPlaylist(null);

        // No max age in the intent: the default day applies, and a file saved just now is fresh.
        List<Intent> received = handle(manager(Audio545604_PlaylistManager.class, "LOAD", "Audio545604_playlist.json"));

        assertBroadcasts(received, "PLAYLIST_LOADED");
        assertEquals("Audio545604_playlist.json", received.get(0).getStringExtra(EXTRA + "FILENAME"));
        assertEquals(saved.id, received.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        // The status is stored as the enum's name under STATUS in the preferences named after the
        // prefix.
        assertEquals("FRESH", app.getSharedPreferences("com.cynelia.fartsoundsprank.Audio545604.PlaylistManager", 0).getString("STATUS", null));
        assertEquals(PlaylistStatus.FRESH, Audio545604_PlaylistManager.readStatus(app));
        Playlist loaded = Audio545604_PlaylistManager.getCurrentPlaylist();
        assertTrue(loaded.isSameAs(saved));
        assertEquals("Audio545604", loaded.folder);
        assertEquals(2, loaded.size());
        for (int i = 0; i < saved.size(); i++) {
            // Tracks are compared with isSameTrack plus their title and description, since the
            // loaded items are new objects.
            assertTrue(loaded.getItem(i).isSameTrack(saved.getItem(i)));
            assertEquals(saved.getItem(i).title, loaded.getItem(i).title);
            assertEquals(saved.getItem(i).description, loaded.getItem(i).description);
        }
        assertTrue(loaded.getItem(0).isAsset());
    }

    @Test
    public void playlistOlderThanTheMaxAgeIsStale() throws Exception {
        // Two days old against the default one-day maximum, so the load reports STALE instead of
        // loading.
        writeSavedFile("Audio545598_playlist.json", System.currentTimeMillis() - 2 * DAY);

        List<Intent> received = handle(manager(Audio545598_PlaylistManager.class, "LOAD", "Audio545598_playlist.json"));

        assertBroadcasts(received, "PLAYLIST_NOT_LOADED");
        assertEquals("STALE", status(received.get(0)));
        assertEquals("Audio545598_playlist.json", received.get(0).getStringExtra(EXTRA + "FILENAME"));
        assertEquals(PlaylistStatus.STALE, Audio545598_PlaylistManager.readStatus(app));
    }

    @Test
    public void createLoadIntentAcceptsAnyAge() throws Exception {
        writeSavedFile("Audio545610_playlist.json", System.currentTimeMillis() - 2 * DAY);
        // The same two-day-old file loads through createLoadIntent, and the stored status is
        // FRESH.
        Intent intent = Audio545610_PlaylistManager.createLoadIntent(app, "Audio545610_playlist.json");

        assertBroadcasts(handle(Robolectric.buildIntentService(Audio545610_PlaylistManager.class, intent).create()), "PLAYLIST_LOADED");
        assertEquals("fart1.ogg", Audio545610_PlaylistManager.getCurrentPlaylist().getUrl(0));
        assertEquals(PlaylistStatus.FRESH, Audio545610_PlaylistManager.getStatus(app));
    }

    @Test
    public void unreadableFileIsAnErrorLoading() throws Exception {
        // Text that is not a playlist, read by all nine managers in turn.
        OutputStream out = app.openFileOutput("unreadable.json", Context.MODE_PRIVATE);
        out.write("not a playlist".getBytes("UTF-8"));
        out.close();
        for (Class<? extends IntentService> manager : Arrays.asList(Audio545598_PlaylistManager.class, Audio545599_PlaylistManager.class,
                Audio545603_PlaylistManager.class, Audio545604_PlaylistManager.class, Audio545608_PlaylistManager.class,
                Audio545610_PlaylistManager.class, Audio545612_PlaylistManager.class, Audio545626_PlaylistManager.class,
                Audio545640_PlaylistManager.class)) {
            List<Intent> received = handle(manager(manager, "LOAD", "unreadable.json"));

            assertBroadcasts(received, "PLAYLIST_NOT_LOADED");
            assertEquals(manager.getSimpleName(), "ERROR_LOADING", status(received.get(0)));
            String prefs = prefix(manager);
            // The preferences name is the prefix without its trailing dot.
            assertEquals("ERROR_LOADING", app.getSharedPreferences(prefs.substring(0, prefs.length() - 1), 0).getString("STATUS", null));
        }
    }

    @Test
    public void missingFileIsNotFound() {
        // A file that was never written ends in NOT_LOADED with NOT_FOUND, not in ERROR.
        List<Intent> received = handle(manager(Audio545612_PlaylistManager.class, "LOAD", "Audio545612_missing.json"));

        assertBroadcasts(received, "PLAYLIST_NOT_LOADED");
        assertEquals("NOT_FOUND", status(received.get(0)));
        assertEquals(PlaylistStatus.NOT_FOUND, Audio545612_PlaylistManager.readStatus(app));
    }

    @Test
    public void loadWithoutFilenameIsAnError() {
        // Without a filename, LOAD sends ERROR rather than NOT_LOADED, and the broadcast carries
        // no FILENAME.
        List<Intent> received = handle(manager(Audio545640_PlaylistManager.class, "LOAD", null));

        assertBroadcasts(received, "ERROR");
        assertEquals("ERROR_LOADING", status(received.get(0)));
        assertFalse(received.get(0).hasExtra(EXTRA + "FILENAME"));
        assertEquals(PlaylistStatus.ERROR_LOADING, Audio545640_PlaylistManager.readStatus(app));
    }

    @Test
    public void expandFillsTheCurrentPlaylistFromTheArraysThenSavesIt() {
        Playlist.PlaylistExpander template = new Playlist.PlaylistExpander("Audio545626", "Audio545626/playlist_987297_856181_545626");
        template.description = "Pranks";
        // A template with an id, name and description but no tracks; expanding must keep the
        // description and fill in the tracks.
        Playlist current = template.build();
        Audio545626_PlaylistManager.setCurrentPlaylist(current);
        IntentServiceController<Audio545626_PlaylistManager> controller = manager(Audio545626_PlaylistManager.class, "EXPAND", "Audio545626_playlist.json");
        // Resource ids of the four parallel arrays, plus a flag asking for a save once expanding
        // is done.
        controller.getIntent().putExtra(EXTRA + "FILES_RES_ID", R.array.Audio545626_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio545626_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio545626_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio545626_track_types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);

        List<Intent> received = handle(controller);

        // The save runs in the same job, so EXPANDED comes first, then SAVED.
        assertBroadcasts(received, "PLAYLIST_EXPANDED", "PLAYLIST_SAVED");
        assertEquals("Audio545626", received.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist expanded = Audio545626_PlaylistManager.getCurrentPlaylist();
        assertTrue(expanded.isSameAs(current));
        assertEquals("Pranks", expanded.description);
        // One track per entry of the files array.
        assertEquals(app.getResources().getStringArray(R.array.Audio545626_track_files).length, expanded.size());
        assertEquals(PlaylistStatus.SAVED, Audio545626_PlaylistManager.getStatus(app));
        assertTrue(app.getFileStreamPath("Audio545626_playlist.json").exists());
    }

    @Test
    public void expandWithoutCurrentPlaylistIsAnError() {
        Audio545603_PlaylistManager.setCurrentPlaylist(null);

        List<Intent> received = handle(manager(Audio545603_PlaylistManager.class, "EXPAND", null));

        assertBroadcasts(received, "ERROR");
        assertEquals("ERROR_EXPANDING", status(received.get(0)));
        assertEquals(PlaylistStatus.ERROR_EXPANDING, Audio545603_PlaylistManager.getStatus(app));
    }

    @Test
    public void saveWithoutPlaylistOrFilenameIsAnError() {
        // SAVE with a filename but no current playlist fails with ERROR_SAVING.
        Audio545599_PlaylistManager.setCurrentPlaylist(null);
        List<Intent> received = handle(manager(Audio545599_PlaylistManager.class, "SAVE", "Audio545599_playlist.json"));
        assertBroadcasts(received, "ERROR");
        assertEquals("ERROR_SAVING", status(received.get(0)));

        // This manager takes its playlist through setSharedPlaylist; with a playlist set, an empty
        // filename still fails.
        Audio545608_PlaylistManager.setSharedPlaylist(new Playlist.PlaylistExpander(app).build());
        received = handle(manager(Audio545608_PlaylistManager.class, "SAVE", ""));
        assertBroadcasts(received, "ERROR");
        assertEquals("ERROR_SAVING", status(received.get(0)));
        assertEquals(PlaylistStatus.ERROR_SAVING, Audio545608_PlaylistManager.getStatus(app));
    }

    @Test
    public void cancelReportsCancelledLoadingAndExpanding() throws Exception {
        writeSavedFile("Audio545608_playlist.json", System.currentTimeMillis());
        IntentServiceController<Audio545608_PlaylistManager> load = manager(Audio545608_PlaylistManager.class, "LOAD", "Audio545608_playlist.json");
        // CANCEL goes through onStartCommand before the queued LOAD is handled, so the job reports
        // CANCELLED_LOADING when it runs.
        load.get().onStartCommand(new Intent(prefix(Audio545608_PlaylistManager.class) + "action.CANCEL"), 0, 1);

        List<Intent> received = handle(load);

        assertBroadcasts(received, "ERROR");
        assertEquals("CANCELLED_LOADING", status(received.get(0)));

        // EXPAND needs a current playlist, or it would fail with ERROR_EXPANDING before the
        // cancellation could show.
        Audio545640_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander(app).build());
        IntentServiceController<Audio545640_PlaylistManager> expand = manager(Audio545640_PlaylistManager.class, "EXPAND", null);
        expand.get().onStartCommand(new Intent(prefix(Audio545640_PlaylistManager.class) + "action.CANCEL"), 0, 1);

        received = handle(expand);

        assertBroadcasts(received, "ERROR");
        assertEquals("CANCELLED_EXPANDING", status(received.get(0)));
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio545640_PlaylistManager.readStatus(app));

        Audio545610_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander(app).build());
        // A second manager is checked for the same CANCELLED_EXPANDING result, read here through
        // getStatus.
        IntentServiceController<Audio545610_PlaylistManager> expand610 = manager(Audio545610_PlaylistManager.class, "EXPAND", null);
        expand610.get().onStartCommand(new Intent(prefix(Audio545610_PlaylistManager.class) + "action.CANCEL"), 0, 1);

        assertBroadcasts(handle(expand610), "ERROR");
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio545610_PlaylistManager.getStatus(app));
    }
}
