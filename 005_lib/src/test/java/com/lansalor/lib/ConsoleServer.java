package com.lansalor.lib;

import org.midaza.Component;
import org.midaza.Context;
import org.midaza.Log;
import org.midaza.RuntimeActions;

/**
 * Test component in the server's place: gets its view from WatchService and reports itself started
 * as the server does, and prints the restartScan flag that a restart leaves for it.
 */
public class ConsoleServer implements Component {
  private Log log;
  private Context context;

  public void init(Log log, Context context) {
    this.log = log;
    this.context = context;
  }

  public void start() {
    WatchActions watch = context.getService("com.lansalor.lib.WatchService", WatchActions.class);
    ServerControl control = watch.initServer(this);
    if (control.getServerContextName() == null) {
      control.setServerContextName(context.getName());
      control.setServerComponentName(context.getComponentName(this));
      context.getService("org.midaza.lib.RuntimeService", RuntimeActions.class).addEventListener(control);
    }
    context.componentStarted(this);
    log.println("restartScan=" + context.getProperty("restartScan", this), null);
  }

  public void stop() {
  }
}
