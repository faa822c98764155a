package com.Torlarel;

final class Audio547059_ShowTrackInfoRunnable
  implements Runnable
{
  final Audio547059 this$0;
  final AudioItem item;

  Audio547059_ShowTrackInfoRunnable(Audio547059 audio, AudioItem item)
  {
    this.this$0 = audio;
    this.item = item;
  }

  /**
   * Opens the dialog with only the item's title and description; every other field is blanked.
   * Here refreshUi runs before the fields are set.
   */
  @Override
  public final void run()
  {
    this.this$0.removeDialog(3);
    this.this$0.resetTrackInfo();
    this.this$0.refreshUi();
    this.this$0.trackInfoTitle = this.item.title;
    this.this$0.trackInfoArtist = "";
    this.this$0.trackInfoAlbum = "";
    this.this$0.trackInfoYear = "";
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.item.description;
    this.this$0.saveTrackInfo();
    this.this$0.showingTrackInfo = true;
    this.this$0.showDialog(2);
  }
}
