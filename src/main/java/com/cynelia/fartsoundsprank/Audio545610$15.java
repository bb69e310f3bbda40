package com.cynelia.fartsoundsprank;

/**
 * Passes load callbacks to the activity together with the item captured at construction.
 */
final class Audio545610$15 implements ResultCallbacks.LoadListener {

    final AudioItem    item;
    final Audio545610        owner;


    Audio545610$15( Audio545610 activity, AudioItem audioItem)
    {
        owner = activity;
        item = audioItem;
    }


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
