/*
 * Provides text-based control of one media server, or, when given an Observer, of every server
 * that the monitor discovers plus a local control. In direct mode a single ServerControl gets a
 * ServerConsoleView. In monitor mode ServerConsoleCallback builds a control and view for each
 * discovered RuntimeProxy, and commands go through CommandHandler to whichever control is
 * currently selected. ServerConsoleThread reads input lines and passes each one either to a
 * pending ConsolePrompt or to the handler, while views print status through printLine, which
 * redraws the ">" prompt. The ServerConsole monitor guards the device map, the update queue, the
 * selected control, the tray-icon child process and the console thread. init must run before any
 * view displays or any command runs, and dispose undoes what init and showIcon set up.
 */
package com.lansalor.lib;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.Arrays;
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

// ServerConsole is the module loaded by LansaLor for text-based control.
// It receives a ServerControl delegate for a locally running server, or, if
// a monitor is supplied, a delegate for each discovered media server (this
// includes the local server if it has a control point).  In the latter
// case, commands are forwarded to the console delegate for one of the
// discovered servers.

public class ServerConsole implements Console {
    /**
     * The selected server that commands act on; null in monitor mode until a device is selected,
     * and reset to null when the selected device disappears.
     */
    private ServerControl control;
    private Observer observer;
    private Log log;
    private Context context;
    private Component comp;
    private Component launchComp;
    private String programName;
    private boolean noPrompt;
    /**
     * Maps each discovered proxy to its ServerControl; filled by monitorAdded, emptied by
     * monitorRemoved and doDispose, and accessed under this object's lock.
     */
    private Map<RuntimeProxy, ServerControl> devices = new HashMap<RuntimeProxy, ServerControl>();
    /**
     * Queue of views whose servers still need an update-offer check; doCheckUpdates always checks
     * the head, and a view leaves the queue only when its check yields no offer or it is disposed.
     */
    private ArrayList<ServerConsoleView> updateViews = new ArrayList<ServerConsoleView>();
    /**
     * Time in milliseconds of the most recent update check; it starts at zero, so the first check
     * is due immediately.
     */
    private long lastUpdateOffer;
    private BufferedReader in;
    private ConsoleService service;
    private ServerConsoleCallback callback;
    private RuntimeActions runtime;
    private ServerConsoleThread consoleThread;
    /**
     * True while the console thread sits in readLine after printing ">", so that asynchronous
     * output knows it must back over the prompt and redraw it.
     */
    private boolean atCommandPrompt;
    /**
     * The prompt currently waiting for an answer; while it is set, the console thread hands the
     * next input line to it instead of running it as a command.
     */
    private ConsolePrompt consolePrompt;
    private ServerControl localControl;
    private long initTimeMillis;
    /**
     * The tray-icon child process, or null when none is running; cleared by destroyProcess or by
     * the waiter thread when the child exits.
     */
    private Process proc;
    private String procDisplay;
    private Thread stdoutThread;
    /**
     * Set once shutdown of the child has begun, so that the waiter thread does not switch the
     * serverView property back to console-only.
     */
    private boolean endingProcess;
    private CommandHandler handler;

    /**
     * Direct mode: a single locally running server.
     */
    public ServerConsole(ServerControl control, Log log, Context context, Component comp, Component launchComp) {
        this(control, null, log, context, comp, launchComp);
    }

    /**
     * Monitor mode: controls are created per discovered device and for the local side.
     */
    public ServerConsole(Observer observer, Log log, Context context, Component comp, Component launchComp) {
        this(null, observer, log, context, comp, launchComp);
    }

    /**
     * Only copies state and reads properties; listeners, views and threads are set up later by
     * init.
     */
    private ServerConsole(ServerControl control, Observer observer, Log log, Context context, Component comp, Component launchComp) {
        this.control = control;
        this.observer = observer;
        this.log = log;
        this.context = context;
        this.comp = comp;
        this.launchComp = launchComp;
        this.programName = context.getSystemProperty(".programName");
        // Prompting is turned off only when .noPrompt is exactly "true"; an absent or other value
        // leaves the console interactive.
        this.noPrompt = "true".equals(context.getSystemProperty(".noPrompt"));
        this.in = log.getConsoleReader();
    }

    /**
     * Attaches views and event listeners for the mode chosen by the constructor, installs the
     * matching exception handler and creates the CommandHandler; the service reference saved here
     * is what setConsole later uses.
     */
    public synchronized void init(ConsoleService service) {
        log.debug("ServerConsole: init call");
        this.service = service;
        this.initTimeMillis = System.currentTimeMillis();
        runtime = (RuntimeActions)context.getService("org.midaza.lib.RuntimeService", RuntimeActions.class);
        // In monitor mode the console thread is started right away, whereas direct mode starts it
        // lazily from the first view display.
        if (observer != null) { // running as monitor
            localControl = new ServerControl(log, context, comp);
            // The local control uses fixed component and display names, and the display name
            // depends on the class of the launching component.
            localControl.setServerComponentName("minimwatch");
            String compName = launchComp.getClass().getName();
            if ("com.lansalor.ServerWatch".equals(compName)) {
                localControl.setServerDisplayName("ServerWatch");
            } else {
                localControl.setServerDisplayName("MinimWatch");
            }
            ServerConsoleView view = new ServerConsoleView(localControl);
            localControl.setView(view);
            runtime.addEventListener(localControl);
            log.setExceptionHandler(new WatchExceptionHandler());
            callback = new ServerConsoleCallback();
            // Subscribing last means discovery callbacks arrive only after the local control, its
            // view and the exception handler are in place.
            observer.subscribe(callback);
            if (consoleThread == null) {
                consoleThread = new ServerConsoleThread();
                consoleThread.start();
            }
        } else {
            log.setExceptionHandler(new ServerExceptionHandler());
            ServerConsoleView view = new ServerConsoleView(control);
            control.setView(view);
            runtime.addEventListener(control);
        }
        // In monitor mode control is still null here, so the handler starts with no selected
        // server and learns of selections through setControl.
        handler = new CommandHandler(control, observer, log, context, comp, launchComp, localControl,
                                     this, "true".equals(context.getSystemProperty(".noPrompt")),
                                     new ConsoleOutput());
        handler.init();
    }

    /**
     * Replacement is refused once the console thread is running, because that thread would keep
     * reading input alongside the new console.
     */
    public synchronized void setConsole(Console newConsole) {
        log.debug("ServerConsole: setConsole call");
        if (consoleThread == null) {
            service.replace(this, newConsole);
        } else {
            log.debug("can't replace a running console");
        }
    }

    public boolean isInteractive() {
        return !noPrompt;
    }

    /**
     * doDispose does its own locking and also stops the child process, so it runs before the local
     * control is disposed under the lock.
     */
    public void dispose() {
        log.debug("ServerConsole: dispose call");
        doDispose();
        synchronized (this) {
            if (localControl != null) {
                localControl.dispose();
                localControl = null;
            }
        }
    }

    public ServerControl getLocalControl() {
        return localControl;
    }

    /**
     * Starts a separate JVM that runs the watch component as a tray icon, unless one is already
     * running. Its working directory is an "idata" folder beside the config directory: for
     * example, with .configDir "/x/cfg" the directory used is "/x/idata", created if it is
     * missing.
     */
    public synchronized void showIcon(String initDisplay) {
        if (proc != null) {
            log.println("Icon display process is already running", null);
            return;
        }

        String cfgDir = context.getSystemProperty(".configDir");
        String launcherDir = context.getSystemProperty(".launcherDir");
        String workingDir = new File(cfgDir).getParent();
        File iconDir = new File(workingDir + "/idata");
        if (!iconDir.isDirectory()) {
            if (!iconDir.mkdir()) {
                log.println("Error creating directory " + iconDir, null);
                return;
            }
        }
        try {
            String monitorUDN = runtime.getProperty("lansalor", "monitorUDN");
            String logLevel = runtime.getLogLevel();
            log.debug("ServerConsole: launcherDir="+launcherDir+" watchUDN="+monitorUDN+" logLevel="+logLevel);
            ArrayList<String> args = new ArrayList<String>();
            args.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
            // The child inherits this JVM's input arguments, so options such as memory settings
            // carry over.
            args.addAll(ManagementFactory.getRuntimeMXBean().getInputArguments());
            // The child runs the launcher jar from launcherDir, starting one component with this
            // monitor's UDN, a loopback subnet, log piping, and this program's name and version,
            // without a console of its own. An empty runtime log level is passed as "info".
            args.addAll(Arrays.asList("-jar", launcherDir+"/minim.jar",
                                      "--context",
                                       "--start", "type=com.lansalor.ServerWatch", "name=serverwatch",
                                       "--set", "serverwatch.watchUDN="+monitorUDN,
                                       "--set", "ohnet.subnet=127.0.0.0",
                                       "--set", ".logPipe=true",
                                       "--set", ".programName="+programName,
                                       "--set", ".version="+context.getSystemProperty(".version"),
                                       "--noconsole",
                                       "--logLevel", ("".equals(logLevel) ? "info" : logLevel) ));
            ProcessBuilder pb = new ProcessBuilder(args);
            Map<String,String> env = pb.environment();
            // DISPLAY is overridden only for a non-empty value; procDisplay remembers it so
            // endProcess can store it for a relaunch.
            if (initDisplay != null && !"".equals(initDisplay)) {
                procDisplay = initDisplay;
                env.put("DISPLAY", initDisplay);
            }
            pb.directory(iconDir);
            proc = pb.start();
            // Only the child's error stream is captured and copied line by line into the debug
            // log.
            InputStream procOutput = proc.getErrorStream();
            log.debug("ServerConsole: process output stream is " + procOutput);
            startStandardOutputThread(procOutput);
            startWaiterThread(proc);
            log.debug("ServerConsole: started process " + proc);
            // Listeners are told that the server view now includes a tray icon; the waiter thread
            // reverts this when the child exits.
            runtime.setProperty("watch", "serverView", "console,trayIcon");
            runtime.propertyUpdated("watch", "serverView");
        } catch (Throwable ex) {
            log.debugEx("ServerConsole: error creating tray icon", ex);
            log.println("Error creating tray icon", null);
        }
    }

    /**
     * Keeps the handler pointing at the same control as this console, so later commands act on the
     * newly selected server; null means no server is selected.
     */
    public void setControl(ServerControl newControl) {
        this.control = newControl;
        if (handler != null) {
            handler.setControl(newControl);
        }
    }

    /**
     * Linear, case-sensitive search on display names. If names are duplicated, the first match in
     * HashMap iteration order wins; null is returned when nothing matches, and the local control
     * is never found because it is not in devices.
     */
    public synchronized ServerControl findServerControl(String shortName) {
        for (Map.Entry<RuntimeProxy, ServerControl> pairs : devices.entrySet()) {
            ServerControl deviceControl = pairs.getValue();
            if (deviceControl.getServerDisplayName().equals(shortName)) {
                return deviceControl;
            }
        }
        return null;
    }

    /**
     * Marks every discovered device's control as refreshing.
     */
    public synchronized void setDevicesRefreshing() {
        for (Map.Entry<RuntimeProxy, ServerControl> pairs : devices.entrySet()) {
            ServerControl deviceControl = pairs.getValue();
            deviceControl.setRefreshing(true);
        }
    }

    public long getInitTimeMillis() {
        return initTimeMillis;
    }

    // Capture output from the launched tray icon program.
    private void startStandardOutputThread(final InputStream outStream) {
        stdoutThread = new Thread() {
            public void run() {
                byte buf[] = new byte[4000];
                // lineBuf has the same 4000-byte size as the read buffer, so a longer line is
                // flushed in 4000-byte pieces by the check that follows.
                byte lineBuf[] = new byte[buf.length];
                int lineIndex = 0;
                int len = 0;
                byte lastB = 0;
                try {
                    while (true) {
                        len = outStream.read(buf, 0, buf.length);
                        if (len == -1) {
                            break;
                        }
                        for (int i=0 ; i<len ; i++) {
                            byte b = buf[i];
                            if (lineIndex == lineBuf.length) {
                                log.writeDebug(lineBuf, 0, lineIndex);
                                lineIndex = 0;
                            }
                            // A newline is kept with its line; for "\r\n" this branch runs before
                            // the CR check, so the pair stays together in one line.
                            if (b == '\n') {
                                lineBuf[lineIndex++] = b;
                                log.writeDebug(lineBuf, 0, lineIndex);
                                lineIndex = 0;
                            } else if (lastB == '\r') {
                                log.writeDebug(lineBuf, 0, lineIndex);
                                lineBuf[0] = b;
                                lineIndex = 1;
                            } else {
                                lineBuf[lineIndex++] = b;
                            }
                            lastB = b;
                        }
                        if (lineIndex == len) {
                            log.writeDebug(lineBuf, 0, lineIndex);
                            lineIndex = 0;
                        }
                    }
                    log.debug("ServerConsole: stdout reader thread reached end of stream");
                } catch (IOException ex) {
                    log.debug("ServerConsole: exception in stdout stream thread: " + ex);
                } catch (Throwable th) {
                    log.warningEx("ServerConsole: stdout stream thread unexpected exception: " + th, th);
                    // Anything unexpected also shuts the child down, since its output can no
                    // longer be drained.
                    endProcess();
                }
            }
        };
        stdoutThread.start();
    }

    /**
     * Blocks until the child exits, retrying after interrupts, then clears proc so showIcon can
     * launch again.
     */
    private void startWaiterThread(final Process myProc) {
        new Thread() {
            public void run() {
                log.debug("ServerConsole: waiting for end of process " + myProc);
                while (true) {
                    try {
                        myProc.waitFor();
                        break;
                    } catch (InterruptedException ex) {
                        log.printStackTrace(ex);
                    }
                }
                log.debug("ServerConsole: ended process " + myProc);
                synchronized(ServerConsole.this) {
                    proc = null;
                    // During a deliberate shutdown the view property is left alone; otherwise
                    // listeners learn that only the console remains.
                    if (!endingProcess) {
                        runtime.setProperty("watch", "serverView", "console");
                        runtime.propertyUpdated("watch", "serverView");
                    }
                }
            }
        }.start();
    }

    /**
     * Tears down in order: stop discovery callbacks, detach the listener from each device, stop
     * the console thread, then end the child outside the lock, because endProcess takes the lock
     * itself and calls into the runtime.
     */
    private void doDispose() {
        log.debug("ServerConsole: doDispose call");
        synchronized(this) {
            if (observer != null) { // running as monitor
                if (callback != null) {
                    observer.unsubscribe(callback);
                    callback = null;
                }
                observer = null;
            }
            for (Map.Entry<RuntimeProxy, ServerControl> pairs : devices.entrySet()) {
                pairs.getKey().removeEventListener(pairs.getValue());
            }
            devices.clear();
            if (consoleThread != null) {
                consoleThread.interrupt();
                consoleThread = null;
            }
        }
        endProcess();
        synchronized(this) {
            if (stdoutThread != null) {
                stdoutThread.interrupt();
                stdoutThread = null;
            }
        }
    }

    /**
     * Marks shutdown even when no child exists, so a later waiter thread will not reset the view
     * property. When a child is running, it records relaunch properties that ServerConsoleThread
     * reads on the next start to reopen the icon on the same display.
     */
    private void endProcess() {
        synchronized(this) {
            endingProcess = true;
            if (proc == null) {
                return;
            }
            log.debug("ServerConsole: ending process " + proc);
        }
        // tell relaunch script to show icon program when program restarts
        runtime.setProperty(null, "relaunch.showicon", "true");
        if (procDisplay != null) {
            runtime.setProperty(null, "relaunch.display", procDisplay);
        }
        destroyProcess();
    }

    /**
     * Idempotent: a second call, or one after the waiter has cleared proc, does nothing.
     */
    private synchronized void destroyProcess() {
        if (proc != null) {
            log.debug("ServerConsole: destroying process " + proc);
            proc.destroy();
            proc = null;
        }
    }

    private synchronized void setAtCommandPrompt(boolean atCommandPrompt) {
        this.atCommandPrompt = atCommandPrompt;
    }

    /**
     * While the user is at the prompt, the ">" already printed is backed over with "\b", the text
     * is printed, and ">" is printed again so the prompt stays visible. The full flag chooses the
     * one-argument println rather than the form with a null second argument.
     */
    private synchronized void printLine(String text, boolean full) {
        if (atCommandPrompt) {
            if (full) {
                log.print("\b", null);
                log.println(text);
            } else {
                log.println("\b" + text, null);
            }
            log.print(">", null);
        } else {
            if (full) {
                log.println(text);
            } else {
                log.println(text, null);
            }
        }
    }

    /**
     * Splits on commas without trimming: "a,,b" gives ["a","","b"], ",a" gives ["","a"], "a,"
     * gives just ["a"], and an empty string gives an empty list.
     */
    private static ArrayList<String> parseNameList(String nameList) {
        ArrayList<String> arrayList = new ArrayList<String>();
        int pos = 0;
        while (pos < nameList.length()) {
            int pos2 = nameList.indexOf(',', pos);
            if (pos2 == -1) {
                pos2 = nameList.length();
            }
            arrayList.add(nameList.substring(pos, pos2));
            pos = pos2 + 1;
        }
        return arrayList;
    }

    /**
     * Works through updateViews one server at a time, with at most one check every two minutes. If
     * a check is not yet due, it schedules itself for the due time and returns; for example, a
     * last check at 1000 and a current time of 60000 schedule the next run for 121000.
     */
    private void doCheckUpdates() {
        log.debug("ServerConsole: running doCheckUpdates");
        while (true) {
            ServerConsoleView view = null;
            UpdateOffer offer;
            synchronized(this) {
                // if updateViews is empty, there are no update checks left needing to be done
                if (updateViews.size() == 0) {
                    log.debug("ServerConsole.doCheckUpdates: updateViews is empty");
                    return;
                }
                long currentTime = System.currentTimeMillis();
                // only perform checks every two minutes
                long nextCheckTime = lastUpdateOffer + 120000;
                if (currentTime < nextCheckTime) {
                    log.debug("ServerConsole.doCheckUpdates: scheduling update check");
                    Runnable periodicCheckUpdate = new Runnable() {
                        public void run() {
                            runtime.runAsync(new Runnable() {
                                public void run() {
                                    doCheckUpdates();
                                }
                            });
                        }};
                    runtime.runAction(periodicCheckUpdate, nextCheckTime);
                    return;
                }
                // Time and head are taken under the lock, but the check itself runs outside it,
                // because checkUpdateOffer may block on the server.
                lastUpdateOffer = currentTime;
                view = updateViews.get(0);
            }
            log.debug("ServerConsole.doCheckUpdates: checking update offers for " + view.getControl().getServerDisplayName());
            // Get any update offer for the device represented by this view.
            offer = null;
            try {
                // A RuntimeErrorException is treated the same as no offer, so that view is dropped
                // from the queue.
                offer = view.getControl().checkUpdateOffer(false);
            } catch (RuntimeErrorException ex) {
            }
            if (offer != null) {
                log.debug("ServerConsole.doCheckUpdates: offering update for " + view.getControl().getServerDisplayName());
                // A view with an offer stays at the head of the queue, so it is checked again once
                // the next interval has passed.
                view.offerUpdate(offer);
            } else { // none present
                synchronized(this) {
                    log.debug("ServerConsole.doCheckUpdates: removing update view for " + view.getControl().getServerDisplayName());
                    updateViews.remove(view);
                }
            }
        }
    }

    // ServerConsoleCallback receives devices discovered by the monitor
    private class ServerConsoleCallback implements ObserverCallback {

        /**
         * The proxy is stored before the listener is attached, so events from the device find its
         * control already registered.
         */
        public void monitorAdded(RuntimeProxy proxy) {
            log.debug("ServerConsoleCallback: discovered remote device");
            ServerControl deviceControl = new ServerControl(log, context, comp);
            deviceControl.setView(new ServerConsoleView(deviceControl));
            synchronized(ServerConsole.this) {
                devices.put(proxy, deviceControl);
            }
            proxy.addEventListener(deviceControl);
        }

        /**
         * Drops the device and disposes its control. If it was the selected server, the first
         * remaining device in HashMap iteration order becomes selected; if none remain, control
         * stays null until a view's display selects one.
         */
        public void monitorRemoved(RuntimeProxy proxy) {
            Map.Entry<RuntimeProxy, ServerControl> entry = null;
            synchronized(ServerConsole.this) {
                ServerControl removedControl = devices.remove(proxy);
                if (removedControl != null) {
                    log.debug("ServerConsoleCallback: removed remote device");
                    removedControl.dispose();
                    if (control == removedControl) {
                        printLine("Media server unavailable: " + control.getServerDisplayName(), true);
                        setControl(null);
                        Iterator<Map.Entry<RuntimeProxy, ServerControl>> deviceIterator = devices.entrySet().iterator();
                        if (deviceIterator.hasNext()) {
                            entry = deviceIterator.next();
                            ServerControl deviceControl = entry.getValue();
                            setControl(deviceControl);
                            printLine("Selected media server: " + control.getServerDisplayName(), true);
                        }
                    }
                }
            }
        }
    }

    /**
     * One-shot question to the user; a new instance is created for each question because val is
     * never reset. On the console thread it reads the line itself; on any other thread it
     * registers as consolePrompt and waits until the console thread delivers the next line through
     * setValue.
     */
    private class ConsolePrompt {
        private String prompt;
        private String val;

        public ConsolePrompt(String prompt) {
            this.prompt = prompt;
        }

        public synchronized String getValue() {
            // With no console thread nothing could ever supply an answer, so the empty string is
            // returned at once.
            if (consoleThread == null) {
                return "";
            }
            consolePrompt = this;
            try {
                log.println(prompt, null);
                log.print("#", null);
                if (Thread.currentThread() == consoleThread) {
                    try {
                        val = in.readLine();
                    } catch (IOException ex) {
                        log.debug("ServerConsole: exception from prompt readLine: " + ex);
                        val = "";
                    }
                    if (val == null) {
                        log.debug("ServerConsole: prompt value not available");
                        val = "";
                    }
                } else {
                    // wait releases this prompt's monitor, which lets setValue acquire it; an
                    // interrupt ends the wait with an empty answer.
                    while (val == null) {
                        try {
                            wait();
                        } catch (InterruptedException ignore) {
                            val = "";
                        }
                    }
                }
            } finally {
                // Clearing the slot sends later input lines back to command handling.
                consolePrompt = null;
            }
            return val;
        }

        public synchronized void setValue(String originalLine) {
            val = originalLine;
            notify();
        }
    }

    /**
     * Console rendering of one server's state. status and errorPrompt keep the latest state text
     * for the about display, and every message goes through display, which may also select a
     * server and start the console thread.
     */
    private class ServerConsoleView implements ServerView {
        private ServerControl viewControl;
        private String status;
        private String errorPrompt;

        public ServerConsoleView(ServerControl viewControl) {
            this.viewControl = viewControl;
        }

        public void showStarting(String diag) {
            status = viewControl.getServerDisplayName() + " is starting";
            errorPrompt = null;
            display(diag, true);
        }

        /**
         * Once running, the server is checked for a newer program version, and in monitor mode it
         * is also queued for update-offer checks.
         */
        public void showRunning(String diag) {
            status = viewControl.getServerDisplayName() + " is running";
            errorPrompt = null;
            display(diag, true);
            viewControl.checkNewVersion();
            if (observer != null) {
                checkUpdates();
            }
        }

        public void showStopping(String diag) {
            status = viewControl.getServerDisplayName() + " is stopping";
            errorPrompt = null;
            display(diag, true);
        }

        public void showStopped(String diag) {
            status = viewControl.getServerDisplayName() + " is stopped";
            errorPrompt = null;
            display(diag, true);
        }

        public void showRestarting(String diag) {
            status = viewControl.getServerDisplayName() + " is restarting";
            errorPrompt = null;
            display(diag, true);
        }

        public void showClosing(String diag) {
            status = viewControl.getServerDisplayName() + " is closing";
            errorPrompt = null;
            display(diag, true);
        }

        public void showExiting(String diag) {
            status = viewControl.getServerDisplayName() + " is exiting";
            errorPrompt = null;
            display(diag, true);
        }

        /**
         * The failing server becomes the selected one, so that the suggested restart or close
         * commands act on it. Remote devices in monitor mode print the raw diagnosis and suggest
         * close, while the local or direct server suggests exit.
         */
        public void showError(String diag) {
            status = diag;
            if (control != viewControl) {
                setControl(viewControl);
                printLine("Selected media server: " + control.getServerDisplayName(), true);
            }
            if (observer != null && control != localControl) {
                errorPrompt = control.getServerDisplayName() + " error: now stopped, use 'restart' or 'close'";
                printLine(diag, true);
            } else {
                errorPrompt = programName + " error: now stopped, use 'restart' or 'exit'";
            }
            display(errorPrompt, true);
        }

        /**
         * Same selection and messages as showError, except that relaunch is suggested instead of
         * restart.
         */
        public void showFailure(String diag) {
            status = diag;
            if (control != viewControl) {
                setControl(viewControl);
                printLine("Selected media server: " + control.getServerDisplayName(), true);
            }
            if (observer != null && control != localControl) {
                errorPrompt = control.getServerDisplayName() + " failure: now stopped, use 'relaunch' or 'close'";
                printLine(diag, true);
            } else {
                errorPrompt = programName + " failure: now stopped, use 'relaunch' or 'exit'";
            }
            display(errorPrompt, true);
        }

        public void infoMessage(String diag) {
            display(diag, true);
        }

        // Report an error with the remote server.  If lostReceiver is true,
        // the error is reported to the user, otherwise it is only logged as debug.

        public void reportServerError(RuntimeErrorException ex, boolean lostReceiver) {
            if (lostReceiver) {
                log.reportError(ex.getMessage());
            } else {
                log.debug(ex.getMessage());
            }
            // Being called with a RuntimeActionException is logged as an error in addition to the
            // message.
            if (ex instanceof RuntimeActionException) {
                log.errorEx("ServerConsole.reportServerError called with RuntimeActionException", ex);
            }
            // In monitor mode a lost server triggers rediscovery through the observer, except when
            // the launching component is the watch class named here; in that case the whole
            // runtime is stopped.
            if (observer != null) {
                String compName = launchComp.getClass().getName();
                if (!"com.lansalor.ServerWatch".equals(compName)) {
                    observer.refresh();
                } else { // ServerWatch
                    runtime.stopRuntime();
                }
            }
        }

        public void showAboutInformation(String serverName, ArrayList<String> aboutLines, String hostAndPort) {
            handler.showAboutInformation(serverName, aboutLines, hostAndPort, status, errorPrompt);
        }

        public void showProperties(String serverName, String serverCompName) {
            handler.showProperties(serverName, serverCompName);
        }

        public void showLog(String serverName, int logDataLength) {
        }

        /**
         * Non-interactive consoles decline. A license with no newline is treated as simple HTML
         * and converted to text: <p> becomes a blank line, list items are numbered, and links
         * become "text (url)". For example, "<ol><li>A</li><li>B</li></ol>" becomes "\n\n1.
         * A\n\n2. B".
         */
        public boolean approvePackageLicense(String shortName, String originalLicense) {
            if (noPrompt) {
                return false;
            }
            String license = originalLicense;
            if (license.indexOf('\n') < 0) {
                int enumEntryCount = 1;
                StringBuilder sb = new StringBuilder();
                int len = license.length();
                int pos = 0;
                while (pos < len) {
                    int lpos = license.indexOf('<', pos);
                    if (lpos < 0) {
                        sb.append(license.substring(pos));
                        pos = len;
                        continue;
                    }
                    sb.append(license.substring(pos, lpos));
                    pos = lpos;
                    String tail = license.substring(pos);
                    if (tail.startsWith("<p>")) {
                        sb.append("\n\n");
                        pos += 3;
                    } else if (tail.startsWith("<ol><li>")) {
                        sb.append("\n\n");
                        sb.append(Integer.toString(enumEntryCount));
                        sb.append(". ");
                        pos += 8;
                    } else if (tail.startsWith("</li><li>")) {
                        sb.append("\n\n");
                        ++enumEntryCount;
                        sb.append(Integer.toString(enumEntryCount));
                        sb.append(". ");
                        pos += 9;
                    } else if (tail.startsWith("</li></ol>")) {
                        enumEntryCount = 1;
                        pos += 10;
                    } else if (tail.startsWith("<a href=\"")) {
                        String url;
                        int urlEnd = tail.indexOf("\">");
                        if (urlEnd >= 0) {
                            url = tail.substring(9, urlEnd);
                            int textEnd = tail.indexOf("</a>", urlEnd + 2);
                            if (textEnd >= 0) {
                                String linkText = tail.substring(urlEnd + 2, textEnd);
                                sb.append(linkText);
                                sb.append(" (");
                                sb.append(url);
                                sb.append(")");
                                pos += textEnd + 4;
                            } else {
                                pos += urlEnd;
                                sb.append("link ");
                                sb.append(url);
                            }
                        } else {
                            sb.append(tail.substring(0, 9));
                            pos += 9;
                        }
                    } else { // unrecognized tag
                        sb.append('<');
                        ++pos;
                    }
                }
                license = sb.toString();
            }
            // Wraps the text so that every output line is under 80 characters: a longer line
            // breaks at the last space at or before offset 79, or is cut hard at 79 characters
            // when it has no such space. For example, a 100-character line whose only space is at
            // offset 70 yields 70 characters and then continues from offset 71.
            StringBuilder sb = new StringBuilder();
            sb.append('\n');
            int pos = 0;
            int len = license.length();
            while (pos < len) {
                int epos = license.indexOf('\n', pos);
                if (epos < 0) {
                    epos = len;
                }
                if (epos < pos + 80) { // short line
                    if (epos < len) { // not last line
                        sb.append(license.substring(pos, epos+1));
                        pos = epos+1;
                    } else { // last line
                        sb.append(license.substring(pos));
                        pos = len;
                    }
                } else {
                    epos = license.lastIndexOf(' ', pos + 79);
                    if (epos > pos) { // break line
                        sb.append(license.substring(pos, epos));
                        sb.append('\n');
                        pos = epos+1;
                    } else { // forced break line for text without spaces
                        sb.append(license.substring(pos, pos+79));
                        sb.append('\n');
                        pos += 79;
                    }
                }
            }
            sb.append('\n');
            log.println(sb.toString(), null);
            String question = "Accept these license conditions for " + shortName + " (y/n)?";
            // The answer is case-insensitive; any other answer, including an empty one, repeats
            // the question.
            while (true) {
                String result = new ConsolePrompt(question).getValue().toLowerCase();
                if ("y".equals(result)) {
                    return true;
                } else if ("n".equals(result)) {
                    return false;
                }
            }
        }

        /**
         * Asks for server license approval only for a server other than the local control, and
         * only when interactive.
         */
        public boolean serverLicenseCheck() {
            return control != localControl && !noPrompt;
        }

        public void showUpdates(String serverName, ArrayList<String> packages) {
            handler.showUpdates(serverName, packages);
        }

        public void showNewVersion(String serverName, String programName, String version, String newVersion) {
            handler.showNewVersion(serverName, programName, version, newVersion);
        }

        public boolean newVersionCheck() {
            return !noPrompt;
        }

        /**
         * Queues this view at most once and starts a check pass in the background; doCheckUpdates
         * enforces the spacing between checks.
         */
        public void checkUpdates() {
            if (noPrompt) {
                return;
            }
            log.debug("ServerConsoleView: running checkUpdates");
            synchronized(ServerConsole.this) {
                if (!updateViews.contains(this)) { // only add once
                    log.debug("ServerConsoleView.checkUpdates: adding update view for " + viewControl.getServerDisplayName());
                    updateViews.add(this);
                }
            }
            runtime.runAsync(new Runnable() {
                public void run() {
                    doCheckUpdates();
                }
            });
        }

        public void updateLog(int logDataLength) {
        }

        public void updateLogStart(int logStart) {
        }

        public void updateLogLevel(String newLevel) {
        }

        public void updateWatchServerView(String propertyValue) {
        }

        // Obtain the content directory from the user for library structure creation.
        public File getContentDir() {
            // Returns null when non-interactive or when the answer is empty; any other answer is
            // asked again until it names an existing directory.
            if (noPrompt) {
                return null;
            }
            while (true) {
                String name = (new ConsolePrompt("Enter content directory, or null to continue:")).getValue();
                if ("".equals(name)) {
                    return null;
                }
                File selectedDir = new File(name);
                if (selectedDir.isDirectory()) {
                    return selectedDir;
                }
                log.println(name + " is not a directory");
            }
        }

        public boolean isInteractive() {
            return !noPrompt;
        }

        /**
         * Leaves the update queue. The whole console is torn down only in direct mode, or when
         * this is the local view in monitor mode; views of remote devices do not tear it down.
         */
        public void dispose() {
            synchronized(ServerConsole.this) {
                if (updateViews.remove(this)) {
                    log.debug("ServerConsoleView.dispose: removed update view for " + viewControl.getServerDisplayName());
                }
            }
            if (observer == null || viewControl == localControl) {
                doDispose();
            }
        }

        public ServerControl getControl() {
            return this.viewControl;
        }

        // Notify the user that an online update is available and show the
        // commands needed to install it.
        public void offerUpdate(UpdateOffer updateOffer) {

            updateOffer.getServerName();
            // The message has two forms: a full install package, which has no .updatePackage,
            // shows the new package's own name and version, while an update package shows the
            // installed name and version followed by "update" and the update's version.
            Properties packageProps = updateOffer.getPackageProps();
            Properties updatePackageProps = updateOffer.getUpdatePackageProps();

            StringBuilder initText = new StringBuilder();
            initText.append("\nThe following online update is available for ");
            initText.append(packageProps.getProperty(".name"));
            initText.append(" ");
            initText.append(packageProps.getProperty(".version"));
            initText.append(":");

            String updatePackageName = updatePackageProps.getProperty(".updatePackage");
            if (updatePackageName == null || "".equals(updatePackageName)) { // full install pkg
                initText.append("\n " );
                initText.append(updatePackageProps.getProperty(".name"));
                initText.append(" ");
                initText.append(updatePackageProps.getProperty(".version"));
            } else { // update package
                initText.append("\n " );
                initText.append(packageProps.getProperty(".name"));
                initText.append(" ");
                initText.append(packageProps.getProperty(".version"));
                initText.append(" update ");
                initText.append(updatePackageProps.getProperty(".version"));
            }
            initText.append("\n\nPlease install this update to ensure you have the latest fixes.");
            initText.append("\n\nTo install this update, enter the following commands:");
            String serverFriendlyName = packageProps.getProperty(".name");
            // The extra select line is added only when the installed package's .name equals the
            // name checked here.
            if ("MinimWatch".equals(serverFriendlyName)) {
                initText.append("\n select watch");
            }
            initText.append("\n install ");
            initText.append(updatePackageProps.getProperty(".package"));
            initText.append("\n relaunch");
            initText.append("\n");
            display(initText.toString(), false);
            try {
                // Records that the offer was shown; a failure to record it is only logged.
                updateOffer.writeOfferViewed();
            } catch (RuntimeErrorException ex) {
                log.error(ex.getMessage());
            }
        }

        /**
         * If no server is selected and this view belongs to a discovered device, that device is
         * selected first. The first display also starts the console thread, which is how direct
         * mode gets its input loop.
         */
        private void display(String message, boolean full) {
            synchronized(ServerConsole.this) {
                if (control == null && devices.containsValue(viewControl)) {
                    setControl(viewControl);
                    printLine("Selected media server: " + control.getServerDisplayName(), true);
                }
                printLine(message, full);
                if (consoleThread == null) {
                    consoleThread = new ServerConsoleThread();
                    consoleThread.start();
                }
            }
        }
    }

    /**
     * Bridges CommandHandler output and prompts to this console. display needs a selected control
     * whose view is a ServerConsoleView, and prompt reads directly when called on the console
     * thread, where commands run.
     */
    private class ConsoleOutput implements CommandHandler.Output {
        public void println(String message) {
            log.println(message, null);
        }

        public void println(String[] messages) {
            log.println(messages, null);
        }

        public void error(String message) {
            log.error(message);
        }

        public void display(String message) {
            ((ServerConsoleView)control.getView()).display(message, false);
        }

        public String prompt(String text) {
            return (new ConsolePrompt(text)).getValue();
        }

        public void showIcon(String display) {
            ServerConsole.this.showIcon(display);
        }
    }

    /**
     * Direct mode: exceptions are only reported against the component.
     */
    private class ServerExceptionHandler implements LogExceptionHandler {

        public void displayException(Throwable x) {
            context.reportComponentError(comp, x);
        }
    }

    private class WatchExceptionHandler implements LogExceptionHandler {

        public void displayException(Throwable x) {
            context.reportComponentError(comp, x);
            if (noPrompt) {
                return;
            }
            // Asks until y (relaunch) or n (stop the runtime) is given. An empty answer, which is
            // also what ended input gives, does neither, as without prompting.
            String question = "Relaunch "+programName+" (y/n)?";
            while (true) {
                String result = new ConsolePrompt(question).getValue().toLowerCase();
                if ("y".equals(result)) {
                    runtime.relaunchRuntime();
                    break;
                } else if ("n".equals(result)) {
                    runtime.stopRuntime();
                    break;
                } else if ("".equals(result)) {
                    break;
                }
            }
        }
    }

    /**
     * Input loop shared by commands and prompts. On start it reopens the tray icon on the saved
     * display if the previous run asked for that through relaunch.showicon. The loop ends at end
     * of input or on a read error, and any thread still waiting on a prompt is then released with
     * an empty answer.
     */
    private class ServerConsoleThread extends Thread {
        public void run() {
            if ("true".equals(runtime.getProperty(null, "relaunch.showicon"))) {
                ServerConsole.this.showIcon(runtime.getProperty(null, "relaunch.display"));
            }
            try {
                log.println("Enter command (? for help):", null);
                while (true) {
                    synchronized(ServerConsole.this) {
                        // The flag and the ">" are set under one lock so that printLine never sees
                        // the flag without the prompt having been drawn.
                        setAtCommandPrompt(true);
                        log.print(">", null);
                    }
                    String originalLine;
                    try {
                        originalLine = in.readLine();
                    } catch (IOException ex) {
                        log.debug("ServerConsole: exception from command readLine: " + ex);
                        break;
                    } finally {
                        setAtCommandPrompt(false);
                    }
                    if (originalLine == null) {
                        log.debug("ServerConsole: command input not available");
                        break;
                    }
                    // A pending prompt takes the raw, untrimmed line, even an empty one, and that
                    // line is not run as a command.
                    if (consolePrompt != null) {
                        consolePrompt.setValue(originalLine);
                        continue;
                    }
                    String line = originalLine.trim();
                    if ("".equals(line)) {
                        continue;
                    }
                    try {
                        handler.runCommand(line);
                    } catch (LogErrorException ignore) {
                    } catch (InterruptedException ex) {
                        // An interrupted command ends the thread at once, without releasing a
                        // waiting prompt.
                        return;
                    }
                }
                if (consolePrompt != null) {
                    consolePrompt.setValue("");
                }
            } catch (Throwable th) {
                log.printStackTrace(th);
                if (consolePrompt != null) {
                    consolePrompt.setValue("");
                }
                // Any other failure of the input loop stops the whole runtime after releasing a
                // waiting prompt.
                runtime.stopRuntime();
            }
        }
    }
}
