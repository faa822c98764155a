package com.Torlarel;

import android.os.AsyncTask;

/**
 * Base of the tasks that fetch what the track info dialog shows: stream statistics
 * ({@link AsyncFetcher}) or file tags ({@link AssetInfoTask}, {@link LocalInfoTask}). The screens
 * keep the running one in a single field so they can cancel it.
 */
public abstract class AsyncInfo<Params, Result> extends AsyncTask<Params, Void, Result>
{
}
