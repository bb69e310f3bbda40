/*
 * An IntentService that loads, expands and saves a playlist on its worker thread, one queued
 * intent at a time, and reports each outcome as a local broadcast. Loading reads a stored file,
 * rejects it if it is older than a maximum age, and publishes it as the shared current playlist.
 * Expanding builds a new playlist from that current one plus string-array resources, then can save
 * it. The progress status is mirrored into SharedPreferences so the static helpers can query it
 * from other components. A cancel intent is caught in onStartCommand, so it reaches the running
 * job before its turn in the queue.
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

public class Audio545626_PlaylistManager extends IntentService {

	/**
	 * Set only by a cancel intent and checked by the load and expand branches. Volatile because
	 * onStartCommand writes it on the main thread while onHandleIntent reads it on the worker
	 * thread.
	 */
	private volatile boolean cancelled;
	/**
	 * Volatile in-memory copy of the last status written by setStatus; onDestroy and
	 * broadcastError read it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Holds the store currently reading or writing, so onStartCommand and onDestroy can mark it
	 * cancelled from the main thread.
	 */
	private volatile Playlist.PlaylistStore loader;
	private volatile Playlist.PlaylistExpander expander;

	private static final String action_prefix = "com.cynelia.fartsoundsprank.Audio545626.PlaylistManager.";
	/**
	 * Name of the SharedPreferences file that holds the status under the key pref_status.
	 */
	private static final String pref_prefix = "com.cynelia.fartsoundsprank.Audio545626.PlaylistManager";
	private static final String extra_prefix = "com.cynelia.fartsoundsprank.PlaylistManager.";
	public static final String action_load = action_prefix + "action.LOAD";
	public static final String action_save = action_prefix + "action.SAVE";
	public static final String action_cancel = action_prefix + "action.CANCEL";
	public static final String action_expand = action_prefix + "action.EXPAND";
	public static final String broadcast_not_loaded = action_prefix + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String broadcast_loaded = action_prefix + "broadcast.PLAYLIST_LOADED";
	public static final String broadcast_saved = action_prefix + "broadcast.PLAYLIST_SAVED";
	public static final String broadcast_expanded = action_prefix + "broadcast.PLAYLIST_EXPANDED";
	public static final String broadcast_error = action_prefix + "broadcast.ERROR";
	public static final String extra_status = extra_prefix + "extra.STATUS";
	public static final String extra_filename = extra_prefix + "extra.FILENAME";
	public static final String extra_playlist_id = extra_prefix + "extra.PLAYLIST_ID";
	public static final String extra_files_res_id = extra_prefix + "extra.FILES_RES_ID";
	public static final String extra_titles_res_id = extra_prefix + "extra.TITLES_RES_ID";
	public static final String extra_descriptions_res_id = extra_prefix + "extra.DESCRIPTIONS_RES_ID";
	public static final String extra_track_types_res_id = extra_prefix + "extra.TRACK_TYPES_RES_ID";
	public static final String extra_save_after_expanding = extra_prefix + "extra.SAVE_AFTER_EXPANDING";
	private static final String extra_max_age_millisecs = extra_prefix + "extra.MAX_AGE_MILLISECS";
	private static final String pref_status = "STATUS";

	/**
	 * Static, so the last loaded or expanded playlist outlives this service instance. The expand
	 * and save actions read it, and the static getter exposes it to other classes.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Assigned in onCreate, so every broadcast below depends on onCreate having run first.
	 */
	private LocalBroadcastManager bcastManager;

	public static String getActionPrefix ( ) {
		return action_prefix;
	}

	/**
	 * Reads the persisted status rather than the field, so callers outside a running service
	 * instance still see the last state. Without a stored value it returns UNKNOWN.
	 */
	static PlaylistStatus getStatus( ContextWrapper context ) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences ( pref_prefix, MODE_PRIVATE );
		if (prefs != null && prefs.contains ( "STATUS" ))
			status = PlaylistStatus.valueOf ( prefs.getString ( "STATUS", PlaylistStatus.UNKNOWN.name() ) );
		return status;
	}

	static boolean isExpanding(ContextWrapper context) {
		return getStatus ( context ) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus stat = getStatus ( context );
		return stat == PlaylistStatus.LOADING || stat == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus stat = getStatus( context );
		return stat == PlaylistStatus.SAVING || stat == PlaylistStatus.EXPANDING;
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist. The file is then accepted
	 * however old it is, unlike the one-day default used when the extra is absent.
	 */
	static Intent createLoadIntent (Context context, String filename ) {
		Intent intent = new Intent ( action_load, null, context, Audio545626_PlaylistManager.class );
		intent.putExtra( extra_filename, filename );
		intent.putExtra( extra_max_age_millisecs, 0L );
		return intent;
	}

    static Playlist getCurrentPlaylist( ) {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Updates the field, then persists the name with commit. Commit writes synchronously, so
	 * getStatus in another component sees the new value as soon as this returns.
	 */
	private void setStatus(PlaylistStatus stat) {
		this.status = stat;
		SharedPreferences prefs = this.getSharedPreferences ( pref_prefix, MODE_PRIVATE );
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString( pref_status, stat.name() );
				prefsEditor.commit();
			}
		}
	}

	/**
	 * Every error broadcast carries the current status name, so callers must set the status before
	 * calling this.
	 */
	private void broadcastError( String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction( Audio545626_PlaylistManager.broadcast_error );
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra( Audio545626_PlaylistManager.extra_status, this.status.name() );
		if (filename != null)
			broadcast.putExtra( Audio545626_PlaylistManager.extra_filename, filename );
		if (playlistId != null)
			broadcast.putExtra( Audio545626_PlaylistManager.extra_playlist_id, playlistId );
		bcastManager.sendBroadcast( broadcast );
	}

	/**
	 * Returns null when the file is missing, unreadable, stale, cancelled or failed. On cancel the
	 * status is left as the caller set it; a failure sets ERROR_LOADING.
	 */
	private Playlist loadPlaylist (String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		long time;
		long age;
		// Assigned to the field before reading, so a cancel arriving during read can flag this
		// store.
		loader = new Playlist.PlaylistStore ( );
		if (loader != null) {
			try {
				// The clock is sampled before the read. For example, a timestamp of 1,000 with now
				// at 90,000,000 gives an age of 89,999,000. That exceeds the 86,400,000 one-day
				// default, so the result is STALE.
				time = System.currentTimeMillis();
				this.loader.read ( this, filename );
				if (!loader.isCancelled() && !loader.hasFailed()) {
					age = time - loader.timestamp;
					// a max age of 0 or less means the stored playlist never goes stale
					if (maxAgeMillisecs > 0 && (age < 0L || age > maxAgeMillisecs)) {
						setStatus ( PlaylistStatus.STALE );
						playlist = null;
					} else {
						playlist = loader.toPlaylist( this );
						setStatus ( PlaylistStatus.FRESH );
						// The audio service is notified here, before the LOADED broadcast goes out
						// in onHandleIntent.
						AudioService.onPlaylistLoaded( playlist );
					}
				} else if (loader.hasFailed()) {
					setStatus ( PlaylistStatus.ERROR_LOADING );
				}
			} catch (FileNotFoundException e) {
				setStatus ( PlaylistStatus.NOT_FOUND );
			} catch (IOException e) {
			    e.printStackTrace();
				setStatus ( PlaylistStatus.ERROR_LOADING );
			}
		}
		return playlist;
	}

	private void savePlaylist( Playlist playlist, String filename ) {
		// Null or empty input fails at once with ERROR_SAVING and an error broadcast, without
		// touching the store field.
		if (playlist == null || filename == null || "".equals ( filename )) {
			setStatus ( PlaylistStatus.ERROR_SAVING );
			broadcastError(filename, null);
			return;
		}
		setStatus ( PlaylistStatus.SAVING );
		// Replacing the field here means a cancel now targets this writer.
		this.loader = new Playlist.PlaylistStore(playlist);
		if (this.loader == null) return;
		try {
			this.loader.write( this, filename );
			// The SAVED broadcast is sent only after write returns without throwing.
			setStatus ( PlaylistStatus.SAVED );
			Intent intent = new Intent( );
			intent.setAction( broadcast_saved );
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra( extra_filename, filename );
            bcastManager.sendBroadcast( intent );
		} catch (IOException e) {
		    e.printStackTrace();
			setStatus ( PlaylistStatus.ERROR_SAVING );
			broadcastError(filename, null);
		}
	}

	public Audio545626_PlaylistManager() {
		super( "Audio545626_PlaylistManager" );
	}

	@Override
	public void onCreate() {
		super.onCreate();
		bcastManager = LocalBroadcastManager.getInstance( this );
	}

	@Override
	public void onDestroy() {
		// While saving, the store is left alone, so a write in progress is not marked cancelled
		// when the service is destroyed.
		if (this.status != PlaylistStatus.SAVING) {
			if (this.loader != null && (this.loader.isRunning() || this.loader.isPending())) {
				this.loader.state = Playlist.PlaylistStore.LoadState.CANCELLED;
			}
		}
		if (this.expander != null && (this.expander.isRunning() || this.expander.isPending())) {
			this.expander.cancel();
		}
		super.onDestroy ( );
	}

	@Override
	protected void onHandleIntent( Intent intent ) {
		if (intent == null)
			return;

		final String action = intent.getAction();
		if ( Audio545626_PlaylistManager.action_load.equals( action )) {
			setStatus ( PlaylistStatus.LOADING );
			String filename = intent.getStringExtra( Audio545626_PlaylistManager.extra_filename );
			// With the extra absent, the maximum age defaults to one day (24 × 60 × 60 × 1000 =
			// 86,400,000 ms).
			long maxAgeMillisecs = intent.getLongExtra( Audio545626_PlaylistManager.extra_max_age_millisecs, (long)(24 * 60 * 60 * 1000) );
			if (filename == null || "".equals ( filename )) {
				setStatus ( PlaylistStatus.ERROR_LOADING );
				broadcastError(filename, null);
				return;
			}
			Playlist playlist = loadPlaylist( filename, maxAgeMillisecs );
			// Cancellation is checked before the result. A playlist read before the cancel landed
			// is still dropped with CANCELLED_LOADING.
			if (cancelled  || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
				setStatus ( PlaylistStatus.CANCELLED_LOADING );
				broadcastError(filename, null);
			} else if (playlist != null) {
				if (playlist != null) {
					Intent broadcast = new Intent();
					broadcast.setAction( Audio545626_PlaylistManager.broadcast_loaded );
					broadcast.addCategory( Intent.CATEGORY_DEFAULT );
					// The shared current playlist is replaced only on a successful, uncancelled
					// load.
					currentPlaylist = playlist;
					broadcast.putExtra( Audio545626_PlaylistManager.extra_filename, filename );
					broadcast.putExtra( Audio545626_PlaylistManager.extra_playlist_id, playlist.id );
					bcastManager.sendBroadcast( broadcast );
				}
			} else {
				Intent broadcast = new Intent();
				broadcast.setAction( Audio545626_PlaylistManager.broadcast_not_loaded );
				broadcast.addCategory( Intent.CATEGORY_DEFAULT );
				// The status tells receivers why nothing loaded: STALE, NOT_FOUND or ERROR_LOADING.
				broadcast.putExtra( Audio545626_PlaylistManager.extra_status, this.status.name() );
				broadcast.putExtra( Audio545626_PlaylistManager.extra_filename, filename );
				bcastManager.sendBroadcast( broadcast );
			}
		} else if ( Audio545626_PlaylistManager.action_expand.equals( action )) {
			// The base is whatever a previous load or expand left in the static field. Without
			// one, expansion fails straight away.
			setStatus ( PlaylistStatus.EXPANDING );
			Playlist playlist = null;
			Playlist playlistBase = Audio545626_PlaylistManager.currentPlaylist;
			if (playlistBase == null) {
				setStatus ( PlaylistStatus.ERROR_EXPANDING );
				broadcastError((String)null, (String)null);
				return;
			}
			String baseplaylistId = playlistBase.id;
			String[] files;
			String[] titles;
			String[] descriptions;
			String[] track_types;
			String filename;
			int files_res_id = intent.getIntExtra( Audio545626_PlaylistManager.extra_files_res_id, 0 );
			int titles_res_id = intent.getIntExtra( Audio545626_PlaylistManager.extra_titles_res_id, 0 );
			int descriptions_res_id = intent.getIntExtra( Audio545626_PlaylistManager.extra_descriptions_res_id, 0 );
			int track_types_res_id = intent.getIntExtra( Audio545626_PlaylistManager.extra_track_types_res_id, 0 );
			filename = intent.getStringExtra( Audio545626_PlaylistManager.extra_filename );
			// Saving needs both the flag and a filename other than "". A missing filename still
			// passes this test, but savePlaylist then rejects it with ERROR_SAVING.
			boolean save_after_expanding = !"".equals(filename) && intent.getBooleanExtra( Audio545626_PlaylistManager.extra_save_after_expanding, false );
			// This early check catches a cancel that arrived before expansion began. Later cancels
			// are seen through the expander below.
			if (cancelled ) {
				setStatus ( PlaylistStatus.CANCELLED_EXPANDING );
				broadcastError((String)null, baseplaylistId);
				return;
			} else if (playlistBase != null) {
				Resources r = this.getResources ( );
				if (r != null) {
					// Kept in the field so a cancel can reach it. It copies the base playlist's
					// description, artwork, category and version into the expanded playlist.
					this.expander = new Playlist.PlaylistExpander( playlistBase.id, playlistBase.name );
					if (this.expander != null) {
						// The four arrays are passed to addTracks together, and their resource ids
						// come from the intent extras, which default to 0.
						files = r.getStringArray( files_res_id );
						titles = r.getStringArray( titles_res_id );
						descriptions = r.getStringArray (descriptions_res_id );
						track_types = r.getStringArray( track_types_res_id );
						this.expander.description = playlistBase.description;
						this.expander.artwork = playlistBase.artwork;
						this.expander.category = playlistBase.category;
						this.expander.version = playlistBase.version;
						playlist = this.expander.addTracks( files, titles, descriptions, track_types ).build();
					}
				}
			}
			// The expander's own cancel state is checked before the result, so a cancelled build
			// reports CANCELLED_EXPANDING even if it returned a playlist.
			if (this.expander != null && this.expander.isCancelled()) {
				setStatus ( PlaylistStatus.CANCELLED_EXPANDING );
				broadcastError((String)null, baseplaylistId);
			} else if (playlist != null) {
				setStatus ( PlaylistStatus.EXPANDED );
				AudioService.onPlaylistExpanded( playlistBase );
				if (playlist != null) {
					Intent broadcast = new Intent();
					broadcast.setAction( Audio545626_PlaylistManager.broadcast_expanded );
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// The expanded playlist replaces the base as the shared current playlist
					// before the optional save, so a later SAVE action writes this one.
					currentPlaylist = playlist;
					broadcast.putExtra(Audio545626_PlaylistManager.extra_playlist_id, playlist.id);
					bcastManager.sendBroadcast(broadcast);
				}
				// The save runs after the EXPANDED broadcast, so receivers get that first and then
				// a SAVED or error broadcast.
				if (save_after_expanding) {
					savePlaylist( playlist, filename );
				}
			} else {
				setStatus ( PlaylistStatus.ERROR_EXPANDING );
                broadcastError((String)null, baseplaylistId);
			}
		} else if ( Audio545626_PlaylistManager.action_save.equals( action )) {
			setStatus ( PlaylistStatus.SAVING );
			// The save writes whatever is current at this moment; if nothing is loaded,
			// savePlaylist reports ERROR_SAVING.
			savePlaylist(Audio545626_PlaylistManager.currentPlaylist, intent.getStringExtra(Audio545626_PlaylistManager.extra_filename));
		} else if ( Audio545626_PlaylistManager.action_cancel.equals( action )) {
			// cancelling is handled in onStartCommand
		}
	}

	@Override
	public int onStartCommand( Intent intent, int flags, int startId ) {
		if (intent != null) {
			final String action = intent.getAction( );
			if ( Audio545626_PlaylistManager.action_cancel.equals( action )) {
				this.cancelled = true;
				if (this.loader != null) {
					this.loader.state = Playlist.PlaylistStore.LoadState.CANCELLED;
				}
				if (this.expander != null) {
					this.expander.cancel();
				}
				// The cancel intent is still passed to super and queued, where onHandleIntent
				// ignores it.
				stopSelf( );
			}
		}
		return super.onStartCommand( intent, flags, startId );
	}
}
