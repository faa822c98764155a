/*
 * Fetch callback that passes each playlist result, with its item, to the activity's showTrackInfo.
 */
package com.Torlarel;

final class ItemPlaylistCallback
implements AsyncFetcher.Callback
{
    final Audio547059 outer;
    final AudioItem item;

    ItemPlaylistCallback(final Audio547059 outer,
                         final AudioItem item)
    {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onResult(final PlaylistResult result)
    {
        outer.showTrackInfo(this.item, result);
    }

    @Override
    public final void onStatus(final String uri,
                               final int status)
    {
        // Only status codes -3 and -1 record the uri in lastBadHtml; all other codes are ignored.
        if (-3 == status || -1 == status) {
            outer.lastBadHtml = uri;
        }
    }
}
