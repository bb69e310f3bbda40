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
 * Intent service that loads, expands and saves playlists and reports the
 * results through local broadcasts.
 */
public class Audio545604_PlaylistManager extends IntentService {
    /** Constant to define the action to load a playlist. */
    private static final String ACTION_LOAD = getPrefix() + "action.LOAD";

    /** Constant to define the action to expand a playlist. */
    private static final String ACTION_EXPAND = getPrefix() + "action.EXPAND";

    /** Constant to define the action to save a playlist. */
    private static final String ACTION_SAVE = getPrefix() + "action.SAVE";

    /** Constant to cancel any action currently in progress. */
    private static final String ACTION_CANCEL = getPrefix() + "action.CANCEL";

    /** Constant to broadcast that a playlist has been loaded. */
    private static final String BROADCAST_PLAYLIST_LOADED = getPrefix() + "broadcast.PLAYLIST_LOADED";

    /** Constant to broadcast that a playlist has not been loaded. */
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";

    /** Constant to broadcast that a playlist has been saved. */
    private static final String BROADCAST_PLAYLIST_SAVED = getPrefix() + "broadcast.PLAYLIST_SAVED";

    /** Constant to broadcast that a playlist has been expanded. */
    private static final String BROADCAST_PLAYLIST_EXPANDED = getPrefix() + "broadcast.PLAYLIST_EXPANDED";

    /** Constant to broadcast an error saving or loading a playlist. */
    private static final String BROADCAST_ERROR = getPrefix() + "broadcast.ERROR";

    /** Intent extra parameter specifying a filename. */
    private static final String EXTRA_FILENAME = "com.cynelia.fartsoundsprank.PlaylistManager.extra.FILENAME";

    /** Intent extra parameter specifying the maximum age of the playlist in milliseconds. */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.cynelia.fartsoundsprank.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /** Intent extra parameter specifying the resource id of the file paths array resource. */
    private static final String EXTRA_FILES_RES_ID = "com.cynelia.fartsoundsprank.PlaylistManager.extra.FILES_RES_ID";

    /** Intent extra parameter specifying the resource id of the titles array resource. */
    private static final String EXTRA_TITLES_RES_ID = "com.cynelia.fartsoundsprank.PlaylistManager.extra.TITLES_RES_ID";

    /** Intent extra parameter specifying the resource id of the descriptions array resource. */
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.cynelia.fartsoundsprank.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    /** Intent extra parameter specifying the resource id of the track types array resource. */
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.cynelia.fartsoundsprank.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /** Intent extra parameter specifying whether the playlist should be saved after expanding. */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.cynelia.fartsoundsprank.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /** Intent extra parameter indicating the playlist ID. */
    private static final String EXTRA_PLAYLIST_ID = "com.cynelia.fartsoundsprank.PlaylistManager.extra.PLAYLIST_ID";

    /** Intent extra parameter indicating the status of the playlist manager. */
    private static final String EXTRA_STATUS = "com.cynelia.fartsoundsprank.PlaylistManager.extra.STATUS";

    /** Default maximum age/freshness of the playlist in milliseconds (default is 1 day). */
    private static final long DEFAULT_PLAYLIST_MAX_AGE_MILLISECS = 1 * (24 * 60 * 60 * 1000);

    /** User preference used to store the status name of the playlist manager. */
    private static final String PREF_STATUS = "STATUS";

    /** Name of the shared preferences file that stores the status. */
    private static final String PREFS_NAME = "com.cynelia.fartsoundsprank.Audio545604.PlaylistManager";

    /** The name of the worker thread. */
    private static final String PLAYLIST_MANAGER_NAME = "Audio545604_PlaylistManager";

    /** The currently selected playlist. */
    private static Playlist currentPlaylist = null;

    /** The status of the playlist manager. */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /** The local broadcast manager. */
    private LocalBroadcastManager broadcastManager;

    /** The current instance of the playlist file. */
    private volatile Playlist.PlaylistStore playlistFile;

    /** The current instance of the playlist expander. */
    private volatile Playlist.PlaylistExpander expander;

    /** Whether the current action has been cancelled. */
    private volatile boolean cancelled;

    /**
     * Constructor.
     */
    public Audio545604_PlaylistManager() {
        // IntentService handles every queued intent one after another on a single worker thread
        // with this name, so load, expand and save never run at the same time.
        super(PLAYLIST_MANAGER_NAME);
    }

    /**
     * Returns an intent to load a playlist from a file.
     * @param context The context.
     * @param fileName The filename.
     * @return The intent.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        final Intent intent = new Intent(ACTION_LOAD, null, context,
                Audio545604_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        // A maximum age of zero turns off the freshness check in loadPlaylist, so a file loaded
        // through this intent is accepted however old it is. Without this extra the handler would
        // use the one-day default.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
        return intent;
    }

    /**
     * Loads a playlist file and converts it to a playlist.
     * @param filename The playlist file name.
     * @param maxAgeInMilliseconds The maximum age of the file (in milliseconds).
     * @return The playlist or null if the file could not be loaded or was too old.
     */
    private Playlist loadPlaylist(String filename, long maxAgeInMilliseconds) {
        Playlist playlist = null;
        if ((this.playlistFile = new Playlist.PlaylistStore()) != null) {
            try {
                // The time is taken before read() runs, so the time spent loading does not count
                // toward the age.
                final long currentTime = System.currentTimeMillis();
                this.playlistFile.read(this, filename);
                if (this.playlistFile.hasFailed() || this.playlistFile.isCancelled()) {
                    // Cancelled or not loaded; a failed read is an error
                    if (this.playlistFile.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                } else {
                    long age = currentTime - this.playlistFile.timestamp;
                    // A maximum of zero or less accepts any age. Otherwise the age must lie in
                    // 0..max inclusive, so a timestamp in the future (negative age) counts as
                    // stale. With the default of 86,400,000 ms, a file 90,000,000 ms old is stale.
                    if ((maxAgeInMilliseconds <= 0) || ((age >= 0) && (age <= maxAgeInMilliseconds))) {
                        playlist = this.playlistFile.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // FRESH is committed before AudioService is notified, so the stored status
                        // already reads FRESH during that call.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                // Unable to find playlist file
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                // Error loading playlist
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        // The result is null unless the FRESH branch ran.
        return playlist;
    }

    /**
     * Returns the status of the playlist manager.
     * @param context The context.
     * @return The status of the playlist manager.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // The status is kept in shared preferences so that the static helpers can read it without
        // a service instance.
        SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);
        if ((preferences != null) && preferences.contains(PREF_STATUS)) {
            String statusName = preferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
            // valueOf throws IllegalArgumentException if the stored name matches no PlaylistStatus
            // constant, for example after a constant is renamed.
            status = PlaylistStatus.valueOf(statusName);
        }
        return status;
    }

    /**
     * Returns the prefix used by the playlist manager for its actions and broadcasts.
     * @return The common prefix as a string.
     */
    public static String getPrefix() {
        // Every action and broadcast name is built from this prefix during class initialisation.
        // Senders and receivers must use the same prefix.
        return "com.cynelia.fartsoundsprank.Audio545604.PlaylistManager.";
    }

    /**
     * Sets the current playlist unconditionally.
     * @param playlist The playlist.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        // The field is static, so the playlist outlives each service instance.
        currentPlaylist = playlist;
    }

    /**
     * Saves a playlist to a file.
     * @param playlist The playlist to be saved.
     * @param filename The filename to use.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, or a null or empty filename, reports ERROR_SAVING and never creates a
        // file.
        if ((playlist == null) || (filename == null) || ("".equals(filename))) {
            // Nothing to save or no filename given
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // The store is kept in a field so that onDestroy and a cancel request can reach it
            // while the save runs.
            this.playlistFile = new Playlist.PlaylistStore(playlist);
            if (this.playlistFile != null) {
                try {
                    this.playlistFile.write(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent servicePlaylistSavedIntent = new Intent();
                    servicePlaylistSavedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                    servicePlaylistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    servicePlaylistSavedIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(servicePlaylistSavedIntent);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Stores the given status in memory and in the shared preferences.
     * @param status The current status.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences preferences = getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, status.name());
                // commit() writes synchronously, so the status is persisted before any broadcast
                // that follows.
                editor.commit();
            }
        }
    }

    /**
     * Broadcasts an error.
     * @param fileName The filename.
     * @param playlistId The playlist ID.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent serviceErrorIntent = new Intent();
        serviceErrorIntent.setAction(BROADCAST_ERROR);
        serviceErrorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Every error broadcast carries the current status name, which tells receivers which
        // operation failed. For that reason setStatus must run before this method.
        serviceErrorIntent.putExtra(EXTRA_STATUS, this.status.name());
        if (fileName != null) {
            serviceErrorIntent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            serviceErrorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(serviceErrorIntent);
    }

    /**
     * Returns the current playlist.
     * @return The current playlist.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns whether the status is expanding.
     * @param context The service context.
     * @return True if expanding, otherwise false.
     */
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus currentStatus = readStatus(context);
        return (currentStatus == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns whether the status is loading or expanding.
     * @param context The service context.
     * @return True if either loading or expanding, otherwise false.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus currentStatus = readStatus(context);
        return (currentStatus == PlaylistStatus.LOADING) || (currentStatus == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns whether the status is saving or expanding.
     * @param context The service context.
     * @return True if either saving or expanding, otherwise false.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus currentStatus = readStatus(context);
        return (currentStatus == PlaylistStatus.SAVING) || (currentStatus == PlaylistStatus.EXPANDING);
    }

    /**
     * Called when the service is created.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Called when the service is about to be terminated.
     */
    @Override
    public void onDestroy() {
        // While the status is SAVING the store is not marked cancelled, so destroying the service
        // does not interrupt a write that is in progress.
        if ((this.status != PlaylistStatus.SAVING) && (this.playlistFile != null) && (this.playlistFile.isPending() || this.playlistFile.isRunning())) {
            this.playlistFile.state = Playlist.PlaylistStore.LoadState.CANCELLED;
        }
        if ((this.expander != null) && (this.expander.isRunning() || this.expander.isPending())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Gets called on a worker thread with the Intent used to start this service.
     * @param intent The intent that started the service.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before any check, so isLoadingOrExpanding is true from the
                // start of handling.
                setStatus(PlaylistStatus.LOADING);
                // Load an existing playlist
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeInMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_PLAYLIST_MAX_AGE_MILLISECS);
                // A missing filename reports ERROR_LOADING, and the error broadcast then has no
                // filename extra.
                if ((filename == null) || ("".equals(filename))) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist loadedPlaylist = loadPlaylist(filename, maxAgeInMilliseconds);
                    // The cancelled flag is set from onStartCommand on the main thread while the
                    // load runs. It is checked after the load, so a cancelled load is reported as
                    // CANCELLED_LOADING.
                    if (this.cancelled || (this.playlistFile != null && this.playlistFile.isCancelled())
                            || (this.expander != null && this.expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (loadedPlaylist != null) {
                            if (loadedPlaylist != null) {
                                Intent servicePlaylistLoadedIntent = new Intent();
                                servicePlaylistLoadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                servicePlaylistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The current playlist is replaced before the broadcast, so
                                // receivers that call getCurrentPlaylist get the new one.
                                currentPlaylist = loadedPlaylist;
                                servicePlaylistLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                                servicePlaylistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                                broadcastManager.sendBroadcast(servicePlaylistLoadedIntent);
                            }
                        } else {
                            Intent servicePlaylistNotLoadedIntent = new Intent();
                            servicePlaylistNotLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            servicePlaylistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status (such as NOT_FOUND, STALE or ERROR_LOADING) tells
                            // receivers why no playlist came back.
                            servicePlaylistNotLoadedIntent.putExtra(EXTRA_STATUS, this.status.name());
                            servicePlaylistNotLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(servicePlaylistNotLoadedIntent);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // The static field is read once into a local because setCurrentPlaylist can
                // replace it from another thread during the expansion.
                final Playlist playlistToExpand = currentPlaylist;
                if (playlistToExpand != null) {
                    // Expand the current playlist that had previously been loaded
                    final String playlistId = playlistToExpand.id;
                    // A missing resource id defaults to 0, and getStringArray(0) throws
                    // Resources.NotFoundException, which is not caught here.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving after expanding needs both the flag and a filename that is not empty.
                    // A null filename still passes this test, and savePlaylist then reports
                    // ERROR_SAVING.
                    final boolean saveAfterExpanding = (!"".equals(filename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                    Playlist expandedPlaylist = null;
                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToExpand.id);
                        return;
                    } else if (playlistToExpand != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // Only the ID and name go to the constructor. The other detail fields
                            // are copied below.
                            if ((this.expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.name)) != null) {
                                String[] filenames = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);

                                // Copy the playlist detail fields
                                expander.description = playlistToExpand.description;
                                expander.artwork = playlistToExpand.artwork;
                                expander.category = playlistToExpand.category;
                                expander.version = playlistToExpand.version;

                                // Copy the track details and create the expanded playlist
                                expandedPlaylist = expander
                                        .addTracks(filenames, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }
                    // A cancel that reaches the expander during build() takes precedence over a
                    // built playlist.
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        // The playlist was successfully expanded
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the playlist as it was before expansion, while
                        // currentPlaylist and the broadcast use the expanded one.
                        AudioService.onPlaylistExpanded(playlistToExpand);
                        if (expandedPlaylist != null) {
                            Intent servicePlaylistExpandedIntent = new Intent();
                            servicePlaylistExpandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            servicePlaylistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            servicePlaylistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(servicePlaylistExpandedIntent);
                        }
                        // Saving runs on the same worker thread after the expanded broadcast. The
                        // status then moves from EXPANDED through SAVING to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            // This is separate from expanding
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        // Unable to expand the playlist
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // No playlist is loaded, so the error broadcast carries neither a filename nor
                    // a playlist ID.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Save the current playlist, presumably one that had previously been created and expanded
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // This saves whatever currentPlaylist holds at this moment. A null playlist
                // reports ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Called when the service is started.
     * @param intent The intent that started the service.
     * @param flags Any start flags.
     * @param startId The start id.
     * @return The superclass return value.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancel is handled here on the main thread, before super queues the intent, because the
        // worker thread would only reach it after the current action ends.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // The flag stays set for the life of this instance, so any later load or expand
            // handled by this instance is also reported as cancelled.
            this.cancelled = true;
            if (this.playlistFile != null) {
                this.playlistFile.state = Playlist.PlaylistStore.LoadState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            stopSelf();
        }
        // The cancel intent is still passed to super and queued, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
