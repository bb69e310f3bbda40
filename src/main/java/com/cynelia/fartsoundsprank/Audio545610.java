package com.cynelia.fartsoundsprank;

/**
 * Soundboard screen Audio545610. The list, the player and the track-info dialogs are those of
 * TrackListActivity; its pieces Audio545610$15..$18 fill the fields below.
 */
public class Audio545610 extends TrackListActivity {
    String loadErrorMessage;
    String detailsTitle;
    String detailsArtist;
    String detailsAlbum;
    String detailsYear;
    String detailsComment;
    String detailsDescription;
    boolean showingDetails;

    public Audio545610() {
        super("Audio545610", R.string.Audio545610_activity_title, R.layout.audio_list_row_audio545610, R.array.Audio545610_track_files,
                R.array.Audio545610_track_titles, R.array.Audio545610_track_descriptions, R.array.Audio545610_track_types, Audio545610_PlaylistManager.class);
    }

    void handleLoadResult(AudioItem item, TrackMetadata metadata) {
        showLoadResult(item, metadata);
    }

    void resetTrackDetails() {
        resetTrackFields(this);
    }

    void applyTrackDetails() {
        setTrackInfo(detailsTitle, detailsArtist, detailsAlbum, detailsYear, detailsComment, detailsDescription);
    }

    void resetTrackInfoScroll() {
        scrollTrackInfoToTop();
    }

    @Override
    Playlist getCurrentPlaylist() {
        return Audio545610_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audio545610_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    ResultCallbacks.LoadListener newLoadListener(AudioItem item) {
        return new Audio545610$15(this, item);
    }

    @Override
    TrackDetailsListener newDetailsListener(AudioItem item) {
        return new Audio545610$16(this, item);
    }

    @Override
    Runnable newInfoRunnable(AudioItem item) {
        return new Audio545610$17(this, item);
    }

    @Override
    Runnable newErrorRunnable() {
        return new Audio545610$18(this);
    }
}
