package com.evmeria.sdk.network;

abstract interface RequestCallback
{
  public abstract void onHeaders();
  
  public abstract void onComplete(int status);
  
  public abstract void onError(int errorCode);
}
