package com.Torlarel;

import android.widget.Toast;

final class Audioplayer_Secondary_TrackInfoErrorRunnable
    implements Runnable {
    final Audio547059 outer;

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        // The toast appears after dialog 3 is removed, in place of the info dialog.
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Audioplayer_Secondary_TrackInfoErrorRunnable(Audio547059 audioplayer)
    {
        outer = audioplayer;
    }
}
