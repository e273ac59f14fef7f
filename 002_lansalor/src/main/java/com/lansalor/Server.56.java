package com.lansalor;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Vector;

import org.midaza.Component;
import org.midaza.Context;
import org.midaza.Log;
import org.midaza.LogErrorException;
import org.midaza.PropertyCallback;
import org.midaza.PropertyListener;
import org.midaza.lib.HTTPContext;
import org.midaza.lib.OhNetActions;
import org.solnonix.net.device.ActionError;
import org.solnonix.net.device.DvDevice;
import org.solnonix.net.device.IDvInvocation;
import org.solnonix.net.device.providers.DvProviderUpnpOrgContentDirectory1;

public class Server implements Component, PropertyCallback, PropertyListener {

    /**
     * Error 600 is used for an invalid BrowseFlag. Error 708 is used when search criteria cannot
     * be parsed.
     */
    private static final ActionError ACTION_ERROR_600 = new ActionError("Argument Value Invalid", 600);
    private static final ActionError ACTION_ERROR_708 = new ActionError("Unsupported or invalid search criteria", 708);

    private static final Charset UTF8_CHARSET = StandardCharsets.UTF_8;

    // The individual UPnP components that make up the service.

    private Log          log;
    private Context      context;

    private OhNetActions ohnet;
    private HTTPContext  http;
    private DvDevice     device;

    // Variables related to metadata

    private ArrayList<String> itemTagNames;
    private int[] artistRoles;

    /**
     * Stored in artistRoles alongside tag indices, and distinguished from them by value.
     */
    private int ALBUMARTIST_TAG;  // special value to represent AlbumArtist tag

    // A 32-bit counter which is incremented when the contents of the UPnP service change.

    private Object updateIDLock = new Object();
    private int systemUpdateID;

    // A map to record the resource URI prefix for each thread handling a UPnP action.

    private Map<Long,String> uriPrefixMap;

    // The maximum numbers of matching entries returned in response to a Browse or Search action.
    // A setting of 0 means there is no restriction.

    private long matchLimit;

    /**
     * A generic exception type which is used to encapsulate the UPnP error code associated with
     * the error and thereby allows that error code to be passed back through an unwrapped
     * Java exception code path back to the UPnP stack.
     */
    private static class ActionException extends RuntimeException {

        /**
         * The UPnP ActionError object associated with this exception.
         */
        private ActionError error;

        /**
         * Creates a new exception with the supplied message and no associated error.
         *
         * @param message the detailed error message.
         */
        public ActionException(String message) {
            // With no error attached, the action handlers fall back to a generic ActionError.
            super(message);
        }

        /**
         * Creates a new exception with the supplied message and associates the supplied ActionError.
         *
         * @param message the detailed error message.
         * @param error   the UPnP error to associate with this exception.
         */
        public ActionException(String message, ActionError error) {
            super(message);
            this.error = error;
        }

        /**
         * Gets the UPnP ActionError associated with this exception.
         *
         * @return the ActionError associated with this exception, or null.
         */
        public ActionError getError() {
            return error;
        }
    }

    /**
     * A Contained object represents one object in a UPnP container.
     */
    private abstract class Contained implements Comparable<Contained> {

        /**
         * The title of this object.
         */
        protected String title;

        /**
         * A UPnP ContentDirectory identifier uniquely identifying this object.
         */
        protected String id;

        /**
         * The UPnP ContentDirectory identifier of the parent of this object.
         */
        protected String parentID;

        /**
         * Creates a new Contained object with the supplied fields.
         *
         * @param title    the object title.
         * @param id       the object ID.
         * @param parentID the parent object ID.
         */
        public Contained(String title, String id, String parentID) {
            this.title = title;
            this.id = id;
            this.parentID = parentID;
        }

        /**
         * Compares this Contained object to another Contained object and returns a value that indicates the sort order.
         * This implementation compares {@code Contained} instances by their title.
         *
         * @param obj the Contained instance to compare with this one.
         * @return a positive integer, negative integer, or zero according to whether this Contained object should
         *         appear after, before or equal the supplied Contained object in the sort order.
         */
        @Override
        public int compareTo(Contained obj) {
            // A null argument makes this object sort before it, so nulls sort last.
            if (obj != null) {
                return title.compareTo(obj.title);
            } else {
                return -1;
            }
        }

        /**
         * Returns the title of this object.
         *
         * @return the object title.
         */
        public String getTitle() {
            return title;
        }

        /**
         * Returns the UPnP ContentDirectory identifier uniquely identifying this object.
         *
         * @return the ID of this object.
         */
        public String getID() {
            return id;
        }

        /**
         * Returns the UPnP ContentDirectory identifier of the parent of this object.
         *
         * @return the parent ID of this object.
         */
        public String getParentID() {
            return parentID;
        }

        /**
         * Returns the parent of this object.
         *
         * @return the parent of this object.
         */
        public Container<? extends Contained> getParent() {
            return findContainer(parentID);
        }

        /**
         * Returns a sortable item for this object.
         * This implementation always throws an ActionException carrying UPnP error 720.
         */
        public Item getSortableItem() {
            throw new ActionException("LansaLor: getSortableItem not supported for container " + id,
                    ACTION_ERROR_720);
        }

        /**
         * Appends the DIDL-Lite metadata for this object.
         */
        public abstract void getDIDL(StringBuilder builder, String uriPrefix, String filter);
    }

    /**
     * A PictureInfo object contains metadata about an image file.
     */
    private interface PictureInfo extends CacheEntry {

        /**
         * Gets the mime-type of this picture.
         *
         * @return the mime-type as a string.
         */
        public String getMimeType();

        /**
         * Gets the width in pixels of this picture.
         *
         * @return the width in pixels.
         */
        public int getWidth();

        /**
         * Gets the height in pixels of this picture.
         *
         * @return the height in pixels.
         */
        public int getHeight();

        /**
         * Gets the DLNA profile code for this picture.
         *
         * @return the profile code.
         */
        public String getDLNAProfile();
    }

    /**
     * A ContainerView is a view onto the children of a container.
     */
    private interface ContainerView<T extends Contained> {

        /**
         * Gets the entry at a specified position in the collection.
         *
         * @param index an index value in the range 0...size() - 1
         * @return the entry at the position specified by the index value.
         */
        public T get(int index);

        /**
         * Gets the number of entries in the collection.
         *
         * @return the number of entries in this container.
         */
        public int size();

        /**
         * Finds the child object with a supplied ID in this container.
         *
         * @param id the ID of the child object required.
         * @return the child object with the supplied ID.
         */
        public Contained childObject(String id);

        /**
         * Finds the child container with a supplied ID in this container.
         *
         * @param id the ID of the child container required.
         * @return the child container with the supplied ID.
         */
        public Container<? extends Contained> childContainer(String id);
    }

    private interface ArtItem {

        /**
         * Gets the image information for the album art for this item.
         *
         * @return the image information for the item, or null if no valid information is available.
         */
        public PictureInfo getAlbumArtInfo();
    }

    /**
     * Implements the ContentDirectory actions. Browse and Search wrap their work so that every
     * failure reaches the UPnP stack as an ActionError.
     */
    private class ContentDirectoryProvider extends DvProviderUpnpOrgContentDirectory1 {

        // Value of the TransferIDs state variable.

        private String transferIDs = "";

        // Value of the ContainerUpdateIDs state variable.

        private String containerUpdateIDs = "";

        // Comma-separated list of CDS properties that may be included in a search query.

        private String searchCapabilities = "";

        // Comma-separated list of CDS properties that may be specified in sort criteria.
        // Left empty, so no sort criteria are supported.

        private String sortCapabilities = "";

        // A cache of recent search results.

        private static final int CACHE_TIMEOUT = 20000;   // 20 seconds

        /**
         * Both maps are guarded by searchCacheLock. Every key put into searchResultsCache is given
         * an expiry here at the same time, and the two are removed together.
         */
        private Map<String,ArrayList<Contained>> searchResultsCache;  // keyed on container^searchCriteria
        private Map<String,Long>     cacheExpirationTime;             // keyed on container^searchCriteria
        private Object               searchCacheLock;

        /**
         * Creates a new service with the supplied device.
         *
         * @param device the UPnP device that this service is associated with.
         */
        public ContentDirectoryProvider(DvDevice device) {
            super(device);
            searchResultsCache = new HashMap<String,ArrayList<Contained>>();
            cacheExpirationTime = new HashMap<String,Long>();
            searchCacheLock = new Object();
        }

        /**
         * Initialises the metadata for the ContentDirectory service and enables its properties and actions.
         */
        public void init() {
            String roleName = "";

            searchCapabilities = "upnp:class,dc:title,dc:creator,upnp:artist,upnp:album,upnp:genre," +
                                 "dc:date,res,@refID";
            // Adds one role-qualified artist property per configured role. For example, a role
            // named Composer adds upnp:artist[@role="Composer"].
            for (int i = 0; i < artistRoles.length; i++) {
                // ALBUMARTIST_TAG is a marker value in artistRoles, not an index into
                // itemTagNames, so it is mapped to a fixed name.
                if (artistRoles[i] == ALBUMARTIST_TAG) {
                    roleName = "AlbumArtist";
                } else {
                    roleName = itemTagNames.get(artistRoles[i]);
                }
                searchCapabilities += ",upnp:artist[@role=\"" + roleName + "\"]";            }

            // Each property is enabled and given its initial value before any action is enabled.
            enablePropertyTransferIDs();
            setPropertyTransferIDs(transferIDs);

            enablePropertySystemUpdateID();
            long value;
            synchronized (updateIDLock) {
                // The counter is held as a signed int but published as an unsigned 32-bit value.
                // For example, an int of -1 becomes 4294967295 rather than a negative long.
                value = systemUpdateID & 0xFFFFFFFFL;
            }
            setPropertySystemUpdateID(value);

            enablePropertyContainerUpdateIDs();
            setPropertyContainerUpdateIDs(containerUpdateIDs);

            enableActionGetSearchCapabilities();
            enableActionGetSortCapabilities();
            enableActionGetSystemUpdateID();
            enableActionBrowse();
            enableActionSearch();
        }

        /**
         * Overrides the handler for the {@code GetSearchCapabilities} action.
         *
         * @param invocation information about the UPnP action invocation and the caller's context.
         * @return a comma-separated list of metadata property names which can be included in a search query.
         */
        @Override
        protected String getSearchCapabilities(IDvInvocation invocation) {
            if (log.isDebug()) {
                log.debug(new String[]{
                    "ContentDirectory action: GetSearchCapabilities",
                    " version=" + invocation.getVersion() +
                    ", adapter=" + getAdapterIP(invocation.getAdapter()) +
                    ", uriPrefix=" + invocation.getResourceUriPrefix() +
                    ", clientEndpoint=" + String.format("%s:%d", getAdapterIP(invocation.getClientAddress()), invocation.getClientPort())
                });
            }
            if (log.isDebug()) {
                log.debug(new String[]{
                    "ContentDirectory response: GetSearchCapabilities",
                    " SearchCapabilities=" + searchCapabilities
                });
            }
            return searchCapabilities;
        }

        /**
         * Overrides the handler for the {@code GetSortCapabilities} action.
         *
         * @param invocation information about the UPnP action invocation and the caller's context.
         * @return a comma-separated list of metadata property names which can be used to sort
         *         the response to a search query.
         */
        @Override
        protected String getSortCapabilities(IDvInvocation invocation) {
            if (log.isDebug()) {
                log.debug(new String[]{
                    "ContentDirectory action: GetSortCapabilities",
                    " version=" + invocation.getVersion() +
                    ", adapter=" + getAdapterIP(invocation.getAdapter()) +
                    ", uriPrefix=" + invocation.getResourceUriPrefix() +
                    ", clientEndpoint=" + String.format("%s:%d", getAdapterIP(invocation.getClientAddress()), invocation.getClientPort())
                });
            }
            if (log.isDebug()) {
                log.debug(new String[]{
                    "ContentDirectory response: GetSortCapabilities",
                    " SortCapabilities=" + sortCapabilities
                });
            }
            return sortCapabilities;
        }

        /**
         * Overrides the handler for the {@code GetSystemUpdateID} action.
         *
         * @param invocation information about the UPnP action invocation and the caller's context.
         * @return the current systemUpdateID.
         */
        @Override
        protected long getSystemUpdateID(IDvInvocation invocation) {
            long value;

            if (log.isDebug()) {
                log.debug(new String[]{
                    "ContentDirectory action: GetSystemUpdateID",
                    " version=" + invocation.getVersion() +
                    ", adapter=" + getAdapterIP(invocation.getAdapter()) +
                    ", uriPrefix=" + invocation.getResourceUriPrefix() +
                    ", clientEndpoint=" + String.format("%s:%d", getAdapterIP(invocation.getClientAddress()), invocation.getClientPort())
                });
            }
            synchronized (updateIDLock) {
                // Masked to unsigned 32 bits under the lock, so a wrapped counter is never
                // reported as negative.
                value = systemUpdateID & 0xFFFFFFFFL;
            }
            if (log.isDebug()) {
                log.debug(new String[]{
                    "ContentDirectory response: GetSystemUpdateID",
                    " SystemUpdateID=" + value
                });
            }
            return value;
        }

        /**
         * Overrides the handler for the {@code Browse} action.
         *
         * @param invocation        information about the UPnP action invocation and the caller's context.
         * @param objectID          the identifier of the container whose contents are browsed.
         * @param browseFlag        whether metadata or children data is required. Allowed values are
         *                          "BrowseMetadata" and "BrowseDirectChildren".
         * @param filter            specific metadata elements which are to be included in the response.
         * @param startingIndex     the index of the first match to be returned.
         * @param requestedCount    the maximum number of matches to be returned in the response.
         * @param sortCriteria      specifies the required sort ordering of results.
         * @return                  the returned data structure.
         */
        @Override
        protected DvProviderUpnpOrgContentDirectory1.Browse browse(IDvInvocation invocation,
                String objectID, String browseFlag, String filter, long startingIndex,
                long requestedCount, String sortCriteria) {

            // Don't process the request at all if the server is being shut down.

            if (context.isStopping()) {
                // During shutdown a generic error is returned without logging or touching any
                // container.
                throw new ActionError();
            }

            try {
                return doBrowse(invocation, objectID, browseFlag, filter, startingIndex, requestedCount, sortCriteria);
            } catch (LogErrorException error) {
                // A LogErrorException means logging itself failed, so it is reported to the
                // context as a component error instead of being logged again.
                log.printStackTrace(error);
                context.componentError(Server.this, error);
                throw new ActionError();
            } catch (ActionException error) {
                String message = error.getMessage();
                if (message.startsWith("LansaLor:")) {
                    message = "Browse request from " + getAdapterIP(invocation.getClientAddress()) + message.substring(11);
                }
                log.warning(message);
                // The stack trace of an expected action failure is only logged at trace level. The
                // warning message alone is logged otherwise.
                if (log.isTrace()) {
                    log.printStackTrace(error);
                }
                // An ActionException with no UPnP error attached is returned as a generic
                // ActionError.
                ActionError upnpError = error.getError();
                if (upnpError == null) {
                    upnpError = new ActionError();
                }
                throw upnpError;
            } catch (Throwable error) {
                try {
                    // errorEx can itself throw LogErrorException, which is then reported to the
                    // context instead.
                    log.errorEx("LansaLor: exception while processing action request: " + error, error);
                } catch (LogErrorException unexpected) {
                    context.componentError(Server.this, unexpected);
                }
                throw new ActionError();
            } finally {
                // Runs on every exit path, including exceptions, so a pooled thread never keeps a
                // stale prefix. Removing an absent key, as when doBrowse fails before storing one,
                // does nothing.
                uriPrefixMap.remove(Thread.currentThread().getId());
            }
        }

        /**
         * Processes the {@code Browse} action without catching exceptions.
         *
         * @param invocation        information about the UPnP action invocation and the caller's context.
         * @param objectID          the identifier of the container whose contents are browsed.
         * @param browseFlag        whether metadata or children data is required. Allowed values are
         *                          "BrowseMetadata" and "BrowseDirectChildren".
         * @param filter            specific metadata elements which are to be included in the response.
         * @param startingIndex     the index of the first match to be returned.
         * @param requestedCount    the maximum number of matches to be returned in the response.
         * @param sortCriteria      specifies the required sort ordering of results.
         * @return                  the returned data structure.
         */
        private DvProviderUpnpOrgContentDirectory1.Browse doBrowse(IDvInvocation invocation,
                String objectID, String browseFlag, String filter, long startingIndex,
                long requestedCount, String sortCriteria) {

            long numberReturned;
            long totalMatches;
            long value;

            String adapter = getAdapterIP(invocation.getAdapter());
            if (log.isDebug()) {
                String userAgent = null;
                try {
                    userAgent = invocation.getClientUserAgent();
                } catch (NoSuchMethodError error) {
                    userAgent = "unavailable";
                }
                log.debug(new String[]{
                    "ContentDirectory action: Browse " + objectID,
                    " version=" + invocation.getVersion() +
                    ", adapter=" + adapter +
                    ", uriPrefix=" + invocation.getResourceUriPrefix() +
                    ", clientEndpoint=" + String.format("%s:%d", getAdapterIP(invocation.getClientAddress()), invocation.getClientPort()),
                    " userAgent=" + userAgent,
                    " BrowseFlag=" + browseFlag + " StartingIndex=" + startingIndex + " RequestedCount=" + requestedCount +
                    " Filter=" + filter + " SortCriteria=" + sortCriteria
                });
            }

            // Build the HTTP resource URI prefix and save it for the thread handling this request.

            String uriPrefix = "http://" + adapter + ":" + http.getPort() + "/";
            log.debug("using resource URI prefix " + uriPrefix);
            // Keyed by thread ID so that code building resource URIs deeper in this request can
            // find the prefix for the current thread.
            uriPrefixMap.put(Thread.currentThread().getId(), uriPrefix);

            // Obtain the container or object requested by the client and generate the DIDL-Lite XML response.

            StringBuilder result = new StringBuilder();
            append(result, "<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\"",
                           " xmlns:dc=\"http://purl.org/dc/elements/1.1/\"",
                           " xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\"",
                           " xmlns:dlna=\"urn:schemas-dlna-org:metadata-1-0/\">");

            if ("BrowseDirectChildren".equals(browseFlag)) {
                Container container = populateContainer(objectID, true);
                // Read after populateContainer and compared after generating the DIDL, so a change
                // in contents while serving this request is noticed.
                int updateID = container.getUpdateID();
                log.debug("browsing children of container " + container);
                numberReturned = container.getContentsDIDL(result, (int) startingIndex, (int) requestedCount, uriPrefix, filter);
                totalMatches = container.size();
                // A matchLimit of 0 leaves totalMatches unrestricted. Otherwise the smaller of the
                // two values is reported.
                if ((matchLimit > 0) && (matchLimit < totalMatches)) {
                    totalMatches = matchLimit;
                }
                int newUpdateID = container.getUpdateID();
                if (newUpdateID != updateID) {
                    long newSystemUpdateID = incrementSystemUpdateID();
                    log.debug("doBrowse: systemUpdateID=" + newSystemUpdateID);
                }
                value = (newUpdateID & 0xFFFFFFFFL);
            } else if ("BrowseMetadata".equals(browseFlag)) {
                Contained object = findContained(objectID);
                log.debug("browsing metadata of object " + object);
                object.getDIDL(result, uriPrefix, filter);
                // BrowseMetadata always describes exactly one object. The UpdateID stays 0 unless
                // that object is a container.
                numberReturned = totalMatches = 1;
                value = 0;
                if (object instanceof Container) {
                    Container container = (Container) object;
                    value = container.getUpdateID() & 0xFFFFFFFFL;
                }
            } else {
                // Any BrowseFlag other than the two supported values is rejected with UPnP error
                // 600.
                throw new ActionException("LansaLor: incorrect BrowseFlag value " + browseFlag, ACTION_ERROR_600);
            }
            append(result, "</DIDL-Lite>");

            // Create and return the output data structure, updating the UPnP resource information.

            String didllite = result.toString();

            updateResourceInfo("browse request");

            if (log.isDebug()) {
                log.debug(new String[]{
                    "ContentDirectory response: Browse " + objectID,
                    " NumberReturned=" + numberReturned + " TotalMatches=" + totalMatches +
                    " UpdateID=" + value
                });
                log.trace(" Result=" + didllite);
            }

            return new DvProviderUpnpOrgContentDirectory1.Browse(didllite, numberReturned, totalMatches, value);
        }

        /**
         * Overrides the handler for the {@code Search} action.
         *
         * @param invocation        information about the UPnP action invocation and the caller's context.
         * @param containerID       the identifier of the container to be searched.
         * @param searchCriteria    an expression specifying the search criteria to be matched.
         * @param filter            specific metadata elements which are to be included in the response.
         * @param startingIndex     the index of the first match to be returned.
         * @param requestedCount    the maximum number of matches to be returned in the response.
         *                          Zero means return all available matches.
         * @param sortCriteria      specifies the required sort ordering of results; it is ignored.
         * @return                  the returned data structure.
         */
        @Override
        protected DvProviderUpnpOrgContentDirectory1.Search search(IDvInvocation invocation,
                String containerID, String searchCriteria, String filter, long startingIndex,
                long requestedCount, String sortCriteria) {

            // Don't process the request at all if the server is being shut down.

            if (context.isStopping()) {
                throw new ActionError();
            }

            try {
                return doSearch(invocation, containerID, searchCriteria, filter, startingIndex, requestedCount, sortCriteria);
            } catch (LogErrorException error) {
                log.printStackTrace(error);
                context.componentError(Server.this, error);
                throw new ActionError();
            } catch (ActionException error) {
                String message = error.getMessage();
                if (message.startsWith("LansaLor:")) {
                    // As in browse, substring(11) keeps the colon after "LansaLor", so the
                    // client address is followed directly by ": " and the original text.
                    message = "Search request from " + getAdapterIP(invocation.getClientAddress()) + message.substring(11);
                }
                log.warning(message);
                ActionError upnpError = error.getError();
                if (upnpError == null) {
                    upnpError = new ActionError();
                }
                throw upnpError;
            } catch (Throwable error) {
                try {
                    log.errorEx("LansaLor: exception while processing action request: " + error, error);
                } catch (LogErrorException unexpected) {
                    context.componentError(Server.this, unexpected);
                }
                throw new ActionError();
            } finally {
                // Removes the prefix stored by doSearch for this thread, whether the search
                // succeeded or failed.
                uriPrefixMap.remove(Thread.currentThread().getId());
            }
        }

        /**
         * Processes the {@code Search} action without catching exceptions.
         *
         * @param invocation        information about the UPnP action invocation and the caller's context.
         * @param containerID       the identifier of the container to be searched.
         * @param searchCriteria    an expression specifying the search criteria to be matched.
         * @param filter            specific metadata elements which are to be included in the response.
         * @param startingIndex     the index of the first match to be returned.
         * @param requestedCount    the maximum number of matches to be returned in the response.
         *                          Zero means return all available matches.
         * @param sortCriteria      specifies the required sort ordering of results; it is ignored.
         * @return                  the returned data structure.
         */
        private DvProviderUpnpOrgContentDirectory1.Search doSearch(IDvInvocation invocation,
                String containerID, String searchCriteria, String filter, long startingIndex,
                long requestedCount, String sortCriteria) {

            long numberReturned;
            long totalMatches;
            long returnUpdateID;

            // Display a debug message containing the search query parameters.

            String adapter = getAdapterIP(invocation.getAdapter());
            if (log.isDebug()) {
                log.debug(new String[]{
                    "ContentDirectory action: Search " + containerID,
                    " version=" + invocation.getVersion() +
                    ", adapter=" + adapter +
                    ", uriPrefix=" + invocation.getResourceUriPrefix() +
                    ", clientEndpoint=" + String.format("%s:%d", getAdapterIP(invocation.getClientAddress()), invocation.getClientPort()),
                    " SearchCriteria=" + searchCriteria + " StartingIndex=" + startingIndex + " RequestedCount=" + requestedCount +
                    " Filter=" + filter + " SortCriteria=" + sortCriteria
                });
            }

            // Save the current HTTP resource URI prefix for the thread handling this request.
            // It is removed again before exiting from the action handler.

            String uriPrefix = "http://" + adapter + ":" + http.getPort() + "/";
            log.debug("using resource URI prefix " + uriPrefix);
            uriPrefixMap.put(Thread.currentThread().getId(), uriPrefix);

            // Parse the supplied search criteria into a SearchQuery object.

            SearchQuery query = null;
            try {
                query = new SearchQuery(searchCriteria, log);
                query.parse();
            } catch (SearchQuery.ParseError error) {
                // Any parse failure of the criteria is returned to the client as UPnP error 708.
                throw new ActionException("LansaLor: " + error.getMessage(), ACTION_ERROR_708);
            }

            // Check the search container is valid, and get the current UpdateID for this search container
            // so that a change can be detected at the end of the search.

            Container container = findContainer(containerID);
            // Captured before the scan so that content changes made while populating
            // sub-containers can be detected afterwards.
            int updateID = container.getUpdateID();

            // Walk up from the requested container to the nearest container type from which a search can start.

            Container searchContainer = container;
            // Climbs the parent chain until one of these container types is found. Its ID becomes
            // the search key, so searches started from different containers under it share cached
            // results.
            while (!(searchContainer instanceof TagContainer)           &&
                   !(searchContainer instanceof AlbumContainer)         &&
                   !(searchContainer instanceof AlbumItemListContainer) &&
                   !(searchContainer instanceof FolderContainer)        &&
                   !(searchContainer instanceof GroupContainer)         &&
                   !(searchContainer instanceof ItemListContainer)      &&
                   !(searchContainer instanceof AlbumListContainer)     &&
                   !(searchContainer instanceof PlaylistListContainer)  &&
                   !(searchContainer instanceof PlaylistContainer)) {
                searchContainer = searchContainer.getParent();
            }

            // Scan the contents of the container just found, adding matching objects to a results list.

            String searchKey = searchContainer.getID();
            StringBuilder result = new StringBuilder();
            append(result, "<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\"",
                           " xmlns:dc=\"http://purl.org/dc/elements/1.1/\"",
                           " xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\"",
                           " xmlns:dlna=\"urn:schemas-dlna-org:metadata-1-0/\">");

            ArrayList<Contained> list;
            if (query == null) {
                list = new ArrayList<Contained>();
            } else {

                // Perform a scan of the appropriate containers, applying the query to see whether each object
                // matches. Search result lists are cached for a short time (20 seconds) to allow quick response
                // to consecutive search requests for different subsets of the result list.

                String cacheKey = searchKey + "^" + searchCriteria;
                list = getSearchResults(cacheKey);
                if (list == null) {
                    list = new ArrayList<Contained>();

                    // Each matching class scans its own sub-container derived from the search
                    // container ID by a "$:" suffix. The order of these blocks fixes the result
                    // order: albums, then tracks, then playlists, then artists.
                    if (query.matchesUpnpClass("object.container.album.musicAlbum")) {
                        Container subContainer = populateContainer(searchKey + "$:albums", true);
                        log.debug("searching container " + searchKey + "$:albums: " + subContainer);
                        subContainer.search(list, query);
                    }

                    if (query.matchesUpnpClass("object.item.audioItem.musicTrack")) {
                        Container subContainer = populateContainer(searchKey + "$:items", true);
                        log.debug("searching container " + searchKey + "$:items: " + subContainer);
                        subContainer.search(list, query);
                    }

                    if (query.matchesUpnpClass("object.container.playlistContainer")) {
                        Container subContainer = populateContainer(searchKey + "$:playlists", true);
                        log.debug("searching container " + searchKey + "$:playlists: " + subContainer);
                        subContainer.search(list, query);
                    }

                    if (query.matchesUpnpClass("object.container.person.musicArtist")) {
                        Container subContainer = populateContainer(searchKey + "$:artists", true);
                        log.debug("searching container " + searchKey + "$:artists: " + subContainer);
                        subContainer.search(list, query);
                    }
                    // The stored list is the same object returned to later cache hits. It must not
                    // be modified after this point.
                    putSearchResults(cacheKey, list);
                }
            }

            // Convert the requested range of the results list to DIDL-Lite metadata.

            int index;
            int rCount = (int) requestedCount;
            int si = (int) startingIndex;
            // A requested count of 0 means no upper bound. Otherwise indices si up to max - 1 are
            // returned. For example, si=10 and rCount=25 return indices 10 to 34.
            int max = (rCount == 0) ? Integer.MAX_VALUE : si + rCount;

            numberReturned = 0;
            for (index = 0; index < list.size(); index++) {
                if ((index >= si) && (index < max)) {
                    Contained object = list.get(index);
                    object.getDIDL(result, uriPrefix, filter);
                    numberReturned++;
                }
            }
            totalMatches = list.size();
            // TotalMatches reports the full result size, reduced to matchLimit when a positive
            // limit is smaller. For example, 5000 matches with matchLimit 1000 report 1000.
            if ((matchLimit > 0) && (matchLimit < totalMatches)) {
                totalMatches = matchLimit;
            }

            // Increment the systemUpdateID if the update count for the container has changed,
            // indicating changes to the contents of the library.

            int newUpdateID = container.getUpdateID();
            // A changed container update ID means the library contents changed during this
            // request, so the system-wide counter is bumped for control points.
            if (newUpdateID != updateID) {
                long newSystemUpdateID = incrementSystemUpdateID();
                log.debug("doSearch: systemUpdateID=" + newSystemUpdateID);
            }
            returnUpdateID = newUpdateID & 0xFFFFFFFFL;

            // Create and return the output data structure, updating the UPnP resource information.

            append(result, "</DIDL-Lite>");
            String didllite = result.toString();

            updateResourceInfo("search request");

            if (log.isDebug()) {
                log.debug(new String[]{
                    "ContentDirectory response: Search " + containerID,
                    " NumberReturned=" + numberReturned + " TotalMatches=" + totalMatches +
                    " UpdateID=" + returnUpdateID
                });
                log.trace(" Result=" + didllite);
            }

            return new DvProviderUpnpOrgContentDirectory1.Search(didllite, numberReturned, totalMatches, returnUpdateID);
        }

        /**
         * Gets a cached list of search results.
         *
         * @param key  a string identifying the container and search criteria for which search results are required.
         * @return the list of cached results, or null if no matching results were found in the cache.
         */
        public ArrayList<Contained> getSearchResults(String key) {
            ArrayList<Contained> results;
            synchronized (searchCacheLock) {
                results = searchResultsCache.get(key);
                if (results != null) {
                    // A cache hit pushes the expiry 20 seconds past now and schedules another
                    // removal. Earlier scheduled removals for this key still run, but find the
                    // later expiry and keep the entry.
                    long cacheExpTime = System.currentTimeMillis() + CACHE_TIMEOUT;
                    cacheExpirationTime.put(key, cacheExpTime);
                    ohnet.runAction(new RemoveSearchResults(key, ContentDirectoryProvider.this), cacheExpTime);
                    log.debug("getSearchResults: cache hit, expTime=" + cacheExpTime + " key=" + key);
                } else {
                    log.debug("getSearchResults: cache miss, key=" + key);
                }
            }
            return results;
        }

        /**
         * Adds a list of search results to the cache.
         *
         * @param key     a string identifying the container and search criteria for which the results are required.
         * @param results the list of objects found by the search.
         */
        public void putSearchResults(String key, ArrayList<Contained> results) {
            synchronized (searchCacheLock) {
                searchResultsCache.put(key, results);
                long cacheExpTime = System.currentTimeMillis() + CACHE_TIMEOUT;
                cacheExpirationTime.put(key, cacheExpTime);
                ohnet.runAction(new RemoveSearchResults(key, ContentDirectoryProvider.this), cacheExpTime);
                log.debug("putSearchResults: expTime=" + cacheExpTime + " key=" + key);
            }
        }

        /**
         * Removes a set of cached search results from the cache, if the cache entry has expired.
         *
         * @param key  a string identifying the container and search criteria for which the results were required.
         */
        public void removeSearchResults(String key) {
            // Held so that a removal cannot interleave with a concurrent get or put of the same
            // key.
            synchronized (searchCacheLock) {
                long now = System.currentTimeMillis();
                Long expTime = cacheExpirationTime.get(key);
                if (expTime != null) {
                    // Stale removal actions are harmless because of this check. Only the action
                    // scheduled with the latest expiry, or a later one, removes the entry.
                    if (expTime <= now) {
                        cacheExpirationTime.remove(key);
                        searchResultsCache.remove(key);
                        log.debug("removeSearchResults: remove entry, expTime=" + expTime + " currTime=" + now + " key=" + key);
                    } else {
                        log.debug("removeSearchResults: retain entry, expTime=" + expTime + " currTime=" + now + " key=" + key);
                    }
                } else {
                    log.debug("removeSearchResults: no entry, currTime=" + now + " key=" + key);
                }
            }
        }
    }

    /**
     * Scheduled through ohnet.runAction for a cache entry's expiry time. Running it removes the
     * entry only if its expiry has not since been extended.
     */
    private class RemoveSearchResults implements Runnable {

        private String key;
        private ContentDirectoryProvider provider;

        public RemoveSearchResults(String key, ContentDirectoryProvider provider) {
            this.key = key;
            this.provider = provider;
        }

        @Override
        public void run() {
            provider.removeSearchResults(key);
        }
    }

    // All server resources belong to the bundle ServerBundle.

    private class ServerResourceBundle extends ResourceBundle {

        // The locale of this bundle.

        private Locale locale;

        // The default bundle containing all required keys, loaded as bundle.ServerBundle.

        private ResourceBundle defaultBundle;

        // An optional user-supplied bundle, loaded as ServerBundle, which can override or supplement
        // the default bundle.

        private ResourceBundle userBundle;

        // Vector containing all keys to be found in the resource bundle.
        // This is the combined keys from the default bundle and the user bundle.

        private Vector<String> allKeys;

        // True if running under Java 8.

        private boolean isJava8;

        /**
         * Creates a new bundle for the ServerBundle resources.
         */
        public ServerResourceBundle(Locale locale) {
            this.locale = locale;

            log.debug("creating default bundle");
            // There is no fallback here: a missing default bundle propagates
            // MissingResourceException out of the constructor.
            defaultBundle = ResourceBundle.getBundle("bundle.ServerBundle", locale);
            try {
                log.debug("creating user bundle");
                userBundle = ResourceBundle.getBundle("ServerBundle", locale, new UserBundleControl());
            } catch (MissingResourceException error) {
                // Ignore missing user bundle.
            }

            // Under Java 8, string resources are re-decoded from ISO-8859-1 bytes as UTF-8.

            String version = System.getProperty("java.version");
            // True for version strings that start with "1.8", such as those of Java 8.
            isJava8 = (version != null) && version.startsWith("1.8");
        }

        /**
         * Returns true if the requested key exists in this resource bundle.
         *
         * @param key  the resource bundle identifier to be found in this resource bundle.
         */
        @Override
        public boolean containsKey(String key) {
            // A key counts as present if either bundle has it. The user bundle is only consulted
            // when it was loaded.
            return defaultBundle.containsKey(key) ||
                   ((userBundle != null) ? userBundle.containsKey(key) : false);
        }

        /**
         * Returns an enumeration of the keys present in this bundle.
         *
         * @return the enumeration containing the keys used in this bundle.
         */
        @Override
        public synchronized Enumeration<String> getKeys() {
            // Built once on first call and reused. Default-bundle keys come first, followed by
            // user-bundle keys not already present, so each key appears once.
            if (allKeys == null) {
                allKeys = new Vector<String>();

                for (Enumeration<String> entry = defaultBundle.getKeys(); entry.hasMoreElements(); ) {
                    allKeys.add(entry.nextElement());
                }
                if (userBundle != null) {
                    for (Enumeration<String> entry = userBundle.getKeys(); entry.hasMoreElements(); ) {
                        String key = entry.nextElement();
                        if (!allKeys.contains(key)) {
                            allKeys.add(key);
                        }
                    }
                }
            }
            return allKeys.elements();
        }

        /**
         * Returns the Locale of this bundle.
         *
         * @return the locale.
         */
        @Override
        public Locale getLocale() {
            return locale;
        }

        /**
         * Returns a resource value for a given key.
         *
         * @param key       the resource identifier to be found in this resource bundle.
         * @return object   the object identified by the supplied key, or null if the key is not found.
         */
        @Override
        protected Object handleGetObject(String key) {
            Object value = null;
            // A key in the user bundle takes precedence over the same key in the default bundle.
            if ((userBundle != null) && userBundle.containsKey(key)) {
                value = userBundle.getObject(key);
                value = convertString(value);
            } else if (defaultBundle.containsKey(key)) {
                value = defaultBundle.getObject(key);
                value = convertString(value);
            }
            return value;
        }

        /**
         * Applies the Java 8 re-decoding to values from either bundle.
         */
        private Object convertString(Object value) {
            // Non-String resources, and all resources on other Java versions, are returned
            // unchanged.
            if ((value instanceof String) && isJava8) {
                String text = (String) value;
                // Under Java 8, property files are read as ISO-8859-1, so UTF-8 text arrives with
                // each byte as a separate character. Re-encoding restores the bytes. For example,
                // "é" is stored as bytes C3 A9, read as "Ã©", and converted back to "é".
                value = new String(text.getBytes(StandardCharsets.ISO_8859_1), UTF8_CHARSET);
            }
            return value;
        }
    }

    /**
     * A ResourceBundle.Control variant which prevents caching of user bundles.
     */
    private class UserBundleControl extends ResourceBundle.Control {

        /**
         * The Control method allowing control over cache management.
         * Returning {@code TTL_DONT_CACHE} here prevents the bundle from being cached.
         *
         * @param baseName      the name of the bundle.
         * @param locale        the locale for which the caller wants the bundle.
         */
        @Override
        public long getTimeToLive(String baseName, Locale locale) {
            // Without caching, each getBundle call reloads the user bundle, so edits to it take
            // effect when a new ServerResourceBundle is created.
            return TTL_DONT_CACHE;
        }
    }
}
