/*
 * Passes a track lookup result on to the owner, and records the error text only for error codes -3
 * and -1.
 */
package com.cynelia.fartsoundsprank;

final class Audio545608_StatusPageListener implements ResultCallbacks.LoadListener {
    final Audio545608 owner;
    final AudioItem item;

    Audio545608_StatusPageListener(Audio545608 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onLoaded(TrackMetadata result) {
        this.owner.onTrackLookupResult(this.item, result);
    }

    @Override
    public final void onError(String error, int errorCode) {
        // Other error codes leave lookupError unchanged.
        if(errorCode == -3 || errorCode == -1) {
            this.owner.lookupError = error;
        }
    }
}
