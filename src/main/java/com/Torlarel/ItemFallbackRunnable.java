/*
 * Fills the activity's track-info fields from the item alone: closes dialog 3, resets and
 * refreshes, sets only title and description, saves them, marks track info as showing and opens
 * dialog 2.
 */
package com.Torlarel;

final class ItemFallbackRunnable
implements Runnable
{
    final Audio547059 outer;
    final AudioItem item;

    ItemFallbackRunnable(final Audio547059 outer,
                         final AudioItem item)
    {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        outer.resetTrackInfo();
        // Here refreshUi runs before showingTrackInfo is set.
        outer.refreshUi();

        outer.trackInfoTitle = item.title;
        // Fields with no source here are set to empty strings, not null.
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;

        outer.saveTrackInfo();
        outer.showingTrackInfo = true;

        outer.showDialog(2);
    }
}
