package com.cynelia.fartsoundsprank;

final class Audio545626$16 implements TrackDetailsListener
{
  final Audio545626 activity;
  final AudioItem item;

  Audio545626$16(Audio545626 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onTrackDetails(TrackInfo trackInfo)
  {
    // The title and description always come from the item, so they show even when no details
    // arrive.
    this.activity.removeDialog(3);
    this.activity.resetTrackDetails();
    this.activity.trackInfoTitle = this.item.title;
    if (trackInfo != null)
    {
      this.activity.trackInfoArtist = trackInfo.artist;
      this.activity.trackInfoAlbum = trackInfo.album;
      this.activity.trackInfoYear = trackInfo.year;
    }
    else
    {
      // Blanked rather than left as they were, so details from an earlier track do not show with
      // this one.
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
    }
    // Cleared whether or not details arrived.
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    this.activity.refreshTrackInfoView();
    this.activity.showingTrackInfo = true;
    this.activity.resetTrackInfoView();
    this.activity.showDialog(2);
  }
}
