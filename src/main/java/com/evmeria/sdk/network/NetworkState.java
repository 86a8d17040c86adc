/*
 * Process-wide singleton that reports whether any network is connected, using the Application
 * stored in its public field. While that field is null, isConnected returns false, so
 * HttpRequestTask fails every request with 711.
 */
package com.evmeria.sdk.network;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public final class NetworkState
{
  private static NetworkState instance = null;
  public Application application = null;
  
  public static NetworkState getInstance()
  {
    if (instance == null) {
      instance = new NetworkState();
    }
    return instance;
  }
  
  public final boolean isConnected()
  {
    if (this.application == null) {
      return false;
    }
    ConnectivityManager cm = (ConnectivityManager)this.application.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
    if (cm == null) {
      return false;
    }
    NetworkInfo[] rets = cm.getAllNetworkInfo();
    if (rets == null) {
      return false;
    }
    // Returns true at the first entry whose state is CONNECTED; entries in any other state are
    // skipped.
    for (int i = 0; i < rets.length; i++) {
      if (rets[i].getState() == NetworkInfo.State.CONNECTED) {
        return true;
      }
    }
    return false;
  }
}
