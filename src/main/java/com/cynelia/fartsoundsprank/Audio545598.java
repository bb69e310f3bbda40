/*
 * Runs a soundboard screen that lists a playlist of sounds and plays them through a bound audio
 * service. It also lets the user set a track as ringtone, notification or alarm sound, share it,
 * or view its details. The playlist is either built at once from resource arrays or, when
 * expandable, loaded or expanded by Audio545598_PlaylistManager; that result comes back as a local
 * broadcast, which PlaylistManagerReceiver installs and pushes to the service. Playback commands
 * go to the service as started intents, and its state changes come back through
 * AudioServiceReceiver. onStart binds and registers receivers and onStop undoes both, while
 * pendingTrackType and pendingTrackIndex carry a sound request across the write-settings and
 * storage permission callbacks.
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
import android.media.AudioManager;
import android.media.RingtoneManager;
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
 * The activity is the listener for its own buttons and for TrackAdapter row clicks and long-press
 * menus; refreshPlaylistView passes it to the adapter three times. Most state lives in fields
 * because the service connection, permission results, dialogs and broadcasts arrive as separate
 * callbacks, and each must pick up where an earlier step stopped.
 */
public class Audio545598 extends AndromoActivity implements View.OnClickListener, TrackAdapter.ItemClickListener, TrackAdapter.ContextMenuListener {
    /**
     * Set only from the binder in serviceConnection and cleared in onDestroy. Binding is
     * asynchronous, so the field stays null until onServiceConnected runs, and every use checks
     * for null first.
     */
    private AudioService audioService;
    /**
     * Display rotation captured in onCreate, -1 until read. onPause compares it with the current
     * rotation so that leaving the screen stops playback while a rotation does not.
     */
    private int rotation;
    /**
     * String resource id of the app label, -1 until onCreate looks it up; used for the fallback
     * share text.
     */
    int appLabelResId;
    private Playlist playlist;
    private PlayerType playerType;
    /**
     * True only between onRetainCustomNonConfigurationInstance and the next onPause, which covers
     * a configuration change; onDestroy and onUserLeaveHint then leave playback running.
     */
    private boolean exiting;
    /**
     * Reused by setRepeatMode, so repeated taps replace the text of one toast instead of queueing
     * several.
     */
    private Toast toast;
    /**
     * serviceBound becomes true in onServiceConnected. serviceBindRequested is set as soon as
     * bindService is called, so onStart does not bind a second time while a connection is pending.
     * onStop clears both.
     */
    private boolean serviceBound;
    private boolean serviceBindRequested;
    private boolean cacheBound;
    /**
     * Null unless cacheConnection has connected. The download, queue and delete actions fall back
     * to starting AudioCacheService with an intent when it is null; actions that need the live
     * service are skipped.
     */
    private AudioCacheService cacheService;
    private CacheController cacheController;
    /**
     * Toggles currentTimeView visibility on each tick through the runnable built in the
     * constructor; titleBlinkVisible holds the state the next tick applies.
     */
    private BlinkTimer titleBlinker;
    private boolean titleBlinkVisible;
    /**
     * Created in the constructor, so it posts to the thread that built the activity; task
     * callbacks use it to show and remove dialogs there.
     */
    private final Handler handler;
    /**
     * Created and registered in onStart, unregistered and nulled in onStop; a non-null receiver
     * field means it is registered.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Gate the context menu entries and their handlers. All four start true and nothing here
     * changes them.
     */
    private boolean ringtoneAllowed;
    private boolean notificationAllowed;
    private boolean alarmAllowed;
    private boolean shareAllowed;
    /**
     * When true the share action is forced into the toolbar with an icon; when false it is removed
     * from the menu.
     */
    private boolean shareIconEnabled;
    /**
     * Content view of dialog 2, inflated in onCreateDialog and filled by updateTrackDisplay;
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * True while dialog 2 is meant to be on screen. It is saved and restored so a recreated
     * activity keeps showing the dialog, and the dialog's OK and cancel handlers reset it.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll of the track info text. It is saved across recreation, reapplied by
     * updateTrackDisplay after layout, and reset to 0 for each new info dialog.
     */
    int trackInfoScrollY;
    /**
     * Texts shown in dialog 2. setTrackInfo fills them, and a null or empty value hides the
     * matching section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched while progress dialog 3 shows. It is saved under
     * "GettingTrackInfo" so a recreated activity can resume the fetch, and cleared when the fetch
     * ends, fails or is dismissed.
     */
    AudioItem pendingItem;
    /**
     * Running metadata task; cancelled when dialog 3 is cancelled and in onDestroy.
     */
    PendingTask currentTask;
    /**
     * URI of the last live stream whose metadata could not be loaded; onPrepareDialog skips a new
     * network load for that same URI. It is written from a runnable posted to handler and saved
     * across recreation.
     */
    volatile String lastBadHtml;
    /**
     * Reconciles cache records in the background; onStop cancels it and clears the field.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Set when the refresh spinner is requested before the refresh menu item exists;
     * onCreateOptionsMenu then shows the spinner. Saved across recreation.
     */
    private boolean progressRequested;
    /**
     * Whether the options menu keeps the refresh item; set for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * True when Audio545598_PlaylistManager expands the playlist and stores it as JSON, false when
     * it is built directly from the resource arrays. It controls saving in onStop and reloading in
     * onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Refresh item found in onCreateOptionsMenu; null until the menu exists, or when refresh is
     * not offered.
     */
    private MenuItem refreshMenuItem;
    /**
     * autoPlayTrack is an index to start once both the playlist and the service are ready, -1 for
     * none, and is read from the launching intent only on a fresh start. autoPlayFirst asks to
     * start index 0. Whichever of onServiceConnected and refreshPlaylistView runs with both ready
     * uses them up.
     */
    private boolean autoPlayFirst;
    private int autoPlayTrack;
    private static AndromoActivity.NavigationHelper parentChecker;
    /**
     * Carry a sound-setting request across the asynchronous permission steps. The type is 1
     * ringtone, 2 notification or 3 alarm, and it also serves as the permission request code; the
     * index is the track position. Both are -1 when nothing is pending.
     */
    private int pendingTrackType;
    private int pendingTrackIndex;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Looked up lazily by showStatusText, showCurrentTime and the progress loop. onStop and
     * playTrack set titleView to null, and onStop also seekBar, so the next use finds the view
     * again.
     */
    private TextView titleView;
    private TextView currentTimeView;
    private SeekBar seekBar;
    /**
     * Refreshes the seek bar once a second while the service is playing.
     */
    private Runnable progressUpdater;
    private int pendingProgress;
    private int pendingDuration;
    private static boolean autoPlayEnabled;
    private int toolbarColor;
    private String statusText;
    /**
     * Receives the audio service binding requested in onStart and playTrack.
     */
    private ServiceConnection serviceConnection;
    /**
     * Receives the AudioCacheService binding and points that service at its cache files.
     */
    private ServiceConnection cacheConnection;

    /**
     * Sets sentinels: -1 marks an unset resource id, no pending sound request, an unread rotation
     * and no auto-play track. It also builds the callbacks later steps rely on: the two service
     * connections, the blink runnable and the progress loop.
     */
    public Audio545598() {
        this.appLabelResId = -1;
        this.pendingTrackType = -1;
        this.pendingTrackIndex = -1;
        this.playerType = PlayerType.STREAM;
        this.toast = null;
        this.pendingProgress = -536870913;
        this.pendingDuration = -536870913;
        this.serviceBound = false;
        this.serviceBindRequested = false;
        this.ringtoneAllowed = true;
        this.notificationAllowed = true;
        this.alarmAllowed = true;
        this.shareAllowed = true;
        this.shareIconEnabled = true;
        this.titleBlinkVisible = false;
        this.handler = new Handler();
        this.rotation = -1;
        this.autoPlayTrack = -1;
        this.serviceConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName name, IBinder service) {
                // The binder is cast to ServiceBinder and the service object is taken from its
                // serviceRef; the null check below also covers a missing service.
                Audio545598.this.audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
                Audio545598.this.serviceBound = true;
                // Nothing is synced until this screen has a playlist; a playlist that arrives
                // later is handed over by PlaylistManagerReceiver.
                if (Audio545598.this.playlist != null && Audio545598.this.audioService != null) {
                    Playlist audioPlaylist = Audio545598.this.audioService.getPlaylist();
                    // The service may already hold a playlist from an earlier visit. When it is
                    // the same one, this screen adopts the service's instance so both share the
                    // current index and state, and the adapter is switched to it. When the service
                    // holds another non-empty playlist, it is left untouched.
                    if (audioPlaylist != null && audioPlaylist.size() != 0) {
                        if (Audio545598.this.playlist.isSameAs(audioPlaylist)) {
                            Audio545598.this.playlist = audioPlaylist;
                            Audio545598.this.audioService.playerType = 1;
                            Audio545598.this.audioService.setAutoPlay(false);

                            TrackAdapter adapter = (TrackAdapter) Audio545598.this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(audioPlaylist);
                            }
                        }
                    } else {
                        // An empty or missing service playlist is replaced by this screen's
                        // playlist, with player type 1 and auto-play off.
                        Audio545598.this.audioService.setPlaylist(Audio545598.this.playlist);
                        Audio545598.this.audioService.playerType = 1;
                        Audio545598.this.audioService.setAutoPlay(false);
                    }

                    // An explicit track from the launching intent wins over autoPlayFirst. Both
                    // are used up here so refreshPlaylistView does not start playback again, and
                    // the early return keeps index 0 from playing as well.
                    if (Audio545598.this.autoPlayTrack >= 0) {
                        Audio545598.this.playTrack(Audio545598.this.autoPlayTrack);
                        Audio545598.this.autoPlayTrack = -1;
                        Audio545598.this.autoPlayFirst = false;
                        return;
                    }
                    if (Audio545598.this.autoPlayFirst) {
                        Audio545598.this.playTrack(0);
                        Audio545598.this.autoPlayFirst = false;
                    }
                }
            }

            @Override
            public final void onServiceDisconnected(ComponentName name) {
                // Only the flag is cleared; audioService keeps its last reference until onDestroy.
                Audio545598.this.serviceBound = false;
            }
        };
        this.cacheConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName name, IBinder service) {
                cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
                cacheBound = true;
                // The service is switched to the shared cache file first and then given this
                // screen's own cache file to merge; keep this order when changing either call.
                cacheService.changeCacheFile("audio_cache.dat");
                cacheService.mergeCache("Audio545598_cache.dat");
            }

            @Override
            public final void onServiceDisconnected(ComponentName name) {
                cacheBound = false;
                cacheController = null;
            }
        };
        this.titleBlinker = new BlinkTimer(new Runnable() {
            @Override
            public final void run() {
                if (Audio545598.this.currentTimeView != null) {
                    // Alternates VISIBLE and INVISIBLE on each tick. INVISIBLE keeps the view's
                    // space, so the layout does not shift while blinking.
                    Audio545598.this.currentTimeView.setVisibility(Audio545598.this.titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                    // The flag is flipped after it is applied, so with titleBlinkVisible starting
                    // false the ticks go INVISIBLE, VISIBLE, INVISIBLE and so on.
                    Audio545598.this.titleBlinkVisible = !Audio545598.this.titleBlinkVisible;
                }
            }
        });
        this.progressUpdater = new Runnable() {
            @Override
            public final void run() {
                // Ends the loop when no service is bound; nothing reschedules it from here.
                if (Audio545598.this.audioService == null) {
                    return;
                }

                if (Audio545598.this.seekBar != null) {
                    int position = Audio545598.this.audioService.getCurrentPosition();
                    // A position of -1 is shown as "0:00" rather than passed to formatTime.
                    if (position != -1) {
                        Audio545598.this.seekBar.setProgress(position);
                        Audio545598.this.showCurrentTime(formatTime(position));
                    } else {
                        Audio545598.this.seekBar.setProgress(position);
                        Audio545598.this.showCurrentTime("0:00");
                    }

                    // The runnable reposts itself on the seek bar every 1000 ms only while
                    // playing. The loop ends on its own when playback pauses or stops, and must be
                    // posted again to restart.
                    if (Audio545598.this.audioService.isPlaying()) {
                        Audio545598.this.seekBar.postDelayed(Audio545598.this.progressUpdater, 1000L);
                    }
                }
            }
        };
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio545598_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Soundboard";
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds the "listening to" text for sharing. With a title, any non-empty artist, album and
     * year are added in parentheses in that order, comma-separated, and a shareable URL follows
     * after a space. Example: title "Boom", album "Pack", no artist or year gives "Boom (Pack)".
     * Without a title only the URI is used, and with neither the listening_to format receives an
     * empty string.
     */
    private String buildTrackDescription(final AudioItem item) {
        String description = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Parentheses appear only if at least one of the three is non-empty, so a bare
                // title stays bare.
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    // The first present field has no comma before it, and ", " goes before each
                    // later one. Example: artist "Band" and year "Y" with no album give "Boom
                    // (Band, Y)".
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else {
                        if (hasAlbum) {
                            title += album;
                            if (hasYear) {
                                title += ", " + year;
                            }
                        } else if (hasYear) {
                            title += year;
                        }
                    }
                    title += ")";
                }

                // hasShareableUrl decides whether the raw URI is appended.
                if (item.hasShareableUrl()) {
                    if (title.length() > 0) title += " ";
                    title += item.uri;
                }

                description = title;
            }
            else {
                // No title: the URI alone is used, without metadata or brackets.
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    description = item.uri;
                }
            }
        }

        // Every path goes through the listening_to format string.
        return getString(R.string.listening_to, description);
    }

    /**
     * Second step of setting a sound, after write-settings access. It stores type and index first
     * so onRequestPermissionsResult can finish the request after the system dialog. Without
     * storage permission it asks, and shows an explanation first when Android says one is due.
     * With the permission it runs setAsSound at once and clears the pending values. A type other
     * than 1, 2 or 3 sets nothing.
     */
    private void handleStoragePermission(final int type, final int index) {
        pendingTrackType = type;
        pendingTrackIndex = index;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses pendingTrackType as the request code, so
                                // onRequestPermissionsResult can map it back to ringtone,
                                // notification or alarm.
                                ActivityCompat.requestPermissions(Audio545598.this, new String[] {
                                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                }, pendingTrackType);
                                break;

                            // The negative button, or any other button, drops the pending request.
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingTrackType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Back or a touch outside the dialog also drops it.
                        pendingTrackType = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                // The result arrives in onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
            }
        } else {
            // Permission has already been granted.
            switch (type) {
                // Maps type codes onto RingtoneManager types: 1 ringtone, 2 notification, 3 alarm.
                case 1:
                    setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setAsSound(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // Cleared here because no permission callback will follow.
            pendingTrackType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Sets up the list, restores saved state and reads the auto-play request, then gets a
     * playlist. Expandable playlists are requested from Audio545598_PlaylistManager and arrive
     * later by broadcast; others are built at once. Service binding waits for onStart.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        // Becomes true when a track info fetch was in progress at recreation, which forces a fresh
        // playlist load below.
        boolean firstTimeFlag = false;
        super.onCreate(savedInstanceState);

        this.broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio545598_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size lets the RecyclerView skip re-measuring itself when the adapter contents
        // change.
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Looked up once; the field keeps the value for later shares.
        if (appLabelResId == -1) {
            appLabelResId = AppInfo.getLabelResId(this);
        }

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The key "LastBad7Html" must match the one written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                firstTimeFlag = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // Puts the restored status text back into the title view.
            if (statusText != null) showStatusText(statusText);

            // These three flags are restored only here; on a fresh start they are computed below.
            progressRequested = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        final Intent intent = this.getIntent();
        // A recreated screen does not play the launch track again.
        if (intent != null && savedInstanceState == null) {
            // -1 means no track was requested.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayFirst = false;

        // If the playlist manager is not loading, an expandable playlist is loaded from the
        // stored JSON file. A non-expandable one is built straight from the resource arrays.
        if (!Audio545598_PlaylistManager.isLoading(Audio545598.this)) {
            playlistExpandable = Playlist.isExpandable(Audio545598.this, R.array.Audio545598_track_types, R.array.Audio545598_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Max age is 0 when track info was open or being fetched, otherwise 86400000 ms,
                // which is 24 hours; the value goes to the manager as MAX_AGE_MILLISECS. Example:
                // recreated while fetching info, so firstTimeFlag is true and loadPlaylist(0)
                // runs.
                loadPlaylist(showingTrackInfo || firstTimeFlag ? 0L : 86400000L);
            } else {
                final Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                // expandPlaylist sets the same name and id, so both paths label their playlists
                // alike.
                builder.name = "Audio545598/playlist_987297_856181_545598";
                final Playlist.PlaylistExpander expander = builder.fromResources(Audio545598.this, R.array.Audio545598_track_files, R.array.Audio545598_track_titles, R.array.Audio545598_track_descriptions, R.array.Audio545598_track_types);
                // MANUAL update mode, with the user's stored shuffle and repeat modes.
                expander.updateMode = Playlist.UpdateMode.MANUAL;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.id = Audio545598.this.getClass().getName();
                playlist = expander.build();
                // With the playlist ready, refreshPlaylistView builds the adapter and handles
                // auto-play if the service is already bound.
                refreshPlaylistView();
            }
        } else {
            // A load is already under way. The flags are computed only on a fresh start, because a
            // recreated activity restored them from the bundle.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(Audio545598.this, R.array.Audio545598_track_types, R.array.Audio545598_track_files);
                needRefreshAction = playlistExpandable;
            }

            // An expansion still running gets its spinner back; the playlist itself arrives
            // through PlaylistManagerReceiver.
            if (Audio545598_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // The volume keys adjust the music stream on this screen even when nothing is playing.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        final LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        // Loads a banner into the content ad layout; onDelayedAdLoad repeats the same call.
        AdManager.loadBanner(this, adLayout);

        final Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        // The rotation at creation is the reference that onPause compares against.
        if (display != null) rotation = display.getRotation();
    }

    /**
     * Writes every piece of UI and fetch state that onCreate reads back; the keys must match those
     * in onCreate exactly.
     */
    @Override
    public void onSaveInstanceState(final Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Written only when non-null; onCreate then sees null and does not force a fresh load.
        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is read from the live dialog only while it shows. Otherwise nothing is
        // written, and onCreate's default of 0 applies.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            final View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", this.progressRequested);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * First step of setting a sound when the app lacks write-settings access. It saves type and
     * index and asks the user. On OK it opens the system page for this app's package with request
     * code 50, and onActivityResult continues from there. Cancel or back drops the request.
     */
    private void requestWriteSettingsPermission(final int type, final int index) {
        pendingTrackType = type;
        pendingTrackIndex = index;

        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.cynelia.fartsoundsprank"));
                        Audio545598.this.startActivityForResult(intent, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingTrackType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingTrackType = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Settings.System.canWrite is used from API 23 (Android 6.0); on older versions the method
     * returns true.
     */
    private boolean canWriteSettings() {
        boolean value = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            value = Settings.System.canWrite(this);
        }
        return value;
    }

    /**
     * Request code 50 comes from requestWriteSettingsPermission. Access is checked again with
     * canWriteSettings, and resultCode is not consulted.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // With access granted, the saved request moves on to the storage permission step.
                if (pendingTrackType != -1 && pendingTrackIndex != -1) {
                    handleStoragePermission(pendingTrackType, pendingTrackIndex);
                }
            } else {
                pendingTrackType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Request codes 1 to 3 are the sound types passed by handleStoragePermission. An empty
     * grantResults array counts as denied. The pending request is cleared afterwards in every
     * case, including request codes this screen did not issue.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingTrackType = -1;
        this.pendingTrackIndex = -1;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Binds and registers on every start. onStop undoes both, so each pair must stay balanced.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // Read on each start, so changes made elsewhere apply when the user returns.
        this.playerType = PodcastPreferences.getPlayerType(this);

        // Skips binding when the service is already bound or a bind is still pending, so
        // bindService is not called twice for one connection.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;

            // The START action and player type 1 go to SoundboardService; BIND_AUTO_CREATE creates
            // the service if it is not running.
            final Intent intent = new Intent("com.cynelia.fartsoundsprank.soundboard.action.START", null, this, SoundboardService.class);
            intent.putExtra("com.cynelia.fartsoundsprank.extra.PLAYER_TYPE", 1);
            bindService(intent, serviceConnection, BIND_AUTO_CREATE);
        }

        // Registered with LocalBroadcastManager, so only broadcasts sent inside this app's process
        // reach it.
        if (this.audioReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.cynelia.fartsoundsprank.broadcast.STATE_CHANGED");
            filter.addAction("com.cynelia.fartsoundsprank.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.cynelia.fartsoundsprank.broadcast.POSITION_CHANGED");
            filter.addAction("com.cynelia.fartsoundsprank.broadcast.TRACK_CHANGED");
            filter.addAction("com.cynelia.fartsoundsprank.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) broadcastManager.registerReceiver(audioReceiver, filter);
        }

        if (this.ringtoneReceiver == null) {
            // Listens for the outcome that SetRingtoneService reports after setAsSound starts it.
            final IntentFilter filter = new IntentFilter("com.cynelia.fartsoundsprank.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.cynelia.fartsoundsprank.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }

        if (this.playlistReceiver == null) {
            // Actions the playlist manager sends after a load, save, expansion or failure;
            // PlaylistManagerReceiver handles them.
            final IntentFilter filter = new IntentFilter("com.cynelia.fartsoundsprank.Audio545598.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.cynelia.fartsoundsprank.Audio545598.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.cynelia.fartsoundsprank.Audio545598.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.cynelia.fartsoundsprank.Audio545598.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.cynelia.fartsoundsprank.Audio545598.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) broadcastManager.registerReceiver(playlistReceiver, filter);
        }
    }

    /**
     * Reverses onStart and persists state. It also runs when the screen is only hidden, not just
     * before onDestroy.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Save an expandable playlist unless the manager is saving it already.
        if (playlistExpandable && !Audio545598_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        // Cancelled with interruption allowed; doInBackground also checks isCancelled for each
        // track.
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        // An established or still pending binding is undone. Both flags are reset so the next
        // onStart binds again.
        if (this.serviceBound || this.serviceBindRequested) {
            unbindService(this.serviceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        if (this.audioReceiver != null) {
            broadcastManager.unregisterReceiver(this.audioReceiver);
            audioReceiver = null;
        }

        if (this.ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (this.playlistReceiver != null) {
            broadcastManager.unregisterReceiver(this.playlistReceiver);
            playlistReceiver = null;
        }

        // Dropped so that the next use looks the views up again.
        titleView = null;
        seekBar = null;

        // Collapses the spinner and clears any pending spinner request.
        hideRefreshAction();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Stops playback when the activity goes to the background, but not on rotation. If the display
     * rotation still equals the one stored at creation, the pause is taken as leaving and STOP is
     * sent. The list scroll position is saved on every pause.
     */
    @Override
    protected void onPause() {
        super.onPause();

        if (this.audioService != null && this.audioService.isPlaying()) {
            final Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            if (display != null) {
                final int currentRotation = display.getRotation();
                if (rotation == currentRotation) {
                    startService(new Intent(audioService.getStopAction(), null,  this, audioService.getClass()));
                }
            }
        }

        savePlaylistScrollIndex();
        // Reset here so that a later onDestroy outside a configuration change stops playback.
        exiting = false;
    }

    /**
     * Stops playback unless exiting marks a configuration change, then cancels any metadata task
     * and drops references.
     */
    @Override
    protected void onDestroy() {
        if (this.audioService != null && !this.exiting && this.audioService.isPlaying()) {
            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }

        if (this.currentTask != null) {
            this.currentTask.cancel(true);
            this.currentTask = null;
        }
        this.pendingItem = null;

        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Called when the user leaves, for example with the Home key; playback stops unless a
     * configuration change is under way.
     */
    @Override
    protected void onUserLeaveHint() {
        if (this.audioService != null && !this.exiting && this.audioService.isPlaying()) {
            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
    }

    /**
     * Runs during a configuration change, after onPause has reset the flag and before onDestroy;
     * setting exiting here keeps onDestroy from stopping playback.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        exiting = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * On return to a hidden screen with an expandable playlist, ads are refreshed and the
     * manager's status is read. EXPANDED runs the expansion again, and SAVED reloads a stored
     * playlist up to 24 hours old. Other statuses change nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (this.playlistExpandable) {
            AdManager.refresh();
            final PlaylistStatus status = Audio545598_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) loadPlaylist(86400000L);
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * -1 means there is no swatch colour; the text colour is not used.
     */
    @Override
    protected void onToolbarSwatchReady(final int swatchColor, final int textColor) {
        if (swatchColor != -1) {
            this.toolbarColor = swatchColor;
        }
    }

    /**
     * Delegates to the shared static NavigationHelper with the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Classes that can act as this screen's parent, taken from a string-array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Yields "soundboard_event".
     */
    private static String getAnalyticsEventName() {
        return "Soundboard".toLowerCase() + "_event";
    }

    private static String formatTime(final int position) {
        return TimeFormatter.format(position);
    }

    /**
     * Inflates the menu, then adjusts the share and refresh items. A spinner requested earlier
     * through progressRequested is shown now, because refreshMenuItem exists.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.soundboard_list_options_menu, menu);
        if (this.shareIconEnabled) {
            final MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                // Share sits in the toolbar rather than in the overflow.
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // Without refresh support the item is removed and refreshMenuItem is set to null, so
        // showRefreshAction and hideRefreshAction only record the request.
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressRequested) {
                showRefreshAction();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Handles each options item and falls back to the base class for any item that returns false,
     * which includes the shuffle items and the repeat items when no playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        final boolean result;

        final int itemId = item.getItemId();
        if (itemId == R.id.goto_current_track) {
            // Always shows the no-current-track message.
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            result = true;
        } else if (itemId == R.id.refresh) {
            // The list position is stored before expanding, so refreshPlaylistView can scroll back
            // to it when the new playlist arrives.
            savePlaylistScrollIndex();
            expandPlaylist();
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            result = true;
        } else if (itemId == R.id.repeat_mode_all) {
            // Repeat items need a playlist. setRepeatMode also stores the choice in preferences,
            // and the null message means no toast.
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                result = true;
            } else {
                result = false;
            }
        } else if (itemId == R.id.repeat_mode_off) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                result = true;
            } else {
                result = false;
            }
        } else if (itemId == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                result = true;
            } else {
                result = false;
            }
        } else if (itemId == R.id.share) {
            String description = "";
            // While the service has a track its now-playing text is preferred, but the "no track"
            // placeholder is never shared. A streaming item's URL is appended after a space.
            if (this.audioService != null && this.audioService.hasNowPlaying()) {
                String trackTitle = this.audioService.getNowPlayingText();
                if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                    description = getString(R.string.listening_to, trackTitle);
                }
                final AudioItem audioItem = this.audioService.getCurrentItem();
                if (audioItem != null && audioItem.hasShareableUrl()) {
                    if (description.length() > 0) description += " ";
                    description += audioItem.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                final AudioItem audioItem = playlist.getCurrentItem();
                description = this.buildTrackDescription(audioItem);
            }
            // Last fallback when nothing else produced text: the app's label inside the
            // "listening to" string.
            if (description.length() == 0) description = this.getString(R.string.listening_to, AppInfo.getLabel(this, appLabelResId));

            // A plain-text ACTION_SEND hands the text to any app that accepts it.
            final Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, description);
            this.startActivity(intent);
            result = true;
        } else if (itemId == R.id.shuffle_mode_off) {
            result = false;
        } else if (itemId == R.id.shuffle_mode_on) {
            result = false;
        } else if (itemId == R.id.stop) {
            // STOP is sent only when the service is bound, but the item counts as handled either
            // way.
            if (this.audioService != null) {
                final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                this.startService(intent);
            }
            result = true;
        } else {
            result = false;
        }

        if (!result) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            else {
                return false;
            }
        }
        return true;
    }

    /**
     * Marks the active repeat mode in the repeat submenu; OFF is checked for any mode other than
     * ALL_TRACKS and ONE_TRACK.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        // Update repeat breadcrumbs.
        final MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if (repeatMenu != null) {
            final SubMenu subMenu = repeatMenu.getSubMenu();
            if (subMenu != null) {
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                int repeatModeId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ALL_TRACKS:
                        repeatModeId = R.id.repeat_mode_all;
                        break;

                    case ONE_TRACK:
                        repeatModeId = R.id.repeat_mode_single;
                        break;

                    default:
                        break;
                }

                final MenuItem modeItem = subMenu.findItem(repeatModeId);
                if (modeItem != null) modeItem.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onCreateItemContextMenu(final ContextMenu menu, final int position) {
        // The group id carries the action (1 ringtone, 2 notification, 3 alarm, 4 share, 6 track
        // info) and the item id carries the track position. onContextItemSelected reads both back.
        // An invalid position gets an empty menu.
        if (playlist != null && playlist.isValidIndex(position)) {
            final AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Ringtone is offered only on devices with phone support, the same check setAsSound
            // applies.
            if (ringtoneAllowed && hasPhoneService()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
            menu.add(6, position, 0, R.string.track_info_dialog_title);
        }
    }

    /**
     * Decodes the item built by onCreateItemContextMenu: the item id is the track index and the
     * group id is the action. Sound actions go through write-settings and then storage permission.
     * Track info opens progress dialog 3, whose onPrepareDialog starts the fetch. Groups 11 to 19
     * cover download, playback and cache actions, and unknown groups go to the base class.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        final int trackIndex = item.getItemId();
        // An item id of -1 cannot be a track index, so the base class handles it.
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }

        final int groupId = item.getGroupId();
        if (groupId == 6) {  // track details
            if (playlist != null) {
                final AudioItem audioItem = playlist.getItem(trackIndex);
                if (audioItem != null) {
                    audioItem.type.isLiveStream();
                    // pendingItem must be set before showDialog(3), because onPrepareDialog reads
                    // it to choose the loader.
                    pendingItem = audioItem;
                    showDialog(3);
                }
            }
            return true;
        }

        Intent intent = null;
        String shareText;
        switch (groupId) {
            // Write-settings access is checked first. Without it the request detours through the
            // system settings page and comes back through onActivityResult.
            case 1: // set as ringtone
                if (this.ringtoneAllowed) {
                    if (canWriteSettings()) {
                        handleStoragePermission(1, trackIndex);
                    } else {
                        requestWriteSettingsPermission(1, trackIndex);
                    }
                }
                break;

            case 2: // set as notification
                if (this.notificationAllowed) {
                    if (canWriteSettings()) {
                        handleStoragePermission(2, trackIndex);
                    } else {
                        requestWriteSettingsPermission(2, trackIndex);
                    }
                }
                break;

            case 3: // set as alarm
                if (this.alarmAllowed) {
                    if (canWriteSettings()) {
                        handleStoragePermission(3, trackIndex);
                    } else {
                        requestWriteSettingsPermission(3, trackIndex);
                    }
                }
                break;

            case 4: // share
                if (this.shareAllowed) {
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            shareText = buildTrackDescription(audioItem);
                            if (shareText.length() == 0)
                                shareText = this.getString(R.string.listening_to, AppInfo.getLabel(this, appLabelResId));
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        this.startActivity(intent);
                    }
                }
                break;

            // Downloads the track, then plays it. The play command is wrapped in a PendingIntent
            // so the cache service can fire it once the file is ready. It carries the track index,
            // player type, playlist id, manager prefix, title, and a second PendingIntent that
            // loads the saved playlist. Fresh request codes from IdGenerator keep these
            // PendingIntents from being merged with earlier ones, since the system reuses a
            // PendingIntent when request code and intent match.
            case 11: // download, then play when done
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        final int requestCode = IdGenerator.nextId();
                        final Playlist currentPlaylist = playlist;
                        final String title = audioItem.title;
                        final Intent playIntent = new Intent("com.cynelia.fartsoundsprank.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.cynelia.fartsoundsprank.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.cynelia.fartsoundsprank.extra.PLAYER_TYPE", 1);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.cynelia.fartsoundsprank.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.cynelia.fartsoundsprank.extra.PLAYLIST_MANAGER_PREFIX", Audio545598_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.cynelia.fartsoundsprank.extra.TITLE", title);
                        }

                        final Intent playlistLoadIntent = Audio545598_PlaylistManager.createLoadIntent(this, "Audio545598_playlist.json");
                        playIntent.putExtra("com.cynelia.fartsoundsprank.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.nextId(), playlistLoadIntent, 0));
                        final PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        // A null PendingIntent aborts with an error toast before any download
                        // starts.
                        if (autoplayIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }

                        // A bound cache service is called directly; otherwise the same request is
                        // sent as a DOWNLOAD intent started on the application context.
                        if (cacheService != null) {
                            cacheService.download(audioItem.uri, false, true, autoplayIntent);
                        } else {
                            intent = new Intent("com.cynelia.fartsoundsprank.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.cynelia.fartsoundsprank.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.cynelia.fartsoundsprank.extra.AUTOPLAY", true);
                            intent.putExtra("com.cynelia.fartsoundsprank.extra.AUTOPLAY_INTENT", autoplayIntent);
                            startService(intent);
                        }

                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;

            // Queues the track for later download without playing it; live streams and items that
            // are not downloadable are skipped.
            case 12: // download in advance
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.queueDownload(audioItem.uri);
                        } else {
                            intent = new Intent("com.cynelia.fartsoundsprank.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.cynelia.fartsoundsprank.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.cynelia.fartsoundsprank.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;

            case 13: // cancel download
                // Cancel works only through the bound service; with no binding nothing happens.
                if (playlist != null && cacheService != null) {
                    final AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;

            // Both cases take the same path through playTrack.
            case 14: // play selected track
            case 15: // stream selected track
                playTrack(trackIndex);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;

            // Pause, and stop below, act only when the service holds this playlist and the chosen
            // row is its current track, so a long-press on another row never interrupts playback.
            case 16: // pause selected track
                if (audioService != null && playlist != null) {
                    boolean selectedTrackIsCurrent = false;
                    if (playlist.isSameAs(audioService.getPlaylist())) {
                        if (playlist.isCurrentIndex(trackIndex)) {
                            selectedTrackIsCurrent = true;
                        }
                    }

                    if (selectedTrackIsCurrent) {
                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            case 17: // stop selected track
                if (audioService != null && playlist != null) {
                    boolean selectedTrackIsCurrent = false;
                    if (playlist.isSameAs(audioService.getPlaylist())) {
                        if (playlist.isCurrentIndex(trackIndex)) {
                            selectedTrackIsCurrent = true;
                        }
                    }

                    if (selectedTrackIsCurrent) {
                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            // For the current track, the service's track is cleared as well. When the cache
            // service is bound, the track's saved progress is set to 0. The list is redrawn when
            // the track was current or the cache service is bound. Example: a row that is not
            // current with the cache service unbound leaves everything unchanged.
            case 18: // reset selected track
                if (audioService != null && playlist != null) {
                    boolean selectedTrackIsCurrent = false;
                    boolean refresh = false;
                    if (playlist.isSameAs(audioService.getPlaylist())) {
                        if (playlist.isCurrentIndex(trackIndex)) {
                            selectedTrackIsCurrent = true;
                        }
                    }
                    if (selectedTrackIsCurrent) {
                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);
                        audioService.clearCurrentTrack();
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUrl(trackIndex), 0);
                        }
                        refresh = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getUrl(trackIndex), 0);
                        refresh = true;
                    }
                    if (refresh) {
                        final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // Deletion goes to the bound service when possible, otherwise as a DELETE intent.
            case 19: // delete cached file
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(audioItem.uri);
                        }
                        else {
                            intent = new Intent("com.cynelia.fartsoundsprank.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.cynelia.fartsoundsprank.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Builds dialog 2 (track info) and dialog 3 (progress while fetching). showDialog creates a
     * dialog once and reuses it, so work needed on every show happens in onPrepareDialog;
     * removeDialog(3) forces a fresh one next time.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        final Dialog dialog;
        switch (id) {
            case 2: // show current track info
                {
                    final LayoutInflater inflater = LayoutInflater.from(this);
                    // Kept in a field so updateTrackDisplay and onSaveInstanceState can reach the
                    // views.
                    trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                    final AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(R.string.track_info_dialog_title);
                    builder.setView(trackInfoView);
                    builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // OK and cancel both mark the dialog closed, so it is not restored
                            // after recreation.
                            showingTrackInfo = false;
                        }
                    });
                    builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    });
                    dialog = builder.create();
                }
                break;

            case 3: // show getting info progress dialog
                {
                    final ProgressDialog progressDialog = new ProgressDialog(this);
                    progressDialog.setMessage(this.getString(R.string.getting_track_info));
                    progressDialog.setIndeterminate(true);
                    progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            // Cancelling does anything only while a task runs; removing the dialog
                            // makes the next showDialog(3) build a new one.
                            if (currentTask != null) {
                                currentTask.cancel(true);
                                currentTask = null;
                                pendingItem = null;
                                removeDialog(3);
                            }
                        }
                    });
                    dialog = progressDialog;
                }
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Writes the trackInfo fields into the views of dialog 2 while it is showing.
     */
    void updateTrackDisplay() {
        // Nothing happens unless the dialog is flagged as showing and its view exists.
        if (showingTrackInfo && trackInfoView != null) {
            final TextView titleLabel = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (titleLabel != null) {
                titleLabel.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : this.getString(R.string.track_has_no_title));
            }

            View view = trackInfoView.findViewById(R.id.artist_heading);
            final View pairedArtistLine = trackInfoView.findViewById(R.id.artist_line);
            final TextView pairedArtistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
            // Each of the five sections (artist, album, year, stream status, description) follows
            // the same pattern: heading, line and text become VISIBLE for a non-empty value and
            // GONE otherwise, and GONE frees their space.
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (view != null) view.setVisibility(View.VISIBLE);
                if (pairedArtistLine != null) pairedArtistLine.setVisibility(View.VISIBLE);
                if (pairedArtistText != null) {
                    pairedArtistText.setText(trackInfoArtist);
                    pairedArtistText.setVisibility(View.VISIBLE);
                }
            } else {
                if (view != null) view.setVisibility(View.GONE);
                if (pairedArtistLine != null) pairedArtistLine.setVisibility(View.GONE);
                if (pairedArtistText != null) {
                    pairedArtistText.setVisibility(View.GONE);
                }
            }

            view = trackInfoView.findViewById(R.id.album_heading);
            final View pairedAlbumLine = trackInfoView.findViewById(R.id.album_line);
            final TextView pairedAlbumText = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (view != null) view.setVisibility(View.VISIBLE);
                if (pairedAlbumLine != null) pairedAlbumLine.setVisibility(View.VISIBLE);
                if (pairedAlbumText != null) {
                    pairedAlbumText.setText(trackInfoAlbum);
                    pairedAlbumText.setVisibility(View.VISIBLE);
                }
            } else {
                if (view != null) view.setVisibility(View.GONE);
                if (pairedAlbumLine != null) pairedAlbumLine.setVisibility(View.GONE);
                if (pairedAlbumText != null) pairedAlbumText.setVisibility(View.GONE);
            }

            view = trackInfoView.findViewById(R.id.year_heading);
            final View pairedYearLine = trackInfoView.findViewById(R.id.year_line);
            final TextView pairedYearText = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (view != null) view.setVisibility(View.VISIBLE);
                if (pairedYearLine != null) pairedYearLine.setVisibility(View.VISIBLE);
                if (pairedYearText != null) {
                    pairedYearText.setText(trackInfoYear);
                    pairedYearText.setVisibility(View.VISIBLE);
                }
            } else {
                if (view != null) view.setVisibility(View.GONE);
                if (pairedYearLine != null) pairedYearLine.setVisibility(View.GONE);
                if (pairedYearText != null) pairedYearText.setVisibility(View.GONE);
            }

            view = trackInfoView.findViewById(R.id.shoutcast_heading);
            final View pairedShoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            final TextView pairedShoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (view != null) view.setVisibility(View.VISIBLE);
                if (pairedShoutcastLine != null) pairedShoutcastLine.setVisibility(View.VISIBLE);
                if (pairedShoutcastText != null) {
                    pairedShoutcastText.setText(trackInfoShoutcast);
                    pairedShoutcastText.setVisibility(View.VISIBLE);
                }
            } else {
                if (view != null) view.setVisibility(View.GONE);
                if (pairedShoutcastLine != null) pairedShoutcastLine.setVisibility(View.GONE);
                if (pairedShoutcastText != null) pairedShoutcastText.setVisibility(View.GONE);
            }

            view = trackInfoView.findViewById(R.id.description_heading);
            final View pairedDescriptionLine = trackInfoView.findViewById(R.id.description_line);
            final TextView pairedDescriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (view != null) view.setVisibility(View.VISIBLE);
                if (pairedDescriptionLine != null) pairedDescriptionLine.setVisibility(View.VISIBLE);
                if (pairedDescriptionText != null) {
                    pairedDescriptionText.setText(trackInfoDescription);
                    pairedDescriptionText.setVisibility(View.VISIBLE);

                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // Posted so the scroll runs after the new text has been laid out;
                        // scrolling straight away would be limited by the old content height.
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, Audio545598.this.trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (view != null) view.setVisibility(View.GONE);
                if (pairedDescriptionLine != null) pairedDescriptionLine.setVisibility(View.GONE);
                if (pairedDescriptionText != null) pairedDescriptionText.setVisibility(View.GONE);
            }
        }
    }

    /**
     * For dialog 2 the views are filled from the fields. For dialog 3 a loader is chosen for
     * pendingItem: live streams load stream metadata from the URI, assets open a file descriptor,
     * and other items are read from the URI. Every outcome ends in showTrackInfo, or in the
     * progress dialog being removed with an error shown.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            updateTrackDisplay();
        }
        else if (id == 3) {
            final AudioItem item = pendingItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A URI that failed last time is not loaded again, and the info dialog opens
                    // at once with empty metadata. Example: lastBadHtml equals item.uri, so
                    // isDifferentFromLastBad returns false and showTrackInfo(item,
                    // TrackMetadata.empty()) runs.
                    if (isDifferentFromLastBad(item.uri)) {
                        pendingItem = item;
                        UrlLoadTask task = new UrlLoadTask(new ResultCallbacks.LoadListener() {
                            @Override
                            public final void onLoaded(final TrackMetadata metadata) {
                                // On null metadata the work is posted to handler, which removes
                                // the progress dialog, records the URI in lastBadHtml and shows
                                // the failure message; closing that message either way clears
                                // pendingItem.
                                if (metadata != null) {
                                    showTrackInfo(item, metadata);
                                } else if (Audio545598.this.handler != null) {
                                    Audio545598.this.handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            Audio545598.this.removeDialog(3);
                                            Audio545598.this.lastBadHtml = item.uri;

                                            new AlertDialog.Builder(Audio545598.this).setMessage(R.string.task_load_url_failed_message).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    Audio545598.this.pendingItem = null;
                                                }
                                            }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                                                @Override
                                                public void onCancel(DialogInterface dialog) {
                                                    Audio545598.this.pendingItem = null;
                                                }
                                            }).create().show();
                                        }
                                    });
                                }
                            }
                        });
                        currentTask = task;
                        // Returns right after starting, leaving the progress dialog up until the
                        // callback arrives.
                        task.execute(item.uri);
                        return;
                    }

                    showTrackInfo(item, TrackMetadata.empty());
                    return;
                }

                pendingItem = item;

                TrackDetailsListener listener = new TrackDetailsListener() {
                    @Override
                    public final void onTrackMetadataLoadCanceled() {
                        if (Audio545598.this.handler != null) {
                            Audio545598.this.handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Audio545598.this.removeDialog(3);
                                }
                            });
                        }
                    }

                    @Override
                    public final void onTrackDetails(TrackInfo result) {
                        showTrackInfo(item, TrackMetadata.empty());
                    }
                };

                if (item.isAsset()) {
                    AssetLoadTask task = new AssetLoadTask(listener);
                    currentTask = task;
                    try {
                        final String path = item.uri;
                        final String folder = playlist.folder;
                        // Assets are opened relative to the playlist folder when one is set.
                        // Example: folder "sounds" and uri "boom.mp3" open "sounds/boom.mp3"; a
                        // null or empty folder opens "boom.mp3" as is.
                        final String assetPath = folder != null && !"".equals(folder) ? folder + "/" + path : path;
                        final AssetFileDescriptor descriptor = getAssets().openFd(assetPath);
                        task.execute(descriptor);
                    } catch (final IOException e) {
                        e.printStackTrace();
                        currentTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Audio545598.this.removeDialog(3);
                                    new AlertDialog.Builder(Audio545598.this).setMessage(R.string.task_file_failed_message).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            Audio545598.this.pendingItem = null;
                                        }
                                    }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                                        @Override
                                        public void onCancel(DialogInterface dialog) {
                                            Audio545598.this.pendingItem = null;
                                        }
                                    }).create().show();
                                }
                            });
                        }
                    }
                    return;
                }

                // StreamLoadTask reads the metadata of non-asset files.
                StreamLoadTask task = new StreamLoadTask(listener);
                currentTask = task;
                task.execute(item.uri);
            } else {
                // With no pending item, the progress dialog is removed and the file error is
                // shown.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(3);

                            new AlertDialog.Builder(Audio545598.this).setMessage(R.string.task_file_failed_message).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Audio545598.this.pendingItem = null;
                                }
                            }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    Audio545598.this.pendingItem = null;
                                }
                            }).create().show();
                        }
                    });
                }
            }
        }
    }

    /**
     * Fills the dialog fields. With real stream metadata the title gets two line breaks and the
     * current song, and the status text lists online state, current and unique listeners, peak,
     * maximum and bitrate, one per line. Otherwise only the item title is used and the status text
     * is empty. Artist, album and year are always cleared, and the description comes from the
     * item.
     */
    private void setTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        String trackInfoText;
        if (metadata != null && metadata != TrackMetadata.empty()) {
            final String lineSeparator = System.getProperty("line.separator");
            if (metadata.getSongTitle().length() > 0) {
                // Example: item title "Radio" and song "Tune" give "Radio", an empty line, then
                // "Tune".
                trackInfoTitle = item.title + lineSeparator + lineSeparator + metadata.getSongTitle();
            }
            else {
                trackInfoTitle = item.title;
            }
            // A status of 0 shows as offline, any other value as online.
            trackInfoText = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator +
                    getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + lineSeparator +
                    getString(R.string.metadata_peak_listeners, metadata.peakListeners) + lineSeparator +
                    getString(R.string.metadata_max_listeners, metadata.maxListeners) + lineSeparator +
                    getString(R.string.metadata_bitrate, metadata.bitrate);
        }
        else {
            trackInfoTitle = item.title;
            trackInfoText = "";
        }

        trackInfoShoutcast = trackInfoText;
        resetTrackFields();
        trackInfoDescription = item.description;
    }

    void resetTrackFields() {
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
    }

    /**
     * Clears the task state at once, then replaces the progress dialog with the info dialog on the
     * handler's thread. showingTrackInfo must be set before showDialog(2), because
     * updateTrackDisplay, called from onPrepareDialog, does nothing while it is false.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        currentTask = null;
        pendingItem = null;

        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    setTrackInfo(item, metadata);
                    resetTrackInfoScroll();
                    Audio545598.this.showingTrackInfo = true;
                    Audio545598.this.showDialog(2);
                    isDifferentFromLastBad(item.uri);
                }
            });
        }
    }

    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    /**
     * Applies a repeat mode to the service, the playlist and the shared preferences file, in that
     * order, and shows message as a toast when it is non-empty. getRepeatMode reads the stored
     * name back with valueOf, so the stored value must stay an enum constant name. commit writes
     * synchronously.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        final SharedPreferences sharedPreferences = this.getSharedPreferences("com.cynelia.fartsoundsprank.SoundBoardActivity",
                Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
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

    /**
     * One listener handles OK and Cancel, and callers switch on the button id. Closing through
     * back or a touch outside the dialog goes to onCancelHandler instead.
     */
    private void showConfirmDialog(final String message, final DialogInterface.OnClickListener onClickHandler, final DialogInterface.OnCancelListener onCancelHandler) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickHandler).setNegativeButton(android.R.string.cancel, onClickHandler).setOnCancelListener(onCancelHandler).create().show();
    }

    /**
     * True only for a non-null URL that differs from lastBadHtml. Example: lastBadHtml null and
     * url "x" give true; a null url gives false.
     */
    private boolean isDifferentFromLastBad(final String url) {
        if (url != null) {
            if (!url.equals(this.lastBadHtml)) {
                return true;
            }
        }
        return false;
    }

    /**
     * True only when the cache service is bound, the name is non-empty and a file exists at the
     * service's path for it.
     */
    private boolean cachedFileExists(final String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0 && new File(cacheService.getCacheFilePath(fileName)).exists();
    }

    /**
     * Play hands this playlist to the service and starts at the playlist's current index, or 0
     * without a playlist. Previous and next go through the service when it holds this playlist;
     * otherwise they only move the local selection and redraw the list.
     */
    @Override
    public void onClick(final View view) {
        if (view != null) {
            final int id = view.getId();
            if (id == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 1;

                    final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    intent.putExtra("com.cynelia.fartsoundsprank.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
                    intent.putExtra("com.cynelia.fartsoundsprank.extra.PLAYER_TYPE", 1);
                    startService(intent);

                    getAnalyticsEventName();
                    this.getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    final Intent intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                if (isOwnPlaylistPlaying()) {
                    Intent intent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isOwnPlaylistPlaying()) {
                    final Intent intent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.next(Playlist.ChangeReason.MANUAL);
                    final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                String toastMessage;
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    toastMessage = getString(R.string.audio_shuffle_is_on);
                }
                else {
                    toastMessage = getString(R.string.audio_shuffle_is_off);
                }
            } else if (id == R.id.indicator_repeat) {
                // Each tap on the repeat indicator moves OFF to ONE_TRACK to ALL_TRACKS and back
                // to OFF, and announces the new mode with a toast.
                String toastMessage;
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        mode = Playlist.RepeatMode.ONE_TRACK;
                        toastMessage = getString(R.string.repeating_current_song);
                        setRepeatMode(mode, toastMessage);
                        break;

                    case ONE_TRACK:
                        mode = Playlist.RepeatMode.ALL_TRACKS;
                        toastMessage = getString(R.string.repeating_all_songs);
                        setRepeatMode(mode, toastMessage);
                        break;

                    case ALL_TRACKS:
                        mode = Playlist.RepeatMode.OFF;
                        toastMessage = getString(R.string.repeat_is_off);
                        setRepeatMode(mode, toastMessage);
                        break;

                    default:
                        break;
                }
            }
        }
    }

    /**
     * Asks the playlist manager to load the stored JSON file, passing maxAgeMillis as the maximum
     * age. The outcome arrives at PlaylistManagerReceiver as PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(final long maxAgeMillis) {
        final Intent intent = new Intent("com.cynelia.fartsoundsprank.Audio545598.PlaylistManager.action.LOAD", null, this, Audio545598_PlaylistManager.class);
        intent.putExtra("com.cynelia.fartsoundsprank.PlaylistManager.extra.FILENAME", "Audio545598_playlist.json");
        intent.putExtra("com.cynelia.fartsoundsprank.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Reacts to service broadcasts only while the service holds this playlist, so events from
     * other playback are ignored. State changes redraw the rows, position changes move the seek
     * bar, and errors show their message in the title view.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!Audio545598.this.isOwnPlaylistPlaying()) {
                return;
            }
            if ("com.cynelia.fartsoundsprank.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.cynelia.fartsoundsprank.extra.STATE");
                intent.getIntExtra("com.cynelia.fartsoundsprank.extra.PLAYER_TYPE", 0);
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.cynelia.fartsoundsprank.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position defaults to 0 when the extra is missing.
                    final int position = intent.getIntExtra("com.cynelia.fartsoundsprank.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    showCurrentTime(formatTime(position));
                }
            } else if ("com.cynelia.fartsoundsprank.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                return;
            } else if ("com.cynelia.fartsoundsprank.broadcast.TRACK_CHANGED".equals(action)) {
                return;
            } else if ("com.cynelia.fartsoundsprank.broadcast.ERROR".equals(action)) {
                final String errorMessageKey = intent.getStringExtra("com.cynelia.fartsoundsprank.extra.ERROR_MESSAGE");
                if (errorMessageKey != null) {
                    showStatusText(errorMessageKey);
                }
            }
        }
    }

    /**
     * Stored so onSaveInstanceState keeps the text; the view is looked up only when it is not
     * cached yet.
     */
    private void showStatusText(String status) {
        statusText = status;
        if (this.titleView == null) this.titleView = (TextView) this.findViewById(R.id.track_title);
        if (this.titleView != null) {
            this.titleView.setText(status);
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!"com.cynelia.fartsoundsprank.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.cynelia.fartsoundsprank.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Installs the playlists the manager produces. On a load or expansion it replaces this
     * screen's playlist with the manager's current one, reapplies the user's repeat and shuffle
     * modes, syncs it to the service and redraws. A failed load falls back to expanding from the
     * resource arrays.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public PlaylistManagerReceiver() {
        }

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            boolean updatePlaylist = false;
            if ("com.cynelia.fartsoundsprank.Audio545598.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist field is replaced, because the comparison must use
                // the old playlist. The service is updated only when it has no playlist or already
                // holds this screen's.
                if (Audio545598.this.audioService != null && (Audio545598.this.audioService.getPlaylist() == null || Audio545598.this.audioService.getPlaylist().isSameAs(Audio545598.this.playlist))) {
                    updatePlaylist = true;
                }
                final Playlist.RepeatMode repeatMode = Audio545598.this.getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = Audio545598.this.getShuffleMode();
                final Playlist p = Audio545598_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    Audio545598.this.playlist = p;
                    Audio545598.this.playlist.repeatMode = repeatMode;
                    Audio545598.this.playlist.shuffleMode = shuffleMode;

                    Audio545598.this.setPlaylistOnService(Audio545598.this.playlist);

                    // Refresh playlist
                    Audio545598.this.refreshPlaylistView();
                    // A freshly loaded playlist is saved again; expansion saves through
                    // SAVE_AFTER_EXPANDING instead.
                    Audio545598.this.savePlaylist();
                    if (updatePlaylist) {
                        Audio545598.this.audioService.setPlaylist(Audio545598.this.playlist);
                        Audio545598.this.audioService.playerType = 1;
                    }
                }
                return;
            }
            if ("com.cynelia.fartsoundsprank.Audio545598.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable stored playlist exists, so it is rebuilt from the resource arrays.
                Audio545598.this.expandPlaylist();
                return;
            }
            if ("com.cynelia.fartsoundsprank.Audio545598.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (Audio545598.this.audioService != null && (Audio545598.this.audioService.getPlaylist() == null || Audio545598.this.audioService.getPlaylist().isSameAs(Audio545598.this.playlist))) {
                    updatePlaylist = true;
                }
                final Playlist.RepeatMode repeatMode = Audio545598.this.getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = Audio545598.this.getShuffleMode();
                final Playlist p = Audio545598_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    Audio545598.this.playlist = p;
                    Audio545598.this.playlist.repeatMode = repeatMode;
                    Audio545598.this.playlist.shuffleMode = shuffleMode;
                    Audio545598.this.setPlaylistOnService(Audio545598.this.playlist);
                    Audio545598.this.refreshPlaylistView();
                    if (updatePlaylist) {
                        Audio545598.this.audioService.setPlaylist(Audio545598.this.playlist);
                        Audio545598.this.audioService.playerType = 1;
                    }
                }
                // The spinner is hidden even when the manager returned no playlist.
                Audio545598.this.hideRefreshAction();
                return;
            }
            if ("com.cynelia.fartsoundsprank.Audio545598.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                return;
            }
            if ("com.cynelia.fartsoundsprank.Audio545598.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String statusString = intent.getStringExtra("com.cynelia.fartsoundsprank.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus constant.
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_SAVING:
                            break;

                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            Audio545598.this.hideRefreshAction();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() {
        }

        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    /**
     * Creates the adapter once and afterwards only swaps its playlist, scrolls to the row saved
     * under "listIndex", and uses up a pending auto-play when the service is bound. Without a
     * service the auto-play request stays for onServiceConnected.
     */
    private void refreshPlaylistView() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            final TrackAdapter adapter = new TrackAdapter(this, this, this, playlist, R.layout.audio_list_row_audio545598);
            this.recyclerView.setAdapter(adapter);
        } else {
            final TrackAdapter adapter = (TrackAdapter)this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }

        final SharedPreferences sharedPreferences = this.getPreferences(MODE_PRIVATE);
        if (sharedPreferences != null) {
            // getPreferences is per activity, so the index belongs to this screen only; it is 0
            // when never saved.
            final int index = sharedPreferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        if (playlist != null && audioService != null) {
            if (this.autoPlayTrack >= 0) {
                final boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                // Auto-play starts only while the service is stopped, or paused on a different
                // playlist. Playback already running is left as it is, and autoPlayTrack is
                // consumed either way.
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            } else if (autoPlayFirst) {
                final boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(0);
                }
            } else {
                // do nothing; leave playlist as is
                return;
            }
            autoPlayFirst = false;
        }
    }

    /**
     * Seeds the manager with a playlist built with only this screen's name, id and modes. It then
     * asks the manager to expand the four resource arrays into it and save the result to the JSON
     * file. The result arrives as PLAYLIST_EXPANDED or as an ERROR with ERROR_EXPANDING, and both
     * hide the spinner shown here.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.cynelia.fartsoundsprank.Audio545598.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio545598_PlaylistManager.class);
        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio545598/playlist_987297_856181_545598";
        expander.updateMode = Playlist.UpdateMode.MANUAL;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = this.getClass().getName();
        Audio545598_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.cynelia.fartsoundsprank.PlaylistManager.extra.FILES_RES_ID", R.array.Audio545598_track_files);
        intent.putExtra("com.cynelia.fartsoundsprank.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio545598_track_titles);
        intent.putExtra("com.cynelia.fartsoundsprank.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio545598_track_descriptions);
        intent.putExtra("com.cynelia.fartsoundsprank.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio545598_track_types);
        intent.putExtra("com.cynelia.fartsoundsprank.PlaylistManager.extra.FILENAME", "Audio545598_playlist.json");
        intent.putExtra("com.cynelia.fartsoundsprank.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // show refresh progress wheel
        showRefreshAction();
    }

    /**
     * Expands the refresh item's action view as a spinner. Before the menu exists the request is
     * kept in progressRequested, and onCreateOptionsMenu replays it.
     */
    private void showRefreshAction() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.progressRequested = false;
        }
        else {
            this.progressRequested = true;
        }
    }

    /**
     * Collapses the spinner if the item exists, and always clears a pending request.
     */
    private void hideRefreshAction() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        progressRequested = false;
    }

    /**
     * Reads the repeat mode from the shared preferences file, OFF when nothing is stored. The
     * playlist, service and OFF fallbacks apply only when the preferences object is null. valueOf
     * throws for a stored name that is not a RepeatMode constant.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        String repeatModeName;
        final SharedPreferences sharedPreferences = this.getSharedPreferences("com.cynelia.fartsoundsprank.SoundBoardActivity",
                Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            repeatModeName = sharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeName);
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
     * The manager receives the playlist through its static setCurrentPlaylist before SAVE is
     * started, so that call must come first.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("com.cynelia.fartsoundsprank.Audio545598.PlaylistManager.action.SAVE", null, this, Audio545598_PlaylistManager.class);
        intent.putExtra("com.cynelia.fartsoundsprank.PlaylistManager.extra.FILENAME", "Audio545598_playlist.json");
        Audio545598_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Stores the first completely visible row; NO_POSITION, for example on an empty list, becomes
     * 0. refreshPlaylistView scrolls back to this row.
     */
    private void savePlaylistScrollIndex() {
        if (layoutManager != null) {
            int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisiblePosition == RecyclerView.NO_POSITION) {
                firstVisiblePosition = 0;
            }

            final SharedPreferences sharedPreferences = this.getPreferences(MODE_PRIVATE);
            if (sharedPreferences != null) {
                final SharedPreferences.Editor editor = sharedPreferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisiblePosition);
                    editor.commit();
                }
            }
        }
    }

    /**
     * Selects index in the playlist, then plays it through the service if the adapter has an item
     * there. With no adapter, no item at that index, or no service, only the selection changes.
     */
    private void playTrack(final int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
        final AudioItem item = adapter != null ? (AudioItem)((TrackAdapter)adapter).getItem(index) : null;
        if (item != null) {
            if (this.audioService != null) {
                this.audioService.setPlaylist(this.playlist);
                this.audioService.playerType = 1;
                this.audioService.setAutoPlay(false);

                // This PLAY intent is also reused for bindService below when the binding is gone.
                Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                intent.putExtra("com.cynelia.fartsoundsprank.extra.TRACK_INDEX", index);
                startService(intent);
                // Cleared so the title view is looked up again.
                titleView = null;

                // Bind to audio service in case it isn't running
                if (!this.serviceBound) {
                    this.serviceBindRequested = true;
                    bindService(intent, this.serviceConnection, BIND_AUTO_CREATE);
                }
            }
        }
    }

    /**
     * True whenever the service holds this playlist, including when it is paused or stopped; it
     * does not check the playback state.
     */
    private boolean isOwnPlaylistPlaying() {
        // Returns true if this activity's playlist is the one loaded in the service.
        boolean ownPlaylistPlaying = false;
        if (this.audioService != null && playlist != null) {
            if (playlist.isSameAs(audioService.getPlaylist())) {
                ownPlaylistPlaying = true;
            }
        }
        return ownPlaylistPlaying;
    }

    /**
     * Negative positions such as RecyclerView.NO_POSITION are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);

        getAnalyticsEventName();
        this.getActivityTitleForAnalytics();
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
     * item is not a live stream and, for ringtones, that the device has phone support; the first
     * failing check shows its toast. On success SetRingtoneService receives the item, playlist
     * folder and type, and reports back by broadcast.
     */
    private void setAsSound(final int index, final int type) {
        // types: RingtoneManager.TYPE_NOTIFICATION
        //        RingtoneManager.TYPE_RINGTONE
        //        RingtoneManager.TYPE_ALARM
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    if (!item.type.isLiveStream()) {
                        if (hasPhoneService() || type != RingtoneManager.TYPE_RINGTONE) {
                            final Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.cynelia.fartsoundsprank.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.cynelia.fartsoundsprank.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.cynelia.fartsoundsprank.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Throws IllegalArgumentException for any type other than the three RingtoneManager constants;
     * the callers here pass only those.
     */
    private String getSoundTypeName(final int type) {
        final int resId;
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    /**
     * Hands a new playlist to the service while keeping the service's playing track selected. If
     * the service's playlist has other contents but isSameAs holds, the current index is carried
     * over. That is the service playlist's own index if it still names the service's current item;
     * otherwise it is the item's position in the new playlist, matched by item and then by URL. If
     * the service holds a different playlist nothing changes. The saved position is copied before
     * the handover.
     */
    private void setPlaylistOnService(Playlist playlist) {
        if (audioService != null && playlist != null) {
            Playlist audioPlaylist = audioService.getPlaylist();
            if (audioPlaylist != null) {
                Playlist.ensureInitialized();

                if (!audioPlaylist.contentEquals(this.playlist)) {
                    if (!audioPlaylist.isSameAs(playlist)) {
                        // Do nothing if the service holds a different playlist.
                        return;
                    }
                    int trackIndex = audioPlaylist.getCurrentIndex();
                    // Example: the service's playlist says index 2 but its current item is another
                    // track. The current item is looked up in the new playlist, then by its URL,
                    // and if both give -1 no index is set.
                    if (trackIndex == -1 || !AudioItem.areSameTrack(audioPlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        final AudioItem currentTrack = audioService.getCurrentItem();
                        if (currentTrack != null) {
                            trackIndex = playlist.indexOf(currentTrack);
                            if (trackIndex == -1) {
                                // try matching by URL
                                trackIndex = playlist.indexOfUrl(currentTrack.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }

                    // An invalid index, including -1, leaves the new playlist's selection as it
                    // was.
                    if (playlist.isValidIndex(trackIndex)) {
                        playlist.setCurrentIndex(trackIndex);
                    }
                }
                playlist.savedPosition = audioService.getSavedPosition();
            }
            audioService.setPlaylist(playlist);
            audioService.playerType = 1;
        }
    }

    private void showCurrentTime(final String currentTime) {
        if (currentTimeView == null) this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
        if (currentTimeView != null) currentTimeView.setText(currentTime);
    }

    /**
     * A missing TelephonyManager counts as phone support; only PHONE_TYPE_NONE, as on devices
     * without telephony, blocks ringtones.
     */
    private boolean hasPhoneService() {
        final TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Background pass over the playlist that brings the cache service's records in line with the
     * files on storage and with the service's playback state. doInBackground returns whether any
     * record changed, and onPostExecute redraws the list only then and only if the task was not
     * cancelled. activity must be set before execute, and nothing is checked unless cacheService
     * is bound.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio545598 activity;

        @Override
        protected final Object doInBackground(Object... params) {
            final Playlist playlist = this.activity.playlist;
            boolean modifications = false;
            // Returns false without touching anything.
            if (playlist == null || this.activity.cacheService == null) {
                return new Boolean(modifications);
            }

            boolean storageAvailable = StorageChecker.isStorageAvailable();
            boolean canDownload = StorageChecker.isDownloadAllowed();
            if (this.activity.audioService != null) {
                final boolean isOwnPlaylist = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
                final AudioItem currentTrack = isOwnPlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                final int trackCount = this.activity.playlist.size();

                for (int i = 0; i < trackCount; ++i) {
                    if (isCancelled()) break;

                    final AudioItem item = this.activity.playlist.getItem(i);
                    if (item != null) {
                        final String url = item.uri;
                        final boolean isCurrentTrack = item.isSameTrack(currentTrack);
                        if (this.activity.cacheService.contains(url)) {
                            CacheItem cacheItem = this.activity.cacheService.getItem(url);
                            // Example with storage available: a record marked cached whose file is
                            // missing is set to not downloaded. A DOWNLOADED record whose file
                            // exists is marked downloaded, and one whose file is missing is reset
                            // to NONE.
                            if (cacheItem.cached) {
                                // The file should exist if the item is marked as cached. If it doesn't, fix.
                                if (!(storageAvailable && this.activity.cachedFileExists(cacheItem.fileName))) {
                                    this.activity.cacheService.setDownloaded(url, false);
                                    modifications = true;
                                }
                            } else if (cacheItem.state == CacheItem.State.DOWNLOADED) {
                                // The file should exist if the item is marked downloaded. If it doesn't, fix.
                                if (storageAvailable && this.activity.cachedFileExists(cacheItem.fileName)) {
                                    this.activity.cacheService.setDownloaded(url, true);
                                } else {
                                    this.activity.cacheService.setStatus(url, CacheItem.State.NONE);
                                }
                                modifications = true;
                            }

                            CacheItem.State state = cacheItem.state;
                            // QUEUED items are queued again only when downloads are allowed.
                            if (canDownload && state == CacheItem.State.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    // Queue the item again in case the queue was cleared.
                                    this.activity.cacheService.queueDownload(item.uri);
                                }
                            } else if ((state == CacheItem.State.PLAYING || state == CacheItem.State.STREAMING)) {
                                if (!isOwnPlaylist || !isCurrentTrack) {
                                    // Items marked as playing or streaming that aren't current are stale.
                                    this.activity.cacheService.setStatus(url, CacheItem.State.STOPPED);
                                    modifications = true;
                                }
                            }

                        }

                        // Synchronize the currently playing track with the service.
                        if (isOwnPlaylist) {
                            if (isCurrentTrack) {
                                // The current track's record follows the service: STREAMING or
                                // PLAYING while playing, PAUSED while paused, and unchanged
                                // otherwise.
                                if (this.activity.audioService.isPlaying()) {
                                    final CacheItem.State state;
                                    if (this.activity.audioService.isStreaming()) {
                                        state = CacheItem.State.STREAMING;
                                    }
                                    else {
                                        state = CacheItem.State.PLAYING;
                                    }
                                    this.activity.cacheService.setStatus(url, state);
                                    modifications = true;
                                } else if (this.activity.audioService.isPaused()) {
                                    this.activity.cacheService.setStatus(url, CacheItem.State.PAUSED);
                                    modifications = true;
                                }
                            }
                        }
                    }
                }
            } else {
                // Without a bound audio service only the file checks run, and playback states are
                // left alone.
                final int trackCount = this.activity.playlist.size();
                for (int i = 0; i < trackCount; ++i) {
                    if (isCancelled()) break;

                    final AudioItem item = this.activity.playlist.getItem(i);
                    if (item != null) {
                        final String url = item.uri;
                        if (this.activity.cacheService.contains(url)) {
                            CacheItem cacheItem = this.activity.cacheService.getItem(url);
                            // A cached record whose file is present is skipped; otherwise it is
                            // set to not downloaded. Records that are not cached are skipped
                            // unless they are DOWNLOADED.
                            if (cacheItem.cached) {
                                if (storageAvailable && this.activity.cachedFileExists(cacheItem.fileName)) {
                                    // The cached file exists. Nothing to do.
                                    continue;
                                }
                                this.activity.cacheService.setDownloaded(url, false);
                            } else {
                                if (cacheItem.state != CacheItem.State.DOWNLOADED) {
                                    continue;
                                }
                                // The file should exist if the item is marked downloaded. If it doesn't, fix.
                                if (storageAvailable && this.activity.cachedFileExists(cacheItem.fileName)) {
                                    this.activity.cacheService.setDownloaded(url, true);
                                } else {
                                    this.activity.cacheService.setStatus(url, CacheItem.State.NONE);
                                }
                            }
                            modifications = true;
                        }
                    }
                }
            }
            return new Boolean(modifications);
        }

        @Override
        protected final void onPostExecute(Object result) {
            final Boolean modifications = (Boolean)result;
            // Only a run that finished uncancelled and changed something redraws the list.
            if (!isCancelled() && modifications && this.activity.recyclerView != null) {
                final RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    static {
        // One NavigationHelper serves every instance; isParentReachable uses it.
        parentChecker = new AndromoActivity.NavigationHelper();
        autoPlayEnabled = true;
    }
}
