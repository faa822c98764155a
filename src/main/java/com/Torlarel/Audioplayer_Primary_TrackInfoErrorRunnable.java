/*
 * Removes dialog 3 from Audio546873 and shows a long toast saying track info is unavailable. No
 * track info fields are changed.
 */
package com.Torlarel;

import android.widget.Toast;

final class Audioplayer_Primary_TrackInfoErrorRunnable
    implements Runnable {
    final Audio546873 outer;

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        // The toast appears in place of the info dialog.
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Audioplayer_Primary_TrackInfoErrorRunnable(Audio546873 audioplayer)
    {
        outer = audioplayer;
    }
}
