/*
 * Presents album and item lists as a browsable tree of containers, each identified by its parent's
 * ID followed by a '$'-separated fragment. When a list is long enough, its entries are split into
 * alphabetic groups by collation index. A container wraps a view that holds the grouping, sorting
 * and child lookup. The view is created only in populate(), so populate must run before get, size
 * or any child lookup on AlbumListContainer or ItemListContainer. Failures are raised as
 * ActionException carrying ACTION_ERROR_710 for unknown child IDs or ACTION_ERROR_720 for requests
 * that cannot be served.
 */
package com.lansalor;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import org.midaza.Component;
import org.midaza.PropertyCallback;
import org.midaza.PropertyListener;
import org.solnonix.net.device.ActionError;

/**
 * Holds the shared grouping state (alphaChars, minAlphaGroups, alphaGroupNames, showExtras, the
 * shared comparator) that every nested view reads when it builds its entries.
 */
public class Server implements Component, PropertyCallback, PropertyListener {

  /**
   * 710 is used when a child ID names no object; 720 is used for hidden contents, out-of-range
   * positions and unsupported requests.
   */
  public static final ActionError ACTION_ERROR_710 = new ActionError("No such container", 710);;
  public static final ActionError ACTION_ERROR_720 = new ActionError("Cannot process the request", 720);  
    
  /**
   * The group count is alphaChars.length + 2: slot 0 for collations below 160, slots 1 and up for
   * 160 to 207, and the last slot for 208 and above.
   */
  private static char[] alphaChars;
  
  /**
   * One shared instance, because ItemList.sortItems compares comparators by reference: reusing
   * this object is what lets a repeat sort of an unchanged list be skipped.
   */
  private final ItemListComparator ITEM_LIST_COMPARATOR = new ItemListComparator();
  
  /**
   * Indexes into minAlphaGroups that select the grouping threshold for album lists and for item
   * lists.
   */
  private int ALBUMS_ALPHA, ITEMS_ALPHA;
  
  private ItemList allItems;
  
  /**
   * Minimum entry count at which a view switches from a flat list to alphabetic groups; a value of
   * zero or less disables grouping for that kind of list.
   */
  private int[] minAlphaGroups;
  
  /**
   * Volatile because views read it whenever they initialise; when true, grouped views put a "show
   * all" entry (-2) in front of the groups.
   */
  private volatile boolean showExtras;

  /**
   * Indexed by group number, as taken from alphaSelections or parsed from a "!n" child ID, to
   * title each group container.
   */
  private String[] alphaGroupNames;
  
  /**
   * Remembers the comparator it was last sorted with, so sortItems can skip work when nothing has
   * changed since then.
   */
  private class ItemList extends ArrayList<Item> {
    
    private Comparator<Item> sortComparator;
    
    @Override
    public boolean add(Item e) {
      // Any add invalidates the remembered order, so the next sortItems call sorts again even with
      // the same comparator.
      if (sortComparator != null) {
        sortComparator = null;
      }
      return super.add(e);
    }
    
    public void sortItems(Comparator<Item> newSortComparator) {
      // Reference comparison: a different comparator instance forces a sort even if it would give
      // the same order.
      if (newSortComparator != sortComparator) {
        Collections.sort(this, newSortComparator);
        sortComparator = newSortComparator;
      }
    }
    
    /**
     * Treats key as a list position, so an out-of-range value throws IndexOutOfBoundsException.
     */
    public Item find(int key) {
      return get(key);
    }
    
  }

  /**
   * Album list that tracks whether it is already in the Album natural order.
   */
  private class AlbumList extends ArrayList<Album> {

    private boolean sorted;
    
    public AlbumList() {
      super();
    }
    
    public AlbumList(Collection<? extends Album> c) {
      super(c);
    }
    
    @Override
    public boolean add(Album e) {
      // Adding clears the flag, so the next sortAlbums call sorts again.
      if (sorted) {
        sorted = false;
      }
      return super.add(e);
    }
    
    /**
     * Sorts at most once between adds, using Album's own compareTo.
     */
    public void sortAlbums() {
      if (!sorted) {
        Collections.sort(this);
        sorted = true;
      }
    }
    
    public Album find(int key) {
      return get(key);
    }
    
  }
  
  /**
   * Pairs one artist value with that artist's items; the sort order follows the outer numericSort
   * flag at compare time.
   */
  private class ArtistItems implements Comparable<ArtistItems> {
    
    private IdentityString artistValue;
    
    private ItemList items = new ItemList();
    
    public ArtistItems(IdentityString artistValue) {
      this.artistValue = artistValue;
    }
    
    /**
     * Rejects null explicitly instead of failing later on the field access.
     */
    public int compareTo(ArtistItems other) {
      if (other == null) {
        throw new NullPointerException("can't compare null");
      }
      return numericSort ? artistValue.compareNumeric(other.artistValue) : artistValue.compareAlpha(other.artistValue);
    }
    
    /**
     * Two entries are equal when their artist values are equal, whatever their item lists hold.
     */
    public boolean equals(ArtistItems other) {
      return artistValue.equals(other.artistValue);
    }
    
    public IdentityString getArtistValue() {
      return artistValue;
    }
    
    public ItemList getItems() {
      return items;
    }
    
    public int getKey() {
      return artistValue.getKey();
    }
    
  }
  
  /**
   * Unchecked so it can escape view methods; error stays null when built with a message only.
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
   * Base for every node in the tree: id is the full '$'-joined path and parentID is the path the
   * node hangs under.
   */
  private abstract class Contained {
    
    protected String title;
    
    protected String id;
    protected String parentID;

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
    
    /**
     * Looks the parent up by parentID on every call instead of holding a reference.
     */
    public Container<? extends Contained> getParent() {
      return findContainer(parentID);
    }
    
    /**
     * Throws 720 by default, so only subclasses that override it can be sorted as an item.
     */
    public Item getSortableItem() {
      throw new ActionException("LansaLor: getSortableItem not supported for container " + id, ACTION_ERROR_720);
    }
    
    public abstract void getDIDL(StringBuilder sb, String didlHeader, String didlFooter);
    
  }
  
  /**
   * Always empty search target, used where a list has no playlists to search.
   */
  private class NullSearchContainer extends Container<Contained> {

    public NullSearchContainer(String title, String fragment, String parentID) {
      super(title, parentID + fragment, parentID);
    }

    /**
     * Size is zero, so every position is out of range.
     */
    public Contained get(int pos) {
      throw new ActionException("LansaLor: NullSearchContainer index out of bounds: " + pos, ACTION_ERROR_720);
    }

    public int size() {
      return 0;
    }
    
    public Contained childObject(String childID) {
      return childContainer(childID);
    }

    /**
     * Rejects every child ID with 710.
     */
    public Container<? extends Contained> childContainer(String childID) {
      throw new ActionException("LansaLor: " + id + "$" + childID + " isn't a valid object", ACTION_ERROR_710);
    }

    /**
     * Adds nothing to the results, whatever the query.
     */
    public void search(ArrayList<Contained> a, SearchQuery query) {
    }
  }

  /**
   * Contract shared by the views that AlbumListContainer and ItemListContainer delegate to.
   */
  private interface ContainerView<T extends Contained> {
    public T get(int pos);
    
    public int size();
    
    public Contained childObject(String childID);
    
    public Container<? extends Contained> childContainer(String childID);
  }
  
  /**
   * Lists albums directly or as alphabetic groups, optionally led by an "items" entry and followed
   * by a "[no album]" entry for items without an album.
   */
  private class AlbumListView implements ContainerView<Container<? extends Contained>> {
    
    private String id;
    
    private String parentID;
    private String albumPrefix;
    
    private AlbumList albums;
    private ItemList nonAlbumItems;
    
    private ItemList showItems;
    
    private ArrayList<Integer> alphaSelections;
    
    private boolean hidden;
    
    private ArrayList<Item> items;
    private ArrayList<ArtistItems> artists;
    
    /**
     * With checkHidden, visibility is checked only when the last '$' fragment of id is "hcalist",
     * asking isContentsHidden about the parent.
     */
    public AlbumListView(String id, String parentID, String albumPrefix, AlbumList albums, ItemList nonAlbumItems, ItemList showItems, int alphaSelect, boolean checkHidden) {
      this.id = id;
      
      this.parentID = parentID;
      this.albumPrefix = albumPrefix;
      
      this.albums = albums;
      this.nonAlbumItems = nonAlbumItems;
      
      this.showItems = showItems;
      
      if (checkHidden) {
        // For "a$b$hcalist" the last '$' precedes "hcalist", so the fragment check matches.
        int slash = id.lastIndexOf('$');
        if (slash != -1) {
          String fragment = id.substring(slash + 1);
          if ("hcalist".equals(fragment)) {
            hidden = isContentsHidden(parentID);
          }
        }
      }
      
      // A hidden view skips init, so its albums are neither filtered nor sorted, and size()
      // reports 0.
      if (!hidden) {
        init(alphaSelect);
      }
    }
    
    /**
     * alphaSelect >= 0 filters albums down to that one group; -1 groups them if the threshold is
     * met; in every case that does not group, the albums are sorted instead.
     */
    public void init(int alphaSelect) {
      int numAlbums = albumListSize(albums);
      
      // Example: collation 165 falls in group 165 + 1 - 160 = 6, below 160 in group 0, and 208 or
      // above in group alphaChars.length + 1.
      if (alphaSelect >= 0) {
        AlbumList filterAlbums = new AlbumList();
        for (int i = 0; i < numAlbums; i++) {
          Album album = albums.get(i);
          int index = album.getCollation();
          if (index < 160) {
            if (alphaSelect == 0) {  //first
              filterAlbums.add(album);
            }
          }
          else if (index >= 208) { // last
            if (alphaSelect == alphaChars.length + 1) {
              filterAlbums.add(album);
            }
          }
          else { // middle
            if (alphaSelect == index + 1 - 160) {
              filterAlbums.add(album);
            }
          }
        }
        // Points the field at a new filtered list, so the caller's shared list is left unchanged.
        albums = filterAlbums;
        numAlbums = albumListSize(albums);
      }
      
      boolean moreUnknownItems = itemListSize(nonAlbumItems) > 0;
      // The "[no album]" entry counts as one more: with a threshold of 20, 19 albums plus some
      // non-album items give 20, so the list is grouped.
      if (alphaSelect == -1 && minAlphaGroups[ALBUMS_ALPHA] > 0 && minAlphaGroups[ALBUMS_ALPHA] <= numAlbums + (moreUnknownItems ? 1 : 0)) {
        // Marks each group that holds at least one album, using the same bucket rule as the filter
        // above.
        boolean[] groups = new boolean[alphaChars.length + 2];
        for (int i = 0; i < numAlbums; i++) {
          Album album = albums.get(i);
          int index = album.getCollation();
          if (index < 160) {
            groups[0] = true;
          }
          else if (index >= 208) {
            groups[groups.length - 1] = true;
          }
          else {
            groups[index + 1 - 160] = true;
          }
        }
        
        // Lists only the non-empty group numbers, in ascending order.
        alphaSelections = new ArrayList<Integer>();
        for (int i = 0; i < groups.length; i++) {
          if (groups[i]) {
            alphaSelections.add(i);
          }
        }
        
        // The "show all" entry goes first only when there is more than one group, or one group
        // plus non-album items.
        if (showExtras && (
            alphaSelections.size() > 1 || 
            (alphaSelections.size() == 1 && 
             itemListSize(nonAlbumItems) > 0))
           ) {
          alphaSelections.add(0, -2);
        }
      }
      else {
        // Sorts in place. For alphaSelect -1 this is the list the caller passed in, so the order
        // is shared with other holders of it.
        albums.sortAlbums();
      }
    }
    
    /**
     * Position layout: the "items" entry when showItems is set, then albums or groups, then "[no
     * album]" in the slot just past them.
     */
    public Container<? extends Contained> get(int pos) {
      if (hidden) {
        throw new ActionException("LansaLor: AlbumListView contents hidden index out of bounds: " + pos, ACTION_ERROR_720);
      }
      
      // Title counts the items, e.g. 3 gives "3 items" and 1 gives "1 item".
      if (showItems != null && pos == 0) {
        ItemListContainer c = new ItemListContainer(itemListSize(showItems) + " item" + (itemListSize(showItems) > 1 ? "s" : ""), "$items", id, showItems, -1);
        c.setUserAnnotation("items");
        return c;
      }
      
      if (showItems != null) {
        // Shifts the position past the leading "items" entry so the remaining positions index
        // albums or groups from zero.
        pos--;
      }
      
      if (alphaSelections == null) {
        if (pos == albumListSize(albums)) {
          return new ItemListContainer("[no album]", albumPrefix + "$noalbum", id, nonAlbumItems, -1);
        }
        else {
          Album album = albums.get(pos);
          int albumKey = album.getCompleteAlbum().getKey();
          // A complete album becomes an AlbumContainer with a "$*a" + key ID; any other becomes an
          // AlbumItemList under the album prefix.
          if (album.isComplete()) {
            return new AlbumContainer(album.getCompleteAlbum(), id + "$*a" + albumKey, id, false);
          }
          else {
            return new AlbumItemList(album, id + albumPrefix + "$" + albumKey, id, null);
          }
        }
      }
      else {
        if (pos == alphaSelections.size()) {
          return new ItemListContainer("[no album]", albumPrefix + "$noalbum", id, nonAlbumItems, -1);
        }
        else {
          if (alphaSelections.get(pos) == -2) {
            // The -2 marker opens every album through a versioned ID from currentVersion.
            return new ShowAllAlbums(currentVersion(id + "$showaa"), id, albums, nonAlbumItems);
          }
          else {
            int alphaSelect = alphaSelections.get(pos);
            // Passes the full album list and an empty item list; the group container's own view
            // filters by alphaSelect.
            return new AlbumListContainer(alphaGroupNames[alphaSelect], albumPrefix + "$!" + alphaSelect, id, albums, new ItemList(), alphaSelect);
          }
        }
      }
    }

    /**
     * The "[no album]" slot counts only when nonAlbumItems is non-empty, and the "items" slot only
     * when showItems is set.
     */
    public int size() {
      if (hidden) {
        return 0;
      }
      int moreContainers = 0;
      moreContainers += (itemListSize(nonAlbumItems) > 0 ? 1 : 0);
      moreContainers += (showItems != null ? 1 : 0);
      if (alphaSelections == null) {
        return albumListSize(albums) + moreContainers;
      }
      else {
        return alphaSelections.size() + moreContainers;
      }
    }
    
    public Contained childObject(String childID) {
      return childContainer(childID);
    }

    /**
     * Resolves the child fragment in a fixed order: reserved names first, then "!n" groups, and
     * anything else as an album key.
     */
    public Container<? extends Contained> childContainer(String childID) {
      
      if (hidden) {
        throw new ActionException("LansaLor: AlbumListView " + id + "$" + childID + " contents hidden", ACTION_ERROR_720);
      }
      
      // Accepts any suffix after "showaa.", such as the version part built in get.
      if (childID.startsWith("showaa.")) {
        return new ShowAllAlbums(id + "$" + childID, id, albums, nonAlbumItems);
      }
      
      if ("items".equals(childID) && showItems != null) {
        ItemListContainer c = new ItemListContainer(itemListSize(showItems) + " item" + (itemListSize(showItems) > 1 ? "s" : ""), "$items", id, showItems, -1);
        c.setUserAnnotation("items");
        return c;
      }

      if ("noalbum".equals(childID) && nonAlbumItems != null) {
        return new ItemListContainer("[no album]", "$noalbum", id, nonAlbumItems, -1);
      }

      if (":albums".equals(childID)) {
        return new AlbumSearchContainer("Album search list", "$:albums", id, albums);
      }
      
      if (":items".equals(childID)) {
        // Builds the flat item list on first use before the search container takes it.
        populateItems();
        return new ItemSearchContainer("Item search list", "$:items", id, items, null, null);
      }
      
      if (":playlists".equals(childID)) {
        return new NullSearchContainer("Playlist search list", "$:playlists", id);
      }
      
      if (":artists".equals(childID)) {
        // Both caches are filled, because the artist search container takes the artists and the
        // flat items together.
        populateArtists();
        populateItems();
        return new ArtistSearchContainer("Artist search list", "$:artists", id, artists, items, null);
      }
      
      // "!6" parses 6 from index 1 via keyToInt and uses it to index alphaGroupNames.
      if (childID.charAt(0) == '!') {
        int alphaSelect = keyToInt(childID, id, 1);
        return new AlbumListContainer(alphaGroupNames[alphaSelect], "$" + childID, id, albums, new ItemList(), alphaSelect);
      }
      
      // Any other fragment is looked up as an album key among this view's albums.
      Album album = findKeyAlbum(childID, albums, id, "AlbumListView");
      return new AlbumItemList(album, id + "$" + childID, id, null);
    }

    /**
     * Builds the flat item list once: each album's items in album order, then the non-album items;
     * synchronized so concurrent requests build it only once.
     */
    private synchronized void populateItems() {
      if (items == null) {
        items = new ArrayList<Item>();
        int numAlbums = albumListSize(albums);
        for (int i = 0; i < numAlbums; i++) {
          Album album = albums.get(i);
          items.addAll(album.getAllItems());
        }
        // Sorts the shared nonAlbumItems list in place with the shared comparator; the sort is
        // skipped if it is already in that order.
        nonAlbumItems.sortItems(ITEM_LIST_COMPARATOR);
        items.addAll(nonAlbumItems);
      }
    }
    
    /**
     * Collects artists from every album item and every non-album item into a map keyed by artist
     * value, then sorts them with ArtistItems.compareTo.
     */
    private synchronized void populateArtists() {
      if (artists == null) {
        Map<IdentityString, ArtistItems> map = new HashMap<IdentityString, ArtistItems>();
        int numAlbums = albumListSize(albums);
        for (int i = 0; i < numAlbums; i++) {
          Album album = albums.get(i);
          ArrayList<Item> albumItems = album.getAllItems();
          for (int j = 0; j < albumItems.size(); j++) {
            Item item = albumItems.get(j);
            item.addItemArtists(map);
          }
        }
        int numItems = itemListSize(nonAlbumItems);
        for (int j = 0; j < numItems; j++) {
          Item item = nonAlbumItems.get(j);
          item.addItemArtists(map);
        }
        artists = new ArrayList<ArtistItems>(map.values());
        Collections.sort(artists);
      }
    }

  }
  
  /**
   * Album-list node whose contents come from an AlbumListView built in populate; the populated
   * flag comes from Container.
   */
  private class AlbumListContainer extends Container<Contained> {

    private AlbumList albums;
    private ItemList nonAlbumItems;
    
    private int alphaSelect;
    
    private AlbumListView view;
    private String userAnnotation;
    
    public AlbumListContainer(String title, String fragment, String parentID, AlbumList albums, ItemList nonAlbumItems, int alphaSelect) {
      super(title, parentID + fragment, parentID);
      this.albums = albums;
      this.nonAlbumItems = nonAlbumItems;
      this.alphaSelect = alphaSelect;
    }
    
    /**
     * Builds the view once; get, size and child lookups before this would dereference a null view.
     */
    public synchronized void populate(boolean checkHidden) {
      if (!populated) {
        // Empty album prefix and no showItems, so no "items" entry is shown.
        view = new AlbumListView(id, parentID, "", albums, nonAlbumItems, null, alphaSelect, checkHidden);
        populated = true;
      }
    }

    public Contained get(int pos) {
      return view.get(pos);
    }

    public int size() {
      return view.size();
    }

    public Contained childObject(String childID) {
      return view.childObject(childID);
    }

    public Container<? extends Contained> childContainer(String childID) {
      return view.childContainer(childID);
    }
    
    /**
     * Adds a userAnnotation element only when one was set.
     */
    protected void appendContainerDIDL(StringBuilder sb) {
      if (userAnnotation != null) {
        append(sb, "<upnp:userAnnotation>", userAnnotation, "</upnp:userAnnotation>");
      }
    }
    
    public void setUserAnnotation(String userAnnotation) {
      this.userAnnotation = userAnnotation;
    }
    
  }
  
  /**
   * Item counterpart of AlbumListView, with no "items" or "[no album]" entries.
   */
  private class ItemListView implements ContainerView<Contained> {

    private String id;
    
    private String parentID;
    private String itemPrefix;
    
    private ItemList items;
    
    private ArrayList<Integer> alphaSelections;

    private boolean hidden;
    
    private AlbumList albums;
    private ArrayList<ArtistItems> artists;
    
    public ItemListView(String id, String parentID, String itemPrefix, ItemList items, int alphaSelect, boolean checkHidden) {
      this.id = id;
      
      this.parentID = parentID;
      this.itemPrefix = itemPrefix;
      
      this.items = items;
      
      // Same hidden check as the album view, but on the "hcilist" fragment.
      if (checkHidden) {
        int slash = id.lastIndexOf('$');
        if (slash != -1) {
          String fragment = id.substring(slash + 1);
          if ("hcilist".equals(fragment)) {
            hidden = isContentsHidden(parentID);
          }
        }
      }
      
      if (!hidden) {
        init(alphaSelect);
      }
    }
    
    public void init(int alphaSelect) {
      int numItems = itemListSize(items);
      
      // Filters to one group with the same bucket rule as the album view, into a new list that
      // leaves the shared one unchanged.
      if (alphaSelect >= 0) {
        ItemList filterItems = new ItemList();
        for (int i = 0; i < numItems; i++) {
          Item item = items.get(i);
          int index = item.getCollation();
          if (index < 160) {
            if (alphaSelect == 0) {  //first
              filterItems.add(item);
            }
          }
          else if (index >= 208) { // last
            if (alphaSelect == alphaChars.length + 1) {
              filterItems.add(item);
            }
          }
          else { // middle
            if (alphaSelect == index + 1 - 160) {
              filterItems.add(item);
            }
          }
        }
        items = filterItems;
        numItems = itemListSize(items);
      }
      
      // The threshold counts items only, as this view has no extra entries.
      if (alphaSelect == -1 && minAlphaGroups[ITEMS_ALPHA] > 0 && minAlphaGroups[ITEMS_ALPHA] <= numItems) {
        boolean[] groups = new boolean[alphaChars.length + 2];
        for (int i = 0; i < numItems; i++) {
          Item item = items.get(i);
          int index = item.getCollation();
          if (index < 160) {
            groups[0] = true;
          }
          else if (index >= 208) {
            groups[groups.length - 1] = true;
          }
          else {
            groups[index + 1 - 160] = true;
          }
        }
        
        alphaSelections = new ArrayList<Integer>();
        for (int i = 0; i < groups.length; i++) {
          if (groups[i]) {
            alphaSelections.add(i);
          }
        }
        
        // Unlike the album view, "show all" is added only when there is more than one group.
        if (showExtras && alphaSelections.size() > 1) {
          alphaSelections.add(0, -2);
        }
      }
      else {
        // Sorts with the shared comparator; the sort is skipped if the list is already in that
        // order and nothing has been added since.
        items.sortItems(ITEM_LIST_COMPARATOR);
      }
    }
    
    public Contained get(int pos) {
      if (hidden) {
        throw new ActionException("LansaLor: ItemListView contents hidden index out of bounds: " + pos, ACTION_ERROR_720);
      }
      
      if (alphaSelections == null) {
        // Ungrouped: each child is built by the item itself, using its key as the fragment.
        Item item = items.get(pos);
        int key = item.getKey();
        return item.createContainerItem(id, Integer.toString(key));
      }
      else {
        if (alphaSelections.get(pos) == -2) {
          // The itemPrefix is part of the versioned "show all" ID.
          return new ShowAllItems(currentVersion(id + itemPrefix + "$showai"), id, items);
        }
        else {
          int alphaSelect = alphaSelections.get(pos);
          return new ItemListContainer(alphaGroupNames[alphaSelect], itemPrefix + "$!" + alphaSelect, id, items, alphaSelect);
        }
      }
    }

    public int size() {
      if (hidden) {
        return 0;
      }
      if (alphaSelections == null) {
        return itemListSize(items);
      }
      else {
        return alphaSelections.size();
      }
    }

    public Contained childObject(String childID) {
      return childContainer(childID);
    }
    
    public Container<? extends Contained> childContainer(String childID) {
      
      if (hidden) {
        throw new ActionException("LansaLor: ItemListView " + id + "$" + childID + " contents hidden", ACTION_ERROR_720);
      }
      
      // Accepts any version suffix after "showai.".
      if (childID.startsWith("showai.")) {
        return new ShowAllItems(id + "$" + childID, id, items);
      }
      
      if (":albums".equals(childID)) {
        // Derives albums from the items on first use and keeps them for later requests.
        populateAlbums();
        return new AlbumSearchContainer("Album search list", "$:albums", id, albums);
      }
      
      if (":items".equals(childID)) {
        return new ItemSearchContainer("Item search list", "$:items", id, items, null, null);
      }
      
      if (":playlists".equals(childID)) {
        return new NullSearchContainer("Playlist search list", "$:playlists", id);
      }
      
      if (":artists".equals(childID)) {
        populateArtists();
        return new ArtistSearchContainer("Artist search list", "$:artists", id, artists, items, null);
      }
      
      // A "!n" fragment maps to group n, as in the album view.
      if (childID.charAt(0) == '!') {
        int alphaSelect = keyToInt(childID, id, 1);
        return new ItemListContainer(alphaGroupNames[alphaSelect], "$" + childID, id, items, alphaSelect);
      }
      
      // Any other fragment is rejected with 710; items are not looked up by key here.
      throw new ActionException("LansaLor: " + id + "$" + childID + " isn't a valid object", ACTION_ERROR_710);
    }

    /**
     * Lazy caches, synchronized so concurrent lookups compute each one only once.
     */
    private synchronized void populateAlbums() {
      if (albums == null) {
        albums = doPopulateAlbums(items);
      }
    }

    private synchronized void populateArtists() {
      if (artists == null) {
        artists = doPopulateArtists(items);
      }
    }
    
  }
  
  /**
   * Item-list node whose contents come from an ItemListView built in populate.
   */
  private class ItemListContainer extends Container<Contained> {

    private ItemList items;
    
    private int alphaSelect;
    
    private ItemListView view;
    private String userAnnotation;
    
    public ItemListContainer(String title, String fragment, String parentID, ItemList items, int alphaSelect) {
      super(title, parentID + fragment, parentID);
      this.items = items;
      this.alphaSelect = alphaSelect;
    }
    
    /**
     * Builds the view once; get, size and child lookups depend on this having run first.
     */
    public synchronized void populate(boolean checkHidden) {
      if (!populated) {
        // Empty item prefix, so group and "show all" IDs hang directly off this container's ID.
        view = new ItemListView(id, parentID, "", items, alphaSelect, checkHidden);
        populated = true;
      }
    }

    public Contained get(int pos) {
      return view.get(pos);
    }

    public int size() {
      return view.size();
    }

    public Contained childObject(String childID) {
      return view.childObject(childID);
    }

    public Container<? extends Contained> childContainer(String childID) {
      return view.childContainer(childID);
    }
    
    protected void appendContainerDIDL(StringBuilder sb) {
      if (userAnnotation != null) {
        append(sb, "<upnp:userAnnotation>", userAnnotation, "</upnp:userAnnotation>");
      }
    }
    
    public void setUserAnnotation(String userAnnotation) {
      this.userAnnotation = userAnnotation;
    }
    
  }
  
}
