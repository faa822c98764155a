package com.Torlarel;

import android.widget.Toast;

final class Audioplayer_Primary_TrackInfoErrorRunnable
    implements Runnable {
    final Audio546873 this$0;

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG. The toast appears in place of the info dialog.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }

    Audioplayer_Primary_TrackInfoErrorRunnable(Audio546873 audioplayer)
    {
        this$0 = audioplayer;
    }
}
