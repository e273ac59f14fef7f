/*
 * Pairs a setter and getter for three ContentDirectory properties: two are strings, and the system
 * update ID is a long.
 */
package org.solnonix.net.device.providers;

interface IDvProviderUpnpOrgContentDirectory1
{
    boolean setPropertyTransferIDs(String aValue);
    boolean setPropertySystemUpdateID(long aValue);
    boolean setPropertyContainerUpdateIDs(String aValue);

    String getPropertyTransferIDs();
    long getPropertySystemUpdateID();
    String getPropertyContainerUpdateIDs();
}
