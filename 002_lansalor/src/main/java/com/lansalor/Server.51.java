package com.lansalor;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.concurrent.locks.Lock;

import org.midaza.Component;
import org.midaza.PropertyCallback;
import org.midaza.PropertyListener;
import org.solnonix.net.device.ActionError;

public class Server implements Component, PropertyCallback, PropertyListener {
    private static final ActionError ACTION_ERROR_701 = new ActionError("No such object", 701);
    private static final ActionError ACTION_ERROR_720 = new ActionError("Cannot process the request", 720);

    private final LastAddedItemComparator LAST_ADDED_ITEM_COMPARATOR = new LastAddedItemComparator();
    private final LastPlayedItemComparator LAST_PLAYED_ITEM_COMPARATOR = new LastPlayedItemComparator();
    private final ItemListComparator ITEM_LIST_COMPARATOR = new ItemListComparator();

    private int ITEMS_ALPHA;
    private static char [] alphaChars;
    private int[] minAlphaGroups;
    private String[] alphaGroupNames;
    private boolean folderIndexArtwork;
    private boolean autoIndexArtwork;

    private volatile boolean showExtras;

    private Lock lastAddedReadLock;
    private Lock lastPlayedReadLock;

    private class AlbumList extends ArrayList<Album> {

        private boolean sorted;
        private Comparator<Album> sortComparator; // null = default sort order

        public AlbumList() {
            super();
        }

        public AlbumList(Collection<? extends Album> c) {
            super(c);
        }

        @Override
        public synchronized boolean add(Album a) {
            if (sorted) {
                sorted = false;
            }
            return super.add(a);
        }

        public synchronized void sortAlbums() {
            // The list is re-sorted if it was never sorted or was last sorted with a comparator,
            // so a previous custom order is replaced by the natural order.
            if (!sorted || sortComparator != null) {
                Collections.sort(this);
                sorted = true;
                sortComparator = null;
            }
        }

        public synchronized void sortAlbums(Comparator<Album> comparator) {
            // A null sortComparator means natural order, so passing a different comparator, or
            // switching away from natural order, triggers a sort.
            if (!sorted || comparator != sortComparator) {
                Collections.sort(this, comparator);
                sorted = true;
                sortComparator = comparator;
            }
        }

        public Album find(int index) {
            return this.get(index);
        }
    }

    private class ItemList extends ArrayList<Item> {

        private Comparator<Item> sortComparator;

        @Override
        public boolean add(Item i) {
            // invalidate any sort order when items are added
            if (sortComparator != null) {
                sortComparator = null;
            }
            return super.add(i);
        }

        public synchronized void sortItems(Comparator<Item> comparator) {
            // The comparators are checked by identity, so callers must pass the shared comparator
            // instances to skip re-sorting a list that is already sorted.
            if (comparator != sortComparator) {
                Collections.sort(this, comparator);
                sortComparator = comparator;
            }
        }

        public Item find(int index) {
            return this.get(index);
        }
    }

    private static class ActionException extends RuntimeException {

        private ActionError error;

        /**
         * This constructor leaves getError() returning null.
         */
        public ActionException(String message)
        {
            super(message);
        }

        public ActionException(String message, ActionError error)
        {
            super(message);
            this.error = error;
        }

        public ActionError getError()
        {
            return error;
        }
    }

    private interface PictureInfo extends CacheEntry {
        public String getMimeType();
        public int getWidth();
        public int getHeight();
        public String getDLNAProfile();
    }

    private abstract class Contained implements Comparable<Contained> {

        protected String title;
        protected String id;
        protected String parentID;

        public Contained(String title, String id, String parentID) {
            this.title = title;
            this.id = id;
            this.parentID = parentID;
        }

        /**
         * A null argument sorts after this object.
         */
        public int compareTo(Contained o) {
            if (o != null) {
                return title.compareTo(o.title);
            }
            // if "o" is null, will want it after this object so return "this" < "o"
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
         * By default a container has no sortable item, so the caller gets error 720.
         */
        public Item getSortableItem() {
            throw new ActionException("LansaLor: getSortableItem not supported for container " + id, ACTION_ERROR_720);
        }

        public abstract void getDIDL(StringBuilder didl, String parentId, String filter);
    }

    private interface ContainerView<T extends Contained> {
        public T get(int index);
        public int size();
        public Contained childObject(String id);
        public Container<? extends Contained> childContainer(String id);
    }

    private class ItemListView implements ContainerView<Contained> {

        private String id;
        private String parentID;
        private Container<? extends Contained> container;
        private String itemPrefix;
        private ItemList items;
        private ArrayList<Integer> alphaSelections;
        private AlbumList albums;

        private PictureInfo autoIndexArtInfo;

        private boolean hidden;

        public ItemListView(String id, String parentID, Container<? extends Contained> container,
                String itemPrefix, ItemList items, int alphaSelect, boolean checkHidden, PictureInfo autoIndexArtInfo) {
            this.id = id;
            this.parentID = parentID;
            this.container = container;
            this.itemPrefix = itemPrefix;
            this.items = items;
            this.autoIndexArtInfo = autoIndexArtInfo;

            // Only ids ending in "$hcilist" are checked. Hidden views skip init, report size 0,
            // and throw 720 on access.
            if (checkHidden) {
                // check for "hcilist" extension
                int i = id.lastIndexOf('$');
                if (i != -1 && "hcilist".equals(id.substring(i + 1))) {
                    // check if contents are hidden
                    hidden = isContentsHidden(parentID);
                }
            }

            if (!hidden) {
                init(alphaSelect);
            }
        }

        public void init(int alphaSelect) {
            String[] idParts = idSplit(id);
            int index = idParts.length - 1;
            // sort recently added or played lists by the relevant field, else group or sort by name
            if ((index > 2 && "$items".equals(idParts[index]) && "$recentadd".equals(idParts[index-2])) ||
                (index > 1 && "$noalbum".equals(idParts[index]) && "$recentadd".equals(idParts[index-1])) ||
                (index > 2 && "$noalbum".equals(idParts[index]) && "$recentadd".equals(idParts[index-2])) ||
                (index > 3 && "$noalbum".equals(idParts[index]) && "$albums".equals(idParts[index-1]) && "$recentadd".equals(idParts[index-3]))) {
                // The read lock is held for the whole sort and released in finally, so an
                // exception from the comparator cannot leave it held.
                lastAddedReadLock.lock();
                try {
                    items.sortItems(LAST_ADDED_ITEM_COMPARATOR);
                } finally {
                    lastAddedReadLock.unlock();
                }
            } else if ((index > 2 && "$items".equals(idParts[index]) && "$recentplay".equals(idParts[index-2])) ||
                (index > 1 && "$noalbum".equals(idParts[index]) && "$recentplay".equals(idParts[index-1])) ||
                (index > 2 && "$noalbum".equals(idParts[index]) && "$recentplay".equals(idParts[index-2])) || 
                (index > 3 && "$noalbum".equals(idParts[index]) && "$albums".equals(idParts[index-1]) && "$recentplay".equals(idParts[index-3]))) {
                lastPlayedReadLock.lock();
                try {
                    items.sortItems(LAST_PLAYED_ITEM_COMPARATOR);
                } finally {
                    lastPlayedReadLock.unlock();
                }
            } else {
                // restrict to the selected alpha group
                if (alphaSelect >= 0) {
                    // Filtering produces a new ItemList, so the sort below reorders only this
                    // group's copy and leaves the shared list alone.
                    items = getAlphaItems(items, alphaSelect);
                }
    
                int len = items.size();
    
                // A grouped index is built only for the top-level list (alphaSelect -1) and only
                // when grouping is enabled (threshold above 0) and the list has at least that many
                // items. Otherwise the flat list is sorted by title.
                if (alphaSelect == -1 && minAlphaGroups[ITEMS_ALPHA] > 0 && minAlphaGroups[ITEMS_ALPHA] <= len) {
                    // check which alpha groups have items
                    boolean[] groups = new boolean[alphaChars.length + 2];
                    for (int i = 0; i < len; i++) {
                        int col = items.get(i).getCollation();
                        if (col < 160) {
                            // special chars
                            groups[0] = true;
                        } else if (col >= 208) {
                            // greater than Z
                            groups[groups.length - 1] = true;
                        } else {
                            groups[col + 1 - 160] = true;
                        }
                    }
    
                    alphaSelections = new ArrayList<Integer>();
                    for (int i = 0; i < groups.length; i++) {
                        if (groups[i]) {
                            alphaSelections.add(i);
                        }
                    }
    
                    // only use grouping if there's more than one group; showExtras adds a "show all" entry
                    if (alphaSelections.size() == 1) {
                        alphaSelections = null;
                    } else if (showExtras) {
                        // The "show all" entry is inserted at index 0, so get(0) returns
                        // ShowAllItems and size() counts one extra entry.
                        alphaSelections.add(0, -2);
                    }
                } else {
                    items.sortItems(ITEM_LIST_COMPARATOR);
                }
            }
        }

        @Override
        public Contained get(int index) {
            if (hidden) {
                throw new ActionException("LansaLor: ItemListView contents hidden index out of bounds: " + index, ACTION_ERROR_720);
            }
            if (alphaSelections == null) {
                Item item = items.get(index);
                return item.createContainerItem(id, item.getKeyString());
            } else if (alphaSelections.get(index) == -2) {
                String id = currentVersion(this.id + itemPrefix + "$showai");
                return new ShowAllItems(id, this.id, container, items, autoIndexArtInfo);
            } else {
                int group = alphaSelections.get(index);
                // The id suffix "$!" plus the group number is parsed back by childContainer
                // through the '!' prefix.
                return new ItemListContainer(alphaGroupNames[group], itemPrefix + "$!" + group, this.id, container, items, group, null);
            }
        }

        @Override
        public int size() {
            if (hidden) {
                return 0;
            }
            if (alphaSelections == null) {
                return items.size();
            } else {
                return alphaSelections.size();
            }
        }

        @Override
        public Contained childObject(String id) {
            return childContainer(id);
        }

        @Override
        public Container<? extends Contained> childContainer(String id) {
            if (hidden) {
                throw new ActionException("LansaLor: ItemListView " + this.id + "$" + id + " contents hidden", ACTION_ERROR_720);
            }
            // Ids starting with "showai." come from the "$showai" entry that get() creates.
            if (id.startsWith("showai.")) {
                return new ShowAllItems(this.id + "$" + id, this.id, container, items, autoIndexArtInfo);
            } else if (":albums".equals(id)) {
                populateAlbums();
                return new AlbumSearchContainer("Album search list", "$:albums", this.id, container, albums);
            } else if (":items".equals(id)) {
                return new ItemSearchContainer("Item search list", "$:items", this.id, container, items, null, null);
            } else if (":playlists".equals(id)) {
                return new NullSearchContainer("Playlist search list", "$:playlists", this.id, container);
            } else if (":artists".equals(id)) {
                return new ArtistSearchContainer("Artist search list", "$:artists", this.id, container, items, null);
            } else {
                // The characters after '!' give the group number, which indexes alphaGroupNames.
                if (id.charAt(0) == '!') {
                    // group
                    int group = keyToInt(id, this.id, 1);
                    return new ItemListContainer(alphaGroupNames[group], "$" + id, this.id, container, items, group, null);
                }
            }
            throw new ActionException("LansaLor: " + this.id + "$" + id + " isn't a valid object", ACTION_ERROR_701);
        }

        /**
         * The album list is built once, on the first ":albums" request, and then reused.
         * Synchronization stops concurrent first requests from both building it.
         */
        private synchronized void populateAlbums() {
            if (albums == null) {
                albums = doPopulateAlbums(items);
            }
        }
    }

    // returns the items whose collation falls in the given alpha group
    private ItemList getAlphaItems(ItemList items, int alphaSelect) {
        ItemList selected = new ItemList();
        int len = items.size();
        for (int i = 0; i < len; i++) {
            Item item = items.get(i);
            int col = item.getCollation();
            if (col < 160) {
                // special chars
                if (alphaSelect == 0) {
                    selected.add(item);
                }
            } else if (col >= 208) {
                // greater than Z
                if (alphaSelect == alphaChars.length + 1) {
                    selected.add(item);
                }
            } else if (alphaSelect == col + 1 - 160) {
                selected.add(item);
            }
        }
        return selected;
    }

    /**
     * This container is always empty: get throws 720, every child lookup throws 701, and search
     * adds no results.
     */
    private class NullSearchContainer extends Container<Contained> {

        public NullSearchContainer(String title, String id, String parentId, Container<? extends Contained> container) {
            super(title, parentId + id, parentId, container);
        }

        @Override
        public Contained get(int index) {
            throw new ActionException("LansaLor: NullSearchContainer index out of bounds: " + index, ACTION_ERROR_720);
        }

        @Override
        public int size() {
            return 0;
        }

        @Override
        public Contained childObject(String id) {
            return childContainer(id);
        }

        @Override
        public Container<? extends Contained> childContainer(String id) {
            throw new ActionException("LansaLor: " + this.id + "$" + id + " isn't a valid object", ACTION_ERROR_701);
        }

        @Override
        public void search(ArrayList<Contained> results, SearchQuery query) {
        }
    }

    private class ItemListContainer extends Container<Contained> {

        private ItemList items;
        private int alphaSelect;
        private String folderArtName;
        private ItemListView view;

        private String userAnnotation;

        public ItemListContainer(String title, String id, String parentId, Container<? extends Contained> container,
                ItemList items, int alphaSelect, String folderArtName) {
            // The stored id is the parent id followed by the given suffix, so callers pass
            // suffixes that begin with "$".
            super(title, parentId + id, parentId, container);
            this.items = items;
            this.alphaSelect = alphaSelect;
            this.folderArtName = folderArtName;
        }

        @Override
        public synchronized void populate(boolean checkHidden) {
            // The view is created once. Later calls keep the first checkHidden result.
            if (!populated) {
                view = new ItemListView(id, parentID, this, "", items, alphaSelect, checkHidden, getIndexArtInfo());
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
        protected void appendContainerDIDL(StringBuilder didl, String filter, String parentID) {
            PictureInfo albumArtInfo = getIndexArtInfo();
            if (albumArtInfo != null) {
                addArtInfoURITag(didl, albumArtInfo, filter);
            }
            if (userAnnotation != null) {
                append(didl, "<upnp:userAnnotation>", userAnnotation, "</upnp:userAnnotation>");
            }
        }

        @Override
        protected PictureInfo findIndexArtInfo() {
            // Folder artwork is tried first, and automatic artwork only if that finds nothing and
            // is enabled.
            PictureInfo artInfo = null;
            if (folderIndexArtwork) {
                artInfo = getFolderIndexArtwork(folderArtName);
            }
            if (artInfo == null && autoIndexArtwork) {
                artInfo = getAutoIndexArtwork();
            }
            return artInfo;
        }

        @Override
        protected PictureInfo getAutoIndexArtwork() {
            PictureInfo artInfo = null;
            ItemList list = this.items;
            // The same group filter as the view is applied, so the artwork comes from an item the
            // group actually lists.
            if (alphaSelect >= 0) {
                list = getAlphaItems(list, alphaSelect);
            }
            int l = list.size();
            // The first item that has album art is used. The result is null if the list is empty
            // or no item has art.
            for (int i = 0; i < l; i++) {
                artInfo = list.get(i).getAlbumArtInfo();
                if (artInfo != null) {
                    break;
                }
            }
            return artInfo;
        }

        public void setUserAnnotation(String annotation) {
            this.userAnnotation = annotation;
        }
    }
}
