package com.Torlarel;

/** Lets one thread ask a job running on another to stop. */
public interface CancelToken
{
  void cancel();

  boolean isCancelled();
}
