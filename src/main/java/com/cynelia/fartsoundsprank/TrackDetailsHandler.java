package com.cynelia.fartsoundsprank;

// TrackDetailsHandler
final class TrackDetailsHandler implements TrackDetailsListener {

	final Audio545604 activity;
	final AudioItem item;

	TrackDetailsHandler(final Audio545604 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	// Shows the track details dialog, filled from the item and the given
	// track info (which may be null)
	@Override
	public final void onTrackDetails(TrackInfo info) {
		// Dialog 3 is removed before dialog 2 is shown.
		activity.removeDialog(3);
		Audio545604.resetTrackFields(activity);

		// Publish some items to Audio545604
		activity.infoTitle = item.title;

		if (info != null) {
			activity.infoArtist = info.artist;
			activity.infoAlbum = info.album;
			activity.infoYear = info.year;
		} else {
			// Without track info the fields are set to empty strings, never null.
			activity.infoArtist = "";
			activity.infoAlbum = "";
			activity.infoYear = "";
		}
		activity.infoComment = "";
		activity.infoDescription = item.description;

		Audio545604.applyTrackInfo(activity);

		// The fields are filled and infoReady is set before showDialog(2), so the dialog finds
		// them ready.
		activity.infoReady = true;
		Audio545604.resetTrackInfoScroll(activity);
		activity.showDialog(2);
	}
}
