package com.lansalor;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Map;
import java.util.concurrent.locks.Lock;

import org.midaza.Component;
import org.midaza.Log;
import org.midaza.PropertyCallback;
import org.midaza.PropertyListener;
import org.solnonix.net.device.ActionError;

public class Server implements Component, PropertyCallback, PropertyListener
{
	private final static ActionError ACTION_ERROR_701 = 
		new ActionError("No such object", 701);

	private final static ActionError ACTION_ERROR_720 = 
		new ActionError("Cannot process the request", 720);

	/**
	 * These comparators are created once and reused, because ItemList.sortItems skips the sort
	 * only when it sees the same instance again.
	 */
	private final LastAddedItemComparator LAST_ADDED_ITEM_COMPARATOR = 
										new LastAddedItemComparator();
	private final LastPlayedItemComparator LAST_PLAYED_ITEM_COMPARATOR = 
										new LastPlayedItemComparator();
	private final LastAddedAlbumComparator LAST_ADDED_ALBUM_COMPARATOR = 
										new LastAddedAlbumComparator();
	private final LastPlayedAlbumComparator LAST_PLAYED_ALBUM_COMPARATOR = 
										new LastPlayedAlbumComparator();
	private final SortableItemComparator SORTABLE_ITEM_LIST_COMPARATOR = 
							new SortableItemComparator(ITEM_LIST_COMPARATOR);
	private final FilterChain NULL_FILTER_CHAIN = 
										new FilterChain();

	private int ALBUMARTIST_TAG;

	private Log log;
	private ArrayList<String> indexTagNames;
	private ArrayList<String> indexTagDisplayNames;
	private ArrayList<Integer> indexTagToDisplay;
	private IdentityString[] autoSelect;
	private ArrayList<String> itemTagNames;
	private int recentlyAddedIndex;
	private int recentlyPlayedIndex;
	private Map<String, Integer> indexTagMap;
	private TagContainer rootContainer;
	private int listViewAlbums;
	private ServerResourceBundle serverBundle;
	private boolean folderIndexArtwork;
	private LastItemsMap lastAddedItems;
	private Lock lastAddedReadLock;
	private LastItemsMap lastPlayedItems;
	private Lock lastPlayedReadLock;

	/** List of items.
	 * If sortComparator is set, the list has been sorted using that comparator.
	 */
	private class ItemList extends ArrayList<Item> 
	{
		private Comparator<Item> sortComparator;

		/** Override add to clear sortComparator. */
		@Override
		public boolean add(Item item)
		{
			// Adding an item drops the recorded comparator, so the next sortItems call sorts again
			// instead of trusting a stale order.
			if (sortComparator != null)
				sortComparator = null;

			return super.add(item);
		}

		/** Sort items if not already done so for the same comparator. */
		public synchronized void sortItems(Comparator<Item> comparator)
		{
			// The comparator is compared by reference, so a list is sorted again only when a
			// different comparator instance is passed; passing a fresh instance on every call
			// would sort every time.
			if (comparator != sortComparator)
			{
				Collections.sort(this, comparator);
				sortComparator = comparator;
			}
		}

		public Item find(int index)
		{
			return get(index);
		}
	}

	/** An Exception class with an embedded UPnP ActionError. */
	private static class ActionException extends RuntimeException
	{
		private ActionError error;

		/**
		 * The error is left null with this constructor.
		 */
		public ActionException(String msg)
		{
			super(msg);
		}

		public ActionException(String msg, ActionError error)
		{
			super(msg);
			this.error = error;
		}

		public ActionError getError()
		{
			return error;
		}
	}

	/** Base class for objects held in containers. */
	private abstract class Contained implements Comparable<Contained>
	{
		protected String title;			// Container title
		protected String id;				// ID of this object
		protected String parentID;		// ID of parent container

		public Contained(String title, String id, String parentID)
		{
			this.title = title;
			this.id = id;
			this.parentID = parentID;
		}

		@Override
		public int compareTo(Contained other)
		{
			// A non-null object sorts before null. A null title throws NullPointerException.
			if (other != null)
				return title.compareTo(other.title);
			else
				return -1;
		}

		public String getTitle()
		{
			return title;
		}

		public String getID()
		{
			return id;
		}

		public String getParentID()
		{
			return parentID;
		}

		/** Get the parent container for this object. */
		public Container<? extends Contained> getParent()
		{
			return findContainer(parentID);
		}

		/** Get the item used for sorting; not supported by default.
		 * @throws ActionException always.
		 */
		public Item getSortableItem()
		{
			// Containers have no sortable item unless a subclass overrides this, so callers get
			// error 720.
			throw new ActionException("LansaLor: getSortableItem not supported for container " + id, ACTION_ERROR_720);
		}

		/** Create the DIDL representation of this item or container. */
		public abstract void getDIDL(StringBuilder sb, String filterProperty, String sortCriteria);
	}

	/** Interface for tag contained items that can be cached into the db. */
	private interface CacheItem extends ContainedItem
	{
		/** Get the location in the db cache. */
		int getCacheLocation();

		/** Create an item object with a different ID. */
		ContainedItem createAlias(String id);

		/** Get the relative path name for this item. */
		String getItemPath();

		/** Get the absolute path name for this item. */
		String getItemAbsolutePath();
	}

	/** Container picture. */
	private interface PictureInfo extends CacheEntry
	{
		String getMimeType();
		int getWidth();
		int getHeight();
		String getDLNAProfile();
	}

	private interface IdentityString {

		byte[] getBytes();
		
		int getKey();

		boolean equalsValue(IdentityString other);

		boolean compareEqual(byte[] tagValue);
		
		int compareNumeric(IdentityString other);

		int getCollation();

		IdentityString getIndexValue();

		IdentityString getDisplayValue();

		IdentityString getSortValue();

		IdentityString getValueCustom(int optionCode);
	}
	private class TagContainer extends Container<Contained>
	{
		protected Filter filter;							// Filter for this object
		private ItemList parentItems;				// Parent items list
		private ArrayList<Item> playlistItems;						// Playlist items, or null if none
		private ItemList items;								// Items list
		private AlbumList albums;						// Albums list
		private ArrayList<Playlist> playlists;						// Playlist list
		private ItemList nonAlbumItems;						// Non album items
		private ItemList untagged = new ItemList();	// Untagged items
		private FilterChain filterChain;					// Filter chain for cascading tag values
		private int indexRecentlyAddedItems, indexRecentlyPlayedItems;			// Numbers of recently added and played items
		private int indexListViewAlbums;					// listViewAlbums setting of the current index
		/**
		 * -1 means no index tag has been set.
		 */
		private int indexTag = -1;								// Tag for building index
		private ContainerView<? extends Contained> view;	// Container view
		private boolean hidden;								// Object is currently hidden
		// Artist role for this container, or null
		private String artistRole;
		// Modification times of the last added and last played maps at the last refresh
		private long lastAddedModifiedTime, lastPlayedModifiedTime;

		@Override
		public Container<? extends Contained> childContainer(String objectId)
		{
			if ("albums".equals(objectId))
			{
				// A count above 1 selects the plural text; 0 and 1 both select the singular. For
				// example, 1 album uses "text.album" and 3 albums use "text.albums".
				String name = MessageFormat.format(
						serverBundle.getString(albums.size() > 1? "text.albums": "text.album"),
						albums.size());
				AlbumListContainer container = new AlbumListContainer(name, "$albums", id, this,
						albums, nonAlbumItems, -1, getFolderArtName("text.albums"));
				container.setUserAnnotation("albums");
				return container;
			}
			else if ("items".equals(objectId))
			{
				String name = MessageFormat.format(
						serverBundle.getString(items.size() > 1? "text.items": "text.item"),
						items.size());
				ItemListContainer container = new ItemListContainer(name, "$items", id, this,
						items, -1, getFolderArtName("text.items"));
				container.setUserAnnotation("items");
				return container;
			}
			else if ("playlists".equals(objectId))
			{
				String name = MessageFormat.format(
						serverBundle.getString(playlists.size() > 1? "text.playlists": "text.playlist"),
						playlists.size());
				return new PlaylistListContainer(name, "$playlists", id, this,
						playlists, getFolderArtName("text.playlists"));
			}
			else if ("untagged".equals(objectId))
			{
				return new ItemListContainer(serverBundle.getString("text.untagged"), "$untagged", id, this,
						untagged, -1, null);
			}
			else if ("folders".equals(objectId))
			{
				return new FolderContainer(serverBundle.getString("text.folder_view"),
						(id + "$folders"), id, this, 0, playlists, items,
						0, -1);
			}
			else if ("recentadd".equals(objectId))
			{
				return new RecentContainer(indexTagDisplayNames.get(recentlyAddedIndex), id + "$recentadd", 
						id, this, items, playlists, lastAddedItems, filterChain);
			}
			else if ("recentplay".equals(objectId))
			{
				return new RecentContainer(indexTagDisplayNames.get(recentlyPlayedIndex), id + "$recentplay", 
						id, this, items, playlists, lastPlayedItems, filterChain);
			}
			else if (objectId.charAt(0) == '=')
			{
				Integer index = indexTagMap.get(objectId.substring(1));
				if ((index == null) || (filterChain == null))
					throw new ActionException("LansaLor: " + id + "$" + objectId + " isn't a valid object", ACTION_ERROR_701);

				int tag           = index.intValue();							// The TAG index to display
				int indexOfIndex  = indexTagToDisplay.get(tag).intValue();		// The index of the TAG which is being displayed
				IdentityString autoSelectValue = autoSelect[tag];

				// With no auto-select value a list of values is returned. Otherwise the value list
				// is skipped and a container already filtered on that value is returned.
				if (autoSelectValue == null)
				{
					String childId = id + "$" + objectId;
					return new ValueContainer(indexTagDisplayNames.get(indexOfIndex), childId, id, this, items, filterChain, tag);
				}
				else
				{
					// The value for this item is known => do an auto-select.
					// Create a tag filter and return that object.
					ItemFilter tagFilter = new ItemFilter(tag, autoSelectValue);

					String childID=id + "$" + objectId;

					TagContainer container= new TagContainer(indexTagDisplayNames.get(indexOfIndex), childID, id, this, tagFilter, null, items, filterChain, null);
					container.setIndexTag(tag);
					container.setUpnpClassDefault(getTagUpnpClass(tag));

					// For artist role tags set the role of this into the container.
					if (isArtistRole(tag))
						container.setArtistRole(indexTagNames.get(tag));

					return container;
				}
			}
			else if (":albums".equals(objectId))
			{
				return new AlbumSearchContainer("Album search list", "$:albums", id, this, albums);
			}
			else if (":items".equals(objectId))
			{
				return new ItemSearchContainer("Item search list", "$:items", id, this, items, playlists, SORTABLE_ITEM_LIST_COMPARATOR);
			}
			else if (":playlists".equals(objectId))
			{
				return new PlaylistSearchContainer("Playlist search list", "$:playlists", id, this, playlists);
			}
			else if (":artists".equals(objectId))
			{
				return new ArtistSearchContainer("Artist search list", "$:artists", id, this, items, playlists);
			}

			throw new ActionException("LansaLor: " + id + "$" + objectId + " isn't a valid object", ACTION_ERROR_701);
		}

		/** Get the DIDL data for the view if there is one, else standard DIDL. */
		@Override
		public void getDIDL(StringBuilder sb, String filterProperty, String sortCriteria)
		{
			if (view != null && (view instanceof AlbumItemListView))
				((AlbumItemListView)view).getDIDL(sb, filterProperty, sortCriteria);
			else
				super.getDIDL(sb, filterProperty, sortCriteria);
		}

		/** Append additional container DIDL metadata for this container. */
		@Override
		protected void appendContainerDIDL(StringBuilder sb, String contentURIBase, String filterProperty)
		{
			if (artistRole != null)
				append(sb, "<upnp:artist role=\"", artistRole, "\">", xmlEscape(title), "</upnp:artist>");
			if ("object.container.person.musicArtist".equals(this.getContainerClass())) {
				final ArrayList<String> filterRoles = this.getFilterRoles(filterProperty);
				for (int i= 0; i < filterRoles.size(); i++) {
					String filterRole = filterRoles.get(i);
					String property = filterRole;
					String suffix = null;
					// A role such as "Composer" has no suffix and takes its value from an item.
					// "Artist.image-xyz" splits into the property "Artist" and the suffix
					// "image-xyz", and substring(6) then gives the index code "xyz".
					int pos = property.indexOf('.');
					if (pos >= 0) {
						suffix = property.substring(pos+1);
						property = property.substring(0, pos);
					}
					final int index = getFileTagIndex(property.toUpperCase());
					if (index < 0)
						throw new ActionException("LansaLor: incorrect tag name in filter role '" + filterRole + "'",
								ACTION_ERROR_720);
					String value = null;
					if (suffix == null) {
						// Role value taken from the first matching item
						IdentityString id = getRoleValue(index, parentItems);
						if (id == null && playlistItems != null) // search the playlist
							id = getRoleValue(index, playlistItems);
						if (id != null)								
							value = id.toString();
					} else if (suffix.startsWith("image-")) {
						String tag = (artistRole != null) ? artistRole : "Artist";
						// An image role must name this container's own artist role, or "Artist"
						// when none is set; the comparison ignores case.
						if (!property.toUpperCase().equals(tag.toUpperCase())) // case insensitive
							throw new ActionException("LansaLor: incorrect tag name in filter image role '" + filterRole + "'",
									ACTION_ERROR_720);

						if (folderIndexArtwork) {
							String indexCode = suffix.substring(6);
							PictureInfo info = getFolderIndexArtInfo(title, index, indexCode);
							if (info != null)
								value = info.getURI();
						}
					} else {
						throw new ActionException("LansaLor: incorrect suffix in filter role '" + filterRole + "'",
								ACTION_ERROR_720);
					}
					if (value != null) { 
						// The role written out uses "AlbumArtist" for the album artist tag and the
						// item tag name for other tags, followed by the original suffix if there
						// is one.
						property = (index == ALBUMARTIST_TAG) ? "AlbumArtist" : itemTagNames.get(index);
						if (suffix != null)
							property = property + "." + suffix;
						append(sb, "<upnp:artist role=\"", property, "\">", xmlEscape(value), "</upnp:artist>");
					}
				}
			}

			PictureInfo info = getIndexArtInfo();
			if (info != null)
				addArtInfoURITag(sb, info, contentURIBase);
		}

		/** Get the artist roles requested by the comma-separated filter properties. */
		private ArrayList<String> getFilterRoles(String filterProperty) {
			String property;
			final ArrayList<String> filterRoles = new ArrayList<String>();
			String[] allProperties = { filterProperty };
			// Properties are split on commas without trimming, so a property with a leading space
			// does not match the role prefix and is ignored. Properties without the role prefix
			// are ignored as well.
			if (filterProperty.contains(",")) {
	        	allProperties = filterProperty.split(",");
			}
			for (int i= 0; i < allProperties.length; i++) {
				property = allProperties[i];
				if (property.startsWith("upnp:artist[@role=")) {
					if (isLicenseTypeTrial() || isLicenseTypeFull()) {
						String tag = getArtistRole(property);
						if (tag != null) {
							// A role that is already configured as a role tag is rejected as a
							// conflict rather than added.
							if (getRoleTag(tag) >= 0)
								throw new ActionException("LansaLor: roleTags conflict for filter property '" + property + "'",
										ACTION_ERROR_720);
							filterRoles.add(tag);
						} else throw new ActionException("LansaLor: unsupported filter property '" + property + "'",
								ACTION_ERROR_720);
					} else
						throw new ActionException("LansaLor: filter property '" + property + "' requires full or trial license",
								ACTION_ERROR_720);
				}
			}
			return filterRoles;
		}
		
		private IdentityString getRoleValue(int tagIndex, ArrayList<Item> items) {
			IdentityString value = null;
			int loopcount = 0;
			// Returns the value from the first accepted item that has one. loopcount counts the
			// accepted items passed over without a value, and it is logged only when more than 5
			// are passed over.
			for (int i = 0, n = items.size(); i < n; i++) {
				Item item = items.get(i);
				if (filter.accept(item)) {
					
					// Assumes that any filter accepting an item here is an ItemFilter; another
					// filter type fails with ClassCastException.
					value = item.getMatchingValue(tagIndex, ((ItemFilter)filter).getTag(), filter.getIndexValue());
					if (value != null)
						break; // exit for, value is found
					else
						loopcount++;
				}
			}
			if (loopcount > 5)
				log.debug("getRoleValue: skipped " + loopcount + " items");
			return value;
		}
		
		@Override
		protected synchronized boolean refreshContents()
		{
			log.debug("TagContainer.refreshContents" +
					" id=" + id +
					" filter=" + filter +
					" hidden=" + hidden +
					" listViewAlbums=" + listViewAlbums +
					" indexListViewAlbums=" + indexListViewAlbums);

			// If this is a hidden item, don't refresh
			if (hidden)
				return false;

			boolean refresh = false;

			// Scan for any recently added or played music
			int newRecentlyAddedItemsIndex = indexRecentlyAddedItems;
			int newRecentlyPlayedItemIdsIndex = indexRecentlyPlayedItems;
			boolean checkForAdditions = (recentlyAddedIndex >= 0);
			boolean checkForPlays = (recentlyPlayedIndex >= 0);
			// The added lock is taken before the played lock and released after it, so the two are
			// always released in reverse order. A lock is taken only when its recent index is
			// enabled (index >= 0).
			if (checkForAdditions) {
				lastAddedReadLock.lock();
			}
			if (checkForPlays) {
				lastPlayedReadLock.lock();
			}
			try {
				if (checkForAdditions) {
					long added = lastAddedItems.getModified();
					log.debug("TagContainer.refreshContents modified=" + added + 
							" lastAddedModifiedTime=" + lastAddedModifiedTime);
					// Only a strictly newer modification time causes a recount, and the time is
					// stored before counting so the same change is not processed twice.
					if (added > lastAddedModifiedTime) { // restrain rebuilds to modified content
						lastAddedModifiedTime = added;
						newRecentlyAddedItemsIndex = refreshLast(lastAddedItems);
						refresh = true;
					}
				}
				if (checkForPlays) {
					long played = lastPlayedItems.getModified();
					log.debug("TagContainer.refreshContents modified=" + played + 
							" lastPlayedModifiedTime=" + lastPlayedModifiedTime);
					if (played > lastPlayedModifiedTime) { // restrain rebuilds to modified content
						lastPlayedModifiedTime = played;
						newRecentlyPlayedItemIdsIndex = refreshLast(lastPlayedItems);
						refresh = true;
					}
				}				
			} finally {
				if (checkForPlays) {
					lastPlayedReadLock.unlock();
				}
				if (checkForAdditions) {
					lastAddedReadLock.unlock();
				}
			}
			
			// Rebuild if the album list view setting has changed
			if (listViewAlbums != indexListViewAlbums) {
				refresh = true;
			}
			
			// createIndex runs after both read locks have been released, using the counts taken
			// while they were held.
			if (refresh) {
				log.debug( "TagContainer.refreshContents creating new index");
				createIndex(newRecentlyAddedItemsIndex, newRecentlyPlayedItemIdsIndex);
				return true;
			}

			return false;
		}

		public void setArtistRole(String artistRole)
		{
			this.artistRole = artistRole;
		}

		public void setIndexTag(int index)
		{
			this.indexTag = index;
		}

		/** Get the folder index artwork info.
		 * @param filterProperty name to look up, or null to use the title.
		 */
		@Override
		protected PictureInfo getFolderIndexArtwork(String filterProperty)
		{
			// For example, a null filterProperty looks up artwork by the container title.
			String name = (filterProperty != null)? filterProperty: title;

			return getFolderIndexArtInfo(name, indexTag, null);
		}

		/** Scan for auto index artwork. */
		@Override
		protected PictureInfo getAutoIndexArtwork()
		{
			return filter.getPictureInfo(parentItems);
		}

		/** Count the items of this container that are in the given map. */
		private int refreshLast(LastItemsMap itemsMap) {
			int newCount = 0;
			// The root container counts every parent item without applying its filter.
			if (this == rootContainer) {
				int n = parentItems.size();
				for (int i = 0; i < n; i++)
				{
					Item item = parentItems.get(i);
					newCount += checkLast(item, itemsMap); 
				}
			} else for (ArrayList<Item> array = parentItems; array != null; array = (array == parentItems)? playlistItems: null)
			{
				boolean isPlaylist = (array == playlistItems);
				int n = array.size();
				for (int i = 0; i < n; i++)
				{
					Item item = array.get(i);
					if (filter.accept(item))
					{
						// A playlist item that is also in items was already counted in the
						// parentItems pass, so it is skipped here to avoid counting it twice.
						if (isPlaylist && items.contains(item)) {
							log.debug("TagContainer: duplicate playlist item " + item.getTitle());
						} else {
							newCount += checkLast(item, itemsMap); 
						}
					}
				}
			}
			return newCount;
		}

		/** Return 1 if the item is in the map, else 0. */
		private int checkLast(CacheItem item, LastItemsMap itemsMap) {
			// Only presence in the map counts; the stored time is not used.
			Long time = itemsMap.get(item);
			if (time != null) {
				return 1;
			}
			return 0;
		}
	}

	/** Tag container used for artist search results. */
	private class TagContainerSearchArtist extends TagContainer
	{
		public TagContainerSearchArtist(String title, String id, String parentID, 
				Container<? extends Contained> parent, Filter filter,
				ItemList parentItems, ArrayList<Item> playlistItems)
		{
			super(title, id, parentID, parent, filter, null, parentItems, NULL_FILTER_CHAIN, playlistItems);
		}

		@Override
		public int compareTo(Contained other)
		{
			// Search artists are ordered by the first filter of each, so a FilterList compares by
			// its leading filter; any other object always makes this one compare as less.
			if (other instanceof TagContainerSearchArtist)
			{
				// Compare the filter tag to get the artist name.
				Filter f1 = ((TagContainerSearchArtist)other).filter;
				Filter f2 = filter;
				if (f1 instanceof FilterList)
					f1 = ((FilterList)f1).getFirstFilter();
				if (f2 instanceof FilterList)
					f2 = ((FilterList)f2).getFirstFilter();

				return f2.compareTo(f1);
			}

			return -1;
		}
	}
	private Comparator<Item> getLastItemComparator(LastItemsMap lastItems) {
		if (lastItems == lastAddedItems) {
			return LAST_ADDED_ITEM_COMPARATOR;
		} else if (lastItems == lastPlayedItems) {
			return LAST_PLAYED_ITEM_COMPARATOR;
		}
		// Callers receive null for any map other than the two known ones.
		log.error("getLastItemComparator error: lastItems=" + lastItems);
		return null;
	}
	private class LastAddedItemComparator implements Comparator<Item> {
		@Override
		public int compare(Item o1, Item o2) {
			// order descending by time
			return lastAddedItems.get(o2).compareTo(lastAddedItems.get(o1));
		}
	}			
	private class LastPlayedItemComparator implements Comparator<Item> {
		@Override
		public int compare(Item o1, Item o2) {
			// order descending by time
			return lastPlayedItems.get(o2).compareTo(lastPlayedItems.get(o1));
		}
	}
	/** Get the latest time in the map of any item in the list, or 0 if none. */
	private long getItemListTime(ItemList items, LastItemsMap lastItems) {
		// Items with no entry in the map are ignored, so the result is 0 when none of the items
		// are in the map.
		long maxTime = 0;
		Long time;
		for (int i= 0, n = items.size(); i < n; i++)
		{
			time = lastItems.get(items.get(i));
			if (time != null) {
				long itemTime = time.longValue();
				if (itemTime > maxTime)
					maxTime = itemTime;
			}
		}
		return maxTime;
	}
	private long getAlbumTime(Album album, LastItemsMap lastItems) {
		return getItemListTime(album.getAllItems(), lastItems);
	}
	private Comparator<Album> getLastAlbumComparator(LastItemsMap lastItems) {
		if (lastItems == lastAddedItems) {
			return LAST_ADDED_ALBUM_COMPARATOR;
		} else if (lastItems == lastPlayedItems) {
			return LAST_PLAYED_ALBUM_COMPARATOR;
		}
		log.error("getLastAlbumComparator error: lastItems=" + lastItems);
		return null;
	}
	private class LastAddedAlbumComparator implements Comparator<Album> {
		@Override
		public int compare(Album a1, Album a2) {
			// order descending by time
			long time1 = getAlbumTime(a1, lastAddedItems);
			long time2 = getAlbumTime(a2, lastAddedItems);
			return Long.compare(time2, time1);
		}
	}
	private class LastPlayedAlbumComparator implements Comparator<Album> {
		@Override
		public int compare(Album a1, Album a2) {
			// order descending by time
			long time1 = getAlbumTime(a1, lastPlayedItems);
			long time2 = getAlbumTime(a2, lastPlayedItems);
			return Long.compare(time2, time1);
		}
	}
	private class LastAddedPlaylistComparator implements Comparator<Playlist> {
		@Override
		public int compare(Playlist pl1, Playlist pl2) {
			// order descending by time
			return lastAddedItems.get(pl2).compareTo(lastAddedItems.get(pl1));
		}
	}
}
