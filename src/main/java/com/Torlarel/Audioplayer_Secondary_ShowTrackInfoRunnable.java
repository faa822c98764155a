package com.Torlarel;

final class Audioplayer_Secondary_ShowTrackInfoRunnable
    implements Runnable {
    final Audio547059 outer;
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

    Audioplayer_Secondary_ShowTrackInfoRunnable(Audio547059 audioplayer, AudioItem audioitem)
    {
        outer = audioplayer;
        item = audioitem;
    }
}
