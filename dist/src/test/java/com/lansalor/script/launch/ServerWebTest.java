/*
 * Starts one server process for the whole class on a free HTTP port, polls its status page until
 * it reports Running, then drives it over HTTP: the status page, form posts to the properties
 * pages, and plain-text command posts to the root path. request is the single path for every call;
 * it records the response code in the static status and returns the body, so a check of status
 * must come right after the request it belongs to. The server process is destroyed once all tests
 * have run.
 */
package com.lansalor.script.launch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The server program started as the README does (lib/mserver.jar --server), on free ports, with
 * its resource host on a loopback address where nothing answers: its web configuration pages
 * and its text command API, also through the script client.
 */
public class ServerWebTest {
  static Process server;
  /**
   * HTTP port of the server, used by request and passed to the script client as its address.
   */
  static int port;
  static File contentDir;
  /**
   * Response code of the latest request; left as it was when the request fails before a response
   * arrives.
   */
  static int status;

  static int freePort() throws Exception {
    try (ServerSocket s = new ServerSocket(0)) {
      return s.getLocalPort();
    }
  }

  @BeforeClass
  public static void startServer() throws Exception {
    port = freePort();
    contentDir = Files.createTempDirectory("music").toFile();
    ProcessBuilder pb = new ProcessBuilder("java", "-jar", new File(LaunchTest.DIST, "lib/mserver.jar").getPath(),
        "--noconsole", "--set", "http.port=" + port, "ohnet.port=" + freePort(), ".resourceHost=127.0.0.2",
        "--server", "contentDir=" + contentDir).redirectErrorStream(true)
        .redirectOutput(File.createTempFile("server", ".out"));
    pb.environment().put("MINIM_CONFIG_DIR", Files.createTempDirectory("data").toString());
    server = pb.start();
    // Up to 60 polls 500 ms apart, about 30 seconds; while the server is not yet listening,
    // request returns "" and the loop goes on. If Running never appears, setup does not fail here,
    // the tests fail later instead.
    for (int i = 0; i < 60 && !request("GET", "", null, null).contains(": Running<"); i++) {
      Thread.sleep(500);
    }
  }

  @AfterClass
  public static void stopServer() throws Exception {
    server.destroy();
    server.waitFor();
  }

  /** Sends a request from a page of the server itself; returns the response body, or "" when none. */
  static String request(String method, String path, String contentType, String body) {
    try {
      HttpURLConnection c = (HttpURLConnection)new URL("http://127.0.0.1:" + port + "/" + path).openConnection();
      // Redirects are not followed, so a form post's 302 answer stays visible in status.
      c.setInstanceFollowRedirects(false);
      c.setRequestMethod(method);
      c.setRequestProperty("Referer", "http://127.0.0.1:" + port + "/");
      if (body != null) {
        c.setRequestProperty("Content-Type", contentType);
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
          out.write(body.getBytes("UTF-8"));
        }
      }
      status = c.getResponseCode();
      // Codes of 400 and above have their body on the error stream; for example "bogus" is
      // answered with 400 and its text is still returned.
      try (InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream()) {
        return new String(in.readAllBytes(), "UTF-8");
      }
    } catch (Exception e) {
      // Any failure, such as a refused connection during startup, yields "", which the startup
      // loop reads as not yet running.
      return "";
    }
  }

  @Test
  public void statusPageShowsServerState() {
    String page = request("GET", "", null, null);
    assertTrue(page, page.contains("Media server status for LansaLor[") && page.contains("]: Running<"));
    assertTrue(page, page.contains(contentDir.getPath()));
  }

  @Test
  public void postedPropertyChangeIsApplied() {
    request("POST", "properties-server.html", "application/x-www-form-urlencoded", "displayName=Web+Test&sub=save");
    assertEquals(302, status);
    // The saved value is read back through the text command API rather than the form page.
    String props = request("POST", "", "text/plain", "props");
    assertTrue(props, props.contains("\ndisplayName=Web Test\n"));
  }

  @Test
  public void postedTextCommandsAreAnswered() {
    String out = request("POST", "", "text/plain", "props");
    assertEquals(out, 200, status);
    // Each answered command line is echoed after "+*" before its output.
    assertTrue(out, out.startsWith("+*props\n") && out.contains("\ncontentDir=" + contentDir + "\n"));
    out = request("POST", "", "text/plain", "bogus");
    assertEquals(out, 400, status);
    assertEquals("+*bogus\nUnknown command: bogus\n", out);
    // every command line of one post is answered, not only the last
    out = request("POST", "", "text/plain", "props\nbogus");
    assertTrue(out, out.startsWith("+*props\n") && out.endsWith("\n+*bogus\nUnknown command: bogus\n"));
  }

  @Test
  public void invalidPropertyValueIsReported() {
    // A non-numeric delayStart is refused; the page then carries the message and the id of the
    // field to highlight.
    request("POST", "properties-advanced.html", "application/x-www-form-urlencoded", "delayStart=abc&sub=save");
    String page = request("GET", "properties-advanced.html", null, null);
    assertTrue(page, page.contains("Must be a positive integer; correct highlighted value and retry"));
    assertTrue(page, page.contains("var errorId = \"delayStart\";"));
  }

  @Test
  public void scriptCommandIsAnsweredWithExit0() throws Exception {
    String out = LaunchScriptTest.script(Files.createTempDirectory("data").toFile(), "-a", "127.0.0.1:" + port, "-c", "props");
    assertEquals(out, 0, LaunchScriptTest.exitCode);
    assertTrue(out, out.contains("\ncontentDir=" + contentDir + "\n"));
  }
}
