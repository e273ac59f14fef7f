package com.lansalor;

import com.lansalor.lib.ServerControl;
import com.lansalor.reader.CustomInputStream;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.URI;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.charset.UnsupportedCharsetException;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.GroupPrincipal;
import java.nio.file.attribute.UserPrincipal;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.UUID;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.midaza.Component;
import org.midaza.Context;
import org.midaza.Log;
import org.midaza.LogErrorException;
import org.midaza.PropertyCallback;
import org.midaza.PropertyListener;
import org.midaza.RuntimeActions;
import org.midaza.lib.HTTPContext;
import org.midaza.lib.OhNetActions;
import org.midaza.lib.WaitLatch;
import org.solnonix.net.device.DvDevice;

public class Server implements Component, PropertyCallback, PropertyListener {

    /**
     * These comparators and filters are shared per instance. The inner-class comparators read this
     * server's fields, such as allFolders.
     */
    private final FolderComparator FOLDER_COMPARATOR = new FolderComparator();
    private final CachedFileItemComparator CACHED_FILE_ITEM_COMPARATOR = new CachedFileItemComparator();
    private final SearchFilterComparison MATCHFILTER_NONE = new SearchFilterFalse();
    private final NullFilter NULL_FILTER = new NullFilter();
    /**
     * A chain with no filters, so both containsFilter methods always return false for it.
     */
    private final FilterChain NULL_FILTER_CHAIN = new FilterChain();

    // Minim icons, PNG
    private byte[] minimicon120png = loadResourceIcon("minimicon-120.png");
    private byte[] minimicon48png = loadResourceIcon("minimicon-48.png");

    // Minim icons, JPEG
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
    private int AUDIOCHANNELS_TAG;
    private int AUDIODATA_TAG;
    private int AUDIODURATION_TAG;
    private int AUDIOFORMAT_TAG;
    private int AUDIOQUALITY_TAG;
    private int INFOFILE_PROPERTY;
    private int FOLDER_NAME;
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
    private HTTPContext httpConfig;
    private HTTPContext http;
    private DvDevice device;
    private ConnectionManagerProvider cmProvider;
    private ContentDirectoryProvider cdProvider;
    private ArrayList<String> indexTagNames;
    private ArrayList<String> indexTagCustomNames;
    private ArrayList<String> indexTagDisplayNames;
    private ArrayList<String> indexTagOriginalNames;
    private ArrayList<Integer> indexTagToDisplay;
    private ArrayList<Integer> indexTagFromDisplay;
    private IdentityString[] autoSelect;
    private ArrayList<String> itemTagNames;
    private ArrayList<String> fileTagNames;
    private ArrayList<Character> fileTagSort;
    private int numIndexTags;
    private int numItemTags;
    private int numFileTags;
    private int recentlyAddedIndex;
    private int recentlyPlayedIndex;
    private int firstFormatProperty;
    private Map<String, Integer> indexTagMap;
    private Map<String, Integer> fileTagMap;
    private Map<String, String> aliasTagMap;
    private Map<String, String> minusAliasTagMap;
    private boolean[] minusAliasTags;
    private boolean isMinusAliasTags;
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
    private FolderCharArrayList parentFolders;
    private FolderCharArrayList siblingFolders;
    private FolderCharArrayList childFolders;
    private FolderIntArrayList folderCacheStart;
    private FolderIntArrayList folderArtLocations;
    private Map<String, Container<? extends Contained>> containers = new HashMap<>();
    private Object containersLock = new Object();
    private ArrayList<ContentsHiddenState> contentsHidden;
    private Object contentsHiddenLock;
    private int lastCurrentID;
    private TagContainer rootContainer;
    private int numContentDirs;
    private Path[] contentDirs;
    private String[] contentDirNames;
    private boolean[] contentDirValid;
    private int[] contentDirFolders;
    private Map<String, Path> contextDirs;
    private String[] contextDirPrefix;
    private Path contentDir;
    private URI contentDirURI;
    private char contentDirSeparator;
    private int contentDirIndex;
    private Set<String> allTags;
    private Set<String> cacheFileTags;
    private Map<String, ArrayList<String>> tagUpdates;
    private int[] minAlphaGroups;
    private TagOptionMap[] tagOptions;
    private BufferedWriter tagWriter;
    private Path inCache;
    private Path outCache;
    private Path outCacheTemp;
    private CustomInputStream cacheInStr;
    private DataInputStream cacheIn;
    private boolean cacheInClosed;
    private DataOutputStream cacheOut;
    private Path[] cacheFiles;
    private RandomAccessFile[] cacheData;
    private Object[] cacheDataLock;
    private CachedItem cachedItem;
    private String cachedFolder;
    private String currentFolder;
    private String validCachedFolder;
    private int testScalable;
    private Object[] cachedTags;
    private Object[] prevItemTags;
    private Map<IdentityString, CompleteAlbum> dirAlbums;
    private Map<CompleteAlbum, Map<IdentityString, Group>> dirAlbumGroups;
    private Map<IdentityString, Group> dirNonAlbumGroups;
    private Map<AudioItem, Group> dirItemGroups;
    private ArrayList<CachedAudioItem> dirAudioItems;
    private ArrayList<Playlist> dirPlaylists;
    private Map<Path, BasicFileAttributes> dirFiles;
    private Map<ContainedItem, Integer> artFileLocations;
    private Map<ContainedItem, Integer> folderArtFileLocations;
    private Map<Path, Integer> indexArtFileLocations;
    private Map<Path, Integer>[] artFileTypeLocations;
    private Map<Item, Integer> itemInfoFileLocations;
    private Map<CompleteAlbum, Integer> albumInfoFileLocations;
    private Map<Integer, Integer> folderInfoFileLocations;
    private volatile Map<Integer, InfoFile> infoFileMap;
    private Map<Group, Integer> groupFolderInfoFileLocations;
    private Map<CompleteAlbum, Integer> albumFolderInfoFileLocations;
    private int systemUpdateID;
    private volatile boolean showExtras;
    private Object updateIDLock = new Object();
    private int dirIndex;
    private Path tagChangesLog;
    private Path allTagsFile;
    private int cachedTagsMatch;
    private Map<IdentityString, CompleteAlbum> mergeAlbums;
    private Map<CompleteAlbum, ArrayList<CompleteAlbum>> otherAlbumsSameTitle;
    private Map<CompleteAlbum, Map<IdentityString, Group>> mergeAlbumGroups;
    private Map<CompleteAlbum, Map<AudioItem, Group>> mergeAlbumItemGroups;
    private String configDir;
    private Path configDirPath;
    private Path configParentDir;
    private Path etcDirPath;
    private Path userEtcDirPath;
    private String tagFilesDir;
    private String programName;
    private String programVersion;
    private String updateVersion;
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
    private String streamerPackage;
    private volatile boolean streamerEnabled;
    private String cacheVersion;
    private boolean started;
    private boolean restarted;
    private boolean scanCompleted;
    private String moduleVersion;
    private String configFileVersion;
    private String configVersion;
    private boolean httpStarted;
    private String httpPort;
    private long lastPrintResourceInfo;
    private int numAudioFiles;
    private boolean doScanFiles;
    private boolean doFullRescan;
    private int cacheFolderStart;
    private ServerURLFactory urlFactory;
    private Set<String> streamIDs;
    private boolean[] customTag;
    private int[] customTagLastRule;
    private boolean[] especialTag;
    private ArrayList<TagValueRule> tagValueRuleList;
    private TagValueRule[] tagValueRules;
    private int nextKey;
    private String[] alphaGroupNames;
    private WaitLatch serverWatchWait;
    private WaitLatch contentDirWait;
    private boolean isStoppingException;
    private UpdateTagsContext updateTagsContext;
    private Map<Long, String> uriPrefixMap;
    private PatternMatchList excludePatterns;
    private boolean enableInfoFile;
    private boolean enableInfoFileMap;
    private boolean isQNAP;
    private boolean isSynology;
    private boolean isASUSTOR;
    private boolean isReadyNAS;
    private boolean isMelco;
    private boolean isMelcoEX;
    private boolean isDELA;
    private boolean isMelcoN1;
    private boolean isLinux;
    private boolean isDocker;
    private boolean isLXC;
    private LogErrorException serviceError;
    private String serverFlowFactor;
    private Map<String, String> mimeTypeAliasMap = new HashMap<>();
    private Map<String, String> languageCodes = new HashMap<>();
    private String displayLangPlatform;
    private String displayLangSystem;
    private String displayLangServer;
    private String displayLang;
    private Locale displayLocale;
    private ServerResourceBundle serverBundle;
    private RuntimeActions runtime;
    private long expiredActionTime;
    private String[] excludeNames;
    private int licenseType;
    private long licenseExpiry;
    private long updatesExpiry;
    private long streamerExpiry;
    private UUID diskUUID;
    private UUID biosUUID;
    private ServerControl control;
    private String serverStatus;
    private String platform = "unknown";
    private Path licenseDir;
    private Set<String> locale3;
    private ServerAction createStarterLicenseAction;
    private ServerAction checkLicenseAction;
    private ServerAction updateLicenseAction;
    private Object licenseActionLock = new Object();
    private Path hostConfigDir;
    private String testIP;
    private boolean folderIndexArtwork;
    private boolean autoIndexArtwork;
    private String artworkFolder;
    private String artworkFolderPath;
    private long indexArtLastUpdate;
    private int recentAddedItems;
    private int recentAddedDates;
    private int recentPlayedItems;
    private int recentPlayedFiles;
    private int recentYearGroups;
    private String enableRecentVersion;
    private String enableRecentUpdate;
    private boolean showAllDiscs;
    private long matchLimit;
    private String testMode;
    private int numAudioItems;
    private String streamerVersion;
    private DateTimeFormatter dateTimeFormat = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");
    /**
     * The same pattern as dateTimeFormat, with a trailing space for prefixing text.
     */
    private DateTimeFormatter dateTimeFormatB = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS ");
    private DateTimeFormatter localDateTimeFormat = DateTimeFormatter.ofLocalizedDateTime(FormatStyle.LONG);
    private LastItemsMap lastAddedItems;
    private Path addedDatesPath;
    private Path addedFilesPath;
    /**
     * Each ReentrantReadWriteLock is split into the read and write Lock fields below. Holders of a
     * read lock must not try to upgrade to the write lock, because ReentrantReadWriteLock does not
     * support upgrading.
     */
    private ReentrantReadWriteLock lastAddedLock;
    private ReentrantReadWriteLock lastAddedFileLock;
    private Lock lastAddedReadLock;
    private Lock lastAddedWriteLock;
    private Lock lastAddedFileReadLock;
    private Lock lastAddedFileWriteLock;
    private Map<String, Long> addedDates;
    private long firstAddedDate;
    private Map<String, CacheItem> addedItemsMap;
    private Map<CacheItem, Long> addedDatesMap;
    private LastItemsMap lastPlayedItems;
    private Object lastPlayedItemsLock = new Object();
    private boolean lastPlayedItemsEnabled;
    private Path playedFilesPath;
    private volatile int lastPlayedLines;
    private ReentrantReadWriteLock lastPlayedLock;
    private ReentrantReadWriteLock lastPlayedFileLock;
    private Lock lastPlayedReadLock;
    private Lock lastPlayedWriteLock;
    private Lock lastPlayedFileReadLock;
    private Lock lastPlayedFileWriteLock;
    private String lastPlayedAbsolutePath;
    private long lastPlayedTimeNow;
    private ArrayDeque<Runnable> lastPlayedQueue = new ArrayDeque<>();
    private Map<CacheItem, Long> lastAddedComparatorMap;
    private SortedSet<CacheItem> lastAddedSortedSet;
    private long systemLastAddedModified;
    private long systemLastPlayedModified;
    private boolean starting;
    private Path recentDir;
    private UserPrincipal rootUserPrincipal;
    private GroupPrincipal rootGroupPrincipal;
    private String udn;
    private String displayName;
    private ServerConfigHandler configHandler;
    private WaitLatch pingWaitLatch;
    private String pingState;
    private Object pingWaitLock = new Object();
    /**
     * Action codes must stay distinct, since they identify which language setting to act on.
     */
    private static final int ACTION_SET_LANGUAGE = 1;
    private static final int ACTION_SET_SERVER_LANGUAGE = 2;
    private static final int ACTION_SET_SYSTEM_LANGUAGE = 3;
    private static final int ACTION_CHECK_LANGUAGE = 4;
    private static final String HASHDATA = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCq34wagDLhkbHvhlHA1RkLqt3e80PQZpj9jBq0KsIKkgzzPJSDWIlnbrreV7/Ew6OEa+UpMNCTS3zVglb0+pMn4Lo4plzN9fAX12b1/ZBliJccfa0cD0EXzX8oxvQ5NinuNl8u+cFqDnSgV6Q7PqDGMcgF7VHby4q+wAan5hRXmwIDAQAB";
    private static final int DATA_BLOCK_SIZE = 86;
    private static final int ENCRYPTED_BLOCK_SIZE = 128;

    /**
     * M3U files are read as windows-1252 where the runtime supports it, otherwise as ISO-8859-1.
     */
    private static Charset getM3UCharset() {
        try {
            return Charset.forName("windows-1252");
        } catch (UnsupportedCharsetException e) {
            return StandardCharsets.ISO_8859_1;
        }
    }
    
    /**
     * Loads a classpath resource into a byte array. A missing resource or an IOException from
     * available() gives an empty array rather than null or an exception.
     */
    private static byte[] loadResourceIcon(String name) {
        InputStream in = Server.class.getClassLoader().getResourceAsStream(name);
        int len = 0;
        try {
            if (in != null) {
                // available() is taken as the full resource length, so the buffer is sized once
                // and never grown.
                len = in.available();
            }
        } catch (IOException e) {
        }

        byte[] bytes = new byte[len];

        int pos = 0;
        int read = 0;
        try {
            // The pos < len test comes first, so read is never called when len is 0. That keeps a
            // missing resource (in is null) from being dereferenced here.
            while ((pos < len) && (read = in.read(bytes, pos, len - pos)) != -1) {
                pos += read;
            }
        } catch (IOException e) {
        }
        // If the stream ends or throws before len bytes arrive, only the bytes actually read are
        // returned. For example, with available() at 4096 and 4000 bytes read, the result has
        // length 4000.
        if (pos < len) {
            return Arrays.copyOf(bytes, pos);
        } else {
            return bytes;
        }
    }

    /**
     * Orders cached files by relative path, using String natural order, which is case-sensitive.
     */
    private class CachedFileItemComparator implements Comparator<CachedFileItem> {

        public int compare(CachedFileItem arg0, CachedFileItem arg1) {
            return arg0.getRelativePath().compareTo(arg1.getRelativePath());
        }
    }

    /**
     * Subclasses build an identity value for a custom tag. startPos is an offset into bytes.
     */
    private abstract class CustomTagRule {
        protected int customType;
        
        public CustomTagRule(int type) {
            customType = type;
        }
        
        public abstract IdentityString createIdentityValue(int startPos, String customName, byte[] bytes);
    }

    private class ItemList extends ArrayList<Item> {

        private Comparator<Item> sortComparator;

        /**
         * Any add may break the current order, so the remembered comparator is dropped and the
         * next sortItems call sorts again.
         */
        public boolean add(Item item) {
            if (sortComparator != null) {
                sortComparator = null;
            }
            return super.add(item);
        }

        // Sorts only when the list is not already ordered by this comparator
        public synchronized void sortItems(Comparator<Item> sortBy) {
            // This is an identity check on the comparator. Passing a different but equivalent
            // comparator instance forces a full re-sort.
            if (sortBy != sortComparator) {
                Collections.sort(this, sortBy);
                sortComparator = sortBy;
            }
        }

        /**
         * itemID is used as a list position, so the result depends on the current sort order. An
         * out-of-range ID throws IndexOutOfBoundsException.
         */
        public Item find(int itemID) {
            return get(itemID);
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

        /**
         * Adding clears the sorted flag so the next sortAlbums call sorts again.
         */
        public synchronized boolean add(Album album) {
            if (sorted) {
                sorted = false;
            }
            return super.add(album);
        }

        /**
         * A null sortComparator together with sorted == true means the list is in natural Album
         * order. A list last sorted with a comparator is re-sorted here.
         */
        public synchronized void sortAlbums() {
            if (!sorted || sortComparator != null) {
                Collections.sort(this);
                sorted = true;
                sortComparator = null;
            }
        }

        /**
         * Skips the sort only when the list is still sorted and this exact comparator instance was
         * used last.
         */
        public synchronized void sortAlbums(Comparator<Album> sortBy) {
            if (!sorted || sortBy != sortComparator) {
                Collections.sort(this, sortBy);
                sorted = true;
                sortComparator = sortBy;
            }
        }

        /**
         * albumID is used as a list position, as in ItemList.find.
         */
        public Album find(int albumID) {
            return get(albumID);
        }
    }

    private class TagValueMap extends HashMap<Integer, Object> {
        
    }

    private class TagOptionMap extends LinkedHashMap<String, String> {

    }

    /**
     * A search comparison that never matches. It is used as the no-match filter, and any
     * comparator set on it is ignored.
     */
    private class SearchFilterFalse extends SearchFilterComparison {

        private SearchFilterFalse() {
            super();
        }

        @Override
        public void setComparator(String comparison, String value) {

        }

        @Override
        public boolean matches(SearchContext context) {
            return false;
        }
    }

    private class NullFilter extends Filter {

        private NullFilter() {
            super();
        }

        /**
         * Any NullFilter equals any other, whatever its name. This overloads Object.equals rather
         * than overriding it, so it is only chosen when the argument's static type is Filter.
         */
        public boolean equals(Filter filter) {
            if (filter instanceof NullFilter) {
                return true;
            }
            return false;
        }

        @Override
        public int compareTo(Filter filter) {
            if (filter == null) {
                throw new NullPointerException("can't compare null");
            }
            // This calls the equals(Filter) overload below, so any other NullFilter compares as 0.
            // Filters of other types are ordered by class name.
            if (this.equals(filter)) {
                return 0;
            }
            return this.getClass().getName().compareTo(filter.getClass().getName());
        }

        @Override
        public String getName() {
            // Falls back to "(null)" when no name has been set.
            if (name != null) {
                return name;
            }

            return "(null)";
        }

        /**
         * Accepts every item but claims no tag, so a chain holding only this filter never reports
         * a tag as filtered.
         */
        @Override
        public boolean accept(Item item) {
            return true;
        }

        @Override
        public boolean matches(int tagType, IdentityString tagValue) {
            return false;
        }

        @Override
        public boolean matches(int tagtype) {
            return false;
        }
    }

    /**
     * List of filters.
     */
    private class FilterChain {

        private ArrayList<Filter> filters;

        public FilterChain() {
            filters = new ArrayList<Filter>();
        }

        /**
         * Builds a new chain with newNode appended. The source chain's list is copied, so the
         * source chain is left unchanged.
         */
        public FilterChain(FilterChain list, Filter newNode) {
            filters = new ArrayList<Filter>();
            filters.addAll(list.filters);
            filters.add(newNode);
        }

        /**
         * True if any filter in the chain matches this tag and value. An empty chain always
         * returns false.
         */
        public boolean containsFilter(int tag, IdentityString compareWith) {
            for (int i = 0; i < filters.size(); i++) {
                if (filters.get(i).matches(tag, compareWith)) {
                    return true;
                }
            }
            return false;
        }

        /**
         * True if any filter in the chain refers to this tag. An empty chain always returns false.
         */
        public boolean containsFilter(int tag) {
            for (int i = 0; i < filters.size(); i++) {
                if (filters.get(i).matches(tag)) {
                    return true;
                }
            }
            return false;
        }

    }

    /**
     * A tag value identified by a key. Its index, display and sort forms are exposed as separate
     * IdentityString values.
     */
    private interface IdentityString {

        public byte[] getBytes();

        public int getKey();

        /**
         * compare equal value
         */
        public boolean equalsValue(IdentityString value);

        /*
         * compare equal binary value
         */
        public boolean compareEqual(byte[] cmp);

        /**
         * @return result of a numeric-aware comparison with the given value
         */
        public int compareNumeric(IdentityString numericIdentity);

        /**
         * @return get the default collation value
         */
        public int getCollation();

        /**
         * @return get indexing value replacement
         */
        public IdentityString getIndexValue();

        /**
         * @return get display value replacement
         */
        public IdentityString getDisplayValue();

        /**
         * @return get sorting value replacement
         */
        public IdentityString getSortValue();

        /**
         * @return get a formated value based on a custom replacement
         */
        public IdentityString getValueCustom(int format);

    }

    // Orders folder indexes by sort value; folders without a sort value go last
    private class FolderComparator implements Comparator<Integer> {

        /**
         * Distinct indexes never compare as 0, because ties on sort value fall back to index
         * order. Folders with equal sort values therefore stay distinct in sorted sets and keep a
         * stable index order. Indexes are list positions, so arg0 - arg1 cannot overflow.
         */
        public int compare(Integer arg0, Integer arg1) {
            if ((arg0 == null) || (arg1 == null)) {
                throw new NullPointerException("can't compare null");
            }
            if (arg0.equals(arg1)) {
                return 0;
            }

            IdentityString a = allFolders.get(arg0).getSortValue();
            IdentityString b = allFolders.get(arg1).getSortValue();

            if (a == null) {
                if (allFolders.get(arg1) == null) {
                    return (arg0 - arg1);
                }
                return 1;
            } else if (b == null) {
                return -1;
            }

            // Sort values are compared numerically where they allow it, so a folder named "2"
            // sorts before one named "10".
            int cmp = a.compareNumeric(b);
            if (cmp != 0) {
                return cmp;
            }
            return arg0 - arg1;

        }
    }
}
