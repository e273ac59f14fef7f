package com.lansalor;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.Lock;

import org.midaza.Component;
import org.midaza.Log;
import org.midaza.PropertyCallback;
import org.midaza.PropertyListener;
import org.solnonix.net.device.ActionError;

public class Server implements Component, PropertyCallback, PropertyListener {
	/**
	 * UPnP ContentDirectory error codes. Here 701 is used for unknown child IDs, and 720 for
	 * unsupported operations and out-of-range indexes.
	 */
	private static final ActionError ACTION_ERROR_701 = new ActionError(
			"No such object", 701);
	private static final ActionError ACTION_ERROR_720 = new ActionError(
			"Cannot process the request", 720);

	private Log log;
	/**
	 * Guards every call to incrementSystemUpdateID in these containers.
	 */
	private Object containersLock = new Object();
	private int listViewAlbums;
	private ServerResourceBundle serverBundle;

	private boolean folderIndexArtwork;
	private boolean autoIndexArtwork;
	private LastItemsMap lastAddedItems;
	private Lock lastAddedReadLock;
	private LastItemsMap lastPlayedItems;
	private Lock lastPlayedReadLock;
	private long systemLastAddedModified;
	private long systemLastPlayedModified;

	private class ItemList extends ArrayList<Item> {
		private Comparator<Item> sortComparator;

		@Override
		public boolean add(Item it) {
			// Any add voids the remembered sort, so the next sortItems call sorts again.
			if (sortComparator != null) {
				sortComparator = null;
			}
			return super.add(it);
		}

		public synchronized void sortItems(Comparator<Item> ic) {
			// The comparator is compared by identity: passing the same object again with no adds
			// in between skips the sort.
			if (ic != sortComparator) {
				Collections.sort(this, ic);
				sortComparator = ic;
			}
		}

		public Item find(int index) {
			return get(index);
		}

	}

	private class ItemFilterList extends ArrayList<ItemFilter> {
		private boolean sorted;

		public ItemFilterList() {}

		public ItemFilterList(Collection<ItemFilter> filters) {
			super(filters);
		}

		public synchronized void sortFilters(java.util.Comparator<ItemFilter> ac) {
			// Sorts at most once for the life of this list; the flag is never cleared.
			if (!sorted) {
				Collections.sort(this, ac);
				sorted = true;
			}
		}
	}

	private class FilterChain {
		private ArrayList<Filter> filters = new ArrayList<Filter>();

		public FilterChain() {}

		public FilterChain(FilterChain existingFilters, Filter extraFilter) {
			// The new chain copies the existing filters and appends one, leaving the existing
			// chain unchanged.
			filters.addAll(existingFilters.filters);
			filters.add(extraFilter);
		}

		/**
		 * True if any filter in the chain matches; an empty chain matches nothing.
		 */
		public boolean containsFilter(int tag, IdentityString value) {
			for (int f = 0; f < filters.size(); f++) {
				if (filters.get(f).matches(tag, value)) {
					return true;
				}
			}
			return false;
		}

		public boolean containsFilter(int tag) {
			for (int f = 0; f < filters.size(); f++) {
				if (filters.get(f).matches(tag)) {
					return true;
				}
			}
			return false;
		}
	}

	/**
	 * Unchecked, so it can be thrown from overridden lookups and DIDL writers. The error is null
	 * when built with a message only.
	 */
	private static class ActionException extends RuntimeException {
		private ActionError error;

		public ActionException(String message) {
			super(message);
		}

		public ActionException(String message, ActionError aError) {
			super(message);
			error = aError;
		}

		public ActionError getError() {
			return error;
		}
	}

	private abstract class Contained implements Comparable<Contained> {
		protected String title;
		protected String id;
		protected String parentID;

		public Contained(String aTitle, String anID, String aParentID) {
			title = aTitle;
			id = anID;
			parentID = aParentID;
		}

		public abstract void getDIDL(StringBuilder didl, String baseURI,
				String hostAddress);

		public int compareTo(Contained obj) {
			// Titles compare with String.compareTo, which is case-sensitive. Any object orders
			// before null.
			if (obj != null) {
				return title.compareTo(obj.title);
			}

			return -1;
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
		 * Only items are sortable; containers refuse with error 720.
		 */
		public Item getSortableItem() {
			throw new ActionException(
					"LansaLor: getSortableItem not supported for container "
							+ id,
					ACTION_ERROR_720);
		}
	}

	private class ContainerItem extends Contained {
		public ContainerItem(String aTitle, String anID, String aParentID) {
			super(aTitle, anID, aParentID);
		}

		@Override
		public void getDIDL(StringBuilder didl, String baseURI,
				String hostAddress) {
			append(didl, "<item id=\"", id, "\" parentID=\"", parentID,
					"\" restricted=\"1\">");
			append(didl, "<dc:title>", xmlEscape(title), "</dc:title>");
			append(didl, "<upnp:class>object.item</upnp:class></item>");
		}
	}

	private interface PictureInfo extends CacheEntry {
		String getMimeType();

		int getWidth();

		int getHeight();

		String getDLNAProfile();
	}

	private interface IdentityString {
		byte[] getBytes();

		int getKey();

		boolean equalsValue(IdentityString value);

		boolean compareEqual(byte[] other);

		int compareNumeric(IdentityString value);

		int getCollation();

		IdentityString getIndexValue();

		IdentityString getDisplayValue();

		IdentityString getSortValue();

		IdentityString getValueCustom(int type);
	}

	private abstract class Container<T extends Contained> extends Contained {
		private Map<String, PictureInfo> artInfoCache;
		private String upnpClass;
		protected boolean populated;
		private Container<? extends Contained> parentContainer;
		private long indexArtCached;

		private long lastAddedModified;
		private long lastPlayedModified;
		private int numListViewAlbums;

		public Container(String aTitle, String anID, String aParentID,
				Container<? extends Contained> aParentContainer) {
			super(aTitle, anID, aParentID);
			artInfoCache = new HashMap<String, PictureInfo>();
			// The check runs after super has stored the fields, but the constructor still fails on
			// a null title.
			if (aTitle == null) {
				throw new NullPointerException("null value for container title");
			}
			parentContainer = aParentContainer;
		}

		public abstract T get(int index);

		public abstract int size();

		public abstract Contained childObject(String childID);

		public abstract Container<? extends Contained> childContainer(
				String childID);

		public String getUpnpClass() {
			return upnpClass;
		}

		public void setUpnpClass(String upnpClass) {
			this.upnpClass = upnpClass;
		}

		public void setUpnpClassDefault(String upnpClass) {
			// Sets the class only if none has been set yet; a null default is ignored.
			if (upnpClass != null && this.upnpClass == null) {
				this.upnpClass = upnpClass;
			}
		}

		public synchronized void populate(boolean flag) {
			if (!populated) {
				setPopulated();
			}
		}

		protected void setPopulated() {
			// The flag is set first, so the synchronized populate never runs this twice for one
			// container.
			populated = true;
			boolean modified = false;

			// reset the last added modified time.
			if (id.contains("$recentadd")) {
				lastAddedReadLock.lock();
				try {
					// This snapshot is what checkRemove later compares against.
					lastAddedModified = lastAddedItems.getModified();

					if (lastAddedModified > systemLastAddedModified) {
						log.debug("setPopulated: id=" + id
								+ " lastAddedModified=" + lastAddedModified
								+ " systemLastAddedModified="
								+ systemLastAddedModified);
						// Raising the shared mark means only the first container to see a given
						// change bumps the system update ID.
						systemLastAddedModified = lastAddedModified;
						modified = true;
					}
				} finally {
					lastAddedReadLock.unlock();
				}
			}

			// reset the last played modified time.
			if (id.contains("$recentplay")) {
				lastPlayedReadLock.lock();
				try {
					lastPlayedModified = lastPlayedItems.getModified();

					if (lastPlayedModified > systemLastPlayedModified) {
						log.debug("setPopulated: id=" + id
								+ " lastPlayedModified=" + lastPlayedModified
								+ " systemLastPlayedModified="
								+ systemLastPlayedModified);
						systemLastPlayedModified = lastPlayedModified;
						modified = true;
					}
				} finally {
					lastPlayedReadLock.unlock();
				}
			}

			// reset the list views number
			numListViewAlbums = listViewAlbums;
			log.debug("setPopulated: id=" + id + " lastAddedModified=" + lastAddedModified
					+ " lastPlayedModified=" + lastPlayedModified + " numListViewAlbums="
					+ numListViewAlbums);

			// At most one bump per call, even when both lists changed.
			if (modified) {
				synchronized (containersLock) {
					long systemUpdateID = incrementSystemUpdateID();
					log.debug("setPopulated: id=" + id + " systemUpdateID="
							+ systemUpdateID);
				}
			}
		}

		public int getUpdateID() {
			return computeUpdateID(id);
		}

		protected String getContainerClass() {
			// Falls back to the generic container class when none was set.
			return upnpClass != null ? upnpClass : "object.container";
		}

		public void getDIDL(StringBuilder didl, String baseURI,
				String hostAddress) {
			append(didl, "<container id=\"", id, "\" parentID=\"", parentID);
			// childCount is written only after the container has been populated; before that the
			// attribute is left out.
			if (populated) {
				append(didl, "\" childCount=\"", Integer.toString(size()));
			}
			append(didl, "\" restricted=\"1\" searchable=\"1\"><dc:title>",
					xmlEscape(title), "</dc:title>");
			appendContainerDIDL(didl, baseURI, hostAddress);
			append(didl, "<upnp:class>", getContainerClass(),
					"</upnp:class>");
			didl.append("</container>");
		}

		protected void appendContainerDIDL(StringBuilder result, String baseURI,
				String hostAddress) {

		}

		public int getContentsDIDL(StringBuilder didl, int start, int max,
				String baseURI, String hostAddress) {
			// When refreshContents reports a change, the system update ID is bumped once under
			// containersLock before any child is written.
			if (refreshContents()) {
				synchronized (containersLock) {
					long systemUpdateID = incrementSystemUpdateID();
					log.debug("getContentsDIDL: id=" + id + " systemUpdateID="
							+ systemUpdateID);
				}
			}
			int childCount = 0;
			// A max of 0 means no limit; otherwise the end is capped at size(). E.g. start 10, max
			// 5 and size 12 give an end of 12 and two children. A start at or past size writes
			// nothing and returns 0.
			int sz = max == 0 ? size() : Math.min(size(), start + max);

			for (int i = start; i < sz; i++) {
				get(i).getDIDL(didl, baseURI, hostAddress);
				childCount++;
			}
			return childCount;
		}

		protected boolean refreshContents() {
			return false;
		}

		/**
		 * Returns true when this container's snapshot is older than the recent-add list, the
		 * recent-play list or the list-view setting. The snapshot is advanced here, so a second
		 * call with no new change returns false.
		 */
		public boolean checkRemove() {
			boolean removed = false;
			String msg = ""; // log message.

			// if the last added items have changed then we need to refresh lists
			// with the id of $recentadd
			if (id.contains("$recentadd")) {
				lastAddedReadLock.lock();
				try {
					long modified = lastAddedItems.getModified();

					if (modified > lastAddedModified) {
						msg = msg + " lastAddedItemsModified=" + modified;
						lastAddedModified = modified;
						removed = true;
					}
				} finally {
					lastAddedReadLock.unlock();
				}
			}

			// if the last played items have changed then we need to refresh
			// lists with the id of $recentplay
			if (id.contains("$recentplay")) {
				lastPlayedReadLock.lock();
				try {
					long modified = lastPlayedItems.getModified();

					if (modified > lastPlayedModified) {
						msg = msg + " lastPlayedItemsModified=" + modified;
						lastPlayedModified = modified;
						removed = true;
					}
				} finally {
					lastPlayedReadLock.unlock();
				}
			}

			// if the listViewAlbums have changed then we need to refresh
			// lists whose ids consist of at least 3 parts
			if (listViewAlbums != numListViewAlbums
					&& idSplit(id).length > 2) {
				msg = msg + " listViewAlbums=" + listViewAlbums;
				numListViewAlbums = listViewAlbums;
				removed = true;
			}

			// write out the message
			if (!"".equals(msg)) {
				log.debug("checkRemove: id=" + id + msg);
			}

			return removed;
		}

		public void search(ArrayList<Contained> matches, SearchQuery query) {
			throw new ActionException(
					"LansaLor: search not supported for container " + id,
					ACTION_ERROR_720);
		}

		protected PictureInfo getIndexArtInfo() {
			// Art lookups go through the parent's cache, keyed by this container's ID.
			return parentContainer.getCachedArtInfo(id, this);
		}

		/**
		 * Synchronized on the parent, so the children sharing this cache see one consistent map
		 * and fill time.
		 */
		public synchronized PictureInfo getCachedArtInfo(String key,
				Container<? extends Contained> container) {
			PictureInfo artInfo;

			// The whole cache is dropped once index art has been updated at or after the last
			// fill, so no entry outlives an index art change. E.g. a fill at time 1000 and an
			// update at 1000 give a clear on the next call.
			if (indexArtCached <= getIndexArtLastUpdate()) {
				log.debug("getCachedArtInfo: clearing index art cache" + " id="
						+ id);
				artInfoCache.clear();
			}
			// containsKey is used rather than a null check, so a child with no art is cached as
			// null and not looked up again.
			if (artInfoCache.containsKey(key)) {
				artInfo = artInfoCache.get(key);
			} else {
				artInfo = container.findIndexArtInfo();
				artInfoCache.put(key, artInfo);
				// The fill time only moves on a miss, so a run of hits never hides a later index
				// art update.
				indexArtCached = System.currentTimeMillis();
			}

			return artInfo;
		}

		protected PictureInfo findIndexArtInfo() {
			// Folder art wins. Auto art is tried only when folder art is off or finds nothing.
			PictureInfo artInfo = null;
			if (folderIndexArtwork) {
				artInfo = getFolderIndexArtwork(null);
			}
			if (artInfo == null && autoIndexArtwork) {
				artInfo = getAutoIndexArtwork();
			}
			return artInfo;
		}

		protected PictureInfo getFolderIndexArtwork(String title) {
			String folderTitle = title != null ? title : this.title;
			return getFolderIndexArtInfo(folderTitle, -1, null);
		}

		protected PictureInfo getAutoIndexArtwork() {
			return null;
		}
	}

	/**
	 * Top of the parent chain, with ID and parent ID "-1" and no children.
	 */
	private class RootParentContainer extends Container<Contained> {
		public RootParentContainer() {
			super("rootparent", "-1", "-1", null);
		}

		@Override
		public Contained get(int index) {
			return null;
		}

		@Override
		public int size() {
			return 0;
		}

		@Override
		public Contained childObject(String childID) {
			return null;
		}

		@Override
		public Container<? extends Contained> childContainer(String childID) {
			return null;
		}
	}

	private class HideContents extends Container<ContainerItem> {
		private String contentID;

		public HideContents(String anID, String aParentID, String aContentID,
				Container<? extends Contained> aParentContainer) {
			super(">> " + (serverBundle).getString("text.hide_contents"),
					anID, aParentID, aParentContainer);
			contentID = aContentID;
		}

		@Override
		public synchronized void populate(boolean flag) {
			if (!populated) {
				// Hiding needs both the parent and grandparent IDs, so getParent() must resolve
				// when this is populated.
				hideContents(parentID, getParent().getParentID(), contentID);
				setPopulated();
			}
		}

		@Override
		public ContainerItem get(int index) {
			throw new ActionException(
					"LansaLor: HideContents index out of bounds: " + index,
					ACTION_ERROR_720);
		}

		@Override
		public int size() {
			// Never has children; any child lookup fails with 701.
			return 0;
		}

		@Override
		public Contained childObject(String childID) {
			return childContainer(childID);
		}

		@Override
		public Container<? extends Contained> childContainer(String childID) {
			throw new ActionException("LansaLor: " + id + "$" + childID
					+ " isn't a valid object", ACTION_ERROR_701);
		}

		@Override
		public void getDIDL(StringBuilder didl, String baseURI,
				String hostAddress) {
			// Each rendering of this entry calls showContents for the parent before its DIDL is
			// written.
			showContents(parentID);
			super.getDIDL(didl, baseURI, hostAddress);
		}

		@Override
		protected void appendContainerDIDL(StringBuilder didl, String baseURI,
				String hostAddress) {
			PictureInfo artInfo = getIndexArtInfo();
			if (artInfo != null) {
				addArtInfoURITag(didl, artInfo, baseURI);
			}
		}

		@Override
		protected PictureInfo findIndexArtInfo() {
			// substring(3) drops the ">> " prefix added in the constructor, so folder art is
			// looked up under the plain title. The prefix must stay three characters long.
			return folderIndexArtwork ? getFolderIndexArtwork(title.substring(3))
					: null;
		}
	}


	private class ShowDisc extends Container<Contained> {
		private CompleteAlbum disc;

		public ShowDisc(CompleteAlbum aDisc, String anID, String aParentID,
				Container<? extends Contained> aParentContainer) {
			// An AlbumSet gets the no-disc text in place of a subtitle.
			super(">> " + (aDisc instanceof AlbumSet
							? serverBundle.getString("text.no_disc")
							: aDisc.getDisplaySubtitle()), anID,
							aParentID, aParentContainer);
			disc = aDisc;
		}

		/**
		 * Indexes 0 and 1 must stay in step with the child IDs hchide and hcalbum in
		 * childContainer. Any other index fails with 720.
		 */
		@Override
		public Contained get(int index) {
			if (index == 0) {
				return new HideContents(id + "$hchide", id, id + "$hcalbum",
						this);
			} else if (index == 1) {
				return new AlbumContainer(disc, id + "$hcalbum", id, this,
						true);
			} else {
				throw new ActionException(
						"LansaLor: ShowDisc index out of bounds: " + index,
						ACTION_ERROR_720);
			}
		}

		@Override
		public int size() {
			return 2;
		}

		@Override
		public Contained childObject(String childID) {
			return childContainer(childID);
		}

		@Override
		public Container<? extends Contained> childContainer(String childID) {
			if ("hchide".equals(childID)) {
				return new HideContents(id + "$" + childID, id, id + "$hcalbum",
						this);
			} else if ("hcalbum".equals(childID)) {
				return new AlbumContainer(disc, id + "$" + childID, id, this,
						true);
			} else {
				throw new ActionException("LansaLor: " + id + "$" + childID
						+ " isn't a valid object", ACTION_ERROR_701);
			}
		}

		@Override
		protected void appendContainerDIDL(StringBuilder didl, String baseURI,
				String hostAddress) {
			// The disc's own album art is preferred, with index art as the fallback.
			PictureInfo artInfo = disc.getAlbumArtInfo();
			if (artInfo == null) {
				artInfo = getIndexArtInfo();
			}
			if (artInfo != null) {
				addArtInfoURITag(didl, artInfo, baseURI);
			}
		}

		@Override
		protected PictureInfo findIndexArtInfo() {
			return folderIndexArtwork ? getFolderIndexArtwork(title.substring(3))
					: null;
		}
	}

	private class ShowCompleteAlbum extends Container<Contained> {
		private CompleteAlbum album;

		public ShowCompleteAlbum(String anID, String aParentID,
				Container<? extends Contained> aParentContainer,
				CompleteAlbum album) {
			super(">> "	+ serverBundle.getString("text.complete_album"),
					anID,
					aParentID,
					aParentContainer);
			this.album = album;
		}

		@Override
		public Contained get(int index) {
			if (index == 0) {
				return new HideContents(id + "$hchide",
						id,
						id + "$hcalbum",
						this);
			} else if (index == 1) {
				return new AlbumContainer(album,
						id + "$hcalbum",
						id,
						this,
						false);
			} else {
				throw new ActionException(
						"LansaLor: ShowCompleteAlbum index out of bounds: " + index,
						ACTION_ERROR_720);
			}
		}

		@Override
		public int size() {
			return 2;
		}

		@Override
		public Contained childObject(String childID) {
			return childContainer(childID);
		}

		@Override
		public Container<? extends Contained> childContainer(String childID) {
			if ("hchide".equals(childID)) {
				return new HideContents(id + "$" + childID,
						id,
						id + "$hcalbum",
						this);
			} else if ("hcalbum".equals(childID)) {
				return new AlbumContainer(album,
						id + "$" + childID,
						id,
						this,
						false);
			} else {
				throw new ActionException("LansaLor: " + id + "$" + childID
						+ " isn't a valid object",
						ACTION_ERROR_701);
			}
		}

		@Override
		protected void appendContainerDIDL(StringBuilder didl, String baseURI,
				String hostAddress) {
			// The album's own art is preferred, with index art as the fallback.
			PictureInfo artInfo = album.getAlbumArtInfo();
			if (artInfo == null) {
				artInfo = getIndexArtInfo();
			}
			if (artInfo != null) {
				addArtInfoURITag(didl, artInfo, baseURI);
			}
		}

		@Override
		protected PictureInfo findIndexArtInfo() {
			return folderIndexArtwork ? getFolderIndexArtwork(title.substring(3))
					: null;
		}
	}

	private class ShowAllAlbums extends Container<Contained> {
		private AlbumList albums;
		private ItemList nonAlbumItems;
		private PictureInfo autoIndexArtInfo;

		public ShowAllAlbums(String anID,
				String aParentID,
				Container<? extends Contained> aParentContainer,
				AlbumList i,
				ItemList nonAlb,
				PictureInfo autoIndexArtInfo) {
			super(">> " + serverBundle.getString("text.show_all"),
					anID,
					aParentID,
					aParentContainer);
			albums = i;
			nonAlbumItems = nonAlb;
			this.autoIndexArtInfo = autoIndexArtInfo;
		}

		@Override
		public Contained get(int index) {
			if (index == 0) {
				return new HideContents(id + "$hchide",
						id,
						id + "$hcalist",
						this);
			} else if (index == 1) {
				return new AlbumListContainer(serverBundle.getString("text.view_all"),
						"$hcalist",
						id,
						this,
						albums,
						nonAlbumItems,
						-2,
						null);
			} else {
				throw new ActionException(
						"LansaLor: ShowAllAlbums index out of bounds: "	+ index,
						ACTION_ERROR_720);
			}
		}

		@Override
		public int size() {
			return 2;
		}

		@Override
		public Contained childObject(String childID) {
			return childContainer(childID);
		}

		@Override
		public Container<? extends Contained> childContainer(String childID) {
			if ("hchide".equals(childID)) {
				return new HideContents(id + "$" + childID,
						id,
						id + "$hcalist",
						this);
			} else if ("hcalist".equals(childID)) {
				return new AlbumListContainer(serverBundle.getString("text.view_all"),
						"$" + childID,
						id,
						this,
						albums,
						nonAlbumItems,
						-2,
						null);
			} else {
				throw new ActionException("LansaLor: " + id + "$" + childID
						+ " isn't a valid object",
						ACTION_ERROR_701);
			}
		}

		@Override
		protected void appendContainerDIDL(StringBuilder didl,
				String baseURI,
				String hostAddress) {
			PictureInfo artInfo = getIndexArtInfo();
			if (artInfo != null) {
				addArtInfoURITag(didl, artInfo, baseURI);
			}
		}

		@Override
		protected PictureInfo findIndexArtInfo() {
			PictureInfo artInfo = null;
			if (folderIndexArtwork) {
				artInfo = getFolderIndexArtwork(title.substring(3));
			}
			// Auto art here is the value passed in at construction, not computed.
			if (artInfo == null && autoIndexArtwork) {
				artInfo = autoIndexArtInfo;
			}
			return artInfo;
		}
	}

	private class ShowAllValues extends Container<Contained> {
		private ItemList items;
		private FilterChain filterChain;
		private int tag;
		private ItemFilterList filters;
		private Filter extraFilter;
		private PictureInfo autoIndexArtInfo;
		private Map<IdentityString, ItemList> itemMap;

		public ShowAllValues(String anID,
				String aParentID,
				Container<? extends Contained> aParentContainer,
				ItemList i,
				FilterChain fc,
				int tag1,
				ItemFilterList f,
				Filter anExtraFilter,
				PictureInfo autoIndexArtInfo,
				Map<IdentityString, ItemList> itemMap) {
			super(">> " + serverBundle.getString("text.show_all"),
					anID,
					aParentID,
					aParentContainer);

			items = i;
			filterChain = fc;
			tag = tag1;
			filters = f;
			extraFilter = anExtraFilter;
			this.autoIndexArtInfo = autoIndexArtInfo;
			this.itemMap = itemMap;
		}

		@Override
		public Contained get(int index) {
			if (index == 0) {
				return new HideContents(id + "$hchide",
						id,
						id + "$hcvalues",
						this);
			} else if (index == 1) {
				String viewID = id + "$hcvalues";
				ValueContainer vc = new ValueContainer(serverBundle.getString("text.view_all"),
						viewID,
						id,
						this,
						items,
						filterChain,
						tag,
						filters,
						extraFilter,
						-2,
						itemMap);
				// The parent must be a ValueContainer, or this cast throws ClassCastException.
				vc.setUpnpContentsDefaultClass(
						((ValueContainer) findContainer(parentID)).getUpnpContentsDefaultClass());
				return vc;
			} else {
				throw new ActionException(
						"LansaLor: ShowAllValues index out of bounds: " + index,
						ACTION_ERROR_720);
			}
		}

		@Override
		public int size() {
			return 2;
		}

		@Override
		public Contained childObject(String childID) {
			return childContainer(childID);
		}

		@Override
		public Container<? extends Contained> childContainer(String childID) {
			if ("hchide".equals(childID)) {
				return new HideContents(id + "$" + childID,
						id,
						id + "$hcvalues",
						this);
			} else if ("hcvalues".equals(childID)) {
				String viewID = id + "$" + childID;
				ValueContainer vc = new ValueContainer(
						serverBundle.getString("text.view_all"), // title
						viewID,
						id,
						this,
						items,
						filterChain,
						tag,
						filters,
						extraFilter,
						-2,
						itemMap);
				vc.setUpnpContentsDefaultClass(
						((ValueContainer) findContainer(parentID))
								.getUpnpContentsDefaultClass());
				return vc;
			} else {
				throw new ActionException("LansaLor: " + id + "$" + childID
						+ " isn't a valid object",
						ACTION_ERROR_701);
			}
		}

		@Override
		protected void appendContainerDIDL(StringBuilder didl, String baseURI,
				String hostAddress) {
			PictureInfo artInfo = getIndexArtInfo();
			if (artInfo != null) {
				addArtInfoURITag(didl, artInfo, baseURI);
			}
		}

		@Override
		protected PictureInfo findIndexArtInfo() {
			PictureInfo artInfo = null;
			if (folderIndexArtwork) {
				artInfo = getFolderIndexArtwork(title.substring(3));
			}
			if (artInfo == null && autoIndexArtwork) {
				artInfo = autoIndexArtInfo;
			}
			return artInfo;
		}
	}

}
