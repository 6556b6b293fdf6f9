package com.DalvoDor;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import java.io.File;
import java.util.HashMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WorkerTest
{
  AppActivity app;
  IDWebView web;
  AndroidShell sh;
  String url;

  @Before
  public void setUp()
  {
    app = Robolectric.buildActivity(AppActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
    web = app.viewController.mainSvc.WebUI;
    sh = (AndroidShell)shadowOf(web).getJavascriptInterface("AndroidShell");
    url = app.getString(R.string.service_url);
    shadowOf(web).getWebViewClient().onPageFinished(web, url);
  }

  @Test
  public void databasesFromThePage()
  {
    String path = sh.OpenDatabase("t", null, null, 0);
    assertEquals(app.viewController.mainSvc.dbSQLiteDBPath("t"), path);
    assertTrue(new File(path).exists());
    assertEquals("", sh.ExecuteQuery("t", "CREATE TABLE n (a TEXT, b INTEGER, c TEXT, d TEXT)", "{}"));
    assertEquals("", sh.ExecuteQuery("t", "INSERT INTO n VALUES (?, ?, ?, 'what?')", "[\"it's\", 2, null]"));
    assertEquals("[[\"a\",\"b\",\"c\",\"d\"],[\"it's\",2,null,\"what?\"]]", sh.ExecuteQuery("t", " select * from n where b = ?", "{\"0\":2,\"length\":1}"));
    assertEquals("[]", sh.ExecuteQuery("t", "SELECT * FROM n WHERE b = 3", null));

    sh.BeginTransaction("t");
    sh.ExecuteQuery("t", "UPDATE n SET b = 3", "{}");
    assertEquals(1, sh.RowsAffected("t"));
    sh.RollbackTransaction("t");
    sh.BeginTransaction("t");
    sh.ExecuteQuery("t", "INSERT INTO n (a) VALUES ('x\"\\\n')", "{}");
    sh.CommitTransaction("t");
    sh.EndTransaction("t");
    assertEquals("[[\"a\",\"b\"],[\"it's\",2],[\"x\\\"\\\\\\u000a\",null]]", sh.ExecuteQuery("t", "SELECT a, b FROM n", "[]"));

    assertTrue(sh.ExecuteQuery("t", "SELECT * FROM missing", "[]").startsWith("\"no such table"));
    assertEquals("OK", sh.ExecuteMultiQuery("t", "[{\"sql\":\"DELETE FROM n WHERE b = ?\",\"args\":\"[2]\"},{\"sql\":\"DELETE FROM n\",\"args\":\"[]\"}]"));
    assertTrue(sh.ExecuteMultiQuery("t", "[{\"sql\":\"DROP TABLE missing\",\"args\":\"[]\"}]").startsWith("\"no such table"));
    sh.CloseDatabase("t");
    assertFalse(sh.databases.containsKey("t"));
  }

  HashMap<String, String> call(String worker, String funct, String... args)
  {
    HashMap<String, String> h = new HashMap<String, String>();
    h.put("functName", funct);
    h.put("workerID", worker);
    for (int i = 0; i < args.length; i++)
      h.put("arg" + i, android.util.Base64.encodeToString(args[i].getBytes(), 0));
    return h;
  }

  String shell(HashMap<String, String> headers) throws Exception
  {
    return Start.text(shadowOf(web).getWebViewClient().shouldInterceptRequest(web, Start.request(url + "?WCI=AndroidShell", headers)));
  }

  @Test
  public void databaseCallsFromAWebWorker() throws Exception
  {
    assertEquals(app.viewController.mainSvc.dbSQLiteDBPath("w"), shell(call("7", "OpenDatabase", "w")));
    shell(call("7", "ExecuteQuery", "w", "CREATE TABLE n (v TEXT)", "[]"));
    shell(call("7", "BeginTransaction", "w"));
    shell(call("7", "ExecuteMultiQuery", "w", "[{\"sql\":\"INSERT INTO n VALUES (?)\",\"args\":\"[\\\"città\\\"]\"}]"));
    assertEquals("1", shell(call("7", "RowsAffected", "w")));
    shell(call("7", "CommitTransaction", "w"));
    assertEquals("[[\"v\"],[\"città\"]]", shell(call("7", "ExecuteQuery", "w", "SELECT v FROM n", "[]")));
    assertTrue(web.workerShells.containsKey(7));
    assertTrue(shell(call("8", "ExecuteQuery", "w", "SELECT v FROM n", "[]")).length() > 0);
    assertFalse(web.workerShells.get(8).databases.containsKey("w"));
    shell(call("7", "CloseDatabase", "w"));
    assertTrue(web.workerShells.get(7).databases.isEmpty());
  }

  @Test
  public void concurrentWorkerCallsGetTheirOwnAnswers() throws Exception
  {
    final String[] wrong = new String[2];
    Thread[] threads = new Thread[2];
    shell(call("1", "OpenDatabase", "c1"));
    shell(call("2", "OpenDatabase", "c2"));
    for (int t = 0; t < 2; t++)
    {
      final int n = t + 1;
      threads[t] = new Thread(() -> {
        try
        {
          for (int i = 0; i < 500 && wrong[n - 1] == null; i++)
          {
            String res = shell(call("" + n, "ExecuteQuery", "c" + n, "SELECT " + n + " AS v", "[]"));
            if (!res.equals("[[\"v\"],[" + n + "]]"))
              wrong[n - 1] = res;
          }
        }
        catch (Exception e) { wrong[n - 1] = e.toString(); }
      });
      threads[t].start();
    }
    for (Thread t : threads)
      t.join();
    assertArrayEquals(new String[2], wrong);
  }

  @Test
  public void webDatabaseScriptRunsOverTheShell() throws Exception
  {
    Context cx = Context.enter();
    try
    {
      cx.setInterpretedMode(true);
      Scriptable scope = cx.initStandardObjects();
      scope.put("AndroidShell", scope, Context.javaToJS(sh, scope));
      cx.evaluateString(scope, "function setTimeout(f) { f(); }", "setup", 1, null);
      cx.evaluateString(scope, new String(app.getAssets().open("WebDatabase.js").readAllBytes(), "UTF-8"), "WebDatabase.js", 1, null);
      Object out = cx.evaluateString(scope,
          "var db = openDatabase('r', '1.0', 'R', 1000), out = [];"
        + "db.transaction(function (tx) {"
        + "  tx.executeSql('CREATE TABLE n (v TEXT)');"
        + "  tx.executeSql('INSERT INTO n VALUES (?)', ['a'], function (tx, rs) { out.push('insert ' + rs.rowsAffected + ' ' + rs.insertId); });"
        + "  tx.executeSql('SELECT v FROM n', [], function (tx, rs) { out.push(rs.rows.length + rs.rows.item(0).v); });"
        + "}, null, function () { out.push('ok'); });"
        + "db.transaction(function (tx) {"
        + "  tx.executeSql('INSERT INTO n VALUES (?)', ['b']);"
        + "  tx.executeSql('BAD', [], null, function (tx, e) { out.push('handled'); return false; });"
        + "  tx.executeSql('SELECT * FROM missing');"
        + "}, function (e) { out.push('rolled back: ' + /no such table: missing/.test(e.message)); });"
        + "db.readTransaction(function (tx) { tx.executeSql('SELECT COUNT(*) AS c FROM n', [], function (tx, rs) { out.push(rs.rows.item(0).c); }); });"
        + "out.join('|')", "page", 1, null);
      assertEquals("insert 1 1|1a|ok|handled|rolled back: true|1", Context.toString(out));
    }
    finally
    {
      Context.exit();
    }
  }

  @Test
  public void pendingJavaScriptWaitsForThePage()
  {
    web.setUrl(url);
    app.viewController.mainSvc.ExecuteJS("a()");
    app.viewController.mainSvc.ExecuteJS("b()");
    assertEquals("a()", sh.PendingJS());
    app.viewController.mainSvc.ExecuteJS("c()");
    assertEquals("b()", sh.PendingJS());
    shadowOf(web).getWebViewClient().onPageFinished(web, url);
    assertEquals("c()", shadowOf(web).getLastEvaluatedJavascript());
    assertEquals("", sh.PendingJS());
  }

  @Test
  public void workersRunInTheWorkerService() throws Exception
  {
    WorkerService1 svc = Robolectric.buildService(WorkerService1.class).create().get();
    IDWebView wweb = svc.viewController.mainSvc.WebUI;
    assertTrue(Start.text(Start.fetch(wweb, url)).contains("IDWorkerPage"));
    assertEquals(Start.text(Glb.getWebResourceResponseFromAsset("WebWorker.js")), Start.text(Start.fetch(wweb, url + "WebWorker.js")));
    Glb.theApp = app;
    shadowOf(app.getApplication()).setComponentNameAndServiceForBindService(new ComponentName(app, WorkerService1.class), svc.onBind(null));

    assertEquals(1, sh.StartWorker("worker.js"));
    assertEquals(0, sh.StartWorker("other.js"));
    shadowOf(Looper.getMainLooper()).idle();
    shadowOf(wweb).getWebViewClient().onPageFinished(wweb, url);
    assertEquals("importScripts('worker.js');", shadowOf(wweb).getLastEvaluatedJavascript());
    sh.SendMessageToWorker(1, "{\"value\":\"it's\"}");
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals("notifyonmessage({\"value\":\"it\\'s\"});", shadowOf(wweb).getLastEvaluatedJavascript());

    Glb.theApp = svc;
    ((AndroidShell)shadowOf(wweb).getJavascriptInterface("AndroidShell")).SendMessageToMain("{\"value\":4}");
    HashMap<String, String> args = new HashMap<String, String>();
    args.put("CMD", "OAUTH");
    args.put("URL", "https://id.example/");
    args.put("PARAMS", "a=1");
    svc.SendShellMessageToMain("SVCCMD", args);
    Glb.theApp = app;
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals("notifyonmessage({\"value\":4}, 1)", shadowOf(web).getLastEvaluatedJavascript());
    assertEquals("https://id.example/?WCI=OAUTH&a=1", shadowOf(app).getNextStartedActivity().getDataString());

    assertTrue(sh.StopWorker(1));
    assertFalse(sh.StopWorker(1));
    assertEquals(2, sh.StartWorker("worker.js"));
    web.setUrl(url);
    assertEquals(3, sh.StartWorker("worker.js"));
    assertEquals(2, shadowOf(app.getApplication()).getUnboundServiceConnections().size());
    app.finish();
    app.onDestroy();
    assertEquals(3, shadowOf(app.getApplication()).getUnboundServiceConnections().size());
  }
}
