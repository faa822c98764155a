package com.Torlarel;

final class Audioplayer_Primary_ShowTrackInfoRunnable
    implements Runnable {
    final Audioplayer_Primary this$0;
    final AudioItem val$item;

    @Override
    public final void run()
    {
        // Shows the info dialog from the item alone. Only its title and details are set, and every
        // track field is cleared.
        this$0.removeDialog(3);
        Audioplayer_Primary.access$4500(this$0);
        Audioplayer_Primary.access$4700(this$0);
        this$0.infoItemTitle = val$item.title;
        this$0.infoTrackTitle = "";
        this$0.infoArtist = "";
        this$0.infoAlbum = "";
        this$0.infoComment = "";
        this$0.infoDetails = val$item.details;
        Audioplayer_Primary.access$4300(this$0);
        this$0.infoAvailable = true;
        this$0.showDialog(2);
    }

    Audioplayer_Primary_ShowTrackInfoRunnable(Audioplayer_Primary audioplayer, AudioItem audioitem)
    {
        this$0 = audioplayer;
        val$item = audioitem;
    }
}
