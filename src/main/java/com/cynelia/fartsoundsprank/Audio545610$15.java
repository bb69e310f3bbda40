package com.cynelia.fartsoundsprank;

/**
 * Passes load callbacks to the activity together with the item captured at construction.
 */
final class Audio545610$15 implements ResultCallbacks.LoadListener {

    final AudioItem    audioItemLocalCopy;
    final Audio545610        activityLocalCopyToMatchInnerClassName;


    Audio545610$15( Audio545610 activity, AudioItem localCopy)
    {
        activityLocalCopyToMatchInnerClassName = activity;
        audioItemLocalCopy = localCopy;
    }


    @Override
    public final void onLoaded(TrackMetadata loadResult)
    {
        activityLocalCopyToMatchInnerClassName.handleLoadResult(audioItemLocalCopy, loadResult);
    }

    @Override
    public final void onError(String albumName, int errorId)
    {
        // Only codes -3 and -1 record the album name; any other code is ignored.
        switch (errorId)
        {
        case -3:
        case -1:
            activityLocalCopyToMatchInnerClassName.errorAlbumName = albumName;
            break;

        }
    }
}
