/*
 * Fills in the Audio545640 screen of TrackListActivity. Resource ids go to the base constructor,
 * the current playlist sits behind static calls on Audio545640_PlaylistManager, and four nested
 * callbacks are handed out per request. Unlike Audio545610 and Audio545626, this screen reaches
 * the track fields through static helpers that take the activity: applyTrackInfo here, and
 * resetTrackFields, resetTrackInfoScroll and handleLookupResult called on the class. The details
 * callbacks write the track fields, apply them and show dialog 2; the error runnable only removes
 * dialog 3 and shows a toast.
 */
package com.cynelia.fartsoundsprank;

import android.widget.Toast;

/**
 * Soundboard screen Audio545640. The list, the player and the track-info dialogs are those of
 * TrackListActivity; its track-info pieces, the nested classes at its end, fill the fields below.
 */
public class Audio545640 extends TrackListActivity {
    /**
     * Keeps the message of the latest load error, but only for codes -3 and -1.
     */
    String errorMessage;
    /**
     * Read together by applyTrackInfo; each details path assigns all six before calling it.
     */
    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackYear;
    String trackComment;
    String trackDescription;
    /**
     * Both details paths set it to true; the error runnable leaves it alone.
     */
    boolean showingTrackInfo;

    public Audio545640() {
        super("Audio545640", R.string.Audio545640_activity_title, R.layout.audio_list_row_audio545640, R.array.Audio545640_track_files,
                R.array.Audio545640_track_titles, R.array.Audio545640_track_descriptions, R.array.Audio545640_track_types, Audio545640_PlaylistManager.class);
    }

    /**
     * Takes the activity as an argument and passes its six fields to setTrackInfo in this order:
     * title, artist, album, year, comment, description. The values are read at call time.
     */
    static void applyTrackInfo(Audio545640 activity) {
        activity.setTrackInfo(activity.trackTitle, activity.trackArtist, activity.trackAlbum, activity.trackYear, activity.trackComment, activity.trackDescription);
    }

    @Override
    Playlist getCurrentPlaylist() {
        // A static call, so the result does not depend on which instance asks.
        return Audio545640_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audio545640_PlaylistManager.setCurrentPlaylist(playlist);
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
        final Audio545640 owner;
        final AudioItem item;

        StatusPageListener( Audio545640 owner, AudioItem item ) {
            this.owner = owner;
            this.item = item;
        }

        @Override
        public final void onLoaded ( TrackMetadata result ) {
            // Hands the owner, the captured item and the result to handleLookupResult.
            Audio545640.handleLookupResult( owner, item, result);
        }

        @Override
        public final void onError ( String message, int code ) {
            // Codes -3 and -1 store the message; for any other code, such as -2, nothing changes.
            switch (code) {
            case -3:
            case -1: {
                owner.errorMessage = message;
                break;
            }
            }
        }
    }

    private static final class DetailsListener implements TrackDetailsListener {
        final Audio545640 owner;
        final AudioItem item;

        DetailsListener( Audio545640 owner, AudioItem item ) {
            this.owner = owner;
            this.item = item;
        }

        @Override
        public final void onTrackDetails( TrackInfo trackinfo ) {
            // Artist, album and year come from trackinfo and fall back to empty strings when it is
            // null. The comment is always cleared, and showingTrackInfo is set before dialog 2 is shown.
            owner.removeDialog( 3 );
            Audio545640.resetTrackFields( owner );
            owner.trackTitle = item.title;
            if (trackinfo != null) {
                owner.trackArtist = trackinfo.artist;
                owner.trackAlbum = trackinfo.album;
                owner.trackYear = trackinfo.year;
            } else {
                owner.trackArtist = "";
                owner.trackAlbum = "";
                owner.trackYear = "";
            }
            owner.trackComment = "";
            owner.trackDescription = item.description;
            Audio545640.applyTrackInfo( owner );
            owner.showingTrackInfo = true;
            // Here the scroll is reset after the fields are applied, whereas InfoRunnable resets
            // it before they are written.
            Audio545640.resetTrackInfoScroll( owner );
            owner.showDialog( 2 );
        }
    }

    private static final class InfoRunnable implements Runnable {
        final Audio545640 owner;
        final AudioItem item;

        InfoRunnable( Audio545640 owner, AudioItem item ) {
            this.owner = owner;
            this.item = item;
        }

        @Override
        public final void run() {
            owner.removeDialog( 3 );
            Audio545640.resetTrackFields( owner );
            // On this path the scroll reset comes before any field is written.
            Audio545640.resetTrackInfoScroll( owner );
            owner.trackTitle = this.item.title;
            // With no fetched details, artist, album, year and comment are all blank; title and
            // description come from the captured item.
            owner.trackArtist = "";
            owner.trackAlbum = "";
            owner.trackYear = "";
            owner.trackComment = "";
            owner.trackDescription = this.item.description;
            Audio545640.applyTrackInfo( owner );
            owner.showingTrackInfo = true;
            owner.showDialog( 2 );
        }
    }

    private static final class ErrorRunnable implements Runnable {
        final Audio545640 owner;

        ErrorRunnable( Audio545640 owner ) {
            this.owner = owner;
        }

        @Override
        public final void run( ) {
            // Nothing else is touched: the track fields and showingTrackInfo keep whatever the
            // last details path set.
            owner.removeDialog( 3 );
            Toast.makeText( owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG ).show( );
        }
    }
}
