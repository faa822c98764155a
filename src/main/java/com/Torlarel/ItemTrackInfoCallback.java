package com.Torlarel;

final class ItemTrackInfoCallback
implements TrackInfoCallback
{
    final Audioplayer_1585167604_3757bb977a outer;
    final AudioItem item;

    ItemTrackInfoCallback(final Audioplayer_1585167604_3757bb977a outer,
                          final AudioItem item)
    {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo info)
    {
        outer.removeDialog(3);
        outer.dismissProgress();

        outer.infoTitle = item.title;
        // A null info still opens the dialog, with artist, album and year left blank.
        if (info != null) {
            outer.infoArtist = info.artist;
            outer.infoAlbum = info.album;
            outer.infoYear = info.year;
        } else {
            outer.infoArtist = "";
            outer.infoAlbum = "";
            outer.infoYear = "";
        }
        // Comment is always blank, and title and description come from the item, not the fetch.
        outer.infoComment = "";
        outer.infoDescription = item.description;

        outer.applyTrackInfo();
        outer.trackInfoReady = true;
        outer.refreshControls();

        outer.showDialog(2);
    }
}
