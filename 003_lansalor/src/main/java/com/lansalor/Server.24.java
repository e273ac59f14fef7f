/*
 * Builds a browsable tree of UPnP content-directory containers over in-memory item and album
 * lists, and writes each node as DIDL-Lite XML. Contained holds the title, id and parent id that
 * every node shares. Container adds index-based child access, a populated flag, paging and
 * id-segment lookup. Each Show* container has two children, a HideContents entry and a "View All"
 * container, and get(index) and childContainer(segment) build the same pair from the same
 * segments. HideContents hides its parent's contents when it is populated and shows them again
 * when it is rendered. Failures surface as unchecked ActionException carrying action error 701 or
 * 720.
 */
package com.lansalor;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;

import org.midaza.Component;
import org.midaza.PropertyCallback;
import org.midaza.PropertyListener;
import org.solnonix.net.device.ActionError;

public class Server implements Component, PropertyCallback,
	PropertyListener {

    /**
     * Raised by every childContainer below when the requested id segment names none of the known
     * children.
     */
    public static final ActionError ACTION_ERROR_701 =
	new ActionError("No such object", 701);
    /**
     * Raised for unsupported operations (sorting, search) and for child indexes outside a
     * container's range.
     */
    public static final ActionError ACTION_ERROR_720 =
	new ActionError("Cannot process the request", 720);

    /**
     * Remembers which comparator produced the current order, so that repeated sortItems calls with
     * that comparator skip the O(n log n) sort until an add may have broken the order.
     */
    private class ItemList extends ArrayList<Item> {
	private Comparator<Item> sortComparator;

	@Override
	public boolean add(Item item) {
	    // clear existing sort
	    if (sortComparator != null)
		sortComparator = null;
	    return super.add(item);
	}

	public void sortItems(Comparator<Item> comparator) {
	    // The comparison is by identity. Calling twice with one comparator instance sorts once,
	    // but a different instance that orders the same way still triggers a full re-sort.
	    if (comparator != sortComparator) {
		Collections.sort(this, comparator);
		sortComparator = comparator;
	    }
	}

	/**
	 * Plain positional access; an out-of-range index throws ArrayList's IndexOutOfBoundsException,
	 * not an ActionException.
	 */
	public Item find(int index) {
	    return get(index);
	}
    }

    /**
     * Same lazy-sort scheme as ItemList, but with one flag because Album's natural ordering is the
     * only ordering used; Collections.sort here needs Album to be Comparable.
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
	public boolean add(Album album) {
	    // An append may land out of order, so the next sortAlbums must sort again.
	    if (sorted)
		sorted = false;
	    return super.add(album);
	}

	/**
	 * Sorts at most once between adds; a second call with no add in between does nothing.
	 */
	public void sortAlbums() {
	    if (!sorted) {
		Collections.sort(this);
		sorted = true;
	    }
	}

	public Album find(int index) {
	    return get(index);
	}
    }

    /**
     * Orders filters through compareTo and tests items through accept and the two matches methods,
     * which FilterChain uses to ask whether a tag, or a tag with a value, is already filtered.
     */
    private abstract class Filter implements Comparable<Filter> {
	protected int tag;
	protected IdentityString indexValue;
	protected IdentityString sortValue;
	protected String name;
	private boolean sortValueError;

	public abstract int compareTo(Filter filter);
	public abstract String getName();
	public abstract boolean accept(Item item);
	public abstract boolean matches(int tag, IdentityString value);
	public abstract boolean matches(int tag);

	public void setName(String name) {
	    this.name = name;
	}

	public IdentityString getSortValue() {
	    return sortValue;
	}

	/**
	 * A new value is accepted only while sortValue is still the same object as indexValue.
	 * Example: set A, so sortValue becomes A; then set B, so A differs from indexValue, a warning
	 * is logged, sortValue reverts to indexValue and the error latches. Every later call is then
	 * ignored, and re-setting the current value is a no-op.
	 */
	public void setSortValue(IdentityString sortValue) {
	    if (this.sortValue != sortValue && !sortValueError) {
		if (this.sortValue == indexValue) {
		    this.sortValue = sortValue;
		} else {
		    log.warning("Warning: sort value conflict for filter " + getName());
		    this.sortValue = indexValue;
		    sortValueError = true;
		}
	    }
	}

	/**
	 * Reads the collation through sortValue, so a filter whose sortValue is null throws
	 * NullPointerException here.
	 */
	public int getCollation() {
	    return sortValue.getCollation();
	}
    }

    /**
     * Each chain is built once. The two-argument constructor copies the parent's list before
     * appending, so deriving a child chain never changes the parent that other containers still
     * hold.
     */
    private class FilterChain {
	private ArrayList<Filter> filters = new ArrayList<Filter>();

	public FilterChain() {
	}

	public FilterChain(FilterChain filterChain, Filter filter) {
	    filters.addAll(filterChain.filters);
	    filters.add(filter);
	}

	/**
	 * Linear scan that stops at the first filter matching both tag and value; an empty chain
	 * returns false.
	 */
	public boolean containsFilter(int tag, IdentityString value) {
	    for (int f = 0; f < filters.size(); f++) {
		if (filters.get(f).matches(tag, value))
		    return true;
	    }

	    return false;
	}

	/**
	 * Same scan, but it matches on the tag alone, whatever the value.
	 */
	public boolean containsFilter(int tag) {
	    for (int f = 0; f < filters.size(); f++) {
		if (filters.get(f).matches(tag))
		    return true;
	    }

	    return false;
	}
    }

    /**
     * Unchecked, so it can cross the abstract get and childContainer signatures. The one-argument
     * constructor leaves getError returning null.
     */
    private static class ActionException extends RuntimeException {
	private ActionError error;

	public ActionException(String msg) {
	    super(msg);
	}

	public ActionException(String msg, ActionError error) {
	    super(msg);
	    this.error = error;
	}

	public ActionError getError() {
	    return error;
	}
    }

    /**
     * Base for every node in the tree. Identity is the id string, and the parent is reached only
     * through parentID.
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
	 * The parent is looked up through findContainer on every call rather than stored, so the
	 * result depends on that lookup resolving parentID at call time.
	 */
	public Container<? extends Contained> getParent() {
	    return findContainer(parentID);
	}

	/**
	 * Default for nodes that cannot supply an item to sort; it always fails with 720.
	 */
	public Item getSortableItem() {
	    throw new ActionException("LansaLor: getSortableItem not supported for container " + id, ACTION_ERROR_720);
	}

	public abstract void getDIDL(StringBuilder xml, String host, String format);
    }

    /*
     * ContainerItem - plain item object within a container
     */
    private class ContainerItem extends Contained {
	/**
	 * Leaf entry rendered as a generic object.item. Only the title is escaped; id and parentID are
	 * written as given.
	 */
	public ContainerItem(String title, String id, String parentID) {
	    super(title, id, parentID);
	}

	public void getDIDL(StringBuilder xml, String host, String format) {
	    append(xml, "<item id=\"", id, "\" parentID=\"", parentID, "\" restricted=\"1\">");
	    append(xml, "<dc:title>", xmlEscape(title), "</dc:title>");
	    append(xml, "<upnp:class>object.item</upnp:class></item>");
	}
    }

    /**
     * T is the child type that get(index) returns.
     */
    private abstract class Container<T extends Contained> extends Contained {
	protected boolean populated;
	private String upnpClass;

	public Container(String title, String id, String parentID) {
	    super(title, id, parentID);
	    // Rejected at construction so that every container can later render a title.
	    if (title == null)
		throw new NullPointerException("null value for container title");
	}

	public String getUpnpClass() {
	    return upnpClass;
	}

	public void setUpnpClass(String upnpClass) {
	    this.upnpClass = upnpClass;
	}

	/**
	 * Fills in the class only when none is set yet and the argument is non-null. setUpnpClass
	 * always overwrites, so an explicit class wins whichever of the two is called first.
	 */
	public void setUpnpClassDefault(String upnpClass) {
	    if (upnpClass != null && this.upnpClass == null)
		this.upnpClass = upnpClass;
	}

	/**
	 * The base version only sets the flag and ignores cachePush. It is synchronized so that
	 * concurrent callers mark the container once.
	 */
	public synchronized void populate(boolean cachePush) {
	    if (!populated) {
		populated = true;
	    }
	}

	protected void setPopulated() {
	    populated = true;
	}

	public int getUpdateID() {
	    return computeUpdateID(id);
	}

	protected String getContainerClass() {
	    return upnpClass != null ? upnpClass : "object.container";
	}

	protected void appendContainerDIDL(StringBuilder xml) {
	}

	/**
	 * childCount is written only after populate, so an unpopulated container omits it. For
	 * example, a populated ShowDisc writes childCount="2" and an unpopulated one writes nothing.
	 * appendContainerDIDL lets subclasses insert elements between the title and the class.
	 */
	public void getDIDL(StringBuilder xml, String host, String format) {
	    append(xml, "<container id=\"", id, "\" parentID=\"", parentID);
	    if (populated) {
		append(xml, "\" childCount=\"", Integer.toString(size()));
	    }
	    append(xml, "\" restricted=\"1\" searchable=\"1\"><dc:title>",
		    xmlEscape(title), "</dc:title>");
	    appendContainerDIDL(xml);
	    append(xml, "<upnp:class>", getContainerClass(), "</upnp:class>");
	    xml.append("</container>");
	}

	public abstract T get(int index);
	public abstract int size();

	public int getContentsDIDL(StringBuilder xml, int firstIndex, int maxItems, String host, String format) {
	    int index = firstIndex;
	    // maxItems 0 means "to the end". Example: with size 10, firstIndex 4 and maxItems 3,
	    // lastIndex is 7, so entries 4 to 6 are written and 3 is returned. A firstIndex of 12
	    // gives lastIndex 10 and returns 0, as does a sum that overflows to a negative value.
	    int lastIndex = maxItems == 0 ? size() : Math.min(size(), firstIndex + maxItems);
	    while (index < lastIndex) {
		Contained item = get(index);
		item.getDIDL(xml, host, format);
		index++;
	    }
	    return index - firstIndex;
	}

	/**
	 * Default that always fails with 720 unless a subclass overrides it.
	 */
	public void search(ArrayList<Contained> buffer, SearchQuery searchQuery) {
	    throw new ActionException("LansaLor: search not supported for container " + id, ACTION_ERROR_720);
	}

	public abstract Contained childObject(String id);
	public abstract Container<? extends Contained> childContainer(String id);
    }

    /*
     * HideContents - empty container; populating it hides the parent's contents,
     * listing it shows them again.
     */
    private class HideContents extends Container<ContainerItem> {
	/**
	 * Id of the sibling container whose contents this entry hides.
	 */
	private String contentID;

	public HideContents(String id, String parentID, String contentID) {
	    super(">> Hide Contents", id, parentID);
	    this.contentID = contentID;
	}

	/**
	 * Runs once per instance. It passes its own parent, that parent's parent and the sibling
	 * content id to hideContents, so getParent must resolve here or a NullPointerException or
	 * lookup failure follows.
	 */
	public synchronized void populate(boolean cachePush) {
	    if (!populated) {
		hideContents(parentID, getParent().getParentID(), contentID);
		populated = true;
	    }
	}

	public void getDIDL(StringBuilder xml, String host, String format) {
	    // Showing comes before the entry is written, so each listing of the parent makes the
	    // hidden contents visible again.
	    showContents(parentID);
	    super.getDIDL(xml, host, format);
	}

	public ContainerItem get(int index) {
	    throw new ActionException("LansaLor: HideContents index out of bounds: " + index, ACTION_ERROR_720);
	}

	/**
	 * Reports no children, so getContentsDIDL never reaches get.
	 */
	public int size() {
	    return 0;
	}

	public Contained childObject(String childID) {
	    return childContainer(childID);
	}

	/**
	 * Has no children; any segment fails with 701.
	 */
	public Container<? extends Contained> childContainer(String childID) {
	    throw new ActionException("LansaLor: " + id + "$" + childID + " isn't a valid object", ACTION_ERROR_701);
	}
    }

    /*
     * ShowDisc - show album for a disc - shows hide contents and album containers
     */
    private class ShowDisc extends Container<Contained> {
	private CompleteAlbum disc;

	public ShowDisc(CompleteAlbum disc, String id, String parentID) {
	    // An AlbumSet gets a fixed label; any other disc is labelled with its own title. A null
	    // disc would fail here.
	    super(disc instanceof AlbumSet ? ">> [no disc]" :
			">> " + disc.getTitle(), id, parentID);
	    this.disc = disc;
	}

	/**
	 * Builds new child objects on every call, with no caching. Example: for id "x" the children
	 * are "x$hchide" and "x$hcalbum", and the hide entry's contentID points at the album sibling.
	 */
	public Contained get(int index) {
	    switch (index) {
		case 0:
		    return new HideContents(id + "$hchide", id, id + "$hcalbum");
		case 1:
		    return new AlbumContainer(disc, id + "$hcalbum", id, true);
		default:
		    throw new ActionException("LansaLor: ShowDisc index out of bounds: " + index, ACTION_ERROR_720);
	    }
	}

	public int size() {
	    return 2;
	}

	public Contained childObject(String childID) {
	    return childContainer(childID);
	}

	/**
	 * Resolves the same two segments that get(index) produces, so browsing by position and looking
	 * up by id yield equivalent containers.
	 */
	public Container<? extends Contained> childContainer(String childID) {
	    if ("hchide".equals(childID)) {
		return new HideContents(id + "$" + childID, id, id + "$hcalbum");
	    } else if ("hcalbum".equals(childID)) {
		return new AlbumContainer(disc, id + "$" + childID, id, true);
	    }
	    throw new ActionException("LansaLor: " + id + "$" + childID + " isn't a valid object", ACTION_ERROR_701);
	}
    }

    /*
     * ShowCompleteAlbum - show a complete album - shows hide contents and album containers
     */
    private class ShowCompleteAlbum extends Container<Contained> {
	private CompleteAlbum album;

	/**
	 * Same structure as ShowDisc, with a fixed title and false passed to AlbumContainer instead of
	 * true.
	 */
	public ShowCompleteAlbum(String id, String parentID, CompleteAlbum album) {
	    super(">> Complete Album", id, parentID);
	    this.album = album;
	}

	public Contained get(int index) {
	    switch (index) {
		case 0:
		    return new HideContents(id + "$hchide", id, id + "$hcalbum");
		case 1:
		    return new AlbumContainer(album, id + "$hcalbum", id, false);
		default:
		    throw new ActionException("LansaLor: ShowCompleteAlbum index out of bounds: " + index, ACTION_ERROR_720);
	    }
	}

	public int size() {
	    return 2;
	}

	public Contained childObject(String childID) {
	    return childContainer(childID);
	}

	public Container<? extends Contained> childContainer(String childID) {
	    if ("hchide".equals(childID)) {
		return new HideContents(id + "$" + childID, id, id + "$hcalbum");
	    } else if ("hcalbum".equals(childID)) {
		return new AlbumContainer(album, id + "$" + childID, id, false);
	    }
	    throw new ActionException("LansaLor: " + id + "$" + childID + " isn't a valid object", ACTION_ERROR_701);
	}
    }

    /*
     * ShowAllValues - show 'show all' containers for a value container
     */
    private class ShowAllValues extends Container<Contained> {
	/**
	 * Carried unchanged into the "View All" ValueContainer that this node creates on demand.
	 */
	private ItemList items;
	private FilterChain filterChain;
	private int tag;
	private ArrayList<ItemFilter> filters;
	private Filter extraFilter;

	public ShowAllValues(String id, String parentID, ItemList items, FilterChain filterChain, int tag,
		ArrayList<ItemFilter> filters, Filter extraFilter) {
	    super(">> Show All", id, parentID);
	    this.items = items;
	    this.filterChain = filterChain;
	    this.tag = tag;
	    this.filters = filters;
	    this.extraFilter = extraFilter;
	}

	public Contained get(int index) {
	    switch (index) {
		case 0:
		    return new HideContents(id + "$hchide", id, id + "$hcvalues");
		case 1:
		    ValueContainer valueContainer = new ValueContainer("View All", id + "$hcvalues", id, items, filterChain, tag, filters, extraFilter, -2);
		    // The new container copies its contents class from this node's parent, which is cast
		    // to ValueContainer; any other parent type throws ClassCastException.
		    valueContainer.setUpnpContentsDefaultClass(((ValueContainer) findContainer(parentID)).getUpnpContentsDefaultClass());
		    return valueContainer;
		default:
		    throw new ActionException("LansaLor: ShowAllValues index out of bounds: " + index, ACTION_ERROR_720);
	    }
	}

	public int size() {
	    return 2;
	}

	public Contained childObject(String childID) {
	    return childContainer(childID);
	}

	public Container<? extends Contained> childContainer(String childID) {
	    if ("hchide".equals(childID)) {
		return new HideContents(id + "$" + childID, id, id + "$hcvalues");
	    } else if ("hcvalues".equals(childID)) {
		// Must mirror get(1) above, including the copied contents class, so both routes produce
		// the same container.
		ValueContainer valueContainer = new ValueContainer("View All", id + "$" + childID, id, items, filterChain, tag, filters, extraFilter, -2);
		valueContainer.setUpnpContentsDefaultClass(((ValueContainer) findContainer(parentID)).getUpnpContentsDefaultClass());
		return valueContainer;
	    }
	    throw new ActionException("LansaLor: " + id + "$" + childID + " isn't a valid object", ACTION_ERROR_701);
	}
    }

    /*
     * ShowAllAlbums - show 'show all' containers for an album list container
     */
    private class ShowAllAlbums extends Container<Contained> {
	private AlbumList albums;
	private ItemList nonAlbumItems;

	/**
	 * Holds the caller's album and item lists by reference, so the "View All" child sees later
	 * changes to them.
	 */
	public ShowAllAlbums(String id, String parentID, AlbumList albums, ItemList nonAlbumItems) {
	    super(">> Show All", id, parentID);
	    this.albums = albums;
	    this.nonAlbumItems = nonAlbumItems;
	}

	public Contained get(int index) {
	    switch (index) {
		case 0:
		    return new HideContents(id + "$hchide", id, id + "$hcalist");
		case 1:
		    // Builds the full album list container over the shared lists with no copy.
		    return new AlbumListContainer("View All", "$hcalist", id, albums, nonAlbumItems, -2);
		default:
		    throw new ActionException("LansaLor: ShowAllAlbums index out of bounds: " + index, ACTION_ERROR_720);
	    }
	}

	public int size() {
	    return 2;
	}

	public Contained childObject(String childID) {
	    return childContainer(childID);
	}

	public Container<? extends Contained> childContainer(String childID) {
	    if ("hchide".equals(childID)) {
		return new HideContents(id + "$" + childID, id, id + "$hcalist");
	    } else if ("hcalist".equals(childID)) {
		return new AlbumListContainer("View All", "$" + childID, id, albums, nonAlbumItems, -2);
	    }
	    throw new ActionException("LansaLor: " + id + "$" + childID + " isn't a valid object", ACTION_ERROR_701);
	}
    }

    /*
     * ShowAllItems - show 'show all' containers for an item list container
     */
    private class ShowAllItems extends Container<Contained> {
	private ItemList items;

	/**
	 * The item list is held by reference and shared with the "View All" child.
	 */
	public ShowAllItems(String id, String parentID, ItemList items) {
	    super(">> Show All", id, parentID);
	    this.items = items;
	}

	public Contained get(int index) {
	    switch (index) {
		case 0:
		    return new HideContents(id + "$hchide", id, id + "$hcilist");
		case 1:
		    return new ItemListContainer("View All", "$hcilist", id, items, -2);
		default:
		    throw new ActionException("LansaLor: ShowAllItems index out of bounds: " + index, ACTION_ERROR_720);
	    }
	}

	public int size() {
	    return 2;
	}

	public Contained childObject(String childID) {
	    return childContainer(childID);
	}

	public Container<? extends Contained> childContainer(String childID) {
	    if ("hchide".equals(childID)) {
		return new HideContents(id + "$" + childID, id, id + "$hcilist");
	    } else if ("hcilist".equals(childID)) {
		return new ItemListContainer("View All", "$" + childID, id, items, -2);
	    }
	    throw new ActionException("LansaLor: " + id + "$" + childID + " isn't a valid object", ACTION_ERROR_701);
	}
    }

    /*
     * ShowAllFolders - show 'show all' containers for a folder
     */
    private class ShowAllFolders extends Container<Contained> {
	private int folderIndex;
	private ArrayList<Playlist> playlists;
	private ItemList items;

	/**
	 * folderIndex is passed to FolderContainer in two argument positions.
	 */
	public ShowAllFolders(String id, String parentID, int folderIndex, ArrayList<Playlist> playlists, ItemList items) {
	    super(">> Show All", id, parentID);
	    this.folderIndex = folderIndex;
	    this.playlists = playlists;
	    this.items = items;
	}

	public Contained get(int index) {
	    switch (index) {
		case 0:
		    return new HideContents(id + "$hchide", id, id + "$hcflist");
		case 1:
		    // Each call creates a new FolderContainer over the same playlists and items.
		    return new FolderContainer("View All", id + "$hcflist", id, folderIndex, playlists, items, folderIndex, -2);
		default:
		    throw new ActionException("LansaLor: ShowAllFolders index out of bounds: " + index, ACTION_ERROR_720);
	    }
	}

	public int size() {
	    return 2;
	}

	public Contained childObject(String childID) {
	    return childContainer(childID);
	}

	public Container<? extends Contained> childContainer(String childID) {
	    if ("hchide".equals(childID)) {
		return new HideContents(id + "$" + childID, id, id + "$hcflist");
	    } else if ("hcflist".equals(childID)) {
		return new FolderContainer("View All", id + "$" + childID, id, folderIndex, playlists, items, folderIndex, -2);
	    }
	    throw new ActionException("LansaLor: " + id + "$" + childID + " isn't a valid object", ACTION_ERROR_701);
	}
    }

    /*
     * ShowTagView - show 'tag view' for a folder
     */
    private class ShowTagView extends Container<Contained> {
	private String folderName;
	private ArrayList<Playlist> playlists;
	private ItemList items;

	/**
	 * The folder name becomes the title of the tag container child.
	 */
	public ShowTagView(String id, String parentID, String folderName, ArrayList<Playlist> playlists, ItemList items) {
	    super(">> Tag View", id, parentID);
	    this.folderName = folderName;
	    this.playlists = playlists;
	    this.items = items;
	}

	public Contained get(int index) {
	    switch (index) {
		case 0:
		    return new HideContents(id + "$hchide", id, id + "$hctags");
		case 1:
		    // Starts the tag view from a new, empty FilterChain, so its containsFilter checks
		    // begin false and no earlier filters carry over.
		    return new TagContainer(folderName, id + "$hctags", id, new NullFilter(), playlists, items, new FilterChain());
		default:
		    throw new ActionException("LansaLor: ShowTagView index out of bounds: " + index, ACTION_ERROR_720);
	    }
	}

	public int size() {
	    return 2;
	}

	public Contained childObject(String childID) {
	    return childContainer(childID);
	}

	/**
	 * Builds the same two children as get(index) for the "hchide" and "hctags" segments.
	 */
	public Container<? extends Contained> childContainer(String childID) {
	    if ("hchide".equals(childID)) {
		return new HideContents(id + "$" + childID, id, id + "$hctags");
	    } else if ("hctags".equals(childID)) {
		return new TagContainer(folderName, id + "$" + childID, id, new NullFilter(), playlists, items, new FilterChain());
	    }
	    throw new ActionException("LansaLor: " + id + "$" + childID + " isn't a valid object", ACTION_ERROR_701);
	}
    }

}
