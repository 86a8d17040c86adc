/*
 * Runs one HTTP request on its own thread and streams the body into a buffer that its callback
 * supplies. run checks the URL, the callback and connectivity; execute then builds the client and
 * request, sends it, and calls onHeaders. The callback answers by setting buffer and
 * expectedLength. The read loop waits until a buffer appears, fills it, and reports onComplete, or
 * onError with codes 711, 700 or 714. The fields are package-visible because RequestManager and
 * RequestFinishRunnable set and clear them directly, and clearing running ends the loop.
 */
package com.evmeria.sdk.network;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.params.CookiePolicy;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpProtocolParams;

public final class HttpRequestTask
  implements Runnable
{
  private HttpMethod method;
  private RequestCallback callback;
  String accept;
  private String range;
  String url;
  HttpResponse response;
  HttpEntity entity;
  HttpClient client;
  Thread thread;
  boolean connected;
  boolean running;
  byte[] buffer;
  int expectedLength;
  ByteArrayEntity requestEntity;
  
  public HttpRequestTask(RequestCallback callback, HttpMethod method)
  {
    this.callback = callback;
    this.response = null;
    this.entity = null;
    this.client = null;
    this.thread = null;
    this.url = null;
    this.range = null;
    this.accept = null;
    this.connected = false;
    this.running = false;
    this.method = method;
  }
  
  private boolean execute()
  {
    try
    {
      // Reset so a failed attempt leaves connected false; RequestManager.onHeaders checks it
      // before it reads the response.
      this.connected = false;
      // A client built on an earlier call is reused; RequestFinishRunnable sets it back to null.
      if (this.client == null)
      {
        BasicHttpParams httpParams = new BasicHttpParams();
        // Both connecting and waiting for data time out after 20 seconds.
        HttpConnectionParams.setConnectionTimeout(httpParams, 20000);
        HttpConnectionParams.setSoTimeout(httpParams, 20000);
        HttpConnectionParams.setSocketBufferSize(httpParams, 8192);
        
        HttpClientParams.setRedirecting(httpParams, true);
        
        HttpProtocolParams.setVersion(httpParams, HttpVersion.HTTP_1_1);
        
        this.client = new DefaultHttpClient(httpParams);
        HttpClientParams.setCookiePolicy(this.client.getParams(), CookiePolicy.BROWSER_COMPATIBILITY);
      }
      HttpRequestBase request = null;
      if (this.method == HttpMethod.GET) {
        request = new HttpGet(this.url);
      } else if (this.method == HttpMethod.POST)
      {
        request = new HttpPost(this.url);
        ((HttpPost)request).setEntity(this.requestEntity);
      }
      request.addHeader("Connection", "Keep-Alive");
      request.addHeader("User-Agent", "szdv");
      if (this.accept == null) {
        request.addHeader("Accept", "*/*");
      } else {
        request.addHeader("Accept", this.accept);
      }
      if (this.range == null) {
        // With no explicit range, the request asks for the whole body from byte 0.
        request.addHeader("RANGE", "bytes=0-");
      } else {
        request.addHeader("RANGE", this.range);
      }
      this.response = this.client.execute(request);
      int statusCode = this.response.getStatusLine().getStatusCode();
      // A 417 status counts as failure and skips onHeaders; every other status, errors included,
      // reaches onHeaders, which decides.
      if (statusCode == HttpStatus.SC_EXPECTATION_FAILED) {
        return false;
      }
      this.connected = true;
      this.entity = this.response.getEntity();
      // onHeaders runs on this worker thread before execute returns, so the buffer may already be
      // set when the read loop starts.
      this.callback.onHeaders();
    }
    catch (Exception ex)
    {
      Log.e("SendHttpRequest", ex.toString());
      return false;
    }
    return true;
  }
  
  @Override
  public final void run()
  {
    if ((this.url == null) || (this.callback == null)) {
      return;
    }
    if (!NetworkState.getInstance().isConnected())
    {
      this.callback.onError(711);
      return;
    }
    boolean ret = execute();
    // If running was cleared meanwhile, the result is dropped with no callback.
    if (!this.running) {
      return;
    }
    if (!ret)
    {
      this.callback.onError(700);
      return;
    }
    // A response with no entity ends the request with no callback.
    if (this.entity == null) {
      return;
    }
    InputStream input = null;
    try
    {
      input = this.entity.getContent();
    }
    catch (IllegalStateException e)
    {
      this.callback.onError(714);
      return;
    }
    catch (IOException e)
    {
      this.callback.onError(714);
      return;
    }
    if (input == null) {
      return;
    }
    int wholeSize = 0;
    try
    {
      // waits until the callback hands over a buffer, then fills it with the body
      while (this.running) {
        // No buffer yet, either before onHeaders supplies one or after a completed fill, so the
        // loop polls every 100 ms.
        if (this.buffer == null)
        {
          Thread.sleep(100L);
        }
        else
        {
          // Reads into the remaining space: with expectedLength 500 and 200 bytes already read, it
          // asks for up to 300 bytes at offset 200.
          int size = input.read(this.buffer, wholeSize, this.expectedLength - wholeSize);
          if (size > 0)
          {
            wholeSize += size;
            // A full buffer resets the state and reports success; the loop then idles until
            // running is cleared.
            if (wholeSize == this.expectedLength)
            {
              this.expectedLength = 0;
              this.buffer = null;
              wholeSize = 0;
              this.callback.onComplete(0);
            }
            else if (wholeSize > this.expectedLength)
            {
              this.callback.onComplete(714);
              break;
            }
          }
          else if (size == -1)
          {
            // End of stream before the buffer is full: a chunked body was sized by a fixed guess,
            // so a partial fill counts as success, while a short body of known length is error
            // 714.
            if (this.entity.isChunked())
            {
              this.expectedLength = 0;
              this.buffer = null;
              wholeSize = 0;
              this.callback.onComplete(0);
            }
            else
            {
              this.callback.onComplete(714);
              break;
            }
          }
        }
      }
      input.close();
    }
    catch (Exception ex)
    {
      ex.printStackTrace();
      this.callback.onComplete(714);
    }
  }
}
