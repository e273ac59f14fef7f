package com.lansalor;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import org.midaza.Component;
import org.midaza.Log;
import org.midaza.PropertyCallback;
import org.midaza.PropertyListener;
import org.solnonix.net.device.ActionError;

public class Server implements Component, PropertyCallback, PropertyListener {
    /**
     * An entry of fileTagSort equal to this marker makes the tag's values list in descending
     * order.
     */
    private static final Character SORT_DESCENDING = '-';
    private static final ActionError ACTION_ERROR_701 = new ActionError("No such object", 701);
    private static final ActionError ACTION_ERROR_720 = new ActionError("Cannot process the request", 720);
    private static char[] alphaChars;

    private Log log;

    private ArrayList<String> indexTagNames;
    private ArrayList<Character> fileTagSort;

    private int[] minAlphaGroups;

    private volatile boolean showExtras;

    private String[] alphaGroupNames;

    private ServerResourceBundle serverBundle;

    // list of items that remembers the comparator it was last sorted with
    private class ItemList extends ArrayList<Item> {
        private Comparator<Item> sortComparator;

        @Override
        public boolean add(Item item) {
            // adding an item invalidates the current sort order
            if (sortComparator != null) {
                // Any added item may be out of order, so the next sortItems call must sort again.
                sortComparator = null;
            }
            return super.add(item);
        }

        public synchronized void sortItems(Comparator<Item> sortComparator) {
            // The comparator is checked by reference, so only a different instance, or a reset
            // done by add, causes a re-sort. Passing the same comparator again is a no-op.
            if (sortComparator != this.sortComparator) {
                Collections.sort(this, sortComparator);
                this.sortComparator = sortComparator;
            }
        }

        public Item find(int index) {
            return get(index);
        }
    }

    // list of item filters that is sorted at most once
    private class ItemFilterList extends ArrayList<ItemFilter> {
        private boolean sorted;

        public ItemFilterList() {}

        public ItemFilterList(Collection<ItemFilter> filters) {
            super(filters);
        }

        public synchronized void sortFilters(Comparator<ItemFilter> comparator) {
            // Only the first call sorts. Later calls do nothing even with a different comparator,
            // so the first caller fixes the order for good.
            if (!sorted) {
                Collections.sort(this, comparator);
                sorted = true;
            }
        }
    }

    // filter selecting items by the sort collation of a tag value
    private abstract class CollationFilter extends Filter {
        protected int collation;

        private CollationFilter() {
            super();
        }

        @Override
        public int compareTo(Filter other) {
            if (other == null) {
                throw new NullPointerException("can't compare null");
            }
            if (equals(other)) {
                return 0;
            }
            if (other instanceof CollationFilter) {
                // A plain subtraction gives the order. It cannot overflow for the collation range
                // these filters are built with.
                return collation - ((CollationFilter) other).collation;
            }
            // Filters of different kinds are ordered by class name, so each kind stays together in
            // a sorted list.
            return getClass().getName().compareTo(other.getClass().getName());
        }

        @Override
        public String getName() {
            // The default name is the tag name joined to the decimal collation, so tag "Genre"
            // with collation 0xa3 gives "Genre-163".
            return name != null ? name : indexTagNames.get(tag) + "-" + collation;
        }

        @Override
        public boolean matches(int tag, IdentityString value) {
            // Matching depends only on the tag and ignores the value.
            return this.tag == tag;
        }

        @Override
        public boolean matches(int tag) {
            return this.tag == tag;
        }

        public abstract IdentityString acceptValue(Item item);
    }

    private class CollationEqualsFilter extends CollationFilter {
        public CollationEqualsFilter(int tag, int collation) {
            super();
            this.tag = tag;
            this.collation = collation;
        }

        @Override
        public boolean accept(Item item) {
            return item.sortCollationEquals(tag, collation);
        }

        @Override
        public IdentityString acceptValue(Item item) {
            return item.sortCollationEqualsValue(tag, collation);
        }
    }

    private class CollationGreaterEqualFilter extends CollationFilter {
        public CollationGreaterEqualFilter(int tag, int collation) {
            super();
            this.tag = tag;
            this.collation = collation;
        }

        @Override
        public boolean accept(Item item) {
            return item.sortCollationGreaterEqual(tag, collation);
        }

        @Override
        public IdentityString acceptValue(Item item) {
            return item.sortCollationGreaterEqualValue(tag, collation);
        }
    }

    private class CollationLessThanFilter extends CollationFilter {
        public CollationLessThanFilter(int tag, int collation) {
            super();
            this.tag = tag;
            this.collation = collation;
        }

        @Override
        public boolean accept(Item item) {
            return item.sortCollationLessThan(tag, collation);
        }

        @Override
        public IdentityString acceptValue(Item item) {
            return item.sortCollationLessThanValue(tag, collation);
        }
    }

    // filter accepting items that don't have the tag
    private class UnknownFilter extends Filter {
        public UnknownFilter(int tag) {
            super();
            this.tag = tag;
        }

        public boolean equals(Filter other) {
            return other instanceof UnknownFilter && tag == other.tag;
        }

        @Override
        public int compareTo(Filter other) {
            if (other == null) {
                throw new NullPointerException("can't compare null");
            }
            if (equals(other)) {
                return 0;
            }
            if (other instanceof UnknownFilter) {
                return tag - other.tag;
            }
            return getClass().getName().compareTo(other.getClass().getName());
        }

        @Override
        public String getName() {
            return name != null ? name : serverBundle.getString("text.unknown");
        }

        @Override
        public boolean accept(Item item) {
            return !item.hasTag(tag);
        }

        @Override
        public boolean matches(int tag, IdentityString value) {
            // An unknown-value filter never claims to match any tag or value.
            return false;
        }

        @Override
        public boolean matches(int tag) {
            return false;
        }
    }

    // accepts an item only if every filter in the list accepts it
    private class FilterListAnd extends FilterList {
        private FilterListAnd() {
            super();
        }

        @Override
        public boolean accept(Item item) {
            // Evaluation stops at the first filter that rejects the item. An empty list accepts
            // every item.
            for (int i = 0; i < filters.size(); ++i) {
                if (!filters.get(i).accept(item)) {
                    return false;
                }
            }
            return true;
        }
    }

    private interface PictureInfo extends CacheEntry {
        String getMimeType();

        int getWidth();

        int getHeight();

        String getDLNAProfile();
    }

    private class ValueContainer extends Container<Container<? extends Contained>> {
        private Filter extraFilter;
        private ItemFilterList indexFilters;
        private ArrayList<ItemFilterList> allAlphaFilters;
        private boolean alphaFiltersSorted;
        private ArrayList<Integer> alphaSelections;

        // this is the default upnp class of all containers below us
        private String upnpContentsDefaultClass;

        // if true then the contents of this container are hidden
        private boolean hidden;

        // maps each index value to the items that have it
        private Map<IdentityString, ItemList> itemMap;

        private ItemFilterList itemFilters; // filters for the values of this tag
        private int taggedItems; // number of items that have this tag

        private CollationFilter collationFilter;

        private ItemList items;

        private FilterChain filterChain;

        private int tag;

        private ItemFilterList filters;

        private int alphaSelect;

        public ValueContainer(String title, String id, String parentID, Container<? extends Contained> parent,
                ItemList items, FilterChain filterChain, int tag) {
            // alphaSelect -1 marks a top-level container that has no alpha group of its own.
            this(title, id, parentID, parent, items, filterChain, tag, null, null, -1, null);
            initUpnpClass();
        }

        private void initUpnpClass() {
            String upnpClass = getTagUpnpClass(tag);
            if (upnpClass != null) {
                setUpnpContentsDefaultClass(upnpClass);
            }
        }

        public ValueContainer(String title, String id, String parentID, Container<? extends Contained> parent,
                ItemList items, FilterChain filterChain, int tag, ItemFilterList filters, Filter extraFilter,
                int alphaSelect, Map<IdentityString, ItemList> itemMap) {
            super(title, id, parentID, parent);
            this.items = items;
            this.filterChain = filterChain;
            this.tag = tag;
            this.filters = filters;
            this.extraFilter = extraFilter;
            this.alphaSelect = alphaSelect;
            this.itemMap = itemMap;
        }

        @Override
        public synchronized void populate(boolean force) {
            // The container is populated once. A hidden container is still marked populated, so
            // its contents are never built.
            if (!populated) {
                if (force) {
                    // Only the last "$" segment of the id is checked. An id without "$" skips the
                    // check and keeps the current hidden state.
                    int childStart = id.lastIndexOf('$');

                    if (childStart != -1 && "hcvalues".equals(id.substring(childStart + 1))) {
                        hidden = isContentsHidden(parentID);
                    }
                }

                if (!hidden) {
                    doPopulate();
                }

                setPopulated();
            }
        }

        private void doPopulate() {
            int numItems = items.size();

            // With no filters passed in, this container derives its own filters from its items.
            // Alpha group containers instead get their group's filters from the parent.
            if (filters == null) {
                createItemFilters();

                indexFilters = itemFilters;

                // if we own some items for which the value of this tag is not known, add the
                // Unknown container.

                if (taggedItems < numItems) {
                    log.debug("ValueContainer.doPopulate: taggedItems=" + taggedItems + " numItems=" + numItems);

                    if (!filterChain.containsFilter(tag)) {
                        // if the filter chain has no filter on this tag, just add a single
                        // container matching the unknown tag.
                        extraFilter = new UnknownFilter(tag);
                    } else {
                        // otherwise create a filter matching items which do not match
                        // any of our indexFilters.
                        FilterList extraFilter = new FilterListAnd();
                        extraFilter.setName(serverBundle.getString("text.none_of_above"));
                        for (int i = 0; i < indexFilters.size(); ++i) {
                            extraFilter.addFilter(new ExclusionFilter(indexFilters.get(i)));
                        }

                        // The local extraFilter shadows the field, so the built list has to be
                        // stored explicitly.
                        this.extraFilter = extraFilter;
                    }
                }
            } else {
                if (alphaSelect == -2) {
                    indexFilters = filters;
                } else {
                    indexFilters = filters;
                }
            }

            int size = indexFilters.size();
            // Grouping applies only to a top-level container (alphaSelect -1) whose tag has a
            // positive minAlphaGroups threshold. The extra entry counts toward that threshold, so
            // with a threshold of 20, 19 values plus an extra container are enough to group.
            if (alphaSelect == -1 && minAlphaGroups[tag] > 0
                    && minAlphaGroups[tag] <= size + (extraFilter != null ? 1 : 0)) {
                // Values are split into alphaChars.length + 2 groups: group 0 holds collations
                // below 0xa0, the last group holds 0xd0 and above, and group i in between holds
                // collation 0xa0 + i - 1. For example, 0xa0 goes to group 1 and 0xa5 to group 6.
                // alphaChars must have at least 0xd0 - 0xa0 entries, or a middle collation would
                // index past the groups.
                int groupCount = alphaChars.length + 2;
                boolean[] alphaGroupUsed = new boolean[groupCount];

                allAlphaFilters = new ArrayList<ItemFilterList>();

                for (int i = 0; i < groupCount; ++i) {
                    allAlphaFilters.add(new ItemFilterList());
                }

                for (int i = 0; i < size; ++i) {
                    ItemFilter indexFilter = indexFilters.get(i);
                    int collation = indexFilter.getCollation();
                    if (collation < 0xa0) {
                        alphaGroupUsed[0] = true;
                        allAlphaFilters.get(0).add(indexFilter);
                    } else if (collation >= 0xd0) {
                        alphaGroupUsed[alphaGroupUsed.length - 1] = true;
                        allAlphaFilters.get(alphaGroupUsed.length - 1).add(indexFilter);
                    } else {
                        alphaGroupUsed[collation + 1 - 0xa0] = true;
                        allAlphaFilters.get(collation + 1 - 0xa0).add(indexFilter);
                    }
                }

                alphaSelections = new ArrayList<Integer>();

                for (int i = 0; i < alphaGroupUsed.length; ++i) {
                    if (alphaGroupUsed[i]) {
                        alphaSelections.add(i);
                    }
                }

                // If every value lands in one group, grouping is dropped and the values are listed
                // directly. Otherwise, with showExtras, the sentinel -2 is put first so get
                // returns a container showing all values.
                if (alphaSelections.size() == 1) {
                    alphaSelections = null;
                    sortFilters(indexFilters);
                } else if (showExtras) {
                    alphaSelections.add(0, -2);
                }
            } else {
                sortFilters(indexFilters);
            }
        }

        private void sortFilters(ItemFilterList indexFilters) {
            // A null comparator sorts by the filters' natural order, and
            // Collections.reverseOrder() reverses that order for tags marked descending.
            indexFilters
                    .sortFilters((fileTagSort.get(tag) == SORT_DESCENDING) ? Collections.reverseOrder() : null);
        }

        @Override
        public Container<? extends Contained> get(int index) {
            if (hidden) {
                throw new ActionException("LansaLor: ValueContainer contents hidden index out of bounds: " + index,
                        ACTION_ERROR_720);
            }

            if (alphaSelections == null) {
                // The extra container always takes the slot just past the last value.
                if (index == indexFilters.size() && extraFilter != null) {
                    return new TagContainer(extraFilter.getName(), id + "$extra", id, this, extraFilter, null, items,
                            filterChain, null);
                }

                ItemFilter indexFilter = indexFilters.get(index);
                ItemList l = itemMap.get(indexFilter.getIndexValue());
                TagContainer tc = new TagContainer(indexFilter.getName(), id + "$" + indexFilter.getKey(), id, this,
                        indexFilter, null, l, filterChain, null);
                tc.setIndexTag(tag);
                tc.setUpnpClassDefault(upnpContentsDefaultClass);
                if (isArtistRole(tag)) {
                    tc.setArtistRole(indexTagNames.get(tag));
                }
                return tc;
            } else {
                int size = alphaSelections.size();

                if (index == size && extraFilter != null) {
                    return new TagContainer(extraFilter.getName(), id + "$extra", id, this, extraFilter, null, items,
                            filterChain, null);
                }

                if (alphaSelections.get(index) == -2) {
                    return new ShowAllValues(currentVersion(id + "$showav"), id, this, items, filterChain, tag,
                            indexFilters, extraFilter, getIndexArtInfo(), itemMap);
                }

                int sel = index;
                // A descending sort lists the groups in reverse, while a leading -2 entry stays
                // first. With 4 groups and no -2 entry, index 0 maps to sel 3. With a -2 entry
                // (size 5), index 1 maps to sel 4 and index 4 maps to sel 1.
                if (fileTagSort.get(tag) == SORT_DESCENDING) {
                    sel = size - index - ((alphaSelections.get(0) == -2) ? 0 : 1);
                }
                int alphaGroup = alphaSelections.get(sel);
                // The "$!" prefix matches the '!' branch of childContainer, so this child can be
                // looked up again by its id.
                String groupId = id + "$!" + alphaGroup;

                ValueContainer avc = new ValueContainer(alphaGroupNames[alphaGroup], groupId, id, this, items,
                        filterChain, tag, allAlphaFilters.get(alphaGroup), null, alphaGroup, itemMap);
                avc.setUpnpContentsDefaultClass(upnpContentsDefaultClass);

                return avc;
            }
        }

        @Override
        public int size() {
            // A hidden container reports no children. get and childContainer reject any access
            // with error 720.
            if (hidden) {
                return 0;
            }

            int extraFilterCount = (extraFilter != null) ? 1 : 0;

            if (alphaSelections == null) {
                return indexFilters.size() + extraFilterCount;
            } else {
                return alphaSelections.size() + extraFilterCount;
            }
        }

        @Override
        public Contained childObject(String id) {
            return childContainer(id);
        }

        @Override
        public Container<? extends Contained> childContainer(String id) {
            if (hidden) {
                throw new ActionException("LansaLor: ValueContainer " + this.id + "$" + id + " contents hidden",
                        ACTION_ERROR_720);
            }

            if (id.startsWith("showav.")) {
                return new ShowAllValues(this.id + "$" + id, this.id, this, items, filterChain, tag, indexFilters,
                        extraFilter, getIndexArtInfo(), itemMap);
            } else if ("extra".equals(id)) {
                if (extraFilter != null) {
                    return new TagContainer(extraFilter.getName(), this.id + "$" + id, this.id, this, extraFilter,
                            null, items, filterChain, null);
                } else {
                    throw new ActionException("LansaLor: " + this.id + "$" + id + " isn't a valid object",
                            ACTION_ERROR_701);
                }
            } else if (id.charAt(0) == '!') {
                int alphaGroup = keyToInt(id, this.id, 1);

                String groupId = this.id + "$" + id;

                // Alpha group ids are valid only after this container has grouped its values.
                if (allAlphaFilters == null) {
                    throw new ActionException("LansaLor: " + groupId + " isn't a valid object", ACTION_ERROR_701);
                }

                ValueContainer avc = new ValueContainer(alphaGroupNames[alphaGroup], groupId, this.id, this, items,
                        filterChain, tag, allAlphaFilters.get(alphaGroup), null, alphaGroup, itemMap);
                avc.setUpnpContentsDefaultClass(upnpContentsDefaultClass);

                return avc;
            } else {
                ItemFilter indexFilter = findKeyItemFilter(id, indexFilters, this.id, "ValueContainer");

                ItemList l = itemMap.get(indexFilter.getIndexValue());
                TagContainer tc = new TagContainer(indexFilter.getName(), this.id + "$" + id, this.id, this, indexFilter,
                        null, l, filterChain, null);
                tc.setIndexTag(tag);
                tc.setUpnpClassDefault(upnpContentsDefaultClass);

                if (isArtistRole(tag)) {
                    tc.setArtistRole(indexTagNames.get(tag));
                }

                return tc;
            }
        }

        @Override
        protected void appendContainerDIDL(StringBuilder sb, String host, String value) {
            PictureInfo info = getIndexArtInfo();
            if (info != null) {
                addArtInfoURITag(sb, info, host);
            }
        }

        @Override
        protected PictureInfo getAutoIndexArtwork() {
            // A top-level container builds and sorts its own filters, even if it was never
            // populated. The first album art found in sorted value order becomes the index
            // artwork, and itemCount is used only for logging.
            if (alphaSelect < 0) {
                createItemFilters();
                sortFilters(itemFilters);

                int itemCount = 0;

                for (int i = 0, n = itemFilters.size(); i < n; ++i) {
                    ItemFilter filter = itemFilters.get(i);
                    IdentityString indexValue = filter.getIndexValue();

                    ItemList il = itemMap.get(indexValue);

                    for (int j = 0, n2 = il.size(); j < n2; ++j, ++itemCount) {
                        Item item = il.get(j);
                        PictureInfo info = item.getAlbumArtInfo();
                        if (info != null) {
                            log.debug("ValueContainer.getAutoIndexArtwork id=" + id + " indexValue=" + indexValue.toString() + " count="
                                    + itemCount + " item=" + item.getTitle());
                            return info;
                        }
                    }
                }
            } else {
                // An alpha group container takes its artwork from the filters its parent gave it.
                sortFilters(filters);

                int itemCount = 0;

                for (int i = 0, n = filters.size(); i < n; ++i) {
                    Filter filter = filters.get(i);
                    IdentityString indexValue = filter.getIndexValue();

                    ItemList il = itemMap.get(indexValue);

                    for (int j = 0, n2 = il.size(); j < n2; ++j, ++itemCount) {
                        Item item = il.get(j);
                        PictureInfo info = item.getAlbumArtInfo();
                        if (info != null) {
                            log.debug("ValueContainer.getAutoIndexArtwork id=" + id + " sortValue=" + filter.getSortValue().toString()
                                    + " count=" + itemCount + " item=" + item.getTitle());
                            return info;
                        }
                    }
                }
            }

            return null;
        }

        public String getUpnpContentsDefaultClass() {
            return upnpContentsDefaultClass;
        }

        public void setUpnpContentsDefaultClass(String upnpClass) {
            upnpContentsDefaultClass = upnpClass;
        }

        private synchronized void createItemFilters() {
            if (itemFilters == null) {
                // Only a container that has no map yet fills one from its items. A map passed in
                // from a parent is shared and left as it is, because innerItemMap stays null.
                Map<IdentityString, ItemList> innerItemMap = null;

                if (itemMap == null) {
                    itemMap = new HashMap<IdentityString, ItemList>();
                    innerItemMap = itemMap;
                }

                // The count is rebuilt from scratch each time. doPopulate compares it with
                // items.size() to decide whether unmatched items need an extra container.
                taggedItems = 0;

                Map<IdentityString, ItemFilter> filterMap = new HashMap<IdentityString, ItemFilter>();
                int max = items.size();

                for (int i = 0; i < max; ++i) {
                    taggedItems += items.get(i).addItemFilters(tag, filterMap, filterChain, innerItemMap);
                }

                // This gives one filter per distinct index value, in hash order until sortFilters
                // is called.
                this.itemFilters = new ItemFilterList(filterMap.values());
            }
        }

        // creates the collation filter for this alpha group once
        private synchronized void getCollationFilter() {
            if (collationFilter == null) {
                if (alphaSelect == 0) {
                    collationFilter = new CollationLessThanFilter(tag, 0xa0);
                } else if (alphaSelect == alphaChars.length + 1) {
                    collationFilter = new CollationGreaterEqualFilter(tag, 0xd0);
                } else {
                    collationFilter = new CollationEqualsFilter(tag, 0xa0 + alphaSelect - 1);
                }
            }
        }
    }

    // view over the items of one album, used by the container that owns it
    private class AlbumItemListView implements ContainerView<Contained> {
        private String id;
        private String parentID;
        private String albumPrefix;
        private Container<? extends Contained> container;
        private ItemList items;
        private String title;
        private CompleteAlbum album;
        private String containerClass;
        private boolean isShowExtras;

        public AlbumItemListView(String id, String parentID, Container<? extends Contained> container, String albumPrefix,
                String title, CompleteAlbum album, ItemList items, String containerClass) {
            this.id = id;
            this.parentID = parentID;
            this.container = container;
            this.albumPrefix = albumPrefix;
            this.title = title;
            this.album = album;
            this.items = items;
            this.containerClass = containerClass;
            // The flag is copied once, so size and get stay consistent with each other even if
            // showExtras changes later.
            isShowExtras = showExtras;
        }

        @Override
        public Contained get(int index) {
            // With extras shown, index 0 is the complete-album entry and the album items shift up
            // by one.
            int itemIndex = isShowExtras ? index - 1 : index;
            if (itemIndex == -1) {
                return new ShowCompleteAlbum(currentVersion(id + albumPrefix + "$showca"), id, container, album);
            } else {
                Item c = items.get(itemIndex);
                return c.createContainerItem(id, c.getKeyString());
            }
        }

        @Override
        public int size() {
            return (isShowExtras ? 1 : 0) + items.size();
        }

        @Override
        public Contained childObject(String id) {
            return childContainer(id);
        }

        @Override
        public Container<? extends Contained> childContainer(String id) {
            if (id.startsWith("showca.")) {
                return new ShowCompleteAlbum(this.id + "$" + id, this.id, container, album);
            } else if (":albums".equals(id)) {
                AlbumList albums = new AlbumList();
                Album content = new Album(album.getIdentityTitle());
                content.addAll(items);
                albums.add(content);

                return new AlbumSearchContainer("Album search list", "$:albums", this.id, container, albums);
            } else if (":items".equals(id)) {
                return new ItemSearchContainer("Item search list", "$:items", this.id, container, items, null, null);
            } else if (":playlists".equals(id)) {
                return new NullSearchContainer("Playlist search list", "$:playlists", this.id, container);
            } else if (":artists".equals(id)) {
                return new ArtistSearchContainer("Artist search list", "$:artists", this.id, container, items, null);
            } else {
                throw new ActionException("LansaLor: " + this.id + "$" + id + " isn't a valid object",
                        ACTION_ERROR_701);
            }
        }

        public void getDIDL(StringBuilder sb, String host, String dirty) {
            append(sb, "<container id=\"", id, "\" parentID=\"", parentID);
            // childCount uses size(), so it includes the complete-album entry when extras are
            // shown.
            append(sb, "\" childCount=\"", Integer.toString(size()), "\" restricted=\"1\" searchable=\"1\">");
            writeAlbumDIDL(sb, host, album);
            append(sb, "<upnp:class>", containerClass, "</upnp:class></container>");
        }
    }

    // container listing the items of one album
    private class AlbumItemListContainer extends Container<Contained> {
        private ItemList items;
        private AlbumItemListView view;

        public AlbumItemListContainer(Album album, String id, String parentID, Container<? extends Contained> parent,
                String title) {
            super(title != null ? title : album.getTitle(), id, parentID, parent);
            items = album.getItems();
            view = new AlbumItemListView(this.id, parentID, this, "", title, album.getCompleteAlbum(), items,
                    getContainerClass());
        }

        @Override
        public synchronized void populate(boolean force) {
            if (!populated) {
                if (items != null) {
                    // Items are sorted on first populate. sortItems skips the sort if the list is
                    // already in this comparator's order.
                    items.sortItems(ALBUM_ITEMS_COMPARATOR);
                }
                setPopulated();
            }
        }

        @Override
        public Contained get(int index) {
            return view.get(index);
        }

        @Override
        public int size() {
            return view.size();
        }

        @Override
        public Contained childObject(String id) {
            return view.childObject(id);
        }

        @Override
        public Container<? extends Contained> childContainer(String id) {
            return view.childContainer(id);
        }

        @Override
        public void getDIDL(StringBuilder sb, String host, String dirty) {
            view.getDIDL(sb, host, dirty);
        }
    }

}
