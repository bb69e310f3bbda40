/*
 * Shows a list of sound tracks in a RecyclerView and plays them through a bound SoundboardService.
 * Each row also offers sharing, a track information dialog, downloading, and setting the track as
 * ringtone, notification or alarm sound. The playlist is built at once from four string-array
 * resources, or, when it is expandable, loaded from or expanded into a JSON file by
 * Audio545608_PlaylistManager, which hands the result back through its shared static playlist and
 * a local broadcast handled by PlaylistManagerReceiver. onStart binds the playback service and
 * registers three local receivers, and onStop saves the playlist, unbinds and unregisters, so
 * audioService is tested before use. Playback stops when the user leaves the screen, except when
 * the screen is only being recreated for a configuration change.
 */
package com.cynelia.fartsoundsprank;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * TrackAdapter calls back into this activity: a row tap arrives in onItemClick, and a long press
 * builds the row's menu through onCreateItemContextMenu, whose choice comes back in
 * onContextItemSelected. Clicks on player views arrive in onClick, keyed by view id.
 */
public class Audio545608 extends AndromoActivity implements View.OnClickListener, TrackAdapter.ItemClickListener, TrackAdapter.ContextMenuListener {

	private static boolean initialized = true;

	/**
	 * Static, so every instance of this screen shares one helper; isParentReachable delegates to
	 * it.
	 */
	private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();

	/**
	 * Set only by playbackConnection once the service connects, and cleared in onDestroy. It can
	 * be null at many points, so uses are guarded by a null test, by isPlayingPlaylist or by a
	 * flag that implies it is set.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioReceiver;
	private boolean cacheBound;
	/**
	 * Filled in by cacheConnection. While it is null, the download, queue and delete actions start
	 * AudioCacheService with an intent instead of calling it directly.
	 */
	private AudioCacheService cacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Cancelled and dropped in onStop, so a reconcile pass started for this screen is told to stop
	 * once the screen is no longer visible.
	 */
	private CacheRefreshTask cacheRefreshTask;

	/**
	 * The view inflated for dialog 2. updateTrackDetails fills it, and onSaveInstanceState reads
	 * the scroll offset of its text from it.
	 */
	private View trackInfoView;
	/**
	 * Scroll offset of the track info text, saved under "TrackInfoScrollY" and reapplied after the
	 * description is set. prepareTrackDetailsDialog resets it to 0 for each new lookup.
	 */
	int trackInfoScrollY;
	/**
	 * The info dialog's text is kept in fields rather than only in the view, so the dialog can be
	 * refilled after the activity is recreated. Each value travels through the saved-state bundle
	 * under its own key.
	 */
	String detailsTitle;
	String detailsAlbum;
	String detailsArtist;
	String detailsYear;
	String detailsComment;
	String detailsDescription;
	/**
	 * Track whose information is being fetched. A non-null value after restore means a lookup was
	 * interrupted, which makes onCreate load the playlist with a max age of 0 instead of one day.
	 */
	AudioItem pendingItem;
	/**
	 * Background lookup started by onPrepareDialog. It is cancelled when the progress dialog is
	 * cancelled or the activity is destroyed, and cleared in onTrackLookupResult.
	 */
	PendingTask pendingTask;
	/**
	 * Compared by isNewUrl: a live stream whose url equals this value is not looked up again and
	 * gets empty metadata. It is kept across recreation under the "LastBad7Html" key.
	 */
	volatile String lookupError;

	/**
	 * True when the track arrays describe a playlist that Audio545608_PlaylistManager loads or
	 * expands, rather than one built directly. It decides whether onStop saves the playlist and
	 * onRestart reloads it.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, track 0 is played once the service connects or the adapter is refreshed, and the
	 * flag is then cleared.
	 */
	private boolean playOnConnect;
	/**
	 * Set in onRetainCustomNonConfigurationInstance, which the framework calls only when the
	 * activity is torn down to be recreated, and cleared in onPause. onDestroy and onUserLeaveHint
	 * read it so a rotation does not stop playback.
	 */
	private boolean configChanging;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Menu item whose action view shows refresh progress. It is null until the options menu is
	 * built, and stays null when needRefreshAction removed the entry.
	 */
	private MenuItem refreshItem;
	/**
	 * Remembers a showRefreshAction call made before refreshItem existed, so onCreateOptionsMenu
	 * can expand the progress view once the menu is ready. It is saved across recreation.
	 */
	private boolean progressWhenReady;
	/**
	 * Whether the options menu keeps its refresh entry; it is set only for expandable playlists.
	 */
	private boolean needRefreshAction;

	/**
	 * True while the track info dialog is meant to be visible. Its OK and cancel handlers clear
	 * it, and it is saved so the dialog content can be rebuilt after recreation.
	 */
	boolean showingDetails;

	private Playlist playlist;
	private CacheController cacheController;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView trackTitleView;
	private int toolbarSwatch;
	private String statusText;

	/**
	 * String resource id of the app label, used in share text when no track text is available. It
	 * is resolved in onCreate only while still -1.
	 */
	int fallbackId = -1;

	/**
	 * A sound request waiting for a permission decision: the menu constant and the row position.
	 * Both go back to -1 when the request completes, is refused or its dialog is cancelled.
	 */
	private int pendingType = -1;
	private int pendingIndex = -1;

	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * One toast reused by setRepeatMode, so quick repeated changes replace the text instead of
	 * queueing several toasts.
	 */
	private Toast toast = null;
	private int pendingProgress = -536870913;
	private int pendingDuration = -536870913;

	/**
	 * serviceBound is set when the connection reports in, and bindPending when bindService is
	 * called. This keeps onStart from binding twice before the connection arrives, and lets onStop
	 * unbind if either is set.
	 */
	private boolean serviceBound = false;
	private boolean bindPending = false;

	/**
	 * Switches for the row context menu. onCreateItemContextMenu adds entries only for enabled
	 * switches, and onContextItemSelected ignores disabled ones.
	 */
	private boolean ringtoneOption = true;
	private boolean notificationOption = true;
	private boolean alarmOption = true;
	private boolean shareOption = true;
	private boolean shareMenuOption = true;

	private boolean blinkVisible = false;
	private final Handler handler = new Handler();
	/**
	 * Display rotation captured in onCreate; onPause compares against it to tell a rotation from
	 * the user leaving. It stays -1 when no display was found.
	 */
	private int startRotation = -1;
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra, -1 for none. It is reset to
	 * -1 as soon as it is used, so it fires once.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Context menu group ids. The first three also serve as permission request codes in
	 * requestSetSound, so onRequestPermissionsResult can tell which sound was asked for.
	 */
	private static final int MENU_ITEM_RINGTONE = 1;
	private static final int MENU_ITEM_NOTIFICATION_SOUND = 2;
	private static final int MENU_ITEM_ALARM_SOUND = 3;
	private static final int MENU_ITEM_SHARE = 4;
	private static final int MENU_ITEM_TRACK_INFO = 6;
	private static final int MENU_ITEM_DOWNLOAD_AND_PLAY = 11;
	private static final int MENU_ITEM_DOWNLOAD = 12;
	private static final int MENU_ITEM_CANCEL_DOWNLOAD = 13;
	private static final int MENU_ITEM_PLAY = 14;
	private static final int MENU_ITEM_PLAY_START = 15;
	private static final int MENU_ITEM_PAUSE = 16;
	private static final int MENU_ITEM_STOP = 17;
	private static final int MENU_ITEM_RESET = 18;
	private static final int MENU_ITEM_DELETE = 19;

	/**
	 * Values passed to SetRingtoneService as the RINGTONE_TYPE extra and mapped to a display name
	 * by getSoundTypeName. requestSetSound translates menu ids 1, 2 and 3 into 1, 2 and 4.
	 */
	private static final int SOUND_TYPE_RINGTONE = 1;
	private static final int SOUND_TYPE_NOTIFICATION = 2;
	private static final int SOUND_TYPE_ALARM = 4;

	/**
	 * Binding callbacks for the playback service, bound in onStart and playTrack and released in
	 * onStop.
	 */
	private ServiceConnection playbackConnection = new ServiceConnection() {

		// Shares state with the service without overriding it. A service with no playlist, or an
		// empty one, receives this playlist. A service already holding the same playlist gives its
		// own instance back, so the list shows the service's current track. A different playlist
		// is left alone. Then the launch track is played, or track 0 when playOnConnect is set.
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceRef.get();
			serviceBound = true;
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 1;
					audioService.setAutoPlay(false);
				} else if (playlist.isSameAs(servicePlaylist)) {
					// Adopting the service's object keeps the current index and state the service
					// already has, and the adapter is switched to that same object.
					playlist = servicePlaylist;
					audioService.playerType = 1;
					audioService.setAutoPlay(false);
					TrackAdapter adapter = (TrackAdapter) recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(servicePlaylist);
					}
				}

				// The launch track wins over playOnConnect. Both are cleared after use, so a
				// reconnect does not restart playback.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					playOnConnect = false;
				} else if (playOnConnect) {
					playTrack(0);
					playOnConnect = false;
				}
			}
		}

		// Only the flag changes; audioService keeps its last reference until onDestroy.
		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	/**
	 * Cache service callbacks. On connect the service is pointed at the shared "audio_cache.dat"
	 * file, and the entries in this screen's own cache file are merged into it.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			cacheService = (AudioCacheService) binder.serviceRef.get();
			cacheBound = true;
			cacheService.changeCacheFile("audio_cache.dat");
			cacheService.mergeCache("Audio545608_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cacheController = null;
		}
	};

	/**
	 * Blinks the current-time label: each tick flips its visibility. The first tick hides it,
	 * because blinkVisible starts false.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = ! blinkVisible;
			}
		}
	});

	// Updates the seek bar every second while the track is playing.
	private Runnable seekBarUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null && seekBar != null) {
				int position = audioService.getCurrentPosition();
				// A position of -1 is passed to the bar as is, while the label shows "0:00"
				// instead of a formatted value.
				if (position != -1) {
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				} else {
					seekBar.setProgress(position);
					setCurrentTimeText("0:00");
				}
				// The runnable posts itself again only while the service plays. It stops on its
				// own when playback pauses or ends, and must be posted again to resume.
				if (audioService.isPlaying()) {
					seekBar.postDelayed(seekBarUpdater, 1000L);
				}
			}
		}
	};

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Soundboard";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio545608_activity_title);
	}

	/**
	 * Parent class names for up navigation come from the activity_000_classes string array.
	 */
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		return navigationHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * A swatch of -1 means none was found, so the previous toolbarSwatch is kept.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatch, int swatchText) {
		if (swatch != -1) {
			toolbarSwatch = swatch;
		}
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Order matters here. The list views must exist before refreshAdapter can run. Saved state
	 * must be read before the playlist source is chosen, because a restored info dialog changes
	 * the load age passed to loadPlaylist.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio545608_activity_title);
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// fallbackId starts at -1, so the label id is looked up only on the first create of this
		// instance.
		if (fallbackId == -1) {
			fallbackId = AppInfo.getLabelResId(this);
		}

		boolean gettingTrackInfo = false;
		// Restores what onSaveInstanceState wrote, so each key must match the one used there. A
		// restored info dialog or a pending lookup marks this create as a track info recreation.
		if (savedInstanceState != null) {
			showingDetails = savedInstanceState.getBoolean("ShowingTrackInfo");
			gettingTrackInfo = showingDetails;
			lookupError = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				gettingTrackInfo = true;
			}
			detailsTitle = savedInstanceState.getString("TrackInfoTitle");
			detailsAlbum = savedInstanceState.getString("TrackInfoAlbum");
			detailsArtist = savedInstanceState.getString("TrackInfoArtist");
			detailsYear = savedInstanceState.getString("TrackInfoYear");
			detailsComment = savedInstanceState.getString("TrackInfoShoutcast");
			detailsDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// Puts the last status or error text back into the title view.
			if (statusText != null) {
				showStatus(statusText);
			}
			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		// A recreated screen does not play the launch track again.
		if (intent != null && savedInstanceState == null) {
			// Only a fresh launch reads the launch track; -1 means none was requested.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		playOnConnect = false;

		// When the playlist manager is already loading, no new load is started. On a fresh start
		// the expandable flag is still computed so the refresh entry appears, and while an
		// expansion runs the progress view is shown.
		if (Audio545608_PlaylistManager.isLoading(this)) {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio545608_track_types,
						R.array.Audio545608_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio545608_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		} else {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio545608_track_types,
					R.array.Audio545608_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// Loads the saved JSON playlist, accepting a copy up to 86,400,000 ms (one day)
				// old. While a track info dialog is being restored, 0 is passed instead.
				loadPlaylist(! showingDetails && ! gettingTrackInfo ? 86400000L : 0L);
			} else {
				// Non-expandable playlists are built at once from the four track arrays, using
				// manual updates, the stored shuffle and repeat modes, and this class name as id.
				// They are then shown.
				Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
				playlistExpander.name = "Audio545608/playlist_987297_856181_545608";
				Playlist.PlaylistExpander loadedExpander = playlistExpander.fromResources(this,
						R.array.Audio545608_track_files,
						R.array.Audio545608_track_titles,
						R.array.Audio545608_track_descriptions,
						R.array.Audio545608_track_types);
				loadedExpander.updateMode = Playlist.UpdateMode.MANUAL;
				loadedExpander.shuffleMode = getShuffleMode();
				loadedExpander.repeatMode = getRepeatMode();
				loadedExpander.id = getClass().getName();
				playlist = loadedExpander.build();
				refreshAdapter();
			}
		}

		// Volume keys change the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		// Rotation at creation, which onPause compares against.
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			startRotation = display.getRotation();
		}
	}

	/**
	 * The share entry is forced into the toolbar with a share icon, or removed when
	 * shareMenuOption is off. The refresh entry survives only when needRefreshAction is set. A
	 * refresh started before the menu existed is shown now through progressWhenReady.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.soundboard_list_options_menu, menu);
		if (shareMenuOption) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (progressWhenReady) {
				showRefreshAction();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Checks the repeat submenu entry that matches the stored repeat mode; an unmatched mode
	 * leaves the "off" entry as the one checked.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode repeat = getRepeatMode();
				int checkId = R.id.repeat_mode_off;
				switch (repeat) {
					case OFF:
						checkId = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						checkId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						checkId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				MenuItem menuItem = subMenu.findItem(checkId);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Entries handled here return true. Anything else, including both shuffle entries, goes to the
	 * superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
			// Saves the scroll row first so the rebuilt list can return to it, then asks the
			// manager to expand the playlist again.
			case R.id.refresh:
				saveScrollPosition();
				expandPlaylist();
				eventKey();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				handled = true;
				break;
			// Share text comes from the best source available. First the service's now-playing
			// text plus the track url if shareable, then the playlist's current track, then the
			// app label. For example, now-playing "Boom" with a shareable url u gives
			// listening_to("Boom") followed by a space and u.
			case R.id.share: {
				String message = "";
				if (audioService != null && audioService.hasNowPlaying()) {
					String title = audioService.getNowPlayingText();
					// The placeholder text for no track is skipped, so it is never shared as a
					// title.
					if (title != null && title.length() > 0 && ! title.equals(getString(R.string.no_track))) {
						message = getString(R.string.listening_to, title);
					}
					AudioItem track = audioService.getCurrentItem();
					if (track != null && track.hasShareableUrl()) {
						if (message.length() > 0) {
							message = message + " ";
						}
						message = message + track.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					AudioItem track = playlist.getCurrentItem();
					message = describeTrack(track);
				}
				if (message.length() == 0) {
					String itemName = AppInfo.getLabel(this, fallbackId);
					message = getString(R.string.listening_to, itemName);
				}
				Intent i = new Intent(Intent.ACTION_SEND);
				i.setType("text/plain");
				i.putExtra(Intent.EXTRA_TEXT, message);
				startActivity(i);
				handled = true;
				break;
			}
			// Always answers with the "no current track" toast.
			case R.id.goto_current_track: {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			}
			// Repeat changes need a playlist; without one, the item falls through to the
			// superclass.
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			case R.id.shuffle_mode_off: {
				handled = false;
				break;
			}
			case R.id.shuffle_mode_on: {
				handled = false;
				break;
			}
		}
		if (! handled) {
			if (super.onOptionsItemSelected(item)) {
				return true;
			}
			return false;
		}
		return true;
	}

	/**
	 * Stops playback when the screen is left in the rotation it was created in. If the rotation
	 * changed, the pause is treated as part of a rotation and playback continues. For example,
	 * created at rotation 0 and paused at rotation 1: nothing is stopped.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		if (audioService != null && audioService.isPlaying()) {
			Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
			if (display != null) {
				int rotation = display.getRotation();
				if (startRotation == rotation) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			}
		}
		// Stores the first visible row for refreshAdapter to restore.
		saveScrollPosition();
		configChanging = false;
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Called only when the activity is destroyed to be recreated, before onDestroy, so the flag
	 * lets onDestroy keep playback running.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Stops playback unless the destroy is part of a configuration change. It also cancels any
	 * track info lookup and drops the service reference before the superclass finishes.
	 */
	@Override
	protected void onDestroy() {
		if (audioService != null && ! configChanging) {
			if (audioService.isPlaying()) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
		}

		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Saves everything onCreate restores. The scroll offset is read from the live dialog only
	 * while it is shown; otherwise no offset is written and onCreate falls back to 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lookupError);
		outState.putBoolean("ShowingTrackInfo", showingDetails);
		if (showingDetails && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", detailsTitle);
		outState.putString("TrackInfoAlbum", detailsAlbum);
		outState.putString("TrackInfoArtist", detailsArtist);
		outState.putString("TrackInfoYear", detailsYear);
		outState.putString("TrackInfoShoutcast", detailsComment);
		outState.putString("TrackInfoDescription", detailsDescription);
		outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	// Writes the details fields into the track info dialog while it is shown.
	void updateTrackDetails() {
		if (showingDetails && trackInfoView != null) {
			TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
			if (textView != null) {
				// A null or empty title shows the "track has no title" text instead.
				textView.setText(detailsTitle != null && detailsTitle.length() > 0? detailsTitle : getString(R.string.track_has_no_title));
			}
			View headingView = trackInfoView.findViewById(R.id.artist_heading);
			View lineView = trackInfoView.findViewById(R.id.artist_line);
			TextView valueView = (TextView) trackInfoView.findViewById(R.id.artist_text);
			// Each of the five optional fields follows the same rule. A non-empty value shows its
			// heading, divider and text. A null or empty value hides all three with GONE, so no
			// blank gap remains in the dialog.
			if (detailsArtist != null && detailsArtist.length() > 0) {
				if (headingView != null) {
					headingView.setVisibility(View.VISIBLE);
				}
				if (lineView != null) {
					lineView.setVisibility(View.VISIBLE);
				}
				if (valueView != null) {
					valueView.setText(detailsArtist);
					valueView.setVisibility(View.VISIBLE);
				}
			} else {
				if (headingView != null) {
					headingView.setVisibility(View.GONE);
				}
				if (lineView != null) {
					lineView.setVisibility(View.GONE);
				}
				if (valueView != null) {
					valueView.setVisibility(View.GONE);
				}
			}
			headingView = trackInfoView.findViewById(R.id.album_heading);
			lineView = trackInfoView.findViewById(R.id.album_line);
			valueView = (TextView) trackInfoView.findViewById(R.id.album_text);
			if (detailsAlbum != null && detailsAlbum.length() > 0) {
				if (headingView != null) {
					headingView.setVisibility(View.VISIBLE);
				}
				if (lineView != null) {
					lineView.setVisibility(View.VISIBLE);
				}
				if (valueView != null) {
					valueView.setText(detailsAlbum);
					valueView.setVisibility(View.VISIBLE);
				}
			} else {
				if (headingView != null) {
					headingView.setVisibility(View.GONE);
				}
				if (lineView != null) {
					lineView.setVisibility(View.GONE);
				}
				if (valueView != null) {
					valueView.setVisibility(View.GONE);
				}
			}
			headingView = trackInfoView.findViewById(R.id.year_heading);
			lineView = trackInfoView.findViewById(R.id.year_line);
			valueView = (TextView) trackInfoView.findViewById(R.id.year_text);
			if (detailsYear != null && detailsYear.length() > 0) {
				if (headingView != null) {
					headingView.setVisibility(View.VISIBLE);
				}
				if (lineView != null) {
					lineView.setVisibility(View.VISIBLE);
				}
				if (valueView != null) {
					valueView.setText(detailsYear);
					valueView.setVisibility(View.VISIBLE);
				}
			} else {
				if (headingView != null) {
					headingView.setVisibility(View.GONE);
				}
				if (lineView != null) {
					lineView.setVisibility(View.GONE);
				}
				if (valueView != null) {
					valueView.setVisibility(View.GONE);
				}
			}
			headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
			lineView = trackInfoView.findViewById(R.id.shoutcast_line);
			valueView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
			if (detailsComment != null && detailsComment.length() > 0) {
				if (headingView != null) {
					headingView.setVisibility(View.VISIBLE);
				}
				if (lineView != null) {
					lineView.setVisibility(View.VISIBLE);
				}
				if (valueView != null) {
					valueView.setText(detailsComment);
					valueView.setVisibility(View.VISIBLE);
				}
			} else {
				if (headingView != null) {
					headingView.setVisibility(View.GONE);
				}
				if (lineView != null) {
					lineView.setVisibility(View.GONE);
				}
				if (valueView != null) {
					valueView.setVisibility(View.GONE);
				}
			}
			headingView = trackInfoView.findViewById(R.id.description_heading);
			lineView = trackInfoView.findViewById(R.id.description_line);
			valueView = (TextView) trackInfoView.findViewById(R.id.description_text);
			if (detailsDescription != null && detailsDescription.length() > 0) {
				if (headingView != null) {
					headingView.setVisibility(View.VISIBLE);
				}
				if (lineView != null) {
					lineView.setVisibility(View.VISIBLE);
				}
				if (valueView != null) {
					valueView.setText(detailsDescription);
					valueView.setVisibility(View.VISIBLE);

					// The saved offset is applied in a posted runnable because the new description
					// has not been laid out yet. Scrolling at once would be limited to the old
					// content height.
					final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
					if (scrollView != null) {
						scrollView.post(new Runnable() {
							public void run() {
								scrollView.scrollTo(0, trackInfoScrollY);
							}
						});
					}
				}
			} else {
				if (headingView != null) {
					headingView.setVisibility(View.GONE);
				}
				if (lineView != null) {
					lineView.setVisibility(View.GONE);
				}
				if (valueView != null) {
					valueView.setVisibility(View.GONE);
				}
			}
		}
	}

	/**
	 * Runs each time a managed dialog is shown. Dialog 2 is refilled from the detail fields.
	 * Dialog 3 starts the lookup for pendingItem, so a progress dialog restored after recreation
	 * starts its lookup again.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			updateTrackDetails();
		} else if (id == 3) {
			final AudioItem item = pendingItem;
			if (item != null) {
				// Live streams are queried by url with UrlLoadTask. If the url matches
				// lookupError, the info dialog opens at once with empty metadata instead.
				if (item.type.isLiveStream()) {
					if (isNewUrl(item.uri)) {
						pendingItem = item;
						ResultCallbacks.LoadListener listener = new ResultCallbacks.LoadListener() {
							@Override
							public void onLoaded(TrackMetadata metadata) {
								onTrackLookupResult(item, metadata);
							}
						};
						UrlLoadTask task = new UrlLoadTask(listener);
						pendingTask = task;
						task.execute(new String[] {item.uri});
					} else {
						onTrackLookupResult(item, TrackMetadata.empty());
					}
				} else {
					// Other tracks are read by AssetLoadTask when bundled as an asset, or
					// StreamLoadTask otherwise. Either way the result is shown with empty
					// metadata, so the dialog carries the item's title and description.
					pendingItem = item;
					TrackDetailsListener listener = new TrackDetailsListener() {
						@Override
						public void onTrackDetails(TrackInfo metaData) {
							onTrackLookupResult(item, TrackMetadata.empty());
						}
					};
					if (item.isAsset()) {
						AssetLoadTask task = new AssetLoadTask(listener);
						pendingTask = task;
						AssetFileDescriptor afd = null;
						AssetManager am = getAssets();
						try {
							// Asset paths are relative to the playlist folder: folder "sounds" and
							// uri "a.mp3" open "sounds/a.mp3", while a null or empty folder opens
							// "a.mp3".
							String uri = item.uri;
							String assetPath = playlist.folder;
							if (assetPath == null || "".equals(assetPath)) {
								assetPath = uri;
							} else {
								assetPath = assetPath + "/" + uri;
							}
							afd = am.openFd(assetPath);
							task.execute(new AssetFileDescriptor[] {afd});
						} catch (IOException x) {
							x.printStackTrace();
							// A missing asset clears the pending state. Removing dialog 3 and the
							// toast are posted so they run after the dialog being prepared has
							// finished preparing.
							pendingTask = null;
							pendingItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(3);
										String message = getString(R.string.error_trying_to_get_track_information_param, item.title);
										Toast.makeText(Audio545608.this, message, Toast.LENGTH_LONG).show();
									}
								});
							}
						}
					} else {
						StreamLoadTask task = new StreamLoadTask(listener);
						pendingTask = task;
						task.execute(new String[] {item.uri});
					}
				}
			} else if (handler != null) {
				// With no item to look up, as when a progress dialog is restored without one, the
				// dialog is removed on the next turn of the main loop.
				handler.post(new Runnable() {
					@Override
					public void run() {
						removeDialog(3);
					}
				});
			}
		}
	}

	/**
	 * Builds each managed dialog once; later showings reuse it and go through onPrepareDialog
	 * first.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case 2: {
				// Kept in trackInfoView so updateTrackDetails and onSaveInstanceState can reach
				// the dialog's views.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int id) {
										// Clearing showingDetails keeps a later recreation from
										// rebuilding the dialog content.
										showingDetails = false;
									}
								}
						)
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								showingDetails = false;
							}
						}
						)
						.create();
				break;
			}
			case 3: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								// Cancelling stops the running lookup and removes dialog 3, so the
								// next request builds it anew. With no task running, nothing else
								// happens.
								if (pendingTask != null) {
									pendingTask.cancel(true);
									pendingTask = null;
									pendingItem = null;
									removeDialog(3);
								}
							}
						}
				);
				dialog = progressDialog;
				break;
			}
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	/**
	 * Reads the player type preference, binds the playback service once and registers the three
	 * local receivers. onStop undoes each step, and the null checks keep a repeated onStart from
	 * registering twice.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		if (! serviceBound && ! bindPending) {
			bindPending = true;
			// The bind intent carries the soundboard start action and player type 1, the same type
			// this activity writes into audioService.playerType.
			Intent intent = new Intent("com.cynelia.fartsoundsprank.soundboard.action.START", null, this, SoundboardService.class);
			intent.putExtra("com.cynelia.fartsoundsprank.extra.PLAYER_TYPE", 1);
			bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.cynelia.fartsoundsprank.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.cynelia.fartsoundsprank.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.cynelia.fartsoundsprank.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.cynelia.fartsoundsprank.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.cynelia.fartsoundsprank.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, intentFilter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.cynelia.fartsoundsprank.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.cynelia.fartsoundsprank.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.cynelia.fartsoundsprank.Audio545608.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.cynelia.fartsoundsprank.Audio545608.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.cynelia.fartsoundsprank.Audio545608.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.cynelia.fartsoundsprank.Audio545608.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.cynelia.fartsoundsprank.Audio545608.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, intentFilter);
			}
		}

	}

	/**
	 * Saves an expandable playlist unless the manager is still busy, then cancels the cache pass,
	 * unbinds and unregisters. The cached title view and seek bar are dropped so they are looked
	 * up again, and the refresh progress is collapsed.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if (playlistExpandable && ! Audio545608_PlaylistManager.isBusy(this)) {
			requestPlaylistSave();
		}
		if (cacheRefreshTask != null) {
			cacheRefreshTask.cancel(true);
			cacheRefreshTask = null;
		}
		if (serviceBound || bindPending) {
			unbindService(playbackConnection);
			serviceBound = false;
			bindPending = false;
		}
		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		trackTitleView = null;
		seekBar = null;
		hideRefreshAction();
	}

	/**
	 * After coming back from the background, an expandable playlist is updated from the manager's
	 * last status. An expanded playlist is expanded again, and a saved one is reloaded if its copy
	 * is under one day old.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio545608_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	/**
	 * Builds "soundboard_event" from the lower-cased activity type.
	 */
	private static String eventKey() {
		String key = "Soundboard".toLowerCase();
		return key + "_event";
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Leaving with Home or a switch to another app stops playback, except during a configuration
	 * change.
	 */
	@Override
	protected void onUserLeaveHint() {
		if (audioService != null && ! configChanging) {
			if (audioService.isPlaying()) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
		}
	}

	/**
	 * Builds share text for one track: the title, then artist, album and year in parentheses,
	 * separated by commas, for those present, then the url when shareable. For example, title "T",
	 * artist "A" and album "B" give "T (A, B)". With no title the url alone is used, and the
	 * result is always wrapped by the listening_to string.
	 */
	private String describeTrack(AudioItem track) {
		String description = "";
		if (track != null) {
			String title = track.title;
			if (title != null && title.length() > 0) {
				String artist = track.artist;
				String album = track.album;
				String year = track.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasArtist || hasAlbum || hasYear) {
					title += " (";
					if (hasArtist) {
						title += artist;
						if (hasAlbum) {
							title += ", ";
							title += album;
						}
						if (hasYear) {
							title += ", ";
							title += year;
						}
					} else if (hasAlbum) {
						title += album;
						if (hasYear) {
							title += ", ";
							title += year;
						}
					} else if (hasYear) {
						title += year;
					}
					title += ")";
				}
				if (track.hasShareableUrl()) {
					if (title.length() > 0) {
						title += " ";
					}
					title += track.uri;
				}
				description = title;
			} else {
				String url = track.uri;
				if (url != null && url.length() > 0) {
					description = track.uri;
				}
			}
		}
		return getString(R.string.listening_to, description);
	}

	/**
	 * Asks the manager to load "Audio545608_playlist.json" if the saved copy is no older than
	 * maxAge milliseconds. The outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in
	 * PlaylistManagerReceiver.
	 */
	private void loadPlaylist(long maxAge) {
		Intent i = new Intent(
				"com.cynelia.fartsoundsprank.Audio545608.PlaylistManager.action.LOAD",
				null,
				this,
				Audio545608_PlaylistManager.class
		);
		i.putExtra(
				"com.cynelia.fartsoundsprank.PlaylistManager.extra.FILENAME",
				"Audio545608_playlist.json"
		);
		i.putExtra(
				"com.cynelia.fartsoundsprank.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAge
		);
		startService(i);
	}

	/**
	 * Reads the repeat mode stored by setRepeatMode, defaulting to OFF. The later fallbacks apply
	 * only when the preferences object is null. A stored name that is not a RepeatMode constant
	 * makes valueOf throw IllegalArgumentException.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences preferences = getSharedPreferences("com.cynelia.fartsoundsprank.SoundBoardActivity", MODE_PRIVATE);
		if (preferences != null) {
			String modeName = preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(modeName);
		}
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	/**
	 * Returns SEQUENTIAL in every case, since the starting value is not null.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * Seeds the manager's shared playlist with one built only from this screen's name, id and
	 * modes. It then passes the resource ids of the track arrays so the manager can expand the
	 * playlist and save it to the JSON file. The refresh progress stays shown until
	 * PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
	 */
	private void expandPlaylist() {
		Intent i = new Intent(
				"com.cynelia.fartsoundsprank.Audio545608.PlaylistManager.action.EXPAND",
				null,
				this.getApplicationContext(),
				Audio545608_PlaylistManager.class
		);

		Playlist.PlaylistExpander playlistExpander;
		playlistExpander = new Playlist.PlaylistExpander(this);
		playlistExpander.name = "Audio545608/playlist_987297_856181_545608";
		playlistExpander.updateMode = Playlist.UpdateMode.MANUAL;
		playlistExpander.shuffleMode = getShuffleMode();
		playlistExpander.repeatMode = getRepeatMode();
		playlistExpander.id = getClass().getName();
		Audio545608_PlaylistManager.setSharedPlaylist(playlistExpander.build());
		i.putExtra(
				"com.cynelia.fartsoundsprank.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio545608_track_files
		);
		i.putExtra(
				"com.cynelia.fartsoundsprank.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio545608_track_titles
		);
		i.putExtra(
				"com.cynelia.fartsoundsprank.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio545608_track_descriptions
		);
		i.putExtra(
				"com.cynelia.fartsoundsprank.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio545608_track_types
		);
		i.putExtra(
				"com.cynelia.fartsoundsprank.PlaylistManager.extra.FILENAME",
				"Audio545608_playlist.json"
		);
		i.putExtra(
				"com.cynelia.fartsoundsprank.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true
		);
		startService(i);
		showRefreshAction();
	}

	// Hands the new playlist to the service, keeping the service's current track selected.
	private void attachPlaylist(Playlist newPlaylist) {
		// Nothing happens without a service or a new playlist. A service playing content that
		// isSameAs does not match is left untouched. Otherwise the current track carries over: the
		// service's own index is kept if it still points at its current item, or the item is
		// looked up in the new playlist, first as an item and then by url. For example, if the
		// service plays url u and the new playlist has u at index 4, index 4 becomes current.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.ensureInitialized();
				if (! servicePlaylist.contentEquals(playlist)) {
					if (! servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || ! AudioItem.areSameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem current = audioService.getCurrentItem();
						if (current != null) {
							index = newPlaylist.indexOf(current);
							if (index == -1) {
								index = newPlaylist.indexOfUrl(current.uri);
							}
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// Whenever the service had a playlist, its saved playback position is copied into
				// the new one before the hand-over.
				newPlaylist.savedPosition = audioService.getSavedPosition();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 1;
		}
	}

	/**
	 * Receives playback broadcasts registered in onStart; anything arriving while the service
	 * plays another playlist is ignored.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (! isPlayingPlaylist()) {
				return;
			}
			if ("com.cynelia.fartsoundsprank.broadcast.STATE_CHANGED".equals(action)) {

				intent.getStringExtra("com.cynelia.fartsoundsprank.extra.STATE");
				intent.getIntExtra("com.cynelia.fartsoundsprank.extra.PLAYER_TYPE", 0);
				// A state change redraws every row so the play and pause indicators follow the
				// service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}

			} else if ("com.cynelia.fartsoundsprank.broadcast.POSITION_CHANGED".equals(action)) {

				// Position updates move the seek bar and time label only once the bar has been
				// found.
				if (seekBar != null) {
					int position = intent.getIntExtra("com.cynelia.fartsoundsprank.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}

			} else if ("com.cynelia.fartsoundsprank.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

			} else if ("com.cynelia.fartsoundsprank.broadcast.TRACK_CHANGED".equals(action)) {

			} else if ("com.cynelia.fartsoundsprank.broadcast.ERROR".equals(action)) {
				// Errors go to the title view through showStatus, which also keeps them for the
				// saved state.
				String errorMessage = intent.getStringExtra("com.cynelia.fartsoundsprank.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					showStatus(errorMessage);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.cynelia.fartsoundsprank.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			} else if ("com.cynelia.fartsoundsprank.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Handles the manager's replies. A loaded or expanded playlist replaces the field, takes the
	 * stored repeat and shuffle modes, goes to the service through attachPlaylist and refreshes
	 * the list.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.cynelia.fartsoundsprank.Audio545608.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Decided before the playlist field is replaced. The service is handed the new
				// playlist outright only if it had none, or held the playlist this screen showed
				// until now. This also means audioService is non-null when it is used below.
				boolean hasApprovedPlaylist = false;
				if (audioService != null) {
					Playlist p = audioService.getPlaylist();
					hasApprovedPlaylist = p == null || p.isSameAs(playlist);
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist p = Audio545608_PlaylistManager.getSharedPlaylist();
				if (p != null) {
					playlist = p;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					attachPlaylist(playlist);
					refreshAdapter();
					// A loaded playlist is written back at once, so the saved copy carries the
					// current modes.
					requestPlaylistSave();
					if (hasApprovedPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 1;
					}
				}
				return;
			} else if ("com.cynelia.fartsoundsprank.Audio545608.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No usable saved copy exists, so the playlist is expanded from resources instead.
				expandPlaylist();
			} else if ("com.cynelia.fartsoundsprank.Audio545608.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean hasApprovedPlaylist = false;
				if (audioService != null) {
					Playlist p = audioService.getPlaylist();
					hasApprovedPlaylist = p == null || p.isSameAs(playlist);
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist p = Audio545608_PlaylistManager.getSharedPlaylist();
				if (p != null) {
					playlist = p;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					attachPlaylist(playlist);
					refreshAdapter();
					// No save is requested here, because expandPlaylist asked the manager to save
					// after expanding.
					if (hasApprovedPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 1;
					}
				}
				// Ends the refresh progress started by expandPlaylist.
				hideRefreshAction();
				return;
			} else if ("com.cynelia.fartsoundsprank.Audio545608.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.cynelia.fartsoundsprank.Audio545608.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.cynelia.fartsoundsprank.PlaylistManager.extra.STATUS");
				if (status != null) {
					// valueOf throws IllegalArgumentException on an unknown status name. Only
					// ERROR_EXPANDING has an effect: it collapses the refresh progress.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
						case ERROR_SAVING:
							break;
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							hideRefreshAction();
							return;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Reconciles the cache service's entry for each playlist track with the files on storage and
	 * with the service's playback state, off the main thread. The activity field must be set
	 * before execute, because doInBackground reads everything through it.
	 */
	final class CacheRefreshTask extends AsyncTask<Object, String, Boolean> {
		Audio545608 activity;

		@Override
		protected Boolean doInBackground(Object[] params) {
			boolean changed = false;
			if (activity.playlist != null && activity.cacheService != null) {
				// When verifyFiles is false, storage cannot be checked, so every cached entry is
				// treated as having no file. When download is false, queued entries are not queued
				// again.
				boolean verifyFiles = StorageChecker.isStorageAvailable();
				boolean download = StorageChecker.isDownloadAllowed();
				int count = activity.playlist.size();
				AudioItem playingTrack = null;
				// When the service plays this playlist, only its current item may keep a playing,
				// streaming or paused state; rows of other tracks lose those states.
				boolean isOwnPlaylist = false;
				if (activity.audioService != null) {
					isOwnPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					if (isOwnPlaylist) {
						playingTrack = activity.audioService.getCurrentItem();
					} else {
						playingTrack = AudioItem.empty();
					}
					for (int i = 0; i < count; i += 1) {
						if (isCancelled()) {
							break;
						}
						boolean match = false;
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String url = item.uri;
							match = item.isSameTrack(playingTrack);
							// Cache states are corrected in this order. A cached entry without its
							// file becomes not downloaded. A DOWNLOADED state without the cached
							// flag becomes NONE or cached, depending on the file. A queued entry
							// is queued again if downloads are allowed and it is downloadable and
							// not live. A playing or streaming state on any track but the
							// service's current one becomes STOPPED.
							if (activity.cacheService.contains(url)) {
								CacheItem cacheItem = activity.cacheService.getItem(url);
								if (cacheItem.cached) {
									if (! verifyFiles || ! activity.fileExists(cacheItem.fileName)) {
										activity.cacheService.setDownloaded(url, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.State.DOWNLOADED) {
									if (! verifyFiles || ! activity.fileExists(cacheItem.fileName)) {
										// The file from a previous session is missing and needs to be downloaded again.
										activity.cacheService.setStatus(url, CacheItem.State.NONE);
									} else {
										activity.cacheService.setDownloaded(url, true);
									}
									changed = true;
								}
								CacheItem.State state = cacheItem.state;
								if (download && state == CacheItem.State.QUEUED) {
									if (item.isDownloadable()) {
										if (! item.type.isLiveStream()) {
											activity.cacheService.queueDownload(item.uri);
										}
									}
								} else if ((state == CacheItem.State.PLAYING || state == CacheItem.State.STREAMING) && (! isOwnPlaylist || ! match)) {
									activity.cacheService.setStatus(url, CacheItem.State.STOPPED);
									changed = true;
								}
							}
							// The service's current track gets STREAMING or PLAYING while playing,
							// and PAUSED while paused. Otherwise its state stays as corrected
							// above.
							if (isOwnPlaylist && match) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setStatus(url, CacheItem.State.STREAMING);
									} else {
										activity.cacheService.setStatus(url, CacheItem.State.PLAYING);
									}
									changed = true;
								} else if (activity.audioService.isPaused()) {
									activity.cacheService.setStatus(url, CacheItem.State.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// Without a service only the file checks run, and playback states are left as
					// they are.
					for (int i = 0; i < count; i += 1) {
						if (isCancelled()) {
							break;
						}
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String url = item.uri;
							if (activity.cacheService.contains(url)) {
								CacheItem cacheItem = activity.cacheService.getItem(url);
								if (cacheItem.cached) {
									if (verifyFiles && activity.fileExists(cacheItem.fileName)) {
										continue;
									}
									activity.cacheService.setDownloaded(url, false);
									changed = true;
								} else if (cacheItem.state == CacheItem.State.DOWNLOADED) {
									if (! verifyFiles || ! activity.fileExists(cacheItem.fileName)) {
										// The file from a previous session is missing and needs to be downloaded again.
										activity.cacheService.setStatus(url, CacheItem.State.NONE);
									} else {
										activity.cacheService.setDownloaded(url, true);
									}
									changed = true;
								}
							}
						}
					}
				}
			}
			return new Boolean(changed);
		}

		@Override
		protected void onPostExecute(Boolean changed) {
			// Rows are redrawn once on the main thread, and only when something changed and the
			// task was not cancelled.
			if (isCancelled() || ! changed) {
				return;
			}
			if (activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected void onCancelled() {
		}
	}

	/**
	 * False without a cache service or a file name; otherwise the cache service resolves the name
	 * to a path that is checked on disk.
	 */
	private boolean fileExists(String path) {
		return cacheService != null && path != null && path.length() > 0 && new File(cacheService.getCacheFilePath(path)).exists();
	}

	/**
	 * The label is found once and cached; unlike the title view, onStop does not clear this cache.
	 */
	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * Stores the first fully visible row under "listIndex" in this activity's private preferences,
	 * or 0 when no row is fully visible. refreshAdapter scrolls back to it.
	 */
	private void saveScrollPosition() {
		if (layoutManager != null) {
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == RecyclerView.NO_POSITION) {
				index = 0;
			}
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);
					editor.commit();
				}
			}
		}
	}

	/**
	 * True only when the service exists and holds a playlist that isSameAs the one this screen
	 * shows.
	 */
	private boolean isPlayingPlaylist() {
		boolean retVal = false;
		if (audioService != null && playlist != null) {
			retVal = playlist.isSameAs(audioService.getPlaylist());
		}
		return retVal;
	}

	/**
	 * Player controls. Play hands this playlist to the service and starts its current index; pause
	 * and stop go straight to the service. Previous and next go to the service when it plays this
	 * playlist; otherwise they move the local selection and redraw the list.
	 */
	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}
		int id = view.getId();
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 1;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				// With a null playlist, index 0 is sent.
				int trackIndex = (playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.cynelia.fartsoundsprank.extra.TRACK_INDEX", trackIndex);
				intent.putExtra("com.cynelia.fartsoundsprank.extra.PLAYER_TYPE", 1);
				startService(intent);
				eventKey();
				getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
		} else if (id == R.id.prev) {
			if (isPlayingPlaylist()) {
				startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
			} else {
				if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		} else if (id == R.id.next) {
			if (isPlayingPlaylist()) {
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
			} else {
				if (playlist != null) {
					playlist.next(Playlist.ChangeReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		} else if (id ==  R.id.indicator_shuffle) {
			Playlist.ShuffleMode mode = getShuffleMode();
			if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
				mode = Playlist.ShuffleMode.SHUFFLE;
				String message = getString(R.string.audio_shuffle_is_on);
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
				String message = getString(R.string.audio_shuffle_is_off);
			}
		} else if (id ==  R.id.indicator_repeat) {
			// Each tap cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a toast
			// naming the new mode.
			Playlist.RepeatMode mode = getRepeatMode();
			switch (mode) {
				case OFF:
					mode = Playlist.RepeatMode.ONE_TRACK;
					String message = getString(R.string.repeating_current_song);
					setRepeatMode(mode, message);
					break;

				case ONE_TRACK:
					mode = Playlist.RepeatMode.ALL_TRACKS;
					message = getString(R.string.repeating_all_songs);
					setRepeatMode(mode, message);
					break;

				case ALL_TRACKS:
					mode = Playlist.RepeatMode.OFF;
					message = getString(R.string.repeat_is_off);
					setRepeatMode(mode, message);
					break;

				default:
					break;
			}
		}
	}

	/**
	 * Applies the mode to the service and playlist when present, and stores it under
	 * "REPEAT_MODE", the key getRepeatMode reads, so it outlives this activity. commit writes
	 * synchronously on the calling thread.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		SharedPreferences preferences = getSharedPreferences("com.cynelia.fartsoundsprank.SoundBoardActivity", MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			if (message != null && message.length() > 0) {
				if (toast == null) {
					toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				}
				if (toast != null) {
					toast.setText(message);
					toast.show();
				}
			}
		}
	}

	/**
	 * Marks position as current and reads the item through the adapter. When both item and service
	 * exist, it hands the playlist to the service with auto play off and sends the play action for
	 * that index. If the binding was lost, the same intent binds again, and clearing
	 * trackTitleView makes showStatus find the view anew.
	 */
	private void playTrack(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		TrackAdapter adapter = (TrackAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;

		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 1;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.cynelia.fartsoundsprank.extra.TRACK_INDEX", position);
			startService(intent);
			trackTitleView = null;
			if (! serviceBound) {
				bindPending = true;
				bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}

	@Override
	public void onItemClick(int position) {
		// Negative positions, such as RecyclerView.NO_POSITION, are ignored.
		if (position < 0) {
			return;
		}
		playTrack(position);
		eventKey();
		getActivityTitleForAnalytics();
	}

	/**
	 * Records the request, then checks that external storage may be written. With permission, the
	 * menu id maps to a sound type; for example, MENU_ITEM_ALARM_SOUND (3) becomes
	 * SOUND_TYPE_ALARM (4). Without it, a rationale dialog or a direct request follows. The menu
	 * id is the request code, so onRequestPermissionsResult can finish with pendingIndex.
	 */
	private void requestSetSound(int type, int position) {
		pendingType = type;
		pendingIndex = position;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio545608.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingType);
								break;
							default:
								// Any button other than OK forgets the pending request.
								pendingType = -1;
								pendingIndex = -1;
								break;
						}
					}
				};
				String statement = getString(R.string.file_save_permission_request);
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingType = -1;
						pendingIndex = -1;
					}
				};
				showConfirmDialog(statement, listener, cancelListener);
			} else {
				ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
			}
		} else {
			switch (type) {
				case MENU_ITEM_RINGTONE:
					setSound(position, SOUND_TYPE_RINGTONE);
					break;
				case MENU_ITEM_NOTIFICATION_SOUND:
					setSound(position, SOUND_TYPE_NOTIFICATION);
					break;
				case MENU_ITEM_ALARM_SOUND:
					setSound(position, SOUND_TYPE_ALARM);
					break;
			}
			pendingType = -1;
			pendingIndex = -1;
		}
	}

	/**
	 * Needs mounted external storage and a valid row. Live streams are refused, and so is a
	 * ringtone on a device without a phone radio. Otherwise SetRingtoneService receives the item,
	 * the playlist folder and the sound type, and reports back through the broadcasts
	 * SetRingtoneReceiver is registered for.
	 */
	private void setSound(int position, int type) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(position)) {
					item = playlist.getItem(position);
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						String message = getString(R.string.unable_to_set_live_stream, getSoundTypeName(type));
						Toast.makeText(this, message, Toast.LENGTH_LONG).show();
					} else {
						if (!hasPhone() && type == SOUND_TYPE_RINGTONE) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
							return;
						}
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.cynelia.fartsoundsprank.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.cynelia.fartsoundsprank.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.cynelia.fartsoundsprank.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			String message = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type));
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Accepts only the three SOUND_TYPE values; anything else throws IllegalArgumentException.
	 */
	private String getSoundTypeName(int type) {
		int resId = 0;
		switch (type) {
			case SOUND_TYPE_RINGTONE:
				resId = R.string.ringtone;
				break;
			case SOUND_TYPE_NOTIFICATION:
				resId = R.string.notification_sound;
				break;
			case SOUND_TYPE_ALARM:
				resId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(resId);
	}

	/**
	 * The device counts as a phone when no TelephonyManager is returned. Otherwise any phone type
	 * except PHONE_TYPE_NONE counts.
	 */
	private boolean hasPhone() {
		boolean retVal = true;
		TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		if (manager != null) {
			retVal = manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		}
		return retVal;
	}

	/**
	 * The text is also kept in statusText, so onSaveInstanceState can carry it over.
	 */
	private void showStatus(String text) {
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	/**
	 * Creates the adapter on first use, with this activity as click and context-menu listener, and
	 * later only swaps its playlist. It scrolls to the row stored by saveScrollPosition, then
	 * handles a pending auto play.
	 */
	private void refreshAdapter() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new TrackAdapter(this, this, this, playlist, R.layout.audio_list_row_audio545608));
		} else {
			TrackAdapter adapter = (TrackAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (preferences != null) {
			int index = preferences.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
		if (playlist != null && audioService != null) {
			boolean isSamePlaylist = false;

			if (autoPlayTrack >= 0) {
				Playlist servicePlaylist = audioService.getPlaylist();
				isSamePlaylist = playlist.isSameAs(servicePlaylist);
				// Java binds && before ||, so playback starts when the service is stopped, or when
				// it is paused on a different playlist. A paused track of this same playlist stays
				// paused, and the launch track is consumed either way.
				if (audioService.isStopped() || audioService.isPaused() && ! isSamePlaylist) {
					// Start playback
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if (playOnConnect) {
				Playlist servicePlaylist = audioService.getPlaylist();
				isSamePlaylist = playlist.isSameAs(servicePlaylist);
				if (audioService.isStopped() || audioService.isPaused() && ! isSamePlaylist) {
					// Start playback
					playTrack(0);
				}
			} else {
				// No play is pending, so playOnConnect is left as it is.
				return;
			}
			playOnConnect = false;
		}
	}

	/**
	 * Publishes the playlist through the manager's shared slot and asks it to write
	 * "Audio545608_playlist.json"; the PLAYLIST_SAVED reply needs no action here.
	 */
	private void requestPlaylistSave() {
		Intent intent = new Intent(
				"com.cynelia.fartsoundsprank.Audio545608.PlaylistManager.action.SAVE",
				null,
				this,
				Audio545608_PlaylistManager.class
		);
		intent.putExtra(
				"com.cynelia.fartsoundsprank.PlaylistManager.extra.FILENAME",
				"Audio545608_playlist.json"
		);
		Audio545608_PlaylistManager.setSharedPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Can be called from a lookup task's listener, so the pending state is cleared at once and the
	 * dialog work is posted to the main-thread handler. There the progress dialog is removed and
	 * the info dialog is opened with fresh fields.
	 */
	void onTrackLookupResult(final AudioItem item, final TrackMetadata metaData) {
		pendingTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					String title = "";
					if (metaData != null && metaData != TrackMetadata.empty()) {
						String lineSeparator = System.getProperty("line.separator");
						// With stream metadata, the title gets the current song after a blank
						// line. The comment field lists online status, current and unique
						// listeners, peak, maximum and bitrate, one per line. For example, title
						// "Radio" with song "Tune" gives "Radio", a blank line, then "Tune".
						if (metaData.getSongTitle().length() > 0) {
							title = item.title + lineSeparator + lineSeparator + metaData.getSongTitle();
						} else {
							title = item.title;
						}
						String shoutcast = getString(metaData.status != 0? R.string.metadata_status_online : R.string.metadata_status_offline);
						shoutcast = shoutcast + lineSeparator + getString(R.string.metadata_current_listeners, metaData.currentListeners, metaData.uniqueListeners);
						shoutcast = shoutcast + lineSeparator + getString(R.string.metadata_peak_listeners, metaData.peakListeners);
						shoutcast = shoutcast + lineSeparator + getString(R.string.metadata_max_listeners, metaData.maxListeners);
						shoutcast = shoutcast + lineSeparator + getString(R.string.metadata_bitrate, metaData.bitrate);
						detailsTitle = title;
						detailsComment = shoutcast;
					} else {
						title = item.title;
						detailsTitle = title;
						detailsComment = "";
					}
					// Artist, album and year are cleared because no lookup here fills them, and
					// the scroll offset is reset so the new text starts at the top.
					resetTrackDetails();
					detailsDescription = item.description;
					prepareTrackDetailsDialog();
					showingDetails = true;
					// showDialog runs onPrepareDialog, which calls updateTrackDetails with the
					// fields just set.
					showDialog(2);
					isNewUrl(item.uri);
				}
			});
		}
	}

	void resetTrackDetails() {
		detailsArtist = "";
		detailsAlbum = "";
		detailsYear = "";
	}

	void prepareTrackDetailsDialog() {
		trackInfoScrollY = 0;
	}

	/**
	 * OK and Cancel share one listener, which tells them apart by the button id. Dismissing with
	 * back or an outside touch goes to cancelListener.
	 */
	private void showConfirmDialog(String statement, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this)
				.setMessage(statement)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * Request code 50 is the write-settings screen opened by requestWriteSettings. If the
	 * permission was granted, the stored request resumes through requestSetSound, which may still
	 * ask for storage permission; otherwise it is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		if (requestCode == 50) {
			// Check Android WRITE_SETTINGS permission
			if (canWriteSettings()) {
				if (pendingType != -1 && pendingIndex != -1) {
					requestSetSound(pendingType, pendingIndex);
				}
			} else {
				pendingType = -1;
				pendingIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	/**
	 * Explains the need first. OK opens the system write-settings page for this package with
	 * request code 50, and any other choice forgets the stored request.
	 */
	private void requestWriteSettings(int type, int position) {
		pendingType = type;
		pendingIndex = position;
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.cynelia.fartsoundsprank"));
						startActivityForResult(intent, 50);
						break;
					default:
						pendingType = -1;
						pendingIndex = -1;
						break;
				}
			}
		};
		String statement = getString(R.string.write_settings_permission_request);
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingType = -1;
				pendingIndex = -1;
			}
		};
		showConfirmDialog(statement, listener, cancelListener);
	}

	/**
	 * Request codes 1 to 3 come from requestSetSound and map to ringtone, notification and alarm.
	 * The sound is set, using the stored row, only if the first result is granted. The stored
	 * request is cleared after any result, including unrelated codes.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case MENU_ITEM_RINGTONE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setSound(pendingIndex, SOUND_TYPE_RINGTONE);
				}
				break;
			case MENU_ITEM_NOTIFICATION_SOUND:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setSound(pendingIndex, SOUND_TYPE_NOTIFICATION);
				}
				break;
			case MENU_ITEM_ALARM_SOUND:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setSound(pendingIndex, SOUND_TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingType = -1;
		pendingIndex = -1;
	}

	/**
	 * The item id carries the row position and the group id carries the action, as set up in
	 * onCreateItemContextMenu. An id of -1 is left to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == -1) {
			return super.onContextItemSelected(item);
		}
		int groupId = item.getGroupId();
		// Track info starts by showing progress dialog 3, whose preparation runs the lookup for
		// pendingItem.
		if (groupId == MENU_ITEM_TRACK_INFO) {
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(id);
				if (audioItem != null) {
					audioItem.type.isLiveStream();
					pendingItem = audioItem;
					showDialog(3);
				}
			}
			return true;
		}
		switch (groupId) {
			case MENU_ITEM_RINGTONE: {
				if (! ringtoneOption) {
					break;
				}
				// Setting a sound needs the write-settings permission first and storage permission
				// second, so the request goes through requestWriteSettings when the first is
				// missing.
				if (canWriteSettings()) {
					requestSetSound(MENU_ITEM_RINGTONE, id);
				} else {
					requestWriteSettings(MENU_ITEM_RINGTONE, id);
				}
				break;
			}
			case MENU_ITEM_NOTIFICATION_SOUND: {
				if (! notificationOption) {
					break;
				}
				if (canWriteSettings()) {
					requestSetSound(MENU_ITEM_NOTIFICATION_SOUND, id);
				} else {
					requestWriteSettings(MENU_ITEM_NOTIFICATION_SOUND, id);
				}
				break;
			}
			case MENU_ITEM_ALARM_SOUND: {
				if (! alarmOption) {
					break;
				}
				if (canWriteSettings()) {
					requestSetSound(MENU_ITEM_ALARM_SOUND, id);
				} else {
					requestWriteSettings(MENU_ITEM_ALARM_SOUND, id);
				}
				break;
			}
			case MENU_ITEM_SHARE: {
				if (! shareOption) {
					break;
				}
				// The share text comes from describeTrack. When the playlist or item is missing,
				// nothing is shared and a toast says why.
				String message = null;
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(id);
					if (audioItem != null) {
						message = describeTrack(audioItem);
						if (message.length() == 0) {
							String itemName = AppInfo.getLabel(this, fallbackId);
							message = getString(R.string.listening_to, itemName);
						}
					} else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				Intent i = null;
				if (message != null) {
					i = new Intent(Intent.ACTION_SEND);
					i.setType("text/plain");
					i.putExtra(Intent.EXTRA_TEXT, message);
				}
				if (i != null) {
					startActivity(i);
				}
				break;
			}
			case MENU_ITEM_DOWNLOAD_AND_PLAY: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(id);
					if (audioItem != null && audioItem.isDownloadable() && ! audioItem.type.isLiveStream()) {
						// The two request codes come from IdGenerator so these PendingIntents stay
						// distinct; a PendingIntent with the same request code and an equal intent
						// would otherwise be reused.
						final int cacheServiceRequestCode = IdGenerator.nextId();
						final Playlist playlistRef = playlist;
						final String title = audioItem.title;
						Intent serviceIntent = new Intent(
								"com.cynelia.fartsoundsprank.audio.action.PLAY",
								null,
								this,
								AudioService.class
						);
						serviceIntent.putExtra("com.cynelia.fartsoundsprank.extra.TRACK_INDEX", id);
						serviceIntent.putExtra("com.cynelia.fartsoundsprank.extra.PLAYER_TYPE", 1);
						if (playlistRef != null) {
							serviceIntent.putExtra("com.cynelia.fartsoundsprank.extra.PLAYLIST_ID", playlistRef.id);
						}
						serviceIntent.putExtra("com.cynelia.fartsoundsprank.extra.PLAYLIST_MANAGER_PREFIX", Audio545608_PlaylistManager.getPackagePrefix());
						if (title != null && ! title.isEmpty()) {
							serviceIntent.putExtra("com.cynelia.fartsoundsprank.extra.TITLE", title);
						}
						// Besides the track index and title, the play request carries the playlist
						// id, the manager prefix and a pending load intent for the saved playlist
						// file.
						Intent loadPlaylistIntent = Audio545608_PlaylistManager.createLoadIntent(this, "Audio545608_playlist.json");
						serviceIntent.putExtra(
								"com.cynelia.fartsoundsprank.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, IdGenerator.nextId(), loadPlaylistIntent, 0)
						);
						PendingIntent serviceIntentRef = PendingIntent.getService(this, cacheServiceRequestCode, serviceIntent, 0);
						if (serviceIntentRef == null) {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							break;
						}
						// A bound cache service receives the play intent directly. Otherwise a
						// DOWNLOAD intent with AUTOPLAY set to true carries it to
						// AudioCacheService.
						if (cacheService != null) {
							cacheService.download(audioItem.uri, false, true, serviceIntentRef);
						} else {
							Intent i = new Intent("com.cynelia.fartsoundsprank.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							i.putExtra("com.cynelia.fartsoundsprank.extra.FROM_URI", audioItem.uri);
							i.putExtra("com.cynelia.fartsoundsprank.extra.AUTOPLAY", true);
							i.putExtra("com.cynelia.fartsoundsprank.extra.AUTOPLAY_INTENT", serviceIntentRef);
							startService(i);
						}
						eventKey();
						getActivityTitleForAnalytics();
					}
				}
				break;
			}
			// Only queues the download; live streams and items that are not downloadable are
			// skipped.
			case MENU_ITEM_DOWNLOAD: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(id);
					if (audioItem != null && audioItem.isDownloadable() && ! audioItem.type.isLiveStream()) {
						if (cacheService != null) {
							cacheService.queueDownload(audioItem.uri);
						} else {
							Intent i = new Intent("com.cynelia.fartsoundsprank.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							i.putExtra("com.cynelia.fartsoundsprank.extra.FROM_URI", audioItem.uri);
							i.putExtra("com.cynelia.fartsoundsprank.extra.AUTOPLAY", false);
							startService(i);
						}
					}
				}
				break;
			}
			case MENU_ITEM_CANCEL_DOWNLOAD: {
				if (playlist != null && cacheService != null) {
					AudioItem audioItem = playlist.getItem(id);
					if (audioItem != null) {
						cacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			}
			case MENU_ITEM_PLAY:
			case MENU_ITEM_PLAY_START: {
				playTrack(id);
				eventKey();
				getActivityTitleForAnalytics();
				break;
			}
			// Pause, stop and reset act on the service only when the selected row is the service's
			// current track in this same playlist.
			case MENU_ITEM_PAUSE: {
				if (audioService != null && playlist != null) {
					Playlist servicePlaylist = audioService.getPlaylist();
					boolean selectedTrackIsCurrent = playlist.isSameAs(servicePlaylist) && playlist.isCurrentIndex(id);
					if (selectedTrackIsCurrent) {
						audioService.playerType = 1;
						audioService.setAutoPlay(false);
						startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					}
				}
				break;
			}
			case MENU_ITEM_STOP: {
				if (audioService != null && playlist != null) {
					Playlist servicePlaylist = audioService.getPlaylist();
					boolean selectedTrackIsCurrent = playlist.isSameAs(servicePlaylist) && playlist.isCurrentIndex(id);
					if (selectedTrackIsCurrent) {
						audioService.playerType = 1;
						audioService.setAutoPlay(false);
						startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					}
				}
				break;
			}
			// Reset clears the service's current track when the row is the current one. With a
			// cache service, the stored progress for the track's url goes back to 0 in either
			// case, and the list is redrawn if anything was done.
			case MENU_ITEM_RESET: {
				if (audioService != null && playlist != null) {
					boolean handled = false;
					Playlist servicePlaylist = audioService.getPlaylist();
					boolean selectedTrackIsCurrent = playlist.isSameAs(servicePlaylist) && playlist.isCurrentIndex(id);
					if (selectedTrackIsCurrent) {
						audioService.playerType = 1;
						audioService.setAutoPlay(false);
						audioService.clearCurrentTrack();

						if (cacheService != null) {
							cacheService.setProgress(playlist.getUrl(id), 0);
						}
						handled = true;
					} else if (cacheService != null) {
						cacheService.setProgress(playlist.getUrl(id), 0);
						handled = true;
					}
					if (handled) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			}
			// Deletes the cached file through the bound service, or through a DELETE intent when
			// the service is not bound.
			case MENU_ITEM_DELETE: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(id);
					if (audioItem != null) {
						if (cacheService != null) {
							cacheService.deleteCachedFile(audioItem.uri);
						} else {
							Intent i = new Intent("com.cynelia.fartsoundsprank.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							i.putExtra("com.cynelia.fartsoundsprank.extra.FROM_URI", audioItem.uri);
							startService(i);
						}
					}
				}
				break;
			}
			default:
				return super.onContextItemSelected(item);
		}
		return true;
	}

	/**
	 * Builds the long-press menu for a valid row: a header from the track title, sound entries for
	 * enabled options, the ringtone entry only on a phone, share, and track info. Every entry uses
	 * the row position as item id, so onContextItemSelected knows the track.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist == null || ! playlist.isValidIndex(position)) {
			return;
		}
		AudioItem item = playlist.getItem(position);
		if (item != null) {
			menu.setHeaderTitle(item.title);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		if (ringtoneOption && hasPhone()) {
			menu.add(MENU_ITEM_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
		}
		if (notificationOption) {
			menu.add(MENU_ITEM_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
		}
		if (alarmOption) {
			menu.add(MENU_ITEM_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
		}
		if (shareOption) {
			menu.add(MENU_ITEM_SHARE, position, 0, R.string.audio_context_menu_share);
		}
		menu.add(MENU_ITEM_TRACK_INFO, position, 0, R.string.track_info_dialog_title);
	}

	/**
	 * Before Android M no runtime grant was needed to write system settings, so it returns true
	 * there.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * Expands the refresh entry's progress view. When the menu is not built yet, it sets
	 * progressWhenReady so onCreateOptionsMenu does it later.
	 */
	private void showRefreshAction() {
		if (refreshItem != null) {
			MenuItemCompat.expandActionView(refreshItem);
			progressWhenReady = false;
		} else {
			progressWhenReady = true;
		}
	}

	/**
	 * Collapses the progress view and cancels any pending expansion.
	 */
	private void hideRefreshAction() {
		if (refreshItem != null) {
			MenuItemCompat.collapseActionView(refreshItem);
		}
		progressWhenReady = false;
	}

	/**
	 * Loads the banner again when the superclass signals a delayed ad load.
	 */
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * A url counts as new when it is non-null and differs from lookupError; a null url never
	 * counts as new.
	 */
	private boolean isNewUrl(final String url) {
		return url != null && ! url.equals(lookupError);
	}
}
