package com.Torlarel;

final class Audioplayer_Secondary_ShowTrackInfoRunnable
    implements Runnable {
    final Audio547059 this$0;
    final AudioItem val$item;

    @Override
    public final void run()
    {
        // Shows the info dialog from the item alone. Only its title and description are set, and every
        // track field is cleared.
        this$0.removeDialog(3);
        this$0.resetTrackInfo();
        this$0.refreshUi();
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoYear = "";
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.saveTrackInfo();
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }

    Audioplayer_Secondary_ShowTrackInfoRunnable(Audio547059 audioplayer, AudioItem audioitem)
    {
        this$0 = audioplayer;
        val$item = audioitem;
    }
}
