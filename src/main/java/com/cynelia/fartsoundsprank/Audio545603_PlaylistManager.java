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
 * IntentService runs onHandleIntent on one worker thread, one Intent at a time. onStartCommand and
 * onDestroy run on the main thread while that work is in progress, which is why loader, expander,
 * cancelled and status are volatile. currentPlaylist is static, so it outlives a single instance
 * of this service.
 */
public class Audio545603_PlaylistManager extends IntentService {

	private static final String ACTION_CANCEL =
			"com.cynelia.fartsoundsprank.Audio545603.PlaylistManager.action.CANCEL";

	private static final String ACTION_EXPAND =
			"com.cynelia.fartsoundsprank.Audio545603.PlaylistManager.action.EXPAND";

	private static final String ACTION_LOAD =
			"com.cynelia.fartsoundsprank.Audio545603.PlaylistManager.action.LOAD";

	private static final String ACTION_SAVE =
			"com.cynelia.fartsoundsprank.Audio545603.PlaylistManager.action.SAVE";

	// An action for Intent broadcasts sent after PlaylistManager has failed
	// to load, expand or save a playlist
	private static final String BROADCAST_ERROR =
			"com.cynelia.fartsoundsprank.Audio545603.PlaylistManager.broadcast.ERROR";

	// An action for Intent broadcasts sent after PlaylistManager has finished
	// loading a playlist
	private static final String BROADCAST_PLAYLIST_LOADED =
			"com.cynelia.fartsoundsprank.Audio545603.PlaylistManager.broadcast.PLAYLIST_LOADED";

	private static final String BROADCAST_PLAYLIST_EXPANDED =
			"com.cynelia.fartsoundsprank.Audio545603.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	// An action for Intent broadcasts sent after PlaylistManager has failed
	// to load a playlist
	private static final String BROADCAST_PLAYLIST_NOT_LOADED =
			"com.cynelia.fartsoundsprank.Audio545603.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	// An action for Intent broadcasts sent after PlaylistManager has finished
	// saving a playlist
	private static final String BROADCAST_PLAYLIST_SAVED =
			"com.cynelia.fartsoundsprank.Audio545603.PlaylistManager.broadcast.PLAYLIST_SAVED";

	private static final String EXTRA_DESCRIPTIONS_RES_ID =
			"com.cynelia.fartsoundsprank.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	private static final String EXTRA_FILENAME =
			"com.cynelia.fartsoundsprank.PlaylistManager.extra.FILENAME";

	private static final String EXTRA_FILES_RES_ID =
			"com.cynelia.fartsoundsprank.PlaylistManager.extra.FILES_RES_ID";

	private static final String EXTRA_MAX_AGE_MILLISECS =
			"com.cynelia.fartsoundsprank.PlaylistManager.extra.MAX_AGE_MILLISECS";

	private static final String EXTRA_PLAYLIST_ID =
			"com.cynelia.fartsoundsprank.PlaylistManager.extra.PLAYLIST_ID";

	private static final String EXTRA_SAVE_AFTER_EXPANDING =
			"com.cynelia.fartsoundsprank.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private static final String EXTRA_STATUS =
			"com.cynelia.fartsoundsprank.PlaylistManager.extra.STATUS";

	private static final String EXTRA_TITLES_RES_ID =
			"com.cynelia.fartsoundsprank.PlaylistManager.extra.TITLES_RES_ID";

	private static final String EXTRA_TRACK_TYPES_RES_ID =
			"com.cynelia.fartsoundsprank.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	// Shared preferences

	private static final String SHARED_PREFERENCES =
			"com.cynelia.fartsoundsprank.Audio545603.PlaylistManager";

	// The current playlist
	private static Playlist currentPlaylist;

	// The broadcast manager
	private LocalBroadcastManager broadcastManager;

	// The most recent playlist store
	private volatile Playlist.PlaylistStore loader;

	// The most recent playlist expander
	private volatile Playlist.PlaylistExpander expander;

	// True to cancel, false to continue
	private volatile boolean cancelled;

	// The most recent status

	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	// Creates an IntentService.
	public Audio545603_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super(Audio545603_PlaylistManager.class.getSimpleName());
		return;
	}

	// Creates an Intent to load a file
	static Intent createLoadIntent(Context context, String filename) {
		// A max age of 0 turns off the staleness check in loadPlaylist. An ACTION_LOAD Intent
		// without this extra gets a max age of one day instead.
		Intent result = new Intent(Audio545603_PlaylistManager.ACTION_LOAD, null, context,
				Audio545603_PlaylistManager.class);

		result.putExtra(Audio545603_PlaylistManager.EXTRA_FILENAME, filename);
		result.putExtra(Audio545603_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);

		return result;
	}

	// loadPlaylist()
	// Loads a playlist from the file with the given filename (without any
	// directory info), returning null on error
	private Playlist loadPlaylist(final String filename, final long maxAge) {
		Playlist result = null;
		Playlist.PlaylistStore loader = null;

		this.loader = new Playlist.PlaylistStore();
		loader = this.loader;

		if (loader != null) {
			try {
				// Save the time so we can check the age of the stored playlist
				final long now = System.currentTimeMillis();

				// Read the stored playlist
				loader.read(this, filename);

				// Bail if the loader was cancelled or failed
				if (loader.isCancelled() || loader.hasFailed()) {
					// result is null; a failed read is an error
					if (loader.hasFailed()) {
						this.setStatus(PlaylistStatus.ERROR_LOADING);
					}
				} else {
					// Worked example: with a max age of 86400000 ms and a playlist stored two days
					// ago, the difference is 172800000, which exceeds the max age, so the playlist
					// is STALE. A timestamp in the future gives a negative difference and is also
					// STALE.
					final long difference = now - loader.timestamp;

					// Bail if the stored playlist is stale
					if (maxAge > 0L && (difference < 0L || difference > maxAge)) {
						PlaylistStatus status = PlaylistStatus.STALE;

						this.setStatus(status);
					} else {
						// Load the playlist
						result = loader.toPlaylist(this);

						PlaylistStatus status = PlaylistStatus.FRESH;

						this.setStatus(status);

						Playlist currentPlaylist = result;

						// Hand the playlist to the audio service
						AudioService.onPlaylistLoaded(currentPlaylist);
					}
				}
			} catch (FileNotFoundException e) {
				// This catch must stay above the IOException catch because FileNotFoundException
				// is a subclass of it.
				PlaylistStatus status = PlaylistStatus.NOT_FOUND;

				this.setStatus(status);

				// Bail
			} catch (IOException e) {
				e.printStackTrace();

				PlaylistStatus status = PlaylistStatus.ERROR_LOADING;

				this.setStatus(status);

				// Bail
			}
		}

		return result;
	}

	// Returns the current PlaylistStatus
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = context.getSharedPreferences(
				Audio545603_PlaylistManager.SHARED_PREFERENCES, Context.MODE_PRIVATE);

		// valueOf throws if the stored text is not a constant name. setStatus only ever writes
		// status.name(), so renaming a PlaylistStatus constant breaks values already stored.
		if (prefs != null && prefs.contains("STATUS")) {
			result = PlaylistStatus.valueOf(prefs.getString("STATUS",
					PlaylistStatus.UNKNOWN.name()));
		}

		return result;
	}

	// getPackagePrefix()
	// Returns the prefix used by this service's actions
	public static String getPackagePrefix() {
		// This matches the start of the ACTION_ and BROADCAST_ strings, but not the EXTRA_ keys,
		// which lack "Audio545603.".
		String result = "com.cynelia.fartsoundsprank.Audio545603.PlaylistManager.";

		return result;
	}

	// setCurrentPlaylist(Playlist)
	// Sets the current playlist
	static void setCurrentPlaylist(Playlist playlist) {
		Audio545603_PlaylistManager.currentPlaylist = playlist;

		return;
	}

	// savePlaylist(Playlist, String)
	// Saves the playlist to the file with the given filename (without any
	// directory info)
	private void savePlaylist(final Playlist playlist, final String filename) {
		final PlaylistStatus status;

		// A null or empty filename sets ERROR_SAVING and broadcasts an error without writing
		// anything.
		if (playlist == null || filename == null || "".equals(filename)) {
			status = PlaylistStatus.ERROR_SAVING;
			this.setStatus(status);

			this.broadcastError(filename, null);
		} else {
			status = PlaylistStatus.SAVING;
			this.setStatus(status);

			// The store is kept in this.loader so that ACTION_CANCEL can reach it. onDestroy
			// leaves it alone while the status is SAVING.
			this.loader = new Playlist.PlaylistStore(playlist);

			if (this.loader != null) {
				try {
					this.loader.write(this, filename);
					// An exception would be thrown on error

					this.setStatus(PlaylistStatus.SAVED);

					final Intent intent;

					intent = new Intent();

					intent.setAction(Audio545603_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(Audio545603_PlaylistManager.EXTRA_FILENAME, filename);

					// SAVED is committed to preferences before this broadcast, so receivers
					// calling getStatus already see SAVED.
					this.broadcastManager.sendBroadcast(intent);
				} catch (IOException e) {
					e.printStackTrace();

					this.setStatus(PlaylistStatus.ERROR_SAVING);

					this.broadcastError(filename, null);
				}
			}
		}

		return;
	}

	// setStatus(PlaylistStatus)
	// Sets the most recent PlaylistStatus to status, saving the status to
	// shared preferences
	private void setStatus(final PlaylistStatus status) {
		final SharedPreferences prefs;
		final SharedPreferences.Editor editor;

		this.status = status;

		// The status is persisted so the static isLoading, isSaving and isExpanding can read it
		// from other components. A value left by an earlier run stays until the next setStatus.
		prefs = this.getSharedPreferences(Audio545603_PlaylistManager.SHARED_PREFERENCES, Context.MODE_PRIVATE);

		if (prefs != null) {
			editor = prefs.edit();

			if (editor != null) {
				editor.putString("STATUS", status.name());
				// commit() writes synchronously, so the new status is stored before any broadcast
				// that follows.
				editor.commit();
			}
		}

		return;
	}

	// broadcastError(String, String)
	// Broadcasts an error message in response to an ACTION_LOAD,
	// ACTION_EXPAND or ACTION_SAVE Intent
	private void broadcastError(final String filename, final String id) {
		final Intent intent;

		intent = new Intent();

		intent.setAction(Audio545603_PlaylistManager.BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status comes from the last setStatus call, so callers must set the error status
		// before calling this method.
		intent.putExtra(Audio545603_PlaylistManager.EXTRA_STATUS, this.status.name()); // The last set status

		if (filename != null) {
			intent.putExtra(Audio545603_PlaylistManager.EXTRA_FILENAME, filename); // Load and save errors
		}

		if (id != null) {
			intent.putExtra(Audio545603_PlaylistManager.EXTRA_PLAYLIST_ID, id); // Expansion errors
		}

		this.broadcastManager.sendBroadcast(intent);

		return;
	}

	// onCreate()
	// Called once when the Service is created
	@Override
	public void onCreate() {
		super.onCreate();
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
		return;
	}

	// onDestroy()
	// Sends a cancel command to any active loading or expanding task
	@Override
	public void onDestroy() {
		// A write in progress is not cancelled here, so a save runs to completion. Loads and
		// expansions are cancelled.
		if (this.status != PlaylistStatus.SAVING && this.loader != null) {
			if (this.loader.isPending() || this.loader.isRunning()) {
				this.loader.state = Playlist.PlaylistStore.LoadState.CANCELLED;
			}
		}

		if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
			this.expander.cancel();
		}

		super.onDestroy();

		return;
	}

	// onHandleIntent(Intent)
	// Called for each action sent to the service to do work
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			// Bail
		} else {
			String action = intent.getAction();

			if (Audio545603_PlaylistManager.ACTION_LOAD.equals(action)) {
				PlaylistStatus status = PlaylistStatus.LOADING;

				this.setStatus(status);

				final String filename = intent.getStringExtra(Audio545603_PlaylistManager.EXTRA_FILENAME);
				// Defaults to one day
				final long maxAge = intent.getLongExtra(
						Audio545603_PlaylistManager.EXTRA_MAX_AGE_MILLISECS,
						86400000L);

				if (filename == null || "".equals(filename)) {
					status = PlaylistStatus.ERROR_LOADING;
					this.setStatus(status);

					this.broadcastError(filename, null);
				} else {
					final Playlist playlist;

					// Loads the playlist
					playlist = this.loadPlaylist(filename, maxAge);

					// Bail if this action was cancelled, or if the loader or
					// the expander was cancelled; broadcast an error
					if (this.cancelled || (this.loader != null && this.loader.isCancelled())
							|| (this.expander != null && this.expander.isCancelled())) {
						// This cancellation check comes before the null check, so a cancelled load
						// reports CANCELLED_LOADING rather than PLAYLIST_NOT_LOADED.
						status = PlaylistStatus.CANCELLED_LOADING;
						this.setStatus(status);

						this.broadcastError(filename, null);
					} else if (playlist == null) {
						// Reached when the playlist is stale, missing or unreadable. EXTRA_STATUS
						// tells these cases apart.
						final Intent broadcastIntent;

						broadcastIntent = new Intent();

						broadcastIntent.setAction(Audio545603_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(Audio545603_PlaylistManager.EXTRA_STATUS, this.status.name());
						broadcastIntent.putExtra(Audio545603_PlaylistManager.EXTRA_FILENAME, filename);

						this.broadcastManager.sendBroadcast(broadcastIntent);
					} else if (playlist != null) {
						final Intent broadcastIntent;

						broadcastIntent = new Intent();

						broadcastIntent.setAction(Audio545603_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

						// Set a static var
						Audio545603_PlaylistManager.currentPlaylist = playlist;

						broadcastIntent.putExtra(Audio545603_PlaylistManager.EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(Audio545603_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);

						this.broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
			} else if (Audio545603_PlaylistManager.ACTION_EXPAND.equals(action)) {
				PlaylistStatus status = PlaylistStatus.EXPANDING;

				this.setStatus(status);

				// Use the current static Playlist
				final Playlist currentPlaylist = Audio545603_PlaylistManager.currentPlaylist;

				if (currentPlaylist == null) {
					status = PlaylistStatus.ERROR_EXPANDING;
					this.setStatus(status);

					// With no current playlist there is neither a filename nor an id to put in the
					// error.
					this.broadcastError(null, null);
				} else {
					// Store the playlist's id in case expansion is cancelled or
					// fails
					final String id = currentPlaylist.id;

					// All four resource ids must be supplied by the sender. 0 is what a missing
					// extra yields.
					final int filesResId = intent.getIntExtra(
							Audio545603_PlaylistManager.EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(
							Audio545603_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(
							Audio545603_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(
							Audio545603_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent
							.getStringExtra(Audio545603_PlaylistManager.EXTRA_FILENAME);
					final boolean saveAfterExpandingDefault = false;
					// A null filename passes this check. savePlaylist then sets ERROR_SAVING and
					// broadcasts an error.
					final boolean saveAfterExpanding = !"".equals(filename)
							&& intent.getBooleanExtra(
									Audio545603_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING,
									saveAfterExpandingDefault);
					Playlist playlist = null;

					// Bail if this action was cancelled
					if (this.cancelled) {
						status = PlaylistStatus.CANCELLED_EXPANDING;
						this.setStatus(status);

						this.broadcastError(null, currentPlaylist.id);
						return;
					} else {
						final Resources resources;

						resources = this.getResources();

						if (resources != null) {
							this.expander = new Playlist.PlaylistExpander(currentPlaylist.id,
									currentPlaylist.name);

							if (this.expander != null) {
								// Run the expander
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources
										.getStringArray(descriptionsResId);
								final String[] trackTypes = resources
										.getStringArray(trackTypesResId);

								// Copy the current playlist's fields to the
								// expander
								this.expander.description = currentPlaylist.description;

								this.expander.version = currentPlaylist.version;
								this.expander.artwork = currentPlaylist.artwork;
								this.expander.category = currentPlaylist.category;

								playlist = this.expander.addTracks(files, titles,
										descriptions, trackTypes).build();
							}
						}
					}

					// Bail if the expander was cancelled, broadcast an error
					if (this.expander != null && this.expander.isCancelled()) {
						// Cancellation is checked before the result, so a cancelled expansion
						// reports CANCELLED_EXPANDING even if a playlist was built.
						status = PlaylistStatus.CANCELLED_EXPANDING;
						this.setStatus(status);

						this.broadcastError(null, id);
					} else if (playlist != null) {
						status = PlaylistStatus.EXPANDED;
						this.setStatus(status);

						// Hand the playlist to the audio service
						AudioService.onPlaylistExpanded(currentPlaylist);

						final Intent broadcastIntent;

						broadcastIntent = new Intent();

						broadcastIntent.setAction(Audio545603_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

						// Set a static var
						Audio545603_PlaylistManager.currentPlaylist = playlist;

						broadcastIntent.putExtra(Audio545603_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);

						this.broadcastManager.sendBroadcast(broadcastIntent);

						// The save runs after the EXPANDED broadcast. Receivers therefore see
						// PLAYLIST_EXPANDED first, and the stored status ends as SAVED or
						// ERROR_SAVING rather than EXPANDED.
						if (saveAfterExpanding) {
							this.savePlaylist(playlist, filename);
						}
					} else {
						status = PlaylistStatus.ERROR_EXPANDING;
						this.setStatus(status);

						this.broadcastError(null, id);
					}
				}
			} else if (Audio545603_PlaylistManager.ACTION_SAVE.equals(action)) {
				Playlist playlist;

				PlaylistStatus status = PlaylistStatus.SAVING;

				this.setStatus(status);

				// Use the current static Playlist

				playlist = Audio545603_PlaylistManager.currentPlaylist;

				// Saves whatever playlist was last loaded, expanded or set. If none, savePlaylist
				// reports ERROR_SAVING.
				String filename = intent.getStringExtra(Audio545603_PlaylistManager.EXTRA_FILENAME);

				// Save the playlist
				this.savePlaylist(playlist, filename);

			} else if (Audio545603_PlaylistManager.ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand()
			}
		}

		return;
	}

	// onStartCommand(Intent, int, int)
	// Handles ACTION_CANCEL as soon as it arrives, before queued work
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();

			if (Audio545603_PlaylistManager.ACTION_CANCEL.equals(action)) {
				// Cancel currently executed operations, etc.

				this.cancelled = true; // Checked by onHandleIntent()

				if (this.loader != null) {
					this.loader.state = Playlist.PlaylistStore.LoadState.CANCELLED;
				}

				if (this.expander != null) {
					this.expander.cancel();
				}

				// Call stopSelf() to end the Service
				this.stopSelf();
			}
		}

		// The cancel Intent is still queued by IntentService and later reaches onHandleIntent,
		// where it does nothing.
		return super.onStartCommand(intent, flags, startId);
	}

	// isSaving(Context)
	// True if saving or expanding is in progress
	static boolean isSaving(ContextWrapper context) {
		final PlaylistStatus status;
		boolean result;

		status = getStatus(context);
		// EXPANDING counts here because an expansion can end in a save.
		result = status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;

		return result;
	}

	// isExpanding(Context)
	// True if expanding is in progress
	static boolean isExpanding(ContextWrapper context) {
		final PlaylistStatus status;
		boolean result;

		status = getStatus(context);
		result = status == PlaylistStatus.EXPANDING;

		return result;
	}

	// getCurrentPlaylist()
	// Returns the current playlist or null
	static Playlist getCurrentPlaylist() {
		Playlist result;

		result = Audio545603_PlaylistManager.currentPlaylist;

		return result;
	}

	// isLoading(Context)
	// True if loading or expanding is in progress
	static boolean isLoading(ContextWrapper context) {
		final PlaylistStatus status;
		boolean result;

		status = getStatus(context);
		// EXPANDING counts here because an expansion replaces the current playlist.
		result = status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;

		return result;
	}
}
