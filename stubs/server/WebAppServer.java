// Stand-in for the web app server (not had here): a small static HTTP server (the JDK's HttpServer)
// that serves a folder, gzipped when the client asks for it. The sample app lies in stubs/server/app.
package server;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.zip.GZIPOutputStream;

public class WebAppServer
{
  public static HttpServer start(int port, final File folder) throws Exception
  {
    HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);

    server.createContext("/", exchange -> {
      String path = exchange.getRequestURI().getPath();
      File file = new File(folder, path.endsWith("/") ? path + "index.html" : path);

      if (!file.isFile() || !file.getCanonicalPath().startsWith(folder.getCanonicalPath()))
      {
        exchange.sendResponseHeaders(404, -1);
        exchange.close();
        return;
      }

      String enc = exchange.getRequestHeaders().getFirst("Accept-Encoding");
      boolean gzip = enc != null && enc.contains("gzip");

      if (gzip)
        exchange.getResponseHeaders().set("Content-Encoding", "gzip");
      exchange.sendResponseHeaders(200, 0);
      try (OutputStream out = gzip ? new GZIPOutputStream(exchange.getResponseBody()) : exchange.getResponseBody())
      {
        Files.copy(file.toPath(), out);
      }
    });
    server.start();
    return server;
  }

  // Serves a folder (by default the sample app) on a port (by default 8460) until stopped
  public static void main(String[] args) throws Exception
  {
    start(args.length > 0 ? Integer.parseInt(args[0]) : 8460, new File(args.length > 1 ? args[1] : "stubs/server/app"));
  }
}
