package com.Torlarel;

final class Audioplayer_Primary_ShowTrackInfoRunnable
    implements Runnable {
    final Audio546873 outer;
    final AudioItem item;

    @Override
    public final void run()
    {
        // Shows the info dialog from the item alone. Only its title and description are set, and every
        // track field is cleared.
        outer.removeDialog(3);
        outer.resetTrackInfo();
        outer.refreshUi();
        outer.trackInfoTitle = item.title;
        outer.trackInfoYear = "";
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.saveTrackInfo();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }

    Audioplayer_Primary_ShowTrackInfoRunnable(Audio546873 audioplayer, AudioItem audioitem)
    {
        outer = audioplayer;
        item = audioitem;
    }
}
