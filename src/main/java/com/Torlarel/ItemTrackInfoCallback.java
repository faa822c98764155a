/*
 * Track-info callback that closes dialog 3, fills the activity's track fields from the item and
 * the returned info, saves them, refreshes the UI and opens dialog 2.
 */
package com.Torlarel;

final class ItemTrackInfoCallback
implements TrackInfoCallback
{
    final Audio547059 outer;
    final AudioItem item;

    ItemTrackInfoCallback(final Audio547059 outer,
                          final AudioItem item)
    {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo info)
    {
        outer.removeDialog(3);
        outer.resetTrackInfo();

        outer.trackInfoTitle = item.title;
        // A null info leaves artist, album and year as empty strings, so later code never sees
        // null there.
        if (info != null) {
            outer.trackInfoArtist = info.artist;
            outer.trackInfoAlbum = info.album;
            outer.trackInfoYear = info.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;

        outer.saveTrackInfo();
        outer.showingTrackInfo = true;
        // Runs after showingTrackInfo is set to true, unlike in ItemFallbackRunnable.
        outer.refreshUi();

        outer.showDialog(2);
    }
}
