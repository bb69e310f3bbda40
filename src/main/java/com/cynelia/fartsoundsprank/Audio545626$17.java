package com.cynelia.fartsoundsprank;

final class Audio545626$17 implements Runnable
{
  final Audio545626 activity;
  final AudioItem item;

  Audio545626$17(Audio545626 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void run()
  {
    // Shows the item's own title and description with every detail field blank, and resets the
    // view before refreshing it.
    this.activity.removeDialog(3);
    this.activity.resetTrackDetails();
    this.activity.resetTrackInfoView();
    this.activity.trackInfoTitle = this.item.title;
    this.activity.trackInfoArtist = "";
    this.activity.trackInfoAlbum = "";
    this.activity.trackInfoYear = "";
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    this.activity.refreshTrackInfoView();
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(2);
  }
}
