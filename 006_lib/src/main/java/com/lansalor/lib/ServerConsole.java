/*
 * Runs a text command console either for one media server started in this process, or for a local
 * watch runtime plus media servers that an observer finds on the network. Each server gets a
 * ServerControl paired with a ServerConsoleView. Views print status through printLine and start
 * the ServerConsoleThread on their first output. That thread reads input lines, runs commands
 * against the currently selected control, and hands answers to any pending ConsolePrompt. The
 * selected control, the device map, the update-view queue and the tray icon process fields are
 * shared between threads, and most changes to them are made while holding the console's own
 * monitor. init must run before views report anything, and dispose tears down the observer
 * subscription, device listeners, command thread and icon process.
 */
package com.lansalor.lib;

import com.sun.management.HotSpotDiagnosticMXBean;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import org.midaza.Component;
import org.midaza.Context;
import org.midaza.Log;
import org.midaza.LogErrorException;
import org.midaza.LogExceptionHandler;
import org.midaza.RuntimeActionException;
import org.midaza.RuntimeActions;
import org.midaza.RuntimeErrorException;
import org.midaza.RuntimeProxy;
import org.midaza.lib.Console;
import org.midaza.lib.ConsoleService;
import org.midaza.lib.Observer;
import org.midaza.lib.ObserverCallback;

/**
 * Console implementation used for running a media server in command-line console mode.
 */
public class ServerConsole implements Console {

  // Property names used when the server doesn't supply a list of property names.
  private static final String[] PROPERTY_NAMES_0_63 = {
    "albumSortTags", "alphaGroup", "contentDir", "delayStart", "displayName",
    "http.persistent", "http.port", "indexTags", "listViewAlbums", ".logFile",
    "mergeFolderAlbums", "ohnet.port", "ohnet.subnet", "showExtras", "tagOptions",
    "tagUpdates", "transcode", "upnpComposer", "writeAllTags", "writeTagChanges"
  };

  /**
   * Help text printed for "help" or "?" when there is no observer, that is in single server mode;
   * it has no select, refresh or close entries because the command thread only accepts those
   * commands when an observer is present.
   */
  private static final String[] HELP_LOCAL = {
    "Commands:",
    " rescan     restarts the media server and rescans the media library",
    " props      shows current properties for the media server",
    " prop n=v   sets media server property name n to value v",
    " about      shows version and status information for the media server",
    " stop       stops the media server without exiting the application",
    " restart    restarts the stopped or running media server",
    " exit       (or null line) exits the media server application",
    " packages   shows installed packages (with status) and available packages",
    " install p  installs package p",
    " remove p   removes installed package p",
    " undo p     undoes a pending change to installed package p",
    " relaunch   relaunches the runtime and applies pending package changes",
    " modules    shows installed modules (with status)",
    " updates    shows available updates for installed packages",
    " sleep t    delays execution for t seconds (can be useful for scripting)",
    " help       (or ?) displays this information"
  };

  /**
   * Help text for multiple server mode once a server is selected (control is non-null); it adds
   * close, select and refresh, which the command thread accepts only when an observer is present.
   */
  private static final String[] HELP_REMOTE = {
    "Commands:",
    " rescan     restarts the media server and rescans the media library",
    " props      shows current properties for the media server",
    " prop n=v   sets media server property name n to value v",
    " about      shows version and status information for the media server",
    " stop       stops the media server without exiting the server application",
    " restart    restarts the stopped or running media server",
    " close      exits the media server application",
    " select s   selects media server s for display and control",
    " refresh    refreshes the status of all media servers",
    " exit       (or null line) exits this application",
    " packages   shows installed packages (with status) and available packages",
    " install p  installs package p",
    " remove p   removes installed package p",
    " undo p     undoes a pending change to installed package p",
    " relaunch   relaunches the runtime and applies pending package changes",
    " modules    shows installed modules (with status)",
    " updates    shows available updates for installed packages",
    " sleep t    delays execution for t seconds (can be useful for scripting)",
    " help       (or ?) displays this information"
  };

  /**
   * Help text for multiple server mode while no server is selected; it lists only commands that
   * still work with a null control, because the server commands answer through unavailableWaiting
   * in that state.
   */
  private static final String[] HELP_WAITING = {
    "Commands:",
    " about      shows version and status information for this application",
    " refresh    refreshes the status of all media servers",
    " exit       (or null line) exits this application",
    " sleep t    delays execution for t seconds (can be useful for scripting)",
    " help       (or ?) displays this information"
  };

  /**
   * Object name of the JVM's HotSpot diagnostic MBean; the heapdump command uses it to get a proxy
   * on the platform MBean server.
   */
  private static final String HOTSPOT_BEAN_NAME = "com.sun.management:type=HotSpotDiagnostic";

  /**
   * Single comparator instance used by both showProperties and the prop command, so both see
   * merged name lists in the same order; prop only checks membership, so the order matters only
   * for display.
   */
  private final PropertyNamesComparator PROPERTY_NAMES_COMPARATOR = new PropertyNamesComparator();

  /**
   * Console input reader obtained from the log; only the command thread reads it, either for
   * commands or directly for a prompt asked on that same thread.
   */
  private BufferedReader in;
  /**
   * Currently selected server control that every server command acts on; it is fixed at
   * construction in single server mode, and in multiple server mode it starts null and is set by
   * select, by display on a device's first report, by showError or showFailure, or changed by
   * monitorRemoved.
   */
  private ServerControl control;
  /**
   * Non-null only in multiple server mode, and many branches test it to pick the mode; doDispose
   * sets it to null after unsubscribing, which moves later mode checks to single server behaviour.
   */
  private Observer observer;
  private Log log;
  /**
   * Source of system properties, the runtime service, version comparison and component error
   * reporting.
   */
  private Context context;
  /**
   * Passed to every ServerControl created here and to reportComponentError in both exception
   * handlers.
   */
  private Component comp;
  /**
   * Only the class name of this component is used; it is compared with a fixed class name to
   * choose the local display name, skip update checks, pick the proxy install path and decide how
   * server errors are handled.
   */
  private Component launchComp;
  /**
   * Read from the ".programName" system property; it appears in local error prompts and the
   * relaunch question, and is forwarded to the icon process.
   */
  private String programName;

  /**
   * Maps each discovered remote proxy to the control made for it; the observer callback fills and
   * empties it, doDispose clears it, and each access in this class is made under the console
   * monitor.
   */
  private Map<RuntimeProxy, ServerControl> devices = new HashMap<RuntimeProxy, ServerControl>();
  /**
   * Queue of views waiting for an update check; checkUpdates appends a view only if absent, and
   * doCheckUpdates works from the head.
   */
  private ArrayList<ServerConsoleView> updateViews = new ArrayList<ServerConsoleView>();
  /**
   * Time in milliseconds of the last update check; it starts at 0, so the first check is not
   * delayed.
   */
  private long lastUpdateOffer;

  /**
   * Service handed to init, used by setConsole to swap this console for another.
   */
  private ConsoleService service;
  /**
   * Kept so doDispose can unsubscribe the same callback from the observer.
   */
  private ServerConsoleCallback callback;
  /**
   * Assigned only in init, so every method that calls the runtime needs init to have run first.
   */
  private RuntimeActions runtime;
  /**
   * Command input thread, started by init in multiple server mode or lazily by display; doDispose
   * interrupts it and sets it null, after which ConsolePrompt.getValue answers "" at once.
   */
  private ServerConsoleThread consoleThread;
  /**
   * True while the command thread waits at the ">" prompt; printLine uses it to redraw that prompt
   * around output from other threads.
   */
  private boolean atCommandPrompt;
  /**
   * Prompt currently waiting for an answer, or null; while it is set, the command thread passes
   * its next input line to it instead of parsing a command.
   */
  private ConsolePrompt consolePrompt;
  /**
   * True when the ".noPrompt" system property is "true"; then the console is non-interactive and
   * questions to the user are skipped.
   */
  private boolean noPrompt;

  /**
   * Control for the local watch runtime in multiple server mode, reachable with "select watch";
   * null in single server mode and after dispose.
   */
  private ServerControl localControl;
  /**
   * Set in init; the select command keeps polling for a server name until 10 seconds after this
   * time.
   */
  private long initTimeMillis;

  /**
   * Tray icon child process, or null when none runs; showIcon refuses to start a second one, and
   * the waiter thread clears it when the child ends.
   */
  private Process proc;
  private String procDisplay;  // DISPLAY value for the tray icon process
  /**
   * Thread copying the child's error stream into the debug log; doDispose interrupts it.
   */
  private Thread stdoutThread;
  /**
   * Set by endProcess before the child is destroyed, so the waiter thread leaves the serverView
   * property alone when the child ends because the console is shutting down.
   */
  private boolean endingProcess;

  /**
   * Creates console implementation for single server (interactive or non-interactive) command-line use.
   *
   * @param control  control for the server that was started
   * @param log  log object used by console
   * @param context  context object used by console
   * @param comp  component representing command-line-console console implementation
   * @param launchComp  initial component that was launched
   */
  public ServerConsole(ServerControl control, Log log, Context context, Component comp, Component launchComp) {
    // Passing a null observer selects single server mode, which every later observer check relies
    // on.
    this(control, null, log, context, comp, launchComp);
  }

  /**
   * Creates console implementation for multiple server (interactive only) command-line use.
   *
   * @param observer  observer used to find servers on the network
   * @param log  log object used by console
   * @param context  context object used by console
   * @param comp  component representing command-line-console console implementation
   * @param launchComp  initial component that was launched
   */
  public ServerConsole(Observer observer, Log log, Context context, Component comp, Component launchComp) {
    // A null control means no server is selected until select, a device's first report, or an
    // error picks one.
    this(null, observer, log, context, comp, launchComp);
  }

  /**
   * Creates console implementation for multiple or single server (interactive or non-interactive) command-line use.
   *
   * @param control  if non-null, control for the single server that was started
   * @param observer  if non-null, observer used to find servers on the network
   * @param log  log object used by console
   * @param context  context object used by console
   * @param comp  component representing command-line-console console implementation
   * @param launchComp  initial component that was launched
   */
  private ServerConsole(ServerControl control, Observer observer, Log log, Context context, Component comp,
                        Component launchComp) {
    this.control = control;
    this.observer = observer;
    this.log = log;
    this.context = context;
    this.comp = comp;
    this.launchComp = launchComp;
    // Both values are read once here and kept in fields for the life of the console.
    programName = context.getSystemProperty(".programName");
    noPrompt = "true".equals(context.getSystemProperty(".noPrompt"));
    in = log.getConsoleReader();
  }

  /**
   * Wires views and listeners for the mode set up by the constructor. In multiple server mode it
   * builds a local control with its own view, registers it for runtime events, installs the
   * relaunch-asking exception handler, subscribes to the observer, starts the command thread and
   * queues an update check. In single server mode it only gives the started control a view,
   * registers it and installs the simpler handler; the command thread starts later on the first
   * display.
   */
  public synchronized void init(ConsoleService service) {
    log.debug("ServerConsole: init call");
    this.service = service;
    initTimeMillis = System.currentTimeMillis();

    // Looked up first because both branches register listeners on the runtime and checkUpdates
    // later posts work to it with runAsync.
    runtime = (RuntimeActions)context.getService("org.midaza.lib.RuntimeService", RuntimeActions.class);
    if (observer != null) {
      // interactive multiple server mode
      localControl = new ServerControl(log, context, comp);
      localControl.setServerComponentName("minimwatch");
      // The local display name depends on whether the launched component's class name equals a
      // fixed class name.
      if ("com.lansalor.ServerWatch".equals(launchComp.getClass().getName())) {
        localControl.setServerDisplayName("ServerWatch");
      }
      else {
        localControl.setServerDisplayName("MinimWatch");
      }
      // The view is set before addEventListener, so the local control has a view to report to from
      // its first event onward.
      ServerConsoleView localView = new ServerConsoleView(localControl);
      localControl.setView(localView);
      runtime.addEventListener(localControl);

      // In this mode an exception leads to a question whether to relaunch or stop the runtime.
      log.setExceptionHandler(new WatchExceptionHandler());

      callback = new ServerConsoleCallback();
      // From here on monitorAdded and monitorRemoved keep the devices map in step with servers on
      // the network.
      observer.subscribe(callback);

      // Guarded so that only one command thread exists, even if a view's display has already
      // started one.
      if (consoleThread == null) {
        consoleThread = new ServerConsoleThread();
        consoleThread.start();
      }
      // The update check is skipped when the launched component's class name equals the same fixed
      // class name tested above.
      if (!"com.lansalor.ServerWatch".equals(launchComp.getClass().getName())) {
        checkUpdates(localView);
      }
    }
    else {
      // interactive or non-interactive single server mode
      log.setExceptionHandler(new ServerExceptionHandler());

      // No command thread is started here; display starts it the first time this view prints.
      ServerConsoleView controlView = new ServerConsoleView(control);
      control.setView(controlView);
      runtime.addEventListener(control);
    }
  }

  public synchronized void setConsole(Console console) {
    log.debug("ServerConsole: setConsole call");
    // a console whose command thread is running can't be replaced
    if (consoleThread == null) {
      // In multiple server mode init starts the thread, so a replacement can only succeed before
      // init or after doDispose has cleared the field.
      service.replace(this, console);
    }
    else {
      log.debug("can't replace a running console");
    }
  }

  /**
   * Returns true if this console is interactive, false if non-interactive.
   *
   * @return true if this console is interactive, otherwise false
   */
  public boolean isInteractive() {
    // Interactive is simply the inverse of the noPrompt flag read at construction.
    return noPrompt == false;
  }

  /**
   * Disposes this console.
   */
  public void dispose() {
    // doDispose takes the monitor itself in separate steps, so this method only locks for clearing
    // the local control, which is disposed last.
    log.debug("ServerConsole: dispose call");
    doDispose();
    synchronized (this) {
      if (localControl != null) {
        localControl.dispose();
        localControl = null;
      }
    }
  }

  /**
   * Returns the local control for this server, if interactive multiple server mode is active, otherwise returns null.
   * 
   * @return the local control for this server, if interactive multiple server mode is active, otherwise null
   */
  public ServerControl getLocalControl() {
    // Read without the monitor; the result is null in single server mode and after dispose.
    return localControl;
  }

  /**
   * Creates the tray icon.
   */
  public synchronized void showIcon(String display) {
    // creates the tray icon by launching ServerWatch in a separate process

    if (proc != null) {
      // Only one icon process is kept; a second request while the child runs just prints this
      // message.
      log.println("Icon display process is already running", null);
      return;
    }

    // The config directory locates the icon's working directory, and the launcher directory
    // locates the jar run by the child.
    String versionDir = context.getSystemProperty(".configDir");
    String baseDir = context.getSystemProperty(".launcherDir");

    // the icon process runs in the idata directory beside the config directory
    File idataPath = new File(new File(versionDir).getParent() + "/idata");

    // if tray icon was created earlier, will already exist, otherwise must create new directory
    if (!idataPath.isDirectory() && !idataPath.mkdir()) {
      // A failure to create the directory ends the request without starting the child.
      log.println("Error creating directory " + idataPath, null);
      return;
    }

    // Any failure from here on, including the process start, is caught below and only reported, so
    // the console keeps running.
    try {
      // The watch UDN and this runtime's log level are forwarded to the child; an empty log level
      // is sent as "info".
      String watchUDN = runtime.getProperty("watch", "udn");
      String logLevel = runtime.getLogLevel();

      log.debug("ServerConsole: launcherDir=" + baseDir + " watchUDN=" + watchUDN + " logLevel=" + logLevel);
      // to display tray icon, launch ServerWatch with "--start" switch
      ProcessBuilder pb = new ProcessBuilder("java", "-jar", baseDir + "/minim.jar", "--context",
                                             "--start", "type=com.lansalor.ServerWatch", "name=serverwatch",
                                             "--set", "serverwatch.watchUDN=" + watchUDN,
                                             "--set", "ohnet.subnet=127.0.0.0",  // local access only
                                             "--set", ".logPipe=true",
                                             "--set", ".programName=" + programName,
                                             "--set", ".version=" + context.getSystemProperty(".version"),
                                             "--noconsole",
                                             "--logLevel", !("".equals(logLevel)) ? logLevel : "info");
      // The child inherits this process's environment; only DISPLAY is overridden, and the value
      // is kept in procDisplay so endProcess can save it for the next launch.
      Map<String, String> env = pb.environment();
      if (display != null && !"".equals(display)) {
        // changes DISPLAY environment variable of new process if non-default is passed
        procDisplay = display;
        env.put("DISPLAY", procDisplay);
      }
      // The child runs in the idata directory created above.
      pb.directory(idataPath);
      proc = pb.start();
      // The child's error stream goes to the copying thread, and a separate waiter thread notices
      // when the child exits.
      InputStream errorIS = proc.getErrorStream();
      log.debug("ServerConsole: process output stream is " + errorIS);

      startStandardOutputThread(errorIS);
      startWaiterThread(proc);

      log.debug("ServerConsole: started process " + proc);
      // Records that the watch now shows both console and tray icon; the waiter thread sets it
      // back to console only when the child ends on its own.
      runtime.setProperty("watch", "serverView", "console,trayIcon");
      runtime.propertyUpdated("watch", "serverView");
    }
    catch (Throwable ex) {
      // just displays an error and leaves the console active
      log.debugEx("ServerConsole: error creating tray icon", ex);
      log.println("Error creating tray icon", null);
    }
  }

  /**
   * Reads the stream in chunks of up to 4000 bytes and gathers the current line in prevBuf,
   * writing it to the debug log on a line feed, on the first byte after a carriage return, or when
   * prevBuf is full. For example "ab\r\ncd\rx" writes "ab\r\n" when the line feed arrives, keeping
   * CRLF on one line, then writes "cd\r" when 'x' arrives and starts a new line with 'x'.
   */
  private void startStandardOutputThread(final InputStream outIS) {
    // passes the output of the icon process to the debug log, split at line ends
    stdoutThread = new Thread() {
        public void run() {
          // buf holds the raw bytes of one read, while prevBuf carries a partial line from one
          // read into the next.
          byte[] buf = new byte[4000];
          byte[] prevBuf = new byte[4000];
          int p = 0;
          int c = 0;
          // prevC keeps its value across reads, so a carriage return at the end of one read still
          // ends the line when the next read starts.
          byte prevC = 0;
          try {
            while (true) {
              c = outIS.read(buf, 0, buf.length);
              // The thread ends once the child closes its error stream.
              if (c == -1) {
                log.debug("ServerConsole: stdout reader thread reached end of stream");
                break;
              }
              for (int i=0; i < c; i++) {
                byte b = buf[i];
                // A line longer than 4000 bytes is written in 4000-byte pieces, because this check
                // writes the full buffer before the next byte is stored.
                if (p == prevBuf.length) {
                  // the buffered text fills prevBuf, so writes it before adding more
                  log.writeDebug(prevBuf, 0, p);
                  p = 0;
                }
                if (b == '\n') {
                  // outputs the line including its EOL
                  prevBuf[p++] = b;
                  log.writeDebug(prevBuf, 0, p);
                  p = 0;
                }
                else if (prevC == '\r') {
                  // outputs the text up to the CR and starts a new line with the current character
                  log.writeDebug(prevBuf, 0, p);
                  prevBuf[0] = b;
                  p = 1;
                }
                else {
                  prevBuf[p++] = b;
                }
                prevC = b;
              }
              if (p == c) {
                // nothing was output from this read, so writes the buffered text
                log.writeDebug(prevBuf, 0, p);
                p = 0;
              }
            }
          }
          catch (IOException ex) {
            // An IOException is logged only at debug level and ends the thread.
            log.debug("ServerConsole: exception in stdout stream thread: " + ex);
          }
          catch (Throwable ex) {
            log.warningEx("ServerConsole: stdout stream thread unexpected exception: " + ex, ex);
            // Any other failure also ends the icon process, which through endProcess stores the
            // relaunch icon settings.
            endProcess();
          }
        }
      };
    stdoutThread.start();
  }

  /**
   * Blocks in waitFor on its own thread, retrying after each interruption, so it finishes only
   * once the child has exited.
   */
  private void startWaiterThread(final Process iconProc) {
    // set up thread to call proc.waitFor to allow detection of end of icon process
    new Thread() {
        public void run() {
          log.debug("ServerConsole: waiting for end of process " + iconProc);
          while (true) {
            try {
              iconProc.waitFor();
              break;
            }
            catch (InterruptedException ex) {
              // logs the stack trace and waits again
              log.printStackTrace(ex);
            }
          }
          log.debug("ServerConsole: ended process " + iconProc);
          // Clearing proc under the monitor lets showIcon start a new child later; the serverView
          // property goes back to console only unless endProcess started the shutdown.
          synchronized (ServerConsole.this) {
            proc = null;
            if (!endingProcess) {
              runtime.setProperty("watch", "serverView", "console");
              runtime.propertyUpdated("watch", "serverView");
            }
          }
        }
      }.start();
  }

  /**
   * Runs two locked blocks with endProcess between them; endProcess takes the monitor for its
   * check and then calls the runtime and destroyProcess, and the stdout thread is interrupted only
   * after the child is gone.
   */
  private void doDispose() {
    // releases the observer subscription and devices, stops the console thread and ends the tray icon process
    log.debug("ServerConsole: doDispose call");
    synchronized (this) {
      if (observer != null) {
        if (callback != null) {
          observer.unsubscribe(callback);
          callback = null;
        }
        // With observer null, a later ServerConsoleView.dispose takes the single server path.
        observer = null;
      }
      for (Map.Entry<RuntimeProxy, ServerControl> entry : devices.entrySet()) {
        // Each remote control is detached from its proxy's events before the map is cleared.
        entry.getKey().removeEventListener(entry.getValue());
      }
      devices.clear();

      if (consoleThread != null) {
        consoleThread.interrupt();
        // With the field cleared, ConsolePrompt.getValue answers "" at once and display would
        // start a fresh thread.
        consoleThread = null;
      }
    }
    endProcess();
    synchronized (this) {
      if (stdoutThread != null) {
        stdoutThread.interrupt();
        stdoutThread = null;
      }
    }
  }

  private void endProcess() {
    // records that the tray icon should be shown again after a relaunch, then ends the icon process

    synchronized (this) {
      // The flag is set under the monitor before the check, even when no child runs, so a waiter
      // thread that finishes afterwards leaves serverView unchanged.
      endingProcess = true;
      if (proc == null) {
        return;
      }
      else {
        log.debug("ServerConsole: ending process " + proc);
      }
    }
    // These relaunch properties are read back when the next command thread starts, which then
    // calls showIcon with the saved DISPLAY value.
    runtime.setProperty(null, "relaunch.showicon", "true");
    if (procDisplay != null) {
      runtime.setProperty(null, "relaunch.display", procDisplay);
    }
    destroyProcess();
  }

  /**
   * Synchronized and rechecks proc, because the waiter thread may clear it after endProcess has
   * released the monitor.
   */
  private synchronized void destroyProcess() {
    if (proc != null) {
      log.debug("ServerConsole: destroying process " + proc);
      proc.destroy();
      proc = null;
    }
  }

  private synchronized void setAtCommandPrompt(boolean value) {
    // Synchronized so printLine, which runs under the same monitor, sees the value the command
    // thread last set.
    atCommandPrompt = value;
  }

  private synchronized void printLine(String text, boolean ensureUserPrompt) {
    // While the command thread waits at ">", text from other threads would follow the prompt
    // character; it backs over it, prints the text, then prints ">" again. ensureUserPrompt only
    // chooses the one-argument println form.
    if (atCommandPrompt) {
      // the "\b" backs over the command prompt before the text is printed; the prompt is printed again after it
      if (ensureUserPrompt) {
        log.print("\b", null);
        log.println(text);
      }
      else {
        log.println("\b" + text, null);
      }
      log.print(">", null);
    }
    else {
      if (ensureUserPrompt) {
        log.println(text);
      }
      else {
        log.println(text, null);
      }
    }
  }

  private ArrayList<String> parseNameList(String propNames) {
    // parses property names list that is a comma-separated list of names, such as
    // "albumSortTags,alphaGroup,contentDir"
    ArrayList<String> outNames = new ArrayList<String>();
    // Examples: "a,b" gives [a, b]; "a,,b" gives [a, "", b]; a trailing comma in "a," gives just
    // [a] because the loop ends when i reaches the length; an empty string gives an empty list.
    for (int i=0; i < propNames.length(); ) {
      int j = propNames.indexOf(',', i);
      if (j == -1) {
        j = propNames.length();
      }
      outNames.add(propNames.substring(i, j));
      i = j + 1;
    }
    return outNames;
  }

  private static String getPackageKey(String packageName) {
    // converts a package name such as name-1.2.3 to the key name-*
    return packageName.substring(0, packageName.lastIndexOf('-') + 1) + '*';
  }

  /**
   * Adds the view to the queue under the monitor, then runs the check itself as an async runtime
   * task.
   */
  private void checkUpdates(ServerConsoleView serverView) {
    log.debug("ServerConsole: running checkUpdates");
    synchronized (this) {
      if (updateViews.contains(serverView) == false) {
        log.debug("ServerConsole.checkUpdates: adding update view for " + serverView.getControl().getServerDisplayName());
        updateViews.add(serverView);
      }
    }
    runtime.runAsync(new Runnable() {
        public void run() {
          doCheckUpdates();
        }
      });
  }

  /**
   * Works through updateViews from the head, keeping update checks at least 120000 ms apart
   * through lastUpdateOffer. A view whose control returns an offer is shown the offer and stays
   * queued; a view with no offer, or whose check fails, is removed. The method returns when the
   * queue is empty or after it schedules a delayed retry.
   */
  private void doCheckUpdates() {
    log.debug("ServerConsole: running doCheckUpdates");
    while (true) {
      ServerConsoleView serverView;
      synchronized (this) {
        if (updateViews.size() == 0) {
          log.debug("ServerConsole.doCheckUpdates: updateViews is empty");
          return;
        }
        long curTime = System.currentTimeMillis();
        // Example: with the last check at 1,000,000 ms and now 1,030,000 ms, allowedTime is
        // 1,120,000, so a task is scheduled for that time and this call returns; that task posts a
        // new doCheckUpdates, which then passes this test.
        long allowedTime = lastUpdateOffer + 120000;
        if (curTime < allowedTime) {
          // keeps update offers at least two minutes apart by scheduling the next check
          log.debug("ServerConsole.doCheckUpdates: scheduling update check");
          Runnable runnable = new Runnable() {
              public void run() {
                runtime.runAsync(new Runnable() {
                    public void run() {
                      doCheckUpdates();
                    }
                  });
              }
            };
          runtime.runAction(runnable, allowedTime);
          return;
        }
        lastUpdateOffer = curTime;
        // Only the head view is checked per pass; lastUpdateOffer is set before the check, so even
        // a failing check starts a new two-minute spacing.
        serverView = updateViews.get(0);
      }
      log.debug("ServerConsole.doCheckUpdates: checking update offers for " + serverView.getControl().getServerDisplayName());
      UpdateOffer checkPass1 = null;
      try {
        // An error from the check is ignored, leaving checkPass1 null, so the view is dropped as
        // if it had no offer.
        checkPass1 = serverView.getControl().checkUpdateOffer(false);
      }
      catch (RuntimeErrorException ex) {
      }
      if (checkPass1 != null) {
        log.debug("ServerConsole.doCheckUpdates: offering update for " + serverView.getControl().getServerDisplayName());
        // The view is not removed after an offer, so the loop comes back to it; because
        // lastUpdateOffer was just set, that next pass schedules a delayed check and returns.
        serverView.offerUpdate(checkPass1);
      }
      else {
        synchronized (this) {
          log.debug("ServerConsole.doCheckUpdates: removing update view for " + serverView.getControl().getServerDisplayName());
          updateViews.remove(serverView);
        }
      }
    }
  }

  /**
   * Implementation of console-specific server view.
   */
  private class ServerConsoleView implements ServerView {
    /**
     * The control this view reports for, which is not always the console's selected control.
     */
    private ServerControl viewControl;
    /**
     * Last status line, shown again by the about command.
     */
    private String status;
    /**
     * Prompt text left by showError or showFailure; every other state method clears it.
     */
    private String errorPrompt;

    /**
     * Creates a view for the server with the specified control.
     *
     * @param viewControl  control for this view
     */
    public ServerConsoleView(ServerControl viewControl) {
      this.viewControl = viewControl;
    }

    public void showStarting(String text) {
      // Each state method records a status line for about, clears any earlier error prompt and
      // prints the text with the prompt redrawn.
      status = viewControl.getServerDisplayName() + " is starting";
      errorPrompt = null;
      display(text, true);
    }

    public void showRunning(String text) {
      status = viewControl.getServerDisplayName() + " is running";
      errorPrompt = null;
      display(text, true);
      // Reaching the running state also queues this view for an update check.
      checkUpdates(this);
    }

    public void showStopping(String text) {
      status = viewControl.getServerDisplayName() + " is stopping";
      errorPrompt = null;
      display(text, true);
    }

    public void showStopped(String text) {
      status = viewControl.getServerDisplayName() + " is stopped";
      errorPrompt = null;
      display(text, true);
    }

    public void showRestarting(String text) {
      status = viewControl.getServerDisplayName() + " is restarting";
      errorPrompt = null;
      display(text, true);
    }

    public void showClosing(String text) {
      status = viewControl.getServerDisplayName() + " is closing";
      errorPrompt = null;
      display(text, true);
    }

    public void showExiting(String text) {
      status = viewControl.getServerDisplayName() + " is exiting";
      errorPrompt = null;
      display(text, true);
    }

    public void showError(String status) {
      this.status = status;
      // Writes the console's selected control, so a restart or close typed next acts on the server
      // that failed.
      if (control != viewControl) {
        control = viewControl;
        printLine("Selected media server: " + control.getServerDisplayName(), true);
      }
      // For a remote server the status line is printed before the prompt; for the local or single
      // server only the prompt is printed, and it names exit instead of close.
      if (observer != null && control != localControl) {
        // remote server in interactive multiple server mode
        errorPrompt = control.getServerDisplayName() + " error: now stopped, use 'restart' or 'close'";
        printLine(status, true);
      }
      else {
        // programName comes from the constructor's system property and may be null if that
        // property is absent.
        errorPrompt = programName + " error: now stopped, use 'restart' or 'exit'";
      }
      display(errorPrompt, true);
    }

    public void showFailure(String status) {
      this.status = status;
      // Same selection and prompt flow as showError, but the prompt points to relaunch.
      if (control != viewControl) {
        control = viewControl;
        printLine("Selected media server: " + control.getServerDisplayName(), true);
      }
      if (observer != null && control != localControl) {
        // remote server in interactive multiple server mode
        errorPrompt = control.getServerDisplayName() + " failure: now stopped, use 'relaunch' or 'close'";
        printLine(status, true);
      }
      else {
        errorPrompt = programName + " failure: now stopped, use 'relaunch' or 'exit'";
      }
      display(errorPrompt, true);
    }

    public void infoMessage(String text) {
      display(text, true);
    }

    public void reportServerError(RuntimeErrorException ex, boolean detail) {
      if (detail) {
        // detail picks between a user-visible error report and a debug-only message.
        log.reportError(ex.getMessage());
      }
      else {
        log.debug(ex.getMessage());
      }
      if (ex instanceof RuntimeActionException) {
        // this type of exception is not expected for this method call
        log.errorEx("ServerConsole.reportServerError called with RuntimeActionException", ex);
      }
      // In multiple server mode the observer is refreshed, unless the launched component's class
      // name equals the fixed class name, in which case the whole runtime is stopped.
      if (observer != null) {
        // in interactive multiple server mode, does a refresh (but if ServerWatch is the initial component, just exits)
        if ("com.lansalor.ServerWatch".equals(launchComp.getClass().getName()) == false) {
          observer.refresh();
        }
        else {
          runtime.stopRuntime();
        }
      }
    }

    public void showAboutInformation(String serverName, ArrayList<String> about, String runtimeHost) {
      // the selected media server is only shown in interactive multiple server mode
      if (observer != null) {
        // observer is non-null only in multiple server mode, so a single server's about output has
        // no selection line.
        display("Selected media server is " + serverName, false);
      }
      for (int i=0; i < about.size(); i++) {
        display(about.get(i), false);
      }
      // A value containing ':' is shown as host and port, any other non-empty value as a local
      // host name, and an empty value is not shown.
      if (runtimeHost.indexOf(':') != -1) {
        display("Running on host and port " + runtimeHost, false);
      }
      else if (!"".equals(runtimeHost)) {
        display("Running on local host " + runtimeHost, false);
      }
      // status and errorPrompt are this view's last recorded values, so the about output ends with
      // the current state.
      if (status != null) {
        display(status, false);
      }
      if (errorPrompt != null) {
        display(errorPrompt, false);
      }
    }

    /**
     * Names and values are read through the runtime of the console's currently selected control.
     */
    public void showProperties(String serverName, String key) {
      // gets the names of the properties to show, sorted
      String[] propNames = null;
      try {
        String propNamesStr = control.getRuntime().getProperty(key, "propNames");
        // An empty propNames property falls back to the fixed name list; otherwise basic and
        // advanced names are merged and sorted with the shared comparator.
        if (!"".equals(propNamesStr)) {
          ArrayList<String> propNamesList = parseNameList(propNamesStr);
          String advancedPropNamesStr = control.getRuntime().getProperty(key, "advancedPropNames");
          propNamesList.addAll(parseNameList(advancedPropNamesStr));
          Collections.sort(propNamesList, PROPERTY_NAMES_COMPARATOR);
          propNames = propNamesList.toArray(new String[propNamesList.size()]);
        }
        else {
          propNames = PROPERTY_NAMES_0_63;
        }
      }
      catch (RuntimeErrorException ex) {
        // A failure reading the name lists prints nothing at all; failures reading a single value
        // are logged and skipped below.
        log.error(ex.getMessage());
        return;
      }
      for (int i=0; i < propNames.length; i++) {
        // a leading '.' means no key; a name containing '.' has its own key before the '.'
        String useKey = key;
        String name = propNames[i];
        // Examples: ".logFile" uses no key and name "logFile"; "http.port" uses key "http" and
        // name "port"; "albumSortTags" uses the key passed in.
        if (name.charAt(0) == '.') {
          useKey = null;
          name = name.substring(1);
        }
        else {
          int dotInx = name.indexOf('.');
          if (dotInx > 0) {
            useKey = name.substring(0, dotInx);
            name = name.substring(dotInx + 1);
          }
        }
        // properties of the stream component are only shown if it has a status
        boolean stillShow;
        if ("stream".equals(useKey)) {
          // An empty component status means the stream properties are skipped.
          stillShow = !"".equals(control.getRuntime().getComponentStatus(useKey));
        }
        else {
          stillShow = true;
        }
        if (stillShow) {
          // a multi-line value is shown as {line1}{line2}...
          String value = null;
          try {
            value = control.getRuntime().getProperty(useKey, name);
          }
          catch (RuntimeErrorException ex) {
            log.error(ex.getMessage());
          }
          // Null and empty values are not shown.
          if (value != null && !"".equals(value)) {
            StringBuilder buf = new StringBuilder();
            // Example: "a\nb" becomes "{a}{b}": the first pass appends "{a", the second finds no
            // newline, takes the rest as "b" and appends "}{b", and the closing brace follows. A
            // trailing newline in "a\n" gives "{a}", and "abc" is left as is.
            for (int vp=0; vp < value.length(); ) {
              int vi = value.indexOf('\n', vp);
              if (vi == -1) {
                if (vp == 0) {
                  // a single-line value is shown without braces
                  break;
                }
                else {
                  vi = value.length();
                }
              }
              String curValue = value.substring(vp, vi);
              if (buf.length() == 0) {
                buf.append('{');
              }
              else {
                buf.append("}{");
              }
              buf.append(curValue);
              vp = vi + 1;
            }
            if (buf.length() != 0) {
              buf.append('}');
              value = buf.toString();
            }
            // The printed name is the list entry with its prefix, such as ".logFile=..." or
            // "http.port=...", which is the form the prop command accepts.
            display(propNames[i] + '=' + value, false);
          }
        }
      }
    }

    public void showLog(String path, int error) {
      // not supported by the console
    }

    public boolean approvePackageLicense(String packageName, String packageLicense) {
      // package licenses can't be approved from the console
      return false;
    }

    public void showUpdates(String origin, ArrayList<String> packageNames) {
      // called in response to "updates" command
      if (packageNames.size() > 0) {
        String updateInfo = "The following updates are available for installation:";
        for (int i=0; i < packageNames.size(); i++) {
          updateInfo += "\n " + packageNames.get(i);
        }
        display(updateInfo, false);
      }
    }

    public void updateLog(int options) {
      // not used by the console
    }

    public void updateLogStart(int startLine) {
      // not used by the console
    }

    public void updateLogLevel(String name) {
      // not used by the console
    }

    public void updateWatchServerView(String value) {
      // not used by the console
    }

    public File getContentDir() {
      // Non-interactive mode never asks and returns null at once.
      if (noPrompt) {
        return null;
      }
      String contentDirName = null;
      while (true) {
        ConsolePrompt contentDirPrompt = new ConsolePrompt("Enter content directory, or null to continue:");
        contentDirName = contentDirPrompt.getValue();
        // An empty answer also comes back when no command thread exists, so the method then
        // returns null without looping.
        if ("".equals(contentDirName)) {
          return null;
        }
        File contentDir = new File(contentDirName);
        // Anything that is not an existing directory prints a message and asks again.
        if (contentDir.isDirectory()) {
          return contentDir;
        }
        log.println(contentDirName + " is not a directory");
      }
    }

    public boolean isInteractive() {
      // Same rule as the console's own isInteractive.
      return noPrompt == false;
    }

    public void dispose() {
      synchronized (ServerConsole.this) {
        // Removal runs under the console monitor because doCheckUpdates reads and changes the same
        // list under it.
        if (updateViews.remove(this)) {
          log.debug("ServerConsoleView.dispose: removed update view for " + viewControl.getServerDisplayName());
        }
      }
      // in multiple-server mode, only disposal of the local view disposes the console
      if (observer == null || viewControl == localControl) {
        doDispose();
      }
    }

    /**
     * Returns the control for this view.
     *
     * @return control for this view
     */
    public ServerControl getControl() {
      return viewControl;
    }

    /**
     * Shows an update offer for the server represented by this view.
     * 
     * @param offer  update offer for the server represented by this view
     */
    public void offerUpdate(UpdateOffer offer) {
      offer.getServerName();
      // pkgProps describe the installed package and updatePkgProps the offered one.
      Properties pkgProps = offer.getPackageProps();
      Properties updatePkgProps = offer.getUpdatePackageProps();

      String offerInfo = "\nThe following online update is available for " + pkgProps.getProperty(".name") + ' ' +
                         pkgProps.getProperty(".version") + ':';

      // an update package is shown as an update to the installed version, otherwise the new package is shown
      String updatePackage = updatePkgProps.getProperty(".updatePackage");
      // Example: an update package prints "name 1.0 update 1.1" under the installed package;
      // otherwise the offered package's own name and version are printed, such as "other 2.0".
      if (updatePackage != null && !"".equals(updatePackage)) {
        offerInfo += "\n " + pkgProps.getProperty(".name") + ' ' + pkgProps.getProperty(".version") +
                     " update " + updatePkgProps.getProperty(".version");
      }
      else {
        offerInfo += "\n " + updatePkgProps.getProperty(".name") + ' ' + updatePkgProps.getProperty(".version");
      }

      offerInfo += "\n\nPlease install this update to ensure you have the latest fixes.";

      // shows the commands needed to install the update
      offerInfo += "\n\nTo install this update, enter the following commands:";

      // The name compared here matches the local display name that init gives the watch control,
      // and "select watch" selects that local control before installing.
      if ("MinimWatch".equals(pkgProps.getProperty(".name"))) {
        offerInfo += "\n select watch";
      }

      // The ".package" property is the argument the user must pass to the install command.
      offerInfo += "\n install " + updatePkgProps.getProperty(".package");

      offerInfo += "\n relaunch";

      display(offerInfo + '\n', false);
      try {
        // Records that this offer was shown; a failure is only logged, and the offer text has
        // already been printed.
        offer.writeOfferViewed();
      }
      catch (RuntimeErrorException ex) {
        log.error(ex.getMessage());
      }
    }

    /**
     * Prints through the console under its monitor. When no server is selected and this view's
     * control is a known remote device, that control is selected first; the local control is not
     * in devices, so it is never picked here. The command thread is started on the first display
     * if it is not running.
     */
    private void display(String text, boolean ensurePrompt) {
      synchronized (ServerConsole.this) {
        // if no media server is selected, selects the server of this view
        if (control == null && devices.containsValue(viewControl)) {
          control = viewControl;
          ServerConsole.this.printLine("Selected media server: " + control.getServerDisplayName(), true);
        }
        ServerConsole.this.printLine(text, ensurePrompt);
        if (consoleThread == null) {
          consoleThread = new ServerConsoleThread();
          consoleThread.start();
        }
      }
    }
  }

  /**
   * Comparator used to sort property names.
   */
  private class PropertyNamesComparator implements Comparator<String> {
    /**
     * Compares two property names, ignoring a leading '.'.
     *
     * @param arg1  first property name to compare (must not be null)
     * @param arg2  second property name to compare (must not be null)
     * @return  neg. if arg1 before arg2, 0 if equal, pos. if arg1 after arg2
     */
    public int compare(String arg1, String arg2) {
      // Example: ".logFile" compares as "logFile", so it sorts between "listViewAlbums" and
      // "mergeFolderAlbums"; compareTo is case sensitive, so uppercase letters sort before
      // lowercase.
      if (arg1 != null && arg2 != null) {
        if (arg1.charAt(0) == '.') {
          arg1 = arg1.substring(1);
        }
        if (arg2.charAt(0) == '.') {
          arg2 = arg2.substring(1);
        }
        return arg1.compareTo(arg2);
      }

      // A null argument throws here instead of comparing.
      throw new NullPointerException("can't compare null");
    }
  }

  /**
   * Implementation of observer callback to handle servers detected on the network.
   */
  private class ServerConsoleCallback implements ObserverCallback {
    /**
     * Called by the observer when a remote device is discovered.
     *
     * @param devProxy  proxy for the remote device discovered
     */
    public void monitorAdded(RuntimeProxy devProxy) {
      // adds a console control view for the new device
      log.debug("ServerConsoleCallback: discovered remote device");
      // The control and view are built outside the monitor; the map entry is added before the
      // listener, so the control's first event finds it in devices when display checks for
      // auto-selection.
      ServerControl devControl = new ServerControl(log, context, comp);
      ServerConsoleView devView = new ServerConsoleView(devControl);
      devControl.setView(devView);
      synchronized (ServerConsole.this) {
        devices.put(devProxy, devControl);
      }
      devProxy.addEventListener(devControl);
    }

    /**
     * Called by the observer when a remote device is no longer available.
     *
     * @param devProxy  proxy for the remote device no longer available
     */
    public void monitorRemoved(RuntimeProxy devProxy) {
      // disposes the console control for that device
      ServerControl devControl;
      synchronized (ServerConsole.this) {
        // Removal and disposal happen under the monitor, so command handlers that lock the console
        // don't see a half-removed device.
        devControl = devices.remove(devProxy);
        if (devControl != null) {
          log.debug("ServerConsoleCallback: removed remote device");
          devControl.dispose();
          if (control == devControl) {
            // when the selected server is no longer available, selects some other available device
            printLine("Media server unavailable: " + control.getServerDisplayName(), true);
            control = null;
            // The replacement is the first entry in HashMap iteration order, which has no defined
            // order; with no devices left control stays null and server commands answer as
            // unavailable.
            Iterator<Map.Entry<RuntimeProxy, ServerControl>> miter = devices.entrySet().iterator();
            if (miter.hasNext()) {
              Map.Entry<RuntimeProxy, ServerControl> mentry = miter.next();
              control = mentry.getValue();
              printLine("Selected media server: " + control.getServerDisplayName(), true);
            }
          }
        }
      }
    }
  }

  /**
   * Class that handles prompts for user input.
   */
  private class ConsolePrompt {
    private String promptText;
    /**
     * Starts null and is set once by an answer, so each question needs a new ConsolePrompt
     * instance.
     */
    private String value;

    public ConsolePrompt(String promptText0) {
      promptText = promptText0;
    }

    /**
     * Synchronized on the prompt object. On the command thread it reads the answer straight from
     * the console reader; on any other thread it publishes itself in consolePrompt and waits until
     * the command thread passes the next input line to setValue. End of input, a read error or an
     * interruption give "".
     */
    public synchronized String getValue() {
      if (consoleThread == null) {
        return "";
      }
      // Published before the question is printed, so a line typed right after the "#" marker is
      // routed here and not run as a command.
      consolePrompt = this;
      try {
        log.println(promptText, null);
        log.print("#", null);
        // The command thread is the one that delivers answers, so when a command on it asks a
        // question it must read directly instead of waiting.
        if (Thread.currentThread() == consoleThread) {
          try {
            value = in.readLine();
          }
          catch (IOException ex) {
            log.debug("ServerConsole: exception from prompt readLine: " + ex);
            value = "";
          }
          if (value == null) {
            // end of input
            log.debug("ServerConsole: prompt value not available");
            value = "";
          }
        }
        else {
          // the console thread passes the next input line to setValue
          while (value == null) {
            try {
              // wait releases the prompt's monitor, which lets setValue enter and notify.
              wait();
            }
            catch (InterruptedException iex) {
              value = "";
            }
          }
        }
      }
      finally {
        // Cleared in all cases so the command thread goes back to parsing commands.
        consolePrompt = null;
      }
      return value;
    }

    public synchronized void setValue(String value0) {
      value = value0;
      // Only one thread waits on a given prompt, so notify is enough.
      notify();
    }
  }

  private class ServerConsoleThread extends Thread {
    public void run() {
      // A tray icon that endProcess recorded for the relaunch is reopened on the saved DISPLAY
      // before the first prompt.
      if ("true".equals(runtime.getProperty(null, "relaunch.showicon"))) {
        showIcon(runtime.getProperty(null, "relaunch.display"));
      }
      try {
        log.println("Enter command (? for help), or null to exit:", null);
        while (true) {
          synchronized (ServerConsole.this) {
            // The flag and the ">" character are set together under the monitor, so printLine
            // can't run between them.
            setAtCommandPrompt(true);
            log.print(">", null);
          }
          String commandLine;
          try {
            commandLine = in.readLine();
          }
          catch (IOException ex) {
            log.debug("ServerConsole: exception from command readLine: " + ex);
            break;
          }
          finally {
            // Cleared in finally so a read error still leaves printLine in its plain mode.
            setAtCommandPrompt(false);
          }
          if (commandLine == null) {
            log.debug("ServerConsole: command input not available");
            // End of input ends the command loop.
            break;
          }
          if (consolePrompt != null) {
            // the line is the answer to an active prompt
            consolePrompt.setValue(commandLine);
          }
          else {
            // After trimming, a line of only spaces equals "" and is handled as exit.
            String command = commandLine.trim();
            try {
              if ("help".equals(command) || "?".equals(command)) {
                // The help text depends on mode and, in multiple server mode, on whether a server
                // is selected.
                if (observer == null) {
                  log.println(HELP_LOCAL, null);
                }
                else {
                  if (control != null) {
                    log.println(HELP_REMOTE, null);
                  }
                  else {
                    log.println(HELP_WAITING, null);
                  }
                }
              }
              else if ("stop".equals(command)) {
                log.debug("ServerConsole: stop command");
                if (control != null) {
                  control.stopServer();
                }
                else {
                  unavailableWaiting(command);
                }
              }
              else if ("rescan".equals(command)) {
                log.debug("ServerConsole: rescan command");
                if (control != null) {
                  // rescan and restart both restart the server and differ only in the restartScan
                  // value set before it.
                  control.setProperty("lansalor.restartScan", "true");
                  control.restartServer();
                }
                else {
                  unavailableWaiting(command);
                }
              }
              else if ("restart".equals(command)) {
                log.debug("ServerConsole: restart command");
                if (control != null) {
                  control.setProperty("lansalor.restartScan", "false");
                  control.restartServer();
                }
                else {
                  unavailableWaiting(command);
                }
              }
              else if ("close".equals(command) && observer != null) {
                log.debug("ServerConsole: close command");
                if (control != null) {
                  try {
                    control.closeServer();
                  }
                  catch (RuntimeErrorException ex) {
                    log.error(ex.getMessage());
                  }
                }
                else {
                  unavailableWaiting(command);
                }
              }
              else if ("props".equals(command)) {
                log.debug("ServerConsole: props command");
                if (control != null) {
                  control.showProperties();
                }
                else {
                  unavailableWaiting(command);
                }
              }
              else if (command.startsWith("prop ")) {
                log.debug("ServerConsole: prop command");
                if (control != null) {
                  // Example: "prop http.port = 9790" gives propText "http.port = 9790", name
                  // "http.port" and value "9790".
                  String propText = command.substring(5).trim();
                  int inx2 = propText.indexOf('=');
                  if (inx2 != -1) {
                    // a value in braces, like {line1}{line2}, is saved as multiple lines
                    String[] propNames = null;
                    try {
                      String propNamesStr = control.getProperty("propNames");
                      if (!"".equals(propNamesStr)) {
                        ArrayList<String> propNamesList = parseNameList(propNamesStr);
                        String advancedPropNamesStr = control.getProperty("advancedPropNames");
                        propNamesList.addAll(parseNameList(advancedPropNamesStr));
                        Collections.sort(propNamesList, PROPERTY_NAMES_COMPARATOR);
                        propNames = propNamesList.toArray(new String[propNamesList.size()]);
                      }
                      else {
                        propNames = PROPERTY_NAMES_0_63;
                      }
                    }
                    catch (RuntimeErrorException ex) {
                      log.error(ex.getMessage());
                      // continue returns to the top of the command loop, which prints the next
                      // prompt.
                      continue;
                    }
                    String name = propText.substring(0, inx2).trim();
                    boolean found = false;
                    // The name must match a list entry exactly, including any leading '.' or key
                    // prefix, such as ".logFile".
                    for (int i=0; i < propNames.length; i++) {
                      if (propNames[i].equals(name)) {
                        found = true;
                        break;
                      }
                    }
                    if (found) {
                      String value = propText.substring(inx2 + 1).trim();
                      boolean error = false;
                      // Example: "{a}{b}" finds "}{" at 2 and takes "a", then finds none, checks
                      // the closing '}' at 5 and takes "b", giving "a\nb". "{a}{" fails because
                      // "}{" ends the value, "{a" fails for lack of a closing brace, and "{}"
                      // becomes "".
                      if (!"".equals(value) && value.charAt(0) == '{') {
                        StringBuilder buf = new StringBuilder();
                        int vp = 1;
                        while (vp < value.length()) {
                          int vi = value.indexOf("}{", vp);
                          if (vi == value.length() - 2) {
                            error = true;
                            break;
                          }
                          if (vi == -1) {
                            // the last line must end with '}'
                            vi = value.length() - 1;
                            if (value.charAt(vi) != '}') {
                              error = true;
                              break;
                            }
                          }
                          String curValue = value.substring(vp, vi);
                          if (buf.length() != 0) {
                            buf.append('\n');
                          }
                          buf.append(curValue);
                          vp = vi + 2;
                        }
                        if (error) {
                          log.println("Syntax error: " + command, null);
                        }
                        else {
                          value = buf.toString();
                        }
                      }
                      if (!error) {
                        // saveProperty returns "" on success; any other text is printed as a
                        // failure.
                        String failureMessage = control.saveProperty(name, value);
                        if (!"".equals(failureMessage)) {
                          log.println(failureMessage, null);
                        }
                      }
                    }
                    else {
                      log.println("Incorrect property name: " + name, null);
                    }
                  }
                  else {
                    log.println("Syntax error: " + command, null);
                  }
                }
                else {
                  unavailableWaiting("prop");
                }
              }
              else if ("about".equals(command)) {
                // without a selected media server, shows the about information of this runtime
                log.debug("ServerConsole: about command");
                // With no server selected, about shows this runtime's own information instead.
                if (control != null) {
                  try {
                    control.showAboutInfo();
                  }
                  catch (RuntimeErrorException ex) {
                    log.error(ex.getMessage());
                  }
                }
                else {
                  try {
                    String aboutInfo = runtime.getAboutInfo();
                    // The text is printed one line at a time, split at '\n'.
                    for (int ai = 0; ai < aboutInfo.length(); ) {
                      int ai2 = aboutInfo.indexOf('\n', ai);
                      if (ai2 == -1) {
                        ai2 = aboutInfo.length();
                      }
                      log.println(aboutInfo.substring(ai, ai2), null);
                      ai = ai2 + 1;
                    }
                  }
                  catch (RuntimeActionException ex) {
                    log.error(ex.getMessage());
                  }
                }
              }
              else if ("refresh".equals(command) && observer != null) {
                log.debug("ServerConsole: refresh command");
                synchronized (ServerConsole.this) {
                  for (Iterator<Map.Entry<RuntimeProxy, ServerControl>> miter = devices.entrySet().iterator(); miter.hasNext(); ) {
                    Map.Entry<RuntimeProxy, ServerControl> mentry = miter.next();
                    // Each device is marked as refreshing under the monitor before the observer
                    // refresh is started.
                    mentry.getValue().setRefreshing(true);
                  }
                }
                observer.refresh();
              }
              else if (command.startsWith("select ") && observer != null) {
                log.debug("ServerConsole: select command");
                String serverName = command.substring(7).trim();

                // "watch" is matched ignoring case and selects the local control; remote names
                // must equal a display name exactly.
                if (localControl != null && "watch".equals(serverName.toLowerCase())) {
                  control = localControl;
                  log.println("Selected local MinimWatch runtime", null);
                }
                else {

                  ServerControl founddev = null;

                  // waits until 10 seconds after startup for the server to be discovered
                  while (true) {
                    synchronized (ServerConsole.this) {
                      for (Iterator<Map.Entry<RuntimeProxy, ServerControl>> miter = devices.entrySet().iterator(); miter.hasNext(); ) {
                        Map.Entry<RuntimeProxy, ServerControl> mentry = miter.next();
                        if (mentry.getValue().getServerDisplayName().equals(serverName)) {
                          founddev = mentry.getValue();
                          break;
                        }
                      }
                    }
                    // Example: with init at time 0, a select typed at 3 seconds retries once a
                    // second until about 10 seconds; typed after that it scans the map once.
                    if (founddev != null || System.currentTimeMillis() >= initTimeMillis + 10000) {
                      break;
                    }
                    try {
                      Thread.sleep(1000);
                    }
                    catch (InterruptedException ex) {
                    }
                  }
                  if (founddev != null) {
                    control = founddev;
                    log.println("Selected media server '" + serverName + "'", null);
                  }
                  else {
                    log.println("Unknown media server '" + serverName + "'", null);
                  }
                }
              }
              else if (command.startsWith("sleep ")) {
                log.debug("ServerConsole: sleep command");
                String seconds = command.substring(6).trim();
                int secondsInx = -1;
                try {
                  // An unparsable number leaves secondsInx at -1, which the range check below
                  // rejects like a negative value.
                  secondsInx = new Integer(seconds);
                }
                catch (NumberFormatException ex) {
                }
                if (secondsInx >= 0) {
                  try {
                    Thread.sleep(secondsInx * 1000);
                  }
                  catch (InterruptedException ex) {
                  }
                }
                else {
                  log.println("Incorrect sleep time: " + secondsInx, null);
                }
              }
              else if ("updates".equals(command)) {
                log.debug("ServerConsole: updates command");
                if (control != null) {
                  // Versions are compared number by number, so 0.6 and 0.6.200 pass and 0.5.9
                  // does not.
                  if (context.compareVersion("0.6", control.getRuntimeVersion()) <= 0) {
                    try {
                      // showUpdates returns a message to print, or null when it has nothing to
                      // report.
                      String errorMessage = control.showUpdates();
                      if (errorMessage != null) {
                        log.println(errorMessage, null);
                      }
                    }
                    catch (RuntimeErrorException ex) {
                      log.error(ex.getMessage());
                    }
                  }
                  else {
                    log.println("Update support not available", null);
                  }
                }
                else {
                  unavailableWaiting(command);
                }
              }
              else if ("packages".equals(command)) {
                log.debug("ServerConsole: packages command");
                if (control != null) {
                  if (context.compareVersion("0.6", control.getRuntimeVersion()) <= 0) {
                    ArrayList<String> installedPackages = new ArrayList<String>();
                    // Installed packages are read first; an error there stops before the available
                    // list is asked for.
                    String errorMessage = getInstalledPackages(installedPackages);
                    if (errorMessage != null) {
                      log.println(errorMessage, null);
                    }
                    else {
                      ArrayList<String> packages = new ArrayList<String>();
                      try {
                        errorMessage = control.getAvailablePackages(packages);
                      }
                      catch (RuntimeErrorException ex) {
                        log.error(ex.getMessage());
                      }
                      if (errorMessage != null) {
                        log.println(errorMessage, null);
                      }
                      else {
                        log.println("The following packages are installed:", null);
                        for (int i=0; i < installedPackages.size(); i++) {
                          log.println(" " + installedPackages.get(i), null);
                        }
                        if (packages.size() > 0) {
                          log.println("The following packages are available for installation:", null);
                          for (int i=0; i < packages.size(); i++) {
                            log.println(" " + packages.get(i), null);
                          }
                        }
                        else {
                          log.println("There are no packages available for installation", null);
                        }
                      }
                    }
                  }
                  else {
                    log.println("Package support not available", null);
                  }
                }
                else {
                  unavailableWaiting(command);
                }
              }
              else if (command.startsWith("install ")) {
                log.debug("ServerConsole: install command");
                if (control != null) {
                  if (context.compareVersion("0.6", control.getRuntimeVersion()) <= 0) {
                    String packageName = command.substring(8).trim();
                    String message = null;
                    try {
                      // First tries a plain install; an action error with the code checked below
                      // may ask whether to replace another package.
                      control.installPackage(packageName, null, isUseProxy());
                      message = "Package " + packageName + " will be activated at the next relaunch";
                    }
                    catch (RuntimeActionException ex) {
                      String curPackageName = null;
                      if (ex.getCode() == 844) {
                        // installing the package would remove another package
                        curPackageName = ex.getFormatValue(0);
                        if (!noPrompt) {
                          String promptStr = "Installing package '" + packageName + "' will remove package '" +
                                             curPackageName + "'. Do you want to do this (y/n)?";
                          String branchOption;
                          do {
                            ConsolePrompt replacePrompt = new ConsolePrompt(promptStr);
                            // Any answer other than y or n, in any case, repeats the question.
                            branchOption = replacePrompt.getValue().toLowerCase();
                            if ("y".equals(branchOption)) {
                              break;
                            }
                          } while (!"n".equals(branchOption));

                          if ("n".equals(branchOption)) {
                            curPackageName = null;
                          }
                        }
                        else if (getPackageKey(curPackageName).equals(getPackageKey(packageName))) {
                          // in non-interactive mode, a package with the same key replaces the installed package
                        }
                        else {
                          curPackageName = null;
                        }
                      }
                      if (curPackageName != null) {
                        try {
                          // Runtimes at 0.6.200 or later take the package to replace in the
                          // install call; older ones remove it first and then install.
                          if (context.compareVersion("0.6.200", control.getRuntimeVersion()) <= 0) {
                            control.installPackage(packageName, curPackageName, isUseProxy());
                          }
                          else {
                            control.getRuntime().removePackage(curPackageName);
                            control.installPackage(packageName, null, isUseProxy());
                          }
                          if (noPrompt) {
                            message = "Package " + packageName + " will replace package " + curPackageName + " at the next relaunch";
                          }
                          else {
                            message = "Package " + packageName + " will be activated at the next relaunch";
                          }
                        }
                        catch (RuntimeActionException irex) {
                          message = irex.getMessage();
                        }
                        catch (RuntimeErrorException irex) {
                          log.error(irex.getMessage());
                        }
                      }
                      else {
                        // Without a package to replace, the first install error is printed as is.
                        message = ex.getMessage();
                      }
                    }
                    catch (RuntimeErrorException ex) {
                      log.error(ex.getMessage());
                    }
                    if (message != null) {
                      log.println(message, null);
                    }
                  }
                  else {
                    log.println("Package support not available", null);
                  }
                }
                else {
                  unavailableWaiting(command);
                }
              }
              else if (command.startsWith("remove ")) {
                log.debug("ServerConsole: remove command");
                if (control != null) {
                  if (context.compareVersion("0.6", control.getRuntimeVersion()) <= 0) {
                    // The removal only takes effect at the next relaunch, as the message says.
                    String packageName = command.substring(7).trim();
                    try {
                      control.getRuntime().removePackage(packageName);
                      log.println("Package " + packageName + " will be removed at the next relaunch", null);
                    }
                    catch (RuntimeActionException ex) {
                      log.println(ex.getMessage(), null);
                    }
                    catch (RuntimeErrorException ex) {
                      log.error(ex.getMessage());
                    }
                  }
                  else {
                    log.println("Package support not available", null);
                  }
                }
                else {
                  unavailableWaiting(command);
                }
              }
              else if (command.startsWith("undo ")) {
                log.debug("ServerConsole: undo command");
                if (control != null) {
                  if (context.compareVersion("0.6", control.getRuntimeVersion()) <= 0) {
                    String packageName = command.substring(5).trim();
                    String message = null;
                    try {
                      control.getRuntime().undoPackage(packageName);
                      message = "The pending change to package " + packageName + " has been undone";
                    }
                    catch (RuntimeActionException ex) {
                      String curPackageName = null;
                      // Only interactive mode asks; non-interactive mode prints the error.
                      if (ex.getCode() == 844 && !noPrompt) {
                        // undoing the change also needs the change to another package to be undone
                        curPackageName = ex.getFormatValue(0);
                      }
                      if (curPackageName != null) {
                        String promptStr = "Undoing the change to package '" + packageName + "' will also undo" +
                                           " the change to package '" + curPackageName + "'. Do you want to do this (y/n)?";
                        String branchOption;
                        do {
                          ConsolePrompt undoPrompt = new ConsolePrompt(promptStr);
                          branchOption = undoPrompt.getValue().toLowerCase();
                          if ("y".equals(branchOption)) {
                            try {
                              // The other package's change is undone before the requested one.
                              control.getRuntime().undoPackage(curPackageName);
                              control.getRuntime().undoPackage(packageName);
                              message = "Changes to packages '" + packageName + "' and '" + curPackageName + "' have been undone";
                            }
                            catch (RuntimeActionException irex) {
                              message = irex.getMessage();
                            }
                            catch (RuntimeErrorException irex) {
                              log.error(irex.getMessage());
                            }
                            break;
                          }
                        } while (!"n".equals(branchOption));
                      }
                      else {
                        // Action errors that lead to no question are printed as they are.
                        message = ex.getMessage();
                      }
                    }
                    catch (RuntimeErrorException ex) {
                      log.error(ex.getMessage());
                    }
                    if (message != null) {
                      log.println(message, null);
                    }
                  }
                  else {
                    log.println("Package support not available", null);
                  }
                }
                else {
                  unavailableWaiting(command);
                }
              }
              else if ("modules".equals(command)) {
                log.debug("ServerConsole: modules command");
                if (control != null) {
                  if (context.compareVersion("0.6", control.getRuntimeVersion()) <= 0) {
                    ArrayList<String> installedModules = new ArrayList<String>();
                    // An error reading module status is printed in place of the list.
                    String errorMessage = getInstalledModules(installedModules);
                    if (errorMessage != null) {
                      log.println(errorMessage, null);
                    }
                    else {
                      log.println("The following modules are installed:", null);
                      for (int i=0; i < installedModules.size(); i++) {
                        log.println(" " + installedModules.get(i), null);
                      }
                    }
                  }
                  else {
                    log.println("Module support not available", null);
                  }
                }
                else {
                  unavailableWaiting(command);
                }
              }
              else if ("relaunch".equals(command)) {
                if (control != null) {
                  if (context.compareVersion("0.6", control.getRuntimeVersion()) <= 0) {
                    try {
                      // Relaunches the runtime of the selected control.
                      control.getRuntime().relaunchRuntime();
                    }
                    catch (RuntimeErrorException ex) {
                      log.error(ex.getMessage());
                    }
                  }
                  else {
                    log.println("Relaunch support not available", null);
                  }
                }
                else {
                  unavailableWaiting(command);
                }
              }

              // shows the tray icon (single server mode only)
              else if (("showicon".equals(command) || command.startsWith("showicon ")) && observer == null) {
                // "showicon" alone gives an empty display after substring(8), so the child keeps
                // the inherited DISPLAY.
                String display = command.substring(8).trim();
                showIcon(display);
              }

              // writes a heap dump to the named file
              else if (command.startsWith("heapdump ")) {
                // Passing true to dumpHeap writes only live objects; any failure just prints a
                // message.
                String fileName = command.substring(9).trim();
                try {
                  ManagementFactory.newPlatformMXBeanProxy(
                    ManagementFactory.getPlatformMBeanServer(),
                    HOTSPOT_BEAN_NAME,
                    HotSpotDiagnosticMXBean.class).dumpHeap(fileName, true);
                }
                catch (Throwable ex) {
                  log.println("Error creating heap dump", null);
                }
              }

              else if ("exit".equals(command) || "".equals(command)) {
                log.debug("ServerConsole: exit command");
                // Stops the whole runtime and then leaves the command loop.
                runtime.stopRuntime();
                break;
              }
              else {
                log.println("Unknown command: " + command, null);
              }
            }
            catch(LogErrorException ex) {
              // ignored so that the console stays active
            }
          }
        }
        // A thread still waiting in ConsolePrompt.getValue is released with an empty answer once
        // the loop ends.
        if (consolePrompt != null) {
          consolePrompt.setValue("");
        }
      }
      catch (Throwable ex) {
        // An unexpected error releases any waiting prompt and then stops the whole runtime.
        log.printStackTrace(ex);
        if (consolePrompt != null) {
          consolePrompt.setValue("");
        }
        runtime.stopRuntime();
      }
    }

    private void unavailableWaiting(String command) {
      // Used by server commands while no server is selected.
      log.println("Command not available while waiting for media server: " + command, null);
    }

    private void unavailableLocal(String command) {
      log.println("Command not available with local media server: " + command, null);
    }

    /**
     * isUseProxy is true only in multiple server mode, with a remote server selected, when the
     * launched component's class name differs from the fixed class name.
     */
    private boolean isUseProxy() {
      // uses proxy method to install remote package in interactive multiple-server mode
      // unless selected control is local control or ServerWatch was launched
      return observer != null && control != localControl &&
             !"com.lansalor.ServerWatch".equals(launchComp.getClass().getName());
    }

    /**
     * Example: "a,1,ok,b,2,new" gives "a  ok" and "b  new": the first triple ends at the comma at
     * 6, the last one runs to the end of the string, and the loop stops when no comma follows 15.
     * An empty status adds nothing.
     */
    private String getInstalledPackages(ArrayList<String> installedPackages) {
      // the package status is a comma-separated list of name, (skipped field), status triples;
      // returns an error message, or null if no errors
      String allPackageStatus;
      try {
        allPackageStatus = control.getRuntime().getAllPackageStatus();
      }
      catch (RuntimeErrorException ex) {
        return ex.getMessage();
      }
      log.debug("getInstalledPackages: allPackageStatus=" + allPackageStatus);
      for (int spInx = 0; ; ) {
        int spInx2 = allPackageStatus.indexOf(',', spInx);
        if (spInx2 == -1) {
          break;
        }
        int spInx3 = allPackageStatus.indexOf(',', spInx2 + 1);
        if (spInx3 == -1) {
          break;
        }
        int spInx4 = allPackageStatus.indexOf(',', spInx3 + 1);
        if (spInx4 == -1) {
          spInx4 = allPackageStatus.length();
        }
        String prevPackageName = allPackageStatus.substring(spInx, spInx2);
        String prevPackageStatus = allPackageStatus.substring(spInx3 + 1, spInx4);
        installedPackages.add(prevPackageName + "  " + prevPackageStatus);
        spInx = spInx4 + 1;
      }
      return null;  // no errors
    }

    /**
     * Example: "m1,active,m2,stopped" gives "m1  active" and "m2  stopped"; the last pair's status
     * runs to the end of the string.
     */
    private String getInstalledModules(ArrayList<String> installedModules) {
      // the module status is a comma-separated list of name, status pairs;
      // returns an error message, or null if no errors
      String allModuleStatus;
      try {
        allModuleStatus = control.getRuntime().getAllModuleStatus();
      }
      catch (RuntimeErrorException ex) {
        return ex.getMessage();
      }
      log.debug("getInstalledModules: allModuleStatus=" + allModuleStatus);
      for (int spInx = 0; ; ) {
        int spInx2 = allModuleStatus.indexOf(',', spInx);
        if (spInx2 == -1) {
          break;
        }
        int spInx3 = allModuleStatus.indexOf(',', spInx2 + 1);
        if (spInx3 == -1) {
          spInx3 = allModuleStatus.length();
        }
        String prevModuleName = allModuleStatus.substring(spInx, spInx2);
        String prevModuleStatus = allModuleStatus.substring(spInx2 + 1, spInx3);
        installedModules.add(prevModuleName + "  " + prevModuleStatus);
        spInx = spInx3 + 1;
      }
      return null;  // no errors
    }
  }

  /**
   * Implementation of exception handler for interactive multiple-server mode.
   */
  private class WatchExceptionHandler implements LogExceptionHandler {
    /**
     * Displays the current exception to the user.
     *
     * @param ex  current exception
     */
    public void displayException(Throwable ex) {
      // The error is reported first; in non-interactive mode nothing is asked and the runtime
      // keeps running.
      context.reportComponentError(comp, ex);
      if (noPrompt) {
        return;
      }
      String reply;
      String promptStr = "Relaunch " + programName + " (y/n)?";
      do {
        ConsolePrompt relaunchPrompt = new ConsolePrompt(promptStr);
        reply = relaunchPrompt.getValue().toLowerCase();
        if ("y".equals(reply)) {
          // y relaunches and returns; the loop repeats for any answer but y or n, and n falls
          // through to stopping the runtime.
          runtime.relaunchRuntime();
          return;
        }
      } while (!"n".equals(reply));

      runtime.stopRuntime();
    }
  }

  /**
   * Implementation of exception handler for interactive or non-interactive single-server mode.
   */
  private class ServerExceptionHandler implements LogExceptionHandler {
    /**
     * Displays the current exception to the user.
     *
     * @param ex  current exception
     */
    public void displayException(Throwable ex) {
      // In single server mode an exception is only reported, and no question is asked.
      context.reportComponentError(comp, ex);
    }
  }
}
