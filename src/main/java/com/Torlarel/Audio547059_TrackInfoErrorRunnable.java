/*
 * Ends a failed track info fetch on the Audio547059 screen: it removes dialog 3 and shows a long
 * toast, with no 'Track' dialog.
 */
package com.Torlarel;

import android.widget.Toast;

final class Audio547059_TrackInfoErrorRunnable
  implements Runnable
{
  /**
   * The screen whose dialog is removed; it also serves as the toast's Context.
   */
  final Audio547059 outer;

  Audio547059_TrackInfoErrorRunnable(Audio547059 audio)
  {
    this.outer = audio;
  }

  @Override
  public final void run()
  {
    this.outer.removeDialog(3);
    // Dialog 3 is removed first.
    Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
