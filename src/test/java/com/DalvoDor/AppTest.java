/*
 * Robolectric tests drive the shell's main activity against a sample web app served locally and
 * check what reaches the page. setUp starts the sample server, builds the activity, takes its
 * WebView and client, and fires the page-finished callback; most checks then read the last script
 * the view evaluated through js(). The tests cover resource loading, page commands, outside links,
 * load errors, push notifications, start links, permissions, geolocation, picked images, lifecycle
 * events, domain matching, ConcatInputStream and Base64.
 */
package com.DalvoDor;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.view.ViewGroup;
import android.webkit.WebViewClient;

import com.google.firebase.messaging.RemoteMessage;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.HashMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class AppTest
{
  HttpServer server;
  ActivityController<AppActivity> controller;
  AppActivity app;
  IDWebView web;
  WebViewClient client;
  String url;

  @Before
  public void setUp() throws Exception
  {
    server = Start.serveSampleApp();
    controller = Robolectric.buildActivity(AppActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
    app = controller.get();
    web = app.viewController.mainSvc.WebUI;
    client = shadowOf(web).getWebViewClient();
    url = app.getString(R.string.service_url);
    // The test WebView loads nothing by itself, so the page-finished callback is fired by hand.
    client.onPageFinished(web, url);
  }

  @After
  public void tearDown()
  {
    // Stopping with delay 0 frees the port for the next test's server.
    server.stop(0);
  }

  String js()
  {
    // Only the last evaluated script is kept, so tests check its end, or clear it by evaluating
    // "none" and then check that nothing replaced it.
    return shadowOf(web).getLastEvaluatedJavascript();
  }

  String sample(String file) throws Exception
  {
    // Expected bodies are read straight from the sample app files on disk, relative to the working
    // directory.
    return new String(Files.readAllBytes(new File("stubs/server/app/" + file).toPath()), "UTF-8");
  }

  String asset(String file) throws Exception
  {
    return new String(app.getAssets().open(file).readAllBytes(), "UTF-8");
  }

  @Test
  public void startShowsTheWebAppAndMakesTheFolders()
  {
    // Starting the activity must create the Data folder and the database folder, load the service
    // URL, and place the WebView as the first child of the content view's first child.
    assertTrue(new File(app.getFilesDir(), "Data").isDirectory());
    assertTrue(Glb.getDatabasePath("x").getParentFile().isDirectory());
    assertEquals("http://localhost:8460/", shadowOf(web).getLastLoadedUrl());
    assertSame(web, ((ViewGroup)((ViewGroup)app.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0));
  }

  @Test
  public void pageContentComesThroughTheShell() throws Exception
  {
    String shell = asset("WebDatabase.js") + asset("AndroidShell.js");
    // The assets WebDatabase.js and AndroidShell.js must come ahead of full.js. A missing page
    // comes back as a single space, while the worker page asset and a same-domain URL with a query
    // are not intercepted and return null.
    assertEquals(sample("index.html"), Start.text(Start.fetch(web, url)));
    assertEquals("text/javascript", Start.fetch(web, url + "JScript/full.js").getMimeType());
    assertEquals(shell + sample("JScript/full.js"), Start.text(Start.fetch(web, url + "JScript/full.js")));
    assertEquals(sample("custom.css"), Start.text(Start.fetch(web, url + "custom.css")));
    assertEquals(" ", Start.text(Start.fetch(web, url + "missing.html")));
    assertNull(Start.fetch(web, "file:///android_asset/Worker.html"));
    assertNull(Start.fetch(web, url + "index.html?a=1"));
    // With SIM_WORKERS set in the preferences, WebWorker.js is also inserted between the shell
    // scripts and the page script.
    app.getSharedPreferences(Glb.APP_PREFERENCES, 0).edit().putBoolean("SIM_WORKERS", true).commit();
    assertEquals(shell + asset("WebWorker.js") + sample("JScript/full.js"), Start.text(Start.fetch(web, url + "JScript/full.js")));
  }

  @Test
  public void commandsAndSignInFromThePage() throws Exception
  {
    // URL and PARAMS are encoded so that their own characters such as & stay inside one query
    // value; handleCommand decodes them back.
    Start.fetch(web, url + "?_CMD=SVCCMD&CMD=OAUTH&URL=" + Uri.encode("https://id.example/login") + "&PARAMS=" + Uri.encode("a=1&b=2"));
    assertEquals("https://id.example/login?WCI=OAUTH&a=1&b=2", shadowOf(app).getNextStartedActivity().getDataString());
    // A WCI=OAUTH request to the service path answers with a single space and opens the same URL,
    // still encoded, in an outside app.
    assertEquals(" ", Start.text(Start.fetch(web, url + "app?WCI=OAUTH&c=http%3A%2F%2Fx%2Fd%3Fx%3D1%26y%3D2&s=a%2Bb")));
    Intent browser = shadowOf(app).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, browser.getAction());
    assertEquals(url + "app?WCI=OAUTH&c=http%3A%2F%2Fx%2Fd%3Fx%3D1%26y%3D2&s=a%2Bb", browser.getDataString());
    // An unknown command, plus a key without =, must return an empty body and start nothing.
    assertEquals("", Start.text(Start.fetch(web, url + "?_CMD=NoSuchCommand&flag")));
    assertNull(shadowOf(app).getNextStartedActivity());
  }

  @Test
  public void linksToOtherSitesOpenElsewhere()
  {
    // Same-domain links stay in the WebView; other links return true and start an outside
    // activity. After checkActivities(true), a scheme with no handler must still return true
    // without throwing.
    assertFalse(client.shouldOverrideUrlLoading(web, url + "page2.html"));
    assertNull(shadowOf(app).getNextStartedActivity());
    assertTrue(client.shouldOverrideUrlLoading(web, "https://www.example.org/"));
    assertEquals("https://www.example.org/", shadowOf(app).getNextStartedActivity().getDataString());
    shadowOf(app.getApplication()).checkActivities(true);
    assertTrue(client.shouldOverrideUrlLoading(web, "nohandler:x"));
  }

  @Test
  public void aFailedLoadShowsItsDescription()
  {
    // The angle brackets in the description must reach the error page escaped.
    client.onReceivedError(web, -2, "Host <localhost> unreachable", url);
    assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("Host &lt;localhost&gt; unreachable"));
  }

  RemoteMessage message(String clickAction, String guid)
  {
    // The guid, title, message and payload fields are what the expected OnReceiveNotification call
    // is built from.
    Bundle b = new Bundle();
    b.putString("gcm.n.e", "1");
    b.putString("gcm.n.click_action", clickAction);
    b.putString("guid", guid);
    b.putString("title", "T");
    b.putString("message", "Hello");
    b.putString("payload", "{\"id\":1}");
    return new RemoteMessage(b);
  }

  @Test
  public void pushNotificationsReachTheWebApp()
  {
    // The payload is a JSON string, so it is quoted a second time: {"id":1} becomes "{\"id\":1}".
    String guid = app.getString(R.string.service_guid), expected = "OnReceiveNotification(\"T\", \"Hello\", \"{\\\"id\\\":1}\")";
    new GcmBroadcastReceiver().onMessageReceived(message("com.progamma.notification.RECEIVE", guid));
    assertTrue(js().endsWith(expected));
    // Clearing the last script shows that a foreign guid, and a click action other than RECEIVE,
    // send nothing to the page.
    web.evaluateJavascript("none", null);
    new GcmBroadcastReceiver().onMessageReceived(message("com.progamma.notification.RECEIVE", "other"));
    new GcmBroadcastReceiver().onMessageReceived(message("OPEN", guid));
    assertEquals("none", js());
    Intent tap = new Intent("com.progamma.notification.RECEIVE").putExtra("guid", guid).putExtra("title", "T").putExtra("message", "Hello").putExtra("payload", "{\"id\":1}");
    // A tapped notification arriving as a new intent must produce the same call as a received one.
    app.onNewIntent(tap);
    assertTrue(js().endsWith(expected));
    // The new token A1 is expected back as 4131, and the registration event reports it with a null
    // error.
    new GcmBroadcastReceiver().onNewToken("A1");
    assertEquals("4131", Glb.getDevNotifID());
    assertTrue(js().endsWith("OnNotificationRegistration(\"4131\", null)"));
  }

  @Test
  public void startSvcLinksShowTheMainScreenOrAreRefused()
  {
    // A STARTSVC link with the service's own GUID opens quietly, with ACTION_VIEW or with no
    // action. A different GUID, or none at all, raises an Invalid URL alert.
    app.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("com.dalvodor://STARTSVC?GUID=" + app.getString(R.string.service_guid))));
    app.onNewIntent(new Intent().setData(Uri.parse("com.dalvodor://STARTSVC?GUID=" + app.getString(R.string.service_guid))));
    assertNull(ShadowAlertDialog.getLatestAlertDialog());
    app.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("com.dalvodor://STARTSVC?GUID=00000000-0000")));
    assertEquals("Invalid URL", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    // The alert record is reset so the last check can't pass on the previous dialog.
    ShadowAlertDialog.reset();
    app.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("com.dalvodor://STARTSVC")));
    assertEquals("Invalid URL", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
  }

  @Test
  public void permissionsAreAskedExplainedAndAnswered()
  {
    String camera = Manifest.permission.CAMERA;
    // A denial is reported as DENIED. When a rationale is due, the explanation dialog's negative
    // button also gives DENIED. With no rationale and the permission still refused, the result is
    // DENIED_FINALLY.
    assertFalse(Glb.checkSelfPermission(camera));
    Glb.requirePermission(camera);
    assertArrayEquals(new String[] { camera }, shadowOf(app).getLastRequestedPermission().requestedPermissions);
    app.onRequestPermissionsResult(0, new String[] { camera }, new int[] { PackageManager.PERMISSION_DENIED });
    assertTrue(js().endsWith("OnCheckPermissionResult(\"android.permission.CAMERA\", \"DENIED\")"));

    shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(camera, true);
    Glb.requirePermission(camera);
    AlertDialog dialog = (AlertDialog)ShadowAlertDialog.getLatestDialog();
    assertEquals(app.getString(R.string.PERM_EXPL_CAMERA), shadowOf(dialog).getMessage());
    dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
    // Queued main-thread work runs before the script is read.
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(js().endsWith("\"DENIED\")"));

    shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(camera, false);
    Glb.requirePermission(camera);
    assertTrue(js().endsWith("\"DENIED_FINALLY\")"));
    shadowOf(app.getApplication()).grantPermissions(camera);
    assertTrue(Glb.checkSelfPermission(camera));
  }

  @Test
  public void geolocationAsksTurnsOnAndWatches()
  {
    HashMap<String, Object> none = new HashMap<String, Object>();
    // The first call has no permission, so it only makes a request. The second finds both
    // providers off and opens the settings screen for result. Then GPS is enabled and result 4 is
    // delivered, after which a simulated fix must reach OnPosition.
    app.viewController.mainSvc.NAVIGATOR_GEOLOCATION_WATCHPOSITION(none);
    assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(app).getLastRequestedPermission().requestedPermissions[0]);

    shadowOf(app.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    LocationManager lm = (LocationManager)app.getSystemService(Context.LOCATION_SERVICE);
    shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
    shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
    app.viewController.mainSvc.NAVIGATOR_GEOLOCATION_WATCHPOSITION(none);
    android.content.Intent settings = shadowOf(app).getNextStartedActivityForResult().intent;
    assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.getAction());

    shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    app.onActivityResult(4, Activity.RESULT_CANCELED, null);
    Location fix = new Location(LocationManager.GPS_PROVIDER);
    fix.setLatitude(45.5);
    fix.setLongitude(9.25);
    fix.setAccuracy(3);
    fix.setTime(1000);
    shadowOf(lm).simulateLocation(fix);
    shadowOf(Looper.getMainLooper()).idle();
    // Numbers print as Java formats them: accuracy is a float, so 3 shows as 3.0, and time is a
    // long, so 1000 stays 1000.
    assertTrue(js().endsWith("OnPosition(45.5, 9.25, 3.0, 1000)"));
  }

  @Test
  public void pickedImagesAreCopiedUnderData() throws Exception
  {
    // The content resolver returns the bytes JPEG for the picked URI. Result 1 with data copies
    // them to Data/photo.jpg and reports the relative path, with its slash escaped by
    // JSONObject.quote as \/.
    Uri picked = Uri.parse("content://media/external/images/photo.jpg");
    shadowOf(app.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream("JPEG".getBytes()));
    app.onActivityResult(1, Activity.RESULT_OK, new Intent().setData(picked));
    assertEquals("JPEG", new String(Files.readAllBytes(new File(app.getFilesDir(), "Data/photo.jpg").toPath())));
    assertTrue(js().endsWith("OnImagePicked(\"Data\\/photo.jpg\")"));
    web.evaluateJavascript("none", null);
    // Request 2, canceled and with no data, must end in OnImagePicked(null).
    app.onActivityResult(2, Activity.RESULT_CANCELED, null);
    assertTrue(js().endsWith("OnImagePicked(null)"));
  }

  @Test
  public void lifecycleReachesTheWebApp()
  {
    // Back is forwarded as the guarded OnBackButton call. Stopping sets isInBackground and sends
    // OnEnterBackground; coming back sends OnExitBackground and must clear the posted
    // notification. Destroy must destroy the WebView and drop mainSvc, and a later back press must
    // not throw.
    app.onBackPressed();
    assertEquals("if (RD3_DesktopManager.WebEntryPoint.OnBackButton) RD3_DesktopManager.WebEntryPoint.OnBackButton()", js());
    NotificationManager nm = (NotificationManager)app.getSystemService(Context.NOTIFICATION_SERVICE);
    nm.notify(1, new Notification());
    controller.pause().stop();
    assertTrue(app.isInBackground);
    assertTrue(js().endsWith("OnEnterBackground()"));
    controller.restart().start().resume();
    assertTrue(js().endsWith("OnExitBackground()"));
    assertEquals(0, shadowOf(nm).size());
    controller.pause().stop().destroy();
    assertTrue(shadowOf(web).wasDestroyCalled());
    assertNull(app.viewController.mainSvc);
    app.onBackPressed();
  }

  @Test
  public void sameDomainRules() throws Exception
  {
    Service svc = app.viewController.mainSvc;
    // Host case is ignored and path and query don't matter. A different port fails, and so does an
    // https URL with no port, whose port is -1. An unparsable string gives false.
    assertTrue(svc.isSameDomain(new URL("http://LOCALHOST:8460/a/b.js?x=1")));
    assertFalse(svc.isSameDomain(new URL("http://localhost:8461/")));
    assertFalse(svc.isSameDomain(new URL("https://localhost/")));
    assertFalse(svc.isSameDomain("not a url"));
  }

  @Test
  public void concatInputStreamReadsInOrderAndWaitsForTheEnd() throws Exception
  {
    final ConcatInputStream in = new ConcatInputStream();
    // The empty middle stream must be skipped. readAllBytes blocks until the second thread adds d
    // and marks the end, about 200 ms later.
    in.addInputStream(new ByteArrayInputStream("ab".getBytes()));
    in.addInputStream(new ByteArrayInputStream(new byte[0]));
    in.addInputStream(new ByteArrayInputStream("c".getBytes()));
    new Thread(() -> {
      try { Thread.sleep(200); } catch (InterruptedException e) { }
      in.addInputStream(new ByteArrayInputStream("d".getBytes()));
      in.lastInputStreamAdded();
    }).start();
    assertEquals("abcd", new String(in.readAllBytes()));
    assertEquals(-1, in.read());
  }

  @Test
  public void base64DecodesUtf8() throws Exception
  {
    // The non-ASCII letters check that the bytes are decoded as UTF-8 rather than one byte per
    // character.
    assertEquals("Città €", Base64.decode("Q2l0dMOgIOKCrA==", "UTF-8"));
  }
}
