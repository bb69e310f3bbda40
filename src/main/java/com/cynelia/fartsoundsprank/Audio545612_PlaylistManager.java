/*
 * Runs playlist work on a background worker thread: LOAD reads a stored playlist and checks its
 * age, EXPAND builds a larger playlist from the current one plus four string-array resources, and
 * SAVE writes the current playlist to a file. Each step records a PlaylistStatus in both a field
 * and shared preferences, so other components can poll it through readStatus and the is* helpers.
 * Results go out as local broadcasts carrying the filename, playlist id or status. The static
 * currentPlaylist passes the loaded or expanded playlist on to later EXPAND and SAVE intents and
 * to other classes. A CANCEL intent is handled in onStartCommand, before the work queue, so it can
 * interrupt a running job.
 */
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
 * An {@link IntentService} subclass that loads, expands and saves playlists and
 * reports the results through local broadcasts.
 */
public class Audio545612_PlaylistManager extends IntentService {
    /**
     * Prefix for the action strings and the broadcast action; the extras and STATUS use a
     * different prefix, so receivers must use these constants rather than rebuild the strings.
     */
    public static String getPrefix() {
        return "com.cynelia.fartsoundsprank.Audio545612.PlaylistManager.";
    }
    
    public static final String STATUS = "com.cynelia.fartsoundsprank.PlaylistManager.extra.STATUS";
    /**
     * Key under which setStatus stores the status name, and from which readStatus reads it, inside
     * the PREFERENCES_NAME file.
     */
    private static final String STATUS_PREFERENCE = "STATUS";
    private static final String PREFERENCES_NAME = "com.cynelia.fartsoundsprank.Audio545612.PlaylistManager";
    public static final String PLAYLIST_ID_EXTRA = "com.cynelia.fartsoundsprank.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * BROADCAST_ACTION comes from a method call, so it is not a compile-time constant; it must
     * stay declared above the four actions built from it, or they would be built from null.
     */
    public static final String BROADCAST_ACTION = getPrefix() + "broadcast";
    private static final String LOAD_BROADCAST_ACTION = BROADCAST_ACTION + ".PLAYLIST_LOADED";
    private static final String NOT_LOAD_BROADCAST_ACTION = BROADCAST_ACTION + ".PLAYLIST_NOT_LOADED";
    private static final String SAVE_BROADCAST_ACTION = BROADCAST_ACTION + ".PLAYLIST_SAVED";
    private static final String EXPAND_BROADCAST_ACTION = BROADCAST_ACTION + ".PLAYLIST_EXPANDED";
    private static final String ERROR_BROADCAST_ACTION = BROADCAST_ACTION + ".ERROR";

    
    /**
     * Mirrors the stored status for this instance; volatile because onStartCommand and onDestroy
     * run on the main thread while onHandleIntent runs on the worker.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    /**Holds the playlist most recently constructed by
     * this service. Other services can grab this instance
     * when notified of its completion through broadcasts.**/
    private static Playlist currentPlaylist;
    
    /**
     * Set by a CANCEL intent on the main thread and checked by the worker; once set, nothing in
     * this class clears it for the life of the instance.
     */
    private volatile boolean cancelled;
    
    /**
     * The store and expander in use, kept in fields so that onStartCommand and onDestroy can
     * cancel them from another thread.
     */
    private volatile Playlist.PlaylistStore playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    
    /**
     * Assigned in onCreate, so every broadcast helper needs onCreate to have run first.
     */
    private LocalBroadcastManager broadcaster;

    public Audio545612_PlaylistManager() {
        super("Audio545612_PlaylistManager");
    }
    
    public static final String LOAD = getPrefix() + "action.LOAD";
    
    public static final String LOAD_FILENAME_EXTRA = "com.cynelia.fartsoundsprank.PlaylistManager.extra.FILENAME";
    public static final String LOAD_MAX_AGE_MILLISECS_EXTRA = "com.cynelia.fartsoundsprank.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Builds a LOAD intent with a max age of 0, which disables the age check in loadPlaylist, so
     * any readable file is accepted.
     */
    static Intent createLoadIntent(
            final Context context,
            final String filename) {
        final Intent intent = new Intent(LOAD, null, context, Audio545612_PlaylistManager.class);
        intent.putExtra(LOAD_FILENAME_EXTRA, filename);
        intent.putExtra(LOAD_MAX_AGE_MILLISECS_EXTRA, (long) 0);
        return intent;
    }
    
    public static final String SAVE = getPrefix() + "action.SAVE";
    
    public static final String EXPAND = getPrefix() + "action.EXPAND";
    public static final String EXPAND_SAVE_AFTER_EXPANDING_EXTRA = 
            "com.cynelia.fartsoundsprank.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXPAND_FILES_RES_ID_EXTRA = 
            "com.cynelia.fartsoundsprank.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXPAND_DESCRIPTIONS_RES_ID_EXTRA = 
            "com.cynelia.fartsoundsprank.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXPAND_TITLES_RES_ID_EXTRA = 
            "com.cynelia.fartsoundsprank.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXPAND_TRACK_TYPES_RES_ID_EXTRA = 
            "com.cynelia.fartsoundsprank.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Returns the playlist only when the read succeeds and passes the age check; otherwise it
     * returns null and leaves the reason in status (STALE, NOT_FOUND or ERROR_LOADING), or leaves
     * status unchanged if the store was cancelled.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistStore();
        if (playlistLoader != null) {
            try {
                // Taken before the read, so the file's age is measured from the moment loading
                // began, not from when the read finished.
                final long loadTimeMillis = System.currentTimeMillis();
                playlistLoader.read(this, filename);
                // A cancelled store leaves status as the caller set it, which is LOADING when
                // called from onHandleIntent; a failed one sets ERROR_LOADING.
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    final long lastModified = playlistLoader.timestamp;
                    final long fileAgeMillis = loadTimeMillis - lastModified;
                    // Example: load at 1,000,000 ms with timestamp 400,000 gives an age of
                    // 600,000; with a max of 86,400,000 it is FRESH, and with a max of 500,000 it
                    // is STALE. A timestamp later than the load time gives a negative age, which
                    // is STALE unless maxAgeMillis is 0 or less.
                    if (maxAgeMillis <= 0 || (fileAgeMillis >= 0 && fileAgeMillis <= maxAgeMillis)) {
                        playlist = playlistLoader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told about the playlist here, before onHandleIntent sets
                        // currentPlaylist or sends the load broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        // Don't load the playlist
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (playlistLoader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
            	setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
            	e.printStackTrace();
            	setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }
    
    /**
     * The playlist status is stored in persistent storage
     * whenever the status changes. This returns the status by
     * reading from storage directly.
     */
    static PlaylistStatus readStatus(final ContextWrapper app) {
    	// UNKNOWN is returned when nothing has ever been stored.
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	final SharedPreferences ps = app.getSharedPreferences(PREFERENCES_NAME,
                Context.MODE_PRIVATE);
    	// valueOf needs the stored string to be a PlaylistStatus name, which holds as long as
    	// setStatus is the only writer of this key.
    	if (ps != null && ps.contains(STATUS_PREFERENCE)) {
    		final String s = ps.getString(STATUS_PREFERENCE, PlaylistStatus.UNKNOWN.name());
    		status = PlaylistStatus.valueOf(s);
    	}
    	return status;
    }
    
    /**
     * Writes to the field and to shared preferences, so that readStatus in another component sees
     * the same value.
     */
    private void setStatus(final PlaylistStatus status) {
    	this.status = status;
    	final SharedPreferences ps = getSharedPreferences(PREFERENCES_NAME,
                Context.MODE_PRIVATE);
        if (ps != null) {
            final SharedPreferences.Editor editor = ps.edit();
            if (editor != null) {
                editor.putString(STATUS_PREFERENCE, status.name());
                // commit writes synchronously, so the stored status is current by the time any
                // broadcast that follows is sent.
                editor.commit();
            }
        }
    }
    
    /**
     * Reports failure under ERROR_BROADCAST_ACTION; callers set status first, because the current
     * status name is what the intent carries.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(ERROR_BROADCAST_ACTION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        
        intent.putExtra(STATUS, status.name());
        if (filename != null) intent.putExtra(Audio545612_PlaylistManager.LOAD_FILENAME_EXTRA, filename);
        if (playlistId != null) intent.putExtra(PLAYLIST_ID_EXTRA, playlistId);
        broadcaster.sendBroadcast(intent);
    }
    
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    /**
     * On success it ends in SAVED with a save broadcast; a null playlist, a null or empty
     * filename, or an IOException ends in ERROR_SAVING with an error broadcast.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        boolean error = false;
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces playlistLoader, so a later CANCEL or onDestroy acts on this writer rather
            // than on an earlier reader.
            playlistLoader = new Playlist.PlaylistStore(playlist);
            if (playlistLoader != null) {
                try {
                    playlistLoader.write(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    final Intent intent = new Intent();
                    intent.setAction(SAVE_BROADCAST_ACTION);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(Audio545612_PlaylistManager.LOAD_FILENAME_EXTRA, filename);
                    broadcaster.sendBroadcast(intent);
                } catch (IOException e) {
                	e.printStackTrace();
                	error = true;
                }
            }
        } else {
        	error = true;
        }
        // A single error path covers both bad arguments and write failures.
        if (error) {
        	setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }
    

    /**
     * These helpers read the stored status, not the field, so they work from any component without
     * a service instance.
     */
    static boolean isExpanding(final ContextWrapper app) {
    	final PlaylistStatus status = readStatus(app);
        return status == PlaylistStatus.EXPANDING;
    }
    /**
     * EXPANDING also counts as loading.
     */
    static boolean isLoading(final ContextWrapper app) {
    	final PlaylistStatus status = readStatus(app);
        return status == PlaylistStatus.LOADING ||
        		status == PlaylistStatus.EXPANDING;
    }
    /**
     * EXPANDING also counts as saving, because an expansion may end in a save.
     */
    static boolean isSaving(final ContextWrapper app) {
    	final PlaylistStatus status = readStatus(app);
        return status == PlaylistStatus.SAVING ||
        		status == PlaylistStatus.EXPANDING;
    }
    /**
     * Lets other classes replace the playlist that later EXPAND and SAVE intents act on.
     */
    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
        // Skipped while SAVING, so a store that is writing is left to finish; only a pending or
        // running read is marked cancelled.
        if (status != PlaylistStatus.SAVING &&
                playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
            playlistLoader.state = Playlist.PlaylistStore.LoadState.CANCELLED;
        }
        // An expander that is pending or running is cancelled so that work does not go on after
        // the service is destroyed.
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Runs on the worker thread, one intent at a time in arrival order; each branch sets a
     * starting status and ends by sending one broadcast.
     */
    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (LOAD.equals(action)) {
            	setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(Audio545612_PlaylistManager.LOAD_FILENAME_EXTRA);
                // When the extra is absent the max age defaults to 86,400,000 ms, which is 24
                // hours.
                final long maxAgeMillis = intent.getLongExtra(Audio545612_PlaylistManager.LOAD_MAX_AGE_MILLISECS_EXTRA,
                        86400000L);
                // A missing filename fails at once with ERROR_LOADING, before any store is
                // created.
                if (filename == null || "".equals(filename)) {
                	    setStatus(status.ERROR_LOADING);
                    	broadcastError(filename, null);
                } else {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation wins over a loaded playlist; a cancelled expander left over
                    // from an earlier EXPAND in this instance also counts.
                    if (cancelled ||
                            (playlistLoader != null && playlistLoader.isCancelled()) ||
                            (playlistExpander != null && playlistExpander.isCancelled())) {
                    	setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                    	final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(LOAD_BROADCAST_ACTION);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Set just before broadcasting, so receivers that call getCurrentPlaylist
                        // get this playlist.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(Audio545612_PlaylistManager.LOAD_FILENAME_EXTRA, filename);
                        broadcastIntent.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
                        broadcaster.sendBroadcast(broadcastIntent);
                    } else {
                    	// Sent when the file was stale, missing or unreadable; the STATUS extra
                    	// tells which.
                    	final Intent intentLoadFailed = new Intent();
                    	intentLoadFailed.setAction(NOT_LOAD_BROADCAST_ACTION);
                    	intentLoadFailed.addCategory(Intent.CATEGORY_DEFAULT);
                    	intentLoadFailed.putExtra(Audio545612_PlaylistManager.STATUS, status.name());
                    	intentLoadFailed.putExtra(Audio545612_PlaylistManager.LOAD_FILENAME_EXTRA, filename);
                    	broadcaster.sendBroadcast(intentLoadFailed);
                    }
                }
            } else if (EXPAND.equals(action)) {
                // Expansion works on whatever currentPlaylist holds, so a LOAD or
                // setCurrentPlaylist must come first.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist expandingPlaylist = currentPlaylist;
                Playlist expandedPlaylist = null;
                String expandingId = null;
                if (expandingPlaylist == null) {
                	setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    expandingId = expandingPlaylist.id;
	                final int filesResId = intent.getIntExtra(Audio545612_PlaylistManager.EXPAND_FILES_RES_ID_EXTRA, 0);
	                final int titleResId = intent.getIntExtra(Audio545612_PlaylistManager.EXPAND_TITLES_RES_ID_EXTRA, 0);
	                final int descriptionsResId = intent.getIntExtra(Audio545612_PlaylistManager.EXPAND_DESCRIPTIONS_RES_ID_EXTRA, 0);
	                final int trackTypesResId = intent.getIntExtra(Audio545612_PlaylistManager.EXPAND_TRACK_TYPES_RES_ID_EXTRA, 0);
	                final String filename = intent.getStringExtra(LOAD_FILENAME_EXTRA);
	                // A missing filename extra still passes the emptiness test; savePlaylist then
	                // reports ERROR_SAVING for the null name.
	                final boolean saveAfterExpanding = !"".equals(filename) && 
	                        intent.getBooleanExtra(Audio545612_PlaylistManager.EXPAND_SAVE_AFTER_EXPANDING_EXTRA, false);
	                	// A CANCEL that arrived earlier stops the expansion before any resources
	                	// are read.
	                	if (cancelled) {
		                	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		                    broadcastError(null, expandingPlaylist.id);
		                    return;
	                	} else {
	                		if (expandingPlaylist != null) {
	            		    Resources res = this.getResources();
	            			if (res != null) {
	                			// The new playlist keeps the current playlist's id and name, and
	                			// the lines below copy its description, artwork, category and
	                			// version.
	                			playlistExpander = new Playlist.PlaylistExpander(expandingPlaylist.id, expandingPlaylist.name);
	                			if (playlistExpander != null) {
	            			    final String[] filenames = res.getStringArray(filesResId);
	            			    final String[] titles = res.getStringArray(titleResId);
	            			    final String[] descriptions = res.getStringArray(descriptionsResId);
	            			    final String[] trackTypes = res.getStringArray(trackTypesResId);
	            			    playlistExpander.description = expandingPlaylist.description;
	                            playlistExpander.artwork = expandingPlaylist.artwork;
	                            playlistExpander.category = expandingPlaylist.category;
	                            playlistExpander.version = expandingPlaylist.version;
	            			    // The four arrays come from the resource ids in the intent and are
	            			    // passed to addTracks in a fixed order: files, titles,
	            			    // descriptions, track types.
	            			    expandedPlaylist = playlistExpander.addTracks(filenames, titles, descriptions, trackTypes).build();
	                			}
	            			}
	            		} else {
	            		    expandedPlaylist = null;
	            		}
	                	}
	            		// Cancellation is checked after build returns, so a cancel during the
	            		// build is reported as CANCELLED_EXPANDING, not as success.
	            		if (playlistExpander != null && playlistExpander.isCancelled()) {
	                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                        broadcastError(null, expandingId);
	            		} else if (expandedPlaylist != null) {
	            			setStatus(PlaylistStatus.EXPANDED);
	                        // AudioService is notified before currentPlaylist is replaced with the
	                        // expanded one.
	                        AudioService.onPlaylistExpanded(expandingPlaylist);
	                        if (expandedPlaylist != null) {
	                            final Intent broadcastIntent = new Intent();
	                            broadcastIntent.setAction(EXPAND_BROADCAST_ACTION);
	                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	                            // The expanded playlist replaces the current one before the
	                            // broadcast, so the save below and any later intents use it.
	                            currentPlaylist = expandedPlaylist;
	                            broadcastIntent.putExtra(PLAYLIST_ID_EXTRA, expandedPlaylist.id);
	                            broadcaster.sendBroadcast(broadcastIntent);
	                        }
	                    	// The save runs after the expand broadcast, so receivers see EXPANDED
	                    	// first and then SAVED or an error.
	                    	if (saveAfterExpanding) {
	                    	    savePlaylist(expandedPlaylist, filename);
	                    	}
	                    } else {
	                    	setStatus(PlaylistStatus.ERROR_EXPANDING);
	                        broadcastError(null, expandingId);
	                    }
            	}            	
            } else if (SAVE.equals(action)) {
                // SAVE writes currentPlaylist to the filename extra; savePlaylist handles a null
                // playlist or filename.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(LOAD_FILENAME_EXTRA));
            } else if (CANCEL.equals(action)) {
                // Handled in onStartCommand.
            }
        }
    }
    
    /**
     * onStartCommand reacts to this action straight away on the main thread; onHandleIntent
     * ignores it when it later reaches the queue.
     */
    public static final String CANCEL = getPrefix() + "action.CANCEL";

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // Handled here because the worker runs queued intents one at a time, so a CANCEL handled
        // there would wait behind the very job it should stop.
        if (intent != null && CANCEL.equals(intent.getAction())) {
            cancelled = true;
            // Both the loader and the expander are marked cancelled, whichever exists, whether it
            // is reading or writing.
            if (playlistLoader != null) playlistLoader.state = Playlist.PlaylistStore.LoadState.CANCELLED;
            if (playlistExpander != null) playlistExpander.cancel();
            // stopSelf leads to onDestroy, which cancels again any loader or expander still
            // pending or running.
            stopSelf();
        }
        // The intent still goes to the queue, including CANCEL, and onHandleIntent ignores CANCEL
        // when it comes up.
        return super.onStartCommand(intent, flags, startId);
    }
}
