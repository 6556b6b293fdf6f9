package com.DalvoDor;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.WebAppServer;

/**
 * The start: runs the app in its host, Robolectric. Serves the sample app (stubs/server/app) on the port of
 * service_url, launches AppActivity as the launcher does, then plays the WebView engine for the main screen.
 * Run it with the README's start command; the plain test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class Start
{
  // A request of the WebView engine for url
  public static WebResourceRequest request(final String url, final Map<String, String> headers)
  {
    return new WebResourceRequest()
    {
      public Uri getUrl() { return Uri.parse(url); }
      public boolean isForMainFrame() { return false; }
      public boolean isRedirect() { return false; }
      public boolean hasGesture() { return false; }
      public String getMethod() { return "GET"; }
      public Map<String, String> getRequestHeaders() { return headers; }
    };
  }

  // Asks the view's client for url, as the WebView engine does for each request of the page
  public static WebResourceResponse fetch(WebView view, String url)
  {
    return shadowOf(view).getWebViewClient().shouldInterceptRequest(view, request(url, new HashMap<String, String>()));
  }

  public static String text(WebResourceResponse response) throws Exception
  {
    return new String(response.getData().readAllBytes(), StandardCharsets.UTF_8);
  }

  public static HttpServer serveSampleApp() throws Exception
  {
    int port = new URL(RuntimeEnvironment.getApplication().getString(R.string.service_url)).getPort();

    return WebAppServer.start(port, new File("stubs/server/app"));
  }

  @Test
  public void start() throws Exception
  {
    HttpServer server = serveSampleApp();

    try
    {
      AppActivity app = Robolectric.buildActivity(AppActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
      IDWebView web = app.viewController.mainSvc.WebUI;
      String url = shadowOf(web).getLastLoadedUrl();

      System.out.println("Main screen: " + web.getClass().getSimpleName() + " loading " + url);
      shadowOf(web).getWebViewClient().onPageStarted(web, url, null);
      for (String u : new String[] { url, url + "JScript/full.js", url + "custom.css" })
      {
        WebResourceResponse r = fetch(web, u);
        String body = text(r);

        System.out.println(u + " -> " + r.getMimeType() + ", " + body.length() + " chars: " + body.split("\n")[0]);
      }
      shadowOf(web).getWebViewClient().onPageFinished(web, url);
      System.out.println("User agent: " + web.getSettings().getUserAgentString());
    }
    finally
    {
      server.stop(0);
    }
  }
}
