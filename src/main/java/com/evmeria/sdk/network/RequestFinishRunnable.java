/*
 * Posted to RequestManager's handler to end a request. It stops the worker and waits up to one
 * second for its thread, clears the worker's state, then delivers no, errorCode and response to
 * the listener. The listener is called even when no worker exists.
 */
package com.evmeria.sdk.network;

final class RequestFinishRunnable
  implements Runnable
{
  final RequestManager manager;
  
  RequestFinishRunnable(RequestManager manager)
  {
    this.manager = manager;
  }
  
  @Override
  public final void run()
  {
    if (this.manager.worker != null)
    {
      this.manager.responseBody = null;
      this.manager.busy = false;
      HttpRequestTask worker = this.manager.worker;
      // Clearing running ends the worker's read loop; join gives up after 1000 ms if the thread
      // has not finished.
      worker.running = false;
      try
      {
        worker.thread.join(1000L);
      }
      catch (InterruptedException e)
      {
        e.printStackTrace();
      }
      worker.thread = null;
      worker.connected = false;
      worker.response = null;
      worker.entity = null;
      worker.client = null;
      this.manager.worker = null;
    }
    this.manager.listener.onResult(this.manager.no, this.manager.errorCode, this.manager.response);
  }
}
