package com.cynelia.fartsoundsprank;

/**
 * Fills the activity's detail fields from the track info and the captured item, then shows dialog
 * 2.
 */
final class Audio545610$16 implements TrackDetailsListener {

    final AudioItem    audioItemLocalCopy;
    final Audio545610        activityLocalCopyToMatchInnerClassName;


    Audio545610$16( Audio545610 activity, AudioItem localCopy)
    {
        activityLocalCopyToMatchInnerClassName = activity;
        audioItemLocalCopy = localCopy;
    }


    @Override
    public final void onTrackDetails(TrackInfo trackInfo)
    {

        // Dialog 3 is removed and the fields are reset before new values are set, so nothing from
        // an earlier item remains.
        activityLocalCopyToMatchInnerClassName.removeDialog(3);
        activityLocalCopyToMatchInnerClassName.resetTrackDetails();

        activityLocalCopyToMatchInnerClassName.detailsTitle = audioItemLocalCopy.title;

        // A null trackInfo gives empty strings rather than nulls.
        if (null != trackInfo)
        {
            activityLocalCopyToMatchInnerClassName.detailsArtist = trackInfo.artist;
            activityLocalCopyToMatchInnerClassName.detailsAlbum = trackInfo.album;
            activityLocalCopyToMatchInnerClassName.detailsGenre = trackInfo.year;
        }
        else
        {
            activityLocalCopyToMatchInnerClassName.detailsArtist = "";
            activityLocalCopyToMatchInnerClassName.detailsAlbum = "";
            activityLocalCopyToMatchInnerClassName.detailsGenre = "";
        }

        activityLocalCopyToMatchInnerClassName.detailsComment = "";
        activityLocalCopyToMatchInnerClassName.detailsDescription = audioItemLocalCopy.description;

        activityLocalCopyToMatchInnerClassName.applyTrackDetails();

        // Set before refreshControls and showDialog(2) run.
        activityLocalCopyToMatchInnerClassName.detailsRequested = true;

        activityLocalCopyToMatchInnerClassName.refreshControls();
        activityLocalCopyToMatchInnerClassName.showDialog(2);

    }

}
