package com.lansalor;

import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryPoolMXBean;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileVisitOption;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import org.midaza.Component;
import org.midaza.PropertyCallback;
import org.midaza.PropertyListener;
import org.solnonix.net.device.ActionError;

/**
 * Comparators and cached items are inner classes tied to one Server instance, not shared across
 * instances.
 */
public class Server implements Component, PropertyCallback, PropertyListener {
    /**
     * Comparator class used to order cache items by added time. This compares added times first and then cache
     * locations when the added times are identical.
     */
    private class LastAddedComparator implements Comparator<CacheItem> {
        @Override
        public int compare(CacheItem o1, CacheItem o2) {
            // Both items must have a recorded time in lastAddedComparatorMap before they are
            // compared.
            long o1from = lastAddedComparatorMap.get(o1);
            long o2from = lastAddedComparatorMap.get(o2);

            if (o1from < o2from) {
                return (-1);
            } else if (o1from > o2from) {
                return (1);
            } else {
                //added times equal so compare locations
                return (o1.getCacheLocation() - o2.getCacheLocation());
            }
        }
    }

    /**
     * Comparator class used to order names by their added dates, then by name.
     */
    private class AddedDatesComparator implements Comparator<String> {
        @Override
        public int compare(String o1, String o2) {
            // Both names must have an entry in addedDates before they are compared.
            long o1from = addedDates.get(o1);
            long o2from = addedDates.get(o2);

            if (o1from < o2from) {
                return (-1);
            } else if (o1from > o2from) {
                return (1);
            } else {
                //added dates equal so compare names
                return (o1.compareTo(o2));
            }
        }
    }

    /**
     * Abstract base class for cached items
     */
    private abstract class CachedItem {
        /** Relative path to the item. */
        protected String relativePath;

        /** Last modification time of the item. */
        protected long lastModified;

        /** Length of the file. */
        protected long fileLength;

        /**
         * Constructor.
         *
         * @param relativePath the relative path to the contained resource.
         */
        protected CachedItem(String relativePath) {
            this.relativePath = relativePath;
        }

        /**
         * Method to get the relative path to the cached item.
         *
         * @return the relative path to the cached item
         */
        public String getRelativePath() {
            return (relativePath);
        }

        /**
         * Method to get the last modification time of the item.
         *
         * @return the last modification time of the item
         */
        public long getLastModified() {
            return (lastModified);
        }

        /**
         * Method to set the last modification time of the item.
         */
        public void setLastModified(long lastModified) {
            this.lastModified = lastModified;
        }

        /**
         * Method to get the length of the item.
         *
         * @return the length of the item
         */
        public long getFileLength() {
            return (fileLength);
        }

        /**
         * Method to set the length of the item.
         */
        public void setFileLength(long fileLength) {
            this.fileLength = fileLength;
        }

        /**
         * Method to set the cache location assigned to the file.
         *
         * @param cacheLocation the cache location assigned to the file
         */
        public abstract void setCacheLocation(int cacheLocation);

        /**
         * Method to read the data of the item from the cache.
         */
        public abstract void readData(long length) throws IOException;

        /**
         * Method to write the data of the item to the given output stream.
         */
        public abstract void writeData(DataOutputStream dataOut) throws IOException;
    }

    /**
     * Item class used to mark the end of the items in a folder.
     */
    private class CachedItemMarker extends CachedItem {
        /**
         * Constructor.
         */
        public CachedItemMarker() {
            // The marker has no path, so getRelativePath() returns null for it. Its cache
            // location, read and write methods all do nothing, so writing it emits no bytes.
            super(null);
        }

        @Override
        public void setCacheLocation(int cacheLocation) {}

        @Override
        public void readData(long length) throws IOException {}

        @Override
        public void writeData(DataOutputStream dataOut) throws IOException {}
    }

    /**
     * Class used to compare two sortable items in albums.
     */
    private class SortableItemComparator implements Comparator<Contained> {
        /** Alternative comparator used for instances when using Item. */
        private Comparator<Item> itemComparator;

        /**
         * Constructor.
         *
         * @param itemComparator the comparator to be used when when comparing Item
         */
        public SortableItemComparator(Comparator<Item> itemComparator) {
            this.itemComparator = itemComparator;
        }

        @Override
        public int compare(Contained contained1, Contained contained2) {
            // Only the sortable item of each Contained is compared, so two Contained values with
            // equal sortable items compare as equal.
            return (itemComparator.compare(contained1.getSortableItem(), contained2.getSortableItem()));
        }
    }

    /**
     * Comparator class used to order items by most recently added first.
     */
    private class LastAddedItemComparator implements Comparator<Item> {
        @Override
        public int compare(Item o1, Item o2) {
            // The arguments are swapped (o2 before o1) to get a descending order. An item added at
            // time 200 sorts ahead of one added at time 100.
            return (lastAddedItems.get(o2).compareTo(lastAddedItems.get(o1)));
        }
    }

    /**
     * Comparator class used to order items by most recently played first.
     */
    private class LastPlayedItemComparator implements Comparator<Item> {
        @Override
        public int compare(Item o1, Item o2) {
            // Swapped arguments give most recently played first. Both items must have an entry in
            // lastPlayedItems.
            return (lastPlayedItems.get(o2).compareTo(lastPlayedItems.get(o1)));
        }
    }

    /**
     * Comparator class used to order albums by most recently added first.
     */
    private class LastAddedAlbumComparator implements Comparator<Album> {
        @Override
        public int compare(Album album1, Album album2) {
            // Album times are derived from the item map passed in. Comparing album2's time against
            // album1's puts the later album first.
            long time1 = getAlbumTime(album1, lastAddedItems);

            return (Long.compare(getAlbumTime(album2, lastAddedItems), time1));
        }
    }

    /**
     * Comparator class used to order albums by most recently played first.
     */
    private class LastPlayedAlbumComparator implements Comparator<Album> {
        @Override
        public int compare(Album album1, Album album2) {
            // The same descending pattern as LastAddedAlbumComparator, but it uses play times
            // rather than added times.
            long time1 = getAlbumTime(album1, lastPlayedItems);

            return (Long.compare(getAlbumTime(album2, lastPlayedItems), time1));
        }
    }

    /**
     * Comparator class used to order playlists by most recently added first.
     */
    private class LastAddedPlaylistComparator implements Comparator<Playlist> {
        @Override
        public int compare(Playlist playlist1, Playlist playlist2) {
            // Swapped arguments give newest first. Both playlists must have an entry in
            // lastAddedItems.
            return (lastAddedItems.get(playlist2).compareTo(lastAddedItems.get(playlist1)));
        }
    }

    private static final String[] PROPERTY_NAMES = {"aliasTags", "alphaGroup", "contentDir", "displayName", "indexTags",
            "itemTags", "listViewAlbums", "mergeFolderAlbums", "tagOptions", "tagValue"};
    private static final String[] ADVANCED_PROPERTY_NAMES = {".autoUpdate", "delayStart", "excludePattern", "http.port",
            ".logFile", ".logLevel", ".logPrefix", "ohnet.debug", "ohnet.port", "ohnet.subnet", "serverOptions",
            "showExtras", "startupScan", "tagFormat", "tagUpdate", ".updateReminder", "upnpCustom", "writeAllTags",
            "writeTagChanges"};
    private static final String[] SPECIAL_PROPERTY_NAMES = {"#license_type", "#status", "#system_language", "#test_ip",
            "#test_mode"};
    private static final String[] DEFAULT_PROPERTY_NAMES = {"aliasTags", "alphaGroup", "contentDir", "delayStart",
            "displayName", "excludePattern", "indexTags", "itemTags", "listViewAlbums", "mergeFolderAlbums",
            "serverName", "serverOptions", "showExtras", "startupScan", "tagFormat", "tagOptions", "tagUpdate",
            "tagValue", "upnpCustom", "writeAllTags", "writeTagChanges"};
    private static final String[] STARTER_PROPERTY_NAMES = {"contentDir", "delayStart", "displayName", ".logLevel",
            ".logPrefix", "ohnet.debug", "ohnet.subnet", "showExtras", "startupScan"};
    private static final String[] STREAMER_PROFILE_PROPERTY_NAMES = {"stream.converter", "stream.options",
            "stream.record", "stream.transcode"};
    private static final String[] RESTART_PROPERTY_NAMES = {"aliasTags", "alphaGroup", "contentDir", "excludePattern",
            "http.port", "indexTags", "itemTags", "listViewAlbums", "mergeFolderAlbums", "tagFormat", "tagOptions",
            "tagUpdate", "tagValue", "upnpCustom"};
    /**
     * Entries are in ascending character code order, from '"' (34) up to '|' (124).
     */
    private static final char[] ILLEGAL_FILENAME_CHARS = {'"', '*', '/', ':', '<', '>', '?', '\\', '|'};
    private static final String STARTER_DEFAULT_INDEX_TAGS = "Artist, Date, Genre, All Artists, Composer";
    private static final String NONSTARTER_DEFAULT_INDEX_TAGS = "*RecentAdded, *RecentPlayed, #AudioData, #AudioFormat";
    private static final String NONSTARTER_DEFAULT_SERVER_OPTIONS = "indexArtwork=auto";
    /**
     * 32 is the space character. Codes below it are the ASCII control characters.
     */
    private static final int ILLEGAL_FILENAME_MINVALUE = 32;
    private static final String LEFTBRACE = "{";
    private static final String RIGHTBRACE = "}";
    private static final String JPEG_MIME_TYPE = "image/jpeg";
    private static final String PNG_MIME_TYPE = "image/png";
    private static final String GIF_MIME_TYPE = "image/gif";
    private static final String BMP_MIME_TYPE = "image/bmp";
    private static final String ERROR = "*error*";
    /**
     * Values 1 to 12 index CACHE_ENTRY_TYPES, whose slot 0 is a placeholder. A new entry type
     * needs its name appended at the matching index.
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
    private static final int CACHE_ENTRY_INFO_FILE = 11;
    private static final int CACHE_ENTRY_FOLDER_INFO_FILE = 12;

    private enum Tags {
        ADD,
        AND,
        KEY,
        SKIP
    }

    /** Names of the cache entry types, indexed by type value. */
    private static final String[] CACHE_ENTRY_TYPES = {"0", "CACHE_ENTRY_AUDIO_FILE", "CACHE_ENTRY_ART_FILE",
            "CACHE_ENTRY_AUDIO_FILE_OK", "CACHE_ENTRY_FOLDER_START", "CACHE_ENTRY_FOLDER_END", "CACHE_ENTRY_PLAYLIST",
            "CACHE_ENTRY_FOLDER_ART_INFO", "CACHE_ENTRY_FOLDER_END_ITEMS", "CACHE_ENTRY_FOLDER_ART_FILE",
            "CACHE_ENTRY_TAG_LIST", "CACHE_ENTRY_INFO_FILE", "CACHE_ENTRY_FOLDER_INFO_FILE"};
    /**
     * The CUSTOM_* values are single bits combined with OR. The mask, 0 to 7, indexes
     * CUSTOM_TYPES: CUSTOM_INDEX | CUSTOM_SORT = 5 gives "index/sort ".
     */
    private static final int CUSTOM_INDEX = 1;
    private static final int CUSTOM_DISPLAY = 2;
    private static final int CUSTOM_SORT = 4;
    private static final int ITEM_CACHE_ERROR_NO_CONTENT_DIRECTORY = 1;
    private static final int ITEM_CACHE_ERROR_UNKNOWN_FOLDER = 2;
    private static final int ITEM_CACHE_ERROR_NO_MATCHING_FILE = 3;
    /**
     * This must equal the highest ITEM_CACHE_ERROR_* code and must rise whenever a new code is
     * added.
     */
    private static final int ITEM_CACHE_ERROR_MAX_VALUE = 3;
    /** Descriptions of the custom flag combinations, indexed by the CUSTOM_* bit mask. */
    private static final String[] CUSTOM_TYPES = {"", "index ", "display ", "index/display ", "sort ", "index/sort ",
            "display/sort ", "index/display/sort "};
    private static final int FLAC_FILE = 1;
    private static final int MP4_FILE = 2;
    private static final int MP3_FILE = 3;
    private static final int AIFF_FILE = 4;
    private static final int WAVE_FILE = 5;
    private static final int ADTS_FILE = 6;
    private static final int DSF_FILE = 7;
    private static final int DFF_FILE = 8;
    private static final int OGG_FILE = 9;
    private static final int M3U_FILE = 10;
    private static final int M3U8_FILE = 11;
    private static final int PLS_FILE = 12;
    private static final byte NO_ARTIST = 0;
    private static final byte SINGLE_ARTIST = 1;
    private static final byte MULTIPLE_ARTISTS = 2;
    private static final byte TAG_ALBUM_ARTIST = 3;
    private static final byte TAG_ALBUMARTIST = 4;
    private static final char OID_POS_CHAR = '!';
    private static final String OID_POS_PREFIX = "$!";
    /**
     * These are upper case, while NONSTARTER_DEFAULT_INDEX_TAGS spells them "*RecentAdded" and
     * "*RecentPlayed". Matching the two needs a case-insensitive comparison.
     */
    private static final String RECENTLY_ADDED = "*RECENTADDED";
    private static final String RECENTLY_PLAYED = "*RECENTPLAYED";
    private static final String[] REQUIRED_FILE_TAGS = {"ALBUMARTIST", "ALBUM ARTIST", "TITLE", "ALBUM", "GROUP",
            "TRACKNUMBER", "DISCNUMBER", "DISCSUBTITLE"};
    private static final String[] SPECIAL_INDEX_TAGS = {"#AUDIOCHANNELS", "#AUDIODATA", "#AUDIODURATION",
            "#AUDIOFORMAT", "#AUDIOQUALITY"};
    private static final String[] SPECIAL_ITEM_TAGS = {"#ARTISTINDEX", "#AUDIOCHANNELS", "#AUDIODATA", "#AUDIODURATION",
            "#AUDIOFORMAT", "#AUDIOQUALITY"};
    private static final String[] SPECIAL_CONTAINERS = {"*RECENTADDED", "*RECENTPLAYED"};
    private static final String[] FORMAT_PROPERTIES = {"*INFOFILEURI"};
    private static final String[] MIME_TYPE_ALIAS_TYPES = {"dff", "dsf"};
    private static final String DIDL_START = "<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\" xmlns:dc=\"http://purl.org/dc/elements/1.1/\" xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\" xmlns:dlna=\"urn:schemas-dlna-org:metadata-1-0/\">";
    private static final String DIDL_END = "</DIDL-Lite>";
    /** Distinct string instances used as option markers. */
    private static final String OPTION_ENABLE = new String("+");
    /**
     * Like OPTION_ENABLE, this is built with new String and is not the interned "-" literal. A
     * reference comparison against it matches only this constant, never an equal string from
     * elsewhere.
     */
    private static final String OPTION_DISABLE = new String("-");
    private static final byte[] MAC_ADDR_ZERO = new byte[8];
    private static final Character SORT_ASCENDING = '+';
    private static final Character SORT_DESCENDING = '-';
    private static final String LT_ALBUM = "text.album";
    private static final String LT_ALBUMS = "text.albums";
    private static final String LT_COMPLETE_ALBUM = "text.complete_album";
    private static final String LT_DISC = "text.disc";
    private static final String LT_FOLDER_VIEW = "text.folder_view";
    private static final String LT_HIDE_CONTENTS = "text.hide_contents";
    private static final String LT_ITEM = "text.item";
    private static final String LT_ITEMS = "text.items";
    private static final String LT_NO_ALBUM = "text.no_album";
    private static final String LT_NO_DISC = "text.no_disc";
    private static final String LT_NONE_OF_ABOVE = "text.none_of_above";
    private static final String LT_PLAYLIST = "text.playlist";
    private static final String LT_PLAYLISTS = "text.playlists";
    private static final String LT_RECENTLY_ADDED = "text.recently_added";
    private static final String LT_RECENTLY_PLAYED = "text.recently_played";
    private static final String LT_LAST_DAY = "text.last_day";
    private static final String LT_LAST_WEEK = "text.last_week";
    private static final String LT_LAST_MONTH = "text.last_month";
    private static final String LT_LAST_MONTHS = "text.last_months";
    private static final String LT_SHOW_ALL = "text.show_all";
    private static final String LT_TAG_PREFIX = "tag.";
    private static final String LT_TAG_VIEW = "text.tag_view";
    private static final String LT_UNKNOWN = "text.unknown";
    private static final String LT_UNTAGGED = "text.untagged";
    private static final String LT_VIEW_ALL = "text.view_all";
    /**
     * Walks using these options follow symbolic links. The NIO file tree walker then reports a
     * link cycle as a FileSystemLoopException instead of looping.
     */
    private static final EnumSet<FileVisitOption> visitOptions = EnumSet.of(FileVisitOption.FOLLOW_LINKS);
    private static final ActionError ACTION_ERROR_600 = new ActionError("Argument Value Invalid", 600);
    private static final ActionError ACTION_ERROR_701 = new ActionError("No such object", 701);
    private static final ActionError ACTION_ERROR_708 = new ActionError("Unsupported or invalid search criteria", 708);
    private static final ActionError ACTION_ERROR_710 = new ActionError("No such container", 710);
    private static final ActionError ACTION_ERROR_720 = new ActionError("Cannot process the request", 720);
    private static final Charset UTF8_CHARSET = StandardCharsets.UTF_8;
    /**
     * Runs during class initialization, before the later static fields such as isWindows and
     * isMacOSX are assigned, because static initializers run in textual order. While this runs
     * those flags still read false, so getM3UCharset must not rely on them.
     */
    private static final Charset M3U_CHARSET = getM3UCharset();
    /**
     * FOLDER_ARRAY_SIZE is 1 << FOLDER_ARRAY_SHIFT and FOLDER_ARRAY_MASK is FOLDER_ARRAY_SIZE - 1,
     * so the three must change together. For example, index 10000 splits into array 10000 >> 12 =
     * 2 and offset 10000 & 4095 = 1808.
     */
    private static final int FOLDER_ARRAY_SHIFT = 12;
    private static final int FOLDER_ARRAY_SIZE = 4096;
    private static final int FOLDER_ARRAY_MASK = 4095;
    private static final int MAX_FOLDERS_CHAR = 65000;
    private static final int FOLDER_CHAR_ARRAYS = 16;
    private static final int MAX_CONTENT_DIRS = 8;
    private static final int MAX_CACHE_SIZE = 536870911;
    private static final int RECENT_ADDED_DEFAULT = 300;
    private static final int RECENT_PLAYED_DEFAULT = 300;
    /**
     * The defaults of 300 must stay within MAX_RECENT_ADDED and MAX_RECENT_PLAYED, both 1000.
     */
    private static final int RECENT_PLAYED_FILES_DELTA = 20;
    private static final int RECENT_YEAR_GROUPS = 3;
    private static final int MAX_RECENT_ADDED = 1000;
    private static final int MAX_RECENT_PLAYED = 1000;
    private static final String ADDED_DATES = "added-dates.txt";
    private static final String ADDED_FILES = "added-files.txt";
    private static final String PLAYED_FILES = "played-files.txt";
    public static final String LICENSE_FILENAME = "lansalor.license";
    private static final String STARTER_LICENSE_FILENAME = "lansalor-starter.license";
    private static final int LICENSE_TYPE_UNKNOWN = 0;
    private static final int LICENSE_TYPE_STARTER = 1;
    private static final int LICENSE_TYPE_TRIAL = 2;
    private static final int LICENSE_TYPE_FULL = 3;
    private static final String LICENSE_TYPE_UNKNOWN_STRING = "unknown";
    public static final String LICENSE_TYPE_STARTER_STRING = "starter";
    public static final String LICENSE_TYPE_TRIAL_STRING = "trial";
    public static final String LICENSE_TYPE_FULL_STRING = "full";
    private static final String SP_SUFFIX = "*";
    private static final int REQUEST_FORMAT_1 = 1;
    private static final int REQUEST_FORMAT_2 = 2;
    private static final int RESPONSE_FORMAT_1 = 1;
    private static final int RESPONSE_FORMAT_2 = 2;
    private static final int ACTIVATE_REQUEST = 1;
    private static final int DEACTIVATE_REQUEST = 2;
    private static final int CHECK_REQUEST = 3;
    private static final int UPDATE_REQUEST = 4;
    private static final int ACTIVATE_RESPONSE = 1;
    private static final int ID_UDN = 1;
    private static final int ID_FILEKEYHASH = 2;
    private static final int ID_LICENSETYPE = 3;
    private static final int ID_PLATFORM = 4;
    private static final int ID_EMAIL = 5;
    private static final int ID_LICENSECODE = 6;
    private static final int ID_LINK_UKEY = 7;
    private static final int ID_DURATION = 8;
    private static final int ID_EXPIRY = 9;
    private static final int ID_UPDATES = 10;
    private static final int ID_ENDUPDATES = 11;
    private static final int ID_ENABLED = 12;
    private static final int ID_EMAILCONSENT = 13;
    private static final int ID_MODEL = 14;
    private static final int ID_MACADDR1 = 21;
    private static final int ID_MACADDR2 = 22;
    private static final int ID_SERIALNO = 23;
    private static final int ID_DISKUUID1 = 24;
    private static final int ID_DISKUUID2 = 25;
    private static final int ID_FILEKEY1 = 26;
    private static final int ID_FILEKEY2 = 27;
    private static final int ID_MACHINEID = 28;
    private static final int ID_FILETIME1 = 29;
    private static final int ID_FILETIME2 = 30;
    private static final int ID_LICENSETIME = 31;
    private static final int ID_ACTIVATION_CHANGE = 32;
    private static final int ID_ACTIVATIONS_TOTAL = 33;
    private static final int ID_ACTIVATIONS_USED = 34;
    private static final int ID_IPADDR = 35;
    private static final int ID_UKEY = 36;
    private static final int ID_UPDATE_FILEKEY = 37;
    private static final int ID_GROUP_UKEY = 38;
    private static final int ID_HOST_UKEY = 39;
    private static final int ID_HOST_LICENSETYPE = 40;
    private static final int ID_FULL_UKEY = 41;
    private static final int ID_TEST_IPADDR = 42;
    private static final int ID_GROUP_UDN = 43;
    private static final int ID_PACKAGE_DATE = 44;
    private static final int ID_DATE_PACKAGE = 45;
    private static final int ID_VERSION = 46;
    private static final int ID_LAST = 128;
    private static final int LICENSECODE_TYPE_1 = 1;
    private static final int TRIAL_VERSION_2 = 2;
    private static final int EMAILCONSENT_TRUE = 1;
    private static final int EMAILCONSENT_FALSE = 0;
    private static final MemoryMXBean memoryBean = ManagementFactory.getMemoryMXBean();
    private static final List<MemoryPoolMXBean> memoryPoolBeans = ManagementFactory.getMemoryPoolMXBeans();
    private static final boolean isWindows = isWindows();
    private static final boolean isMacOSX = isMacOSX();
    /**
     * The directory mode is 0755 and ownerWriteableFile is 0644. The all-writeable variants are
     * 0777 and 0666.
     */
    private static final Set<PosixFilePermission> ownerWriteableDirectory = PosixFilePermissions.fromString("rwxr-xr-x");
    private static final Set<PosixFilePermission> allWriteableDirectory = PosixFilePermissions.fromString("rwxrwxrwx");
    private static final Set<PosixFilePermission> ownerWriteableFile = PosixFilePermissions.fromString("rw-r--r--");
    private static final Set<PosixFilePermission> allWriteableFile = PosixFilePermissions.fromString("rw-rw-rw-");
    /**
     * These are the same bits as ownerWriteableDirectory, 0755, applied to files.
     */
    private static final Set<PosixFilePermission> executableFile = PosixFilePermissions.fromString("rwxr-xr-x");
    /**
     * These static fields are not final, so every Server instance shares whatever values are
     * assigned to them.
     */
    private static int[] collationTable;
    private static char[] alphaChars;
    /**
     * These are instance fields because the comparator classes are inner classes that read this
     * server's own maps.
     */
    private final CachedItem FOLDER_END_ITEMS_MARKER = new CachedItemMarker();
    private final AllItemsComparator ALL_ITEMS_COMPARATOR = new AllItemsComparator();
    private final AlbumItemsComparator ALBUM_ITEMS_COMPARATOR = new AlbumItemsComparator();
    private final FolderItemsComparator FOLDER_ITEMS_COMPARATOR = new FolderItemsComparator();
    private final LastAddedItemComparator LAST_ADDED_ITEM_COMPARATOR = new LastAddedItemComparator();
    private final LastPlayedItemComparator LAST_PLAYED_ITEM_COMPARATOR = new LastPlayedItemComparator();
    private final LastAddedAlbumComparator LAST_ADDED_ALBUM_COMPARATOR = new LastAddedAlbumComparator();
    private final LastPlayedAlbumComparator LAST_PLAYED_ALBUM_COMPARATOR = new LastPlayedAlbumComparator();
    private final LastAddedPlaylistComparator LAST_ADDED_PLAYLIST_COMPARATOR = new LastAddedPlaylistComparator();
    private final LastAddedComparator LAST_ADDED_COMPARATOR = new LastAddedComparator();
    private final AddedDatesComparator ADDED_DATES_COMPARATOR = new AddedDatesComparator();
    private final ItemListComparator ITEM_LIST_COMPARATOR = new ItemListComparator();
    /**
     * These initializers read ALBUM_ITEMS_COMPARATOR, FOLDER_ITEMS_COMPARATOR and
     * ITEM_LIST_COMPARATOR. Instance fields are initialized in textual order, so these lines must
     * stay below the fields they wrap, or they would capture null.
     */
    private final SortableItemComparator SORTABLE_ALBUM_ITEMS_COMPARATOR = new SortableItemComparator(ALBUM_ITEMS_COMPARATOR);
    private final SortableItemComparator SORTABLE_FOLDER_ITEMS_COMPARATOR = new SortableItemComparator(FOLDER_ITEMS_COMPARATOR);
    private final SortableItemComparator SORTABLE_ITEM_LIST_COMPARATOR = new SortableItemComparator(ITEM_LIST_COMPARATOR);
}
