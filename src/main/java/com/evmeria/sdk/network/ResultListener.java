package com.evmeria.sdk.network;

import org.json.JSONObject;

public abstract interface ResultListener
{
  public abstract void onResult(int no, int errno, JSONObject response);
}
