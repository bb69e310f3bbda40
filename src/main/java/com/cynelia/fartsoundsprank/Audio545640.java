package com.cynelia.fartsoundsprank;

/**
 * Soundboard screen Audio545640. The list, the player and the track-info dialogs are those of
 * TrackListActivity; its pieces Audio545640$15..$18 fill the fields below.
 */
public class Audio545640 extends TrackListActivity {
    String errorMessage;
    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackYear;
    String trackComment;
    String trackDescription;
    boolean showingTrackInfo;

    public Audio545640() {
        super("Audio545640", R.string.Audio545640_activity_title, R.layout.audio_list_row_audio545640, R.array.Audio545640_track_files,
                R.array.Audio545640_track_titles, R.array.Audio545640_track_descriptions, R.array.Audio545640_track_types, Audio545640_PlaylistManager.class);
    }

    static void applyTrackInfo(Audio545640 activity) {
        activity.setTrackInfo(activity.trackTitle, activity.trackArtist, activity.trackAlbum, activity.trackYear, activity.trackComment, activity.trackDescription);
    }

    @Override
    Playlist getCurrentPlaylist() {
        return Audio545640_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audio545640_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    ResultCallbacks.LoadListener newLoadListener(AudioItem item) {
        return new Audio545640$15(this, item);
    }

    @Override
    TrackDetailsListener newDetailsListener(AudioItem item) {
        return new Audio545640$16(this, item);
    }

    @Override
    Runnable newInfoRunnable(AudioItem item) {
        return new Audio545640$17(this, item);
    }

    @Override
    Runnable newErrorRunnable() {
        return new Audio545640$18(this);
    }
}
