package com.cynelia.fartsoundsprank;

/**
 * Fills the details from the captured item alone, with artist, album and genre blank. Unlike the
 * track-info path, refreshControls runs before the fields are set.
 */
final class Audio545610$17 implements Runnable {

    final AudioItem    audioItemLocalCopy;
    final Audio545610        activityLocalCopyToMatchInnerClassName;


    Audio545610$17( Audio545610 activity, AudioItem localCopy)
    {
        activityLocalCopyToMatchInnerClassName = activity;
        audioItemLocalCopy = localCopy;
    }


    @Override
    public final void run()
    {

        activityLocalCopyToMatchInnerClassName.removeDialog(3);
        activityLocalCopyToMatchInnerClassName.resetTrackDetails();
        activityLocalCopyToMatchInnerClassName.refreshControls();
        activityLocalCopyToMatchInnerClassName.detailsTitle = audioItemLocalCopy.title;

        activityLocalCopyToMatchInnerClassName.detailsArtist = "";
        activityLocalCopyToMatchInnerClassName.detailsAlbum = "";
        activityLocalCopyToMatchInnerClassName.detailsGenre = "";

        activityLocalCopyToMatchInnerClassName.detailsComment = "";
        activityLocalCopyToMatchInnerClassName.detailsDescription = audioItemLocalCopy.description;

        activityLocalCopyToMatchInnerClassName.applyTrackDetails();

        activityLocalCopyToMatchInnerClassName.detailsRequested = true;

        activityLocalCopyToMatchInnerClassName.showDialog(2);
    }
}
