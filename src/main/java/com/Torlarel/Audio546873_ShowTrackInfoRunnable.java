package com.Torlarel;

/**
 * Used when track info can't be fetched: shows the 'Track' dialog with only the item's title and
 * description, the rest empty.
 */
final class Audio546873_ShowTrackInfoRunnable implements Runnable {
  final Audio546873 outer;
  final AudioItem item;

  Audio546873_ShowTrackInfoRunnable(Audio546873 ext, AudioItem item) {
    outer = ext;
    this.item = item;
  }

  @Override
  public final void run() {
    // Remove the 'Loading' dialog.
    outer.removeDialog(3);

    // Show the 'Track' dialog but one in which we only fill in those values we know.
    outer.resetTrackInfo();
    outer.refreshUi();
    outer.trackInfoTitle = item.title;
    outer.trackInfoArtist = "";
    outer.trackInfoAlbum = "";
    outer.trackInfoYear = "";
    outer.trackInfoShoutcast = "";
    outer.trackInfoDescription = item.description;

    // Save values
    outer.saveTrackInfo();

    outer.showingTrackInfo = true;
    outer.showDialog(2);
  }
}
