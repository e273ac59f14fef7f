/*
 * Stand-in for the external UPnP networking stack org.solnonix.net, which cannot be had here:
 * a small pure-JDK replacement holding only what the project calls.
 */
package org.solnonix.net.device.providers;

import org.solnonix.net.device.DvDevice;
import org.solnonix.net.device.DvProvider;
import org.solnonix.net.device.IDvInvocation;

/**
 * The ConnectionManager:1 service of upnp.org. A subclass enables what it serves and implements
 * the handlers of the enabled actions.
 */
public abstract class DvProviderUpnpOrgConnectionManager1 extends DvProvider implements IDvProviderUpnpOrgConnectionManager1 {

    public static class GetProtocolInfo {

        private final String source;
        private final String sink;

        public GetProtocolInfo(String source, String sink) {
            this.source = source;
            this.sink = sink;
        }
    }

    public static class GetCurrentConnectionInfo {

        private final Object[] values;

        public GetCurrentConnectionInfo(int rcsID, int avTransportID, String protocolInfo, String peerConnectionManager,
                int peerConnectionID, String direction, String status) {
            values = new Object[] {rcsID, avTransportID, protocolInfo, peerConnectionManager, peerConnectionID, direction, status};
        }
    }

    protected DvProviderUpnpOrgConnectionManager1(DvDevice device) {
        super(device, "upnp.org", "ConnectionManager", 1);
    }

    public void enablePropertySourceProtocolInfo() {
        enableProperty("SourceProtocolInfo", "string");
    }

    public void enablePropertySinkProtocolInfo() {
        enableProperty("SinkProtocolInfo", "string");
    }

    public void enablePropertyCurrentConnectionIDs() {
        enableProperty("CurrentConnectionIDs", "string");
    }

    @Override
    public boolean setPropertySourceProtocolInfo(String value) {
        return setProperty("SourceProtocolInfo", value);
    }

    @Override
    public boolean setPropertySinkProtocolInfo(String value) {
        return setProperty("SinkProtocolInfo", value);
    }

    @Override
    public boolean setPropertyCurrentConnectionIDs(String value) {
        return setProperty("CurrentConnectionIDs", value);
    }

    @Override
    public String getPropertySourceProtocolInfo() {
        return getProperty("SourceProtocolInfo");
    }

    @Override
    public String getPropertySinkProtocolInfo() {
        return getProperty("SinkProtocolInfo");
    }

    @Override
    public String getPropertyCurrentConnectionIDs() {
        return getProperty("CurrentConnectionIDs");
    }

    protected void enableActionGetProtocolInfo() {
        enableAction("GetProtocolInfo", new String[0], new String[] {"Source", "Sink"}, (invocation, args) -> {
            GetProtocolInfo info = getProtocolInfo(invocation);
            return new Object[] {info.source, info.sink};
        });
    }

    protected void enableActionGetCurrentConnectionIDs() {
        enableAction("GetCurrentConnectionIDs", new String[0], new String[] {"ConnectionIDs"},
            (invocation, args) -> new Object[] {getCurrentConnectionIDs(invocation)});
    }

    protected void enableActionGetCurrentConnectionInfo() {
        enableAction("GetCurrentConnectionInfo", new String[] {"ConnectionID:i4"},
            new String[] {"RcsID:i4", "AVTransportID:i4", "ProtocolInfo", "PeerConnectionManager", "PeerConnectionID:i4", "Direction", "Status"},
            (invocation, args) -> getCurrentConnectionInfo(invocation, Integer.parseInt(args[0])).values);
    }

    protected abstract GetProtocolInfo getProtocolInfo(IDvInvocation invocation);

    protected abstract String getCurrentConnectionIDs(IDvInvocation invocation);

    protected abstract GetCurrentConnectionInfo getCurrentConnectionInfo(IDvInvocation invocation, int connectionID);
}
