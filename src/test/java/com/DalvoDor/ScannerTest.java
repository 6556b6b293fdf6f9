/*
 * Runs BarCodeScanner and AppActivity under Robolectric, with the camera frame supplied as an
 * image file named by the codescanner.frame property. A QR code is rendered into that frame; a
 * scan is accepted only when the code's format is in the requested bitmask, and its text then
 * travels through AppActivity to the page.
 */
package com.DalvoDor;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScannerTest
{
  @After
  public void tearDown()
  {
    // Clears the frame, so that a later test sees no camera.
    System.clearProperty("codescanner.frame");
  }

  BarCodeScanner scan(int formats)
  {
    // Builds the scanner with the formats bitmask passed in the extra "formats".
    return Robolectric.buildActivity(BarCodeScanner.class, new Intent(BarCodeScanner.ACTION_SCAN).putExtra("formats", formats)).setup().get();
  }

  @Test
  public void scannerAnswersWithTheCodeOfAnAcceptedFormat() throws Exception
  {
    BitMatrix m = new MultiFormatWriter().encode("DalvoDor-42", BarcodeFormat.QR_CODE, 200, 200);
    BufferedImage img = new BufferedImage(200, 200, BufferedImage.TYPE_INT_RGB);
    for (int x = 0; x < 200; x++)
      for (int y = 0; y < 200; y++)
        img.setRGB(x, y, m.get(x, y) ? 0 : 0xFFFFFF);
    File frame = File.createTempFile("frame", ".png");
    ImageIO.write(img, "png", frame);
    System.setProperty("codescanner.frame", frame.getPath());

    BarCodeScanner found = scan(BarCodeScanner.QR_CODE | BarCodeScanner.EAN_13);
    assertTrue(found.isFinishing());
    assertEquals(Activity.RESULT_OK, shadowOf(found).getResultCode());
    assertEquals("DalvoDor-42", shadowOf(found).getResultIntent().getStringExtra("text"));
    // With only EAN_13 allowed, the QR code is not decoded, and the scanner stays open.
    assertFalse(scan(BarCodeScanner.EAN_13).isFinishing());

    AppActivity app = Robolectric.buildActivity(AppActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
    IDWebView web = app.viewController.mainSvc.WebUI;
    shadowOf(web).getWebViewClient().onPageFinished(web, web.getUrl());
    // Request code 3 hands the result to the page, which must receive OnBarcodeScanResult with the
    // text and null.
    app.onActivityResult(3, Activity.RESULT_OK, shadowOf(found).getResultIntent());
    assertTrue(shadowOf(web).getLastEvaluatedJavascript().endsWith("OnBarcodeScanResult(\"DalvoDor-42\", null)"));
  }

  @Test
  public void scannerWithoutACameraFrameAnswersWithAMessage()
  {
    // Without a frame, the scanner answers RESULT_FIRST_USER with the error message.
    BarCodeScanner failed = scan(BarCodeScanner.ANY_CODE);
    assertEquals(Activity.RESULT_FIRST_USER, shadowOf(failed).getResultCode());
    assertEquals("No camera frame", shadowOf(failed).getResultIntent().getStringExtra("message"));
  }
}
