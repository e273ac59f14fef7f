/*
 * Builds a browsable tree of albums and items, where a long list can be split into buckets keyed
 * by each entry's collation value. Each container class keeps its source lists and, on populate,
 * builds a view. The view filters and sorts the lists, decides the children, and resolves lookups
 * by index or by fixed keys for "show all" and search lists. The views share the enclosing
 * Server's settings: bucket labels, split thresholds, the showExtras flag, and the sentinel album,
 * item and artist values, which are compared by reference. A failed lookup throws an
 * ActionException carrying error 701, 710 or 720.
 */
package com.lansalor;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.midaza.Component;
import org.midaza.PropertyCallback;
import org.solnonix.net.device.ActionError;

/**
 * Nested classes call findContainer, keyToIndex, the list-size helpers and the sort helpers
 * unqualified, and read this object's fields as shared settings.
 */
public class Server implements Component, PropertyCallback
{
    /**
     * Codes carried by ActionException: 701 when a named child object doesn't exist, 710 when a
     * name doesn't resolve to a container, and 720 when a request can't be served, such as any
     * index into hidden or empty contents.
     */
    public final static ActionError ACTION_ERROR_701 = new ActionError("No such object",701);
    public final static ActionError ACTION_ERROR_710 = new ActionError("No such container",710);
    public final static ActionError ACTION_ERROR_720 = new ActionError("Cannot process the request",720);

    /**
     * Labels for the middle buckets. Bucket n, for n from 1 to alphaChars.length, is shown as
     * alphaChars[n-1]; bucket 0 is "#" and bucket alphaChars.length + 1 is "+".
     */
    private static char[]           alphaChars;
    /**
     * Order used for an item list that isn't split into buckets, and for the loose items appended
     * after the album items in a flattened search list.
     */
    private final AllItemsComparator
                                    ALL_ITEMS_COMPARATOR = new AllItemsComparator();
    /**
     * Tag passed to getFirstValue to read an item's artist value when items are grouped by artist.
     */
    private int                     ARTISTVALUE_TAG;
    /**
     * Indices into minAlphaGroups that pick the album-list threshold and the item-list threshold.
     */
    private int                     ALBUMS_ALPHA, ITEMS_ALPHA;
    /**
     * Marker item matched by reference; it stays last when an item list is filtered, and it is
     * appended to every artist's item list.
     */
    private Item                    ITEMS_UNSORTED;
    /**
     * Marker album matched by reference; it stays last when an album list is filtered to one
     * bucket.
     */
    private CompleteAlbum           ALBUMS_UNSORTED;
    /**
     * Artist value matched by reference; items carrying it are left out of artist grouping.
     */
    private IdentityString          ARTISTVALUE_NONE;
    private ArrayList<Item>         allItems;
    /**
     * When true, a "[showAll]" entry with selection -2 is put at the front of a bucket breakdown.
     */
    private boolean                 showExtras;
    /**
     * Minimum entry count that triggers a bucket breakdown. A value of 0 or less disables the
     * breakdown for that list type.
     */
    private int[]                   minAlphaGroups;

    /**
     * Collects the items that share one artist value; populateArtists builds these and sorts them
     * into collation order.
     */
    private class ArtistItems implements Comparable<ArtistItems>
{
    // Fields...

    private IdentityString          artistValue;
    /**
     * Filled in the order items are met during grouping; after the artists are sorted,
     * ITEMS_UNSORTED is added as the last entry.
     */
    private ArrayList<Item>         items = new ArrayList<Item>();

    // Constructors...

    public ArtistItems(IdentityString artistValue)
    {
        this.artistValue = artistValue;
    }

    // Public methods...

    public int compareTo(ArtistItems items)
    {
        // Rejects null explicitly, as Comparable requires a NullPointerException for a null
        // argument.
        if (items == null)
            throw new NullPointerException("can't compare null");

        // numericSort chooses numeric or alphabetical collation of the two artist values; the sign
        // of the result follows the IdentityString comparison.
        return (numericSort ? artistValue.compareNumeric(items.artistValue) :
            artistValue.compareAlpha(items.artistValue));
    }

    /**
     * Equality rests on the artist value alone. The parameter is ArtistItems rather than Object,
     * so this method is picked only where the argument's static type is ArtistItems.
     */
    public boolean equals(ArtistItems items)
    {
        return artistValue.equals(items.artistValue);
    }

    // Properties...

    public IdentityString getArtistValue()
    {
        return artistValue;
    }

    public ArrayList<Item> getItems()
    {
        return items;
    }
}

/**
 * Unchecked exception that carries an ActionError out of deep lookups to whoever reports the
 * failure; with the one-argument constructor, getError returns null.
 */
private static class ActionException extends RuntimeException
{
    // Fields...

    private ActionError             error;

    // Constructors...

    public ActionException(String message)
    {
        super(message);
    }

    public ActionException(String message, ActionError error)
    {
        super(message);
        this.error = error;
    }

    // Properties...

    public ActionError getError()
    {
        return error;
    }
}

/**
 * Base for every node in the tree: a display title, its own id and its parent's id. Child ids in
 * the views are formed as the parent id plus a "$"-prefixed key.
 */
private abstract class Contained
{
    // Fields...

    protected String                title;
    protected String                id;
    protected String                parentID;

    // Constructors...

    public Contained(String title, String id, String parentID)
    {
        this.title = title;
        this.id = id;
        this.parentID = parentID;
    }

    // Public methods...

    public abstract void getDIDL(StringBuilder sb, String host, String useragent);

    // Properties...

    public String getID()
    {
        return id;
    }

    public String getTitle()
    {
        return title;
    }

    /**
     * The parent is resolved by id through findContainer on every call; no reference to it is
     * kept.
     */
    public Container<? extends Contained> getParent()
    {
        return findContainer(parentID);
    }

    /**
     * Containers cannot act as sortable items, so this default rejects the request with error 720.
     */
    public Item getSortableItem()
    {
        throw new ActionException("LansaLor: getSortableItem not supported for container " +
                                    id, ACTION_ERROR_720);
    }
}

/**
 * Search list with no contents. Its id is the parent id plus the suffix; for example, parent "0$3"
 * with "$?playlists" gives "0$3$?playlists".
 */
private class NullSearchContainer extends Container<Contained>
{
    // Constructors...

    public NullSearchContainer(String title, String idSuffix, String parentID)
    {
        super(title, parentID + idSuffix, parentID);
    }

    // Container implementation...

    public Contained get(int index)
    {
        // size is 0, so every index is out of range.
        throw new ActionException("LansaLor: NullSearchContainer index out of bounds: " +
                                    index, ACTION_ERROR_720);
    }

    public int size()
    {
        return 0;
    }

    /**
     * Name lookups fail unconditionally: 701 here for objects, and 710 below for containers.
     */
    public Contained childObject(String objectName)
    {
        throw new ActionException("LansaLor: " + id + "$" + objectName +
                                  " isn't a valid object", ACTION_ERROR_701);
    }

    public Container<? extends Contained> childContainer(String contName)
    {
        throw new ActionException("LansaLor: " + id + "$" + contName + " isn't a valid container",
                                  ACTION_ERROR_710);
    }

    /**
     * Adds nothing, so a search that reaches this list contributes no results.
     */
    public void search(ArrayList<Contained> resultList, SearchQuery sq)
    {
    }
}

/**
 * Contract shared by the list views; AlbumListContainer and ItemListContainer forward their
 * lookups to an implementation of it.
 */
private interface ContainerView<T extends Contained>
{
    public T get(int indexNo);
    public int size();
    public Contained childObject(String objectName);
    public Container<? extends Contained> childContainer(String contName);
}

/**
 * Value type for tag values such as the artist. populateArtists uses instances as HashMap keys,
 * and ArtistItems orders them with compareAlpha or compareNumeric.
 */
private interface IdentityString
{
    public byte[] getBytes();
    public boolean equalsValue(IdentityString string2);
    public boolean compareEqual(byte[] str2);
    public int compareAlpha(IdentityString string2);
    public int compareNumeric(IdentityString string2);
    public int getCollation();
}

/**
 * Turns an album list into child containers. Below the threshold there is one child per album,
 * plus "[no album]" for loose items; above it there is one child per bucket that is in use. An
 * optional leading entry shows showItems as a plain item list.
 */
private class AlbumListView implements ContainerView<Container<? extends Contained>>
{
    // Fields...

    private String                  id;
    private String                  parentID;
    private ArrayList<Album>        albums;
    private ArrayList<Item>         nonAlbumItems;
    private ArrayList<Item>         showItems;
    private ArrayList<Integer>      alphaSelections; // null if no alpha breakdown
    private ArrayList<String>       alphaNames;
    /**
     * When set, init is skipped, size reports 0 and get throws.
     */
    private boolean                 hidden;
    /**
     * Flattened item list, built on the first "?items" request.
     */
    private ArrayList<Item>         items;
    private ArrayList<ArtistItems>  artists;

    // Constructors...

    public AlbumListView(String id, String parentID, ArrayList<Album> albums,
                         ArrayList<Item> nonAlbumItems, ArrayList<Item> showItems,
                         int alphaSelect, boolean checkHidden)
    {
        this.id = id;
        this.parentID = parentID;
        this.albums = albums;
        this.nonAlbumItems = nonAlbumItems;
        this.showItems = showItems;

        // Get the container object and check if its contents should be hidden...

        if (checkHidden)
        {
            // Only an id whose last segment starts with "alist." is checked. The rest of that
            // segment is passed as the key to the parent's isContentsHidden; for example, in
            // "0$alist.3" the '$' is at 1 and substring(8) gives "3".
            int contIndex = id.lastIndexOf('$');

            if (contIndex != -1 &&
                id.substring(contIndex + 1).startsWith("alist."))
                hidden = findContainer(parentID).isContentsHidden(id.substring(contIndex + 7));
        }

        // A hidden view keeps its albums unfiltered and builds no breakdown.
        if (hidden)
            return;

        init(alphaSelect);
    }

    // Public methods...

    public void init(int alphaSelect)
    {
        // alphaSelect of 0 or more narrows the albums to that bucket and then sorts them. A value
        // of -1 builds a bucket breakdown when the threshold is met and otherwise sorts. Any other
        // value only sorts. With a breakdown, each bucket child later filters and sorts its own
        // subset.
        int albumCount = albumListSize(albums), albumIndex;
        boolean[] usedAlphaNames;
        Album album;
        int alphaSelection, nAlphaItems;

        // Initially include/exclude albums which don't have the alphaSelect selection...

        if (alphaSelect >= 0)
        {
            ArrayList<Album> newAlbums = new ArrayList<Album>();

            for (albumIndex = 0; albumIndex < albumCount; albumIndex++)
            {
                album = albums.get(albumIndex);
                alphaSelection = album.getCollation();

                // Bucket rule: a collation below 0xa0 goes to bucket 0, 0xd0 or above goes to
                // bucket alphaChars.length + 1, and anything else goes to collation - 0xa0 + 1.
                // For example, 0xa3 goes to bucket 4.
                if (alphaSelection < 0xa0)
                {
                    if (alphaSelect == 0)
                        newAlbums.add(album);
                }
                else if (alphaSelection >= 0xd0)
                {
                    if (alphaSelect == alphaChars.length + 1)
                        newAlbums.add(album);
                }
                else if (alphaSelect == (alphaSelection - 0xa0 + 1))
                    newAlbums.add(album);
            }

            // Keep the trailing unsorted entry if the original list had one...

            if (albumCount > 0 && albums.get(albums.size() - 1) == ALBUMS_UNSORTED)
                newAlbums.add(ALBUMS_UNSORTED);

            // The field now points at a new filtered list; the list passed in is not changed by
            // this step.
            albums = newAlbums;
            albumCount = albumListSize(albums);
        }
        // Loose items count as one extra entry toward the threshold, matching the single "[no
        // album]" child. For example, a threshold of 20 with 19 albums and some loose items
        // reaches 20, so the breakdown is built.
        nAlphaItems = (itemListSize(nonAlbumItems) > 0) ? 1 : 0;

        // See if we need to provide alphabetical selection...

        if (alphaSelect == -1 && minAlphaGroups[ALBUMS_ALPHA] > 0 &&
            minAlphaGroups[ALBUMS_ALPHA] <= (albumCount + nAlphaItems))
        {
            // One flag per bucket. Only buckets that hold at least one album become children, in
            // ascending bucket order.
            usedAlphaNames = new boolean[alphaChars.length + 2];

            for (albumIndex = 0; albumIndex < albumCount; albumIndex++)
            {
                alphaSelection = albums.get(albumIndex).getCollation();

                if (alphaSelection < 0xa0)
                    usedAlphaNames[0] = true;
                else if (alphaSelection >= 0xd0)
                    usedAlphaNames[alphaChars.length + 1] = true;
                else
                    usedAlphaNames[alphaSelection - 0xa0 + 1] = true;
            }
            // alphaSelections and alphaNames are parallel lists: entry i holds a bucket number and
            // its label.
            alphaSelections = new ArrayList<Integer>();
            alphaNames = new ArrayList<String>();

            for (alphaSelection = 0; alphaSelection < usedAlphaNames.length; alphaSelection++)
            {
                if (usedAlphaNames[alphaSelection])
                {
                    alphaSelections.add(Integer.valueOf(alphaSelection));

                    if (alphaSelection == 0)
                        alphaNames.add("#");
                    else if (alphaSelection == (usedAlphaNames.length - 1))
                        alphaNames.add("+");
                    else
                        alphaNames.add(Character.toString(alphaChars[alphaSelection - 1]));
                }
            }

            // "[showAll]" is added only when it would show more than one bucket does: two or more
            // buckets, or one bucket plus loose items.
            if (showExtras &&
                (alphaSelections.size() > 1 ||
                 (alphaSelections.size() == 1 && itemListSize(nonAlbumItems) > 0)))
            {
                alphaSelections.add(0, Integer.valueOf(-2));
                alphaNames.add(0, "[showAll]");
            }
        }
        else
            sortAlbumList(albums);
    }

    // ContainerView<Container<? extends Contained>> implementation...

    public Container<? extends Contained> get(int indexNo)
    {
        // A hidden view reports size 0, so any index is out of range.
        if (hidden)
            throw new ActionException("LansaLor: AlbumListView contents hidden index out of bounds: " +
                                        indexNo, ACTION_ERROR_720);
        // When showItems is present, index 0 is a list titled by its count, such as "1 item" or "5
        // items", with id suffix "$0".
        if (showItems != null && indexNo == 0)
            return new ItemListContainer(itemListSize(showItems) + " item" + ((itemListSize(showItems) > 1) ? "s" : ""), "$0",
                                         id, showItems, -1);

        // Child IDs use the container index; list lookups skip the "items" entry...

        int listIndex = (showItems != null) ? indexNo - 1 : indexNo;

        // Without a breakdown, list indices 0..n-1 are albums and n (albumListSize) is "[no
        // album]". For example, with showItems and 3 albums, index 4 gives listIndex 3, which is
        // "[no album]". A complete album becomes an AlbumContainer; any other album becomes an
        // AlbumItemList of its own items.
        if (alphaSelections == null)
        {
            if (listIndex == albumListSize(albums))
                return new ItemListContainer("[no album]", "$" + indexNo, id, nonAlbumItems, -1);
            else
            {
                Album album = albums.get(listIndex);

                if (album.isComplete())
                    return new AlbumContainer(album.getCompleteAlbum(), id + "$" + indexNo,
                                              id, false);
                else
                    return new AlbumItemList(album, id + "$" + indexNo, id);
            }
        }
        else
        {
            // With a breakdown, the slot after the last bucket is "[no album]" and -2 gives
            // ShowAllAlbums. A bucket number gives a nested AlbumListContainer over the same
            // albums, which filters them to that bucket and receives an empty loose-item list.
            if (listIndex == alphaSelections.size())
                return new ItemListContainer("[no album]", "$" + indexNo, id, nonAlbumItems, -1);
            else if (alphaSelections.get(listIndex).intValue() == -2)
                return new ShowAllAlbums(id + "$showaa", id, albums, nonAlbumItems);
            else
                return new AlbumListContainer(alphaNames.get(listIndex), "$" + indexNo, id,
                                              albums, new ArrayList<Item>(),
                                              alphaSelections.get(listIndex).intValue());
        }
    }

    /**
     * Counts match get: one per album or bucket, plus one for "[no album]" only when loose items
     * exist, plus the leading items entry. For example, 4 buckets, loose items and showItems give
     * 6.
     */
    public int size()
    {
        if (hidden)
            return 0;

        int addNo = (itemListSize(nonAlbumItems) > 0) ? 1 : 0;

        addNo += ((showItems != null) ? 1 : 0);

        if (alphaSelections == null)
            return albumListSize(albums) + addNo;
        else
            return alphaSelections.size() + addNo;
    }

    /**
     * Every child of this view is a container, so object lookups resolve exactly as container
     * lookups do.
     */
    public Contained childObject(String objectName)
    {
        return childContainer(objectName);
    }

    /**
     * Fixed keys build the show-all and search containers; any other key goes through keyToIndex
     * to get. An IndexOutOfBoundsException from those calls is caught, so the caller sees error
     * 701 instead.
     */
    public Container<? extends Contained> childContainer(String contName)
    {
        if ("showaa".equals(contName))
            return new ShowAllAlbums(id + "$" + contName, id, albums, nonAlbumItems);
        else if ("?albums".equals(contName))
            return new AlbumSearchContainer("Album search list", "$?albums", id, albums);
        else if ("?items".equals(contName))
        {
            populateItems();

            return new ItemSearchContainer("Item search list", "$?items", id, items, null, true);
        }
        else if ("?playlists".equals(contName))
            return new NullSearchContainer("Playlist search list", "$?playlists", id);
        else if ("?artists".equals(contName))
        {
            populateArtists();

            return new ArtistSearchContainer("Artist search list", "$?artists", id, artists);
        }
        else
            try {
                return get(keyToIndex(contName, id));
            } catch (IndexOutOfBoundsException err) { }

        throw new ActionException("LansaLor: " + id + "$" + contName +
                                  " isn't a valid object", ACTION_ERROR_701);
    }

    // Private methods...

    private synchronized void populateItems()
    {
        // Built at most once: the items of each album in album order, then the loose items sorted
        // by ALL_ITEMS_COMPARATOR. The method is synchronized, so concurrent lookups on this view
        // don't build it twice.
        if (items == null)
        {
            items = new ArrayList<Item>();

            int albumIndex = 0,
                albumCount = albumListSize(albums);

            while (albumIndex < albumCount)
                items.addAll(albums.get(albumIndex++).getAllItems());
            sortItemList(nonAlbumItems, ALL_ITEMS_COMPARATOR);
            items.addAll(nonAlbumItems);
        }
    }

    private synchronized void populateArtists()
    {
        if (artists == null)
        {
            // Groups items by artist value; keys match by IdentityString's equals and hashCode, as
            // HashMap requires.
            Map<IdentityString,ArtistItems> artistHash =
                new HashMap<IdentityString, ArtistItems>();
            int songIndex, songCount, albumIndex = 0,
                albumCount = albumListSize(albums);
            ArrayList<Item> songList;
            Item song;
            IdentityString songValue;
            ArtistItems artistItems;

            // Get all the items contained in our albums...

            while (albumIndex < albumCount)
            {
                songList = albums.get(albumIndex++).getAllItems();

                for (songIndex = 0; songIndex < songList.size(); songIndex++)
                {
                    song = songList.get(songIndex);
                    songValue = song.getFirstValue(ARTISTVALUE_TAG);

                    // Reference comparison with the ARTISTVALUE_NONE marker drops items that have
                    // no artist.
                    if (songValue != ARTISTVALUE_NONE)
                    {
                        if ((artistItems = artistHash.get(songValue)) == null)
                            artistHash.put(songValue, artistItems = new ArtistItems(songValue));
                        artistItems.getItems().add(song);
                    }
                }
            }

            // Add any non-album items...

            songCount = itemListSize(nonAlbumItems);

            for (songIndex = 0; songIndex < songCount; songIndex++)
            {
                song = nonAlbumItems.get(songIndex);
                songValue = song.getFirstValue(ARTISTVALUE_TAG);

                if (songValue != ARTISTVALUE_NONE)
                {
                    if ((artistItems = artistHash.get(songValue)) == null)
                        artistHash.put(songValue, artistItems = new ArtistItems(songValue));
                    artistItems.getItems().add(song);
                }
            }

            // Make an ArrayList out of the hash map and sort it...

            artists = new ArrayList<ArtistItems>(artistHash.values());
            // Sorts with ArtistItems.compareTo, so numericSort decides the order. Each artist's
            // list then gets ITEMS_UNSORTED last, the same trailing-marker layout that
            // ItemListView keeps when it filters.
            Collections.sort(artists);

            // Append the unsorted marker item to each artist's item list...

            for (songIndex = 0; songIndex < artists.size(); songIndex++)
                artists.get(songIndex).getItems().add(ITEMS_UNSORTED);
        }
    }
}

/**
 * Container for an album list and a bucket selection. Its view is created on populate, and every
 * lookup is forwarded to it.
 */
private class AlbumListContainer extends Container<Contained>
{
    // Fields...

    private ArrayList<Album>        albums;
    private ArrayList<Item>         nonAlbumItems;
    private int                     alphaSelect;
    private AlbumListView           view;

    // Constructors...

    public AlbumListContainer(String title, String idSuffix, String parentID, ArrayList<Album> albums,
                              ArrayList<Item> nonAlbumItems, int alphaSelect)
    {
        super(title, parentID + idSuffix, parentID);
        this.albums = albums;
        this.nonAlbumItems = nonAlbumItems;
        this.alphaSelect = alphaSelect;
    }

    // Container implementation...

    public synchronized void populate(boolean checkHidden)
    {
        // Creates the view only once. populate must run before get, size or the child lookups,
        // because they use view without a null check.
        if (!populated)
        {
            // A null showItems means this view has no leading items entry.
            view = new AlbumListView(id, parentID, albums, nonAlbumItems, null, alphaSelect,
                                     checkHidden);
            populated = true;
        }
    }

    public Contained get(int indexNo)
    {
        return view.get(indexNo);
    }

    public int size()
    {
        return view.size();
    }

    public Contained childObject(String objectName)
    {
        return view.childObject(objectName);
    }

    public Container<? extends Contained> childContainer(String contName)
    {
        return view.childContainer(contName);
    }
}

/**
 * Item counterpart of AlbumListView. Items become child objects directly, or, past the ITEMS_ALPHA
 * threshold, they are grouped into bucket containers. The album and artist search lists are
 * derived from these items on demand.
 */
private class ItemListView implements ContainerView<Contained>
{
    // Fields...

    private String                  id;
    private String                  parentID;
    private ArrayList<Item>         items;
    private ArrayList<Integer>      alphaSelections; // null if no alpha breakdown
    private ArrayList<String>       alphaNames;
    private boolean                 hidden;
    private ArrayList<Album>        albums;
    private ArrayList<ArtistItems>  artists;

    // Constructors...

    public ItemListView(String id, String parentID, ArrayList<Item> items,
                        int alphaSelect, boolean checkHidden)
    {
        this.id = id;
        this.parentID = parentID;
        this.items = items;

        // Get the container object and check if its contents should be hidden...

        if (checkHidden)
        {
            // Same hidden test as the album view, applied to last segments starting with "ilist.".
            int contIndex = id.lastIndexOf('$');

            if (contIndex != -1 &&
                id.substring(contIndex + 1).startsWith("ilist."))
                hidden = findContainer(parentID).isContentsHidden(id.substring(contIndex + 7));
        }

        if (hidden)
            return;

        init(alphaSelect);
    }

    // Public methods...

    public void init(int alphaSelect)
    {
        // Same three cases as the album view: 0 or more filters to one bucket, -1 may split into
        // buckets, and other values only sort with ALL_ITEMS_COMPARATOR.
        int songIndex, songCount = itemListSize(items);
        boolean[] usedAlphaNames;
        Item song;
        int alphaSelection;

        // Initially include/exclude songs which don't have the alphaSelect selection...

        if (alphaSelect >= 0)
        {
            ArrayList<Item> newSongs = new ArrayList<Item>();

            for (songIndex = 0; songIndex < songCount; songIndex++)
            {
                song = items.get(songIndex);
                alphaSelection = song.getCollation();

                if (alphaSelection < 0xa0)
                {
                    if (alphaSelect == 0)
                        newSongs.add(song);
                }
                else if (alphaSelection >= 0xd0)
                {
                    if (alphaSelect == alphaChars.length + 1)
                        newSongs.add(song);
                }
                else if (alphaSelect == (alphaSelection - 0xa0 + 1))
                    newSongs.add(song);
            }

            // Keep the trailing unsorted entry if the original list had one...

            if (songCount > 0 && items.get(items.size() - 1) == ITEMS_UNSORTED)
                newSongs.add(ITEMS_UNSORTED);

            // A new filtered list replaces the field; the caller's list is left as it was.
            items = newSongs;
            songCount = itemListSize(items);
        }

        // See if we need to provide alphabetical selection...

        if (alphaSelect == -1 && minAlphaGroups[ITEMS_ALPHA] > 0 &&
            minAlphaGroups[ITEMS_ALPHA] <= songCount)
        {
            // Only items count toward the threshold here; there is no extra slot for loose items.
            usedAlphaNames = new boolean[alphaChars.length + 2];

            for (songIndex = 0; songIndex < songCount; songIndex++)
            {
                alphaSelection = items.get(songIndex).getCollation();

                if (alphaSelection < 0xa0)
                    usedAlphaNames[0] = true;
                else if (alphaSelection >= 0xd0)
                    usedAlphaNames[alphaChars.length + 1] = true;
                else
                    usedAlphaNames[alphaSelection - 0xa0 + 1] = true;
            }
            alphaSelections = new ArrayList<Integer>();
            alphaNames = new ArrayList<String>();

            for (alphaSelection = 0; alphaSelection < usedAlphaNames.length; alphaSelection++)
            {
                if (usedAlphaNames[alphaSelection])
                {
                    alphaSelections.add(Integer.valueOf(alphaSelection));

                    if (alphaSelection == 0)
                        alphaNames.add("#");
                    else if (alphaSelection == (usedAlphaNames.length - 1))
                        alphaNames.add("+");
                    else
                        alphaNames.add(Character.toString(alphaChars[alphaSelection - 1]));
                }
            }

            // "[showAll]" appears only when there are at least two buckets.
            if (showExtras && alphaSelections.size() > 1)
            {
                alphaSelections.add(0, Integer.valueOf(-2));
                alphaNames.add(0, "[showAll]");
            }
        }
        else
            sortItemList(items, ALL_ITEMS_COMPARATOR);
    }

    // ContainerView<Contained> implementation...

    public Contained get(int indexNo)
    {
        if (hidden)
            throw new ActionException("LansaLor: ItemListView contents hidden index out of bounds: " +
                                        indexNo, ACTION_ERROR_720);
        // Without a breakdown, each index is an item wrapped by createContainerItem under this id.
        // With one, -2 gives ShowAllItems and a bucket number gives a nested ItemListContainer
        // that filters these same items.
        if (alphaSelections == null)
            return items.get(indexNo).createContainerItem(id, indexNo, null);
        else if (alphaSelections.get(indexNo).intValue() == -2)
            return new ShowAllItems(id + "$showai", id, items);
        else
            return new ItemListContainer(alphaNames.get(indexNo), "$" + indexNo, id,
                                         items, alphaSelections.get(indexNo).intValue());
    }

    public int size()
    {
        if (hidden)
            return 0;
        if (alphaSelections == null)
            return itemListSize(items);
        else
            return alphaSelections.size();
    }

    /**
     * Fixed keys are checked first. "?items" searches this view's current items, which may already
     * be filtered to one bucket, while albums and artists are derived lazily.
     */
    public Contained childObject(String objectName)
    {
        if ("showai".equals(objectName))
            return new ShowAllItems(id + "$" + objectName, id, items);
        else if ("?albums".equals(objectName))
        {
            populateAlbums();

            return new AlbumSearchContainer("Album search list", "$?albums", id, albums);
        }
        else if ("?items".equals(objectName))
            return new ItemSearchContainer("Item search list", "$?items", id, items,
                                           null, true);
        else if ("?playlists".equals(objectName))
            return new NullSearchContainer("Playlist search list", "$?playlists", id);
        else if ("?artists".equals(objectName))
        {
            populateArtists();

            return new ArtistSearchContainer("Artist search list", "$?artists", id, artists);
        }
        else
            try {
                return get(keyToIndex(objectName, id));
            } catch (IndexOutOfBoundsException err) { }

        throw new ActionException("LansaLor: " + id + "$" + objectName +
                                  " isn't a valid object", ACTION_ERROR_701);
    }

    /**
     * Resolves through childObject and accepts only Container results. A plain item, such as one
     * reached by a numeric key without a breakdown, yields error 710.
     */
    public Container<? extends Contained> childContainer(String contName)
    {
        Contained cont = childObject(contName);

        if (cont instanceof Container<?>)
            return (Container<? extends Contained>)cont;
        else
            throw new ActionException("LansaLor: " + id + "$" + contName +
                                      " isn't a valid container", ACTION_ERROR_710);
    }

    // Private methods...

    private synchronized void populateAlbums()
    {
        // Derived once from this view's items and reused by later "?albums" lookups.
        if (albums == null)
            albums = doPopulateAlbums(items);
    }

    private synchronized void populateArtists()
    {
        // Derived once from this view's items and reused by later "?artists" lookups.
        if (artists == null)
            artists = doPopulateArtists(items);
    }
}

/**
 * Container for an item list and a bucket selection. -1 lets the view decide on a breakdown, and 0
 * or more restricts it to that bucket.
 */
private class ItemListContainer extends Container<Contained>
{
    // Fields...

    private ArrayList<Item>         items;
    private int                     alphaSelect;
    private ItemListView            view;

    // Constructors...

    public ItemListContainer(String title, String idSuffix, String parentID, ArrayList<Item> items,
                             int alphaSelect)
    {
        super(title, parentID + idSuffix, parentID);
        this.items = items;
        this.alphaSelect = alphaSelect;
    }

    // Container implementation...

    public synchronized void populate(boolean checkHidden)
    {
        // Creates the view only once. populate must run before the forwarded lookups, which use
        // view without a null check.
        if (!populated)
        {
            view = new ItemListView(id, parentID, items, alphaSelect, checkHidden);
            populated = true;
        }
    }

    public Contained get(int indexNo)
    {
        return view.get(indexNo);
    }

    public int size()
    {
        return view.size();
    }

    public Contained childObject(String objectName)
    {
        return view.childObject(objectName);
    }

    public Container<? extends Contained> childContainer(String contName)
    {
        return view.childContainer(contName);
    }
}
}
