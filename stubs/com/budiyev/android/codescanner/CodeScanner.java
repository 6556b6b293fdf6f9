// Stand-in for the code scanner library's CodeScanner (not served), which drives a camera (a device).
// The camera's frame is the image file named by the system property "codescanner.frame"; it is decoded
// with zxing core, limited to the formats set. No frame gives the error callback.
package com.budiyev.android.codescanner;

import android.content.Context;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

public class CodeScanner
{
  private List<BarcodeFormat> formats;
  private DecodeCallback decodeCallback;
  private ErrorCallback errorCallback;

  public CodeScanner(Context context, CodeScannerView view)
  {
  }

  public void setFormats(List<BarcodeFormat> formats) { this.formats = formats; }
  public void setDecodeCallback(DecodeCallback callback) { decodeCallback = callback; }
  public void setErrorCallback(ErrorCallback callback) { errorCallback = callback; }

  public void startPreview()
  {
    try
    {
      String frame = System.getProperty("codescanner.frame");
      BufferedImage img = (frame == null) ? null : ImageIO.read(new File(frame));

      if (img == null)
        throw new Exception("No camera frame");

      int w = img.getWidth(), h = img.getHeight();
      int[] pixels = img.getRGB(0, 0, w, h, null, 0, w);
      Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);

      hints.put(DecodeHintType.POSSIBLE_FORMATS, formats);
      hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
      try
      {
        decodeCallback.onDecoded(new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, pixels))), hints));
      }
      catch (NotFoundException e)
      {
        // No code of the formats set in this frame: the preview goes on
      }
    }
    catch (Exception e)
    {
      errorCallback.onError(e);
    }
  }

  public void releaseResources()
  {
  }
}
