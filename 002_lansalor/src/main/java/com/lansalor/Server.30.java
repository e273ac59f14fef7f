package com.lansalor;
import com.lansalor.reader.CustomInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Map;

import org.midaza.Component;
import org.midaza.PropertyCallback;
import org.midaza.PropertyListener;

public class Server implements Component, PropertyCallback, PropertyListener {

    private int numItemTags;
    private CustomInputStream cacheInStr;
    private DataInputStream cacheIn;
    private boolean[] especialTag;
    private Map<String, Long> addedDates;
    private Map<CacheItem, Long> lastAddedComparatorMap;
    
    // ----- simple data holders ---------------------------------------------------------------------------------------
    
    private interface IdentityString {
        byte[] getBytes();
        int getKey();
        boolean equalsValue(IdentityString v);
        boolean compareEqual(byte[] strBytes);
        int compareNumeric(IdentityString v);
        int getCollation();
        IdentityString getIndexValue();
        IdentityString getDisplayValue();
        IdentityString getSortValue();
        IdentityString getValueCustom(int cacheLocation);
    }
    
    /**
     * getCacheLocation is the key that CacheItems.locate searches on and that LastAddedComparator
     * uses to break ties.
     */
    private interface CacheItem extends ContainedItem {
        int getCacheLocation();
        ContainedItem createAlias(String parentId);
        String getItemPath();
        String getItemAbsolutePath();
    }
    
    private interface ItemAlbum {
        public IdentityString getFirstTagValue(int tag);
        public void copyValuesFirstTag(int tag, TagValueList tagValueList, int cacheLocation);
        public void copyValuesNoDup(int tag, TagValueList tagValueList, int cacheLocation);
        public String getTitle();
    }
    
    private interface PictureInfo extends CacheEntry {
        String getMimeType();
        int getWidth();
        int getHeight();
        String getDLNAProfile();
    }
    
    
    // ----- tag value rules -------------------------------------------------------------------------------------------
    
    private abstract class TagValueRule {
        
        protected int targetTag;
        protected int[] sourceTags;
        
        public TagValueRule(int targetTag, int[] sourceTags) {
            this.targetTag = targetTag;
            this.sourceTags = sourceTags;
        }
        
        public abstract void updateTagValues(CachedAudioItem cachedAudioItem, int cacheLocation);
        
    }
    
    
    private class TagValueRuleUpdate extends TagValueRule {

        private boolean[] isCustom;
        private Object sourceValues;
        
        public TagValueRuleUpdate(int targetTag, int[] sourceTags, boolean[] isCustom, Object sourceValues) {
            super(targetTag, sourceTags);
            this.isCustom = isCustom;
            this.sourceValues = sourceValues;
        }
        
        @Override
        public void updateTagValues(CachedAudioItem cachedAudioItem, int cacheLocation) {
            
            AudioItem audioItem = cachedAudioItem.getAudioItem();
            
            // only update when the item already has a rule value for the target tag...
            
            if (audioItem.hasRuleTag(targetTag)) {
                // use the first source tag that has values, falling back to the fixed source values...
                for (int k = 0; k <= sourceTags.length; k++) {
                    
                    Object values = k < sourceTags.length ? audioItem.getTagValues(sourceTags[k]) : sourceValues;
                    // isCustom is indexed in parallel with sourceTags, so it needs at least
                    // sourceTags.length entries.
                    boolean custom = k < sourceTags.length ? isCustom[k] : false;
                    
                    if (values == null) {
                        continue;
                    }
                    
                    // Only tags below numItemTags are plain item tags that can be removed.
                    // especialTag must still have an entry for every targetTag.
                    if (targetTag < numItemTags) {
                        audioItem.removeTag(targetTag);
                    }
                    
                    if (especialTag[targetTag]) {
                        cachedAudioItem.removeRuleTag(targetTag);
                    }
                    audioItem.addRuleTags(targetTag, values, cachedAudioItem, cacheLocation, custom);
                    
                    return;
                }
            }
            
        }
    }
    
    private class TagValueRuleReplace extends TagValueRule {

        private boolean[] isCustom;
        private Object sourceValues;
        
        public TagValueRuleReplace(int targetTag, int[] sourceTags, boolean[] isCustom, Object sourceValues) {
            super(targetTag, sourceTags);
            this.isCustom = isCustom;
            this.sourceValues = sourceValues;
        }
        
        @Override
        public void updateTagValues(CachedAudioItem cachedAudioItem, int cacheLocation) {
            
            AudioItem audioItem = cachedAudioItem.getAudioItem();
            
            // Same selection as TagValueRuleUpdate: the sources in order, then the fixed
            // sourceValues, with the first non-null one applied.
            for (int k = 0; k <= sourceTags.length; k++) {

                Object values = k < sourceTags.length ? audioItem.getTagValues(sourceTags[k]) : sourceValues;
                boolean custom = k < sourceTags.length ? isCustom[k] : false;

                if (values == null) {
                    continue;
                }

                if (targetTag < numItemTags) {
                    audioItem.removeTag(targetTag);
                }

                if (especialTag[targetTag]) {
                    cachedAudioItem.removeRuleTag(targetTag);
                }
                audioItem.addRuleTags(targetTag, values, cachedAudioItem, cacheLocation, custom);

                return;
            }

        }
    }
    
    
   // ---- comparators -------------------------------------------------------------------------------------------------
    
    private class CachedFileItemComparator implements Comparator<CachedFileItem> {
        public int compare(CachedFileItem a, CachedFileItem b) {
            // String.compareTo orders by UTF-16 code units, so it is case-sensitive and uppercase
            // sorts before lowercase.
            return a.getRelativePath().compareTo(b.getRelativePath());
        }
    }
    
    private class LastAddedComparator implements Comparator<CacheItem> {
        public int compare(CacheItem a, CacheItem b) {
            // Both items must be keys in lastAddedComparatorMap, since unboxing a missing value
            // throws NullPointerException. Ties are broken by cache location so the order is
            // total.
            long am = lastAddedComparatorMap.get(a), bm = lastAddedComparatorMap.get(b);
            if (am < bm) {
                return -1;
            } else if (am > bm) {
                return 1;
            }
            return a.getCacheLocation() - b.getCacheLocation(); 
        }
    }
    
    private class AddedDatesComparator implements Comparator<String> {
        public int compare(String a, String b) {
            // Both strings must be keys in addedDates. Equal dates fall back to string order, so
            // only equal strings compare as 0.
            long am = addedDates.get(a), bm = addedDates.get(b);
            if (am < bm) {
                return -1;
            } else if (am > bm) {
                return 1;
            }
            return a.compareTo(b);
        }
    }
    
    
    // ---- value format ------------------------------------------------------------------------------------------------
    
    private class TagValueFormat {
        
        private TagFormat[] tagFormats;
        private String tagOption;
        private int tag;
        
        public TagValueFormat(ArrayList<TagFormat> tagFormats, String tagOption) {
            this.tagFormats = tagFormats.toArray(new TagFormat[tagFormats.size()]);
            this.tagOption = tagOption;
        }
        
        public TagValueFormat(int tag) {
            this.tag = tag;
        }
        
        /**
         * Single-tag formats match on tag alone. Multi-format instances match on their TagFormat
         * sequence in order, and tagOption is not compared.
         */
        public boolean equals(Object o) {
            if (!(o instanceof TagValueFormat)) {
                return false;
            }
            TagValueFormat other = (TagValueFormat)o;
            if (tagFormats == null) {
                if (other.tagFormats == null) {
                    return tag == other.tag; 
                }
                return false;
            }
            if (other.tagFormats == null) {
                return false;
            }
            if (tagFormats.length != other.tagFormats.length) {
                return false;
            }
            for (int k = 0; k < tagFormats.length; k++) {
                if (!tagFormats[k].equals(other.tagFormats[k])) {
                    return false;
                }
            }
            return true;
        }
        
        public boolean usesTag(int t) {
            if (tagFormats != null) {
                for (int k = 0; k < tagFormats.length; k++) {
                    for (int i : tagFormats[k].getTags()) {
                        if (i == t) {
                            return true;
                        }
                    }
                }
                return false;
            }
            return tag == t;
        }
        
        /**
         * Returns the first non-null value across all formats' tags in order, or null if none has
         * one.
         */
        public IdentityString getFirstTagValue(ItemAlbum item) {
            if (tagFormats != null) {
                for (int k = 0; k < tagFormats.length; k++) {
                    for (int i : tagFormats[k].getTags()) {
                        IdentityString firstVal = item.getFirstTagValue(i);
                        if (firstVal != null) {
                            return firstVal; 
                        }
                    }
                }
                return null;
            }
            return item.getFirstTagValue(tag);
        }
        
        /**
         * For each TagFormat, the first tag's values are taken as they are and later tags add only
         * values not already present. A format with no values adds nothing. The result is trimmed,
         * and it is null when no format produced anything. In single-tag mode, the values A and B
         * give "A, B".
         */
        private String format(ItemAlbum item, int cacheLocation) {
            if (tagFormats != null) {
                StringBuilder buf = null;
                for (int k = 0; k < tagFormats.length; k++) {
                    TagValueList tagValueList = new TagValueList();
                    TagFormat tagFormat = tagFormats[k];
                    int[] tags = tagFormat.getTags();
                    
                    // tags must hold at least one entry.
                    item.copyValuesFirstTag(tags[0], tagValueList, cacheLocation);
                    for (int i = 1; i < tags.length; i++) {
                        item.copyValuesNoDup(tags[i], tagValueList, cacheLocation);
                    }
                    
                    if (tagValueList.size() > 0) {
                        if (buf == null) {
                            buf = new StringBuilder();
                        }
                        tagFormat.format(tagValueList, buf);
                    }
                }
                return buf != null ? buf.toString().trim() : null;
                
            } else {
                
                TagValueList tagValueList = new TagValueList();
                item.copyValuesFirstTag(tag, tagValueList, cacheLocation);
                int size = tagValueList.size();
                if (size == 0) {
                    return null;
                } else if (size == 1) {
                    return tagValueList.get(0);
                } else {
                    StringBuilder buf = new StringBuilder(tagValueList.get(0));
                    for (int k = 1; k < size; k++) {
                        buf.append(", ");
                        buf.append(tagValueList.get(k));
                    } 
                    return buf.toString();
                }
            }
        }
        
        public IdentityString getFormattedValue(int tagNum, ItemAlbum item, int cacheLocation) {
            String s = format(item, cacheLocation);
            if (s != null) {
                // keep the sort value of the first source tag when it differs from its custom value...
                
                IdentityString sortValue = null, v = getFirstTagValue(item);
                // The sort value is passed along only when it is a different object from the
                // custom value for this cacheLocation. Otherwise the shorter cachedTagValue form
                // is used.
                if (v instanceof IdentityStringCustom) {
                    IdentityStringCustom custom = (IdentityStringCustom)v;
                    IdentityString sort = custom.getSortValue();
                    if (sort != custom.getValueCustom(cacheLocation)) {
                        sortValue = sort;
                    }
                }
                if (sortValue != null) {
                    return cachedTagValue(tagNum, s, 0x4, sortValue);
                } else {
                    return cachedTagValue(tagNum, s);
                }
            }
            return null;
        }

    }
    
    /**
     * Holds two parallel lists created lazily: plain strings and identity values. size counts
     * entries across both. Once both lists exist, every index has a string, and the identity slot
     * is null for entries added as plain String.
     */
    private class TagValueList {
        private int size;
        private ArrayList<String> values;
        private ArrayList<IdentityString> identityValues;
        
        public void add(String value) {
            // The list has not been created yet, so every earlier entry came through
            // add(IdentityString). Their strings are backfilled to keep indices aligned.
            if (values == null) {
                values = new ArrayList<String>();
                for (int k = 0; k < size; k++) {
                    values.add(identityValues.get(k).toString());
                }
            }
            values.add(value);
            if (identityValues != null) {
                identityValues.add(null);
            }
            size++;
        }
        
        public void addNoDup(String value) {
            if (values == null) {
                values = new ArrayList<String>();
                for (int k = 0; k < size; k++) {
                    values.add(identityValues.get(k).toString());
                }
            }
            for (int i = 0; i < size; i++) {
                if (value.equals(values.get(i))) {
                    return;
                }
            }
            values.add(value);
            if (identityValues != null) {
                identityValues.add(null);
            }
            size++;
        }
        
        public void add(IdentityString value) {
            // The list has not been created yet, so every earlier entry came through add(String).
            // Null placeholders keep indices aligned with values.
            if (identityValues == null) {
                identityValues = new ArrayList<IdentityString>();
                for (int k = 0; k < size; k++) {
                    identityValues.add(null);
                }
            }
            identityValues.add(value);
            if (values != null) {
                values.add(value.toString());
            }
            size++;
        }
        
        public void addNoDup(IdentityString value) {
            if (identityValues == null) {
                identityValues = new ArrayList<IdentityString>();
                for (int k = 0; k < size; k++) {
                    identityValues.add(null);
                }
            }
            // The string is computed at most once and reused both for the comparisons and for the
            // appended value.
            String s = null;
            for (int i = 0; i < size; i++) {
                IdentityString item = identityValues.get(i);
                if (item != null) {
                    // Identity entries are compared by reference, so two distinct objects with the
                    // same text are both kept. Entries without an identity value are compared by
                    // their string instead.
                    if (value == item) {
                        return;
                    }
                } else {
                    if (s == null) {
                        s = value.toString();
                    }
                    if (s.equals(values.get(i))) {
                        return;
                    }
                }
            }
            identityValues.add(value);
            if (values != null) {
                if (s == null) {
                    s = value.toString();
                }
                values.add(s);
            }
            size++;
        }
        
        private int size() {
            return size; 
        }
        
        /**
         * Returns null only when nothing has been added.
         */
        public String get(int pos) {
            if (values != null) {
                return values.get(pos);
            } else if (identityValues != null) {
                return identityValues.get(pos).toString();
            }
            return null;
        }
    }
    
    private class TagFormat {
        
        private int[] tags;
        private String prefix, suffix, separator;
        
        public TagFormat(int[] tags, String prefix, String suffix, String separator) {
            this.tags = tags;
            this.prefix = prefix;
            this.suffix = suffix;
            // A null separator falls back to ", ".
            this.separator = separator != null ? separator: ", ";
        }
        
        public boolean equals(Object o) {
            if (!(o instanceof TagFormat)) {
                return false;
            }
            TagFormat other = (TagFormat)o;
            if (prefix == other.prefix && separator == other.separator && suffix == other.suffix) {
                if (tags.length != other.tags.length) return false;
                for (int k =  0; k < tags.length; k++) {
                    if (tags[k] != other.tags[k]) {
                        return false;
                    }
                }
                return true;
            }
            return false;
        }
        
        public String toString() {
            return "" + tags + "^" + separator + "^" + prefix + "^" + suffix ; 
        }
        
        public int[] getTags() {
            return tags;
        }
        
        /**
         * tagValueList must hold at least one value. Prefix and suffix are optional, and values
         * are joined by separator.
         */
        public void format(TagValueList tagValueList, StringBuilder buf) {
            if (prefix != null) {
                buf.append(prefix);
            }
            buf.append(tagValueList.get(0));
            for (int k = 1; k < tagValueList.size(); k++) {
                buf.append(separator);
                buf.append(tagValueList.get(k));
            }
            if (suffix != null) {
                buf.append(suffix);
            }
        }
        
    }
    
    
    // ----- folder lists -------------------------------------------------------------------------------------------------
    
    private class FolderCharArrayList {
        private char[][] charArray = new char[16][];
        private ArrayList<int[]> intArrayList;
        private boolean extended;
        
        /**
         * Widens every allocated 0x1000-entry char chunk into a new int chunk, so values above
         * 0xffff and indices past 65536 can be stored afterwards. Calling it again does nothing,
         * and unallocated chunks stay null.
         */
        public void setExtended() {
            if (extended == false) {
                intArrayList = new ArrayList<int[]>();
                for (int k = 0; k < 16; k++) {
                    char[] cArray = charArray[k];
                    if (cArray != null) {
                        int[] iArray = new int[0x1000];
                        for (int i = 0; i < iArray.length; i++) iArray[i] = cArray[i];
                        intArrayList.add(iArray);
                    } else {
                        intArrayList.add(null);
                    }
                }
                charArray = null;
                extended = true;
            }
        }
        
        /**
         * Until setExtended is called, index must stay below 16 * 0x1000 = 65536 and val must fit
         * in 0..0xffff, because it is stored as a char. For example, index 5000 lands in chunk
         * 5000 >> 12 = 1 at offset 5000 & 0xfff = 904.
         */
        public void put(int index, int val) {
            if (!extended) { 
                char[] chars = charArray[index >> 12];
                if (chars == null) {
                    chars = new char[0x1000];
                    charArray[index >> 12] = chars;
                }
                chars[index & 0xfff] = (char)val;
            } else { 
                while ((index >> 12) >= intArrayList.size()) intArrayList.add(null);
                int[] ints = intArrayList.get(index >> 12);
                if (ints == null) {
                    ints = new int[0x1000];
                    intArrayList.set(index >> 12, ints);
                }
                ints[index & 0xfff] = val;
            }
        }
        
        public int get(int index) {
            // entries that were never set read as 0
            int val = 0;
            if (!extended) { 
                char[] chars = charArray[index >> 12];
                if (chars != null) {
                    val = chars[index & 0xfff];
                }
            } else {
                if ((index >> 12) < intArrayList.size()) {
                    int[] ints = intArrayList.get(index >> 12);
                    if (ints != null) {
                        val = ints[index & 0xfff];
                    }
                }
            }
            return val;
        }
    }
    
    private class FolderIntArrayList {
        private int[][] intArray = new int[16][];
        private ArrayList<int[]> intArrayList;
        private boolean extended;
        
        /**
         * Moves the existing chunks into a growable list without copying them, which lifts the
         * 65536-index limit of the fixed 16-slot array. Calling it again does nothing.
         */
        public void setExtended() {
            if (extended == false) {
                intArrayList = new ArrayList<int[]>();
                for (int k = 0; k < 16; k++) {
                    intArrayList.add(intArray[k]);
                }
                intArray = null;
                extended = true;
            }
        }
        
        public void put(int index, int val) {
            if (!extended) {
                int[] ints = intArray[index >> 12];
                if (ints == null) {
                    ints = new int[0x1000];
                    intArray[index >> 12] = ints;
                }
                ints[index & 0xfff] = val;
            } else {
                while ((index >> 12) >= intArrayList.size()) intArrayList.add(null);
                int[] ints = intArrayList.get(index >> 12);
                if (ints == null) {
                    ints = new int[0x1000];
                    intArrayList.set(index >> 12, ints);
                }
                ints[index & 0xfff] = val;
            }
        }
        
        public int get(int index) {
            // entries that were never set read as 0
            int val = 0;
            if (!extended) {
                int[] ints = intArray[index >> 12];
                if (ints != null) {
                    val = ints[index & 0xfff];
                }
            } else {
                if ((index >> 12) < intArrayList.size()) {
                    int[] ints = intArrayList.get(index >> 12);
                    if (ints != null) {
                        val = ints[index & 0xfff];
                    }
                }
            }
            return val;
        }
    }
    
    private class CacheItems {
        private ArrayList<CacheItem[]> itemArrays = new ArrayList<CacheItem[]>();
        private int totalSize;
        
        public void add(CacheItem item) {
            int pos = totalSize >> 12;
            CacheItem[] items;
            // A new 0x1000-slot chunk is needed exactly when totalSize is a multiple of 4096. For
            // example, the 4097th item (totalSize 4096) starts chunk 1 at slot 0.
            if (itemArrays.size() == pos) {
                items = new CacheItem[0x1000];
                itemArrays.add(items);
            } else {
                items = itemArrays.get(pos);
            }
            items[totalSize & 0xfff] = item;
            totalSize++;
        }
        
        /**
         * pos must be below totalSize. Slots past it in the last chunk are still null.
         */
        private CacheItem get(int pos) {
            return itemArrays.get(pos >> 12)[pos & 0xfff];
        }
        
        /**
         * Binary search over insertion order. It only finds items if add was called in strictly
         * ascending getCacheLocation order. It returns null when the location is absent or the
         * list is empty.
         */
        public CacheItem locate(int cacheLocation) {
            int startIndex = 0, endIndex = totalSize - 1;
            while (startIndex <= endIndex) {
                int mid = startIndex + ((endIndex - startIndex) / 2);
                CacheItem item = get(mid);
                int loc = item.getCacheLocation();
                if (cacheLocation < loc) {
                    endIndex = mid - 1;
                    continue;
                } else if (cacheLocation > loc) {
                    startIndex = mid + 1;
                    continue;
                } else {
                    return item;
                }
            }
            return null;
        }
        
        public int size() {
            return totalSize;
        }
    }
    
    private class ItemList extends ArrayList<Item> {
        private Comparator<Item> sortComparator;
        
        /**
         * Clears the remembered comparator so the next sortItems call sorts again. Only this add
         * overload does that.
         */
        public boolean add(Item item) {
            if (sortComparator != null) {
                sortComparator = null;
            }
            return super.add(item);
        }
        
        /**
         * Skips sorting when the same comparator instance was last used and no item has been added
         * since.
         */
        public synchronized void sortItems(Comparator<Item> c) {
            if (c != sortComparator) {
                Collections.sort(this, c);
                sortComparator = c;
            }
        }
        
        public Item find(int pos) {
            return get(pos);
        }
    }
    
    private class AlbumList extends ArrayList<Album> {
        private boolean sorted;
        private Comparator<Album> sortComparator;
        
        public AlbumList() {
            
        }
        
        public AlbumList(Collection<? extends Album> c) {
            super(c);
        }

        public synchronized boolean add(Album album) {
            if (sorted) sorted = false;
            return super.add(album);
        }

        /**
         * A null sortComparator marks natural ordering. A list last sorted with an explicit
         * comparator is re-sorted.
         */
        public synchronized void sortAlbums() {
            if (!sorted || sortComparator != null) {
                Collections.sort(this);
                sorted = true;
                sortComparator = null;
            }
        }

        /**
         * Re-sorts when items were added since the last sort or when a different comparator
         * instance is given.
         */
        public synchronized void sortAlbums(Comparator<Album> c) {
            if (!sorted || c != sortComparator) {
                Collections.sort(this, c);
                sorted = true;
                sortComparator = c;
            }
        }
        
        public Album find(int pos) {
            return get(pos);
        }
    }
    
    private class ItemFilterList extends ArrayList<ItemFilter> {
        private boolean sorted;
        
        public ItemFilterList() {
            
        }
        
        public ItemFilterList(Collection<ItemFilter> c) {
            super(c);
        }

        /**
         * Sorts only once. Later calls ignore their comparator, and nothing resets sorted.
         */
        public synchronized void sortFilters(Comparator<ItemFilter> comparator) {
            if (!sorted) {
                Collections.sort(this, comparator);
                sorted = true;
            }
        }
    }
    
    
    // -----  file item data -------------------------------------------------------------------------------------------
    
    private abstract class CachedItem {

        protected String relativePath;
        protected long lastModified, fileLength;
        
        protected CachedItem(String relativePath) {
            this.relativePath = relativePath;
        }
        
        public String getRelativePath() {
            return relativePath;
        }
        
        public long getLastModified() {
            return lastModified;
        }

        public void setLastModified(long lastModified) {
            this.lastModified = lastModified;
        }

        public long getFileLength() {
            return fileLength;
        }

        public void setFileLength(long fileLength) {
            this.fileLength = fileLength;
        }
        
        public abstract void setCacheLocation(int loc);
        public abstract void readData(long offset) throws IOException;
        public abstract void writeData(DataOutputStream dataOutStream) throws IOException;
        
    }
    
    /**
     * Has a null path and no data, so reading, writing and setting a cache location do nothing.
     */
    private class CachedItemMarker extends CachedItem {
        
        public CachedItemMarker() {
            super(null);
        }
        
        public void setCacheLocation(int loc) {
        }
        
        public void readData(long offset) throws IOException {
        }
        
        public void writeData(DataOutputStream dataOutStream) throws IOException {
        }
    }
    
    private abstract class CachedFileItem extends CachedItem {

        protected CachedFileItem(String relativePath) {
            super(relativePath);
        }
        
        public abstract String getItemPath();
        public abstract String getItemAbsolutePath();
        public abstract boolean isAdded();
        public abstract void setAdded(boolean added);
    }
    
    private class PictureItemInfo implements PictureInfo {
        
        private String uriPath, uriPrefix, mimeType;
        private int width, height;
        
        public PictureItemInfo(String uriPath, String mimeType, int width, int height) {
            this.uriPath = uriPath;
            this.mimeType = mimeType;
            this.width = width;
            this.height = height;
        }
        
        public PictureItemInfo() {
            
        }

        public String getMimeType() {
            return mimeType;
        }

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }

        public void setURIPrefix(String uriPrefix) {
            this.uriPrefix = uriPrefix;
        }

        /**
         * setURIPrefix must be called first. A null prefix is concatenated as the text "null".
         */
        public String getURI() {
            return uriPrefix + uriPath;
        }

        public void readDataCache(DataInputStream cacheIn) throws IOException {
            uriPath = cacheIn.readUTF();
            mimeType = cacheIn.readUTF();
            width = cacheIn.readInt();
            height = cacheIn.readInt();
        }

        /**
         * Reads the fields from the shared cache stream without consuming the length prefix
         * written by writeData. offset is compared after reading, so it must be the position where
         * this record ends. Any mismatch is reported as a format error.
         */
        public void readData(long offset) throws IOException {
            readDataCache(cacheIn);
            if (offset != cacheInStr.getOffset()) {
                throw new IOException("input cache file format error 4 at offset " + offset);
            }
        }

        /**
         * Writes a length-prefixed record: the byte count of the encoded fields as an int, then
         * the fields themselves. Buffering is what makes the count known before the fields are
         * written. writeUTF throws on a null uriPath or mimeType.
         */
        public void writeData(DataOutputStream dataOutStream) throws IOException {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(buf);
            out.writeUTF(uriPath);
            out.writeUTF(mimeType);
            out.writeInt(width);
            out.writeInt(height);
            dataOutStream.writeInt(out.size());
            buf.writeTo(dataOutStream);
        }
        
        public String getDLNAProfile() {
            return computeDLNAProfile(mimeType, width, height);
        }
    }
    
}
