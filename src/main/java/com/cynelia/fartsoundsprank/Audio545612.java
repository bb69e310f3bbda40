/*
 * Runs a soundboard screen that lists tracks in a RecyclerView and plays them through a bound
 * audio service. A track can also be set as a ringtone, notification or alarm sound, shared,
 * downloaded to a cache, or shown in an info dialog. In onCreate the playlist is either built
 * directly from resource arrays or requested from the playlist manager service, whose local
 * broadcasts hand the finished list back through PlaylistManagerReceiver. onStart binds the
 * service and registers the local receivers, and onStop undoes both, so service callbacks arrive
 * only between those calls. Setting a sound is a chain of write-settings grant, storage grant and
 * SetRingtoneService, with pendingTrackType and pendingTrackIndex carrying the request across each
 * step.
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
 * The activity is its own click listener for the transport buttons, and its own row-click and
 * context-menu listener for TrackAdapter, so the handlers below receive row positions straight
 * from the adapter.
 */
public class Audio545612
    extends AndromoActivity 
    implements View.OnClickListener, TrackAdapter.ItemClickListener, TrackAdapter.ContextMenuListener
{
    private static boolean sEnabled = true;
    /**
     * Shared by every instance of the screen; isParentReachable passes it this activity and the
     * "material" tag to decide whether up-navigation has a parent to go to.
     */
    private static AndromoActivity.NavigationHelper sParentChecker = new AndromoActivity.NavigationHelper();

    /**
     * Key under which saveListIndex stores the first fully visible row in this activity's private
     * preferences, and from which refreshPlaylistAdapter reads it back to scroll the list.
     */
    private static final String AUDIO_LIST_INDEX_PREF  = "listIndex";

    /**
     * Ids for showDialog. DIALOG_GETTING_TRACK_INFO shows an indeterminate progress dialog while
     * metadata loads. onLoadFinished then removes it and shows DIALOG_SHOW_TRACK_INFO with the
     * result.
     */
    static final int DIALOG_SHOW_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;

    // Context menu groups; the first three double as permission request codes
    private static final int RINGTONE_ID          =  1;
    private static final int NOTIFICATION_ID      =  2;
    private static final int ALARM_ID             =  3;
    private static final int SHARE_ID             =  4;
    /**
     * Group id of the info entry; the item id beside it is the row position, as for every group
     * here, so onContextItemSelected reads the action from the group and the track from the item
     * id.
     */
    private static final int SHOW_TRACK_INFO_ID   =  6;
    private static final int DOWNLOAD_AND_PLAY_ID = 11;
    private static final int DOWNLOAD_ID          = 12;
    private static final int CANCEL_DOWNLOAD_ID   = 13;
    private static final int PLAY_ID              = 14;
    private static final int PLAY_NOW_ID          = 15;
    private static final int PAUSE_ID             = 16;
    private static final int STOP_ID              = 17;
    private static final int CLEAR_ID             = 18;
    private static final int DELETE_ID            = 19;

    /**
     * onActivityResult matches this code to continue a pending sound request once the user comes
     * back from the system write-settings screen.
     */
    private static final int WRITE_SETTINGS_REQUEST_CODE = 50;

    /**
     * The receivers are created and registered in onStart and unregistered and nulled in onStop;
     * the null checks in onStart keep each one from being registered twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Filled in by cacheServiceConnection. While it is null, download, delete and
     * download-and-play fall back to sending intents to AudioCacheService instead of calling it
     * directly.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    /**
     * Cancelled and dropped in onStop so a background reconciliation does not outlive the visible
     * screen.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Inflated in onCreateDialog for DIALOG_SHOW_TRACK_INFO. updateTrackDisplay and
     * onSaveInstanceState look up its child views, and both do nothing with it while it is null.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the info dialog's scroll view. onSaveInstanceState captures it, onCreate
     * restores it, and updateTrackDisplay applies it after layout; a new track resets it to 0.
     */
    int trackInfoScrollY;
    /**
     * Texts the info dialog shows. They live in fields rather than in views so that
     * onSaveInstanceState can store them and a recreated activity can fill a rebuilt dialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast, trackInfoDescription;

    /**
     * -1 until onCreate reads it from AppInfo. Both share paths use it to name the app when a
     * track gives no text to share.
     */
    int appLabelResId = -1;
    /**
     * The menu group (RINGTONE_ID, NOTIFICATION_ID or ALARM_ID) and the track position of a pending
     * request; -1 in both means nothing pending.
     */
    private int pendingTrackType = -1, pendingTrackIndex = -1;

    private LocalBroadcastManager localBroadcastManager;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The list behind the RecyclerView. It is replaced by playlists loaded or expanded by the
     * manager, and by the service's own instance when both describe the same list, so no other
     * object should keep a stale reference to it.
     */
    private Playlist playlist;
    private CacheController cacheController;
    /**
     * Set when audioServiceConnection connects and cleared in onDestroy. Handlers check it for
     * null because taps can arrive before the bind completes.
     */
    private AudioService audioService;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Created once by setRepeatMode and then reused, so fast repeat-mode taps replace the text of
     * one toast instead of queueing several.
     */
    private Toast toast = null;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView titleView;
    private int toolbarColor;
    private int pendingSeekPosition = -0x20000001, seekStartPosition = -0x20000001;
    /**
     * serviceBound turns true on connect. serviceStartRequested marks a bindService already
     * issued, so onStart does not bind twice, and onStop knows an unbind is due even before the
     * connection has arrived.
     */
    private boolean serviceBound = false;
    private boolean serviceStartRequested = false;

    /**
     * Switches for the per-row context-menu entries and the toolbar share action. They are checked
     * both when the menu is built and again when an entry is chosen.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;

    /**
     * Rotation captured in onCreate. onPause compares it with the current rotation to tell a pause
     * caused by turning the device from actually leaving the screen.
     */
    private int displayRotation = -1;
    /**
     * Phase of the blink, flipped on every tick of progressBlinker.
     */
    private boolean titleFlashVisible = false;

    /**
     * Built while the activity object is constructed, on its main thread. Load callbacks post
     * dialog work through it so that work runs on that thread.
     */
    private final Handler handler = new Handler();

    /**
     * autoPlayTrack is a track index from the launch intent, or -1 for none; autoPlayOnConnect
     * asks for track 0 instead. Both need a playlist and a service, so whichever of
     * onServiceConnected and refreshPlaylistAdapter finds both ready first consumes them.
     */
    private int autoPlayTrack = -1;
    private boolean autoPlayOnConnect;

    /**
     * True while the info dialog is on screen. It is saved across recreation, and in onCreate it
     * makes the playlist load use a max age of 0.
     */
    boolean showingTrackInfo;

    /**
     * pendingTrackItem is the track whose info is being fetched; onPrepareDialog reads it to start
     * the load, and onLoadFinished or a cancel clears it. trackInfoTask is kept so that cancelling
     * the progress dialog or destroying the activity can stop the load. A live-stream URL equal to
     * lastBadHtml is shown with empty metadata instead of being fetched.
     */
    AudioItem pendingTrackItem = null;
    PendingTask trackInfoTask = null;
    volatile String lastBadHtml = null;

    /**
     * True when the track resources need expanding by the manager service. It chooses between
     * loading and building inline in onCreate, and it gates saving in onStop and reloading in
     * onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Set by onRetainCustomNonConfigurationInstance, which runs between onStop and onDestroy
     * during a configuration change, and cleared in onPause. onDestroy reads it so that playback
     * keeps running through that change.
     */
    private boolean retainingInstance;
    private MenuItem refreshMenuItem;
    /**
     * progressActive records a request to show the refresh spinner made before the options menu
     * existed; onCreateOptionsMenu replays it once refreshMenuItem is found. needRefreshAction
     * decides whether the menu keeps the refresh item at all. Both are saved across recreation.
     */
    private boolean progressActive;
    private boolean needRefreshAction;
    /**
     * Last text given to setStatusText; it is saved so that an error message shown in the title
     * survives recreation.
     */
    private String statusText;

    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        // When the service has no tracks, it is given our playlist. When it already holds an
        // equivalent list, we adopt the service's instance so selection and cache state are
        // shared. A service busy with a different list is left alone. Pending auto-play runs here
        // only if the playlist arrived first.
        public final void onServiceConnected(ComponentName className, IBinder rawBinder)
        {
            audioService = (AudioService) ((ServiceBinder) rawBinder).serviceRef.get();
            serviceBound = true;

            // Nothing to reconcile until a playlist exists; refreshPlaylistAdapter performs the
            // same auto-play step when the playlist arrives after the service.
            if((playlist != null) && (audioService != null))
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                if((servicePlaylist == null) || (servicePlaylist.size() == 0))
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 1;
                    audioService.setAutoPlay(false);
                }
                else
                {
                    // Same list: switch to the service's instance so the current index and states
                    // the service keeps show up in our adapter too.
                    if(playlist.isSameAs(servicePlaylist))
                    {
                        playlist = servicePlaylist;
                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);
                        TrackAdapter adapter = (TrackAdapter) recyclerView.getAdapter();
                        if(adapter != null) adapter.setPlaylist(servicePlaylist);
                    }
                }

                // Example: a launch with AutoPlayTrack 3 sets autoPlayTrack to 3, and track 3
                // plays here. Both flags are then reset so a later reconnect does not play it
                // again.
                if(autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayOnConnect = false;
                }
                else
                {
                    if(autoPlayOnConnect)
                    {
                        playTrack(0);
                        autoPlayOnConnect = false;
                    }
                }
            }
        }

        public final void onServiceDisconnected(ComponentName classname)
        {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy sets
            // it to null.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        // On connect, the cache service switches to the shared cache file and then merges in this
        // screen's own cache file, so records from both end up in one place.
        public final void onServiceConnected(ComponentName className, IBinder rawBinder)
        {
            audioCacheService = (AudioCacheService) ((ServiceBinder) rawBinder).serviceRef.get();
            cacheBound = true;

            audioCacheService.changeCacheFile("audio_cache.dat");
            audioCacheService.mergeCache("Audio545612_cache.dat");
        }

        public final void onServiceDisconnected(ComponentName classname)
        {
            cacheBound = false;
            cacheController = null;
        }
    };

    // Toggles the current time view on each tick
    private BlinkTimer progressBlinker = new BlinkTimer(new Runnable()
    {
        public final void run()
        {
            // Visibility is set from the old phase before the phase is flipped, so successive
            // ticks alternate between visible and invisible.
            if (currentTimeView != null)
            {
                if (titleFlashVisible)
                {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else
                {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                titleFlashVisible = !titleFlashVisible;
            }
        }
    });

    // Updates the seek bar once a second while playing
    private Runnable seekUpdater = new Runnable()
    {
        public final void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int position = audioService.getCurrentPosition();
                    // getCurrentPosition returns -1 when there is no position. The bar is still
                    // given -1, which SeekBar clamps to its minimum of 0, and the label shows
                    // 0:00.
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        showCurrentTime(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        showCurrentTime("0:00");
                    }

                    // The updater reposts itself only while playing, so it stops on its own after
                    // a pause or stop, and something must post it again to restart it.
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(Audio545612.this.seekUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds the "title (album, artist, year) url" text from whichever parts are non-empty, falls
     * back to the bare URI when the title is empty, and wraps the result in the listening_to
     * string. Example: title Boom, no album, artist Band, year 1999 and no shareable URL give Boom
     * (Band, 1999). A null item, or one with neither title nor URI, still goes through
     * listening_to with an empty argument.
     */
    private final String describeTrack(AudioItem audioItem)
    {
        String trackDescription = "";

        if(audioItem != null)
        {
            String text = audioItem.title;
            if(text != null && text.length() > 0)
            {
                text = audioItem.title;
                trackDescription = text;
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;

                boolean hasAlbum = ((album != null) && (album.length() > 0));
                boolean hasArtist = ((artist != null) && (artist.length() > 0));
                boolean hasYear = ((year != null) && (year.length() > 0));

                // A separator is written only between parts that exist. The album comes first,
                // then the artist, then the year, so a missing album never leaves a leading comma,
                // and with no parts at all no brackets are added.
                if(hasAlbum || hasArtist || hasYear)
                {
                    trackDescription += " (";
                    if(hasAlbum)
                    {
                        trackDescription += album;
                        if(hasArtist)
                        {
                            trackDescription += ", ";
                            trackDescription += artist;
                        }
                        if(hasYear)
                        {
                            trackDescription += ", ";
                            trackDescription += year;
                        }
                    }
                    else
                    {
                        if (hasArtist)
                        {
                            trackDescription += artist;
                            if (hasYear)
                            {
                                trackDescription += ", ";
                                trackDescription += year;
                            }
                        }
                        else
                        {
                            if(hasYear)
                            {
                                trackDescription += year;
                            }
                        }
                    }
                    trackDescription += ")";
                }

                // The URI is appended only when the item reports it as shareable, with a space
                // between it and the title part.
                if(audioItem.hasShareableUrl())
                {
                    if(trackDescription.length() > 0) trackDescription += " ";
                    trackDescription += audioItem.uri;
                }
            }
            else
            {
                text = audioItem.uri;
                if(text != null && text.length() > 0)
                {
                    trackDescription = audioItem.uri;
                }
            }
        }

        return getString(R.string.listening_to, trackDescription);
    }

    /**
     * Storage stage of setting a sound. It records the request, then acts at once if storage
     * writing is already granted. Otherwise it asks the system for the permission, using the
     * sound's group id as request code, or first explains why in a confirm dialog.
     * onRequestPermissionsResult continues the chain using that request code and
     * pendingTrackIndex.
     */
    private final void requestSaveToStorage(int soundType, int trackIndex)
    {
        pendingTrackType = soundType;
        pendingTrackIndex = trackIndex;

        int permissionStatus = ContextCompat.checkSelfPermission(Audio545612.this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionStatus != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(Audio545612.this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener()
                {
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                // This runs later, from the dialog, so it reads the stored field
                                // rather than the soundType argument; onRequestPermissionsResult
                                // switches on this code to pick the sound type.
                                ActivityCompat.requestPermissions(Audio545612.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingTrackType);
                                break;
                            }

                            // Every way of declining, whether cancel, any other button or a
                            // dismiss, clears the pending pair so a stale request cannot be
                            // replayed later.
                            case DialogInterface.BUTTON_NEGATIVE:
                            {
                                pendingTrackType = -1;
                                pendingTrackIndex = -1;
                                break;
                            }

                            default:
                            {
                                pendingTrackType = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                };

                DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener()
                {
                    public final void onCancel(DialogInterface dialog)
                    {
                        pendingTrackType = -1;
                        pendingTrackIndex = -1;
                    }
                };

                String requestMessage = getString(R.string.file_save_permission_request);
                showConfirmDialog(requestMessage, onClickListener, onCancelListener);
            }
            else
            {
                // No explanation needed, so the permission is requested directly, with the group
                // id as request code so the result handler knows which sound type was asked for.
                ActivityCompat.requestPermissions(Audio545612.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, soundType);
            }
        }
        else
        {
            // Maps the menu group to RingtoneManager's constant: RINGTONE_ID to TYPE_RINGTONE,
            // NOTIFICATION_ID to TYPE_NOTIFICATION, ALARM_ID to TYPE_ALARM. Any other group does
            // nothing. The request completes synchronously here, so the pending pair is cleared
            // right after.
            switch(soundType)
            {
                case RINGTONE_ID:
                {
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }

                case NOTIFICATION_ID:
                {
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }

                case ALARM_ID:
                {
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }

                default:
                {
                    break;
                }
            }

            pendingTrackType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing maxAge in
     * milliseconds as the age limit. The answer comes back as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver, and the second of these starts an
     * expansion.
     */
    private void loadPlaylist(long maxAge)
    {
        Intent playlistLoadIntent = new Intent("com.cynelia.fartsoundsprank.Audio545612.PlaylistManager.action.LOAD", null, Audio545612.this, Audio545612_PlaylistManager.class);

        playlistLoadIntent.putExtra("com.cynelia.fartsoundsprank.PlaylistManager.extra.FILENAME", "Audio545612_playlist.json");
        playlistLoadIntent.putExtra("com.cynelia.fartsoundsprank.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

        startService(playlistLoadIntent);
    }

    /**
     * Called from a load task's callback. The task fields are cleared at once, and the dialog work
     * is posted to handler so it runs on the activity's thread whatever thread the callback used.
     * The posted work swaps the progress dialog for the info dialog. It builds the title and, for
     * stream metadata, a status block of online state, listeners, peak, maximum and bitrate lines.
     */
    void onLoadFinished(final AudioItem item, final TrackMetadata metadata)
    {
        trackInfoTask = null;
        pendingTrackItem = null;

        if(handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String shoutcast = "";
                    // TrackMetadata.empty() is compared by identity. That shared instance means
                    // there is no stream data, so only the item's title is shown and the status
                    // block stays empty.
                    if((metadata != null) && (metadata != TrackMetadata.empty()))
                    {
                        String lineSeparator = System.getProperty("line.separator");

                        int titleLength = metadata.getSongTitle().length();
                        if(titleLength > 0)
                        {
                            // Example: item title Station and song title Tune give Station, a
                            // blank line, then Tune in the title area.
                            trackInfoTitle = item.title + lineSeparator + lineSeparator + metadata.getSongTitle();
                        }
                        else
                        {
                            trackInfoTitle = item.title;
                        }

                        int status = metadata.status;
                        shoutcast = getString((status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator +
                                getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)+ lineSeparator +
                                getString(R.string.metadata_peak_listeners, metadata.peakListeners) + lineSeparator +
                                getString(R.string.metadata_max_listeners, metadata.maxListeners) + lineSeparator +
                                getString(R.string.metadata_bitrate, metadata.bitrate);
                    } 
                    else
                    {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = shoutcast;

                    // Artist, album and year are blanked and the description copied from the item,
                    // so the dialog never shows a previous track's details.
                    resetTrackFields();
                    trackInfoDescription = item.description;

                    resetTrackInfoScroll();

                    showingTrackInfo = true;

                    showDialog(DIALOG_SHOW_TRACK_INFO);

                    isDifferentFromLastBad(item.uri);
                }
            });
        }
    }

    /**
     * Blanks the details that dialog 2 shows only when a track has them.
     */
    void resetTrackFields()
    {
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
    }

    /**
     * Dialog 2 opens scrolled to the top for a newly shown track.
     */
    void resetTrackInfoScroll()
    {
        trackInfoScrollY = 0;
    }

    private void setStatusText(String titleText)
    {
        // The text is stored first so onSaveInstanceState can keep it even when the title view
        // cannot be found. The view is looked up on first use and cached until playTrack or onStop
        // clears it.
        statusText = titleText;

        if(titleView == null)
        {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if(titleView != null)
        {
            titleView.setText(titleText);
        }
    }

    private void showCurrentTime(String timeText)
    {
        // Same lazy lookup as the title view: the time label is found once, and after that each
        // call only sets its text.
        if (currentTimeView == null)
        {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(timeText);
        }
    }

    private boolean cachedFileExists(String fileName)
    {
        // True only with a bound cache service, a non-empty name, and a file at the path the
        // service maps that name to. A missing piece gives false instead of an exception.
        return (audioCacheService != null) && (fileName != null) && (fileName.length() > 0)
                && new File(audioCacheService.getCacheFilePath(fileName)).exists();
    }

    /**
     * Hands a freshly loaded or expanded playlist to the service without losing its place. If the
     * service is on an unrelated list, it returns without touching the service. If the service
     * holds an equivalent list, the service's current track is selected in the new list and the
     * service's saved position is copied before the swap. With a null service playlist, the new
     * list is set as it is.
     */
    private void setPlaylistOnService(Playlist playlistToUpdate)
    {
        if((audioService != null) && (playlistToUpdate != null))
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if(servicePlaylist != null)
            {
                Playlist.ensureInitialized();
                // Same instance as ours: the index is already right, so only the saved position is
                // copied.
                if (!servicePlaylist.contentEquals(playlist))
                {
                    if (!servicePlaylist.isSameAs(playlistToUpdate))
                    {
                        return;
                    }

                    // Keep the track the service is on selected in the new playlist
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    // The service's own index is kept only if the item at that index is the track
                    // the service reports as current. Otherwise the new list is searched by item
                    // and then by URL. Example: a service with index -1 that is still on a track
                    // gets that track's position from indexOf in the new list.
                    if ((currentIndex == -1) || !AudioItem.areSameTrack(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem()))
                    {
                        AudioItem serviceItem = audioService.getCurrentItem();
                        if (serviceItem != null)
                        {
                            currentIndex = playlistToUpdate.indexOf(serviceItem);
                            if (currentIndex == -1)
                            {
                                currentIndex = playlistToUpdate.indexOfUrl(serviceItem.uri);
                            }
                        }
                        else
                        {
                            currentIndex = -1;
                        }
                    }

                    // isValidIndex filters out -1 and out-of-range values, so a track found by
                    // neither lookup leaves the new list's own selection in place.
                    if (playlistToUpdate.isValidIndex(currentIndex))
                    {
                        playlistToUpdate.setCurrentIndex(currentIndex);
                    }
                }

                // The saved position comes from the service so the paused place survives the
                // swap.
                playlistToUpdate.savedPosition = audioService.getSavedPosition();
            }

            audioService.setPlaylist(playlistToUpdate);
            audioService.playerType = 1;
        }
    }

    private void showConfirmDialog(String confirmMessage, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener)
    {
        // Both buttons share one click listener, which tells them apart by its which argument;
        // back or a touch outside the dialog goes to the cancel listener instead.
        new AlertDialog.Builder(this)
            .setMessage(confirmMessage)
            .setPositiveButton(android.R.string.ok, onClickListener)
            .setNegativeButton(android.R.string.cancel, onClickListener)
            .setOnCancelListener(onCancelListener)
            .create().show();
    }

    private boolean isDifferentFromLastBad(String url)
    {
        // False for a null URL or one equal to lastBadHtml; onPrepareDialog uses this to skip
        // fetching stream metadata for that URL.
        return (url != null) && (! url.equals(lastBadHtml));
    }

    /**
     * Applies the mode to the service and to our playlist, and stores its enum name under
     * REPEAT_MODE, which getRepeatMode reads back. commit writes synchronously, so the value is
     * stored before the method returns. A non-empty message is shown in the reused toast; the
     * options-menu path passes null and shows nothing.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        if(audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }
        if(playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences preferences = getSharedPreferences("com.cynelia.fartsoundsprank.SoundBoardActivity", MODE_PRIVATE);
        if(preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if(editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if((message != null) && (message.length() > 0))
        {
            if((message != null) && (message.length() > 0))
            {
                if(toast == null)
                {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if(toast != null)
                {
                    toast.setText(message);
                    toast.show();
                }
            }
        }
    }

    private boolean canWriteSettings()
    {
        // Before Android M there is no runtime write-settings grant, so the answer is true; from M
        // on, Settings.System.canWrite decides.
        boolean result = true;

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            result = Settings.System.canWrite(this);
        }

        return result;
    }

    /**
     * Write-settings stage of setting a sound, used on M and later. It records the request and
     * asks through a dialog. OK opens the system screen for this package, and onActivityResult
     * continues with requestSaveToStorage if the grant was given. Cancel, any other button or a
     * dismiss drops the request.
     */
    private void requestSettingsPermission(int soundType, int trackIndex)
    {
        pendingTrackType = soundType;
        pendingTrackIndex = trackIndex;

        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener()
        {
            public final void onClick(DialogInterface dialog, int which)
            {
                switch(which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                    {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.cynelia.fartsoundsprank"));
                        startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);
                        break;
                    }

                    case DialogInterface.BUTTON_NEGATIVE:
                    {
                        pendingTrackType = -1;
                        pendingTrackIndex = -1;
                        break;
                    }

                    default:
                    {
                        pendingTrackType = -1;
                        pendingTrackIndex = -1;
                        break;
                    }
                }
            }
        };

        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener()
        {
            public final void onCancel(DialogInterface dialog)
            {
                pendingTrackType = -1;
                pendingTrackIndex = -1;
            }
        };

        String requestMessage = getString(R.string.write_settings_permission_request);
        showConfirmDialog(requestMessage, onClickListener, onCancelListener);
    }

    /**
     * Final stage. It checks that external storage is mounted, that the index is valid, that the
     * item is not a live stream, and, for ringtones, that the device has phone service. It then
     * hands the item, the playlist folder and the RingtoneManager type to SetRingtoneService. Each
     * failure gets a long toast, most naming the sound type through soundTypeName.
     */
    private void setAsSound(int trackIndex, int soundType)
    {
        String state = Environment.getExternalStorageState();
        boolean mounted = Environment.MEDIA_MOUNTED.equals(state);
        if (mounted)
        {

            AudioItem selectedItem = null;
            if (playlist != null)
            {
                if(playlist.isValidIndex(trackIndex)) selectedItem = playlist.getItem(trackIndex);
                if (selectedItem != null)
                {
                    if(selectedItem.type.isLiveStream())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundTypeName(soundType)), Toast.LENGTH_LONG).show();
                    }
                    else if (!hasPhoneService() && (soundType == RingtoneManager.TYPE_RINGTONE))
                    {
                        // A ringtone is refused when hasPhoneService returns false; notification
                        // and alarm sounds are not affected.
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        Intent setIntent = new Intent(this, SetRingtoneService.class);
                        setIntent.putExtra("com.cynelia.fartsoundsprank.SetRingtoneService.AUDIO_ITEM", selectedItem);
                        setIntent.putExtra("com.cynelia.fartsoundsprank.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        setIntent.putExtra("com.cynelia.fartsoundsprank.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(setIntent);
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundTypeName(soundType)), Toast.LENGTH_LONG).show();
        }
    }

    private boolean hasPhoneService()
    {
        // Defaults to true: only a TelephonyManager that exists and reports PHONE_TYPE_NONE makes
        // this false, so a missing manager counts as having a phone.
        boolean hasPhone = true;
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if((tm != null) && (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)) hasPhone = false;
        return hasPhone;
    }

    private String soundTypeName(int soundType)
    {
        // Only the three RingtoneManager types are accepted; any other value throws
        // IllegalArgumentException, so setAsSound's callers must pass one of them.
        int typeStringId;
        switch(soundType)
        {
            case RingtoneManager.TYPE_RINGTONE:
            {
                typeStringId = R.string.ringtone;
                break;
            }

            case RingtoneManager.TYPE_NOTIFICATION:
            {
                typeStringId = R.string.notification_sound;
                break;
            }

            case RingtoneManager.TYPE_ALARM:
            {
                typeStringId = R.string.alarm_sound;
                break;
            }

            default:
            {
                throw new IllegalArgumentException("Invalid type: " + soundType);
            }
        }

        return getString(typeStringId);
    }

    /**
     * Selects the position in our playlist, then, if the adapter has an item there and the service
     * is known, pushes the playlist to the service and starts it with the play action and the
     * index. With no service yet, only the selection changes.
     */
    private void playTrack(int position)
    {
        if(playlist != null) playlist.setCurrentIndex(position);

        // The item comes from the adapter, not the playlist, so a position outside the adapter's
        // range plays nothing even though the index was already set above.
        TrackAdapter trackAdapter = (TrackAdapter) recyclerView.getAdapter();
        final AudioItem item = (trackAdapter != null) ? (AudioItem) trackAdapter.getItem(position) : null;
        if((item != null) && (audioService != null))
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 1;
            audioService.setAutoPlay(false);

            //Start and bind the service
            Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            
            startIntent.putExtra("com.cynelia.fartsoundsprank.extra.TRACK_INDEX", position);
            
            startService(startIntent);

            // Clearing the cached view makes setStatusText look the title view up again on its
            // next call.
            titleView = null;
            if(! serviceBound)
            {
                serviceStartRequested = true;
                bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Attaches the adapter or updates it with the current playlist, scrolls to the saved row, then
     * runs any pending auto-play. A launch-intent track is played only when the service is
     * stopped, or paused on a different playlist, so an active session of this list is not
     * interrupted. The request is consumed either way.
     */
    private void refreshPlaylistAdapter()
    {
        if (recyclerView == null)
        {
            return;
        }

        if (recyclerView.getAdapter() == null)
        {
            // The first call creates the adapter with this activity as context, click listener and
            // context-menu listener, plus the row layout; later calls only swap the playlist in.
            recyclerView.setAdapter(new TrackAdapter(this, this, this, playlist, R.layout.audio_list_row_audio545612));
        }
        else
        {
            TrackAdapter adapter = (TrackAdapter) recyclerView.getAdapter();
            if (adapter != null) adapter.setPlaylist(playlist);
        }

        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null)
        {
            int listIndex = preferences.getInt(AUDIO_LIST_INDEX_PREF, 0);
            // Example: a saved index of 12 scrolls the list so row 12 is in view; a missing key
            // falls back to row 0.
            if (layoutManager != null) layoutManager.scrollToPosition(listIndex);
        }

        if ((playlist != null) && (audioService != null))
        {
            if (autoPlayTrack >= 0)
            {
                boolean fromPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !fromPlaylist))
                {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else
            {
                if (!autoPlayOnConnect)
                {
                    return;
                }

                boolean fromPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !fromPlaylist))
                {
                    playTrack(0);
                }
            }
            // Reached after either auto-play branch, so a launch track also cancels any request to
            // start at track 0.
            autoPlayOnConnect = false;
        }
    }

    private void saveListIndex()
    {
        // Stores the first fully visible row. NO_POSITION, which is returned when no row is fully
        // visible, is stored as 0.
        if(layoutManager != null)
        {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) listIndex = 0;

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt(AUDIO_LIST_INDEX_PREF, listIndex);
                    editor.commit();
                }
            }
        }
    }

    private void savePlaylist()
    {
        // The playlist travels through a static holder on the manager class rather than in the
        // intent, so the holder must be set before startService runs; PLAYLIST_SAVED confirms by
        // broadcast.
        Intent playlistSaveIntent = new Intent("com.cynelia.fartsoundsprank.Audio545612.PlaylistManager.action.SAVE", null, Audio545612.this, Audio545612_PlaylistManager.class);
        playlistSaveIntent.putExtra("com.cynelia.fartsoundsprank.PlaylistManager.extra.FILENAME", "Audio545612_playlist.json");
        Audio545612_PlaylistManager.setCurrentPlaylist(playlist);
        startService(playlistSaveIntent);
    }

    /**
     * Builds a playlist without track resources that carries the name, id, manual update mode and
     * current repeat and shuffle modes, and parks it in the manager's static holder. It then asks
     * the manager to fill it from the four resource arrays and save it afterwards.
     * PLAYLIST_EXPANDED delivers the result, and the refresh spinner shows until then.
     */
    private void expandPlaylist()
    {
        // The application context ties the intent to the app rather than to this activity
        // instance.
        Intent playlistExpandIntent = new Intent("com.cynelia.fartsoundsprank.Audio545612.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio545612_PlaylistManager.class);

        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(Audio545612.this);
        playlistExpander.name = "Audio545612/playlist_987297_856181_545612";
        playlistExpander.updateMode = Playlist.UpdateMode.MANUAL;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = getRepeatMode();
        playlistExpander.id = getClass().getName();

        Playlist expanderPlaylist = playlistExpander.build();
        Audio545612_PlaylistManager.setCurrentPlaylist(expanderPlaylist);

        playlistExpandIntent.putExtra("com.cynelia.fartsoundsprank.PlaylistManager.extra.FILES_RES_ID", R.array.Audio545612_track_files);
        playlistExpandIntent.putExtra("com.cynelia.fartsoundsprank.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio545612_track_titles);
        playlistExpandIntent.putExtra("com.cynelia.fartsoundsprank.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio545612_track_descriptions);
        playlistExpandIntent.putExtra("com.cynelia.fartsoundsprank.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio545612_track_types);

        playlistExpandIntent.putExtra("com.cynelia.fartsoundsprank.PlaylistManager.extra.FILENAME", "Audio545612_playlist.json");
        playlistExpandIntent.putExtra("com.cynelia.fartsoundsprank.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(playlistExpandIntent);

        setRefreshProgressVisible();
    }

    // Shows the refresh progress now, or once the menu item exists
    private void setRefreshProgressVisible()
    {
        // progressActive is cleared once the spinner is really shown, so onCreateOptionsMenu does
        // not replay the request.
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressActive = false;
        }
        else
        {
            progressActive = true;
        }
    }

    /**
     * The deferred request is cleared even when the menu item is absent, so a later menu build
     * starts no spinner.
     */
    private void hideRefreshProgress()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressActive = false;
    }

    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Only the write-settings return is handled here. With the grant and a complete pending
        // pair, the chain continues to the storage stage; without the grant, the request is
        // dropped. Every code still goes to the superclass afterwards.
        if (requestCode == WRITE_SETTINGS_REQUEST_CODE)
        {
            if (canWriteSettings())
            {
                if ((pendingTrackType != -1) && (pendingTrackIndex != -1))
                {
                    requestSaveToStorage(pendingTrackType, pendingTrackIndex);
                }
            }
            else
            {
                pendingTrackType = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Request codes 1 to 3 are the sound groups that requestSaveToStorage passed, so the sound
     * type comes from the code and the track from pendingTrackIndex. A denial or an empty result
     * array ends the request without action. Any other code is passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        switch (requestCode)
        {
            case RINGTONE_ID:
            {
                if((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case NOTIFICATION_ID:
            {
                if((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case ALARM_ID:
            {
                if((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        // Cleared on every path, including codes handled by the superclass, so each permission
        // answer ends the pending request.
        pendingTrackType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio545612_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Soundboard";
    }

    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * Class names of the screens treated as parents, read from a string-array resource.
     */
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        return sParentChecker.isReachable(Audio545612.this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Handles the transport buttons. Play starts the service on the playlist's current index, or 0
     * with no playlist. Prev and next go through the service only when it holds this playlist;
     * otherwise they just move our selection and redraw the list. The repeat indicator cycles OFF,
     * ONE_TRACK, ALL_TRACKS and back, saving and announcing each step.
     */
    public void onClick(View view)
    {
        if (view != null)
        {
            int id = view.getId();
            if (id == R.id.play)
            {
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 1;
                    Intent intent = new Intent(audioService.getPlayAction(), null, Audio545612.this, audioService.getClass());
                    intent.putExtra("com.cynelia.fartsoundsprank.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.cynelia.fartsoundsprank.extra.PLAYER_TYPE", 1);
                    startService(intent);
                    eventName();
                    getActivityTitleForAnalytics();
                }
            }
            else
            {
                if (id == R.id.pause)
                {
                    if (audioService != null)
                    {
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, Audio545612.this, audioService.getClass());
                        startService(pauseIntent);
                    }
                }
                else
                {
                    if (id == R.id.stop)
                    {
                        if (audioService != null)
                        {
                            Intent stopIntent = new Intent(audioService.getStopAction(), null, Audio545612.this, audioService.getClass());
                            startService(stopIntent);
                        }
                    }
                    else
                    {
                        if (id == R.id.prev)
                        {
                            // isPlaylistPlaying also guarantees audioService is non-null before
                            // its previous action is used.
                            if (isPlaylistPlaying())
                            {
                                Intent previousIntent = new Intent(audioService.getPreviousAction(), null, Audio545612.this, audioService.getClass());
                                startService(previousIntent);
                            }
                            else
                            {
                                if (playlist != null)
                                {
                                    playlist.previous();

                                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                    if (adapter != null) adapter.notifyDataSetChanged();
                                }
                                else
                                {
                                    Toast.makeText(Audio545612.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                        else
                        {
                            if (id == R.id.next)
                            {
                                if (isPlaylistPlaying())
                                {
                                    Intent nextIntent = new Intent(audioService.getNextAction(), null, Audio545612.this, audioService.getClass());
                                    startService(nextIntent);
                                }
                                else
                                {
                                    if (playlist != null)
                                    {
                                        playlist.next(Playlist.ChangeReason.MANUAL);

                                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                        if (adapter != null) adapter.notifyDataSetChanged();
                                    }
                                    else
                                    {
                                        Toast.makeText(Audio545612.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                            else
                            {
                                if (id == R.id.indicator_shuffle)
                                {
                                    Playlist.ShuffleMode shuffleMode = getShuffleMode();
                                    String shuffleMessage = "";
                                    if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                                    {
                                        shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                                        shuffleMessage = getString(R.string.audio_shuffle_is_on);
                                    }
                                    else
                                    {
                                        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                                        shuffleMessage = getString(R.string.audio_shuffle_is_off);
                                    }
                                }
                                else
                                {
                                    if (id == R.id.indicator_repeat)
                                    {
                                        // The cycle starts from the stored preference, not from
                                        // the service, so the mode shown and saved stays the one
                                        // the user last chose.
                                        Playlist.RepeatMode repeatMode = getRepeatMode();

                                        switch (repeatMode)
                                        {
                                            case OFF:
                                            {
                                                repeatMode = Playlist.RepeatMode.ONE_TRACK;
                                                String repeatMessage = getString(R.string.repeating_current_song);
                                                setRepeatMode(repeatMode, repeatMessage);
                                                break;
                                            }

                                            case ONE_TRACK:
                                            {
                                                repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                                                String repeatMessage = getString(R.string.repeating_all_songs);
                                                setRepeatMode(repeatMode, repeatMessage);
                                                break;
                                            }

                                            case ALL_TRACKS:
                                            {
                                                repeatMode = Playlist.RepeatMode.OFF;
                                                String repeatMessage = getString(R.string.repeat_is_off);
                                                setRepeatMode(repeatMode, repeatMessage);
                                                break;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * The group id picks the action and the item id is the row position set by
     * onCreateItemContextMenu. An item id of -1 or an unknown group goes to the superclass. Every
     * handled group returns true even when its checks skip the work, so the event is never passed
     * on.
     */
    public boolean onContextItemSelected(MenuItem menuItem)
    {
        boolean handled;

        int itemId = menuItem.getItemId();
        if (itemId != -1)
        {
            int groupId = menuItem.getGroupId();
            switch (groupId)
            {
                case RINGTONE_ID:
                {
                    if (ringtoneMenuEnabled)
                    {
                        if (canWriteSettings())
                        {
                            // Setting a sound needs two grants in order. The first is system
                            // write-settings (Android M and later), then storage. The tapped track
                            // is item id = position, and it travels through both steps in
                            // pendingTrackIndex.
                            requestSaveToStorage(RINGTONE_ID, itemId);
                        }
                        else
                        {
                            requestSettingsPermission(RINGTONE_ID, itemId);
                        }
                    }
                    handled = true;
                    break;
                }

                case NOTIFICATION_ID:
                {
                    if (notificationMenuEnabled)
                    {
                        if (canWriteSettings())
                        {
                            requestSaveToStorage(NOTIFICATION_ID, itemId);
                        }
                        else
                        {
                            requestSettingsPermission(NOTIFICATION_ID, itemId);
                        }
                    }
                    handled = true;
                    break;
                }

                case ALARM_ID:
                {
                    if (alarmMenuEnabled)
                    {
                        if (canWriteSettings())
                        {
                            requestSaveToStorage(ALARM_ID, itemId);
                        }
                        else
                        {
                            requestSettingsPermission(ALARM_ID, itemId);
                        }
                    }
                    handled = true;
                    break;
                }

                case SHARE_ID:
                {
                    if (shareMenuEnabled)
                    {
                        String shareText = "";
                        Intent shareIntent = null;
                        if (playlist != null)
                        {
                            AudioItem audioItem = playlist.getItem(itemId);
                            if (audioItem != null)
                            {
                                shareText = describeTrack(audioItem);
                                if (shareText.length() == 0)
                                {
                                    // Fallback that names the app when the track yields no share
                                    // text.
                                    shareText = getString(R.string.listening_to, AppInfo.getLabel(this, appLabelResId));
                                }

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null)
                        {
                            startActivity(shareIntent);
                        }
                    }
                    handled = true;
                    break;
                }

                // Queues a download whose completion fires a PendingIntent at AudioService to play
                // this track. The play intent carries the index, player type, playlist id, manager
                // prefix and the title when there is one. It also carries a second PendingIntent
                // wrapping the manager's load intent for the saved playlist file.
                case DOWNLOAD_AND_PLAY_ID:
                {
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                        {
                            // Fresh request codes keep these PendingIntents apart from earlier
                            // ones. The system treats PendingIntents with an equal intent and
                            // request code as the same one regardless of extras, and flags 0 would
                            // return the old one with its old extras.
                            int pendingId = IdGenerator.nextId();

                            Playlist pendingPlaylist = playlist;
                            String pendingTitle = audioItem.title;
                            Intent pendingIntent = new Intent("com.cynelia.fartsoundsprank.audio.action.PLAY", null, this, AudioService.class);
                            pendingIntent.putExtra("com.cynelia.fartsoundsprank.extra.TRACK_INDEX", itemId);
                            pendingIntent.putExtra("com.cynelia.fartsoundsprank.extra.PLAYER_TYPE", 1);
                            if (pendingPlaylist != null)
                            {
                                pendingIntent.putExtra("com.cynelia.fartsoundsprank.extra.PLAYLIST_ID", pendingPlaylist.id);
                            }
                            pendingIntent.putExtra("com.cynelia.fartsoundsprank.extra.PLAYLIST_MANAGER_PREFIX", Audio545612_PlaylistManager.getPrefix());
                            if ((pendingTitle != null) && (! pendingTitle.isEmpty()))
                            {
                                pendingIntent.putExtra("com.cynelia.fartsoundsprank.extra.TITLE", pendingTitle);
                            }

                            Intent loadIntent = Audio545612_PlaylistManager.createLoadIntent(Audio545612.this, "Audio545612_playlist.json");
                            PendingIntent pendingLoadIntent = PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0);
                            pendingIntent.putExtra("com.cynelia.fartsoundsprank.extra.PLAYLIST_LOAD_INTENT", pendingLoadIntent);

                            PendingIntent audioCallback = PendingIntent.getService(this, pendingId, pendingIntent,0);
                            if (audioCallback != null)
                            {
                                // With the cache service bound it is called directly; otherwise
                                // the same request goes out as a DOWNLOAD intent with autoplay set
                                // and the callback attached.
                                if (audioCacheService != null)
                                {
                                    audioCacheService.download(audioItem.uri, false, true, audioCallback);
                                }
                                else
                                {
                                    Intent cacheIntent = new Intent("com.cynelia.fartsoundsprank.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.cynelia.fartsoundsprank.extra.FROM_URI", audioItem.uri);
                                    cacheIntent.putExtra("com.cynelia.fartsoundsprank.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("com.cynelia.fartsoundsprank.extra.AUTOPLAY_INTENT", audioCallback);
                                    startService(cacheIntent);
                                }

                                eventName();
                                getActivityTitleForAnalytics();
                            }
                            else
                            {
                                Toast.makeText(Audio545612.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();

                                // Without a callback there is nothing to play after the download,
                                // so the user is told and the menu event is consumed without
                                // downloading.
                                return true;
                            }
                        }
                    }
                    handled = true;
                    break;
                }

                case DOWNLOAD_ID:
                {
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(itemId);
                        // Only downloadable, non-live items are queued, so a live stream or an
                        // undownloadable row does nothing.
                        if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.queueDownload(audioItem.uri);
                            }
                            else
                            {
                                Intent cacheIntent = new Intent("com.cynelia.fartsoundsprank.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.cynelia.fartsoundsprank.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("com.cynelia.fartsoundsprank.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                            }
                        }
                    }
                    handled = true;
                    break;
                }

                case CANCEL_DOWNLOAD_ID:
                {
                    // Cancelling needs the bound cache service; without it nothing happens.
                    if ((playlist != null) && (audioCacheService != null))
                    {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null)
                        {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    handled = true;
                    break;
                }

                case PLAY_ID:
                case PLAY_NOW_ID:
                {
                    // Both play groups behave the same: the chosen row starts through playTrack.
                    playTrack(itemId);
                    eventName();
                    getActivityTitleForAnalytics();
                    handled = true;
                    break;
                }

                case PAUSE_ID:
                {
                    // Pause and stop act only when the service holds this playlist and the chosen
                    // row is its current track, so choosing them on any other row does nothing.
                    if ((audioService != null) && (playlist != null))
                    {
                        boolean fromPlaylist = playlist.isSameAs(audioService.getPlaylist());
                        if (fromPlaylist)
                        {
                            if (playlist.isCurrentIndex(itemId))
                            {
                                audioService.playerType = 1;
                                audioService.setAutoPlay(false);

                                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                                startService(pauseIntent);
                            }
                        }
                    }
                    handled = true;
                    break;
                }

                case STOP_ID:
                {
                    if ((audioService != null) && (playlist != null))
                    {
                        boolean fromPlaylist = playlist.isSameAs(audioService.getPlaylist());
                        if (fromPlaylist)
                        {
                            if (playlist.isCurrentIndex(itemId))
                            {
                                audioService.playerType = 1;
                                audioService.setAutoPlay(false);

                                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                                startService(stopIntent);
                            }
                        }
                    }
                    handled = true;
                    break;
                }

                case CLEAR_ID:
                {
                    if ((audioService != null) && (playlist != null))
                    {
                        boolean needNotifyDataSetChanged = false;

                        // Clearing the service's current track happens only for its playing item.
                        // The cache progress resets to 0 in both branches when the cache service is
                        // bound.
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                        {
                            audioService.playerType = 1;
                            audioService.setAutoPlay(false);
                            audioService.clearCurrentTrack();

                            if (audioCacheService != null)
                            {
                                audioCacheService.setProgress(playlist.getUrl(itemId), 0);
                            }
                            needNotifyDataSetChanged = true;
                        }
                        else
                        {
                            if(audioCacheService != null)
                            {
                               audioCacheService.setProgress(playlist.getUrl(itemId), 0);
                               needNotifyDataSetChanged = true;
                            }
                        }

                        if(needNotifyDataSetChanged)
                        {
                           RecyclerView.Adapter adapter = recyclerView.getAdapter();
                           if (adapter != null)
                           {
                               adapter.notifyDataSetChanged();
                           }
                        }
                    }

                    handled = true;
                    break;
                }

                case DELETE_ID:
                {
                    // The cached file is removed by URI, either through the bound service or with
                    // a DELETE intent.
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null)
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.deleteCachedFile(audioItem.uri);
                            }
                            else
                            {
                                Intent deleteIntent = new Intent("com.cynelia.fartsoundsprank.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.cynelia.fartsoundsprank.extra.FROM_URI", audioItem.uri);
                                startService(deleteIntent);
                            }
                        }
                    }
                    handled = true;
                    break;
                }

                case SHOW_TRACK_INFO_ID:
                {
                    final AudioItem audioItem = (playlist != null) ? playlist.getItem(itemId) : null;
                    if (audioItem != null)
                    {
                        // Only the item is recorded and the progress dialog shown; onPrepareDialog
                        // starts the actual load.
                        pendingTrackItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                    handled = true;
                    break;
                }

                default:
                {
                    handled = super.onContextItemSelected(menuItem);
                    break;
                }
            }
        }
        else
        {
            handled = super.onContextItemSelected(menuItem);
        }

        return handled;
    }

    /**
     * Sets up the list, restores the track-info and menu state, and reads the launch auto-play
     * track. It then gets a playlist in one of three ways. It starts a load from the manager when
     * the tracks need expanding, or builds the list inline from resource arrays when they do not.
     * If the manager is already loading, it waits for the broadcast and shows the spinner during
     * an expansion.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio545612_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Looked up only when the field still holds -1, so an existing value is kept.
        if (appLabelResId == -1) appLabelResId = AppInfo.getLabelResId(this);

        boolean gettingTrackInfo = false;
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // A saved pending item means a track-info fetch was cut off by recreation.
            // gettingTrackInfo then sets the playlist age limit to 0 below.
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            gettingTrackInfo = (pendingTrackItem != null);
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if(statusText != null) setStatusText(statusText);

            progressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");

        }

        Intent intent = getIntent();
        // A recreated screen does not play the launch track again.
        if (intent != null && savedInstanceState == null)
        {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayOnConnect = false;

        if (!Audio545612_PlaylistManager.isLoading(this))
        {
            playlistExpandable = Playlist.isExpandable(this,
                R.array.Audio545612_track_types, R.array.Audio545612_track_files);

            if(playlistExpandable)
            {
                needRefreshAction = true;
                // Max age 0 while track info is shown or being fetched, otherwise 24 * 60 * 60 *
                // 1000 = 86,400,000 milliseconds, one day.
                long maxAge = (showingTrackInfo || gettingTrackInfo) ? 0 : 24 * 60 * 60 * 1000;
                loadPlaylist(maxAge);
            }
            else
            {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(Audio545612.this);
                expander.name = "Audio545612/playlist_987297_856181_545612";
                expander = expander.fromResources(this,
                        R.array.Audio545612_track_files,
                        R.array.Audio545612_track_titles,
                        R.array.Audio545612_track_descriptions,
                        R.array.Audio545612_track_types);
                expander.updateMode = Playlist.UpdateMode.MANUAL;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.id = getClass().getName();
                // Built synchronously, so the adapter can be filled right away without waiting for
                // a broadcast.
                playlist = expander.build();
                refreshPlaylistAdapter();
            }

        }
        else
        {
            // A fresh launch decides expandability here; a recreated activity keeps the flags it
            // restored from the bundle.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio545612_track_types, R.array.Audio545612_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Audio545612_PlaylistManager.isExpanding(this))
            {
                setRefreshProgressVisible();
            }
        }

        // Hardware volume keys then adjust the music stream while this screen is in front.
        setVolumeControlStream(android.media.AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            // Baseline rotation that onPause compares against.
            displayRotation = display.getRotation();
        }
    }

    /**
     * Activity keeps each built dialog until removeDialog, so this runs once per id;
     * onPrepareDialog fills in the content on every showDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog builtDialog;

        switch(id)
        {
            case DIALOG_SHOW_TRACK_INFO:
            {
                LayoutInflater inflater;
                inflater = LayoutInflater.from(Audio545612.this);

                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                builtDialog = new AlertDialog.Builder(Audio545612.this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        public final void onClick(DialogInterface dialog, int id)
                        {
                            // OK and cancel both clear the flag, so onSaveInstanceState stops
                            // saving the scroll, and a recreated activity does not reopen the
                            // dialog.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        public final void onCancel(DialogInterface dialog)
                        {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
                break;
            }

            case DIALOG_GETTING_TRACK_INFO:
            {
                ProgressDialog progressDialog = new ProgressDialog(Audio545612.this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    public final void onCancel(DialogInterface dialog)
                    {
                        // Cancelling stops the running load and drops the pending item; if no task
                        // has started, nothing else is reset.
                        if(trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                builtDialog = progressDialog;
                break;
            }

            default:
            {
                builtDialog = super.onCreateDialog(id);
                break;
            }
        }

        return builtDialog;
    }

    /**
     * Keeps the share item as an always-shown action when sharing is enabled and removes it
     * otherwise. The refresh item is kept only when needRefreshAction is set, and it is remembered
     * so a deferred spinner request can be replayed on it.
     */
    public boolean onCreateOptionsMenu(Menu menu)
    {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.soundboard_list_options_menu, menu);

        if(shareActionEnabled)
        {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null)
            {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null)
                {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if(progressActive) setRefreshProgressVisible();
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Stops playback unless a configuration change is retaining the instance, cancels any running
     * info load and drops the service reference; the binding itself was already released in
     * onStop.
     */
    protected void onDestroy()
    {
        if((audioService != null) && (! retainingInstance) && (audioService.isPlaying()))
        {
            Intent stopIntent = new Intent(audioService.getStopAction(), null, Audio545612.this, audioService.getClass());
            startService(stopIntent);
        }

        if(trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Repeat items need a playlist, otherwise they go to the superclass. Refresh saves the scroll
     * row before expanding, so the rebuilt list scrolls back to it. Share prefers the service's
     * now-playing text plus a shareable URL, then our selected track, then the app name.
     */
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean caught = true;
        switch(item.getItemId())
        {
            case R.id.repeat_mode_off:
            {
                if(playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                else
                {
                    caught = false;
                }
                break;
            }

            case R.id.repeat_mode_single:
            {
                if(playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                else
                {
                    caught = false;
                }
                break;
            }

            case R.id.repeat_mode_all:
            {
                if(playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                else
                {
                    caught = false;
                }
                break;
            }

            case R.id.shuffle_mode_on:
            {
                caught = false;
                break;
            }

            case R.id.shuffle_mode_off:
            {
                caught = false;
                break;
            }

            case R.id.goto_current_track:
            {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }

            case R.id.refresh:
            {
                saveListIndex();
                expandPlaylist();
                eventName();
                getActivityTitleForAnalytics();
                break;
            }

            case R.id.share:
            {
                String shareText = "";

                if ((audioService != null) && audioService.hasNowPlaying())
                {
                    String audioName = audioService.getNowPlayingText();
                    // The no_track placeholder text is not worth sharing, so it is skipped like an
                    // empty name.
                    if ((audioName != null) && (audioName.length() > 0) && (! audioName.equals(getString(R.string.no_track))))
                    {
                        shareText = getString(R.string.listening_to, audioName);
                    }

                    boolean hasFrom = false;
                    AudioItem audioItem = audioService.getCurrentItem();
                    if(audioItem != null) hasFrom = audioItem.hasShareableUrl();
                    if(hasFrom)
                    {
                        if (shareText.length() > 0) shareText += " ";
                        shareText += audioItem.uri;
                    }
                }
                else
                {
                    if ((playlist != null) && (playlist.getCurrentIndex() != -1))
                    {
                        AudioItem selectedItem = playlist.getCurrentItem();
                        shareText = describeTrack(selectedItem);
                    }
                }

                if(shareText.length() == 0)
                {
                    shareText = getString(R.string.listening_to, AppInfo.getLabel(this, appLabelResId));
                }

                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);

                break;
            }

            case R.id.stop:
            {
                if(audioService != null)
                {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, Audio545612.this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            }

            default:
            {
                caught = false;
            }
        }

        return caught ? true : super.onOptionsItemSelected(item);
    }

    /**
     * saveListIndex runs here because onPause is reliably called before the activity leaves the
     * screen.
     */
    protected void onPause()
    {
        super.onPause();

        // Stop playback when leaving, but not when only the rotation changed
        if((audioService != null) && audioService.isPlaying())
        {
            Display display = ((WindowManager) getSystemService (WINDOW_SERVICE)).getDefaultDisplay();
            if(display != null)
            {
                int rotation = display.getRotation();
                // An unchanged rotation means the pause was not caused by turning the device.
                // Example: started at ROTATION_0 and paused at ROTATION_90, playback keeps
                // running.
                if(displayRotation == rotation)
                {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, Audio545612.this, audioService.getClass());
                    startService(stopIntent);
                }
            }
        }

        saveListIndex();

        // Reset so that a later onDestroy stops playback unless
        // onRetainCustomNonConfigurationInstance runs again first.
        retainingInstance = false;
    }

    /**
     * For the progress dialog, the load starts here. Live streams fetch stream metadata by URL
     * unless the URL matches lastBadHtml. Assets are opened by their folder-prefixed name and read
     * by AssetLoadTask, and other files go to StreamLoadTask. Each path ends in onLoadFinished or,
     * when the asset cannot be opened, in the info dialog with only the title.
     */
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch(id)
        {
            case DIALOG_SHOW_TRACK_INFO:
            {
                updateTrackDisplay();
                break;
            }

            case DIALOG_GETTING_TRACK_INFO:
            {
                if(pendingTrackItem != null)
                {
                    final AudioItem itemInfo = pendingTrackItem;

                    if (itemInfo.type.isLiveStream())
                    {
                        if(isDifferentFromLastBad(itemInfo.uri))
                        {
                            pendingTrackItem = itemInfo;

                            UrlLoadTask streamLoadTask = new UrlLoadTask(new ResultCallbacks.LoadListener()
                            {
                                public final void onLoaded(TrackMetadata metadata)
                                {
                                    onLoadFinished(itemInfo, metadata);
                                }
                            });
                            trackInfoTask = streamLoadTask;
                            streamLoadTask.execute(new String[]{itemInfo.uri});
                        }
                        else
                        {
                            onLoadFinished(itemInfo, TrackMetadata.empty());
                        }
                    }
                    else
                    {
                        pendingTrackItem = itemInfo;

                        TrackDetailsListener loadCallback = new TrackDetailsListener()
                        {
                            public final void onTrackDetails(TrackInfo metadata)
                            {
                                onLoadFinished(itemInfo, TrackMetadata.empty());
                            }
                        };

                        if (itemInfo.isAsset())
                        {
                            AssetLoadTask assetLoadTask = new AssetLoadTask(loadCallback);
                            trackInfoTask = assetLoadTask;
                            try
                            {
                                String filename = itemInfo.uri;
                                String folder = playlist.folder;
                                String assetName = filename;
                                // Example: folder sounds and file boom.mp3 give sounds/boom.mp3; a
                                // null or empty folder leaves the bare file name.
                                if ((folder != null) && (!"".equals(folder)))
                                {
                                    assetName = folder + "/" + assetName;
                                }

                                AssetFileDescriptor descriptor = getAssets().openFd(assetName);

                                assetLoadTask.execute(new AssetFileDescriptor[]{descriptor});
                            }
                            catch (IOException ioException)
                            {
                                // The asset could not be opened, so the load state is cleared and
                                // the info dialog shows only the title. This is posted so the
                                // dialogs change after the current prepare call returns.
                                ioException.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                if (handler != null)
                                {
                                    handler.post(new Runnable()
                                    {
                                        public final void run()
                                        {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                                            trackInfoTitle = itemInfo.title;
                                            showingTrackInfo = true;
                                            showDialog(DIALOG_SHOW_TRACK_INFO);
                                        }
                                    });
                                }
                            }
                        }
                        else
                        {
                            StreamLoadTask fileLoadTask = new StreamLoadTask(loadCallback);
                            trackInfoTask = fileLoadTask;
                            fileLoadTask.execute(new String[]{itemInfo.uri});
                        }
                    }
                }
                else
                {
                    // No pending item, such as after a cancel during recreation: the progress
                    // dialog is removed on the next pass of the message loop rather than inside
                    // its own prepare call.
                    if (handler != null)
                    {
                        handler.post(new Runnable()
                        {
                            public final void run()
                            {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        });
                    }
                }
                break;
            }
        }
    }

    /**
     * Writes the stored track-info fields into dialog 2's view; nothing happens until the dialog
     * has been built and showingTrackInfo is set.
     */
    void updateTrackDisplay()
    {
        if(showingTrackInfo && (trackInfoView != null))
        {
            TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
            if(titleView != null)
            {
                String titleText = ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) ? trackInfoTitle : getString(R.string.track_has_no_title);
                titleView.setText(titleText);
            }

            View headingView = trackInfoView.findViewById(R.id.artist_heading);
            View lineView = trackInfoView.findViewById(R.id.artist_line);
            TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
            // Each optional section shows its heading, divider and text only when its field is
            // non-empty; otherwise all three become GONE, so no empty space is left.
            if((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
            {
                if (headingView != null) headingView.setVisibility(View.VISIBLE);
                if (lineView != null) lineView.setVisibility(View.VISIBLE);

                if(artistView != null)
                {
                    artistView.setText(trackInfoArtist);
                    artistView.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (headingView != null) headingView.setVisibility(View.GONE);
                if (lineView != null) lineView.setVisibility(View.GONE);
                if(artistView != null)
                {
                    artistView.setVisibility(View.GONE);
                }
            }

            headingView = trackInfoView.findViewById(R.id.album_heading);
            lineView = trackInfoView.findViewById(R.id.album_line);
            TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
            if((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
            {
                if (headingView != null) headingView.setVisibility(View.VISIBLE);
                if (lineView != null) lineView.setVisibility(View.VISIBLE);

                if(albumView != null)
                {
                    albumView.setText(trackInfoAlbum);
                    albumView.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (headingView != null) headingView.setVisibility(View.GONE);
                if (lineView != null) lineView.setVisibility(View.GONE);
                if(albumView != null)
                {
                    albumView.setVisibility(View.GONE);
                }
            }

            headingView = trackInfoView.findViewById(R.id.year_heading);
            lineView = trackInfoView.findViewById(R.id.year_line);
            TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
            if((trackInfoYear != null) && (trackInfoYear.length() > 0))
            {
                if (headingView != null) headingView.setVisibility(View.VISIBLE);
                if (lineView != null) lineView.setVisibility(View.VISIBLE);

                if(yearView != null)
                {
                    yearView.setText(trackInfoYear);
                    yearView.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (headingView != null) headingView.setVisibility(View.GONE);
                if (lineView != null) lineView.setVisibility(View.GONE);
                if(yearView != null)
                {
                    yearView.setVisibility(View.GONE);
                }
            }

            headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
            lineView = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
            {
                if (headingView != null) headingView.setVisibility(View.VISIBLE);
                if (lineView != null) lineView.setVisibility(View.VISIBLE);

                if(shoutcastView != null)
                {
                    shoutcastView.setText(trackInfoShoutcast);
                    shoutcastView.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (headingView != null) headingView.setVisibility(View.GONE);
                if (lineView != null) lineView.setVisibility(View.GONE);
                if(shoutcastView != null)
                {
                    shoutcastView.setVisibility(View.GONE);
                }
            }

            headingView = trackInfoView.findViewById(R.id.description_heading);
            lineView = trackInfoView.findViewById(R.id.description_line);
            final TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
            if((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
            {
                if (headingView != null) headingView.setVisibility(View.VISIBLE);
                if (lineView != null) lineView.setVisibility(View.VISIBLE);

                if(descriptionView != null)
                {
                    descriptionView.setText(trackInfoDescription);
                    descriptionView.setVisibility(View.VISIBLE);

                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null)
                    {
                        // Restore the scroll position once laid out
                        scrollView.post(new Runnable()
                        {
                            public final void run()
                            {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            }
            else
            {
                if (headingView != null) headingView.setVisibility(View.GONE);
                if (lineView != null) lineView.setVisibility(View.GONE);

                if(descriptionView != null)
                {
                    descriptionView.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Checks the repeat submenu entry that matches the stored mode; OFF is the default when the
     * mode is neither ONE_TRACK nor ALL_TRACKS.
     */
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if(repeatItem != null)
        {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if(repeatMenu != null)
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();

                int subItemId = R.id.repeat_mode_off;
                switch(repeatMode)
                {
                    case ONE_TRACK:
                    {
                        subItemId = R.id.repeat_mode_single;
                        break;
                    }

                    case ALL_TRACKS:
                    {
                        subItemId = R.id.repeat_mode_all;
                        break;
                    }
                }

                MenuItem subItem = repeatMenu.findItem(subItemId);
                if(subItem != null)
                {
                    subItem.setChecked(true);
                }

            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Reads the mode name stored by setRepeatMode, defaulting to OFF; valueOf throws
     * IllegalArgumentException if the stored name matches no constant. The playlist and service
     * fallback applies only when no preferences object comes back.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences preferences = getSharedPreferences("com.cynelia.fartsoundsprank.SoundBoardActivity", MODE_PRIVATE);
        if(preferences != null)
        {
            String repeatModeName = preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeName);
        }

        if(repeatMode == null)
        {
            repeatMode = (playlist != null) ? playlist.repeatMode : ((audioService != null) ? audioService.getRepeatMode() : Playlist.RepeatMode.OFF);
        }

        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;

        if(shuffleMode == null)
        {
            shuffleMode = (playlist != null) ? playlist.shuffleMode : ((audioService != null) ? audioService.getShuffleMode() : Playlist.ShuffleMode.SEQUENTIAL);
        }

        return shuffleMode;
    }

    /**
     * For an expandable playlist, resumes what the manager last reported: EXPANDED expands again,
     * and SAVED reloads with a one-day age limit. Any other status does nothing.
     */
    protected void onRestart()
    {
        super.onRestart();

        if(playlistExpandable)
        {
            AdManager.refresh();

            PlaylistStatus status = Audio545612_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                long oneDayMillis = 24 * 60 * 60 * 1000;
                loadPlaylist(oneDayMillis);
            }
        }
    }

    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Runs only for a configuration change; the flag tells onDestroy not to stop playback.
     */
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves enough state to rebuild the track-info flow: the pending item, whose presence marks an
     * interrupted fetch, the info texts, the dialog's current scroll, and the refresh-menu flags.
     * The scroll is read from the view only while the dialog is showing.
     */
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (pendingTrackItem != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if(showingTrackInfo)
        {
            if(trackInfoView != null)
            {
                View contentView = trackInfoView.findViewById(R.id.scrollview);
                if(contentView != null)
                {
                    trackInfoScrollY = contentView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressActive);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);

        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the soundboard service with player type 1 unless a bind is already done or requested,
     * and registers the three local receivers; onStop undoes each of these steps.
     */
    protected void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if ((!serviceBound) && (! serviceStartRequested))
        {
            serviceStartRequested = true;
            Intent intent = new Intent("com.cynelia.fartsoundsprank.soundboard.action.START", null, this, SoundboardService.class);
            intent.putExtra("com.cynelia.fartsoundsprank.extra.PLAYER_TYPE", 1);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.cynelia.fartsoundsprank.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.cynelia.fartsoundsprank.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.cynelia.fartsoundsprank.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.cynelia.fartsoundsprank.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.cynelia.fartsoundsprank.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.cynelia.fartsoundsprank.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.cynelia.fartsoundsprank.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
            {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.cynelia.fartsoundsprank.Audio545612.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.cynelia.fartsoundsprank.Audio545612.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.cynelia.fartsoundsprank.Audio545612.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.cynelia.fartsoundsprank.Audio545612.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.cynelia.fartsoundsprank.Audio545612.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }
    }

    protected void onStop()
    {
        super.onStop();

        if (playlistExpandable && ! Audio545612_PlaylistManager.isSaving(this))
        {
            savePlaylist();
        }

        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound || serviceStartRequested)
        {
            // A requested bind must be undone too, because the connection is registered as soon as
            // bindService succeeds, even before onServiceConnected.
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceStartRequested = false;
        }

        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // The view references are dropped so the next use looks them up again, and the spinner is
        // hidden because the receiver that would end it is now unregistered.
        titleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    protected void onToolbarSwatchReady(int swatchColor, int textColor)
    {
        // -1 means no swatch was found; the last real color is kept.
        if(swatchColor != -1)
        {
            toolbarColor = swatchColor;
        }
    }

    /**
     * Called when the user leaves by Home or a similar action; playback stops unless a
     * configuration change is retaining the instance.
     */
    protected void onUserLeaveHint()
    {
        if ((audioService != null) && (! retainingInstance) && (audioService.isPlaying()))
        {
            Intent stopIntent = new Intent(audioService.getStopAction(), null, Audio545612.this, audioService.getClass());
            startService(stopIntent);
        }
    }

    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * "Soundboard".toLowerCase() gives "soundboard", so the result is always soundboard_event.
     */
    private static String eventName()
    {
        return "Soundboard".toLowerCase() + "_event";
    }

    /**
     * True when the service holds a list equivalent to ours according to isSameAs, whether or not
     * audio is actually playing at the moment.
     */
    private boolean isPlaylistPlaying()
    {
        return (audioService != null) && (playlist != null) && (playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * Reconciles the cache service's per-track records with the files on disk and with the
     * service's playback state in the background, then refreshes the list if any record changed.
     * It reaches the playlist and both services through the activity field.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio545612 activity;

        protected final Object doInBackground(Object params[])
        {
            boolean updatedAny = false;

            Playlist currentPlaylist = activity.playlist;
            if ((currentPlaylist != null) && (activity.audioCacheService != null))
            {
                // When keepCached is false, every cached file is treated as missing, so records
                // fall back to not downloaded.
                boolean keepCached = StorageChecker.isStorageAvailable();
                boolean updateState = StorageChecker.isDownloadAllowed();

                if (activity.audioService != null)
                {
                    boolean isPlaylistPlaying = activity.playlist.isSameAs(activity.audioService.getPlaylist());

                    // When another playlist is playing, AudioItem.empty() is used so no track here
                    // counts as current.
                    AudioItem currentItem = isPlaylistPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int count = activity.playlist.size();
                    for (int i = 0; (i < count) && ! isCancelled(); i++)
                    {
                        AudioItem track = activity.playlist.getItem(i);
                        if(track != null)
                        {
                            String fromUri = track.uri;
                            boolean isCurrent = track.isSameTrack(currentItem);

                            if (activity.audioCacheService.contains(fromUri))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem(fromUri);
                                if (cacheItem.cached)
                                {
                                    // The cached file is gone or unreachable
                                    if (!(keepCached && activity.cachedFileExists(cacheItem.fileName)))
                                    {
                                        activity.audioCacheService.setDownloaded(fromUri, false);
                                        updatedAny = true;
                                    }
                                }
                                else
                                {
                                    // A record marked DOWNLOADED but not flagged as cached is
                                    // corrected either way: set to cached when the file is
                                    // present, and to NONE when it is not.
                                    if (cacheItem.state == CacheItem.State.DOWNLOADED)
                                    {
                                        if (keepCached && activity.cachedFileExists(cacheItem.fileName))
                                        {
                                            activity.audioCacheService.setDownloaded(fromUri, true);
                                        }
                                        else
                                        {
                                            activity.audioCacheService.setStatus(fromUri, CacheItem.State.NONE);
                                        }
                                        updatedAny = true;
                                    }
                                }

                                CacheItem.State state = cacheItem.state;
                                // With downloads allowed, tracks left QUEUED are queued again,
                                // except live streams and items that cannot be downloaded.
                                if (updateState && (state == CacheItem.State.QUEUED))
                                {
                                    if (track.isDownloadable() && !track.type.isLiveStream())
                                    {
                                        activity.audioCacheService.queueDownload(track.uri);
                                    }
                                }
                                else
                                {
                                    // A PLAYING or STREAMING mark on a track the service is not on
                                    // becomes STOPPED, so the list shows a single active row.
                                    if ((state == CacheItem.State.PLAYING) || (state == CacheItem.State.STREAMING))
                                    {
                                        if (!isPlaylistPlaying || !isCurrent)
                                        {
                                            activity.audioCacheService.setStatus(fromUri, CacheItem.State.STOPPED);
                                            updatedAny = true;
                                        }
                                    }
                                }
                            }

                            // The service's current track gets its live state: STREAMING or
                            // PLAYING while playing, PAUSED while paused. When it is stopped, the
                            // loop moves on without writing.
                            if (isPlaylistPlaying && isCurrent)
                            {
                                AudioCacheService audioCacheService = activity.audioCacheService;
                                CacheItem.State cacheState;

                                if (activity.audioService.isPlaying())
                                {
                                    cacheState = activity.audioService.isStreaming() ? CacheItem.State.STREAMING : CacheItem.State.PLAYING;
                                }
                                else
                                {
                                    if (activity.audioService.isPaused())
                                    {
                                        cacheState = CacheItem.State.PAUSED;
                                    }
                                    else
                                    {
                                        continue;
                                    }
                                }

                                audioCacheService.setStatus(fromUri, cacheState);
                                updatedAny = true;
                            }
                        }
                    }
                }
                else
                {
                    // No audio service: only the file checks run, and updatedAny is set only when
                    // a record is actually rewritten.
                    int count = activity.playlist.size();
                    for (int i = 0; (i < count) && ! isCancelled(); i++)
                    {
                        AudioItem track = activity.playlist.getItem(i);
                        if(track != null)
                        {
                            String fromUri = track.uri;
                            if (activity.audioCacheService.contains(fromUri))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem(fromUri);
                                if (cacheItem.cached)
                                {
                                    if (keepCached && activity.cachedFileExists(cacheItem.fileName))
                                    {
                                        continue;
                                    }
                                    activity.audioCacheService.setDownloaded(fromUri, false);
                                }
                                else
                                {
                                    if (cacheItem.state == CacheItem.State.DOWNLOADED)
                                    {
                                        if (keepCached && activity.cachedFileExists(cacheItem.fileName))
                                        {
                                            activity.audioCacheService.setDownloaded(fromUri, true);
                                        }
                                        else
                                        {
                                            activity.audioCacheService.setStatus(fromUri, CacheItem.State.NONE);
                                        }
                                    }
                                    else
                                    {
                                        continue;
                                    }
                                }
                                updatedAny = true;
                            }
                        }
                    }
                }
            }

            return new Boolean(updatedAny);
        }

        protected final void onCancelled()
        {
        }

        protected final void onPostExecute(Object result)
        {
            boolean updated = ((Boolean) result).booleanValue();
            // Only a run that finished without being cancelled and changed something redraws the
            // adapter.
            if (!isCancelled() && updated)
            {
                if (activity.recyclerView != null)
                {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    public void onItemClick(final int position)
    {
        // Negative positions are ignored; RecyclerView.NO_POSITION is -1.
        if (position < 0)
        {
            return;
        }

        playTrack(position);
        eventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Adds one entry per enabled action, each with the action as its group id and the row position
     * as its item id, which is how onContextItemSelected recovers both. An invalid position gets
     * no entries at all.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        if ((playlist != null) && playlist.isValidIndex(position))
        {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null)
            {
                menu.setHeaderTitle(audioItem.title);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry is offered only where hasPhoneService is true, the same test
            // setAsSound uses to refuse ringtones.
            if (ringtoneMenuEnabled && hasPhoneService())
            {
                menu.add(RINGTONE_ID, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled)
            {
                menu.add(NOTIFICATION_ID, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled)
            {
                menu.add(ALARM_ID, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled)
            {
                menu.add(SHARE_ID, position, 0, R.string.audio_context_menu_share);
            }
            menu.add(SHOW_TRACK_INFO_ID, position, 0, R.string.track_info_dialog_title);
        }
    }

    public class SetRingtoneReceiver
        extends BroadcastReceiver
    {
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.cynelia.fartsoundsprank.SetRingtoneService.RINGTONE_SET".equals(action))
            {

            }
            else
            {
                if ("com.cynelia.fartsoundsprank.SetRingtoneService.ERROR".equals(action))
                {

                }
            }
        }
    } 

    public class PlaylistManagerReceiver
      extends BroadcastReceiver
    {
        /**
         * Handles the manager's results. A loaded or expanded playlist replaces ours, takes the
         * stored repeat and shuffle modes, is reconciled with the service, and fills the adapter;
         * a loaded one is also saved again. PLAYLIST_NOT_LOADED starts an expansion, and both a
         * finished expansion and an expansion error hide the spinner.
         */
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            if ("com.cynelia.fartsoundsprank.Audio545612.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before playlist is replaced, so isSameAs compares the service's list
                // with our old one. If the service had no list or the same list, it is switched to
                // the new one after reconciliation.
                boolean changePlaylist = (audioService != null)
                    && ((audioService.getPlaylist() == null)
                    || (audioService.getPlaylist().isSameAs(playlist)));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist tempPlaylist = Audio545612_PlaylistManager.getCurrentPlaylist();
                if (tempPlaylist != null)
                {
                    playlist = tempPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    setPlaylistOnService(playlist);
                    refreshPlaylistAdapter();
                    savePlaylist();
                    if (changePlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }
            }
            else
            {
                if ("com.cynelia.fartsoundsprank.Audio545612.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
                {
                    expandPlaylist();
                }
                else
                {
                    if ("com.cynelia.fartsoundsprank.Audio545612.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
                    {
                        boolean changePlaylist = (audioService != null)
                                && ((audioService.getPlaylist() == null)
                                || (audioService.getPlaylist().isSameAs(playlist)));

                        Playlist.RepeatMode repeatMode = getRepeatMode();
                        Playlist.ShuffleMode shuffleMode = getShuffleMode();
                        Playlist tempPlaylist = Audio545612_PlaylistManager.getCurrentPlaylist();
                        if (tempPlaylist != null)
                        {
                            playlist = tempPlaylist;
                            playlist.repeatMode = repeatMode;
                            playlist.shuffleMode = shuffleMode;
                            setPlaylistOnService(playlist);
                            refreshPlaylistAdapter();

                            if (changePlaylist)
                            {
                                audioService.setPlaylist(playlist);
                                audioService.playerType = 1;
                            }
                        }

                        hideRefreshProgress();
                    }
                    else
                    {
                        if ("com.cynelia.fartsoundsprank.Audio545612.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
                        {

                        }
                        else
                        {
                            if ("com.cynelia.fartsoundsprank.Audio545612.PlaylistManager.broadcast.ERROR".equals(action))
                            {
                                String status = intent.getStringExtra("com.cynelia.fartsoundsprank.PlaylistManager.extra.STATUS");
                                if (status != null)
                                {
                                    // valueOf throws IllegalArgumentException if the status string
                                    // names no PlaylistStatus constant.
                                    PlaylistStatus errorStatus = PlaylistStatus.valueOf(status);
                                    switch (errorStatus)
                                    {
                                        case ERROR_LOADING:
                                        {
                                            break;
                                        }

                                        case ERROR_EXPANDING:
                                        {
                                            hideRefreshProgress();
                                            break;
                                        }

                                        case ERROR_SAVING:
                                        {
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver
        extends BroadcastReceiver
    {
        public void onReceive(Context context, Intent intent)
        {
        }
    } 

    public class AudioServiceReceiver
        extends BroadcastReceiver
    {
        /**
         * Handles playback broadcasts. A state change redraws the list, a position change moves
         * the seek bar and the time label, and an error message is shown as status text.
         */
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Broadcasts are ignored while the service holds another playlist, so this screen
            // reacts only to its own tracks.
            if (! isPlaylistPlaying()) return;

            if ("com.cynelia.fartsoundsprank.broadcast.STATE_CHANGED".equals(action))
            {
                intent.getStringExtra("com.cynelia.fartsoundsprank.extra.STATE");
                intent.getIntExtra("com.cynelia.fartsoundsprank.extra.PLAYER_TYPE", 0);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                if ("com.cynelia.fartsoundsprank.broadcast.POSITION_CHANGED".equals(action))
                {
                    if (seekBar != null)
                    {
                        int seekPosition = intent.getIntExtra("com.cynelia.fartsoundsprank.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        if (currentTimeView == null)
                        {
                            currentTimeView = (TextView) findViewById(R.id.time_current);
                        }
                        if (currentTimeView != null)
                        {
                            currentTimeView.setText(TimeFormatter.format(seekPosition));
                        }
                    }
                }
                else
                {
                    if ("com.cynelia.fartsoundsprank.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
                    {
                    }
                    else
                    {
                        if ("com.cynelia.fartsoundsprank.broadcast.TRACK_CHANGED".equals(action))
                        {
                        }
                        else
                        {
                            if ("com.cynelia.fartsoundsprank.broadcast.ERROR".equals(action))
                            {
                                String errorMessage = intent.getStringExtra("com.cynelia.fartsoundsprank.extra.ERROR_MESSAGE");
                                if (errorMessage != null)
                                {
                                    setStatusText(errorMessage);
                                }
                            }
                        }
                    }
                }
            }
            return;
        }
    }

}
