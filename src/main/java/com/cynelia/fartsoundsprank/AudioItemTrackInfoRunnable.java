/*
 * Fills the owner's track-info fields from the item alone, leaving artist, album, year and
 * shoutcast empty, then replaces the getting-track-info dialog with the show-track-info dialog. It
 * follows AudioItemDetailsListener's null-info path, except that here the scroll is reset before
 * the fields are filled rather than after the flag is set.
 */
package com.cynelia.fartsoundsprank;

/******************************************************************
Shows the details dialog for an audio item without track info.
*****************************************************************/

final class AudioItemTrackInfoRunnable implements Runnable
{
	final Audio545612 owner;
	final AudioItem item;

	AudioItemTrackInfoRunnable(Audio545612 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run()
	{
		this.owner.removeDialog(Audio545612.DIALOG_GETTING_TRACK_INFO);
		this.owner.resetTrackFields();
		this.owner.resetTrackInfoScroll();
		this.owner.trackInfoTitle = this.item.title;
		this.owner.trackInfoArtist = "";
		this.owner.trackInfoAlbum = "";
		this.owner.trackInfoYear = "";
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		this.owner.updateTrackDisplay();
		this.owner.showingTrackInfo = true;
		this.owner.showDialog(Audio545612.DIALOG_SHOW_TRACK_INFO);
	}
}
