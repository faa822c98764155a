package com.Torlarel;

final class Audioplayer_Primary_TrackInfoCallback
    implements TrackInfoCallback {
    final Audio546873 this$0;
    final AudioItem val$item;

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        this$0.removeDialog(3);
        this$0.resetTrackInfo();
        this$0.trackInfoTitle = val$item.title;
        // With no trackinfo the dialog is still shown. Year, artist and album are cleared so no
        // earlier track's values remain.
        if(trackinfo != null)
        {
            this$0.trackInfoYear = trackinfo.year;
            this$0.trackInfoArtist = trackinfo.artist;
            this$0.trackInfoAlbum = trackinfo.album;
        } else
        {
            this$0.trackInfoYear = "";
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
        }
        // The comment is always cleared, because trackinfo never supplies one.
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.saveTrackInfo();
        this$0.showingTrackInfo = true;
        this$0.refreshUi();
        this$0.showDialog(2);
    }

    Audioplayer_Primary_TrackInfoCallback(Audio546873 audioplayer, AudioItem audioitem)
    {
        this$0 = audioplayer;
        val$item = audioitem;
    }
}
