package com.cynelia.fartsoundsprank;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Background service that handles loading, expanding and saving of playlists.
 */
public class Audio545608_PlaylistManager extends IntentService {

    /**
     * Prefix for actions, broadcasts and the shared preferences file of this service.
     */
    private static final String PACKAGE = "com.cynelia.fartsoundsprank.Audio545608.PlaylistManager";

    /**
     * Prefix for the extras carried by requests and broadcasts.
     */
    private static final String EXTRA_PREFIX = "com.cynelia.fartsoundsprank.PlaylistManager.extra.";

    // Key used to place status in shared preferences.
    private static final String PREFS_STATUS = "STATUS";

    /**
     * Actions Audio545608_PlaylistManager can handle:
     * <p/>
     * Load a playlist from storage and broadcast the result.
     */
    private static final String ACTION_LOAD = PACKAGE + ".action.LOAD";

    /**
     * Expand the currently shared playlist, saves it and/or broadcasts the result. Once expansion is complete, the
     * new playlist becomes the shared one.
     */
    private static final String ACTION_EXPAND = PACKAGE + ".action.EXPAND";

    /**
     * Save the currently shared playlist to storage.
     */
    private static final String ACTION_SAVE = PACKAGE + ".action.SAVE";

    /**
     * Cancel any in-process load/expand/save action and stop the service.
     */
    private static final String ACTION_CANCEL = PACKAGE + ".action.CANCEL";

    /**
     * Holds loaded playlist after any operation.
     */
    private static Playlist sharedPlaylist;

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker thread. It holds the same value setStatus writes to the preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistStore playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;

    /**
     * This is only ever set to true, by ACTION_CANCEL in onStartCommand. After a cancel, every
     * later load or expand handled by this instance takes the cancelled path.
     */
    private volatile boolean cancelled;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;


    public Audio545608_PlaylistManager() {
        super("Audio545608_PlaylistManager");
    }

    /**
     * Creates an intent that asks this service to load a playlist without checking how old the saved copy is.
     *
     * @param context    the context of the calling activity
     * @param sourceName the name of the file to load
     * @return the load request
     */
    static Intent createLoadIntent(Context context, String sourceName) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio545608_PlaylistManager.class);
        intent.putExtra(EXTRA_PREFIX + "FILENAME", sourceName);

        // Setting to zero indicates no check on how recent the saved playlist is.
        intent.putExtra(EXTRA_PREFIX + "MAX_AGE_MILLISECS", 0L);

        return intent;
    }

    /**
     * Load a playlist.
     *
     * @param sourceName      the file to load
     * @param maxAgeMilliSecs the maximum age of a saved playlist before it counts as stale; zero or less disables
     *                        the check
     * @return loaded Playlist object or null if not loaded
     */
    private Playlist loadPlaylist(
            final String sourceName,
            final long maxAgeMilliSecs) {

        // Returns null when the file is stale, missing or unreadable, and also when the store
        // reports cancelled or failed. A failed store sets ERROR_LOADING; on a cancel the status
        // is left as the caller set it.
        Playlist playlist = null;
        long now;

        playlistLoader = new Playlist.PlaylistStore();
        if (null != playlistLoader) {
            try {
                // The time is taken before the read, so a slow read does not add to the measured
                // age.
                now = System.currentTimeMillis();
                playlistLoader.read(this, sourceName);
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    long stale = now - playlistLoader.timestamp;
                    // Example: now 1,000,000 and timestamp 900,000 give an age of 100,000 ms. That
                    // loads with a 86,400,000 limit and is STALE with a 50,000 limit.
                    if (maxAgeMilliSecs > 0 && (stale < 0 || stale > maxAgeMilliSecs)) {
                        // Date playlist file is some time in the future or is too stale to load. Bad file.
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // Not stale, return the loaded playlist.
                        playlist = playlistLoader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told here; the broadcast is sent later by
                        // onHandleIntent, after the cancel check.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (playlistLoader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // or this will not compile.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Returns the prefix intent actions and other identifiers should start with to avoid collisions within the
     * shared preferences.
     *
     * @return the prefix that should be added to any intent actions or keys in shared preferences
     */
    public static String getPackagePrefix() {
        return PACKAGE + ".";
    }

    /**
     * Get the current status of the playlist manager saved in the shared preferences file of this service.
     *
     * @return the status
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // The prefix ends in '.', so cutting at the last '.' gives PACKAGE itself. setStatus must
        // build the same file name.
        SharedPreferences prefs = context.getSharedPreferences(getPackagePrefix().substring(0, getPackagePrefix()
                .lastIndexOf('.')), Context.MODE_PRIVATE);
        if (null != prefs && prefs.contains(PREFS_STATUS)) {
            // valueOf throws IllegalArgumentException for a string that is not a PlaylistStatus name.
            // setStatus only stores name().
            status = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static void setSharedPlaylist(Playlist playlist) {
        // Static, so the playlist outlives this service instance between requests.
        sharedPlaylist = playlist;
    }

    static Playlist getSharedPlaylist() {
        return sharedPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * An expansion also counts as loading. isBusy below counts saving and expanding.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus statusValue = getStatus(context);
        return statusValue == PlaylistStatus.LOADING || statusValue == PlaylistStatus.EXPANDING;
    }


    static boolean isBusy(ContextWrapper context) {
        PlaylistStatus statusValue = getStatus(context);
        return statusValue == PlaylistStatus.SAVING || statusValue == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, playlistLoader is the writer created in savePlaylist. It is left running
        // so the write is not cut short on destroy.
        if (status != PlaylistStatus.SAVING) {
            if (null != playlistLoader && (playlistLoader.isPending() || playlistLoader.isRunning())) {
                playlistLoader.state = Playlist.PlaylistStore.LoadState.CANCELLED;
            }
        }
        if (null != playlistExpander && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Intent message;
        Playlist localPlaylistFile = null;

        if (null != intent) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String sourceName =
                        intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
                // The one-day default (86,400,000 ms) applies only when the extra is absent.
                // createLoadIntent always passes 0.
                final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_PREFIX + "MAX_AGE_MILLISECS",
                        24 * 60 * 60 * 1000L);
                if (null == sourceName || "".equals(sourceName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    // When sourceName is null, the error broadcast carries no FILENAME extra.
                    broadcastError(sourceName, null);
                } else {

                    localPlaylistFile = loadPlaylist(sourceName, maxAgeMilliSecs);

                    // This is checked after the load finishes, so a load that completed is still
                    // reported as cancelled if a cancel arrived meanwhile.
                    if (!cancelled && (null == playlistLoader || !playlistLoader.isCancelled()) &&
                            (null == playlistExpander || !playlistExpander.isCancelled())) {
                        if (null != localPlaylistFile) {
                            message = new Intent();
                            message.setAction(PACKAGE + ".broadcast.PLAYLIST_LOADED");
                            message.addCategory(Intent.CATEGORY_DEFAULT);
                            // Set before the broadcast so receivers can read it through
                            // getSharedPlaylist.
                            sharedPlaylist = localPlaylistFile;
                            message.putExtra(EXTRA_PREFIX + "FILENAME", sourceName);
                            message.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", localPlaylistFile.id);
                            broadcastManager.sendBroadcast(message);
                        } else {
                            message = new Intent();
                            message.setAction(PACKAGE + ".broadcast.PLAYLIST_NOT_LOADED");
                            message.addCategory(Intent.CATEGORY_DEFAULT);
                            // Here the status is NOT_FOUND, STALE or ERROR_LOADING.
                            message.putExtra(EXTRA_PREFIX + "STATUS", status.name());
                            message.putExtra(EXTRA_PREFIX + "FILENAME", sourceName);
                            broadcastManager.sendBroadcast(message);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(sourceName, null);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {

                String playlistId;
                // Read once so a setSharedPlaylist call during expansion does not change which
                // playlist is expanded.
                Playlist playlist = sharedPlaylist;

                setStatus(PlaylistStatus.EXPANDING);
                if (null == playlist) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    int fileArrayId;
                    int titleArrayId;
                    int descriptionArrayId;
                    int trackTypesArrayId;
                    String filename;
                    boolean saveAfterExpanding;

                    playlistId = playlist.id;
                    // Missing extras leave 0. getStringArray rejects that with
                    // Resources.NotFoundException, which is not caught here.
                    fileArrayId = intent.getIntExtra(EXTRA_PREFIX + "FILES_RES_ID", 0);
                    titleArrayId = intent.getIntExtra(EXTRA_PREFIX + "TITLES_RES_ID", 0);
                    descriptionArrayId = intent.getIntExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", 0);
                    trackTypesArrayId = intent.getIntExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", 0);
                    filename = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
                    // A null filename passes this test; savePlaylist then rejects it with
                    // ERROR_SAVING. An empty filename skips the save.
                    saveAfterExpanding = !"".equals(filename) &&
                            intent.getBooleanExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", false);

                    Playlist expandedPlaylist = null;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else {
                        if (null != playlist) {
                            Resources r = getResources();
                            if (null != r) {
                                playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                                if (null != playlistExpander) {
                                    String[] files = r.getStringArray(fileArrayId);
                                    String[] titles = r.getStringArray(titleArrayId);
                                    String[] descriptions = r.getStringArray(descriptionArrayId);
                                    String[] trackTypes = r.getStringArray(trackTypesArrayId);

                                    playlistExpander.description = playlist.description;
                                    playlistExpander.artwork = playlist.artwork;
                                    playlistExpander.category = playlist.category;
                                    playlistExpander.version = playlist.version;

                                    expandedPlaylist = playlistExpander.addTracks(
                                            files, titles, descriptions,
                                            trackTypes).build();
                                }
                            }
                        }
                    }

                    // Cancellation is checked first, so a cancelled expander is reported as
                    // cancelled even if build returned a playlist.
                    if (null != playlistExpander && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (null != expandedPlaylist) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);
                        message = new Intent();
                        message.setAction(PACKAGE + ".broadcast.PLAYLIST_EXPANDED");
                        message.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded playlist becomes the shared one before the broadcast, so
                        // receivers see it.
                        sharedPlaylist = expandedPlaylist;
                        message.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", expandedPlaylist.id);
                        broadcastManager.sendBroadcast(message);
                        // The save runs on the same worker thread, moving the status from EXPANDED
                        // to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                String filename;

                setStatus(PlaylistStatus.SAVING);
                filename = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
                // Whatever is shared is saved. A null playlist or filename yields ERROR_SAVING.
                savePlaylist(sharedPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (null != intent) {
            String action = intent.getAction();
            // Handled here because onStartCommand runs at once on the main thread, while queued
            // intents wait for the current one to finish.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                if (null != playlistLoader) {
                    playlistLoader.state = Playlist.PlaylistStore.LoadState.CANCELLED;
                }
                if (null != playlistExpander) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }

        // The cancel intent is still queued; onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

    private void savePlaylist(Playlist playlist, String filename) {
        if (null == playlist || null == filename || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {

            setStatus(PlaylistStatus.SAVING);

            // This replaces the loader field, so onDestroy and cancel now act on this writer.
            playlistLoader = new Playlist.PlaylistStore(playlist);
            if (null != playlistLoader) {
                try {
                    playlistLoader.write(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent message = new Intent();
                    message.setAction(PACKAGE + ".broadcast.PLAYLIST_SAVED");
                    message.addCategory(Intent.CATEGORY_DEFAULT);
                    message.putExtra(EXTRA_PREFIX + "FILENAME", filename);
                    broadcastManager.sendBroadcast(message);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * The field is updated first so broadcasts read the new value. commit writes synchronously, so
     * getStatus elsewhere sees it on return.
     */
    private void setStatus(PlaylistStatus value) {
        status = value;
        SharedPreferences prefs = getSharedPreferences(getPackagePrefix()
                .substring(0, getPackagePrefix().lastIndexOf('.')), Context.MODE_PRIVATE);
        if (null != prefs) {
            SharedPreferences.Editor editor = prefs.edit();
            if (null != editor) {
                editor.putString(PREFS_STATUS, value.name());
                editor.commit();
            }
        }
    }

    /**
     * The STATUS extra comes from the current status, so callers set the status before calling
     * this. FILENAME and PLAYLIST_ID are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        final String prefix = getPackagePrefix();
        Intent message = new Intent();
        message.setAction(prefix + "broadcast.ERROR");
        message.addCategory(Intent.CATEGORY_DEFAULT);
        message.putExtra(EXTRA_PREFIX + "STATUS", status.name());
        if (null != filename) {
            message.putExtra(EXTRA_PREFIX + "FILENAME", filename);
        }
        if (null != playlistId) {
            message.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(message);
    }
}
