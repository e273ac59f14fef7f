/*
 * Starts the server and the watch program as separate JVMs on the loopback subnet, waits until the
 * server's output names it as running, then types a script at the watch's console. The script
 * selects that server by the captured name, reads its details, sets a property and closes it; the
 * test then expects the watch to end and the server to exit with code 0. Each process writes its
 * merged output to its own temporary file, which is read for the name and for the checks.
 */
package com.lansalor.watch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/**
 * The watch program (lib/mwatch.jar, console view) beside the server program (lib/mserver.jar) on
 * the loopback subnet: the watch finds the server and controls it through its monitor device.
 */
public class MinimWatchTest {

  /** Starts a launcher jar with a config folder of its own; its output goes to the returned file. */
  static Process start(File out, String jar, String... args) throws Exception {
    // Every launch sets ohnet.subnet to the loopback net, so both programs look for each other
    // there.
    List<String> cmd = new ArrayList<>(Arrays.asList("java", "-jar", "target/dist/lib/" + jar,
        "--set", "ohnet.subnet=127.0.0.0"));
    cmd.addAll(Arrays.asList(args));
    ProcessBuilder pb = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(out);
    pb.environment().put("MINIM_CONFIG_DIR", Files.createTempDirectory("data").toString());
    return pb.start();
  }

  @Test
  public void watchFindsTheServerReadsItsStatusSetsAPropertyAndClosesIt() throws Exception {
    File serverOut = File.createTempFile("server", ".out");
    File watchOut = File.createTempFile("watch", ".out");
    Process server = start(serverOut, "mserver.jar", "--noconsole", "--server", "serverName=WatchTest",
        "contentDir=" + Files.createTempDirectory("music"));
    // Captures the server's full name, which may carry more characters after WatchTest;
    // "WatchTest-2 is running" gives group "WatchTest-2".
    Matcher name = Pattern.compile("(WatchTest\\S*) is running").matcher("");
    // Re-reads the whole output every 100 ms, up to 300 times, about 30 seconds; if the name never
    // appears, name.group(1) below throws.
    for (int i = 0; i < 300 && !name.reset(new String(Files.readAllBytes(serverOut.toPath()))).find(); i++) {
      Thread.sleep(100);
    }
    Process watch = start(watchOut, "mwatch.jar", "--set", "watch.view=console",
        "--context", "--start", "com.lansalor.watch.MinimWatch", "name=minimwatch");
    // "sleep 10" gives the watch time to discover the server before select; the trailing "" ends
    // the script with a newline so "exit" is read as a full line.
    watch.getOutputStream().write(String.join("\n", "sleep 10", "select " + name.group(1), "about",
        "prop startupScan=false", "props", "close", "sleep 3", "exit", "").getBytes());
    watch.getOutputStream().close();
    boolean watchEnded = watch.waitFor(60, TimeUnit.SECONDS);
    // The server's wait starts only after the watch has ended, since "close" in the script should
    // already have stopped it.
    boolean serverEnded = server.waitFor(10, TimeUnit.SECONDS);
    // Kills whichever process is still running, so neither outlives the test even when a check
    // fails.
    watch.destroyForcibly();
    server.destroyForcibly();
    String out = new String(Files.readAllBytes(watchOut.toPath()));
    assertTrue(out, watchEnded);
    assertTrue(out, out.contains("Selected media server '" + name.group(1) + "'"));
    assertTrue(out, out.contains(name.group(1) + " is running"));
    assertTrue(out, out.contains("\nstartupScan=false\n"));
    // closed through the server's monitor device
    assertTrue(new String(Files.readAllBytes(serverOut.toPath())), serverEnded);
    assertEquals(0, server.exitValue());
  }
}
