/*
 * Takes track details for one item, writes them into the owner's track-info fields, then swaps
 * dialog 3 for dialog 2, so the fields are filled and the display updated before dialog 2 opens.
 */
package com.cynelia.fartsoundsprank;

final class Audio545598_DetailsListener implements TrackDetailsListener {

	final Audio545598 owner;
	final AudioItem item;

	Audio545598_DetailsListener(Audio545598 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackDetails(TrackInfo info) {

		owner.removeDialog(3);

		owner.resetTrackFields();
		owner.trackInfoTitle = item.title;
		// Without track info, artist, album and year are empty strings.
		if (info != null) {
			owner.trackInfoArtist = info.artist;
			owner.trackInfoAlbum = info.album;
			owner.trackInfoYear = info.year;
		}
		else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		// The shoutcast field is emptied whether or not info arrived.
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;

		owner.updateTrackDisplay();
		owner.showingTrackInfo = true;

		owner.resetTrackInfoScroll();

		owner.showDialog(2);
	}

}
