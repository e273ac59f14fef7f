package org.midaza.lib;

import java.net.InetAddress;

import org.solnonix.net.controlpoint.ICpDeviceList;
import org.solnonix.net.controlpoint.ICpUpnpDeviceListFactory;
import org.solnonix.net.device.DvDevice;
import org.solnonix.net.device.IDvDeviceFactory;

/**
 * Operations on the openhome.net stack. Each factory or device list created here has a matching
 * dispose or destroy call. addDevice and removeDevice take an action together with its inverse.
 */
public interface OhNetActions {

    IDvDeviceFactory createDeviceFactory();

    void disposeDeviceFactory(IDvDeviceFactory factory);

    void disposeDevice(DvDevice device);

    ICpUpnpDeviceListFactory createDeviceListFactory();

    void disposeDeviceListFactory(ICpUpnpDeviceListFactory factory);

    void destroyDeviceList(ICpDeviceList deviceList);

    int getMsearchTimeSecs();

    InetAddress getControlPointInetAddress();

    void runAction(Runnable action);

    void runAction(Runnable action, long delay);

    boolean isShutdown();

    /**
     * @param addAction Runnable that adds the DvDevice
     * @param removeAction Runnable that removes the DvDevice
     */
    void addDevice(Runnable addAction, Runnable removeAction);

    /**
     * @param removeAction Runnable that removes the DvDevice
     * @param addAction Runnable that adds the DvDevice
     */
    void removeDevice(Runnable removeAction, Runnable addAction);

}
