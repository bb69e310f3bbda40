/*
 * Same wiring as the other soundboard screens, with this screen's string, layout and track arrays
 * passed to TrackListActivity. The Second* classes built by the factory methods write the fields
 * here, and applyTrackInfo copies them to the shared view in one setTrackInfo call. Playlist reads
 * and writes go to static methods of Audio545603_PlaylistManager, so the activity keeps no
 * playlist field of its own.
 */
package com.cynelia.fartsoundsprank;

/**
 * Soundboard screen Audio545603. The list, the player and the track-info dialogs are those of
 * TrackListActivity; its pieces SecondItemLoadListener, SecondItemTrackInfoCallback,
 * SecondItemTrackInfoRunnable and SecondTrackInfoErrorRunnable fill the fields below.
 */
public class Audio545603 extends TrackListActivity {
    String loadErrorMessage;
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoYear;
    String infoComment;
    String infoDescription;
    boolean trackInfoLoaded;

    public Audio545603() {
        // The four arrays give each track's file, title, description and type; the last argument
        // names the class whose statics hold the playlist.
        super("Audio545603", R.string.Audio545603_activity_title, R.layout.audio_list_row_audio545603, R.array.Audio545603_track_files,
                R.array.Audio545603_track_titles, R.array.Audio545603_track_descriptions, R.array.Audio545603_track_types, Audio545603_PlaylistManager.class);
    }

    /**
     * Static, taking the activity as argument; the six fields are passed in setTrackInfo's
     * parameter order.
     */
    static void applyTrackInfo(Audio545603 activity) {
        activity.setTrackInfo(activity.infoTitle, activity.infoArtist, activity.infoAlbum, activity.infoYear, activity.infoComment, activity.infoDescription);
    }

    @Override
    Playlist getCurrentPlaylist() {
        return Audio545603_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audio545603_PlaylistManager.setCurrentPlaylist(playlist);
    }

    /**
     * A fresh listener per item, capturing both this activity and that item.
     */
    @Override
    ResultCallbacks.LoadListener newLoadListener(AudioItem item) {
        return new SecondItemLoadListener(this, item);
    }

    @Override
    TrackDetailsListener newDetailsListener(AudioItem item) {
        return new SecondItemTrackInfoCallback(this, item);
    }

    /**
     * Like the details listener, the runnable is bound to one item and this activity when created.
     */
    @Override
    Runnable newInfoRunnable(AudioItem item) {
        return new SecondItemTrackInfoRunnable(this, item);
    }

    @Override
    Runnable newErrorRunnable() {
        return new SecondTrackInfoErrorRunnable(this);
    }
}
