/*
 * Callback that receives an error number and a request number.
 */
package com.evmeria.sdk;

public interface NotifyListener
{
  void OnNotify(int errno, int no);
}
