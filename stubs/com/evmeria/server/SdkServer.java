/*
 * Stand-in for the SDK's server (http://sdk-server.example/proxy), which cannot be had here.
 * It listens on 127.0.0.1 and a free port and answers the one request the SDK sends,
 * no 102: it adds "tl" seconds to the total of "imei" when the request is sound and new.
 */
package com.evmeria.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public final class SdkServer
{
  private final HttpServer server;
  private final Map<String, Integer> totals = new HashMap<String, Integer>();
  private final Set<String> serials = new HashSet<String>();
  
  public SdkServer()
    throws IOException
  {
    this.server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    this.server.createContext("/proxy", exchange -> answer(exchange));
    this.server.start();
  }
  
  public final String url()
  {
    return "http://127.0.0.1:" + this.server.getAddress().getPort() + "/proxy";
  }
  
  public final synchronized int total(String imei)
  {
    Integer total = this.totals.get(imei);
    return total == null ? 0 : total;
  }
  
  public final void stop()
  {
    this.server.stop(0);
  }
  
  private void answer(HttpExchange exchange)
    throws IOException
  {
    String request = read(exchange.getRequestBody());
    int no = 0;
    int errno;
    try
    {
      JSONObject json = new JSONObject(request);
      no = json.optInt("no");
      errno = (no == 102) ? addTime(json.optString("imei"), json.optInt("tl"), json.optString("sn")) : 1;
    }
    catch (JSONException e)
    {
      errno = 1;
    }
    String response = "{\"no\":" + no + ",\"errno\":" + errno + ",\"tm\":\"" + System.currentTimeMillis() / 1000L + "\"}";
    System.out.println("SdkServer got " + request + " and answered " + response);
    byte[] body = response.getBytes("UTF-8");
    exchange.sendResponseHeaders(200, body.length);
    OutputStream out = exchange.getResponseBody();
    out.write(body);
    out.close();
  }
  
  // 0 when the report is taken; 1 when it is malformed; 2 when its serial number was seen before
  private synchronized int addTime(String imei, int seconds, String serial)
  {
    if ((imei.isEmpty()) || (seconds <= 0) || (!serial.matches("[0-9a-f]{32}"))) {
      return 1;
    }
    if (!this.serials.add(serial)) {
      return 2;
    }
    this.totals.put(imei, total(imei) + seconds);
    return 0;
  }
  
  private static String read(InputStream in)
    throws IOException
  {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    byte[] buffer = new byte[4096];
    int size;
    while ((size = in.read(buffer)) != -1) {
      bytes.write(buffer, 0, size);
    }
    return bytes.toString("UTF-8");
  }
}
