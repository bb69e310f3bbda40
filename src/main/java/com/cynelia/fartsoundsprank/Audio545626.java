/*
 * Gives TrackListActivity the screen-specific pieces of Audio545626: its resource ids, a playlist
 * reached through Audio545626_PlaylistManager, and four callback objects. Each callback keeps this
 * activity and, except the error one, the track it was made for. A loaded result goes straight to
 * showLoadResult, while an error keeps its text only for codes -3 and -1. Both details paths clear
 * dialog 3, fill the trackInfo fields, hand them to setTrackInfo via refreshTrackInfoView, mark
 * showingTrackInfo and open dialog 2. They differ in whether the scroll reset runs before or after
 * the fields are filled.
 */
package com.cynelia.fartsoundsprank;

import android.widget.Toast;

/**
 * Soundboard screen Audio545626. The list, the player and the track-info dialogs are those of
 * TrackListActivity; its track-info pieces, the nested classes at its end, fill the fields below.
 */
public class Audio545626 extends TrackListActivity {
    /**
     * Text from the last onError with code -3 or -1; other codes and a successful load leave it as
     * it is.
     */
    String lastBadHtml;
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    /**
     * This is the fifth value given to setTrackInfo; both details paths set it to an empty string.
     */
    String trackInfoShoutcast;
    String trackInfoDescription;
    boolean showingTrackInfo;

    public Audio545626() {
        super("Audio545626", R.string.Audio545626_activity_title, R.layout.audio_list_row_audio545626, R.array.Audio545626_track_files,
                R.array.Audio545626_track_titles, R.array.Audio545626_track_descriptions, R.array.Audio545626_track_types, Audio545626_PlaylistManager.class);
    }

    /**
     * The load listener calls this wrapper; it adds nothing to showLoadResult.
     */
    void showTrackInfo(AudioItem item, TrackMetadata metadata) {
        showLoadResult(item, metadata);
    }

    void resetTrackDetails() {
        resetTrackFields(this);
    }

    /**
     * Reads the six fields when called, so they must already hold the new track's values.
     */
    void refreshTrackInfoView() {
        setTrackInfo(trackInfoTitle, trackInfoArtist, trackInfoAlbum, trackInfoYear, trackInfoShoutcast, trackInfoDescription);
    }

    void resetTrackInfoView() {
        scrollTrackInfoToTop();
    }

    @Override
    Playlist getCurrentPlaylist() {
        // Both playlist methods are static calls on the manager class, so the result does not
        // depend on which Audio545626 instance asks.
        return Audio545626_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audio545626_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    ResultCallbacks.LoadListener newLoadListener(AudioItem item) {
        return new StatusPageListener(this, item);
    }

    @Override
    TrackDetailsListener newDetailsListener(AudioItem item) {
        return new DetailsListener(this, item);
    }

    @Override
    Runnable newInfoRunnable(AudioItem item) {
        return new InfoRunnable(this, item);
    }

    @Override
    Runnable newErrorRunnable() {
        return new ErrorRunnable(this);
    }

    private static final class StatusPageListener implements ResultCallbacks.LoadListener
    {
        final Audio545626 activity;
        final AudioItem item;

        StatusPageListener(Audio545626 activity, AudioItem item)
        {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void onLoaded(TrackMetadata loadResult)
        {
            this.activity.showTrackInfo(this.item, loadResult);
        }

        @Override
        public final void onError(String html, int code)
        {
            // Example: code -2 or 0 leaves lastBadHtml unchanged, while code -1 replaces it with
            // html.
            if ((code == -3) || (code == -1))
                this.activity.lastBadHtml = html;
        }
    }

    private static final class DetailsListener implements TrackDetailsListener
    {
        final Audio545626 activity;
        final AudioItem item;

        DetailsListener(Audio545626 activity, AudioItem item)
        {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void onTrackDetails(TrackInfo trackInfo)
        {
            // Dialog 3 is removed first, before any field is written or dialog 2 is shown.
            this.activity.removeDialog(3);
            this.activity.resetTrackDetails();
            this.activity.trackInfoTitle = this.item.title;
            // trackInfo supplies only artist, album and year; title and description always come
            // from the item captured at construction.
            if (trackInfo != null)
            {
                this.activity.trackInfoArtist = trackInfo.artist;
                this.activity.trackInfoAlbum = trackInfo.album;
                this.activity.trackInfoYear = trackInfo.year;
            }
            else
            {
                this.activity.trackInfoArtist = "";
                this.activity.trackInfoAlbum = "";
                this.activity.trackInfoYear = "";
            }
            this.activity.trackInfoShoutcast = "";
            this.activity.trackInfoDescription = this.item.description;
            this.activity.refreshTrackInfoView();
            // Marked after the view is refreshed and before the scroll reset and dialog 2.
            this.activity.showingTrackInfo = true;
            this.activity.resetTrackInfoView();
            this.activity.showDialog(2);
        }
    }

    private static final class InfoRunnable implements Runnable
    {
        final Audio545626 activity;
        final AudioItem item;

        InfoRunnable(Audio545626 activity, AudioItem item)
        {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void run()
        {
            this.activity.removeDialog(3);
            this.activity.resetTrackDetails();
            // Here the scroll reset runs before the fields are filled, unlike onTrackDetails,
            // where it follows refreshTrackInfoView.
            this.activity.resetTrackInfoView();
            this.activity.trackInfoTitle = this.item.title;
            // This path has no track metadata, so artist, album and year are always blank.
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
            this.activity.trackInfoShoutcast = "";
            this.activity.trackInfoDescription = this.item.description;
            this.activity.refreshTrackInfoView();
            this.activity.showingTrackInfo = true;
            this.activity.showDialog(2);
        }
    }

    private static final class ErrorRunnable implements Runnable
    {
        final Audio545626 activity;

        ErrorRunnable(Audio545626 activity)
        {
            this.activity = activity;
        }

        @Override
        public final void run()
        {
            // On the error path only dialog 3 is removed and a long toast is shown; the trackInfo
            // fields keep their earlier values.
            this.activity.removeDialog(3);
            Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
