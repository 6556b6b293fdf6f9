// Stand-in for the code scanner library's CodeScannerView (not served): the view the layout places.
package com.budiyev.android.codescanner;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class CodeScannerView extends FrameLayout
{
  public CodeScannerView(Context context)
  {
    super(context);
  }

  public CodeScannerView(Context context, AttributeSet attrs)
  {
    super(context, attrs);
  }
}
