/*
 * Keeps the SDK's process-wide state in static fields: two time counters, a connectivity flag, a
 * Handler and a reporter, built once by the synchronized init. The constructor restores both
 * counters from the "evmeria_sdk" preferences, reads connectivity, hands the application to
 * ConnectivityReceiverRegistrar and starts a one-second HeartbeatTask. onTimerTick writes the
 * counters back, and OnNotify clears addTime once request 102 is accepted. The static helpers read
 * application and preferences, so init must run before them or they throw NullPointerException.
 */
package com.evmeria.sdk;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.provider.Settings;

import java.util.Timer;

import com.evmeria.sdk.network.NetworkState;

public final class SDK
  implements NotifyListener
{
  static SDK instance = null;
  public static boolean autoPlay = false;
  static int totalTime = 0;
  static int addTime = 0;
  static boolean hasAddress = false;
  static Handler handler = null;
  static AddTimeSender storeReporter = null;
  private static Application application = null;
  private static SharedPreferences preferences = null;
  Timer timer = null;
  
  /**
   * Synchronized, so concurrent first calls build a single SDK; later calls return it and ignore
   * their argument.
   */
  public static synchronized SDK init(Application application)
  {
    if (instance == null) {
      instance = new SDK(application);
    }
    return instance;
  }
  
  private SDK(Application application)
  {
    SDK.application = application;
    preferences = application.getSharedPreferences("evmeria_sdk", Context.MODE_PRIVATE);
    totalTime = preferences.getInt("totalTime", 0);
    addTime = preferences.getInt("addTime", 0);
    NetworkState.getInstance().application = application;
    hasAddress = NetworkState.getInstance().isConnected();
    // The no-argument Handler binds to the calling thread's Looper, so init must run on a thread
    // that has one.
    handler = new Handler();
    storeReporter = new AddTimeSender(this);
    new ConnectivityReceiverRegistrar(application, this);
    this.timer = new Timer();
    // First run after 1000 ms, then every 1000 ms, on the Timer's own background thread.
    this.timer.schedule(new HeartbeatTask(this), 1000L, 1000L);
  }
  
  static String getDeviceId()
  {
    return Settings.Secure.getString(application.getContentResolver(), Settings.Secure.ANDROID_ID);
  }
  
  static void saveAddrList(String addrs)
  {
    preferences.edit().putString("addrList", addrs).apply();
  }
  
  static void onTimerTick()
  {
    preferences.edit().putInt("totalTime", totalTime).putInt("addTime", addTime).apply();
  }
  
  @Override
  public final void OnNotify(int errno, int no)
  {
    // errno 0 is what SdkServer answers for an accepted report. OnNotify(0, 102) clears addTime,
    // while OnNotify(2, 102) leaves it as it was.
    if ((no == 102) && (errno == 0)) {
      addTime = 0;
    }
  }
}
