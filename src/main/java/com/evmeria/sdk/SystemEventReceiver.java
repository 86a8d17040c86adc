package com.evmeria.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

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
    String action = intent.getAction();
    if ("android.intent.action.ACTION_SHUTDOWN".equals(action)) {
      SDK.handler.post(new TimeReportRunnable());
    } else if (("android.net.conn.CONNECTIVITY_CHANGE".equals(action)) || ("android.intent.action.BOOT_COMPLETED".equals(action))) {
      SDK.hasAddress = NetworkState.getInstance().isConnected();
    }
  }
}
