/*
 * Stand-in for the external UPnP networking stack org.solnonix.net, which cannot be had here:
 * a small pure-JDK replacement holding only what the project calls.
 */
package org.solnonix.net.device.providers;

import org.solnonix.net.device.DvDevice;
import org.solnonix.net.device.DvProvider;
import org.solnonix.net.device.IDvInvocation;

/**
 * The ContentDirectory:1 service of upnp.org. A subclass enables what it serves and implements
 * the handlers of the enabled actions.
 */
public abstract class DvProviderUpnpOrgContentDirectory1 extends DvProvider implements IDvProviderUpnpOrgContentDirectory1 {

    public static class Browse {

        private final String result;
        private final long numberReturned;
        private final long totalMatches;
        private final long updateID;

        public Browse(String result, long numberReturned, long totalMatches, long updateID) {
            this.result = result;
            this.numberReturned = numberReturned;
            this.totalMatches = totalMatches;
            this.updateID = updateID;
        }

        Object[] values() {
            return new Object[] {result, numberReturned, totalMatches, updateID};
        }
    }

    public static class Search extends Browse {

        public Search(String result, long numberReturned, long totalMatches, long updateID) {
            super(result, numberReturned, totalMatches, updateID);
        }
    }

    private static final String[] RESULT = {"Result", "NumberReturned:ui4", "TotalMatches:ui4", "UpdateID:ui4"};

    protected DvProviderUpnpOrgContentDirectory1(DvDevice device) {
        super(device, "upnp.org", "ContentDirectory", 1);
    }

    public void enablePropertyTransferIDs() {
        enableProperty("TransferIDs", "string");
    }

    public void enablePropertySystemUpdateID() {
        enableProperty("SystemUpdateID", "ui4");
    }

    public void enablePropertyContainerUpdateIDs() {
        enableProperty("ContainerUpdateIDs", "string");
    }

    @Override
    public boolean setPropertyTransferIDs(String value) {
        return setProperty("TransferIDs", value);
    }

    @Override
    public boolean setPropertySystemUpdateID(long value) {
        return setProperty("SystemUpdateID", value);
    }

    @Override
    public boolean setPropertyContainerUpdateIDs(String value) {
        return setProperty("ContainerUpdateIDs", value);
    }

    @Override
    public String getPropertyTransferIDs() {
        return getProperty("TransferIDs");
    }

    @Override
    public long getPropertySystemUpdateID() {
        return Long.parseLong(getProperty("SystemUpdateID"));
    }

    @Override
    public String getPropertyContainerUpdateIDs() {
        return getProperty("ContainerUpdateIDs");
    }

    protected void enableActionGetSearchCapabilities() {
        enableAction("GetSearchCapabilities", new String[0], new String[] {"SearchCaps"},
            (invocation, args) -> new Object[] {getSearchCapabilities(invocation)});
    }

    protected void enableActionGetSortCapabilities() {
        enableAction("GetSortCapabilities", new String[0], new String[] {"SortCaps"},
            (invocation, args) -> new Object[] {getSortCapabilities(invocation)});
    }

    protected void enableActionGetSystemUpdateID() {
        enableAction("GetSystemUpdateID", new String[0], new String[] {"Id:ui4"},
            (invocation, args) -> new Object[] {getSystemUpdateID(invocation)});
    }

    protected void enableActionBrowse() {
        enableAction("Browse", new String[] {"ObjectID", "BrowseFlag", "Filter", "StartingIndex:ui4", "RequestedCount:ui4", "SortCriteria"}, RESULT,
            (invocation, args) -> browse(invocation, args[0], args[1], args[2], Long.parseLong(args[3]), Long.parseLong(args[4]), args[5]).values());
    }

    protected void enableActionSearch() {
        enableAction("Search", new String[] {"ContainerID", "SearchCriteria", "Filter", "StartingIndex:ui4", "RequestedCount:ui4", "SortCriteria"}, RESULT,
            (invocation, args) -> search(invocation, args[0], args[1], args[2], Long.parseLong(args[3]), Long.parseLong(args[4]), args[5]).values());
    }

    protected abstract String getSearchCapabilities(IDvInvocation invocation);

    protected abstract String getSortCapabilities(IDvInvocation invocation);

    protected abstract long getSystemUpdateID(IDvInvocation invocation);

    protected abstract Browse browse(IDvInvocation invocation, String objectID, String browseFlag, String filter,
        long startingIndex, long requestedCount, String sortCriteria);

    protected abstract Search search(IDvInvocation invocation, String containerID, String searchCriteria, String filter,
        long startingIndex, long requestedCount, String sortCriteria);
}
