package com.evmeria.sdk.example;

import android.app.Application;

import com.evmeria.sdk.SDK;

// the start an app writes: the SDK begins with the app and counts its time
public final class ExampleApplication
  extends Application
{
  @Override
  public final void onCreate()
  {
    super.onCreate();
    SDK.init(this);
    // With autoPlay on, the tests show added time is counted and reported.
    SDK.autoPlay = true;
  }
}
