/*
 * Runs lib/minim.jar with java -jar in a child JVM and checks the help text, an unknown option,
 * and a component that starts and then stops the runtime on its own. run merges stdout and stderr
 * into a temporary file and stores the exit code in the static exitCode for the caller to check.
 * DIST is the dist folder that LaunchScriptTest and ServerWebTest also resolve their jars from.
 */
package com.lansalor.script.launch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * Starts the runtime as its README command does: launcher jar main, MinimLaunch, LauncherImpl,
 * RuntimeImpl.
 */
public class LaunchTest {
  /**
   * A relative path, so the tests expect the module folder as working directory.
   */
  static final File DIST = new File("target/dist");

  static int exitCode;

  /** Runs lib/minim.jar with a config folder of its own; returns its output. */
  static String run(String... args) throws Exception {
    List<String> cmd = new ArrayList<>(Arrays.asList("java", "-jar", new File(DIST, "lib/minim.jar").getPath()));
    cmd.addAll(Arrays.asList(args));
    File out = File.createTempFile("launch", ".out");
    ProcessBuilder pb = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(out);
    // Each run gets a new, empty config folder, so no earlier run's settings carry over.
    pb.environment().put("MINIM_CONFIG_DIR", Files.createTempDirectory("data").toString());
    exitCode = pb.start().waitFor();
    return new String(Files.readAllBytes(out.toPath()));
  }

  @Test
  public void helpListsOptions() throws Exception {
    String out = run("--help");
    assertEquals(0, exitCode);
    assertTrue(out, out.contains("--start <key>=<value>..."));
  }

  @Test
  public void componentStartsAndRuntimeStopsOnRequest() throws Exception {
    // --path adds the test classes folder so StopComponent can be loaded; it logs its greeting
    // property and asks the runtime to stop, so the process ends by itself with exit code 0.
    String out = run("--noconsole", "--path", new File("target/test-classes").getAbsolutePath(),
        "--start", StopComponent.class.getName(), "name=hello", "greeting=hi");
    assertEquals(out, 0, exitCode);
    assertTrue(out, out.contains("greeting=hi"));
  }

  @Test
  public void unknownOptionIsAnError() throws Exception {
    String out = run("--bogus");
    // The launcher reports an unknown option with exit code 101 and the option named in its
    // message.
    assertEquals(101, exitCode);
    assertTrue(out, out.contains("Unknown option: --bogus"));
  }
}
