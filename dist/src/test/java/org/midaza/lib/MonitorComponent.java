package org.midaza.lib;

import org.midaza.Component;
import org.midaza.Context;
import org.midaza.Log;
import org.midaza.RuntimeActions;
import org.midaza.RuntimeEvents;

/**
 * Test component: publishes the runtime's monitor device as the server does, by adding
 * MonitorService as a runtime event listener.
 */
public class MonitorComponent implements Component {
  private Context context;

  public void init(Log log, Context context) {
    this.context = context;
  }

  public void start() {
    RuntimeActions runtime = context.getService("org.midaza.lib.RuntimeService", RuntimeActions.class);
    runtime.addEventListener((RuntimeEvents) context.getService("org.midaza.lib.MonitorService", RuntimeEvents.class));
  }

  public void stop() {
  }
}
