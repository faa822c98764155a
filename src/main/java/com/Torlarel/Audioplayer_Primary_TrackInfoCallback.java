package com.Torlarel;

final class Audioplayer_Primary_TrackInfoCallback
    implements TrackInfoCallback {
    final Audioplayer_Primary this$0;
    final AudioItem val$item;

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        this$0.removeDialog(3);
        Audioplayer_Primary.access$4500(this$0);
        this$0.infoItemTitle = val$item.title;
        // With no trackinfo the dialog is still shown. Title, artist and album are cleared so no
        // earlier track's values remain.
        if(trackinfo != null)
        {
            this$0.infoTrackTitle = trackinfo.title;
            this$0.infoArtist = trackinfo.artist;
            this$0.infoAlbum = trackinfo.album;
        } else
        {
            this$0.infoTrackTitle = "";
            this$0.infoArtist = "";
            this$0.infoAlbum = "";
        }
        // The comment is always cleared, because trackinfo never supplies one.
        this$0.infoComment = "";
        this$0.infoDetails = val$item.details;
        Audioplayer_Primary.access$4300(this$0);
        this$0.infoAvailable = true;
        Audioplayer_Primary.access$4700(this$0);
        this$0.showDialog(2);
    }

    Audioplayer_Primary_TrackInfoCallback(Audioplayer_Primary audioplayer, AudioItem audioitem)
    {
        this$0 = audioplayer;
        val$item = audioitem;
    }
}
