/*
 * Fills the owner's track-info fields for one item, then replaces the getting-track-info dialog
 * with the show-track-info dialog. Title and description always come from the item. Artist, album
 * and year come from the returned info, or become empty strings when it is null, and the shoutcast
 * field is cleared in both cases.
 */
package com.cynelia.fartsoundsprank;

/*******************************************************************
Shows the details dialog for an audio item once its track info is known.
******************************************************************/

final class AudioItemDetailsListener implements TrackDetailsListener
{
	final Audio545612 owner;
	final AudioItem item;

	AudioItemDetailsListener(Audio545612 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackDetails(final TrackInfo info)
	{
		this.owner.removeDialog(Audio545612.DIALOG_GETTING_TRACK_INFO);
		this.owner.resetTrackFields();
		this.owner.trackInfoTitle = this.item.title;
		if ( info != null )
		{
			this.owner.trackInfoArtist = info.artist;
			this.owner.trackInfoAlbum = info.album;
			this.owner.trackInfoYear = info.year;
		}
		else
		{
			this.owner.trackInfoArtist = "";
			this.owner.trackInfoAlbum = "";
			this.owner.trackInfoYear = "";
		}
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		this.owner.updateTrackDisplay();
		this.owner.showingTrackInfo = true;
		this.owner.resetTrackInfoScroll();
		this.owner.showDialog(Audio545612.DIALOG_SHOW_TRACK_INFO);
	}
}
