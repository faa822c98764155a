package com.Torlarel;

/**
 * Shows dialog 2 with only the item's title and description, the same fields a null TrackInfo
 * leaves.
 */
final class ItemFallbackRunnable
implements Runnable
{
    final Audioplayer_1585167604_3757bb977a outer;
    final AudioItem item;

    ItemFallbackRunnable(final Audioplayer_1585167604_3757bb977a outer,
                         final AudioItem item)
    {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        outer.dismissProgress();
        // Here controls refresh before trackInfoReady is set.
        outer.refreshControls();

        outer.infoTitle = item.title;
        outer.infoArtist = "";
        outer.infoAlbum = "";
        outer.infoYear = "";
        outer.infoComment = "";
        outer.infoDescription = item.description;

        outer.applyTrackInfo();
        outer.trackInfoReady = true;

        outer.showDialog(2);
    }
}
