package com.lansalor;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.Lock;

import org.midaza.Component;
import org.midaza.Log;
import org.midaza.PropertyCallback;
import org.midaza.PropertyListener;
import org.solnonix.net.device.ActionError;

/**
 * Serves as a component, a property callback and a property listener; containers are built as
 * inner classes so they share the index tag tables and the recent-item maps held here.
 */
public class Server implements Component, PropertyCallback, PropertyListener {

  private static final ActionError ACTION_ERROR_701 = new ActionError("No such object", 701);

  private final AlbumItemsComparator ALBUM_ITEMS_COMPARATOR = new AlbumItemsComparator();

  private Log log;
  private ArrayList<String> indexTagNames;
  private ArrayList<String> indexTagDisplayNames;
  private ArrayList<Integer> indexTagFromDisplay;
  private int numIndexTags;
  private int recentlyAddedIndex;
  private int recentlyPlayedIndex;

  private AlbumList allAlbums;
  private ItemList allNonAlbumItems;

  private TagContainer rootContainer;

  private int listViewAlbums;

  private LastItemsMap lastAddedItems;
  private Lock lastAddedReadLock;
  private LastItemsMap lastPlayedItems;
  private Lock lastPlayedReadLock;

  /**
   * List of items that remembers the comparator it was last sorted with, so a repeated sort with
   * the same comparator is skipped.
   */
  private class ItemList extends ArrayList<Item> {

    private Comparator<Item> sortComparator;

    @Override
    public boolean add(Item item) {

      // Any addition may break the order, so the next sortItems call must sort again.
      if (sortComparator != null) sortComparator = null;

      return super.add(item);
    }

    public synchronized void sortItems(Comparator<Item> comparator) {
     
      // Compared by identity: a different comparator object always forces a sort, even if it
      // orders the same way.
      if (comparator == sortComparator) return;
     
      Collections.sort(this, comparator);	
      sortComparator = comparator;      
    }

    public Item find(int index) {

      return get(index);
    }    
  }

  /**
   * List of albums that remembers whether it is sorted and by what; a null sortComparator with
   * sorted set means natural order.
   */
  private class AlbumList extends ArrayList<Album> {

    private boolean sorted;
    private Comparator<Album> sortComparator;

    public AlbumList() {
    }

    public AlbumList(Collection<? extends Album> albums) {
      super(albums);
    }

    @Override
    public synchronized boolean add(Album album) {

      if (sorted) sorted = false;

      return super.add(album);
    }

    public synchronized void sortAlbums() {

      // Re-sorts if unsorted or if the last sort used an explicit comparator instead of natural
      // order.
      if (!sorted || sortComparator != null) {
	Collections.sort(this);
	sorted = true;
	sortComparator = null;
      }
    }

    public synchronized void sortAlbums(Comparator<Album> comparator) {

      if (!sorted || comparator != sortComparator) {
	Collections.sort(this, comparator);
	sorted = true;
	sortComparator = comparator;
      }
    }

    public Album find(int index) {

      return get(index);
    }
  }

  private class FilterChain {

    private ArrayList<Filter> filters;
      
    public FilterChain() {
      filters = new ArrayList<Filter>();
    }

    /**
     * Builds a new chain from the parent's filters plus one more, so the parent chain is never
     * changed.
     */
    public FilterChain(FilterChain parent, Filter filter) {
      this();
      filters.addAll(parent.filters);
      filters.add(filter);
    }

    public boolean containsFilter(int tagIndex, IdentityString value) {

      for (int i = 0; i < filters.size(); i++) {
	if (filters.get(i).matches(tagIndex, value)) return true;
      }

      return false;
    }

    public boolean containsFilter(int tagIndex) {

      for (int i = 0; i < filters.size(); i++) {
	if (filters.get(i).matches(tagIndex)) return true;
      }

      return false;
    }
  }

  private abstract class Contained implements Comparable<Contained> {

    protected String id;
    protected String title;
    protected String parentID;

    public Contained(String title, String id, String parentID) {
      this.title = title;
      this.id = id;
      this.parentID = parentID;
    }

    /**
     * A null argument gives -1, so this object sorts before a null one.
     */
    public int compareTo(Contained other) {
      if (other != null) return title.compareTo(other.title);
      return -1;
    }

    public String getTitle() { return title; }
    public String getID() { return id; }
    public String getParentID() { return parentID; }

    public Container<? extends Contained> getParent() {
      return findContainer(parentID);
    }

    public Item getSortableItem() {

      throw new ActionException("LansaLor: getSortableItem not supported for container " + id, ACTION_ERROR_720);
    }

    public abstract void getDIDL(StringBuilder sb, String filter, String sortOrder);
  }

  private interface CacheItem extends ContainedItem {

    int getCacheLocation();

    ContainedItem createAlias(String aliasID);

    String getItemPath();

    String getItemAbsolutePath();
  }

  private class  TagContainer extends Container<Contained> {

    protected Filter filter;
    private ArrayList<Playlist> parentPlaylists;
    private ItemList parentItems;
    private FilterChain parentFilterChain;
    private ArrayList<Item> playlistItems;

    String[] idCompParent;
    int np;
    private ItemList items;
    private AlbumList albums;
    private ArrayList<Playlist> playlists;
    private ItemList nonAlbumItems;
    private ItemList untagged = new ItemList();
    private FilterChain filterChain;
    private ArrayList<String> tagNames;
    int[] tagTotals;
    int[] valueSetSize;
    private int numTagNames;

    private int indexRecentlyAddedItems;
    private int indexRecentlyPlayedItems;
    private int indexListViewAlbums;

    private ContainerView<? extends Contained> view;

    private int itemsAlbums;
    private int itemsIndex     = -1;
    private int albumsIndex    = -1;
    private int playlistsIndex = -1;
    private int untaggedIndex  = -1;
    private int folderIndex    = -1;
    private int untaggedSelection;

    private boolean hidden;

    private long lastAddedModifiedTime;
    private long lastPlayedModifiedTime;  


    /**
     * Counts tag values, untagged items and recent entries for this container, then builds its
     * index or view.
     */
    private void doPopulate() {

      tagTotals = new int[numIndexTags];
      valueSetSize = new int[numIndexTags];

      ArrayList<Set<IdentityString>> valueSets = new ArrayList<Set<IdentityString>>();
      for (int i = 0; i < numIndexTags; i++) valueSets.add(new HashSet<IdentityString>());

      ArrayList<Playlist> recentPlaylists = idCompParent[np].startsWith("$recent") ? new ArrayList<Playlist>() : null;

      int recentlyAddedItems = 0, recentlyPlayedItems = 0;

      // Locks are taken added-then-played and released in reverse order; the modified times below
      // are read under the same locks so they match the counts.
      if (recentlyAddedIndex >= 0) lastAddedReadLock.lock();
      if (recentlyPlayedIndex >= 0) lastPlayedReadLock.lock();

      try {
	// The root applies no filter and shares the server-wide item, album and non-album lists
	// instead of copying them.
	if (this == rootContainer) {  
	  
	  for (int i = 0; i < parentItems.size(); i++) {
	    Item item = parentItems.get(i);
	    if (!item.countTagsAndValues(tagTotals, valueSets)) {
	      untagged.add(item);
	    }
	    if (recentlyAddedIndex >= 0) recentlyAddedItems += checkLastAdded(item);
	    if (recentlyPlayedIndex >= 0) recentlyPlayedItems += checkLastPlayed(item);
	  }

	  items = parentItems;
	  albums = allAlbums;
	  nonAlbumItems = allNonAlbumItems;
	}
	else {
	  
	  items = new ItemList();
	  nonAlbumItems = new ItemList();
	  Map<CompleteAlbum, Album> albumMap = new HashMap<CompleteAlbum, Album>();
	    
	  // first pass over the parent's items, second pass over the playlist items, if any
	  ArrayList<Item> trackSourceList = parentItems;
	  // Runs at most twice: once over parentItems, then once over playlistItems if that is not
	  // null.
	  while (trackSourceList != null) {
	    boolean fromPlaylist = trackSourceList == playlistItems;
	    int size = trackSourceList.size();
	    for (int k = 0; k < size; k++) {
	      Item item = trackSourceList.get(k);
		
	      if (!filter.accept(item)) continue;
	      if (fromPlaylist && items.contains(item)) {			// skip playlist items already picked up in the first pass
		log.debug("TagContainer: duplicate playlist item " + item.getTitle());
		continue;
	      }		     
	      if (!item.countTagsAndValues(tagTotals, valueSets)) {
		untagged.add(item);
	      }
	      if (recentlyAddedIndex >= 0) recentlyAddedItems += checkLastAdded(item);
	      if (recentlyPlayedIndex >= 0) recentlyPlayedItems += checkLastPlayed(item);

	      CompleteAlbum compAlbum = item.getCompleteAlbum();
	      if (compAlbum != null) {
		Album album = albumMap.get(compAlbum);
		if (album == null) {
		  album = new Album(compAlbum.getIdentityTitle());
		  albumMap.put(compAlbum, album);	
		}
		album.add(item);
	      }
	      else {
		nonAlbumItems.add(item);
	      }		
	      items.add(item);
	    }
	    trackSourceList = trackSourceList == parentItems ? playlistItems : null;
	  }
	    
	  // Albums are grouped by CompleteAlbum, so items from both passes land in the same Album when
	  // they share one.
	  albums = new AlbumList(albumMap.values());		
	}
	if (parentPlaylists != null) {
	  int numPlaylists = parentPlaylists.size();
	  for (int i = 0; i < numPlaylists; i++) {
	    Playlist playlist = parentPlaylists.get(i);
	    if (recentlyAddedIndex >= 0) recentlyAddedItems += checkLastAdded(playlist);
	    // recentPlaylists is only non-null under this same "$recent" test, so it is never null
	    // here.
	    if (idCompParent[np].startsWith("$recent") && filter.accept(playlist)) {
	      recentPlaylists.add(playlist);
	    }
	  }
	}
	 
	if (recentlyAddedIndex >= 0) lastAddedModifiedTime = lastAddedItems.getModified();
	if (recentlyPlayedIndex >= 0) lastPlayedModifiedTime = lastPlayedItems.getModified();
      }
      finally {
	if (recentlyPlayedIndex >= 0) lastPlayedReadLock.unlock();
	if (recentlyAddedIndex >= 0) lastAddedReadLock.unlock();
      }

      if (idCompParent[np].startsWith("$recent")) {
	playlists = recentPlaylists;
      }
      else if (parentPlaylists != null) {
	playlists = parentPlaylists;
      }
      else {
	playlists = new ArrayList<Playlist>();
      }

      for (int k = 0; k < numIndexTags; k++) {
	valueSetSize[k] = valueSets.get(k).size();
      }

      createIndex(recentlyAddedItems, recentlyPlayedItems);
    }

    private void createIndex(int recentlyAddedItems, int recentlyPlayedItems) {

      indexListViewAlbums = listViewAlbums;

      // An index is offered only at the root or when the album count is above listViewAlbums;
      // otherwise numTagNames is 0 and a view is built.
      if (this == rootContainer || albums.size() > listViewAlbums) {
        
        int n = indexTagDisplayNames.size();

        log.debug("TagContainer: numIndexDisplayTags=" + n 
		  + " recentlyAddedIndex=" + recentlyAddedIndex + " recentlyPlayedIndex=" + recentlyPlayedIndex
		  + " recentlyAddedItems=" + recentlyAddedItems + " recentlyPlayedItems=" + recentlyPlayedItems);
        
        tagNames = new ArrayList<String>();
        for (int i = 0; i < n; i++) {
	  // A negative entry marks a display slot that is not a tag; only the recently added and
	  // recently played slots are handled.
	  int tagIndex = indexTagFromDisplay.get(i);
	  if (tagIndex >= 0) {
	    // only offer tags that split the items into more than one group
	    if (tagTotals[tagIndex] > 0
		&& tagTotals[tagIndex] < (long) valueSetSize[tagIndex] * items.size()) {
	      tagNames.add(indexTagNames.get(tagIndex));
	    }
	  }
	  else if (i == recentlyAddedIndex) {
	    // Not offered again inside a container already under a recently added path.
	    if (recentlyAddedItems > 0 && !parentID.contains("$recentadd")) {
	      tagNames.add("*RECENTADDED");
	    }
	    this.indexRecentlyAddedItems = recentlyAddedItems;
	  }
	  else if (i == recentlyPlayedIndex) {
	    if (recentlyPlayedItems > 0 && !parentID.contains("$recentplay")) {
	      tagNames.add("*RECENTPLAYED");
	    }
	    this.indexRecentlyPlayedItems = recentlyPlayedItems;
	  }
        }
        
        numTagNames = tagNames.size();
      }
      else {
	  numTagNames = 0;
      }

        log.debug("TagContainer.createIndex: numTagNames=" + numTagNames);

      if (numTagNames > 0) {
        filterChain = new FilterChain(parentFilterChain, filter);
        view = null;
      }
      else if (this != rootContainer && idCompParent[np].startsWith("$recent") && albums.size() <= listViewAlbums) {
        view = new AlbumListView(id, parentID, this, "$albums", albums, nonAlbumItems,
				 playlists, null, -1, false, getIndexArtInfo());
      }
      else {

	if (this != rootContainer && playlists.size() == 0 && !idCompParent[np].startsWith("$recent")) {

	  // A single album with no loose items is shown directly instead of as a list of one.
	  if (albums.size() == 1 && nonAlbumItems.size() == 0) {
	    Album album = albums.find(0);
	    if (album.isComplete()) {
	      view = new AlbumListView(id, parentID, this, "$albums", albums, nonAlbumItems,
				       null, null, -1, false, getIndexArtInfo());
	    }
	    else {
	      CompleteAlbum compAlbum = album.getCompleteAlbum();
	      items.sortItems(ALBUM_ITEMS_COMPARATOR);	      
	      view = new AlbumItemListView(id, parentID, this, "$albums$" + compAlbum.getKey(),
					   title, compAlbum, items, getContainerClass());	     
	    }
	  }
	  else if (albums.size() > 0) {
	    albums.sortAlbums();
	    // Items are handed over only when the album count is above listViewAlbums.
	    ItemList items = albums.size() > listViewAlbums ? this.items : null;
	    view = new AlbumListView(id, parentID, this, "$albums", albums, nonAlbumItems, null, items, -1, false,
				     getIndexArtInfo());
	  }
	  else {	 	     
	    view = new ItemListView(id, parentID, this, "$items", items, -1, false,
				    getIndexArtInfo());
	  }

	}
      }

      // Child order: albums at 0, items next, then playlists, then tag names, then untagged, then
      // the folder view at the root. Example: albums, items and playlists present with 4 tags and
      // untagged items give 0, 1, 2, tags 3 to 6, untagged 7, folder 8.
      if (view == null) {
        if (albums.size() > 0) albumsIndex = 0;

	// With a single album and no loose items, itemsIndex stays -1 and the album slot opens that
	// album directly.
	if (albums.size() == 1 && nonAlbumItems.size() == 0 && !idCompParent[np].startsWith("$recent")) {
	  itemsAlbums = albums.size() > 0 ? 1 : 0;
	}
	else {
	  if (items.size() > 0) {
	    itemsIndex = albumsIndex + 1;
	  }

	  itemsAlbums = (items.size() > 0 ? 1 : 0) + (albums.size() > 0 ? 1 : 0);
	}

	if (playlists.size() > 0) {
	  // If there are neither albums nor items, albumsIndex is -1, so playlists land at 0.
	  playlistsIndex = (itemsIndex >= 0) ? itemsIndex + 1 : albumsIndex + 1;
	  itemsAlbums++;
	}
	
        // The untagged child is offered only when there are tag names as well.
        untaggedSelection = untagged.size() > 0 && numTagNames > 0 ? 1 : 0;
        
	if (untaggedSelection == 1) {
	  untaggedIndex = itemsAlbums + numTagNames;
	}

	if (this == rootContainer) {
	  folderIndex = itemsAlbums + numTagNames + untaggedSelection;
	}

	log.debug("TagContainer: albumsIndex=" + albumsIndex +
		  " itemsIndex=" + itemsIndex + " playlistsIndex=" + playlistsIndex +
		  " untaggedIndex=" + untaggedIndex + " folderIndex=" + folderIndex);
      }
    }

    private int checkLastAdded(CacheItem item) {

      return lastAddedItems.get(item) != null ? 1 : 0;
    }

    private int checkLastPlayed(CacheItem item) {

      return lastPlayedItems.get(item) != null ? 1 : 0;
    }

    @Override
    public Contained get(int index) {
      if (hidden) {
	throw new ActionException("LansaLor: TagContainer contents hidden index out of bounds: " + index, ACTION_ERROR_720);
      }

      if (view != null) {
	return view.get(index);
      }
     
      if (index == albumsIndex) {
        if (albums.size() == 1 && nonAlbumItems.size() == 0 && !idCompParent[np].startsWith("$recent")) {
	  Album album = albums.find(0);
	  CompleteAlbum compAlbum = album.getCompleteAlbum();
          int key = compAlbum.getKey();
          if (album.isComplete()) {
	    return new AlbumContainer(compAlbum, id + "$*a" + key, id, this, false);
          }
          else {
	    return new AlbumItemListContainer(album, id + "$albums$" + key, id, this, null);
          }
        }
        else {
	  String childTitle = MessageFormat.format(serverBundle.getString(albums.size() > 1 ? "text.albums" : "text.album"), albums.size());
	  AlbumListContainer container = new AlbumListContainer(childTitle, "$albums", id, this, albums,
								nonAlbumItems, -1, getFolderArtName("text.albums"));
	  container.setUserAnnotation("albums");
	  return container;
        }
      }

      if (index == itemsIndex) {
	String childTitle = MessageFormat.format(serverBundle.getString(items.size() > 1 ? "text.items" : "text.item"), items.size());
	ItemListContainer container = new ItemListContainer(childTitle, "$items", id, this, items, -1,
							    getFolderArtName("text.items"));
	container.setUserAnnotation("items");
	return container;
      }

      if (index == playlistsIndex) {
	String childTitle = MessageFormat.format(serverBundle.getString(playlists.size() > 1 ? "text.playlists" : "text.playlist"), playlists.size());
	return new PlaylistListContainer(childTitle, "$playlists", id, this, playlists,
					 getFolderArtName("text.playlists"));
      }

      if (index == untaggedIndex) {
	return new ItemListContainer(serverBundle.getString("text.untagged"), "$untagged", id, this,
				     untagged, -1, null);
      }

      if (index == folderIndex) {
	return new FolderContainer(serverBundle.getString("text.folder_view"),
				   id + "$folders", id, this, 0, playlists, items, 0, -1);
      }

      // Indexes past the fixed children map into tagNames starting at 0.
      index = index - itemsAlbums;
      String tagName = tagNames.get(index);

      if ("*RECENTADDED".equals(tagName)) {
        return new RecentContainer(indexTagDisplayNames.get(recentlyAddedIndex),
				   id + "$recentadd", id, this,
				   items, playlists, lastAddedItems, filterChain);
      }

      if ("*RECENTPLAYED".equals(tagName)) {
        return new RecentContainer(indexTagDisplayNames.get(recentlyPlayedIndex),
				   id + "$recentplay", id, this,
				   items, playlists, lastPlayedItems, filterChain);
      }

      Integer result = indexTagMap.get(tagName);
      String display;

      // Error 701 covers a tag name that is unknown or a container without a filter chain.
      if (result == null || filterChain == null) {
	throw new ActionException("LansaLor: " + id + "$=" + tagName + " isn't a valid object", ACTION_ERROR_701);
      }

      int tagIndex = result;
      result = indexTagToDisplay.get(tagIndex);
      final int displayIndex = result;

      // A tag with an autoSelect value skips the value list and opens a tag container already
      // filtered on that value.
      if (autoSelect[tagIndex] == null) {
        display = indexTagDisplayNames.get(displayIndex);
        String containerName = id + "$=" + tagName;
        return new ValueContainer(display, containerName, id, this, items, filterChain, tagIndex);
      }
      else {
        Filter nextFilter = new ItemFilter(tagIndex, autoSelect[tagIndex]);
        display = indexTagDisplayNames.get(displayIndex);
        String containerName = id + "$=" + tagName;
        TagContainer container = new TagContainer(display, containerName, id, this, nextFilter, null,
						  items, filterChain,null);
        container.setIndexTag(tagIndex);
        container.setUpnpClassDefault(getTagUpnpClass(tagIndex));
        if (isArtistRole(tagIndex)) container.setArtistRole(indexTagNames.get(tagIndex));
        return container;
      }
    }

    @Override
    public int size() {

      if (hidden) return 0;

      if (view != null) {
	return view.size();
      }

      // Only the root sets folderIndex, and it is always the last child.
      if (folderIndex != -1) {
	return folderIndex + 1;
      }

      return itemsAlbums + numTagNames + untaggedSelection;
    }

    @Override
    public Contained childObject(String id) {
      return childContainer(id);
    }
  }

  
}
