package com.lansalor.script.launch;

import org.midaza.Component;
import org.midaza.Context;
import org.midaza.Log;
import org.midaza.RuntimeActions;

/**
 * Test component: prints its greeting property when started, then asks the runtime to stop.
 */
public class StopComponent implements Component {
  private Log log;
  private Context context;

  public void init(Log log, Context context) {
    this.log = log;
    this.context = context;
  }

  public void start() {
    log.println("greeting=" + context.getProperty("greeting", this), null);
    new Thread(() -> context.getService("org.midaza.lib.RuntimeService", RuntimeActions.class).stopRuntime()).start();
  }

  public void stop() {
  }
}
