/*
 * Relays one AudioItem's playlist fetch back to Audio547059: a result shows that item's track
 * info, and statuses -3 and -1 store their message as lastBadHtml.
 */
package com.Torlarel;

final class Audio547059_PlaylistCallback
  implements AsyncFetcher.Callback
{
  final Audio547059 outer;
  final AudioItem item;

  Audio547059_PlaylistCallback(Audio547059 audio, AudioItem item)
  {
    this.outer = audio;
    this.item = item;
  }

  @Override
  public final void onResult(PlaylistResult result)
  {
    this.outer.showTrackInfo(this.item, result);
  }

  @Override
  public final void onStatus(String message, int code)
  {
    // Other codes are ignored, so lastBadHtml keeps whatever it held before.
    if ((code == -3) || (code == -1))
      this.outer.lastBadHtml = message;
  }
}
