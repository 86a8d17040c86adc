/*
 * Registers one SystemEventReceiver, which is given this registrar, with the application as soon
 * as the object is built. The receiver gets connectivity changes, boot completion and shutdown
 * broadcasts, and the application and SDK callback are kept in fields.
 */
package com.evmeria.sdk;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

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
    application.registerReceiver(this.receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    
    IntentFilter startupFilter = new IntentFilter(Intent.ACTION_BOOT_COMPLETED);
    // Maximum priority places this receiver first among ordered receivers of the boot broadcast.
    startupFilter.setPriority(Integer.MAX_VALUE);
    application.registerReceiver(this.receiver, startupFilter);
    
    IntentFilter shutdownFilter = new IntentFilter(Intent.ACTION_SHUTDOWN);
    application.registerReceiver(this.receiver, shutdownFilter);
  }
}
