/*
 * Runs on the SDK handler and sends the add time once it reaches 5 and an address is known.
 */
package com.evmeria.sdk;

final class ReportCheckRunnable
  implements Runnable
{
  final HeartbeatTask task;
  
  ReportCheckRunnable(HeartbeatTask task)
  {
    this.task = task;
  }
  
  @Override
  public final void run()
  {
    if ((SDK.addTime >= 5) && (SDK.hasAddress)) {
      SDK.storeReporter.sendAddTime(SDK.getDeviceId(), SDK.addTime);
    }
  }
}
