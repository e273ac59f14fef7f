/*
 * Serves a media library over UPnP through two device providers: a connection manager that reports
 * fixed protocol and connection values, and a content directory that answers Browse and Search
 * with DIDL-Lite XML. Each Browse or Search call goes through a wrapper that refuses work while
 * the context is stopping and turns internal exceptions into an ActionError for the client. Search
 * parses the criteria and climbs to the nearest searchable ancestor container. It gathers matches
 * from that container's albums, items, playlists and artists sub-containers and caches the list
 * for 20000 ms. The inner classes share the outer log, context, ohnet, http and systemUpdateID
 * fields.
 */
package com.lansalor;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.midaza.Component;
import org.midaza.Context;
import org.midaza.Log;
import org.midaza.LogErrorException;
import org.midaza.PropertyCallback;
import org.midaza.lib.HTTPContext;
import org.midaza.lib.OhNetActions;
import org.solnonix.net.device.ActionError;
import org.solnonix.net.device.DvDevice;
import org.solnonix.net.device.IDvInvocation;
import org.solnonix.net.device.providers.DvProviderUpnpOrgConnectionManager1;
import org.solnonix.net.device.providers.DvProviderUpnpOrgContentDirectory1;

/**
 * Implements Component so the context can receive componentError reports from the action wrappers.
 * The inner provider classes are non-static and reach this instance's fields directly.
 */
public class Server implements Component, PropertyCallback
{
    /**
     * Thrown back to the client when Browse is given a BrowseFlag other than BrowseDirectChildren
     * or BrowseMetadata.
     */
    public static final ActionError ACTION_ERROR_600 =
        new ActionError("Argument Value Invalid", 600);
    /**
     * Thrown back to the client when SearchQuery.parse rejects the criteria string with a
     * ParseError.
     */
    public static final ActionError ACTION_ERROR_708 =
        new ActionError("Unsupported or invalid search criteria", 708);


    /**
     * Unchecked carrier that lets code deep in a request choose the UPnP error the client sees.
     * The Browse and Search wrappers log its message as a warning and rethrow its error, or a
     * default ActionError when none was given.
     */
    private static class ActionException extends RuntimeException
    {
        /**
         * Stays null when the one-argument constructor is used; the wrappers then substitute a
         * plain ActionError.
         */
        private ActionError error;

        public ActionException(String message)
        {
            super(message);
        }

        public ActionException(String message, ActionError error)
        {
            super(message);
            this.error = error;
        }

        public ActionError getError()
        {
            return error;
        }
    }



    /**
     * Base for every object in the browse tree. It keeps only the parent's id, not a reference, so
     * getParent resolves the parent through findContainer on each call.
     */
    private abstract class Contained
    {
        protected String title;
        protected String id;
        protected String parentID;

        public Contained(String title, String id, String parentID)
        {
            this.title = title;
            this.id = id;
            this.parentID = parentID;
        }

        public String getID()
        {
            return id;
        }

        public String getTitle()
        {
            return title;
        }

        public Container<? extends Contained> getParent()
        {
            return findContainer(parentID);
        }

        /**
         * Default for objects that cannot act as a sortable item: it throws an ActionException
         * carrying ACTION_ERROR_720, which the request wrappers pass to the client as that error.
         */
        public Item getSortableItem()
        {
            throw new ActionException("LansaLor: getSortableItem not supported for container " + id,
                ACTION_ERROR_720);
        }

        public abstract void getDIDL(StringBuilder sb, String uriPrefix, String filter);
    }


    /**
     * Container over a fixed list of items whose child view is built lazily on the first populate
     * call.
     */
    private class ItemListContainer extends Container<Contained>
    {
        private ArrayList<Item> items;
        /**
         * Passed unchanged to ItemListView when the view is built.
         */
        private int alphaSelect;
        /**
         * Stays null until populate runs, so get, size, childObject and childContainer all require
         * populate to have been called first.
         */
        private ItemListView view;

        public ItemListContainer(String title, String idSuffix, String parentID,
            ArrayList<Item> items, int alphaSelect)
        {
            // The id is the parent id with the suffix appended, so parentID "a" and idSuffix "$b"
            // give id "a$b".
            super(title, parentID + idSuffix, parentID);
            this.items = items;
            this.alphaSelect = alphaSelect;
        }

        /**
         * Synchronized with the populated flag, so concurrent requests build the view only once.
         * The sortable argument takes effect only on that first call; later calls with a different
         * value change nothing.
         */
        public synchronized void populate(boolean sortable)
        {
            if (!populated)
            {
                view = new ItemListView(id, parentID, items, alphaSelect, sortable);
                populated = true;
            }
        }

        public Contained get(int index)
        {
            return view.get(index);
        }

        public int size()
        {
            return view.size();
        }

        public Contained childObject(String id)
        {
            return view.childObject(id);
        }

        public Container<? extends Contained> childContainer(String id)
        {
            return view.childContainer(id);
        }
    }


    /**
     * Publishes fixed ConnectionManager state: source protocol info accepting http-get for any
     * network, content format and info, an empty sink list, and the single connection id "0". None
     * of the shown code changes these values after the constructor sets them.
     */
    private class ConnectionManagerProvider extends DvProviderUpnpOrgConnectionManager1
    {
        private String sourceProtocolInfo = "http-get:*:*:*";
        private String sinkProtocolInfo = "";
        private String currentConnectionIDs = "0";

        public ConnectionManagerProvider(DvDevice device)
        {
            super(device);
            // Each property is enabled before its initial value is set; the three actions are
            // enabled afterwards, so clients can call them once the device is published.
            enablePropertySourceProtocolInfo();
            setPropertySourceProtocolInfo(sourceProtocolInfo);
            enablePropertySinkProtocolInfo();
            setPropertySinkProtocolInfo(sinkProtocolInfo);
            enablePropertyCurrentConnectionIDs();
            setPropertyCurrentConnectionIDs(currentConnectionIDs);
            enableActionGetProtocolInfo();
            enableActionGetCurrentConnectionIDs();
            enableActionGetCurrentConnectionInfo();
        }

        @Override
        protected GetProtocolInfo getProtocolInfo(IDvInvocation invocation)
        {
            // log request
            if (log.isDebug())
            {
                log.debug("ConnectionManager action: GetProtocolInfo", " version=" + invocation.getVersion() +
                    ", adapter=" + getAdapterIP(invocation.getAdapter()) +
                    ", uriPrefix=" + invocation.getResourceUriPrefix() +
                    ", clientEndpoint=" + String.format("%s:%d",
                        getAdapterIP(invocation.getClientAddress()), invocation.getClientPort()));
            }

            // log response
            if (log.isDebug())
            {
                log.debug("ConnectionManager response: GetProtocolInfo",
                    " Source=" + sourceProtocolInfo + " Sink=" + sinkProtocolInfo);
            }

            // return result
            return new GetProtocolInfo(sourceProtocolInfo, sinkProtocolInfo);
        }

        @Override
        protected String getCurrentConnectionIDs(IDvInvocation invocation)
        {
            // log request
            if (log.isDebug())
            {
                log.debug("ConnectionManager action: GetCurrentConnectionIDs", " version=" + invocation.getVersion() +
                    ", adapter=" + getAdapterIP(invocation.getAdapter()) +
                    ", uriPrefix=" + invocation.getResourceUriPrefix() +
                    ", clientEndpoint=" + String.format("%s:%d",
                        getAdapterIP(invocation.getClientAddress()), invocation.getClientPort()));
            }

            // log response
            if (log.isDebug())
            {
                log.debug("ConnectionManager response: GetCurrentConnectionIDs",
                    " ConnectionIDs=" + currentConnectionIDs);
            }

            // return result
            return currentConnectionIDs;
        }

        /**
         * connectionID is only logged. The same placeholder answer is returned for any id the
         * client passes.
         */
        @Override
        protected GetCurrentConnectionInfo getCurrentConnectionInfo(IDvInvocation invocation, int connectionID)
        {
            // log request
            if (log.isDebug())
            {
                log.debug("ConnectionManager action: GetCurrentConnectionInfo", " version=" + invocation.getVersion() +
                    ", adapter=" + getAdapterIP(invocation.getAdapter()) +
                    ", uriPrefix=" + invocation.getResourceUriPrefix() +
                    ", clientEndpoint=" + String.format("%s:%d",
                        getAdapterIP(invocation.getClientAddress()), invocation.getClientPort()),
                    " ConnectionID=" + connectionID);
            }

            // output argument values
            int rcsID=0, avTransportID=0;
            String protocolInfo="", peerConnectionManager="";
            // Placeholder answer: the peer id -1, direction "Output" and status "Unknown", with
            // zero RCS and AVTransport ids and empty strings for protocol info and peer manager.
            int peerConnectionID = -1;
            String direction = "Output";
            String status = "Unknown";

            // log response
            if (log.isDebug())
            {
                log.debug("ConnectionManager response: GetCurrentConnectionInfo",
                    " RcsID=" + rcsID + " AVTransportID=" + avTransportID + " ProtocolInfo=" + protocolInfo +
                    " PeerConnectionManager=" + peerConnectionManager + " PeerConnectionID=" + peerConnectionID +
                    " Direction=" + direction + " Status=" + status);
            }

            return new GetCurrentConnectionInfo(rcsID, avTransportID, protocolInfo, peerConnectionManager, peerConnectionID, direction, status);
        }
    }

    /**
     * Implements ContentDirectory. Besides the fixed capability strings, it owns a search-result
     * cache made of two maps that share one key and are guarded by searchCacheLock.
     */
    private class ContentDirectoryProvider extends DvProviderUpnpOrgContentDirectory1
    {
        private String transferIDs = "";
        private String containerUpdateIDs = "";
        /**
         * "*" is reported to clients as the search capability; doSearch then accepts whatever
         * SearchQuery can parse.
         */
        private String searchCapabilities = "*";
        private String sortCapabilities = "";
        /**
         * Maps a key of matchID + "^" + criteria to the full unpaged match list, so later pages of
         * the same search reuse one list.
         */
        private Map<String, ArrayList<Contained>> searchResultsCache = new HashMap<String, ArrayList<Contained>>();
        /**
         * Absolute expiry time in milliseconds for each cached key; removeSearchResults drops an
         * entry only once this time has passed.
         */
        private Map<String, Long> cacheExpirationTime = new HashMap<String, Long>();
        /**
         * Guards both maps together, so an entry and its expiry are always changed as one step.
         */
        private Object searchCacheLock = new Object();

        /**
         * Cache lifetime in milliseconds, added to System.currentTimeMillis on each store and each
         * hit.
         */
        private static final int CACHE_TIMEOUT = 20000;

        public ContentDirectoryProvider(DvDevice device)
        {
            super(device);
            enablePropertyTransferIDs();
            setPropertyTransferIDs(transferIDs);
            enablePropertySystemUpdateID();
            // Publishes the outer systemUpdateID as it is when the provider is constructed.
            setPropertySystemUpdateID(systemUpdateID);
            enablePropertyContainerUpdateIDs();
            setPropertyContainerUpdateIDs(containerUpdateIDs);
            enableActionGetSearchCapabilities();
            enableActionGetSortCapabilities();
            enableActionGetSystemUpdateID();
            enableActionBrowse();
            enableActionSearch();
        }

        protected String getSearchCapabilities(IDvInvocation invocation)
        {
            // log request
            if (log.isDebug())
            {
                log.debug("ContentDirectory action: GetSearchCapabilities", " version=" + invocation.getVersion() +
                    ", adapter=" + getAdapterIP(invocation.getAdapter()) +
                    ", uriPrefix=" + invocation.getResourceUriPrefix() +
                    ", clientEndpoint=" + String.format("%s:%d",
                        getAdapterIP(invocation.getClientAddress()), invocation.getClientPort()));
            }

            // log response
            if (log.isDebug())
            {
                log.debug("ContentDirectory response: GetSearchCapabilities",
                    " SearchCapabilities=" + searchCapabilities);
            }

            // return result
            return searchCapabilities;
        }

        /**
         * The empty string tells clients that no sort criteria are advertised.
         */
        protected String getSortCapabilities(IDvInvocation invocation)
        {
            // log request
            if (log.isDebug())
            {
                log.debug("ContentDirectory action: GetSortCapabilities", " version=" + invocation.getVersion() +
                    ", adapter=" + getAdapterIP(invocation.getAdapter()) +
                    ", uriPrefix=" + invocation.getResourceUriPrefix() +
                    ", clientEndpoint=" + String.format("%s:%d",
                        getAdapterIP(invocation.getClientAddress()), invocation.getClientPort()));
            }

            // log response
            if (log.isDebug())
            {
                log.debug("ContentDirectory response: GetSortCapabilities",
                    " SortCapabilities=" + sortCapabilities);
            }

            // return result
            return sortCapabilities;
        }

        protected long getSystemUpdateID(IDvInvocation invocation)
        {
            // log request
            if (log.isDebug())
            {
                log.debug("ContentDirectory action: GetSystemUpdateID", " version=" + invocation.getVersion() +
                    ", adapter=" + getAdapterIP(invocation.getAdapter()) +
                    ", uriPrefix=" + invocation.getResourceUriPrefix() +
                    ", clientEndpoint=" + String.format("%s:%d",
                        getAdapterIP(invocation.getClientAddress()), invocation.getClientPort()));
            }

            // log response
            if (log.isDebug())
            {
                log.debug("ContentDirectory response: GetSystemUpdateID",
                    " SystemUpdateID=" + systemUpdateID);
            }

            // return result
            return systemUpdateID;
        }

        /**
         * Entry point for Browse. It rejects requests during shutdown, then maps failures to
         * client errors. A LogErrorException is reported to the context as a component error, an
         * ActionException becomes its own error, and anything else is logged and becomes a generic
         * ActionError.
         */
        protected Browse browse(IDvInvocation invocation, String objectID, String browseFlag, String filter,
                                long startingIndex, long requestedCount, String sortCriteria)
        {
            // A generic ActionError is thrown during shutdown, so no container is touched while
            // the context is stopping.
            if (context.isStopping())
                throw new ActionError();

            try
            {
                return doBrowse(invocation, objectID, browseFlag, filter, startingIndex, requestedCount, sortCriteria);
            }
            catch (LogErrorException e)
            {
                // Reporting the logging failure as a component error lets the context react to it;
                // the client still gets only a generic error.
                log.printStackTrace(e);
                context.componentError(Server.this, e);
                throw new ActionError();
            }
            catch (ActionException e)
            {
                log.warning(e.getMessage());
                ActionError error = e.getError();
                if (error == null)
                    error = new ActionError();
                throw error;
            }
            catch (Throwable e)
            {
                // Logging the failure can itself throw a LogErrorException. It is caught here so
                // the generic ActionError below is still thrown and the context still learns of
                // the failure.
                try
                {
                    log.errorEx("LansaLor: exception while processing action request: " + e, e);
                }
                catch (LogErrorException ex)
                {
                    context.componentError(Server.this, ex);
                }
                throw new ActionError();
            }
        }

        /**
         * Builds the Browse response. Both branches append into one DIDL-Lite document that is
         * opened before the branch and closed after it, so every child element ends up inside the
         * root.
         */
        private Browse doBrowse(IDvInvocation invocation, String objectID, String browseFlag, String filter,
                                long startingIndex, long requestedCount, String sortCriteria)
        {
            // get adapter and resource URL prefix
            String adapter = getAdapterIP(invocation.getAdapter());

            // log input arguments
            if (log.isDebug())
            {
                log.debug("ContentDirectory action: Browse " + objectID, " version=" +
                    invocation.getVersion() + ", adapter=" + adapter +
                    ", uriPrefix=" + invocation.getResourceUriPrefix() +
                    ", clientEndpoint=" + String.format("%s:%d",
                        getAdapterIP(invocation.getClientAddress()), invocation.getClientPort()),
                    " BrowseFlag=" + browseFlag + " StartingIndex=" + startingIndex +
                    " RequestedCount=" + requestedCount + " Filter=" + filter +
                    " SortCriteria=" + sortCriteria);
            }

            // perform the browse
            String uriPrefix = "http://" + adapter + ":" + http.getPort() + "/";
            log.debug("using resource URI prefix " + uriPrefix);

            // Stays 0 for a metadata request on an object that is not a Container.
            long updateID = 0;
            long numberReturned, totalMatches;
            StringBuilder sb = new StringBuilder(
                "<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\"" +
                " xmlns:dc=\"http://purl.org/dc/elements/1.1/\"" +
                " xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\"" +
                " xmlns:dlna=\"urn:schemas-dlna-org:metadata-1-0/\">");
            // BrowseDirectChildren pages through the container's children, and BrowseMetadata
            // describes the single object. Any other flag, including null, is answered with error
            // 600.
            if ("BrowseDirectChildren".equals(browseFlag))
            {
                // get container specified by objectID
                Container<? extends Contained> container = populateContainer(objectID, /* populateSortables */ true);

                // generate DIDL for browse target
                log.debug("browsing children of container " + container);
                // startingIndex and requestedCount are narrowed to int. The number written for the
                // requested window is returned as NumberReturned, while TotalMatches is the
                // container's full size whatever the window.
                numberReturned = container.getContentsDIDL(sb,
                    (int) startingIndex, (int) requestedCount, uriPrefix, filter);
                totalMatches = container.size();
                updateID = container.getUpdateID();
            }
            else if ("BrowseMetadata".equals(browseFlag))
            {
                // find browse target object
                Contained target = findContained(objectID);

                // generate DIDL for browse target
                log.debug("browsing metadata of object " + target);
                target.getDIDL(sb, uriPrefix, filter);

                // A metadata browse always reports exactly one returned and one matching object.
                numberReturned = 1;
                totalMatches = 1;
                if (target instanceof Container)
                    updateID = ((Container<? extends Contained>) target).getUpdateID();
            }
            else
                throw new ActionException("LansaLor: incorrect BrowseFlag value " + browseFlag, ACTION_ERROR_600);

            sb.append("</DIDL-Lite>");
            String result = sb.toString();

            // Runs after each successful browse, labelled with the kind of request.
            updateResourceInfo("browse request");

            // log output arguments
            if (log.isDebug())
            {
                log.debug("ContentDirectory response: Browse " + objectID,
                    " NumberReturned=" + numberReturned +
                    " TotalMatches=" + totalMatches + " UpdateID=" + updateID);
                // The full DIDL document is logged only at trace level, because it can be large.
                log.trace(" Result=" + result);
            }

            return new Browse(result, numberReturned, totalMatches, updateID);
        }

        /**
         * Entry point for Search, with the same shutdown check and exception mapping as browse.
         */
        protected Search search(IDvInvocation invocation, String containerID, String searchCriteria,
                                String filter, long startingIndex, long requestedCount, String sortCriteria)
        {
            if (context.isStopping())
                throw new ActionError();

            try
            {
                return doSearch(invocation, containerID, searchCriteria, filter, startingIndex, requestedCount, sortCriteria);
            }
            catch (LogErrorException e)
            {
                log.printStackTrace(e);
                context.componentError(Server.this, e);
                throw new ActionError();
            }
            catch (ActionException e)
            {
                log.warning(e.getMessage());
                ActionError error = e.getError();
                if (error == null)
                    error = new ActionError();
                throw error;
            }
            catch (Throwable e)
            {
                try
                {
                    log.errorEx("LansaLor: exception while processing action request: " + e, e);
                }
                catch (LogErrorException ex)
                {
                    context.componentError(Server.this, ex);
                }
                throw new ActionError();
            }
        }

        /**
         * Search for content.
         * 
         * The search is carried out in the nearest searchable container at or
         * above the container specified with containerID. Results are cached
         * for a short time.
         *
         * @param containerID  Container to be searched.
         * @param searchCriteria  Content to be matched.
         * @param filter  Set of metadata properties to be returned.
         * @param startingIndex  Offset of first matching result to be returned.
         * @param requestedCount  Number of requested matching results to be returned.
         * @param sortCriteria  Sorting rules to apply to results.
         * @return Search response with content previously described.
         */
        private Search doSearch(IDvInvocation invocation, String containerID, String searchCriteria,
                                String filter, long startingIndex, long requestedCount, String sortCriteria)
        {
            // get adapter and resource URL prefix
            String adapter = getAdapterIP(invocation.getAdapter());

            // log input arguments
            if (log.isDebug())
            {
                log.debug("ContentDirectory action: Search " + containerID, " version=" +
                    invocation.getVersion() + ", adapter=" + adapter +
                    ", uriPrefix=" + invocation.getResourceUriPrefix() +
                    ", clientEndpoint=" + String.format("%s:%d",
                        getAdapterIP(invocation.getClientAddress()), invocation.getClientPort()),
                    " SearchCriteria=" + searchCriteria + " StartingIndex=" + startingIndex +
                    " RequestedCount=" + requestedCount + " Filter=" + filter +
                    " SortCriteria=" + sortCriteria);
            }

            // perform the search
            String uriPrefix = "http://" + adapter + ":" + http.getPort() + "/";
            log.debug("using resource URI prefix " + uriPrefix);

            SearchQuery q = null;
            try {
                // A ParseError from construction or parsing becomes error 708. Any other exception
                // reaches the generic handler in search.
                q = new SearchQuery(searchCriteria, log);
                q.parse();
            }
            catch (SearchQuery.ParseError e)
            {
                throw new ActionException("LansaLor: " + e.getMessage(), ACTION_ERROR_708);
            }

            // The requested container, not the searchable ancestor, supplies the UpdateID returned
            // to the client.
            Container<? extends Contained> container = findContainer(containerID);

            // get the containerUpdateID of the Container
            long containerUpdateID = container.getUpdateID();

            // walk up to the nearest container whose albums, items, playlists and artists can be searched
            String matchID;
            Container<? extends Contained> searchContainer = container;
            // Climbs parent links until it reaches one of the nine container types whose albums,
            // items, playlists and artists sub-containers can be searched. A request on a matching
            // container stops at once.
            while (!(searchContainer instanceof TagContainer)
                    && !(searchContainer instanceof AlbumContainer)
                    && !(searchContainer instanceof AlbumItemList)
                    && !(searchContainer instanceof FolderContainer)
                    && !(searchContainer instanceof GroupContainer)
                    && !(searchContainer instanceof ItemListContainer)
                    && !(searchContainer instanceof AlbumListContainer)
                    && !(searchContainer instanceof PlaylistListContainer)
                    && !(searchContainer instanceof PlaylistContainer))
            {
                searchContainer = searchContainer.getParent();
            }
            matchID = searchContainer.getID();

            StringBuilder sb = new StringBuilder(
                 "<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\"" +
                 " xmlns:dc=\"http://purl.org/dc/elements/1.1/\"" +
                 " xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\"" +
                 " xmlns:dlna=\"urn:schemas-dlna-org:metadata-1-0/\">");
            // get a list of all Containers or Items to be included in the resultSet
            ArrayList<Contained> results;

            if (q == null)
            {
                results = new ArrayList<>();
            }
            else
            {
                // With matchID "M" and criteria "C" the key is "M^C". Paging arguments are left
                // out, so every page of one search reads the same cached list.
                String cacheKey = matchID + "^" + searchCriteria;

                // A hit also pushes the entry's expiry forward, so a client paging through results
                // keeps the list alive.
                results = getSearchResults(cacheKey);
                if (results == null)
                {
                    results = new ArrayList<>();

                    // Each class the query matches adds the hits of one sub-container whose id is
                    // matchID + "$?" + its name; matchID "X" gives "X$?albums". Results accumulate
                    // in the order albums, tracks, playlists, artists.
                    if(q.matchesUpnpClass("object.container.album.musicAlbum")) {
                        container = populateContainer(matchID + "$?" + "albums", /* populateSortables */ true);
                        log.debug("searching container " + matchID + "$?" + "albums" + ": " + container);
                        container.search(results, q);
                    }
                    if(q.matchesUpnpClass("object.item.audioItem.musicTrack")) {
                        container = populateContainer(matchID + "$?" + "items", /* populateSortables */ true);
                        log.debug("searching container " + matchID + "$?" + "items" + ": " + container);
                        container.search(results, q);
                    }
                    if(q.matchesUpnpClass("object.container.playlistContainer")) {
                        container = populateContainer(matchID + "$?" + "playlists", /* populateSortables */ true);
                        log.debug("searching container " + matchID + "$?" + "playlists" + ": " + container);
                        container.search(results, q);
                    }
                    if(q.matchesUpnpClass("object.container.person.musicArtist")) {
                        container = populateContainer(matchID + "$?" + "artists", /* populateSortables */ true);
                        log.debug("searching container " + matchID + "$?" + "artists" + ": " + container);
                        container.search(results, q);
                    }
                    // An empty result list is cached too, so a repeated search with no hits skips
                    // the sub-container scans.
                    putSearchResults(cacheKey, results);
                }
            }

            // requestedCount 0 means no upper bound. Otherwise the window is [startingIndex,
            // startingIndex + requestedCount): startingIndex 10 with requestedCount 5 emits
            // indexes 10 to 14. A sum past Integer.MAX_VALUE wraps negative, and then no index
            // falls in the window.
            int fromIndex = (int) startingIndex, toIndex;
            if ((int) requestedCount == 0)
                toIndex = Integer.MAX_VALUE;
            else
                toIndex = (fromIndex + (int) requestedCount);

            int returnCount = 0;
            // Walks the whole list but emits only indexes inside the window, so TotalMatches can
            // exceed NumberReturned.
            for(int i = 0; i < results.size(); i++)
            {
                if ((i >= fromIndex) && (i < toIndex))
                {
                    results.get(i).getDIDL(sb, uriPrefix, filter);
                    returnCount++;
                }
            }

            long numberReturned = (long) returnCount;
            long totalMatches = (long) results.size();
            long updateID = containerUpdateID;

            sb.append("</DIDL-Lite>");
            String result = sb.toString();

            updateResourceInfo("search request");

            // log output arguments
            if (log.isDebug())
            {
                log.debug("ContentDirectory response: Search " + containerID,
                    " NumberReturned=" + numberReturned +
                    " TotalMatches=" + totalMatches + " UpdateID=" + updateID);
                log.trace(" Result=" + result);
            }
            return new Search(result, numberReturned, totalMatches, updateID);
        }

        /**
         * Returns the cached list or null. On a hit it resets the expiry to now + CACHE_TIMEOUT
         * and schedules another removal task; older tasks then find a future expiry and keep the
         * entry.
         */
        public ArrayList<Contained> getSearchResults(String key)
        {
            ArrayList<Contained> result;
            synchronized (searchCacheLock)
            {
                result = searchResultsCache.get(key);
                if (result != null)
                {
                    // At time 1000 the expiry becomes 21000, and the removal task is handed that
                    // same absolute time.
                    long time = System.currentTimeMillis() + CACHE_TIMEOUT;
                    cacheExpirationTime.put(key, time);
                    ohnet.runAction(new RemoveSearchResults(key, this), time);
                    log.debug("getSearchResults: cache hit, expTime=" + time + " key=" + key);
                }
                else
                    log.debug("getSearchResults: cache miss, key=" + key);
            }
            return result;
        }

        /**
         * Replaces any existing list and expiry for the key, then schedules a removal task at the
         * new expiry.
         */
        public void putSearchResults(String key, ArrayList<Contained> results)
        {
            synchronized (searchCacheLock)
            {
                searchResultsCache.put(key, results);
                long time = System.currentTimeMillis() + CACHE_TIMEOUT;
                cacheExpirationTime.put(key, time);
                ohnet.runAction(new RemoveSearchResults(key, this), time);
                log.debug("putSearchResults: expTime=" + time + " key=" + key);
            }
        }

        /**
         * Runs from the scheduled tasks. The entry is removed only when its stored expiry is at or
         * before now, so a task scheduled before a later hit or store leaves the refreshed entry
         * in place.
         */
        public void removeSearchResults(String key)
        {
            synchronized (searchCacheLock)
            {
                long now = System.currentTimeMillis();
                Long expTime = cacheExpirationTime.get(key);
                if (expTime != null)
                {
                    if (expTime <= now)
                    {
                        cacheExpirationTime.remove(key);
                        searchResultsCache.remove(key);
                        log.debug("removeSearchResults: remove entry, " +
                            "expTime=" + expTime + " currTime=" + now + " key=" + key);
                    }
                    else
                        log.debug("removeSearchResults: retain entry, " +
                            "expTime=" + expTime + " currTime=" + now + " key=" + key);
                }
                else
                {
                    // A task finds no entry when an earlier task for the same key has already
                    // removed it.
                    log.debug("removeSearchResults: no entry, " +
                        "currTime=" + now + " key=" + key);
                }
            }
        }
    }

    /**
     * Scheduled through ohnet for one key. When it runs, it asks the provider to drop that key,
     * which the provider does only if the key has expired by then.
     */
    private class RemoveSearchResults implements Runnable
    {
        private String key;
        private ContentDirectoryProvider provider;

        public RemoveSearchResults(String key, ContentDirectoryProvider provider)
        {
            this.key = key;
            this.provider = provider;
        }

        public void run()
        {
            provider.removeSearchResults(key);
        }
    }

    private Log log;
    /**
     * Checked for isStopping before each Browse or Search, and told of logging failures through
     * componentError.
     */
    private Context context;
    /**
     * Runs the delayed RemoveSearchResults tasks at the times the cache computes.
     */
    private OhNetActions ohnet;
    /**
     * Supplies the port used in every resource URI prefix.
     */
    private HTTPContext http;
    private DvDevice device;
    /**
     * Published as the SystemUpdateID property when the ContentDirectory provider is built, and
     * returned by GetSystemUpdateID.
     */
    private long systemUpdateID;
}
