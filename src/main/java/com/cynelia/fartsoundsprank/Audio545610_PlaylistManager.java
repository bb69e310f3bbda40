/*
 * Runs playlist work on an IntentService worker thread: loading a playlist file, expanding the
 * current playlist with tracks from string-array resources, and saving it. Callers send intents
 * built from the action and extra constants below. They learn the outcome from local broadcasts
 * and from a status that setStatus keeps both in a volatile field and in shared preferences, where
 * the static isX helpers read it. EXPAND and SAVE act on the static current playlist, so a LOAD or
 * setCurrentPlaylist must come first. CANCEL is handled on the main thread in onStartCommand,
 * which sets flags that the worker checks between steps.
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

/*************************************************************************
This intent service loads, expands and saves a playlist in the background.
*************************************************************************/

public class Audio545610_PlaylistManager extends IntentService
{
	private static final String PACKAGE_PREFIX = "com.cynelia.fartsoundsprank.Audio545610.PlaylistManager.";
	/**
	 * This preferences file holds only the status key below, so the static helpers can read the
	 * status from any ContextWrapper even when this service is not running.
	 */
	private static final String PREFS_NAME = "com.cynelia.fartsoundsprank.Audio545610.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";

	private static final String ACTION_LOAD = "com.cynelia.fartsoundsprank.Audio545610.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.cynelia.fartsoundsprank.Audio545610.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.cynelia.fartsoundsprank.Audio545610.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.cynelia.fartsoundsprank.Audio545610.PlaylistManager.action.CANCEL";

	private static final String ACTION_PLAYLIST_LOADED = "com.cynelia.fartsoundsprank.Audio545610.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = "com.cynelia.fartsoundsprank.Audio545610.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_EXPANDED = "com.cynelia.fartsoundsprank.Audio545610.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_PLAYLIST_SAVED = "com.cynelia.fartsoundsprank.Audio545610.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ACTION_ERROR = "com.cynelia.fartsoundsprank.Audio545610.PlaylistManager.broadcast.ERROR";

	private static final String EXTRA_FILENAME = "com.cynelia.fartsoundsprank.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.cynelia.fartsoundsprank.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.cynelia.fartsoundsprank.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.cynelia.fartsoundsprank.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.cynelia.fartsoundsprank.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.cynelia.fartsoundsprank.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.cynelia.fartsoundsprank.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.cynelia.fartsoundsprank.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.cynelia.fartsoundsprank.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Used only when a LOAD intent lacks the max-age extra; createLoadIntent always sets 0, which
	 * turns the age test off.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;	//one day

	/**
	 * Both are set on the worker thread and read on the main thread in onStartCommand and
	 * onDestroy, hence volatile; each request replaces the previous instance.
	 */
	private volatile Playlist.PlaylistExpander playlistBuilder;
	private volatile Playlist.PlaylistStore playlistStore;
	/**
	 * Set by a CANCEL in onStartCommand and read by the worker in onHandleIntent.
	 */
	private volatile boolean cancelled;
	/**
	 * Mirrors the persisted status; broadcastError and the NOT_LOADED broadcast read this field to
	 * report why a request ended as it did.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcaster;
	/**
	 * Static, so it outlives each service instance: an IntentService stops itself once its queue
	 * is empty, and the next request still finds the playlist here.
	 */
	private static Playlist currentPlaylist = null;

	public Audio545610_PlaylistManager()
	{
		super("Audio545610_PlaylistManager");
	}

	static Intent createLoadIntent(final Context context, final String filename)
	{
		Intent intent = new Intent(com.cynelia.fartsoundsprank.Audio545610_PlaylistManager.ACTION_LOAD, null, context, com.cynelia.fartsoundsprank.Audio545610_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);	//always load the playlist
		return intent;
	}

	/**
	 * Returns null whenever no usable playlist results: stale, not found, I/O error, or a store
	 * that reports cancelled or failed. A cancel sets no status here, so the caller checks for
	 * cancellation. Only a fresh playlist is passed to AudioService.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs)
	{
		Playlist playlist = null;

		this.playlistStore = new Playlist.PlaylistStore();
		if ( this.playlistStore != null )
		{
			try
			{
				// Taken before reading, so time spent reading the file does not count toward the
				// playlist's age.
				final long beginBuildMillis = System.currentTimeMillis();
				this.playlistStore.read(this, filename);
				// A cancelled store matches neither branch and leaves LOADING in place until
				// onHandleIntent sets CANCELLED_LOADING.
				if ( !this.playlistStore.isCancelled() && !this.playlistStore.hasFailed() )
				{
					// Example: with maxAgeMillisecs 86400000 and a timestamp two hours before
					// beginBuildMillis, the age is 7200000, within the limit, so the status is
					// FRESH; a timestamp later than beginBuildMillis gives a negative age and
					// STALE.
					long playlistAgeMillis = beginBuildMillis - this.playlistStore.timestamp;
					// A zero or negative limit skips the age test entirely, which is how
					// createLoadIntent forces a load.
					if ( maxAgeMillisecs <= 0 || (playlistAgeMillis >= 0 && playlistAgeMillis <= maxAgeMillisecs) )
					{
						playlist = this.playlistStore.toPlaylist(this);
						this.setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
					else
						this.setStatus(PlaylistStatus.STALE);
				}
				else if ( this.playlistStore.hasFailed() )
					this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
			catch (FileNotFoundException fnfException)
			{
				// This catch must come before the IOException one, because FileNotFoundException
				// is a subclass and would otherwise be unreachable; it gives a missing file its
				// own status in the NOT_LOADED broadcast.
				this.setStatus(PlaylistStatus.NOT_FOUND);
				playlist = null;
			}
			catch (IOException ioException)
			{
				ioException.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
				playlist = null;
			}
		}

		return playlist;
	}

	static PlaylistStatus getStatus(final ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// Reads the status last written by setStatus; the stored text must be a PlaylistStatus
		// name, because valueOf is applied to it, and UNKNOWN is returned when nothing has been
		// stored yet.
		final SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if ( preferences != null && preferences.contains(PREF_STATUS) )
			status = PlaylistStatus.valueOf(preferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		return status;
	}

	public static String getPackagePrefix()
	{
		return PACKAGE_PREFIX;
	}

	static void setCurrentPlaylist(final Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	/**
	 * Writes through a new PlaylistStore that wraps the playlist. Success sends PLAYLIST_SAVED
	 * with the filename; a null playlist, a null or empty filename, or an IOException sets
	 * ERROR_SAVING and sends an ERROR broadcast.
	 */
	private void savePlaylist(final Playlist playlist, final String filename)
	{
		if ( playlist == null || filename == null || "".equals(filename) )
		{
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(filename, null);
		}
		else
		{
			// While the status is SAVING, onDestroy leaves this store uncancelled.
			this.setStatus(PlaylistStatus.SAVING);
			this.playlistStore = new Playlist.PlaylistStore(playlist);
			if ( this.playlistStore != null )
			{
				try
				{
					this.playlistStore.write(this, filename);
					this.setStatus(PlaylistStatus.SAVED);
					final Intent intent = new Intent();
					intent.setAction(ACTION_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FILENAME, filename);
					this.broadcaster.sendBroadcast(intent);
				}
				catch (IOException ioException)
				{
					ioException.printStackTrace();
					this.setStatus(PlaylistStatus.ERROR_SAVING);
					this.broadcastError(filename, null);
				}
			}
		}
	}

	/**
	 * commit writes synchronously, so the new status is stored before this method returns and
	 * getStatus callers elsewhere see it at once.
	 */
	private void setStatus(final PlaylistStatus status)
	{
		this.status = status;
		final SharedPreferences preferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if ( preferences != null )
		{
			final SharedPreferences.Editor editor = preferences.edit();
			if ( editor != null )
			{
				editor.putString(PREF_STATUS, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Sends ERROR carrying the current status field, so the failure status must be set before this
	 * is called; filename and playlist id are added only when non-null.
	 */
	private void broadcastError(final String filename, final String playlistId)
	{
		final Intent intent = new Intent();
		intent.setAction(com.cynelia.fartsoundsprank.Audio545610_PlaylistManager.ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if ( filename != null )
			intent.putExtra(EXTRA_FILENAME, filename);
		if ( playlistId != null )
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		this.broadcaster.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context)
	{
		// These helpers read the persisted status, so they work from any component whether or not
		// the service is running.
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		final PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		final PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Created before any intent is handled, since every branch of onHandleIntent can
		// broadcast.
		this.broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// When SAVING, the store is left alone so a write under way is not marked cancelled;
		// otherwise a running or pending load is cancelled, along with any running or pending
		// expansion.
		if ( this.status != PlaylistStatus.SAVING && this.playlistStore != null && (this.playlistStore.isRunning() || this.playlistStore.isPending()) )
			this.playlistStore.state = Playlist.PlaylistStore.LoadState.CANCELLED;
		if ( this.playlistBuilder != null && (this.playlistBuilder.isRunning() || this.playlistBuilder.isPending()) )
			this.playlistBuilder.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent)	//runs on the IntentService's worker thread
	{
		// Intents arrive here one at a time, in the order they were queued, after onStartCommand
		// has seen each one.
		if ( intent != null )
		{
			final String action = intent.getAction();
			if ( ACTION_LOAD.equals(action) )
			{
				// LOADING is set before the filename check, so a missing filename moves the status
				// from LOADING to ERROR_LOADING.
				this.setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				if ( filename == null || "".equals(filename) )
				{
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(filename, null);
				}
				else
				{
					final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Cancellation is tested before the null result, so a cancelled load is
					// reported as CANCELLED_LOADING through ERROR rather than through NOT_LOADED.
					if ( this.cancelled || (this.playlistStore != null && this.playlistStore.isCancelled()) || (this.playlistBuilder != null && this.playlistBuilder.isCancelled()) )
					{
						//loading was cancelled
						this.setStatus(PlaylistStatus.CANCELLED_LOADING);
						this.broadcastError(filename, null);
					}
					else if ( playlist == null )
					{
						//report the status, e.g. stale or not found, to the listener
						final Intent outIntent = new Intent();
						outIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
						outIntent.addCategory(Intent.CATEGORY_DEFAULT);
						outIntent.putExtra(EXTRA_STATUS, this.status.name());
						outIntent.putExtra(EXTRA_FILENAME, filename);
						this.broadcaster.sendBroadcast(outIntent);
					}
					else if ( playlist != null )
					{
						//keep the loaded playlist so getCurrentPlaylist() can return it
						currentPlaylist = playlist;
						final Intent outIntent = new Intent();
						outIntent.setAction(ACTION_PLAYLIST_LOADED);
						outIntent.addCategory(Intent.CATEGORY_DEFAULT);
						outIntent.putExtra(EXTRA_FILENAME, filename);
						outIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						this.broadcaster.sendBroadcast(outIntent);
					}
				}
			}
			else if ( ACTION_EXPAND.equals(action) )
			{
				this.setStatus(PlaylistStatus.EXPANDING);
				// Reads the static playlist, so EXPAND needs an earlier LOAD, EXPAND or
				// setCurrentPlaylist.
				final Playlist originalPlaylist = this.currentPlaylist;
				if ( originalPlaylist == null )
				{
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);
				}
				else
				{
					final String playlistId = originalPlaylist.id;
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns saving off; a null filename passes this test, so
					// with the flag set it reaches savePlaylist, which reports ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist expandedPlaylist = null;
					// A CANCEL that arrived while earlier intents were queued stops the expansion
					// before any work starts.
					if ( this.cancelled )
					{
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, originalPlaylist.id);
						return;
					}
					else if ( originalPlaylist != null )
					{
						final Resources resources = this.getResources();
						if ( resources != null )
						{
							this.playlistBuilder = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.name);
							if ( this.playlistBuilder != null )
							{
								final String[] hrefs = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] sources = resources.getStringArray(trackTypesResId);
								// Copies the playlist's details so the expanded playlist keeps them.
								this.playlistBuilder.description = originalPlaylist.description;
								this.playlistBuilder.artwork = originalPlaylist.artwork;
								this.playlistBuilder.category = originalPlaylist.category;
								this.playlistBuilder.version = originalPlaylist.version;
								expandedPlaylist = this.playlistBuilder.addTracks(hrefs, titles, descriptions, sources).build();
							}
						}
					}
					// A cancel during addTracks or build is checked before the result, so it
					// reports CANCELLED_EXPANDING even if a playlist was built.
					if ( this.playlistBuilder != null && this.playlistBuilder.isCancelled() )
					{
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, playlistId);
					}
					else if ( expandedPlaylist != null )
					{
						this.setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(originalPlaylist);
						if ( expandedPlaylist != null )
						{
							final Intent outIntent = new Intent();
							outIntent.setAction(ACTION_PLAYLIST_EXPANDED);
							outIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;	//so getCurrentPlaylist() can return the new playlist
							outIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							this.broadcaster.sendBroadcast(outIntent);
						}
						// The save runs after the EXPANDED broadcast, and savePlaylist then moves
						// the status on to SAVING and then SAVED or ERROR_SAVING.
						if ( saveAfterExpanding )
							this.savePlaylist(expandedPlaylist, filename);
					}
					else
					{
						this.setStatus(PlaylistStatus.ERROR_EXPANDING);
						this.broadcastError(null, playlistId);
					}
				}
			}
			else if ( ACTION_SAVE.equals(action) )
			{
				this.setStatus(PlaylistStatus.SAVING);
				// savePlaylist handles a null current playlist by reporting ERROR_SAVING.
				this.savePlaylist(this.currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			else if ( ACTION_CANCEL.equals(action) )
			{
				//cancelling is handled in onStartCommand()
			}
		}
	}

	//Cancel requests are handled here, before they are queued for onHandleIntent().
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId)
	{
		if ( intent != null )
		{
			final String action = intent.getAction();
			if ( ACTION_CANCEL.equals(action) )
			{
				// Running on the main thread, this can flag a cancel while the worker is still
				// busy with an earlier intent; the store is marked CANCELLED directly and the
				// expander is told to cancel, so work under way can stop, and stopSelf ends the
				// service, which runs onDestroy.
				this.cancelled = true;
				if ( this.playlistStore != null )
					this.playlistStore.state = Playlist.PlaylistStore.LoadState.CANCELLED;
				if ( this.playlistBuilder != null )
					this.playlistBuilder.cancel();
				this.stopSelf();
			}
		}
		// The CANCEL intent is still queued by this call, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}
//com.cynelia.fartsoundsprank.Audio545610_PlaylistManager
