package com.lansalor.script.launch;

import org.midaza.Component;
import org.midaza.Context;
import org.midaza.Log;
import org.midaza.RuntimeActionException;
import org.midaza.RuntimeActions;

/**
 * Test component: installs the package named by its package property from the resource host
 * (.resourceHost) and relaunches the runtime; once the relaunch has made the package active, it
 * prints the package status and stops the runtime. An install error is printed and stops it.
 */
public class InstallComponent implements Component {
  private Log log;
  private Context context;

  public void init(Log log, Context context) {
    this.log = log;
    this.context = context;
  }

  public void start() {
    RuntimeActions runtime = context.getService("org.midaza.lib.RuntimeService", RuntimeActions.class);
    String name = context.getProperty("package", this);
    String prefix = "http://" + context.getSystemProperty(".resourceHost") + "/";
    new Thread(() -> {
      try {
        String status = runtime.getPackageStatus(name);
        if (status.endsWith(",Active")) {
          log.println("package " + status, null);
          runtime.stopRuntime();
          return;
        }
        runtime.installPackage(name, prefix + "packages/", prefix + "modules/");
        log.println("installed " + runtime.getPackageStatus(name), null);
        runtime.relaunchRuntime();
      } catch (RuntimeActionException e) {
        log.println("install error: " + e.getMessage(), null);
        runtime.stopRuntime();
      }
    }).start();
  }

  public void stop() {
  }
}
