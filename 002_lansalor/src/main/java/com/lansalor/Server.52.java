package com.lansalor;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.midaza.Component;
import org.midaza.PropertyCallback;
import org.midaza.PropertyListener;
import org.solnonix.net.device.ActionError;

public class Server implements Component, PropertyCallback, PropertyListener {

    private static final ActionError ACTION_ERROR_701 = new ActionError("No such object", 701);
    private static final ActionError ACTION_ERROR_720 = new ActionError("Cannot process the request", 720);

    private static char[] alphaChars;
    private final AlbumItemsComparator ALBUM_ITEMS_COMPARATOR = new AlbumItemsComparator();
    private final FolderItemsComparator FOLDER_ITEMS_COMPARATOR = new FolderItemsComparator();
    private final SortableItemComparator SORTABLE_ALBUM_ITEMS_COMPARATOR = new SortableItemComparator(ALBUM_ITEMS_COMPARATOR);
    private final SortableItemComparator SORTABLE_FOLDER_ITEMS_COMPARATOR = new SortableItemComparator(FOLDER_ITEMS_COMPARATOR);
    private final FolderComparator FOLDER_COMPARATOR = new FolderComparator();

    private int FOLDER_ALPHA;
    private int[] folderSortTags;

    private ItemList allItems;
    private ArrayList<IdentityString> allFolders;
    private Object allFoldersLock;
    private FolderCharArrayList parentFolders;
    private FolderCharArrayList siblingFolders;
    private FolderCharArrayList childFolders;
    private FolderIntArrayList folderArtLocations;
    private int[] minAlphaGroups;
    private volatile boolean showExtras;
    private String[] alphaGroupNames;

    /**
     * Tracks whether the list is sorted and by which comparator, so a repeated sort in the same
     * order is skipped.
     */
    private class AlbumList extends ArrayList<Album> {

        private boolean sorted;
        private Comparator<Album> sortComparator;

        public AlbumList() {

            super();
        }

        public AlbumList(final Collection<? extends Album> albums) {

            super(albums);
        }

        @Override
        public synchronized boolean add(final Album item) {

            if (sorted) {
                sorted = false;
            }

            return super.add(item);
        }

        public synchronized void sortAlbums() {

            // A natural-order sort is redone if the previous sort used a comparator.
            if (!sorted || sortComparator != null) {
                Collections.sort(this);
                sorted = true;
                sortComparator = null;
            }
        }

        public synchronized void sortAlbums(final Comparator<Album> comparator) {

            // Comparators are compared by reference, so an equal but distinct comparator still
            // triggers a sort.
            if (!sorted || comparator != sortComparator) {
                Collections.sort(this, comparator);
                sorted = true;
                sortComparator = comparator;
            }
        }

        public Album find(final int index) {

            return get(index);
        }
    }

    /**
     * Orders containers by their sortable items; a container without one throws error 720, so this
     * suits only lists whose entries supply an item.
     */
    private class SortableItemComparator implements Comparator<Contained> {

        private Comparator<Item> itemComparator;

        public SortableItemComparator(final Comparator<Item> comparator) {

            itemComparator = comparator;
        }

        @Override
        public int compare(final Contained o1, final Contained o2) {

            return itemComparator.compare(o1.getSortableItem(), o2.getSortableItem());
        }
    }

    /**
     * Carries the UPnP error to report; the one-argument constructor leaves it null.
     */
    private static class ActionException extends RuntimeException {

        private ActionError error;

        public ActionException(final String message) {

            super(message);
        }

        public ActionException(final String message, final ActionError error) {

            super(message);
            this.error = error;
        }

        public ActionError getError() {

            return error;
        }
    }

    private abstract class Contained implements Comparable<Contained> {

        protected String title;
        protected String id;
        protected String parentID;

        public Contained(final String title, final String id, final String parentID) {

            this.title = title;
            this.id = id;
            this.parentID = parentID;
        }

        @Override
        public int compareTo(final Contained other) {

            // A null other sorts after this one. title must not be null.
            return other != null ? title.compareTo(other.title) : -1;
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
         * Containers have no sortable item; subclasses that represent items supply one.
         */
        public Item getSortableItem() {

            throw new ActionException("LansaLor: getSortableItem not supported for container " + id, ACTION_ERROR_720);
        }

        public abstract void getDIDL(StringBuilder res, String uriPrefix, String extraItemDetails);
    }

    private interface PictureInfo extends CacheEntry {

        String getMimeType();

        int getWidth();

        int getHeight();

        String getDLNAProfile();
    }

    private interface IdentityString {

        byte[] getBytes();

        int getKey();

        boolean equalsValue(IdentityString that);

        boolean compareEqual(byte[] that);

        int compareNumeric(IdentityString that);

        int getCollation();

        IdentityString getIndexValue();

        IdentityString getDisplayValue();

        IdentityString getSortValue();

        IdentityString getValueCustom(int tag);
    }

    /**
     * Remembers the comparator of its last sort; clearing it on add forces the next sortItems to
     * sort again.
     */
    private class ItemList extends ArrayList<Item> {

        private Comparator<Item> sortComparator;

        @Override
        public boolean add(final Item item) {

            if (sortComparator != null) {
                sortComparator = null;
            }

            return super.add(item);
        }

        public synchronized void sortItems(final Comparator<Item> comparator) {

            if (comparator != sortComparator) {
                Collections.sort(this, comparator);
                sortComparator = comparator;
            }
        }

        public Item find(final int index) {

            return get(index);
        }
    }

    private class FolderContainer extends Container<Contained> {

        private int folderIndex;
        private ArrayList<Playlist> playlists;
        private ItemList items;
        private int itemsFolder;
        /**
         * -1 for the unfiltered view, otherwise the letter group (0 to alphaChars.length + 1) that
         * entries must map to.
         */
        private int alphaSelect;

        private ArrayList<Integer> subFolderList;
        private boolean subFolderListSorted;
        private ArrayList<Playlist> playlistList;
        private boolean playlistListSorted;
        private ArrayList<Item> itemList;
        private boolean itemListSorted;
        private ArrayList<Integer> alphaSelections;
        private boolean hidden;
        private AlbumList albums;
        private boolean isShowExtras;

        public FolderContainer(final String title, final String id, final String parentID, final Container<? extends Contained> parent, final int folderIndex, final ArrayList<Playlist> playlists, final ItemList items, final int itemsFolder, final int alphaSelect) {

            super(title, id, parentID, parent);
            this.folderIndex = folderIndex;
            this.playlists = playlists;
            this.items = items;
            this.itemsFolder = itemsFolder;
            this.alphaSelect = alphaSelect;
        }

        /**
         * The contents of a child whose last id segment is "hcflist" may be hidden when startup
         * folders are locked; a hidden container is marked populated but stays empty, size()
         * returns 0 and get() throws error 720.
         */
        @Override
        public synchronized void populate(final boolean lockStartupFolders) {

            if (!populated) {
                if (lockStartupFolders) {
                    int pos = id.lastIndexOf('$');
                    if (pos != -1 && "hcflist".equals(id.substring(pos + 1))) {
                        hidden = isContentsHidden(parentID);
                    }
                }
                if (!hidden) {
                    // doPopulate reads allFolders, so it runs under allFoldersLock.
                    synchronized (allFoldersLock) {
                        doPopulate();
                    }
                }
                setPopulated();
            }
        }

        private void doPopulate() {

            isShowExtras = showExtras;

            // The walk climbs from each entry's folder towards itemsFolder and keeps the entry
            // once it passes folderIndex, so a child keeps only what lies in its own subtree. It
            // stops only on meeting itemsFolder or folderIndex, so every entry's folder must be
            // itemsFolder or lie beneath it.
            if (folderIndex != itemsFolder) {
                ArrayList<Playlist> fils = new ArrayList<>();
                for (int i = 0; i < playlists.size(); i++) {
                    Playlist pls = playlists.get(i);
                    int lastIx = pls.getFolderIndex();
                    int ix = lastIx;
                    for ( ; ; ) {
                        // An entry sitting directly in itemsFolder is checked before any step up,
                        // so it is never kept by a sub-folder.
                        if (ix == itemsFolder) {
                            break;
                        }
                        lastIx = ix;
                        ix = parentFolders.get(ix);
                        if (lastIx == folderIndex) {
                            fils.add(pls);
                            break;
                        }
                    }
                }
                // These filtered copies replace the lists passed in, so from here on items is
                // never allItems and the extra tag-view entry below turns on.
                playlists = fils;

                ItemList itls = new ItemList();
                for (int i = 0; i < items.size(); i++) {
                    Item itl = items.get(i);
                    int lastIx = itl.getFolderIndex();
                    int ix = lastIx;
                    for ( ; ; ) {
                        if (ix == itemsFolder) {
                            break;
                        }
                        lastIx = ix;
                        ix = parentFolders.get(ix);
                        if (lastIx == folderIndex) {
                            itls.add(itl);
                            break;
                        }
                    }
                }
                items = itls;
            }

            getSubFolderList();
            getPlaylistList();
            getItemList();

            int subFolderCount = subFolderList.size();
            int playlistCount = playlistList.size();
            int itemCount = itemList.size();

            // The offset reserves index 0 for the tag view, but only in an unfiltered view
            // (alphaSelect -1), with extras on and a filtered item list. get() and size() repeat
            // this test and must stay in step with it.
            int offset = alphaSelect == -1 && isShowExtras && items != allItems ? 1 : 0;
            // Grouping by letter starts only when the threshold is positive and the total entry
            // count, including the tag-view entry, reaches it; a threshold of 0 disables it. With
            // a threshold of 50, 30 sub-folders plus 25 items give 55 entries and are grouped.
            if (alphaSelect == -1 && minAlphaGroups[FOLDER_ALPHA] > 0 && minAlphaGroups[FOLDER_ALPHA] <= subFolderCount + playlistCount + itemCount + offset) {
                // alpha group 0 holds collations below the alphabet, the last group those above it
                boolean[] abts = new boolean[alphaChars.length + 2];
                for (int i = 0; i < subFolderCount; i++) {
                    int valx = subFolderList.get(i);
                    IdentityString val = allFolders.get(valx);
                    IdentityString tval = val.getIndexValue();
                    int coll = tval.getCollation();
                    // Collations below 0xA0 go to group 0, 0xD0 and above to the last group, and
                    // the rest to coll + 1 - 0xA0, so 0xA0 maps to group 1 and 0xA5 to group 6.
                    // getSubFolders, getPlaylists and getItems use the same mapping, so a change
                    // must be made in all four places.
                    if (coll < 0xA0) {
                        abts[0] = true;
                    } else if (coll >= 0xD0) {
                        abts[abts.length - 1] = true;
                    } else {
                        abts[coll + 1 - 0xA0] = true;
                    }
                }
                for (int i = 0; i < playlistCount; i++) {
                    Playlist pl = playlistList.get(i);
                    int coll = pl.getCollation();
                    if (coll < 0xA0) {
                        abts[0] = true;
                    } else if (coll >= 0xD0) {
                        abts[abts.length - 1] = true;
                    } else {
                        abts[coll + 1 - 0xA0] = true;
                    }
                }
                for (int i = 0; i < itemCount; i++) {
                    Item ite = itemList.get(i);
                    int coll = ite.getCollation();
                    if (coll < 0xA0) {
                        abts[0] = true;
                    } else if (coll >= 0xD0) {
                        abts[abts.length - 1] = true;
                    } else {
                        abts[coll + 1 - 0xA0] = true;
                    }
                }

                alphaSelections = new ArrayList<Integer>();
                for (int i = 0; i < abts.length; i++) {
                    if (abts[i]) {
                        alphaSelections.add(i);
                    }
                }

                // A single group would add a useless level, so the plain listing is used instead.
                if (alphaSelections.size() == 1) {
                    alphaSelections = null;
                } else if (showExtras) {
                    // -2 at the front marks the show-all-folders entry, which get() checks for
                    // before treating the value as a group number.
                    alphaSelections.add(0, -2);
                }
            } else {
                sortSubFolderList();
                sortPlaylistList();
                sortItemList();
            }
        }

        @Override
        public Contained get(final int index) {

            if (hidden) {
                throw new ActionException("LansaLor: FolderContainer contents hidden index out of bounds: " + index, ACTION_ERROR_720);
            }

            // With the tag-view offset, index 0 becomes -1 here and stands for the tag view.
            // Without alpha groups, indices run over sub-folders, then playlists, then items.
            int ix = index - (alphaSelect == -1 && isShowExtras && items != allItems ? 1 : 0);
            if (ix == -1) {
                return new ShowTagView(currentVersion(id + "$tagview"), id, this, title, playlists, items);
            }

            if (alphaSelections == null) {
                if (ix < subFolderList.size()) {
                    ix = subFolderList.get(ix);
                    // The child is a plain folder view (alphaSelect -1) with this folder as its
                    // itemsFolder, and it filters the lists passed here down to its own subtree.
                    return new FolderContainer(allFolders.get(ix).getIndexValue().toString(), id + "$f" + ix, id, this, ix, playlists, items, folderIndex, -1);
                }
                ix -= subFolderList.size();
                if (ix < playlistList.size()) {
                    Playlist pl = playlistList.get(ix);
                    return new PlaylistContainer(pl, id + "$*p" + pl.getKey(), id);
                }
                ix -= playlistList.size();
                Item itl = itemList.get(ix);
                return itl.createContainerItem(id, itl.getKeyString());
            }

            if (alphaSelections.get(ix) == -2) {
                return new ShowAllFolders(currentVersion(id + "$showaf"), id, this, folderIndex, playlists, items, getFolderArtInfo());
            }
            ix = alphaSelections.get(ix);
            // A letter group keeps this folder's index and lists and shows only entries whose
            // collation maps to group ix.
            return new FolderContainer(alphaGroupNames[ix], id + "$!" + ix, id, this, folderIndex, playlists, items, folderIndex, ix);
        }

        @Override
        public int size() {

            if (hidden) {
                return 0;
            }

            int offset = alphaSelect == -1 && isShowExtras && items != allItems ? 1 : 0;
            return alphaSelections == null ? offset + subFolderList.size() + playlistList.size() + itemList.size() : offset + alphaSelections.size();
        }

        @Override
        public Contained childObject(final String itemName) {

            return childContainer(itemName);
        }

        @Override
        public Container<? extends Contained> childContainer(final String subFolderName) {

            if (hidden) {
                throw new ActionException("LansaLor: FolderContainer " + id + "$" + subFolderName + " contents hidden", ACTION_ERROR_720);
            }

            if (subFolderName.startsWith("tagview.")) {
                return new ShowTagView(id + '$' + subFolderName, id, this, title, playlists, items);
            } else if (subFolderName.startsWith("showaf.")) {
                return new ShowAllFolders(id + '$' + subFolderName, id, this, folderIndex, playlists, items, getFolderArtInfo());
            } else if (":albums".equals(subFolderName)) {
                populateAlbums();
                return new AlbumSearchContainer("Album search list", "$:albums", id, this, albums);
            } else if (":items".equals(subFolderName)) {
                // When folder sort tags are configured, items are sorted by the folder comparator,
                // otherwise by the album comparator.
                SortableItemComparator comparator = folderSortTags != null ? SORTABLE_FOLDER_ITEMS_COMPARATOR : SORTABLE_ALBUM_ITEMS_COMPARATOR;
                return new ItemSearchContainer("Item search list", "$:items", id, this, items, playlists, comparator);
            } else if (":playlists".equals(subFolderName)) {
                return new PlaylistSearchContainer("Playlist search list", "$:playlists", id, this, playlists);
            } else if (":artists".equals(subFolderName)) {
                return new ArtistSearchContainer("Artist search list", "$:artists", id, this, items, playlists);
            } else if (subFolderName.charAt(0) == '!') {
                int ix = keyToInt(subFolderName, id, 1);
                return new FolderContainer(alphaGroupNames[ix], id + "$" + subFolderName, id, this, folderIndex, playlists, items, folderIndex, ix);
            } else if (subFolderName.charAt(0) == 'f') {
                int ix = keyToInt(subFolderName, id, 1);
                // Only the upper bound is checked here against allFolders.
                if (ix < allFolders.size()) {
                    return new FolderContainer(allFolders.get(ix).getIndexValue().toString(), id + '$' + subFolderName, id, this, ix, playlists, items, folderIndex, -1);
                }
            }

            throw new ActionException("LansaLor: " + id + "$" + subFolderName + " isn't a valid object", ACTION_ERROR_701);
        }

        @Override
        public void getDIDL(final StringBuilder res, final String uriPrefix, final String extraItemDetails) {

            append(res, "<container id=\"", id, "\" parentID=\"", parentID);
            // childCount is written only once populated, since size() relies on the lists built in
            // doPopulate.
            if (populated) {
                append(res, "\" childCount=\"", Integer.toString(size()));
            }
            append(res, "\" restricted=\"1\" searchable=\"1\"><dc:title>", xmlEscape(title), "</dc:title>");
            PictureInfo uri = getFolderArtInfo();
            if (uri != null) {
                String pid = uri.getDLNAProfile();
                res.append("<upnp:albumArtURI");
                if (pid != null) {
                    append(res, " dlna:profileID=\"", pid, "\"");
                }
                append(res, ">", uriPrefix, xmlEscape(uri.getURI()), "</upnp:albumArtURI>");
            }
            append(res, "<upnp:class>object.container.storageFolder</upnp:class></container>");
        }

        private PictureInfo getFolderArtInfo() {

            PictureInfo pictureInfo = null;
            // Configured folder art is used only for the unfiltered view; a letter group falls
            // back to the index art. A location of 0 means no art is configured.
            if (alphaSelect < 0) {
                int uriId = folderArtLocations.get(folderIndex);
                if (uriId != 0) {
                    pictureInfo = getCachedPictureInfo(uriId);
                }
            }

            return pictureInfo != null ? pictureInfo : getIndexArtInfo();
        }

        /**
         * Artwork is searched in display order: items first, then playlists, then sub-folders
         * depth first, where a sub-folder's configured art wins over art found inside it.
         */
        @Override
        protected PictureInfo getAutoIndexArtwork() {

            getItemList();
            sortItemList();
            for (int i = 0; i < itemList.size(); i++) {
                Item item = itemList.get(i);
                PictureInfo pictureInfo = item.getAlbumArtInfo();
                if (pictureInfo != null) {
                    return pictureInfo;
                }
            }

            getPlaylistList();
            sortPlaylistList();
            for (int i = 0; i < playlistList.size(); i++) {
                Playlist pl = playlistList.get(i);
                PictureInfo pictureInfo = pl.getAlbumArtInfo();
                if (pictureInfo != null) {
                    return pictureInfo;
                }
            }

            getSubFolderList();
            sortSubFolderList();
            for (int i = 0; i < subFolderList.size(); i++) {
                int ix = subFolderList.get(i);
                PictureInfo pictureInfo = null;
                int uriId = folderArtLocations.get(ix);
                if (uriId != 0) {
                    pictureInfo = getCachedPictureInfo(uriId);
                }
                if (pictureInfo == null) {
                    pictureInfo = getAutoIndexArtInfo(ix);
                }
                if (pictureInfo != null) {
                    return pictureInfo;
                }
            }

            return null;
        }

        /**
         * Searches the subtree under folder fix with the same order and comparators as
         * getAutoIndexArtwork, sorting fresh lists at each level.
         */
        private PictureInfo getAutoIndexArtInfo(final int fix) {

            ArrayList<Item> subitems = getItems(fix);
            if (folderSortTags != null) {
                Collections.sort(subitems, FOLDER_ITEMS_COMPARATOR);
            } else {
                Collections.sort(subitems, ALBUM_ITEMS_COMPARATOR);
            }
            for (int i = 0; i < subitems.size(); i++) {
                Item item = subitems.get(i);
                PictureInfo pictureInfo = item.getAlbumArtInfo();
                if (pictureInfo != null) {
                    return pictureInfo;
                }
            }

            ArrayList<Playlist> subPlaylists = getPlaylists(fix);
            Collections.sort(subPlaylists);
            for (int i = 0; i < subPlaylists.size(); i++) {
                Playlist pl = subPlaylists.get(i);
                PictureInfo pictureInfo = pl.getAlbumArtInfo();
                if (pictureInfo != null) {
                    return pictureInfo;
                }
            }

            ArrayList<Integer> subfolders = getSubFolders(fix);
            Collections.sort(subfolders, FOLDER_COMPARATOR);
            for (int i = 0; i < subfolders.size(); i++) {
                int ix = subfolders.get(i);
                PictureInfo pictureInfo = null;
                int uriId = folderArtLocations.get(ix);
                if (uriId != 0) {
                    pictureInfo = getCachedPictureInfo(uriId);
                }
                if (pictureInfo == null) {
                    pictureInfo = getAutoIndexArtInfo(ix);
                }
                if (pictureInfo != null) {
                    return pictureInfo;
                }
            }

            return null;
        }

        private synchronized void getSubFolderList() {

            if (subFolderList == null) {
                subFolderList = getSubFolders(folderIndex);
            }
        }

        private ArrayList<Integer> getSubFolders(final int pix) {

            ArrayList<Integer> sl = new ArrayList<>();
            int ix = childFolders.get(pix);
            while (ix != 0) {
                if (alphaSelect >= 0) {
                    IdentityString val = allFolders.get(ix);
                    IdentityString tval = val.getIndexValue();
                    int coll = tval.getCollation();
                    if (coll < 0xA0) {
                        if (alphaSelect == 0) {
                            sl.add(ix);
                        }
                    } else if (coll >= 0xD0) {
                        if (alphaSelect == alphaChars.length + 1) {
                            sl.add(ix);
                        }
                    } else if (alphaSelect == coll + 1 - 0xA0) {
                        sl.add(ix);
                    }
                } else {
                    sl.add(ix);
                }
                ix = siblingFolders.get(ix);
            }

            return sl;
        }

        /**
         * sortSubFolderList, sortPlaylistList and sortItemList lock the list itself, so the
         * matching get*List must have run first or the lock target is null. Each list is sorted at
         * most once.
         */
        private void sortSubFolderList() {

            synchronized (subFolderList) {
                if (!subFolderListSorted) {
                    Collections.sort(subFolderList, FOLDER_COMPARATOR);
                    subFolderListSorted = true;
                }
            }
        }

        private synchronized void getPlaylistList() {

            if (playlistList == null) {
                playlistList = getPlaylists(folderIndex);
            }
        }

        private ArrayList<Playlist> getPlaylists(final int pix) {

            ArrayList<Playlist> fp = new ArrayList<>();
            for (int i = 0; i < playlists.size(); i++) {
                Playlist pl = playlists.get(i);
                if (pix == pl.getFolderIndex()) {
                    if (alphaSelect >= 0) {
                        int coll = pl.getCollation();
                        if (coll < 0xA0) {
                            if (alphaSelect == 0) {
                                fp.add(pl);
                            }
                        } else if (coll >= 0xD0) {
                            if (alphaSelect == alphaChars.length + 1) {
                                fp.add(pl);
                            }
                        } else if (alphaSelect == coll + 1 - 0xA0) {
                            fp.add(pl);
                        }
                    } else {
                        fp.add(pl);
                    }
                }
            }

            return fp;
        }

        private void sortPlaylistList() {

            synchronized (playlistList) {
                if (!playlistListSorted) {
                    Collections.sort(playlistList);
                    playlistListSorted = true;
                }
            }
        }

        private synchronized void getItemList() {

            if (itemList == null) {
                itemList = getItems(folderIndex);
            }
        }

        private ArrayList<Item> getItems(final int pix) {

            ArrayList<Item> fi = new ArrayList<>();
            for (int i = 0; i < items.size(); i++) {
                Item item = items.get(i);
                if (pix == item.getFolderIndex()) {
                    if (alphaSelect >= 0) {
                        int coll = item.getCollation();
                        if (coll < 0xA0) {
                            if (alphaSelect == 0) {
                                fi.add(item);
                            }
                        } else if (coll >= 0xD0) {
                            if (alphaSelect == alphaChars.length + 1) {
                                fi.add(item);
                            }
                        } else if (alphaSelect == coll + 1 - 0xA0) {
                            fi.add(item);
                        }
                    } else {
                        fi.add(item);
                    }
                }
            }

            return fi;
        }

        private void sortItemList() {

            synchronized (itemList) {
                if (!itemListSorted) {
                    if (folderSortTags != null) {
                        Collections.sort(itemList, FOLDER_ITEMS_COMPARATOR);
                    } else {
                        Collections.sort(itemList, ALBUM_ITEMS_COMPARATOR);
                    }
                    itemListSorted = true;
                }
            }
        }

        private synchronized void populateAlbums() {

            if (albums == null) {
                // One set and one map are shared across the item list and every playlist, and each
                // album's items are sorted after the album list itself.
                HashSet<Item> added = new HashSet<>();
                Map<CompleteAlbum, Album> tempMap = new HashMap<>();
                populateAlbumMap(tempMap, items, added);
                for (int i = 0; i < playlists.size(); i++) {
                    populateAlbumMap(tempMap, playlists.get(i), added);
                }
                albums = new AlbumList(tempMap.values());
                albums.sortAlbums();
                for (int i = 0; i < albums.size(); i++) {
                    albums.get(i).sortItems();
                }
            }
        }
    }

    private class FolderComparator implements Comparator<Integer> {

        @Override
        public int compare(final Integer key1, final Integer key2) {

            if (key1 == null || key2 == null) {
                throw new NullPointerException("can't compare null");
            }

            // Equal keys return 0 early, so a folder compared with itself never reaches
            // getSortValue.
            if (key1.equals(key2)) {
                return 0;
            }

            IdentityString val1 = allFolders.get(key1).getSortValue();
            IdentityString val2 = allFolders.get(key2).getSortValue();
            // Folders with a sort value come before those without; ties are broken by folder index
            // so the order is total.
            if (val1 != null) {
                if (val2 != null) {
                    int res = val1.compareNumeric(val2);
                    if (res != 0) {
                        return res;
                    }
                    // Folder indices are positions in allFolders and never negative, so this
                    // difference cannot overflow.
                    return key1.intValue() - key2.intValue();
                }
                return -1;
            }

            if (val2 != null) {
                return 1;
            }

            return key1.intValue() - key2.intValue();
        }
    }
}
