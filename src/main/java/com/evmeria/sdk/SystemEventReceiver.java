/*
 * Updates SDK state from system broadcasts. A shutdown posts a TimeReportRunnable to SDK.handler,
 * and a connectivity change or boot completion re-reads SDK.hasAddress. Both branches need
 * SDK.init to have run first.
 */
package com.evmeria.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.evmeria.sdk.network.NetworkState;

final class SystemEventReceiver
  extends BroadcastReceiver
{
  final ConnectivityReceiverRegistrar registrar;
  
  SystemEventReceiver(ConnectivityReceiverRegistrar registrar)
  {
    this.registrar = registrar;
  }
  
  @Override
  public final void onReceive(Context context, Intent intent)
  {
    // A null action matches neither branch, because equals is called on the constants, so it is
    // ignored.
    String action = intent.getAction();
    if (Intent.ACTION_SHUTDOWN.equals(action)) {
      SDK.handler.post(new TimeReportRunnable());
    } else if ((ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) || (Intent.ACTION_BOOT_COMPLETED.equals(action))) {
      SDK.hasAddress = NetworkState.getInstance().isConnected();
    }
  }
}
