/*
 * Builds and owns the user-facing view of a server or watch process, and tears it down on stop.
 * getService lazily creates one Proxy, whose synchronized methods pick a console, a tray icon or,
 * for a server, a plain log view. The choice is driven by the "view" context property, and the
 * methods store what they build in the outer fields. Because those fields are shared, a tray made
 * by one Proxy method stops the others from making another. stop locks on the same Proxy, so it
 * cannot run while views are being built.
 */
package com.lansalor.lib;

import org.midaza.Component;
import org.midaza.Context;
import org.midaza.Log;
import org.midaza.LogFatalException;
import org.midaza.Service;
import org.midaza.lib.Console;
import org.midaza.lib.Observer;

public class WatchService implements Component, Service {

    private Log log;
    private Context context;
    /**
     * Created on the first getService call. It is both the object handed to callers and the lock
     * shared by stop and every Proxy method.
     */
    private Proxy proxy;
    /**
     * Set only by initServer, which returns the same control on later calls until stop clears it.
     */
    private ServerControl serverControl;
    /**
     * Set by any of the three view-building methods; once it is set, initWatch and initServerWatch
     * create no further tray.
     */
    private TrayControl trayControl;
    /**
     * Set only by initWatch. initServer keeps its console in a local variable, so this field never
     * holds that one.
     */
    private ServerConsole serverConsole;

    @Override
    public void init(Log log, Context context) {
        this.log = log;
        this.context = context;
    }

    @Override
    public void start() {
    }

    @Override
    public void stop() {

        // Locking on the Proxy makes stop wait for any view creation in progress. Each field is
        // nulled after dispose, so a later call builds a fresh view.
        synchronized (getService()) {
            if (serverControl != null) {
                log.debug("WatchService: disposing ServerControl");
                serverControl.dispose();
                serverControl = null;
            }
            if (trayControl != null) {
                log.debug("WatchService: disposing TrayControl");
                trayControl.dispose();
                trayControl = null;
            }
            if (serverConsole != null) {
                log.debug("WatchService: disposing ServerConsole");
                serverConsole.dispose();
                serverConsole = null;
            }
        }
    }

    @Override
    public void disable() {
    }

    /**
     * Synchronized on the service itself rather than the Proxy, so two concurrent first calls
     * cannot create two Proxy objects.
     */
    public synchronized Object getService() {

        if (proxy == null) {
            proxy = new Proxy();
        }
        return proxy;
    }

    public String getComponentName() {

        return "watch";
    }

    public String getContextName() {

        return "watchContext";
    }

    private class Proxy implements WatchActions {

        /**
         * Builds only while serverControl is null, so a call after a null result (shutdown or
         * interrupt) tries again. The order of preference is a console when view contains
         * "console", then a tray when no console exists or view also names "trayIcon", then a
         * console fallback, then ServerLog. The chosen view is recorded in the "serverView" local
         * property.
         */
        public synchronized ServerControl initServer(Component parent) {

            if (serverControl == null) {
                int ok;
                ServerControl localControl = new ServerControl(log, context, WatchService.this);
                String view = context.getProperty("view", WatchService.this);
                ServerConsole console = null;

                // A null view skips the console here. The view.contains("trayIcon") test below is
                // then never reached, because console stays null and the || stops at its first
                // test.
                if (view != null && view.contains("console")) {
                    Console console_service = (Console) context.getService("org.midaza.lib.ConsoleService",
                            Console.class);
                    if (console_service != null) {
                        log.debug("WatchService: creating server console 1");
                        console = new ServerConsole(localControl, log, context, WatchService.this, parent);
                        console_service.setConsole(console);
                    } else {
                        log.error("LansaLor: unable to create console");
                    }
                }

                if (console == null || view.contains("trayIcon")) {

                    try {
                        log.debug("WatchService: creating server tray icon");
                        TrayControl tray = new TrayControl(log, context, WatchService.this, parent);
                        int retry = 0;
                        // Makes up to 20 attempts, one second apart: OK keeps the tray and
                        // returns, SHUTDOWN returns null, FAILURE stops retrying, and any other
                        // code retries. Example: codes that never settle give attempts with retry
                        // 0 through 19, and the loop ends after 19 sleeps.
                        while (true) {
                            ok = tray.createAndShowTrayView(localControl, console != null);
                            if (ok == TrayControl.TRAY_ICON_OK) {
                                trayControl = tray;
                                serverControl = localControl;
                                context.setLocalProperty("serverView", "trayIcon", WatchService.this);
                                return serverControl;
                            } else if (ok == TrayControl.TRAY_ICON_SHUTDOWN) {
                                return null;
                            } else if (ok == TrayControl.TRAY_ICON_FAILURE) {
                                log.debug("WatchService: failed to create tray icon");
                                break;
                            }
                            if (retry == 19) {
                                log.debug("WatchService: unable to create tray icon");
                                break;
                            }
                            log.debug("WatchService: wait and retry, iconCreated=" + ok);
                            try {
                                Thread.sleep(1000);
                                ++retry;
                            } catch (InterruptedException e) {
                                // serverControl is still null here unless a console exists, so
                                // without one the caller gets null.
                                Thread.currentThread().interrupt();
                                if (console != null) {
                                    serverControl = localControl;
                                    context.setLocalProperty("serverView", "console", WatchService.this);
                                }
                                return serverControl;
                            }
                        }
                    } catch (LogFatalException e) {
                        throw e;
                    } catch (Throwable e) {
                        log.debugEx("WatchService: error creating tray icon", e);
                    }
                    if (view != null && view.contains("trayIcon")) {
                        log.error("LansaLor: unable to create tray icon");
                    }
                }

                // Second console attempt, made whatever the view property says; a missing console
                // service is not logged here.
                if (console == null) {
                    Console console_service = (Console) context.getService("org.midaza.lib.ConsoleService",
                            Console.class);
                    if (console_service != null) {
                        log.debug("WatchService: creating server console 2");
                        console = new ServerConsole(localControl, log, context, WatchService.this, parent);
                        console_service.setConsole(console);
                    }
                }

                // Reached with a console only when no tray was kept. The console then becomes the
                // view and receives the optional iconDisplay property.
                if (console != null) {
                    serverControl = localControl;
                    context.setLocalProperty("serverView", "console", WatchService.this);
                    String iconDisplay = context.getProperty("iconDisplay", WatchService.this);
                    if (iconDisplay != null) {
                        console.showIcon(iconDisplay);
                    }
                    return serverControl;
                }

                log.debug("WatchService: creating server log");
                // Last resort. init must run before the control is returned, so that the control
                // has a view and receives runtime events.
                ServerLog localLog = new ServerLog(localControl, log, context);
                localLog.init();
                serverControl = localControl;
                context.setLocalProperty("serverView", "log", WatchService.this);
                return serverControl;
            }
            return serverControl;
        }

        /**
         * Builds a new control and handler on every call, then links the new control to
         * serverControl. initServer must have set serverControl first, or this throws
         * NullPointerException after the handler has already been initialised.
         */
        public synchronized CommandHandler createCommandHandler(Component parent, CommandHandler.Output out) {

            log.debug("WatchService: creating command handler");
            ServerControl localControl = new ServerControl(log, context, WatchService.this);
            CommandHandler c = new CommandHandler(localControl, null, log, context, WatchService.this, parent, null, null, true,
                    out);
            c.init();
            serverControl.initServerControl(localControl);
            return c;
        }

        /**
         * A set view property overrides defaultView, and a null result becomes the empty string so
         * the contains tests below cannot fail. Views are created only while neither a console nor
         * a tray exists; otherwise the existing ones are returned.
         */
        public synchronized ServerControl initWatch(Observer observer, String defaultView, Component parent) {
            int ok;
            String view = context.getProperty("view", WatchService.this);
            if (view != null) {
                defaultView = view;
            }
            if (defaultView == null) {
                defaultView = "";
            }

            if (serverConsole == null && trayControl == null) {

                if (defaultView.contains("console")) {
                    Console console_service = (Console) context.getService("org.midaza.lib.ConsoleService",
                            Console.class);
                    if (console_service != null) {
                        log.debug("WatchService: creating watch console 1");
                        serverConsole = new ServerConsole(observer, log, context, WatchService.this, parent);
                        console_service.setConsole(serverConsole);
                    } else {
                        log.error("MinimWatch: unable to create console");
                    }
                }

                if (serverConsole == null || defaultView.contains("trayIcon")) {

                    try {
                        log.debug("WatchService: creating watch tray icon");
                        TrayControl tray = new TrayControl(log, context, WatchService.this, parent);
                        int retry = 0;
                        // Unlike initServer's loop, this one continues after FAILURE and after the
                        // twentieth attempt, logging both as errors. It ends only on OK, SHUTDOWN,
                        // an interrupt or a thrown error. Example: at retry 19 the error is logged
                        // once, and later rounds log the debug retry line.
                        while (true) {
                            ok = tray.createAndShowTrayView(observer, serverConsole != null);
                            if (ok == TrayControl.TRAY_ICON_OK) {
                                trayControl = tray;
                                // Returns the tray's own control, not a ServerControl built here.
                                return trayControl.getLocalControl();
                            } else if (ok == TrayControl.TRAY_ICON_SHUTDOWN) {
                                return null;
                            } else if (ok == TrayControl.TRAY_ICON_FAILURE) {
                                log.error("MinimWatch: failed to create tray icon");
                            } else if (retry == 19) {
                                log.error("MinimWatch: unable to create tray icon");
                            } else {
                                log.debug("WatchService: wait and retry, iconCreated=" + ok);
                            }

                            try {
                                Thread.sleep(1000);
                                ++retry;
                            } catch (InterruptedException e) {
                                Thread.currentThread().interrupt();
                                // On interrupt, a console created above still supplies the result.
                                return (serverConsole != null ? serverConsole.getLocalControl() : null);
                            }
                        }
                    } catch (LogFatalException e) {
                        throw e;
                    } catch (Throwable e) {
                        log.debugEx("WatchService: error creating tray icon", e);
                        if (defaultView.contains("trayIcon")) {
                            log.error("MinimWatch: unable to create tray icon");
                        }
                    }
                }

                // Console fallback when neither earlier step produced a view.
                if (serverConsole == null && trayControl == null) {
                    Console console_service = (Console) context.getService("org.midaza.lib.ConsoleService",
                            Console.class);
                    if (console_service != null) {
                        log.debug("WatchService: creating watch console 2");
                        serverConsole = new ServerConsole(observer, log, context, WatchService.this, parent);
                        console_service.setConsole(serverConsole);
                    } else {
                        log.error("MinimWatch: unable to create tray icon or console");
                    }
                }
            }

            // When both a tray and a console exist, the tray's control wins.
            if (trayControl != null) {
                return trayControl.getLocalControl();
            } else if (serverConsole != null) {
                return serverConsole.getLocalControl();
            } else {
                return null;
            }
        }

        /**
         * Makes a tray only, with no console or log fallback, and does nothing when a tray already
         * exists. The loop retries each second, continuing past FAILURE and the twentieth attempt.
         * It ends only on OK, SHUTDOWN, an exception or an interrupt, and on an interrupt it
         * restores the interrupt flag.
         */
        public synchronized void initServerWatch(Observer observer, Component parent) {
            int ok;
            if (trayControl == null) {
                log.debug("WatchService: creating serverWatch tray icon");
                TrayControl tray = new TrayControl(log, context, WatchService.this, parent);
                int retry = 0;
                while (true) {
                    ok = tray.createAndShowTrayView(observer, false);
                    if (ok == TrayControl.TRAY_ICON_OK) {
                        trayControl = tray;
                        return;
                    } else if (ok == TrayControl.TRAY_ICON_SHUTDOWN) {
                        return;
                    } else if (ok == TrayControl.TRAY_ICON_FAILURE) {
                        log.error("ServerWatch: failed to create tray icon");
                    } else if (retry == 19) {
                        log.error("ServerWatch: unable to create tray icon");
                    } else {
                        log.debug("WatchService: wait and retry, iconCreated=" + ok);
                    }

                    try {
                        Thread.sleep(1000);
                        ++retry;
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        return;
                    }

                }
            }
        }
    }
}
