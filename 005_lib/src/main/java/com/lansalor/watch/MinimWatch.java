package com.lansalor.watch;

import com.lansalor.lib.WatchActions;

import org.midaza.Component;
import org.midaza.Context;
import org.midaza.Log;
import org.midaza.lib.Observer;

/**
 * The watch program's component: hands the runtime's observer to the watch views, which show and
 * control each server it finds, and starts the observer.
 */
public class MinimWatch implements Component
{
  private Observer observer;
  private Context context;

  public void init(Log log, Context context)
  {
    this.context = context;
  }

  public void start()
  {
    observer = (Observer) context.getService("org.midaza.lib.ObserverService", Observer.class);
    WatchActions watchService =
      (WatchActions) context.getService("com.lansalor.lib.WatchService", WatchActions.class);
    watchService.initWatch(observer, null, this);
    observer.start();
  }

  public void stop()
  {
    if (observer != null) observer.stop();
  }
}
