/*
 * Tracks one server context inside a runtime by receiving RuntimeEvents, keeps a State for it, and
 * pushes status text to a ServerView, while its action methods send stop, start, restart, property
 * and install commands back through the RuntimeProxy. The proxy and the local RuntimeActions
 * arrive through the two listenerAdded overloads. The server component and context names are
 * either set by the caller or bound from the first matching component event, so most methods
 * depend on those steps having happened. The second half finds package updates: it parses the
 * runtime's comma-separated package listings, loads properties files from the repository over
 * HTTP, compares dotted versions and turns the first acceptable package per update file into an
 * UpdateOffer. State-changing handlers are synchronized on this instance and share a one-shot
 * refresh flag that lets the next handled event bypass its duplicate check.
 */
package com.lansalor.lib;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.midaza.ActionException;
import org.midaza.Component;
import org.midaza.Context;
import org.midaza.Log;
import org.midaza.RepositoryException;
import org.midaza.RuntimeActionException;
import org.midaza.RuntimeActions;
import org.midaza.RuntimeErrorException;
import org.midaza.RuntimeEvents;
import org.midaza.RuntimeProxy;
import org.midaza.lib.HTTPContext;
import org.midaza.lib.OhNetActions;
import org.midaza.lib.ProxyRequestHandler;

public class ServerControl implements RuntimeEvents {

    /**
     * Default display name. checkDisplayName compares serverDisplayName against this constant by
     * reference, so the runtime lookup of the display name stays active only while the field still
     * holds this exact object.
     */
    private static final String SERVER_NAME = "LansaLor";
    /**
     * Base for every repository request; "packages/", "updates/" and a package file name are
     * appended to it by the package and update methods.
     */
    private static final String LANSALOR_URL_PREFIX = "http://repo.example/";

    /**
     * Event handlers and action methods are the only writers; STARTING, RUNNING, STOPPING and
     * STOPPED follow context events, RESTARTING, CLOSING and EXITING are set by actions, and ERROR
     * and FAILED by failure events.
     */
    private enum State {
        INITIAL, STARTING, RUNNING, STOPPING, STOPPED, RESTARTING, CLOSING, EXITING, ERROR, FAILED
    }

    private Log log;
    private Context context;
    private Component comp;
    private ServerView view;

    /**
     * When non-null, checked-update bookkeeping is stored through the Context for this component
     * instead of through the proxy; checkAutoUpdate, checkUpdateReminderProperty and manual update
     * checks also call it directly.
     */
    private RuntimeActions localRuntime;     // event source & runtime service
    private RuntimeProxy runtime;           // runtime service
    /**
     * Null until listenerAdded(RuntimeProxy); compareVersion checks against it choose which
     * runtime features are used, e.g. the full package property listing only from 0.6.105 on.
     */
    private String runtimeVersion;

    private State state;
    /**
     * Either set through the setter or bound by checkServerComponent while serverContextName is
     * still null; every event handler filters on serverContextName.
     */
    private String serverCompName;
    private String serverContextName;
    private String serverDisplayName = SERVER_NAME;
    /**
     * UDN and platform are fetched once from the server component and appended as query parameters
     * to every repository request.
     */
    private String serverUDN;
    private String serverPlatform;
    private String serverLicenseVersion;
    /**
     * Cached acceptance; once true, checkServerLicense stops querying the runtime.
     */
    private boolean serverLicenseAccepted;
    /**
     * These three record the latest log event values even while logUpdates is off, so they are
     * never reset when forwarding is switched on or off.
     */
    private int logDataLength;          // local last recorded log data length
    private int logStart;               // local last recorded log start length
    private String logLevel;            // local last recorded log level
    /**
     * Volatile because setLogUpdates writes it and the unsynchronized log event methods read it,
     * possibly on other threads.
     */
    private volatile boolean logUpdates;
    private String programName;
    private String programVersion;
    /**
     * One-shot flag, set by setRefreshing and cleared by checkRefreshing, both synchronized on
     * this instance.
     */
    private boolean refreshing;

    /**
     * Status texts are rebuilt by setMessages whenever the display name changes, so views always
     * get the current name.
     */
    private String MESSAGE_STARTING;
    private String MESSAGE_RESTARTING;
    private String MESSAGE_RUNNING;
    private String MESSAGE_STOPPING;
    private String MESSAGE_STOPPED;
    private String MESSAGE_CLOSING;
    private String MESSAGE_EXITING;
    private String MESSAGE_ERROR;
    private String MESSAGE_FAILURE;

    /**
     * Static, so the numbered proxy paths built in installPackage differ across all instances in
     * the process.
     */
    private static int uniqueIndex;

    /*
      Event methods may be called from several threads at once;
      several of them are synchronized for this reason.
    */

    public ServerControl(Log log, Context context, Component comp) {
        this.log = log;
        this.context = context;
        this.comp = comp;
        // Program name and version form the User-Agent header for repository requests and the
        // proxy handler's agent string.
        programName = context.getSystemProperty(".programName");
        programVersion = context.getSystemProperty(".version");
        state = State.INITIAL;
        setMessages(SERVER_NAME);
    }

    public ServerView getView() {
        return view;
    }

    public void setView(ServerView view) {
        this.view = view;
    }

    public String getServerComponentName() {
        return serverCompName;
    }

    public void setServerComponentName(String serverName) {
        this.serverCompName = serverName;
    }

    public String getServerContextName() {
        return serverContextName;
    }

    public void setServerContextName(String contextName) {
        this.serverContextName = contextName;
    }

    public String getServerDisplayName() {
        // Asking for the name triggers the lazy runtime lookup, so the first call after the server
        // component is known may return a different name than earlier calls.
        checkDisplayName();
        return serverDisplayName;
    }

    public void setServerDisplayName(String displayName) {
        this.serverDisplayName = displayName;
        // A caller-supplied string is normally a different object from SERVER_NAME, which ends
        // later display name lookups in checkDisplayName.
        setMessages(displayName);
    }

    public RuntimeProxy getRuntime() {
        return runtime;
    }

    public String getRuntimeVersion() {
        return runtimeVersion;
    }

    public File getContentDir() {
        // Null when no view has been attached yet.
        return view != null ? view.getContentDir() : null;
    }

    public boolean isInteractive() {
        // Requires setView to have been called; there is no null check here.
        return view.isInteractive();
    }

    public void dispose() {
        log.debug("ServerControl: dispose");
        // The listener is removed and the view disposed only after listenerAdded(RuntimeProxy) has
        // set the proxy; without it this method only logs.
        if (runtime != null) {
            runtime.removeEventListener(this);
            if (view != null) view.dispose();
        }
    }

    private void setMessages(String serverName) {
        MESSAGE_STARTING = "starting " + serverName;
        MESSAGE_RESTARTING = "restarting " + serverName;
        MESSAGE_RUNNING = serverName + " is running";
        MESSAGE_STOPPING = "stopping " + serverName;
        MESSAGE_STOPPED = serverName + " is stopped";
        MESSAGE_CLOSING = serverName + " close in progress";
        MESSAGE_EXITING = serverName + " exit in progress";
        MESSAGE_ERROR = serverName + " error: see log for details";
        MESSAGE_FAILURE = serverName + " failure: see log for details";
    }

    /*  RuntimeEvents methods  */

    public void listenerAdded(RuntimeActions runtime) {
        log.debug("ServerControl: listenerAdded called with RuntimeActions");
        // This overload delivers the local action service; the proxy overload below delivers the
        // remote-style service, and both may be called for the same instance.
        this.localRuntime = runtime;   // remember runtime actions service
    }

    public void listenerAdded(RuntimeProxy runtime) {
        log.debug("ServerControl: listenerAdded called with RuntimeProxy");
        this.runtime = runtime;     // remember proxy
        // The version is read once here; all later version checks compare against this value.
        runtimeVersion = runtime.getRuntimeVersion();
        log.debug("ServerControl: runtime version is " + runtimeVersion);
    }

    public void listenerRemoved() {
        log.debug("ServerControl: listenerRemoved event");
    }

    public void startupComplete() {
        log.debug("ServerControl: startupComplete event");
    }

    public void runtimeExit() {
        log.debug("ServerControl: runtimeExit event");
        // Only the view is released; state and the listener registration stay as they are.
        if (view != null) view.dispose();
    }

    public void propertyUpdated(String component, String property) {
        // Only the watch component's serverView property is handled; all other property updates
        // are ignored.
        if ("watch".equals(component) && "serverView".equals(property)) {
            log.debug("ServerControl: propertyUpdated event for " + component + "." + property);
            try {
                String info = null;
                try {
                    // A runtime error while reading is reported to the view as non-fatal and ends
                    // the handler; any other Throwable reaches fatalError and is rethrown.
                    info = runtime.getProperty(component, property);
                } catch (RuntimeErrorException e) {
                    log.reportError(e.getMessage());
                    view.reportServerError(e, false);
                    return;
                }
                view.updateWatchServerView(info);
            } catch (Throwable e) { fatalError(e); }
        }
    }

    public void logUpdate(int logDataLength) {
        // The length is always recorded, but it is forwarded only when forwarding is enabled and a
        // view exists.
        this.logDataLength = logDataLength;
        if (logUpdates && view != null) view.updateLog(logDataLength);
    }

    public void logUpdateStart(int logStart) {
        this.logStart = logStart;
        if (logUpdates && view != null) view.updateLogStart(logStart);
    }

    public void logUpdateLevel(String logLevel) {
        this.logLevel = logLevel;
        // Level changes are forwarded whenever a view exists, regardless of logUpdates.
        if (view != null) view.updateLogLevel(logLevel);
    }

    public void contextStarting(String contextName) {
        // Shared filter in the context and component handlers: events for other contexts are
        // dropped, and so are all non-failure events while watching the watch component.
        // contextName must be non-null because equals is called on it.
        if (!contextName.equals(serverContextName) || "minimwatch".equals(serverCompName)) return;
        log.debug("ServerControl: contextStarting event for " + contextName);
    }

    public synchronized void contextRunning(String contextName) {
        try {

        if (!contextName.equals(serverContextName) || "minimwatch".equals(serverCompName)) return;
        log.debug("ServerControl: contextRunning event for " + contextName);
        // checkRefreshing runs first and consumes a pending refresh even when the state check
        // would not block. Example: state RUNNING and a repeated contextRunning is ignored, but
        // after setRefreshing(true) the view is redrawn once. RESTARTING is also ignored here;
        // during a restart the component events move the state to STARTING before the context
        // reports running.
        if (!checkRefreshing() && (state == State.RUNNING || state == State.RESTARTING)) return;
        // Runs inside the try, so a failing view call goes to fatalError and surfaces as
        // ActionException.
        state = State.RUNNING;
        checkDisplayName();
        view.showRunning(MESSAGE_RUNNING);

        } catch (Throwable e) { fatalError(e); }
    }

    public synchronized void contextStopping(String contextName) {
        try {

        if (!contextName.equals(serverContextName) || "minimwatch".equals(serverCompName)) return;
        log.debug("ServerControl: contextStopping event for " + contextName);
        // A stop that is part of a restart (RESTARTING) or follows an error or failure does not
        // replace that display, unless a refresh is pending.
        if (!checkRefreshing() &&
            (state == State.INITIAL || state == State.RESTARTING || state == State.ERROR || state == State.FAILED)) return;
        state = State.STOPPING;
        checkDisplayName();
        view.showStopping(MESSAGE_STOPPING);

        } catch (Throwable e) { fatalError(e); }
    }

    public synchronized void contextStopped(String contextName) {
        try {

        if (!contextName.equals(serverContextName) || "minimwatch".equals(serverCompName)) return;
        log.debug("ServerControl: contextStopped event for " + contextName);
        // Second half of restartServer: the stop it requested has completed, so the context is
        // started again and the state stays RESTARTING until component events arrive. The refresh
        // flag is not consumed on this path.
        if (state == State.RESTARTING) {
            try {
                // A start failure is reported with true as the second argument, unlike the false
                // used for the other reports in this class.
                runtime.startContext(serverContextName);
            }
            catch (RuntimeErrorException e) {
                view.reportServerError(e, true);
            }
            return;
        }
        // Stops are shown only from a running, starting or stopping state, or when a refresh is
        // pending.
        if (!checkRefreshing() && (state == State.INITIAL || state == State.STOPPED || state == State.ERROR || state == State.FAILED)) return;
        state = State.STOPPED;
        checkDisplayName();
        view.showStopped(MESSAGE_STOPPED);

        } catch (Throwable e) { fatalError(e); }
    }

    public synchronized void contextFailed(String contextName) {
        try {

        // Unlike the other context handlers, failures are not filtered out in watch mode; the view
        // is still told, but the state is left as it is.
        if (!contextName.equals(serverContextName)) return;
        log.debug("ServerControl: contextFailed event for " + contextName);
        if (!"minimwatch".equals(serverCompName)) state = State.FAILED;
        String errorInfo = null;
        try {
            errorInfo = runtime.getErrorInfo();
        }
        catch (RuntimeErrorException e) {
            view.reportServerError(e, false);
            return;
        }
        checkDisplayName();
        String error = MESSAGE_FAILURE;
        // Message rule: with null errorInfo the generic failure text is kept; known prefixes are
        // cut and replaced by the display name; any other text is appended after ": ", e.g.
        // errorInfo "disk full" gives the display name followed by ": disk full".
        if (errorInfo != null) {
            if (errorInfo.startsWith("LansaLor:")) error = serverDisplayName + errorInfo.substring(11);
            else if (errorInfo.startsWith("MinimWatch:")) error = serverDisplayName + errorInfo.substring(10);
            else error = serverDisplayName + ": " + errorInfo;
        }
        view.showFailure(error);

        } catch (Throwable e) { fatalError(e); }
    }

    public synchronized void componentStarting(String componentName, String componentType, String contextName) {
        // Binding runs before the filter, so the first matching component event can set
        // serverContextName and then pass the filter on the same call. It is outside the try, so
        // its exceptions skip fatalError.
        checkServerComponent(componentName, componentType, contextName);
        if (!contextName.equals(serverContextName) || "minimwatch".equals(serverCompName)) return;
        log.debug("ServerControl: componentStarting event for " + componentName);
        // From runtime 0.6.119 on, starting is shown only from componentStarted; this handler only
        // logs.
        if (compareVersion("0.6.119", runtimeVersion) <= 0) return;
        // Repeated start events do not redraw unless a refresh is pending.
        if (!checkRefreshing() && state == State.STARTING) return;
        try {
            state = State.STARTING;
            checkDisplayName();
            view.showStarting(MESSAGE_STARTING);

        } catch (Throwable t) { fatalError(t); }
    }

    public synchronized void componentStarted(String componentName, String componentType, String contextName) {
        try {

        checkServerComponent(componentName, componentType, contextName);
        if (!contextName.equals(serverContextName) || "minimwatch".equals(serverCompName)) return;
        log.debug("ServerControl: componentStarted event for " + componentName);
        // This is also the step that moves a restart from RESTARTING to STARTING, so the later
        // contextRunning is accepted.
        if (!checkRefreshing() && state == State.STARTING) return;
        state = State.STARTING;
        checkDisplayName();
        view.showStarting(MESSAGE_STARTING);

        } catch (Throwable e) { fatalError(e); }
    }

    public void componentRunning(String componentName, String componentType, String contextName) {
        checkServerComponent(componentName, componentType, contextName);
        if (!contextName.equals(serverContextName) || "minimwatch".equals(serverCompName)) return;
        log.debug("ServerControl: componentRunning event for " + componentName);
    }

    public void componentStopping(String componentName, String componentType, String contextName) {
        checkServerComponent(componentName, componentType, contextName);
        if (!contextName.equals(serverContextName) || "minimwatch".equals(serverCompName)) return;
        log.debug("ServerControl: componentStopping event for " + componentName);
    }

    public void componentStopped(String componentName, String componentType, String contextName) {
        checkServerComponent(componentName, componentType, contextName);
        if (!contextName.equals(serverContextName) || "minimwatch".equals(serverCompName)) return;
        log.debug("ServerControl: componentStopped event for " + componentName);
    }

    public synchronized void componentFailed(String componentName, String componentType, String contextName) {
        try {

        checkServerComponent(componentName, componentType, contextName);
        // As in contextFailed, the watch component still reaches the view but does not change the
        // state.
        if (!contextName.equals(serverContextName)) return;
        log.debug("ServerControl: componentFailed event for " + componentName);
        if (!"minimwatch".equals(serverCompName)) state = State.FAILED;
        String errorInfo = null;
        try {
            errorInfo = runtime.getErrorInfo();
        }
        catch (RuntimeErrorException e) {
            view.reportServerError(e, false);
            return;
        }
        checkDisplayName();
        String error = MESSAGE_FAILURE;
        if (errorInfo != null) {
            if (errorInfo.startsWith("LansaLor:")) error = serverDisplayName + errorInfo.substring(11);
            else if (errorInfo.startsWith("MinimWatch:")) error = serverDisplayName + errorInfo.substring(10);
            else error = serverDisplayName + ": " + errorInfo;
        }
        view.showFailure(error);

        } catch (Throwable e) { fatalError(e); }
    }

    public synchronized void componentError(String componentName, String componentType, String contextName) {
        try {

        checkServerComponent(componentName, componentType, contextName);
        if (!contextName.equals(serverContextName)) return;
        log.debug("ServerControl: componentError event for " + componentName);
        // Same error-text rule as componentFailed, but the state becomes ERROR and the generic
        // text is MESSAGE_ERROR.
        if (!"minimwatch".equals(serverCompName)) state = State.ERROR;
        String errorInfo = null;
        try {
            errorInfo = runtime.getErrorInfo();
        }
        catch (RuntimeErrorException e) {
            view.reportServerError(e, false);
            return;
        }
        checkDisplayName();
        String error = MESSAGE_ERROR;
        if (errorInfo != null) {
            if (errorInfo.startsWith("LansaLor:")) error = serverDisplayName + errorInfo.substring(11);
            else if (errorInfo.startsWith("MinimWatch:")) error = serverDisplayName + errorInfo.substring(10);
            else error = serverDisplayName + ": " + errorInfo;
        }
        view.showError(error);

        } catch (Throwable e) { fatalError(e); }
    }

    public void componentRemoved(String componentName, String componentType, String contextName) {
        // No binding step here, so a removal event never sets the server names.
        if (!contextName.equals(serverContextName) || "minimwatch".equals(serverCompName)) return;
        log.debug("ServerControl: componentRemoved event for " + componentName);
    }

    /*  Action methods  */

    public void stopServer() throws RuntimeErrorException {
        log.debug("ServerControl: stopServer action");
        // The state is not changed here; the contextStopping and contextStopped events update it.
        runtime.stopContext(serverContextName);
    }

    public void restartServer() throws RuntimeErrorException {
        log.debug("ServerControl: restartServer action");
        // Restart from a running or starting server is a stop whose contextStopped handler starts
        // the context again; from any other state the context is started directly.
        if (state == State.RUNNING || state == State.STARTING) {
            log.debug("ServerControl: stop and restart");
            state = State.RESTARTING;
            // The state is set to RESTARTING even when the runtime is already shut down, but then
            // nothing is sent.
            if (!runtime.isShutdown()) {
                view.showRestarting(MESSAGE_RESTARTING);
                runtime.stopContext(serverContextName);
            }
        }
        else if (!runtime.isShutdown()) {
            // A shut-down runtime gets no start request.
            runtime.startContext(serverContextName);
        }
    }

    public void closeServer() throws RuntimeErrorException {
        log.debug("ServerControl: closeServer action");
        state = State.CLOSING;
        if (!runtime.isShutdown()) {
            view.showClosing(MESSAGE_CLOSING);
            // Stops the whole runtime rather than just this context.
            runtime.stopRuntime();
        }
    }

    public void exitRuntime() {
        log.debug("ServerControl: exitRuntime action");
        state = State.EXITING;
        if (!runtime.isShutdown()) {
            view.showExiting(MESSAGE_EXITING);
            log.debug("ServerControl requested runtime exit");
            // Exits through the Log service with status 0 after the view has been told.
            log.exit(0);
        }
    }

    public void showAboutInfo() throws RuntimeErrorException {
        log.debug("ServerControl: showAboutInfo action");
        if (runtime.isShutdown()) return;
        checkDisplayName();
        ArrayList<String> info = new ArrayList<String>();
        String aboutInfo = runtime.getAboutInfo();
        // Splits the about text into lines on '\n'; a trailing newline adds no empty entry, but
        // two newlines in a row do. Example: "a\nb\n" gives ["a", "b"].
        for (int start = 0; start < aboutInfo.length(); ) {
            int end = aboutInfo.indexOf('\n', start);
            if (end == -1) end = aboutInfo.length();
            info.add(aboutInfo.substring(start, end));
            start = end + 1;
        }
        // In watch mode no host is fetched and the empty string skips the loopback check.
        String hostPort = "minimwatch".equals(serverCompName) ? "" : runtime.getHostAndPort();
        // A loopback address is replaced by this machine's host name; if that lookup fails the
        // address text is kept.
        if (hostPort.startsWith("127.0.0")) {
            try {
                InetAddress localAddr = InetAddress.getLocalHost();
                hostPort = localAddr.getHostName();
            } catch (IOException e) {}
        }
        view.showAboutInformation(serverDisplayName, info, hostPort);
    }

    public void showProperties() {
        log.debug("ServerControl: showProperties action");
        if (runtime.isShutdown()) return;
        checkDisplayName();
        view.showProperties(serverDisplayName, serverCompName);
    }

    public void showLog() {
        log.debug("ServerControl: showLog action");
        if (runtime.isShutdown()) return;
        checkDisplayName();
        int length = runtime.getLogDataLength();
        view.showLog(serverDisplayName, length);
    }

    public synchronized void setRefreshing(boolean refreshing) {
        // Requests that the next state handler reaching its duplicate check redraws the view even
        // if the state has not changed.
        this.refreshing = refreshing;
    }

    public UpdateOffer checkUpdateOffer(boolean manual) throws RuntimeErrorException {
        // Returns null without contacting the repository once the runtime has shut down; manual
        // chooses the disable rules described in checkOffer.
        if (runtime.isShutdown()) return null;
        return doCheckUpdateOffer(manual);
    }

    /*  Package update methods  */

    public Map<String, String> readCheckedUpdates(Map<String, Properties> updatesMap) throws RuntimeErrorException {
        String checkedUpdates;
        // Reads a single property and parses it as alternating update-file and offer-info lines,
        // while writeCheckedUpdateInfo writes a per-file key made of "checkedUpdates", a newline
        // and the file name.
        if (localRuntime != null) checkedUpdates = context.getProperty("checkedUpdates", comp);
        else checkedUpdates = runtime.getProperty(serverCompName, "checkedUpdates");
        checkedUpdates = checkedUpdates == null ? "" : checkedUpdates.trim();
        log.debug("ServerControl.readCheckedUpdates: checkedUpdates=" + checkedUpdates);
        Map<String, String> map = new HashMap<String, String>();
        for (int start = 0; ; ) {
            int updFileEnd = checkedUpdates.indexOf('\n', start);
            // Skips blank lines before a file name; trimming above guarantees the text does not
            // end with a newline.
            while (updFileEnd == start) {
                updFileEnd = checkedUpdates.indexOf('\n', ++start);
            }
            // A file name with no following line ends parsing, so a lone last name is ignored.
            if (updFileEnd == -1) break;
            int updInfoEnd = checkedUpdates.indexOf('\n', updFileEnd + 1);
            // Example: "a.upd\npkg-1;123\nb.upd\npkg-2;456" yields a.upd -> "pkg-1;123" and b.upd
            // -> "pkg-2;456"; the last info line ends at the string's end.
            if (updInfoEnd == checkedUpdates.length() - 1) break;
            if (updInfoEnd == -1) updInfoEnd = checkedUpdates.length();
            String updFile = checkedUpdates.substring(start, updFileEnd);
            log.debug("found checkedUpdates entry for " + updFile);
            // With a null updatesMap nothing is recorded or cleared, so the result is empty.
            if (updatesMap != null) {
                if (updatesMap.containsKey(updFile)) {
                    String updInfo = checkedUpdates.substring(updFileEnd + 1, updInfoEnd);
                    log.debug("adding update to checkedUpdatesMap: updFile=" + updFile + " lastOffer=" + updInfo);
                    map.put(updFile, updInfo);
                }
                else {
                    // An entry whose update file is no longer among the current updates is cleared
                    // by saving empty info for it.
                    writeCheckedUpdateInfo(updFile, "");
                }
            }
            if (updInfoEnd == checkedUpdates.length()) break;
            start = updInfoEnd + 1;
        }
        return map;
    }

    public void writeCheckedUpdateInfo(String updFile, String offerInfo) throws RuntimeErrorException {
        log.debug("ServerControl.writeCheckedUpdateInfo: updateFile=" + updFile + " updateInfo=" + offerInfo);
        String error;
        // The Context path is used when a local runtime service exists; otherwise the property is
        // saved on the server component through the proxy.
        if (localRuntime != null) error = context.saveProperty("checkedUpdates\n" + updFile, offerInfo, comp);
        else error = runtime.saveProperty(serverCompName, "checkedUpdates\n" + updFile, offerInfo);
        // An empty string means success; anything else is only logged.
        if (!"".equals(error)) log.warning("writeCheckedUpdateInfo: " + error);
    }

    public String showUpdates() throws RuntimeErrorException {
        log.debug("ServerControl: showUpdates action");
        // Runtimes before 0.6.1 have no update list support, so null is returned without showing
        // anything.
        if (compareVersion("0.6.1", runtimeVersion) > 0 || runtime.isShutdown()) return null;

        checkDisplayName();
        ArrayList<String> updateNames = new ArrayList<String>();
        String error = getUpdateNames(updateNames);
        // The view is shown even when the list is empty or a repository error occurred; the
        // returned text carries the message.
        view.showUpdates(serverDisplayName, updateNames);
        return error;
    }

    /*  Properties methods  */

    public void setLogUpdates(boolean logUpdates) {
        log.debug("ServerControl: setLogUpdates action, logUpdates=" + logUpdates);
        this.logUpdates = logUpdates;
        // The local flag gates forwarding of log events, and the runtime is told separately when
        // the proxy is present.
        if (runtime != null) runtime.setLogUpdates(logUpdates);
    }

    public String setProperty(String property, String value) throws RuntimeErrorException {
        log.debug("ServerControl: setProperty action");
        if (runtime.isShutdown()) return "";
        String component = serverCompName;
        // Name rule shared by setProperty, saveProperty and getProperty: ".x" addresses property x
        // with a null component, "player.volume" splits at the first period into component and
        // property, and a name without a period uses the server component. The name must be
        // non-empty because charAt(0) is read.
        if (property.charAt(0) == '.') {
            component = null;
            property = property.substring(1);
        }
        else {
            int period = property.indexOf('.');
            if (period > 0) {
                component = property.substring(0, period);
                property = property.substring(period + 1);
            }
        }
        // A missing previous value counts as "", so setting "" on an unset property sends nothing.
        String prevValue = runtime.getProperty(component, property);
        prevValue = prevValue == null ? "" : prevValue;
        // Unchanged values are not sent and "" is returned, the same as a successful call
        // reporting no error.
        if (value.equals(prevValue)) return "";
        return runtime.setProperty(component, property, value);
    }

    public String saveProperty(String property, String value) throws RuntimeErrorException {
        log.debug("ServerControl: saveProperty action");
        if (runtime.isShutdown()) return "";
        String component = serverCompName;
        if (property.charAt(0) == '.') {
            component = null;
            property = property.substring(1);
        }
        else {
            int period = property.indexOf('.');
            if (period > 0) {
                component = property.substring(0, period);
                property = property.substring(period + 1);
            }
        }
        String prevValue = runtime.getProperty(component, property);
        prevValue = prevValue == null ? "" : prevValue;
        if (value.equals(prevValue)) return "";
        // Same as setProperty but uses the persisting saveProperty call.
        return runtime.saveProperty(component, property, value);
    }

    public String getProperty(String property) throws RuntimeErrorException {
        log.debug("ServerControl: getProperty action");
        if (runtime.isShutdown()) return "";
        String component = serverCompName;
        if (property.charAt(0) == '.') {
            component = null;
            property = property.substring(1);
        }
        else {
            int period = property.indexOf('.');
            if (period > 0) {
                component = property.substring(0, period);
                property = property.substring(period + 1);
            }
        }
        String value = runtime.getProperty(component, property);
        // Null becomes "", so callers cannot tell an unset property from an empty one.
        value = value == null ? "" : value;
        return value;
    }

    /*  Package installation methods  */

    public String getAvailablePackages(ArrayList<String> pkgNames) throws RuntimeErrorException {
        // read packages.properties file
        String url = LANSALOR_URL_PREFIX + "packages/packages.properties";
        // Any repository failure returns its message at once; names already added to pkgNames stay
        // there. A null return means the listing was processed or was empty.
        Properties pkgsProps = new Properties();
        String error = urlLoadProperties(url, pkgsProps);
        if (error != null) return error;
        // The listing is a comma-separated list of package names, with or without the ".jmpkg"
        // suffix and with surrounding spaces allowed.
        String packages = pkgsProps.getProperty(".packages");
        if (packages == null || "".equals(packages)) return null;

        // create current packages map 
        Map<String, Properties> currentPkgMap;
        // From 0.6.105 on, installed packages come from the full property listing; older runtimes
        // give only name and status, which is enough because isPackageRequired reads only the key
        // and ".status".
        if (compareVersion("0.6.105", runtimeVersion) <= 0) {
            String curPkgProps = runtime.getAllPackageProperties(".name,.version,.update,.updatePackage");
            log.debug("ServerControl.getAvailablePackages: allPackages=" + curPkgProps);
            currentPkgMap = getAllPackagesMap(curPkgProps);
        }
        else {
            String status = runtime.getAllPackageStatus();
            log.debug("ServerControl.getAvailablePackages: allPackageStatus=" + status);
            currentPkgMap = getAllPackageStatusMap(status);
        }

        // check each server package listed in packages.properties
        int start = 0;
        while (start < packages.length()) {
            int end = packages.indexOf(',', start);
            if (end == -1) end = packages.length();
            String pkgName = packages.substring(start, end).trim();
            // Strips the six-character ".jmpkg" suffix, e.g. "foo-1.2.jmpkg" becomes "foo-1.2".
            if (pkgName.endsWith(".jmpkg")) pkgName = pkgName.substring(0, pkgName.length() - 6);
            url = LANSALOR_URL_PREFIX + "packages/" + pkgName + ".jmpkg";
            Properties pkgProps = new Properties();
            error = urlLoadProperties(url, pkgProps);
            if (error != null) return error;
            // A package is offered only if the runtime accepts its requirements and no
            // equal-or-newer version of it is installed.
            if (validatePackage(pkgName, pkgProps) &&
                isPackageRequired(pkgName, currentPkgMap)) pkgNames.add(pkgName);
            start = end + 1;
        }
        return null;
    }

    public void installPackage(String newPkgName, String currentPkgName, boolean proxy) throws RuntimeErrorException {
        if (proxy) {
            HTTPContext httpContext = null;
            try {
                // Proxy mode serves the repository through a local HTTP path, so the runtime
                // downloads from this process instead of from the repository directly.
                httpContext = (HTTPContext)context.getService("org.midaza.lib.HTTPService", HTTPContext.class);
                // A fresh numbered path per install keeps concurrent proxies apart.
                String contextName = "minimproxy" + getUniqueIndex();
                ProxyRequestHandler proxyHandler = new ProxyRequestHandler(httpContext, LANSALOR_URL_PREFIX,
                    programName + "/" + programVersion, log);
                httpContext.setPath(contextName, proxyHandler);
                OhNetActions ohNetService = (OhNetActions)context.getService("org.midaza.lib.OhNetService", OhNetActions.class);
                String addr = ohNetService.getControlPointInetAddress().getHostAddress();
                String port = Integer.toString(httpContext.getPort());
                // The URL uses the control point address and the HTTP service port; package and
                // module files are requested below it.
                String url = "http://" + addr + ":" + port + "/" + contextName + "/";
                runtime.installPackage(newPkgName, url + "packages/", url + "modules/", currentPkgName);
            } finally {
                // The proxy path is released only after runtime.installPackage returns, whether it
                // succeeded or threw.
                if (httpContext != null) httpContext.dispose();
            }
        }
        else {
            // Direct mode hands the runtime fixed repository locations for packages and modules.
            runtime.installPackage(newPkgName, "http://repo.example/packages/",
                                   "http://repo.example/modules/", currentPkgName);
        }
    }

    public String checkPackageLicense(String newPkgName) {
        String url = LANSALOR_URL_PREFIX + "packages/" + newPkgName + ".jmpkg";
        Properties pkgProps = new Properties();
        String error = urlLoadProperties(url, pkgProps);
        if (error != null) return error;
        String license = pkgProps.getProperty(".license");
        // A null return means the package has no license or it was approved; a fetch failure
        // returns its error message instead.
        if (license != null) {
            return view.approvePackageLicense(newPkgName, license) ? null : "Package license was not accepted.";
        }
        return null;
    }

    /*  Server methods  */

    public boolean checkServerLicense() {
        // Once accepted, the cached answer is returned without runtime calls.
        if (!serverLicenseAccepted) {
            // With no server component known yet, true is returned but nothing is cached, so later
            // calls check again.
            if (serverCompName == null) return true;
            String license = null;
            try {
                license = runtime.getProperty(serverCompName, "license");
            } catch (RuntimeErrorException e) {}
            // "license" holds the last accepted license version; a missing or empty value, or a
            // read error, counts as accepted and is cached.
            if (license != null && !"".equals(license)) {
                if (serverLicenseVersion == null || "".equals(serverLicenseVersion)) {
                    try {
                        serverLicenseVersion = runtime.getProperty(serverCompName, "licenseVersion");
                    } catch (RuntimeErrorException e) {}
                }
                // Accepted only when the stored value equals the current license version, e.g.
                // stored "2" and current "3" gives false until setServerLicenseAccepted saves "3";
                // with no known current version true is returned uncached.
                if (serverLicenseVersion != null && !"".equals(serverLicenseVersion)) {
                    serverLicenseAccepted = license.equals(serverLicenseVersion);
                }
                else return true;
            }
            else {
                serverLicenseAccepted = true;
            }
        }
        return serverLicenseAccepted;
    }

    public void setServerLicenseAccepted() {
        serverLicenseAccepted = true;
        // Persisting needs both the component and a known license version; otherwise acceptance
        // lasts only for this instance.
        if (serverCompName != null && serverLicenseVersion != null && !"".equals(serverLicenseVersion)) {
            String error = "";
            try {
                error = runtime.saveProperty(serverCompName, "license", serverLicenseVersion);
            } catch (RuntimeErrorException e) {}
            if (!"".equals(error)) log.warning("setServerLicenseAccepted: " + error);
        }
    }

    /*  Auto update methods  */

    public String getUpdateNames(ArrayList<String> updateNames) throws RuntimeErrorException {
        log.debug("getUpdateNames: getting update list");
        // Runtimes before 0.6.1 skip the search and so always get the "up to date" message.
        if (compareVersion("0.6.1", runtimeVersion) <= 0) {

            // create current packages map
            String allPackages = runtime.getAllPackageProperties(".name,.version,.update,.updatePackage");
            log.debug("ServerControl.getUpdateNames: allPackages=" + allPackages);
            Map<String, Properties> allPackagesMap = getAllPackagesMap(allPackages);

            // check the update file for each program being updated
            Map<String, Properties> updatesMap = getUpdatesMap(allPackages);
            // updatesMap keys are update file names, one per program, each naming the repository
            // file that lists candidate packages.
            for (String pkgName : updatesMap.keySet()) {
                ArrayList<String> pkgNames;
                try {
                    pkgNames = getUpdatePackages(pkgName);
                } catch (RepositoryException e) {
                    log.debug(e.getMessage());
                    return e.getMessage();
                }
                for (int i = 0; i < pkgNames.size(); i++) {
                    String newPkgName = pkgNames.get(i);
                    // Candidates already installed, or older than an installed version, are
                    // skipped.
                    if (!isPackageRequired(newPkgName, allPackagesMap)) continue;
                    Properties pkgProps;
                    try {
                        pkgProps = getUpdatePackageProperties(newPkgName);
                    } catch (RepositoryException e) {
                        log.debug(e.getMessage());
                        return e.getMessage();
                    }
                    if (validatePackage(newPkgName, pkgProps)) {
                        updateNames.add(newPkgName);
                        // Candidates are tried in list order (".current" first), so at most one
                        // name is added per update file.
                        break;  // only one update name per updatefile is allowed
                    }
                }
            }
        }
        log.debug("getUpdateNames: returned updateNames=" + updateNames);
        // Null means at least one update was found; an empty list returns the message shown to the
        // user.
        return updateNames.size() == 0 ? "All packages are up to date" : null;
    }

    public boolean checkAutoUpdate() {

        /*  Automatic update: default is true */

        if (localRuntime == null) log.error("checkAutoUpdate called with localRuntime == null");
        boolean autoUpdate = false;
        boolean updateInstalled = false;
        // The global autoUpdate property defaults to true: when missing or empty, true is used and
        // written back; "true" and "false" are taken as is, and any other value is logged and
        // treated as false.
        String autoUpdateStr = localRuntime.getProperty(null, "autoUpdate");
        if (autoUpdateStr == null || "".equals(autoUpdateStr)) {
            autoUpdate = true;
            localRuntime.setProperty(null, "autoUpdate", "true");
        }
        else if ("true".equals(autoUpdateStr)) {
            autoUpdate = true;
        }
        else if ("false".equals(autoUpdateStr)) {
            autoUpdate = false;
        }
        else {
            log.error(programName + ": incorrect value for property '.autoUpdate'");
            autoUpdate = false;
        }
        if (autoUpdate) {
            try {
                UpdateOffer updOffer;
                // Uses manual mode, so reminder timing does not suppress offers. The loop ends
                // only when no offer remains, an install error other than the retry code occurs,
                // or a RuntimeErrorException is thrown.
                while ((updOffer = checkUpdateOffer(true)) != null) {
                    String newPkgName = updOffer.getUpdatePackageProps().getProperty(".package");
                    try {
                        log.debug("checkAutoUpdate: installing package '" + newPkgName + "'");
                        installPackage(newPkgName, null, false);
                        updateInstalled = true;
                        view.infoMessage("autoUpdate: installed package '" + newPkgName + "'");
                    } catch (RuntimeActionException e) {
                        // For this error code the install is repeated once, replacing the package
                        // named by the error's first format value.
                        if (e.getCode() == 844) {
                            // retry, replacing the package named in the error
                            String repName = e.getFormatValue(0);
                            log.debug("checkAutoUpdate: installing package '" + newPkgName + "' replacing '" +  repName + "'");
                            installPackage(newPkgName, repName, false);
                            updateInstalled = true;
                            view.infoMessage("autoUpdate: installed package '" + newPkgName + "' replacing '" +  repName + "'");
                        }
                        else {
                            log.warning("checkAutoUpdate: " + e.getMessage());
                            break;
                        }
                    }
                }
                // The runtime is relaunched only after at least one install succeeded; a
                // RuntimeErrorException before this point skips it silently.
                if (updateInstalled) {
                    view.infoMessage("autoUpdate: relaunching runtime");
                    localRuntime.relaunchRuntime();
                }
            } catch (RuntimeErrorException e) {}
        }
        return updateInstalled;
    }

    public void checkUpdateReminderProperty() {
        // A missing or empty value is written back as "1". Other values are parsed and
        // range-checked only for logging, and checkOffer applies its own fallback to 1 for values
        // outside 1 to 30.
        int updateReminder = 1;
        String updateReminderStr = localRuntime.getProperty(null, "updateReminder");
        if (updateReminderStr == null || "".equals(updateReminderStr)) {
            localRuntime.setProperty(null, "updateReminder", "1");
        }
        else {
            try {
                updateReminder = Integer.parseInt(updateReminderStr);
                if (updateReminder < 1 || updateReminder > 30) {
                    log.error(programName + ": incorrect value for property '.updateReminder'");
                }
            }
            catch (NumberFormatException e) {
                log.error(programName + ": incorrect number format for property '.updateReminder'");
            }
        }
        log.debug(".updateReminder setting is " + updateReminder);
    }

    /*  Private methods  */

    private UpdateOffer doCheckUpdateOffer(boolean manual) throws RuntimeErrorException {
        String allPackages = runtime.getAllPackageProperties(".name,.version,.update,.updatePackage");
        log.debug("ServerControl.doCheckUpdateOffer: allPackages=" + allPackages);
        Map<String, Properties> allPackagesMap = getAllPackagesMap(allPackages);
        Map<String, Properties> updatesMap = getUpdatesMap(allPackages);
        // Manual checks ignore reminder history; automatic checks read it and clear stale entries
        // as a side effect.
        Map<String, String> checkedUpdatesMap = manual ? null : readCheckedUpdates(updatesMap);

        // check the update offer for this program first
        Map.Entry<String, Properties> appUpdate = null;
        // The update file whose program name matches the runtime's own program is checked first,
        // so this program's updates are offered before those of others.
        String updProg = runtime.getProperty("", "programName");
        if (!"".equals(updProg)) {
            for (Map.Entry<String, Properties> entry : updatesMap.entrySet()) {
                Properties updProps = entry.getValue();
                if (updProg.equals(updProps.getProperty(".name"))) {
                    appUpdate = entry;
                    break;
                }
            }
        }
        String appUpdateFile = null;
        // Only one offer is returned per call; callers call again to get the next one.
        if (appUpdate != null) {
            appUpdateFile = appUpdate.getKey();
            UpdateOffer updOffer = checkOffer(appUpdateFile, appUpdate.getValue(), allPackagesMap,
                                              checkedUpdatesMap, manual);
            if (updOffer != null) return updOffer;
        }

        // check update offers for other programs
        for (Map.Entry<String, Properties> entry : updatesMap.entrySet()) {
            String updateFile = entry.getKey();
            Properties updateProps = entry.getValue();
            // Skips the entry already checked above; the others follow the HashMap's iteration
            // order.
            if (updateFile.equals(appUpdateFile)) continue;
            UpdateOffer updOffer = checkOffer(updateFile, updateProps, allPackagesMap,
                                              checkedUpdatesMap, manual);
            if (updOffer != null) return updOffer;
        }
        return null;
    }

    private UpdateOffer checkOffer(String updateFile, Properties updateProps,
                            Map<String, Properties> allPackagesMap,
                            Map<String, String> checkedUpdateMap,
                            boolean manual) throws RuntimeErrorException {

        log.debug("ServerControl.checkOffer: updateFile=" + updateFile);
        ArrayList<String> pkgNames;
        try {
            // A repository error gives null for this update file, so doCheckUpdateOffer goes on to
            // the next one.
            pkgNames = getUpdatePackages(updateFile);
        } catch (RepositoryException e) {
            log.debug(e.getMessage());
            return null;
        }
        for (int i = 0; i < pkgNames.size(); i++) {
            String newPkgName = pkgNames.get(i);
            // Only the first required candidate that passes validation is considered; a failing
            // validation moves on to the next candidate.
            if (isPackageRequired(newPkgName, allPackagesMap)) {
                Properties pkgProps;
                try {
                    pkgProps = getUpdatePackageProperties(newPkgName);
                } catch (RepositoryException e) {
                    log.debug(e.getMessage());
                    return null;
                }
                // The runtime rejected the requirements, so the next candidate in the list is
                // tried.
                if (!validatePackage(newPkgName, pkgProps)) continue;

                // validation passed, test if disabled
                boolean disabled = false;
                // Manual checks ask the local runtime service whether the package is disabled;
                // automatic checks use the global updateDisabled list and the reminder interval.
                if (manual) {
                    disabled = localRuntime.isUpdateDisabled(newPkgName);
                }
                else {
                    String updateDisabled = null;
                    try {
                        updateDisabled = runtime.getProperty("", "updateDisabled");
                    } catch (RuntimeErrorException e) {}
                    // updateDisabled is a comma-separated list matched exactly by listContains.
                    disabled = updateDisabled != null && listContains(updateDisabled, newPkgName);

                    // test for reminder disabled
                    if (!disabled) {
                        String lastPkgName = "";
                        long lastOfferTime = 0;
                        // Stored offer info is "package;time in milliseconds"; info without ';'
                        // leaves no previous offer.
                        String updOfferInfo = checkedUpdateMap.get(updateFile);
                        if (updOfferInfo != null) {
                            int sep = updOfferInfo.indexOf(';');
                            if (sep >= 0) {
                                lastPkgName = updOfferInfo.substring(0, sep);
                                lastOfferTime = getTimeValue(updOfferInfo.substring(sep+1));
                            }
                        }
                        if (newPkgName.equals(lastPkgName)) {
                            int updateReminder = 1;
                            try {
                                // Values outside 1 to 30 days, non-numeric values and read errors
                                // all keep the default of 1 day.
                                String updateReminderStr = runtime.getProperty(null, "updateReminder");
                                if (updateReminderStr != null && !"".equals(updateReminderStr)) {
                                    try {
                                        int value = new Integer(updateReminderStr);
                                        if (value >= 1 && value <= 30) updateReminder = value;
                                    }
                                    catch (NumberFormatException e) {}
                                }
                            }
                            catch (RuntimeErrorException e) {}
                            log.debug("checkOffer: updateReminder setting is " + updateReminder);
                            long now = System.currentTimeMillis();
                            // The long literal keeps the product from overflowing int: 30 days is
                            // 2,592,000,000 ms, above int's maximum. With 7 days, an offer at time
                            // T is repeated only after T + 604,800,000 ms.
                            long nextOfferTime = lastOfferTime + (updateReminder * 1000L * 60 * 60 * 24);
                            if (now <= nextOfferTime) disabled = true;
                        }
                    }
                }
                if (!disabled) {
                    String updateName = updateProps.getProperty(".package");
                    log.debug("checkOffer: offering update " + newPkgName + " for package " + updateName);
                    checkDisplayName();
                    return new UpdateOffer(serverDisplayName, updateProps, pkgProps, updateFile, this, log);
                }
                // A disabled candidate ends the search for this update file; later candidates are
                // not offered in its place.
                break;  // only one update offer per update program allowed
            }
        }
        return null;
    }

    private boolean listContains(String list, String find) {
        // Elements are compared exactly, with no trimming, so " b-2" does not match "b-2"; an
        // empty list returns false.
        int start = 0;
        while (start < list.length()) {
            int end = list.indexOf(',', start);
            if (end == -1) end = list.length();
            if (find.equals(list.substring(start, end))) return true;
            start = end + 1;
        }
        return false;
    }

    private ArrayList<String> parseCommaList(String list) {
        ArrayList<String> names = new ArrayList<String>();
        // Elements are kept untrimmed; "a,,b" gives ["a", "", "b"], a trailing comma adds nothing,
        // and an empty string gives an empty list.
        int start = 0;
        while (start < list.length()) {
            int end = list.indexOf(',', start);
            if (end == -1) end = list.length();
            names.add(list.substring(start, end));
            start = end + 1;
        }
        return names;
    }

    private boolean isPackageRequired(String pkgName, Map<String, Properties> currentPkgMap) {
        log.debug("ServerControl.isPackageRequired: packageName=" + pkgName);
        // An exact name already in the map, whatever its status, is never required.
        if (currentPkgMap.containsKey(pkgName)) {
            log.debug("isPackageRequired: " + pkgName + " is already installed");
            return false;
        }
        // Example: candidate "foo-1.2" has key "foo-*" and version "1.2"; installed "foo-1.10"
        // compares 10 against 2, so the candidate is not required, while installed "foo-1.1"
        // leaves it required.
        String packageKey = getPackageKey(pkgName);
        String packageVersion = getPackageVersion(pkgName);
        for (Map.Entry<String, Properties> entry : currentPkgMap.entrySet()) {
            Properties pkgProps = entry.getValue();
            // Every map entry must carry ".status"; both package map builders set it.
            if (pkgProps.getProperty(".status").contains("Removed")) continue;  // ignore removed
            String currentPkgName = entry.getKey();
            if (packageKey.equals(getPackageKey(currentPkgName)) &&
                compareVersion(getPackageVersion(currentPkgName), packageVersion) >= 0) {
                log.debug("isPackageRequired: " + pkgName + " is older than an installed package");
                return false;
            }
        }
        log.debug("isPackageRequired: " + pkgName + " is required");
        return true;
    }

    private long getTimeValue(String str) {
        // A blank, non-numeric or negative value gives 0, i.e. no recorded offer time.
        if ("".equals(str.trim())) return 0;
        try {
            long value = new Long(str);
            return value >= 0 ? value : 0;
        }
        catch (NumberFormatException e) {
            return 0;
        }
    }

    /* String is: .package,status,name,version,update,updatePackage, */

    private Map<String, Properties> getAllPackagesMap(String allPackages) {
        Map<String, Properties> pkgsMap = new HashMap<String, Properties>();
        int start = 0;
        // Each record has six comma-terminated fields; the last field may instead end at the
        // string's end, and an incomplete trailing record is dropped.
        while (true) {
            int packageEnd = allPackages.indexOf(',', start);
            if (packageEnd == -1) break;
            int statusEnd = allPackages.indexOf(',', packageEnd+1);
            if (statusEnd == -1) break;
            int nameEnd = allPackages.indexOf(',', statusEnd+1);
            if (nameEnd == -1) break;
            int versionEnd = allPackages.indexOf(',', nameEnd+1);
            if (versionEnd == -1) break;
            int updateEnd = allPackages.indexOf(',', versionEnd+1);
            if (updateEnd == -1) break;
            int updatePackageEnd = allPackages.indexOf(',', updateEnd+1);
            // Example record "foo-1.0,Active,Foo,1.0,foo.upd,," gives ".update" "foo.upd" and an
            // empty ".updatePackage".
            if (updatePackageEnd == -1) updatePackageEnd = allPackages.length();
            String packageName = allPackages.substring(start, packageEnd);
            Properties pkgProps = new Properties();
            pkgProps.setProperty(".package", packageName);
            pkgProps.setProperty(".status", allPackages.substring(packageEnd+1, statusEnd));
            pkgProps.setProperty(".name", allPackages.substring(statusEnd+1, nameEnd));
            pkgProps.setProperty(".version", allPackages.substring(nameEnd+1, versionEnd));
            pkgProps.setProperty(".update", allPackages.substring(versionEnd+1, updateEnd));
            pkgProps.setProperty(".updatePackage", allPackages.substring(updateEnd+1, updatePackageEnd));
            pkgsMap.put(packageName, pkgProps);
            start = updatePackageEnd +1;
        }
        return pkgsMap;
    }

    /* String is: .package,.name,.status, */

    private Map<String, Properties> getAllPackageStatusMap(String allPackageStatus) {
        Map<String, Properties> pkgsMap = new HashMap<String, Properties>();
        int start = 0;
        // Three fields per record; a later record with the same package name replaces the earlier
        // one.
        while (true) {
            int packageEnd = allPackageStatus.indexOf(',', start);
            if (packageEnd == -1) break;
            int nameEnd = allPackageStatus.indexOf(',', packageEnd+1);
            if (nameEnd == -1) break;
            int statusEnd = allPackageStatus.indexOf(',', nameEnd+1);
            if (statusEnd == -1) statusEnd = allPackageStatus.length();
            String packageName = allPackageStatus.substring(start, packageEnd);
            Properties pkgProps = new Properties();
            pkgProps.setProperty(".package", packageName);
            pkgProps.setProperty(".name", allPackageStatus.substring(packageEnd+1, nameEnd));
            pkgProps.setProperty(".status", allPackageStatus.substring(nameEnd+1, statusEnd));
            pkgsMap.put(packageName, pkgProps);
            start = statusEnd +1;
        }
        return pkgsMap;
    }

    /* Update string is: .package,status,name,version,update,updatePackage,
       Selects, per update file, the highest version of the active or installed packages */

    private Map<String, Properties> getUpdatesMap(String allPackages) {
        Map<String, Properties> updatesMap = new HashMap<String, Properties>();
        int start = 0;
        // Same record layout as getAllPackagesMap; each exit returns the map built so far.
        while (true) {
            int packageEnd = allPackages.indexOf(',', start);
            if (packageEnd == -1) return updatesMap;
            int statusEnd = allPackages.indexOf(',', packageEnd+1);
            if (statusEnd == -1) return updatesMap;
            int nameEnd = allPackages.indexOf(',', statusEnd+1);
            if (nameEnd == -1) return updatesMap;
            int versionEnd = allPackages.indexOf(',', nameEnd+1);
            if (versionEnd == -1) return updatesMap;
            int updateEnd = allPackages.indexOf(',', versionEnd+1);
            if (updateEnd == -1) break;
            int updatePackageEnd = allPackages.indexOf(',', updateEnd+1);
            if (updatePackageEnd == -1) updatePackageEnd = allPackages.length();
            String updatePackage = allPackages.substring(updateEnd+1, updatePackageEnd);
            String updateFile = allPackages.substring(versionEnd+1, updateEnd);
            String status = allPackages.substring(packageEnd+1, statusEnd);
            // Skips records that have an update package, no update file, or an unusable status; a
            // record is kept when its status contains "Installed", or contains "Active" without
            // "Removed".
            if (!"".equals(updatePackage) || "".equals(updateFile) ||
                (!status.contains("Active") || status.contains("Removed")) && !status.contains("Installed")) {
                start = updatePackageEnd +1;
                continue;
            }

            String version = allPackages.substring(nameEnd+1, versionEnd);
            Properties updateProps = updatesMap.get(updateFile);
            if (updateProps != null) {
                String updateVersion = updateProps.getProperty(".version");
                // Per update file the highest version wins; an equal version keeps the earlier
                // record.
                if (compareVersion(updateVersion, version) >= 0) {
                    start = updatePackageEnd +1;
                    continue;
                }
            }
            updateProps = new Properties();
            updateProps.setProperty(".package", allPackages.substring(start, packageEnd));
            updateProps.setProperty(".name", allPackages.substring(statusEnd+1, nameEnd));
            updateProps.setProperty(".version", version);
            updateProps.setProperty(".update", allPackages.substring(versionEnd+1, updateEnd));
            updateProps.setProperty(".updatePackage", allPackages.substring(updateEnd+1, updatePackageEnd));
            updatesMap.put(updateFile, updateProps);
            start = updatePackageEnd +1;
        }
        return updatesMap;
    }

    private boolean validatePackage(String newPkgName, Properties pkgProps) throws RuntimeErrorException {
        String requires = pkgProps.getProperty(".requires", "");
        String conflicts = pkgProps.getProperty(".conflict", "");
        try {
            // From runtime 0.6.1 on, the runtime checks the requirement and conflict lists; an
            // action error means rejection, while a runtime error propagates to the caller.
            if (compareVersion("0.6.1", runtimeVersion) <= 0) {
                runtime.checkPackage(newPkgName, requires, conflicts);
                return true;
            }
            else {
                log.debug("validatePackage: doing local check for package " + newPkgName + " requires=" + requires);
                // Older runtimes use a fixed local rule on the package name prefix and the
                // requires text.
                if (!newPkgName.startsWith("minimstreamer-0.3.")) return false;
                if (requires.contains("{ge}lansalor-0.8.")) return false;
                return true;
            }
        } catch (RuntimeActionException e) {
            return false;
        } catch (RuntimeErrorException e) {
            throw e;
        }
    }

    private void fatalError(Throwable t) {
        // fatalError always throws, so the event handlers' catch blocks end there; ActionException
        // needs no throws clause because fatalError declares none.
        if (t instanceof ActionException) {
            throw (ActionException)t;
        }
        else {
            log.reportException(t);
            throw new ActionException(t);
        }
    }

    private synchronized int getUniqueIndex() {
        // Pre-increment makes the first index 1.
        return ++uniqueIndex;
    }

    private void checkServerComponent(String componentName, String componentType, String contextName) {
        // Binding happens only while no context is known; once set, the first match stays until a
        // setter changes it.
        if (serverContextName == null) {
            // In watch mode the component name is preset by the caller, and only the context is
            // bound when both the component name and type match.
            if ("minimwatch".equals(serverCompName) && "minimwatch".equals(componentName) &&
                                                       "com.lansalor.watch.MinimWatch".equals(componentType)) {
                log.debug("ServerControl: monitoring minimwatch component, context " + contextName);
                serverContextName = contextName;
            }
            else if ("com.lansalor.Server".equals(componentType)) {
                log.debug("ServerControl: monitoring server component " + componentName + ", context " + contextName);
                serverCompName = componentName;
                serverContextName = contextName;
            }
        }
    }

    private void checkDisplayName() {
        // Reference comparison: once a runtime name is stored, lookups stop; an empty result or an
        // error leaves the default and retries on the next call.
        if (serverDisplayName == SERVER_NAME && serverCompName != null) {
            try {
                String displayName = runtime.getProperty(serverCompName, "displayName");
                if (displayName != null && !"".equals(displayName)) {
                    serverDisplayName = displayName;
                    setMessages(displayName);
                }
            } catch (RuntimeErrorException e) {}
        }
    }

    private String getServerUDN() {
        // Cached once a non-null value is read; a null result or an error is retried on the next
        // call.
        if (serverUDN == null && serverCompName != null) {
            try {
                serverUDN = runtime.getProperty(serverCompName, "udn");
            } catch (RuntimeErrorException e) {}
        }
        return serverUDN;
    }

    private String getServerPlatform() {
        if (serverPlatform == null && serverCompName != null) {
            try {
                serverPlatform = runtime.getProperty(serverCompName, "platform");
            } catch (RuntimeErrorException e) {}
        }
        return serverPlatform;
    }

    private ArrayList<String> getUpdatePackages(String updateFile) throws RepositoryException {
        log.debug("getUpdatePackages: updateFile=" + updateFile);
        String url = LANSALOR_URL_PREFIX + "updates/" + updateFile;
        Properties updateProps = new Properties();
        String error = urlLoadProperties(url, updateProps);
        // Repository failures are turned into RepositoryException carrying the error message.
        if (error != null) throw new RepositoryException(error);
        String current = updateProps.getProperty(".current", "").trim();
        if ("".equals(current)) {
            throw new RepositoryException("Incorrect data at URL: " + url);
        }
        ArrayList<String> names = new ArrayList<String>();
        names.add(current);
        // The list starts with ".current" followed by the ".other" entries, which sets the order
        // in which candidates are tried.
        names.addAll(parseCommaList(updateProps.getProperty(".other", "").trim()));
        return names;
    }

    private Properties getUpdatePackageProperties(String updPkgName) throws RepositoryException {
        log.debug("getUpdatePackageProperties: updatePackage=" + updPkgName);
        String url = LANSALOR_URL_PREFIX + "packages/" + updPkgName + ".jmpkg";
        Properties updPkgProps = new Properties();
        String error = urlLoadProperties(url, updPkgProps);
        if (error != null) throw new RepositoryException(error);
        // The name is recorded so later steps can read it from the properties alone.
        updPkgProps.setProperty(".package", updPkgName);
        return updPkgProps;
    }

    private int compareVersion(String ver1, String ver2) {
        int start1 = 0;
        int start2 = 0;
        while (true) {
            int num1 = 0;
            // Compares dotted numeric segments left to right and returns the difference of the
            // first unequal pair, e.g. ("0.6.119", "0.6.105") returns 14.
            int end1 = ver1.indexOf('.', start1);
            if (end1 == -1) end1 = ver1.length();
            int num2 = 0;
            int end2 = ver2.indexOf('.', start2);
            if (end2 == -1) end2 = ver2.length();
            String str1 = ver1.substring(start1, end1);
            String str2 = ver2.substring(start2, end2);
            // An empty segment counts as 0; a segment that fails to parse is logged and left 0,
            // and when the first fails the second is not parsed either.
            try {
                if (!"".equals(str1)) num1 = new Integer(str1);
                if (!"".equals(str2)) num2 = new Integer(str2);
            } catch (NumberFormatException e) {
                log.error("ServerControl.compareVersion: comparison failure for " + ver1 + " and " + ver2);
            }
            // If one version runs out of segments first, the result is decided by length: "1.2"
            // against "1.2.0" returns -1.
            if (num1 != num2) return num1 - num2;
            if (end1 == ver1.length()) {
                if (end2 == ver2.length()) return 0;
                return -1;
            }
            else if (end2 == ver2.length()) {
                return 1;
            }
            start1 = end1 + 1;
            start2 = end2 + 1;
        }
    }

    private static String getPackageKey(String name) {
        // Keeps everything up to the last '-' and adds "*", e.g. "foo-1.2" becomes "foo-*"; a name
        // without '-' becomes "*".
        return name.substring(0, name.lastIndexOf('-')+1) + "*";
    }

    private static String getPackageVersion(String name) {
        int sep = name.lastIndexOf('-');
        // Null unless a '-' exists past the first character and is followed by only digits and
        // dots, e.g. "foo-1.2" gives "1.2" but "foo-1.2b" gives null.
        if (sep <= 0 || sep >= name.length() - 1) return null;
        String version = name.substring(sep+1, name.length());
        for (int i = 0; i < version.length(); i++) {
            char c = version.charAt(i);
            if (c == '.' || (c >= '0' && c <= '9')) continue;
            return null;
        }
        return version;
    }

    private String urlLoadProperties(String url, Properties properties) {
        String requestURL = url;
        String udn = getServerUDN();
        // The UDN and platform are added as "?udn=…&platform=…" or just one of them, depending on
        // which are known.
        if (udn != null) {
            requestURL += "?udn=" + udn;
        }
        String platform = getServerPlatform();
        if (platform != null) {
            requestURL += (udn != null ? "&" : "?") + "platform=" + platform;
        }
        URL requestURLObj;
        try {
            requestURLObj = new URL(requestURL);
        } catch (Exception e) {
            log.debug("urlLoadProperties new URL: " + e);
            return "Incorrect URL: " + url;
        }

        HttpURLConnection conn;
        int responseCode;
        try {
            conn = (HttpURLConnection)requestURLObj.openConnection();
            conn.setRequestProperty("User-Agent", programName + "/" + programVersion);
            // Every failure returns a message naming the URL without the added query; null means
            // the properties were loaded.
            conn.connect();
            responseCode = conn.getResponseCode();
        } catch (IOException e) {
            log.debug("urlLoadProperties openConnection: " + e);
            return "Resource not available: " + url;
        }
        // Any status other than 200, including redirects not followed by the connection, is
        // reported as not available.
        if (responseCode != 200) {
            log.debug("urlLoadProperties: connection response code " + responseCode);
            return "Resource not available: " + url;
        }
        InputStream stream = null;
        try {
            stream = conn.getInputStream(); 
            stream = new BufferedInputStream(stream);
        } catch (IOException e) {
            log.debug("urlLoadProperties getInputStream: " + e);
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e1) {}
            }
            return "Error opening stream: " + url;
        }
        // InputStreamReader without a charset decodes with the platform default charset.
        BufferedReader br = new BufferedReader(new InputStreamReader(stream));
        try {
            properties.load(br);
        } catch (IOException e) {
            log.debug("urlLoadProperties load: " + e);
            return "Error reading properties: " + url;
        } finally {
            try {
                br.close();
            } catch (IOException e) {}
        }
        return null;
    }

    private synchronized boolean checkRefreshing() {
        // Returns true once per setRefreshing(true); synchronized with setRefreshing so the flag
        // is read and cleared atomically.
        if (refreshing) {
            refreshing = false;
            return true;
        }
        return false;
    }
}
