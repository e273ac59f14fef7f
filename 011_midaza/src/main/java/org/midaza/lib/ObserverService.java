/*
 * Discovers runtime devices through six UPnP device lists and tracks each one in a state map keyed
 * by device. Each added device is wrapped in a DeviceMonitor that subscribes to the device's
 * monitor and log services and turns their property events into RuntimeEvents calls. UserListener
 * callbacks only update the state map under addRemoveLock and queue DeviceAddedAction or
 * DeviceRemovedAction on the ohNet action runner. Those actions build or tear down monitors and
 * pass monitorAdded or monitorRemoved to every started ObserverImpl, which queues events per
 * callback so late subscribers see each current monitor once. Locks are taken in the order
 * addRemoveLock, then the service object, then an observer.
 */
package org.midaza.lib;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.midaza.Component;
import org.midaza.Context;
import org.midaza.Log;
import org.midaza.LogErrorException;
import org.midaza.LogFatalException;
import org.midaza.RuntimeActionException;
import org.midaza.RuntimeActions;
import org.midaza.RuntimeErrorException;
import org.midaza.RuntimeEvents;
import org.midaza.RuntimeProxy;
import org.midaza.Service;
import org.midaza.ohnet.CpProxyMidazaOrgLog1;
import org.midaza.ohnet.CpProxyMidazaOrgLog21;
import org.midaza.ohnet.CpProxyMidazaOrgMonitor1;
import org.midaza.ohnet.CpProxyMidazaOrgMonitor22;
import org.midaza.ohnet.ICpProxyMidazaOrgLog21;
import org.midaza.ohnet.ICpProxyMidazaOrgMonitor22;
import org.solnonix.net.controlpoint.CpDevice;
import org.solnonix.net.controlpoint.CpProxy;
import org.solnonix.net.controlpoint.ICpDeviceList;
import org.solnonix.net.controlpoint.ICpDeviceListListener;
import org.solnonix.net.controlpoint.ICpProxyListener;
import org.solnonix.net.controlpoint.ICpUpnpDeviceListFactory;
import org.solnonix.net.controlpoint.IPropertyChangeListener;
import org.solnonix.net.controlpoint.ProxyError;
import org.solnonix.net.core.PropertyError;

/**
 * Deals with observing a group of MiniM runtimes
 * <p>
 * This service creates device lists using the specified UPnP service and device
 * types and watches for device lists managed by UPnP to detect when devices
 * become available and corresponding action sets for monitoring the MiniM
 * runtime. The service then exposes this information via observers that can
 * enumerate the available runtimes and control actions. The observers allow
 * callers to register for changes in the number of available minim runtimes as
 * well as the context and component/module status for a runtime.
 * </p>
 */
public class ObserverService implements Component, Service {

    /**
     * PENDING_ADD and PENDING_REMOVE are set on the listener thread; the queued action changes
     * PENDING_ADD to ADDED, or PENDING_REMOVE to REMOVED, only if the state still matches. A newer
     * notification that changes the state first turns the older queued action into a no-op.
     */
    private enum DeviceState {
        ADDED, PENDING_ADD, PENDING_REMOVE, REMOVED
    };

    private Log log;

    private Context context;

    /**
     * Set by startOhNet when the first observer starts; stop only reaches it through the non-null
     * list and factory checks.
     */
    private OhNetActions ohnet;

    /**
     * Looked up in start; DeviceMonitor schedules its retry and helper actions through it and
     * checks isStopping and isShutdown before each retry.
     */
    private RuntimeActions runtime;

    /**
     * Created once by startOhNet and disposed in stop after all six lists it produced have been
     * destroyed.
     */
    private ICpUpnpDeviceListFactory factory;

    /**
     * Version 1 device-type list; with the service-type lists below it reports the same devices
     * again, so deviceAdded removes duplicates by UDN.
     */
    private ICpDeviceList deviceList;

    private ICpDeviceList monitorServiceList;

    private ICpDeviceList logServiceList;

    /**
     * Version 2 lists are created first and refreshed first; all six share one UserListener
     * instance.
     */
    private ICpDeviceList deviceList2;

    private ICpDeviceList monitorServiceList2;

    private ICpDeviceList logServiceList2;

    /**
     * Holds only devices whose DeviceMonitor reached init without error; guarded by the service
     * object's lock, which ObserverImpl also takes when it snapshots monitors.
     */
    private Map<CpDevice, DeviceMonitor> monitors = new HashMap<CpDevice, DeviceMonitor>();

    /**
     * Started ObserverImpl instances; addDeviceMonitor and removeDeviceMonitor walk this list
     * under the service lock to fan out monitor events.
     */
    private ArrayList<ObserverImpl> observers = new ArrayList<ObserverImpl>();

    /**
     * Proxies whose DeviceMonitor stopped while calls were still using them; the last releaseProxy
     * or releaseLogProxy disposes each one, or disposeAllProxies does so in stop.
     */
    private ArrayList<CpProxy> disposalProxies = new ArrayList<CpProxy>();

    /**
     * Guards disposalProxies in the three disposal methods.
     */
    private Object disposeProxyLock = new Object();

    /**
     * Keyed by the first CpDevice instance seen for a UDN; each key holds one addRef taken in
     * deviceAdded and released by removeCpDevice. Guarded by addRemoveLock.
     */
    private Map<CpDevice, DeviceState> devices = new HashMap<CpDevice, DeviceState>();

    /**
     * Serializes device-list callbacks, queued add and remove actions and stop, so state changes
     * in devices happen one at a time.
     */
    private Object addRemoveLock = new Object();

    /**
     * Read and written only inside startOhNetLock.
     */
    private boolean startedOhNet;

    private Object startOhNetLock = new Object();

    /**
     * Set inside addRemoveLock by stop; add and remove actions still queued afterwards return
     * without touching any state.
     */
    private boolean stopped;

    /**
     * Starts at 0, so the first getUniqueIndex call returns 1.
     */
    private int uniqueIndex = 0;

    /**
     * When non-null, deviceAdded ignores devices with other UDNs; one value is shared by every
     * observer of this service and affects only later notifications.
     */
    private String watchUDN;

    @Override
    public void init(Log log, Context _context) {
        // Both values must be set before start, because start and all later lookups go through
        // context and log.
        this.log = log;
        this.context = _context;
    }

    @Override
    public void start() {
        log.debug("starting ObserverService");
        // Fetched in start rather than init; every DeviceMonitor schedules through it, so start
        // must run before any monitor is created.
        this.runtime = context.getService("org.midaza.lib.RuntimeService", RuntimeActions.class);
    }

    /**
     * Lazy one-time setup shared by all observers: the first caller under startOhNetLock creates
     * the factory and six lists and returns true, and every later call returns false. If anything
     * throws before the flag is set, the flag stays false and the next call tries again.
     */
    private boolean startOhNet() {
        synchronized (startOhNetLock) {
            if (startedOhNet)
                return false;
            log.debug("ObserverService: starting ohNet");
            ohnet = context.getService("org.midaza.lib.OhNetService", OhNetActions.class);
            // The factory is created before the service error is checked; a LogErrorException
            // reported by the ohNet service is thrown to the observer's start caller.
            factory = ohnet.createDeviceListFactory();
            LogErrorException ex = context.getServiceError("org.midaza.lib.OhNetService");
            if (ex != null)
                throw ex;
            // One listener serves all six lists, so the same device can reach deviceAdded up to
            // six times.
            UserListener userListener = new UserListener();
            deviceList2 = factory.createListDeviceType("midaza.org", "Monitor2", 1, userListener);
            // Each pause is 10 ms; the five pauses spread list creation over about 50 ms.
            shortDelay();
            monitorServiceList2 = factory.createListServiceType("midaza.org", "Monitor2", 1, userListener);
            shortDelay();
            logServiceList2 = factory.createListServiceType("midaza.org", "Log2", 1, userListener);
            shortDelay();
            deviceList = factory.createListDeviceType("midaza.org", "Monitor", 1, userListener);
            shortDelay();
            monitorServiceList = factory.createListServiceType("midaza.org", "Monitor", 1, userListener);
            shortDelay();
            logServiceList = factory.createListServiceType("midaza.org", "Log", 1, userListener);
            log.debug("ObserverService: started ohNet");
            // Set only after all six lists exist, so an exception part way leaves setup to be
            // retried.
            startedOhNet = true;
            return true;
        }
    }

    /**
     * Sleeps 10 ms; on interrupt it restores the thread's interrupt flag so code further up the
     * stack can still see it.
     */
    private void shortDelay() {
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Takes the service lock, the same lock that guards monitors, so a start runs fully before or
     * after an addDeviceMonitor fan-out.
     */
    private synchronized boolean addObserver(ObserverImpl observer) {
        return observers.add(observer);
    }

    /**
     * Returns false when the observer was not in the list, for example on a second stop.
     */
    private synchronized boolean removeObserver(ObserverImpl observer) {
        return observers.remove(observer);
    }

    @Override
    public void stop() {
        // Under addRemoveLock, stopped is set first so queued actions do nothing. Monitors are
        // then stopped, deferred proxies disposed and remaining devices released, and only after
        // that are the lists and factory destroyed outside the lock.
        synchronized (addRemoveLock) {
            log.debug("stopping ObserverService");
            stopped = true;
            synchronized (this) {
                // Each DeviceMonitor.stop calls removeCpDevice, which takes addRemoveLock again;
                // this thread already holds it, so the nested lock is re-entered.
                for (Iterator<DeviceMonitor> iter = monitors.values().iterator(); iter.hasNext();)
                    iter.next().stop();
                monitors.clear();
            }
            // Runs after the monitors have stopped, because stopping a monitor whose proxy is
            // still in use adds that proxy to the disposal list.
            disposeAllProxies();
            // removeCpDevice removes one key per pass, so the loop ends. It releases devices that
            // never got a monitor, such as PENDING_ADD entries or REMOVED entries left by
            // removeDeviceMonitor.
            while (devices.size() > 0)
                removeCpDevice(devices.keySet().iterator().next());
        }
        // Null checks cover a service that never had an observer start, in which case startOhNet
        // never ran.
        if (deviceList != null) {
            ohnet.destroyDeviceList(deviceList);
        }
        if (monitorServiceList != null) {
            ohnet.destroyDeviceList(monitorServiceList);
        }
        if (logServiceList != null) {
            ohnet.destroyDeviceList(logServiceList);
        }
        if (deviceList2 != null) {
            ohnet.destroyDeviceList(deviceList2);
        }
        if (monitorServiceList2 != null) {
            ohnet.destroyDeviceList(monitorServiceList2);
        }
        if (logServiceList2 != null) {
            ohnet.destroyDeviceList(logServiceList2);
        }
        // The factory goes last, after every list it created has been destroyed.
        if (factory != null) {
            ohnet.disposeDeviceListFactory(factory);
        }
        // Observers are stopped one at a time with the service lock released; ObserverImpl.stop
        // takes the service lock and then the observer lock itself. Each stop removes that
        // observer, so the loop ends when the list is
        // empty.
        ObserverImpl observer;
        // stop all remaining observers
        for (;;) {
            synchronized (this) {
                if (observers.size() == 0)
                    break;
                observer = observers.get(0);
            }
            observer.stop();
        }
    }

    @Override
    public synchronized Object getService() {
        return new ObserverImpl();
    }

    @Override
    public String getComponentName() {
        return "observer";
    }

    @Override
    public String getContextName() {
        return "observerContext";
    }

    @Override
    public void disable() {
    }

    /**
     * Pre-increment under the service lock: successive calls return 1, 2, 3 and so on, with no
     * repeats.
     */
    private synchronized int getUniqueIndex() {
        return ++uniqueIndex;
    }

    /**
     * Runs on the action thread that DeviceAddedAction uses. It acts only if the device is still
     * PENDING_ADD; otherwise a later notification or stop has overtaken this action.
     */
    private void addDeviceMonitor(CpDevice device) {
        synchronized (addRemoveLock) {
            if (stopped)
                return;
            DeviceState state = devices.get(device);
            log.debug("addDeviceMonitor: device " + device + (state != null ? (" state " + state) : ""));
            if (state != DeviceState.PENDING_ADD)
                return;
            // ADDED is recorded before the monitor is built, so a deviceRemoved that arrives
            // during init sees ADDED and queues a removal.
            devices.put(device, DeviceState.ADDED);
            DeviceMonitor monitor = null;
            try {
                // init reads device attributes and creates the proxies; from here a
                // LogErrorException finds monitor non-null and takes the undo path below.
                monitor = new DeviceMonitor(device);
                monitor.init();
                // The map update and the fan-out happen under one service lock, so
                // ObserverImpl.start and subscribe snapshots see the monitor either already
                // announced or not yet added.
                synchronized (this) {
                    monitors.put(device, monitor);
                    for (Iterator<ObserverImpl> iter = observers.iterator(); iter.hasNext();) {
                        iter.next().monitorAdded(monitor);
                    }
                }
                // Subscription starts only after the monitor is registered and announced to
                // observers.
                monitor.start();
            } catch (LogErrorException ex) {
                // the monitor couldn't be added (not fatal)
                if (monitor != null) {
                    // Undo for a monitor that failed after construction: take it out of the map
                    // and tell observers it was removed. Where an observer still has the added
                    // event queued, the removal cancels it.
                    try {
                        synchronized (this) {
                            monitors.remove(device);
                            for (Iterator<ObserverImpl> iter = observers.iterator(); iter.hasNext();)
                                iter.next().monitorRemoved(monitor);
                        }
                    } finally {
                        // In finally so the monitor stops, and its stop releases the device
                        // reference, even if an observer callback throws.
                        monitor.stop();
                    }
                } else {
                    // No monitor exists here, so the device entry and its reference are released
                    // directly.
                    removeCpDevice(device);
                }
            } catch (LogFatalException ex) {
                // the monitor couldn't be added (FATAL)
                removeCpDevice(device);
                // The device is released before the fatal error is reported to the context for
                // this component.
                context.componentFatal(this, ex);
            }
        }
    }

    /**
     * The counterpart of addDeviceMonitor: it acts only on PENDING_REMOVE. If deviceAdded
     * cancelled the removal by setting ADDED, this call does nothing.
     */
    private void removeDeviceMonitor(CpDevice device) {
        synchronized (addRemoveLock) {
            if (stopped)
                return;
            DeviceState state = devices.get(device);
            log.debug("removeDeviceMonitor: device " + device + (state != null ? (" state " + state) : ""));
            if (state != DeviceState.PENDING_REMOVE)
                return;
            // REMOVED is recorded first. If a monitor exists, its stop then deletes the entry;
            // otherwise the entry stays REMOVED, and a later deviceAdded for the same UDN reuses
            // it as PENDING_ADD.
            devices.put(device, DeviceState.REMOVED);
            DeviceMonitor monitor = null;
            try {
                synchronized (this) {
                    monitor = monitors.remove(device);
                    if (monitor != null) {
                        for (Iterator<ObserverImpl> iter = observers.iterator(); iter.hasNext();)
                            iter.next().monitorRemoved(monitor);
                    }
                }
            } finally {
                if (monitor != null)
                    monitor.stop();
            }
        }
    }

    /**
     * Deletes the entry and drops the reference taken in deviceAdded. A second call for the same
     * device finds no entry and only logs, so removeRef runs once per entry.
     */
    private void removeCpDevice(CpDevice device) {
        synchronized (addRemoveLock) {
            DeviceState state = devices.remove(device);
            log.debug("ObserverService: removing device " + device + (state != null ? (" state " + state) : ""));
            // state is null when the entry was already deleted, for example by a monitor's stop
            // during service shutdown.
            if (state != null) {
                if (log.isDebug()) {
                    log.debug("ObserverService: removed device with udn " + device.getUdn() + ": " + device);
                    log.debug("ObserverService: calling removeRef for device " + device);
                }
                device.removeRef();
            } else {
                log.debug("ObserverService: unable to remove device " + device);
            }
        }
    }

    /**
     * Refreshes the lists in the order they were created, with a 10 ms pause before each one after
     * the first.
     */
    private void refreshLists() {
        if (deviceList2 != null)
            deviceList2.refresh();
        if (monitorServiceList2 != null) {
            shortDelay();
            monitorServiceList2.refresh();
        }
        if (logServiceList2 != null) {
            shortDelay();
            logServiceList2.refresh();
        }
        if (deviceList != null) {
            shortDelay();
            deviceList.refresh();
        }
        if (monitorServiceList != null) {
            shortDelay();
            monitorServiceList.refresh();
        }
        if (logServiceList != null) {
            shortDelay();
            logServiceList.refresh();
        }
    }

    /**
     * The contains check keeps the list free of duplicates when stop runs more than once for the
     * same monitor.
     */
    private void disposeProxyLater(CpProxy proxy) {
        synchronized (disposeProxyLock) {
            if (disposalProxies.contains(proxy))
                return;
            disposalProxies.add(proxy);
        }
    }

    /**
     * Called by the release methods when the last user of a stopped monitor's proxy lets it go. A
     * proxy that disposeAllProxies has already cleared is absent and is left alone.
     */
    private void disposeProxyNow(CpProxy proxy) {
        synchronized (disposeProxyLock) {
            if (!disposalProxies.remove(proxy)) {
                return;
            }
            log.debug("ObserverService.disposeProxyNow: disposing " + proxy);
            // The cast picks the concrete proxy class to dispose; the final branch treats every
            // other proxy as a LogProxy1.
            if (proxy instanceof CpProxyMidazaOrgMonitor22)
                ((CpProxyMidazaOrgMonitor22) proxy).dispose();
            else if (proxy instanceof CpProxyMidazaOrgLog21)
                ((CpProxyMidazaOrgLog21) proxy).dispose();
            else if (proxy instanceof MonitorProxy1)
                ((MonitorProxy1) proxy).dispose();
            else
                ((LogProxy1) proxy).dispose();
        }
    }

    /**
     * Disposes every deferred proxy whatever its use count; a later release then finds it gone and
     * disposeProxyNow returns.
     */
    private void disposeAllProxies() {
        synchronized (disposeProxyLock) {
            for (int i = 0; i < disposalProxies.size(); i++) {
                CpProxy proxy = disposalProxies.get(i);
                log.debug("ObserverService.disposeAllProxies: disposing " + proxy);
                if (proxy instanceof CpProxyMidazaOrgMonitor22)
                    ((CpProxyMidazaOrgMonitor22) proxy).dispose();
                else if (proxy instanceof CpProxyMidazaOrgLog21)
                    ((CpProxyMidazaOrgLog21) proxy).dispose();
                else if (proxy instanceof MonitorProxy1)
                    ((MonitorProxy1) proxy).dispose();
                else
                    ((LogProxy1) proxy).dispose();
            }
            // Cleared after the loop so later releases see no pending proxies.
            disposalProxies.clear();
        }
    }

    /**
     * One undelivered notification for one callback: added true means monitorAdded, false means
     * monitorRemoved.
     */
    private class MonitorEvent {
        private DeviceMonitor monitor;

        private boolean added;

        public MonitorEvent(DeviceMonitor monitor, boolean added) {
            this.monitor = monitor;
            this.added = added;
        }

        public DeviceMonitor getMonitor() {
            return monitor;
        }

        public boolean isAdded() {
            return added;
        }

    };

    /**
     * Per-client view of the monitors. While a callback has a queue in observerEvents, new monitor
     * events are appended to that queue, or cancel an opposite queued event, instead of being
     * delivered at once, so the callback sees them in order after its replay.
     */
    private class ObserverImpl implements Observer {
        /**
         * Callbacks registered through subscribe; they are kept across stop and start.
         */
        private ArrayList<ObserverCallback> subscribers = new ArrayList<ObserverCallback>();

        /**
         * Present only for callbacks with at least one undelivered event; every path that empties
         * a queue also removes its key.
         */
        private Map<ObserverCallback, ArrayList<MonitorEvent>> observerEvents = new HashMap<ObserverCallback, ArrayList<MonitorEvent>>();

        /**
         * Volatile so isStarted can read it without taking the observer lock.
         */
        private volatile boolean observerStarted;

        @Override
        public void start() {
            // Registering first means addDeviceMonitor fans out to this observer from now on,
            // before the snapshot below is taken.
            if (!addObserver(this))
                return; // already started
            // When this call performed the first ohNet setup, no monitors can exist yet, so there
            // is nothing to replay.
            boolean startedNow = startOhNet();
            observerStarted = true;
            if (startedNow)
                return; // initialization pending
            // get a list of all of the current monitors as well
            // as all of the callbacks so that we can enumerate the
            // current monitors to each callback that is already registered
            // (with the observer lock held to ensure it doesn't miss any
            // events; observer callbacks can be missed/doubled otherwise)
            ArrayList<ObserverCallback> observers = null;
            synchronized (ObserverService.this) {
            synchronized (this) {
                // The snapshot is taken under both locks, so no monitor event can slip in between
                // the snapshot and the queue installation.
                ArrayList<MonitorEvent> events = new ArrayList<MonitorEvent>();
                synchronized (ObserverService.this) {
                    for (Iterator<DeviceMonitor> iter = monitors.values().iterator(); iter.hasNext();) {
                        DeviceMonitor monitor = iter.next();
                        events.add(new MonitorEvent(monitor, true));
                    }
                }
                // No monitors: observers stays null, but the method returns before the delivery
                // loop would use it.
                if (events.size() == 0)
                    return; // no callbacks pending
                observers = new ArrayList<ObserverCallback>();
                for (int i = 0; i < subscribers.size(); i++) {
                    ObserverCallback observer = subscribers.get(i);
                    // Each subscriber gets its own copy of the list, so removing an event from one
                    // queue does not change another.
                    observerEvents.put(observer, new ArrayList<MonitorEvent>(events));
                    observers.add(observer);
                }
            }
            }
            // Delivery runs with no locks held; doCallbacks takes the observer lock only to pop
            // each event.
            for (int i = 0; i < observers.size(); i++) {
                ObserverCallback observer = observers.get(i);
                doCallbacks(observer);
            }
        }

        /**
         * Removing this observer ends fan-out and pending queues are dropped, but subscribers
         * stay, so a later start replays the current monitors to them.
         */
        @Override
        public void stop() {
            synchronized (ObserverService.this) {
            synchronized (this) {
            observerStarted = false;
            // Taking the service lock first matches the order used in start and addDeviceMonitor.
            removeObserver(this);
            // remove any pending callbacks
            for (int i = 0; i < subscribers.size(); i++)
                observerEvents.remove(subscribers.get(i));
            }
            }
        }

        @Override
        public boolean isStarted() {
            // Reads the volatile flag, which start sets and stop clears.
            return observerStarted;
        }

        /**
         * A duplicate callback returns false. A new callback on an observer not yet started is
         * only registered, and start replays the monitors to it later.
         */
        @Override
        public boolean subscribe(ObserverCallback observer) {
            // get a list of all of the current monitors as well
            // as all of the callbacks so that we can enumerate the
            // current monitors to the new observer (with the observer
            // lock held to ensure it doesn't miss any events;
            // observers can be missed/doubled otherwise)
            synchronized (ObserverService.this) {
            synchronized (this) {
                if (subscribers.contains(observer))
                    return false;
                subscribers.add(observer);
                ArrayList<MonitorEvent> events = new ArrayList<MonitorEvent>();
                synchronized (ObserverService.this) {
                    // The observers list is read under the service lock, which this thread already
                    // holds from the outer block.
                    if (!observers.contains(this))
                        return true; // ensure that observer is started
                    for (Iterator<DeviceMonitor> iter = monitors.values().iterator(); iter.hasNext();) {
                        DeviceMonitor monitor = iter.next();
                        events.add(new MonitorEvent(monitor, true));
                    }
                }
                if (events.size() == 0)
                    return true; // no callbacks pending
                // The queue is installed before the locks are released, so monitor events that
                // arrive during replay are appended or cancelled rather than delivered ahead of
                // it.
                observerEvents.put(observer, events);
            }
            }
            // The replay runs outside both locks, the same as in start.
            doCallbacks(observer);
            return true;
        }

        /**
         * Pops one event at a time under the observer lock and delivers it outside the lock,
         * looping until the queue is gone. Events appended meanwhile are delivered by the same
         * loop, and once the key is removed monitorAdded delivers directly again.
         */
        private void doCallbacks(ObserverCallback observer) {
            DeviceMonitor monitor;
            boolean added;
            for (;;) {
                synchronized (this) {
                    ArrayList<MonitorEvent> events = observerEvents.get(observer);
                    // Also the exit after unsubscribe or stop has removed the queue while delivery
                    // was still running.
                    if (events == null)
                        return; // no pending callbacks
                    // Queues are never kept empty in the map, so an existing entry always has an
                    // element to remove.
                    MonitorEvent event = events.remove(0);
                    monitor = event.getMonitor();
                    added = event.isAdded();
                    // Removing the key hands delivery of later events back to monitorAdded and
                    // monitorRemoved.
                    if (events.size() == 0)
                        observerEvents.remove(observer);
                }
                // deliver the pending event
                if (added) { // monitor added
                    observer.monitorAdded(monitor);
                } else {
                    // monitor removed
                    observer.monitorRemoved(monitor);
                }
            }
        }

        @Override
        public synchronized boolean unsubscribe(ObserverCallback observer) {
            // Pending events are discarded with the callback; a doCallbacks loop still running for
            // it finds no queue and stops.
            boolean removed = subscribers.remove(observer);
            if (removed)
                observerEvents.remove(observer);
            return removed;
        }

        /**
         * Queues status refresh actions for every monitor under the service lock, then refreshes
         * the device lists to find devices whose announcements were missed.
         */
        @Override
        public void refresh() {
            synchronized (ObserverService.this) {
                // Each refresh method queues work only when its part of the monitor has finished
                // initializing.
                for (Iterator<DeviceMonitor> iter = monitors.values().iterator(); iter.hasNext();) {
                    DeviceMonitor monitor = iter.next();
                    monitor.refreshMonitor();
                    monitor.refreshLog();
                }
            }
            // refresh the device lists to pick up any lost devices
            refreshLists();
        }

        @Override
        public void setWatchUDN(String udn) {
            // The filter is shared by all observers; devices already tracked stay tracked.
            watchUDN = udn;
        }

        /**
         * Called under the service lock by addDeviceMonitor. A callback with no queue is told at
         * once; a callback with a queue has this event merged into it.
         */
        public synchronized void monitorAdded(DeviceMonitor monitor) {
            for (int i = 0; i < subscribers.size(); i++) {
                ObserverCallback observer = subscribers.get(i);
                ArrayList<MonitorEvent> events = observerEvents.get(observer);
                // No pending events, so this event cannot overtake any, and it is delivered
                // straight away under both locks.
                if (events == null) {
                    observer.monitorAdded(monitor);
                    continue;
                }
                // remove any pending matching removeMonitor to cancel out this
                // addMonitor
                int j;
                // Scans from the newest event back. For example, with queue [M1 removed] and M1
                // added again, index 0 matches and is removed, the queue empties and its key is
                // dropped, and nothing is delivered, so the callback still sees M1 as present.
                for (j = events.size() - 1; j >= 0; j--) {
                    MonitorEvent entry = events.get(j);
                    if (entry.getMonitor() == monitor && !entry.isAdded()) {
                        events.remove(j);
                        if (events.size() == 0)
                            observerEvents.remove(observer);
                        break;
                    }
                }
                // if no matching entry found add an addMonitor entry to the
                // pending list
                if (j == -1) {
                    // j is -1 only when the scan ended without a match.
                    events.add(new MonitorEvent(monitor, true));
                }
            }
        }

        /**
         * Mirrors monitorAdded. For example, with queue [M1 added, M2 added] from a replay and M2
         * removed before delivery, the scan finds M2 added at index 1 and removes it, leaving [M1
         * added]; the callback never hears of M2.
         */
        public synchronized void monitorRemoved(DeviceMonitor monitor) {
            for (int i = 0; i < subscribers.size(); i++) {
                ObserverCallback observer = subscribers.get(i);
                ArrayList<MonitorEvent> events = observerEvents.get(observer);
                if (events == null) {
                    observer.monitorRemoved(monitor);
                    continue;
                }
                // remove any pending matching addMonitor to cancel out this
                // removeMonitor
                int j;
                // Matches by identity, since the same DeviceMonitor object is queued and removed.
                for (j = events.size() - 1; j >= 0; j--) {
                    MonitorEvent entry = events.get(j);
                    if (entry.getMonitor() == monitor && entry.isAdded()) {
                        events.remove(j);
                        if (events.size() == 0)
                            observerEvents.remove(observer);
                        break;
                    }
                }
                // if no matching entry found add a removeMonitor entry to the
                // pending list
                if (j == -1) {
                    // Appended after any other queued events so the callback receives them in
                    // order.
                    events.add(new MonitorEvent(monitor, false));
                }
            }
        }

    }

    /**
     * Runs on the device-list callback thread. It only updates devices under addRemoveLock and
     * hands monitor work to ohnet.runAction, outside the lock.
     */
    private class UserListener implements ICpDeviceListListener {
        @Override
        public void deviceAdded(CpDevice device) {
            // The UDN read here is what both the watch filter and the duplicate lookup compare.
            final String udn = device.getUdn();
            if (watchUDN != null && !watchUDN.equals(udn)) {
                log.debug("ObserverService: watchUDN filter rejected device with udn " + udn);
                return;
            }
            log.debug("ObserverService: device added for udn " + udn + ": " + device);
            CpDevice discoveredDevice = null;
            synchronized (addRemoveLock) {
                // A linear scan by UDN, because each of the six lists can report the same device
                // as a different CpDevice object; the first one seen stays as the key.
                for (Iterator<CpDevice> iter = devices.keySet().iterator(); iter.hasNext();) {
                    CpDevice mapDevice = iter.next();
                    if (udn.equals(mapDevice.getUdn())) {
                        discoveredDevice = mapDevice;
                        break;
                    }
                }
                if (discoveredDevice == null) {
                    log.debug("ObserverService: calling addRef for device " + device);
                    // This reference lasts as long as the map entry, and removeCpDevice drops it.
                    device.addRef();
                    devices.put(device, DeviceState.PENDING_ADD);
                    discoveredDevice = device;
                    log.debug("deviceAdded: adding device " + discoveredDevice);
                } else {
                    // ignore any notifications that the device was added if the
                    // device is already added
                    DeviceState state = devices.get(discoveredDevice);
                    // Repeat reports from the other lists land here and are ignored.
                    if (state == DeviceState.ADDED || state == DeviceState.PENDING_ADD) {
                        log.debug("ObserverService: ignoring added device with udn " + udn + " and state " + state);
                        return;
                    }
                    // device is known but not added - add it again using the
                    // existing device reference
                    log.debug("deviceAdded: adding device " + discoveredDevice + " state " + state);
                    // The service lock is needed to read monitors consistently with
                    // addDeviceMonitor and removeDeviceMonitor.
                    synchronized (ObserverService.this) {
                        // a pending removal of a live monitor is cancelled instead
                        if (state == DeviceState.PENDING_REMOVE && monitors.containsKey(discoveredDevice)) {
                            // The removal is still queued; setting ADDED makes removeDeviceMonitor
                            // return when it runs, so the live monitor stays and no add is queued.
                            devices.put(discoveredDevice, DeviceState.ADDED);
                            return;
                        }
                    }
                    // REMOVED, or PENDING_REMOVE with no live monitor, becomes PENDING_ADD and is
                    // re-added using the stored object.
                    devices.put(discoveredDevice, DeviceState.PENDING_ADD);
                }
            }
            // Queued outside addRemoveLock and carrying the stored object rather than the one in
            // this notification.
            ohnet.runAction(new DeviceAddedAction(discoveredDevice));
        }

        /**
         * No watchUDN check is needed here: filtered devices never enter the map, so they fall
         * into the unknown-UDN branch.
         */
        @Override
        public void deviceRemoved(CpDevice device) {
            String udn = device.getUdn();
            log.debug("ObserverService: device removed for udn " + udn + ": " + device);
            CpDevice discoveredDevice = null;
            synchronized (addRemoveLock) {
                for (Iterator<CpDevice> iter = devices.keySet().iterator(); iter.hasNext();) {
                    CpDevice mapDevice = iter.next();
                    if (udn.equals(mapDevice.getUdn())) {
                        discoveredDevice = mapDevice;
                        break;
                    }
                }
                // Unknown UDN means the device was filtered out, never added, or already fully
                // removed.
                if (discoveredDevice == null) {
                    // ignore any notifications that the device was removed if
                    // the device isn't added
                    log.debug("ObserverService: ignoring removed device with unknown udn " + udn);
                    return;
                }
                // ignore any notifications that the device was removed if the
                // device is already removed/being removed
                DeviceState state = devices.get(discoveredDevice);
                // Only the first removal report from the six lists queues an action.
                if (state == DeviceState.REMOVED || state == DeviceState.PENDING_REMOVE) {
                    log.debug("ObserverService: ignoring removed device with udn " + udn + " and state " + state);
                    return;
                }
                // mark the device as pending removal
                log.debug("deviceRemoved: removing device " + discoveredDevice + " state " + state);
                // PENDING_REMOVE lets a re-add cancel the removal before the action runs.
                devices.put(discoveredDevice, DeviceState.PENDING_REMOVE);
            }
            // The queued action deletes the monitor only if the state is still PENDING_REMOVE when
            // it runs.
            ohnet.runAction(new DeviceRemovedAction(discoveredDevice));
        }
    }

    /**
     * Carries the stored device onto the action thread for addDeviceMonitor.
     */
    private class DeviceAddedAction implements Runnable {
        private CpDevice device;

        public DeviceAddedAction(CpDevice device) {
            this.device = device;
        }

        @Override
        public void run() {
            log.debug("DeviceAddedAction starting");
            addDeviceMonitor(device);
            log.debug("DeviceAddedAction ended");
        }
    }

    /**
     * Carries the stored device onto the action thread for removeDeviceMonitor.
     */
    private class DeviceRemovedAction implements Runnable {
        private CpDevice device;

        public DeviceRemovedAction(CpDevice device) {
            this.device = device;
        }

        @Override
        public void run() {
            log.debug("DeviceRemovedAction starting");
            removeDeviceMonitor(device);
            log.debug("DeviceRemovedAction ended");
        }
    }

    /**
     * Calls removeDeviceMonitor, so it acts only on a device in PENDING_REMOVE, the same as
     * DeviceRemovedAction.
     */
    private class RemoveMonitorAction implements Runnable {
        private CpDevice device;

        public RemoveMonitorAction(CpDevice device) {
            this.device = device;
        }

        @Override
        public void run() {
            log.debug("RemoveMonitorAction starting");
            removeDeviceMonitor(device);
            log.debug("RemoveMonitorAction ended");
        }
    }

    /**
     * Lets a version 1 monitor proxy stand where the version 2 interface is expected, so
     * DeviceMonitor works with one type for both.
     */
    private class MonitorProxy1 extends CpProxyMidazaOrgMonitor1 implements ICpProxyMidazaOrgMonitor22 {
        public MonitorProxy1(CpDevice device) {
            super(device);
        }

        /**
         * Empty, so checkPackageLicenseType on a version 1 device returns without contacting it
         * and without error.
         */
        @Override
        public void syncCheckPackageLicenseType(String pathToPackage, String targetPath) {
        }

        @Override
        public void beginCheckPackageLicenseType(String pathToPackage, String targetPath, ICpProxyListener listener) {
        }

        @Override
        public void endCheckPackageLicenseType(long aAsyncHandle) {
        }
    }

    /**
     * Gives the version 1 log proxy the version 2 interface type and adds nothing else.
     */
    private class LogProxy1 extends CpProxyMidazaOrgLog1 implements ICpProxyMidazaOrgLog21 {
        public LogProxy1(CpDevice device) {
            super(device);
        }
    }

    /**
     * Per-device RuntimeProxy, used in the order init, start, stop. Initial events load full
     * status, change events diff the new CSV strings against the last ones, and remote calls go
     * through getProxy or getLogProxy paired with a release so disposal can wait for calls in
     * flight.
     */
    private class DeviceMonitor implements RuntimeProxy {
        private CpDevice device;

        /**
         * Host and port taken from the device location URL in init.
         */
        private String hostAndPort;

        /**
         * Copy-on-write, so the notify loops can iterate while listeners are added or removed from
         * other threads.
         */
        private CopyOnWriteArrayList<RuntimeEvents> runtimeEvents = new CopyOnWriteArrayList<RuntimeEvents>();

        private ICpProxyMidazaOrgMonitor22 monitorProxy;

        private ICpProxyMidazaOrgLog21 logProxy;

        // current log details
        private long lastLogDataLength; // current length of log data

        /**
         * Baseline for refreshLogStart, which notifies only when the start grows past it.
         */
        private long lastLogStart; // current position of most recent log start

        // current status values (for monitoring changes)
        private String lastAllContextStatus;

        /**
         * Set by monitorInitializeStatus, monitorRefreshStatus and refreshComponentStatus; the
         * compare methods treat it as the previous value.
         */
        private String lastAllComponentStatus;

        private String lastPropertyUpdates;

        /**
         * Becomes true at the end of monitorInitializeStatus; refreshMonitor and notifyStatus skip
         * monitor work until then.
         */
        private volatile boolean initialized;

        /**
         * Becomes true at the end of logInitializeStatus, even when log updates are off; the log
         * refresh methods do nothing until then.
         */
        private volatile boolean initializedLog;

        /**
         * Status change listeners ignore events while this is false; it is cleared around each
         * resubscribe and set when a new initial event arrives.
         */
        private volatile boolean initialEvent;

        /**
         * Guards both check actions and both retry flags.
         */
        private Object checkInitLock = new Object();

        /**
         * Non-null while the first monitor event is awaited. Setting it to null cancels the retry
         * chain, because the next scheduled check finds null and returns.
         */
        private MonitorCheckInitializedAction monitorCheckInitAction;

        /**
         * Alternates each time a check finds no initial event: false means the next step
         * unsubscribes, true means the next step subscribes again.
         */
        private boolean retryMonitorSubscription; // true if retrying a
                                                  // subscription

        private LogCheckInitializedAction logCheckInitAction;

        private boolean retryLogSubscription; // true if retrying a subscription

        /**
         * Starts at 4000 ms and rises to 60000 ms after attempt 10; the monitor and log retry
         * chains share it.
         */
        private int checkInitDelay = 4000;

        /**
         * Wait between an unsubscribe and the next check, which then resubscribes.
         */
        private int unsubscribeDelay = 4000;

        /**
         * Guards both disposed flags and both use counts.
         */
        private Object proxyLock = new Object();

        private boolean monitorProxyDisposed; // true if monitor service has
                                              // been removed

        private int monitorProxyUseCount; // number of clients using monitor
                                          // proxy

        private boolean logProxyDisposed; // true if log service has been
                                          // removed

        private int logProxyUseCount; // number of clients using log proxy

        /**
         * Turned on and off by setLogUpdates; the log initialize and refresh methods load log data
         * only while it is on.
         */
        private boolean logUpdates; // true if log updates are enabled

        /**
         * True only while monitorRefreshStatus sends notifications; listeners read it through
         * isRefreshing.
         */
        private boolean refreshing; // true if refreshing property updates

        public DeviceMonitor(CpDevice device) {
            this.device = device;
        }

        /**
         * Builds the proxies and registers every property listener before start subscribes, so no
         * event from the subscription arrives without a handler.
         */
        public void init() {
            // create monitor proxies for the device
            log.debug("initializing DeviceMonitor");
            String location = device.getAttribute("Upnp.Location").getValue();
            hostAndPort = location.substring(7, location.indexOf('/', 7));
            String friendlyName = device.getAttribute("Upnp.FriendlyName").getValue();
            log.debug("device type is " + friendlyName);
            // The friendly name selects between the version 2 proxies and the version 1 adapters.
            if ("Monitor Service 2".equals(friendlyName)) {
                this.monitorProxy = new CpProxyMidazaOrgMonitor22(device);
                this.logProxy = new CpProxyMidazaOrgLog21(device);
            } else {
                this.monitorProxy = new MonitorProxy1(device);
                this.logProxy = new LogProxy1(device);
            }
            // Every listener is bound to this monitor and hands its work to an action on the ohNet
            // runner.
            monitorProxy.setPropertyAllContextStatusChanged(new AllContextStatusChanged(this));
            monitorProxy.setPropertyAllComponentStatusChanged(new AllComponentStatusChanged(this));
            monitorProxy.setPropertyPropertyUpdatesChanged(new PropertyUpdatesChanged(this));
            logProxy.setPropertyLogDataLengthChanged(new LogDataLengthChanged(this));
            logProxy.setPropertyLogStartChanged(new LogStartChanged(this));
            logProxy.setPropertyLogLevelChanged(new LogLevelChanged(this));
            monitorProxy.setPropertyInitialEvent(new MonitorInitialEvent(this));
            logProxy.setPropertyInitialEvent(new LogInitialEvent(this));
        }

        /**
         * Subscribes only to the monitor service; the log service waits for setLogUpdates(true).
         * The first check runs checkInitDelay later, and if the initial event has already cleared
         * the action by then, the check returns.
         */
        public void start() {
            log.debug("starting DeviceMonitor " + this);
            // subscribe to the monitor service from the device
            log.debug("DeviceMonitor.start: subscribing monitorProxy " + monitorProxy);
            monitorProxy.subscribe();
            // subscription initialization is retried periodically until
            // stopped or initialization is successful
            synchronized (checkInitLock) {
                monitorCheckInitAction = new MonitorCheckInitializedAction(this);
            }
            // Scheduled on the runtime service; the second argument is an absolute time in
            // milliseconds.
            runAction(monitorCheckInitAction, System.currentTimeMillis() + checkInitDelay);
        }

        /**
         * Runs when no initial event has cleared the action. Timeline with defaults: subscribe at
         * 0 s, at 4 s unsubscribe, at 8 s resubscribe as attempt 2, at 12 s unsubscribe, and so
         * on, with checks every 60 s once the attempt count passes 10.
         */
        public void monitorCheckInitialized() {
            log.debug("monitorCheckInitialized: " + this);
            synchronized (checkInitLock) {
                if (monitorCheckInitAction == null)
                    return; // not retrying subscribe
                // A check skipped here does not reschedule itself, so retries end while the
                // runtime is stopping or shut down.
                if (runtime.isStopping() || runtime.isShutdown())
                    return; // not now
                // The warning is logged only on the unsubscribe half of each cycle, with the
                // attempt number the cycle will use.
                if (!retryMonitorSubscription) {
                    log.warning("Retrying monitor subscription for server at " + hostAndPort + " (attempt "
                            + monitorCheckInitAction.getAttempt() + ")");
                    retryMonitorSubscription = true;
                    // Cleared so change events are ignored until the new subscription brings a new
                    // initial event.
                    setInitialEvent(false);
                    runAction(new Runnable() {
                        @Override
                        public void run() {
                            log.debug("monitorCheckInitialized: unsubscribing monitorProxy " + monitorProxy);
                            setInitialEvent(false);
                            monitorProxy.unsubscribe();
                            // The same action object is scheduled again, keeping its attempt
                            // count.
                            runAction(monitorCheckInitAction, System.currentTimeMillis() + unsubscribeDelay);
                        }
                    });
                } else {
                    // The flag is reset here, so the next check unsubscribes again if still no
                    // initial event has arrived.
                    retryMonitorSubscription = false;
                    runAction(new Runnable() {
                        @Override
                        public void run() {
                            log.debug("monitorCheckInitialized: subscribing monitorProxy " + monitorProxy);
                            setInitialEvent(false);
                            monitorProxy.subscribe();
                            // attempt starts at 1 and rises only on resubscribe, so attempt 11 is
                            // the first to exceed 10.
                            monitorCheckInitAction.nextAttempt();
                            if (monitorCheckInitAction.getAttempt() > 10)
                                checkInitDelay = 60000; // increase the check
                                                        // delay after a few
                                                        // attempts
                            runAction(monitorCheckInitAction, System.currentTimeMillis() + checkInitDelay);
                        }
                    });
                }
            }
        }

        private boolean isInitialEvent() {
            return initialEvent;
        }

        /**
         * Written by the retry steps and MonitorInitialEvent; it is volatile, so the listener
         * threads see the change.
         */
        private void setInitialEvent(boolean initialEvent) {
            this.initialEvent = initialEvent;
        }

        /**
         * The same alternating unsubscribe and resubscribe cycle as monitorCheckInitialized, but
         * it leaves initialEvent alone, because log change listeners don't check it.
         */
        public void logCheckInitialized() {
            log.debug("logCheckInitialized: " + this);
            synchronized (checkInitLock) {
                if (logCheckInitAction == null)
                    return; // not retrying subscribe
                if (runtime.isStopping() || runtime.isShutdown())
                    return; // not now
                // The cycle starts only after setLogUpdates(true) has created logCheckInitAction.
                if (!retryLogSubscription) {
                    log.warning("Retrying log subscription for server at " + hostAndPort + " (attempt "
                            + logCheckInitAction.getAttempt() + ")");
                    retryLogSubscription = true;
                    runAction(new Runnable() {
                        @Override
                        public void run() {
                            log.debug("logCheckInitialized: unsubscribing logProxy " + logProxy);
                            logProxy.unsubscribe();
                            runAction(logCheckInitAction, System.currentTimeMillis() + unsubscribeDelay);
                        }
                    });
                } else {
                    retryLogSubscription = false;
                    runAction(new Runnable() {
                        @Override
                        public void run() {
                            log.debug("logCheckInitialized: subscribing logProxy " + logProxy);
                            logProxy.subscribe();
                            logCheckInitAction.nextAttempt();
                            if (logCheckInitAction.getAttempt() > 10)
                                checkInitDelay = 60000; // increase the check
                                                        // delay after a few
                                                        // attempts
                            runAction(logCheckInitAction, System.currentTimeMillis() + checkInitDelay);
                        }
                    });
                }
            }
        }

        /**
         * Cancels both retry chains, then for each proxy marks it disposed and either disposes it
         * now or defers that to the last release. Finally it releases the device entry.
         */
        public void stop() {
            log.debug("stopping DeviceMonitor");
            // With the actions set to null, any check already scheduled returns at once.
            synchronized (checkInitLock) {
                if (monitorCheckInitAction != null) {
                    log.debug("DeviceMonitor.stop: cancelling monitorCheckInitAction for " + this);
                    monitorCheckInitAction = null;
                }
                if (logCheckInitAction != null) {
                    log.debug("DeviceMonitor.stop: cancelling logCheckInitAction for " + this);
                    logCheckInitAction = null;
                }
            }
            boolean dispose = false;
            synchronized (proxyLock) {
                // The flag is set inside proxyLock, so any getLogProxy after this throws 501; the
                // dispose call runs outside the lock.
                if (!logProxyDisposed) {
                    logProxyDisposed = true;
                    if (logProxyUseCount == 0) {
                        dispose = true;
                    } else {
                        log.debug("DeviceMonitor.stop: disposeProxyLater call for logProxy " + logProxy);
                        // Calls still hold the proxy; the releaseLogProxy that brings the count to
                        // 0 disposes it.
                        disposeProxyLater((CpProxy) logProxy);
                    }
                } else {
                    log.debug("DeviceMonitor.stop: logProxy is disposed");
                }
            }
            // No call held the proxy, so it is disposed here, once.
            if (dispose) {
                log.debug("DeviceMonitor.stop: disposing logProxy " + logProxy);
                if (logProxy instanceof CpProxyMidazaOrgLog21)
                    ((CpProxyMidazaOrgLog21) logProxy).dispose();
                else
                    ((LogProxy1) logProxy).dispose();
            }
            dispose = false;
            synchronized (proxyLock) {
                if (!monitorProxyDisposed) {
                    monitorProxyDisposed = true;
                    if (monitorProxyUseCount == 0) {
                        dispose = true;
                    } else {
                        log.debug("DeviceMonitor.stop: disposeProxyLater call for monitorProxy " + monitorProxy);
                        disposeProxyLater((CpProxy) monitorProxy);
                    }
                } else {
                    log.debug("DeviceMonitor.stop: monitorProxy is disposed");
                }
            }
            if (dispose) {
                log.debug("DeviceMonitor.stop: disposing monitorProxy " + monitorProxy);
                if (monitorProxy instanceof CpProxyMidazaOrgMonitor22)
                    ((CpProxyMidazaOrgMonitor22) monitorProxy).dispose();
                else
                    ((MonitorProxy1) monitorProxy).dispose();
            }
            log.debug("calling removeCpDevice");
            // Deletes the device entry and its reference; during service shutdown this re-enters
            // addRemoveLock, which the thread already holds.
            removeCpDevice(device);
        }

        /**
         * Every call raises the use count, even one that throws; callers release in a finally block. After
         * stop the call throws ProxyError 501. The action methods turn that into a
         * RuntimeErrorException, since 501 is below 800, and the log accessors swallow it.
         */
        private ICpProxyMidazaOrgMonitor22 getProxy() {
            synchronized (proxyLock) {
                monitorProxyUseCount++;
                if (monitorProxyDisposed)
                    throw new ProxyError(501, "Remote monitor service no longer available");
                return monitorProxy;
            }
        }

        private ICpProxyMidazaOrgLog21 getLogProxy() {
            synchronized (proxyLock) {
                logProxyUseCount++;
                if (logProxyDisposed)
                    throw new ProxyError(501, "Remote log service no longer available");
                return logProxy;
            }
        }

        /**
         * For example, with two calls in flight (count 2), stop marks the proxy disposed and
         * defers it; the first release leaves 1 and the second reaches 0 and disposes it. A call
         * after stop raises the count to 1, throws, and its release finds the proxy no longer
         * pending.
         */
        private void releaseProxy() {
            synchronized (proxyLock) {
                monitorProxyUseCount--;
                // Disposal needs both conditions: no users left and the monitor already stopped.
                if (monitorProxyUseCount == 0 && monitorProxyDisposed)
                    disposeProxyNow((CpProxy) monitorProxy);
            }
        }

        /**
         * Same contract as releaseProxy, for the log proxy.
         */
        private void releaseLogProxy() {
            synchronized (proxyLock) {
                logProxyUseCount--;
                if (logProxyUseCount == 0 && logProxyDisposed)
                    disposeProxyNow((CpProxy) logProxy);
            }
        }

        /**
         * Queued on the ohNet runner only once the initial monitor load has finished.
         */
        public void refreshMonitor() {
            if (initialized) {
                log.debug("refreshing monitor status");
                ohnet.runAction(new MonitorRefreshStatusAction(this));
            }
        }

        /**
         * Queued only once the log initial event has been handled.
         */
        public void refreshLog() {
            if (initializedLog) {
                log.debug("refreshing log status");
                ohnet.runAction(new LogRefreshStatusAction(this));
            }
        }

        // /////////////////////////////////////////////////////////////
        // RuntimeProxy implementation
        // /////////////////////////////////////////////////////////////

        @Override
        public void startContext(String contextName) throws RuntimeErrorException {
            // A ProxyError with code 800 or higher becomes a RuntimeActionException; lower codes,
            // including the 501 thrown after stop, become a RuntimeErrorException.
            try {
                getProxy().syncStartContext(contextName);
            } catch (ProxyError er) {
                reportProxyActionError(er, "StartContext");
            } finally {
                releaseProxy();
            }
        }

        @Override
        public void stopContext(String contextName) throws RuntimeErrorException {
            try {
                getProxy().syncStopContext(contextName);
            } catch (ProxyError er) {
                reportProxyActionError(er, "StopContext");
            } finally {
                releaseProxy();
            }
        }

        /**
         * reportProxyError is used here, so every failure becomes a RuntimeErrorException whatever
         * its code.
         */
        @Override
        public void stopRuntime() throws RuntimeErrorException {
            try {
                getProxy().syncStopRuntime();
            } catch (ProxyError er) {
                reportProxyError(er, "StopRuntime");
            } finally {
                releaseProxy();
            }
        }

        @Override
        public void relaunchRuntime() throws RuntimeErrorException {
            try {
                getProxy().syncRelaunchRuntime();
            } catch (ProxyError er) {
                reportProxyError(er, "RelaunchRuntime");
            } finally {
                releaseProxy();
            }
        }

        /**
         * Returns the cached string from the last load, refresh or change event; no remote call is
         * made.
         */
        @Override
        public synchronized String getAllContextStatus() {
            return lastAllContextStatus;
        }

        @Override
        public synchronized String getAllComponentStatus() {
            return lastAllComponentStatus;
        }

        /**
         * Searches the cached context list; a name not in the list gives an empty string, and null
         * is rejected.
         */
        @Override
        public String getContextStatus(String contextName) {
            // return the status of the specified context
            if (contextName != null)
                return getContextStatusInfo(contextName);
            // unexpected usage
            throw new NullPointerException("null context name passed to getContextStatus");
        }

        @Override
        public String getComponentStatus(String componentName) {
            // return the status of the specified component
            if (componentName != null)
                return getComponentStatusInfo(componentName);
            // unexpected usage
            throw new NullPointerException("null component name passed to getComponentStatus");
        }

        @Override
        public String getContextComponentStatusList(String contextName) {
            // return the status of all components in the specified context
            if (contextName != null)
                return getContextComponentStatusInfo(contextName);
            // unexpected usage
            throw new NullPointerException("null context name passed to getContextComponentStatusList");
        }

        @Override
        public String getComponentContextStatus(String componentName) {
            // return the status of the context enclosing the specified
            // component (return format is <context_name>,<context_status>)
            if (componentName != null)
                return getComponentContextStatusInfo(componentName);
            // unexpected usage
            throw new NullPointerException("null component name passed to getComponentContextStatus");
        }

        @Override
        public String getHostAndPort() {
            return hostAndPort;
        }

        /**
         * reportProxyActionError always throws, so the trailing return null is there only because
         * Java cannot see that the method exits.
         */
        @Override
        public String getAboutInfo() throws RuntimeErrorException {
            try {
                // return the about info of the remote runtime
                return getProxy().syncGetAboutInfo();
            } catch (ProxyError er) {
                reportProxyActionError(er, "GetAboutInfo");
            } finally {
                releaseProxy();
            }
            return null;
        }

        /**
         * A blank reply from the device is returned as null, the same as when no error is
         * reported.
         */
        @Override
        public String getErrorInfo() throws RuntimeErrorException {
            String errinfo = null;
            try {
                // return error info string fetched from the remote runtime
                errinfo = getProxy().syncGetErrorInfo();
                // Any non-blank text is returned unchanged.
                if (!"".equals(errinfo))
                    return errinfo;
            } catch (ProxyError er) {
                reportProxyError(er, "GetErrorInfo");
            } finally {
                releaseProxy();
            }
            return null;
        }

        public String getLaunchError() {
            // launch errors are not reported via the runtime monitor service
            return null;
        }

        @Override
        public String getProperty(String context, String propertyName) throws RuntimeErrorException {
            // A null context is sent as an empty string, because the remote action takes a string
            // argument.
            try {
                // return the value of the specified named runtime property
                // use empty string for null context name
                return getProxy().syncGetProperty(context == null ? "" : context, propertyName);
            } catch (ProxyError er) {
                reportProxyError(er, "GetProperty");
            } finally {
                releaseProxy();
            }
            return null;
        }

        @Override
        public String setProperty(String context, String propertyName, String propertyValue)
                throws RuntimeErrorException {
            try {
                // set the value of the specified named runtime property
                // use empty string for null context name
                return getProxy().syncSetProperty(context == null ? "" : context, propertyName, propertyValue);
            } catch (ProxyError er) {
                reportProxyError(er, "SetProperty");
            } finally {
                releaseProxy();
            }
            return null;
        }

        @Override
        public String saveProperty(String context, String propertyName, String propertyValue)
                throws RuntimeErrorException {
            try {
                // save the value of the specified named runtime property
                // use empty string for null context name
                return getProxy().syncSaveProperty(context == null ? "" : context, propertyName, propertyValue);
            } catch (ProxyError er) {
                reportProxyError(er, "SaveProperty");
            } finally {
                releaseProxy();
            }
            return null;
        }

        @Override
        public String getRuntimeVersion() throws RuntimeErrorException {
            try {
                // return runtime version
                return getProxy().syncGetRuntimeVersion();
            } catch (ProxyError er) {
                reportProxyActionError(er, "GetRuntimeVersion");
            } finally {
                releaseProxy();
            }
            return null;
        }

        @Override
        public String getAllModuleStatus() throws RuntimeErrorException {
            try {
                // return the status of all modules
                return getProxy().syncGetAllModuleStatus();
            } catch (ProxyError er) {
                reportProxyActionError(er, "GetAllModuleStatus");
            } finally {
                releaseProxy();
            }
            return null;
        }

        @Override
        public String getModuleStatus(String moduleName) throws RuntimeErrorException {
            try {
                // return status of the specified module
                return getProxy().syncGetModuleStatus(moduleName);
            } catch (ProxyError er) {
                reportProxyActionError(er, "GetModuleStatus");
            } finally {
                releaseProxy();
            }
            return null;
        }

        @Override
        public String getAllPackageStatus() throws RuntimeErrorException {
            try {
                // return the status of all packages
                return getProxy().syncGetAllPackageStatus();
            } catch (ProxyError er) {
                reportProxyActionError(er, "GetAllPackageStatus");
            } finally {
                releaseProxy();
            }
            return null;
        }

        @Override
        public String getPackageStatus(String pkgName) throws RuntimeErrorException {
            try {
                // return status of the specified package
                return getProxy().syncGetPackageStatus(pkgName);
            } catch (ProxyError er) {
                reportProxyActionError(er, "GetPackageStatus");
            } finally {
                releaseProxy();
            }
            return null;
        }

        @Override
        public String getAllPackageProperties(String pkgName) throws RuntimeErrorException {
            try {
                // return all package properties from the specified package
                return getProxy().syncGetAllPackageProperties(pkgName);
            } catch (ProxyError er) {
                reportProxyActionError(er, "GetAllPackageProperties");
            } finally {
                releaseProxy();
            }
            return null;
        }

        @Override
        public String getPackageProperty(String pkgName, String propertyName) throws RuntimeErrorException {
            try {
                // return specified property for the specified package
                return getProxy().syncGetPackageProperty(pkgName, propertyName);
            } catch (ProxyError er) {
                reportProxyActionError(er, "GetAllPackageProperty");
            } finally {
                releaseProxy();
            }
            return null;
        }

        @Override
        public String getPackageAboutInfo(String pkgName) throws RuntimeErrorException {
            try {
                // return package about details from the specified package
                return getProxy().syncGetPackageAboutInfo(pkgName);
            } catch (ProxyError er) {
                reportProxyActionError(er, "GetPackageAboutInfo");
            } finally {
                releaseProxy();
            }
            return null;
        }

        @Override
        public void checkPackage(String zipFile, String unzipDir, String encryptKey) throws RuntimeErrorException {
            try {
                // check the specified package can be installed/updated on the
                // server
                getProxy().syncCheckPackage(zipFile, unzipDir, encryptKey);
            } catch (ProxyError er) {
                reportProxyActionError(er, "checkPackage");
            } finally {
                releaseProxy();
            }
        }

        @Override
        public void checkPackageLicenseType(String zipFile, String unzipDir) throws RuntimeErrorException {
            try {
                // check the license type of the specified package on the
                // server
                getProxy().syncCheckPackageLicenseType(zipFile, unzipDir);
            } catch (ProxyError er) {
                reportProxyActionError(er, "checkPackageLicenseType");
            } finally {
                releaseProxy();
            }
        }

        @Override
        public void installPackage(String zipFile, String unzipDir, String encryptKey) throws RuntimeErrorException {
            // install the specified package
            try {
                getProxy().syncInstallPackage(zipFile, unzipDir, encryptKey);
            } catch (ProxyError er) {
                reportProxyActionError(er, "InstallPackage");
            } finally {
                releaseProxy();
            }
        }

        /**
         * With oldUnzipDir null this is a plain install; otherwise the remote replace action
         * receives the old directory.
         */
        @Override
        public void installPackage(String zipFile, String unzipDir, String encryptKey, String oldUnzipDir)
                throws RuntimeErrorException {
            // install the specified package
            // if oldUnzipDir specified it's a package replacement
            if (oldUnzipDir == null) {
                // Delegating keeps one get and release pair per remote call.
                installPackage(zipFile, unzipDir, encryptKey);
            } else {
                try {
                    getProxy().syncReplacePackage(zipFile, unzipDir, encryptKey, oldUnzipDir);
                } catch (ProxyError er) {
                    reportProxyActionError(er, "ReplacePackage");
                } finally {
                    releaseProxy();
                }
            }
        }

        @Override
        public void removePackage(String pkgName) throws RuntimeErrorException {
            try {
                // remove the specified package
                getProxy().syncRemovePackage(pkgName);
            } catch (ProxyError er) {
                reportProxyActionError(er, "RemovePackage");
            } finally {
                releaseProxy();
            }
        }

        @Override
        public void undoPackage(String pkgName) throws RuntimeErrorException {
            try {
                // undo the install of the specified package
                getProxy().syncUndoPackage(pkgName);
            } catch (ProxyError er) {
                reportProxyActionError(er, "UndoPackage");
            } finally {
                releaseProxy();
            }
        }

        /**
         * Failures are logged at debug level and give 0; the long from the device is cast to int.
         */
        @Override
        public int getLogDataLength() {
            try {
                // return log data length
                return (int) getLogProxy().syncGetLogDataLength();
            } catch (ProxyError er) {
                // allow the operation to fail silently
                log.debug("Error " + er.getErrorCode() + " [" + er.getErrorDescription()
                        + "] invoking GetLogDataLength on remote runtime monitor");
            } finally {
                releaseLogProxy();
            }
            return 0;
        }

        @Override
        public String getLogData(int start, int length) {
            log.traceNoPipe("DeviceMonitor: getLogData start=" + start + ", len=" + length);
            // A failure gives an empty string, which callers cannot tell apart from an empty log
            // range.
            try {
                // return fetched data from the log
                String str = getLogProxy().syncGetLogData((long) start, (long) length);
                log.traceNoPipe("DeviceMonitor: getLogData returned " + str.length() + " chars");
                return str;
            } catch (ProxyError er) {
                // allow the operation to fail silently
                log.debug("Error " + er.getErrorCode() + " [" + er.getErrorDescription()
                        + "] invoking GetLogData on remote runtime monitor");
            } finally {
                releaseLogProxy();
            }
            return "";
        }

        @Override
        public int getLogStart() {
            try {
                // return the log start position
                return (int) getLogProxy().syncGetLogStart();
            } catch (ProxyError er) {
                // allow the operation to fail silently
                log.debug("Error " + er.getErrorCode() + " [" + er.getErrorDescription()
                        + "] invoking GetLogStart on remote runtime monitor");
            } finally {
                releaseLogProxy();
            }
            return 0;
        }

        @Override
        public void setLogStart(int pos) {
            log.debug("DeviceMonitor: setLogStart position=" + pos);
            try {
                // set the log start position
                getLogProxy().syncSetLogStart(pos);
            } catch (ProxyError er) {
                // allow the operation to fail silently
                log.debug("Error " + er.getErrorCode() + " [" + er.getErrorDescription()
                        + "] invoking SetLogStart on remote runtime monitor");
            } finally {
                releaseLogProxy();
            }
        }

        /**
         * The first enable subscribes to the log service and starts its retry check; the first
         * disable unsubscribes and cancels that check. Repeated calls with the same value do
         * nothing. After stop the flag still changes but no subscription is made.
         */
        @Override
        public void setLogUpdates(boolean enable) {
            // The initial event from this subscription triggers logInitializeStatus, which loads
            // log data because logUpdates is already true by then.
            if (enable && !logUpdates) {
                // subscribe to the log service
                synchronized (proxyLock) {
                    if (!logProxyDisposed) {
                        log.debug("ObserverService.setLogUpdates: subscribing logProxy " + logProxy);
                        logProxy.subscribe();
                        synchronized (checkInitLock) {
                            // A check chain is created only if none exists, so enabling twice in a
                            // row does not start a second chain.
                            if (logCheckInitAction == null) {
                                logCheckInitAction = new LogCheckInitializedAction(this);
                                runAction(logCheckInitAction, System.currentTimeMillis() + checkInitDelay);
                            }
                        }
                    }
                }
                // Set outside proxyLock; it records the intent even when the proxy is already
                // disposed.
                logUpdates = true;
            } else if (!enable && logUpdates) {
                // unsubscribe from the log service
                synchronized (proxyLock) {
                    if (!logProxyDisposed) {
                        log.debug("ObserverService.setLogUpdates: unsubscribing logProxy " + logProxy);
                        logProxy.unsubscribe();
                        synchronized (checkInitLock) {
                            // Setting the field to null makes any scheduled logCheckInitialized
                            // return.
                            if (logCheckInitAction != null) {
                                log.debug("cancelling logCheckInitAction for DeviceMonitor " + this);
                                logCheckInitAction = null;
                            }
                        }
                    }
                }
                logUpdates = false;
            }
        }

        @Override
        public String getLogLevel() {
            try {
                // return log level string
                return getLogProxy().syncGetLogLevel();
            } catch (ProxyError er) {
                // allow the operation to fail silently
                log.debug("Error " + er.getErrorCode() + " [" + er.getErrorDescription()
                        + "] invoking GetLogLevel on remote runtime monitor");
            } finally {
                releaseLogProxy();
            }
            return "";
        }

        /**
         * A duplicate listener gives false. A new listener gets listenerAdded and then a replay of
         * whatever status is already loaded, before this method returns.
         */
        @Override
        public boolean addEventListener(RuntimeEvents listener) {
            if (runtimeEvents.contains(listener))
                return false; // already added
            // Added before the replay, so change notifications sent meanwhile also reach it.
            runtimeEvents.add(listener);
            // notify the listener that they've registered successfully for
            // events from this proxy
            listener.listenerAdded(this);
            // send the current status to the new listener before returning
            notifyStatus(listener);
            return true;
        }

        @Override
        public boolean removeEventListener(RuntimeEvents listener) {
            // listenerRemoved is called only when the listener was actually registered.
            boolean res = runtimeEvents.remove(listener);
            if (res)
                listener.listenerRemoved();
            return res;
        }

        /**
         * Scheduling is delegated to the runtime service, not to the ohNet runner that the
         * property listeners use.
         */
        @Override
        public void runAction(Runnable runnable) {
            runtime.runAction(runnable);
        }

        @Override
        public void runAction(Runnable runnable, long delay) {
            runtime.runAction(runnable, delay);
        }

        @Override
        public void runAsync(Runnable runnable) {
            runtime.runAsync(runnable);
        }

        @Override
        public void runAsync(Runnable runnable, long delay) {
            runtime.runAsync(runnable, delay);
        }

        @Override
        public void cancelAction(Runnable runnable) {
            runtime.cancelAction(runnable);
        }

        /**
         * Answers from this component's context, not from the remote runtime.
         */
        @Override
        public boolean isShutdown() {
            return context.isShutdown();
        }

        /**
         * Synchronized on the monitor, like setRefreshing.
         */
        @Override
        public synchronized boolean isRefreshing() {
            return refreshing;
        }

        @Override
        public synchronized void setRefreshing(boolean refreshing) {
            this.refreshing = refreshing;
        }

        // private methods providing the main worker implementation of the
        // DeviceMonitor class

        private void reportProxyError(ProxyError er, String actionName) throws RuntimeErrorException {
            // Always throws. For example, code 501 with details "Remote monitor service no longer
            // available" for StopRuntime gives "Error 501 [Remote monitor service no longer
            // available] invoking StopRuntime on remote runtime monitor".
            int errCode = er.getErrorCode();
            String details = er.getErrorDescription();
            throw new RuntimeErrorException("Error " + errCode + (details != null ? (" [" + details + "]") : "")
                    + " invoking " + actionName + " on remote runtime monitor", errCode);
        }

        /**
         * Always throws, splitting on the error code: 800 and above are errors reported by the
         * remote action, and lower codes are transport or availability errors.
         */
        private void reportProxyActionError(ProxyError er, String actionName) throws RuntimeErrorException {
            int errCode = er.getErrorCode();
            String details = er.getErrorDescription();
            log.debug("Error " + errCode + " [" + details + "] invoking " + actionName + " on remote runtime monitor");
            // For example, code 801 with details "x" becomes RuntimeActionException("x", 801);
            // without details only the code is passed.
            if (errCode >= 800) {
                // action error
                if (details != null)
                    throw new RuntimeActionException(details, errCode);
                throw new RuntimeActionException(errCode);
            }
            throw new RuntimeErrorException("Error " + errCode + (details != null ? (" [" + details + "]") : "")
                    + " invoking " + actionName + " on remote runtime monitor", errCode);
        }

        /**
         * Always throws. A ProxyError keeps its own code; any other exception, such as a
         * PropertyError, is reported as code 404 with no details.
         */
        private void reportPropertyError(RuntimeException er, String propName) throws RuntimeErrorException {
            if (er instanceof ProxyError) {
                ProxyError proxyErr = (ProxyError) er;
                int errCode = proxyErr.getErrorCode();
                String details = proxyErr.getErrorDescription();
                throw new RuntimeErrorException("Error " + errCode + (details != null ? (" [" + details + "]") : "")
                        + " accessing " + propName + " property of remote runtime monitor", errCode);
            }
            int errCode = 404;
            throw new RuntimeErrorException("Error " + errCode + " accessing " + propName
                    + " property of remote runtime monitor", errCode);
        }

        /**
         * Walks pairs of fields. For "ctxA,Running,ctxB,Stopped" and name ctxB: the first pair
         * gives b=4 and c=12 with no match, so a=13; then b=17 and c=25, the end of the string,
         * substring(13,17) matches, and "ctxB,Stopped" is returned. No match gives an empty
         * string.
         */
        private String getContextStatusInfo(String name) {
            String allInfo = getAllContextStatus();
            int a = 0;
            int b;
            int c;

            // look for context status info for the specified context
            // (list of the form <context>,<status>,...)
            while ((b = allInfo.indexOf(',', a)) != -1) {
                // locate the end of the status data
                c = allInfo.indexOf(',', b + 1);
                // The last status has no comma after it, so the string end closes the field.
                if (c == -1)
                    c = allInfo.length();
                if (name.equals(allInfo.substring(a, b))) {
                    // context found - return its name and status
                    return allInfo.substring(a, c);
                }
                // a is moved past the comma after the status to the next name.
                a = c + 1; // skip to next context entry
            }
            return "";
        }

        /**
         * Walks groups of four fields and returns the whole entry whose first field matches. The
         * loop needs three more commas, so a trailing entry with fewer fields is never checked.
         */
        private String getComponentStatusInfo(String name) {
            String allInfo = getAllComponentStatus();
            int a = 0;
            int b;
            int c;
            int d;
            int e;

            // look for status info for the specified component
            // (list of the form <comp_name>,<comp_type>,<context>,<state>,...)
            while ((b = allInfo.indexOf(',', a)) != -1 && (c = allInfo.indexOf(',', b + 1)) != -1
                    && (d = allInfo.indexOf(',', c + 1)) != -1) {
                // locate the end of the component status data
                e = allInfo.indexOf(',', d + 1);
                if (e == -1)
                    e = allInfo.length();
                // Only the name field is compared; type, context and state are returned as they
                // stand.
                if (name.equals(allInfo.substring(a, b))) {
                    // component found - return the whole component entry
                    return allInfo.substring(a, e);
                }
                a = e + 1; // skip to next component entry
            }
            return "";
        }

        /**
         * Matches on the third field, the context, and joins every matching entry with commas. For
         * "c1,T,ctx,Running,c2,T,other,Stopped" and ctx the result is "c1,T,ctx,Running".
         */
        private String getContextComponentStatusInfo(String name) {
            String allInfo = getAllComponentStatus();
            int a = 0;
            int b;
            int c;
            int d;
            int e;
            StringBuilder buf = new StringBuilder();

            // look for all instances of status info for components in the
            // specified context
            while ((b = allInfo.indexOf(',', a)) != -1 && (c = allInfo.indexOf(',', b + 1)) != -1
                    && (d = allInfo.indexOf(',', c + 1)) != -1) {
                // locate the end of the component status data
                e = allInfo.indexOf(',', d + 1);
                if (e == -1)
                    e = allInfo.length();

                // The substring between the second and third commas is the entry's context name.
                if (name.equals(allInfo.substring(c + 1, d))) {
                    // component found - add to return data
                    if (buf.length() > 0)
                        buf.append(',');
                    buf.append(allInfo.substring(a, e));
                }
                a = e + 1; // skip to next component entry
            }
            return buf.toString();
        }

        /**
         * Two passes: first the component's context is read from the component list, then that
         * context's entry is found in the context list. For component c1 in ctx with contexts
         * "ctx,Running" the result is "ctx,Running". A missing component or context gives an empty
         * string.
         */
        private String getComponentContextStatusInfo(String name) {
            String componentList;
            String contextList;
            String componentContext;

            // Both strings are copied under the monitor lock so the two passes work on one pair of
            // values.
            synchronized (this) {
                // copy the component and context lists to local variables
                // to release the lock for the monitor before continuing
                componentList = lastAllComponentStatus;
                contextList = lastAllContextStatus;
            }

            int a = 0;
            int b;
            int c;
            int d;
            int e;
            String status = "";

            // look for the context of the specified component
            componentContext = null;
            while ((b = componentList.indexOf(',', a)) != -1 && (c = componentList.indexOf(',', b + 1)) != -1
                    && (d = componentList.indexOf(',', c + 1)) != -1) {
                // locate the end of the component status data
                e = componentList.indexOf(',', d + 1);
                if (e == -1)
                    e = componentList.length();
                if (name.equals(componentList.substring(a, b))) {
                    // component found - store the associated component context
                    componentContext = componentList.substring(c + 1, d);
                    break;
                }
                a = e + 1; // skip to next component entry
            }

            // if the component is in a context return the status of the
            // enclosing context
            if (componentContext != null) {
                // The second pass uses the same pair walk as getContextStatusInfo.
                a = 0;
                while ((b = contextList.indexOf(',', a)) != -1) {
                    // locate the end of the context status data
                    c = contextList.indexOf(',', b + 1);
                    if (c == -1)
                        c = contextList.length();
                    if (componentContext.equals(contextList.substring(a, b))) {
                        // context found
                        return contextList.substring(a, c);
                    }
                    a = c + 1; // skip to next context entry
                }
            }
            // status is still the empty string set above whenever either lookup failed.
            return status;
        }

        /**
         * Runs after the initial event. If a retry unsubscribe is pending it returns, because the
         * coming resubscribe brings a new initial event; otherwise it cancels the retries and
         * loads the full status. An exception thrown part way leaves initialized false.
         */
        private void monitorInitializeStatus() throws RuntimeErrorException {
            synchronized (checkInitLock) {
                // A non-null action means the retry chain is still live at this point.
                if (monitorCheckInitAction != null) {
                    if (retryMonitorSubscription) {
                        log.debug("monitorInitializeStatus: unsubscribe is pending for DeviceMonitor " + DeviceMonitor.this);
                        return;
                    }
                    log.debug("cancelling monitorCheckInitAction for DeviceMonitor " + DeviceMonitor.this);
                    monitorCheckInitAction = null;
                }
            }

            // retrieve the initial values of service state variables
            try {
                // get the list of contexts as a single CSV string of
                // form <context>,<status>,...
                lastAllContextStatus = getProxy().getPropertyAllContextStatus();
                log.debug("initial value of AllContextStatus=" + lastAllContextStatus);
            } catch (ProxyError | PropertyError er) {
                reportPropertyError(er, "AllContextStatus");
            } finally {
                releaseProxy();
            }

            // The component list must be loaded before notifyAllContexts, which reads it for every
            // context.
            try {
                // get the list of components as a single CSV string of
                // form <comp_name>,<comp_type>,<context>,<state>,...
                lastAllComponentStatus = getProxy().getPropertyAllComponentStatus();
                log.debug("initial value of AllComponentStatus=" + lastAllComponentStatus);
            } catch (ProxyError | PropertyError er) {
                reportPropertyError(er, "AllComponentStatus");
            } finally {
                releaseProxy();
            }

            // Contexts are announced only after both lists are loaded, because each context first
            // announces its components.
            notifyAllContexts(null);

            try {
                // get the list of property updates as a single CSV
                // string of form <svc_name>.<prop_name>:<status>,...
                lastPropertyUpdates = getProxy().getPropertyPropertyUpdates();
                log.debug("initial value of PropertyUpdates=" + lastPropertyUpdates);
            } catch (ProxyError | PropertyError er) {
                reportPropertyError(er, "PropertyUpdates");
            } finally {
                releaseProxy();
            }

            // Every entry is announced as an update, because no earlier value exists to compare
            // with.
            notifyAllPropertyUpdates(null);

            log.debug("initialized DeviceMonitor " + DeviceMonitor.this);
            // Set last, so refreshMonitor and notifyStatus never act on a half-loaded monitor.
            initialized = true;
        }

        /**
         * Cancels log retries the same way monitorInitializeStatus cancels monitor retries. It
         * loads the length and start only when log updates are on, but marks the log initialized
         * either way.
         */
        private void logInitializeStatus() throws RuntimeErrorException {
            synchronized (checkInitLock) {
                if (logCheckInitAction != null) {
                    if (retryLogSubscription) {
                        log.debug("logInitializeStatus: unsubscribe is pending for DeviceMonitor " + DeviceMonitor.this);
                        return;
                    }
                    log.debug("cancelling logCheckInitAction for DeviceMonitor " + DeviceMonitor.this);
                    logCheckInitAction = null;
                }
            }

            // The length is read from the cached property value and the start through a remote
            // action call.
            if (logUpdates) {
                try {
                    // get log data length
                    lastLogDataLength = getLogProxy().getPropertyLogDataLength();
                    log.debug("initial value of LogDataLength=" + lastLogDataLength);
                } catch (ProxyError | PropertyError er) {
                    reportPropertyError(er, "LogDataLength");
                } finally {
                    releaseLogProxy();
                }

                try {
                    // get log start position
                    lastLogStart = getLogProxy().syncGetLogStart();
                    log.debug("initial value of LogStart=" + lastLogStart);
                } catch (ProxyError er) {
                    reportProxyError(er, "GetLogStart");
                } finally {
                    releaseLogProxy();
                }

                notifyLogDataLength((int) lastLogDataLength, null);
                notifyLogStart((int) lastLogStart, null);
            }

            log.debug("initializedLog DeviceMonitor " + DeviceMonitor.this);
            // Set even when logUpdates is false, so later change events can run their refresh
            // methods.
            initializedLog = true;
        }

        /**
         * Replays the loaded status to one new listener; parts not yet initialized are skipped and
         * arrive later through normal notifications.
         */
        private void notifyStatus(RuntimeEvents listener) {
            if (initialized) {
                notifyAllContexts(listener);
                notifyAllPropertyUpdates(listener);
            }
            // Log values are replayed only while updates are on and the log load has finished.
            if (logUpdates && initializedLog) {
                notifyLogDataLength((int) lastLogDataLength, listener);
                notifyLogStart((int) lastLogStart, listener);
            }
        }

        /**
         * Fetches fresh values through action calls instead of cached properties and announces
         * everything again, not just changes. isRefreshing reports true while contexts and
         * property updates are being announced, and the finally resets it even when a step throws.
         */
        private void monitorRefreshStatus() throws RuntimeErrorException {
            // retrieve the values of service state variables via the
            // appropriate getXXX calls
            try {
                // get the list of contexts as a single CSV string of
                // form <context>,<status>,...
                lastAllContextStatus = getProxy().syncGetAllContextStatus();
                log.debug("refreshed value of AllContextStatus=" + lastAllContextStatus);
            } catch (ProxyError er) {
                reportProxyError(er, "GetAllContextStatus");
            } finally {
                releaseProxy();
            }

            try {
                // get the list of components as a single CSV string of
                // form <comp_name>,<comp_type>,<context>,<state>,...
                lastAllComponentStatus = getProxy().syncGetAllComponentStatus();
                log.debug("refreshed value of AllComponentStatus=" + lastAllComponentStatus);
            } catch (ProxyError er) {
                reportProxyError(er, "GetAllComponentStatus");
            } finally {
                releaseProxy();
            }

            try {
                // Set after both lists are fetched, so a fetch failure never leaves the flag set.
                setRefreshing(true);
                notifyAllContexts(null);

                try {
                    // get the list of property updates as a single CSV
                    // string of form <svc_name>.<prop_name>:<status>,...
                    lastPropertyUpdates = getProxy().syncGetPropertyUpdates();
                    log.debug("refreshed value of PropertyUpdates=" + lastPropertyUpdates);
                } catch (ProxyError er) {
                    reportPropertyError(er, "PropertyUpdates");
                } finally {
                    releaseProxy();
                }

                notifyAllPropertyUpdates(null);
            } finally {
                // Runs whether or not the property updates fetch threw.
                setRefreshing(false);
            }
        }

        /**
         * Refreshes log length and start only while updates are on; the log level is always
         * fetched and announced, and getLogLevel gives an empty string on failure.
         */
        private void logRefreshStatus() throws RuntimeErrorException {
            // refresh the log state variables and log level
            if (logUpdates) {
                try {
                    // get log data length
                    lastLogDataLength = getLogProxy().getPropertyLogDataLength();
                    log.debug("refreshed value of LogDataLength=" + lastLogDataLength);
                } catch (ProxyError | PropertyError er) {
                    reportPropertyError(er, "LogDataLength");
                } finally {
                    releaseLogProxy();
                }

                try {
                    // get log start position
                    lastLogStart = getLogProxy().syncGetLogStart();
                    log.debug("refreshed value of LogStart=" + lastLogStart);
                } catch (ProxyError er) {
                    reportProxyError(er, "GetLogStart");
                } finally {
                    releaseLogProxy();
                }

                notifyLogDataLength((int) lastLogDataLength, null);
                notifyLogStart((int) lastLogStart, null);
            }

            // getLogLevel does its own get and release of the log proxy.
            String logLevel = getLogLevel();
            log.debug("refreshed value of LogLevel=" + logLevel);
            notifyLogLevel(logLevel, null);
        }

        /**
         * Notifies only when the length grows. With last 100, a new 150 notifies 150; a later 40
         * updates the baseline to 40 without notifying, so the next growth is measured from 40.
         */
        private void refreshLogDataLength() throws RuntimeErrorException {
            if (!initializedLog)
                return; // not initialized yet
            try {
                // get log data length
                long logDataLength = getLogProxy().getPropertyLogDataLength();
                log.traceNoPipe("DeviceMonitor: refreshing log data length; logDataLength=" + logDataLength
                        + ", lastLogDataLength=" + lastLogDataLength);
                // Equal or smaller values are not announced.
                if (logDataLength > lastLogDataLength)
                    notifyLogDataLength((int) logDataLength, null);
                // The baseline is updated even when nothing was announced.
                lastLogDataLength = logDataLength;
            } catch (ProxyError | PropertyError er) {
                reportPropertyError(er, "LogDataLength");
            } finally {
                releaseLogProxy();
            }
        }

        /**
         * Same growth-only rule as refreshLogDataLength, applied to the log start, which is read
         * through an action call.
         */
        private void refreshLogStart() throws RuntimeErrorException {
            if (!initializedLog)
                return; // not initialized yet
            try {
                // get log start
                long logStart = getLogProxy().syncGetLogStart();
                log.debug("DeviceMonitor: refreshing log start; logStart=" + logStart + ", lastLogStart="
                        + lastLogStart);
                // A start that moves backwards only updates the baseline.
                if (logStart > lastLogStart)
                    notifyLogStart((int) logStart, null);
                lastLogStart = logStart;
            } catch (ProxyError er) {
                reportProxyError(er, "GetLogStart");
            } finally {
                releaseLogProxy();
            }
        }

        /**
         * Every change event announces the current level, even when it is unchanged.
         */
        private void refreshLogLevel() throws RuntimeErrorException {
            if (!initializedLog)
                return; // not initialized yet
            try {
                // get the log level
                String logLevel = getLogProxy().getPropertyLogLevel();
                log.debug("DeviceMonitor: refreshing log level; logLevel=" + logLevel);
                // No baseline is kept for the level, so nothing is compared.
                notifyLogLevel(logLevel, null);
            } catch (ProxyError | PropertyError er) {
                reportPropertyError(er, "LogLevel");
            } finally {
                releaseLogProxy();
            }
        }

        /**
         * A null listener means every registered listener; otherwise only the given one is
         * notified.
         */
        private void notifyLogDataLength(int logLength, RuntimeEvents listener) {
            if (listener == null) { // update all listeners
                for (Iterator<RuntimeEvents> iter = runtimeEvents.iterator(); iter.hasNext();) {
                    RuntimeEvents entry = iter.next();
                    entry.logUpdate(logLength);
                }
            } else { // update the specified listener
                listener.logUpdate(logLength);
            }
        }

        private void notifyLogStart(int logStart, RuntimeEvents listener) {
            if (listener == null) { // update all listeners
                for (Iterator<RuntimeEvents> iter = runtimeEvents.iterator(); iter.hasNext();) {
                    RuntimeEvents entry = iter.next();
                    entry.logUpdateStart(logStart);
                }
            } else { // update the specified listener
                listener.logUpdateStart(logStart);
            }
        }

        private void notifyLogLevel(String logLevel, RuntimeEvents listener) {
            if (listener == null) { // update all listeners
                for (Iterator<RuntimeEvents> iter = runtimeEvents.iterator(); iter.hasNext();) {
                    RuntimeEvents entry = iter.next();
                    entry.logUpdateLevel(logLevel);
                }
            } else { // update the specified listener
                listener.logUpdateLevel(logLevel);
            }
        }

        /**
         * Diffs against the previous value before storing the new one; compareAllContexts reads
         * lastAllContextStatus as the old list, so this order must be kept.
         */
        private void refreshContextStatus(String contextStatus) throws RuntimeErrorException {
            // process the AllContextStatus update
            log.debug("AllContextStatus=" + contextStatus);
            // Only changed or new contexts are announced; their components are not announced here.
            compareAllContexts(contextStatus);
            lastAllContextStatus = contextStatus;
        }

        /**
         * Same diff-then-store order as refreshContextStatus.
         */
        private void refreshComponentStatus(String componentStatus) throws RuntimeErrorException {
            // process the AllComponentStatus update
            log.debug("AllComponentStatus=" + componentStatus);
            compareAllComponents(componentStatus);
            lastAllComponentStatus = componentStatus;
        }

        /**
         * Same diff-then-store order, for the property update list.
         */
        private void refreshPropertyUpdates(String propertyUpdates) throws RuntimeErrorException {
            // process the PropertyUpdates update
            log.debug("PropertyUpdates=" + propertyUpdates);
            comparePropertyUpdates(propertyUpdates);
            lastPropertyUpdates = propertyUpdates;
        }

        // private notify methods

        private void notifyAllContexts(RuntimeEvents listener) {
            // For each context, its components are announced first and then the context itself.
            // For "ctxA,Running" that means every ctxA component, then contextRunning("ctxA").
            int a = 0;
            int b = 0;
            String contextName;
            String contextStatus;
            // the list of contexts is a single CSV string of form
            // <context>,<status>,...

            // notify all current context details
            while ((b = lastAllContextStatus.indexOf(',', a)) != -1) {
                // name is between a and b
                contextName = lastAllContextStatus.substring(a, b);
                // find the end of the status field, delimited by ","
                a = b;
                b = lastAllContextStatus.indexOf(',', a + 1);
                if (b == -1)
                    b = lastAllContextStatus.length(); // last field
                // The status runs from just after the comma at a to the next comma or the end of
                // the string.
                contextStatus = lastAllContextStatus.substring(a + 1, b);
                // notify components for the context
                notifyContextComponents(contextName, listener);
                // notify the context and it's state
                notifyContext(contextName, contextStatus, listener);

                // skip to next context entry
                a = b + 1;
            }
        }

        /**
         * Logs once, then applies the status to all listeners or to the one given.
         */
        private void notifyContext(String contextName, String contextStatus, RuntimeEvents listener) {
            log.debug("DeviceMonitor notifyContext: name=" + contextName + ", status=" + contextStatus);
            if (listener == null) { // update all listeners
                for (Iterator<RuntimeEvents> iter = runtimeEvents.iterator(); iter.hasNext();) {
                    RuntimeEvents entry = iter.next();
                    notifyContextListener(contextName, contextStatus, entry);
                }
            } else { // update the specified listener
                notifyContextListener(contextName, contextStatus, listener);
            }
        }

        /**
         * Only the five known status strings map to a callback; any other status is dropped.
         */
        private void notifyContextListener(String contextName, String contextStatus, RuntimeEvents listener) {
            if ("Starting".equals(contextStatus)) { // update listener for new
                                                    // context state
                listener.contextStarting(contextName);
            } else if ("Running".equals(contextStatus)) {
                listener.contextRunning(contextName);
            } else if ("Stopping".equals(contextStatus)) {
                listener.contextStopping(contextName);
            } else if ("Stopped".equals(contextStatus)) {
                listener.contextStopped(contextName);
            } else if ("Failed".equals(contextStatus)) {
                listener.contextFailed(contextName);
            }
        }

        /**
         * Scans the whole component list for each context, so a full announce costs contexts times
         * components. A trailing entry that lacks fields ends the scan.
         */
        private void notifyContextComponents(String contextName, RuntimeEvents listener) {
            String compName;
            String compType;
            String compContext;
            String compStatus;
            int a = 0;
            int b;
            int c;
            int d;
            int e;
            // notify all current component details
            while ((b = lastAllComponentStatus.indexOf(',', a)) != -1) {
                // name is between a and b
                compName = lastAllComponentStatus.substring(a, b);
                // type is between b and c
                if ((c = lastAllComponentStatus.indexOf(',', b + 1)) == -1)
                    return; // error
                // An entry without a context field stops the scan, and no component after it is
                // announced.
                compType = lastAllComponentStatus.substring(b + 1, c);
                // context name is between c and d
                if ((d = lastAllComponentStatus.indexOf(',', c + 1)) == -1)
                    return; // error
                compContext = lastAllComponentStatus.substring(c + 1, d);
                // state name is between d and e
                if ((e = lastAllComponentStatus.indexOf(',', d + 1)) == -1)
                    e = lastAllComponentStatus.length(); // last field
                // A matching context is compared with equals, so case and spacing must match
                // exactly.
                compStatus = lastAllComponentStatus.substring(d + 1, e);
                // notify components for the specified context
                if (compContext.equals(contextName))
                    notifyComponent(compName, compType, contextName, compStatus, listener);

                // skip to next component entry
                a = e + 1;
            }
        }

        /**
         * Logs once, then applies the status to all listeners or to the one given.
         */
        private void notifyComponent(String compName, String compType, String compContext, String compStatus,
                RuntimeEvents listener) {
            log.debug("DeviceMonitor notifyComponent: name=" + compName + ", type=" + compType + ", context="
                    + compContext + ", status=" + compStatus);
            if (listener == null) { // update all listeners
                for (Iterator<RuntimeEvents> iter = runtimeEvents.iterator(); iter.hasNext();) {
                    RuntimeEvents entry = iter.next();
                    notifyComponentListener(compName, compType, compContext, compStatus, entry);
                }
            } else { // update the specified listener
                notifyComponentListener(compName, compType, compContext, compStatus, listener);
            }
        }

        /**
         * Only the eight known status strings map to a callback; any other status is dropped.
         */
        private void notifyComponentListener(String compName, String compType, String compContext, String compStatus,
                RuntimeEvents listener) {
            if ("Starting".equals(compStatus)) { // update listener for new
                                                 // component status
                listener.componentStarting(compName, compType, compContext);
            } else if ("Started".equals(compStatus)) {
                listener.componentStarted(compName, compType, compContext);
            } else if ("Running".equals(compStatus)) {
                listener.componentRunning(compName, compType, compContext);
            } else if ("Stopping".equals(compStatus)) {
                listener.componentStopping(compName, compType, compContext);
            } else if ("Stopped".equals(compStatus)) {
                listener.componentStopped(compName, compType, compContext);
            } else if ("Failed".equals(compStatus)) {
                listener.componentFailed(compName, compType, compContext);
            } else if ("Error".equals(compStatus)) {
                listener.componentError(compName, compType, compContext);
            } else if ("Removed".equals(compStatus)) {
                listener.componentRemoved(compName, compType, compContext);
            }
        }

        /**
         * Each entry is name:status. Every entry is announced whatever its status, and only the
         * name is passed on. For "svcA.level:1,svcB.mode:0" the calls are
         * propertyUpdated("svcA","level") and propertyUpdated("svcB","mode").
         */
        private void notifyAllPropertyUpdates(RuntimeEvents listener) {
            String serviceProperty;
            String updateStatus;
            int a = 0;
            int b = 0;
            // notify all current property updates
            while ((b = lastPropertyUpdates.indexOf(':', a)) != -1) {
                // name is between a and b
                serviceProperty = lastPropertyUpdates.substring(a, b);
                // status is between b and the next ',' or end of buffer
                a = b;
                if ((b = lastPropertyUpdates.indexOf(',', a + 1)) == -1)
                    b = lastPropertyUpdates.length(); // last field
                // The status is parsed so that b moves past it to the next entry.
                updateStatus = lastPropertyUpdates.substring(a + 1, b);
                // notify the property update
                notifyPropertyUpdate(serviceProperty, listener);
                // skip to next property entry
                a = b + 1;
            }
        }

        /**
         * Splits at the first dot, so "a.b.c" gives service "a" and property "b.c"; a name with no
         * dot is logged and dropped.
         */
        private void notifyPropertyUpdate(String propertyUpdate, RuntimeEvents listener) {
            log.debug("DeviceMonitor notifyPropertyUpdate: name=" + propertyUpdate);
            // indexOf gives -1 when there is no dot, which sends the name to the else branch.
            int b = propertyUpdate.indexOf('.');
            String serviceName;
            String propertyName;
            if (b >= 0) {
                serviceName = propertyUpdate.substring(0, b);
                propertyName = propertyUpdate.substring(b + 1);
                if (listener == null) { // update all listeners
                    for (Iterator<RuntimeEvents> iter = runtimeEvents.iterator(); iter.hasNext();) {
                        RuntimeEvents entry = iter.next();
                        entry.propertyUpdated(serviceName, propertyName);
                    }
                } else { // update the specified listener
                    listener.propertyUpdated(serviceName, propertyName);
                }
            } else {
                log.debug("incorrect property name " + propertyUpdate);
            }
        }

        // private compare methods

        private void compareAllContexts(String allInfo) {
            // Compares old and new lists position by position. A pair with the same name and a
            // different status is announced, a pair with different names announces nothing, and
            // entries past the end of the old list are announced as new. For old
            // "A,Running,B,Running" and new "A,Stopped,B,Running,C,Starting": A Stopped is
            // announced, B is unchanged, and C Starting is announced.
            String lastContextName;
            String lastContextStatus;
            String contextName;
            String contextStatus;
            int a = 0; // position in last known context details
            int b;
            int c;
            int j = 0; // position in retrieved context details
            int k;
            int l;

            // compare and notify all current context status changes with last
            // known context details
            while ((b = lastAllContextStatus.indexOf(',', a)) != -1 && (k = allInfo.indexOf(',', j)) != -1) {
                // names are between a and b / j and k
                lastContextName = lastAllContextStatus.substring(a, b);
                // Both strings are read with separate cursors, a for the old list and j for the
                // new one.
                contextName = allInfo.substring(j, k);
                // find the end of the status fields, delimited by ","
                if ((c = lastAllContextStatus.indexOf(',', b + 1)) == -1)
                    c = lastAllContextStatus.length(); // last field
                lastContextStatus = lastAllContextStatus.substring(b + 1, c);
                if ((l = allInfo.indexOf(',', k + 1)) == -1)
                    l = allInfo.length(); // last field
                contextStatus = allInfo.substring(k + 1, l);

                // update the context entry status (notifying of any changes)
                compareContext(lastContextName, contextName, lastContextStatus, contextStatus);

                // skip to next context entries
                a = c + 1;
                // Both cursors move one pair forward, so entries are matched only by position,
                // never by name.
                j = l + 1;
            }

            // notify the remaining new contexts and their state
            while ((k = allInfo.indexOf(',', j)) != -1) {
                // name is between j and k
                contextName = allInfo.substring(j, k);
                // Trailing new entries are announced with their full status, since they have no
                // old entry to compare with.
                if ((l = allInfo.indexOf(',', k + 1)) == -1)
                    l = allInfo.length(); // last field
                contextStatus = allInfo.substring(k + 1, l);
                // update new context status
                notifyContext(contextName, contextStatus, null);

                // skip to next context entry
                j = l + 1;
            }
        }

        /**
         * Only a status change is announced; a name mismatch at the same position announces
         * nothing.
         */
        private void compareContext(String lastContextName, String contextName, String lastContextStatus,
                String contextStatus) {
            // if the name matches and the status has changed notify of the
            // new state
            if (lastContextName.equals(contextName) && !lastContextStatus.equals(contextStatus)) {
                notifyContext(contextName, contextStatus, null);
            }
        }

        /**
         * The same positional diff over four-field entries. For old "c1,T,ctx,Running" and new
         * "c1,T,ctx,Stopped,c2,T,ctx,Starting": c1 Stopped is announced, the old list then runs
         * out, and c2 Starting is announced by the trailing loop.
         */
        private void compareAllComponents(String allInfo) {
            String compName;
            String compType;
            String compContext;
            String compStatus;
            String lastCompName;
            String lastCompType;
            String lastCompContext;
            String lastCompStatus;
            int a = 0; // position in last known component details
            int b;
            int c;
            int d;
            int e;
            int j = 0; // position in retrieved component details
            int k;
            int l;
            int m;
            int n;

            // compare and notify any component status changes between current
            // and retrieved component details
            while (true) {
                // names
                if ((b = lastAllComponentStatus.indexOf(',', a)) == -1)
                    break;
                // If any field is missing from either string, the paired comparison ends and the
                // trailing loop takes over from j.
                lastCompName = lastAllComponentStatus.substring(a, b);
                if ((k = allInfo.indexOf(',', j)) == -1)
                    break;
                compName = allInfo.substring(j, k);
                // types
                if ((c = lastAllComponentStatus.indexOf(',', b + 1)) == -1)
                    break;
                lastCompType = lastAllComponentStatus.substring(b + 1, c);
                if ((l = allInfo.indexOf(',', k + 1)) == -1)
                    break;
                compType = allInfo.substring(k + 1, l);
                // contexts
                if ((d = lastAllComponentStatus.indexOf(',', c + 1)) == -1)
                    break;
                lastCompContext = lastAllComponentStatus.substring(c + 1, d);
                if ((m = allInfo.indexOf(',', l + 1)) == -1)
                    break;
                compContext = allInfo.substring(l + 1, m);
                // status
                if ((e = lastAllComponentStatus.indexOf(',', d + 1)) == -1)
                    e = lastAllComponentStatus.length(); // last field
                // The last status in each string has no comma after it, so the string end closes
                // it.
                lastCompStatus = lastAllComponentStatus.substring(d + 1, e);
                if ((n = allInfo.indexOf(',', m + 1)) == -1)
                    n = allInfo.length(); // last field
                compStatus = allInfo.substring(m + 1, n);

                // update the component entry status (notifying of any changes)
                compareComponent(lastCompName, compName, lastCompType, compType, lastCompContext, compContext,
                        lastCompStatus, compStatus);

                // skip to next component entries
                a = e + 1;
                // Cursors move past the comma after each status to the next entry.
                j = n + 1;
            }

            // notify all remaining new component status
            while ((k = allInfo.indexOf(',', j)) != -1) {
                // Entries beyond the old list are announced as new components.
                compName = allInfo.substring(j, k);
                // A trailing entry that lacks fields ends the scan.
                if ((l = allInfo.indexOf(',', k + 1)) == -1)
                    return; // all components notified
                compType = allInfo.substring(k + 1, l);
                if ((m = allInfo.indexOf(',', l + 1)) == -1)
                    return; // all components notified
                compContext = allInfo.substring(l + 1, m);
                if ((n = allInfo.indexOf(',', m + 1)) == -1)
                    n = allInfo.length(); // last field
                compStatus = allInfo.substring(m + 1, n);

                // update new component status
                notifyComponent(compName, compType, compContext, compStatus, null);

                // skip to next component entry
                j = n + 1;
            }
        }

        /**
         * A change of type alone is not announced; the name and context must match and the status
         * must differ.
         */
        private void compareComponent(String lastCompName, String compName, String lastCompType, String compType,
                String lastCompContext, String compContext, String lastCompStatus, String compStatus) {
            // notify only if the name and context match and the status has
            // changed
            if (lastCompName.equals(compName) && lastCompContext.equals(compContext)
                    && !lastCompStatus.equals(compStatus)) {
                notifyComponent(compName, compType, compContext, compStatus, null);
            }
        }

        /**
         * The same positional diff for name:status entries; paired entries are announced when the
         * status differs, and trailing new entries are always announced.
         */
        private void comparePropertyUpdates(String allInfo) {
            String serviceProperty;
            String updateStatus;
            String lastServiceProperty;
            String lastUpdateStatus;
            int a = 0; // position in last known property updates
            int b;
            int c;
            int j = 0; // position in retrieved property updates
            int k;
            int l;

            // compare and notify any property changes between current
            // notification status and retrieved base state details
            while ((b = lastPropertyUpdates.indexOf(':', a)) != -1 && (k = allInfo.indexOf(':', j)) != -1) {
                // names are between a and b / j and k
                lastServiceProperty = lastPropertyUpdates.substring(a, b);
                // The name runs up to the colon and the status from the colon to the next comma.
                serviceProperty = allInfo.substring(j, k);
                // status is between ':' and the next ',' or end of string
                if ((c = lastPropertyUpdates.indexOf(',', b + 1)) == -1)
                    c = lastPropertyUpdates.length(); // last field
                lastUpdateStatus = lastPropertyUpdates.substring(b + 1, c);
                if ((l = allInfo.indexOf(',', k + 1)) == -1)
                    l = allInfo.length(); // last field
                updateStatus = allInfo.substring(k + 1, l);

                // update the property entry status (notifying of any changes)
                comparePropertyUpdate(lastServiceProperty, serviceProperty, lastUpdateStatus, updateStatus);

                // skip to next property entries
                a = c + 1;
                j = l + 1;
            }

            // notify all remaining new property updates
            while ((k = allInfo.indexOf(':', j)) != -1) {
                // name is between j and k
                serviceProperty = allInfo.substring(j, k);
                if ((l = allInfo.indexOf(',', k + 1)) == -1)
                    l = allInfo.length(); // last field
                updateStatus = allInfo.substring(k + 1, l);

                // A trailing new entry is announced without comparison.
                notifyPropertyUpdate(serviceProperty, null);

                // skip to next property entry
                j = l + 1;
            }
        }

        /**
         * A name mismatch at the same position announces nothing.
         */
        private void comparePropertyUpdate(String lastServiceProperty, String serviceProperty,
                String lastUpdateStatus, String updateStatus) {
            // notify only if the name matches and the status has changed
            if (lastServiceProperty.equals(serviceProperty)) {
                if (!lastUpdateStatus.equals(updateStatus)) {
                    notifyPropertyUpdate(serviceProperty, null);
                }
            }
        }
    }

    /**
     * Carries the attempt count for one monitor retry chain; the same object is rescheduled until
     * its field in the monitor is set to null.
     */
    private class MonitorCheckInitializedAction implements Runnable {
        private DeviceMonitor monitor;

        /**
         * Starts at 1; only the resubscribe step increments it.
         */
        private int attempt = 1;

        public MonitorCheckInitializedAction(DeviceMonitor monitor) {
            this.monitor = monitor;
        }

        @Override
        public void run() {
            log.debug("MonitorCheckInitializedAction starting");
            monitor.monitorCheckInitialized();
            log.debug("MonitorCheckInitializedAction ended");
        }

        public int getAttempt() {
            return attempt;
        }

        /**
         * Called only from the resubscribe step in monitorCheckInitialized.
         */
        public void nextAttempt() {
            attempt++;
        }
    }

    /**
     * Same role as MonitorCheckInitializedAction, for the log service.
     */
    private class LogCheckInitializedAction implements Runnable {
        private DeviceMonitor monitor;

        private int attempt = 1;

        public LogCheckInitializedAction(DeviceMonitor monitor) {
            this.monitor = monitor;
        }

        @Override
        public void run() {
            log.debug("LogCheckInitializedAction starting");
            monitor.logCheckInitialized();
            log.debug("LogCheckInitializedAction ended");
        }

        public int getAttempt() {
            return attempt;
        }

        public void nextAttempt() {
            attempt++;
        }
    }

    /**
     * Errors are discarded; because the report methods throw, a failure ends the refresh at the
     * step that failed.
     */
    private class MonitorRefreshStatusAction implements Runnable {
        private DeviceMonitor monitor;

        public MonitorRefreshStatusAction(DeviceMonitor monitor) {
            this.monitor = monitor;
        }

        @Override
        public void run() {
            log.debug("MonitorRefreshStatusAction starting");
            try {
                // The refreshing flag is still reset by the finally inside monitorRefreshStatus.
                monitor.monitorRefreshStatus();
            } catch (RuntimeErrorException er) {
                // fail silently
            }
            log.debug("MonitorRefreshStatusAction ended");
        }
    }

    /**
     * Discards errors the same way; a failure skips the remaining log refresh steps.
     */
    private class LogRefreshStatusAction implements Runnable {
        private DeviceMonitor monitor;

        public LogRefreshStatusAction(DeviceMonitor monitor) {
            this.monitor = monitor;
        }

        @Override
        public void run() {
            log.debug("LogRefreshStatusAction starting");
            try {
                monitor.logRefreshStatus();
            } catch (RuntimeErrorException er) {
                // fail silently
            }
            log.debug("LogRefreshStatusAction ended");
        }
    }

    /**
     * Reacts to the monitor service's initial event: it queues the full load and then enables
     * change handling.
     */
    private class MonitorInitialEvent implements IPropertyChangeListener {
        private DeviceMonitor monitor;

        public MonitorInitialEvent(DeviceMonitor monitor) {
            this.monitor = monitor;
        }

        public void notifyChange() {
            // load the initial state of the monitor and enable handling of
            // subsequent property change events
            log.debug("MonitorInitialEvent: notifyChange time=" + System.currentTimeMillis());
            ohnet.runAction(new MonitorInitialEventAction(monitor));
            // Set after the load is queued, so change events that arrive from now on are read and
            // queued after it.
            monitor.setInitialEvent(true);
        }
    }

    /**
     * Errors are discarded, leaving initialized false until a later initial event succeeds.
     */
    private class MonitorInitialEventAction implements Runnable {
        private DeviceMonitor monitor;

        public MonitorInitialEventAction(DeviceMonitor monitor) {
            this.monitor = monitor;
        }

        @Override
        public void run() {
            log.debug("MonitorInitialEventAction starting");
            try {
                monitor.monitorInitializeStatus();
            } catch (RuntimeErrorException er) {
                // fail silently
            }
            log.debug("MonitorInitialEventAction ended");
        }
    }

    /**
     * No flag is set here; log change events are always queued, but their refresh methods wait for
     * initializedLog.
     */
    private class LogInitialEvent implements IPropertyChangeListener {
        private DeviceMonitor monitor;

        public LogInitialEvent(DeviceMonitor monitor) {
            this.monitor = monitor;
        }

        /**
         * Runs on the notifying thread and only hands the work to the ohNet runner.
         */
        public void notifyChange() {
            // load the initial state of the log
            log.debug("LogInitialEvent: notifyChange time=" + System.currentTimeMillis());
            ohnet.runAction(new LogInitialEventAction(monitor));
        }
    }

    /**
     * Errors are discarded, leaving initializedLog false.
     */
    private class LogInitialEventAction implements Runnable {
        private DeviceMonitor monitor;

        public LogInitialEventAction(DeviceMonitor monitor) {
            this.monitor = monitor;
        }

        @Override
        public void run() {
            log.debug("LogInitialEventAction starting");
            try {
                monitor.logInitializeStatus();
            } catch (RuntimeErrorException er) {
                // fail silently
            }
            log.debug("LogInitialEventAction ended");
        }
    }

    /**
     * Reads the property at once on the notifying thread, so the action works with the value from
     * this event. Errors are also handed to an action, and the proxy is released in finally on
     * both paths.
     */
    private class AllContextStatusChanged implements IPropertyChangeListener {
        private DeviceMonitor monitor;

        public AllContextStatusChanged(DeviceMonitor monitor) {
            this.monitor = monitor;
        }

        public void notifyChange() {
            // ignore changes until the initial event has been received
            log.debug("AllContextStatusChanged: notifyChange time=" + System.currentTimeMillis());
            // The if covers the whole try statement, so before the initial event no proxy is taken
            // and none is released.
            if (monitor.isInitialEvent())
                try {
                    String allContextStatus = monitor.getProxy().getPropertyAllContextStatus();
                    ohnet.runAction(new AllContextStatusChangedAction(monitor, allContextStatus));
                } catch (ProxyError | PropertyError er) {
                    ohnet.runAction(new PropertyErrorAction(monitor, er, "AllContextStatus"));
                } finally {
                    // Balances getProxy even when getProxy itself threw 501 after stop.
                    monitor.releaseProxy();
                }
        }
    }

    /**
     * Applies a captured context list through refreshContextStatus on the action runner.
     */
    private class AllContextStatusChangedAction implements Runnable {
        private DeviceMonitor monitor;

        private String allContextStatus;

        public AllContextStatusChangedAction(DeviceMonitor monitor, String allContextStatus) {
            this.monitor = monitor;
            this.allContextStatus = allContextStatus;
        }

        @Override
        public void run() {
            log.debug("AllContextStatusChangedAction starting");
            try {
                monitor.refreshContextStatus(allContextStatus);
            } catch (RuntimeErrorException er) {
                // fail silently
            }
            log.debug("AllContextStatusChangedAction ended");
        }
    }

    /**
     * Same pattern as AllContextStatusChanged, for the component list.
     */
    private class AllComponentStatusChanged implements IPropertyChangeListener {
        private DeviceMonitor monitor;

        public AllComponentStatusChanged(DeviceMonitor monitor) {
            this.monitor = monitor;
        }

        public void notifyChange() {
            log.debug("AllComponentStatusChanged: notifyChange time=" + System.currentTimeMillis());
            if (monitor.isInitialEvent())
                try {
                    String allComponentStatus = monitor.getProxy().getPropertyAllComponentStatus();
                    ohnet.runAction(new AllComponentStatusChangedAction(monitor, allComponentStatus));
                } catch (ProxyError | PropertyError er) {
                    ohnet.runAction(new PropertyErrorAction(monitor, er, "AllComponentStatus"));
                } finally {
                    monitor.releaseProxy();
                }
        }
    }

    /**
     * Applies a captured component list through refreshComponentStatus.
     */
    private class AllComponentStatusChangedAction implements Runnable {
        private DeviceMonitor monitor;

        private String allComponentStatus;

        public AllComponentStatusChangedAction(DeviceMonitor monitor, String allComponentStatus) {
            this.monitor = monitor;
            this.allComponentStatus = allComponentStatus;
        }

        @Override
        public void run() {
            log.debug("AllComponentStatusChangedAction starting");
            try {
                monitor.refreshComponentStatus(allComponentStatus);
            } catch (RuntimeErrorException er) {
                // fail silently
            }
            log.debug("AllComponentStatusChangedAction ended");
        }
    }

    /**
     * Same pattern as AllContextStatusChanged, for the property update list.
     */
    private class PropertyUpdatesChanged implements IPropertyChangeListener {
        private DeviceMonitor monitor;

        public PropertyUpdatesChanged(DeviceMonitor monitor) {
            this.monitor = monitor;
        }

        public void notifyChange() {
            log.debug("PropertyUpdatesChanged: notifyChange time=" + System.currentTimeMillis());
            if (monitor.isInitialEvent())
                try {
                    String propertyUpdates = monitor.getProxy().getPropertyPropertyUpdates();
                    ohnet.runAction(new PropertyUpdatesChangedAction(monitor, propertyUpdates));
                } catch (ProxyError | PropertyError er) {
                    ohnet.runAction(new PropertyErrorAction(monitor, er, "PropertyUpdates"));
                } finally {
                    monitor.releaseProxy();
                }
        }
    }

    /**
     * Applies a captured property update list through refreshPropertyUpdates.
     */
    private class PropertyUpdatesChangedAction implements Runnable {
        private DeviceMonitor monitor;

        private String propertyUpdates;

        public PropertyUpdatesChangedAction(DeviceMonitor monitor, String propertyUpdates) {
            this.monitor = monitor;
            this.propertyUpdates = propertyUpdates;
        }

        @Override
        public void run() {
            log.debug("PropertyUpdatesChangedAction starting");
            try {
                monitor.refreshPropertyUpdates(propertyUpdates);
            } catch (RuntimeErrorException er) {
                // fail silently
            }
            log.debug("PropertyUpdatesChangedAction ended");
        }
    }

    /**
     * reportPropertyError always throws, and the exception is caught here, so the only visible
     * effect is the debug log lines.
     */
    private class PropertyErrorAction implements Runnable {
        private DeviceMonitor monitor;

        private RuntimeException ex;

        private String propName;

        public PropertyErrorAction(DeviceMonitor monitor, RuntimeException ex, String propName) {
            this.monitor = monitor;
            this.ex = ex;
            this.propName = propName;
        }

        @Override
        public void run() {
            log.debug("PropertyErrorAction starting");
            try {
                // The exception carries the proxy error code, or 404 for other exceptions, but it
                // is dropped.
                monitor.reportPropertyError(ex, propName);
            } catch (RuntimeErrorException er) {
                // fail silently
            }
            log.debug("PropertyErrorAction ended");
        }
    }

    /**
     * No initialEvent check here; refreshLogDataLength returns until the log is initialized.
     */
    private class LogDataLengthChanged implements IPropertyChangeListener {
        private DeviceMonitor monitor;

        public LogDataLengthChanged(DeviceMonitor monitor) {
            this.monitor = monitor;
        }

        /**
         * Logged at trace level because the log length can change often.
         */
        public void notifyChange() {
            log.traceNoPipe("DeviceMonitor: LogDataLength property has changed");
            ohnet.runAction(new LogDataLengthChangedAction(monitor));
        }
    }

    /**
     * Errors from the length refresh are discarded.
     */
    private class LogDataLengthChangedAction implements Runnable {
        private DeviceMonitor monitor;

        public LogDataLengthChangedAction(DeviceMonitor monitor) {
            this.monitor = monitor;
        }

        @Override
        public void run() {
            try {
                monitor.refreshLogDataLength();
            } catch (RuntimeErrorException er) {
                // fail silently
            }
        }
    }

    /**
     * Like LogDataLengthChanged, but the refresh reads the log start through an action call.
     */
    private class LogStartChanged implements IPropertyChangeListener {
        private DeviceMonitor monitor;

        public LogStartChanged(DeviceMonitor monitor) {
            this.monitor = monitor;
        }

        public void notifyChange() {
            log.debug("DeviceMonitor: LogStart property has changed");
            ohnet.runAction(new LogStartChangedAction(monitor));
        }
    }

    /**
     * Errors from the start refresh are discarded.
     */
    private class LogStartChangedAction implements Runnable {
        private DeviceMonitor monitor;

        public LogStartChangedAction(DeviceMonitor monitor) {
            this.monitor = monitor;
        }

        @Override
        public void run() {
            try {
                monitor.refreshLogStart();
            } catch (RuntimeErrorException er) {
                // fail silently
            }
        }
    }

    /**
     * Every level event leads to a notification once the log is initialized.
     */
    private class LogLevelChanged implements IPropertyChangeListener {
        private DeviceMonitor monitor;

        public LogLevelChanged(DeviceMonitor monitor) {
            this.monitor = monitor;
        }

        public void notifyChange() {
            log.debug("DeviceMonitor: LogLevel property has changed");
            ohnet.runAction(new LogLevelChangedAction(monitor));
        }
    }

    /**
     * Errors from the level refresh are discarded.
     */
    private class LogLevelChangedAction implements Runnable {
        private DeviceMonitor monitor;

        public LogLevelChangedAction(DeviceMonitor monitor) {
            this.monitor = monitor;
        }

        @Override
        public void run() {
            try {
                monitor.refreshLogLevel();
            } catch (RuntimeErrorException er) {
                // fail silently
            }
        }
    }

}
