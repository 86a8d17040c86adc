package com.evmeria.sdk;

public abstract interface NotifyListener
{
  public abstract void OnNotify(int errno, int no);
}
