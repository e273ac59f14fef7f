/*
 * Stand-in for the external UPnP networking stack org.solnonix.net, which cannot be had here:
 * a small pure-JDK replacement holding only what the project calls.
 */
package org.solnonix.net.controlpoint;

public interface ICpUpnpDeviceListFactory {

    ICpDeviceList createListAll(ICpDeviceListListener listener);

    ICpDeviceList createListRoot(ICpDeviceListListener listener);

    ICpDeviceList createListUuid(String uuid, ICpDeviceListListener listener);

    ICpDeviceList createListDeviceType(String domain, String type, int version, ICpDeviceListListener listener);

    ICpDeviceList createListServiceType(String domain, String type, int version, ICpDeviceListListener listener);
}
