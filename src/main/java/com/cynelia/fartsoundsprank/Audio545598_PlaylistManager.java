package com.cynelia.fartsoundsprank;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Handles load, expand and save intents one at a time on a worker thread. Progress is stored in
 * shared preferences so other components can read it through readStatus, and results are sent as
 * local broadcasts.
 */
public class Audio545598_PlaylistManager extends IntentService {

    /**
     * The preferences file holds a single "STATUS" entry.
     */
    private static final String PREFS_KEY = "com.cynelia.fartsoundsprank" + ".Audio545598.PlaylistManager";

    public static final String ACTION_PREFIX = "com.cynelia.fartsoundsprank" + ".Audio545598.PlaylistManager.";

    /**
     * An action that can be used to cause a {@link Playlist} to be loaded from the file given by {@link #EXTRA_FILENAME}.
     *
     * @see #EXTRA_FILENAME
     * @see #EXTRA_MAX_AGE_MILLISECS
     */
    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    /**
     * An action that can be used to cause the current {@link Playlist} to be "expanded" with the tracks from the resource arrays.
     *
     * @see #ACTION_LOAD
     */
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    /**
     * An action that saves the current {@link Playlist} to the file given by {@link #EXTRA_FILENAME}.
     */
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    /**
     * An action that can be used to cancel any on going playlist processing managed by this service.
     */
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    private static final String EXTRA_PREFIX = "com.cynelia.fartsoundsprank" + ".PlaylistManager.extra.";
    /**
     * The file to load or save a {@link Playlist} from or to.
     */
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";


    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";


    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";


    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";


    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";


    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    /**
     * The maximum age of an existing playlist that will be used. A value of 0 or less accepts any age.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms, used when a load intent carries no max age.
     */
    public static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000; // 24 hours = 1 day;
    /**
     * Static, so it outlives this service instance for as long as the process lives.
     */
    private static Playlist currentPlaylist;
    /**
     * Set only by onStartCommand and never cleared, so later LOAD and EXPAND intents handled by
     * the same instance also report cancellation.
     */
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    // Volatile, since onStartCommand and onDestroy touch these while onHandleIntent runs on the worker thread.
    private volatile Playlist.PlaylistStore loader;
    // Declared volatile for the same reasons as loader.
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager broadcaster; // Sends status updates to receivers within this app.

    public Audio545598_PlaylistManager() {
        super("Audio545598_PlaylistManager");

    }

    static Intent createLoadIntent(Context aContext, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, aContext, Audio545598_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // 0 accepts a saved playlist of any age.
        return intent;
    }

    /**
     * Returns null on cancel, failure, stale data, a missing file or an I/O error. All but a cancel
     * set their own status.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {

        loader = new Playlist.PlaylistStore();

        if (loader == null) {
            return null;
        }

        Playlist playlist = null;
        try {
            // The time is taken before reading, so the time the read takes is not counted toward
            // the age.
            long now = System.currentTimeMillis();
            loader.read(this, filename);

            // A failed read is an error; on a cancel the status is left as the caller set it.
            if (loader.hasFailed()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
            if (loader.isCancelled() || loader.hasFailed()) {
                return playlist;
            }

            // For example, a playlist saved 25 hours ago gives 90,000,000 ms, which exceeds the
            // default and is stale.
            long playlistAge = now - loader.timestamp;
            // A negative age, meaning a save time in the future, is only accepted when the limit
            // is 0 or less.
            if (maxAgeMillis <= 0 || (playlistAge >= 0 && playlistAge <= maxAgeMillis)) {

                playlist = loader.toPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService is notified before onHandleIntent sends its broadcast.
                AudioService.onPlaylistLoaded(playlist);
            } else { // The saved playlist is too old.
                setStatus(PlaylistStatus.STALE);
            }

        } catch (FileNotFoundException not_found) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException io) {
            io.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    /**
     * Returns UNKNOWN when nothing is stored. Enum.valueOf throws on a stored name that is not a
     * known status.
     */
    static PlaylistStatus readStatus(ContextWrapper aContext) {

        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = aContext.getSharedPreferences(PREFS_KEY, Context.MODE_PRIVATE);

        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return status;

    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist, or a null or empty filename, ends in ERROR_SAVING and an error broadcast,
     * the same as an I/O failure.
     */
    private void savePlaylist(Playlist playlist, String filename) {

        if (playlist != null && filename != null && ! "".equals(filename)) {

            setStatus(PlaylistStatus.SAVING);

            loader = new Playlist.PlaylistStore(playlist);

            if (loader == null) {
                return;
            }

            try {
                loader.write(this, filename);

                setStatus(PlaylistStatus.SAVED);

                // Broadcast that the playlist was saved.
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcaster.sendBroadcast(broadcastIntent);

                return;

            } catch (IOException exception) {
                exception.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Updates both the field and the preferences; commit writes before returning, so readStatus
     * sees the new value at once.
     */
    private void setStatus(PlaylistStatus newStatus) {

        status = newStatus;

        SharedPreferences prefs = getSharedPreferences(PREFS_KEY, Context.MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();

            if (prefsEditor != null) {
                prefsEditor.putString("STATUS", newStatus.name());
                prefsEditor.commit();
            }
        }
    }

    /**
     * Carries the current status, so setStatus must be called before this.
     */
    private void broadcastError(String filename, String playlistId) {
        // Broadcast an error, so that UIs that may need to know can respond.
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper aContext) {
        return readStatus(aContext) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING also counts as loading.
     */
    static boolean isLoading(ContextWrapper aContext) {
        PlaylistStatus status = readStatus(aContext);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING also counts as saving, since an expansion can end in a save.
     */
    static boolean isSaving(ContextWrapper aContext) {
        PlaylistStatus status = readStatus(aContext);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {

        super.onCreate();

        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    // Cancel any loading or expanding that is still going on, unless a save is in progress.
    {

        // A loader that is writing is not flagged, so a save can run to the end.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistStore.LoadState.CANCELLED;
            }
        }

        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {

                // The status is set before the filename is checked, so a missing name still passes
                // through LOADING.
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);

                // A saved playlist older than this is treated as stale.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

                if (filename != null && ! "".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                    // A cancelled load is reported as an error, whether or not a playlist was loaded.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {

                        // Set before the broadcast so receivers calling getCurrentPlaylist see the
                        // new list.
                        setCurrentPlaylist(playlist);

                        // Broadcast that the playlist was loaded, so that the UI can update itself to show the new list.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcaster.sendBroadcast(broadcastIntent);
                    } else {
                        // Broadcast that the playlist was not loaded,
                        // together with the status that tells why.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }

                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }

            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist current = getCurrentPlaylist(); // Expand the currently loaded playlist, not a saved one.

                if (current != null) {
                    String playlistId = current.id;

                    // All four resource ids must be supplied; getStringArray throws for id 0.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);

                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename still passes this test when the flag is set, and the save
                    // then reports ERROR_SAVING.
                    boolean save = ! "".equals(filename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist playlist;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, current.id);
                        playlist = null;
                        return;
                    } else if (current != null) {
                        Resources res = getResources();
                        if (res != null) {
                            expander = new Playlist.PlaylistExpander(current.id, current.name);
                            if (expander != null) {
                                String[] files = res.getStringArray(filesResId);

                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);

                                // The expanded playlist keeps these fields from the current one.
                                expander.category = current.category;
                                expander.artwork = current.artwork;
                                expander.description = current.description;
                                expander.version = current.version;
                                Playlist.PlaylistExpander expanderProcessor = expander.addTracks(files, titles, descriptions, trackTypes);
                                playlist = expanderProcessor.build();
                            } else {
                                playlist = null;
                            }
                        } else {
                            playlist = null;
                        }
                    } else {
                        playlist = null;
                    }

                    if ((expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    } else {
                        if (playlist != null)
                        {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService gets the playlist as it was before expansion; it is
                            // replaced on the next line.
                            AudioService.onPlaylistExpanded(current);
                            setCurrentPlaylist(playlist);

                            if (playlist != null) {
                                // Broadcast that the playlist was expanded, so that the UI can update itself to show the new list.
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcaster.sendBroadcast(broadcastIntent);
                            }

                            // Saving happens after the expanded broadcast and writes the new
                            // playlist.
                            if (save) {
                                savePlaylist(playlist, filename);
                            }

                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME)); // Save the currently loaded playlist, not a saved or expanded one.

            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    /**
     * A cancel takes effect on the main thread right away; the queued CANCEL intent does nothing
     * in onHandleIntent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;

            // Don't bother waiting for the service to get around to using this intent: cancel it first, right here.
            if (loader != null) {
                loader.state = Playlist.PlaylistStore.LoadState.CANCELLED;
            }

            if (expander != null) {
                expander.cancel();
            }

            // Stopping the service also runs onDestroy, which checks the loader and expander
            // again.
            stopSelf();
        }

        // Need to call the super so the IntentService stuff still works.
        return super.onStartCommand(intent, flags, startId);
    }

}
