package com.Torlarel;

final class Audio547059_ShowTrackInfoRunnable
  implements Runnable
{
  final Audio547059 outer;
  final AudioItem item;

  Audio547059_ShowTrackInfoRunnable(Audio547059 audio, AudioItem item)
  {
    this.outer = audio;
    this.item = item;
  }

  /**
   * Opens the dialog with only the item's title and description; every other field is blanked.
   * Here refreshUi runs before the fields are set.
   */
  @Override
  public final void run()
  {
    this.outer.removeDialog(3);
    this.outer.resetTrackInfo();
    this.outer.refreshUi();
    this.outer.trackInfoTitle = this.item.title;
    this.outer.trackInfoArtist = "";
    this.outer.trackInfoAlbum = "";
    this.outer.trackInfoYear = "";
    this.outer.trackInfoShoutcast = "";
    this.outer.trackInfoDescription = this.item.description;
    this.outer.saveTrackInfo();
    this.outer.showingTrackInfo = true;
    this.outer.showDialog(2);
  }
}
