/*
 * Builds a browsable tree of media containers. A TagContainer filters its parent's items, groups
 * them into albums and counts which index tags vary among them. It then exposes either one fixed
 * list view or a folder of entries: albums, items, playlists, untagged items, a folder view and
 * one value container per varying tag. Containers fill themselves once, under a lock, in populate,
 * and get, size and childObject read the fields populate sets. A child id is its parent id plus
 * "$" and a key, and childObject turns that key back into an object. ShowTagView and HideContents
 * use a versioned state so a client can hide a tag subtree, and failures surface as
 * ActionException carrying one of the error codes.
 */
package com.lansalor;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.midaza.Component;
import org.midaza.Log;
import org.midaza.PropertyCallback;
import org.solnonix.net.device.ActionError;

public class Server implements Component, PropertyCallback {

	/**
	 * Error codes carried by ActionException: 701 for a key that names no object, 710 for an
	 * object that is not a container, and 720 for an out-of-range index or an unsupported call.
	 */
	public static final ActionError ACTION_ERROR_701 = new ActionError("No such object", 701);
	public static final ActionError ACTION_ERROR_710 = new ActionError("No such container", 710);
	public static final ActionError ACTION_ERROR_720 = new ActionError("Cannot process the request", 720);

	private final AlbumItemsComparator ALBUM_ITEMS_COMPARATOR = new AlbumItemsComparator();
	/**
	 * Marker entries appended after the real entries of a non-root container's item lists and
	 * album list; the code sizes those lists with itemListSize and albumListSize rather than
	 * size().
	 */
	private Item ITEMS_UNSORTED;
	private CompleteAlbum ALBUMS_UNSORTED;

	private Log log;

	/**
	 * The name and display-name lists are indexed by tag index; indexTagMap maps a tag name back
	 * to that index, and numIndexTags sizes the per-tag count arrays in doPopulate.
	 */
	private ArrayList<String> indexTagNames, indexTagDisplayNames;
	private int numIndexTags;
	private Map<String, Integer> indexTagMap;

	private ArrayList<Album> allAlbums;
	private ArrayList<Item> allNonAlbumItems;
	private TagContainer rootContainer;

	private boolean showExtras;
	/**
	 * Album-count threshold: above it a non-root container offers tag folders, and its album list
	 * view also receives the item list.
	 */
	private int listViewAlbums;

	/**
	 * Accepts every item but matches no tag key, so it narrows nothing and adds nothing to
	 * FilterChain lookups; the tag-view root uses it as its filter.
	 */
	private class NullFilter extends Filter {

		private NullFilter() {}

		public boolean equals(Filter rh) { return rh instanceof NullFilter; }
		public int compareTo(Filter rh) {
			if (rh == null) throw new NullPointerException("can't compare null");
			if (equals(rh)) return 0;
			// Against any other filter type the order is decided by comparing class names.
			return getClass().getName().compareTo(rh.getClass().getName());
		}

		public String getName() { return name != null ? name : "(null)"; }
		public boolean accept(Item item) { return true; }
		public boolean matches(int key, IdentityString value) { return false; }
		public boolean matches(int key) { return false; }
	}

	/** Filters applied at various levels in the tree of TagContainers  */
	private class FilterChain {
		private ArrayList<Filter> filters = new ArrayList<Filter>();

		public FilterChain() {}

		/**
		 * Copies the parent's filters and then appends this level's filter, so each chain holds
		 * every filter from the top down to its own level in order.
		 */
		public FilterChain(FilterChain parent, Filter filter) {
			filters.addAll(parent.filters);
			filters.add(filter);
		}

		/**
		 * True if any filter in the chain matches the key and value; an empty chain never matches.
		 */
		public boolean containsFilter(int key, IdentityString value) {
			for (int i = 0; i < filters.size(); i++) {
				if (filters.get(i).matches(key, value)) return true;
			}
			return false;
		}

		public boolean containsFilter(int key) {
			for (int i = 0; i < filters.size(); i++) {
				if (filters.get(i).matches(key)) return true;
			}
			return false;
		}
	}

	/**
	 * Unchecked, so it can leave get and childObject without being declared; the one-argument
	 * constructor leaves the error null.
	 */
	private static class ActionException extends RuntimeException {
		private ActionError error;

		public ActionException(String message) { super(message); }
		public ActionException(String message, ActionError error) { super(message); this.error = error; }
		public ActionError getError() { return error; }
	}

	private abstract class Contained {
	
		protected String title, id, parentID;
	
		public Contained(String title, String id, String parentID) {
			this.title = title;
			this.id = id;
			this.parentID = parentID;
		}

		public String getID() { return id; }
		public String getTitle() { return title; }
		/**
		 * Looks the parent up by id on every call rather than keeping a reference.
		 */
		public Container<? extends Contained> getParent() { return findContainer(parentID); }
		/**
		 * Fails with 720 by default; only a type that overrides this yields a sortable item.
		 */
		public Item getSortableItem() { throw new ActionException("LansaLor: getSortableItem not supported for container " + id, ACTION_ERROR_720); }

		public abstract void getDIDL(StringBuilder didl, String aFilterChain, String filter);
	}

	private class ContainerState {
		private int updateID;

		public int getUpdateID() { return updateID; }
		public void setUpdateID(int updateID) { this.updateID = updateID; }
	}

	private class ContentsHiddenState extends ContainerState {
		private int stateVersion;

		private ContentsHiddenState() {}

		/**
		 * Contents count as hidden when the version a caller holds is older than this state's
		 * version. For example, after one increment from 0 the version is 1, so version "0" is
		 * hidden and "1" is not.
		 */
		public boolean isContentsHidden(int containerStateVersion) {
			return containerStateVersion < stateVersion;
		}

		public void incrementVersion() { stateVersion++; }
		public int getVersion() { return stateVersion; }
	}

    private class HideContents extends Container<ContainerItem> {

    	public HideContents(String id, String parentId) {
    		super(">> Hide Contents", id, parentId);
    	}

    	public synchronized void populate(boolean checkHiddenContents) {
    		if (!populated) {
    			// For an id ending in "$hide.3" the text after the last '.' is "3", the version
    			// the client saw when it listed the parent.
    			String versionStr = id.substring(id.lastIndexOf('.') + 1);
    			log.debug("hiding contents in container " + parentID);
    			// The populated flag makes this side effect on the parent run once per
    			// HideContents object.
    			findContainer(parentID).hideContents(versionStr);
    			populated = true;
    		}
    	}

    	public ContainerItem get(int index) { throw new ActionException("LansaLor: HideContents index out of bounds: " + index, ACTION_ERROR_720); }
    	/**
    	 * The entry shows no children; its only job is the side effect in populate.
    	 */
    	public int size() { return 0; }

    	public Contained childObject(String key) { return childContainer(key); }
    	public Container<? extends Contained> childContainer(String key) { throw new ActionException("LansaLor: " + id + "$" + key + " isn't a valid object", ACTION_ERROR_701); }
    }

    private interface ContainerView<T extends Contained> {
    	T get(int index);
    	int size();
    	Contained childObject(String key);
    	Container<? extends Contained> childContainer(String key);
    }

    private class ShowTagView extends Container<Contained> {

        private String folderName;
        private ArrayList<Playlist> playlists;
        private ArrayList<Item> items;

        public ShowTagView(String id, String parentId, String folderName, ArrayList<Playlist> playlists, ArrayList<Item> items) {
        	super(">> Tag View", id, parentId);
    		this.folderName = folderName;
    		this.playlists = playlists;
    		this.items = items;
        }

        /**
         * Gives this container a state that carries a version counter, which hideContents and
         * isContentsHidden work on.
         */
        protected ContainerState createContainerState() { return new ContentsHiddenState(); }

        public Contained get(int index) {
        	// Both child ids embed the current state version, which a later populate of the tag
        	// child compares to decide whether it is hidden.
        	if (index == 0) return new HideContents(id + "$hide." + getStateVersion(), id);
        	if (index == 1) return new TagContainer(folderName, id + "$tags." + getStateVersion(), id, new NullFilter(), playlists, items, new FilterChain());
        	throw new ActionException("LansaLor: ShowTagView index out of bounds: " + index, ACTION_ERROR_720);
        }

        public int size() { return 2; }

        public Contained childObject(String key) { return childContainer(key); }

        public Container<? extends Contained> childContainer(String key) {
        	// The child is rebuilt from the key prefix alone, so any version suffix is accepted
        	// here and judged later in populate.
        	if (key.startsWith("hide.")) return new HideContents(id + "$" + key, id);
        	if (key.startsWith("tags.")) return new TagContainer(folderName, id + "$" + key, id, new NullFilter(), playlists, items, new FilterChain());
        	throw new ActionException("LansaLor: " + id + "$" + key + " isn't a valid object", ACTION_ERROR_701);
    	}
    }

	/**
	 * Filters its parent's items with one filter and decides a layout in doPopulate; until
	 * populate runs, view and the index fields keep their defaults.
	 */
	private class TagContainer extends Container<Contained> {

		private Filter filter;
		private ArrayList<Playlist> playlists;
		private ArrayList<Item> parentItems;
		private FilterChain parentFilterChain;
		private ArrayList<Item> items;
		private ArrayList<Album> albums;
		private ArrayList<Item> nonAlbumItems;
		private ArrayList<Item> untagged = new ArrayList<Item>();
		private ArrayList<ArtistItems> artists;
		private FilterChain filterChain;
		private ArrayList<String> tagNames;
		private int numTagNames;

		/**
		 * Set when the contents are shown as a flat list; when set, get, size and non-search
		 * childObject calls go to it instead of the folder layout.
		 */
		private ContainerView<? extends Contained> view;

		/**
		 * Count of the leading special entries (items, albums and playlists combined); tag value
		 * folders start at this index.
		 */
		private int itemsAlbums;
		private int untaggedSelection;

		// for each entry type, -1 means it's not present
		private int itemsIndex = -1;
		private int albumsIndex = -1;
		private int playlistsIndex = -1;
		private int untaggedIndex = -1;
		private int folderIndex = -1;

		/**
		 * Set in populate when the parent reports the version in this id as hidden; get then
		 * throws and size reports 0.
		 */
		private boolean hidden;

		public TagContainer(String title, String id, String parentID, Filter filter,
		                    ArrayList<Playlist> playlists, ArrayList<Item> parentItems, FilterChain parentFilterChain) {
			super(title, id, parentID);
			this.filter = filter;
			this.playlists = playlists;
			this.parentItems = parentItems;
			this.parentFilterChain = parentFilterChain;
		}

		/**
		 * Only checks hiding when asked and when the id ends in a "$tags." key; other ids are
		 * never hidden.
		 */
		public synchronized void populate(boolean checkHiddenContents) {
			if (!populated) {
				if (checkHiddenContents) {
					int dollarIndex = id.lastIndexOf('$');
					if (dollarIndex != -1 && id.substring(dollarIndex + 1).startsWith("tags.")) {
			    		// The offset of 6 skips "$tags.", so "x$tags.3" yields "3" as the version
			    		// to test.
			    		hidden = findContainer(parentID).isContentsHidden(id.substring(dollarIndex + 6));
					}
				}

				if (!hidden) doPopulate();

				populated = true;
			}
		}

		/**
		 * Builds the album map and per-tag counts in one pass over the parent's items, then
		 * decides which tags vary and picks either a list view or folder indexes.
		 */
		private void doPopulate() {
    		Map<CompleteAlbum, Album> albumMap = new HashMap<CompleteAlbum, Album>();
    		// countValues holds the distinct values seen per tag; together with countTags it
    		// decides below whether a tag varies.
    		int[] countTags = new int[numIndexTags];  // number of times each tag has a value in these items
    		ArrayList<Set<IdentityString>> countValues = new ArrayList<Set<IdentityString>>();
    		for (int i = 0; i < numIndexTags; i++) countValues.add(new HashSet<IdentityString>());

    		// put each item into albums, and populate tag counts and tag values
    		if (this != rootContainer) {
    			// The root reuses the shared item, album and non-album lists instead of building
    			// its own copies.
    			items = new ArrayList<Item>();
    			nonAlbumItems = new ArrayList<Item>();
    		}

			for (int i = 0; i < itemListSize(parentItems); i++) {
    			Item item = parentItems.get(i);
    			if (filter.accept(item)) {
        			// Items that report no tag are kept aside for the untagged entry.
        			boolean tagged = item.countTagsAndValues(countTags, countValues);
        			if (!tagged) untagged.add(item);

        			CompleteAlbum album = item.getCompleteAlbum();
	    			if (this != rootContainer) {
	                    if (album != null) {
	            			// Items of the same complete album land in one Album through the map,
	            			// so that album's items are grouped however they are spread through
	            			// the list.
	            			Album a = albumMap.get(album);
	            			if (a == null) {
	            				a = new Album(album.getIdentityTitle());
	            				albumMap.put(album, a);
	            			}
	            			a.add(item);
	                    } else {
	        				nonAlbumItems.add(item);
	            		}
	    				items.add(item);
	    			}
    			}
    		}
    		if (this != rootContainer) {
    			// append the unsorted markers
    			items.add(ITEMS_UNSORTED);
    			// The markers are appended last so they follow the real albums and items.
    			albums = new ArrayList<Album>(albumMap.values());
    			albums.add(ALBUMS_UNSORTED);
    			nonAlbumItems.add(ITEMS_UNSORTED);
    		} else {
    			items = parentItems;
    			albums = allAlbums;
    			nonAlbumItems = allNonAlbumItems;
    		}

    		// Lets later code call playlists.size() without a null check.
    		if (playlists == null) playlists = new ArrayList<Playlist>();

    		// tag selection folders only at the root or when there are too many albums for a list view
    		if (this == rootContainer || albumListSize(albums) > listViewAlbums) {
    			tagNames = new ArrayList<String>();
    			// A tag is kept when it is present but not the same on all items. With 10 items
    			// all carrying one genre, 10 < 1*10 fails and the tag is dropped; two distinct
    			// values give 10 < 20, and a tag on only 5 of the items gives 5 < 10, and both are
    			// kept. The long cast keeps the product from overflowing int.
    			for (int i = 0; i < numIndexTags; i++) {
    				if (countTags[i] > 0) {  // if tag is present
    					// if tag is different for *some* items
    					if (countTags[i] < countValues.get(i).size() * (long)itemListSize(items))  {
    						tagNames.add(indexTagNames.get(i));
    					}
    				}
    			}
    			numTagNames = tagNames.size();
    		}

    		// with no varying tags, show the contents as a list view
    		if (numTagNames > 0) {
    			// Child value containers get this chain, which extends the parent's chain with
    			// this level's filter.
    			filterChain = new FilterChain(parentFilterChain, filter);
    		}
    		else if (this != rootContainer && playlists.size() == 0) {
    			// A single album with no loose items is shown directly: as an album list if
    			// complete, otherwise as its own items sorted with the album comparator.
    			if (albumListSize(albums) == 1 && itemListSize(nonAlbumItems) == 0) {
    				Album album = albums.get(0);
    				if (album.isComplete()) {
    					view = new AlbumListView(id, parentID, albums, nonAlbumItems, null, -1, false);
    				} else {
    					sortItemList(items, ALBUM_ITEMS_COMPARATOR);
    					view = new AlbumItemListView(id, parentID, title, album.getCompleteAlbum(), items, getContainerClass());
    				}
    			} else if (albumListSize(albums) > 0) {
    				sortAlbumList(albums);
					// The album view receives the item list only when the album count exceeds the
					// threshold; otherwise it gets null.
					ArrayList<Item> showProgressItems = albumListSize(albums) > listViewAlbums ? items : null;
    				view = new AlbumListView(id, parentID, albums, nonAlbumItems, showProgressItems, -1, false);
    			} else {
    				// With no albums at all, the container is a plain item list.
    				view = new ItemListView(id, parentID, items, -1, false);
    			}
    		}

    		// folder view containers and special entries (albums, items, playlists, untagged)
    		if (view == null) {
    			// In the folder layout the albums entry always comes first when there are albums.
    			if (albumListSize(albums) > 0) albumsIndex = 0;
    			if (albumListSize(albums) == 1 && itemListSize(nonAlbumItems) == 0) {
    				itemsAlbums = albumListSize(albums) > 0 ? 1 : 0;
    			} else {
    				// Example: albums, items and playlists all present give albumsIndex 0,
    				// itemsIndex 1, playlistsIndex 2 and itemsAlbums 3; two varying tags sit at 3
    				// and 4, untagged at 5, and at the root the folder view at 6.
    				if (itemListSize(items) > 0) itemsIndex = albumsIndex + 1;
    				// itemsAlbums is used in get/childObject instead of albumsIndex
    				itemsAlbums = (itemListSize(items) > 0 ? 1 : 0) +
    				              (albumListSize(albums) > 0 ? 1 : 0);
    			}
    			if (playlists.size() > 0) {
    				// Playlists follow the items entry if there is one, else the albums entry;
    				// with neither, albumsIndex is -1 and playlists land at 0.
    				playlistsIndex = itemsIndex >= 0 ? itemsIndex + 1 : albumsIndex + 1;
    				itemsAlbums++;
    			}
    			untaggedSelection = (untagged.size() > 0) && (numTagNames > 0) ? 1 : 0;
    			// The untagged entry is offered only when tag folders exist.
    			if (untaggedSelection == 1) untaggedIndex = itemsAlbums + numTagNames;
    			if (this == rootContainer) folderIndex = itemsAlbums + numTagNames + untaggedSelection;
    			log.debug("TagContainer: albumsIndex=" + albumsIndex + " itemsIndex=" + itemsIndex + " playlistsIndex=" + playlistsIndex + " untaggedIndex=" + untaggedIndex + " folderIndex=" + folderIndex);
    		}

		}

		public Contained get(int index) {
			// Index lookups go to the view if there is one, then match each special index;
			// anything else is taken as a tag folder offset by itemsAlbums.
			if (hidden) throw new ActionException("LansaLor: TagContainer contents hidden index out of bounds: " + index, ACTION_ERROR_720);

			if (view != null) {
				return view.get(index);
			} else if (index == albumsIndex) {
				if (albumListSize(albums) == 1 && itemListSize(nonAlbumItems) == 0) {
					Album album = albums.get(0);
					if (album.isComplete()) {
						return new AlbumContainer(album.getCompleteAlbum(), id + "$albums", id, false);
					} else {
						return new AlbumItemList(album, id + "$albums", id);
					}
				} else {
					return new AlbumListContainer(albumListSize(albums) + " album" + (albumListSize(albums) > 1 ? "s" : ""), "$albums", id, albums, nonAlbumItems, -1);
				}
			} else if (index == itemsIndex) {
				return new ItemListContainer(itemListSize(items) + " item" + (itemListSize(items) > 1 ? "s" : ""), "$items", id, items, -1);
			} else if (index == playlistsIndex) {
				return new PlaylistListContainer("" + playlists.size() + " playlist" + (playlists.size() > 1 ? "s" : ""), "$playlists", id, playlists);
			} else if (index == untaggedIndex) {
				return new ItemListContainer("[untagged]", "$untagged", id, untagged, -1);
			} else if (index == folderIndex) {
				return new FolderContainer("[folder view]", id + "$folders", id, 0, playlists, items, 0, -1);
			} else {
				// child tag
    			String tagName = tagNames.get(index - itemsAlbums);
    			// A tag name not in indexTagMap, or a container with no varying tags, gives error
    			// 701.
    			Integer tagIndex = indexTagMap.get(tagName);
	    		if (tagIndex == null || filterChain == null) {
	    			throw new ActionException("LansaLor: " + id + "$:" + tagName + " isn't a valid object", ACTION_ERROR_701);
	    		}
	    		int key = tagIndex;
	    		return new ValueContainer(indexTagDisplayNames.get(key), id + "$:" + tagName, id, items, filterChain, key);
			}
		}

		public int size() {
			// Size mirrors the index layout: the folder view is last when present, otherwise
			// special entries, tags and untagged.
			if (hidden) return 0;
			if (view != null) {
				return view.size();
			} else {
				if (folderIndex != -1) {
					return folderIndex + 1;
				} else {
					return itemsAlbums + numTagNames + untaggedSelection;
				}
			}
		}

		public Contained childObject(String key) {
			// Keys starting with '?' always reach the search containers below, even when a list
			// view is in use.
			if (view != null && key.charAt(0) != '?') {
				return view.childObject(key);
			} else if ("albums".equals(key)) {
				if (albumListSize(albums) == 1 && itemListSize(nonAlbumItems) == 0) {
					Album album = albums.get(0);
    				if (album.isComplete()) {
						return new AlbumContainer(album.getCompleteAlbum(), id + "$albums", id, false);
    				} else {
    					return new AlbumItemList(album, id + "$albums", id);
    				}
    			} else {
    				return new AlbumListContainer(albumListSize(albums) + " album" + (albumListSize(albums) > 1 ? "s" : ""), "$albums", id, albums, nonAlbumItems, -1);
    			}
			} else if ("items".equals(key)) {
				return new ItemListContainer(itemListSize(items) + " item" + (itemListSize(items) > 1 ? "s" : ""), "$items", id, items, -1);
			} else if ("playlists".equals(key)) {
				return new PlaylistListContainer("" + playlists.size() + " playlist" + (playlists.size() > 1 ? "s" : ""), "$playlists", id, playlists);
			} else if ("untagged".equals(key)) {
				return new ItemListContainer("[untagged]", "$untagged", id, untagged, -1);
			} else if ("folders".equals(key)) {
				return new FolderContainer("[folder view]", id + "$folders", id, 0, playlists, items, 0, -1);
			} else if (key.charAt(0) == ':') {
	    			Integer tagIndex = indexTagMap.get(key.substring(1));
		    		if (tagIndex == null || filterChain == null) {
		    			throw new ActionException("LansaLor: " + id + "$" + key + " isn't a valid object", ACTION_ERROR_701);
		    		}
		    		int index = tagIndex;
		    		return new ValueContainer(indexTagDisplayNames.get(index), id + "$" + key, id, items, filterChain, index);

			} else if ("?albums".equals(key)) {
				return new AlbumSearchContainer("Album search list", "$?albums", id, albums);
			} else if ("?items".equals(key)) {
				return new ItemSearchContainer("Item search list", "$?items", id, items, playlists, false);
			} else if ("?playlists".equals(key)) {
				return new PlaylistSearchContainer("Playlist search list", "$?playlists", id, playlists);
			} else if ("?artists".equals(key)) {
				// The artist list is built on first use and then reused.
				populateArtists();
				return new ArtistSearchContainer("Artist search list", "$?artists", id, artists);
			}
			throw new ActionException("LansaLor: " + id + "$" + key + " isn't a valid object", ACTION_ERROR_701);
		}

		public Container<? extends Contained> childContainer(String key) {
			Contained object = childObject(key);
			// Only container-typed children qualify; any other object gives error 710.
			if (object instanceof Container<?>) return (Container<? extends Contained>)object;
			throw new ActionException("LansaLor: " + id + "$" + key + " isn't a valid container", ACTION_ERROR_710);
		}

    	public void getDIDL(StringBuilder didl, String a, String f) {
    		// An album item view writes its own container element with album metadata, so it is
    		// used instead of the default.
    		if (view != null && view instanceof AlbumItemListView) {
    			((AlbumItemListView)view).getDIDL(didl, a, f);
    		} else {
				super.getDIDL(didl, a, f);
    		}
    	}

		private synchronized void populateArtists() {
			if (artists == null) artists = doPopulateArtists(items);
		}
    }

    /**
     * Lists one album's items, optionally preceded by a ShowCompleteAlbum entry when showExtras is
     * on.
     */
    private class AlbumItemListView implements ContainerView<Contained> {

        private String id, parentID;
        private String title;
        private CompleteAlbum album;
		private ArrayList<Item> items;
		private String containerClass;
    	private ArrayList<ArtistItems> artists;

		public AlbumItemListView(String id, String parentID, String title, CompleteAlbum album,
				                 ArrayList<Item> items, String containerClass) {
			this.id = id;
			this.parentID = parentID;
			this.title = title;
			this.album = album;
			this.items = items;
			this.containerClass = containerClass;
		}

		public Contained get(int index) {
			// With showExtras on, index 0 is the extra entry and items shift by one: index 3
			// returns item 2. With it off, indexes map straight to items.
			int itemIndex = showExtras ? index - 1 : index;
			if (itemIndex == -1) {  // index will be 0
				return new ShowCompleteAlbum(id + "$showca", id, album);
			} else {
				// The child is built with the view index, not the item index.
				return items.get(itemIndex).createContainerItem(id, index, null);
			}
		}

		public int size() {
			return (showExtras ? 1 : 0) + itemListSize(items);
		}

		public Contained childObject(String key) {
			if ("showca".equals(key)) {
				return new ShowCompleteAlbum(id + "$" + key, id, album);
			} else if ("?albums".equals(key)) {
				// Wraps all listed items in one temporary Album titled from the complete album, so
				// album search sees them as one album.
				ArrayList<Album> tempAlbums = new ArrayList<Album>();
				Album al = new Album(album.getIdentityTitle());
				al.addAll(items);
				tempAlbums.add(al);
				return new AlbumSearchContainer("Album search list", "$?albums", id, tempAlbums);
			} else if ("?items".equals(key)) {
				return new ItemSearchContainer("Item search list", "$?items", id, items, null, true);
			} else if ("?playlists".equals(key)) {
				return new NullSearchContainer("Playlist search list", "$?playlists", id);
			} else if ("?artists".equals(key)) {
				populateArtists();
				return new ArtistSearchContainer("Artist search list", "$?artists", id, artists);
			}

			try {
				// Any key that is not a named entry is turned into an index; an out-of-range index
				// is reported as error 701.
				return get(keyToIndex(key, id));
			} catch (IndexOutOfBoundsException e) {
				throw new ActionException("LansaLor: " + id + "$" + key + " isn't a valid object", ACTION_ERROR_701);
			}
		}

		public Container<? extends Contained> childContainer(String key) {
			Contained object = childObject(key);
			if (object instanceof Container<?>) return (Container<? extends Contained>)object;
			throw new ActionException("LansaLor: " + id + "$" + key + " isn't a valid container", ACTION_ERROR_710);
		}

    	public void getDIDL(StringBuilder sb, String a, String filter) {
			// childCount comes from size(), so it includes the extra entry when showExtras is on.
			append(sb, "<container id=\"", id, "\" parentID=\"", parentID);
			append(sb, "\" childCount=\"", Integer.toString(size()), "\" restricted=\"1\" searchable=\"1\">");
			writeAlbumDIDL(sb, a, album);
			append(sb, "<upnp:class>", containerClass, "</upnp:class>");
			sb.append("</container>");
    	}
    	
		private synchronized void populateArtists() {
			if (artists == null) artists = doPopulateArtists(items);
		}
    }

    /**
     * Wraps an AlbumItemListView around one album's items and forwards every lookup to it.
     */
    private class AlbumItemList extends Container<Contained> {
        private ArrayList<Item> items;
        private AlbumItemListView view;

    	public AlbumItemList(Album album, String id, String parentId) {
    		super(album.getTitle(), id, parentId);
    		items = album.getItems();
    		// The view keeps the same list reference as the items field, so the sort in populate
    		// changes the order the view returns.
    		view = new AlbumItemListView(id, parentId, title, album.getCompleteAlbum(), items, getContainerClass());
        }

        public synchronized void populate(boolean checkHiddenContents) {
           	if (!populated) {
           		// Sorts in place once; a null item list is left unsorted.
           		if (items != null) Collections.sort(items, ALBUM_ITEMS_COMPARATOR);
           		populated = true;
        	}
        }

        public Contained get(int index) { return view.get(index); }
    	public int size() { return view.size(); }
    	public Contained childObject(String key) { return view.childObject(key); }
    	public Container<? extends Contained> childContainer(String key) { return view.childContainer(key); }
    	public void getDIDL(StringBuilder sb, String a, String filter) { view.getDIDL(sb, a, filter); }
    }

}
