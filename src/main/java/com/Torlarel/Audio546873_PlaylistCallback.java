/*
 * Receives AsyncFetcher results for one audio item and forwards a playlist result, together with
 * that item, to the activity's showTrackInfo.
 */
package com.Torlarel;

/**
 * Called by {@link AsyncFetcher} when getting playlist info.
 */
final class Audio546873_PlaylistCallback implements AsyncFetcher.Callback {
  final Audio546873 outer;
  final AudioItem item;

  Audio546873_PlaylistCallback(Audio546873 ext, AudioItem item) {
    outer = ext;
    this.item = item;
  }

  @Override
  public final void onResult(PlaylistResult result) {
    outer.showTrackInfo(item, result);
  }

  @Override
  public final void onStatus(String message, int resultCode) {
    // Only status codes -3 and -1 keep their message, stored in the activity's lastBadHtml; any
    // other status is ignored.
    if (resultCode == -3 || resultCode == -1) {
      outer.lastBadHtml = message;
    }
  }
}
