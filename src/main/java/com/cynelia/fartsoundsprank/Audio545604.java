/*
 * Ties TrackListActivity to this screen's resources and its playlist holder, and supplies the
 * objects it uses for track info: a load listener, a details handler and two tasks. Those objects
 * write the fields below, and applyTrackInfo hands the fields to setTrackInfo together. The
 * current playlist lives behind static methods of Audio545604_PlaylistManager, not in this
 * instance.
 */
package com.cynelia.fartsoundsprank;

/**
 * Soundboard screen Audio545604. The list, the player and the track-info dialogs are those of
 * TrackListActivity; its pieces TrackLoadListener, TrackDetailsHandler, ShowTrackDialogTask and
 * TrackInfoErrorTask fill the fields below.
 */
public class Audio545604 extends TrackListActivity {
    String lastError;
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoYear;
    String infoComment;
    String infoDescription;
    boolean infoReady;

    public Audio545604() {
        // The screen name, title string and row layout come first, then the track files, titles,
        // descriptions and types arrays.
        super("Audio545604", R.string.Audio545604_activity_title, R.layout.audio_list_row_audio545604, R.array.Audio545604_track_files,
                R.array.Audio545604_track_titles, R.array.Audio545604_track_descriptions, R.array.Audio545604_track_types, Audio545604_PlaylistManager.class);
    }

    /**
     * Fields are passed in the order title, artist, album, year, comment, description, as
     * setTrackInfo expects.
     */
    static void applyTrackInfo(Audio545604 activity) {
        activity.setTrackInfo(activity.infoTitle, activity.infoArtist, activity.infoAlbum, activity.infoYear, activity.infoComment, activity.infoDescription);
    }

    @Override
    Playlist getCurrentPlaylist() {
        return Audio545604_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audio545604_PlaylistManager.setCurrentPlaylist(playlist);
    }

    /**
     * Each factory call builds a new object bound to this activity; the item-taking ones also keep
     * the item they were given.
     */
    @Override
    ResultCallbacks.LoadListener newLoadListener(AudioItem item) {
        return new TrackLoadListener(this, item);
    }

    @Override
    TrackDetailsListener newDetailsListener(AudioItem item) {
        return new TrackDetailsHandler(this, item);
    }

    @Override
    Runnable newInfoRunnable(AudioItem item) {
        return new ShowTrackDialogTask(this, item);
    }

    /**
     * The error task gets only the activity, as it needs no track data.
     */
    @Override
    Runnable newErrorRunnable() {
        return new TrackInfoErrorTask(this);
    }
}
