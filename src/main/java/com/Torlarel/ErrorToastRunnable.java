package com.Torlarel;

import android.widget.Toast;

final class ErrorToastRunnable
implements Runnable
{
    final Audioplayer_1585167604_3757bb977a outer;

    ErrorToastRunnable(final Audioplayer_1585167604_3757bb977a outer)
    {
        this.outer = outer;
    }

    @Override
    public final void run()
    {
        // Only dialog 3 is removed; the progress indicator is not dismissed here.
        outer.removeDialog(3);

        Toast.makeText(
            outer,
            R.string.unable_to_get_track_info,
            Toast.LENGTH_LONG).show();
    }
}
