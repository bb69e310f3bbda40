package com.cynelia.fartsoundsprank;

final class Audio545626$15 implements ResultCallbacks.LoadListener
{
  final Audio545626 activity;
  final AudioItem item;

  Audio545626$15(Audio545626 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onLoaded(TrackMetadata loadResult)
  {
    this.activity.showTrackInfo(this.item, loadResult);
  }

  @Override
  public final void onError(String html, int code)
  {
    // Only codes -3 and -1 keep the returned HTML; all other codes are ignored.
    if ((code == -3) || (code == -1))
      this.activity.lastBadHtml = html;
  }
}
