/*
 * Tests playback in AudioService with Robolectric's ShadowMediaPlayer, where every source lasts
 * 1000 ms and time moves only when the main looper is idled. setUp registers a receiver for the
 * player's broadcasts, builds a two-track asset playlist and gets the service by binding
 * SoundboardService and reading the binder's reference. send delivers an action intent through the
 * controller and runs the tasks now due; tests then check the service's state and the latest
 * broadcast of an action. The last test starts AudioService with a download-style PLAY intent and
 * runs the playlist manager that loads the saved list.
 */
package com.cynelia.fartsoundsprank;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String EXTRA = "com.cynelia.fartsoundsprank.extra.";
    private static final String BROADCAST = "com.cynelia.fartsoundsprank.broadcast.";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> received = new ArrayList<>();
    /**
     * Holds either a SoundboardService or an AudioService controller, since the download test
     * replaces it.
     */
    private ServiceController<? extends AudioService> controller;
    private AudioService service;
    private Playlist playlist;
    /**
     * Increased by each send, so every command carries a new start id.
     */
    private int startId;

    @Before
    public void setUp() {
        // Every sound lasts one second on the shadow player.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"STATE_CHANGED", "POSITION_CHANGED", "TRACK_CHANGED", "ERROR"}) {
            filter.addAction(BROADCAST + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        // The two asset sounds of Audio545598, built as the screen builds them.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("com.cynelia.fartsoundsprank.Audio545598", "Audio545598/playlist_987297_856181_545598");
        playlist = expander.fromResources(app, R.array.Audio545598_track_files, R.array.Audio545598_track_titles,
                R.array.Audio545598_track_descriptions, R.array.Audio545598_track_types).build();
        bind();
        service.setPlaylist(playlist);
        // Matches the PLAYER_TYPE extra that send adds; the test checks that state broadcasts
        // carry 1.
        service.playerType = 1;
        service.setAutoPlay(false);
    }

    /** Binds SoundboardService as the screens do and takes the service from its binder. */
    private ServiceBinder<?> bind() {
        Intent intent = new Intent("com.cynelia.fartsoundsprank.soundboard.action.START", null, app, SoundboardService.class);
        intent.putExtra(EXTRA + "PLAYER_TYPE", 1);
        controller = Robolectric.buildService(SoundboardService.class, intent).create();
        // SoundboardService's binder holds a reference to the service itself, which the cast below
        // needs to be an AudioService.
        ServiceBinder<?> binder = (ServiceBinder<?>) controller.get().onBind(intent);
        service = (AudioService) binder.serviceRef.get();
        return binder;
    }

    private void send(String action, int trackIndex) {
        // Targets the service's runtime class. A trackIndex of -1 is passed when no track is
        // chosen, as with pause, stop, next and previous.
        Intent intent = new Intent(action, null, app, service.getClass());
        intent.putExtra(EXTRA + "TRACK_INDEX", trackIndex);
        intent.putExtra(EXTRA + "PLAYER_TYPE", 1);
        // withIntent replaces the controller's intent before the start command runs.
        controller.withIntent(intent).startCommand(0, ++startId);
        // Zero milliseconds runs only the tasks already due, without moving the clock.
        idle(0);
    }

    private void idle(int millis) {
        // Moves the main looper's clock forward by millis and runs every task that falls due on
        // the way.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Returns the latest broadcast with that action, or null if none came; the list is never
     * cleared within a test.
     */
    private Intent last(String name) {
        Intent found = null;
        for (Intent intent : received) {
            if ((BROADCAST + name).equals(intent.getAction())) {
                found = intent;
            }
        }
        return found;
    }

    @Test
    public void playsPausesGoesOnAndStops() {
        send(service.getPlayAction(), 1);
        assertSame(playlist.getItem(1), service.getCurrentItem());
        assertTrue(service.isPlaying());
        assertEquals("PLAYING", last("STATE_CHANGED").getStringExtra(EXTRA + "STATE"));
        assertEquals(1, last("STATE_CHANGED").getIntExtra(EXTRA + "PLAYER_TYPE", 0));

        // After 300 ms of playing, the paused position must be at least 300.
        idle(300);
        send(service.getPauseAction(), -1);
        assertTrue(service.isPaused());
        int paused = service.getSavedPosition();
        assertTrue(paused >= 300);
        assertEquals(paused, last("POSITION_CHANGED").getIntExtra(EXTRA + "SEEK_POSITION", -1));
        // 500 ms pass while paused, and the position must not move.
        idle(500);
        assertEquals(paused, service.getCurrentPosition());
        send(service.getPlayAction(), 1);
        assertTrue(service.isPlaying());
        idle(100);
        // It goes on from where it paused: the paused time does not count.
        int position = service.getCurrentPosition();
        // Resuming and idling 100 ms: with paused = 300, the position must fall between 400 and
        // 799. A position of paused + 600 would mean the paused time had counted.
        assertTrue(position >= paused + 100 && position < paused + 500);

        send(service.getStopAction(), -1);
        assertTrue(service.isStopped());
        // A stopped player reports -1 as its position.
        assertEquals(-1, service.getCurrentPosition());

        // The play button before any track was chosen: the first track plays.
        send(service.getPlayAction(), -1);
        assertSame(playlist.getItem(0), service.getCurrentItem());
        assertTrue(service.isPlaying());
    }

    @Test
    public void nextPreviousAndRepeatModesAtTheEnd() {
        send(service.getPlayAction(), 0);
        send(service.getNextAction(), -1);
        assertSame(playlist.getItem(1), service.getCurrentItem());
        send(service.getPreviousAction(), -1);
        assertSame(playlist.getItem(0), service.getCurrentItem());

        // The last track ends: ALL_TRACKS starts the list again, ONE_TRACK plays it again.
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // Track 1 is the last of two; 1000 ms later it ends and ALL_TRACKS wraps to track 0.
        send(service.getPlayAction(), 1);
        idle(1000);
        assertSame(playlist.getItem(0), service.getCurrentItem());
        assertTrue(service.isPlaying());
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        idle(1000);
        assertSame(playlist.getItem(0), service.getCurrentItem());
        assertTrue(service.isPlaying());

        // OFF: with auto-play off (as the screens set it) the track plays once; with it on the
        // list plays on and stops after its last track.
        service.setRepeatMode(Playlist.RepeatMode.OFF);
        idle(1000);
        assertTrue(service.isStopped());
        service.setAutoPlay(true);
        // With auto-play on, track 0 ends after 1000 ms and track 1 plays; after another 1000 ms
        // the list is done and the player stops.
        send(service.getPlayAction(), 0);
        idle(1000);
        assertSame(playlist.getItem(1), service.getCurrentItem());
        idle(1000);
        assertTrue(service.isStopped());
        assertEquals("STOPPED", last("STATE_CHANGED").getStringExtra(EXTRA + "STATE"));
    }

    @Test
    public void refusedDataSourceSendsErrorAndStops() {
        // The shadow player throws this IOException when this path is set as the data source; the
        // one-track file playlist below uses that path.
        ShadowMediaPlayer.addException(DataSource.toDataSource("/sdcard/gone.ogg"), new IOException("refused"));
        Playlist files = new Playlist.PlaylistExpander("files", "files/list").addTracks(new String[] {"/sdcard/gone.ogg"},
                new String[] {"Gone"}, new String[] {""}, new String[] {"file"}).build();
        service.setPlaylist(files);
        send(service.getPlayAction(), 0);
        // The error broadcast carries the app's file-failed message, and the player ends stopped.
        assertEquals(app.getString(R.string.task_file_failed_message), last("ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE"));
        assertTrue(service.isStopped());
        assertFalse(service.isPlaying());
    }

    @Test
    public void binderHandsBackTheServiceAndItsPlaylist() {
        // A new bind builds a new controller. The binder's reference must be that controller's own
        // instance, so the playlist set through it is seen there.
        ServiceBinder<?> binder = bind();
        assertSame(controller.get(), binder.serviceRef.get());
        service.setPlaylist(playlist);
        assertSame(playlist, controller.get().getPlaylist());
    }

    @Test
    public void downloadPlayWaitsForTheManagerToLoadThePlaylist() throws IOException {
        // A download's PendingIntent starts AudioService itself, which holds no playlist yet.
        new Playlist.PlaylistStore(playlist).write(app, "Audio545598_playlist.json");
        Intent play = new Intent("com.cynelia.fartsoundsprank.audio.action.PLAY", null, app, AudioService.class);
        play.putExtra(EXTRA + "TRACK_INDEX", 1);
        play.putExtra(EXTRA + "PLAYLIST_ID", playlist.id);
        play.putExtra(EXTRA + "PLAYLIST_MANAGER_PREFIX", Audio545598_PlaylistManager.getActionPrefix());
        // The PendingIntent starts the manager's load of the saved file when it is sent.
        play.putExtra(EXTRA + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1,
                Audio545598_PlaylistManager.createLoadIntent(app, "Audio545598_playlist.json"), 0));
        controller = Robolectric.buildService(AudioService.class, play).create().startCommand(0, 1);
        service = controller.get();
        // No playlist is held yet, so the PLAY waits in the stopped state.
        assertTrue(service.isStopped());

        // The load started through the PendingIntent is recorded as a started service; handling it
        // and idling delivers the loaded playlist back.
        Intent load = shadowOf(app).getNextStartedService();
        Robolectric.buildIntentService(Audio545598_PlaylistManager.class, load).create().handleIntent();
        idle(0);
        assertTrue(service.isPlaying());
        // isSameAs rather than assertSame, because the playlist is a new object read from the
        // file.
        assertTrue(playlist.isSameAs(service.getPlaylist()));
        assertEquals(playlist.getItem(1).uri, service.getCurrentItem().uri);
    }
}
