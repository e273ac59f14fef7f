/*
 * Starts and stops a watch component. init stores the log and context, and start runs doStart.
 * doStart fetches the observer and watch services from the context, gives the observer to the
 * watch service, and then starts the observer. Until keepAlive is set, startup failures are shown
 * in a Swing dialog, if java.awt loads and the context is not shutting down, and are then reported
 * as fatal. stop halts an observer only if one was obtained.
 */
package com.lansalor;

import com.lansalor.lib.WatchActions;

import org.midaza.Component;
import org.midaza.Context;
import org.midaza.Log;
import org.midaza.LogErrorException;
import org.midaza.LogFatalException;
import org.midaza.lib.Observer;

public class ServerWatch implements Component
{
  private Observer observer;
  private boolean keepAlive; // once set, exceptions are rethrown
  
  private boolean uiClasses; // whether java.awt is available
  
  private Log log;
  private Context context;

  // determine the existence of GUI classes
  public ServerWatch() { uiClasses = checkUIClasses(); }


  public void init(Log log, Context context)
  {
    this.log = log;
    this.context = context;
  }

  
  public void start()
  {
    try
    {
      doStart();
    }
    catch (LogErrorException e)
    {
      if (keepAlive) throw e;
      else
      {
        // Without a cause, the message is shown and rethrown as LogFatalException; with a cause,
        // the cause's text is shown and passed with it to log.fatalEx.
        Throwable eCause = e.getCause();
        if (eCause == null)
        {
          String eMsg = e.getMessage();
          showUserMessage(eMsg);
          throw new LogFatalException(eMsg);
        }
        else
        {
          String msg = eCause.toString();
          showUserMessage(msg);
          log.fatalEx(msg, eCause);
        }
      }
    }
    catch (LogFatalException e)
    {
      Throwable eCause = e.getCause();
      if (eCause != null) showUserMessage(eCause.toString());
      else
      {
        String eMsg = e.getMessage();
        showUserMessage(eMsg);
      }
      // Fatal errors are always rethrown, whatever keepAlive is, after showing the cause's text or
      // else the message.
      throw e;
    }
    catch (RuntimeException e)
    {
      if (keepAlive) throw e;
      else
      {
        String msg = e.toString();
        showUserMessage(msg);
        log.fatalEx(msg, e);
      }
    }
    catch (Error e)
    {
      if (keepAlive) throw e;
      else
      {
        String msg = e.toString();
        showUserMessage(msg);
        log.fatalEx(msg, e);
      }
    }
  }
  
  
  public void doStart()
  {
    log.debug("starting ServerWatch");
    log.debug("ServerWatch: UI classes are " + (uiClasses ? "available" : "not available"));
    
    // set the watched UDN 
    String watchedUDN = context.getProperty("watchUDN", this);
    // A missing property only goes to log.error, so the UDN given to the observer below may be
    // null.
    if (watchedUDN == null) 
      log.error("ServerWatch: no value for property 'watchUDN'");
    
    // retrieve upnp observer
    if (observer == null)
    {
      observer = 
        context.getService("org.midaza.lib.ObserverService", Observer.class);
      // set parameters 
      observer.setWatchUDN(watchedUDN);
    }
    
    {
      WatchActions watchService = 
        context.getService(
        "com.lansalor.lib.WatchService", WatchActions.class
        );
      watchService.initServerWatch(observer, this);
    }
    
    // Set only after both services are wired, so failures from the launch-error check or
    // observer.start propagate unchanged rather than through the dialog path.
    keepAlive = true;

    // check and log launch error
    {
      final String launchError = context.getLaunchError();
      if (launchError != null) log.error(launchError);
    }
    
    observer.start();
  }
  
  
  // show user message if java.awt is available and not shutting down
  private void showUserMessage(String msg)
  {
    // ServerWatchUI is reached only after AWT was found, which avoids loading Swing classes where
    // they are absent.
    if (uiClasses && !context.isShutdown())
      ServerWatchUI.showUserMessageUI(msg);
  }

  
  // check if UIClasses are available
  private static boolean checkUIClasses()
  { 
    try
    {
      // Any Throwable, including linkage errors, counts as unavailable.
      ServerWatch.class.getClassLoader().loadClass("java.awt.Toolkit");
    }
    catch (Throwable e) { return false; }

    return true;
  }
  
  
  // stops observer
  @Override
  synchronized public void stop()
  {
    log.debug("stopping ServerWatch");

    if (observer != null)
    {
      log.debug("ServerWatch: stopping Observer");
      observer.stop();
    }
    
    log.debug("stopped ServerWatch");
  }

}
