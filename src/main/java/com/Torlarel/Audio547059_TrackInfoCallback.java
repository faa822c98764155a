package com.Torlarel;

final class Audio547059_TrackInfoCallback
  implements TrackInfoCallback
{
  final Audio547059 this$0;
  final AudioItem item;

  Audio547059_TrackInfoCallback(Audio547059 audio, AudioItem item)
  {
    this.this$0 = audio;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.this$0.removeDialog(3);
    this.this$0.resetTrackInfo();
    this.this$0.trackInfoTitle = this.item.title;
    // A null result still opens the dialog, with artist, album and year blanked so values from an
    // earlier track are not shown.
    if (trackInfo != null)
    {
      this.this$0.trackInfoArtist = trackInfo.artist;
      this.this$0.trackInfoAlbum = trackInfo.album;
      this.this$0.trackInfoYear = trackInfo.year;
    }
    else
    {
      this.this$0.trackInfoArtist = "";
      this.this$0.trackInfoAlbum = "";
      this.this$0.trackInfoYear = "";
    }
    // Always blank on this path, whatever the result holds.
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.item.description;
    this.this$0.saveTrackInfo();
    this.this$0.showingTrackInfo = true;
    this.this$0.refreshUi();
    this.this$0.showDialog(2);
  }
}
