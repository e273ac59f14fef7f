/*
 * Builds a browsable tree of media containers over a library of items and groups the items by
 * index tags. Each TagContainer filters its parent's items and splits them into albums and
 * non-album items. It also counts tag values to decide which tags divide the items. It then either
 * hands everything to a single view (album list, one album's items, or an item list) or lays out
 * fixed child slots (albums, items, playlists, untagged, folder view) with one slot per splitting
 * tag. Children are built on demand by get or childContainer, which report failures through
 * ActionException carrying one of the action error codes.
 */
package com.lansalor;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.midaza.Component;
import org.midaza.Log;
import org.midaza.PropertyCallback;
import org.midaza.PropertyListener;
import org.solnonix.net.device.ActionError;

public class Server implements Component, PropertyCallback, PropertyListener
{
	/**
	 * In the code below, 701 is thrown for a tag child that cannot be built, 710 for an unknown
	 * child id, and 720 when a hidden container is indexed.
	 */
	public static final ActionError ACTION_ERROR_701 = new ActionError("No such object", 701);
	public static final ActionError ACTION_ERROR_710 = new ActionError("No such container", 710);
	public static final ActionError ACTION_ERROR_720 = new ActionError("Cannot process the request", 720);

	private Log		    log;

    private final AlbumItemsComparator ALBUM_ITEMS_COMPARATOR = new AlbumItemsComparator();
    /**
     * Wraps the album-items ordering and is handed to item search containers.
     */
    private final SortableItemComparator SORTABLE_ALBUM_ITEMS_COMPARATOR = new SortableItemComparator(ALBUM_ITEMS_COMPARATOR);

	/**
	 * The tag name list, indexTagDisplayNames and autoSelect are parallel and indexed by tag
	 * number t; indexTagMap maps a tag name back to that t.
	 */
	private ArrayList<String>		indexTagNames;
	private ArrayList<String>		indexTagDisplayNames;
	private IdentityString[]		autoSelect;
	private int						numIndexTags;
	private Map<String, Integer>	indexTagMap;
	private AlbumList				allAlbums;
	private ItemList				allNonAlbumItems;
	private TagContainer			rootContainer;
	/**
	 * Album-count threshold: a non-root container with at most this many albums gets no tag slots,
	 * and an album list view gets a flat item list only above it.
	 */
	private int						listViewAlbums;

    /**
     * Caches whether the list is in natural Album order; add clears the flag so sortAlbums sorts
     * again only after a change.
     */
    private class AlbumList extends ArrayList<Album>
	{
		private boolean sorted;

		public AlbumList() {}

		public AlbumList(Collection<? extends Album> c)
		{
			super(c);
		}

		public boolean add(Album o)
		{
            if (sorted) sorted = false;
			return super.add(o);
		}

		public void sortAlbums()
		{
			if (!sorted)
			{
				Collections.sort(this);
				sorted = true;
			}
		}

        public Album find(int idx)
		{
			return get(idx);
		}
    }

	/**
	 * Remembers the comparator instance it was last sorted with; sortItems skips the sort when
	 * given that same instance, and add resets it to null.
	 */
	private class ItemList extends ArrayList<Item>
	{
		private Comparator<Item>	sortComparator;

		public boolean add(Item item)
		{
            if (sortComparator != null) sortComparator = null;
			return super.add(item);
		}

		public void sortItems(Comparator<Item> c)
		{
			if (c != sortComparator)
			{
				Collections.sort(this, c);
				sortComparator = c;
			}
		}

        public Item find(int idx)
		{
			return get(idx);
		}
    }

	/**
	 * Pairs one artist value with its items, ordered numerically or alphabetically depending on
	 * the numericSort flag.
	 */
	private class ArtistItems implements Comparable<ArtistItems>
	{
		private IdentityString	artistValue;
		private ItemList		items = new ItemList();

		public ArtistItems(IdentityString artistValue)
		{
			this.artistValue = artistValue;
		}
		
		public int compareTo(ArtistItems other)
		{
			// Null is rejected explicitly rather than ordered.
			if (other == null) throw new NullPointerException("can't compare null");
			return numericSort ? artistValue.compareNumeric(other.artistValue) : artistValue.compareAlpha(other.artistValue);
		}

		public boolean equals(ArtistItems other)
		{
			return artistValue.equals(other.artistValue);
		}

		public IdentityString getArtistValue()
		{
			return artistValue;
		}

		public ItemList getItems()
		{
			return items;
		}

        public int getKey()
        {
            return artistValue.getKey();
        }
    }

	private abstract class Filter implements Comparable<Filter>	// used by FilterChain to select library subsets
	{
		protected int tag;
		protected IdentityString indexValue;
        protected IdentityString sortValue;
		protected String name;
		private boolean sortValueError;

		public abstract int compareTo(Filter other);

		public abstract String getName();

		public abstract boolean accept(Item item);

		public abstract boolean matches(int tag, IdentityString indexValue);

		public abstract boolean matches(int tag);

		public void setName(String name)
		{
			this.name = name;
		}

        public IdentityString getSortValue()
		{
			return sortValue;
		}

        /**
         * A new sort value is accepted only while sortValue is still the same object as
         * indexValue. Example: with both A, setting B gives B; a later C logs a warning, reverts
         * to A and sets sortValueError, after which every change is ignored.
         */
        public void setSortValue(IdentityString sortValue)
		{
			if (this.sortValue != sortValue && !sortValueError)
			{
				if (this.sortValue == indexValue)
					this.sortValue = sortValue;
				else
				{
					log.warning("Warning: sort value conflict for filter " + getName());
					this.sortValue = indexValue;
					sortValueError = true;
				}
			}
		}

        /**
         * Requires sortValue to be set.
         */
        public int getCollation()
        {
            return sortValue.getCollation();
        }
	}

	/**
	 * Ordered filters from the root down; the copying constructor builds a fresh list, so the
	 * parent chain is left unchanged.
	 */
	private class FilterChain
	{
		private ArrayList<Filter>	filters = new ArrayList<Filter>();

		public FilterChain()
		{
		}

		// this is constructed by adding a new filter to an existing chain
		public FilterChain(FilterChain other, Filter filter)
		{
			filters.addAll(other.filters);
			filters.add(filter);
		}

		/**
		 * True when any filter in the chain matches the tag and value.
		 */
		public boolean containsFilter(int tag, IdentityString indexValue)
		{
			for (int f = 0; f < filters.size(); f++)
			{
				if (filters.get(f).matches(tag, indexValue))
					return true;
			}

			return false;
		}

		public boolean containsFilter(int tag)
		{
			for (int f = 0; f < filters.size(); f++)
			{
				if (filters.get(f).matches(tag))
					return true;
			}

			return false;
		}
	}

	// this exception is thrown by container lookup methods to specify a specific action error
	private static class ActionException extends RuntimeException
	{
		private ActionError	error;

		/**
		 * Leaves error null, so callers reading getError must allow for it.
		 */
		public ActionException(String s)
		{
			super(s);
		}

		public ActionException(String s, ActionError error)
		{
			super(s);
			this.error = error;
		}

		public ActionError getError()
		{
			return error;
		}
	}

	// this interface encapsulates a view of the children of a tag container
	private interface ContainerView<T extends Contained>
	{
		T get(int index);
		int size();
		Contained childObject(String id);
		Container<? extends Contained> childContainer(String id);
	}

	private class TagContainer extends Container<Contained>
	{
		/**
		 * Each slot index stays -1 when the slot is absent, so it never equals a requested index
		 * in get.
		 */
		private int itemsIndex = -1;
		private int albumsIndex = -1;
		private int playlistsIndex = -1;
		private int untaggedIndex = -1;
		private int folderIndex = -1;
		private Filter filter;
		private ArrayList<Playlist> playlists;
		private ItemList parentItems;
		private FilterChain parentFilterChain;
		private ItemList items;
		private AlbumList albums;
		private ItemList nonAlbumItems;
		private ItemList untagged = new ItemList();
		private ArrayList<ArtistItems> artists;
		private FilterChain filterChain;
		private ArrayList<String> tagNames;
		private int numTagNames;
		/**
		 * When set, the view replaces the slot layout entirely for get and size.
		 */
		private ContainerView<? extends Contained> view;
		/**
		 * Number of fixed slots (albums, items, playlists) before the tag slots.
		 */
		private int itemsAlbums;
		/**
		 * 1 when an untagged slot exists, otherwise 0.
		 */
		private int untaggedSelection;
        private boolean hidden;
        private String artistRole;

		public TagContainer(String id, String parentId, String title, Filter filter, ArrayList<Playlist> playlists, ItemList parentItems, FilterChain parentFilterChain)
		{
			super(id, parentId, title);
			this.filter = filter;
			this.playlists = playlists;
			this.parentItems = parentItems;
			this.parentFilterChain = parentFilterChain;
		}

        /**
         * Populate the container.  However populate nothing if hidden.
         */
        public synchronized void populate(boolean populateTitleFolders)
        {
            // Synchronized so concurrent browses populate once. populated is set even when hidden,
            // so a hidden container stays empty with size 0.
            if (!populated)
            {
                if (populateTitleFolders)
                {
                    // Hiding is only checked when the id's last $-segment is exactly hctags.
                    int lastDollarIdx = id.lastIndexOf((int)'$');
                    if (lastDollarIdx != -1 && "hctags".equals(id.substring(lastDollarIdx + 1)))
                        hidden = isContentsHidden(parentID);
                }
                if (!hidden)
                    doPopulate();
                populated = true;
            }
        }

		private void doPopulate()
		{
			Item item;
			Map<CompleteAlbum,Album> albumMap = new HashMap<CompleteAlbum,Album>();
			int[] tagCount = new int[numIndexTags];
			ArrayList<Set<IdentityString>> tagValueSets = new ArrayList<Set<IdentityString>>();

			for (int t = 0; t < numIndexTags; t++)
				tagValueSets.add(new HashSet<IdentityString>());

            // The root reuses the precomputed library lists; other containers build their own from
            // the filtered parent items.
            if (this != rootContainer)
			{
                items = new ItemList();
                nonAlbumItems = new ItemList();
			}

			// get items/albums and tag stats from filtered parent items
			for (int i = 0; i < itemListSize(parentItems); i++)
			{
				item = parentItems.get(i);
				if (filter.accept(item))
				{
					// Items for which countTagsAndValues returns false go to the untagged list,
					// the root included.
					if (!item.countTagsAndValues(tagCount, tagValueSets))
						untagged.add(item);

					// Items sharing a CompleteAlbum key collect into one Album titled from that
					// key; grouping relies on CompleteAlbum equality and hashing.
					CompleteAlbum completeAlbumKey = item.getCompleteAlbum();
					if (this != rootContainer)
					{
						if (completeAlbumKey != null)
						{
							Album album = albumMap.get(completeAlbumKey);
							if (album == null)
							{
								albumMap.put(completeAlbumKey, album = new Album(completeAlbumKey.getIdentityTitle()));
							}
							album.add(item);
						}
						else
							nonAlbumItems.add(item);
                        items.add(item);
					}
				}
			}

			if (this != rootContainer)
			{
				// Albums keep hash-map order until sortAlbums is called.
				albums = new AlbumList(albumMap.values());
			}
			else
			{
				items = parentItems;
				// Transferred pre-calculated top level sets
				albums = allAlbums;
                nonAlbumItems = allNonAlbumItems;
			}

			if (playlists == null)
				playlists = new ArrayList<Playlist>();

			// A small non-root container shows albums and items directly, with no tag slots.
			if (this != rootContainer && (albumListSize(albums) <= listViewAlbums))
			{
				numTagNames = 0;
			}
			else	// include the tags whose values split the items
			{
				tagNames = new ArrayList<String>();

				for (int t = 0; t < numIndexTags; t++)
				{
					// A tag is kept when it occurs and its count is below distinct values times
					// item count; the long cast prevents int overflow. With 10 items, a count of
					// 10 and one distinct value, 10 < 10 fails; with two values, 10 < 20 passes.
					if (tagCount[t] > 0 && tagCount[t] < (long)tagValueSets.get(t).size() * itemListSize(items))
					{
						tagNames.add(indexTagNames.get(t));
					}
				}

				numTagNames = tagNames.size();
			}

			// filterChain exists only when tag slots exist; without it, tag lookups in get and
			// childContainer throw 701.
			if (numTagNames > 0)
			{
				filterChain = new FilterChain(parentFilterChain, filter);
			}
			else if (this != rootContainer && playlists.size() == 0)
			{
				// A single album with no loose items gets an album view if complete, otherwise its
				// items sorted in album order.
				if (albumListSize(albums) == 1 && itemListSize(nonAlbumItems) == 0)
				{
					if (albums.get(0).isComplete())
						view = new AlbumListView(id, parentID, "$albums", albums, nonAlbumItems, null, -1, false);
					else
					{
						CompleteAlbum complete = albums.get(0).getCompleteAlbum();
                        items.sortItems(ALBUM_ITEMS_COMPARATOR);
						view = new AlbumItemListView(id, parentID, "$albums$" + complete.getKey(), title, complete, items, getContainerClass());
					}
				}
				else if (albumListSize(albums) > 0)
				{
					albums.sortAlbums();
					// The flat item list is passed only when the album count exceeds the
					// threshold.
					ItemList listItems = albumListSize(albums) > listViewAlbums ? items : null;
					view = new AlbumListView(id, parentID, "$albums", albums, nonAlbumItems, listItems, -1, false);
				}
				else
					view = new ItemListView(id, parentID, "$items", items, -1, false);
			}

			// Example for the root with albums, items, playlists, two tag names and untagged
			// items: albums 0, items 1, playlists 2, itemsAlbums 3, tags 3 and 4, untagged 5,
			// folder 6, so size is 7.
			if (view == null)
			{
				if (albumListSize(albums) > 0) albumsIndex = 0;

				// A lone album with no loose items leaves out the items slot, so itemsAlbums is 1.
				if (albumListSize(albums) == 1 && itemListSize(nonAlbumItems) == 0)
					itemsAlbums = albumListSize(albums) > 0 ? 1 : 0;
				else
				{
					if (itemListSize(items) > 0) itemsIndex = albumsIndex + 1;
					itemsAlbums = (itemListSize(items) > 0 ? 1 : 0) + (albumListSize(albums) > 0 ? 1 : 0);
				}

				if (playlists.size() > 0)
				{
					// Playlists follow items or albums; if neither exists, albumsIndex -1 plus 1
					// puts playlists at 0.
					playlistsIndex = itemsIndex >= 0 ? itemsIndex + 1 : albumsIndex + 1;
					itemsAlbums++;
				}

				untaggedSelection = (untagged.size() > 0 && numTagNames > 0) ? 1 : 0;

				if (untaggedSelection == 1)
					untaggedIndex = itemsAlbums + numTagNames;

				if (this == rootContainer)
					folderIndex = itemsAlbums + numTagNames + untaggedSelection;

				log.debug("TagContainer: albumsIndex=" + albumsIndex + " itemsIndex=" + itemsIndex + " playlistsIndex=" + playlistsIndex + " untaggedIndex=" + untaggedIndex + " folderIndex=" + folderIndex);
			}
		}

		/**
		 * Each call builds a new child object; slots are tested in layout order, and any other
		 * index is read as a tag slot.
		 */
		public Contained get(int idx)
		{
            if (hidden)
                throw new ActionException("LansaLor: TagContainer contents hidden index out of bounds: " + idx, ACTION_ERROR_720);
			if (view != null)
				return view.get(idx);
			else if (idx == albumsIndex)
			{
				// Mirrors doPopulate's single-album case, linking the album directly instead of
				// through a one-entry list.
				if (albumListSize(albums) == 1 && itemListSize(nonAlbumItems) == 0)	// single album, return it directly
				{
					Album album = albums.get(0);
					CompleteAlbum complete = album.getCompleteAlbum();
                    int key = complete.getKey();
					if (album.isComplete())
						return new AlbumContainer(complete, id + "$*a" + key, id, false);
					else
                        return new AlbumItemList(album, id + "$albums$" + key, id, null);
				}
				else
				{
					AlbumListContainer container = new AlbumListContainer(albumListSize(albums) + " album" + (albumListSize(albums) > 1 ? "s" : ""), "$albums", id, albums, nonAlbumItems, -1);
					container.setUserAnnotation("albums");
					return container;
				}
			}
			else if (idx == itemsIndex)
			{
				ItemListContainer container = new ItemListContainer(itemListSize(items) + " item" + (itemListSize(items) > 1 ? "s" : ""), "$items", id, items, -1);
				container.setUserAnnotation("items");
				return container;
			}
			else if (idx == playlistsIndex)
				return new PlaylistListContainer(playlists.size() + " playlist" + (playlists.size() > 1 ? "s" : ""), "$playlists", id, playlists);
			else if (idx == untaggedIndex)
				return new ItemListContainer("[untagged]", "$untagged", id, untagged, -1);
			else if (idx == folderIndex)
				return new FolderContainer("[folder view]", id + "$folders", id, 0, playlists, items, 0, -1);
			else
			{
				// Tag slots start after the fixed slots: with itemsAlbums 3, index 4 reads
				// tagNames.get(1).
				String tagName = tagNames.get(idx - itemsAlbums);
				Integer tag = indexTagMap.get(tagName);
				if (tag != null && filterChain != null)
				{
					int t = tag;
					// Without an auto-selected value the child lists the tag's values; with one,
					// it drills straight into a container filtered to that value.
					if (autoSelect[t] == null)
						return new ValueContainer(indexTagDisplayNames.get(t), id + "$=" + tagName, id, items, filterChain, t);
					else	// automatically selected clause; drill in one level
					{
						ItemFilter filter = new ItemFilter(t, autoSelect[t], autoSelect[t]);
						TagContainer container = new TagContainer(indexTagDisplayNames.get(t), id + "$=" + tagName, id, filter, null, items, filterChain);
						container.setUpnpClassDefault(getTagUpnpClass(t));
						if (isArtistRole(t))
							container.setArtistRole(indexTagNames.get(t));
						return container;
					}
				}
				else
					throw new ActionException("LansaLor: " + id + "$=" + tagName + " isn't a valid object", ACTION_ERROR_701);
			}
		}
		
		/**
		 * Must match the layout set in doPopulate; with a folder slot, that slot is always last.
		 */
		public int size()
		{
            if (hidden)
                return 0;
			else if (view != null)
				return view.size();
			else if (folderIndex != -1)
				return folderIndex + 1;
			else
				return itemsAlbums + numTagNames + untaggedSelection;
		}

		public Contained childObject(String objectID)
		{
			return childContainer(objectID);
		}

		/**
		 * Looks children up by id segment: plain names for fixed slots, "=" plus a tag name for
		 * tag slots, and ":" names for search lists. An unknown id gives 710, while an unusable
		 * tag gives 701.
		 */
		public Container<? extends Contained> childContainer(String objectID)
		{
			if ("albums".equals(objectID))
			{
				AlbumListContainer container = new AlbumListContainer(albumListSize(albums) + " album" + (albumListSize(albums) > 1 ? "s" : ""), "$albums", id, albums, nonAlbumItems, -1);
				container.setUserAnnotation("albums");
				return container;
			}
			else if ("items".equals(objectID))
			{
				ItemListContainer container = new ItemListContainer(itemListSize(items) + " item" + (itemListSize(items) > 1 ? "s" : ""), "$items", id, items, -1);
				container.setUserAnnotation("items");
				return container;
			}
			else if ("playlists".equals(objectID))
				return new PlaylistListContainer(playlists.size() + " playlist" + (playlists.size() > 1 ? "s" : ""), "$playlists", id, playlists);
			else if ("untagged".equals(objectID))
				return new ItemListContainer("[untagged]", "$untagged", id, untagged, -1);
			else if ("folders".equals(objectID))
				return new FolderContainer("[folder view]", id + "$folders", id, 0, playlists, items, 0, -1);
			else if (objectID.charAt(0) == '=')
			{
				Integer tag = indexTagMap.get(objectID.substring(1));
				if (tag != null && filterChain != null)
				{
					int t = tag;
					if (autoSelect[t] == null)
						return new ValueContainer(indexTagDisplayNames.get(t), id + "$" + objectID, id, items, filterChain, t);
					else	// automatically selected clause; drill in one level
					{
						ItemFilter filter = new ItemFilter(t, autoSelect[t], autoSelect[t]);
						TagContainer container = new TagContainer(indexTagDisplayNames.get(t), id + "$" + objectID, id, filter, null, items, filterChain);
						container.setUpnpClassDefault(getTagUpnpClass(t));
						if (isArtistRole(t))
							container.setArtistRole(indexTagNames.get(t));
						return container;
					}
				}
				else
					throw new ActionException("LansaLor: " + id + "$" + objectID + " isn't a valid object", ACTION_ERROR_701);
			}
			else if (":albums".equals(objectID))
				return new AlbumSearchContainer("Album search list", "$:albums", id, albums);
			else if (":items".equals(objectID))
				return new ItemSearchContainer("Item search list", "$:items", id, items, playlists, SORTABLE_ALBUM_ITEMS_COMPARATOR);
			else if (":playlists".equals(objectID))
				return new PlaylistSearchContainer("Playlist search list", "$:playlists", id, playlists);
			else if (":artists".equals(objectID))
			{
				// Artist grouping is computed lazily on the first artist search.
				populateArtists();
				return new ArtistSearchContainer("Artist search list", "$:artists", id, artists, items, playlists);
			}
			else
				throw new ActionException("LansaLor: " + id + "$" + objectID + " isn't a valid object", ACTION_ERROR_710);
		}

		public void getDIDL(StringBuilder result, String filterCriteria, String sortCriteria)
		{
			log.debug("TagContainer.getDIDL: title=" + title + " view=" + view);
			// An album item list view renders its own DIDL; everything else uses the inherited
			// rendering.
			if (view != null && view instanceof AlbumItemListView)
				((AlbumItemListView)view).getDIDL(result, filterCriteria, sortCriteria);
			else
				super.getDIDL(result, filterCriteria, sortCriteria);
		}

        protected void appendContainerDIDL(StringBuilder result)
        {
            // Set for containers reached through an artist-role tag, so the title is emitted as an
            // upnp:artist element with that role, XML-escaped.
            if (artistRole != null)
                append(result, "<upnp:artist role=\"", artistRole, "\">", xmlEscape(title), "</upnp:artist>");
        }

		public void setArtistRole(String role)
		{
			artistRole = role;
		}

		/**
		 * Synchronized so the artist list is built once and then reused.
		 */
		private synchronized void populateArtists()
		{
			if (artists == null)
				artists = doPopulateArtists(items);
		}
	}
}
