/*
 * Swaps dialog 3 for dialog 2, filling the owner's track fields from the item alone: title and
 * description come from it, the other four are emptied.
 */
package com.cynelia.fartsoundsprank;

final class Audio545598_InfoRunnable implements Runnable {

	final Audio545598 owner;
	final AudioItem item;

	Audio545598_InfoRunnable(Audio545598 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	// Shows the item's own info without any track details.
	@Override
	public final void run() {
			owner.removeDialog(3);

			owner.resetTrackFields();
			// Scroll is reset before the fields are set here.
			owner.resetTrackInfoScroll();
			owner.trackInfoTitle = item.title;
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
			owner.trackInfoShoutcast = "";
			owner.trackInfoDescription = item.description;

			owner.updateTrackDisplay();
			owner.showingTrackInfo = true;

			owner.showDialog(2);
	}


}
