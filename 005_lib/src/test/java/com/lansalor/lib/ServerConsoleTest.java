package com.lansalor.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import resourcehost.ResourceHost;

/**
 * The typed console: a runtime started from the launcher jar with ConsoleServer in the server's
 * place, whose console WatchService makes; the commands are typed on the runtime's standard input.
 */
public class ServerConsoleTest {
  static HttpServer host;
  static int exitCode;

  @BeforeClass
  public static void startHost() throws Exception {
    host = ResourceHost.start(0, new File("../stubs/resourcehost/target/repository"));
  }

  @AfterClass
  public static void stopHost() {
    host.stop(0);
  }

  /** Types the command lines at the console of a new runtime; returns its output once it has ended. */
  static String type(String... lines) throws Exception {
    File out = File.createTempFile("console", ".out");
    ProcessBuilder pb = new ProcessBuilder("java", "-jar", "target/runtime/lib/minim.jar", "--launchrc",
        "--set", ".resourceHost=127.0.0.1:" + host.getAddress().getPort(), "--set", "watch.view=console",
        "--path", new File("target/classes").getAbsolutePath(), new File("target/test-classes").getAbsolutePath(),
        "--start", ConsoleServer.class.getName(), "name=lansalor", "propNames=greeting",
        "advancedPropNames=.logLevel", "greeting=hi")
        .redirectErrorStream(true).redirectOutput(out);
    pb.environment().put("MINIM_CONFIG_DIR", Files.createTempDirectory("data").toString());
    Process p = pb.start();
    p.getOutputStream().write((String.join("\n", lines) + "\n").getBytes());
    p.getOutputStream().close();
    boolean ended = p.waitFor(60, TimeUnit.SECONDS);
    p.destroyForcibly();
    String text = new String(Files.readAllBytes(out.toPath()));
    assertTrue(text, ended);
    exitCode = p.exitValue();
    return text;
  }

  @Test
  public void helpAndAbout() throws Exception {
    String out = type("help", "about", "exit");
    assertTrue(out, out.contains(" rescan     restarts the media server and rescans the media library"));
    assertTrue(out, out.contains("midaZa 1.0, midaZa component runtime\nRunning on local host "));
    assertEquals(out, 0, exitCode);
  }

  @Test
  public void propertiesShownAndSet() throws Exception {
    String out = type("props", "prop greeting=hello", "props", "exit");
    assertTrue(out, out.contains("greeting=hi\n.logLevel=info\n"));
    assertTrue(out, out.contains("greeting=hello\n.logLevel=info\n"));
  }

  @Test
  public void serverStoppedRestartedAndRescanned() throws Exception {
    String out = type("stop", "sleep 1", "restart", "sleep 1", "rescan", "sleep 1", "exit");
    int stopped = out.indexOf("LansaLor is stopped\n");
    assertTrue(out, stopped != -1 && stopped < out.indexOf("restartScan=false\n"));
    assertTrue(out, out.contains("restartScan=true\n"));
  }

  @Test
  public void packagesInstalledUndoneListedAndRelaunched() throws Exception {
    String out = type("packages", "install minimscript-1.0", "undo minimscript-1.0", "remove nosuch-1.0",
        "modules", "updates", "relaunch");
    assertTrue(out, out.contains("The following packages are installed:\n midaza-1.0  Active+Original\n"
        + "The following packages are available for installation:\n minimscript-1.0\n"));
    assertTrue(out, out.contains("Package minimscript-1.0 will be activated at the next relaunch"));
    assertTrue(out, out.contains("The pending change to package minimscript-1.0 has been undone"));
    assertTrue(out, out.contains("Package not found\n"));
    assertTrue(out, out.contains("The following modules are installed:\n midaza-1.0.jar  Active+Original\n"));
    assertTrue(out, out.contains("All packages are up to date"));
    assertEquals(out, 23, exitCode);
  }

  @Test
  public void unknownCommandIsAnError() throws Exception {
    String out = type("bogus", "exit");
    assertTrue(out, out.contains("Unknown command: bogus\n"));
  }

  @Test
  public void badPropertyValueIsAnErrorAndLeavesTheValue() throws Exception {
    String out = type("prop .logLevel=bogus", "props", "exit");
    assertTrue(out, out.contains("Incorrect log level: bogus\n"));
    assertTrue(out, out.contains("greeting=hi\n.logLevel=info\n"));
  }
}
