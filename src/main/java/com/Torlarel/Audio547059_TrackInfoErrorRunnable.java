package com.Torlarel;

import android.widget.Toast;

final class Audio547059_TrackInfoErrorRunnable
  implements Runnable
{
  final Audio547059 this$0;

  Audio547059_TrackInfoErrorRunnable(Audio547059 audio)
  {
    this.this$0 = audio;
  }

  @Override
  public final void run()
  {
    this.this$0.removeDialog(3);
    // Duration 1 is Toast.LENGTH_LONG; dialog 3 is removed first.
    Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
