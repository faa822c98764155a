package com.Torlarel;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network checks for code without a Context of its own. AudioCacheService.onCreate sets the
 * application context they use.
 */
public final class NetworkState
{
  static volatile Context appContext;

  private NetworkState()
  {
  }

  /** True when the active network is connected. */
  public static boolean isAvailable()
  {
    NetworkInfo info = manager().getActiveNetworkInfo();
    return (info != null) && info.isConnected();
  }

  /** True when the active network is connected and not metered (e.g. Wi-Fi). */
  public static boolean isUnmetered()
  {
    ConnectivityManager manager = manager();
    NetworkInfo info = manager.getActiveNetworkInfo();
    return (info != null) && info.isConnected() && !manager.isActiveNetworkMetered();
  }

  private static ConnectivityManager manager()
  {
    return (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
  }
}
