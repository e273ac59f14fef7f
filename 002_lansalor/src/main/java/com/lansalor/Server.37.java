package com.lansalor;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;

import org.midaza.Component;
import org.midaza.Log;
import org.midaza.PropertyCallback;
import org.midaza.PropertyListener;
import org.midaza.path.PathUtil;

public class Server implements Component, PropertyCallback, PropertyListener {
    private final AlbumItemsComparator ALBUM_ITEMS_COMPARATOR = new AlbumItemsComparator();
    private int ARTISTINDEX_TAG;
    private int DATE_TAG;
    private int ARTIST_TAG;
    private int TITLE_TAG;
    private int ALBUM_TAG;
    private int GROUP_TAG;
    private Log log;
    private int numIndexTags;
    /**
     * contentDirs, contextDirPrefix, cacheFiles, cacheData and cacheDataLock are indexed by the
     * same cache file number, the top 3 bits of a cache location. At most 8 entries are ever
     * addressed.
     */
    private Path[] contentDirs;
    private String[] contextDirPrefix;
    private Path[] cacheFiles;
    private RandomAccessFile[] cacheData;
    private Object[] cacheDataLock;
    private Map<ContainedItem, Integer> artFileLocations;
    private Map<ContainedItem, Integer> folderArtFileLocations;
    private Map<Item, Integer> itemInfoFileLocations;
    private Map<CompleteAlbum, Integer> albumInfoFileLocations;
    private Map<Integer, Integer> folderInfoFileLocations;
    private Map<Group, Integer> groupFolderInfoFileLocations;
    private Map<CompleteAlbum, Integer> albumFolderInfoFileLocations;
    private TagValueFormat[] displayFormats;
    private TagValueFormat[] indexFormats;
    private int numAudioItems;

    private abstract class Contained implements Comparable<Contained> {
        protected String title;
        protected String id;
        protected String parentID;

        public Contained(String title, String id, String parentID) {
            this.title = title;
            this.id = id;
            this.parentID = parentID;
        }

        public int compareTo(Contained other) {
            // A null other makes this compare as smaller, so non-null entries sort before null.
            // Titles compare by plain String order, which is case-sensitive.
            if (other != null)
                return title.compareTo(other.title);
            else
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

        public abstract void getDIDL(StringBuilder didl, String pathFilter, String sortCriteria);
    }

    private interface ArtItem {
        PictureInfo getAlbumArtInfo();
    }

    private interface ItemAlbum {
        IdentityString getFirstTagValue(int tag);
        void copyValuesFirstTag(int tag, TagValueList list, int collation);
        void copyValuesNoDup(int tag, TagValueList list, int collation);
        String getTitle();
    }

    private interface CacheItem extends ContainedItem {
        int getCacheLocation();
        ContainedItem createAlias(String title);
        String getItemPath();
        String getItemAbsolutePath();
    }

    private interface ContainedItem {
        String getTitle();
        int getKey();
        void setKey(int key);
        String getKeyString();
        String getDisplayTitle();
        Contained createContainerItem(String filter, String sort);
        PictureInfo getAlbumArtInfo();
        String getSearchResource();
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
        boolean equalsValue(IdentityString other);
        boolean compareEqual(byte[] value);
        int compareNumeric(IdentityString other);
        int getCollation();
        IdentityString getIndexValue();
        IdentityString getDisplayValue();
        IdentityString getSortValue();
        IdentityString getValueCustom(int tag);
    }

    private abstract class Item implements CacheItem, ItemAlbum, ArtItem {
        protected IdentityString title;
        protected Object[] tags;

        // store values from ARTIST_TAG in index ARTISTINDEX_TAG, formatted if an index format is set
        public void createArtistIndex() {
            // Formatting applies only when ARTISTINDEX_TAG is within the index tags and has an
            // index format. Otherwise the index slot points to the same object as the ARTIST_TAG
            // slot.
            if (ARTISTINDEX_TAG < numIndexTags && indexFormats[ARTISTINDEX_TAG] != null ) {
                IdentityString value = getIndexFormatValue(ARTIST_TAG, indexFormats[ARTISTINDEX_TAG], this);
                if (value != null)
                    addTag(ARTISTINDEX_TAG, value);
            }
            else {
                tags[ARTISTINDEX_TAG] = tags[ARTIST_TAG];
            }
        }

        // create index values for tags with an index format (only if tag not already present)
        public void createIndexTags() {
            for (int tag = 0; tag < indexFormats.length; ++tag) {
                // ARTISTINDEX_TAG is left to createArtistIndex. Tags that already have a value are
                // never overwritten, and a null formatted value adds nothing.
                if (tag == ARTISTINDEX_TAG || hasTag(tag))
                    continue;
                TagValueFormat format = indexFormats[tag];
                if (format != null) {
                    IdentityString value = getIndexFormatValue(tag, format, this);
                    if (value != null)
                        addTag(tag, value);
                }
            }
        }

        public int getCollation() {
            return title.getCollation();
        }

        public abstract Contained createContainerItem(String filter, String sort);
        public abstract int getCacheLocation();
        public abstract ContainedItem createAlias(String title);
        public abstract int getFolderIndex();
        public abstract int getTrackNumber();
        public abstract int getTrackNum();
        public abstract int getDiscNum();
        public abstract IdentityString getDiscSubtitle();
        public abstract IdentityString getAlbumArtist();
        public abstract CompleteAlbum getAlbumPart();
        public abstract CompleteAlbum getCompleteAlbum();
        public abstract PictureInfo getAlbumArtInfo();
        public abstract String getSearchResource();
        public abstract Integer getInfoFileLocation();
        public abstract String getDisplayTitle();
        public abstract String getItemPath();
        public abstract String getItemAbsolutePath();
    }


    private AudioItem createAudioItem(int folderIndex) {
    	// Every audio item is counted, whether it uses the char or the int folder index.
    	++numAudioItems;
        // Folder indexes below 65000 fit in the char field of AudioItem. Larger ones need the Ext
        // subclass with an int field. GroupItem creation uses the same threshold.
        if (folderIndex < 65000)
            return new AudioItem(folderIndex);
        else 
            return new AudioItemExt(folderIndex);
    }
    
    private class AudioItem extends Item {
        private CompleteAlbum albumPart;
        private int cacheLocation;
                // top 3 bits: cache file #
                // low 29 bits: offset
        private char trackNumber;
        private char folderIndexChar;

        protected AudioItem(int folderIndex) {
            setFolderIndex(folderIndex);
        }
        protected AudioItem(AudioItem src) {
            super(src);
            this.albumPart = src.albumPart;
            this.cacheLocation = src.cacheLocation;
            this.trackNumber = src.trackNumber;
            // setFolderIndex is virtual, so when this runs for a GroupItemExt the full int index
            // is stored, not a truncated char.
            setFolderIndex(src.getFolderIndex());
        }
        public Contained createContainerItem(String filter, String sort) {
            // Track and group containers get "$*i" between filter and sort, while streams and
            // aliases get "$*c". Code that parses these IDs depends on that marker.
            return new TrackItem(this, filter + "$*i" + sort, filter);
        }
        public int getCacheLocation() { return cacheLocation; }
        public ContainedItem createAlias(String title) { return new AudioItemAlias(this, title); }
        public int getFolderIndex() { return folderIndexChar; }
        /**
         * The disc number goes in the high 16 bits and the track in the low 16, so numeric order
         * is disc first, then track. For example, disc 2 track 5 gives 0x20005 = 131077, which
         * sorts after disc 1 track 99.
         */
        public int getTrackNumber() { return (getDiscNum() << 16) | (trackNumber & 0xffff); }
        public int getTrackNum() { return trackNumber & 0xffff; }
        public int getDiscNum() { return albumPart != null ? albumPart.getDiscNum() : 0;  }
        public IdentityString getDiscSubtitle() { return albumPart != null ? albumPart.getDiscSubtitle() : null; }
        public IdentityString getAlbumArtist() { return albumPart != null ? albumPart.getAlbumArtist() : null; }
        public CompleteAlbum getAlbumPart() { return albumPart; }
        public CompleteAlbum getCompleteAlbum() { return albumPart != null ? albumPart.getCompleteAlbum() : null; }
        /**
         * Art is looked up in this order: a cached art location for the item, the picture in the
         * item's cache data, then the group's art. Without a group, it uses the album part's art,
         * or the complete album's art when the part is the whole album. Folder art is used only
         * when the item has neither a group nor an album part.
         */
        public PictureInfo getAlbumArtInfo() {
            Integer fileLocation = artFileLocations.get(this);  // check cached art location first
            if (fileLocation != null)
                return getCachedPictureInfo(fileLocation.intValue());

            PictureInfo result = getCachedItem().getPictureInfo();
            if (result != null) {
                result.setURIPrefix(getContextDirPrefix());
                return result;
            }
            else {
                Group group = getGroup();
                if (group != null) {
                    result = group.getAlbumArtInfo();
                    if (result != null)
                        return result;
                }
                else if (albumPart != null) {
                    CompleteAlbum completeAlbum = albumPart.getCompleteAlbum();
                    if (albumPart != completeAlbum) {
                        result = albumPart.getAlbumArtInfo();
                        if (result != null)
                            return result;
                    }
                    else {
                        result = completeAlbum.getAlbumArtInfo();
                        if (result != null)
                            return result;
                    }
                }
                else {
                    fileLocation = folderArtFileLocations.get(this);
                    if (fileLocation != null)
                        return getCachedPictureInfo(fileLocation.intValue());
                }
            }
            return null;
        }
        public String getSearchResource() { return getItemPath(); }

        /**
         * Info file lookup goes from most to least specific: the item, its group, its complete
         * album, then the folder-level entries for its folder index, group and album. The first
         * hit wins, so a folder-level file never hides an item- or album-level one.
         */
        public Integer getInfoFileLocation() {
            Integer fileLocation = itemInfoFileLocations.get(this);
            if (fileLocation != null)
                return fileLocation;

            Group group = getGroup();
            if (group != null) {
                fileLocation = itemInfoFileLocations.get(group);
                if (fileLocation != null)
                    return fileLocation;
            }

            CompleteAlbum completeAlbum = getCompleteAlbum();
            if (completeAlbum != null) {
                fileLocation = albumInfoFileLocations.get(completeAlbum);
                if (fileLocation != null)
                    return fileLocation;
            }

            fileLocation = folderInfoFileLocations.get(getFolderIndex());
            if (fileLocation != null)
                return fileLocation;

            if (group != null) {
                fileLocation = groupFolderInfoFileLocations.get(group);
                if (fileLocation != null)
                    return fileLocation;
            }

            if (completeAlbum != null) {
                fileLocation = albumFolderInfoFileLocations.get(completeAlbum);
                if (fileLocation != null)
                    return fileLocation;
            }

            return null;
        }
        public String getDisplayTitle() {
            // The title format is applied with argument 2. If it yields null, the raw title is
            // shown instead.
            String result = displayFormats[TITLE_TAG].format(this, 2);
            return result != null ? result : getTitle();
        }
        public String getItemPath() { return getCachedItemPath(cacheLocation, false); }
        public String getItemAbsolutePath() { return getCachedItemPath(cacheLocation, true); }

        //-- AudioItem
        protected void setFolderIndex(int folderIndex) { this.folderIndexChar = (char)folderIndex; }

        public CachedAudioItem getCachedItem() {
            // cacheLocation packs the cache file number into its top 3 bits and the byte offset
            // into its low 29 bits. The unsigned shift keeps the file number in 0..7 even when the
            // top bit is set. For example, 0x40000010 gives file 2, offset 16.
            int fileIndex = cacheLocation >>> 29;
            int offset = cacheLocation & 0x1FFFFFFF;
            CachedAudioItem result = null;
            // One lock per cache file, because the RandomAccessFile is shared by all items in that
            // file and a read moves its file pointer. Reads from different files can run at the
            // same time.
            synchronized (cacheDataLock[fileIndex]) {
                RandomFileInputStream baseStream = new RandomFileInputStream(cacheData[fileIndex], offset, log);
                try {
                    DataInputStream cacheStream = new DataInputStream(baseStream);
                    // skip two header ints
                    cacheStream.readInt();
                    cacheStream.readInt();
                    String address = cacheStream.readUTF();
                    result = new CachedAudioItem(address);
                    result.readDataCache(cacheStream);
                    result.setAudioItem(this);
                }
                catch (IOException e) {
                    try {
                        cacheData[fileIndex].close();
                    }
                    catch (IOException ignore) {}
                    finally {
                        log.errorEx("LansaLor: error 4 reading data cache file " + PathUtil.toString(cacheFiles[fileIndex].getFileName()) + 
                                    " at offset " + (offset + baseStream.getOffset()), e);
                    }
                }
            }
            return result;
        }

        public void setCacheLocation(int loc) { this.cacheLocation = loc; }
        public Path getContextDir() { return contentDirs[cacheLocation >>> 29]; }
        public String getContextDirPrefix() { return contextDirPrefix[cacheLocation >>> 29]; }
        /**
         * trackNumber is a char, so only the low 16 bits of the argument are kept.
         */
        public void setTrackNumber(int trackNumber) { this.trackNumber = (char)trackNumber; }
        public void setAlbumPart(CompleteAlbum albumPart) { this.albumPart = albumPart; }
    }

    private class AudioItemExt extends AudioItem {
        private int folderIndexInt;

        protected AudioItemExt(int folderIndex) {
            // The super constructor calls the overridden setFolderIndex before this class's field
            // initializers run. The value survives only because folderIndexInt has no initializer,
            // so don't give it one.
            super(folderIndex);
        }
        protected void setFolderIndex(int folderIndex) { this.folderIndexInt = folderIndex; }
        public int getFolderIndex() { return this.folderIndexInt; }
    }

    private GroupItem createGroupItem(AudioItem src) {
        if (src.getFolderIndex() < 65000)
            return new GroupItem(src);
        else
            return new GroupItemExt(src);
    }
    
    private class GroupItem extends AudioItem {
        private Group group;

        protected GroupItem(AudioItem src) {
            super(src);
        }

        public String getKeyString() { return group != null ? group.getKeyString() + "-" + super.getKeyString() : super.getKeyString(); }
        public Group getGroup() { return group; }

        public void setGroup(Group group) { this.group = group; }
    }

    private class GroupItemExt extends GroupItem {
        private int folderIndexInt;

        protected GroupItemExt(AudioItem src) {
            super(src);
        }
        protected void setFolderIndex(int folderIndex) { this.folderIndexInt = folderIndex; }
        public int getFolderIndex() { return this.folderIndexInt; }
    }

    private class Group extends Item implements Iterable<AudioItem> {
        private ArrayList<AudioItem> items = new ArrayList<AudioItem>();
        private AudioItem pictureItem;

        public Group(IdentityString title) {
            this.title = title;
        }
        public Group getGroup() {
            return this;
        }
        public IdentityString getFirstTagValue(int tag) {
            // The group's own title answers GROUP_TAG, and its complete album's title answers
            // ALBUM_TAG. Any other tag takes the first non-null value among the items in list
            // order.
            if (tag == GROUP_TAG)
                return title;
            else if (tag == ALBUM_TAG) {
                CompleteAlbum completeAlbum = getCompleteAlbum();
                return completeAlbum != null ? completeAlbum.getIdentityTitle() : null;
            }
            else {
                for (int i = 0; i < items.size(); ++i) {
                    IdentityString value = items.get(i).getFirstTagValue(tag);
                    if (value != null)
                        return value;
                }
            }
            return null;
        }
        public String getDate() {
            // first date found among the group's items
            if (DATE_TAG != -1) {
                for (int i = 0; i < items.size(); ++i) {
                    String value = items.get(i).getDate();
                    if (value != null)
                        return value;
                }
            }
            return null;
        }
        public Contained createContainerItem(String filter, String sort) {
            return new GroupContainer(this, filter + "$*i" + sort, filter, getTitle() );
        }
        public int getCacheLocation() {
            // one below the first item's cache location
            return items.get(0).getCacheLocation() - 1;
        }
        public ContainedItem createAlias(String title) {
            log.error("LansaLor internal error: can't call Group.createAlias");
            return null;
        }
        public int getFolderIndex() { return items.get(0).getFolderIndex(); }
        public int getTrackNumber() { return items.get(0).getTrackNumber(); }
        public int getTrackNum() { return items.get(0).getTrackNum(); }
        public int getDiscNum() { return items.get(0).getDiscNum(); }
        public IdentityString getDiscSubtitle() { return items.get(0).getDiscSubtitle(); }
        public IdentityString getAlbumArtist() { return items.get(0).getAlbumArtist(); }
        public CompleteAlbum getAlbumPart() { return items.get(0).getAlbumPart(); }
        public CompleteAlbum getCompleteAlbum() { return items.get(0).getCompleteAlbum(); }
        public PictureInfo getAlbumArtInfo() {
            Integer fileLocation = artFileLocations.get(this);
            if (fileLocation != null)
                return getCachedPictureInfo(fileLocation.intValue());
            else if (pictureItem != null) {
                PictureInfo pictureInfo = pictureItem.getCachedItem().getPictureInfo();
                // The picture's URI prefix comes from the content directory of the item that
                // supplied it, not from the group.
                pictureInfo.setURIPrefix(pictureItem.getContextDirPrefix());
                return pictureInfo;
            }
            else {
                CompleteAlbum albumPart = getAlbumPart();
                if (albumPart != null) {
                    CompleteAlbum completeAlbum = albumPart.getCompleteAlbum();
                    if (albumPart != completeAlbum) {
                        PictureInfo result = albumPart.getAlbumArtInfo();
                        if (result != null)
                            return result;
                    }
                    else {
                        PictureInfo result = completeAlbum.getAlbumArtInfo();
                        if (result != null)
                            return result;
                    }
                }
                else {
                    fileLocation = folderArtFileLocations.get(this);
                    if (fileLocation != null)
                        return getCachedPictureInfo(fileLocation.intValue());
                }
            }
            return null;
        }
        public String getSearchResource() { return null; }
        /**
         * Unlike AudioItem, a group has no folder-index lookup. Its own group-folder entry comes
         * after the album entry.
         */
        public Integer getInfoFileLocation() {
            Integer fileLocation = itemInfoFileLocations.get(this);
            if (fileLocation != null)
                return fileLocation;
            CompleteAlbum completeAlbum = getCompleteAlbum();
            if (completeAlbum != null) {
                fileLocation = albumInfoFileLocations.get(completeAlbum);
                if (fileLocation != null)
                    return fileLocation;
            }

            fileLocation = groupFolderInfoFileLocations.get(this);
            if (fileLocation != null)
                return fileLocation;

            if (completeAlbum != null) {
                fileLocation = albumFolderInfoFileLocations.get(completeAlbum);
                if (fileLocation != null)
                    return fileLocation;
            }

            return null;
        }
        public String getDisplayTitle() {
            String result = displayFormats[GROUP_TAG].format(this, 2);
            return result != null ? result : getTitle();
        }
        public String getItemPath() { return null; }
        public String getItemAbsolutePath() { return null; }

        //--- Group
        public GroupContainer createGroupContainer(String filter, String sort) {
            return new GroupContainer(this, filter + "$*i" + sort, filter, getTitle() );
        }
        public AudioItem getPictureItem() { return pictureItem; }
        public void setPictureItem(AudioItem audioItem) {
            // The first item added is kept until one with a non-zero track number arrives. After
            // that the lowest non-zero combined disc/track number wins. On a tie the earlier item
            // stays.
            if (pictureItem == null)
                pictureItem = audioItem;
            else if (audioItem.getTrackNumber() != 0 && (pictureItem.getTrackNumber() == 0 || audioItem.getTrackNumber() < pictureItem.getTrackNumber()))
                pictureItem = audioItem;
        }

        public void add(AudioItem item) { items.add(item); }
        public Iterator<AudioItem> iterator() { return items.iterator(); }
        public AudioItem get(int i) { return items.get(i); }
        public int size() { return items.size(); }
        public ArrayList<AudioItem> getItems() { return items; }
        /**
         * Sorting is synchronized on the group, so two sorts of the same group can't interleave.
         * Unsynchronized readers of items are not excluded.
         */
        public synchronized void sortTracks() { Collections.sort(items, ALBUM_ITEMS_COMPARATOR); }
    }

    private class AudioStream implements ContainedItem, ArtItem {
        private String title;
        private String streamURL;
        private int duration;
        private String streamID;
        private int key = -1;
        private String streamType;
        private String sampleRate;
        private String channels;
        
        public AudioStream(String title, String streamURL, int duration, String streamID) {
            this.title = title;
            this.streamURL = streamURL;
            this.duration = duration;
            this.streamID = streamID;
        }
        public String getTitle() { return title; }
        public int getKey() { return key; }
        /**
         * A key is meant to be set once, and -1 means unassigned. A second set is reported but
         * still overwrites the old key.
         */
        public void setKey(int key) { if (this.key >= 0) reportKeyError(this, title, this.key, key);  this.key = key; }
        /**
         * An unassigned key is logged but still returned, as "-1".
         */
        public String getKeyString() { if (key < 0) log.error("LansaLor internal error: key not found for audio stream " + title); return Integer.toString(key); }
        public String getDisplayTitle() {
            return title;
        }
        public Contained createContainerItem(String filter, String sort) {
            return new StreamItem(this, filter + "$*c" + sort, filter);
        }
        public PictureInfo getAlbumArtInfo() {
            Integer fileLocation = artFileLocations.get(this);
            if (fileLocation == null)
                fileLocation = folderArtFileLocations.get(this);
            return fileLocation != null ? getCachedPictureInfo(fileLocation.intValue()) : null;
        }
        public String getSearchResource() { return streamURL; }
        
        //-- AudioStream
        public void setAudioData(String streamType, String sampleRate, String channels) {
            this.streamType = streamType;
            this.sampleRate = sampleRate;
            this.channels = channels;
        }
        public String getStreamURL() { return streamURL; }
        public int getDuration() { return duration; }
        public String getStreamID() { return streamID; }
        public String getStreamType() { return streamType; }
        /**
         * A null or empty sample rate falls back to "44100", and channels fall back to "2" the
         * same way.
         */
        public String getSampleRate() { return sampleRate != null && !"".equals(sampleRate) ? sampleRate : "44100"; }
        public String getChannels() { return channels != null && !"".equals(channels) ? channels : "2"; }
        public int getChannelsInt() { 
            try {
                return Integer.parseInt(getChannels()); 
            }
            catch (NumberFormatException e) {
                return 2;
            }
        }
    }

    private class AudioItemAlias implements ContainedItem {
        private AudioItem item;
        private String title;
        private int key = -1;

        public AudioItemAlias(AudioItem src, String title) {
            this.item = src;
            this.title = title;
        }
        public String getTitle() { return title; }
        public int getKey() { return key; }

        public void setKey(int key) { if (this.key >= 0) reportKeyError(this, title, this.key, key);  this.key = key; }
        public String getKeyString() { if (key < 0) log.error("LansaLor internal error: key not found for aliased audio item " + title); return Integer.toString(key); }
        public String getDisplayTitle() {
            return title;
        }
        public Contained createContainerItem(String filter, String sort) {
            return new TrackItem(item, filter + "$*c" + sort, filter);
        }
        /**
         * An alias never has its own art, and this returns null even when the aliased item has
         * art.
         */
        public PictureInfo getAlbumArtInfo() { return null; }
        /**
         * The alias resolves search and container items through the aliased AudioItem. Only the
         * title and key are its own.
         */
        public String getSearchResource() { return item.getItemPath(); }

        public AudioItem getItem() { return item; }
    }

}
