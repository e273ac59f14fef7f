package org.midaza.lib;

import org.midaza.Component;
import org.midaza.Context;
import org.midaza.Log;
import org.midaza.RuntimeActions;
import org.midaza.RuntimeEvents;
import org.midaza.RuntimeProxy;
import org.midaza.Service;

/**
 * The runtime's console service. Its service object is itself: the RuntimeEvents object that the
 * launcher asks for, and the Console through which a component installs its own console, which
 * then runs until it is replaced or the service stops.
 */
public class ConsoleService implements Component, Service, Console, RuntimeEvents {

    private Log log;
    private Console console;

    public void init(Log log, Context context) {
        this.log = log;
    }

    public void start() {
    }

    public synchronized void stop() {
        if (console != null) {
            log.debug("ConsoleService: disposing console");
            console.dispose();
            console = null;
        }
    }

    public void disable() {
    }

    /**
     * Null when the runtime has no console input (--noconsole), so callers fall back to another view.
     */
    public Object getService() {
        return log.getConsoleReader() != null ? this : null;
    }

    public String getComponentName() {
        return "console";
    }

    public String getContextName() {
        return "consoleContext";
    }

    /**
     * Replaces oldConsole by newConsole if oldConsole is the current console.
     */
    public synchronized void replace(Console oldConsole, Console newConsole) {
        if (console != oldConsole) return;
        oldConsole.dispose();
        console = newConsole;
        newConsole.init(this);
    }

    // Console

    public void init(ConsoleService service) {
    }

    /**
     * Installs the first console; a later one is passed to the current console, which decides
     * whether it can be replaced.
     */
    public void setConsole(Console newConsole) {
        Console current;
        synchronized (this) {
            current = console;
            if (current == null) {
                console = newConsole;
                newConsole.init(this);
                return;
            }
        }
        current.setConsole(newConsole);
    }

    public synchronized boolean isInteractive() {
        return console != null && console.isInteractive();
    }

    public void dispose() {
        stop();
    }

    // RuntimeEvents: the console itself reports what it needs

    public void listenerAdded(RuntimeActions runtimeActions) {}
    public void listenerAdded(RuntimeProxy runtimeProxy) {}
    public void listenerRemoved() {}
    public void startupComplete() {}
    public void runtimeExit() {}
    public void propertyUpdated(String componentName, String propertyName) {}
    public void logUpdate(int dataLen) {}
    public void logUpdateStart(int start) {}
    public void logUpdateLevel(String level) {}
    public void contextStarting(String contextName) {}
    public void contextRunning(String contextName) {}
    public void contextStopping(String contextName) {}
    public void contextStopped(String contextName) {}
    public void contextFailed(String contextName) {}
    public void componentStarting(String componentName, String componentType, String contextName) {}
    public void componentStarted(String componentName, String componentType, String contextName) {}
    public void componentRunning(String componentName, String componentType, String contextName) {}
    public void componentStopping(String componentName, String componentType, String contextName) {}
    public void componentStopped(String componentName, String componentType, String contextName) {}
    public void componentFailed(String componentName, String componentType, String contextName) {}
    public void componentError(String componentName, String componentType, String contextName) {}
    public void componentRemoved(String componentName, String componentType, String contextName) {}
}
