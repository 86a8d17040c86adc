/*
 * Robolectric tests that run the SDK against a local SdkServer. setUp pins ANDROID_ID, points
 * RequestManager.proxyUrl at the server and calls init. tearDown resets the static state that
 * would otherwise leak into the next test. idleUntil drains the main looper while the timer and
 * network work run on other threads.
 */
package com.evmeria.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.provider.Settings;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.evmeria.sdk.network.RequestManager;
import com.evmeria.server.SdkServer;

@RunWith(RobolectricTestRunner.class)
public class SDKTest
{
  private static final String DEVICE = "device-1";
  private Application application;
  private SdkServer server;
  
  @Before
  public void setUp()
    throws Exception
  {
    this.application = RuntimeEnvironment.getApplication();
    // The SDK reports under this id, and the server's totals are read back by it.
    Settings.Secure.putString(this.application.getContentResolver(), Settings.Secure.ANDROID_ID, DEVICE);
    this.server = new SdkServer();
    // This is set before init, so requests from the first one-second tick already reach the local
    // server.
    RequestManager.proxyUrl = this.server.url();
    SDK.init(this.application);
  }
  
  @After
  public void tearDown()
  {
    // Clearing instance lets the next init build a fresh SDK. autoPlay and sending are static too
    // and would carry over.
    SDK.instance.timer.cancel();
    SDK.instance = null;
    SDK.autoPlay = false;
    AddTimeSender.sending = false;
    this.server.stop();
  }
  
  // runs the main looper until done holds, for 20 seconds at the most
  private static void idleUntil(BooleanSupplier done)
    throws InterruptedException
  {
    // 400 rounds of 50 ms give the cap. On timeout it returns without failing and leaves the
    // asserts to report.
    for (int i = 0; (i < 400) && (!done.getAsBoolean()); i++)
    {
      // This runs the posted Handler tasks and delivered broadcasts. The sleep gives the timer
      // thread real time.
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(50L);
    }
  }
  
  @Test
  public void reportsAddedTimeWhileAutoPlayIsOn()
    throws Exception
  {
    SDK.autoPlay = true;
    // Both must hold: the server has accepted at least five seconds, and the SDK's pending count
    // is under five.
    idleUntil(() -> (this.server.total(DEVICE) >= 5) && (SDK.addTime < 5));
    assertTrue(this.server.total(DEVICE) >= 5);
    assertTrue(SDK.addTime < 5);
  }
  
  @Test
  public void countsOnlyTotalTimeWhileAutoPlayIsOffAndKeepsItOverARestart()
    throws Exception
  {
    // With autoPlay off, only totalTime is expected to grow.
    idleUntil(() -> SDK.totalTime >= 2);
    assertEquals(0, SDK.addTime);
    int counted = SDK.totalTime;
    SDK.instance.timer.cancel();
    SDK.instance = null;
    // Zeroing the static makes the check rely on what init reads back from preferences. For
    // example, counted 2 must come back as at least 2 from "totalTime".
    SDK.totalTime = 0;
    SDK.init(this.application);
    assertTrue(SDK.totalTime >= counted);
  }
  
  @Test
  public void keepsAddedTimeWhenTheServerRefuses()
    throws Exception
  {
    // An empty id makes SdkServer answer errno 1, and OnNotify clears addTime only on errno 0, so
    // 7 must remain.
    Settings.Secure.putString(this.application.getContentResolver(), Settings.Secure.ANDROID_ID, "");
    SDK.addTime = 7;
    SDK.hasAddress = true;
    // Runs one check directly instead of waiting for the timer.
    new ReportCheckRunnable(null).run();
    idleUntil(() -> !AddTimeSender.sending);
    assertFalse(AddTimeSender.sending);
    assertEquals(7, SDK.addTime);
  }
  
  @Test
  public void followsTheNetwork()
    throws Exception
  {
    ConnectivityManager cm = (ConnectivityManager)this.application.getSystemService(Context.CONNECTIVITY_SERVICE);
    // Every network is marked disconnected. The broadcast is then delivered when the main looper
    // idles.
    for (NetworkInfo info : cm.getAllNetworkInfo()) {
      shadowOf(info).setConnectionStatus(NetworkInfo.State.DISCONNECTED);
    }
    this.application.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    shadowOf(Looper.getMainLooper()).idle();
    assertFalse(SDK.hasAddress);
    for (NetworkInfo info : cm.getAllNetworkInfo()) {
      shadowOf(info).setConnectionStatus(NetworkInfo.State.CONNECTED);
    }
    this.application.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(SDK.hasAddress);
  }
  
  @Test
  public void reportsAllAddedTimeAtShutdown()
    throws Exception
  {
    SDK.addTime = 3;
    // autoPlay is off here, so the timer adds nothing and exactly the 3 pending seconds are
    // expected at the server.
    this.application.sendBroadcast(new Intent(Intent.ACTION_SHUTDOWN));
    idleUntil(() -> (this.server.total(DEVICE) > 0) && (!AddTimeSender.sending));
    assertEquals(3, this.server.total(DEVICE));
  }
}
