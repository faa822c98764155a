package com.Torlarel;

import android.widget.Toast;

/**
 * Ends the loading state with only a toast, no 'Track' dialog.
 */
final class Audio546873_TrackInfoErrorRunnable implements Runnable {
  final Audio546873 outer;

  Audio546873_TrackInfoErrorRunnable(Audio546873 ext) {
    outer = ext;
  }

  @Override
  public final void run() {
    // Remove the 'Loading' dialog.
    outer.removeDialog(3);

    // Can't get the track info.
    Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show(); }
}
