package com.evmeria.sdk;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.IntentFilter;

public final class ConnectivityReceiverRegistrar
{
  private Application application = null;
  private SDK callback = null;
  private int state = 0;
  private int pending = 0;
  private BroadcastReceiver receiver = new SystemEventReceiver(this);
  
  public ConnectivityReceiverRegistrar(Application application, SDK callback)
  {
    this.application = application;
    this.callback = callback;
    application.registerReceiver(this.receiver, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
    
    IntentFilter startupFilter = new IntentFilter("android.intent.action.BOOT_COMPLETED");
    startupFilter.setPriority(Integer.MAX_VALUE);
    application.registerReceiver(this.receiver, startupFilter);
    
    IntentFilter shutdownFilter = new IntentFilter("android.intent.action.ACTION_SHUTDOWN");
    application.registerReceiver(this.receiver, shutdownFilter);
  }
}
