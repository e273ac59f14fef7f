/*
 * Stand-in for the external UPnP networking stack org.solnonix.net, which cannot be had here:
 * a small pure-JDK replacement holding only what the project calls.
 */
package org.solnonix.net.core;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.BindException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * The stack's entry point: holds the settings, the subnets in use and the started stacks. It
 * also makes the stack's threads, which report their end to the thread exit handler and an
 * unexpected failure to the fatal error handler.
 */
public class Library implements ThreadFactory {

    private InitParams params;
    private DebugSeverity severity = DebugSeverity.Error;
    private long debugLevel;
    private NetworkAdapter current;
    private List<NetworkAdapter> subnets = new ArrayList<NetworkAdapter>();
    private ScheduledExecutorService subnetPoll;
    private final List<Stack> stacks = new CopyOnWriteArrayList<Stack>();

    public void initialise(InitParams params) {
        this.params = params;
        subnets = SubnetList.list();
        subnetPoll = Executors.newSingleThreadScheduledExecutor(this);
        subnetPoll.scheduleWithFixedDelay(this::pollSubnets, 5, 5, TimeUnit.SECONDS);
    }

    public void setDebugSeverity(DebugSeverity severity) {
        this.severity = severity;
    }

    public void setDebugLevel(long level) {
        debugLevel = level;
    }

    public synchronized void setCurrentSubnet(NetworkAdapter adapter) {
        current = adapter;
        log(DebugLevel.Network, "current subnet is " + adapter.getSubnet().getHostAddress());
    }

    public synchronized void removeCurrentSubnet() {
        current = null;
        log(DebugLevel.Network, "current subnet removed");
    }

    public synchronized NetworkAdapter getCurrentSubnet() {
        return current;
    }

    public DeviceStack startDv() {
        try {
            DeviceStack stack = new DeviceStack(this, params.dvServerPort);
            stacks.add(stack);
            return stack;
        }
        catch (BindException e) {
            throw new ErrorNetworkAddressInUse();
        }
        catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Starts the control point stack and, unless a subnet is already current, makes the given
     * subnet current.
     */
    public ControlPointStack startCp(Inet4Address subnet) {
        synchronized (this) {
            for (NetworkAdapter adapter : subnets) {
                if (current == null && adapter.getSubnet().equals(subnet)) {
                    current = adapter;
                }
            }
        }
        try {
            ControlPointStack stack = new ControlPointStack(this);
            stacks.add(stack);
            return stack;
        }
        catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public void close() {
        for (Stack stack : stacks) {
            stack.close();
        }
        stacks.clear();
        subnetPoll.shutdownNow();
    }

    public void abortProcess() {
        Runtime.getRuntime().halt(1);
    }

    /**
     * @return The adapters that the stacks use: the current subnet if one is set, otherwise every
     *   listed subnet (loopback only if it was asked for).
     */
    public synchronized List<NetworkAdapter> adapters() {
        List<NetworkAdapter> result = new ArrayList<NetworkAdapter>();
        for (NetworkAdapter adapter : subnets) {
            if (current == null ? params.includeLoopback || !adapter.isLoopback() : adapter.getSubnet().equals(current.getSubnet())) {
                result.add(adapter);
            }
        }
        return result;
    }

    /**
     * @return The adapter in use whose subnet holds the remote address, or null: the stacks deal
     *   with no other addresses.
     */
    public NetworkAdapter adapterFor(InetAddress remote) {
        for (NetworkAdapter adapter : adapters()) {
            if (adapter.contains(remote)) {
                return adapter;
            }
        }
        return null;
    }

    public int getMsearchTimeSecs() {
        return params.getMsearchTimeSecs();
    }

    public void log(DebugLevel level, String message) {
        if (severity == DebugSeverity.Trace && (debugLevel & level.longValue()) != 0 && params.logOutput != null) {
            params.logOutput.message(message + "\n");
        }
    }

    public void error(String message) {
        if (params.logOutput != null) {
            params.logOutput.message("ERROR: " + message + "\n");
        }
    }

    @Override
    public Thread newThread(Runnable runnable) {
        Thread thread = new Thread(() -> {
            try {
                runnable.run();
            }
            catch (Throwable e) {
                if (params.fatalErrorHandler != null) {
                    params.fatalErrorHandler.message(Thread.currentThread().getName() + ": " + e + "\n");
                }
            }
            finally {
                if (params.threadExitHandler != null) {
                    params.threadExitHandler.threadExit();
                }
            }
        }, "ohnet");
        thread.setDaemon(true);
        return thread;
    }

    /**
     * Compares the subnets with the last look and tells the listeners what changed.
     */
    private void pollSubnets() {
        List<NetworkAdapter> previous;
        List<NetworkAdapter> now;
        try {
            now = SubnetList.list();
        }
        catch (UncheckedIOException e) {
            error("subnet poll: " + e.getCause());
            return;
        }
        synchronized (this) {
            previous = subnets;
            subnets = now;
        }
        boolean changed = false;
        for (NetworkAdapter adapter : previous) {
            if (find(now, adapter) == null) {
                changed = true;
                notify(params.subnetRemoved, adapter);
            }
        }
        for (NetworkAdapter adapter : now) {
            NetworkAdapter before = find(previous, adapter);
            if (before == null) {
                changed = true;
                notify(params.subnetAdded, adapter);
            }
            else if (!before.getAddress().equals(adapter.getAddress())) {
                notify(params.adapterChanged, adapter);
            }
        }
        if (changed && params.subnetListChanged != null) {
            params.subnetListChanged.notifyChange();
        }
    }

    private static NetworkAdapter find(List<NetworkAdapter> adapters, NetworkAdapter adapter) {
        for (NetworkAdapter candidate : adapters) {
            if (candidate.getSubnet().equals(adapter.getSubnet())) {
                return candidate;
            }
        }
        return null;
    }

    private void notify(INetworkAdapterListener listener, NetworkAdapter adapter) {
        log(DebugLevel.Network, "subnet " + adapter.getSubnet().getHostAddress() + " changed");
        if (listener != null) {
            listener.notifyChange(adapter);
        }
    }
}
