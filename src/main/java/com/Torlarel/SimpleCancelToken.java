package com.Torlarel;

/** A CancelToken over a volatile flag: cancel runs on the main thread, the job polls it. */
public class SimpleCancelToken implements CancelToken
{
  private volatile boolean cancelled;

  @Override
  public void cancel()
  {
    cancelled = true;
  }

  @Override
  public boolean isCancelled()
  {
    return cancelled;
  }
}
