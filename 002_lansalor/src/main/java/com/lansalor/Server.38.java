package com.lansalor;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Map;

import org.midaza.Component;
import org.midaza.Log;
import org.midaza.PropertyCallback;
import org.midaza.PropertyListener;

public class Server implements Component, PropertyCallback, PropertyListener {
    private static final Character SORT_DESCENDING = '-';

    private final AllItemsComparator ALL_ITEMS_COMPARATOR = new AllItemsComparator();
    private final AlbumItemsComparator ALBUM_ITEMS_COMPARATOR = new AlbumItemsComparator();

    private int ARTISTVALUE_TAG;
    private int ALBUMARTIST_TAG;
    private int ALBUM_TAG;
    private int DISCNUMBER_TAG;
    private int DISCSUBTITLE_TAG;
    private IdentityString ARTISTVALUE_NONE;

    private Log log;
    private int[] albumSortTags;
    private char[] albumSortDirection;
    private TagValueFormat[] displayFormats;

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
         * Orders by title, and any container sorts before null.
         */
        public int compareTo(Contained contained) {
            if (contained != null) {
                return title.compareTo(contained.title);
            } else {
                return -1;
            }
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

        public abstract void getDIDL(StringBuilder result, String filter, String root);

        /**
         * Containers reject this request with action error 720.
         */
        public Item getSortableItem() {
            throw new ActionException("LansaLor: getSortableItem not supported for container " + id, ACTION_ERROR_720);
        }
    }

    /**
     * ArrayList of Item objects that remembers the comparator it was last sorted with
     */
    private class ItemList extends ArrayList<Item> {
        private Comparator<Item> sortComparator;

        @Override
        public boolean add(Item item) {
            // adding an item invalidates the current sort order
            if (sortComparator != null) {
                sortComparator = null;
            }
            return super.add(item);
        }

        /**
         * Sorting is skipped when the same comparator instance was used last and add(Item) has not
         * run since, so repeated requests on an unchanged list do not re-sort it.
         */
        public synchronized void sortItems(Comparator<Item> comparator) {
            if (comparator != sortComparator) {
                Collections.sort(this, comparator);
                sortComparator = comparator;
            }
        }

        public Item find(int index) {
            return get(index);
        }
    }


    private Map<CompleteAlbum, Integer> albumInfoFileLocations;
    private Map<CompleteAlbum, Integer> albumFolderInfoFileLocations;

    private interface ContainedItem {
        public String getTitle();

        public int getKey();

        public void setKey(int key);

        public String getKeyString();

        public String getDisplayTitle();

        public Contained createContainerItem(String playlistID, String id);

        public PictureInfo getAlbumArtInfo();

        public String getSearchResource();
    }

    private interface PictureInfo extends CacheEntry {

        public String getMimeType();

        public int getWidth();

        public int getHeight();

        public String getDLNAProfile();

    }

    private interface IdentityString {

        byte[] getBytes();

        int getKey();

        boolean equalsValue(IdentityString s);

        boolean compareEqual(byte[] compValue);

        int compareNumeric(IdentityString s);

        int getCollation();

        IdentityString getIndexValue();

        IdentityString getDisplayValue();

        IdentityString getSortValue();

        IdentityString getValueCustom(int customFlags);
    }

    private class PlaylistAlias implements ContainedItem {
        private Playlist playlist;
        private String title;
        private int key = -1;

        public PlaylistAlias(Playlist playlist, String title) {
            this.playlist = playlist;
            this.title = title;
        }

        public String getTitle() {
            return title;
        }

        public int getKey() {
            return key;
        }

        /**
         * A key is expected to be set only once, with -1 meaning unset. A second assignment is
         * reported but still takes effect.
         */
        public void setKey(int key) {
            if (this.key >= 0) {
                reportKeyError(this, title, this.key, key);
            }
            this.key = key;
        }

        public String getKeyString() {
            // An unset key is logged but is still returned, as "-1".
            if (key < 0) {
                log.error("LansaLor internal error: key not found for aliased playlist " + title);
            }
            return Integer.toString(key);
        }

        public String getDisplayTitle() {
            return title;
        }

        public Contained createContainerItem(String playlistID, String id) {
            // The container id joins both parts with "$*c", so "5" and "12" give "5$*c12".
            return new PlaylistContainer(this, playlistID + "$*c" + id, playlistID);
        }

        public PictureInfo getAlbumArtInfo() {
            return null;
        }

        public String getSearchResource() {
            return playlist.getItemPath();
        }

        public Playlist getPlaylist() {
            return playlist;
        }
    }

    /**
     * a group of Item objects for rendering as a collection
     */
    private class Album implements Iterable<Item>, Comparable<Album> {
        private IdentityString title;
        private ItemList items;
        protected AudioItem pictureItem;
        protected int artFileLocation;
        protected int folderArtFileLocation;
        private IdentityString artist;
        /**
         * This is 0 when there is no artist, 1 for a single artist and 2 for multiple artists, as
         * set by the methods below.
         */
        private byte artistType;

        public Album(IdentityString title) {
            this.title = title;
            items = new ItemList();
        }

        public String getTitle() {
            return title.toString();
        }

        public IdentityString getIdentityTitle() {
            return title;
        }

        public void setIdentityTitle(IdentityString s) {
            title = s;
        }

        /**
         * This is taken from the first item, so the album must not be empty.
         */
        public CompleteAlbum getCompleteAlbum() {
            return items.get(0).getCompleteAlbum();
        }

        /**
         * True only when this album holds every item of its complete album.
         */
        public boolean isComplete() {
            return items.size() == getCompleteAlbum().totalSize();
        }

        public byte getArtistType() {
            return artistType;
        }

        public void setArtistType(byte cont) {
            artistType = cont;
        }

        public IdentityString getArtist() {
            return artist;
        }

        public String getAlbumArtistSearchValue() {
            // ARTISTVALUE_NONE is matched by identity and, like null, yields no search value.
            if ((artist != null) && (artist != ARTISTVALUE_NONE)) {
                return artist.toString();
            } else {
                return null;
            }
        }

        /**
         * A null artist resets the type to 0, while a non-null one keeps the existing type.
         */
        public void setAlbumArtist(IdentityString s) {
            artist = s;
            if (s == null) {
                artistType = 0;
            }
        }

        public void setAlbumArtist(IdentityString s, byte cont) {
            artist = s;
            if (s != null) {
                artistType = cont;
            } else {
                artistType = 0;
            }
        }

        public void setSingleArtist(IdentityString s) {
            artist = s;
            artistType = 1;
        }

        public void setMultipleArtists(IdentityString s) {
            artist = s;
            artistType = 2;
        }

        /**
         * Art is chosen in a fixed priority: an album art file, then the picture of the chosen
         * track, then folder art. A location of 0 means none.
         */
        public PictureInfo getAlbumArtInfo() {
            if (artFileLocation != 0) {
                return getCachedPictureInfo(artFileLocation);
            } else if (pictureItem != null) {
                PictureInfo info = pictureItem.getCachedItem().getPictureInfo();
                // The cached picture info is given this item's directory prefix before it is
                // returned.
                info.setURIPrefix(pictureItem.getContextDirPrefix());
                return info;
            } else if (folderArtFileLocation != 0) {
                return getCachedPictureInfo(folderArtFileLocation);
            }
            return null;
        }

        /**
         * An album-specific info file takes precedence over a folder-level one. Returns null when
         * neither is known.
         */
        public Integer getInfoFileLocation() {
            CompleteAlbum completeAlbum = getCompleteAlbum();
            Integer location = albumInfoFileLocations.get(completeAlbum);
            if (location == null) {
                location = albumFolderInfoFileLocations.get(completeAlbum);
            }
            return location;
        }

        public String getDisplayTitle() {
            CompleteAlbum album = getCompleteAlbum();
            String displayTitle = displayFormats[ALBUM_TAG].format(album, 0x2);
            // Falls back to the raw title when the configured format yields nothing.
            return (displayTitle == null) ? getTitle() : displayTitle;
        }

        public int getArtFileLocation() {
            return artFileLocation;
        }

        public void setArtFileLocation(int location) {
            artFileLocation = location;
        }

        public int getFolderArtFileLocation() {
            return folderArtFileLocation;
        }

        public void setFolderArtFileLocation(int location) {
            folderArtFileLocation = location;
        }

        public AudioItem getPictureItem() {
            return pictureItem;
        }

        /**
         * Keeps the item with the lowest nonzero track number and treats 0 as unknown. If the
         * current item is on track 0, a new track 3 replaces it. If the current item is on track
         * 2, a new track 1 replaces it but a new track 0 does not.
         */
        public void setPictureItem(AudioItem item) {
            if (pictureItem == null) {
                pictureItem = item;
            } else {
                int trackNum = item.getTrackNumber();
                int oldTrackNum = pictureItem.getTrackNumber();
                if ((trackNum != 0) && ((oldTrackNum == 0) || (trackNum < oldTrackNum))) {
                    pictureItem = item;
                }
            }
        }

        public void add(Item item) {
            items.add(item);
        }

        public void add(int index, Item item) {
            items.add(index, item);
        }

        public Item remove(int index) {
            return items.remove(index);
        }

        public void addAll(ArrayList<Item> albumItems) {
            items.addAll(albumItems);
        }

        public Iterator<Item> iterator() {
            return items.iterator();
        }

        public Item get(int i) {
            return items.get(i);
        }

        public int size() {
            return items.size();
        }

        /**
         * Both getters return the album's live list, so changes made through them affect the
         * album.
         */
        public ItemList getItems() {
            return items;
        }

        public ItemList getAllItems() {
            return items;
        }

        public void sortItems() {
            items.sortItems(ALBUM_ITEMS_COMPARATOR);
        }

        /**
         * Albums are ordered by each configured sort tag in turn, and a '-' direction negates that
         * tag's result. Only when every tag ties does the first item decide. Distinct albums that
         * still compare equal are logged, because a zero result would make them look like
         * duplicates. Both albums need at least one item.
         */
        public int compareTo(Album album) {
            if (album != null) {
                // Album does not override equals, so this is an identity check.
                if (this.equals(album)) {
                    return 0;
                }
                for (int i = 0; i < albumSortTags.length; i++) {
                    int result = compareTag(album, albumSortTags[i]);
                    if (result != 0) {
                        return (albumSortDirection[i] == SORT_DESCENDING) ? -result : result;
                    }
                }
                int result = ALL_ITEMS_COMPARATOR.compare(getFirstItem(), album.getFirstItem());
                if (result == 0) {
                    log.error("LansaLor internal error: comparison failed for " + this + " and " + album);
                }
                return result;
            } else {
                throw new NullPointerException("can't compare null");
            }
        }


        protected Item getFirstItem() {
            return items.get(0);
        }

        public String getCompareTagValue(int tag) {
            if (tag == DISCNUMBER_TAG) {
                return Integer.toString(getCompleteAlbum().getDiscNum());
            }
            IdentityString value;
            if (tag == ALBUM_TAG) {
                value = title;
            } else if (tag == ARTISTVALUE_TAG) {
                value = getCompleteAlbum().getArtist();
            } else {
                value = getFirstValue(tag);
            }
            // A missing value is rendered as the text "null".
            return (value == null) ? "null" : value.toString();
        }

        private int compareTag(Album album, int tag) {
            if (tag == ALBUM_TAG) {
                return compareValue(title, album.title);
            } else if (tag == ARTISTVALUE_TAG) {
                return compareValue(getCompleteAlbum().getArtist(), album.getCompleteAlbum().getArtist());
            } else if (tag == DISCNUMBER_TAG) {
                // Disc numbers are compared by subtraction, so discs 3 and 1 give 2.
                return getCompleteAlbum().getDiscNum() - album.getCompleteAlbum().getDiscNum();
            } else if (tag == DISCSUBTITLE_TAG) {
                return compareValue(getCompleteAlbum().getDiscSubtitle(), album.getCompleteAlbum().getDiscSubtitle());
            } else if (tag == ALBUMARTIST_TAG) {
                return compareValue(getCompleteAlbum().getAlbumArtist(), album.getCompleteAlbum().getAlbumArtist());
            }
            IdentityString firstValue = getFirstValue(tag);
            IdentityString otherValue = album.getFirstValue(tag);
            return compareValue(firstValue, otherValue);
        }

        /**
         * Returns the value from the first item in the list's current order that has one, so the
         * result can change after the items are sorted.
         */
        public IdentityString getFirstValue(int tag) {
            for (int i = 0; i < items.size(); i++) {
                Item item = items.get(i);
                IdentityString itemValue = item.getFirstValue(tag);
                if (itemValue != null) {
                    return itemValue;
                }
            }
            return null;
        }

        public int getCollation() {
            return title.getCollation();
        }
    }
}
