package com.Torlarel;

/**
 * The track info callback.
 */
final class Audio546873_TrackInfoCallback implements TrackInfoCallback {
  final Audio546873 outer;
  final AudioItem  item;

  Audio546873_TrackInfoCallback(Audio546873 ext, AudioItem item) {
    outer = ext;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    // Remove the 'Loading' dialog.
    outer.removeDialog(3);

    // Set the track info for use in the 'Track' dialog.
    outer.resetTrackInfo();
    outer.trackInfoTitle = item.title;
    // Without track info the text fields become empty strings, never null; title and description
    // always come from the item.
    if (trackInfo != null) {
      outer.trackInfoArtist = trackInfo.artist;
      outer.trackInfoAlbum = trackInfo.album;
      outer.trackInfoYear = trackInfo.year;
    } else {
      outer.trackInfoArtist = "";
      outer.trackInfoAlbum = "";
      outer.trackInfoYear = "";
    }
    outer.trackInfoShoutcast = "";
    outer.trackInfoDescription = item.description;

    // Save values
    outer.saveTrackInfo();

    outer.showingTrackInfo = true;
    outer.refreshUi();
    // Show the 'Track' dialog.
    outer.showDialog(2);
  }
}
