package com.cynelia.fartsoundsprank;

/**
 * Soundboard screen Audio545626. The list, the player and the track-info dialogs are those of
 * TrackListActivity; its pieces Audio545626$15..$18 fill the fields below.
 */
public class Audio545626 extends TrackListActivity {
    String lastBadHtml;
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    boolean showingTrackInfo;

    public Audio545626() {
        super("Audio545626", R.string.Audio545626_activity_title, R.layout.audio_list_row_audio545626, R.array.Audio545626_track_files,
                R.array.Audio545626_track_titles, R.array.Audio545626_track_descriptions, R.array.Audio545626_track_types, Audio545626_PlaylistManager.class);
    }

    void showTrackInfo(AudioItem item, TrackMetadata metadata) {
        showLoadResult(item, metadata);
    }

    void resetTrackDetails() {
        resetTrackFields(this);
    }

    void refreshTrackInfoView() {
        setTrackInfo(trackInfoTitle, trackInfoArtist, trackInfoAlbum, trackInfoYear, trackInfoShoutcast, trackInfoDescription);
    }

    void resetTrackInfoView() {
        scrollTrackInfoToTop();
    }

    @Override
    Playlist getCurrentPlaylist() {
        return Audio545626_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audio545626_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    ResultCallbacks.LoadListener newLoadListener(AudioItem item) {
        return new Audio545626$15(this, item);
    }

    @Override
    TrackDetailsListener newDetailsListener(AudioItem item) {
        return new Audio545626$16(this, item);
    }

    @Override
    Runnable newInfoRunnable(AudioItem item) {
        return new Audio545626$17(this, item);
    }

    @Override
    Runnable newErrorRunnable() {
        return new Audio545626$18(this);
    }
}
