/*
 * Declares setter and getter pairs for three string properties of a UPnP ConnectionManager
 * provider; each setter returns a boolean.
 */
package org.solnonix.net.device.providers;

interface IDvProviderUpnpOrgConnectionManager1
{
    boolean setPropertySourceProtocolInfo(String aValue);
    boolean setPropertySinkProtocolInfo(String aValue);
    boolean setPropertyCurrentConnectionIDs(String aValue);

    String getPropertySourceProtocolInfo();
    String getPropertySinkProtocolInfo();
    String getPropertyCurrentConnectionIDs();
}
