/*
 * Runs when track details arrive: copies the item's title and description and any artist, album
 * and year from the result into the owner's detail fields, then shows dialog 2 after removing
 * dialog 3.
 */
package com.cynelia.fartsoundsprank;

final class Audio545608_DetailsListener implements TrackDetailsListener {
    final Audio545608 owner;
    final AudioItem item;

    Audio545608_DetailsListener(Audio545608 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackDetails(TrackInfo trackInfo) {
        this.owner.removeDialog(3);
        this.owner.resetTrackDetails();
        // These fields are set after resetTrackDetails, so the reset cannot replace the new
        // values.
        this.owner.detailsTitle = this.item.title;
        // A null trackInfo clears artist, album and year, so no values from an earlier track
        // remain.
        if(trackInfo != null) {
            this.owner.detailsArtist = trackInfo.artist;
            this.owner.detailsAlbum = trackInfo.album;
            this.owner.detailsYear = trackInfo.year;
        }
        else {
            this.owner.detailsArtist = "";
            this.owner.detailsAlbum = "";
            this.owner.detailsYear = "";
        }
        // The comment is cleared in both cases.
        this.owner.detailsComment = "";
        this.owner.detailsDescription = this.item.description;
        this.owner.updateTrackDetails();
        this.owner.showingDetails = true;
        this.owner.prepareTrackDetailsDialog();
        this.owner.showDialog(2);
    }
}
