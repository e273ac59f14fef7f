package com.lansalor.script.launch;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import resourcehost.ResourceHost;

/**
 * Installs packages from the resource host stand-in through the runtime's own installPackage,
 * in a copy of the dist's lib folder (so that the libext folder is the test's own), with
 * .resourceHost set on the command line. The runtime runs with --launchrc, and the test restarts
 * it on exit code 23 as a service wrapper does.
 */
public class PackageInstallTest {
  static HttpServer host;

  @BeforeClass
  public static void startHost() throws Exception {
    host = ResourceHost.start(0, new File("../stubs/resourcehost/target/repository"));
  }

  @AfterClass
  public static void stopHost() {
    host.stop(0);
  }

  static String install(Path dir, String packageName) throws Exception {
    Files.createDirectories(dir.resolve("lib"));
    for (File f : new File(LaunchTest.DIST, "lib").listFiles()) {
      Files.copy(f.toPath(), dir.resolve("lib").resolve(f.getName()));
    }
    File out = dir.resolve("out").toFile();
    ProcessBuilder pb = new ProcessBuilder("java", "-jar", dir.resolve("lib/minim.jar").toString(), "--noconsole",
        "--launchrc", "--set", ".resourceHost=127.0.0.1:" + host.getAddress().getPort(),
        "--path", new File("target/test-classes").getAbsolutePath(),
        "--start", InstallComponent.class.getName(), "name=install", "package=" + packageName)
        .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.appendTo(out));
    pb.environment().put("MINIM_CONFIG_DIR", Files.createDirectories(dir.resolve("data")).toString());
    while (pb.start().waitFor() == 23) {
    }
    return new String(Files.readAllBytes(out.toPath()));
  }

  @Test
  public void installedPackageIsAppliedAtRelaunch() throws Exception {
    Path dir = Files.createTempDirectory("dist");
    String out = install(dir, "minimscript-1.0");
    assertTrue(out, out.contains("installed minimscript-1.0,MScript,Installed"));
    assertTrue(out, out.contains("package minimscript-1.0,MScript,Active"));
    assertTrue(Files.isRegularFile(dir.resolve("libext/minimscript$-1.0.jar")));
    assertTrue(Files.isRegularFile(dir.resolve("libext/minimscript-1.0.jmpkg")));
  }

  @Test
  public void packageMissingFromRepositoryIsAnError() throws Exception {
    String out = install(Files.createTempDirectory("dist"), "nosuch-1.0");
    assertTrue(out, out.contains("install error: Download resource not found: nosuch-1.0.jmpkg"));
  }
}
