package org.midaza.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * Two runtimes started from lib/minim.jar on the loopback subnet: the first publishes its monitor
 * device (MonitorService), the second finds it through ObserverService and works it.
 */
public class MonitorObserverTest {

  /** Starts a runtime with a config folder of its own; its output goes to the returned file. */
  static Process start(File out, String... args) throws Exception {
    List<String> cmd = new ArrayList<>(Arrays.asList("java", "-jar", "target/dist/lib/minim.jar", "--noconsole",
        "--path", new File("target/test-classes").getAbsolutePath(), "--set", "ohnet.subnet=127.0.0.0"));
    cmd.addAll(Arrays.asList(args));
    ProcessBuilder pb = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(out);
    pb.environment().put("MINIM_CONFIG_DIR", Files.createTempDirectory("data").toString());
    return pb.start();
  }

  @Test
  public void observerSeesMonitorCallsItsActionsAndGetsItsEvents() throws Exception {
    String udn = UUID.randomUUID().toString();
    File monitorOut = File.createTempFile("monitor", ".out");
    File observerOut = File.createTempFile("observer", ".out");
    Process monitor = start(monitorOut, "--set", "monitor.udn=" + udn, "--start", MonitorComponent.class.getName(), "name=mon");
    Process observer = start(observerOut, "--start", ObserverComponent.class.getName(), "name=obs", "watchUDN=" + udn);
    boolean observerEnded = observer.waitFor(60, TimeUnit.SECONDS);
    boolean monitorEnded = monitor.waitFor(30, TimeUnit.SECONDS);
    observer.destroyForcibly();
    monitor.destroyForcibly();
    String out = new String(Files.readAllBytes(observerOut.toPath()));
    assertTrue(out, observerEnded && observer.exitValue() == 0);
    assertTrue(out, out.contains("contexts ") && out.contains("context0,Running"));
    assertTrue(out, out.contains("version 1.0"));
    assertTrue(out, out.contains("log midaZa 1.0"));
    assertTrue(out, out.contains("event context0,Stopped"));
    // the runtime's CONTEXT_UNKNOWN, carried as the UPnP error code of StartContext
    assertTrue(out, out.contains("error 848"));
    // stopped by the observer's StopRuntime action
    assertTrue(new String(Files.readAllBytes(monitorOut.toPath())), monitorEnded);
    assertEquals(0, monitor.exitValue());
  }
}
