/*
 * Acts as the main media-library server component: it registers with its host context, reads
 * configuration and system properties, and during startup can attach an optional streaming
 * component. Configuration arrives as named properties, and library, folder and cache state is
 * held in instance fields shared by the nested helper types. Those helpers include a sparse
 * per-folder char store, item and album lists that remember whether they are already sorted, a
 * no-op cache entry, and comparators that share the server's folder list and numericSort flag.
 * init must store the log and context before start calls doStart, whose failures start routes by
 * whether startup had already finished.
 */
package com.lansalor;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryPoolMXBean;
import java.net.URI;
import java.nio.channels.FileLock;
import java.nio.charset.Charset;
import java.nio.charset.UnsupportedCharsetException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.midaza.Component;
import org.midaza.Context;
import org.midaza.Log;
import org.midaza.LogErrorException;
import org.midaza.LogFatalException;
import org.midaza.PropertyCallback;
import org.midaza.PropertyListener;
import org.midaza.lib.HTTPContext;
import org.midaza.lib.OhNetActions;
import org.solnonix.net.device.ActionError;
import org.solnonix.net.device.DvDevice;

public class Server implements Component, PropertyCallback, PropertyListener {
    /**
     * Regular configuration property names, kept separate from the advanced names below.
     */
    private static final String[] PROPERTY_NAMES = { // alphabetically sorted
        "aliasTags", "alphaGroup", "contentDir", "displayName", "indexTags",
        "itemTags", "listViewAlbums", "mergeFolderAlbums", "tagOptions", "tagValue"
    };
    /**
     * Ordered by name ignoring any leading dot; dotted names take the same form as the system
     * property keys that init reads.
     */
    private static final String[] ADVANCED_PROPERTY_NAMES = {
        ".autoUpdate", "delayStart", "http.port", ".logFile", ".logLevel", ".logPrefix",
        "ohnet.debug", "ohnet.port", "ohnet.subnet", "resourceInfo", "showExtras",
        "startupScan", "tagCustom", "tagFormat", "tagUpdate", ".updateReminder",
        "writeAllTags", "writeTagChanges"
    };
    /**
     * Passed to context.setDefaultPropertyNames in init, with this server as the callback; it
     * combines the regular names with several advanced ones and also includes serverName, which
     * appears in neither list above.
     */
    private static final String[] DEFAULT_PROPERTY_NAMES = { // alphabetically sorted
        "aliasTags", "alphaGroup", "contentDir", "delayStart", "displayName", "indexTags", "itemTags",
        "listViewAlbums", "mergeFolderAlbums", "resourceInfo", "serverName", "showExtras", "startupScan",
        "tagCustom", "tagFormat", "tagOptions", "tagUpdate", "tagValue", "writeAllTags", "writeTagChanges"
    };

    /**
     * MIME type strings for the image data the server can describe.
     */
    public static final String JPEG_MIME_TYPE = "image/jpeg";
    public static final String JPG_MIME_TYPE = "image/jpg";
    public static final String PNG_MIME_TYPE = "image/png";
    public static final String GIF_MIME_TYPE = "image/gif";
 
    /**
     * Distinct codes, 1 through 10, one for each kind of cache entry.
     */
    private static final int CACHE_ENTRY_AUDIO_FILE = 1;
    private static final int CACHE_ENTRY_ART_FILE = 2;
    private static final int CACHE_ENTRY_AUDIO_FILE_OK = 3;
    private static final int CACHE_ENTRY_FOLDER_START = 4;
    private static final int CACHE_ENTRY_FOLDER_END = 5;
    private static final int CACHE_ENTRY_PLAYLIST = 6;
    private static final int CACHE_ENTRY_FOLDER_ART_INFO = 7;
    private static final int CACHE_ENTRY_FOLDER_END_ITEMS = 8;
    private static final int CACHE_ENTRY_FOLDER_ART_FILE = 9;
    private static final int CACHE_ENTRY_TAG_LIST = 10;

    /**
     * Bit flags that can be combined; any combination is a value from 0 to 7 and indexes
     * CUSTOM_TYPES, so CUSTOM_INDEX | CUSTOM_SORT = 5 gives "index/sort ".
     */
    private static final int CUSTOM_INDEX = 1;
    private static final int CUSTOM_DISPLAY = 2;
    private static final int CUSTOM_SORT = 4;

    private enum Tags {
        ADD,
        AND,
        KEY,
        SKIP
    }

    /**
     * Entry i names the flags set in i, with bit 1 as index, bit 2 as display and bit 4 as sort;
     * entry 6 is "display/sort ". Entry 0 is empty and every other entry ends in a space, so the
     * text can go directly before another word.
     */
    private static final String[] CUSTOM_TYPES = { "", "index ", "display ", "index/display ",
            "sort ", "index/sort ", "display/sort ", "index/display/sort "
        };

    // file types
    private static final int FLAC_FILE = 1;
    private static final int MP4_FILE = 2;
    private static final int MP3_FILE = 3;
    private static final int AIFF_FILE = 4;
    private static final int WAVE_FILE = 5;
    private static final int ADTS_FILE = 6;
    private static final int DSF_FILE = 7;
    private static final int DFF_FILE = 8;
    private static final int OGG_FILE = 9;
    /**
     * Playlist formats follow the audio formats and continue the same numbering from 10 to 12.
     */
    private static final int M3U_FILE = 10;
    private static final int M3U8_FILE = 11;
    private static final int PLS_FILE = 12;

    /**
     * Values 0 to 2 count how many artists were found, and 3 and 4 stand for the two spellings of
     * the album artist tag, both of which appear in REQUIRED_FILE_TAGS.
     */
    private static final byte NO_ARTIST = 0;
    private static final byte SINGLE_ARTIST = 1;
    private static final byte MULTIPLE_ARTISTS = 2;
    private static final byte TAG_ALBUM_ARTIST = 3;
    private static final byte TAG_ALBUMARTIST = 4;
    private static final char OID_POS_CHAR = '!';
    private static final String OID_POS_PREFIX = "$" + OID_POS_CHAR; // OID prefix for a positional key
    /**
     * Lists both "ALBUMARTIST" and "ALBUM ARTIST", so either spelling in a file is picked up.
     */
    private static final String[] REQUIRED_FILE_TAGS = {
        "ALBUMARTIST", "ALBUM ARTIST", "TITLE", "ALBUM", "GROUP", "TRACKNUMBER",
        "DISCNUMBER", "DISCSUBTITLE"
    };

    /**
     * Opening DIDL-Lite element with the default namespace and the dc, upnp and dlna prefixes;
     * metadata is built as item or container elements placed between this and DIDL_END.
     */
    private static final String DIDL_START =
        "<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\" " +
        "xmlns:dc=\"http://purl.org/dc/elements/1.1/\" " +
        "xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\" " +
        "xmlns:dlna=\"urn:schemas-dlna-org:metadata-1-0/\">";

    private static final String DIDL_END = "</DIDL-Lite>";

    /**
     * new String creates an instance separate from the interned "+" and "-" literals, so an
     * identity (==) comparison matches only these objects, even against strings with the same
     * text.
     */
    private static final String OPTION_ENABLE = new String("+");
    private static final String OPTION_DISABLE = new String("-");

    /**
     * Boxed Characters, the element type of fileTagSort; the direction arrays hold the same marks
     * as primitive chars.
     */
    private static final Character SORT_ASCENDING = '+';
    private static final Character SORT_DESCENDING = '-';

    // Action errors defined by the UPnP specification
    public static final ActionError ACTION_ERROR_600 = new ActionError("Argument Value Invalid", 600);
    public static final ActionError ACTION_ERROR_701 = new ActionError("No such object", 701);
    public static final ActionError ACTION_ERROR_708 = new ActionError("Unsupported or invalid search criteria", 708);
    public static final ActionError ACTION_ERROR_710 = new ActionError("No such container", 710);
    public static final ActionError ACTION_ERROR_720 = new ActionError("Cannot process the request", 720);

    /**
     * Every Java platform must support these four charsets, so forName cannot fail here.
     */
    public static final Charset UTF8_CHARSET = Charset.forName("UTF-8");
    public static final Charset ISO8859_CHARSET = Charset.forName("ISO-8859-1");
    public static final Charset UTF16_CHARSET = Charset.forName("UTF-16");
    public static final Charset UTF16BE_CHARSET = Charset.forName("UTF-16BE");

    public static final Charset M3U_CHARSET = getM3UCharset();

    /**
     * 65000 is below 65535, so a folder number fits in a 16-bit char, the value type
     * FolderCharArray stores.
     */
    private static final int MAX_FOLDERS = 65000;        // 16 bits
    private static final int MAX_CONTENT_DIRS = 8;
    /**
     * 2^29 - 1 = 536,870,911.
     */
    private static final int MAX_CACHE_SIZE = (1 << 29) - 1;

    /**
     * Platform memory beans fetched once when the class loads and shared by every instance.
     */
    private static final MemoryMXBean memoryBean = ManagementFactory.getMemoryMXBean();
    private static final List<MemoryPoolMXBean> memoryPoolBeans = ManagementFactory.getMemoryPoolMXBeans();
    /**
     * Static, so these are shared by every Server in the JVM, unlike the instance fields below.
     */
    private static int[] collationTable;
    private static char[] alphaChars;
	
    /**
     * A CachedItemMarker with no path: readData always reports success and writeData writes
     * nothing.
     */
    private final CachedItem FOLDER_END_ITEMS_MARKER = new CachedItemMarker();
    /**
     * Each comparator is created once per server; ItemList.sortItems compares comparators by
     * reference, so reusing these instances lets a repeated sort with the same one be skipped.
     */
    private final AllItemsComparator ALL_ITEMS_COMPARATOR = new AllItemsComparator();
    private final AlbumItemsComparator ALBUM_ITEMS_COMPARATOR = new AlbumItemsComparator();
    private final FolderItemsComparator FOLDER_ITEMS_COMPARATOR = new FolderItemsComparator();
    private final ItemListComparator ITEM_LIST_COMPARATOR = new ItemListComparator();
    /**
     * Both wrappers compare Contained objects through the item comparator they wrap.
     */
    private final SortableItemComparator SORTABLE_ALBUM_ITEMS_COMPARATOR =
        new SortableItemComparator(ALBUM_ITEMS_COMPARATOR);
    private final SortableItemComparator SORTABLE_FOLDER_ITEMS_COMPARATOR =
        new SortableItemComparator(FOLDER_ITEMS_COMPARATOR);
    private final FolderComparator FOLDER_COMPARATOR = new FolderComparator();
    /**
     * Never matches, whatever comparator it is given.
     */
    private final SearchFilterComparison MATCHFILTER_NONE = new SearchFilterFalse();
    /**
     * Loaded when each Server is constructed; a missing resource gives an empty array rather than
     * null.
     */
    private byte[] minimicon120png = loadResourceIcon("minimicon-120.png");
    private byte[] minimicon48png = loadResourceIcon("minimicon-48.png");
    private byte[] minimicon120jpg = loadResourceIcon("minimicon-120.jpg");
    private byte[] minimicon48jpg = loadResourceIcon("minimicon-48.jpg");
    private int ARTISTINDEX_TAG;
    private int ARTISTVALUE_TAG;
    private int DATE_TAG;
    private int GENRE_TAG;
    private int ALBUMARTIST_TAG;
    private int ALBUM_ARTIST_TAG;
    private int ARTIST_TAG;
    private int TITLE_TAG;
    private int ALBUM_TAG;
    private int GROUP_TAG;
    private int TRACKNUMBER_TAG;
    private int DISCNUMBER_TAG;
    private int DISCSUBTITLE_TAG;
    private int COMPOSER_TAG;
    private int CONDUCTOR_TAG;
    private int ORCHESTRA_TAG;
    private int COMMENT_TAG;
    private int LABEL_TAG;
    private int AUDIOQUALITY_TAG;
    private int AUDIOFORMAT_TAG;
    private int AUDIODATA_TAG;
    private int AUDIOCHANNELS_TAG;
    private int AUDIODURATION_TAG;
    private int NO_TAG;
    private int ALBUMS_ALPHA;
    private int ITEMS_ALPHA;
    private int FOLDER_ALPHA;
    private int ALL_ALPHA;
    private int ALL_TAGS;
    private int FOLDER_OPTION;
    private int ITEMS_OPTION;
    private TagValueMap[] tagValueMaps;
    private IdentityString ALBUMARTIST_ERROR;
    private IdentityString ARTISTVALUE_NONE;
    private IdentityString SORTVALUE_NONE;
    private Log log;
    private Context context;
    private OhNetActions ohnet;
    private HTTPContext httpIndex;
    private HTTPContext http;
    private DvDevice device;
    private ConnectionManagerProvider cmProvider;
    private ContentDirectoryProvider cdProvider;
    private ArrayList<String> indexTagNames;
    private ArrayList<String> indexTagDisplayNames;
    private IdentityString[] autoSelect;
    private ArrayList<String> itemTagNames;
    private ArrayList<String> fileTagNames;
    private ArrayList<Character> fileTagSort;
    private int numIndexTags;
    private int numItemTags;
    private int numFileTags;
    private Map<String, Integer> indexTagMap;
    private Map<String, Integer> fileTagMap;
    private Map<String, String> aliasTagMap;
    private ArrayList<String> albumSortTagNames;
    private int[] albumSortTags;
    private char[] albumSortDirection;
    private int[] folderSortTags;
    private char[] folderSortDirection;
    private int[] itemSortTags;
    private char[] itemSortDirection;
    private CustomTagRule[][] customTagRules;
    private CacheItems[] allCacheItems;
    private ItemList allItems;
    private AlbumList allAlbums;
    private ItemList allNonAlbumItems;
    private ArrayList<IdentityString> allFolders;
    private Object allFoldersLock;
    private ArrayList<Playlist> allPlaylists;
    private ArrayList<ContainedItem> allContainedItems;
    /**
     * Each array reads as '\0' at any index never written.
     */
    private FolderCharArray parentFolders;
    private FolderCharArray siblingFolders;
    private FolderCharArray childFolders;
    private FolderIntArray folderCacheStart;
    private FolderArtLocations folderArtLocations;
    private Map<String, Container<? extends Contained>> containers;
    private Object containersLock;
    private ArrayList<ContentsHiddenState> contentsHidden;
    private Object contentsHiddenLock;
    private int lastCurrentID;
    private TagContainer rootContainer;
    private int numContentDirs;
    private Path[] contentDirs;
    private char[] contentDirFolders;
    private Map<String, Path> contextDirs;
    private String[] contextDirPrefix;
    private Path contentDir;
    private URI contentDirURI;
    private int contentDirIndex;
    private Set<String> allTags;
    private Map<String, ArrayList<String>> tagUpdates;
    private boolean numericSort;
    private int[] minAlphaGroups;
    private TagOptionMap[] tagOptions;
    private BufferedWriter tagWriter;
    private Path inCache;
    private Path outCache;
    private Path outCacheTemp;
    private CustomInputStream cacheInStr;
    private DataInputStream cacheIn;
    private DataOutputStream cacheOut;
    private Path[] cacheFiles;
    private RandomAccessFile[] cacheData;
    private Object[] cacheDataLock;
    private CachedItem cachedItem;
    private String cachedFolder;
    private String currentFolder;
    private int testScalable;
    private Object[] cachedTags;
    private Object[] prevItemTags;
    private Map<IdentityString, CompleteAlbum> dirAlbums;
    private Map<CompleteAlbum, Map<IdentityString, Group>> dirAlbumGroups;
    private Map<IdentityString, Group> nonAlbumGroups;
    private Map<AudioItem, Group> dirItemGroups;
    private ArrayList<CachedAudioItem> nonPictureItems;
    private Map<ContainedItem, Integer> pictureLocations;
    private int systemUpdateID;
    /**
     * volatile, so a change made on one thread is seen by others without taking a lock.
     */
    private volatile boolean showExtras;
    /**
     * Created at construction, unlike the other lock objects declared above.
     */
    private Object updateIDLock = new Object();
    private int dirIndex;
    private Path tagChangesLog;
    private Path allTagsFile;
    private File lockFile;
    private RandomAccessFile lockFileAccess;
    private FileLock fileLock;
    private int cachedTagsMatch;
    private Map<IdentityString, CompleteAlbum> mergeAlbums;
    private Map<CompleteAlbum, ArrayList<CompleteAlbum>> otherAlbumsSameTitle;
    private Map<CompleteAlbum, Map<IdentityString, Group>> mergeAlbumGroups;
    private Map<CompleteAlbum, Map<AudioItem, Group>> mergeAlbumItemGroups;
    private String configDir;
    private String programName;
    private String programVersion;
    private int[] artistRoles;
    private int[] authorRoles;
    private TagValueFormat[] displayFormats;
    private TagValueFormat[] indexFormats;
    private boolean dirIsPart;
    private boolean mergeFolderAlbums;
    private int resourceInfo;
    private long lastEventTime;
    private int listViewAlbums;
    private Component streamer;
    private String cacheVersion;
    private boolean started;
    private boolean restarted;
    private boolean scanCompleted;
    private String moduleVersion;
    private boolean ohnetStarted;
    private String ohnetPort;
    private String ohnetSubnet;
    private boolean httpStarted;
    private String httpPort;
    private long lastPrintResourceInfo;
    private int numAudioFiles;
    private boolean doScanFiles;
    private boolean doFullRescan;
    private boolean noScan;
    private int cacheFolderStart;
    private ServerURLFactory urlFactory;
    private Set<String> streamIDs;
    private boolean[] customTag;
    private int[] customTagLastRule;
    private boolean[] specialTag;
    private ArrayList<TagValueRule> tagValueRuleList;
    private TagValueRule[] tagValueRules;
    private int nextKey;
    private String[] alphaGroupNames;
    private ServerWatchWait serverWatchWait;
    private boolean isStoppingException;
    private UpdateTagsContext updateTagsContext;

    private interface ContainedItem {
        public String getTitle();
        public int getKey();
        public void setKey(int key);
        public String getDisplayTitle();
        public Contained createContainerItem(String oid, String optionName);
        public PictureInfo getAlbumArtInfo();
    }
    /**
     * customType is fixed at construction; subclasses turn a tag number and its text into an
     * IdentityString, given a byte buffer.
     */
    private abstract class CustomTagRule {
        protected int customType;

        public CustomTagRule(int customType) {
            this.customType = customType;
        }
            
        public abstract IdentityString createIdentityValue(int tag, String value, byte[] buf);
    }
            
    private class TagValueMap extends HashMap<Integer, Object> {
    }
                
    /**
     * FolderComparator chooses compareNumeric or compareAlpha according to numericSort.
     */
    private interface IdentityString {
        public byte[] getBytes();
        public int getKey();
        public boolean equalsValue(IdentityString other);
        public boolean compareEqual(byte[] buf);
        public int compareAlpha(IdentityString other);
        public int compareNumeric(IdentityString other);
        public int getCollation();
    }

    // Sparse char array, allocated in pages of 4096 entries
    private class FolderCharArray {
        /**
         * 16 pages of 4096 give 65536 slots, so indices from 0 to 65535 fit, and a page is
         * allocated only on its first put. Index 5000 lands on page 5000 >> 12 = 1, at slot 5000 &
         * 0xfff = 904; an index of 65536 or more, or a negative one, throws
         * ArrayIndexOutOfBoundsException.
         */
        private char[][] charArray = new char[16][];

        public void put(int index, char value) {
            int page = index >> 12;
            char[] chars = charArray[page];
            if (chars == null) {
                chars = new char[4096];
                charArray[page] = chars;
            }
            chars[index & 0xfff] = value;
        }

        /**
         * Fresh pages are zero-filled, so an unset slot and a missing page both read as '\0', the
         * same as a stored '\0'.
         */
        public char get(int index) {
            char[] chars = charArray[index >> 12];
            if (chars == null)
                return '\0';
            return chars[index & 0xfff];
        }
    }

    /**
     * Remembers the comparator last used to sort; sortItems trusts that add(Item) is the only way
     * the list has changed since then.
     */
    private class ItemList extends ArrayList<Item> {
        private Comparator<Item> sortComparator;

        public boolean add(Item item) {
            if (sortComparator != null)
                sortComparator = null;
            return super.add(item);
        }

        public void sortItems(Comparator<Item> sortComparator) {
            // Reference comparison: passing the same comparator object again skips the sort, while
            // an equal but different instance sorts again.
            if (sortComparator != this.sortComparator) {
                Collections.sort(this, sortComparator);
                this.sortComparator = sortComparator;
            }
        }

        /**
         * Same as get, so an out-of-range index throws IndexOutOfBoundsException.
         */
        public Item find(int index) {
            return get(index);
        }
    }

    /**
     * Keeps a sorted flag instead of a comparator, because albums are always sorted by their
     * natural order; add(Album) clears the flag.
     */
    private class AlbumList extends ArrayList<Album> {
        private boolean sorted;

        public AlbumList() {
        }

        /**
         * A copied list starts unsorted even if its source was sorted, so the first sortAlbums
         * call sorts it.
         */
        public AlbumList(Collection<? extends Album> albums) {
            super(albums);
        }

        public boolean add(Album album) {
            if (sorted)
                sorted = false;
            return super.add(album);
        }

        public void sortAlbums() {
            if (!sorted) {
                // Uses Album's own compareTo, which Collections.sort requires Album to provide.
                Collections.sort(this);
                sorted = true;
            }
        }

        public Album find(int index) {
            return get(index);
        }
    }

    /**
     * Holds a file's relative path together with the modification time and length recorded for it;
     * subclasses decide how entries are placed in, read from and written to the cache.
     */
    private abstract class CachedItem {
        protected String relativePath;
        protected long lastModified;
        protected long fileLength;

        public CachedItem(String relativePath) {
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

        public abstract void setCacheLocation(int location);

        public abstract boolean readData(long cacheSize) throws IOException;

        public abstract void writeData(DataOutputStream out) throws IOException;
    }

    private class CachedItemMarker extends CachedItem {
        public CachedItemMarker() {
            super(null);
        }

        public void setCacheLocation(int location) {
        }

        public boolean readData(long cacheSize) throws IOException {
            return true;
        }

        public void writeData(DataOutputStream out) throws IOException {
        }
    }

    private class TagOptionMap extends LinkedHashMap<String, String> {
    }

    /**
     * Adapts an Item comparator to Contained objects by comparing each one's getSortableItem
     * result.
     */
    private class SortableItemComparator implements Comparator<Contained> {
        private Comparator<Item> itemComparator;

        public SortableItemComparator(Comparator<Item> itemComparator) {
            this.itemComparator = itemComparator;
        }

        public int compare(Contained contained1, Contained contained2) {
            return itemComparator.compare(contained1.getSortableItem(), contained2.getSortableItem());
        }
    }

    // Orders folders by name, folders without a name last, then by folder index
    private class FolderComparator implements Comparator<Integer> {
        /**
         * Equal indices give 0. Named folders are compared by name, numerically or alphabetically
         * depending on numericSort, and come before unnamed ones. Ties and pairs of unnamed
         * folders fall back to index order: two folders 3 and 7 both named "Jazz" give 3 - 7 = -4,
         * so 3 sorts first. allFolders.get rejects negative indices, so the subtraction cannot
         * overflow.
         */
        public int compare(Integer folder1, Integer folder2) {
            if (folder1 != null  &&  folder2 != null) {
                if (folder1.equals(folder2))
                    return 0;
                IdentityString name1 = Server.this.allFolders.get(folder1);
                IdentityString name2 = Server.this.allFolders.get(folder2);
                if (name1 != null) {
                    if (name2 != null) {
                        int compare = Server.this.numericSort ? name1.compareNumeric(name2) : name1.compareAlpha(name2);
                        if (compare != 0)
                            return compare;
                        return folder1.intValue() - folder2.intValue();
                    }
                    return -1;
                }
                if (Server.this.allFolders.get(folder2) != null)
                    return 1;
                return folder1.intValue() - folder2.intValue();
            }
            // Null arguments are rejected explicitly rather than being unboxed.
            throw new NullPointerException("can't compare null");
        }
    }

    /**
     * The one predicate used for MATCHFILTER_NONE: it ignores setComparator and
     * matches(SearchContext) always returns false.
     */
    private class SearchFilterFalse extends SearchFilterComparison {
        private SearchFilterFalse() {
            super();
        }

        public void setComparator(String tagName, String value) {
        }

        public boolean matches(SearchContext context) {
            return false;
        }
    }

    /**
     * windows-1252 is not among the charsets every Java platform must provide, so ISO-8859-1,
     * which is required, is the fallback.
     */
    private static Charset getM3UCharset() {
        try {
            return Charset.forName("windows-1252");
        } catch (UnsupportedCharsetException e) {
            return Charset.forName("ISO-8859-1");
        }
    }

    // Reads an icon resource, returning an empty array if it is missing
    private static byte[] loadResourceIcon(String resourceName) {
        // getResourceAsStream returns null for a missing resource; size then stays 0, so the read
        // loop never runs and the null stream is never read.
        InputStream in = Server.class.getClassLoader().getResourceAsStream(resourceName);
        int size = 0;
        if (in != null) {
            try {
                // available() is taken as the full size; if it throws, size stays 0 and an empty
                // array results.
                size = in.available();
            } catch (IOException e) {
            }
        }
        byte[] bytes = new byte[size];
        int offset = 0;
        try {
            int count;
            for (; offset < size; offset += count) {
                // read may return fewer bytes than asked, so the loop advances offset by each
                // count and stops at end of stream (-1).
                count = in.read(bytes, offset, size - offset);
                if (count == -1)
                    break;
            }
        } catch (IOException e) {
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
        }
        // Trims to what was actually read: if available() reported 1000 but the stream ended after
        // 800 bytes, an 800-byte copy is returned.
        if (offset < size)
            return Arrays.copyOf(bytes, offset);
        return bytes;
    }

    /**
     * Stores the log and context that later code uses, registers the default property names with
     * this server as callback, and reads the config directory, program name and version from
     * system properties.
     */
    public void init(Log log, Context context) {
        this.log = log;
        this.context = context;
        context.setDefaultPropertyNames(DEFAULT_PROPERTY_NAMES, this);
        configDir = context.getSystemProperty(".configDir");
        programName = context.getSystemProperty(".programName");
        programVersion = context.getSystemProperty(".version");
        try {
            // loadClass only tests whether the streamer class is on the classpath; if it is
            // missing, ClassNotFoundException is swallowed and streamer stays null.
            Server.class.getClassLoader().loadClass("com.minimstreamer.Streamer");
            ArrayList<String> list = new ArrayList<>();
            list.add("type=com.minimstreamer.Streamer");
            list.add("name=stream");
            streamer = context.createComponent(list, Component.class);
        } catch (ClassNotFoundException e) {
        }
        // Only when a streamer was created is it added to the context and its "transcode" property
        // watched by this server.
        if (streamer != null) {
            context.addComponent(streamer);
            context.addPropertyListener(this, "transcode", streamer);
        }
    }

    /**
     * Runs doStart and sorts its failures by whether startup had finished. Failures before started
     * is set are logged as fatal startup errors. After startup, errors are rethrown, except a
     * LogErrorException raised while the server is stopping, which is only logged at debug level.
     */
    public void start() {
        try {
            doStart();
        } catch (StoppingException e) {
            log.debug("server caught StoppingException");
        } catch (LogErrorException e) {
            if (!started) {
                log.fatal("LansaLor: startup error");
            } else {
                if (!isStopping())
                    throw e;
                log.debug("error occurred while server is stopping");
            }
        } catch (LogFatalException e) {
            throw e;
        } catch (RuntimeException e) {
            if (started)
                throw e;
            log.fatalEx("LansaLor: startup error", e);
        } catch (Error e) {
            if (started)
                throw e;
            log.fatalEx("LansaLor: startup error", e);
        }
    }
}
