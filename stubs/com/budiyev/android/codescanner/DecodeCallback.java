// Stand-in for the code scanner library's DecodeCallback (not served): a code was found.
package com.budiyev.android.codescanner;

import com.google.zxing.Result;

public interface DecodeCallback
{
  void onDecoded(Result result);
}
