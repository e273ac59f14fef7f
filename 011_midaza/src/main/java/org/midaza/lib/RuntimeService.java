/*
 * Makes an injected RuntimeActions implementation available as a service through a thin forwarding
 * wrapper. The constructor takes the implementation, and init stores the log and context. start,
 * stop and disable have empty bodies, so the component's state never changes here. getService
 * creates a private Proxy around the implementation on first use and returns that same Proxy
 * afterwards. Each Proxy method passes its arguments straight to the wrapped implementation and
 * returns its result or lets its exception propagate, with no checks or changes in between.
 */
package org.midaza.lib;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Properties;

import org.midaza.Component;
import org.midaza.Context;
import org.midaza.Log;
import org.midaza.RuntimeActionException;
import org.midaza.RuntimeActions;
import org.midaza.RuntimeEvents;
import org.midaza.RuntimeProxy;
import org.midaza.Service;

/**
 * This is valid for accessing the runtime service.
 */

public class RuntimeService implements Component, Service
{
    /**
     * Assigned in init; stays null until init is called.
     */
    private Log log;
    /**
     * Assigned in init alongside log; null before init.
     */
    private Context context;
    /**
     * Set once by the constructor and handed to the Proxy when getService first runs.
     */
    private RuntimeActions runtime;
    /**
     * Null until the first getService call, then kept so later calls reuse the same wrapper rather
     * than building a new one.
     */
    private Proxy proxy;

    /**
     * The runtime implementation must be injected into the runtime service.
     * @param runtime The runtime implementation to be connected to the runtime service
     */

    public RuntimeService(RuntimeActions runtime)
    {
        // No null check is done here, so whatever is passed becomes the target of every Proxy
        // call.
        this.runtime = runtime;
    }

    /**
     * Initialises this component.
     */

    public void init(Log log, Context context)
    {
        // init only records its arguments; it does not start, register or validate anything.
        this.log = log;
        this.context = context;
    }

    /**
     * Starts this component. This call may be ignored. The component is initially stopped.
     */

    public void start()
    {
    }

    /**
     * Stops this component. This call may be ignored. The component is initially stopped.
     */

    public synchronized void stop()
    {
    }

    /**
     * Disables this component - not used
     */

    public void disable()
    {
    }

    /**
     * Gets the RuntimeService as a RuntimeActions interface object.
     */

    public Object getService()
    {
        // Callers receive the Proxy, not the RuntimeService or the raw implementation. Because
        // Proxy is a private class, outside code can only use it through the RuntimeActions and
        // RuntimeProxy interfaces.
        if(proxy==null) proxy = new Proxy(runtime);
        return proxy;
    }

    /**
     * Gets the component name.
     */

    public String getComponentName()
    {
        // Constant name, the same string on every call regardless of state.
        return "runtime";
    }

    /**
     * Gets the context name.
     */

    public String getContextName()
    {
        // Constant context name, independent of the Context passed to init.
        return "runtimeContext";
    }

    //-----------------------------------------------------------------------------------------------------------------

    private static class Proxy implements RuntimeActions, RuntimeProxy
    {
        /**
         * Assigned only in the constructor; every method below reads it and nothing reassigns it.
         */
        private RuntimeActions runtime;

        public Proxy(RuntimeActions runtime)
        {
            this.runtime = runtime;
        }

        /**
         * A RuntimeActionException thrown by the implementation reaches the caller unchanged,
         * since it is neither caught nor wrapped.
         */
        public void startContext(String contextName) throws RuntimeActionException
        {
            runtime.startContext(contextName);
        }

        public void stopContext(String contextName) throws RuntimeActionException
        {
            runtime.stopContext(contextName);
        }

        /**
         * Returns as soon as the implementation's stopRuntime returns; this class adds no waiting
         * of its own.
         */
        public void stopRuntime()
        {
            runtime.stopRuntime();
        }

        public void relaunchRuntime()
        {
            runtime.relaunchRuntime();
        }

        public String getAllContextStatus()
        {
            return runtime.getAllContextStatus();
        }

        public String getAllComponentStatus()
        {
            return runtime.getAllComponentStatus();
        }

        public String getContextStatus(String contextName)
        {
            return runtime.getContextStatus(contextName);
        }

        public String getComponentStatus(String componentName)
        {
            return runtime.getComponentStatus(componentName);
        }

        public String getContextComponentStatusList(String contextName)
        {
            return runtime.getContextComponentStatusList(contextName);
        }

        public String getComponentContextStatus(String componentName)
        {
            return runtime.getComponentContextStatus(componentName);
        }

        public String getHostAndPort()
        {
            return runtime.getHostAndPort();
        }

        /**
         * Unlike the status getters around it, this one declares RuntimeActionException and passes
         * it through.
         */
        public String getAboutInfo() throws RuntimeActionException
        {
            return runtime.getAboutInfo();
        }

        public String getErrorInfo()
        {
            return runtime.getErrorInfo();
        }

        public String getLaunchError()
        {
            return runtime.getLaunchError();
        }

        public String getLicenseError()
        {
            return runtime.getLicenseError();
        }

        /**
         * Section and property names are forwarded as given, with no null or empty checks at this
         * layer.
         */
        public String getProperty(String section, String property)
        {
            return runtime.getProperty(section, property);
        }

        /**
         * The return value from the implementation is passed back untouched, whatever it is.
         */
        public String setProperty(String section, String property, String value)
        {
            return runtime.setProperty(section, property, value);
        }

        public String saveProperty(String section, String property, String value)
        {
            return runtime.saveProperty(section, property, value);
        }

        public void propertyUpdated(String section, String property)
        {
            runtime.propertyUpdated(section, property);
        }

        public String getRuntimeVersion()
        {
            return runtime.getRuntimeVersion();
        }

        public String getAllModuleStatus() throws RuntimeActionException
        {
            return runtime.getAllModuleStatus();
        }

        public String getModuleStatus(String moduleName) throws RuntimeActionException
        {
            return runtime.getModuleStatus(moduleName);
        }

        public String getAllPackageStatus() throws RuntimeActionException
        {
            return runtime.getAllPackageStatus();
        }

        public String getPackageStatus(String packageName) throws RuntimeActionException
        {
            return runtime.getPackageStatus(packageName);
        }

        public String getAllPackageProperties(String packageName) throws RuntimeActionException
        {
            return runtime.getAllPackageProperties(packageName);
        }

        public String getPackageProperty(String packageName, String propertyName) throws RuntimeActionException
        {
            return runtime.getPackageProperty(packageName, propertyName);
        }

        public String getPackageAboutInfo(String packageName) throws RuntimeActionException
        {
            return runtime.getPackageAboutInfo(packageName);
        }

        /**
         * The runtime version and platform list strings are forwarded as given, without parsing or
         * splitting here.
         */
        public void checkPackage(String packageName, String runtimeVersion, String platformList) throws RuntimeActionException
        {
            runtime.checkPackage(packageName, runtimeVersion, platformList);
        }

        public void checkPackageLicenseType(String packageName, String licenseType) throws RuntimeActionException
        {
            runtime.checkPackageLicenseType(packageName, licenseType);
        }

        public void installPackage(String packageName, String runtimeVersion, String platformList) throws RuntimeActionException
        {
            runtime.installPackage(packageName, runtimeVersion, platformList);
        }

        /**
         * This four-argument overload forwards to the implementation's four-argument overload, so
         * a licence type reaches it only through this path.
         */
        public void installPackage(String packageName, String runtimeVersion, String platformList, String licenseType) throws RuntimeActionException
        {
            runtime.installPackage(packageName, runtimeVersion, platformList, licenseType);
        }

        public void removePackage(String packageName) throws RuntimeActionException
        {
            runtime.removePackage(packageName);
        }

        public void undoPackage(String packageName) throws RuntimeActionException
        {
            runtime.undoPackage(packageName);
        }

        public void disablePackage(String packageName) throws RuntimeActionException
        {
            runtime.disablePackage(packageName);
        }

        public void enablePackage(String packageName) throws RuntimeActionException
        {
            runtime.enablePackage(packageName);
        }

        public boolean isUpdateDisabled(String packageName)
        {
            return runtime.isUpdateDisabled(packageName);
        }

        public int getLogDataLength()
        {
            return runtime.getLogDataLength();
        }

        /**
         * from and limit go to the implementation unchecked; any range handling for negative or
         * oversized values happens there.
         */
        public String getLogData(int from, int limit)
        {
            return runtime.getLogData(from, limit);
        }

        public int getLogStart()
        {
            return runtime.getLogStart();
        }

        /**
         * The start index is forwarded unchecked, just like the arguments of getLogData.
         */
        public void setLogStart(int start)
        {
            runtime.setLogStart(start);
        }

        public void setLogUpdates(boolean enabled)
        {
            runtime.setLogUpdates(enabled);
        }

        public String getLogLevel()
        {
            return runtime.getLogLevel();
        }

        /**
         * The boolean from the implementation is returned as is. This wrapper keeps no listener
         * list of its own, so adding the same listener twice is handled entirely by the
         * implementation.
         */
        public boolean addEventListener(RuntimeEvents events)
        {
            return runtime.addEventListener(events);
        }

        public boolean removeEventListener(RuntimeEvents events)
        {
            return runtime.removeEventListener(events);
        }

        public void runAction(Runnable action)
        {
            runtime.runAction(action);
        }

        /**
         * The index argument is passed through without interpretation; both runAction overloads
         * reach the implementation with the same Runnable reference.
         */
        public void runAction(Runnable action, long index)
        {
            runtime.runAction(action, index);
        }

        public void runAsync(Runnable action)
        {
            runtime.runAsync(action);
        }

        /**
         * minDelay is handed over unchanged; this wrapper schedules nothing itself.
         */
        public void runAsync(Runnable action, long minDelay)
        {
            runtime.runAsync(action, minDelay);
        }

        /**
         * The same Runnable instance given to runAction or runAsync must be passed here, because
         * the reference is forwarded as is.
         */
        public void cancelAction(Runnable action)
        {
            runtime.cancelAction(action);
        }

        public void setAbortFlag(boolean flag)
        {
            runtime.setAbortFlag(flag);
        }

        public void setStopping(boolean stopping)
        {
            runtime.setStopping(stopping);
        }

        public boolean isStopping()
        {
            return runtime.isStopping();
        }

        public boolean isShutdown()
        {
            return runtime.isShutdown();
        }

        public boolean isRefreshing()
        {
            return runtime.isRefreshing();
        }

        public void setRefreshing(boolean refreshing)
        {
            runtime.setRefreshing(refreshing);
        }

        /**
         * The Properties object is the caller's own instance, so any loading the implementation
         * does on it is seen by the caller.
         */
        public String urlLoadProperties(String urlSpec, Properties prop, String packageName)
        {
            return runtime.urlLoadProperties(urlSpec, prop, packageName);
        }

        /**
         * An IOException from the implementation propagates to the caller, and the connection
         * object is shared rather than copied.
         */
        public void urlConnect(HttpURLConnection conn) throws IOException
        {
            runtime.urlConnect(conn);
        }

        /**
         * The long value from the implementation is returned with no adjustment or caching.
         */
        public long netMillis()
        {
            return runtime.netMillis();
        }
    }
}

//---------------------------------------------------------------------------------------------------------------------

// EOF
