/*
 * Sends each request as a POST to proxyUrl on a new HttpRequestTask thread and turns the worker
 * callbacks into a single ResultListener call. send stores the request code and payload and starts
 * the worker. onHeaders checks the status and size and hands the worker a response buffer, and
 * onComplete parses the body as JSON and checks its errno. Each outcome is posted to the handler
 * through RequestFinishRunnable, so the listener runs on the handler's thread.
 */
package com.evmeria.sdk.network;

import android.os.Handler;
import android.util.Log;

import org.apache.http.HttpStatus;
import org.apache.http.entity.ByteArrayEntity;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public final class RequestManager
  implements RequestCallback
{
  public static String proxyUrl = "http://sdk-server.example/proxy";
  public ResultListener listener;
  /**
   * A Handler built with no arguments binds to the looper of the thread that constructs this
   * manager.
   */
  final Handler handler = new Handler();
  final Runnable notifier = new RequestFinishRunnable(this);
  HttpRequestTask worker = null;
  JSONObject response;
  byte[] responseBody = null;
  int no = 0;
  int errorCode;
  private String tag;
  private byte[] payload;
  boolean busy = false;
  private boolean hasPayload;
  
  public final void send(int no, String tag, byte[] payload)
  {
    this.no = no;
    this.tag = tag;
    this.hasPayload = true;
    this.payload = payload;
    
    if (this.worker != null) {
      this.worker = null;
    }
    if (this.hasPayload)
    {
      this.worker = new HttpRequestTask(this, HttpMethod.POST);
      this.worker.requestEntity = new ByteArrayEntity(this.payload);
    }
    else
    {
      this.worker = new HttpRequestTask(this, HttpMethod.GET);
    }
    this.responseBody = null;
    this.busy = true;
    this.worker.url = proxyUrl;
    Log.e("Request:%s", proxyUrl);
    this.worker.accept = "text/html,application/xml";
    
    this.worker.running = true;
    this.worker.connected = false;
    this.worker.thread = new Thread(this.worker);
    this.worker.thread.start();
  }
  
  @Override
  public final void onHeaders()
  {
    int statusCode = 0;
    if ((this.worker.connected) && (this.worker.response != null)) {
      statusCode = this.worker.response.getStatusLine().getStatusCode();
    }
    // Only 200 and 206 go on; any other status, including 0 when the worker did not connect, goes
    // to onError with the status as its code.
    if ((statusCode == HttpStatus.SC_OK) || (statusCode == HttpStatus.SC_PARTIAL_CONTENT))
    {
      boolean ret = true;
      int length = 0;
      if ((this.worker.connected) && (this.worker.entity != null)) {
        // getContentLength returns a long, and -1 when the length is unknown.
        length = (int)this.worker.entity.getContentLength();
      }
      // chunked bodies without a length get a fixed buffer; oversized bodies are refused
      if ((length <= 0) && (this.worker.response.getEntity().isChunked())) {
        // A chunked body with length -1 gets 204800 bytes; a declared length of 2000000 exceeds
        // 1024000 and is refused.
        length = 204800;
      }
      if (length <= 0) {
        ret = false;
      } else if (length > 1024000) {
        ret = false;
      }
      if (ret)
      {
        // One byte more than expectedLength, so the final byte stays zero; JSONTokener reads only
        // the first value, so trailing zeros do not affect parsing.
        this.responseBody = new byte[length + 1];
        this.worker.buffer = this.responseBody;
        this.worker.expectedLength = length;
        return;
      }
    }
    onError(statusCode);
  }
  
  @Override
  public final void onComplete(int status)
  {
    JSONObject jsonResponse = null;
    if (status == 0)
    {
      String resp = new String(this.responseBody);
      JSONTokener jsonParser = new JSONTokener(resp);
      try
      {
        this.response = ((JSONObject)jsonParser.nextValue());
      }
      catch (JSONException e)
      {
        e.printStackTrace();
        onError(-102);
        return;
      }
      jsonResponse = this.response;
      if (jsonResponse != null)
      {
        // Request code 200 counts as success for any JSON object, without an errno check.
        if (this.no == 200)
        {
          this.tag = null;
          this.responseBody = null;
          this.busy = false;
          if (this.listener != null)
          {
            this.errorCode = 0;
            this.handler.post(this.notifier);
          }
          return;
        }
        try
        {
          // The value is discarded, but a missing or non-numeric "no" throws and reports 704.
          jsonResponse.getInt("no");
          int errno = jsonResponse.getInt("errno");
          if (errno == 0)
          {
            this.tag = null;
            this.responseBody = null;
            this.busy = false;
            if (this.listener != null)
            {
              this.errorCode = errno;
              this.handler.post(this.notifier);
            }
            return;
          }
          // A nonzero errno from the server is passed on as the error code.
          onError(errno);
          return;
        }
        catch (Exception e)
        {
          onError(704);
          return;
        }
      }
    }
    // Reached when status is nonzero or the parsed value is null; a worker status such as 714 is
    // reported here as 704.
    onError(704);
  }
  
  @Override
  public final void onError(int errorCode)
  {
    // With no listener, nothing is posted, so RequestFinishRunnable does not run and the worker
    // keeps its state.
    if (this.listener != null)
    {
      this.errorCode = errorCode;
      this.handler.post(this.notifier);
    }
  }
}
