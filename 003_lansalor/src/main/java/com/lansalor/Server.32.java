/*
 * Publishes a UPnP ContentDirectory service on a device, answering GetSearchCapabilities,
 * GetSortCapabilities, GetSystemUpdateID, Browse and Search with DIDL-Lite XML built from
 * containers looked up by object ID. The public browse and search overrides refuse work while the
 * context is stopping, delegate to doBrowse and doSearch, and turn every exception into an
 * ActionError for the client. A shared systemUpdateID, guarded by updateIDLock, is incremented and
 * saved whenever a container's update ID changes during a request. Search results are cached per
 * search root and criteria string, and RemoveSearchResults tasks handed to ohnet.runAction evict
 * entries whose expiry has passed.
 */
package com.lansalor;
import com.lansalor.lib.ServerControl;
import com.lansalor.lib.WatchActions;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.midaza.Component;
import org.midaza.Context;
import org.midaza.Log;
import org.midaza.LogErrorException;
import org.midaza.PropertyCallback;
import org.midaza.PropertyListener;
import org.midaza.RuntimeActions;
import org.midaza.lib.HTTPContext;
import org.midaza.lib.HTTPRequestHandler;
import org.midaza.lib.OhNetActions;
import org.solnonix.net.device.ActionError;
import org.solnonix.net.device.DvDevice;
import org.solnonix.net.device.IDvInvocation;
import org.solnonix.net.device.providers.DvProviderUpnpOrgContentDirectory1;

/**
 * The log, context, ohnet, http and device fields are shared with the inner classes, which read
 * them as Server.this members.
 */
public class Server implements Component, PropertyCallback, PropertyListener {

	private Log log;
	private Context context;
	private OhNetActions ohnet;
	private HTTPContext http;
	private DvDevice device;

	/**
	 * Unchecked exception carrying an optional UPnP error; the one-argument constructor leaves
	 * error null, and browse and search then throw a plain ActionError instead.
	 */
	private static class ActionException extends RuntimeException {

		private ActionError error;

		public ActionException(String message) {
			super(message);
		}

		public ActionException(String message, ActionError error) {
			super(message);
			this.error = error;
		}

		public ActionError getError() {
			return error;
		}
	}

	/**
	 * Error codes sent back to clients: 600 for an unknown BrowseFlag, 708 when SearchQuery cannot
	 * parse the criteria, 720 from getSortableItem.
	 */
	public static final ActionError ACTION_ERROR_600 = new ActionError("Argument Value Invalid", 600);
	public static final ActionError ACTION_ERROR_708 = new ActionError("Unsupported or invalid search criteria", 708);
	public static final ActionError ACTION_ERROR_720 = new ActionError("Cannot process the request", 720);

	/**
	 * Stored as int but always reported masked to an unsigned 32-bit long, so a wrapped value of
	 * -1 is reported as 4294967295; reads and increments happen only inside updateIDLock.
	 */
	private int systemUpdateID;
	private Object updateIDLock = new Object();

	/**
	 * Base for every browsable object: it keeps only the parent's ID, so getParent looks the
	 * parent up through findContainer on each call.
	 */
	private abstract class Contained {

		protected String title, id, parentID;

		public Contained(String title, String id, String parentID) {
			this.title = title;
			this.id = id;
			this.parentID = parentID;
		}

		public String getTitle() {
			return title;
		}

		public String getID() {
			return id;
		}

		public String getParentID() {
			return parentID;
		}

		public Container<? extends Contained> getParent() {
			return findContainer(parentID);
		}

		/**
		 * Unless a subclass overrides this, asking for a sortable item fails with error 720, which
		 * the action wrappers pass to the client.
		 */
		public Item getSortableItem() {
			throw new ActionException("LansaLor: getSortableItem not supported for container " + id, ACTION_ERROR_720);
		}

		public abstract void getDIDL(StringBuilder didl, String path, String filter);
	}



	private class ContentDirectoryProvider extends DvProviderUpnpOrgContentDirectory1 {
		/**
		 * Milliseconds a search result stays cached after its last put or cache hit.
		 */
		private static final int CACHE_TIMEOUT = 20000; // 20s

		/**
		 * Empty strings published as the TransferIDs and ContainerUpdateIDs properties; nothing
		 * here changes them later.
		 */
		private String transferIDs = "";
		private String containerUpdateIDs = "";
		/**
		 * Returned verbatim by GetSearchCapabilities; doSearch only handles the four upnp:class
		 * values listed in the comment below.
		 */
		private String searchCapabilities = "upnp:class,dc:title,dc:creator,upnp:artist,upnp:album,upnp:genre,dc:date,@refID";
			// Upnp classes are: object.container.album.musicAlbum, object.item.audioItem.musicTrack, object.container.playlistContainer, object.container.person.musicArtist
		private String sortCapabilities = ""; // not supporting sorting

		/**
		 * Keyed by "searchRootID^criteria"; cacheExpirationTime holds the latest expiry for the
		 * same key, and both maps are read and written only under searchCacheLock.
		 */
		private Map<String, ArrayList<Contained>> searchResultsCache = new HashMap<String, ArrayList<Contained>>();
		private Map<String, Long> cacheExpirationTime = new HashMap<String, Long>();
		private Object searchCacheLock = new Object();

		public ContentDirectoryProvider(DvDevice device) {
			super(device);

			// populate properties
			enablePropertyTransferIDs();
			// Each property is enabled before it is set, and the initial SystemUpdateID is read
			// under updateIDLock with the same unsigned mask as the action handlers.
			setPropertyTransferIDs(transferIDs);
			enablePropertySystemUpdateID();
			long currUpdateID;
			synchronized (updateIDLock) {
				currUpdateID = systemUpdateID & 0x00000000FFFFFFFFl;
			}
			setPropertySystemUpdateID(currUpdateID);
			enablePropertyContainerUpdateIDs();
			setPropertyContainerUpdateIDs(containerUpdateIDs);

			// enable actions
			enableActionGetSearchCapabilities();
			enableActionGetSortCapabilities();
			enableActionGetSystemUpdateID();
			enableActionBrowse();
			enableActionSearch();
		}

		@Override
		protected String getSearchCapabilities(IDvInvocation invocation) {
			if (log.isDebug()) {
				log.debug(new String[] {
					"ContentDirectory action: GetSearchCapabilities",
					" version=" + invocation.getVersion() +
					", adapter=" + getAdapterIP(invocation.getAdapter()) +
					", uriPrefix=" + invocation.getResourceUriPrefix() +
					", clientEndpoint=" + String.format("%s:%d", getAdapterIP(invocation.getClientAddress()), invocation.getClientPort())
				});
			}
			if (log.isDebug()) {
				log.debug(new String[] {
					"ContentDirectory response: GetSearchCapabilities",
					" SearchCapabilities=" + searchCapabilities
				});
			}
			return (searchCapabilities);
		}

		@Override
		protected String getSortCapabilities(IDvInvocation invocation) {
			if (log.isDebug()) {
				log.debug(new String[] {
					"ContentDirectory action: GetSortCapabilities",
					" version=" + invocation.getVersion() +
					", adapter=" + getAdapterIP(invocation.getAdapter()) +
					", uriPrefix=" + invocation.getResourceUriPrefix() +
					", clientEndpoint=" + String.format("%s:%d", getAdapterIP(invocation.getClientAddress()), invocation.getClientPort())
				});
			}
			if (log.isDebug()) {
				log.debug(new String[] {
					"ContentDirectory response: GetSortCapabilities",
					" SortCapabilities=" + sortCapabilities
				});
			}
			// An empty string tells clients no sort criteria are supported; the SortCriteria
			// argument of Browse and Search is only logged.
			return (sortCapabilities);
		}

		@Override
		protected long getSystemUpdateID(IDvInvocation invocation) {
			if (log.isDebug()) {
				log.debug(new String[] {
					"ContentDirectory action: GetSystemUpdateID",
					" version=" + invocation.getVersion() +
					", adapter=" + getAdapterIP(invocation.getAdapter()) +
					", uriPrefix=" + invocation.getResourceUriPrefix() +
					", clientEndpoint=" + String.format("%s:%d", getAdapterIP(invocation.getClientAddress()), invocation.getClientPort())
				});
			}
			long currUpdateID;
			// Read under the lock so a concurrent increment in doBrowse or doSearch is not seen
			// half-done.
			synchronized (updateIDLock) {
				currUpdateID = systemUpdateID & 0x00000000FFFFFFFFl;
			}
			if (log.isDebug()) {
				log.debug(new String[] {
					"ContentDirectory response: GetSystemUpdateID",
					" SystemUpdateID=" + currUpdateID
				});
			}
			return (currUpdateID);
		}

		@Override
		protected Browse browse(IDvInvocation invocation, String objectID, String browseFlag, String filter, long startingIndex, long requestedCount, String sortCriteria) {
			// A plain ActionError is thrown before any logging or lookup, so requests arriving
			// during shutdown do no work.
			if (context.isStopping()) throw new ActionError(); // do not process any more client requests while shutting down
			try {
				return (doBrowse(invocation, objectID, browseFlag, filter, startingIndex, requestedCount, sortCriteria));
			}
			catch (LogErrorException ex) {
				log.printStackTrace(ex);
				context.componentError(Server.this, ex);
			}
			catch (ActionException ex) {
				log.warning(ex.getMessage());
				ActionError error = ex.getError();
				if (error == null) error = new ActionError();
				throw error;
			}
			catch (Throwable ex) {
				try {
					log.errorEx("LansaLor: exception while processing action request: " + ex, ex);
				}
				catch (LogErrorException ex2) {
					context.componentError(Server.this, ex2);
				}
			}
			throw new ActionError();
		}

		private Browse doBrowse(IDvInvocation invocation, String objectID, String browseFlag, String filter, long startingIndex, long requestedCount, String sortCriteria) {
			String resPrefix = getAdapterIP(invocation.getAdapter());
			if (log.isDebug()) {
				log.debug(new String[] {
					"ContentDirectory action: Browse " + objectID,
					" version=" + invocation.getVersion() +
					", adapter=" + resPrefix +
					", uriPrefix=" + invocation.getResourceUriPrefix() +
					", clientEndpoint=" + String.format("%s:%d", getAdapterIP(invocation.getClientAddress()), invocation.getClientPort()),
					" BrowseFlag=" + browseFlag +
					" StartingIndex=" + startingIndex +
					" RequestedCount=" + requestedCount +
					" Filter=" + filter +
					" SortCriteria=" + sortCriteria
				});
			}
			resPrefix = "http://" + resPrefix + ":" + http.getPort() + "/";
			log.debug("using resource URI prefix " + resPrefix);
			long numReturned = 0;
			long totalMatches = 0;
			long updateID = 0;
			StringBuilder response = new StringBuilder();
			response.append("<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\" xmlns:dc=\"http://purl.org/dc/elements/1.1/\" xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\" xmlns:dlna=\"urn:schemas-dlna-org:metadata-1-0/\">");
			// The container's update ID is read before and after its contents are written, so any
			// change made while populating or listing it bumps the global systemUpdateID, which is
			// then persisted with saveSystemUpdateID.
			if ("BrowseDirectChildren".equals(browseFlag)) {
				Container<?> container = populateContainer(objectID, true);
				int oldUpdateID = container.getUpdateID();
				log.debug("browsing children of container " + container);
				// StartingIndex and RequestedCount are narrowed to int here; totalMatches is the
				// full container size, not the number written.
				numReturned = container.getContentsDIDL(response, (int) startingIndex, (int) requestedCount, resPrefix, filter);
				totalMatches = container.size();
				int newUpdateID = container.getUpdateID();
				if (newUpdateID != oldUpdateID) {
					synchronized (updateIDLock) {
						systemUpdateID ++;
						long currUpdateID = systemUpdateID & 0x00000000FFFFFFFFl;
						saveSystemUpdateID(currUpdateID);
						log.debug("doBrowse: systemUpdateID=" + currUpdateID);
					}
				}
				updateID = newUpdateID;
			}
			else if ("BrowseMetadata".equals(browseFlag)) {
				Contained contained = findContained(objectID);
				log.debug("browsing metadata of object " + contained);
				contained.getDIDL(response, resPrefix, filter);
				numReturned = 1;
				totalMatches = 1;
				if (contained instanceof Container<?>) {
					Container<?> container = (Container<?>) contained;
					updateID = container.getUpdateID();
				}
			}
			else throw new ActionException("LansaLor: incorrect BrowseFlag value " + browseFlag, ACTION_ERROR_600);
			// The container's int update ID goes out as an unsigned 32-bit value, as
			// SystemUpdateID does.
			updateID = updateID & 0x00000000FFFFFFFFl;
			response.append("</DIDL-Lite>");
			String result = response.toString();
			// Called after the whole response is built, with a label naming the kind of request.
			updateResourceInfo("browse request");
			if (log.isDebug()) {
				log.debug(new String[] {
					"ContentDirectory response: Browse " + objectID,
					" NumberReturned=" + numReturned +
					" TotalMatches=" + totalMatches +
					" UpdateID=" + updateID
				});
				log.trace(" Result=" + result);
			}
			return (new Browse(result, numReturned, totalMatches, updateID));
		}

		@Override
		protected Search search(IDvInvocation invocation, String containerID, String searchCriteria, String filter, long startingIndex, long requestedCount, String sortCriteria) {
			if (context.isStopping()) throw new ActionError(); // do not process any more client requests while shutting down
			try {
				return (doSearch(invocation, containerID, searchCriteria, filter, startingIndex, requestedCount, sortCriteria));
			}
			catch (LogErrorException ex) {
				log.printStackTrace(ex);
				context.componentError(Server.this, ex);
			}
			catch (ActionException ex) {
				log.warning(ex.getMessage());
				ActionError error = ex.getError();
				if (error == null) error = new ActionError();
				throw error;
			}
			catch (Throwable ex) {
				try {
					log.errorEx("LansaLor: exception while processing action request: " + ex, ex);
				}
				catch (LogErrorException ex2) {
					context.componentError(Server.this, ex2);
				}
			}
			throw new ActionError();
		}

		private Search doSearch(IDvInvocation invocation, String containerID, String searchCriteria, String filter, long startingIndex, long requestedCount, String sortCriteria) {
			String resPrefix = getAdapterIP(invocation.getAdapter());
			if (log.isDebug()) {
				log.debug(new String[] {
					"ContentDirectory action: Search " + containerID,
					" version=" + invocation.getVersion() +
					", adapter=" + resPrefix +
					", uriPrefix=" + invocation.getResourceUriPrefix() +
					", clientEndpoint=" + String.format("%s:%d", getAdapterIP(invocation.getClientAddress()), invocation.getClientPort()),
					" SearchCriteria=" + searchCriteria +
					" StartingIndex=" + startingIndex +
					" RequestedCount=" + requestedCount +
					" Filter=" + filter +
					" SortCriteria=" + sortCriteria
				});
			}
			resPrefix = "http://" + resPrefix + ":" + http.getPort() + "/";
			log.debug("using resource URI prefix " + resPrefix);
			SearchQuery query;
			try {
				query = new SearchQuery(searchCriteria, log);
				// Parsing happens before any container lookup, so malformed criteria are rejected
				// with error 708 without touching the content tree.
				query.parse(); // query validation performed here
			}
			catch (SearchQuery.ParseError ex) {
				throw new ActionException("LansaLor: " + ex.getMessage(), ACTION_ERROR_708);
			}
			Container<?> startContainer = findContainer(containerID);
			// Taken from the requested container, not the search root, and compared again after
			// the search to decide whether systemUpdateID must be bumped.
			int updateID = startContainer.getUpdateID();
			// walk up to the nearest container that can be searched
			Container<?> mainContainer = startContainer;
			// Climbs the parent chain until one of the nine listed container kinds is reached; if
			// the requested container is already one of them, it is the search root itself.
			while (!(mainContainer instanceof TagContainer) &&
				!(mainContainer instanceof AlbumContainer) &&
				!(mainContainer instanceof AlbumItemList) &&
				!(mainContainer instanceof FolderContainer) &&
				!(mainContainer instanceof GroupContainer) &&
				!(mainContainer instanceof ItemListContainer) &&
				!(mainContainer instanceof AlbumListContainer) &&
				!(mainContainer instanceof PlaylistListContainer) &&
				!(mainContainer instanceof PlaylistContainer)) {
				mainContainer = mainContainer.getParent();
			}
			String mainContainerID = mainContainer.getID();
			StringBuilder response = new StringBuilder();
			response.append("<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\" xmlns:dc=\"http://purl.org/dc/elements/1.1/\" xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\" xmlns:dlna=\"urn:schemas-dlna-org:metadata-1-0/\">");
			ArrayList<Contained> foundItems;
			if (query == null) {
				foundItems = new ArrayList<Contained>();
			}
			else {
				// The raw criteria string is part of the key, so two criteria that differ only in
				// spacing are cached separately.
				String cacheKey = mainContainerID + "^" + searchCriteria;
				foundItems = getSearchResults(cacheKey);
				if (foundItems == null) {
					foundItems = new ArrayList<Contained>();
					// Each upnp:class the query can match adds results from the matching
					// sub-container of the root into one list, always in the order albums, tracks,
					// playlists, artists.
					if (query.matchesUpnpClass("object.container.album.musicAlbum")) {
						Container<?> albums = populateContainer(mainContainerID + "$:albums", true);
						log.debug("searching container " + mainContainerID + "$:albums: " + albums);
						albums.search(foundItems, query);
					}
					if (query.matchesUpnpClass("object.item.audioItem.musicTrack")) {
						Container<?> tracks = populateContainer(mainContainerID + "$:items", true);
						log.debug("searching container " + mainContainerID + "$:items: " + tracks);
						tracks.search(foundItems, query);
					}
					if (query.matchesUpnpClass("object.container.playlistContainer")) {
						Container<?> playlists = populateContainer(mainContainerID + "$:playlists", true);
						log.debug("searching container " + mainContainerID + "$:playlists: " + playlists);
						playlists.search(foundItems, query);
					}
					if (query.matchesUpnpClass("object.container.person.musicArtist")) {
						Container<?> artists = populateContainer(mainContainerID + "$:artists", true);
						log.debug("searching container " + mainContainerID + "$:artists: " + artists);
						artists.search(foundItems, query);
					}
					// Stored even when empty, so an identical search within the timeout returns
					// the same list object without searching again.
					putSearchResults(cacheKey, foundItems);
				}
			}
			int index = (int) startingIndex;
			int count = (int) requestedCount;
			// A RequestedCount of 0 means every result from StartingIndex on; for example
			// StartingIndex 10 and RequestedCount 5 give max 15 and return results 10 to 14 of the
			// list.
			int max = (count == 0) ? Integer.MAX_VALUE : index + count;
			int numMatches = 0;
			for (int i=0; i<foundItems.size(); i++) {
				if (i >= index && i < max) {
					foundItems.get(i).getDIDL(response, resPrefix, filter);
					numMatches ++;
				}
			}
			long numReturned = numMatches;
			// TotalMatches is the size of the whole cached list, however many results fall in the
			// requested page.
			long totalMatches = foundItems.size();
			int newUpdateID = startContainer.getUpdateID();
			if (newUpdateID != updateID) {
				synchronized (updateIDLock) {
					systemUpdateID ++;
					long currUpdateID = systemUpdateID & 0x00000000FFFFFFFFl;
					saveSystemUpdateID(currUpdateID);
					log.debug("doSearch: systemUpdateID=" + currUpdateID);
				}
			}
			// Reports the requested container's update ID after the search, masked to unsigned 32
			// bits.
			long updateIDLong = newUpdateID & 0x00000000FFFFFFFFl;
			response.append("</DIDL-Lite>");
			String result = response.toString();
			updateResourceInfo("search request");
			if (log.isDebug()) {
				log.debug(new String[] {
					"ContentDirectory response: Search " + containerID,
					" NumberReturned=" + numReturned +
					" TotalMatches=" + totalMatches +
					" UpdateID=" + updateIDLong
				});
				log.trace(" Result=" + result);
			}
			return (new Search(result, numReturned, totalMatches, updateIDLong));
		}

		/**
		 * On a hit the expiry is pushed to now plus 20 s and another removal task is handed to
		 * ohnet, so frequently repeated searches stay cached; a miss returns null and changes
		 * nothing.
		 */
		public ArrayList<Contained> getSearchResults(String cacheKey) {
			synchronized (searchCacheLock) {
				ArrayList<Contained> items = searchResultsCache.get(cacheKey);
				if (items != null) {
					long expTime = System.currentTimeMillis() + CACHE_TIMEOUT;
					cacheExpirationTime.put(cacheKey, expTime);
					ohnet.runAction(new RemoveSearchResults(cacheKey, this), expTime);
					log.debug("getSearchResults: cache hit, expTime=" + expTime + " key=" + cacheKey);
				}
				else log.debug("getSearchResults: cache miss, key=" + cacheKey);
				return (items);
			}
		}

		/**
		 * Replaces any earlier list under the same key and resets its expiry, handing over one
		 * more removal task.
		 */
		public void putSearchResults(String cacheKey, ArrayList<Contained> items) {
			synchronized (searchCacheLock) {
				searchResultsCache.put(cacheKey, items);
				long expTime = System.currentTimeMillis() + CACHE_TIMEOUT;
				cacheExpirationTime.put(cacheKey, expTime);
				ohnet.runAction(new RemoveSearchResults(cacheKey, this), expTime);
				log.debug("putSearchResults: expTime=" + expTime + " key=" + cacheKey);
			}
		}

		/**
		 * Several removal tasks can exist for one key, so each checks the latest expiry rather
		 * than its own: after a put at t=0 (expiry 20000) and a hit at t=5000 (expiry 25000), a
		 * task running at t=20000 sees 25000 still ahead and keeps the entry, while a task running
		 * at or after 25000 removes it.
		 */
		public void removeSearchResults(String cacheKey) {
			synchronized (searchCacheLock) {
				long currTime = System.currentTimeMillis();
				Long expTime = cacheExpirationTime.get(cacheKey);
				if (expTime != null) {
					if (expTime.longValue() <= currTime) {
						cacheExpirationTime.remove(cacheKey);
						searchResultsCache.remove(cacheKey);
						log.debug("removeSearchResults: remove entry, expTime=" + expTime + " currTime=" +
							currTime + " key=" + cacheKey);
					}
					else log.debug("removeSearchResults: retain entry, expTime=" + expTime + " currTime=" +
						currTime + " key=" + cacheKey);
				}
				else log.debug("removeSearchResults: no entry, currTime=" + currTime + " key=" + cacheKey);
			}
		}

	} // class ContentDirectoryProvider



	/**
	 * Runnable handed to ohnet.runAction; it only forwards its key to removeSearchResults, which
	 * decides under the lock whether the entry has really expired.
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

	} // class RemoveSearchResults



	/**
	 * The constructor fills only runtime, control, watchService and displayName; message,
	 * newStatus, contentDirPath and writing keep their default null or false.
	 */
	private class IndexRequestHandler implements HTTPRequestHandler {

		private RuntimeActions runtime;
		private ServerControl control;
		private WatchActions watchService;
		private String displayName, message, newStatus, contentDirPath;
		private boolean writing;

		public IndexRequestHandler(RuntimeActions runtime, ServerControl control, WatchActions watchService, String displayName) {
			this.runtime = runtime;
			this.control = control;
			this.watchService = watchService;
			this.displayName = displayName;
		}

	} // class IndexRequestHandler

}
