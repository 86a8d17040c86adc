/*
 * Sends the SDK's current add time with no threshold check.
 */
package com.evmeria.sdk;

final class TimeReportRunnable
  implements Runnable
{
  @Override
  public final void run()
  {
    SDK.storeReporter.sendAddTime(SDK.getDeviceId(), SDK.addTime);
  }
}
