/*
 * Sets up a throwaway music library and config folder, then launches the packaged server jar as a
 * child process. It polls until the device is published and records the ContentDirectory control
 * URL in the shared static field. Every test then sends SOAP actions to that URL through action,
 * either directly or through the browse and search helpers, and checks the unescaped XML text. The
 * static fields are filled once in startServer before any test runs, and stopServer ends the
 * process after all tests.
 */
package com.lansalor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Starts the server program as the README does, on a temp music folder (fixtures of the readers
 * and a playlist) with a config folder and ports of its own, then asks its UPnP ContentDirectory
 * on loopback and fetches a resource URL it returns. The licence check is in force: the licence
 * host is a loopback address where nothing listens, so the server runs as Starter and retries.
 */
public class ContentDirectoryTest {
  static Process server;
  static Path music;
  /**
   * Stays null until the device description has been read; every action posts to it.
   */
  static String control;

  /**
   * Binding port 0 lets the OS choose a free port; the socket is closed before the number is
   * returned, so the server can bind it.
   */
  static int freePort() throws Exception {
    try (ServerSocket s = new ServerSocket(0)) {
      return s.getLocalPort();
    }
  }

  @BeforeClass
  public static void startServer() throws Exception {
    music = Files.createTempDirectory("music");
    Files.createDirectories(music.resolve("A"));
    // The paths are relative to the working directory, and these three fixtures are the "3 Items"
    // asserted in the browse test.
    for (String name : new String[] {"t.flac", "t.mp3", "t.m4a"}) {
      Files.copy(new File("../007_reader/src/test/resources", name).toPath(), music.resolve("A").resolve(name));
    }
    // Lists the mp3 before the flac; the playlist assertion at the end of the browse test depends
    // on this order.
    Files.write(music.resolve("list.m3u"), "#EXTM3U\n#EXTINF:1,One\nA/t.mp3\nA/t.flac\n".getBytes(StandardCharsets.UTF_8));
    Path data = Files.createTempDirectory("data");
    int httpPort = freePort();
    int upnpPort = freePort();
    ProcessBuilder pb = new ProcessBuilder("java", "-jar", "target/dist/lib/mserver.jar", "--noconsole",
        "--set", "http.port=" + httpPort, "--set", "ohnet.port=" + upnpPort, "--set", ".resourceHost=127.0.0.2",
        "--server", "contentDir=" + music).redirectErrorStream(true).redirectOutput(File.createTempFile("server", ".out"));
    // Points the server's config folder at the temp folder, which is where the polling loop reads
    // lansalor.config.
    pb.environment().put("MINIM_CONFIG_DIR", data.toString());
    server = pb.start();
    // Tries every 500 ms, up to 120 times (about 60 s), and stops as soon as control is set; any
    // failure, such as a missing config file or no listener yet, just leads to another try.
    for (int i = 0; control == null && i < 120; i++) {
      Thread.sleep(500);
      try {
        String udn = find(new String(Files.readAllBytes(data.resolve("lansalor.config"))), "lansalor.udn = (\\S+)");
        String device = read(new URL("http://127.0.0.1:" + upnpPort + "/" + udn + "/Upnp/device.xml").openStream());
        // DOTALL lets the lazy .*? cross lines, so this takes the first controlURL after the
        // ContentDirectory serviceType.
        control = "http://127.0.0.1:" + upnpPort + find(device, "ContentDirectory:1</serviceType>.*?<controlURL>([^<]+)");
      }
      catch (Exception e) {
        // not started yet
      }
    }
    assertTrue("device not published", control != null);
  }

  @AfterClass
  public static void stopServer() throws Exception {
    server.destroy();
    // Gives the process 20 s to exit after a normal terminate request, then kills it forcibly.
    if (!server.waitFor(20, java.util.concurrent.TimeUnit.SECONDS)) {
      server.destroyForcibly().waitFor();
    }
  }

  static String find(String text, String regex) {
    Matcher m = Pattern.compile(regex, Pattern.DOTALL).matcher(text);
    // Returns the first capture group of the first match, or null if nothing matches.
    return m.find() ? m.group(1) : null;
  }

  static String read(InputStream in) throws Exception {
    try (InputStream i = in) {
      return new String(i.readAllBytes(), StandardCharsets.UTF_8);
    }
  }

  /** Sends a ContentDirectory action; returns the response (the fault for an error), unescaped. */
  static String action(String name, String... args) throws Exception {
    StringBuilder body = new StringBuilder("<?xml version=\"1.0\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\""
        + " s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body><u:" + name
        + " xmlns:u=\"urn:schemas-upnp-org:service:ContentDirectory:1\">");
    // The args alternate element name and value, so an odd count fails at args[i + 1].
    for (int i = 0; i < args.length; i += 2) {
      // Replacing & first keeps the &lt; inserted next from being escaped a second time.
      body.append('<').append(args[i]).append('>').append(args[i + 1].replace("&", "&amp;").replace("<", "&lt;"))
          .append("</").append(args[i]).append('>');
    }
    body.append("</u:").append(name).append("></s:Body></s:Envelope>");
    HttpURLConnection c = (HttpURLConnection) new URL(control).openConnection();
    c.setDoOutput(true);
    c.setRequestProperty("Content-Type", "text/xml; charset=\"utf-8\"");
    c.setRequestProperty("SOAPACTION", "\"urn:schemas-upnp-org:service:ContentDirectory:1#" + name + "\"");
    try (OutputStream out = c.getOutputStream()) {
      out.write(body.toString().getBytes(StandardCharsets.UTF_8));
    }
    // Reading the error stream on a non-200 status returns the SOAP fault body, which the 708 test
    // inspects.
    String text = read(c.getResponseCode() == 200 ? c.getInputStream() : c.getErrorStream());
    // Unescaping &amp; last keeps "&amp;lt;" as the literal "&lt;" rather than turning it into
    // "<".
    return text.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&amp;", "&");
  }

  static String browse(String id, String flag, int start, int count) throws Exception {
    return action("Browse", "ObjectID", id, "BrowseFlag", flag, "Filter", "*", "StartingIndex", "" + start,
        "RequestedCount", "" + count, "SortCriteria", "");
  }

  static String search(String criteria) throws Exception {
    return action("Search", "ContainerID", "0", "SearchCriteria", criteria, "Filter", "*", "StartingIndex", "0",
        "RequestedCount", "0", "SortCriteria", "");
  }

  @Test
  public void scanThenBrowseRootContainerAndItem() throws Exception {
    String root = browse("0", "BrowseMetadata", 0, 0);
    assertTrue(root, root.contains("<container id=\"0\" parentID=\"-1\""));
    String children = browse("0", "BrowseDirectChildren", 0, 0);
    assertTrue(children, children.contains("<dc:title>3 Items</dc:title>"));
    assertTrue(children, children.contains("<dc:title>1 Playlist</dc:title>"));
    // the second of three items, with its resource URL and embedded picture window
    String page = browse("0$items", "BrowseDirectChildren", 1, 1);
    assertTrue(page, page.contains("<NumberReturned>1</NumberReturned><TotalMatches>3</TotalMatches>"));
    assertTrue(page, page.contains("<dc:title>Flac Title</dc:title>"));
    assertTrue(page, page.contains("/A/t.flac/$!picture-192-225.jpg</upnp:albumArtURI>"));
    String id = find(page, "<item id=\"([^\"]+)\"");
    String item = browse(id, "BrowseMetadata", 0, 0);
    assertTrue(item, item.contains("protocolInfo=\"http-get:*:audio/x-flac:"));
    String playlist = browse("0$playlists$*p0", "BrowseDirectChildren", 0, 0);
    // (?s) lets .* span lines, and the pattern requires Mp3 Title before Flac Title, as in
    // list.m3u.
    assertTrue(playlist, playlist.matches("(?s).*Mp3 Title.*Flac Title.*"));
  }

  @Test
  public void searchByCriteriaAndByResourceUrl() throws Exception {
    String result = search("upnp:class derivedfrom \"object.item.audioItem\" and dc:title contains \"mp3\"");
    assertTrue(result, result.contains("<dc:title>Mp3 Title</dc:title>"));
    assertTrue(result, result.contains("<NumberReturned>1</NumberReturned><TotalMatches>1</TotalMatches>"));
    // The URL taken from the first search is searched back with res = to find the same item.
    String url = find(result, "<res [^>]*>([^<]+)</res>");
    result = search("res = \"" + url + "\"");
    assertTrue(result, result.contains("<dc:title>Mp3 Title</dc:title>"));
  }

  @Test
  public void parenthesisedGroupsAreAnded() throws Exception {
    // The parenthesised group matches both titles, and the added contains "flac" (lowercase)
    // leaves only "Flac Title", so one match.
    String result = search("(dc:title = \"Mp3 Title\" or dc:title = \"Flac Title\") and dc:title contains \"flac\"");
    assertTrue(result, result.contains("<NumberReturned>1</NumberReturned><TotalMatches>1</TotalMatches>"));
    result = search("(upnp:class derivedfrom \"object.item.audioItem\" and dc:title contains \"mp3\") and dc:title contains \"Title\"");
    assertTrue(result, result.contains("<dc:title>Mp3 Title</dc:title>"));
  }

  @Test
  public void rangeRequestOnReturnedUrl() throws Exception {
    String url = find(search("dc:title = \"Flac Title\""), "<res [^>]*>([^<]+)</res>");
    HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
    // The range 100-199 is inclusive, so 100 bytes; copyOfRange's end 200 is exclusive, and 957 is
    // the total length reported for the fixture.
    c.setRequestProperty("Range", "bytes=100-199");
    assertEquals(206, c.getResponseCode());
    assertEquals("bytes 100-199/957", c.getHeaderField("Content-Range"));
    byte[] file = Files.readAllBytes(music.resolve("A/t.flac"));
    assertArrayEquals(Arrays.copyOfRange(file, 100, 200), c.getInputStream().readAllBytes());
  }

  @Test
  public void unsupportedSearchCriteriaIsError708() throws Exception {
    // An OR whose left side is a parenthesised AND group is expected to be rejected with UPnP
    // error 708.
    String fault = search("(dc:title contains \"a\" and upnp:artist = \"x\") or dc:title = \"y\"");
    assertTrue(fault, fault.contains("<errorCode>708</errorCode>"));
  }
}
