/*
 * Calls HttpRequestTask makes on its worker thread as a request moves forward.
 */
package com.evmeria.sdk.network;

interface RequestCallback
{
  void onHeaders();
  
  void onComplete(int status);
  
  void onError(int errorCode);
}
