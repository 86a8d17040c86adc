/*
 * Timer task that adds one to the SDK's total time on each run, and to its add time while autoPlay
 * is set, then posts a report check.
 */
package com.evmeria.sdk;

import java.util.TimerTask;

final class HeartbeatTask extends TimerTask
{
  final SDK sdk;
  
  HeartbeatTask(SDK sdk)
  {
    this.sdk = sdk;
  }
  
  @Override
  public final void run()
  {
    SDK.totalTime += 1;
    if (SDK.autoPlay) {
      SDK.addTime += 1;
    }
    SDK.onTimerTick();
    SDK.handler.post(new ReportCheckRunnable(this));
  }
}
