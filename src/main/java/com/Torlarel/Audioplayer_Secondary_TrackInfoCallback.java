package com.Torlarel;

final class Audioplayer_Secondary_TrackInfoCallback
    implements TrackInfoCallback {
    final Audioplayer_Secondary this$0;
    final AudioItem val$item;

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        this$0.removeDialog(3);
        Audioplayer_Secondary.access$4500(this$0);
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
        Audioplayer_Secondary.access$4300(this$0);
        this$0.infoAvailable = true;
        Audioplayer_Secondary.access$4700(this$0);
        this$0.showDialog(2);
    }

    Audioplayer_Secondary_TrackInfoCallback(Audioplayer_Secondary audioplayer, AudioItem audioitem)
    {
        this$0 = audioplayer;
        val$item = audioitem;
    }
}
