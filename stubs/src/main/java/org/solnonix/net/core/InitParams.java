/*
 * Stand-in for the external UPnP networking stack org.solnonix.net, which cannot be had here:
 * a small pure-JDK replacement holding only what the project calls.
 */
package org.solnonix.net.core;

/**
 * Settings and listeners handed to Library.initialise.
 */
public class InitParams {

    boolean includeLoopback;
    IMessageListener logOutput;
    IMessageListener fatalErrorHandler;
    IThreadExitListener threadExitHandler;
    IChangeListener subnetListChanged;
    INetworkAdapterListener subnetAdded;
    INetworkAdapterListener subnetRemoved;
    INetworkAdapterListener adapterChanged;
    int dvServerPort;

    public void setIncludeLoopbackNetworkAdapter() {
        includeLoopback = true;
    }

    public void setLogOutput(IMessageListener listener) {
        logOutput = listener;
    }

    public void setFatalErrorHandler(IMessageListener listener) {
        fatalErrorHandler = listener;
    }

    public void setThreadExitHandler(IThreadExitListener listener) {
        threadExitHandler = listener;
    }

    public void setSubnetListChangedListener(IChangeListener listener) {
        subnetListChanged = listener;
    }

    public void setSubnetAddedListener(INetworkAdapterListener listener) {
        subnetAdded = listener;
    }

    public void setSubnetRemovedListener(INetworkAdapterListener listener) {
        subnetRemoved = listener;
    }

    public void setNetworkAdapterChangedListener(INetworkAdapterListener listener) {
        adapterChanged = listener;
    }

    /**
     * This stack works on IPv4 adapters only, so only false is honoured.
     */
    public void setIPv6Supported(boolean supported) {
        if (supported) {
            throw new UnsupportedOperationException("IPv6 is not supported");
        }
    }

    /**
     * @param port The device stack's HTTP port; 0 lets the system choose one.
     */
    public void setDvServerPort(int port) {
        dvServerPort = port;
    }

    /**
     * @return The MX value of searches: the longest time a device may wait before it answers.
     */
    public int getMsearchTimeSecs() {
        return 1;
    }
}
