package com.lansalor.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import resourcehost.ResourceHost;

/**
 * The server's typed console: the server program started from a copy of the dist's lib folder
 * (its libext folder is the test's own), with a config folder and ports of its own; the commands
 * are typed on its standard input. It runs with --launchrc and is started again on exit code 23,
 * as a service wrapper does. The resource host is the stand-in, or a loopback address where nothing
 * listens.
 */
public class ServerConsoleTest {
  static final String NO_HOST = "127.0.0.2";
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

  static int freePort() throws Exception {
    try (ServerSocket s = new ServerSocket(0)) {
      return s.getLocalPort();
    }
  }

  /** Types the lines of each launch at the console of the server's launches; returns the output. */
  static String type(String resourceHost, String... launches) throws Exception {
    Path dir = Files.createTempDirectory("dist");
    Files.createDirectories(dir.resolve("lib"));
    for (File f : new File("target/dist/lib").listFiles()) {
      Files.copy(f.toPath(), dir.resolve("lib").resolve(f.getName()));
    }
    File out = dir.resolve("out").toFile();
    for (String lines : launches) {
      ProcessBuilder pb = new ProcessBuilder("java", "-jar", dir.resolve("lib/mserver.jar").toString(), "--launchrc",
          "--set", ".resourceHost=" + resourceHost, "http.port=" + freePort(), "ohnet.port=" + freePort(),
          "watch.view=console", "--server", "contentDir=" + Files.createDirectories(dir.resolve("music")))
          .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.appendTo(out));
      pb.environment().put("MINIM_CONFIG_DIR", Files.createDirectories(dir.resolve("data")).toString());
      Process p = pb.start();
      p.getOutputStream().write((lines + "\n").getBytes());
      p.getOutputStream().close();
      boolean ended = p.waitFor(60, TimeUnit.SECONDS);
      p.destroyForcibly();
      assertTrue(new String(Files.readAllBytes(out.toPath())), ended);
      exitCode = p.exitValue();
    }
    return new String(Files.readAllBytes(out.toPath()));
  }

  @Test
  public void helpAboutAndUnknownCommand() throws Exception {
    String out = type(NO_HOST, "help\nabout\nbogus\nexit");
    assertTrue(out, out.contains(" rescan     restarts the media server and rescans the media library"));
    assertTrue(out, out.contains("midaZa 1.0, midaZa component runtime\nRunning on local host "));
    assertTrue(out, out.contains("Unknown command: bogus\n"));
    assertEquals(out, 0, exitCode);
  }

  @Test
  public void propertiesShownSetAndBadValueRefused() throws Exception {
    String out = type(NO_HOST, "prop displayName=hi\nprop .logLevel=bogus\nprops\nexit");
    assertTrue(out, out.contains("Incorrect log level: bogus\n"));
    assertTrue(out, out.contains("\ndisplayName=hi\n") && out.contains("\n.logLevel=info\n"));
  }

  @Test
  public void serverStoppedRestartedAndRescanned() throws Exception {
    String out = type(NO_HOST, "stop\nsleep 1\nrestart\nsleep 1\nrescan\nsleep 1\nexit");
    int stopped = out.indexOf(" is stopped\n");
    int restarted = out.indexOf(" is running\n", stopped);
    assertTrue(out, stopped != -1 && restarted != -1 && out.indexOf("restarting ", restarted) != -1);
  }

  /**
   * The first launch finds the update of the server's package on the stand-in and installs it
   * (Starter keeps auto-update on), the relaunch applies it; then a package is installed, one that
   * the repository lacks is refused, a removal is undone, and the relaunch applies the install.
   */
  @Test
  public void updateAndPackagesInstalledAtRelaunch() throws Exception {
    String out = type("127.0.0.1:" + host.getAddress().getPort(), "",
        "updates\ninstall minimscript-1.0\ninstall nosuch-1.0\nremove lansalor-2.3\nundo lansalor-2.3\nmodules\nrelaunch",
        "packages\nexit");
    assertTrue(out, out.contains("autoUpdate: installed package 'lansalor-2.3'\n"));
    assertTrue(out, out.contains("For continued support and updates, please install LansaLor 3.0."));
    assertTrue(out, out.contains("All packages are up to date"));
    assertTrue(out, out.contains("Package minimscript-1.0 will be activated at the next relaunch"));
    assertTrue(out, out.contains("Resource not available: http://127.0.0.1:" + host.getAddress().getPort()
        + "/packages/nosuch-1.0.jmpkg"));
    assertTrue(out, out.contains("The pending change to package lansalor-2.3 has been undone"));
    assertTrue(out, out.contains(" minimscript$-1.0.jar  Installed\n"));
    assertTrue(out, out.contains("The following packages are installed:\n lansalor-2.2  Inactive+Original\n"
        + " lansalor-2.3  Active\n midaza-1.0  Active+Original\n minimscript-1.0  Active\n"));
    assertEquals(out, 0, exitCode);
  }
}
