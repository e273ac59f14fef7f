/*
 * Stand-in for the external UPnP networking stack org.solnonix.net, which cannot be had here:
 * a small pure-JDK replacement holding only what the project calls.
 */
package org.solnonix.net.device;

import org.solnonix.net.core.DeviceStack;

/**
 * Makes devices on a device stack.
 */
public class DvDeviceFactory implements IDvDeviceFactory {

    private final DeviceStack stack;

    public DvDeviceFactory(DeviceStack stack) {
        this.stack = stack;
    }

    /**
     * @return A device that is not published by UPnP.
     */
    @Override
    public DvDevice createDevice(String udn) {
        return new DvDevice(stack, udn, null, false);
    }

    @Override
    public DvDevice createDeviceStandard(String udn) {
        return new DvDevice(stack, udn, null, true);
    }

    @Override
    public DvDevice createDeviceStandard(String udn, IResourceManager resourceManager) {
        return new DvDevice(stack, udn, resourceManager, true);
    }
}
