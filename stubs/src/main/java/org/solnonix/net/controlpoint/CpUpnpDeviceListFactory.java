/*
 * Stand-in for the external UPnP networking stack org.solnonix.net, which cannot be had here:
 * a small pure-JDK replacement holding only what the project calls.
 */
package org.solnonix.net.controlpoint;

import org.solnonix.net.core.ControlPointStack;
import org.solnonix.net.core.Ssdp;

/**
 * Makes lists of the devices that a control point stack finds; a device or service type list
 * also holds devices of a higher version.
 */
public class CpUpnpDeviceListFactory implements ICpUpnpDeviceListFactory {

    private final ControlPointStack stack;

    public CpUpnpDeviceListFactory(ControlPointStack stack) {
        this.stack = stack;
    }

    @Override
    public ICpDeviceList createListAll(ICpDeviceListListener listener) {
        return new CpDeviceList(stack, "ssdp:all", listener);
    }

    @Override
    public ICpDeviceList createListRoot(ICpDeviceListListener listener) {
        return new CpDeviceList(stack, "upnp:rootdevice", listener);
    }

    @Override
    public ICpDeviceList createListUuid(String uuid, ICpDeviceListListener listener) {
        return new CpDeviceList(stack, "uuid:" + uuid, listener);
    }

    @Override
    public ICpDeviceList createListDeviceType(String domain, String type, int version, ICpDeviceListListener listener) {
        return new CpDeviceList(stack, Ssdp.urn(domain, "device", type, version), listener);
    }

    @Override
    public ICpDeviceList createListServiceType(String domain, String type, int version, ICpDeviceListListener listener) {
        return new CpDeviceList(stack, Ssdp.urn(domain, "service", type, version), listener);
    }
}
