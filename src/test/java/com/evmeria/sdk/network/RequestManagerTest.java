package com.evmeria.sdk.network;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.ServerSocket;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.evmeria.server.SdkServer;

@RunWith(RobolectricTestRunner.class)
public class RequestManagerTest
  implements ResultListener
{
  /**
   * The serial is 32 lowercase hex digits, so SdkServer accepts it, and tl 5 is the seconds added.
   * The empty-imei case is refused with 1 before the serial is recorded.
   */
  private static final String REPORT = "{\"no\":102,\"imei\":\"%s\",\"tl\":5,\"sn\":\"0123456789abcdef0123456789abcdef\"}";
  private SdkServer server;
  private HttpServer badServer;
  private int no;
  private int errno;
  private JSONObject response;
  
  @Before
  public void setUp()
    throws Exception
  {
    // Set here because this class never calls SDK.init, where the SDK sets it.
    NetworkState.getInstance().application = RuntimeEnvironment.getApplication();
    this.server = new SdkServer();
    // answers /missing with 404, /malformed with "{", anything else with a JSON object without errno
    this.badServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    this.badServer.createContext("/", exchange -> {
      String path = exchange.getRequestURI().getPath();
      byte[] body = ("/malformed".equals(path) ? "{" : "{\"no\":102}").getBytes();
      exchange.sendResponseHeaders("/missing".equals(path) ? 404 : 200, body.length);
      exchange.getResponseBody().write(body);
      exchange.close();
    });
    this.badServer.start();
  }
  
  @After
  public void tearDown()
  {
    this.server.stop();
    this.badServer.stop(0);
  }
  
  @Override
  public void onResult(int no, int errno, JSONObject response)
  {
    this.no = no;
    this.errno = errno;
    this.response = response;
  }
  
  private int send(String url, String imei)
    throws InterruptedException
  {
    // Resetting no to 0 makes the loop wait for a fresh callback, since every request sent here is
    // numbered 102.
    this.no = 0;
    RequestManager.proxyUrl = url;
    RequestManager manager = new RequestManager();
    manager.listener = this;
    manager.send(102, "", String.format(REPORT, imei).getBytes());
    for (int i = 0; (i < 400) && (this.no == 0); i++)
    {
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(50L);
    }
    // The callback is expected to return the request number even when the request fails.
    assertEquals(102, this.no);
    return this.errno;
  }
  
  @Test
  public void handsTheServersAnswerToTheListener()
    throws Exception
  {
    assertEquals(0, send(this.server.url(), "device-1"));
    assertEquals(102, this.response.getInt("no"));
    assertEquals(5, this.server.total("device-1"));
  }
  
  @Test
  public void reportsEachKindOfFailure()
    throws Exception
  {
    String bad = "http://127.0.0.1:" + this.badServer.getAddress().getPort();
    // Expected codes are the HTTP 404 itself, -102 for an unparsable body, 704 for a missing
    // errno, 1 for a server refusal, 700 for a refused connection and 711 with no network.
    assertEquals(404, send(bad + "/missing", "device-1"));
    assertEquals(-102, send(bad + "/malformed", "device-1"));
    assertEquals(704, send(bad + "/noerrno", "device-1"));
    assertEquals(1, send(this.server.url(), ""));
    // Binding port 0 and then closing leaves a free port that nothing listens on, so the
    // connection is refused.
    ServerSocket socket = new ServerSocket(0);
    int closedPort = socket.getLocalPort();
    socket.close();
    assertEquals(700, send("http://127.0.0.1:" + closedPort + "/proxy", "device-1"));
    ConnectivityManager cm = (ConnectivityManager)RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
    // The server is still up, so 711 can come only from the disconnected network state.
    for (NetworkInfo info : cm.getAllNetworkInfo()) {
      shadowOf(info).setConnectionStatus(NetworkInfo.State.DISCONNECTED);
    }
    assertEquals(711, send(this.server.url(), "device-1"));
  }
}
