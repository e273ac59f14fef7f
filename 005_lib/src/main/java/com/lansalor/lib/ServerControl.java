package com.lansalor.lib;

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
import org.midaza.lib.PackageManager;
import org.midaza.lib.ProxyRequestHandler;

public class ServerControl implements RuntimeEvents
{
    private static final String SERVER_NAME = "LansaLor";

    private static final String RESOURCE_PREFIX_DEFAULT = "http://updates.example/";

    private static int uniqueIndex = 0;

    // set by setMessages() from the server display name
    private String MESSAGE_STARTING;
    private String MESSAGE_RUNNING;
    private String MESSAGE_STOPPING;
    private String MESSAGE_STOPPED;
    private String MESSAGE_RESTARTING;
    private String MESSAGE_CLOSING;
    private String MESSAGE_EXITING;
    private String MESSAGE_ERROR;
    private String MESSAGE_FAILURE;


    private Log log;
    private Context context;
    private Component comp;
    private ServerView view;
    private RuntimeActions localRuntime;
    private RuntimeProxy runtime;
    private String runtimeVersion;

    private enum State {INITIAL, STARTING, RUNNING, STOPPING, STOPPED,
                         RESTARTING, CLOSING, EXITING, ERROR, FAILED}
    private State state;
    private String serverContextName;
    private String serverCompName;
    private String serverDisplayName = SERVER_NAME;
    private String serverUDN;
    private String serverPlatform;
    private String serverLicense;
    private String serverLicenseVersion;
    private boolean serverLicenseAccepted;

    private int logDataLength;
    private int logStart;
    private String logLevel;
    private volatile boolean logUpdates;

    private String programName;
    private String programVersion;
    private String fullVersion;

    private boolean refreshing;

    private ReadyWait readyWait = new ReadyWait();

    private volatile long networkTime;

    private String resourcePrefix;
    private String newVersion;

    private PackageManager packageManager;


    //=======================================================================================
    //  Public methods
    //=======================================================================================

    public ServerControl(Log log, Context context, Component comp)
    {
        this.log = log;
        this.context = context;
        this.comp = comp;
        programName = context.getSystemProperty(".programName");
        programVersion = context.getSystemProperty(".version");
        fullVersion = context.getSystemProperty(".fullVersion");
        state = State.INITIAL;
        setMessages(SERVER_NAME);
    }

    public ServerView getView()
    {
        return view;
    }

    public void setView(ServerView view)
    {
        this.view = view;
    }

    public void initServerControl(ServerControl client)
    {
        // Ensure that the client knows about the server displayName
        client.setServerDisplayName(serverDisplayName);

        // Ensure that the client knows about the server context and component names
        client.setServerContextName(serverContextName);
        client.setServerComponentName(serverCompName);

        // Add the client to the list of RuntimeEvents listeners
        runtime.addEventListener(client);

        // Issue a sequence of fake state change events to the client
        synchronized (this)
        {
            if (state != State.INITIAL)
            {
                if (state == State.STARTING)
                {
                    client.componentStarted(serverCompName, "com.lansalor.Server", serverContextName);
                }
                else if (state == State.RUNNING)
                {
                    client.contextRunning(serverContextName);
                }
                else if (state == State.STOPPING)
                {
                    client.contextStopping(serverContextName);
                }
                else if (state == State.STOPPED)
                {
                    client.contextStopped(serverContextName);
                }
                else if (state == State.RESTARTING || state == State.CLOSING || state == State.EXITING)
                {
                    // no-op
                }
                else if (state == State.ERROR)
                {
                    client.componentError(serverCompName, "com.lansalor.Server", serverContextName);
                }
                else if (state == State.FAILED)
                {
                    client.contextFailed(serverContextName);
                }
            }
        }

        // Ensure that the client has a valid log
        client.logUpdate(logDataLength);
        client.logUpdateStart(logStart);
        client.logUpdateLevel(logLevel);
    }


    //-----------------------------------------------
    //  Public getters and setters
    //-----------------------------------------------

    public String getServerContextName()
    {
        return serverContextName;
    }

    public void setServerContextName(String serverContextName)
    {
        this.serverContextName = serverContextName;
    }

    public String getServerComponentName()
    {
        return serverCompName;
    }

    public void setServerComponentName(String serverCompName)
    {
        this.serverCompName = serverCompName;
    }

    public String getServerDisplayName()
    {
        checkDisplayName();
        return serverDisplayName;
    }

    public void setServerDisplayName(String serverDisplayName)
    {
        this.serverDisplayName = serverDisplayName;
        setMessages(serverDisplayName);
    }

    /**
     * Get the RuntimeProxy that ServerControl uses to perform actions on the Minim server.
     * @return the RuntimeProxy
     */
    public RuntimeProxy getRuntime()
    {
        return runtime;
    }

    public String getRuntimeVersion()
    {
        return runtimeVersion;
    }

    /**
     * Get the PackageManager for the server runtime, created on first use.
     * @return the PackageManager
     */
    public synchronized PackageManager getPackageManager()
    {
        if (packageManager == null)
        {
            packageManager = new PackageManager(log, context, runtime, serverCompName, localRuntime, comp);
        }
        return packageManager;
    }

    /**
     * Get the status message for the current server state.
     * @return the status message, or "" before the first state change
     */
    public synchronized String getStatus()
    {
        checkDisplayName();
        String[] messages = {"", MESSAGE_STARTING, MESSAGE_RUNNING, MESSAGE_STOPPING, MESSAGE_STOPPED,
                             MESSAGE_RESTARTING, MESSAGE_CLOSING, MESSAGE_EXITING, MESSAGE_ERROR, MESSAGE_FAILURE};
        return messages[state.ordinal()];
    }

    /**
     * Get the content directory from the view.
     * @return the content directory, or null if there is no view
     */
    public File getContentDir()
    {
        return view != null ? view.getContentDir() : null;
    }

    /**
     * Get the content directory from the view as a path string.
     * @return the content directory, or null if there is none
     */
    public String getContentDirectory()
    {
        File dir = getContentDir();
        return dir != null ? dir.getPath() : null;
    }

    /**
     * Check if the view is interactive.
     * @return true if the view is interactive, false otherwise.
     */
    public boolean isInteractive()
    {
        return view.isInteractive();
    }

    public void dispose()
    {
        log.debug("ServerControl: dispose");
        if (runtime != null)
        {
            runtime.removeEventListener(this);
            if (view != null)
            {
                view.dispose();
            }
        }
    }

    /**
     * Wait for server to be in the ready state, which is indicated by a successful
     * startup or a failure.
     * @throws InterruptedException if interrupted.
     */
    public void waitForReady() throws InterruptedException
    {
        log.debug("ServerControl: waitForReady");
        if (!"minimwatch".equals(serverCompName))
        {
            readyWait.waitForReady();
        }
    }

    /**
     * Wait for a restart of the server, which includes its content scan, to end: the server is
     * running again, or it has stopped or failed.
     * @throws InterruptedException if interrupted.
     */
    public synchronized void waitForRescan() throws InterruptedException
    {
        log.debug("ServerControl: waitForRescan");
        while (state == State.RESTARTING || state == State.STARTING)
        {
            wait(1000);
        }
    }

    /**
     * Get the network time in milliseconds from the Date header of the most recent
     * resource request. Returns 0 if it is not known.
     *
     * @return the time in milliseconds
     */
    public long getNetworkTime()
    {
        return networkTime;
    }


    //-----------------------------------------------------------------------------
    //  Private methods
    //-----------------------------------------------------------------------------

    private void setMessages(String displayName)
    {
        MESSAGE_STARTING      = "starting " + displayName;
        MESSAGE_RUNNING       = displayName + " is running";
        MESSAGE_STOPPING      = "stopping " + displayName;
        MESSAGE_STOPPED       = displayName + " is stopped";
        MESSAGE_RESTARTING    = "restarting " + displayName;
        MESSAGE_CLOSING       = displayName + " close in progress";
        MESSAGE_EXITING       = displayName + " exit in progress";
        MESSAGE_ERROR         = displayName + " error: see log for details";
        MESSAGE_FAILURE       = displayName + " failure: see log for details";
    }


    //---------------------------------------------------------------------------------------
    //  RuntimeEvents interface methods:
    //---------------------------------------------------------------------------------------

    @Override
    public void listenerAdded(RuntimeActions runtime)
    {
        // Called when a local RuntimeActions instance is available
        log.debug("ServerControl: listenerAdded called with RuntimeActions");
        localRuntime = runtime;
    }

    @Override
    public void listenerAdded(RuntimeProxy runtime)
    {
        log.debug("ServerControl: listenerAdded called with RuntimeProxy");
        this.runtime = runtime;
        runtimeVersion = runtime.getRuntimeVersion();
        log.debug("ServerControl: runtime version is " + runtimeVersion);
    }

    @Override
    public void listenerRemoved()
    {
        log.debug("ServerControl: listenerRemoved event");
    }

    @Override
    public void startupComplete()
    {
        log.debug("ServerControl: startupComplete event");
    }

    @Override
    public void runtimeExit()
    {
        log.debug("ServerControl: runtimeExit event");
        if (view != null)
        {
            view.dispose();
        }
    }

    @Override
    public void propertyUpdated(String serviceName, String propertyName)
    {
        if ("watch".equals(serviceName) && "serverView".equals(propertyName))
        {
            log.debug("ServerControl: propertyUpdated event for " + serviceName + "." + propertyName);
            try
            {
                String viewStr = null;
                try
                {
                    viewStr = runtime.getProperty(serviceName, propertyName);
                }
                catch (RuntimeErrorException e)
                {
                    log.reportError(e.getMessage());
                    view.reportServerError(e, false);
                    return;
                }

                view.updateWatchServerView(viewStr);
            }
            catch (Throwable e)
            {
                fatalError(e);
            }
        }
    }

    @Override
    public void logUpdate(int logDataLength)
    {
        this.logDataLength = logDataLength;
        if (logUpdates && view != null)
        {
            view.updateLog(logDataLength);
        }
    }

    @Override
    public void logUpdateStart(int logStart)
    {
        this.logStart = logStart;
        if (logUpdates && view != null)
        {
            view.updateLogStart(logStart);
        }
    }

    @Override
    public void logUpdateLevel(String logLevel)
    {
        this.logLevel = logLevel;
        if (view != null)
        {
            view.updateLogLevel(logLevel);
        }
    }

    @Override
    public void contextStarting(String contextName)
    {
        if (contextName.equals(serverContextName) && !"minimwatch".equals(serverCompName))
        {
            log.debug("ServerControl: contextStarting event for " + contextName);

        }
    }

    @Override
    public synchronized void contextRunning(String contextName)
    {
        try
        {
            if (contextName.equals(serverContextName) && !"minimwatch".equals(serverCompName))
            {
                log.debug("ServerControl: contextRunning event for " + contextName);
                if (checkRefreshing() || (state != State.RUNNING && state != State.RESTARTING))
                {
                    state = State.RUNNING;
                    checkDisplayName();
                    view.showRunning(MESSAGE_RUNNING);
                    readyWait.setReady(true);
                }
            }
        }
        catch (Throwable e)
        {
            fatalError(e);
        }
    }

    @Override
    public synchronized void contextStopping(String contextName)
    {
        try
        {
            if (contextName.equals(serverContextName) && !"minimwatch".equals(serverCompName))
            {
                log.debug("ServerControl: contextStopping event for " + contextName);
                if (checkRefreshing() ||
                    (state != State.INITIAL && state != State.RESTARTING &&
                     state != State.ERROR && state != State.FAILED))
                {
                    state = State.STOPPING;
                    checkDisplayName();
                    view.showStopping(MESSAGE_STOPPING);
                }
            }
        }
        catch (Throwable e)
        {
            fatalError(e);
        }
    }

    @Override
    public synchronized void contextStopped(String contextName)
    {
        try
        {
            if (contextName.equals(serverContextName) && !"minimwatch".equals(serverCompName))
            {
                log.debug("ServerControl: contextStopped event for " + contextName);
                if (state == State.RESTARTING)
                {
                    try
                    {
                        runtime.startContext(serverContextName);
                    }
                    catch (RuntimeErrorException e)
                    {
                        view.reportServerError(e, true);
                    }
                }
                else if (checkRefreshing() ||
                         (state != State.INITIAL && state != State.STOPPED && state != State.ERROR && state != State.FAILED))
                {
                    state = State.STOPPED;
                    checkDisplayName();
                    view.showStopped(MESSAGE_STOPPED);
                }
            }
        }
        catch (Throwable e)
        {
            fatalError(e);
        }
    }

    @Override
    public synchronized void contextFailed(String contextName)
    {
        try
        {
            if (contextName.equals(serverContextName))
            {
                log.debug("ServerControl: contextFailed event for " + contextName);
                if (!"minimwatch".equals(serverCompName))
                {
                    state = State.FAILED;
                    readyWait.setReady(true);
                }

                String info = null;
                try
                {
                    info = runtime.getErrorInfo();
                }
                catch (RuntimeErrorException e)
                {
                    view.reportServerError(e, false);
                    return;
                }

                checkDisplayName();
                String msg = MESSAGE_FAILURE;
                if (info != null)
                {
                    if (info.startsWith(SERVER_NAME + ":"))
                    {
                        msg = serverDisplayName + info.substring(SERVER_NAME.length());
                    }
                    else if (info.startsWith("MinimWatch:"))
                    {
                        msg = serverDisplayName + info.substring("MinimWatch".length());
                    }
                    else
                    {
                        msg = serverDisplayName + ": " + info;
                    }
                }
                view.showFailure(msg);
            }
        }
        catch (Throwable e)
        {
            fatalError(e);
        }
    }

    @Override
    public synchronized void componentStarting(String compName, String className, String contextName)
    {
        checkServerComponent(compName, className, contextName);
        if (contextName.equals(serverContextName) && !"minimwatch".equals(serverCompName))
        {
            log.debug("ServerControl: componentStarting event for " + compName);
            if (compareVersion("0.6.119", runtimeVersion) > 0 && (checkRefreshing() || state != State.STARTING))
            {
                try
                {
                    state = State.STARTING;
                    checkDisplayName();
                    view.showStarting(MESSAGE_STARTING);
                }
                catch (Throwable e)
                {
                    fatalError(e);
                }
            }
        }
    }

    @Override
    public synchronized void componentStarted(String compName, String className, String contextName)
    {
        try
        {
            checkServerComponent(compName, className, contextName);
            if (contextName.equals(serverContextName) && !"minimwatch".equals(serverCompName))
            {
                log.debug("ServerControl: componentStarted event for " + compName);
                if (checkRefreshing() || state != State.STARTING)
                {
                    state = State.STARTING;
                    checkDisplayName();
                    view.showStarting(MESSAGE_STARTING);
                    readyWait.setReady(true);
                }
            }
        }
        catch (Throwable e)
        {
            fatalError(e);
        }
    }

    @Override
    public void componentRunning(String compName, String className, String contextName)
    {
        checkServerComponent(compName, className, contextName);
        if (contextName.equals(serverContextName) && !"minimwatch".equals(serverCompName))
        {
            log.debug("ServerControl: componentRunning event for " + compName);
        }
    }

    @Override
    public void componentStopping(String compName, String className, String contextName)
    {
        checkServerComponent(compName, className, contextName);
        if (contextName.equals(serverContextName) && !"minimwatch".equals(serverCompName))
        {
            log.debug("ServerControl: componentStopping event for " + compName);
        }
    }

    @Override
    public void componentStopped(String compName, String className, String contextName)
    {
        checkServerComponent(compName, className, contextName);
        if (contextName.equals(serverContextName) && !"minimwatch".equals(serverCompName))
        {
            log.debug("ServerControl: componentStopped event for " + compName);
        }
    }

    @Override
    public synchronized void componentFailed(String compName, String className, String contextName)
    {
        try
        {
            checkServerComponent(compName, className, contextName);
            if (contextName.equals(serverContextName))
            {
                log.debug("ServerControl: componentFailed event for " + compName);
                if (!"minimwatch".equals(serverCompName))
                {
                    state = State.FAILED;
                    readyWait.setReady(true);
                }

                String info = null;
                try
                {
                    info = runtime.getErrorInfo();
                }
                catch (RuntimeErrorException e)
                {
                    view.reportServerError(e, false);
                    return;
                }

                checkDisplayName();
                String msg = MESSAGE_FAILURE;
                if (info != null)
                {
                    if (info.startsWith(SERVER_NAME + ":"))
                    {
                        msg = serverDisplayName + info.substring(SERVER_NAME.length());
                    }
                    else if (info.startsWith("MinimWatch:"))
                    {
                        msg = serverDisplayName + info.substring("MinimWatch".length());
                    }
                    else
                    {
                        msg = serverDisplayName + ": " + info;
                    }
                }
                view.showFailure(msg);
            }
        }
        catch (Throwable e)
        {
            fatalError(e);
        }
    }

    @Override
    public synchronized void componentError(String compName, String className, String contextName)
    {
        try
        {
            checkServerComponent(compName, className, contextName);
            if (contextName.equals(serverContextName))
            {
                log.debug("ServerControl: componentError event for " + compName);
                if (!"minimwatch".equals(serverCompName))
                {
                    state = State.ERROR;
                    readyWait.setReady(true);
                }

                String errorInfo = null;
                try
                {
                    errorInfo = runtime.getErrorInfo();
                }
                catch (RuntimeErrorException e)
                {
                    view.reportServerError(e, false);
                    return;
                }

                checkDisplayName();
                String msg = MESSAGE_ERROR;
                if (errorInfo != null){
                    if (errorInfo.startsWith(SERVER_NAME + ":"))
                    {
                        msg = serverDisplayName + errorInfo.substring(SERVER_NAME.length());
                    }
                    else if (errorInfo.startsWith("MinimWatch:"))
                    {
                        msg = serverDisplayName + errorInfo.substring("MinimWatch".length());
                    }
                    else
                    {
                        msg = serverDisplayName + ": " + errorInfo;
                    }
                }
                view.showError(msg);
            }
        }
        catch (Throwable e)
        {
            fatalError(e);
        }
    }

    @Override
    public void componentRemoved(String compName, String className, String contextName)
    {
        if (contextName.equals(serverContextName) && !"minimwatch".equals(serverCompName))
        {
            log.debug("ServerControl: componentRemoved event for " + compName);
        }
    }


    //---------------------------------------------------------------------------------------
    //  Action methods:
    //---------------------------------------------------------------------------------------

    public void stopServer() throws RuntimeErrorException
    {
        log.debug("ServerControl: stopServer action");
        runtime.stopContext(serverContextName);
    }

    public void restartServer() throws RuntimeErrorException
    {
        log.debug("ServerControl: restartServer action");
        if (state == State.RUNNING || state == State.STARTING)
        {
            // This is a restart of a running server, so set the state so that when the contextStopped event
            // is delivered, the context is restarted.
            log.debug("ServerControl: stop and restart");
            state = State.RESTARTING;
            readyWait.setReady(false);
            if (!runtime.isShutdown())
            {
                view.showRestarting(MESSAGE_RESTARTING);
                runtime.stopContext(serverContextName);
            }
        }
        else
        {
            // Server is not running or starting, so just start it
            if (!runtime.isShutdown())
            {
                runtime.startContext(serverContextName);
            }
        }
    }

    /**
     * Restart the server, with a rescan of its content if rescan is true.
     */
    public void restartServer(boolean rescan) throws RuntimeErrorException
    {
        setProperty("restartScan", rescan ? "true" : "false");
        restartServer();
    }

    public void closeServer() throws RuntimeErrorException
    {
        log.debug("ServerControl: closeServer action");
        state = State.CLOSING;
        if (!runtime.isShutdown())
        {
            view.showClosing(MESSAGE_CLOSING);
            runtime.stopRuntime();
        }
    }

    public void exitRuntime()
    {
        log.debug("ServerControl: exitRuntime action");
        state = State.EXITING;
        if (!runtime.isShutdown())
        {
            view.showExiting(MESSAGE_EXITING);
            log.debug("ServerControl requested runtime exit");
            log.exit(0);
        }
    }

    public void showAboutInfo() throws RuntimeErrorException
    {
        log.debug("ServerControl: showAboutInfo action");
        if (!runtime.isShutdown())
        {
            checkDisplayName();
            ArrayList<String> aboutLines = new ArrayList<String>();
            String aboutInfo = runtime.getAboutInfo();
            for (int nextLine = 0; nextLine < aboutInfo.length(); nextLine++)
            {
                int index = aboutInfo.indexOf('\n', nextLine);
                if (index == -1)
                {
                    index = aboutInfo.length();
                }
                aboutLines.add(aboutInfo.substring(nextLine, index));
                nextLine = index;
            }
            // Don't show hostAndPort for minimwatch
            String hostAndPort = "";
            if (!"minimwatch".equals(serverCompName))
            {
                hostAndPort = runtime.getHostAndPort();
                if (hostAndPort.startsWith("127.0.0"))
                {
                    try
                    {
                        hostAndPort = InetAddress.getLocalHost().getHostName();
                    }
                    catch (IOException e)
                    {
                        // if failure, just use the localhost address as-is
                    }
                }
            }
            view.showAboutInformation(serverDisplayName, aboutLines, hostAndPort);
        }
    }

    public void showProperties()
    {
        log.debug("ServerControl: showProperties action");
        if (!runtime.isShutdown())
        {
            checkDisplayName();
            view.showProperties(serverDisplayName, serverCompName);
        }
    }

    public void showLog()
    {
        log.debug("ServerControl: showLog action");
        if (!runtime.isShutdown())
        {
            checkDisplayName();
            int logDataLength = runtime.getLogDataLength();
            view.showLog(serverDisplayName, logDataLength);
        }
    }

    public synchronized void setRefreshing(boolean refreshing)
    {
        this.refreshing = refreshing;
    }

    /**
     * Check if an update offer should be issued. If so, a UpdateOffer object is
     * returned containing the update information. If not, null is returned.
     *
     * autoUpdate is set to true for an automatic update; otherwise it is set
     * to false.
     */
    public UpdateOffer checkUpdateOffer(boolean autoUpdate) throws RuntimeErrorException
    {
        if (runtime.isShutdown())
        {
            return null;
        }
        return doCheckUpdateOffer(autoUpdate);
    }

    /**
     * Read the 'checkedUpdates' property and return a map from update file name to
     * the information about the last update offered for it. If the packages map is
     * not null, entries for update files that are not in that map are removed from
     * the 'checkedUpdates' property; if it is null, no entries are returned.
     */
    public Map<String, String> readCheckedUpdates(Map<String, Properties> packages) throws RuntimeErrorException
    {
        String checkedUpdatesStr = null;
        if (localRuntime != null)
        {
            checkedUpdatesStr = context.getProperty("checkedUpdates", comp);
        }
        else
        {
            checkedUpdatesStr = runtime.getProperty(serverCompName, "checkedUpdates");
        }
        if (checkedUpdatesStr == null)
        {
            checkedUpdatesStr = "";
        }
        else
        {
            checkedUpdatesStr = checkedUpdatesStr.trim();
        }
        log.debug("ServerControl.readCheckedUpdates: checkedUpdates=" + checkedUpdatesStr);

        // checkedUpdatesStr contains two lines per entry: the update file name, followed
        // by the package that was offered and the time in milliseconds when it was
        // offered, separated by ';'.
        int checkedUpdatesRead = 0;
        Map<String, String> checkedUpdatesMap = new HashMap<String, String>();

        for (;;)
        {
            // search for the end of the originating update file name
            int endUpdateFileName = checkedUpdatesStr.indexOf('\n', checkedUpdatesRead);
            while (endUpdateFileName == checkedUpdatesRead)
            {
                // if the current character is a newline, then skip it until we
                //  come to a real filename
                endUpdateFileName = checkedUpdatesStr.indexOf('\n', ++checkedUpdatesRead);
            }

            if (endUpdateFileName == -1)
            {
                // if no more update files, exit the loop
                break;
            }

            // search for the end of the update offered file name
            int endUpdateOfferFileName = checkedUpdatesStr.indexOf('\n', endUpdateFileName + 1);
            if (endUpdateOfferFileName == checkedUpdatesStr.length() -1)
            {
                // a trailing newline ends the list
                break;
            }
            if (endUpdateOfferFileName == -1)
            {
                endUpdateOfferFileName = checkedUpdatesStr.length();
            }

            String updateFile = checkedUpdatesStr.substring(checkedUpdatesRead, endUpdateFileName);
            log.debug("found checkedUpdates entry for " + updateFile);
            if (packages != null)
            {
                // if the update is still in the list of available updates, save its information.
                // Otherwise, delete it from the checkedUpdates property.
                if (packages.containsKey(updateFile))
                {
                    String checkedUpdate = checkedUpdatesStr.substring(endUpdateFileName + 1, endUpdateOfferFileName);
                    log.debug("adding update to checkedUpdatesMap: updFile=" + updateFile + " lastOffer=" + checkedUpdate);
                    checkedUpdatesMap.put(updateFile, checkedUpdate);
                }
                else
                {
                    writeCheckedUpdateInfo(updateFile, "");
                }
            }

            if (endUpdateOfferFileName == checkedUpdatesStr.length())
            {
                break;
            }
            checkedUpdatesRead = endUpdateOfferFileName + 1;
        }
        return checkedUpdatesMap;
    }

    /**
     * Update the value of a 'checkedUpdates' property for an entry.
     */
    public void writeCheckedUpdateInfo(String updateFile, String updateOffer) throws RuntimeErrorException
    {
        log.debug("ServerControl.writeCheckedUpdateInfo: updateFile=" + updateFile + " updateInfo=" + updateOffer);

        String result = "";
        if (localRuntime != null)
        {
            result = context.saveProperty("checkedUpdates\n" + updateFile, updateOffer, comp);
        }
        else
        {
            result = runtime.saveProperty(serverCompName, "checkedUpdates\n" + updateFile, updateOffer);
        }
        if (!"".equals(result))
        {
            log.warning("writeCheckedUpdateInfo: " + result);
        }
    }

    public String showUpdates() throws RuntimeErrorException
    {
        log.debug("ServerControl: showUpdates action");
        if (compareVersion("0.6.1", runtimeVersion) <= 0 && !runtime.isShutdown())
        {
            checkDisplayName();
            ArrayList<String> packages = new ArrayList<String>();
            String reason = getUpdateNames(packages);
            if (reason == null)
            {
                view.showUpdates(serverDisplayName, packages);
            }
            return reason;
        }
        return null;
    }

    public void checkUpdates()
    {
        log.debug("ServerControl: checkUpdates action");
        view.checkUpdates();
    }

    public void setLogUpdates(boolean value)
    {
        log.debug("ServerControl: setLogUpdates action, logUpdates=" + value);
        logUpdates = value;
        if (runtime != null)
        {
            runtime.setLogUpdates(value);
        }
    }

    public String setProperty(String key, String value) throws RuntimeErrorException
    {
        log.debug("ServerControl: setProperty action");
        String result = "";

        // If the key begins with '.', it is a runtime property; if it contains a '.',
        // then the text before that is the component name.
        if (!runtime.isShutdown())
        {
            String service = serverCompName;
            String prop = key;

            if (prop.charAt(0) == '.')
            {
                service = null;
                prop = prop.substring(1);
            }
            else
            {
                int i = prop.indexOf('.');
                if (i > 0)
                {
                    service = prop.substring(0, i);
                    prop = prop.substring(i + 1);
                }
            }

            // optimization: don't do setProperty if no change
            String oldValue = runtime.getProperty(service, prop);
            if (oldValue == null)
            {
                oldValue = "";
            }
            if (!value.equals(oldValue))
            {
                result = runtime.setProperty(service, prop, value);
            }
        }
        return result;
    }

    public String saveProperty(String key, String value) throws RuntimeErrorException
    {
        log.debug("ServerControl: saveProperty action");
        String result = "";

        // If the key begins with '.', it is a runtime property; if it contains a '.',
        // then the text before that is the component name.
        if (!runtime.isShutdown())
        {
            String service = serverCompName;
            String prop = key;

            if (prop.charAt(0) == '.')
            {
                service = null;
                prop = prop.substring(1);
            }
            else
            {
                int i = prop.indexOf('.');
                if (i > 0)
                {
                    service = prop.substring(0, i);
                    prop = prop.substring(i + 1);
                }
            }

            // optimization: don't do saveProperty if no change
            String oldValue = runtime.getProperty(service, prop);
            if (oldValue == null)
            {
                oldValue = "";
            }
            if (!value.equals(oldValue))
            {
                result = runtime.saveProperty(service, prop, value);
            }
        }
        return result;
    }

    public String getProperty(String key) throws RuntimeErrorException
    {
        log.debug("ServerControl: getProperty action");
        String value = "";

        // If the key begins with '.', it is a runtime property; if it contains a '.',
        // then the text before that is the component name.
        if (!runtime.isShutdown())
        {
            String service = serverCompName;
            String prop = key;

            if (prop.charAt(0) == '.')
            {
                service = null;
                prop = prop.substring(1);
            }
            else
            {
                int i = prop.indexOf('.');
                if (i > 0)
                {
                    service = prop.substring(0, i);
                    prop = prop.substring(i + 1);
                }
            }
            value = runtime.getProperty(service, prop);
            if (value == null)
            {
                value = "";
            }
        }
        return value;
    }

    /**
     * Get the list of packages that are available for installation. This is
     * determined by examining the packages.properties file at the repository
     * to get the list of packages. For each package, the properties are retrieved
     * and the validatePackage() method is used to determine if the package
     * may be installed.
     */
    public String getAvailablePackages(ArrayList<String> packageMap) throws RuntimeErrorException
    {
        String reason = null;
        String urlStr = getResourcePrefix() + "packages/" + "packages.properties";
        Properties packagesProps = new Properties();
        reason = urlLoadProperties(urlStr, packagesProps);
        if (reason != null)
        {
            return reason;
        }
        String packagesList = packagesProps.getProperty(".packages");
        if (packagesList == null || "".equals(packagesList))
        {
            // no packages available!
            return reason;
        }

        // get the list of all packages in the system. Older runtimes can only
        // return the status of all packages.
        Map<String, Properties> lansaLorAllPackages = null;
        if (compareVersion("0.6.105", runtimeVersion) <= 0)
        {
            // if a version of LansaLor that supports filtering, just get
            // the package and useful property names
            lansaLorAllPackages = getAllPackagesMap(".name,.version,.update,.updatePackage");
        }
        else
        {
            // get only the package names and status
            lansaLorAllPackages = getAllPackageStatusMap();
        }

        int index = 0;
        for (;;)
        {
            int nextIndex = packagesList.indexOf(',', index);
            if (nextIndex == -1)
            {
                // End of list reached
                nextIndex = packagesList.length();
            }

            String packageName = packagesList.substring(index, nextIndex).trim();
            urlStr = getResourcePrefix() + "packages/" + packageName + ".jmpkg";
            Properties props = new Properties();
            reason = urlLoadProperties(urlStr, props);
            if (reason != null)
            {
                // problem reading property file
                break;
            }

            // if a package can be installed, add it to the list of candidates
            if (validatePackage(packageName, props) && isPackageRequired(packageName, lansaLorAllPackages))
            {
                packageMap.add(packageName);
            }
            index = nextIndex + 1;
            if (index >= packagesList.length())
            {
                break;
            }
        }
        return reason;
    }

    /**
     * Get list of installed packages from runtime
     * 
     * @param installed 
     * @return error message or null if ok
     */
    public String getInstalledPackages(ArrayList<String> installed)
    {
        String allPackageStatus;
        try {
            allPackageStatus = runtime.getAllPackageStatus();
        }
        catch (RuntimeErrorException ex) {
            return ex.getMessage();
        }
        log.debug("getInstalledPackages: allPackageStatus=" + allPackageStatus);
        
        // Each package record has three comma-separated fields, and the first and third are shown.
        // "a,1,Active,b,2,Inactive" gives "a  Active" and "b  Inactive". A trailing record with
        // fewer than two commas is dropped, and an empty status gives no entries.
        int p1 = 0;
        for (;;) {
            int p2 = allPackageStatus.indexOf(',', p1);
            if (p2 == -1) break;
            int p3 = allPackageStatus.indexOf(',', p2+1);
            if (p3 == -1) break;
            int p4 = allPackageStatus.indexOf(',', p3+1);
            if (p4 == -1) p4 = allPackageStatus.length();
            String packageName = allPackageStatus.substring(p1, p2);
            String status = allPackageStatus.substring(p3+1, p4);
            installed.add(packageName + "  " + status);
            p1 = p4 + 1;
        }
        
        return null;
    }
    
    /**
     * Install the package
     */
    public void installPackage(String packageName, String existingPackage, boolean useProxy) throws RuntimeErrorException
    {
        if (useProxy)
        {
            HTTPContext httpContext = null;
            try
            {
                httpContext = (HTTPContext) context.getService(
                        "org.midaza.lib.HTTPService", HTTPContext.class);

                String currentPath = "minimproxy" + getUniqueIndex();
                ProxyRequestHandler proxyRequestHandler = new ProxyRequestHandler(httpContext, getResourcePrefix(), programName + "/" + fullVersion, log);

                httpContext.setPath(currentPath, proxyRequestHandler);

                OhNetActions ohNetService = (OhNetActions) context.getService(
                        "org.midaza.lib.OhNetService", OhNetActions.class);
                String hostAddress = ohNetService.getControlPointInetAddress().getHostAddress();
                int port = httpContext.getPort();

                String url = "http://" + hostAddress + ":" + port + "/" + currentPath + "/";

                runtime.installPackage(packageName, url + "packages/", url + "modules/", existingPackage);
            }
            finally
            {
                if (httpContext != null)
                {
                    httpContext.dispose();
                }
            }
        }
        else
        {
            runtime.installPackage(packageName,
                                   getResourcePrefix() + "packages/",
                                   getResourcePrefix() + "modules/",
                                   existingPackage);
        }
    }

    /**
     * Get the license info for a package to determine if it must be presented to the
     * user for approval. This presentation is unnecessary if the package license
     * version is specified and is the same as the license version of the installed
     * package in the same family that takes precedence.
     *
     * Returns a non-null string containing an error message if the package properties
     * cannot be read or the license was not accepted.
     */
    public String checkPackageLicense(String packageName)
    {
        String reason = null;
        String urlStr = getResourcePrefix() + "packages/" + packageName + ".jmpkg";
        Properties props = new Properties();
        reason = urlLoadProperties(urlStr, props);
        if (reason != null)
        {
            return reason;
        }

        String licenseText = props.getProperty(".licenseHTML");
        if (licenseText == null)
        {
            licenseText = props.getProperty(".license");
        }
        if (licenseText != null)
        {
            boolean approved = false;
            String licenseVersion = props.getProperty(".licenseVersion");
            if (licenseVersion != null)
            {
                // if the license version of the package in the same family that takes precedence
                // is the same as the '.licenseVersion' property of this package, then the
                // license has already been accepted under a different package; no need to
                // put up the license again.
                String packageLicenses = null;
                try
                {
                    packageLicenses = runtime.getAllPackageProperties(".licenseVersion");
                }
                catch (RuntimeErrorException e)
                {
                }
                if (packageLicenses != null)
                {
                    // scan for the package family; this has the format 'package1,version1,licenseVersion1,
                    // package2,version2,licenseVersion2,..
                    String targetVersion = null;
                    String targetLicenseVersion = null;
                    String packageKey = getPackageKey(packageName);
                    int index = 0;
                    while (index < packageLicenses.length())
                    {
                        int nextIndex = packageLicenses.indexOf(',', index);
                        if (nextIndex == -1)
                        {
                            break;
                        }
                        String candidatePackage = packageLicenses.substring(index, nextIndex).trim();
                        index = nextIndex + 1;

                        nextIndex = packageLicenses.indexOf(',', index);
                        if (nextIndex == -1)
                        {
                            break;
                        }
                        String candidateVersion = packageLicenses.substring(index, nextIndex).trim();
                        index = nextIndex + 1;

                        nextIndex = packageLicenses.indexOf(',', index);
                        if (nextIndex == -1)
                        {
                            // last entry in the list
                            nextIndex = packageLicenses.length();
                        }
                        String candidateLicenseVersion = packageLicenses.substring(index, nextIndex).trim();
                        index = nextIndex + 1;

                        String candidateKey = getPackageKey(candidatePackage);
                        if (packageKey.equals(candidateKey))
                        {
                            if (packageHasPrecedence(candidateVersion, targetVersion))
                            {
                                targetVersion = candidateVersion;
                                if (!"".equals(candidateLicenseVersion))
                                {
                                    targetLicenseVersion = candidateLicenseVersion;
                                }
                            }
                        }
                    }
                    if (licenseVersion.equals(targetLicenseVersion))
                    {
                        approved = true;
                    }
                }
            }
            if (!approved)
            {
                // GUI license check
                String productName = props.getProperty(".name");
                String updateFilePackageName = props.getProperty(".updatePackage");
                if ("lansalor-*".equals(updateFilePackageName))
                {
                    // The package is a server update: use the server product name and
                    // the version of the running server.
                    productName = "LansaLor";
                    String serverVersion = null;
                    try
                    {
                        serverVersion = runtime.getProperty(null, "version");
                    }
                    catch (RuntimeErrorException e)
                    {
                    }
                    if (serverVersion != null && !"".equals(serverVersion))
                    {
                        licenseText = productName + " " + serverVersion + ", " + licenseText;
                    }
                }
                else
                {
                    String version = props.getProperty(".version");
                    if (productName != null && version != null)
                    {
                        String firstLine = productName + " " + version + ", ";

                        // only add the product name/version if not already present.
                        if (!licenseText.startsWith(firstLine))
                        {
                            licenseText = firstLine + licenseText;
                        }
                    }
                }
                approved = view.approvePackageLicense((productName != null) ? productName : packageName, licenseText);
                if (!approved)
                {
                    reason = "Package license was not accepted.";
                }
            }
        }
        return reason;
    }

    /**
     * Get the '.licenseVersion' property for the server. This can be either a newly installed
     * version of the server or the original version.
     *
     * @return the '.licenseVersion' property for the package
     */
    public String getServerLicenseVersion()
    {
        if (serverLicenseVersion == null)
        {
            readServerLicenseInfo();
        }
        if (serverLicenseVersion == null)
        {
            try
            {
                serverLicenseVersion = runtime.getProperty(serverCompName, "licenseVersion");
            }
            catch (RuntimeErrorException e)
            {
            }
        }
        return serverLicenseVersion;
    }

    /**
     * Get the '.licenseHTML' or '.license' property for the server. This can be either
     * from a newly installed version of the server or the original version.
     *
     * @return the '.licenseHTML' or '.license' property for the package
     */
    public String getServerLicense()
    {
        if (serverLicenseVersion == null)
        {
            readServerLicenseInfo();
        }
        if (serverLicense == null)
        {
            try
            {
                serverLicense = runtime.getProperty(serverCompName, "licenseHTML");
            }
            catch (RuntimeErrorException e)
            {
            }
        }
        return serverLicense;
    }

    private void readServerLicenseInfo()
    {
        // look for the license version and license of the server package that takes precedence
        String packageLicenses = null;
        try
        {
            packageLicenses = runtime.getAllPackageProperties(".licenseVersion");
        }
        catch (RuntimeErrorException e)
        {
        }
        if (packageLicenses != null)
        {
            // the list has the format 'package1,version1,licenseVersion1,package2,version2,licenseVersion2,..'
            String serverPackage = null;
            String serverPackageVersion = null;
            String serverPackageLicenseVersion = "";
            int index = 0;
            while (index < packageLicenses.length())
            {
                int nextIndex = packageLicenses.indexOf(',', index);
                if (nextIndex == -1)
                {
                    break;
                }
                String candidatePackage = packageLicenses.substring(index, nextIndex).trim();
                index = nextIndex + 1;

                nextIndex = packageLicenses.indexOf(',', index);
                if (nextIndex == -1)
                {
                    break;
                }
                String candidateVersion = packageLicenses.substring(index, nextIndex).trim();
                index = nextIndex + 1;

                nextIndex = packageLicenses.indexOf(',', index);
                if (nextIndex == -1)
                {
                    // last entry in the list
                    nextIndex = packageLicenses.length();
                }
                String candidateLicenseVersion = packageLicenses.substring(index, nextIndex).trim();
                index = nextIndex + 1;

                if ("lansalor-*".equals(getPackageKey(candidatePackage))
                        && packageHasPrecedence(candidateVersion, serverPackageVersion))
                {
                    serverPackage = candidatePackage;
                    serverPackageVersion = candidateVersion;
                    serverPackageLicenseVersion = candidateLicenseVersion;
                }
            }

            if (!"".equals(serverPackageLicenseVersion))
            {
                String licenseText = "";
                try
                {
                    licenseText = runtime.getPackageProperty(serverPackage, ".licenseHTML");
                }
                catch (RuntimeErrorException e)
                {
                }
                if ("".equals(licenseText))
                {
                    try
                    {
                        licenseText = runtime.getPackageProperty(serverPackage, ".license");
                    }
                    catch (RuntimeErrorException e)
                    {
                    }
                }
                if (!"".equals(licenseText))
                {
                    serverLicenseVersion = serverPackageLicenseVersion;
                    String serverVersion = null;
                    try
                    {
                        serverVersion = runtime.getProperty(null, "version");
                    }
                    catch (RuntimeErrorException e)
                    {
                    }
                    if (serverVersion != null && !"".equals(serverVersion))
                    {
                        licenseText = "LansaLor " + serverVersion + ", " + licenseText;
                    }
                    serverLicense = licenseText;
                }
            }
        }
    }

    /**
     * Check that the server license has been accepted, asking the user to approve
     * it if necessary.
     *
     * @return true if the license is accepted or no check is needed; false otherwise
     */
    public boolean checkServerLicense()
    {
        if (!serverLicenseAccepted)
        {
            if (!view.serverLicenseCheck())
            {
                return true;
            }
            if (serverCompName == null)
            {
                return true;
            }
            String licenseVersion = getServerLicenseVersion();
            if (licenseVersion == null)
            {
                return true;
            }
            String acceptedVersion = null;
            try
            {
                acceptedVersion = runtime.getProperty(serverCompName, "license");
            }
            catch (RuntimeErrorException e)
            {
            }
            serverLicenseAccepted = licenseVersion.equals(acceptedVersion);
        }
        if (!serverLicenseAccepted)
        {
            String licenseText = getServerLicense();
            if (licenseText == null)
            {
                return true;
            }
            if (view.approvePackageLicense(getServerDisplayName(), licenseText))
            {
                setServerLicenseAccepted();
            }
        }
        return serverLicenseAccepted;
    }

    /**
     * This method tests if a package version takes precedence over an existing
     * package version. It does if there is no existing version, if only the new
     * version is 'Active', or if both are 'Active' and only the existing one
     * is also 'Original'.
     *
     * @param newPackageVersion       the new version of the package
     * @param existingPackageVersion  the version that already exists; this may be null
     * @return true if the new version takes precedence
     */
    private boolean packageHasPrecedence(String newPackageVersion, String existingPackageVersion)
    {
        boolean result = false;
        if (existingPackageVersion == null)
        {
            result = true;
        }
        else if (newPackageVersion.contains("Active") && !existingPackageVersion.contains("Active"))
        {
            result = true;
        }
        else if (newPackageVersion.contains("Active") && !newPackageVersion.contains("Original") &&
                 existingPackageVersion.contains("Active") && existingPackageVersion.contains("Original"))
        {
            result = true;
        }
        return result;
    }

    /*
     * The server license is accepted when the user approves the license
     * and the Minim server is told to accept that license.
     */
    private void setServerLicenseAccepted()
    {
        serverLicenseAccepted = true;
        if (serverCompName != null && serverLicenseVersion != null)
        {
            String result = "";
            try
            {
                result = runtime.saveProperty(serverCompName, "license", serverLicenseVersion);
            }
            catch (RuntimeErrorException e)
            {
                // shouldn't happen unless server goes away
            }
            if (!"".equals(result))
            {
                log.warning("setServerLicenseAccepted: " + result);
            }
        }
    }

    /**
     * Check if an update to the server exists. The first step taken is to find
     * all of the active packages in the system and assemble information about
     * those packages to aid in the update process. For each unique update, a
     * search is then made to determine if a package update is relevant. That
     * update is added to the returned list of update names.
     */
    public String getUpdateNames(ArrayList<String> names) throws RuntimeErrorException
    {
        log.debug("getUpdateNames: getting update list");
        if (compareVersion("0.6.1", runtimeVersion) <= 0)
        {
            // get the list of all packages in the system
            Map<String, Properties> lansaLorAllPackages = getAllPackagesMap(".name,.version,.update,.updatePackage");

            // go through the list of packages to find out which ones need to be updated
            String updatePackage = null;
            Map<String, Properties> lansaLorUpdates = getUpdatesMap(lansaLorAllPackages);
            for (String updateFile : lansaLorUpdates.keySet())
            {
                ArrayList<String> packageNames = null;
                try
                {
                    packageNames = getUpdatePackages(updateFile);
                }
                catch (RepositoryException e)
                {
                    log.debug(e.getMessage());
                    return e.getMessage();
                }

                boolean updateRequired = false;
                for (int index = 0; index < packageNames.size(); index++)
                {
                    String candidatePackage = packageNames.get(index);

                    // if an update package is the same as one that is already installed, then
                    // this package does not need to be updated.
                    if (isPackageRequired(candidatePackage, lansaLorAllPackages))
                    {
                        // look at the properties for this package to determine if an
                        // update is required
                        Properties pkgProps = null;
                        try
                        {
                            pkgProps = getUpdatePackageProperties(candidatePackage);
                        }
                        catch (RepositoryException e)
                        {
                            log.debug(e.getMessage());
                            return e.getMessage();
                        }

                        if (validatePackage(candidatePackage, pkgProps))
                        {
                            updateRequired = true;
                            updatePackage = candidatePackage;
                            break;
                        }
                    }
                }
                if (updateRequired)
                {
                    names.add(updatePackage);
                }
            }
        }
        log.debug("getUpdateNames: returned updateNames=" + names);
        return null;
    }

    /**
     * Check the '.autoUpdate' property in the mapspace
     *
     * @return true if autoUpdate is set; false otherwise
     */
    public boolean checkAutoUpdate()
    {
        if (localRuntime == null)
        {
            // this should never be called without a local runtime
            log.error("checkAutoUpdate called with localRuntime == null");
        }

        boolean autoUpdate = false;
        String value = localRuntime.getProperty(null, "autoUpdate");
        if (value != null && !"".equals(value))
        {
            if ("true".equals(value))
            {
                autoUpdate = true;
            }
            else if ("false".equals(value))
            {
                autoUpdate = false;
            }
            else
            {
                log.error(programName + ": incorrect value for property '.autoUpdate'");
            }
        }
        else
        {
            // autoUpdate is enabled by default
            autoUpdate = true;
            localRuntime.setProperty(null, "autoUpdate", "true");
        }
        return autoUpdate;
    }

    /**
     * Perform an auto-installation of an update to the program if available. This will
     * loop until no updates are remaining.
     *
     * @return true if program was updated; false otherwise
     */
    public boolean installAutoUpdate()
    {
        if (localRuntime == null)
        {
            // this should never be called without a local runtime
            log.error("installAutoUpdate called with localRuntime == null");
        }

        boolean updated = false;
        try
        {
            // loop until no more updates are available
            for (;;)
            {
                UpdateOffer updateOffer = checkUpdateOffer(true);
                if (updateOffer == null)
                {
                    break;
                }

                // get package and install info
                String newPackage = updateOffer.getUpdatePackageProps().getProperty(".package");

                try
                {
                    log.debug("installAutoUpdate: installing package '" + newPackage + "'");
                    installPackage(newPackage, null, false);
                    updated = true;
                    view.infoMessage("autoUpdate: installed package '" + newPackage + "'");
                }
                catch (RuntimeActionException e)
                {
                    // code 844 gives the installed package that the new package replaces
                    if (e.getCode() == 844)
                    {
                        String oldPackage = e.getFormatValue(0);
                        log.debug("installAutoUpdate: installing package '" + newPackage + "' replacing '" + oldPackage + "'");
                        installPackage(newPackage, oldPackage, false);
                        updated = true;
                        view.infoMessage("autoUpdate: installed package '" + newPackage + "' replacing '" + oldPackage + "'");
                    }
                    else
                    {
                        throw e;
                    }
                }
            }

            // if runtime updated, then automatically relaunch
            if (updated)
            {
                view.infoMessage("autoUpdate: relaunching runtime");

                // use the current '.lansalor.startupScan' property to set
                // '.lansalor.relaunchScan' for the relaunch: no scan only if
                // startupScan is "false".
                String startupScan = getProperty("lansalor.startupScan");
                saveProperty("lansalor.relaunchScan", "false".equals(startupScan) ? "false" : "true");
                localRuntime.relaunchRuntime();
            }
        }
        catch (RuntimeErrorException e)
        {
        }
        return updated;
    }

    /**
     * Check the '.updateReminder' property in the mapspace
     */
    public void checkUpdateReminderProperty()
    {
        int reminderPeriod = 1;
        String value = localRuntime.getProperty(null, "updateReminder");
        if (value != null && !"".equals(value))
        {
            try
            {
                reminderPeriod = Integer.parseInt(value);
                if (reminderPeriod < 1 || reminderPeriod > 30)
                {
                    log.error(programName + ": incorrect value for property '.updateReminder'");
                }
            }
            catch (NumberFormatException e)
            {
                log.error(programName + ": incorrect number format for property '.updateReminder'");
                reminderPeriod = 1;
            }
        }
        else
        {
            // '.updateReminder' setting is 1 by default
            localRuntime.setProperty(null, "updateReminder", "" + reminderPeriod);
        }
        log.debug(".updateReminder setting is " + reminderPeriod);
    }


    public String getNewVersion()
    {
        synchronized (this)
        {
            if (newVersion != null)
            {
                return newVersion;
            }
        }

        String thisProgName;
        try
        {
            thisProgName = runtime.getProperty(null, "programName");
        }
        catch (RuntimeErrorException e1)
        {
            return null;
        }
        String newVersion = getProgramProperty(thisProgName, ".newVersion");
        if ("".equals(newVersion))
        {
            String updateFile = getProgramProperty(thisProgName, ".update");
            try
            {
                newVersion = getNewVersionProperty(updateFile);
            }
            catch (RepositoryException e)
            {
                log.debug(e.getMessage());
                return "";
            }
        }
        synchronized (this)
        {
            if (this.newVersion == null)
            {
                this.newVersion = newVersion;
            }
        }
        return this.newVersion;
    }


    public void checkNewVersion()
    {
        log.debug("ServerControl: checkNewVersion action");
        if (runtime.isShutdown() || !view.newVersionCheck())
        {
            return;
        }

        String lastNewVersionCheck = null;
        if (localRuntime != null)
        {
            lastNewVersionCheck = context.getProperty("lastNewVersionCheck", comp);
        }
        else
        {
            try
            {
                lastNewVersionCheck = runtime.getProperty(serverCompName, "lastNewVersionCheck");
            }
            catch (RuntimeErrorException e)
            {
                // shouldn't happen unless server terminated
            }
        }
        long lastCheckTime = 0;
        if (lastNewVersionCheck != null && !"".equals(lastNewVersionCheck))
        {
            try
            {
                lastCheckTime = Long.parseLong(lastNewVersionCheck);
            }
            catch (NumberFormatException e)
            {
            }
        }
        long currentTime = System.currentTimeMillis();
        if (currentTime > lastCheckTime + 24*60*60*1000)
        {
            // Write out the current time immediately so the check is not repeated
            // for a day, even if the new version check fails.
            if (localRuntime != null)
            {
                context.setProperty("lastNewVersionCheck", Long.toString(currentTime), comp);
            }
            else
            {
                try
                {
                    runtime.setProperty(serverCompName, "lastNewVersionCheck", Long.toString(currentTime));
                }
                catch (RuntimeErrorException e)
                {
                    // shouldn't happen unless server terminated
                }
            }

            String newVersion = getNewVersion();
            if (!"".equals(newVersion))
            {
                String programName = null;
                String version = null;
                if (localRuntime != null)
                {
                    programName = this.programName;
                    version = this.programVersion;
                }
                else
                {
                    try
                    {
                        programName = runtime.getProperty(null, "programName");
                        version = runtime.getProperty(null, "version");
                    }
                    catch (RuntimeErrorException e)
                    {
                    }
                }
                if (programName != null && version != null)
                {
                    // GUI dialog to tell the user about the new version.
                    checkDisplayName();
                    view.showNewVersion(serverDisplayName, programName, version, newVersion);
                }
            }
        }
    }



    //-------------------------------------------------------------------------------------
    //  Update checking
    //-------------------------------------------------------------------------------------

    /**
     * Find the first update to offer, checking the update for this program first.
     */
    private UpdateOffer doCheckUpdateOffer(boolean autoUpdate) throws RuntimeErrorException
    {
        // get the list of all packages in the system
        Map<String, Properties> allPackages = getAllPackagesMap(".name,.version,.update,.updatePackage");

        // go through the list of active packages to find out which ones need to be updated.
        // checkedUpdates is null for an auto update.
        Map<String, Properties> updatesMap = getUpdatesMap(allPackages);
        Map<String, String> checkedUpdates = (autoUpdate) ? null : readCheckedUpdates(updatesMap);

        // Find the update for this program, since it should be checked first.
        String programUpdateFile = null;
        Properties minimAppProps = null;
        String programName = runtime.getProperty(null, "programName");
        if (!"".equals(programName))
        {
            for (Map.Entry<String, Properties> entry : updatesMap.entrySet())
            {
                String updFile = entry.getKey();
                Properties props = entry.getValue();
                String updName = props.getProperty(".name");
                if (programName.equals(updName))
                {
                    programUpdateFile = updFile;
                    minimAppProps = props;
                    break;
                }
            }
        }

        // process the program update first
        if (programUpdateFile != null)
        {
            UpdateOffer updateOffer = checkOffer(programUpdateFile, minimAppProps, allPackages, checkedUpdates, autoUpdate);
            if (updateOffer != null)
            {
                return updateOffer;
            }
        }

        // process the remaining packages
        for (Map.Entry<String, Properties> entry : updatesMap.entrySet())
        {
            String updFile = entry.getKey();
            if (!updFile.equals(programUpdateFile))
            {
                UpdateOffer updateOffer = checkOffer(updFile, entry.getValue(), allPackages, checkedUpdates, autoUpdate);
                if (updateOffer != null)
                {
                    return updateOffer;
                }
            }
        }
        return null;
    }

    /**
     * Check whether an update should be offered for an update file: a required and valid
     * package must exist, its update must not be disabled and, unless this is an auto
     * update, it must not have been offered within the reminder period.
     *
     * @return an Update Offer, or null if none
     */
    private UpdateOffer checkOffer(String updateFile, Properties updateProps, Map<String, Properties> allPackages, Map<String, String> checkedUpdates, boolean autoUpdate) throws RuntimeErrorException
    {
        log.debug("ServerControl.checkOffer: updateFile=" + updateFile);

        ArrayList<String> packageNames = null;
        try
        {
            packageNames = getUpdatePackages(updateFile);
        }
        catch (RepositoryException e)
        {
            log.debug(e.getMessage());
            return null;
        }

        for (int index = 0; index < packageNames.size(); index++)
        {
            String candidatePackage = packageNames.get(index);

            // if an update package is the same as one that is already installed, then
            // this package does not need to be updated.
            if (isPackageRequired(candidatePackage, allPackages))
            {
                Properties pkgProps = null;
                try
                {
                    pkgProps = getUpdatePackageProperties(candidatePackage);
                }
                catch (RepositoryException e)
                {
                    log.debug(e.getMessage());
                    return null;
                }

                if (validatePackage(candidatePackage, pkgProps))
                {
                    boolean updateOffer = true;

                    if (autoUpdate)
                    {
                        updateOffer = !localRuntime.isUpdateDisabled(candidatePackage);
                    }
                    else
                    {
                        // get the list of minim packages that have update checks disabled
                        String disabledUpdates = null;
                        try
                        {
                            disabledUpdates = runtime.getProperty(null, "updateDisabled");
                        }
                        catch (RuntimeErrorException e)
                        {
                            // this shouldn't happen unless server shuts down
                        }

                        // skip the update if it has been disabled
                        updateOffer = true;
                        if (disabledUpdates != null && listContains(disabledUpdates, candidatePackage))
                        {
                            updateOffer = false;
                        }

                        // if an update is offered, check for time-out
                        if (updateOffer)
                        {
                            // get last update offered for this update file and the time.
                            String lastUpdateOffered = "";
                            long lastUpdateOfferTime = 0;
                            String updateInfo = checkedUpdates.get(updateFile);
                            if (updateInfo != null)
                            {
                                int semicolonIndex = updateInfo.indexOf(';');
                                if (semicolonIndex >= 0)
                                {
                                    lastUpdateOffered = updateInfo.substring(0, semicolonIndex);
                                    lastUpdateOfferTime = getTimeValue(updateInfo.substring(semicolonIndex + 1));
                                }
                            }

                            // if this package was already offered, only offer it again after
                            // the reminder period
                            if (candidatePackage.equals(lastUpdateOffered))
                            {
                                int updateReminder = 1;
                                String updateReminderStr = null;
                                try
                                {
                                    updateReminderStr = runtime.getProperty(null, "updateReminder");
                                }
                                catch (RuntimeErrorException e)
                                {
                                    // this shouldn't happen unless server shuts down
                                }
                                if (updateReminderStr != null && !"".equals(updateReminderStr))
                                {
                                    try
                                    {
                                        int updateReminderInt = Integer.parseInt(updateReminderStr);
                                        if (updateReminderInt >= 1 && updateReminderInt <= 30)
                                        {
                                            updateReminder = updateReminderInt;
                                        }
                                    }
                                    catch (NumberFormatException e)
                                    {
                                    }
                                }
                                log.debug("checkOffer: updateReminder setting is " + updateReminder);
                                if (System.currentTimeMillis() <= lastUpdateOfferTime + updateReminder * 1000L * 60 * 60 * 24)
                                {
                                    updateOffer = false;
                                }
                            }
                        }
                    }
                    if (updateOffer)
                    {
                        String packageName = updateProps.getProperty(".package");
                        log.debug("checkOffer: offering update " + candidatePackage + " for package " + packageName);
                        checkDisplayName();
                        return new UpdateOffer(serverDisplayName, updateProps, pkgProps, updateFile, this, log);
                    }
                    else
                    {
                        break;
                    }
                }
            }
        }
        return null;
    }

    private boolean listContains(String listStr, String name)
    {
        for (int index = 0; index < listStr.length(); )
        {
            int nextIndex = listStr.indexOf(',', index);
            if (nextIndex == -1)
            {
                nextIndex = listStr.length();
            }
            String str = listStr.substring(index, nextIndex);
            if (name.equals(str))
            {
                return true;
            }
            index = nextIndex + 1;
        }
        return false;
    }

    private ArrayList<String> parseCommaList(String listStr)
    {
        ArrayList<String> nameList = new ArrayList<String>();
        for (int index = 0; index < listStr.length(); )
        {
            int nextIndex = listStr.indexOf(',', index);
            if (nextIndex == -1)
            {
                nextIndex = listStr.length();
            }
            String str = listStr.substring(index, nextIndex);
            nameList.add(str);
            index = nextIndex + 1;
        }
        return nameList;
    }

    /**
     * Check if a package needs to be installed. It does not if the same package is
     * already installed, or if an installed package of the same family that is not
     * removed has the same or a newer version.
     */
    private boolean isPackageRequired(String packageName, Map<String, Properties> allPackages)
    {
        log.debug("ServerControl.isPackageRequired: packageName=" + packageName);
        // See if the exact same package is already installed; if so, don't re-install.
        if (allPackages.containsKey(packageName))
        {
            log.debug("isPackageRequired: " + packageName + " is already installed");
            return false;
        }

        // Get the package key and version for the passed-in package
        String packageKey = getPackageKey(packageName);
        String packageVersion = getPackageVersion(packageName);

        // Look through all installed packages to find out if the package is older
        for (Map.Entry<String, Properties> entry : allPackages.entrySet())
        {
            Properties props = entry.getValue();
            String status = props.getProperty(".status");
            if (status.contains("Removed"))
            {
                // if a package is present but marked as 'Removed', don't use it in the comparison
                continue;
            }

            String candidateFile = entry.getKey();
            String candidateKey = getPackageKey(candidateFile);
            if (packageKey.equals(candidateKey))
            {
                String candidateVersion = getPackageVersion(candidateFile);
                if (packageVersion != null && candidateVersion != null && compareVersion(candidateVersion, packageVersion) >= 0)
                {
                    log.debug("isPackageRequired: " + packageName + " is older than an installed package");
                    return false;
                }
            }
        }
        log.debug("isPackageRequired: " + packageName + " is required");
        return true;
    }

    /**
     * Convert a numeric string to a time value. An error returns a zero value.
     */
    private long getTimeValue(String timeStr)
    {
        if ("".equals(timeStr.trim()))
        {
            return 0;
        }

        long value = 0;
        try
        {
            value = Long.parseLong(timeStr);
            if (value < 0)
            {
                value = 0;
            }
        }
        catch (NumberFormatException e)
        {
            value = 0;
        }
        return value;
    }

    /**
     * Get from LansaLor the named properties for all packages in the mapspace.
     */
    private Map<String, Properties> getAllPackagesMap(String propertyList) throws RuntimeErrorException
    {
        String allPackageProperties = runtime.getAllPackageProperties(propertyList);

        ArrayList<String> propertyNames = parseCommaList(propertyList);

        Map<String, Properties> packageMap = new HashMap<String, Properties>();

        int index = 0;
        Properties currentProps = null;
        String currentPackage = null;
        while (true)
        {
            currentProps = new Properties();

            // the names should end with a comma character!
            int nextIndex = allPackageProperties.indexOf(',', index);
            if (nextIndex == -1)
            {
                // End of list reached
                break;
            }
            currentPackage = allPackageProperties.substring(index, nextIndex);
            currentProps.setProperty(".package", currentPackage);

            // get the status followed by the property list corresponding to 'propertyNames'
            index = nextIndex + 1;
            nextIndex = allPackageProperties.indexOf(',', index);
            if (nextIndex == -1)
            {
                // End of list reached (this should be an error because it does
                // not correspond the propertyNames list, but handle it anyway)
                break;
            }
            currentProps.setProperty(".status", allPackageProperties.substring(index, nextIndex));

            int passedPropertyIndex = 0;
            for (; passedPropertyIndex < propertyNames.size() && nextIndex != -1; passedPropertyIndex++)
            {
                index = nextIndex + 1;
                nextIndex = allPackageProperties.indexOf(',', index);
                // at the end of the list, the value runs to the end of the string
                int endIndex = (nextIndex == -1) ? allPackageProperties.length() : nextIndex;
                String propertyName = propertyNames.get(passedPropertyIndex);
                String propertyValue = allPackageProperties.substring(index, endIndex);
                currentProps.setProperty(propertyName, propertyValue);
            }

            // check for end of list
            if (passedPropertyIndex < propertyNames.size())
            {
                // either an end of list was reached or an error occurred because the
                // list size doesn't correspond to the propertyNames list.
                break;
            }

            // add this package's properties to the list
            packageMap.put(currentPackage, currentProps);

            // see if the end of the list was reached
            if (nextIndex == -1)
            {
                break;
            }
            index = nextIndex + 1;
        }

        return packageMap;
    }

    /**
     * Get from LansaLor the status for all packages in the mapspace
     */
    private Map<String, Properties> getAllPackageStatusMap() throws RuntimeErrorException
    {
        String allPackageStatus = runtime.getAllPackageStatus();
        Map<String, Properties> packageMap = new HashMap<String, Properties>();

        int index = 0;
        Properties currentProps = null;
        String currentPackage = null;
        while (true)
        {
            currentProps = new Properties();

            // the names should end with a comma character!
            int nextIndex = allPackageStatus.indexOf(',', index);
            if (nextIndex == -1)
            {
                // End of list reached
                break;
            }
            currentPackage = allPackageStatus.substring(index, nextIndex);
            currentProps.setProperty(".package", currentPackage);

            // get the name followed by the status
            index = nextIndex + 1;
            nextIndex = allPackageStatus.indexOf(',', index);
            if (nextIndex == -1)
            {
                // End of list reached (this should be an error because it does
                // not correspond to package/name/status triplet)
                break;
            }
            currentProps.setProperty(".name", allPackageStatus.substring(index, nextIndex));

            index = nextIndex + 1;
            nextIndex = allPackageStatus.indexOf(',', index);
            if (nextIndex == -1)
            {
                // last entry in the list
                nextIndex = allPackageStatus.length();
            }
            currentProps.setProperty(".status", allPackageStatus.substring(index, nextIndex));

            // add this package's properties to the list
            packageMap.put(currentPackage, currentProps);

            index = nextIndex + 1;
        }

        return packageMap;
    }

    /**
     * Create a map of all updates. On input, the packages parameter is the map of all packages.
     * The return parameter is the map of all updates - one entry per '.update' filename, for
     * the newest package with that update. The entries in this hash map are a Properties
     * object with the following properties set in it:
     *
     *  package
     *  name
     *  version
     *  update
     *  updatePackage
     */
    private Map<String, Properties> getUpdatesMap(Map<String, Properties> packages)
    {
        Map<String, Properties> packageMap = new HashMap<String, Properties>();
        for (Properties props : packages.values())
        {
            String packageName = props.getProperty(".package");
            String status = props.getProperty(".status");
            String productName = props.getProperty(".name");
            String version = props.getProperty(".version");
            String update = props.getProperty(".update");
            String updatePackage = props.getProperty(".updatePackage");

            // A package can be updated if it has an update route, no update package, and is
            // either active and not removed, or installed
           if ("".equals(updatePackage) && !"".equals(update)
                   && (status.contains("Active") && !status.contains("Removed") || status.contains("Installed")))
           {
                Properties updateProps = packageMap.get(update);
                if (updateProps == null || compareVersion(updateProps.getProperty(".version"), version) < 0)
                {
                    updateProps = new Properties();
                    updateProps.setProperty(".package", packageName);
                    updateProps.setProperty(".name", productName);
                    updateProps.setProperty(".version", version);
                    updateProps.setProperty(".update", update);
                    updateProps.setProperty(".updatePackage", updatePackage);
                    packageMap.put(update, updateProps);
                }
           }
        }
        return packageMap;
    }

    /**
     * Check the ".requires" and ".conflict" fields to see if the package is a candidate for installation.
     *
     * @param packageName  the name of the package being installed
     * @param pkgProps  the package properties for the package being installed
     */
    private boolean validatePackage(String packageName, Properties pkgProps) throws RuntimeErrorException
    {
        String requires = pkgProps.getProperty(".requires", "");
        String conflict = pkgProps.getProperty(".conflict", "");
        try
        {
            if (compareVersion("0.6.1", runtimeVersion) <= 0)
            {
                runtime.checkPackage(packageName, requires, conflict);
                return true;
            }

            // older runtimes: only accept minimstreamer 0.3 packages that don't
            // require lansalor 0.8 or later
            log.debug("validatePackage: doing local check for package " + packageName + " requires=" + requires);
            if (!packageName.startsWith("minimstreamer-0.3."))
                return false;
            if (!requires.contains("{ge}lansalor-0.8."))
            {
                return true;
            }
        }
        catch (RuntimeActionException e)
        {
            // package requirements were not met
        }
        catch (RuntimeErrorException e)
        {
            throw e;
        }
        return false;
    }

    private void fatalError(Throwable e)
    {
        // An ActionException is rethrown as is. Anything else is unexpected, so
        // report it and convert it to an ActionException.
        if (e instanceof ActionException)
            throw (ActionException) e;
        log.reportException(e);
        throw new ActionException(e);
    }

    /**
     * Get a new index for a unique proxy path.
     */
    private synchronized int getUniqueIndex()
    {
        return ++uniqueIndex;
    }

    /**
     * It is possible to have more than one server component in a MidaZa system
     * so when the server component is first noted, it is saved so that only
     * components matching that component are processed.
     */
    private void checkServerComponent(String compName, String className, String contextName)
    {
        if (serverContextName == null)
        {
            if ("minimwatch".equals(serverCompName) &&
                "minimwatch".equals(compName) &&
                "com.lansalor.watch.MinimWatch".equals(className))
            {
                log.debug("ServerControl: monitoring minimwatch component, context " + contextName);
                serverContextName = contextName;
            }
            else if ("com.lansalor.Server".equals(className))
            {
                log.debug("ServerControl: monitoring server component " + compName + ", context " + contextName);
                serverCompName = compName;
                serverContextName = contextName;
            }
        }
    }

    private void checkDisplayName()
    {
        if ((serverDisplayName == SERVER_NAME) && (serverCompName != null))
        {
            try
            {
                String displayName = runtime.getProperty(serverCompName, "displayName");
                if (displayName != null && !"".equals(displayName))
                {
                    serverDisplayName = displayName;
                    setMessages(displayName);
                }
            }
            catch (RuntimeErrorException e)
            {
            }
        }
    }

    private String getServerUDN()
    {
        if (serverUDN == null)
        {
            if (serverCompName != null)
            {
                try
                {
                    serverUDN = runtime.getProperty(serverCompName, "udn");
                }
                catch (RuntimeErrorException e)
                {
                }
            }
        }
        return serverUDN;
    }

    private String getServerPlatform()
    {
        if (serverPlatform == null)
        {
            if (serverCompName != null)
            {
                try
                {
                    serverPlatform = runtime.getProperty(serverCompName, "platform");
                }
                catch (RuntimeErrorException e)
                {
                }
            }
        }
        return serverPlatform;
    }

    private String getNewVersionProperty(String updateFile) throws RepositoryException
    {
        log.debug("getNewVersionProperty: updateFile=" + updateFile);

        String urlStr = getResourcePrefix() + "updates/" + updateFile;
        Properties props = new Properties();
        String reason = urlLoadProperties(urlStr, props);
        if (reason != null)
        {
            throw new RepositoryException(reason);
        }

        return props.getProperty(".newVersion", "").trim();
    }

    /**
     * Read the update file and return the list of its update packages.
     *
     * The packages are returned in the following order:
     *   package 1 = '.current' property (if present)
     *   package 2 = first entry in '.other' property
     *   package 3 = second entry in '.other' property
     *   ...
     *   package n = last entry in '.other' property
     */
    private ArrayList<String> getUpdatePackages(String updateFile) throws RepositoryException
    {
        log.debug("getUpdatePackages: updateFile=" + updateFile);
        String urlStr = getResourcePrefix() + "updates/" + updateFile;
        Properties props = new Properties();
        String reason = urlLoadProperties(urlStr, props);
        if (reason != null)
        {
            throw new RepositoryException(reason);
        }
        ArrayList<String> result = new ArrayList<String>();
        String currentPackage = props.getProperty(".current", "").trim();
        if (!"".equals(currentPackage))
        {
            result.add(currentPackage);
        }
        String otherList = props.getProperty(".other", "").trim();
        result.addAll(parseCommaList(otherList));
        return result;
    }

    private Properties getUpdatePackageProperties(String updatePackage) throws RepositoryException
    {
        log.debug("getUpdatePackageProperties: updatePackage=" + updatePackage);
        String urlStr = getResourcePrefix() + "packages/" + updatePackage + ".jmpkg";
        Properties props = new Properties();
        String reason = urlLoadProperties(urlStr, props);
        if (reason != null)
        {
            throw new RepositoryException(reason);
        }
        // add the package name to the properties
        props.setProperty(".package", updatePackage);
        return props;
     }

    private int compareVersion(String oldVersion, String newVersion)
    {
        int oi = 0;
        int ni = 0;
        for (; ; ++oi, ++ni)
        {
            // find next dot if there is one
            int oNextDot = oldVersion.indexOf('.', oi);
            if (oNextDot == -1)
            {
                oNextDot = oldVersion.length();
            }
            int nNextDot = newVersion.indexOf('.', ni);
            if (nNextDot == -1)
            {
                nNextDot = newVersion.length();
            }

            // get the version numbers and compare. If the version is an empty
            // string, just set the number to 0 and do a numeric comparison.
            int oldInt = 0;
            int newInt = 0;
            String oldStr = oldVersion.substring(oi, oNextDot);
            String newStr = newVersion.substring(ni, nNextDot);
            try
            {
                if (!"".equals(oldStr))
                {
                    oldInt = Integer.parseInt(oldStr);
                }
                if (!"".equals(newStr))
                {
                    newInt = Integer.parseInt(newStr);
                }
            }
            catch (NumberFormatException e)
            {
                log.error("ServerControl.compareVersion: comparison failure for " + oldVersion + " and " + newVersion);
            }
            if (oldInt != newInt)
            {
                return oldInt - newInt;
            }

            // skip to index to the end of this version number
            if (oNextDot == oldVersion.length())
            {
                if (nNextDot == newVersion.length())
                {
                    // versions are the same
                    return 0;
                }
                else
                {
                    // old version is smaller
                    return -1;
                }
            }
            else if (nNextDot == newVersion.length())
            {
                // old version is larger
                return 1;
            }
            oi = oNextDot;
            ni = nNextDot;
        }
    }

    private static String getPackageKey(String packageName)
    {
        int index = packageName.lastIndexOf('-');
        return packageName.substring(0, index + 1) + "*";
    }

    /**
     * For a package name such as lansalor-1.0.1, the version is the string '1.0.1'.
     * Returns null if the text after the last '-' is missing or not a version.
     */
    private static String getPackageVersion(String packageName)
    {
        int index = packageName.lastIndexOf('-');
        if (index <= 0 || index >= packageName.length()-1)
        {
            return null;
        }
        String version = packageName.substring(index+1, packageName.length());
        for (int i = 0; i < version.length(); ++i)
        {
            char c = version.charAt(i);
            if (c != '.' && (c < '0' || c > '9'))
            {
                return null;
            }
        }
        return version;
    }

    private String urlLoadProperties(String urlStr, Properties props)
    {
        String requestUrl = urlStr;

        String udn = getServerUDN();
        if (udn != null)
        {
            requestUrl += "?udn=" + udn;
        }
        String platform = getServerPlatform();
        if (platform != null)
        {
            requestUrl += (udn != null) ? "&platform=" : "?platform=";
            requestUrl += platform;
        }

        URL url = null;
        try
        {
            url = new URL(requestUrl);
        }
        catch (Exception e)
        {
            log.debug("urlLoadProperties new URL: " + e);
            return "Incorrect URL: " + urlStr;
        }

        HttpURLConnection conn = null;
        int code;
        try
        {
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestProperty("User-Agent", programName + "/" + fullVersion);
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(5000);
            conn.connect();
            networkTime = conn.getDate();
            code = conn.getResponseCode();
        }
        catch (IOException e)
        {
            log.debug("urlLoadProperties openConnection: " + e);
            return "Resource not available: " + urlStr;
        }
        if (code != HttpURLConnection.HTTP_OK)
        {
            log.debug("urlLoadProperties: connection response code " + code);
            conn.disconnect();
            return "Resource not available: " + urlStr;
        }

        InputStream in = null;
        try
        {
            in = conn.getInputStream();
        }
        catch (IOException e)
        {
            log.debug("urlLoadProperties getInputStream: " + e);

            try {if (in != null) {in.close();}} catch (IOException ee) {}
            return "Error opening stream: " + urlStr;
        }

        BufferedReader reader = new BufferedReader(new InputStreamReader(in));
        try
        {
            props.load(reader);
        }
        catch (IOException e)
        {
            log.debug("urlLoadProperties load: " + e);
            return "Error reading properties: " + urlStr;
        }
        finally
        {
            try
            {
                reader.close();
            }
            catch (IOException e)
            {
            }
        }
        return null;
    }

    private synchronized boolean checkRefreshing()
    {
        if (refreshing)
        {
            refreshing = false;
            return true;
        }
        return false;
    }

    private synchronized String getResourcePrefix()
    {
        if (resourcePrefix == null)
        {
            String midazaResourceHost = context.getSystemProperty(".resourceHost");
            resourcePrefix = (midazaResourceHost != null) ? "http://" + midazaResourceHost + "/" : RESOURCE_PREFIX_DEFAULT;
        }
        return resourcePrefix;
    }

    /*
     * Get a package property of the package whose '.name' is the given program name.
     */
    private String getProgramProperty(String programName, String propertyName)
    {
        String propertyValue = "";
        try
        {
            Map<String, Properties> programPackages = getAllPackagesMap(".name," + propertyName);
            for (Properties props : programPackages.values())
            {
                if (programName.equals(props.getProperty(".name")))
                {
                    propertyValue = props.getProperty(propertyName);
                }
            }
        }
        catch (RuntimeErrorException e)
        {
        }
        log.debug("getProgramProperty progName=" + programName + " propName=" + propertyName + " result=" + propertyValue);
        return propertyValue;
    }


    private class ReadyWait
    {
        private boolean ready;

        public synchronized void waitForReady() throws InterruptedException
        {
            log.debug("ReadyWait: waiting");
            while (!ready)
            {
                try
                {
                    wait();
                }
                catch (InterruptedException e)
                {
                    log.debug("ReadyWait: thread interrupted");
                    throw e;
                }
            }
            log.debug("ReadyWait: ready");
        }

        public synchronized void setReady(boolean ready)
        {
            this.ready = ready;
            if (ready)
            {
                notify();
            }
        }
    }


}
