package com.lansalor;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import org.midaza.Component;
import org.midaza.PropertyCallback;
import org.midaza.PropertyListener;
import org.solnonix.net.device.ActionError;

public class Server implements Component, PropertyCallback, PropertyListener {
    // constants

    // Collation key for "A"
    private static final int COLLATION_A = 0xa0;

    // Collation key for end of letters, start of extra characters
    private static final int COLLATION_ENDA = 0xd0;

    /**
     * Marks a tag whose values are sorted in reverse order.
     */
    private static final Character SORT_DESCENDING = '-';

    /**
     * Sent back as the UPnP action error when a requested object id does not exist.
     */
    public static final ActionError ACTION_ERROR_710 =
        new ActionError("No such container", 710);

    /**
     * Sent back as the UPnP action error when a request cannot be served, such as a bad index or
     * hidden contents.
     */
    public static final ActionError ACTION_ERROR_720 =
        new ActionError("Cannot process the request", 720);

    // Letters used for alphabet selection groups
    private static char[] alphaChars;

    // --- Comparators ---

    // Sort items within an album container
    private final AlbumItemsComparator ALBUM_ITEMS_COMPARATOR =
        new AlbumItemsComparator();

    // Tag number of the date tag
    private int DATE_TAG;

    // Names of index tags, by tag number
    private ArrayList<String> indexTagNames;

    // Sort direction for each tag, by tag number
    private ArrayList<Character> fileTagSort;

    // Minimum number of values before alphabet groups are used, by tag number
    private int[] minAlphaGroups;

    // If true, show extra containers (show all values, show disc, ...)
    private volatile boolean showExtras;

    // Display names of the alphabet selection groups
    private String[] alphaGroupNames;

    // classes

    /**
     * An ArrayList of Items which remembers the comparator it was last sorted
     * with, so that sorting again with the same comparator is skipped.
     *
     */
    private class ItemList
        extends ArrayList<Item>
    {
        private Comparator<Item> sortComparator;

        @Override
        public boolean
        add(Item item)
        {
            // Any add invalidates the remembered order, so the next sortItems call sorts again.
            if (sortComparator != null) sortComparator = null;

            return super.add(item);
        }

        public void
        sortItems(Comparator<Item> comparator)
        {
            // Comparators are compared by identity, so a new comparator instance always causes a
            // sort. The same instance skips the sort unless an add has happened since.
            if (comparator != sortComparator) {
                Collections.sort(this, comparator);
                sortComparator = comparator;
            }
        }

        public Item
        find(int index)
        {
            return get(index);
        }
    }

    /**
     * A class for the individual filter operations used to create filter
     * containers for ValueContainers.
     *
     */
    private abstract class Filter
        implements Comparable<Filter>
    {
        // Data tag used for attribute, file and data fields
        protected int tag;

        // Value used for matching
        protected IdentityString indexValue;

        // Value used for sorting
        protected IdentityString sortValue;

        // Container name
        protected String name;

        // Sort value error
        private boolean sortValueError;

        // abstract methods

        // Compare to another Filter
        // Used to sort and ensure uniqueness of Filters
        public abstract int
        compareTo(Filter test);

        public abstract String
        getName();

        // check item given
        public abstract boolean
        accept(Item item);

        // - see if filter matches tag and value
        public abstract boolean
        matches(int tag,
                IdentityString value);

        // - see if filter matches tag
        public abstract boolean
        matches(int tag);

        // setters

        // Override Filter name
        public void
        setName(String name)
        {
            this.name = name;
        }
        // Override Filter sort value
        //
        // The sort value can be changed while it still equals indexValue.
        // A later, different value is a conflict: a warning is logged and
        // the sort value falls back to indexValue for good.
        public void setSortValue(IdentityString sortValue)
        {
            // Identity comparison: passing the current value again does nothing. After a conflict,
            // every later call is ignored.
            if (this.sortValue != sortValue && !sortValueError) {
                if (this.sortValue == indexValue) {
                    this.sortValue = sortValue;
                }
                else {
                    log.warning("Warning: sort value conflict for filter "
                                + getName());
                    this.sortValue = indexValue;
                    sortValueError = true;
                }
            }
        }

        public int
        getCollation()
        {
            return sortValue.getCollation();
        }

        // getters

        public IdentityString getSortValue()
        {
            return sortValue;
        }
    }

    /**
     * UnknownFilter matches items which have no value for its tag.
     */
    private class UnknownFilter
        extends Filter
    {
        // constructor

        public UnknownFilter(int tag)
        {
            this.tag = tag;
        }

        // Filter methods

        @Override
        public String
        getName()
        {
            return name != null ? name : "[unknown]";
        }

        // match count methods

        public boolean
        accept(Item item)
        {
            return !item.hasTag(tag);
        }

        @Override
        public boolean
        matches(int testTag,
                IdentityString testValue)
        {
            // UnknownFilter never matches a value
            return false;
        }

        @Override
        public boolean
        matches(int testTag)
        {
            // UnknownFilter never matches
            return false;
        }

        // comparison methods

        public boolean
        equals(Filter test)
        {
            // Two UnknownFilters are equal when they share a tag.
            return test instanceof UnknownFilter
                   && tag == test.tag;
        }

        // Implement Comparable
        public int
        compareTo(Filter test)
        {
            if (test == null) {
                throw new NullPointerException("can't compare null");
            }
            else if (equals(test)) {
                return 0;
            }
            else if (test instanceof UnknownFilter) {
                // UnknownFilters with different tags are ordered by tag number. Other filter types
                // are ordered by class name, so filters of different types never compare as 0.
                return tag - test.tag;
            }
            else {
                return this.getClass().getName().compareTo(
                                test.getClass().getName());
            }
        }
    }

    /**
     * Filter chain which holds an add-only array of Filters.
     *
     */
    private class FilterChain
    {
        private ArrayList<Filter> filters = new ArrayList<Filter>();

        // constructors

        public FilterChain() {}

        /**
         * Copies the parent's filters before appending the new one, so the parent chain is
         * unchanged. Each level down adds one filter.
         */
        public FilterChain(FilterChain filterChain, Filter newFilter)
        {
            filters.addAll(filterChain.filters);
            filters.add(newFilter);
        }

        // matching methods

        public boolean
        containsFilter(int tag,
                       IdentityString value)
        {
            for (int i = 0; i < filters.size(); i++) {
                if (filters.get(i).matches(tag, value)) {
                    return true;
                }
            }

            return false;
        }

        public boolean
        containsFilter(int tag)
        {
            for (int i = 0; i < filters.size(); i++) {
                if (filters.get(i).matches(tag)) {
                    return true;
                }
            }

            return false;
        }
    }

    /**
     * Exception which can be thrown when processing requests.
     *
     */
    private static class ActionException
        extends RuntimeException
    {
        // fields

        private ActionError error;

        // constructors

        public ActionException(String desc)
        {
            super(desc);
        }

        /**
         * getError() returns null when the one-argument constructor is used.
         */
        public ActionException(String desc, ActionError error)
        {
            super(desc);
            this.error = error;
        }

        public ActionError
        getError()
        {
            return error;
        }
    }

    /**
     * Server containment hierarchy objects contain items and/or other Containers.
     *
     */
    private abstract class Contained
    {
        // fields
        protected String title;     // Title displayed for container
        protected String id;        // The container id for this container
        protected String parentID;  // The parent's id

        public Contained(String title, String id, String parentID)
        {
            this.title = title;
            this.id = id;
            this.parentID = parentID;
        }

        // getters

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

        public Container<? extends Contained>
        getParent()
        {
            return findContainer(parentID);
        }

        // Specific operation methods

        // Return an Item object in order to do sorting and other operations
        public Item getSortableItem()
        {
            // The default throws 720. Subclasses that can be sorted as items override this.
            throw new ActionException("LansaLor: getSortableItem not supported"
                                      + " for container " + id,
                                      ACTION_ERROR_720);
        }

        // Format a DIDL-Lite XML description of the contained object
        public abstract void
        getDIDL(StringBuilder res,
                String filter,
                String group);
    }

    /**
     * ContainerView is used by container items to implement containers.
     * ContainerViews help allow for switched views on underlying data items, such
     * as to allow the sort order to change, or to restrict the view to a subset
     * of the data.
     *
     */
    private interface ContainerView<T extends Contained>
    {
        // return Contained at index as a Contained
        public T get(int index);
        // return element count
        public int size();
        // Child Contained object
        public Contained
        childObject(String objectID);
        // Child container - throws ActionException if not found
        public Container<? extends Contained>
        childContainer(String objectID);
    }

    /**
     * ValueContainer holds an array of ItemFilters, which define values to show for
     * a tag in the items they collectively represent.
     *
     */
    private class ValueContainer
        extends Container<Container<? extends Contained>>
    {
        // fields

        // Item array
        private ItemList items;
        // Items filter definition
        private FilterChain filterChain;
        // Tag value to expand
        private int tag;
        // ItemFilters to expand on tag
        private ArrayList<ItemFilter> filters = null;
        // Filter for items not matched on the expansion tag (eg. if there are
        // files that are not assigned a date)
        private Filter extraFilter = null;
        // Alphabet letter index to use this ValueContainer for (or -1 if all)
        private int alphaSelect;
        // If not null, indexes and keys for next level's alphabet selector
        private ArrayList<Integer> alphaSelections;
        // Class name for TagContainers
        private String upnpContentsDefaultClass;
        // If true, the contents are hidden
        private boolean hidden;

        // constructor

        public ValueContainer(String title, String id, String parentID,
                              ItemList items, FilterChain filterChain, int tag)
        {
            // The short form is for a top-level value container: filters are built on populate,
            // there is no extra filter, and alphaSelect is -1 (no letter group). Only this form
            // sets the default UPnP class from the tag; callers of the long form set it
            // themselves.
            this(title, id, parentID, items, filterChain, tag, null, null, -1);
            initUpnpClass();
        }

        public ValueContainer(String title, String id, String parentID,
                              ItemList items, FilterChain filterChain, int tag,
                              ArrayList<ItemFilter> filters, Filter extraFilter,
                              int alphaSelect)
        {
            super(title, id, parentID);
            // record new data
            this.items = items;
            this.filterChain = filterChain;
            this.tag = tag;
            this.filters = filters;
            this.extraFilter = extraFilter;
            this.alphaSelect = alphaSelect;
        }

        // specific operation methods

        private void
        initUpnpClass()
        {
            String upnpClass = getTagUpnpClass(tag);
            if (upnpClass != null) setUpnpContentsDefaultClass(upnpClass);
        }

        /**
         * Builds the children once only. It is synchronized so that concurrent requests do not
         * populate twice.
         */
        public synchronized void
        populate(boolean checkHidden)
        {
            if (!populated) {
                if (checkHidden) {
                    // Make sure this is a hierarchy value contained
                    int cPos = id.lastIndexOf('$');
                    // Only a container whose id ends in "$hcvalues" is checked for hiding. A
                    // hidden container reports size 0, and get() or childContainer() on it throws
                    // 720.
                    if (cPos != -1
                        && "hcvalues".equals(id.substring(cPos + 1))) {

                        hidden = isContentsHidden(parentID);
                    }
                }

                // Construct data only if not hidden
                if (!hidden) doPopulate();

                populated = true;
            }
        }

        private void
        doPopulate()
        {
            // Filters are null only for a container made with the short constructor. Letter
            // containers and show-all views receive the parent's already built filters and skip
            // this step.
            if (filters == null) {
                // --- Find filters for generating ValueContainer ---

                // Initialise filter array and extra filter (unless already
                // supplied)
                Map<IdentityString, ItemFilter> filterMap =
                    new HashMap<IdentityString, ItemFilter>();

                // Add filters for each section item
                int filteredItems = 0;
                for (int i = 0; i < itemListSize(items); i++) {
                    Item itemI = items.get(i);
                    filteredItems += itemI.addFilters(
                                         tag, filterMap, filterChain);
                }

                // Move Map values to main filter list
                filters = new ArrayList<ItemFilter>(filterMap.values());

                // addFilters returns how many items it assigned to a value. Any shortfall means
                // some items have no value for this tag, so they need an extra container.
                if (filteredItems < itemListSize(items)) {
                    // There are some values not filtered (eg. items with no
                    // date)

                	Filter newExtraFilter;
                    // If no filter on this tag is in the chain, the leftover items are the ones
                    // with no value for it. Otherwise the leftovers are the items that match none
                    // of the listed values, so the extra container excludes each one.
                    if (!filterChain.containsFilter(tag)) {
                    	newExtraFilter = new UnknownFilter(tag);
                    }
                    else {
                        // Add a container for values not otherwise filtered
                        FilterList filterList = new FilterList();
                        // Set name explicitly for filter list
                        filterList.setName("[none of above]");
                        for (int i = 0; i < filters.size(); i++) {
                            filterList.addFilter(new
                                ExclusionFilter(filters.get(i)));
                        }
                        newExtraFilter = filterList;
                    }
                    extraFilter = newExtraFilter;
                }
            }

            int filtersSize = filters.size();

            // A letter container keeps only the filters in its own group. Its extraFilter is null,
            // so the unknown/none container appears only at the parent level.
            if (alphaSelect >= 0) {
                // Alphabet container: show filters and items matching supplied
                // selection
                ArrayList<ItemFilter> selectFilters =
                    new ArrayList<ItemFilter>();

                for (int i = 0; i < filtersSize; i++) {
                    ItemFilter filterI = filters.get(i);
                    int collation = filterI.getCollation();
                    if (collation < COLLATION_A) {
                        if (alphaSelect == 0) {
                            selectFilters.add(filterI);
                        }
                    }
                    else if (collation < COLLATION_ENDA) {
                        // Letter groups are numbered from 1: collation 0xa0 gives group 1 and 0xa1
                        // gives group 2. Group 0 holds keys below COLLATION_A, and
                        // alphaChars.length + 1 holds keys from COLLATION_ENDA up. These rules
                        // must stay the same as the bucket loop in the main-container branch
                        // below.
                        if (alphaSelect == collation - COLLATION_A + 1) {
                            selectFilters.add(filterI);
                        }
                    }
                    else {
                        if (alphaSelect == alphaChars.length + 1) {
                            selectFilters.add(filterI);
                        }
                    }
                }

                filters = selectFilters;
            }

            // An alphabet sublevel is built only for a main container (alphaSelect -1), never for
            // the date tag, and only when the tag's threshold is positive. The threshold counts
            // the extra filter as a value. For example, a threshold of 20 with 19 values and an
            // unknown filter gives 20 and groups the values. When this branch runs the filters
            // stay unsorted, because each letter container sorts its own subset.
            if (tag != DATE_TAG
                    && alphaSelect == -1
                    && minAlphaGroups[tag] > 0
                    && minAlphaGroups[tag]
                        <= filtersSize + (extraFilter != null ? 1 : 0))
            {
                // Main container with enough values for an alphabet sublevel
                // (never for the date tag)

                boolean[] alphaIndexUsed = new boolean[alphaChars.length + 2];

                for (int i = 0; i < filtersSize; i++) {
                    int collation = filters.get(i).getCollation();
                    if (collation < COLLATION_A) {
                        // Non-alpha
                        alphaIndexUsed[0] = true;
                    }
                    else if (collation < COLLATION_ENDA){
                        // Alpha
                        alphaIndexUsed[collation - COLLATION_A + 1] = true;
                    }
                    else {
                        // Other non-alpha
                        alphaIndexUsed[alphaIndexUsed.length - 1] = true;
                    }
                }

                // Extract indices used to form selection list
                alphaSelections = new ArrayList<Integer>();
                for (int i = 0; i < alphaIndexUsed.length; i++) {
                    if (alphaIndexUsed[i]) alphaSelections.add((i));
                }

                // Show-all is offered only when there is more than one group, or one group plus
                // the extra filter. Otherwise it would list exactly what the single group already
                // shows. It goes first as the sentinel -2, and get() and the reverse mapping test
                // for that value.
                if (showExtras
                        && (alphaSelections.size() > 1
                            || alphaSelections.size() == 1
                               && extraFilter != null)) {
                    // Add option to show all values
                    alphaSelections.add(0, -2);
                }
            } else {
                // Sort filters, in reverse order if the tag sorts descending
                Collections.sort(filters,
                                 (fileTagSort.get(tag) == SORT_DESCENDING)
                                     ? Collections.reverseOrder() : null);
            }
        }

        // container methods

        public Container<? extends Contained>
        get(int index)
        {
            if (hidden) {
                throw new ActionException("LansaLor: ValueContainer"
                                          + " contents hidden index out of"
                                          + " bounds: " + index,
                                          ACTION_ERROR_720);
            }

            if (alphaSelections == null) {
                // Simple container with (optionally) an extra value (such as
                // files not set with a date field)

                if (index == filters.size() && extraFilter != null) {
                    // Return container using extra filter
                    return new TagContainer(extraFilter.getName(),
                                            id + "$extra", id, extraFilter,
                                            null, items, filterChain);
                }

                // Return container using filter
                ItemFilter itemFilter = filters.get(index);
                // Child ids built here must stay parseable by childContainer: "$extra", "$!" plus
                // a group number, "$showav…", or "$" plus the filter key.
                TagContainer container =
                    new TagContainer(itemFilter.getName(),
                                     id + "$" + itemFilter.getKey(), id,
                                     itemFilter, null, items, filterChain);
                container.setUpnpClassDefault(upnpContentsDefaultClass);

                // Add artist role information
                if (isArtistRole(tag)) {
                    container.setArtistRole(indexTagNames.get(tag));
                }

                return container;
            }
            else {
                // Alphabet selector level
                int size = alphaSelections.size();

                // At the alphabet level the extra container sits after all group entries, at index
                // == alphaSelections.size().
                if (index == size && extraFilter != null) {
                    // Create a container using extra filter
                    return new TagContainer(extraFilter.getName(),
                                            id + "$extra", id,
                                            extraFilter, null,
                                            items, filterChain);
                }

                // Return container
                if (alphaSelections.get(index) == -2) {
                    // Show all values container
                    return new ShowAllValues(currentVersion(id + "$showav"),
                                             id, items, filterChain, tag,
                                             filters, extraFilter);
                }

                // Reverse order if it's set
                if (fileTagSort.get(tag) == SORT_DESCENDING) {
                    // Mirrors the position for a descending tag so the letter groups appear last
                    // to first. The show-all entry (-2) is handled above and is never reversed.
                    // The extra filter sits at index == size and is never reversed either. For
                    // example, with alphaSelections [0, 3, 5] and no show-all, index 0 maps to 3 -
                    // 0 - 1 = 2 and index 2 maps to 0. With [-2, 0, 3, 5], index 1 maps to 4 - 1 -
                    // 0 = 3 and index 3 maps to 1.
                    index = size - index - ((alphaSelections.get(0) != -2
                                             ? 1 : 0));
                }

                int alphaSelect = alphaSelections.get(index);

                // ValueContainer for alphabet select
                ValueContainer valueContainer =
                    new ValueContainer(alphaGroupNames[alphaSelect],
                                       id + "$!" + alphaSelect, id, items,
                                       filterChain, tag,
                                       filters, null, alphaSelect);
                valueContainer.setUpnpContentsDefaultClass(
                                   upnpContentsDefaultClass);
                return valueContainer;
            }
        }

        public int size()
        {
            if (hidden) {
                return 0;
            }

            // The extra filter always adds exactly one child, whether the children are values or
            // letter groups.
            int size = extraFilter != null ? 1 : 0;
            // Add filter list length unless alpha selections are applied
            return alphaSelections == null
                ? filters.size() + size
                : alphaSelections.size() + size;
        }

        public Contained
        childObject(String objectID)
        {
            return childContainer(objectID);
        }

        public Container<? extends Contained>
        childContainer(String objectID)
        {
            if (hidden) {
                throw new ActionException("LansaLor: ValueContainer "
                                          + id + "$" + objectID
                                          + " contents hidden",
                                          ACTION_ERROR_720);
            }

            // These prefixes match the ids built in get(). "extra" and the "!" group form are
            // tested before the general case, so a filter key must not take either form.
            if (objectID.startsWith("showav.")) {
                // ShowAllValues container
                return new ShowAllValues(id + "$" + objectID,
                                         id, items, filterChain,
                                         tag, filters, extraFilter);
            }

            if ("extra".equals(objectID)) {
                // Create a container using extra filter
                return new TagContainer(extraFilter.getName(),
                                        id + "$" + objectID, id,
                                        extraFilter, null,
                                        items, filterChain);
            }
            else if (objectID.charAt(0) == '!') {
                // ValueContainer for alphabet select
                int alphaSelect = keyToInt(objectID, id, 1);
                ValueContainer valueContainer =
                    new ValueContainer(alphaGroupNames[alphaSelect],
                                       id + "$" + objectID, id, items,
                                       filterChain, tag,
                                       filters, null, alphaSelect);
                valueContainer.setUpnpContentsDefaultClass(
                                   upnpContentsDefaultClass);
                return valueContainer;
            }
            else {
                ItemFilter itemFilter =
                    findKeyItemFilter(objectID, filters, id, "ValueContainer");

                // Return the addressed TagContainer
                TagContainer container =
                    new TagContainer(itemFilter.getName(), id + "$" + objectID,
                                     id, itemFilter, null, items, filterChain);
                container.setUpnpClassDefault(upnpContentsDefaultClass);

                // Add artist role information
                if (isArtistRole(tag)) {
                    container.setArtistRole(indexTagNames.get(tag));
                }

                return container;
            }
        }

        // setters

        public void
        setUpnpContentsDefaultClass(String type)
        {
            this.upnpContentsDefaultClass = type;
        }

        // getters

        public String
        getUpnpContentsDefaultClass()
        {
            return upnpContentsDefaultClass;
        }
    }

    /**
     * AlbumItemListView allows viewing an Album as a standard item list.
     *
     */
    private class AlbumItemListView
        implements ContainerView<Contained>
    {
        private String id;
        private String parentID;
        private String albumPrefix;
        private String title;
        private CompleteAlbum album;
        private ArrayList<Item> items;
        private String containerClass;
        private ArrayList<ArtistItems> artists;
        private boolean isShowExtras;

        // constructor

        public AlbumItemListView(String id, String parentID, String albumPrefix,
                                 String title, CompleteAlbum album,
                                 ArrayList<Item> items, String containerClass)
        {
            this.id = id;
            this.parentID = parentID;
            this.albumPrefix = albumPrefix;
            this.title = title;
            this.album = album;
            this.items = items;
            this.containerClass = containerClass;
            // showExtras is copied at construction so that size() and get() agree on the leading
            // show-complete-album entry even if the setting changes later.
            isShowExtras = showExtras;
        }

        // ContainerView methods

        public Contained
        get(int index)
        {
            // With extras shown, position 0 is the show-complete-album entry and the items are
            // shifted by one. Index -1 after the shift selects that entry.
            if (isShowExtras) {
                index--;
            }

            if (index == -1) {
                return new ShowCompleteAlbum(currentVersion(id + albumPrefix
                                                            + "$showca"), id,
                                             album);
            }
            else {
                Item itemI = items.get(index);
                // Construct item entries in specified container
                return itemI.createContainerItem(id,
                                                 Integer.toString(itemI.getKey()));
            }
        }

        public int size()
        {
            return (isShowExtras ? 1 : 0) + itemListSize(items);
        }

        public Contained
        childObject(String objectID)
        {
            return childContainer(objectID);
        }

        public Container<? extends Contained>
        childContainer(String objectID)
        {
            if (objectID.startsWith("showca.")) {
                return new ShowCompleteAlbum(id + "$" + objectID,
                                             id, album);
            }
            else if (":albums".equals(objectID)) {
                AlbumList albums = new AlbumList();

                // Single album with the album's title holding these items
                Album containerAlbum = new Album(album.getIdentityTitle());
                containerAlbum.addAll(items);
                albums.add(containerAlbum);

                return new AlbumSearchContainer("Album search list",
                                                "$:albums", id, albums);
            }
            else if (":items".equals(objectID)) {
                return new ItemSearchContainer("Item search list",
                                               "$:items", id,
                                               items, null, null);
            }
            else if (":playlists".equals(objectID)) {
                return new NullSearchContainer("Playlist search list",
                                               "$:playlists", id);
            }
            else if (":artists".equals(objectID)) {
                populateArtists();

                return new ArtistSearchContainer("Artist search list",
                                                 "$:artists", id,
                                                 artists, items, null);
            }
            else {
                throw new ActionException("LansaLor: " + id + "$" + objectID
                                          + " isn't a valid object",
                                          ACTION_ERROR_710);
            }
        }

        // Specific operation methods

        public void getDIDL(StringBuilder res, String filter, String error)
        {
            append(res, "<container id=\"", id, "\" parentID=\"",
                   parentID);
            // childCount comes from size(), so it includes the show-complete-album entry when
            // extras are shown.
            append(res, "\" childCount=\"", Integer.toString(size()),
                   "\" restricted=\"1\" searchable=\"1\">");
            // Write the album DIDL-Lite data
            writeAlbumDIDL(res, filter, album);
            append(res, "<upnp:class>", containerClass,
                   "</upnp:class>"
                   + "</container>");
        }

        // artists-list related methods

        private synchronized void populateArtists()
        {
            // Artists are built lazily on the first ":artists" request. The method is synchronized
            // so that only one list is built.
            if (artists == null) {
                artists = doPopulateArtists(items);
            }
        }
    }

    /**
     * AlbumItemList shows the constituent items of an album.
     *
     */
    private class AlbumItemList
        extends Container<Contained>
    {
        private ArrayList<Item> items;
        private AlbumItemListView view;

        // constructors

        public AlbumItemList(Album album, String id, String parentID,
                             String optTitle)
        {
            super((optTitle != null) ? optTitle : album.getTitle(), id,
                  parentID);

            items = album.getItems();
            view = new AlbumItemListView(id, parentID, "", optTitle,
                                         album.getCompleteAlbum(), items,
                                         getContainerClass());
        }

        // Container methods

        public synchronized void populate(boolean checkHidden)
        {
            if (!populated) {
                if (items != null) {
                    // Sorts the album's item list once, on first populate. The view holds the same
                    // list reference, so it sees the sorted order.
                    Collections.sort(items, ALBUM_ITEMS_COMPARATOR);
                }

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

        public Contained childObject(String objectID)
        {
            return view.childObject(objectID);
        }

        public Container<? extends Contained>
        childContainer(String objectID)
        {
            return view.childContainer(objectID);
        }

        // Specific operation methods

        public void getDIDL(StringBuilder res, String filter, String error)
        {
            view.getDIDL(res, filter, error);
        }
    }

    /**
     * AlbumView allows viewing an Album as a standard item list.
     *
     */
    private class AlbumView
        implements ContainerView<Contained>
    {
        private String id;
        private String parentID;
        private String title;
        private CompleteAlbum album;
        private boolean albumSetNoDisc;
        private ArrayList<ArtistItems> artists;
        private boolean isShowExtras;

        // constructor

        public AlbumView(String id, String parentID, String title,
                         CompleteAlbum album, boolean albumSetNoDisc)
        {
            this.id = id;
            this.parentID = parentID;
            this.title = title;
            this.album = album;
            this.albumSetNoDisc = albumSetNoDisc;
            // Copied once, so the disc headers stay the same kind (ShowDisc or DiscItem) for the
            // life of this view.
            isShowExtras = showExtras;
        }

        // ContainerView methods

        public Contained
        get(int index)
        {
            // Flatten album's elements into a single array
            if (this.album instanceof AlbumSet
                    && ((AlbumSet)album).numDiscs() > 0 && !albumSetNoDisc) {
                // Album as a set of discs
                AlbumSet albumSet = (AlbumSet)album;

                if (album.size() > 0) {
                    if (index == 0) {
                        // Header for the items held by the album set itself
                        if (isShowExtras) {
                            return new ShowDisc(album,
                                                currentVersion(id + "$sd"),
                                                id);
                        }
                        else {
                            return new DiscItem(album, id + "$di", id);
                        }
                    }
                    else if (index - 1 < album.size()) {
                        // Items held by the album set itself
                        Item itemI = album.get(index - 1);
                        // Construct container entries in correct container
                        return itemI.createContainerItem(id,
                                                         Integer.toString(itemI.getKey()));
                    }
                }

                // Positions taken before the first disc: the set's own items plus one header, if
                // it has any. Example: a set holding 2 items, disc 1 with 3 items and disc 2 with
                // 2 items. The header is at 0 and the set's items at 1-2. Disc 1 has its header at
                // 3 and items at 4-6. Disc 2 has its header at 7 and items at 8-9. This layout
                // must match size(), which gives 10 here.
                int sizeLeft =
                    album.size() + ((album.size() > 0) ? 1 : 0);

                // Discs are numbered from 1 to numDiscs() inclusive. Null slots take no positions,
                // here and in size(). An index past the last disc falls through to the exception
                // below.
                for (int i = 1; i <= albumSet.numDiscs(); i++) {
                    AlbumDisc discI = albumSet.getDisc(i);

                    if (discI != null) {
                        if (index == sizeLeft) {
                            // Header for disc
                            if (isShowExtras) {
                                return new ShowDisc(discI,
                                                    currentVersion(id + "$s"
                                                                   + discI.getKey()),
                                                    id);
                            }
                            else {
                                return new DiscItem(discI, id + "$d"
                                                    + discI.getKey(), id);
                            }
                        }
                        sizeLeft++;

                        if (index <= sizeLeft + discI.size() - 1) {
                            // Item on this disc
                            Item itemI = discI.get(index - sizeLeft);
                            return itemI.createContainerItem(id,
                                                             Integer.toString(itemI.getKey()));
                        }
                        sizeLeft += discI.size();
                    }
                }
            }
            else {
                // Direct list of tracks, no discs
                Item itemI = album.get(index);
                // Construct container entries in correct container
                return itemI.createContainerItem(id,
                                                 Integer.toString(itemI.getKey()));
            }
            throw new ActionException("LansaLor: AlbumContainer index"
                                      + " out of bounds: " + index,
                                      ACTION_ERROR_720);
        }

        public int size()
        {
            if (album instanceof AlbumSet
                    && ((AlbumSet)album).numDiscs() > 0 && !albumSetNoDisc) {
                AlbumSet albumSet = (AlbumSet)album;

                int size = ((album.size() > 0) ? 1 : 0) + album.size();
                for (int i = 1; i <= albumSet.numDiscs(); i++) {
                    AlbumDisc disc = albumSet.getDisc(i);

                    if (disc != null) {
                        // Header for disc
                        size++;

                        size += disc.size();
                    }
                }

                return size;
            }
            else {
                return album.size();
            }
        }

        public Contained
        childObject(String objectID)
        {
            // These ids come from get(): "sd…" for the set's own header and "s" plus a disc key
            // otherwise. "di" and "d" plus a disc key are the plain header forms. The exact "sd."
            // and "di" checks must come before the disc-key lookup. The search ids start with ':',
            // so they never reach these branches.
            if (objectID.startsWith("s")) {
                // Check for special cases
                if (objectID.startsWith("sd.")) {
                    return new ShowDisc(album, id + "$" + objectID, id);
                }
                else {
                    return new ShowDisc(findKeyDisc(objectID,
                                                    (AlbumSet)album, id,
                                                    "AlbumView", true),
                                        id + "$" + objectID, id);
                }
            }
            else if (objectID.startsWith("d")) {
                // Check for special cases
                if ("di".equals(objectID)) {
                    return new DiscItem(album, id + "$" + objectID, id);
                }
                else {
                    return new DiscItem(findKeyDisc(objectID,
                                                    (AlbumSet)album, id,
                                                    "AlbumView", false),
                                        id + "$" + objectID, id);
                }
            }
            else if (":albums".equals(objectID)) {
                AlbumList albums = new AlbumList();

                albums.add(album);
                return new AlbumSearchContainer("Album search list",
                                                "$:albums",
                                                id, albums);
            }
            else if (":items".equals(objectID)) {
                return new ItemSearchContainer("Item search list",
                                               "$:items", id,
                                               album.getAllItems(), null, null);
            }
            else if (":playlists".equals(objectID)) {
                return new NullSearchContainer("Playlist search list",
                                               "$:playlists",
                                               id);
            }
            else if (":artists".equals(objectID)) {
                populateArtists();

                return new ArtistSearchContainer("Artist search list",
                                                 "$:artists", id,
                                                 artists, album.getAllItems(), null);
            }
            else {
                throw new ActionException("LansaLor: " + id + "$" + objectID
                                          + " isn't a valid object",
                                          ACTION_ERROR_710);
            }
        }

        public Container<? extends Contained>
        childContainer(String objectID)
        {
            Contained contained = childObject(objectID);
            // Only container results are accepted here. Any other child is rejected with 710.
            if (contained instanceof Container) {
                return (Container<? extends Contained>)contained;
            }
            throw new ActionException("LansaLor: " + id + "$" + objectID
                                      + " isn't a valid container",
                                      ACTION_ERROR_710);
        }

        // Specific operation methods

        public void getDIDL(StringBuilder res, String filter, String group)
        {
            append(res, "<container id=\"", id, "\" parentID=\"",
                   parentID);
            // childCount comes from size(), so it includes the disc headers.
            append(res, "\" childCount=\"", Integer.toString(size()),
                   "\" restricted=\"1\" searchable=\"1\">");
            // Write the album DIDL-Lite data
            writeAlbumDIDL(res, filter, album);
            append(res, "<upnp:class>object.container.album.musicAlbum</upnp:class>"
                   + "</container>");
        }

        // artists-list related methods

        private synchronized void populateArtists()
        {
            // Built lazily from all of the album's items on the first ":artists" request.
            if (artists == null) {
                artists = doPopulateArtists(album.getAllItems());
            }
        }
    }

}
