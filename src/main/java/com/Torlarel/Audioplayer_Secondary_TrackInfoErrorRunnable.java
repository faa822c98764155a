package com.Torlarel;

import android.widget.Toast;

final class Audioplayer_Secondary_TrackInfoErrorRunnable
    implements Runnable {
    final Audio547059 this$0;

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG. The toast appears after dialog 3 is removed, in place
        // of the info dialog.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }

    Audioplayer_Secondary_TrackInfoErrorRunnable(Audio547059 audioplayer)
    {
        this$0 = audioplayer;
    }
}
