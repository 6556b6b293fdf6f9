/*
 * Runs one web app inside an IDWebView and answers it from the native side. The constructor reads
 * the service GUID and URL from string resources and points the view at that URL; show attaches
 * the view to the activity's content. Page requests reach either handleCommand, which maps a _CMD
 * query onto a method of this class by reflection, or getDataForURL, which fetches the bytes
 * itself. Native events go back through CallWebEntryPoint, which builds a guarded JavaScript call
 * and runs it on the main thread through ExecuteJS.
 */
package com.DalvoDor;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.ViewGroup;
import android.webkit.WebResourceResponse;

import java.io.ByteArrayInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLDecoder;
import java.util.HashMap;

import org.json.JSONObject;

// The shell's side of the web app: its WebView, the requests it serves and the events it sends to the page
public class Service
{
  public String GUID;
  public String Path;
  public IDWebView WebUI;
  private String svcURL;

  public Service()
  {
    GUID = Glb.theApp.getString(R.string.service_guid);
    svcURL = Glb.theApp.getString(R.string.service_url);
    Path = Glb.theApp.getFilesDir().getPath();

    WebUI = new IDWebView();
    WebUI.setUrl(svcURL);
  }

  // Calls RD3_DesktopManager.WebEntryPoint.NAME(args) in the page, if the web app defines it
  public void CallWebEntryPoint(String name, Object... args)
  {
    StringBuilder js = new StringBuilder();

    js.append("if (RD3_DesktopManager.WebEntryPoint.").append(name).append(") RD3_DesktopManager.WebEntryPoint.").append(name).append('(');
    for (int i = 0; args != null && i < args.length; i++)
    {
      if (i > 0)
        js.append(", ");
      // Strings are JSON-quoted so quotes and slashes survive; other values go through
      // String.valueOf, so null becomes the literal null and numbers appear as Java prints them.
      // For example, args "T" and 3.0f give ("T", 3.0).
      js.append((args[i] instanceof String) ? JSONObject.quote((String)args[i]) : String.valueOf(args[i]));
    }
    js.append(')');

    ExecuteJS(js.toString());
  }

  public void ExecuteJS(final String js)
  {
    // WebView calls must run on the main thread. From any other thread the script is posted there
    // and runs later, so it may not have run when this method returns.
    if (Looper.myLooper() == Looper.getMainLooper())
      WebUI.ExecuteJS(js);
    else
      new Handler(Looper.getMainLooper()).post(new Runnable()
      {
        public void run()
        {
          WebUI.ExecuteJS(js);
        }
      });
  }

  public void show(boolean animated)
  {
    // The view is added only once, as a full-size child of the first child of the content view; a
    // second show only reruns the fade. The cast means this path needs Glb.theApp to be an
    // Activity.
    if (WebUI.getParent() == null)
    {
      ViewGroup content = ((Activity)Glb.theApp).findViewById(android.R.id.content);

      ((ViewGroup)content.getChildAt(0)).addView(WebUI, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    if (animated)
    {
      WebUI.setAlpha(0);
      WebUI.animate().alpha(1);
    }
  }

  public boolean isSameDomain(URL url)
  {
    try
    {
      URL svc = new URL(svcURL);

      return svc.getHost().equalsIgnoreCase(url.getHost()) && svc.getPort() == url.getPort();
    }
    catch (Exception e)
    {
      // If the service URL itself can't be parsed, nothing counts as the same domain.
      return false;
    }
  }

  public boolean isSameDomain(String url)
  {
    try
    {
      return isSameDomain(new URL(url));
    }
    catch (Exception e)
    {
      return false;
    }
  }

  public WebResourceResponse getDataForURL(URL url)
  {
    // A null fetch result makes this return null. The MIME type comes from the text after the last
    // dot of the full URL: full.js gives js, and with no dot the whole URL is passed.
    byte[] data = Glb.readBytesFromUrl(url.toString());

    if (data == null)
      return null;

    String s = url.toString();

    return new WebResourceResponse(Glb.GetMimeType(s.substring(s.lastIndexOf('.') + 1)), "UTF-8", new ByteArrayInputStream(data));
  }

  // A "?_CMD=NAME&k=v..." request runs the method NAME(HashMap) of this class
  public WebResourceResponse handleCommand(URL url)
  {
    HashMap<String, String> params = new HashMap<String, String>();
    String name = null;

    try
    {
      // Pairs are split on & and each is decoded as UTF-8; a pair without = gets an empty value.
      // Only the first _CMD names the method, and a later _CMD is kept as an ordinary parameter. A
      // URL with no query makes getQuery null, and the resulting exception is only logged.
      for (String pair : url.getQuery().split("&"))
      {
        int eq = pair.indexOf('=');
        String key = URLDecoder.decode((eq < 0) ? pair : pair.substring(0, eq), "UTF-8");
        String value = (eq < 0) ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");

        if (name == null && key.equals("_CMD"))
          name = value;
        else
          params.put(key, value);
      }

      // Only public methods with a single HashMap parameter match. A missing or null name, or an
      // exception inside the command, ends in the catch and is logged.
      Method m = Service.class.getMethod(name, HashMap.class);

      m.invoke(this, params);
    }
    catch (Exception e)
    {
      Glb.DLog("[Service::handleCommand] Can't run command " + name + ": " + e);
    }

    // Whatever happens, the page gets an empty response.
    return new WebResourceResponse("", "UTF-8", new ByteArrayInputStream(new byte[0]));
  }

  public void SVCCMD(HashMap<String, String> params)
  {
    if ("OAUTH".equals(params.get("CMD")))
    {
      Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(params.get("URL") + "?WCI=OAUTH&" + params.get("PARAMS")));

      Glb.theApp.startActivity(i);
    }
    else
      Glb.DLog("[Service::SVCCMD] Unknown command " + params.get("CMD"));
  }

  public void NAVIGATOR_GEOLOCATION_WATCHPOSITION(HashMap<String, Object> params)
  {
    // Without the permission, this call only asks for it and returns, so no watch starts.
    if (!Glb.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION))
    {
      Glb.requirePermission(Manifest.permission.ACCESS_FINE_LOCATION);
      return;
    }

    LocationManager lm = (LocationManager)Glb.theApp.getSystemService(Context.LOCATION_SERVICE);
    // GPS is preferred when it is enabled, otherwise the network provider is used; if that is off
    // too, the location settings screen opens instead.
    String provider = lm.isProviderEnabled(LocationManager.GPS_PROVIDER) ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;

    if (!lm.isProviderEnabled(provider))
    {
      // AppActivity tries again when the settings screen returns (request 4)
      ((Activity)Glb.theApp).startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), 4);
      return;
    }

    // Asks for updates at most every 1000 ms with no minimum distance, delivered on the main
    // looper. Each fix goes to OnPosition as latitude, longitude, accuracy and time in
    // milliseconds.
    lm.requestLocationUpdates(provider, 1000, 0, new LocationListener()
    {
      public void onLocationChanged(Location loc)
      {
        CallWebEntryPoint("OnPosition", loc.getLatitude(), loc.getLongitude(), loc.getAccuracy(), loc.getTime());
      }
    }, Looper.getMainLooper());
  }

  public String dbSQLiteDBPath(String dbName)
  {
    return Glb.getDatabasePath(dbName).getPath();
  }

  // An @font-face rule for each font of the assets folder "fonts", as a data: URL that an http page can use
  public String defineFonts()
  {
    StringBuilder css = new StringBuilder();

    try
    {
      for (String file : Glb.theApp.getAssets().list("fonts"))
      {
        InputStream in = Glb.theApp.getAssets().open("fonts/" + file);
        // The buffer is sized from available() and filled by one read. The font family is the file
        // name before its last dot and the format is the extension, so Roboto.ttf becomes family
        // Roboto with data:font/ttf.
        byte[] data = new byte[in.available()];
        int dot = file.lastIndexOf('.');

        in.read(data);
        in.close();
        css.append("@font-face { font-family: '").append(file.substring(0, dot)).append("'; src: url(data:font/")
           .append(file.substring(dot + 1)).append(";base64,").append(android.util.Base64.encodeToString(data, android.util.Base64.NO_WRAP)).append("); }\n");
      }
    }
    catch (Exception e)
    {
      // An error stops the loop but keeps the rules built so far.
      Glb.DLog("[Service::defineFonts] " + e);
    }

    return css.toString();
  }

  public void imagePickerController(Uri uri)
  {
    if (uri == null)
    {
      imagePickerControllerDidCancel();
      return;
    }

    String dest = Path + "/Data/" + uri.getLastPathSegment();

    try
    {
      Glb.CopyFile(new FileOutputStream(dest), Glb.theApp.getContentResolver().openInputStream(uri));
      CallWebEntryPoint("OnImagePicked", Glb.RelativePath(dest));
    }
    catch (Exception e)
    {
      Glb.DLog("[Service::imagePickerController] " + e);
      // A failed copy is reported to the page as a cancel, OnImagePicked(null).
      imagePickerControllerDidCancel();
    }
  }

  public void imagePickerControllerDidCancel()
  {
    // The cast passes null as one argument, giving OnImagePicked(null); a null varargs array would
    // skip the loop and give OnImagePicked().
    CallWebEntryPoint("OnImagePicked", (Object)null);
  }

  public void OnReceiveNotification(String title, String text, String payload)
  {
    CallWebEntryPoint("OnReceiveNotification", title, text, payload);
  }

  public void NotifyNotificationRegistration(String error)
  {
    CallWebEntryPoint("OnNotificationRegistration", Glb.getDevNotifID(), error);
  }

  public void didFailLoadWithError(IDWebView view, int errorCode, String description, String failingUrl)
  {
    Glb.DLog("[Service::didFailLoadWithError] " + errorCode + " " + description + " loading " + failingUrl);
    // The description is HTML-encoded before it replaces the page, so text like <localhost> shows
    // literally.
    view.loadDataWithBaseURL(null, "<html><body>" + Glb.HTMLEncode(description) + "</body></html>", "text/html", "UTF-8", null);
  }

  public void webViewDidStartLoad(IDWebView view, String url, Bitmap favicon)
  {
    Glb.DLog("[Service::webViewDidStartLoad] " + url);
  }

  public void webViewDidFinishLoad(IDWebView view, String url)
  {
    Glb.DLog("[Service::webViewDidFinishLoad] " + url);
  }
}
