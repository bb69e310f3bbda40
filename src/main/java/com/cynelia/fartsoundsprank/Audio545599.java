/*
 * Binds the shared TrackListActivity to this screen's resources and playlist holder, and supplies
 * one factory per track-info callback kind. The fields hold values those callbacks write;
 * applyTrackInfo then pushes them all to the view in one setTrackInfo call. The current playlist
 * is read and written through static methods of Audio545599_PlaylistManager, not through fields of
 * this activity.
 */
package com.cynelia.fartsoundsprank;

/**
 * Soundboard screen Audio545599. The list, the player and the track-info dialogs are those of
 * TrackListActivity; its pieces ItemLoadListener, ItemTrackInfoCallback, ItemTrackInfoRunnable and
 * TrackInfoErrorRunnable fill the fields below.
 */
public class Audio545599 extends TrackListActivity {
    String loadErrorMessage;
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoYear;
    String infoComment;
    String infoDescription;
    boolean trackInfoLoaded;

    public Audio545599() {
        super("Audio545599", R.string.Audio545599_activity_title, R.layout.audio_list_row_audio545599, R.array.Audio545599_track_files,
                R.array.Audio545599_track_titles, R.array.Audio545599_track_descriptions, R.array.Audio545599_track_types, Audio545599_PlaylistManager.class);
    }

    /**
     * Arguments go in setTrackInfo's order: title, artist, album, year, comment, description; any
     * field still null is passed as null.
     */
    static void applyTrackInfo(Audio545599 activity) {
        activity.setTrackInfo(activity.infoTitle, activity.infoArtist, activity.infoAlbum, activity.infoYear, activity.infoComment, activity.infoDescription);
    }

    @Override
    Playlist getCurrentPlaylist() {
        return Audio545599_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audio545599_PlaylistManager.setCurrentPlaylist(playlist);
    }

    /**
     * Each call makes a new listener holding this activity and the given item, so every result is
     * tied to the item it was created for.
     */
    @Override
    ResultCallbacks.LoadListener newLoadListener(AudioItem item) {
        return new ItemLoadListener(this, item);
    }

    @Override
    TrackDetailsListener newDetailsListener(AudioItem item) {
        return new ItemTrackInfoCallback(this, item);
    }

    @Override
    Runnable newInfoRunnable(AudioItem item) {
        return new ItemTrackInfoRunnable(this, item);
    }

    /**
     * Takes no item, since the error path only reports failure and needs no track data.
     */
    @Override
    Runnable newErrorRunnable() {
        return new TrackInfoErrorRunnable(this);
    }
}
