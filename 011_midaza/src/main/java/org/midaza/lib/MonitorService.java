package org.midaza.lib;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.UUID;

import org.midaza.Component;
import org.midaza.Context;
import org.midaza.Log;
import org.midaza.LogErrorException;
import org.midaza.RuntimeActionException;
import org.midaza.RuntimeActions;
import org.midaza.RuntimeEvents;
import org.midaza.RuntimeProxy;
import org.midaza.Service;
import org.midaza.ohnet.DvProviderMidazaOrgLog21;
import org.midaza.ohnet.DvProviderMidazaOrgMonitor22;
import org.solnonix.net.device.ActionError;
import org.solnonix.net.device.DvDevice;
import org.solnonix.net.device.IDvDeviceFactory;
import org.solnonix.net.device.IDvInvocation;

/**
 * The MonitorService class implements the Upnp Monitor and Log services.
 * It implements the Service class.
 * @see org.midaza.Service
 *
 */
public class MonitorService implements Component, Service {
    
    /**
     * Minimum gap in milliseconds between two LogDataLength publications; updateLogDataLength
     * compares the current time with lastLogDataLengthUpdate plus this value, and a change that
     * arrives inside the gap is deferred to exactly the end of it.
     */
    private final static int LOG_UPDATE_INTERVAL = 50;
        
    /**
     * Every ActionError built by actionFailed carries this code, whatever the cause; failures that
     * arrive as RuntimeActionException in actions that catch that type separately keep the
     * exception's own code instead.
     */
    private final static int ACTION_DEFAULT_CODE = 800;
    /**
     * Used only when a LogErrorException has a null message.
     */
    private final static String ACTION_DEFAULT_MESSAGE = "Action Error";
    /**
     * Prefix for failures that are not LogErrorException; the throwable's toString is appended, so
     * the client sees the exception class as well as its message.
     */
    private final static String ACTION_FAILURE_MESSAGE = "Action Failure: ";
    
    private Log log;
    private Context context;
    /**
     * The single Monitor handed out by getService, created lazily and reused after disposal;
     * guarded by monitorLock together with monitorDisposed.
     */
    private Monitor monitor;
    /**
     * True once stop has disposed the current Monitor; getService clears it again, so a stop
     * following any getService disposes at most once.
     */
    private boolean monitorDisposed;
    /**
     * Set by Monitor.createDevice from the context and cleared by Monitor.dispose; the update
     * methods consult isShutdown on it before touching providers, and stopDevice needs it to be
     * non-null.
     */
    private OhNetActions ohnet;
    /**
     * Both providers are non-null only between startDevice and stopDevice; each update method
     * checks for null, so runtime events that arrive before the device exists or after it is
     * stopped only refresh the cached values.
     */
    private MonitorProvider monitorProvider;
    private LogProvider logProvider;
    /**
     * Set when the runtime calls Monitor.listenerAdded with a RuntimeActions; the providers and
     * the status updates dereference it without a check, so none of them may run before that
     * callback, while updatesExpired tests it for null.
     */
    private RuntimeActions runtime;
    
    /**
     * logDataAvailable is the newest length reported by the runtime, logDataScheduled the value
     * already published or queued for publication, and logDataNotified the value last written to
     * the LogDataLength property; a publication is triggered only while the scheduled value lags
     * behind the available one.
     */
    private int logDataAvailable;
    private int logDataScheduled;
    private int logDataNotified;
    /**
     * Last start position reported by logUpdateStart; LogProvider.init publishes it when a device
     * comes up.
     */
    private int logStart;

    /**
     * Absolute millisecond time of a pending delayed publication, or 0 when none is pending;
     * UpdateLogDataLength resets it to 0 after it runs.
     */
    private long nextLogDataLengthUpdate;
    /**
     * Time of the last LogDataLength publication; it is 0 at construction, so the very first
     * change passes the interval test and is published immediately.
     */
    private long lastLogDataLengthUpdate;

    /**
     * Cached copies of the runtime's status strings, refreshed on every context or component event
     * and returned unchanged by GetAllContextStatus and GetAllComponentStatus; both are null until
     * the first refresh.
     */
    private String allContextStatus;
    private String allComponentStatus;
    /**
     * Rebuilt under the MonitorService lock by updateProperty but read without that lock by
     * getPropertyUpdates, hence volatile, so that a reader sees the most recently assigned
     * complete string; null until the first property event.
     */
    private volatile String propertyUpdates;
    /**
     * One entry per distinct "component.property" key, in the order first seen; only
     * updateProperty touches it, and only under the MonitorService lock.
     */
    private ArrayList<PropertyUpdate> propertyUpdateList;
    
    /**
     * Separate lock for creating and disposing the Monitor, so stop and getService do not contend
     * with the status and log updates, which lock on the MonitorService itself.
     */
    private Object monitorLock;
    
    /**
     * Construct a new MonitorService class.
     */
    public MonitorService() {
        super();
        // The update list and the lock object exist from construction, so getService and the event
        // callbacks do not depend on init having run.
        this.propertyUpdateList = new ArrayList<PropertyUpdate>();
        this.monitorLock = new Object();
    }

    /**
     * The init function is used to initialise the MonitorService class.
     * @param log The component log used for debugging. 
     * @param context The context owning this component.
     */
    @Override
    public void init(Log log, Context context) {
        // init only stores references; no device is created until the runtime calls listenerAdded
        // on the Monitor.
        this.log = log;
        this.context = context;
    }

    /**
     * MonitorService start function.
     */
    @Override
    public void start() {
    }

    /**
     * MonitorService stop function.
     */
    @Override
    public void stop() {
        // A null monitor means getService was never called and there is nothing to dispose; the
        // monitorDisposed flag keeps a repeated stop from disposing the same Monitor twice.
        synchronized (this.monitorLock) {
            if (this.monitor != null && !this.monitorDisposed) {    
                this.monitor.dispose();
                this.monitorDisposed = true;
            }
        }
    }

    /**
     * Get the Upnp Monitor service implemented by this class.
     * @return The service implemented by this class.
     */
    @Override
    public Object getService() {
        synchronized (this.monitorLock) {
            if (this.monitor == null) {
                this.monitor = new Monitor();
            }
            // The flag is cleared on every call, including when an already disposed Monitor is
            // returned again, so that the next stop disposes it once more.
            this.monitorDisposed = false;
            return this.monitor;
        }
    }

    /**
     * Get the name of this class.
     * @return The name of this class.
     */
    @Override
    public String getComponentName() {
        return "monitor";
    }

    /**
     * Get the name of the context owning this component.
     * @return The name of the context owning this component. 
     */
    @Override
    public String getContextName() {
        return "monitorContext";
    }
    
    /**
     * Disable is not implemented for this component.
     */
    @Override
    public void disable() {
    }
    
    /**
     * Timestamps the named property and rebuilds the whole PropertyUpdates string in one pass:
     * each existing entry is written as "name:time", comma separated in list order, with the
     * matching entry restamped on the way, and an unknown name is appended at the end. Example:
     * with [a.x:100], a call for "a.y" at 200 gives "a.x:100,a.y:200"; a later call for "a.x" at
     * 300 gives "a.x:300,a.y:200". Names are added only when not found, so each appears once.
     */
    private synchronized void updateProperty(String name) {
        // Milliseconds since the epoch as a decimal string; the same value goes into the list
        // entry and into the emitted text.
        String now = Long.toString(System.currentTimeMillis());
        StringBuilder updates = new StringBuilder();
        boolean found = false;
        for (int i = 0; i < this.propertyUpdateList.size(); i++) {
            PropertyUpdate update = this.propertyUpdateList.get(i);
            if (name.equals(update.getProperty())) {
                update.setTime(now);
                found = true;
            }
            // A comma is written before every entry but the first, so the result has no leading or
            // trailing separator.
            if (updates.length() > 0) {
                updates.append(',');
            }
            updates.append(update.getProperty()).append(':').append(update.getTime());
        }
        // The new entry goes both into the list and onto the end of the string being built,
        // keeping string and list in the same order.
        if (!found) {
            // create a property update and add it to the list
            PropertyUpdate update = new PropertyUpdate(name, now);
            this.propertyUpdateList.add(update);
            if (updates.length() > 0) {
                updates.append(',');
            }
            updates.append(name).append(':').append(now);
        }
        // Stored even while no device is up, so the GetPropertyUpdates action still returns the
        // full history; the evented property is written only while a monitor provider exists and
        // ohnet has not shut down.
        this.propertyUpdates = updates.toString();
        // Relies on ohnet being non-null whenever monitorProvider is: startDevice runs only after
        // ohnet is fetched, and dispose clears the providers in stopDevice before it clears ohnet.
        if (this.monitorProvider != null && !this.ohnet.isShutdown()) {
            this.log.trace("Monitor: setting property PropertyUpdates");
            this.log.trace(" new value: " + this.propertyUpdates);
            this.monitorProvider.setPropertyPropertyUpdates(this.propertyUpdates);
        }
    }
    
    /**
     * Publishes the runtime's log length, throttled to one write per LOG_UPDATE_INTERVAL. Once the
     * length exceeds what is scheduled: a pending delayed write simply picks up the new value; if
     * 50 ms have passed since the last write it goes out now; otherwise one delayed write is
     * queued for last plus 50. Example: last write at 1000, new length at 1020: 1020 is below
     * 1050, so a write is queued for 1050; another length at 1030 only raises logDataScheduled; at
     * 1050 UpdateLogDataLength sends the newest logDataAvailable.
     */
    private synchronized void updateLogDataLength(int dataLen) {
        // The newest length is recorded even with no log provider, so LogProvider.init can publish
        // it when the device comes up.
        this.logDataAvailable = dataLen;
        // A length at or below logDataScheduled sends nothing, and nothing is queued while no log
        // provider exists.
        if (this.logProvider != null && this.logDataScheduled < this.logDataAvailable) {
            long now = System.currentTimeMillis();
            // nextLogDataLengthUpdate is non-zero only between queuing an UpdateLogDataLength and
            // that runnable running.
            if (this.nextLogDataLengthUpdate > 0) {
                // update already scheduled
                this.logDataScheduled = this.logDataAvailable;
            } else if (now >= this.lastLogDataLengthUpdate + LOG_UPDATE_INTERVAL) {
                // update immediately
                this.logDataScheduled = this.logDataAvailable;
                // The property write happens inside the MonitorService lock, so it cannot
                // interleave with a queued UpdateLogDataLength, which takes the same lock.
                this.logProvider.setPropertyLogDataLength(this.logDataAvailable);
                this.logDataNotified = this.logDataAvailable;
                this.lastLogDataLengthUpdate = now;
            } else {
                // schedule delayed update
                this.nextLogDataLengthUpdate = this.lastLogDataLengthUpdate + LOG_UPDATE_INTERVAL;
                this.logDataScheduled = this.logDataAvailable;
                // runAction receives the runnable together with the absolute target time computed
                // just above.
                this.ohnet.runAction(new UpdateLogDataLength(), this.nextLogDataLengthUpdate);
            }
        }
    }
    
    /**
     * The runtime's start position is always stored, but the LogStart property is written only
     * when the new value is larger than the previous one; for example, going from 10 to 20
     * publishes 20, while going from 20 back to 5 stores 5 silently. LogProvider.init publishes
     * the stored value whatever it is.
     */
    private synchronized void updateLogStart(int start) {
        int previousStart = this.logStart;
        this.logStart = start;
        if (this.logProvider != null) {
            // only update the LogStart state variable if it is increasing
            if (previousStart < start) {
                this.logProvider.setPropertyLogStart(start);
            }
        }
    }

    /**
     * Writes the level straight through without throttling or comparison; with no log provider the
     * level is dropped, and LogProvider.init fetches it afresh from the runtime instead.
     */
    private synchronized void updateLogLevel(String level) {
        if (this.logProvider != null) {
            this.logProvider.setPropertyLogLevel(level);
        }
    }
    
    /**
     * Fetches the full context status from the runtime on every call, regardless of which context
     * changed, and caches it for GetAllContextStatus and GetContextStatus; the evented property is
     * written only while a monitor provider exists and ohnet is not shut down. Requires runtime to
     * be set.
     */
    private synchronized void updateContextStatus() {
        // update the allContextStatus string
        String previousStatus = this.allContextStatus;
        this.allContextStatus = this.runtime.getAllContextStatus();
        if (this.monitorProvider != null && !this.ohnet.isShutdown()) {
            this.log.trace("Monitor: setting property AllContextStatus");
            this.log.trace(" previous value: " + previousStatus);
            this.log.trace(" new value: " + this.allContextStatus);
            this.monitorProvider.setPropertyAllContextStatus(this.allContextStatus);
        }
    }
    
    /**
     * Same pattern as updateContextStatus, for the full component status that
     * GetAllComponentStatus and GetComponentStatus read from the cache.
     */
    private synchronized void updateComponentStatus() {
        // update the allComponentStatus string
        String previousStatus = this.allComponentStatus;
        this.allComponentStatus = this.runtime.getAllComponentStatus();
        if (this.monitorProvider != null && !this.ohnet.isShutdown()) {
            this.log.trace("Monitor: setting property AllComponentStatus");
            this.log.trace(" previous value: " + previousStatus);
            this.log.trace(" new value: " + this.allComponentStatus);
            this.monitorProvider.setPropertyAllComponentStatus(this.allComponentStatus);
        }
    }
    
    // Utility function to convert IP address in integer to dotted notation.
    private String getAdapterIP(int adapter) {
        return String.format("%d.%d.%d.%d",
                (adapter >>>  24) & 0xff,
                (adapter >>>  16) & 0xff,
                (adapter >>>   8) & 0xff,
                adapter & 0xff);
    }
    
    // Determine whether updates have expired.
    private boolean updatesExpired() {
        if (this.runtime == null) {
            // not fully initialised yet
            return false;
        }
        // The expiry setting is read from the "#udx" property first and from "updatesExpiry" only
        // when that is null or empty; both lookups pass a null component name.
        String expiry = this.runtime.getProperty(null, "#udx");
        if (expiry == null || "".equals(expiry)) {
            // fall back to the updatesExpiry property
            expiry = this.runtime.getProperty(null, "updatesExpiry");
        }
        // A final value that is null, empty or "0" means no expiry at all, so the method returns
        // false without looking at the clock.
        if (expiry == null || "".equals(expiry) || "0".equals(expiry)) {
            // no expiry required
            return false;
        }
        long netTime = this.runtime.netMillis();
        long systemTime = System.currentTimeMillis();
        // The later of network time and the local clock is used, so a local clock set back does
        // not postpone expiry as long as network time is later.
        long time = netTime > systemTime ? netTime : systemTime;
        // note - the expiry is compared as a date in yyyyMMdd format
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
        String today = dateFormat.format(new Date(time));
        return (today.compareTo(expiry) > 0);
    }
    
    /**
     * Mutable pair of a property key and its last-change time, both kept as strings because they
     * are only ever concatenated into the PropertyUpdates text.
     */
    private class PropertyUpdate {
        
        private String property;
        private String time;
        
        public PropertyUpdate(String property, String time) {
            this.property = property;
            this.time = time;
        }
        
        public String getProperty() {
            return this.property;
        }
        
        public String getTime() {
            return this.time;
        }

        public void setTime(String time) {
            this.time = time;
        }
        
    }
    
    /**
     * Delayed half of the log length throttle. When it runs it publishes whatever length is newest
     * at that moment rather than the one that queued it, records the run time as the new
     * lastLogDataLengthUpdate and clears nextLogDataLengthUpdate, so the next change is judged
     * against the interval again. With no log provider it changes nothing.
     */
    private class UpdateLogDataLength implements Runnable {

        @Override
        public void run() {
            // performs a scheduled LogDataLength update
            synchronized (MonitorService.this) {
                if (MonitorService.this.logProvider != null) {
                    long now = System.currentTimeMillis();
                    MonitorService.this.logDataScheduled = MonitorService.this.logDataAvailable;
                    MonitorService.this.logProvider.setPropertyLogDataLength(MonitorService.this.logDataAvailable);
                    MonitorService.this.logDataNotified = MonitorService.this.logDataAvailable;
                    MonitorService.this.lastLogDataLengthUpdate = now;
                    MonitorService.this.nextLogDataLengthUpdate = 0;
                }
            }
        }
    }
    
    /**
     * Runtime event listener that owns the UPnP device. Lifecycle, property and log events
     * delivered here are forwarded to the matching MonitorService update method; listenerAdded
     * with a RuntimeActions is the one event that builds the device.
     */
    private class Monitor implements RuntimeEvents {
        
        /**
         * Non-null from a successful startDevice until stopDevice; startDevice does nothing while
         * it is set.
         */
        private DvDevice device;
        /**
         * Error the context reported for OhNetService at the last startDevice; when non-null, the
         * next createDevice restarts that service before fetching it.
         */
        private LogErrorException serviceError;
        /**
         * True only during the startDevice call made from createDevice; it decides whether a
         * service error is recorded on the context or thrown.
         */
        private boolean isCreateDevice;
        
        private void createDevice() {
            
            // Creates the Upnp device using the shared OhNet service and
            // registers the device start and stop actions with it.

            MonitorService.this.log.debug("Monitor: createDevice");
            
            // A failed previous start triggers a restart of OhNetService before the service is
            // looked up again below.
            if (this.serviceError != null) {
                
                // previous attempt to start service failed
                MonitorService.this.context.restartService("org.midaza.lib.OhNetService");
                
            }
            
            // The shared OhNetActions is fetched before startDevice, because startDevice and every
            // update method call through it.
            MonitorService.this.ohnet = MonitorService.this.context.getService("org.midaza.lib.OhNetService", OhNetActions.class);
            
            // Raised around the call so that startDevice records a service error on the context
            // instead of throwing, letting creation carry on; it is lowered straight after, so
            // later calls through DeviceStartAction throw.
            this.isCreateDevice = true;
            this.startDevice();
            this.isCreateDevice = false;
            
            // The start and stop runnables are registered only after the first startDevice; each
            // calls startDevice or stopDevice on this Monitor, and startDevice does nothing while
            // a device already exists.
            MonitorService.this.ohnet.addDevice(new DeviceStartAction(), new DeviceStopAction());
            
        }
        
        /**
         * Builds the device once and returns at once if one exists. The order is: factory, service
         * error check, udn, device, attributes, both providers with their initial state, and
         * enabling last.
         */
        private synchronized void startDevice() {
            if (this.device == null) {
                MonitorService.this.log.debug("Monitor: startDevice");
                
                // create a standard upnp device with the shared Ohnet instance
                IDvDeviceFactory factory = MonitorService.this.ohnet.createDeviceFactory();
                
                this.serviceError = MonitorService.this.context.getServiceError("org.midaza.lib.OhNetService");
                // When OhNetService reports an error, a call from DeviceStartAction releases the
                // unused factory and rethrows the error; during createDevice the error is passed
                // on to context.setServiceError and the device is still built.
                if (this.serviceError != null) {
                    if (this.isCreateDevice == false) {
                        MonitorService.this.ohnet.disposeDeviceFactory(factory);
                        throw this.serviceError;
                    }
                    // set service error
                    MonitorService.this.context.setServiceError(this.serviceError);
                }
                
                // check udn in context properties - create if it doesn't exist
                String udn = MonitorService.this.context.getProperty("udn", MonitorService.this);
                // The udn is the device's identity; it is created once as a random UUID and stored
                // with setLocalProperty, so later starts in this context read the stored value and
                // keep the same udn.
                if (udn == null) {
                    udn = UUID.randomUUID().toString();
                    MonitorService.this.context.setLocalProperty("udn", udn, MonitorService.this);
                }
                MonitorService.this.log.debug("Monitor: creating device " + udn);
                
                this.device = factory.createDeviceStandard(udn);
                // The factory is released as soon as the device exists; neither the attributes nor
                // the providers need it.
                MonitorService.this.ohnet.disposeDeviceFactory(factory);
                
                MonitorService.this.log.debug("Monitor: setting device attributes");
                // device properties
                this.device.setAttribute("Upnp.Domain", "midaza.org");
                this.device.setAttribute("Upnp.Type", "Monitor2");
                this.device.setAttribute("Upnp.Version", "1");
                this.device.setAttribute("Upnp.FriendlyName", "Monitor Service 2");
                this.device.setAttribute("Upnp.Manufacturer", "midaza.org");
                this.device.setAttribute("Upnp.ModelName", "MonitorService2");

                MonitorService.this.log.debug("Monitor: creating monitor provider");
                // monitorProvider is assigned before init runs because init calls
                // updateContextStatus and updateComponentStatus, whose null check on
                // monitorProvider would otherwise skip the property writes.
                MonitorService.this.monitorProvider = new MonitorProvider(this.device);
                MonitorService.this.monitorProvider.init();
                
                MonitorService.this.log.debug("Monitor: creating log provider");
                MonitorService.this.logProvider = new LogProvider(this.device);
                // Both providers are initialised before setEnabled, so the device is published
                // with every state variable and action already in place.
                MonitorService.this.logProvider.init();
                
                // enable the newly created device so it is published to the network
                MonitorService.this.log.debug("Monitor: enabling device");
                this.device.setEnabled();
                MonitorService.this.log.debug("Monitor: device enabled");
            }
        }
        
        /**
         * Unregisters from the runtime, stops the device and drops ohnet, in that order:
         * stopDevice still needs ohnet for its shutdown checks and for disposeDevice. The runtime
         * field is kept.
         */
        public void dispose() {
            MonitorService.this.log.debug("disposing Monitor");
            if (MonitorService.this.runtime != null) {
                // unregister for runtime event callbacks
                MonitorService.this.runtime.removeEventListener(this);
            }
            this.stopDevice();
            // ohnet itself is not shut down here
            MonitorService.this.ohnet = null;
        }

        /**
         * Tears down in reverse order of creation: log provider, monitor provider, then device.
         * When ohnet has already shut down, the provider dispose and device destroy calls are
         * skipped, but the references are still cleared and disposeDevice is still called, so a
         * later startDevice begins from an empty state. Clearing the providers also stops the
         * update methods from writing to them.
         */
        private synchronized void stopDevice() {
            if (MonitorService.this.logProvider != null) {
                if (!MonitorService.this.ohnet.isShutdown()) {
                    MonitorService.this.logProvider.dispose();
                }
                MonitorService.this.logProvider = null;
            }
            if (MonitorService.this.monitorProvider != null) {
                if (!MonitorService.this.ohnet.isShutdown()) {
                    MonitorService.this.monitorProvider.dispose();
                }
                MonitorService.this.monitorProvider = null;
            }
            if (this.device != null) {
                if (!MonitorService.this.ohnet.isShutdown()) {
                    this.device.destroy();
                }
                MonitorService.this.ohnet.disposeDevice(this.device);
                this.device = null;
            }
        }
        
        @Override
        public void listenerAdded(RuntimeActions runtimeActions) {
            MonitorService.this.log.debug("Monitor: listenerAdded called with RuntimeActions");
            // runtime is stored before createDevice because both providers read from it during
            // their init.
            MonitorService.this.runtime = runtimeActions;
            this.createDevice();
        }
        
        @Override
        public void listenerAdded(RuntimeProxy runtimeProxy) {
            // No runtime is stored from a proxy, so the device is built only through the
            // RuntimeActions overload.
            MonitorService.this.log.debug("Monitor: listenerAdded called with RuntimeProxy");
            // proxies are ignored
        }

        @Override
        public void listenerRemoved() {
            MonitorService.this.log.debug("Monitor: listenerRemoved event");
        }
 
        @Override
        public void startupComplete() {
            MonitorService.this.log.debug("Monitor: startupComplete event");
        }
        
        @Override
        public void runtimeExit() {
            // Only logged: the device is removed solely by stopDevice, reached through stop or
            // DeviceStopAction.
            MonitorService.this.log.debug("Monitor: runtimeExit event");
        }
        
        @Override
        public void propertyUpdated(String componentName, String propertyName) {
            // Component and property names are joined with a dot; a null component gives a key
            // that starts with the dot, such as ".level".
            String pname = ((componentName != null) ? componentName : "") + "." + propertyName;
            MonitorService.this.log.debug("Monitor: propertyUpdated event for " + pname);
            MonitorService.this.updateProperty(pname);
        }

        @Override
        public void logUpdate(int dataLen) {
            // Log events go straight to the synchronized update methods; updateLogDataLength does
            // the throttling.
            MonitorService.this.updateLogDataLength(dataLen);
        }

        @Override
        public void logUpdateStart(int start) {
            MonitorService.this.updateLogStart(start);
        }
        
        @Override
        public void logUpdateLevel(String level) {
            MonitorService.this.updateLogLevel(level);
        }
        
        @Override
        public void contextStarting(String contextName) {
            MonitorService.this.log.debug("Monitor: contextStarting event for " + contextName);
            // Each context event refreshes the whole context status string; the context name is
            // only logged.
            MonitorService.this.updateContextStatus();
        }

        @Override
        public void contextRunning(String contextName) {
            MonitorService.this.log.debug("Monitor: contextRunning event for " + contextName);
            MonitorService.this.updateContextStatus();
        }

        @Override
        public void contextStopping(String contextName) {
            MonitorService.this.log.debug("Monitor: contextStopping event for " + contextName);
            MonitorService.this.updateContextStatus();
        }

        @Override
        public void contextStopped(String contextName) {
            MonitorService.this.log.debug("Monitor: contextStopped event for " + contextName);
            MonitorService.this.updateContextStatus();
        }

        @Override
        public void contextFailed(String contextName) {
            MonitorService.this.log.debug("Monitor: contextFailed event for " + contextName);
            MonitorService.this.updateContextStatus();
        }

        @Override
        public void componentStarting(String componentName, String componentType, String contextName) {
            MonitorService.this.log.debug("Monitor: componentStarting event for " + componentName + " in context " + contextName);
            // Each component event refreshes the full component status list; the names and type
            // are only logged.
            MonitorService.this.updateComponentStatus();
        }

        @Override
        public void componentStarted(String componentName, String componentType, String contextName) {
            MonitorService.this.log.debug("Monitor: componentStarted event for " + componentName + " in context " + contextName);
            MonitorService.this.updateComponentStatus();
        }
        
        @Override
        public void componentRunning(String componentName, String componentType, String contextName) {
            MonitorService.this.log.debug("Monitor: componentRunning event for " + componentName + " in context " + contextName);
            MonitorService.this.updateComponentStatus();
        }

        @Override
        public void componentStopping(String componentName, String componentType, String contextName) {
            MonitorService.this.log.debug("Monitor: componentStopping event for " + componentName + " in context " + contextName);
            MonitorService.this.updateComponentStatus();
        }

        @Override
        public void componentStopped(String componentName, String componentType, String contextName) {
            MonitorService.this.log.debug("Monitor: componentStopped event for " + componentName + " in context " + contextName);
            MonitorService.this.updateComponentStatus();
        }

        @Override
        public void componentFailed(String componentName, String componentType, String contextName) {
            MonitorService.this.log.debug("Monitor: componentFailed event for " + componentName + " in context " + contextName);
            MonitorService.this.updateComponentStatus();
        }

        @Override
        public void componentError(String componentName, String componentType, String contextName) {
            MonitorService.this.log.debug("Monitor: componentError event for " + componentName + " in context " + contextName);
            MonitorService.this.updateComponentStatus();
        }

        @Override
        public void componentRemoved(String componentName, String componentType, String contextName) {
            MonitorService.this.log.debug("Monitor: componentRemoved event for " + componentName + " in context " + contextName);
            MonitorService.this.updateComponentStatus();
        }


        /**
         * Runnable handed to ohnet.addDevice; it runs startDevice under the Monitor lock, and
         * since isCreateDevice is false by then, any OhNetService error is thrown from it.
         */
        private class DeviceStartAction implements Runnable {
            
            public DeviceStartAction() {
                
            }

            @Override
            public void run() {
                Monitor.this.startDevice();
            }
            
        }
      
        /**
         * Counterpart runnable for ohnet.addDevice; it runs stopDevice under the Monitor lock.
         */
        private class DeviceStopAction implements Runnable {
            
            public DeviceStopAction() {
                
            }

            @Override
            public void run() {
                Monitor.this.stopDevice();
            }
            
        }
        
    }

    /**
     * Answers the monitor service's actions. Most actions log the request when debug is on, call
     * into runtime or read a cached string, map failures to ActionError and log the response;
     * RuntimeActionException becomes an ActionError with its own message and code where caught
     * separately, and every other Throwable goes through actionFailed and gets code 800.
     */
    private class MonitorProvider extends DvProviderMidazaOrgMonitor22 {

        public MonitorProvider(DvDevice aDevice) {
            super(aDevice);
        }
        
        /**
         * Each state variable is enabled and given a value before the actions are enabled; runtime
         * must already be set, since the status updates call it.
         */
        public void init() {
          
            // enable all the state variables
            this.enablePropertyAllContextStatus();
            // updateContextStatus fetches the status and already writes the property, because
            // monitorProvider is assigned; the explicit set after it writes the same cached value
            // again.
            MonitorService.this.updateContextStatus();
            this.setPropertyAllContextStatus(MonitorService.this.allContextStatus);
            
            this.enablePropertyAllComponentStatus();
            MonitorService.this.updateComponentStatus();
            this.setPropertyAllComponentStatus(MonitorService.this.allComponentStatus);
            
            this.enablePropertyPropertyUpdates();
            // PropertyUpdates starts empty on every new device, while the propertyUpdates field
            // keeps its history for GetPropertyUpdates.
            this.setPropertyPropertyUpdates("");
            
            this.enablePropertyLogDataLength();
            // This service's LogDataLength starts at 0; the log provider's LogDataLength is the
            // one updateLogDataLength keeps current.
            this.setPropertyLogDataLength(0);
            
            // enable all the actions
            this.enableActionStartContext();
            this.enableActionStopContext();
            
            this.enableActionStopRuntime();
            this.enableActionRelaunchRuntime();
            
            this.enableActionGetAllContextStatus();
            this.enableActionGetAllComponentStatus();
            this.enableActionGetContextStatus();
            this.enableActionGetComponentStatus();
            this.enableActionGetContextComponentStatusList();
            this.enableActionGetComponentContextStatus();
            this.enableActionGetHostAndPort();
            this.enableActionGetAboutInfo();
            this.enableActionGetErrorInfo();
            
            this.enableActionGetProperty();
            this.enableActionSetProperty();
            this.enableActionSaveProperty();
            this.enableActionGetRuntimeVersion();
            
            this.enableActionGetAllModuleStatus();
            this.enableActionGetModuleStatus();
            
            this.enableActionGetAllPackageStatus();
            this.enableActionGetPackageStatus();
            this.enableActionGetAllPackageProperties();
            this.enableActionGetPackageProperty();
            this.enableActionGetPackageAboutInfo();
            this.enableActionCheckPackage();
            this.enableActionCheckPackageLicenseType();
            this.enableActionInstallPackage();
            this.enableActionReplacePackage();
            this.enableActionRemovePackage();
            this.enableActionUndoPackage();
            
            this.enableActionGetPropertyUpdates();
            
            // GetLogData is enabled here too, but the override below always answers with an empty
            // string.
            this.enableActionGetLogData();
            
        }

        @Override
        protected void startContext(IDvInvocation invocation, String contextName) {
            // The request details are built only when debug is on; getAdapterIP formats both the
            // adapter and the client address.
            if (MonitorService.this.log.isDebug()) { 
                MonitorService.this.log.debug(new String[] {
                    "Monitor action: StartContext",
                    " version=" + invocation.getVersion() 
                    + ", adapter=" + getAdapterIP(invocation.getAdapter())
                    + ", uriPrefix=" + invocation.getResourceUriPrefix() 
                    + ", clientEndpoint=" + String.format("%s:%d", 
                            getAdapterIP(invocation.getClientAddress()), 
                            invocation.getClientPort()),
                    " ContextName=" + contextName
                });
            }
            try {
                // A RuntimeActionException keeps its message and code for the client; anything
                // else goes through actionFailed. Both catches throw, so the completion message is
                // logged only on success.
                MonitorService.this.runtime.startContext(contextName);
            }
            catch (RuntimeActionException e) {
                throw new ActionError(e.getMessage(), e.getCode());
            }
            catch (Throwable t) {
                throw this.actionFailed(t);
            }
            MonitorService.this.log.debug("Monitor action complete: StartContext");
        }

        @Override
        protected void stopContext(IDvInvocation invocation, String contextName) {
            if (MonitorService.this.log.isDebug()) { 
                MonitorService.this.log.debug(new String[] {
                    "Monitor action: StopContext",
                    " version=" + invocation.getVersion() 
                    + ", adapter=" + getAdapterIP(invocation.getAdapter())
                    + ", uriPrefix=" + invocation.getResourceUriPrefix() 
                    + ", clientEndpoint=" + String.format("%s:%d", 
                            getAdapterIP(invocation.getClientAddress()), 
                            invocation.getClientPort()),
                    " ContextName=" + contextName
                });
            }
            try {
                MonitorService.this.runtime.stopContext(contextName);
            }
            catch (RuntimeActionException e) {
                throw new ActionError(e.getMessage(), e.getCode());
            }
            catch (Throwable t) {
                throw this.actionFailed(t);
            }
            MonitorService.this.log.debug("Monitor action complete: StopContext");
        }

        @Override
        protected void stopRuntime(IDvInvocation invocation) {
            if (MonitorService.this.log.isDebug()) { 
                MonitorService.this.log.debug(new String[] {
                    "Monitor action: StopRuntime",
                    " version=" + invocation.getVersion() 
                    + ", adapter=" + getAdapterIP(invocation.getAdapter())
                    + ", uriPrefix=" + invocation.getResourceUriPrefix() 
                    + ", clientEndpoint=" + String.format("%s:%d", 
                            getAdapterIP(invocation.getClientAddress()), 
                            invocation.getClientPort())
                });
            }
            try {
                // No RuntimeActionException branch here, so every failure reaches the client
                // through actionFailed with code 800.
                MonitorService.this.runtime.stopRuntime();
            }
            catch (Throwable t) {
                throw this.actionFailed(t);
            }
            MonitorService.this.log.debug("Monitor action complete: StopRuntime");
        }

        @Override
        protected void relaunchRuntime(IDvInvocation invocation) {
            if (MonitorService.this.log.isDebug()) { 
                MonitorService.this.log.debug(new String[] {
                    "Monitor action: RelaunchRuntime",
                    " version=" + invocation.getVersion() 
                    + ", adapter=" + getAdapterIP(invocation.getAdapter())
                    + ", uriPrefix=" + invocation.getResourceUriPrefix() 
                    + ", clientEndpoint=" + String.format("%s:%d", 
                            getAdapterIP(invocation.getClientAddress()), 
                            invocation.getClientPort())
                });
            }
            try {
                // As with StopRuntime, every failure is mapped by actionFailed.
                MonitorService.this.runtime.relaunchRuntime();
            }
            catch (Throwable t) {
                throw this.actionFailed(t);
            }
            MonitorService.this.log.debug("Monitor action complete: RelaunchRuntime");
        }

        @Override
        protected String getAllContextStatus(IDvInvocation invocation) {
            if (MonitorService.this.log.isDebug()) { 
                MonitorService.this.log.debug(new String[] {
                    "Monitor action: GetAllContextStatus",
                    " version=" + invocation.getVersion() 
                    + ", adapter=" + getAdapterIP(invocation.getAdapter())
                    + ", uriPrefix=" + invocation.getResourceUriPrefix() 
                    + ", clientEndpoint=" + String.format("%s:%d", 
                            getAdapterIP(invocation.getClientAddress()), 
                            invocation.getClientPort())
                });
            }
            String status;
            try {
                // Returns the value cached by the last updateContextStatus without asking the
                // runtime; the lock gives a consistent read with the update methods.
                synchronized (MonitorService.this) { 
                    status = MonitorService.this.allContextStatus;
                }
            }
            catch (Throwable t) {
                throw this.actionFailed(t);
            }
            if (MonitorService.this.log.isDebug()) { 
                MonitorService.this.log.debug(new String[] { 
                    "Monitor response: GetAllContextStatus",
                    " ContextStatusList=" + status
                });
            }
            return status;
        }

        @Override
        protected String getAllComponentStatus(IDvInvocation invocation) {
            if (MonitorService.this.log.isDebug()) { 
                MonitorService.this.log.debug(new String[] {
                    "Monitor action: GetAllComponentStatus",
                    " version=" + invocation.getVersion() 
                    + ", adapter=" + getAdapterIP(invocation.getAdapter())
                    + ", uriPrefix=" + invocation.getResourceUriPrefix() 
                    + ", clientEndpoint=" + String.format("%s:%d", 
                            getAdapterIP(invocation.getClientAddress()), 
                            invocation.getClientPort())
                });
            }
            String status;
            try {
                synchronized (MonitorService.this) { 
                    // Returns the value cached by the last updateComponentStatus, read under the
                    // same lock.
                    status = MonitorService.this.allComponentStatus;
                }
            }
            catch (Throwable t) {
                throw this.actionFailed(t);
            }
            if (MonitorService.this.log.isDebug()) { 
                MonitorService.this.log.debug(new String[] { 
                    "Monitor response: GetAllComponentStatus",
                    " ComponentStatusList=" + status
                });
            }
            return status;
        }

        @Override
        protected String getContextStatus(IDvInvocation invocation, String contextName) {
            if (MonitorService.this.log.isDebug()) { 
                MonitorService.this.log.debug(new String[] {
                    "Monitor action: GetContextStatus",
                    " version=" + invocation.getVersion() 
                    + ", adapter=" + getAdapterIP(invocation.getAdapter())
                    + ", uriPrefix=" + invocation.getResourceUriPrefix() 
                    + ", clientEndpoint=" + String.format("%s:%d", 
                            getAdapterIP(invocation.getClientAddress()), 
                            invocation.getClientPort()),
                    " ContextName=" + contextName
                });
            }
            String status = "";
            try {
                // the allContextStatus string is a comma separated list of name,status pairs
                synchronized (MonitorService.this) {
                    // Example: with "a,x,b,y" and contextName "b": start 0, nameEnd 1, end 3, "a"
                    // does not match, start becomes 4; nameEnd 5, no further comma so end is 7,
                    // "b" matches and the result is "b,y". An unknown name leaves "".
                    int start = 0;
                    while (true) {
                        // find the end of the context name
                        int nameEnd = MonitorService.this.allContextStatus.indexOf(',', start);
                        // No comma from start means no further complete pair, so the scan stops
                        // with status still "".
                        if (nameEnd == -1) {
                            break;
                        }
                        // find the end of the status (or the end of the string)
                        int end = MonitorService.this.allContextStatus.indexOf(',', nameEnd + 1);
                        if (end == -1) {
                            end = MonitorService.this.allContextStatus.length();
                        }
                        // check if this is the required context
                        if (contextName.equals(MonitorService.this.allContextStatus.substring(start, nameEnd))) {
                            // found it, return the name and status
                            status = MonitorService.this.allContextStatus.substring(start, end);
                            break;
                        }
                        // not this context, skip to the next
                        start = end + 1;
                    }
                }
            }
            catch (Throwable t) {
                throw this.actionFailed(t);
            }
            if (MonitorService.this.log.isDebug()) { 
                MonitorService.this.log.debug(new String[] { 
                    "Monitor response: GetContextStatus",
                    " ContextStatus=" + status
                });
            }
            return status;
        }

        @Override
        protected String getComponentStatus(IDvInvocation invocation, String componentName) {
            if (MonitorService.this.log.isDebug()) { 
                MonitorService.this.log.debug(new String[] {
                    "Monitor action: GetComponentStatus",
                    " version=" + invocation.getVersion() 
                    + ", adapter=" + getAdapterIP(invocation.getAdapter())
                    + ", uriPrefix=" + invocation.getResourceUriPrefix() 
                    + ", clientEndpoint=" + String.format("%s:%d", 
                            getAdapterIP(invocation.getClientAddress()), 
                            invocation.getClientPort()),
                    " ComponentName=" + componentName
                });
            }
            String status = "";
            try {
                // each entry in the allComponentStatus string has four comma separated fields
                synchronized (MonitorService.this) {
                    // Example: "c1,f2,f3,f4,c2,g2,g3,g4" looking for "c2": the first entry gives
                    // nameEnd 2, secondEnd 5, thirdEnd 8, end 11, "c1" does not match and start
                    // becomes 12; the next gives nameEnd 14, secondEnd 17, thirdEnd 20, end 23,
                    // and "c2" matches, returning "c2,g2,g3,g4".
                    int start = 0;
                    while (true) {
                        // find the end of the component name
                        int nameEnd = MonitorService.this.allComponentStatus.indexOf(',', start);
                        if (nameEnd == -1) {
                            break;
                        }
                        // find the end of the second field
                        int secondEnd = MonitorService.this.allComponentStatus.indexOf(',', nameEnd + 1);
                        // A trailing entry with fewer than four fields stops the scan, so a name
                        // found only there yields "".
                        if (secondEnd == -1) {
                            break;
                        }
                        // find the end of the third field
                        int thirdEnd = MonitorService.this.allComponentStatus.indexOf(',', secondEnd + 1);
                        if (thirdEnd == -1) {
                            break;
                        }
                        // find the end of the entry (or the end of the string)
                        int end = MonitorService.this.allComponentStatus.indexOf(',', thirdEnd + 1);
                        if (end == -1) {
                            end = MonitorService.this.allComponentStatus.length();
                        }
                        // check if this is the required component
                        if (componentName.equals(MonitorService.this.allComponentStatus.substring(start, nameEnd))) {
                            // found it, return the whole entry
                            status = MonitorService.this.allComponentStatus.substring(start, end);
                            break;
                        }
                        // not this component, skip to the next
                        start = end + 1;
                    }
                }
            }
            catch (Throwable t) {
                throw this.actionFailed(t);
            }
            if (MonitorService.this.log.isDebug()) { 
                MonitorService.this.log.debug(new String[] { 
                    "Monitor response: GetComponentStatus",
                    " ComponentStatus=" + status
                });
            }
            return status;
        }

        @Override
        protected String getContextComponentStatusList(IDvInvocation invocation, String contextName) {
            if (MonitorService.this.log.isDebug()) { 
                MonitorService.this.log.debug(new String[] {
                    "Monitor action: GetContextComponentStatusList",
                    " version=" + invocation.getVersion() 
                    + ", adapter=" + getAdapterIP(invocation.getAdapter())
                    + ", uriPrefix=" + invocation.getResourceUriPrefix() 
                    + ", clientEndpoint=" + String.format("%s:%d", 
                            getAdapterIP(invocation.getClientAddress()), 
                            invocation.getClientPort()),
                    " ContextName=" + contextName
                });
            }
            String status;
            try {
                // Not cached: the runtime is asked on every call.
                status = MonitorService.this.runtime.getContextComponentStatusList(contextName);
            }
            catch (Throwable t) {
                throw this.actionFailed(t);
            }
            if (MonitorService.this.log.isDebug()) { 
                MonitorService.this.log.debug(new String[] { 
                    "Monitor response: GetContextComponentStatusList",
                    " ComponentStatusList=" + status
                });
            }
            return status;
        }

        @Override
        protected String getComponentContextStatus(IDvInvocation invocation, String componentName) {
            if (MonitorService.this.log.isDebug()) { 
                MonitorService.this.log.debug(new String[] {
                    "Monitor action: GetComponentContextStatus",
                    " version=" + invocation.getVersion() 
                    + ", adapter=" + getAdapterIP(invocation.getAdapter())
                    + ", uriPrefix=" + invocation.getResourceUriPrefix() 
                    + ", clientEndpoint=" + String.format("%s:%d", 
                            getAdapterIP(invocation.getClientAddress()), 
                            invocation.getClientPort()),
                    " ComponentName=" + componentName
                });
            }
            String status;
            try {
                // Not cached either; the result is passed through from the runtime.
                status = MonitorService.this.runtime.getComponentContextStatus(componentName);
            }
            catch (Throwable t) {
                throw this.actionFailed(t);
            }
            if (MonitorService.this.log.isDebug()) { 
                MonitorService.this.log.debug(new String[] { 
                    "Monitor response: GetComponentContextStatus",
                    " ContextStatus=" + status
                });
            }
            return status;
        }

        @Override
        protected String getHostAndPort(IDvInvocation invocation) {
            if (MonitorService.this.log.isDebug()) { 
                MonitorService.this.log.debug(new String[] {
                    "Monitor action: GetHostAndPort",
                    " version=" + invocation.getVersion() 
                    + ", adapter=" + getAdapterIP(invocation.getAdapter())
                    + ", uriPrefix=" + invocation.getResourceUriPrefix() 
                    + ", clientEndpoint=" + String.format("%s:%d", 
                            getAdapterIP(invocation.getClientAddress()), 
                            invocation.getClientPort())
                });
            }
            String hostPort;
            try {
                String uriPrefix = invocation.getResourceUriPrefix();
                // uriPrefix = http://host:port/
                hostPort = uriPrefix.substring(7, uriPrefix.indexOf('/', 7));
            }
            catch (Throwable t) {
                throw this.actionFailed(t);
            }
            if (MonitorService.this.log.isDebug()) { 
                MonitorService.this.log.debug(new String[] {
                    "Monitor response: GetHostAndPort", 
                    " HostAndPort=" + hostPort
                });
            }
            return hostPort;
        }

        @Override
        protected String getAboutInfo(IDvInvocation invocation) {
            if (MonitorService.this.log.isDebug()) { 
                MonitorService.this.log.debug(new String[] {
                    "Monitor action: GetAboutInfo",
                    " version=" + invocation.getVersion() 
                    + ", adapter=" + getAdapterIP(invocation.getAdapter())
                    + ", uriPrefix=" + invocation.getResourceUriPrefix() 
                    + ", clientEndpoint=" + String.format("%s:%d", 
                            getAdapterIP(invocation.getClientAddress()), 
                            invocation.getClientPort())
                });
            }
            String aboutInfo;
            try {
                // A RuntimeActionException from the runtime keeps its own code; other failures get
                // code 800.
                aboutInfo = MonitorService.this.runtime.getAboutInfo();
            }
            catch (RuntimeActionException e) {
                throw new ActionError(e.getMessage(), e.getCode());
            }
            catch (Throwable t) {
                throw this.actionFailed(t);
            }
            if (MonitorService.this.log.isDebug()) { 
                MonitorService.this.log.debug(new String[] {
                    "Monitor response: GetAboutInfo", 
                    " AboutInfo=" + aboutInfo
                });
            }
            return aboutInfo;
        }

        @Override
        protected String getErrorInfo(IDvInvocation invocation) {
            if (MonitorService.this.log.isDebug()) { 
                MonitorService.this.log.debug(new String[] {
                    "Monitor action: GetErrorInfo",
                    " version=" + invocation.getVersion() 
                    + ", adapter=" + getAdapterIP(invocation.getAdapter())
                    + ", uriPrefix=" + invocation.getResourceUriPrefix() 
                    + ", clientEndpoint=" + String.format("%s:%d", 
                            getAdapterIP(invocation.getClientAddress()), 
                            invocation.getClientPort())
                });
            }
            String errorInfo;
            try {
                // copes with a null string returned by the runtime
                errorInfo = MonitorService.this.runtime.getErrorInfo();
                if (errorInfo == null) {
                    errorInfo = "";
                }
            }
            catch (Throwable t) {
                throw this.actionFailed(t);
            }
            if (MonitorService.this.log.isDebug()) { 
                MonitorService.this.log.debug(new String[] {
                    "Monitor response: GetErrorInfo", 
                    " ErrorInfo=" + errorInfo
                });
            }
            return errorInfo;
        }

        @Override
        protected String getProperty(IDvInvocation invocation, String componentName, String propertyName) {
            if (MonitorService.this.log.isDebug()) { 
                MonitorService.this.log.debug(new String[] {
                    "Monitor action: GetProperty",
                    " version=" + invocation.getVersion() 
                    + ", adapter=" + getAdapterIP(invocation.getAdapter())
                    + ", uriPrefix=" + invocation.getResourceUriPrefix() 
                    + ", clientEndpoint=" + String.format("%s:%d", 
                            getAdapterIP(invocation.getClientAddress()), 
                            invocation.getClientPort()),
                    " ComponentName=" + componentName + " PropertyName=" + propertyName
                });
            }
            String property;
            try {
                // copes with a null string returned by the runtime
                property = MonitorService.this.runtime.getProperty(componentName, propertyName);
                if (property == null) {
                    property = "";
                }
            }
            catch (Throwable t) {
                throw this.actionFailed(t);
            }
            if (MonitorService.this.log.isDebug()) { 
                MonitorService.this.log.debug(new String[] {
                    "Monitor response: GetProperty", 
                    " PropertyValue=" + property
                });
            }
            return property;
        }

        @Override
        protected String setProperty(IDvInvocation invocation, String componentName, String propertyName, String propertyValue) {
            if (MonitorService.this.log.isDebug()) { 
                MonitorService.this.log.debug(new String[] {
                    "Monitor action: SetProperty",
                    " version=" + invocation.getVersion() 
                    + ", adapter=" + getAdapterIP(invocation.getAdapter())
                    + ", uriPrefix=" + invocation.getResourceUriPrefix() 
                    + ", clientEndpoint=" + String.format("%s:%d", 
                            getAdapterIP(invocation.getClientAddress()), 
                            invocation.getClientPort()),
                    " ComponentName=" + componentName + " PropertyName=" + propertyName
                    + " PropertyValue=" + propertyValue
                });
            }
            String response;
            try {
                // copes with a null return from the runtime
                response = MonitorService.this.runtime.setProperty(componentName, propertyName, propertyValue);
                if (response == null) {
                    response = "";
                }
            }
            catch (Throwable t) {
                throw this.actionFailed(t);
            }
            if (MonitorService.this.log.isDebug()) { 
                MonitorService.this.log.debug(new String[] {
                    "Monitor response: SetProperty", 
                    " ErrorMsg=" + response
                });
            }
            return response;
        }

        @Override
        protected String saveProperty(IDvInvocation invocation, String componentName, String propertyName, String propertyValue) {
            if (MonitorService.this.log.isDebug()) { 
                MonitorService.this.log.debug(new String[] {
                    "Monitor action: SaveProperty",
                    " version=" + invocation.getVersion() 
                    + ", adapter=" + getAdapterIP(invocation.getAdapter())
                    + ", uriPrefix=" + invocation.getResourceUriPrefix() 
                    + ", clientEndpoint=" + String.format("%s:%d", 
                            getAdapterIP(invocation.getClientAddress()), 
                            invocation.getClientPort()),
                    " ComponentName=" + componentName + " PropertyName=" + propertyName
                    + " PropertyValue=" + propertyValue
                });
            }
            String response;
            try {
                // copes with a null return from the runtime
                response = MonitorService.this.runtime.saveProperty(componentName, propertyName, propertyValue);
                if (response == null) {
                    response = "";
                }
            }
            catch (Throwable t) {
                throw this.actionFailed(t);
            }
            if (MonitorService.this.log.isDebug()) { 
                MonitorService.this.log.debug(new String[] {
                    "Monitor response: SaveProperty", 
                    " ErrorMsg=" + response
                });
            }
            return response;
        }

        @Override
        protected String getRuntimeVersion(IDvInvocation invocation) {
            if (MonitorService.this.log.isDebug()) { 
                MonitorService.this.log.debug(new String[] {
                    "Monitor action: GetRuntimeVersion",
                    " version=" + invocation.getVersion() 
                    + ", adapter=" + getAdapterIP(invocation.getAdapter())
                    + ", uriPrefix=" + invocation.getResourceUriPrefix() 
                    + ", clientEndpoint=" + String.format("%s:%d", 
                            getAdapterIP(invocation.getClientAddress()), 
                            invocation.getClientPort())
                });
            }
            String response;
            try {
                // Unlike GetProperty and SetProperty, the runtime's result is returned as is,
                // without replacing null.
                response = MonitorService.this.runtime.getRuntimeVersion();
            }
            catch (Throwable t) {
                throw this.actionFailed(t);
            }
            if (MonitorService.this.log.isDebug()) { 
                MonitorService.this.log.debug(new String[] {
                    "Monitor response: GetRuntimeVersion", 
                    " RuntimeVersion=" + response
                });
            }
            return response;
        }

        @Override
        protected String getAllModuleStatus(IDvInvocation invocation) {
            if (MonitorService.this.log.isDebug()) { 
                MonitorService.this.log.debug(new String[] {
                    "Monitor action: GetAllModuleStatus",
                    " version=" + invocation.getVersion() 
                    + ", adapter=" + getAdapterIP(invocation.getAdapter())
                    + ", uriPrefix=" + invocation.getResourceUriPrefix() 
                    + ", clientEndpoint=" + String.format("%s:%d", 
                            getAdapterIP(invocation.getClientAddress()), 
                            invocation.getClientPort())
                });
            }
            String response;
            try {
                // A RuntimeActionException from the runtime keeps its own code; other failures get
                // code 800.
                response = MonitorService.this.runtime.getAllModuleStatus();
            }
            catch (RuntimeActionException e) {
                throw new ActionError(e.getMessage(), e.getCode());
            }
            catch (Throwable t) {
                throw this.actionFailed(t);
            }
            if (MonitorService.this.log.isDebug()) { 
                MonitorService.this.log.debug(new String[] {
                    "Monitor response: GetAllModuleStatus", 
                    " ModuleStatusList=" + response
                });
            }
            return response;
        }

        @Override
        protected String getModuleStatus(IDvInvocation invocation, String moduleName) {
            if (MonitorService.this.log.isDebug()) { 
                MonitorService.this.log.debug(new String[] {
                    "Monitor action: GetModuleStatus",
                    " version=" + invocation.getVersion() 
                    + ", adapter=" + getAdapterIP(invocation.getAdapter())
                    + ", uriPrefix=" + invocation.getResourceUriPrefix() 
                    + ", clientEndpoint=" + String.format("%s:%d", 
                            getAdapterIP(invocation.getClientAddress()), 
                            invocation.getClientPort()),
                    " ModuleName=" + moduleName
                });
            }
            String response;
            try {
                response = MonitorService.this.runtime.getModuleStatus(moduleName);
            }
            catch (RuntimeActionException e) {
                throw new ActionError(e.getMessage(), e.getCode());
            }
            catch (Throwable t) {
                throw this.actionFailed(t);
            }
            if (MonitorService.this.log.isDebug()) { 
                MonitorService.this.log.debug(new String[] {
                    "Monitor response: GetModuleStatus", 
                    " ModuleStatus=" + response
                });
            }
            return response;
        }

        @Override
        protected String getAllPackageStatus(IDvInvocation invocation) {
            if (MonitorService.this.log.isDebug()) { 
                MonitorService.this.log.debug(new String[] {
                    "Monitor action: GetAllPackageStatus",
                    " version=" + invocation.getVersion() 
                    + ", adapter=" + getAdapterIP(invocation.getAdapter())
                    + ", uriPrefix=" + invocation.getResourceUriPrefix() 
                    + ", clientEndpoint=" + String.format("%s:%d", 
                            getAdapterIP(invocation.getClientAddress()), 
                            invocation.getClientPort())
                });
            }
            String response;
            try {
                response = MonitorService.this.runtime.getAllPackageStatus();
            }
            catch (RuntimeActionException e) {
                throw new ActionError(e.getMessage(), e.getCode());
            }
            catch (Throwable t) {
                throw this.actionFailed(t);
            }
            if (MonitorService.this.log.isDebug()) { 
                MonitorService.this.log.debug(new String[] {
                    "Monitor response: GetAllPackageStatus", 
                    " PackageStatusList=" + response
                });
            }
            return response;
        }

        @Override
        protected String getPackageStatus(IDvInvocation invocation, String packageName) {
            if (MonitorService.this.log.isDebug()) { 
                MonitorService.this.log.debug(new String[] {
                    "Monitor action: GetPackageStatus",
                    " version=" + invocation.getVersion() 
                    + ", adapter=" + getAdapterIP(invocation.getAdapter())
                    + ", uriPrefix=" + invocation.getResourceUriPrefix() 
                    + ", clientEndpoint=" + String.format("%s:%d", 
                            getAdapterIP(invocation.getClientAddress()), 
                            invocation.getClientPort()),
                    " PackageName=" + packageName
                });
            }
            String response;
            try {
                response = MonitorService.this.runtime.getPackageStatus(packageName);
            }
            catch (RuntimeActionException e) {
                throw new ActionError(e.getMessage(), e.getCode());
            }
            catch (Throwable t) {
                throw this.actionFailed(t);
            }
            if (MonitorService.this.log.isDebug()) { 
                MonitorService.this.log.debug(new String[] {
                    "Monitor response: GetPackageStatus", 
                    " PackageStatus=" + response
                });
            }
            return response;
        }

        @Override
        protected String getAllPackageProperties(IDvInvocation invocation, String propertyNames) {
            if (MonitorService.this.log.isDebug()) { 
                MonitorService.this.log.debug(new String[] {
                    "Monitor action: GetAllPackageProperties",
                    " version=" + invocation.getVersion() 
                    + ", adapter=" + getAdapterIP(invocation.getAdapter())
                    + ", uriPrefix=" + invocation.getResourceUriPrefix() 
                    + ", clientEndpoint=" + String.format("%s:%d", 
                            getAdapterIP(invocation.getClientAddress()), 
                            invocation.getClientPort()),
                    " PropertyNames=" + propertyNames
                });
            }
            String response;
            try {
                // Only requests whose invocation version is below 2 are checked for expiry. The
                // exception with code 856 is thrown inside the try and caught by the
                // RuntimeActionException branch below, so the client receives that exception's
                // message and code, and the runtime is not consulted.
                if (invocation.getVersion() < 2 && MonitorService.this.updatesExpired()) {
                    throw new RuntimeActionException(856);
                }
                response = MonitorService.this.runtime.getAllPackageProperties(propertyNames);
            }
            catch (RuntimeActionException e) {
                throw new ActionError(e.getMessage(), e.getCode());
            }
            catch (Throwable t) {
                throw this.actionFailed(t);
            }
            if (MonitorService.this.log.isDebug()) { 
                MonitorService.this.log.debug(new String[] {
                    "Monitor response: GetAllPackageProperties", 
                    " PackagePropertyList=" + response
                });
            }
            return response;
        }

        @Override
        protected String getPackageProperty(IDvInvocation invocation, String packageName, String propertyName) {
            if (MonitorService.this.log.isDebug()) { 
                MonitorService.this.log.debug(new String[] {
                    "Monitor action: GetPackageProperty",
                    " version=" + invocation.getVersion() 
                    + ", adapter=" + getAdapterIP(invocation.getAdapter())
                    + ", uriPrefix=" + invocation.getResourceUriPrefix() 
                    + ", clientEndpoint=" + String.format("%s:%d", 
                            getAdapterIP(invocation.getClientAddress()), 
                            invocation.getClientPort()),
                    " PackageName=" + packageName + " PropertyName=" + propertyName
                });
            }
            String response;
            try {
                response = MonitorService.this.runtime.getPackageProperty(packageName, propertyName);
            }
            catch (RuntimeActionException e) {
                throw new ActionError(e.getMessage(), e.getCode());
            }
            catch (Throwable t) {
                throw this.actionFailed(t);
            }
            if (MonitorService.this.log.isDebug()) { 
                MonitorService.this.log.debug(new String[] {
                    "Monitor response: GetPackageProperty", 
                    " PropertyValue=" + response
                });
            }
            return response;
        }

        @Override
        protected String getPackageAboutInfo(IDvInvocation invocation, String packageName) {
            if (MonitorService.this.log.isDebug()) { 
                MonitorService.this.log.debug(new String[] {
                    "Monitor action: GetPackageAboutInfo",
                    " version=" + invocation.getVersion() 
                    + ", adapter=" + getAdapterIP(invocation.getAdapter())
                    + ", uriPrefix=" + invocation.getResourceUriPrefix() 
                    + ", clientEndpoint=" + String.format("%s:%d", 
                            getAdapterIP(invocation.getClientAddress()), 
                            invocation.getClientPort()),
                    " PackageName=" + packageName
                });
            }
            String response;
            try {
                response = MonitorService.this.runtime.getPackageAboutInfo(packageName);
            }
            catch (RuntimeActionException e) {
                throw new ActionError(e.getMessage(), e.getCode());
            }
            catch (Throwable t) {
                throw this.actionFailed(t);
            }
            if (MonitorService.this.log.isDebug()) { 
                MonitorService.this.log.debug(new String[] {
                    "Monitor response: GetPackageAboutInfo", 
                    " PackageAboutInfo=" + response
                });
            }
            return response;
        }
        @Override
        protected void checkPackage(IDvInvocation invocation, String packageName, String requiredPackages, String conflictPackages) {
            if (MonitorService.this.log.isDebug()) { 
                MonitorService.this.log.debug(new String[] {
                    "Monitor action: CheckPackage",
                    " version=" + invocation.getVersion() 
                    + ", adapter=" + getAdapterIP(invocation.getAdapter())
                    + ", uriPrefix=" + invocation.getResourceUriPrefix() 
                    + ", clientEndpoint=" + String.format("%s:%d", 
                            getAdapterIP(invocation.getClientAddress()), 
                            invocation.getClientPort()),
                    " PackageName=" + packageName 
                    + " RequiredPackages=" + requiredPackages
                    + " ConflictPackages=" + conflictPackages
                });
            }
            try {
                // RuntimeActionException keeps its code; the action returns nothing on success.
                MonitorService.this.runtime.checkPackage(packageName, requiredPackages, conflictPackages);
            }
            catch (RuntimeActionException e) {
                throw new ActionError(e.getMessage(), e.getCode());
            }
            catch (Throwable t) {
                throw this.actionFailed(t);
            }
            MonitorService.this.log.debug("Monitor action complete: CheckPackage");
        }
        @Override
        protected void checkPackageLicenseType(IDvInvocation invocation, String packageName, String licenseTypeConflict) {
            if (MonitorService.this.log.isDebug()) { 
                MonitorService.this.log.debug(new String[] {
                    "Monitor action: checkPackageLicenseType",
                    " version=" + invocation.getVersion() 
                    + ", adapter=" + getAdapterIP(invocation.getAdapter())
                    + ", uriPrefix=" + invocation.getResourceUriPrefix() 
                    + ", clientEndpoint=" + String.format("%s:%d", 
                            getAdapterIP(invocation.getClientAddress()), 
                            invocation.getClientPort()),
                    " PackageName=" + packageName 
                    + " LicenseTypeConflict=" + licenseTypeConflict
                });
            }
            try {
                MonitorService.this.runtime.checkPackageLicenseType(packageName, licenseTypeConflict);
            }
            catch (RuntimeActionException e) {
                throw new ActionError(e.getMessage(), e.getCode());
            }
            catch (Throwable t) {
                throw this.actionFailed(t);
            }
            MonitorService.this.log.debug("Monitor action complete: checkPackageLicenseType");
        }

        @Override
        protected void installPackage(IDvInvocation invocation, String packageName, String packageUrlPath, String moduleUrlPath) {
            if (MonitorService.this.log.isDebug()) { 
                MonitorService.this.log.debug(new String[] {
                    "Monitor action: InstallPackage",
                    " version=" + invocation.getVersion() 
                    + ", adapter=" + getAdapterIP(invocation.getAdapter())
                    + ", uriPrefix=" + invocation.getResourceUriPrefix() 
                    + ", clientEndpoint=" + String.format("%s:%d", 
                            getAdapterIP(invocation.getClientAddress()), 
                            invocation.getClientPort()),
                    " PackageName=" + packageName 
                    + " PackageURLPath=" + packageUrlPath
                    + " ModuleURLPath=" + moduleUrlPath
                });
            }
            try {
                MonitorService.this.runtime.installPackage(packageName, packageUrlPath, moduleUrlPath);
            }
            catch (RuntimeActionException e) {
                throw new ActionError(e.getMessage(), e.getCode());
            }
            catch (Throwable t) {
                throw this.actionFailed(t);
            }
            MonitorService.this.log.debug("Monitor action complete: InstallPackage");
        }

        @Override
        protected void replacePackage(IDvInvocation invocation, String packageName, String packageUrlPath, String moduleUrlPath,
                String removalPackage) {
            if (MonitorService.this.log.isDebug()) { 
                MonitorService.this.log.debug(new String[] {
                    "Monitor action: ReplacePackage",
                    " version=" + invocation.getVersion() 
                    + ", adapter=" + getAdapterIP(invocation.getAdapter())
                    + ", uriPrefix=" + invocation.getResourceUriPrefix() 
                    + ", clientEndpoint=" + String.format("%s:%d", 
                            getAdapterIP(invocation.getClientAddress()), 
                            invocation.getClientPort()),
                    " PackageName=" + packageName 
                    + " PackageURLPath=" + packageUrlPath
                    + " ModuleURLPath=" + moduleUrlPath
                    + " RemovalPackage=" + removalPackage
                });
            }
            try {
                // ReplacePackage uses the four-argument installPackage overload, with the removal
                // package as its last argument.
                MonitorService.this.runtime.installPackage(packageName, packageUrlPath, moduleUrlPath, removalPackage);
            }
            catch (RuntimeActionException e) {
                throw new ActionError(e.getMessage(), e.getCode());
            }
            catch (Throwable t) {
                throw this.actionFailed(t);
            }
            MonitorService.this.log.debug("Monitor action complete: ReplacePackage");
        }

        @Override
        protected void removePackage(IDvInvocation invocation, String packageName) {
            if (MonitorService.this.log.isDebug()) { 
                MonitorService.this.log.debug(new String[] {
                    "Monitor action: RemovePackage",
                    " version=" + invocation.getVersion() 
                    + ", adapter=" + getAdapterIP(invocation.getAdapter())
                    + ", uriPrefix=" + invocation.getResourceUriPrefix() 
                    + ", clientEndpoint=" + String.format("%s:%d", 
                            getAdapterIP(invocation.getClientAddress()), 
                            invocation.getClientPort()),
                    " PackageName=" + packageName
                });
            }
            try {
                // RuntimeActionException keeps its code; other failures are mapped by
                // actionFailed.
                MonitorService.this.runtime.removePackage(packageName);
            }
            catch (RuntimeActionException e) {
                throw new ActionError(e.getMessage(), e.getCode());
            }
            catch (Throwable t) {
                throw this.actionFailed(t);
            }
            MonitorService.this.log.debug("Monitor action complete: RemovePackage");
        }

        @Override
        protected void undoPackage(IDvInvocation invocation, String packageName) {
            if (MonitorService.this.log.isDebug()) { 
                MonitorService.this.log.debug(new String[] {
                    "Monitor action: UndoPackage",
                    " version=" + invocation.getVersion() 
                    + ", adapter=" + getAdapterIP(invocation.getAdapter())
                    + ", uriPrefix=" + invocation.getResourceUriPrefix() 
                    + ", clientEndpoint=" + String.format("%s:%d", 
                            getAdapterIP(invocation.getClientAddress()), 
                            invocation.getClientPort()),
                    " PackageName=" + packageName
                });
            }
            try {
                MonitorService.this.runtime.undoPackage(packageName);
            }
            catch (RuntimeActionException e) {
                throw new ActionError(e.getMessage(), e.getCode());
            }
            catch (Throwable t) {
                throw this.actionFailed(t);
            }
            MonitorService.this.log.debug("Monitor action complete: UndoPackage");
        }

        @Override
        protected String getPropertyUpdates(IDvInvocation invocation) {
            if (MonitorService.this.log.isDebug()) { 
                MonitorService.this.log.debug(new String[] {
                    "Monitor action: GetPropertyUpdates",
                    " version=" + invocation.getVersion() 
                    + ", adapter=" + getAdapterIP(invocation.getAdapter())
                    + ", uriPrefix=" + invocation.getResourceUriPrefix() 
                    + ", clientEndpoint=" + String.format("%s:%d", 
                            getAdapterIP(invocation.getClientAddress()), 
                            invocation.getClientPort())
                });
            }
            String updatesList;
            try {
                // Reads the volatile field without the MonitorService lock; it is null before any
                // property event, which is answered as "".
                updatesList = MonitorService.this.propertyUpdates;
                if (updatesList == null) {
                    updatesList = "";
                }
            }
            catch (Throwable t) {
                throw this.actionFailed(t);
            }
            if (MonitorService.this.log.isDebug()) { 
                MonitorService.this.log.debug(new String[] {
                    "Monitor response: GetPropertyUpdates", 
                    " PropertyUpdatesList=" + updatesList
                });
            }
            return updatesList;
        }

        @Override
        protected String getLogData(IDvInvocation invocation, long startPosition, long bytesRequested) {
            // log data is not served by the monitor service
            return "";
        }

        /**
         * Builds the ActionError but does not throw it; callers write "throw this.actionFailed(t)"
         * so each catch ends the method. Both paths report the throwable through reportErrorEx and
         * use code 800; only the message differs. Example: a LogErrorException with a null message
         * gives "Action Error", while an IllegalStateException with message "x" gives "Action
         * Failure: java.lang.IllegalStateException: x".
         */
        private ActionError actionFailed(Throwable t) {
            if (t instanceof LogErrorException) {
                // report the exception message, or a default message
                String message = t.getMessage();
                message = (message != null) ? message : ACTION_DEFAULT_MESSAGE;
                MonitorService.this.log.reportErrorEx(message, t);
                return new ActionError(message, ACTION_DEFAULT_CODE);
            }
            else {
                // report other exceptions with the failure prefix
                String message = ACTION_FAILURE_MESSAGE + t;
                MonitorService.this.log.reportErrorEx(message, t);
                return new ActionError(message, ACTION_DEFAULT_CODE);
            }
        }
        
    }
    
    /**
     * Answers the log service's actions by asking the runtime directly; its evented properties
     * LogDataLength, LogStart and LogLevel are pushed by the MonitorService update methods.
     */
    private class LogProvider extends DvProviderMidazaOrgLog21 {

        public LogProvider(DvDevice aDevice) {
            super(aDevice);
        }
        
        public void init() {
            this.enablePropertyLogDataLength();
            this.enablePropertyLogStart();
            this.enablePropertyLogLevel();
            // The lock keeps the update methods out while the counters are aligned with the
            // published length, so updateLogDataLength fires again only when the log grows beyond
            // it.
            synchronized (MonitorService.this) {
                MonitorService.this.logDataScheduled = MonitorService.this.logDataAvailable;
                this.setPropertyLogDataLength(MonitorService.this.logDataAvailable);
                MonitorService.this.logDataNotified = MonitorService.this.logDataAvailable;
                this.setPropertyLogStart(MonitorService.this.logStart);
            }
            // The level comes from the runtime, outside the lock, rather than from a cached value.
            this.setPropertyLogLevel(MonitorService.this.runtime.getLogLevel());
            this.enableActionGetLogDataLength();
            this.enableActionGetLogData();
            this.enableActionGetLogStart();
            this.enableActionSetLogStart();
            this.enableActionGetLogLevel();
        }

        @Override
        protected long getLogDataLength(IDvInvocation invocation) {
            if (MonitorService.this.log.isDebug()) { 
                MonitorService.this.log.debug(new String[] {
                    "Log action: GetLogDataLength",
                    " version=" + invocation.getVersion() 
                    + ", adapter=" + getAdapterIP(invocation.getAdapter())
                    + ", uriPrefix=" + invocation.getResourceUriPrefix() 
                    + ", clientEndpoint=" + String.format("%s:%d", 
                            getAdapterIP(invocation.getClientAddress()), 
                            invocation.getClientPort())
                });
            }
            // Read fresh from the runtime, not the throttled cached value, so it can be ahead of
            // the evented LogDataLength. No try block: runtime exceptions propagate unchanged.
            long dataLen = MonitorService.this.runtime.getLogDataLength();
            if (MonitorService.this.log.isDebug()) { 
                MonitorService.this.log.debug(new String[] {
                    "Log response: GetLogDataLength",
                    " DataLength=" + dataLen
                });
            }
            return dataLen;
        }
        
        @Override
        protected String getLogData(IDvInvocation invocation, long start, long length) {
            // Start and length are narrowed to int for the runtime call; NUL characters are
            // replaced with spaces because the response is carried as XML text, which cannot
            // contain NUL.
            return MonitorService.this.runtime.getLogData((int)start, (int)length).replace('\0', ' ');
        }
        
        @Override
        protected long getLogStart(IDvInvocation invocation) {
            if (MonitorService.this.log.isDebug()) { 
                MonitorService.this.log.debug(new String[] {
                    "Log action: GetLogStart",
                    " version=" + invocation.getVersion() 
                    + ", adapter=" + getAdapterIP(invocation.getAdapter())
                    + ", uriPrefix=" + invocation.getResourceUriPrefix() 
                    + ", clientEndpoint=" + String.format("%s:%d", 
                            getAdapterIP(invocation.getClientAddress()), 
                            invocation.getClientPort())
                });
            }
            // Read fresh from the runtime; it may differ from the evented LogStart, which only
            // ever increases.
            long pos = MonitorService.this.runtime.getLogStart();
            if (MonitorService.this.log.isDebug()) { 
                MonitorService.this.log.debug(new String[] {
                    "Log response: GetLogStart",
                    " StartPosition=" + pos
                });
            }
            return pos;
        }
        
        @Override
        protected void setLogStart(IDvInvocation invocation, long pos) {
            if (MonitorService.this.log.isDebug()) { 
                MonitorService.this.log.debug(new String[] {
                    "Log action: SetLogStart",
                    " version=" + invocation.getVersion() 
                    + ", adapter=" + getAdapterIP(invocation.getAdapter())
                    + ", uriPrefix=" + invocation.getResourceUriPrefix() 
                    + ", clientEndpoint=" + String.format("%s:%d", 
                            getAdapterIP(invocation.getClientAddress()), 
                            invocation.getClientPort()),
                    " StartPosition=" + pos
                });
            }
            try {
                // Only LogErrorException is mapped, to an ActionError built with no arguments;
                // other exceptions propagate unchanged. The position is narrowed to int.
                MonitorService.this.runtime.setLogStart((int)pos);
            }
            catch (LogErrorException e) {
                throw new ActionError();
            }
            MonitorService.this.log.debug("Log action complete: SetLogStart");
        }

        @Override
        protected String getLogLevel(IDvInvocation invocation) {
            if (MonitorService.this.log.isDebug()) { 
                MonitorService.this.log.debug(new String[] {
                    "Log action: GetLogLevel",
                    " version=" + invocation.getVersion() 
                    + ", adapter=" + getAdapterIP(invocation.getAdapter())
                    + ", uriPrefix=" + invocation.getResourceUriPrefix() 
                    + ", clientEndpoint=" + String.format("%s:%d", 
                            getAdapterIP(invocation.getClientAddress()), 
                            invocation.getClientPort())
                });
            }
            // Read fresh from the runtime on each call; no exception handling, so failures
            // propagate.
            String level = MonitorService.this.runtime.getLogLevel();
            if (MonitorService.this.log.isDebug()) { 
                MonitorService.this.log.debug(new String[] {
                    "Log response: GetLogLevel",
                    " Level=" + level
                });
            }
            return level;
        }

    }

}
