/*
 * Runs the script client in a child JVM with lib/minim.jar on the class path and checks its exit
 * code and output for a malformed timeout and for an address where nothing listens. script builds
 * the command line, sends stdout and stderr together to a temporary file, waits for the process
 * and stores its exit code in the shared static exitCode, which callers read straight after the
 * call; ServerWebTest also calls script against its running server.
 */
package com.lansalor.script.launch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * Runs the script client as its README command does: LaunchScript from lib/minim.jar, which loads
 * MScript from lib/minimscript$-1.0.jar.
 */
public class LaunchScriptTest {
  /**
   * Overwritten by each call to script, so it only holds the result of the latest run.
   */
  static int exitCode;

  /** Runs LaunchScript with the given config folder; returns its output. */
  static String script(File configDir, String... args) throws Exception {
    // The class is named after -cp rather than using -jar, so LaunchScript itself is the main
    // class.
    List<String> cmd = new ArrayList<>(Arrays.asList("java", "-cp",
        new File(LaunchTest.DIST, "lib/minim.jar").getPath(), LaunchScript.class.getName()));
    cmd.addAll(Arrays.asList(args));
    File out = File.createTempFile("script", ".out");
    ProcessBuilder pb = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(out);
    pb.environment().put("MINIM_CONFIG_DIR", configDir.getPath());
    // waitFor has no time limit here, so a client that never exits keeps the test waiting.
    exitCode = pb.start().waitFor();
    return new String(Files.readAllBytes(out.toPath()));
  }

  @Test
  public void badOptionIsExit3() throws Exception {
    String out = script(Files.createTempDirectory("data").toFile(), "-t", "x", "-c", "props");
    assertEquals(out, 3, exitCode);
    assertTrue(out, out.contains("Incorrect timeout number format"));
  }

  @Test
  public void unreachableServerIsExit2() throws Exception {
    // The socket is closed on leaving the block, so the port was free a moment ago and a
    // connection to it is normally refused; "-t 1" keeps the client's wait short.
    int port;
    try (ServerSocket s = new ServerSocket(0)) {
      port = s.getLocalPort();
    }
    String out = script(Files.createTempDirectory("data").toFile(), "-a", "127.0.0.1:" + port, "-t", "1", "-c", "props");
    assertEquals(out, 2, exitCode);
    assertTrue(out, out.contains("Server not available: 127.0.0.1:" + port));
  }
}
