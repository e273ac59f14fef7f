package resourcehost;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stands in for the vendor's resource host, the host named by the runtime's .resourceHost
 * property. It is the package repository that RuntimeImpl.installPackage, PackageManager and
 * ServerControl read (packages/packages.properties, packages/&lt;name&gt;.jmpkg, modules/&lt;file&gt;,
 * updates/&lt;file&gt;, asked with ?udn=...&amp;platform=...&amp;license=...), served from a repository
 * folder, and the licence server that the server posts activations to
 * (activate-license-&lt;api&gt;.php), which here refuses every request: it never issues a key or a
 * licence file. One process, on the loopback address only.
 * <p>
 * java -jar resourcehost-1.0.jar [port [folder]]: port 80 and the repository folder beside the jar
 * by default.
 */
public class ResourceHost {

  public static void main(String[] args) throws IOException {
    int port = args.length > 0 ? Integer.parseInt(args[0]) : 80;
    File folder = args.length > 1 ? new File(args[1])
        : new File(new File(ResourceHost.class.getProtectionDomain().getCodeSource().getLocation().getPath())
            .getParentFile(), "repository");
    HttpServer server = start(port, folder);
    System.out.println("Resource host at " + server.getAddress().getAddress().getHostAddress() + ":"
        + server.getAddress().getPort() + " serving " + folder);
  }

  /** Starts the host on the loopback address (port 0 picks a free one). */
  public static HttpServer start(int port, File folder) throws IOException {
    HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.createContext("/", exchange -> {
      try {
        serve(exchange, folder.getCanonicalFile());
      } finally {
        exchange.close();
      }
    });
    server.start();
    return server;
  }

  static void serve(HttpExchange exchange, File folder) throws IOException {
    String path = exchange.getRequestURI().getPath();
    System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI());
    exchange.getRequestBody().readAllBytes();
    if (path.startsWith("/activate-license-")) {
      // the licence server's refusal: the server shows a 509 answer's text as the reason
      respond(exchange, 509, "License activation refused: this resource host issues no licenses");
      return;
    }
    File file = new File(folder, path).getCanonicalFile();
    if (!"GET".equals(exchange.getRequestMethod()) || !file.isFile()
        || !file.getPath().startsWith(folder.getPath() + File.separator)) {
      respond(exchange, 404, "Not found: " + path);
      return;
    }
    byte[] data = Files.readAllBytes(file.toPath());
    exchange.sendResponseHeaders(200, data.length);
    try (OutputStream os = exchange.getResponseBody()) {
      os.write(data);
    }
  }

  static void respond(HttpExchange exchange, int code, String text) throws IOException {
    byte[] data = text.getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
    exchange.sendResponseHeaders(code, data.length);
    try (OutputStream os = exchange.getResponseBody()) {
      os.write(data);
    }
  }
}
