/*
 * Fills Audio546873's track info fields for one item from a fetched TrackInfo and shows dialog 2
 * in place of dialog 3. The title and description always come from the item, and the shoutcast
 * field is always cleared.
 */
package com.Torlarel;

final class Audioplayer_Primary_TrackInfoCallback
    implements TrackInfoCallback {
    final Audio546873 outer;
    final AudioItem item;

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        outer.removeDialog(3);
        outer.resetTrackInfo();
        outer.trackInfoTitle = item.title;
        // With no trackinfo the dialog is still shown. Year, artist and album are cleared so no
        // earlier track's values remain.
        if(trackinfo != null)
        {
            outer.trackInfoYear = trackinfo.year;
            outer.trackInfoArtist = trackinfo.artist;
            outer.trackInfoAlbum = trackinfo.album;
        } else
        {
            outer.trackInfoYear = "";
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        // The fields are saved before showingTrackInfo is set and the UI is refreshed, so dialog 2
        // is built from the stored values.
        outer.saveTrackInfo();
        outer.showingTrackInfo = true;
        outer.refreshUi();
        outer.showDialog(2);
    }

    Audioplayer_Primary_TrackInfoCallback(Audio546873 audioplayer, AudioItem audioitem)
    {
        outer = audioplayer;
        item = audioitem;
    }
}
