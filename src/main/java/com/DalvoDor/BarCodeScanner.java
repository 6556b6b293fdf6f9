/*
 * Scans barcodes with the camera, accepting only the formats whose bit flags are set in the
 * "formats" extra, which defaults to all of them. The first decode or error sets the activity
 * result and finishes. A decode returns RESULT_OK with a "text" extra, an error returns
 * RESULT_FIRST_USER with a "message" extra, and AppActivity reads both as request code 3.
 */
package com.DalvoDor;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.budiyev.android.codescanner.CodeScanner;
import com.budiyev.android.codescanner.CodeScannerView;
import com.google.zxing.BarcodeFormat;

import java.util.Vector;

public class BarCodeScanner extends Activity
{
  public static final String ACTION_SCAN       = "com.DalvoDor.SCAN";
  
  // Bit flags for the "formats" extra
  public static final int    ANY_CODE          = 0xFFFF;

  /**
   * Flags combine with OR, e.g. QR_CODE|EAN_13 is 0x0021; ANY_CODE sets every one of these nine
   * bits.
   */
  public static final int    QR_CODE           = 0x0001;
  public static final int    DATA_MATRIX       = 0x0002;
  public static final int    UPC_E             = 0x0004;
  public static final int    UPC_A             = 0x0008;
  public static final int    EAN_8             = 0x0010;
  public static final int    EAN_13            = 0x0020;
  public static final int    CODE_128          = 0x0040;
  public static final int    CODE_39           = 0x0080;
  public static final int    ITF               = 0x0100;

  private CodeScanner        codeScanner;

  @Override
  protected void onCreate(Bundle savedInstanceState) 
  {
    super.onCreate(savedInstanceState);

    int               formats = getIntent().getIntExtra("formats", ANY_CODE);
    boolean           shutter = getIntent().getBooleanExtra("useShutter", false);
    
    setContentView(R.layout.barcode_scanner);
    CodeScannerView scannerView = findViewById(R.id.scanner_view);
    codeScanner = new CodeScanner(this, scannerView);
    
    Vector<BarcodeFormat> acceptedFormats = new Vector<BarcodeFormat>();
     
    // Each bit is tested on its own, so 0x0021 accepts QR_CODE and EAN_13; a value with none of
    // these bits set leaves the list empty.
    if ((formats&QR_CODE) > 0)
      acceptedFormats.add(BarcodeFormat.QR_CODE);
    if ((formats&DATA_MATRIX) > 0)
      acceptedFormats.add(BarcodeFormat.DATA_MATRIX);
    if ((formats&UPC_E) > 0)
      acceptedFormats.add(BarcodeFormat.UPC_E);
    if ((formats&UPC_A) > 0)
      acceptedFormats.add(BarcodeFormat.UPC_A);
    if ((formats&EAN_8) > 0)
      acceptedFormats.add(BarcodeFormat.EAN_8);
    if ((formats&EAN_13) > 0)
      acceptedFormats.add(BarcodeFormat.EAN_13);
    if ((formats&CODE_128) > 0)
      acceptedFormats.add(BarcodeFormat.CODE_128);
    if ((formats&CODE_39) > 0)
      acceptedFormats.add(BarcodeFormat.CODE_39);
    if ((formats&ITF) > 0)
      acceptedFormats.add(BarcodeFormat.ITF);
    
    codeScanner.setFormats(acceptedFormats);

    // CALLBACK
    codeScanner.setDecodeCallback(result -> scanSucceeded(result.getText()));    
    codeScanner.setErrorCallback(error -> scanFailed(error.getLocalizedMessage()));
    
    // A tap restarts the preview, for example after it has stopped.
    scannerView.setOnClickListener(view -> {codeScanner.startPreview();});
  }
  
  @Override
  protected void onResume()
  {
    super.onResume();
    
    // The preview starts in onResume and the camera is released in onPause, so it is held only
    // while the activity is in the foreground.
    codeScanner.startPreview();
  }

  @Override
  protected void onPause()
  {
    codeScanner.releaseResources();

    super.onPause();
  }

  private void scanSucceeded(String result)
  {
    Intent data = new Intent().putExtra("text", result);
    setResult(RESULT_OK, data);
 
    finish();
  }

  private void scanFailed(String error)
  {
    Intent data = new Intent().putExtra("message", error);    
    // RESULT_FIRST_USER tells a scan error apart from RESULT_CANCELED, which comes back when the
    // user leaves without scanning.
    setResult(RESULT_FIRST_USER, data);
    finish();
  }
}
