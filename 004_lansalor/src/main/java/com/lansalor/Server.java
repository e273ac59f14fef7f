/*
 * Declares the media server component: fixed codes for scan-cache record kinds, audio and playlist
 * file kinds, custom-tag flags and album-artist status, the UPnP action errors and DIDL-Lite
 * wrapper used by its content directory, and the state shared by tag handling, the folder tables
 * and the cache. The host calls init first, which stores the log and context, reads three system
 * properties and registers a streamer component when its class can be loaded; start then runs
 * doStart and marks the server started only if that returns normally. The inner helper classes
 * store per-folder values in paged arrays indexed by folder number, order folders and sortable
 * items, and give the base shapes for cached scan entries and directory entries. Being inner
 * classes, they read the enclosing server's fields, such as allFolders, numericSort and
 * findContainer, at the moment they run.
 */
package com.lansalor;

import com.lansalor.lib.ServerControl;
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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.midaza.Component;
import org.midaza.Context;
import org.midaza.Log;
import org.midaza.LogErrorException;
import org.midaza.LogFatalException;
import org.midaza.PropertyCallback;
import org.midaza.lib.HTTPContext;
import org.midaza.lib.OhNetActions;
import org.solnonix.net.device.ActionError;
import org.solnonix.net.device.DvDevice;

public class Server implements Component, PropertyCallback {
	
	/**
	 * Ten ordinary configuration property keys, in alphabetical order; the keys that are not in
	 * this list are in ADVANCED_PROPERTY_NAMES.
	 */
	private static final String[] PROPERTY_NAMES = new String[] {
		"aliasTags",
		"alphaGroup",
		"contentDir",
		"displayName",
		"indexTags",
		"itemTags",
		"listViewAlbums",
		"mergeFolderAlbums",
		"tagOptions",
		"tagValue"
		};
	private static final String[] ADVANCED_PROPERTY_NAMES = new String[] {
		"delayStart",
		"http.port",
		".logFile",
		".logLevel",
		".logPrefix",
		"ohnet.debug",
		"ohnet.port",
		"ohnet.subnet",
		"numericSort",
		"resourceInfo",
		"showExtras",
		"startupScan",
		"tagCustom",
		"tagFormat",
		"tagUpdate",
		"updateReminder",
		"writeAllTags",
		"writeTagChanges"
		};
	
	/**
	 * License terms as an HTML fragment, a paragraph followed by an ordered list with links,
	 * paired with the revision string in SERVER_LICENSE_VERSION.
	 */
	private static final String SERVER_LICENSE_HTML = "Copyright (c) 2012-2014 Alex Example. All rights reserved."
		+ "<p>By downloading, installing or using this software, you accept the following license terms:"
		+ "<ol>"
		+ "<li>You may use this software free of charge for personal and domestic purposes."
		+ " Subject to condition 2, you may use this software free of charge for business purposes."
		+ " If you would like to make a voluntary donation to support LansaLor development, please visit the"
		+ " <a href=\"http://music-server.example/donate.html\">Donate page</a>.</li>"
		+ "<li>You may not redistribute this software (with or without modification),"
		+ " and you may not sell or distribute any product"
		+ " containing this software (with or without modification).</li>"
		+ "<li>You may not decompile, disassemble or reverse engineer this software.</li>"
		+ "<li>THIS SOFTWARE IS PROVIDED BY THE COPYRIGHT HOLDERS AND CONTRIBUTORS \"AS IS\" AND ANY EXPRESS OR IMPLIED"
		+ " WARRANTIES, INCLUDING, BUT NOT LIMITED TO, THE IMPLIED WARRANTIES OF MERCHANTABILITY AND FITNESS FOR A"
		+ " PARTICULAR PURPOSE ARE DISCLAIMED. IN NO EVENT SHALL THE COPYRIGHT HOLDERS OR CONTRIBUTORS BE LIABLE FOR"
		+ " ANY DIRECT, INDIRECT, INCIDENTAL, SPECIAL, EXEMPLARY, OR CONSEQUENTIAL DAMAGES (INCLUDING, BUT NOT LIMITED"
		+ " TO, PROCUREMENT OF SUBSTITUTE GOODS OR SERVICES; LOSS OF USE, DATA, OR PROFITS; OR BUSINESS INTERRUPTION)"
		+ " HOWEVER CAUSED AND ON ANY THEORY OF LIABILITY, WHETHER IN CONTRACT, STRICT LIABILITY, OR TORT (INCLUDING"
		+ " NEGLIGENCE OR OTHERWISE) ARISING IN ANY WAY OUT OF THE USE OF THIS SOFTWARE, EVEN IF ADVISED OF THE"
		+ " POSSIBILITY OF SUCH DAMAGE.</li>"
		+ "<li>The files libohNet.so, libohNetJni.so, libohNet.dylib, libohNetJni.dylib, ohNet.dll, ohNetJni.dll and"
		+ " ohnet.jar"
		+ " are subject to separate copyright and license terms. For details, see the"
		+ " <a href=\"http://music-server.example/license.html\">License page</a>"
		+ " or the file LICENSE.txt in the installation package.</li>"
		+ "</ol>";
	
	private static final String SERVER_LICENSE_VERSION = "0.8.1";
	
	/**
	 * Public so other classes can share them; the four default icons loaded below exist in the
	 * first two of these formats.
	 */
	public static final String JPEG_MIME_TYPE = "image/jpeg";
	public static final String PNG_MIME_TYPE = "image/png";
	public static final String GIF_MIME_TYPE = "image/gif";
	
	
	
	/****************************************************************************
	 * Main cache entry types.
	 */
	
	private static final int CACHE_ENTRY_AUDIO_FILE = 1;
	/**
	 * Together with CACHE_ENTRY_AUDIO_FILE, these are the distinct record-kind codes 1 to 10; each
	 * value must stay unique so that one entry kind can be told apart from another.
	 */
	private static final int CACHE_ENTRY_ART_FILE = 2;
	private static final int CACHE_ENTRY_AUDIO_FILE_OK = 3;
	private static final int CACHE_ENTRY_FOLDER_START = 4;
	private static final int CACHE_ENTRY_FOLDER_END = 5;
	private static final int CACHE_ENTRY_PLAYLIST = 6;
	private static final int CACHE_ENTRY_FOLDER_ART_INFO = 7;
	private static final int CACHE_ENTRY_FOLDER_END_ITEMS = 8;
	private static final int CACHE_ENTRY_FOLDER_ART_FILE = 9;
	private static final int CACHE_ENTRY_TAG_LIST = 10;
	
	
	
	/****************************************************************************
	 * Custom tag options.
	 */
	
	private static final int CUSTOM_INDEX = 1;
	/**
	 * Powers of two, so they combine as bit flags with CUSTOM_INDEX; for example, CUSTOM_INDEX |
	 * CUSTOM_SORT gives 5, and a test such as (flags & CUSTOM_SORT) != 0 picks out one option.
	 */
	private static final int CUSTOM_DISPLAY = 2;
	private static final int CUSTOM_SORT = 4;
	
	
	
	/****************************************************************************
	 * Cache file types.
	 */
	
	private static final int FLAC_FILE = 1;
	/**
	 * With FLAC_FILE, these are distinct codes 1 to 11: eight audio container kinds followed by
	 * three playlist kinds.
	 */
	private static final int MP4_FILE = 2;
	private static final int MP3_FILE = 3;
	private static final int AIFF_FILE = 4;
	private static final int WAVE_FILE = 5;
	private static final int ADTS_FILE = 6;
	private static final int DSF_FILE = 7;
	private static final int DFF_FILE = 8;
	private static final int M3U_FILE = 9;
	private static final int M3U8_FILE = 10;
	private static final int PLS_FILE = 11;
	
	
	
	/****************************************************************************
	 * Album artist status.
	 */
	
	private static final byte NO_ARTIST = 0;
	/**
	 * Byte codes 0 to 4, beginning with NO_ARTIST; they are bytes rather than ints, which keeps
	 * each stored status to one byte.
	 */
	private static final byte SINGLE_ARTIST = 1;
	private static final byte MULTIPLE_ARTISTS = 2;
	private static final byte TAG_ALBUM_ARTIST = 3;
	private static final byte TAG_ALBUMARTIST = 4;
	
	
	
	/****************************************************************************
	 * Tag parsing state.
	 */
	
	private enum Tags {ADD, AND, KEY, SKIP};
	
	
	
	/****************************************************************************
	 * Required file tags.
	 */
	
	private static final String[] REQUIRED_FILE_TAGS = new String[] {"ALBUMARTIST", "ALBUM ARTIST", "TITLE",
			"ALBUM", "GROUP", "TRACKNUMBER", "DISCNUMBER", "DISCSUBTITLE" };
	
	
	
	/****************************************************************************
	 * Marker item in cached tag list that indicates this is the last item in a folder.
	 */

	private final CachedItem FOLDER_END_ITEMS_MARKER = new CachedItemMarker();
	
	
	
	/****************************************************************************
	 * Comparators.
	 */
	
	private final AllItemsComparator ALL_ITEMS_COMPARATOR = new AllItemsComparator();
	/**
	 * One instance of each comparator per server. Their compare methods read server fields such as
	 * numericSort and allFolders each time they run, so the declaration order here does not
	 * matter, even though SortableItemComparator calls ALBUM_ITEMS_COMPARATOR.
	 */
	private final AlbumItemsComparator ALBUM_ITEMS_COMPARATOR = new AlbumItemsComparator();
	private final FolderItemsComparator FOLDER_ITEMS_COMPARATOR = new FolderItemsComparator();
	private final SortableItemComparator SORTABLE_ITEM_COMPARATOR = new SortableItemComparator();
	private final FolderComparator FOLDER_COMPARATOR = new FolderComparator();
	
	
	
	/****************************************************************************
	 * DIDL header & footer.
	 */
	
	private static final String DIDL_START = "<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\"" +
        		" xmlns:dc=\"http://purl.org/dc/elements/1.1/\"" +
        		" xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\"" +
        		" xmlns:dlna=\"urn:schemas-dlna-org:metadata-1-0/\">";
	/**
	 * Closes the element that DIDL_START opens. DIDL_START declares the DIDL-Lite default
	 * namespace and the dc, upnp and dlna prefixes, which the fragments written by getDIDL between
	 * the two can use.
	 */
	private static final String DIDL_END = "</DIDL-Lite>";
	
	
	
	/****************************************************************************
	 * Misc constants.
	 */
	
	private static final String OPTION_ENABLE = new String("+");
	/**
	 * Like OPTION_ENABLE, this is built with new String, so it is a separate object from the
	 * interned literal. A == test against either constant matches only these instances, while
	 * equals still matches any equal string.
	 */
	private static final String OPTION_DISABLE = new String("-");
	
	private static final Character SORT_ASCENDING = '+';
	private static final Character SORT_DESCENDING = '-';
	
	/**
	 * UPnP action errors with their standard codes and descriptions; Contained.getSortableItem
	 * below fails with code 720.
	 */
	public static final ActionError ACTION_ERROR_600 = new ActionError("Argument Value Invalid", 600);
	public static final ActionError ACTION_ERROR_701 = new ActionError("No such object", 701);
	public static final ActionError ACTION_ERROR_708 = new ActionError("Unsupported or invalid search criteria", 708);
	public static final ActionError ACTION_ERROR_710 = new ActionError("No such container", 710);
	public static final ActionError ACTION_ERROR_720 = new ActionError("Cannot process the request", 720);
	
	/**
	 * These four are standard charsets that every Java platform must support, so forName cannot
	 * throw here; only the M3U charset needs a fallback.
	 */
	public static final Charset UTF8_CHARSET = Charset.forName("UTF-8");			// UTF-8, Unicode 8-bit
	public static final Charset ISO8859_CHARSET = Charset.forName("ISO-8859-1");	// Latin-1
	public static final Charset UTF16_CHARSET = Charset.forName("UTF-16");			// Unicode BOM, Unicode 16-bit
	public static final Charset UTF16BE_CHARSET = Charset.forName("UTF-16BE");		// Unicode (big endian), Unicode 16-bit
	public static final Charset M3U_CHARSET = getM3UCharset();						// Charset for M3U & PLS files
																					// Windows-1252 Latin-1 superset
	private static Charset getM3UCharset() {
		// windows-1252 is not one of the charsets that every Java platform must provide. If it is
		// absent, the code falls back to ISO-8859-1, which always exists and matches windows-1252
		// except in the 0x80 to 0x9F range.
		try {
			return Charset.forName("windows-1252");
		} catch (UnsupportedCharsetException uce) {
			return Charset.forName("ISO-8859-1");
		}
	}
	
	/**
	 * 65000 stays below the 16 × 4096 = 65536 slots of the paged folder arrays and below 65535,
	 * the largest value of a char, the element type of FolderCharArray. Index 64999 lands on page
	 * 64999 >> 12 = 15, the last page.
	 */
	private static final int MAX_FOLDERS = 65000;
	private static final int MAX_CONTENT_DIRS = 8;
	/**
	 * 512 × 1024 × 1024 = 536870912, minus 1, gives 536870911. The product is computed in int
	 * arithmetic and stays well below Integer.MAX_VALUE, so it does not overflow.
	 */
	private static final int MAX_CACHE_SIZE = 512 * 1024 * 1024 - 1;
	/**
	 * Fetched once per class from the platform management factory; they report heap usage and
	 * per-pool memory usage.
	 */
	private static final MemoryMXBean memoryBean = ManagementFactory.getMemoryMXBean();
	private static final List<MemoryPoolMXBean> memoryPoolBeans = ManagementFactory.getMemoryPoolMXBeans();
	
	/**
	 * Reads a classpath resource into a byte array, using available() as the buffer size, and
	 * stops at end of stream or on the first IOException. It returns the bytes read up to that
	 * point.
	 */
	private static byte[] loadResourceIcon(String fileName) {
		InputStream in = Server.class.getClassLoader().getResourceAsStream(fileName);
		// This stays 0 when the resource is missing or available() fails, which gives an empty
		// array. With a zero-length buffer the read loop never runs, so a null stream is never
		// read.
		int initialSize = 0;
		if (in != null) {
			try {
				initialSize = in.available();
			} catch (IOException ioe) {
			}
		}
		byte[] buffer = new byte[initialSize];
		int nread = 0;
		try {
			// A single read may return fewer bytes than requested, so the loop keeps reading until
			// the buffer is full or the stream ends.
			while (nread < buffer.length) {
				int len = buffer.length - nread;
				int n = in.read(buffer, nread, len);
				if (n == -1) break;
				nread += n;
			}
		} catch (IOException ioe) {
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException ioe) {
				}
			}
		}
		// The array is trimmed when the stream ends early; for example, if available() reported
		// 5000 but only 4800 bytes arrived, a 4800-byte copy is returned.
		if (nread < buffer.length) {
			return Arrays.copyOf(buffer, nread);
		} else {
			return buffer;
		}
	}
	
	
	
	/****************************************************************************
	 * Default album artwork.
	 */
	
	private byte[] minimicon120png = loadResourceIcon("minimicon-120.png");
	/**
	 * Each Server instance loads its own copies of the four default icons at construction. A
	 * missing resource yields an empty array, not null.
	 */
	private byte[] minimicon48png = loadResourceIcon("minimicon-48.png");
	private byte[] minimicon120jpg = loadResourceIcon("minimicon-120.jpg");
	private byte[] minimicon48jpg = loadResourceIcon("minimicon-48.jpg");
	
	
	
	/****************************************************************************
	 * Things that can change after properties have been read.
	 */
	
	private static int[] collationTable;
	/**
	 * These tag positions are per instance, unlike collationTable and alphaChars, which are static
	 * and therefore shared by every Server in the same JVM.
	 */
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
	private int AUDIOQUALITY_TAG;
	private int AUDIOFORMAT_TAG;
	private int AUDIODATA_TAG;
	private int AUDIOCHANNELS_TAG;
	private int NO_TAG;
	private int ALBUMS_ALPHA;
	private int ITEMS_ALPHA;
	private int FOLDER_ALPHA;
	private int ALL_ALPHA;
	private int ALL_TAGS;
	private int FOLDER_OPTION;
	private Item ITEMS_UNSORTED;
	private CompleteAlbum ALBUMS_UNSORTED;
	private static char[] alphaChars;
	
	/**
	 * A non-generic subclass lets tagValueMaps be declared as an array, because Java cannot create
	 * an array of the generic type HashMap<Integer, Object>.
	 */
	private class TagValueMap extends HashMap<Integer, Object> {
	}
	private TagValueMap tagValueMaps[];
	
	private IdentityString ALBUMARTIST_ERROR;
	private IdentityString ARTISTVALUE_NONE;
	private IdentityString SORTVALUE_NONE;
	
	
	
	/****************************************************************************
	 * Runtime services.
	 */
	
	
	private Log log;
	private Context context;
	private OhNetActions ohnet;
	private HTTPContext httpIndex;
	private HTTPContext http;
	private DvDevice device;
	private ConnectionManagerProvider cmProvider;
	private ContentDirectoryProvider cdProvider;
	
	
	/*
	 * Data structures for menu storage.
	 */
	
	private abstract class CustomTagRule {
		protected int customType;
		public CustomTagRule(int customType) {
			this.customType = customType;
		}
		/**
		 * Each subclass builds an IdentityString for one tag index from a string and a byte array;
		 * customType holds the int passed at construction.
		 */
		public abstract IdentityString createIdentityValue(int tagIndex, String d, byte [] b);
	};
	
	private ArrayList<String> indexTagNames;
	private ArrayList<String> indexTagDisplayNames;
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
	private int[] folderSortTags;
	private boolean[] customTag;
	private boolean[] specialTag;

	private CustomTagRule[][] customTagRules;
	
	
	private CacheItems[] allCacheItems;
	private ArrayList<Item> allItems;
	private ArrayList<Album> allAlbums;
	private ArrayList<Item> allNonAlbumItems;
	private ArrayList<Playlist> allPlaylists;
	private ArrayList<IdentityString> allFolders;
	/**
	 * The three folder links are stored as char values, so any folder number kept in them must fit
	 * within 0 to 65535.
	 */
	private FolderCharArray parentFolders;
	private FolderCharArray siblingFolders;
	private FolderCharArray childFolders;
	private FolderIntArray folderCacheStart;
	private FolderArtLocations folderArtLocations;
	
	
	/*
	 * Directory structures for ContentDirectory:1
	 */
	
	private Map<String, Container<? extends Contained>> containers;
	private Object containersLock;
	private Map<String, ContainerState> savedState;
	private Object savedStateLock;
	
	private TagContainer rootContainer;
	
	
	private int numContentDirs;
	private File [] contentDirs;
	private char [] contentDirFolders;
	private Map<String, File> contextDirs;
	private String [] contextDirPrefix;
	private File contentDir;
	private String contentDirName;
	private URI contentDirURI;
	private int contentDirIndex;
	private Set<String> allTags;
	private Map<String, ArrayList<String>> tagUpdates;
	private boolean showExtras;
	private boolean numericSort;
	private int[] minAlphaGroups;
	private TagOptionMap[] tagOptions;
	
	private BufferedWriter tagWriter;
	
	
	private File inCache;
	private File outCache;
	private File outCacheTemp;
	private CustomInputStream cacheInStr;
	private DataInputStream cacheIn;
	private DataOutputStream cacheOut;
	private File [] cacheFiles;
	private RandomAccessFile [] cacheData;
	private Object [] cacheDataLock;
	private CachedItem cachedItem;
	private String cachedFolder;
	private String currentFolder;
	private int testScalable;
	private Object [] cachedTags;
	private Object [] prevItemTags;
	private Map<IdentityString, CompleteAlbum> dirAlbums;
	private Map<CompleteAlbum, Map<IdentityString, Group>> dirAlbumGroups;
	private Map<IdentityString, Group> nonAlbumGroups;
	private Map<AudioItem, Group> dirItemGroups;
	private ArrayList<CachedAudioItem> nonPictureItems;
	private Map<Item, Integer> pictureLocations;
	private long systemUpdateID;
	private int dirIndex;
	private File tagChangesLog;
	private File allTagsFile;
	private File lockFile;
	private RandomAccessFile lockFileAccess;
	/**
	 * A FileLock stays held until it is released or until the channel it came from, here
	 * lockFileAccess, is closed.
	 */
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
	private TagValueFormat artistIndexFormat;
	private boolean dirIsPart;
	private boolean mergeFolderAlbums;
	private boolean keepAlive;
	private int resourceInfo;
	private long lastEventTime;
	private int listViewAlbums;
	private Component streamer;
	private String cacheVersion;
	private boolean started;
	private String moduleVersion;
	private boolean ohnetStarted;
	private String ohnetPort;
	private String ohnetSubnet;
	private long lastPrintResourceInfo;
	private int numAudioFiles;
	private Map<String, String> streamerTranscode;
	private boolean doScanFiles;
	private int cacheFolderStart;
	
	private ServerControl control;
	private int updateReminder;
	private ServerURLFactory urlFactory;
	private Set<String> streamIDs;
	
	
	
	/****************************************************************************
	 * Tag value rules.
	 */
	
	private ArrayList<TagValueRule> tagValueRuleList;
	private TagValueRule[] tagValueRules;
	
	
	
	/****************************************************************************
	 * Cached items.
	 */
	
	private abstract class CachedItem {
		
		/**
		 * lastModified and fileLength default to 0 until their setters are called.
		 */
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
		/**
		 * Subclasses decide, through the boolean result, whether the given modification time is
		 * accepted. The marker subclass always accepts it.
		 */
		public abstract boolean readData(long lastModified) throws IOException;
		public abstract void writeData(DataOutputStream out) throws IOException;
	}
	
	/**
	 * A do-nothing entry with a null path: it writes no data, ignores its cache location and
	 * always reports a successful read. It backs FOLDER_END_ITEMS_MARKER, so getRelativePath
	 * returns null for that marker.
	 */
	private class CachedItemMarker extends CachedItem {
		
		public CachedItemMarker() {
			super(null);
		}
		public void setCacheLocation(int location) {
		}
		public boolean readData(long lastModified) throws IOException {
			return true;
		}
		public void writeData(DataOutputStream out) throws IOException {
		}
	}
	
	
	
	/****************************************************************************
	 * Generic items for sorting.
	 */
	
	private class SortableItemComparator implements Comparator<Contained> {
		/**
		 * Both entries are mapped to their sortable items and then ordered by the album-items
		 * rule. An entry that keeps the base getSortableItem makes the comparison throw an
		 * ActionException with error 720.
		 */
		public int compare(Contained c1, Contained c2) {
			return ALBUM_ITEMS_COMPARATOR.compare(c1.getSortableItem(), c2.getSortableItem());
		}
	}
	
	
	
	/****************************************************************************
	 * Directory services data model.
	 */

	private abstract class Contained {
		protected String title;
		protected String id;
		protected String parentID;

		/**
		 * id and parentID are plain strings; the parent is not kept as a reference and is resolved
		 * on demand.
		 */
		public Contained(String title, String id, String parentID) {
			this.title = title;
			this.id = id;
			this.parentID = parentID;
		}
		public String getID() {
			return id;
		}
		public String getTitle() {
			return title;
		}
		public Container<? extends Contained> getParent() {
			// Looks up the parent through the server's findContainer on each call, so the result
			// follows whatever that lookup holds at the time of the call.
			return Server.this.findContainer(parentID);
		}
		public abstract void getDIDL(StringBuilder streamData, String filter, String folderIndex);
		/**
		 * The default refuses with error 720; only subclasses that override this can be sorted by
		 * SortableItemComparator.
		 */
		public Item getSortableItem() {
			throw new ActionException("LansaLor: getSortableItem not supported for container " + id, ACTION_ERROR_720);
		}
	}
	
	private class ContainerState {
		
		/**
		 * Starts at 0 until setUpdateID is called.
		 */
		private int updateID;
		
		public int getUpdateID() {
			return updateID;
		}
		public void setUpdateID(int updateID) {
			this.updateID = updateID;
		}
	}
	
	
	
	/****************************************************************************
	 * Paged folder arrays: 16 pages of 4096 entries, allocated on first write.
	 */
	
	private class FolderCharArray {
		
		/**
		 * Sixteen lazily allocated pages of 4096 chars cover indices 0 to 65535. The page is index
		 * >> 12 and the offset is index & 0xfff; for example, index 5000 maps to page 1, offset
		 * 904. An index of 65536 or above, or a negative index, selects a page outside the array
		 * and throws.
		 */
		private char[][] charArray = new char[16][];
		
		/**
		 * The page is allocated on first write; its other slots start at the Java default '\0'.
		 */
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
		 * Reading from a page that was never written returns '\0' without allocating it, the same
		 * value as an unwritten slot in an allocated page.
		 */
		public char get(int index) {
			char[] chars = charArray[index >> 12];
			if (chars == null) {
				return '\0';
			}
			return chars[index & 0xfff];
		}
	}
	
	private class FolderIntArray {
		
		/**
		 * Same paging as FolderCharArray, but with int values; both unwritten pages and unwritten
		 * slots read as 0.
		 */
		private int[][] intArray = new int[16][];
		
		public void put(int index, int value) {
			int page = index >> 12;
			int[] ints = intArray[page];
			if (ints == null) {
				ints = new int[4096];
				intArray[page] = ints;
			}
			ints[index & 0xfff] = value;
		}
		public int get(int index) {
			int[] ints = intArray[index >> 12];
			if (ints == null) {
				return 0;
			}
			return ints[index & 0xfff];
		}
	}
	
	private class FolderArtLocations {
		
		/**
		 * Same layout as FolderIntArray: 16 pages of 4096 ints with lazy allocation, and 0 for any
		 * location never stored.
		 */
		private int[][] intArray = new int[16][];
		
		public void put(int index, int location) {
			int page = index >> 12;
			int[] ints = intArray[page];
			if (ints == null) {
				ints = new int[4096];
				intArray[page] = ints;
			}
			ints[index & 0xfff] = location;
		}
		public int get(int index) {
			int[] ints = intArray[index >> 12];
			if (ints == null) {
				return 0;
			}
			return ints[index & 0xfff];
		}
	}
	
	/**
	 * Orders folder numbers by their names in allFolders. A folder with a null name sorts after
	 * every named folder. Ties are broken by number, so distinct folders never compare equal; for
	 * example, folders 3 and 7 both named "Live" give 3 - 7 = -4, which puts 3 first.
	 */
	private class FolderComparator implements Comparator<Integer> {
		
		public int compare(Integer f1, Integer f2) {
			if (f1 == null || f2 == null) {
				throw new NullPointerException("can't compare null");
			}
			// Equal numbers return 0 before any lookup, which keeps compare(x, x) consistent even
			// when the name is null.
			if (f1.equals(f2)) {
				return 0;
			}
			IdentityString name1 = allFolders.get(f1);
			IdentityString name2 = allFolders.get(f2);
			if (name1 != null) {
				if (name2 != null) {
					// numericSort selects between the two orderings provided by IdentityString.
					// The subtraction f1 - f2 cannot overflow here, because allFolders.get has
					// already required both values to be valid non-negative list indices.
					int result = numericSort ? name1.compareNumeric(name2): name1.compareAlpha(name2);
					return (result != 0) ? result: f1 - f2;
				} else {
					return -1;
				}
			} else {
				// When both names are null, folder numbers alone decide the order, so the result
				// stays a total order.
				return (allFolders.get(f2) != null) ? 1 : f1 - f2;
			}
		}
	}
	
	
	
	/****************************************************************************
	 * Internal interface for working with tag values.
	 */

	private interface IdentityString {
		
		public byte [] getBytes();
		public boolean equalsValue(IdentityString o);
		public boolean compareEqual(byte [] bytes);
		public int compareAlpha(IdentityString o);
		public int compareNumeric(IdentityString o);
		public int getCollation();
	}
	
	
	
	/****************************************************************************
	 * Component lifecycle.
	 */
	
	public void init(Log log, Context context) {
		this.log = log;
		this.context = context;
		// Configuration directory, program name and version come from the host's system
		// properties; each is read once here.
		configDir = context.getSystemProperty(".configDir");
		programName = context.getSystemProperty(".programName");
		programVersion = context.getSystemProperty(".version");
		// the streamer component is optional and only created when its class is present
		try {
			// loadClass is used only to test whether the class is present. If it is absent,
			// ClassNotFoundException leaves streamer null, and the component is neither created
			// nor registered.
			Server.class.getClassLoader().loadClass("com.minimstreamer.Streamer");
			ArrayList<String> args = new ArrayList<>();
			args.add("type=com.minimstreamer.Streamer");
			args.add("name=stream");
			// The component is described by type= and name= argument strings, as for other
			// components created through the context.
			streamer = context.createComponent(args, Component.class);
		} catch (ClassNotFoundException cnfe) {
		}
		// Only a component that was actually created is added to the context.
		if (streamer != null) {
			context.addComponent(streamer);
		}
	}
	
	public void start() {
		// started is set only when doStart returns normally; any exception leaves it false.
		try {
			doStart();
			started = true;
		} catch (StoppingException se) {
		} catch (LogErrorException lee) {
			// With keepAlive set, the error is rethrown to the caller; otherwise it is reported
			// through log.fatal.
			if (keepAlive) {
				throw lee;
			}
			log.fatal("LansaLor: startup error");
		} catch (LogFatalException lfe) {
			// A fatal log exception is always passed on, whatever keepAlive is.
			throw lfe;
		} catch (RuntimeException re) {
			// Runtime exceptions and Errors follow the same rule as LogErrorException, except that
			// the exception itself is passed to fatalEx when keepAlive is false.
			if (keepAlive) {
				throw re;
			}
			log.fatalEx("LansaLor: startup error", re);
		} catch (Error e) {
			if (keepAlive) {
				throw e;
			}
			log.fatalEx("LansaLor: startup error", e);
		}
	}
	
}
