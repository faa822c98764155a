/*
 * Fills Audio547059's track-info fields for one AudioItem once a TrackInfo lookup finishes, then
 * removes dialog 3 and shows dialog 2. The title and description always come from the item, while
 * artist, album and year come from the TrackInfo and are blanked when it is null.
 */
package com.Torlarel;

final class Audio547059_TrackInfoCallback
  implements TrackInfoCallback
{
  final Audio547059 outer;
  final AudioItem item;

  Audio547059_TrackInfoCallback(Audio547059 audio, AudioItem item)
  {
    this.outer = audio;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.outer.removeDialog(3);
    this.outer.resetTrackInfo();
    this.outer.trackInfoTitle = this.item.title;
    if (trackInfo != null)
    {
      this.outer.trackInfoArtist = trackInfo.artist;
      this.outer.trackInfoAlbum = trackInfo.album;
      this.outer.trackInfoYear = trackInfo.year;
    }
    else
    {
      this.outer.trackInfoArtist = "";
      this.outer.trackInfoAlbum = "";
      this.outer.trackInfoYear = "";
    }
    this.outer.trackInfoShoutcast = "";
    this.outer.trackInfoDescription = this.item.description;
    this.outer.saveTrackInfo();
    this.outer.showingTrackInfo = true;
    this.outer.refreshUi();
    this.outer.showDialog(2);
  }
}
