/*
 * Shows the details dialog for an item without any looked-up track info: the title and description
 * come from the item, and the artist, album, year and comment fields are blanked.
 */
package com.cynelia.fartsoundsprank;

final class Audio545608_InfoRunnable implements Runnable {
    final Audio545608 owner;
    final AudioItem item;

    Audio545608_InfoRunnable(Audio545608 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        this.owner.resetTrackDetails();
        // Unlike the details listener, this prepares the dialog before the fields are set.
        this.owner.prepareTrackDetailsDialog();
        this.owner.detailsTitle = this.item.title;
        this.owner.detailsArtist = "";
        this.owner.detailsAlbum = "";
        this.owner.detailsYear = "";
        this.owner.detailsComment = "";
        this.owner.detailsDescription = this.item.description;
        this.owner.updateTrackDetails();
        this.owner.showingDetails = true;
        this.owner.showDialog(2);
    }
}
