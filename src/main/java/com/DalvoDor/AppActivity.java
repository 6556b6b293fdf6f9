/*
 * Runs as the app's main activity. onCreate sets up Glb, the worker manager and the view
 * controller, then makes the Data folder and readies the databases folder. If a pending
 * ".partial-migration" folder exists, it is swapped in for the databases folder. Launch and new
 * intents go either to notification handling or to URL handling, and both reach the main service
 * only if it exists and its GUID matches. Lifecycle, permission and activity-result callbacks are
 * passed on to the view controller or its main service, and isInBackground follows stop and
 * restart.
 */
package com.DalvoDor;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;

import java.io.File;
import java.net.URI;
import java.util.HashMap;

public class AppActivity extends Activity 
{  
  public ViewController viewController;  
  public WorkerManager wrkMan;  
  public boolean isInBackground = false;

  public void onCreate(Bundle savedInstanceState) 
  {
    super.onCreate(savedInstanceState);
    
    this.setContentView(R.layout.main);
    
    
    // The handlers below reach the view controller through Glb.getViewController(), not through
    // the viewController field.
    Glb.init(this);
    
    wrkMan = new WorkerManager();
    
    viewController = new ViewController();     
    
    // Create, if necessary, DATA and DATABASES dirs.
    try
    {
      Glb.createFolder(getFilesDir() + "/Data");
    } 
    catch (Exception e) 
    {
      Glb.DLog("[Main::init] Can't create DATA dir: " + e);
    }
    try
    {
      // A pending ".partial-migration" folder replaces the databases folder
      String databasesFolder = Glb.getDatabasePath(" ").getAbsolutePath().trim();
      //drop the trailing separator
      File partialMigration = new File(databasesFolder.substring(0, databasesFolder.length()-1) + ".partial-migration");
      if (partialMigration.exists())
      {
        //change name to databases.old
        File databases = new File(databasesFolder);
        // The current folder is moved aside to ".old" first, so its name is free when the
        // migration folder is renamed onto it.
        databases.renameTo(new File(databasesFolder.substring(0, databasesFolder.length()-1) + ".old"));
        //switch names: point .partial-migration to databases
        partialMigration.renameTo(new File(databasesFolder));
      }
      else
      {
        Glb.createFolder(databasesFolder);
      }
    }
    catch (Exception e)
    {
      Glb.DLog("[Main::init] Can't create DATABASES dir: " + e);
    }
    
    // The launch intent gets the same checks as intents delivered later to onNewIntent.
    checkForNotification(getIntent());
  }

  protected void onNewIntent( Intent intent ) 
  {
    checkForNotification(intent);
  }

  private void checkForNotification(Intent intent)
  {      
    if (GcmBroadcastReceiver.RECEIVE_NOTIFICATION.equals(intent.getAction()))
    {
      Glb.DLog("[Main::checkForNotification] Started with a local/remote notification");
      Bundle b = intent.getExtras();
      handleNotification(b.getString(GcmBroadcastReceiver.EXTRA_GUID), b.getString(GcmBroadcastReceiver.EXTRA_TITLE), b.getString(GcmBroadcastReceiver.EXTRA_TEXT), b.getString(GcmBroadcastReceiver.EXTRA_PAYLOAD));
    }
    else if (intent.getData() != null)
      handleOpenURL(URI.create(intent.getData().toString()));
  }
  
  public void handleNotification(String serviceGUID, String title,  String text,  String payload)
  {
    Glb.DLog(String.format("[Main::handleNotification] Received notification\n  ServiceGUID = %s\n  TITLE = %s\n  TEXT = %s\n  PAYLOAD = %s", serviceGUID, title, text, payload));
    
    // The notification is dropped, and only logged, unless a GUID is given, the main service
    // exists and its GUID matches exactly.
    if (serviceGUID == null)
    {
      Glb.DLog("[Main::handleNotification] ServiceGUID is missing. Notification lost");
      return;
    }
    
    if (Glb.getViewController().mainSvc == null)
    {
      Glb.DLog("[Main::handleNotification] Main service is not ready yet. Notification lost");
      return;
    }
    
    if (!Glb.getViewController().mainSvc.GUID.equals(serviceGUID))
    {
      Glb.DLog(String.format("[Main::handleNotification] Received notification for service with GUID %s but main service has GUID %s. Notification lost", serviceGUID, Glb.getViewController().mainSvc.GUID));
      return;
    }
    
    Glb.getViewController().mainSvc.OnReceiveNotification(title,  text,  payload);
  }
  
  public void handleNotificationRegistration()
  {
    Glb.DLog("[Main::handleNotificationRegistration] Received new token notification");
    if (Glb.getViewController().mainSvc != null)
      Glb.getViewController().mainSvc.NotifyNotificationRegistration(null);
  }


  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) 
  {
    // permissions and grantResults are parallel arrays, so each permission gets its own "GRANTED"
    // or "DENIED" callback.
    for (int i = 0; i < permissions.length; i++)
      Glb.getViewController().OnCheckPermissionResult(permissions[i], (grantResults[i] == PackageManager.PERMISSION_GRANTED) ? "GRANTED" : "DENIED");
  }


  public boolean handleOpenURL(URI url) 
  {
    if (url == null)
      return false;

    Glb.DLog("[Main::handleOpenURL] URL = " + url);

    if (url.getHost().compareToIgnoreCase("STARTSVC") == 0) 
    {
      String query = url.getQuery();

      // Only a STARTSVC host with a query of more than 10 characters starting with GUID= is
      // accepted. For example, "guid=ABC123" has 11 characters and a case-insensitive prefix
      // match, so guid is "ABC123" and must match the main service's GUID to show it.
      if (query != null && query.length() > 10 && query.substring(0, 5).compareToIgnoreCase("GUID=") == 0) 
      {
        String guid = query.substring(5);

        if (Glb.getViewController().mainSvc != null) 
        {
          if (Glb.getViewController().mainSvc.GUID.compareToIgnoreCase(guid) == 0) 
          {
            Glb.getViewController().mainSvc.show(false);

            return true;
          }
        }
      }
    }

    // Every URL that was not accepted falls through to this "Invalid URL" alert; its OK button
    // only dismisses it.
    AlertDialog alert = new AlertDialog.Builder(Glb.theApp).create();

    alert.setTitle(R.string.app_name);
    alert.setMessage("Invalid URL");
    alert.setButton(AlertDialog.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() 
    {
      public void onClick(DialogInterface dialog, int which) 
      {
      }
    });
    alert.show();
    return false;
  }

  public void onBackPressed () 
  {
    // super is not called, so Back never finishes the activity here; the web entry point handles
    // it if it defines OnBackButton.
    if (Glb.getViewController().mainSvc != null)
      Glb.getViewController().mainSvc.ExecuteJS("if (RD3_DesktopManager.WebEntryPoint.OnBackButton) RD3_DesktopManager.WebEntryPoint.OnBackButton()");
  }  
  
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) 
  {
    super.onActivityResult(requestCode, resultCode, data);
    
    // Codes 1 and 2 are handled the same way; code 3 reads the "text" and "message" extras that
    // BarCodeScanner returns, and a cancelled scan with no data passes two nulls.
    switch (requestCode)
    {
    case 1:
      if (resultCode == RESULT_OK)
        Glb.getViewController().mainSvc.imagePickerController((data != null) ? data.getData() : null);      
     else
      Glb.getViewController().mainSvc.imagePickerControllerDidCancel();      
      break;
      
    case 2:
      // Image from camera
      if (resultCode == RESULT_OK)
        Glb.getViewController().mainSvc.imagePickerController((data != null) ? data.getData() : null);      
     else
      Glb.getViewController().mainSvc.imagePickerControllerDidCancel();      
      break;
      
    case 3: //Barcode scan
      String code = null, message = null;
      
      if (data != null)
      {
        code = data.getStringExtra("text");
        message = data.getStringExtra("message");

      }
      
      Glb.getViewController().OnBarcodeScanResult(code, message);
      break;
      
    case 4:
      // Try watching the position again
      if (Glb.getViewController().mainSvc != null)
        Glb.getViewController().mainSvc.NAVIGATOR_GEOLOCATION_WATCHPOSITION(new HashMap<String, Object>());
      break;
    }
  }
  
  @Override
  public void onStop() 
  {
    isInBackground = true;
    // The flag is set before the controller is told, and cleared again in onRestart.
    Glb.getViewController().enterBackground();

    super.onStop();    
  }
  
  @Override 
  public void onRestart()
  {
    isInBackground = false;
    
    Glb.getViewController().exitBackground();
    
    super.onRestart();
  }
  
  @Override 
  public void onDestroy()
  {
    // Workers are stopped before the view controller is torn down.
    wrkMan.Terminate();
    
    Glb.getViewController()._ViewController();
    
    super.onDestroy();    
  }
  
  @Override
  public void onResume() 
  {
    // Delete all outstanding notifications 
    ((NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
    
    super.onResume();    
  }
}
