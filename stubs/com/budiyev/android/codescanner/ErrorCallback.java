// Stand-in for the code scanner library's ErrorCallback (not served): the camera failed.
package com.budiyev.android.codescanner;

public interface ErrorCallback
{
  void onError(Throwable error);
}
