/*
 * Runs ExampleApplication under Robolectric, whose onCreate calls init and turns autoPlay on,
 * against a local SdkServer. It then sends a shutdown broadcast and prints the total the server
 * recorded. There are no asserts, and the printed line is the only result.
 */
package com.evmeria.sdk.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import com.evmeria.sdk.network.RequestManager;
import com.evmeria.server.SdkServer;

// runs ExampleApplication for some seconds against the stand-in server, then shuts the device down:
// mvn -q test -Dtest=ExampleRun
@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApplication.class)
public class ExampleRun
{
  @Test
  public void run()
    throws Exception
  {
    Application application = RuntimeEnvironment.getApplication();
    Settings.Secure.putString(application.getContentResolver(), Settings.Secure.ANDROID_ID, "example-device");
    SdkServer server = new SdkServer();
    // Robolectric creates the application before the test method, so init has already run. This
    // still lands before the first heartbeat, which is one second away.
    RequestManager.proxyUrl = server.url();
    for (int i = 0; i < 160; i++)
    {
      // Round 150 comes after about 7.5 seconds of sleeps. The last ten rounds give the shutdown
      // report time to arrive.
      if (i == 150) {
        application.sendBroadcast(new Intent(Intent.ACTION_SHUTDOWN));
      }
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(50L);
    }
    System.out.println("Total the stand-in server holds for example-device: " + server.total("example-device") + " seconds");
    server.stop();
  }
}
