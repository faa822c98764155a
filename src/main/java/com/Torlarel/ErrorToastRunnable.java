/*
 * Runnable bound to an Audio547059 activity that, when run, removes dialog 3 and shows a long
 * toast saying track info could not be fetched.
 */
package com.Torlarel;

import android.widget.Toast;

final class ErrorToastRunnable
implements Runnable
{
    final Audio547059 outer;

    ErrorToastRunnable(final Audio547059 outer)
    {
        this.outer = outer;
    }

    @Override
    public final void run()
    {
        // Only dialog 3 is removed; resetTrackInfo is not called here.
        outer.removeDialog(3);

        Toast.makeText(
            outer,
            R.string.unable_to_get_track_info,
            Toast.LENGTH_LONG).show();
    }
}
