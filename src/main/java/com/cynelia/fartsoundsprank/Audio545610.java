/*
 * Supplies the screen-specific half of a TrackListActivity. The constructor hands the base this
 * screen's name and resource ids, and the playlist getter and setter route to static calls on
 * Audio545610_PlaylistManager. Four factory methods give the base callbacks bound to this screen
 * and, for three of them, a track. Those callbacks write the details fields, push them to
 * setTrackInfo through applyTrackDetails, and show dialog 2 after removing dialog 3. The load
 * listener instead forwards a result to showLoadResult or keeps an error message.
 */
package com.cynelia.fartsoundsprank;

import android.widget.Toast;

/**
 * Soundboard screen Audio545610. The list, the player and the track-info dialogs are those of
 * TrackListActivity; its track-info pieces, the nested classes at its end, fill the fields below.
 */
public class Audio545610 extends TrackListActivity {
    /**
     * Written only by StatusPageListener.onError; a successful load leaves it as it was.
     */
    String loadErrorMessage;
    /**
     * These six values go to setTrackInfo in this order: title, artist, album, year, comment,
     * description. Both detail paths write all six before calling applyTrackDetails.
     */
    String detailsTitle;
    String detailsArtist;
    String detailsAlbum;
    String detailsYear;
    String detailsComment;
    String detailsDescription;
    /**
     * Set to true by both detail paths right before dialog 2 is shown.
     */
    boolean showingDetails;

    public Audio545610() {
        // Passes the base this screen's name, title, row layout, the four track arrays and the
        // manager class that the playlist methods below also call.
        super("Audio545610", R.string.Audio545610_activity_title, R.layout.audio_list_row_audio545610, R.array.Audio545610_track_files,
                R.array.Audio545610_track_titles, R.array.Audio545610_track_descriptions, R.array.Audio545610_track_types, Audio545610_PlaylistManager.class);
    }

    void handleLoadResult(AudioItem item, TrackMetadata metadata) {
        showLoadResult(item, metadata);
    }

    void resetTrackDetails() {
        resetTrackFields(this);
    }

    /**
     * Reads the fields at call time, so callers must assign them first.
     */
    void applyTrackDetails() {
        setTrackInfo(detailsTitle, detailsArtist, detailsAlbum, detailsYear, detailsComment, detailsDescription);
    }

    @Override
    Playlist getCurrentPlaylist() {
        // A static call, so the playlist is reached through the manager class and not through this
        // activity instance.
        return Audio545610_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audio545610_PlaylistManager.setCurrentPlaylist(playlist);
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

    private static final class StatusPageListener implements ResultCallbacks.LoadListener {
        final AudioItem item;
        final Audio545610 owner;

        StatusPageListener(Audio545610 activity, AudioItem audioItem)
        {
            owner = activity;
            item = audioItem;
        }

        /**
         * Forwards a successful load, together with the track it was made for, to showLoadResult.
         */
        @Override
        public final void onLoaded(TrackMetadata loadResult)
        {
            owner.handleLoadResult(item, loadResult);
        }

        @Override
        public final void onError(String message, int errorId)
        {
            // Only codes -3 and -1 record the message; any other code is ignored.
            switch (errorId)
            {
            case -3:
            case -1:
                owner.loadErrorMessage = message;
                break;

            }
        }
    }

    /**
     * Built per track by newDetailsListener. It keeps the item so that the title and description
     * come from the row, not from trackInfo.
     */
    private static final class DetailsListener implements TrackDetailsListener {
        final AudioItem item;
        final Audio545610 owner;

        DetailsListener(Audio545610 activity, AudioItem audioItem)
        {
            owner = activity;
            item = audioItem;
        }

        @Override
        public final void onTrackDetails(TrackInfo trackInfo)
        {

            owner.removeDialog(3);
            owner.resetTrackDetails();

            owner.detailsTitle = item.title;

            // When trackInfo is null, setTrackInfo receives the item's title, four empty strings,
            // then the item's description.
            if (null != trackInfo)
            {
                owner.detailsArtist = trackInfo.artist;
                owner.detailsAlbum = trackInfo.album;
                owner.detailsYear = trackInfo.year;
            }
            else
            {
                owner.detailsArtist = "";
                owner.detailsAlbum = "";
                owner.detailsYear = "";
            }

            // The comment is blank on this path, just as on InfoRunnable's.
            owner.detailsComment = "";
            owner.detailsDescription = item.description;

            // Must follow all six assignments above, since it reads the fields when called.
            owner.applyTrackDetails();

            // Set before scrollTrackInfoToTop and showDialog(2) run.
            owner.showingDetails = true;

            owner.scrollTrackInfoToTop();
            owner.showDialog(2);

        }

    }

    /**
     * Fills the details from the captured item alone, with artist, album and year blank. Unlike the
     * track-info path, scrollTrackInfoToTop runs before the fields are set.
     */
    private static final class InfoRunnable implements Runnable {
        final AudioItem item;
        final Audio545610 owner;

        InfoRunnable(Audio545610 activity, AudioItem audioItem)
        {
            owner = activity;
            item = audioItem;
        }

        @Override
        public final void run()
        {

            owner.removeDialog(3);
            owner.resetTrackDetails();
            owner.scrollTrackInfoToTop();
            owner.detailsTitle = item.title;

            owner.detailsArtist = "";
            owner.detailsAlbum = "";
            owner.detailsYear = "";

            owner.detailsComment = "";
            owner.detailsDescription = item.description;

            owner.applyTrackDetails();

            owner.showingDetails = true;

            owner.showDialog(2);
        }
    }

    private static final class ErrorRunnable implements Runnable {
        final Audio545610 owner;

        ErrorRunnable(Audio545610 activity)
        {
            owner = activity;
        }

        @Override
        public final void run()
        {

            // Drops dialog 3 and shows a long toast; the details fields and showingDetails are
            // left as they were.
            owner.removeDialog(3);
            Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
