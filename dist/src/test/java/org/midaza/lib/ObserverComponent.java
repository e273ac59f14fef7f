package org.midaza.lib;

import java.util.function.Predicate;
import java.util.function.Supplier;

import org.midaza.Component;
import org.midaza.Context;
import org.midaza.Log;
import org.midaza.RuntimeActions;
import org.midaza.RuntimeErrorException;
import org.midaza.RuntimeProxy;

/**
 * Test component: watches the monitor of the runtime whose UDN is its watchUDN property, as the
 * watch program does, and prints what it gets through the RuntimeProxy: the status from the
 * initial event, action results, an action's error code and a status change event. Then it stops
 * that runtime and its own.
 */
public class ObserverComponent implements Component, ObserverCallback {
  private Log log;
  private Context context;

  public void init(Log log, Context context) {
    this.log = log;
    this.context = context;
  }

  public void start() {
    Observer observer = (Observer) context.getService("org.midaza.lib.ObserverService", Observer.class);
    observer.setWatchUDN(context.getProperty("watchUDN", this));
    observer.subscribe(this);
    observer.start();
  }

  public void stop() {
  }

  public void monitorAdded(RuntimeProxy monitor) {
    new Thread(() -> {
      try {
        log.println("contexts " + await(monitor::getAllContextStatus, s -> s != null), null);
        log.println("version " + monitor.getRuntimeVersion(), null);
        log.println("log " + monitor.getLogData(0, monitor.getLogDataLength()), null);
        try {
          monitor.startContext("nosuch");
        }
        catch (RuntimeErrorException e) {
          log.println("error " + e.getCode(), null);
        }
        monitor.stopContext("context0");
        log.println("event " + await(() -> monitor.getContextStatus("context0"), s -> s.endsWith("Stopped")), null);
        monitor.stopRuntime();
      }
      catch (Exception e) {
        log.println("failure " + e, null);
      }
      context.getService("org.midaza.lib.RuntimeService", RuntimeActions.class).stopRuntime();
    }).start();
  }

  public void monitorRemoved(RuntimeProxy monitor) {
  }

  private static String await(Supplier<String> value, Predicate<String> done) throws InterruptedException {
    for (int i = 0; i < 200 && !done.test(value.get()); i++) {
      Thread.sleep(100);
    }
    return value.get();
  }
}
