/*
 * Receives the request code, the error code (0 on success) and the parsed JSON object when a
 * request ends.
 */
package com.evmeria.sdk.network;

import org.json.JSONObject;

public interface ResultListener
{
  void onResult(int no, int errno, JSONObject response);
}
