package com.Torlarel;

/**
 * Implements AsyncFetcher.Callback for one item. Results go to Audioplayer_Secondary.access$2900
 * together with val$item.
 */
final class Audioplayer_Secondary_PlaylistCallback implements AsyncFetcher.Callback {
    final Audioplayer_Secondary this$0;
    final AudioItem val$item;

    Audioplayer_Secondary_PlaylistCallback(Audioplayer_Secondary audioplayer, AudioItem audioitem) {
        this$0 = audioplayer;
        val$item = audioitem;
    }

    @Override
    public final void onResult(PlaylistResult playlistresult) {
        Audioplayer_Secondary.access$2900(this$0, val$item, playlistresult);
    }

    @Override
    public final void onStatus(String message, int code) {
        // Only codes -1 and -3 store the message in errorMessage. Codes -2, 0 and all others are
        // ignored and leave the previous message unchanged.
        switch (code) {
            case -2:
            case 0:
            default:
                break;

            case -3:
            case -1:
                this$0.errorMessage = message;
                break;
        }
    }
}
