package com.Torlarel;

/**
 * Implements AsyncFetcher.Callback for one item. Results go to Audio546873.showTrackInfo
 * together with the item.
 */
final class Audioplayer_Primary_PlaylistCallback implements AsyncFetcher.Callback {
    final Audio546873 outer;
    final AudioItem item;

    Audioplayer_Primary_PlaylistCallback(Audio546873 audioplayer, AudioItem audioitem) {
        outer = audioplayer;
        item = audioitem;
    }

    @Override
    public final void onResult(PlaylistResult playlistresult) {
        outer.showTrackInfo(item, playlistresult);
    }

    @Override
    public final void onStatus(String message, int code) {
        // Only codes -1 and -3 store the message in lastBadHtml. Codes -2, 0 and all others are
        // ignored and leave the previous message unchanged.
        switch (code) {
            case -2:
            case 0:
            default:
                break;

            case -3:
            case -1:
                outer.lastBadHtml = message;
                break;
        }
    }
}
