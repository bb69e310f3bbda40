package com.cynelia.fartsoundsprank;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import java.io.IOException;

/**
 * The soundboard screens that have no options of their own (Audio545599, 545603, 545604, 545610,
 * 545626, 545640): one playlist in a list, a tap plays the track through the bound player, a
 * long-press shows the track's info. Each screen gives its name ("Audio&lt;N&gt;"), its resources
 * and its playlist manager, and its four track-info pieces, which fill the screen's own fields.
 */
public abstract class TrackListActivity extends AndromoActivity implements TrackAdapter.ItemClickListener, TrackAdapter.ContextMenuListener {

    private static final String EXTRA = "com.cynelia.fartsoundsprank.PlaylistManager.extra.";
    /** Heading, line and text of the track-info sections, in the order of setTrackInfo's values after the title. */
    private static final int[][] SECTIONS = {
            {R.id.artist_heading, R.id.artist_line, R.id.artist_text},
            {R.id.album_heading, R.id.album_line, R.id.album_text},
            {R.id.year_heading, R.id.year_line, R.id.year_text},
            {R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text},
            {R.id.description_heading, R.id.description_line, R.id.description_text},
    };

    private final String name;
    private final int titleResId;
    private final int rowLayout;
    private final int filesResId;
    private final int titlesResId;
    private final int descriptionsResId;
    private final int typesResId;
    private final Class<?> managerClass;
    private final Handler handler = new Handler();
    Playlist playlist;
    private AudioService audioService;
    private boolean serviceBound;
    private RecyclerView recyclerView;
    private BroadcastReceiver playlistReceiver;
    private AudioItem pendingItem;
    PendingTask currentTask;
    private View trackInfoView;
    /** Title, artist, album, year, comment and description that dialog 2 shows. */
    private String[] trackInfo;

    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            audioService = (AudioService) ((ServiceBinder<?>) service).serviceRef.get();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            audioService = null;
        }
    };

    TrackListActivity(String name, int titleResId, int rowLayout, int filesResId, int titlesResId, int descriptionsResId, int typesResId, Class<?> managerClass) {
        this.name = name;
        this.titleResId = titleResId;
        this.rowLayout = rowLayout;
        this.filesResId = filesResId;
        this.titlesResId = titlesResId;
        this.descriptionsResId = descriptionsResId;
        this.typesResId = typesResId;
        this.managerClass = managerClass;
    }

    /** The playlist the screen's manager holds (its static getCurrentPlaylist). */
    abstract Playlist getCurrentPlaylist();

    /** Hands a playlist to the screen's manager (its static setCurrentPlaylist). */
    abstract void setCurrentPlaylist(Playlist playlist);

    /** The screen's piece that takes a live stream's status page. */
    abstract ResultCallbacks.LoadListener newLoadListener(AudioItem item);

    /** The screen's piece that shows the item with the tags read from its file. */
    abstract TrackDetailsListener newDetailsListener(AudioItem item);

    /** The screen's piece that shows the item without details. */
    abstract Runnable newInfoRunnable(AudioItem item);

    /** The screen's piece that reports a failed lookup. */
    abstract Runnable newErrorRunnable();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(titleResId);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        if (savedInstanceState != null) {
            trackInfo = savedInstanceState.getStringArray("TrackInfo");
        }

        if (!Playlist.isExpandable(this, typesResId, filesResId)) {
            showPlaylist(newExpander().fromResources(this, filesResId, titlesResId, descriptionsResId, typesResId).build());
            return;
        }
        // Remote tracks: the manager loads the saved playlist, or else expands a new one and saves it.
        playlistReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().endsWith("PLAYLIST_NOT_LOADED")) {
                    setCurrentPlaylist(newExpander().build());
                    Intent expand = managerIntent("EXPAND");
                    expand.putExtra(EXTRA + "FILES_RES_ID", filesResId);
                    expand.putExtra(EXTRA + "TITLES_RES_ID", titlesResId);
                    expand.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", descriptionsResId);
                    expand.putExtra(EXTRA + "TRACK_TYPES_RES_ID", typesResId);
                    expand.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
                    startService(expand);
                } else {
                    showPlaylist(getCurrentPlaylist());
                }
            }
        };
        String broadcast = "com.cynelia.fartsoundsprank." + name + ".PlaylistManager.broadcast.";
        IntentFilter filter = new IntentFilter(broadcast + "PLAYLIST_LOADED");
        filter.addAction(broadcast + "PLAYLIST_NOT_LOADED");
        filter.addAction(broadcast + "PLAYLIST_EXPANDED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        startService(managerIntent("LOAD").putExtra(EXTRA + "MAX_AGE_MILLISECS", 86400000L));
    }

    private Playlist.PlaylistExpander newExpander() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = name + "/playlist_987297_856181_" + name.substring("Audio".length());
        expander.updateMode = Playlist.UpdateMode.MANUAL;
        return expander;
    }

    private Intent managerIntent(String action) {
        Intent intent = new Intent("com.cynelia.fartsoundsprank." + name + ".PlaylistManager.action." + action, null, this, managerClass);
        return intent.putExtra(EXTRA + "FILENAME", name + "_playlist.json");
    }

    private void showPlaylist(Playlist playlist) {
        this.playlist = playlist;
        recyclerView.setAdapter(new TrackAdapter(this, this, this, playlist, rowLayout));
    }

    @Override
    protected void onStart() {
        super.onStart();
        Intent intent = new Intent("com.cynelia.fartsoundsprank.soundboard.action.START", null, this, SoundboardService.class);
        intent.putExtra("com.cynelia.fartsoundsprank.extra.PLAYER_TYPE", 1);
        serviceBound = bindService(intent, serviceConnection, BIND_AUTO_CREATE);
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putStringArray("TrackInfo", trackInfo);
    }

    @Override
    protected void onDestroy() {
        if (playlistReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        }
        if (currentTask != null) {
            currentTask.cancel(true);
        }
        endLookup();
        super.onDestroy();
    }

    @Override
    public void onItemClick(int position) {
        AudioItem item = playlist != null ? playlist.getItem(position) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 1;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.cynelia.fartsoundsprank.extra.TRACK_INDEX", position);
            startService(intent);
        }
    }

    /** The player buttons of audio_main: play goes on with the current track (the first when none), the others go to the player. */
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.play) {
            onItemClick(playlist != null ? Math.max(playlist.getCurrentIndex(), 0) : 0);
        } else if (audioService != null && (id == R.id.pause || id == R.id.stop || id == R.id.prev || id == R.id.next)) {
            String action = id == R.id.pause ? audioService.getPauseAction() : id == R.id.stop ? audioService.getStopAction()
                    : id == R.id.prev ? audioService.getPreviousAction() : audioService.getNextAction();
            startService(new Intent(action, null, this, audioService.getClass()));
        }
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        AudioItem item = playlist != null ? playlist.getItem(position) : null;
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.track_info_dialog_title);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        if (menuItem.getGroupId() != 6) {
            return super.onContextItemSelected(menuItem);
        }
        // Dialog 3 starts the lookup of the pending item when it is prepared.
        pendingItem = playlist.getItem(menuItem.getItemId());
        if (pendingItem != null) {
            showDialog(3);
        }
        return true;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == 2) {
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, null).create();
        }
        if (id == 3) {
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (currentTask != null) {
                        currentTask.cancel(true);
                    }
                    endLookup();
                    removeDialog(3);
                }
            });
            return progressDialog;
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2 && trackInfo != null) {
            TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
            title.setText(trackInfo[0] != null && trackInfo[0].length() > 0 ? trackInfo[0] : getString(R.string.track_has_no_title));
            // A section shows only with a value.
            for (int i = 0; i < SECTIONS.length; i++) {
                String value = trackInfo[i + 1];
                int visibility = value != null && value.length() > 0 ? View.VISIBLE : View.GONE;
                for (int sectionId : SECTIONS[i]) {
                    trackInfoView.findViewById(sectionId).setVisibility(visibility);
                }
                ((TextView) trackInfoView.findViewById(SECTIONS[i][2])).setText(value);
            }
        } else if (id == 3) {
            if (pendingItem != null) {
                lookUpTrackInfo(pendingItem);
            } else {
                // Restored after the screen was recreated: its lookup is gone.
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
     * A live stream's status page goes to the load piece and then to showLoadResult; the tags of a
     * sound file go to the details piece, which shows them (none when the file cannot be read). An
     * asset that cannot be opened is a failed lookup.
     */
    private void lookUpTrackInfo(AudioItem item) {
        if (item.type.isLiveStream()) {
            UrlLoadTask task = new UrlLoadTask(newLoadListener(item));
            currentTask = task;
            task.execute(item.uri);
        } else if (item.isAsset()) {
            try {
                AssetFileDescriptor descriptor = getAssets().openFd(playlist.folder + "/" + item.uri);
                AssetLoadTask task = new AssetLoadTask(detailsListener(item));
                currentTask = task;
                task.execute(descriptor);
            } catch (IOException e) {
                endLookup();
                handler.post(newErrorRunnable());
            }
        } else {
            StreamLoadTask task = new StreamLoadTask(detailsListener(item));
            currentTask = task;
            task.execute(item.uri);
        }
    }

    /** The screen's details piece, called once the lookup is over. */
    private TrackDetailsListener detailsListener(AudioItem item) {
        final TrackDetailsListener details = newDetailsListener(item);
        return new TrackDetailsListener() {
            @Override
            public void onTrackDetails(TrackInfo info) {
                endLookup();
                details.onTrackDetails(info);
            }
        };
    }

    /** The result handler of the load piece: the item without details, or the failure when the status page could not be read. */
    void showLoadResult(AudioItem item, TrackMetadata metadata) {
        endLookup();
        handler.post(metadata != null ? newInfoRunnable(item) : newErrorRunnable());
    }

    /** The lookup is over: no task to cancel, no item to look up. */
    void endLookup() {
        currentTask = null;
        pendingItem = null;
    }

    /** Takes the values that dialog 2 shows next. */
    void setTrackInfo(String title, String artist, String album, String year, String comment, String description) {
        trackInfo = new String[] {title, artist, album, year, comment, description};
    }

    /** The track-info dialog opens at its top, not where the last track's info was left. */
    void scrollTrackInfoToTop() {
        if (trackInfoView != null) {
            trackInfoView.scrollTo(0, 0);
        }
    }

    // The helpers that the pieces call through their screen's class (Audio545610 and 545626 call them by their own names).

    static void handleLookupResult(TrackListActivity activity, AudioItem item, TrackMetadata metadata) {
        activity.showLoadResult(item, metadata);
    }

    /** Blanks the artist, album and year that dialog 2 shows until the new track's come in. */
    static void resetTrackFields(TrackListActivity activity) {
        if (activity.trackInfo != null) {
            activity.trackInfo[1] = activity.trackInfo[2] = activity.trackInfo[3] = "";
        }
    }

    static void resetTrackInfoScroll(TrackListActivity activity) {
        activity.scrollTrackInfoToTop();
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(titleResId);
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
        // These screens have no repeat or shuffle of their own.
        findViewById(R.id.indicator_shuffle).setVisibility(View.GONE);
        findViewById(R.id.indicator_repeat).setVisibility(View.GONE);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
    }

    @Override
    protected boolean isParentReachable() {
        return new AndromoActivity.NavigationHelper().isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }
}
