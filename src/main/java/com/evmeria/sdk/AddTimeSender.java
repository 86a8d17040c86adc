/*
 * Reports accumulated seconds to the server as a JSON request with code 102, and handles the reply
 * in onResult. sendAddTime builds a payload holding the device id, the seconds and a 32-character
 * serial, then hands it to a RequestManager that is created on first use and whose listener is
 * this object. The static sending flag blocks any new send until onResult clears it, so across all
 * instances at most one report waits for an answer at a time. onResult records the server time,
 * stores a name or an address list for request codes 101 and 99, and passes the error code on to
 * the notifier.
 */
package com.evmeria.sdk;

import android.util.Log;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Random;

import org.json.JSONObject;

import com.evmeria.sdk.network.RequestManager;
import com.evmeria.sdk.network.ResultListener;

public final class AddTimeSender
  implements ResultListener
{
  private NotifyListener notifier = null;
  RequestManager client = null;
  private String serverTime = "";
  String name = "";
  String sessionId = "";
  /**
   * Static, so it is shared by every instance: set in sendAddTime and cleared in onResult.
   */
  static boolean sending = false;
  private int retries = 0;
  
  protected AddTimeSender(NotifyListener notifier)
  {
    this.notifier = notifier;
  }
  
  protected final synchronized boolean sendAddTime(String deviceId, int accumulatedSeconds)
  {
    // A zero or negative total is not sent, and sending is left untouched.
    if (accumulatedSeconds <= 0) {
      return false;
    }
    if (this.client == null) {
      this.client = new RequestManager();
    }
    // While a report is pending this call does nothing and returns false, so the caller keeps its
    // count for a later attempt.
    if (sending) {
      return false;
    }
    this.client.listener = this;
    sending = true;
    
    // serial number: MD5 of device id, time and a random value, kept to its last 32 characters
    String nonce = SDK.getDeviceId() + System.currentTimeMillis() + nonce();
    String digest = md5(nonce);
    if ((digest != null) && (!digest.isEmpty())) {
      nonce = digest;
    }
    // md5 yields exactly 32 hex characters, so this trim only matters when it returned null and
    // the raw concatenation is kept; only its last 32 characters are used then.
    if (nonce.length() > 32) {
      nonce = nonce.substring(nonce.length() - 32, nonce.length());
    }
    StringBuilder payload = new StringBuilder();
    payload.append("{\"no\":").append(102);
    payload.append(",\"imei\":\"").append(deviceId).append("\"");
    payload.append(",\"tl\":").append(accumulatedSeconds);
    payload.append(",\"sn\":\"").append(nonce).append("\"");
    payload.append("}");
    
    String json = payload.toString();
    Log.e("SendAddTime", json + "," + sending + "," + Thread.currentThread().getId());
    this.client.send(102, "", json.getBytes());
    return true;
  }
  
  /**
   * Returns the hash code of a fixed prefix joined with a random int, which serves only as extra
   * input to the serial.
   */
  private static int nonce()
  {
    int random = 0;
    try
    {
      random = new Random().nextInt();
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    return ("adfafadfadf" + random).hashCode();
  }
  
  private static String md5(String value)
  {
    try
    {
      MessageDigest md = MessageDigest.getInstance("MD5");
      md.update(value.getBytes());
      byte[] b = md.digest();
      StringBuffer buf = new StringBuffer("");
      for (int offset = 0; offset < b.length; offset++)
      {
        int i = b[offset];
        // Java bytes are signed, so adding 256 maps -1 to 255, which prints as "ff".
        if (i < 0) {
          i += 256;
        }
        // Pads values below 16, so 10 becomes "0a"; every byte gives two digits and the digest
        // gives 32.
        if (i < 16) {
          buf.append("0");
        }
        buf.append(Integer.toHexString(i));
      }
      return buf.toString();
    }
    catch (NoSuchAlgorithmException e)
    {
      e.printStackTrace();
    }
    return null;
  }
  
  @Override
  public final void onResult(int no, int errno, JSONObject response)
  {
    this.serverTime = "";
    // Cleared before the response is checked, so a failed or empty reply still lets the next
    // report go out.
    sending = false;
    Log.e("SendAddTime", System.currentTimeMillis() + "," + sending);
    if (response != null)
    {
      this.serverTime = response.optString("tm");
      if (errno == 0) {
        try
        {
          if (no == 101) {
            this.name = response.getString("name");
          } else if (no == 99)
          {
            String addrs = response.toString();
            if ((addrs != null) && (!addrs.isEmpty())) {
              SDK.saveAddrList(addrs);
            }
          }
        }
        catch (Exception e)
        {
          e.printStackTrace();
        }
      }
    }
    if (this.notifier != null) {
      this.notifier.OnNotify(errno, no);
    }
  }
}
