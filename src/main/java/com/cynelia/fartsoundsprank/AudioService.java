package com.cynelia.fartsoundsprank;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * The player. It plays the tracks of one {@link Playlist} with a MediaPlayer: asset tracks from the
 * playlist's folder in the app's assets, the others from their uri. The screens start it with the
 * actions its getters return and bind it as {@link SoundboardService}; it tells them what it does
 * through local broadcasts. The playlist managers tell it here about the playlists they load and
 * expand.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    private static final String ACTION_PREFIX = "com.cynelia.fartsoundsprank.audio.action.";
    private static final String EXTRA_PREFIX = "com.cynelia.fartsoundsprank.extra.";
    private static final String BROADCAST_PREFIX = "com.cynelia.fartsoundsprank.broadcast.";

    private enum State {
        STOPPED,
        PREPARING,
        PLAYING,
        PAUSED
    }

    /**
     * The playlist a manager loaded last, for a player that was started without its playlist (it
     * asks a manager to load the saved one). Null once that playlist has been expanded anew.
     */
    static volatile Playlist loadedPlaylist;

    int playerType;
    private Playlist playlist;
    /**
     * The track the player holds; the playlist's current index may since have moved elsewhere.
     */
    private AudioItem currentItem;
    private MediaPlayer player;
    private State state = State.STOPPED;
    /**
     * Whether a track that ends is followed by the next one when the repeat mode is OFF.
     */
    private boolean autoPlay = true;
    private LocalBroadcastManager broadcastManager;
    /**
     * Waits for a manager's PLAYLIST_LOADED while a play request waits for its playlist.
     */
    private BroadcastReceiver loadReceiver;

    static void onPlaylistLoaded(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * Gets the playlist as it was before expansion: a loaded copy of it is out of date.
     */
    static void onPlaylistExpanded(Playlist oldPlaylist) {
        Playlist loaded = loadedPlaylist;
        if (loaded != null && loaded.isSameAs(oldPlaylist)) {
            loadedPlaylist = null;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        playerType = intent.getIntExtra(EXTRA_PREFIX + "PLAYER_TYPE", playerType);
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        playerType = intent.getIntExtra(EXTRA_PREFIX + "PLAYER_TYPE", playerType);
        String action = intent.getAction();
        if (getPlayAction().equals(action)) {
            play(intent);
        } else if (getPauseAction().equals(action)) {
            if (state == State.PLAYING) {
                player.pause();
                setState(State.PAUSED);
            }
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (playlist != null && getNextAction().equals(action)) {
            playlist.next(Playlist.ChangeReason.MANUAL);
            playCurrent();
        } else if (playlist != null && getPreviousAction().equals(action)) {
            playlist.previous();
            playCurrent();
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        if (loadReceiver != null) {
            broadcastManager.unregisterReceiver(loadReceiver);
        }
        if (player != null) {
            player.release();
        }
        super.onDestroy();
    }

    /**
     * Plays TRACK_INDEX of the playlist (the first track when it names none), going on from where it
     * paused if that track is paused. A request from a download names its playlist: the one a
     * manager loaded last, or else the one that PLAYLIST_LOAD_INTENT has loaded.
     */
    private void play(Intent intent) {
        String playlistId = intent.getStringExtra(EXTRA_PREFIX + "PLAYLIST_ID");
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            Playlist loaded = loadedPlaylist;
            if (loaded == null || !playlistId.equals(loaded.id)) {
                waitForPlaylist(intent, playlistId);
                return;
            }
            playlist = loaded;
        }
        if (playlist == null) {
            return;
        }
        int index = intent.getIntExtra(EXTRA_PREFIX + "TRACK_INDEX", -1);
        // The play button sends the current index, -1 before any track was chosen: play starts at the first.
        if (!playlist.isValidIndex(index)) {
            index = 0;
        }
        if (state == State.PAUSED && playlist.getItem(index) == currentItem) {
            player.start();
            setState(State.PLAYING);
        } else {
            playlist.setCurrentIndex(index);
            playCurrent();
        }
    }

    private void waitForPlaylist(final Intent playIntent, final String playlistId) {
        if (loadReceiver != null) {
            broadcastManager.unregisterReceiver(loadReceiver);
        }
        loadReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcastManager.unregisterReceiver(this);
                loadReceiver = null;
                Playlist loaded = loadedPlaylist;
                if (loaded != null && playlistId.equals(loaded.id)) {
                    play(playIntent);
                }
            }
        };
        IntentFilter filter = new IntentFilter(playIntent.getStringExtra(EXTRA_PREFIX + "PLAYLIST_MANAGER_PREFIX") + "broadcast.PLAYLIST_LOADED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.registerReceiver(loadReceiver, filter);
        PendingIntent loadIntent = playIntent.getParcelableExtra(EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT");
        try {
            loadIntent.send();
        } catch (PendingIntent.CanceledException e) {
            broadcastManager.unregisterReceiver(loadReceiver);
            loadReceiver = null;
        }
    }

    /**
     * Starts the playlist's current track from its beginning; with no current track the player stops.
     */
    private void playCurrent() {
        AudioItem item = playlist.getCurrentItem();
        if (item == null) {
            stop();
            return;
        }
        if (player == null) {
            player = new MediaPlayer();
            player.setOnPreparedListener(this);
            player.setOnCompletionListener(this);
            player.setOnErrorListener(this);
        } else {
            player.reset();
        }
        currentItem = item;
        broadcastManager.sendBroadcast(broadcast("TRACK_CHANGED"));
        broadcastManager.sendBroadcast(broadcast("NOW_PLAYING_TEXT_CHANGED"));
        try {
            if (item.isAsset()) {
                AssetFileDescriptor fd = getAssets().openFd(playlist.folder + "/" + item.uri);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                fd.close();
            } else {
                player.setDataSource(item.uri);
            }
        } catch (IOException e) {
            fail();
            return;
        }
        setState(State.PREPARING);
        player.prepareAsync();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mp.start();
        setState(State.PLAYING);
    }

    /**
     * The repeat mode of the playlist picks what follows the track that ended. A screen without
     * a playlist may have set none meanwhile.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (playlist == null || !autoPlay && playlist.repeatMode == Playlist.RepeatMode.OFF) {
            stop();
        } else {
            playlist.next(Playlist.ChangeReason.COMPLETED);
            playCurrent();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        return true;
    }

    private void fail() {
        Intent error = broadcast("ERROR");
        error.putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", getString(R.string.task_file_failed_message));
        broadcastManager.sendBroadcast(error);
        stop();
    }

    private void stop() {
        if (player != null) {
            player.reset();
        }
        setState(State.STOPPED);
        stopSelf();
    }

    private void setState(State newState) {
        state = newState;
        Intent stateChanged = broadcast("STATE_CHANGED");
        stateChanged.putExtra(EXTRA_PREFIX + "STATE", newState.name());
        stateChanged.putExtra(EXTRA_PREFIX + "PLAYER_TYPE", playerType);
        broadcastManager.sendBroadcast(stateChanged);
        Intent positionChanged = broadcast("POSITION_CHANGED");
        positionChanged.putExtra(EXTRA_PREFIX + "SEEK_POSITION", Math.max(getCurrentPosition(), 0));
        broadcastManager.sendBroadcast(positionChanged);
    }

    private static Intent broadcast(String name) {
        Intent intent = new Intent(BROADCAST_PREFIX + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    String getPlayAction() {
        return ACTION_PREFIX + "PLAY";
    }

    String getPauseAction() {
        return ACTION_PREFIX + "PAUSE";
    }

    String getStopAction() {
        return ACTION_PREFIX + "STOP";
    }

    String getNextAction() {
        return ACTION_PREFIX + "NEXT";
    }

    String getPreviousAction() {
        return ACTION_PREFIX + "PREVIOUS";
    }

    Playlist getPlaylist() {
        return playlist;
    }

    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    boolean isPlaying() {
        return state == State.PLAYING;
    }

    boolean isPaused() {
        return state == State.PAUSED;
    }

    boolean isStopped() {
        return state == State.STOPPED;
    }

    /**
     * True while the current track comes over the network.
     */
    boolean isStreaming() {
        return currentItem != null && currentItem.type.isRemote();
    }

    /**
     * The position in the current track in milliseconds, or -1 while none is playing or paused.
     */
    int getCurrentPosition() {
        return state == State.PLAYING || state == State.PAUSED ? player.getCurrentPosition() : -1;
    }

    /**
     * Where the paused track goes on from; the screens copy it into a new instance of the playlist.
     */
    int getSavedPosition() {
        return state == State.PAUSED ? player.getCurrentPosition() : 0;
    }

    AudioItem getCurrentItem() {
        return currentItem;
    }

    boolean hasNowPlaying() {
        return currentItem != null;
    }

    String getNowPlayingText() {
        return currentItem != null ? currentItem.title : getString(R.string.no_track);
    }

    /**
     * Sets the repeat mode of the playlist being played.
     */
    void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * Stops the player and forgets its track, so no row of the playlist is current.
     */
    void clearCurrentTrack() {
        stop();
        currentItem = null;
        if (playlist != null) {
            playlist.setCurrentIndex(-1);
        }
        broadcastManager.sendBroadcast(broadcast("TRACK_CHANGED"));
        broadcastManager.sendBroadcast(broadcast("NOW_PLAYING_TEXT_CHANGED"));
    }
}
