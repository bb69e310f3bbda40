/*
 * Runnable that refills the activity's track fields from the item alone, setting artist, album,
 * year and comment to empty strings, then applies them, marks info ready and shows dialog 2 after
 * removing dialog 3.
 */
package com.cynelia.fartsoundsprank;

// ShowTrackDialogTask
// Shows the track details dialog without any track info
final class ShowTrackDialogTask implements Runnable {

	final Audio545604 activity;
	final AudioItem item;

	ShowTrackDialogTask(final Audio545604 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Audio545604.resetTrackFields(activity);
		Audio545604.resetTrackInfoScroll(activity);

		activity.infoTitle = item.title;
		activity.infoArtist = "";
		activity.infoAlbum = "";
		activity.infoYear = "";
		activity.infoComment = "";
		activity.infoDescription = item.description;

		Audio545604.applyTrackInfo(activity);

		// The ready flag is set only after applyTrackInfo has run and just before showDialog(2).
		activity.infoReady = true;
		activity.showDialog(2);
	}

}
