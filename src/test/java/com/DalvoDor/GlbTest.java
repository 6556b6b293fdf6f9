/*
 * Exercises the Glb helpers under Robolectric: reading bytes, streams and XML over HTTP from a
 * local WebAppServer, copying and deleting files and folders, saving a HashMap as XML and loading
 * it back, HTML encoding and decoding, dates, MIME types, integer parsing, the user agent, and
 * starting downloads or mail. Each test starts with a fresh temporary folder and with Glb
 * initialised on the Robolectric application. The user agent depends on the screen qualifiers in
 * force when init runs, so the user-agent test changes them and then calls init again.
 */
package com.DalvoDor;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;
import java.util.Date;
import java.util.HashMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.WebAppServer;

@RunWith(RobolectricTestRunner.class)
public class GlbTest
{
  Context ctx = RuntimeEnvironment.getApplication();
  /**
   * A new temporary folder for each test, filled through write, so that tests never see one
   * another's files.
   */
  File dir;

  @Before
  public void setUp() throws Exception
  {
    // Glb.init computes _USER_AGENT from the current configuration, and the path helpers are
    // checked against this context's files folder.
    Glb.init(ctx);
    dir = Files.createTempDirectory("glb").toFile();
  }

  void write(File f, String text) throws Exception
  {
    // Creates missing parent folders, so nested paths such as src/sub/f.txt can be written in one
    // call.
    f.getParentFile().mkdirs();
    Files.write(f.toPath(), text.getBytes("UTF-8"));
  }

  String read(File f) throws Exception
  {
    return new String(Files.readAllBytes(f.toPath()), "UTF-8");
  }

  @Test
  public void readingFromAUrl() throws Exception
  {
    write(new File(dir, "a.txt"), "served text");
    write(new File(dir, "m.xml"), "<Root><K>v</K></Root>");
    // Port 0 lets the system pick a free port; base is built from the port actually bound.
    HttpServer server = WebAppServer.start(0, dir);
    // Answers with the request method and the raw body, so the test sees exactly how
    // readBytesFromUrl sends a POST map.
    server.createContext("/echo", x -> {
      byte[] body = (x.getRequestMethod() + " " + new String(x.getRequestBody().readAllBytes())).getBytes();
      x.sendResponseHeaders(200, body.length);
      x.getResponseBody().write(body);
      x.close();
    });
    String base = "http://localhost:" + server.getAddress().getPort() + "/";
    try
    {
      assertEquals("served text", new String(Glb.readBytesFromUrl(base + "a.txt")));
      HashMap<String, String> post = new HashMap<String, String>();
      post.put("k", "a b&c");
      final byte[][] offMain = new byte[1][];
      // The POST overload runs on a new thread, and its result comes back through the one-element
      // array; join makes the result visible here. The map {k: "a b&c"} is form-encoded, so the
      // space becomes + and & becomes %26.
      Thread t = new Thread(() -> offMain[0] = Glb.readBytesFromUrl(base + "echo", post));
      t.start();
      t.join();
      assertEquals("POST k=a+b%26c", new String(offMain[0]));
      assertEquals("v", Glb.LoadXMLFromUrl(base + "m.xml").getDocumentElement().getTextContent());

      HashMap<String, Object> out = new HashMap<String, Object>();
      // A path the server lacks gives null; the out map receives the exception as ERR and the
      // request as REQ.
      assertNull(Glb.readBytesFromUrl(base + "missing", null, 1000, out));
      assertTrue(out.get("ERR") instanceof java.io.FileNotFoundException);
      assertNotNull(out.get("REQ"));
      assertTrue(Glb.getInputStreamFromUrl(base + "a.txt") instanceof java.util.zip.GZIPInputStream);
      // A body that is not XML makes LoadXMLFromUrl return null rather than throw.
      assertNull(Glb.LoadXMLFromUrl(base + "a.txt"));
    }
    finally
    {
      server.stop(0);
    }
  }

  @Test
  public void filesAndFolders() throws Exception
  {
    File src = new File(dir, "src/sub/f.txt");
    write(src, "data");
    // CopyFile must carry the modification time over, which the next assert checks.
    src.setLastModified(1000000000000L);
    assertTrue(Glb.CopyFile(dir + "/copy.txt", src.getPath()));
    assertEquals(1000000000000L, new File(dir, "copy.txt").lastModified());
    assertFalse(Glb.CopyFile(dir + "/x.txt", dir + "/none.txt"));
    // Writing to /dev/full fails for lack of space, so the stream overload must report false.
    assertFalse(Glb.CopyFile(new java.io.FileOutputStream("/dev/full"), new java.io.FileInputStream(src)));

    assertTrue(Glb.CopyFolder(dir + "/dest", dir + "/src"));
    assertFalse(Glb.CopyFolder(dir + "/dest2", dir + "/none"));
    assertEquals("data", read(new File(dir, "dest/sub/f.txt")));
    assertTrue(Glb.deleteFolder(dir + "/dest"));
    assertFalse(new File(dir, "dest").exists());
    assertTrue(Glb.createFolder(dir + "/a/b/c"));
    assertTrue(new File(dir, "a/b/c").isDirectory());

    String abs = Glb.AbsolutePath("Data/x.txt");
    assertEquals(ctx.getFilesDir() + "/Data/x.txt", abs);
    assertEquals("Data/x.txt", Glb.RelativePath(abs));
    // A path outside the files folder comes back from RelativePath unchanged.
    assertEquals("/other", Glb.RelativePath("/other"));
  }

  @Test
  public void hashMapsToXmlAndBack()
  {
    HashMap<String, String> map = new HashMap<String, String>(), back = new HashMap<String, String>();
    map.put("Name", "A & <B>");
    map.put("Empty", "");
    assertTrue(Glb.SaveHashMapToXML(map, dir + "/m.xml"));
    assertTrue(Glb.LoadHashMapFromXML(back, dir + "/m.xml"));
    // The round trip must keep &, <, > and an empty value exactly.
    assertEquals(map, back);
    // A key that starts with a digit and holds a space cannot be an XML element name, so saving
    // fails.
    map.put("1 bad", "x");
    assertFalse(Glb.SaveHashMapToXML(map, dir + "/bad.xml"));
    assertFalse(Glb.LoadHashMapFromXML(back, dir + "/none.xml"));
  }

  @Test
  public void htmlEncodeAndDecode()
  {
    // Markup characters become named entities and é becomes its numeric reference &#233;.
    assertEquals("&lt;a href=&quot;x&quot;&gt;R&amp;D&lt;/a&gt; &#233;", Glb.HTMLEncode("<a href=\"x\">R&D</a> é"));
    // With true, both \r\n and \n turn into <br>; by default line breaks pass through, as the next
    // line shows.
    assertEquals("a<br>b<br>c", Glb.HTMLEncode("a\r\nb\nc", true));
    assertEquals("a\r\nb", Glb.HTMLEncode("a\r\nb"));
    // With the third argument true, markup is left alone and only é is encoded.
    assertEquals("<b>&#233;", Glb.HTMLEncode("<b>é", false, true));
    assertEquals("", Glb.HTMLEncode(null));
    assertEquals("AAé &lt;", Glb.HTMLDecode("&#65;&#x41;&#233; &lt;"));
    // With true, the malformed references "&#12", "&#zz;" and "&#;" are left as written.
    assertEquals("<>\"& &#12 &#zz; &#;", Glb.HTMLDecode("&lt;&gt;&quot;&amp; &#12 &#zz; &#;", true));
  }

  @Test
  public void datesMimeTypesNumbersAndUserAgent()
  {
    Date d = new Date(1700000000000L);
    // 1700000000000 ms falls on whole seconds in 2023, so a string precise to the second is enough
    // for the round trip.
    assertEquals(d, Glb.StringToDate(Glb.DateToString(d)));
    assertEquals("2023", Glb.DateToString(d, "yyyy"));
    assertNull(Glb.StringToDate("not a date"));
    assertEquals("text/html", Glb.GetMimeType("aspx"));
    assertEquals("text/css", Glb.GetMimeType("css"));
    // An unknown extension falls back to text/html.
    assertEquals("text/html", Glb.GetMimeType("unknownext"));
    assertEquals("image/png", Glb.GetMimeType("png"));
    assertEquals(Integer.valueOf(42), Glb.tryParseInt("42"));
    assertNull(Glb.tryParseInt("4x"));
    assertTrue(Glb._USER_AGENT, Glb._USER_AGENT.startsWith("DalvoDorShell/1.3.0 (AndroidMobile; "));
    // An xlarge screen turns the user-agent platform from AndroidMobile into Android once init
    // runs again.
    RuntimeEnvironment.setQualifiers("xlarge");
    Glb.init(ctx);
    assertTrue(Glb._USER_AGENT, Glb._USER_AGENT.startsWith("DalvoDorShell/1.3.0 (Android; "));
  }

  void addActivity(Intent intent, String pkg, String name)
  {
    ResolveInfo info = new ResolveInfo();
    info.activityInfo = new ActivityInfo();
    info.activityInfo.packageName = pkg;
    info.activityInfo.name = name;
    // Makes the intent resolvable, so Glb's checks find a handling activity.
    shadowOf(ctx.getPackageManager()).addResolveInfoForIntent(intent, info);
  }

  @Test
  public void downloadsAndMail()
  {
    String url = "http://localhost:8460/files/menu.pdf";
    // Download fails while no activity can show the download list; once one exists, the download
    // succeeds and one request is queued.
    assertFalse(Glb.startDownloadFileFromUrl(url));
    assertFalse(Glb.canSendMail());
    Intent list = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        .setClassName("com.android.providers.downloads.ui", "com.android.providers.downloads.ui.DownloadList");
    addActivity(list, "com.android.providers.downloads.ui", "com.android.providers.downloads.ui.DownloadList");
    assertTrue(Glb.startDownloadFileFromUrl(url));
    DownloadManager dm = (DownloadManager)ctx.getSystemService(Context.DOWNLOAD_SERVICE);
    assertEquals(1, shadowOf(dm).getRequestCount());
    addActivity(new Intent(Intent.ACTION_SEND).setType("text/plain"), "com.mail", "com.mail.Send");
    assertTrue(Glb.canSendMail());
  }
}
