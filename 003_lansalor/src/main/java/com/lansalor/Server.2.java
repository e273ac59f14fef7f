package com.lansalor;
import com.lansalor.lib.ServerControl;
import com.lansalor.lib.WatchActions;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.RandomAccessFile;
import java.net.URI;
import java.net.URL;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;

import org.midaza.Component;
import org.midaza.Context;
import org.midaza.LaunchErrorException;
import org.midaza.Log;
import org.midaza.LogErrorException;
import org.midaza.PropertyCallback;
import org.midaza.PropertyListener;
import org.midaza.RuntimeActions;
import org.midaza.RuntimeEvents;
import org.midaza.lib.HTTPContext;
import org.midaza.lib.OhNetActions;
import org.midaza.path.PathUtil;
import org.solnonix.net.device.DvDevice;
import org.solnonix.net.device.IDvDeviceFactory;

public class Server implements Component, PropertyCallback, PropertyListener {
    private static final String PROPERTY_NAMES[] = {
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

    private static final String REQUIRED_FILE_TAGS[] = {
        "ALBUMARTIST", "ALBUM ARTIST", "TITLE", "ALBUM", "GROUP",
        "TRACKNUMBER", "DISCNUMBER", "DISCSUBTITLE"
    };

    private static final String OPTION_ENABLE = new String("+");
    private static final String OPTION_DISABLE = new String("-");

    private static final Character SORT_ASCENDING = '+';
    private static final Character SORT_DESCENDING = '-';

    public static final Charset UTF8_CHARSET = Charset.forName("UTF-8");

    private static int collationTable[];
    private static char alphaChars[];

    private final ItemListComparator ITEM_LIST_COMPARATOR = new ItemListComparator();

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

    private Log log;
    private Context context;

    private ArrayList<String> indexTagNames;
    private ArrayList<String> indexTagDisplayNames;
    private IdentityString autoSelect[];
    private ArrayList<String> itemTagNames;
    private ArrayList<String> fileTagNames;
    private ArrayList<Character> fileTagSort;

    private int numIndexTags;
    private int numItemTags;
    private int numFileTags;

    private Map<String, Integer> indexTagMap;
    private Map<String, Integer> fileTagMap;

    private int numContentDirs;
    private Path contentDirs[];
    private Path contentDir;
    private URI contentDirURI;

    private char contentDirFolders[];
    private Map<String, Path> contextDirs;
    private String contextDirPrefix[];

    // tag name aliases
    private Map<String, String> aliasTagMap;

    private int ALBUMS_ALPHA;
    private int ITEMS_ALPHA;
    private int FOLDER_ALPHA;
    private int ALL_ALPHA;

    private boolean numericSort;

    private IdentityString ALBUMARTIST_ERROR;
    private IdentityString ARTISTVALUE_NONE;
    private IdentityString SORTVALUE_NONE;

    private Object containersLock;
    private ArrayList<ContentsHiddenState> contentsHidden;
    private Object contentsHiddenLock;
    private int lastCurrentID;
    private TagContainer rootContainer;

    // all items by increasing key value
    private ItemList allItems;
    // all albums by increasing key value
    private AlbumList allAlbums;
    private ItemList allNonAlbumItems;

    private ArrayList<IdentityString> allFolders;

    private Object allFoldersLock;

    private ArrayList<Playlist> allPlaylists;

    private ArrayList<ContainedItem> allContainedItems;

    private Map<String, Container<? extends Contained>> containers;

    private FolderCharArray parentFolders;
    private FolderCharArray siblingFolders;
    private FolderCharArray childFolders;
    private FolderIntArray folderCacheStart;

    private FolderArtLocations folderArtLocations;

    private BufferedWriter tagWriter;

    private Path inCache;
    private Path outCache;
    private Path outCacheTemp;
    private Path cacheFiles[];

    // number of current content directory
    private int contentDirIndex;

    private CachedItem cachedItem;

    private String cachedFolder;
    private String currentFolder;

    private CacheItems[] allCacheItems;

    private Object[] cacheDataLock;
    private RandomAccessFile[] cacheData;

    private CustomTagRule[][] customTagRules;

    private ArrayList<String> albumSortTagNames;
    private int[] albumSortTags;

    private int[] minAlphaGroups;

    private TagOptionMap tagOptions[];
    private int ALL_TAGS;
    private int FOLDER_OPTION;
    private int ITEMS_OPTION;

    private char[] albumSortDirection;
    private int[] folderSortTags;
    private int[] itemSortTags;

    private DvDevice device;
    private ConnectionManagerProvider cmProvider;
    private ContentDirectoryProvider cdProvider;
    private OhNetActions ohnet;
    private HTTPContext http;
    private HTTPContext httpIndex;

    private TagValueMap[] tagValueMaps;

    private Set<String> allTags;
    private Map<String, ArrayList<String>> tagUpdates;

    private int testScalable;

    private String getModuleVersion(String resourcePath, String prefix, String suffix) {
        String version = null;
        URL url = getClass().getClassLoader().getResource(resourcePath);
        if (url != null) {
            String url_s = url.toString();
            if (url_s.startsWith("jar:")) {
                int exclamationPos = url_s.indexOf("!", 4);
                if (exclamationPos >= 0) {
                    int slashPos = url_s.lastIndexOf("/", exclamationPos);
                    if (slashPos >= 0) {
                        String filename = url_s.substring(slashPos + 1, exclamationPos);
                        if (filename.startsWith(prefix) && filename.endsWith(suffix)) {
                            version = filename.substring(prefix.length(), filename.length() - suffix.length());
                        }
                    }
                }
            }
        }
        return version;
    }

    private class ServerWatchWait {
        private boolean serverWatchStarted;

        public synchronized void waitForStarted() {
            log.debug("ServerWatchWait: waiting");
            long end = System.currentTimeMillis() + 15000;
            while (!serverWatchStarted) {
                long wait = end - System.currentTimeMillis();
                if (wait <= 0) {
                    break;
                }
                try {
                    wait(wait);
                }
                catch (InterruptedException ex) {
                    Thread.currentThread().interrupt();
                    break;
                }
            }
            log.debug("ServerWatchWait: ready");
        }

        public synchronized void notifyStarted() {
            serverWatchStarted = true;
            notify();
        }
    }

    private void doStart() {
        log.debug("starting LansaLor");
        isStoppingException = false;
        if (started) {
            restarted = true;
        }
        lastEventTime = System.currentTimeMillis();
        moduleVersion = getModuleVersion("com/lansalor/Server.class", "lansalor-", ".jar");
        if (moduleVersion == null || "".equals(moduleVersion)) {
            log.error("LansaLor: module version not available");
        }
        log.debug("LansaLor: module version is " + moduleVersion);
        String propNames = getNameList(PROPERTY_NAMES);
        context.setProperty("propNames", propNames, this);
        String advancedPropNames = getNameList(ADVANCED_PROPERTY_NAMES);
        log.debug("advancedPropNames=" + advancedPropNames);
        if (streamer != null) {
            // add the streamer's properties as "stream.<name>"
            String streamerPropNames = context.getProperty("propNames", streamer);
            int propNamesEnd;
            for (int start = 0; start < streamerPropNames.length(); start = propNamesEnd + 1) {
                propNamesEnd = streamerPropNames.indexOf(',', start);
                if (propNamesEnd == -1) {
                    propNamesEnd = streamerPropNames.length();
                }
                String streamPropName = "stream." + streamerPropNames.substring(start, propNamesEnd);
                if (!"".equals(advancedPropNames)) {
                    advancedPropNames = advancedPropNames + ",";
                }
                advancedPropNames = advancedPropNames + streamPropName;
            }
        }
        context.setProperty("advancedPropNames", advancedPropNames, this);
        WatchActions watch = (WatchActions) context.getService("com.lansalor.lib.WatchService", WatchActions.class);
        RuntimeActions runtime = (RuntimeActions) context.getService("org.midaza.lib.RuntimeService",
                RuntimeActions.class);
        if (runtime.getProperty("watch", "iconDisplay") != null && !started) {
            serverWatchWait = new ServerWatchWait();
        } else {
            serverWatchWait = null;
        }
        String monitorUDN = context.getProperty("monitorUDN", this);
        if (monitorUDN == null) {
            monitorUDN = UUID.randomUUID().toString();
            context.saveLocalProperty("monitorUDN", monitorUDN, this);
        }
        ServerControl control = watch.initServer(this);
        runtime.propertyUpdated("watch", "serverView");
        String displayName = context.getProperty("displayName", this);
        if (displayName == null || "".equals(displayName) || "none".equals(displayName)) {
            String serverName = context.getProperty("serverName", this);
            if (serverName == null || "".equals(serverName)) {
                serverName = "LansaLor";
            }
            String hostName = getHostName();
            displayName = hostName != null ? serverName + "[" + hostName + "]" : serverName;
            context.setLocalProperty("displayName", displayName, this);
        }
        control.setServerDisplayName(displayName);
        if (control.getServerContextName() == null) {
            control.setServerContextName(context.getName());
            control.setServerComponentName(context.getComponentName(this));
            runtime.addEventListener(control);
        }
        String platform;
        if (isWindows()) {
            platform = "Windows";
        } else if (isMacOSX()) {
            platform = "MacOSX";
        } else if (isQNAP()) {
            platform = "QNAP";
        } else if (isSynology()) {
            platform = "Synology";
        } else if (isASUSTOR()) {
            platform = "ASUSTOR";
        } else if (isReadyNAS()) {
            platform = "ReadyNAS";
        } else {
            platform = "Linux";
        }
        context.setLocalProperty("platform", platform, this);
        String udn = context.getProperty("udn", this);
        if (udn != null && !"".equals(udn)) {
            try {
                UUID.fromString(udn);
            } catch (IllegalArgumentException e) {
                log.debug("incorrect format for udn property");
                udn = null;
            }
        }
        if (udn == null || "".equals(udn)) {
            udn = UUID.randomUUID().toString();
            context.saveLocalProperty("udn", udn, this);
        }
        String launchError = context.getLaunchError();
        if (launchError == null) {
            boolean autoUpdate = false;
            if (!started) {
                log.debug("Server: calling checkAutoUpdate");
                autoUpdate = control.checkAutoUpdate();
            }
            if (autoUpdate) {
                log.debug("Server: calling installAutoUpdate");
                boolean installed = control.installAutoUpdate();
                log.debug("Server: installAutoUpdate returned " + installed);
                if (installed) {
                    return;
                }
            } else {
                log.debug("Server: calling checkUpdates");
                control.checkUpdates();
            }
        }
        if (!started && control.isInteractive()) {
            started = true;
        }
        if (ohnetStarted) {
            String lastOhnetPort = ohnetPort;
            String lastOhnetSubnet = ohnetSubnet;
            readOhnetProperties(runtime);
            log.debug("Server: ohnetPort=" + ohnetPort + " lastOhnetPort=" + lastOhnetPort);
            log.debug("Server: ohnetSubnet=" + ohnetSubnet + " lastOhnetSubnet=" + lastOhnetSubnet);
            if (!ohnetPort.equals(lastOhnetPort) || !ohnetSubnet.equals(lastOhnetSubnet)) {
                context.restartService("org.midaza.lib.MonitorService");
            }
        }
        RuntimeEvents monitor = (RuntimeEvents) context.getService("org.midaza.lib.MonitorService",
                RuntimeEvents.class);
        runtime.setProperty("monitor", "udn", monitorUDN);
        runtime.addEventListener(monitor);
        if (!ohnetStarted) {
            readOhnetProperties(runtime);
            ohnetStarted = true;
        }
        log.debug("LansaLor: added monitor as runtime event listener");
        if (!started) {
            started = true;
        }
        LogErrorException serviceError = context.getServiceError("org.midaza.lib.MonitorService");
        if (serviceError != null) {
            throw serviceError;
        }
        if (launchError != null) {
            log.reportError(launchError);
            throw new LaunchErrorException(launchError);
        }
        if (serverWatchWait != null) {
            serverWatchWait.waitForStarted();
        }
        boolean httpRestarted = false;
        if (httpStarted) {
            String lastHTTPPort = httpPort;
            readHTTPPort(runtime);
            log.debug("Server: httpPort=" + httpPort + " lastHTTPPort=" + lastHTTPPort);
            if (!httpPort.equals(lastHTTPPort)) {
                context.restartService("org.midaza.lib.HTTPService");
                httpRestarted = true;
            }
        }
        if (httpIndex == null || httpRestarted) {
            try {
                HTTPContext indexContext = (HTTPContext) context.getService("org.midaza.lib.HTTPService",
                        HTTPContext.class);
                indexContext.setPath("", new IndexRequestHandler(runtime, control, watch, displayName));
                httpIndex = indexContext;
            } finally {
                if (!httpStarted) {
                    readHTTPPort(runtime);
                    httpStarted = true;
                }
            }
        }
        String streamerVersion = null;
        if (streamer != null) {
            streamerVersion = getModuleVersion("com/minimstreamer/Streamer.class", "minimstreamer-", ".jar");
            if (streamerVersion == null || "".equals(streamerVersion)) {
                log.error("LansaLor: module version for MinimStreamer not available");
            }
            log.debug("LansaLor: module version for MinimStreamer is " + streamerVersion);
            GregorianCalendar expiry = new GregorianCalendar(TimeZone.getTimeZone("GMT"), Locale.US);
            expiry.setTimeInMillis(0L);
            if (compareVersion("0.4", streamerVersion) > 0) {
                expiry.set(2014, 6, 1);
            } else if (compareVersion("0.5.100", streamerVersion) > 0) {
                expiry.set(2015, 0, 1);
            } else if (compareVersion("0.5.113", streamerVersion) > 0) {
                expiry.set(2015, 6, 1);
            } else {
                expiry.set(2100, 0, 1);
            }
            long expiryTime = expiry.getTimeInMillis();
            if (log.isDebug()) {
                log.debug("expiry date is " + new Date(expiryTime));
            }
            long currentTime = control.getNetworkTime();
            if (currentTime == 0L) {
                currentTime = System.currentTimeMillis();
                if (log.isDebug()) {
                    log.debug("current system time is " + new Date(currentTime));
                }
            } else if (log.isDebug()) {
                log.debug("current time is " + new Date(currentTime));
            }
            if (currentTime >= expiryTime) {
                log.error("LansaLor: this version of MinimStreamer has expired and must be updated");
            }
        }
        ServerResourceFactory resourceFactory = null;
        urlFactory = null;
        if (streamer != null) {
            resourceFactory = (ServerResourceFactory) context.getPropertyObject("resourceFactory", streamer);
            urlFactory = (ServerURLFactory) context.getPropertyObject("urlFactory", streamer);
            context.setProperty("serverVersion", moduleVersion, streamer);
            context.startComponent(streamer);
        }
        String configFile = context.getSystemProperty(".configFile");
        String lockFileName = configFile + ".lock";
        lockFile = new File(lockFileName);
        try {
            lockFileAccess = new RandomAccessFile(lockFile, "rw");
            fileLock = lockFileAccess.getChannel().tryLock();
            if (fileLock == null) {
                log.error("LansaLor: can't run multiple instances with the same configuration file");
            }
        } catch (IOException e) {
            log.error("LansaLor: error locking config file");
        }
        log.debug("setting initial values for LansaLor");
        indexTagNames = new ArrayList<>();
        indexTagDisplayNames = new ArrayList<>();
        itemTagNames = new ArrayList<>();
        fileTagNames = new ArrayList<>();
        fileTagSort = new ArrayList<>();
        indexTagMap = new HashMap<>();
        fileTagMap = new HashMap<>();
        aliasTagMap = new HashMap<>();
        albumSortTagNames = new ArrayList<>();
        allItems = new ItemList();
        allAlbums = new AlbumList();
        allNonAlbumItems = new ItemList();
        allFolders = new ArrayList<>();
        allFoldersLock = new Object();
        allPlaylists = new ArrayList<>();
        allContainedItems = new ArrayList<>();
        parentFolders = new FolderCharArray();
        parentFolders.put(0, '\uffff');
        siblingFolders = new FolderCharArray();
        childFolders = new FolderCharArray();
        folderCacheStart = new FolderIntArray();
        folderArtLocations = new FolderArtLocations();
        containers = new HashMap<>();
        containersLock = new Object();
        contentsHidden = new ArrayList<>();
        contentsHiddenLock = new Object();
        lastCurrentID = 0;
        contentDirs = new Path[8];
        contentDirFolders = new char[8];
        contextDirs = new HashMap<>();
        contextDirPrefix = new String[8];
        allTags = new HashSet<>();
        tagUpdates = new HashMap<>();
        cachedItem = null;
        cachedFolder = null;
        currentFolder = null;
        dirAlbums = new HashMap<>();
        dirAlbumGroups = new HashMap<>();
        nonAlbumGroups = new HashMap<>();
        dirItemGroups = new HashMap<>();
        nonPictureItems = new ArrayList<>();
        pictureLocations = new HashMap<>();
        dirIndex = 0;
        cachedTagsMatch = 0;
        mergeAlbums = new HashMap<>();
        otherAlbumsSameTitle = new HashMap<>();
        mergeAlbumGroups = new HashMap<>();
        mergeAlbumItemGroups = new HashMap<>();
        cacheVersion = null;
        numAudioFiles = 0;
        streamIDs = new HashSet<>();
        nextKey = 1;
        Locale locale;
        try {
            locale = Locale.getDefault(Locale.Category.FORMAT);
        } catch (Throwable e) {
            locale = Locale.getDefault();
        }
        String language = null;
        try {
            language = locale.getISO3Language();
        } catch (Throwable e) {
            // no language code available
        }
        String minimLang = System.getenv("MINIM_LANG");
        if (minimLang != null && !"".equals(minimLang)) {
            int underscorePos = minimLang.indexOf('_');
            if (underscorePos != -1) {
                minimLang = minimLang.substring(0, underscorePos);
            } else {
                int hyphenPos = minimLang.indexOf('-');
                if (hyphenPos != -1) {
                    minimLang = minimLang.substring(0, hyphenPos);
                }
            }
            if ("no".equals(minimLang)) {
                minimLang = "nor";
            } else if ("da".equals(minimLang)) {
                minimLang = "dan";
            } else if ("sv".equals(minimLang)) {
                minimLang = "swe";
            }
            language = minimLang.toLowerCase();
        }
        log.warning("Language setting is " + (language != null ? "'" + language + "'" : "null"));
        log.warning("Current time is " + new Date().toString() + " in time zone " + TimeZone.getDefault().getID());
        collationTable = Collation.getCollationTable(language);
        alphaChars = Collation.getAlphaChars(language);
        alphaGroupNames = new String[alphaChars.length + 2];
        alphaGroupNames[0] = "#";
        alphaGroupNames[alphaGroupNames.length - 1] = "+";
        for (int i = 0; i < alphaChars.length; i++) {
            alphaGroupNames[i + 1] = Character.toString(alphaChars[i]);
        }
        boolean relaunch = "true".equals(context.getSystemProperty(".relaunch"));
        String contentDirProp = context.getProperty("contentDir", this);
        String lastIndexTags = context.getProperty("lastIndexTags", this);
        if (lastIndexTags == null) {
            lastIndexTags = "";
        }
        ArrayList<String> lastIndexTagList = parseCommaList(lastIndexTags);
        for (int i = 0; i < lastIndexTagList.size(); i++) {
            String tagName = lastIndexTagList.get(i);
            if (tagName.charAt(0) == '+' || tagName.charAt(0) == '-') {
                tagName = tagName.substring(1);
            }
            int colonPos = tagName.indexOf(':');
            if (colonPos >= 0) {
                tagName = tagName.substring(0, colonPos);
            }
            lastIndexTagList.set(i, tagName.trim().toLowerCase());
        }
        String indexTags = context.getProperty("indexTags", this);
        if (indexTags != null && !"".equals(indexTags)) {
            if ("none".equals(indexTags)) {
                indexTags = "";
            }
        } else {
            indexTags = "Artist, Date, Genre, All Artists, Composer, Conductor, Orchestra";
            context.setLocalProperty("indexTags", indexTags, this);
        }
        context.saveProperty("lastIndexTags", indexTags, this);
        String lastItemTags = context.getProperty("lastItemTags", this);
        if (lastItemTags == null) {
            lastItemTags = "";
        }
        ArrayList<String> lastItemTagList = parseCommaList(lastItemTags);
        for (int i = 0; i < lastItemTagList.size(); i++) {
            String tagName = lastItemTagList.get(i);
            if (tagName.charAt(0) == '+' || tagName.charAt(0) == '-') {
                tagName = tagName.substring(1).trim();
            }
            lastItemTagList.set(i, tagName.toLowerCase());
        }
        String itemTags = context.getProperty("itemTags", this);
        if (itemTags == null) {
            itemTags = "";
        }
        context.saveProperty("lastItemTags", itemTags, this);
        String aliasTags = context.getProperty("aliasTags", this);
        if (aliasTags == null) {
            aliasTags = "";
        }
        String configVersion = context.getProperty("configVersion", this);
        if (configVersion == null) {
            configVersion = "0.0.0";
        }
        if ("0.8".compareTo(configVersion) > 0) {
            // copy 'tagUpdates' to 'tagUpdate' for configurations before 0.8
            String tagUpdatesProp = context.getProperty("tagUpdates", this);
            if (tagUpdatesProp != null && !"".equals(tagUpdatesProp) && !"none".equals(tagUpdatesProp)) {
                context.saveProperty("tagUpdate", tagUpdatesProp, this);
            }
        }
        String tagUpdate = context.getProperty("tagUpdate", this);
        if ("".equals(tagUpdate) || "none".equals(tagUpdate)) {
            tagUpdate = null;
        }
        Path tagUpdatePath = null;
        if (tagUpdate != null) {
            try {
                tagUpdatePath = createPath(tagUpdate);
                if (!tagUpdatePath.isAbsolute()) {
                    tagUpdatePath = createPath(configDir, tagUpdate);
                }
            } catch (CreatePathException e) {
                log.error("LansaLor: incorrect filename for property 'tagUpdate'");
            }
        }
        String writeTagChanges = context.getProperty("writeTagChanges", this);
        if ("".equals(writeTagChanges) || "none".equals(writeTagChanges)) {
            writeTagChanges = null;
        }
        if (writeTagChanges != null) {
            try {
                tagChangesLog = createPath(writeTagChanges);
                if (!tagChangesLog.isAbsolute()) {
                    tagChangesLog = createPath(configDir, writeTagChanges);
                }
            } catch (CreatePathException e) {
                log.error("LansaLor: incorrect filename for property 'writeTagChanges'");
            }
        } else {
            tagChangesLog = null;
        }
        if (tagChangesLog != null && tagUpdatePath != null && tagChangesLog.equals(tagUpdatePath)) {
            log.error("LansaLor: can't use the same file for 'tagUpdate' and 'writeTagChanges' properties");
        }
        String showExtrasProp = context.getProperty("showExtras", this);
        if (showExtrasProp != null && !"".equals(showExtrasProp)) {
            if ("true".equalsIgnoreCase(showExtrasProp)) {
                showExtras = true;
            } else if ("false".equalsIgnoreCase(showExtrasProp)) {
                showExtras = false;
            } else {
                log.error("LansaLor: incorrect value for property 'showExtras'");
            }
        } else {
            showExtras = true;
            context.setLocalProperty("showExtras", "true", this);
        }
        log.debug("showExtras is " + (showExtras ? "enabled" : "disabled"));
        String startupScanProp = context.getProperty("startupScan", this);
        boolean startupScan;
        if (startupScanProp != null && !"".equals(startupScanProp)) {
            if ("true".equals(startupScanProp)) {
                startupScan = true;
                doFullRescan = false;
            } else if ("false".equals(startupScanProp)) {
                startupScan = false;
                doFullRescan = false;
            } else if ("full".equals(startupScanProp)) {
                startupScan = true;
                doFullRescan = true;
            } else {
                log.error("LansaLor: incorrect value for property 'startupScan'");
                startupScan = false;
                doFullRescan = false;
            }
        } else {
            startupScan = true;
            doFullRescan = false;
            context.setLocalProperty("startupScan", "true", this);
        }
        log.debug("startupScan is " + (startupScan ? "enabled" : "disabled"));
        boolean relaunchScan = false;
        if (relaunch) {
            String relaunchScanProp = context.getProperty("relaunchScan", this);
            if (relaunchScanProp != null && !"".equals(relaunchScanProp)) {
                if ("true".equals(relaunchScanProp)) {
                    relaunchScan = true;
                } else if ("false".equals(relaunchScanProp)) {
                    relaunchScan = false;
                } else {
                    log.debug("incorrect value for property 'relaunchScan'");
                }
            }
            log.debug("relaunchScan is " + (relaunchScan ? "enabled" : "disabled"));
        }
        context.saveLocalProperty("relaunchScan", "", this);
        if (!restarted) {
            if (relaunch) {
                doScanFiles = relaunchScan;
            } else {
                doScanFiles = startupScan;
            }
        } else {
            String restartScan = context.getProperty("restartScan", this);
            if (restartScan != null && !"".equals(restartScan)) {
                doScanFiles = !"false".equals(restartScan);
                context.setProperty("restartScan", "", this);
                context.setLocalProperty("noScan", "", this);
            } else {
                doScanFiles = true;
            }
            if (!doScanFiles && startupScan && !scanCompleted) {
                doScanFiles = true;
            }
        }
        log.debug("doScanFiles is " + doScanFiles);
        log.debug("doFullRescan is " + doFullRescan);
        noScan = "true".equals(context.getProperty("noScan", this));
        log.debug("noScan is " + (noScan ? "enabled" : "disabled"));
        String writeAllTags = context.getProperty("writeAllTags", this);
        if ("".equals(writeAllTags) || "none".equals(writeAllTags)) {
            writeAllTags = null;
        }
        if (writeAllTags != null) {
            try {
                allTagsFile = createPath(writeAllTags);
                if (!allTagsFile.isAbsolute()) {
                    allTagsFile = createPath(configDir, writeAllTags);
                }
            } catch (CreatePathException e) {
                log.error("LansaLor: incorrect filename for property 'writeAllTags'");
            }
        } else {
            allTagsFile = null;
        }
        if (allTagsFile != null && tagUpdatePath != null && allTagsFile.equals(tagUpdatePath)) {
            log.error("LansaLor: can't use the same file for 'tagUpdate' and 'writeAllTags' properties");
        }
        if (allTagsFile != null && !doScanFiles) {
            allTagsFile = null;
        }
        String mergeFolderAlbumsProp = context.getProperty("mergeFolderAlbums", this);
        if (mergeFolderAlbumsProp != null && !"".equals(mergeFolderAlbumsProp)) {
            if ("true".equals(mergeFolderAlbumsProp)) {
                mergeFolderAlbums = true;
            } else if ("false".equals(mergeFolderAlbumsProp)) {
                mergeFolderAlbums = false;
            } else {
                log.error("LansaLor: incorrect value for property 'mergeFolderAlbums'");
            }
        } else {
            mergeFolderAlbums = false;
            context.setLocalProperty("mergeFolderAlbums", "false", this);
        }
        log.debug("mergeFolderAlbums is " + (mergeFolderAlbums ? "enabled" : "disabled"));
        numericSort = true;
        context.setLocalProperty("numericSort", "true", this);
        log.debug("numericSort is " + (numericSort ? "enabled" : "disabled"));
        String resourceInfoProp = context.getProperty("resourceInfo", this);
        resourceInfo = 0;
        if (resourceInfoProp != null && !"".equals(resourceInfoProp)) {
            try {
                resourceInfo = Integer.parseInt(resourceInfoProp);
                if (resourceInfo <= 0) {
                    log.error("LansaLor: incorrect value for property 'resourceInfo'");
                }
            } catch (NumberFormatException e) {
                log.error("LansaLor: incorrect number format for property 'resourceInfo'");
            }
        }
        log.debug("resourceInfo setting is " + resourceInfo);
        String alphaGroup = context.getProperty("alphaGroup", this);
        if (alphaGroup == null) {
            alphaGroup = "";
        }
        String tagOptionsProp = context.getProperty("tagOptions", this);
        if (tagOptionsProp == null) {
            tagOptionsProp = "";
        }
        String albumSortTagsProp = context.getProperty("albumSortTags", this);
        if ("0.71".compareTo(configVersion) > 0 && !tagOptionsProp.toLowerCase().contains("album.sorttags={")) {
            // move 'albumSortTags' into 'tagOptions'
            String albumSortOption;
            if (albumSortTagsProp != null && !"".equals(albumSortTagsProp)) {
                if ("none".equals(albumSortTagsProp)) {
                    albumSortOption = "Album.sortTags={}";
                } else {
                    albumSortOption = "Album.sortTags={" + albumSortTagsProp + "}";
                }
            } else {
                albumSortOption = "Album.sortTags={Album, Artist}";
            }
            String trimmedOptions = tagOptionsProp.trim();
            if ("".equals(trimmedOptions)) {
                tagOptionsProp = albumSortOption;
            } else if (trimmedOptions.endsWith(",")) {
                tagOptionsProp = trimmedOptions + " " + albumSortOption;
            } else {
                tagOptionsProp = trimmedOptions + ", " + albumSortOption;
            }
            context.saveProperty("tagOptions", tagOptionsProp, this);
        }
        String previousAlbumArtistDisplayRole = context.getProperty("previousAlbumArtistDisplayRole", this);
        String tagCustom = context.getProperty("tagCustom", this);
        String tagFormat = context.getProperty("tagFormat", this);
        String tagValue = context.getProperty("tagValue", this);
        if (tagValue == null) {
            tagValue = "";
        }
        String upnpComposer = context.getProperty("upnpComposer", this);
        String testScalableProp = context.getProperty("testScalable", this);
        if (testScalableProp != null && !"".equals(testScalableProp)) {
            try {
                testScalable = Integer.parseInt(testScalableProp);
                if (testScalable <= 0) {
                    log.error("LansaLor: incorrect value for property 'testScalable'");
                }
            } catch (NumberFormatException e) {
                log.error("LansaLor: incorrect number format for property 'testScalable'");
            }
        }
        String delayStartProp = context.getProperty("delayStart", this);
        int delayStart = 0;
        if (delayStartProp != null && !"".equals(delayStartProp)) {
            try {
                delayStart = Integer.parseInt(delayStartProp);
                if (delayStart < 0) {
                    log.error("LansaLor: incorrect value for property 'delayStart'");
                }
            } catch (NumberFormatException e) {
                log.error("LansaLor: incorrect number format for property 'delayStart'");
            }
        }
        String listViewAlbumsProp = context.getProperty("listViewAlbums", this);
        listViewAlbums = 0;
        if (listViewAlbumsProp != null && !"".equals(listViewAlbumsProp)) {
            try {
                listViewAlbums = Integer.parseInt(listViewAlbumsProp);
                if (listViewAlbums < 0) {
                    log.error("LansaLor: incorrect value for property 'listViewAlbums'");
                }
            } catch (NumberFormatException e) {
                log.error("LansaLor: incorrect number format for property 'listViewAlbums'");
            }
        }
        String updateReminder = context.getProperty("updateReminder", this);
        if (updateReminder != null && !"".equals(updateReminder)) {
            runtime.saveProperty(null, "updateReminder", updateReminder);
            context.saveLocalProperty("updateReminder", "", this);
        }
        control.checkUpdateReminderProperty();
        String systemUpdateIDProp = context.getProperty("systemUpdateID", this);
        if (systemUpdateIDProp != null && !"".equals(systemUpdateIDProp)) {
            try {
                long savedUpdateID = Long.parseLong(systemUpdateIDProp);
                if (savedUpdateID < 0L) {
                    context.saveLocalProperty("systemUpdateID", "", this);
                    log.error("LansaLor: incorrect systemUpdateID value");
                }
                long updateID = savedUpdateID + 1L;
                log.debug("initial systemUpdateID is " + updateID);
                systemUpdateID = (int) (updateID & 0xffffffffL);
                saveSystemUpdateID(updateID);
            } catch (NumberFormatException e) {
                context.saveLocalProperty("systemUpdateID", "", this);
                log.error("LansaLor: incorrect systemUpdateID number format");
            }
        } else {
            systemUpdateID = 0;
            context.saveLocalProperty("systemUpdateID", "0", this);
        }
        // index tag entries: [+|-]name[=autoSelectValue][:displayName]
        ArrayList<Character> indexTagSort = new ArrayList<>();
        ArrayList<String> autoSelectValues = new ArrayList<>();
        int indexTagEnd;
        for (int start = 0; start < indexTags.length(); start = indexTagEnd + 1) {
            indexTagEnd = indexTags.indexOf(',', start);
            if (indexTagEnd == -1) {
                indexTagEnd = indexTags.length();
            }
            String tagName = indexTags.substring(start, indexTagEnd).trim();
            if (!"".equals(tagName)) {
                int colonPos = tagName.indexOf(':');
                String tagDisplayName;
                if (colonPos != -1) {
                    tagDisplayName = tagName.substring(colonPos + 1).trim();
                    tagName = tagName.substring(0, colonPos).trim();
                    if ("".equals(tagDisplayName)) {
                        log.error("LansaLor: missing display name for index tag '" + tagName + "'");
                    }
                } else {
                    tagDisplayName = null;
                }
                String autoSelectValue = null;
                int equalsPos = tagName.indexOf('=');
                if (equalsPos >= 0) {
                    if (equalsPos > 0 && equalsPos < tagName.length() - 1) {
                        autoSelectValue = tagName.substring(equalsPos + 1).trim();
                        tagName = tagName.substring(0, equalsPos).trim();
                    } else {
                        log.error("LansaLor: incorrect syntax for index tag '" + tagName + "'");
                    }
                }
                Character sort;
                if (tagName.charAt(0) == '+') {
                    sort = SORT_ASCENDING;
                    tagName = tagName.substring(1);
                } else if (tagName.charAt(0) == '-') {
                    sort = SORT_DESCENDING;
                    tagName = tagName.substring(1);
                } else if (!"Date".equalsIgnoreCase(tagName) && !"#AudioQuality".equalsIgnoreCase(tagName)
                        && !"#AudioData".equalsIgnoreCase(tagName)) {
                    sort = SORT_ASCENDING;
                } else {
                    sort = SORT_DESCENDING;
                }
                if (tagDisplayName == null) {
                    tagDisplayName = tagName;
                }
                if ("ALBUM ARTIST".equals(tagName) || tagName.charAt(0) == '[') {
                    log.error("LansaLor: invalid index tag name '" + tagName + "'");
                }
                for (int i = 0; i < indexTagNames.size(); i++) {
                    if (tagName.equalsIgnoreCase(indexTagNames.get(i))) {
                        log.error("LansaLor: duplicate index tag name '" + tagName + "'");
                    }
                }
                for (int i = 0; i < indexTagDisplayNames.size(); i++) {
                    if (tagDisplayName.equalsIgnoreCase(indexTagDisplayNames.get(i))) {
                        log.error("LansaLor: duplicate index tag display name '" + tagDisplayName + "'");
                    }
                }
                indexTagNames.add(tagName);
                indexTagDisplayNames.add(tagDisplayName);
                indexTagSort.add(sort);
                autoSelectValues.add(autoSelectValue);
            }
        }
        numIndexTags = indexTagNames.size();
        ArrayList<String> itemTagsPropNames = new ArrayList<>();
        ArrayList<Character> itemTagSort = new ArrayList<>();
        int itemTagEnd;
        for (int start = 0; start < itemTags.length(); start = itemTagEnd + 1) {
            itemTagEnd = itemTags.indexOf(',', start);
            if (itemTagEnd == -1) {
                itemTagEnd = itemTags.length();
            }
            String tagName = itemTags.substring(start, itemTagEnd).trim();
            if (!"".equals(tagName)) {
                Character sort;
                if (tagName.charAt(0) == '+') {
                    sort = SORT_ASCENDING;
                    tagName = tagName.substring(1);
                } else if (tagName.charAt(0) == '-') {
                    sort = SORT_DESCENDING;
                    tagName = tagName.substring(1);
                } else {
                    sort = SORT_ASCENDING;
                }
                if ("ALBUM ARTIST".equals(tagName) || tagName.indexOf('=') >= 0 || tagName.charAt(0) == '[') {
                    log.error("LansaLor: invalid item tag name '" + tagName + "'");
                }
                for (int i = 0; i < indexTagNames.size(); i++) {
                    if (tagName.equalsIgnoreCase(indexTagNames.get(i))) {
                        log.error("LansaLor: item tag name '" + tagName + "' is listed in indexTags");
                    }
                }
                for (int i = 0; i < itemTagsPropNames.size(); i++) {
                    if (tagName.equalsIgnoreCase(itemTagsPropNames.get(i))) {
                        log.error("LansaLor: duplicate item tag name '" + tagName + "'");
                    }
                }
                itemTagsPropNames.add(tagName);
                itemTagSort.add(sort);
            }
        }
        for (int i = 0; i < numIndexTags; i++) {
            String tagName = indexTagNames.get(i);
            fileTagSort.add(indexTagSort.get(i));
            String fileTagName = tagName.toUpperCase();
            if ("ALL ARTISTS".equals(fileTagName)) {
                fileTagName = "ARTIST";
                itemTagNames.add("Artist");
            } else if ("ARTIST".equals(fileTagName)) {
                fileTagName = "[artistIndex]";
                itemTagNames.add(fileTagName);
            } else {
                itemTagNames.add(tagName);
            }
            fileTagNames.add(fileTagName);
        }
        numItemTags = numIndexTags;
        for (int i = 0; i < itemTagsPropNames.size(); i++) {
            String tagName = itemTagsPropNames.get(i);
            String fileTagName = tagName.toUpperCase();
            Character sort = itemTagSort.get(i);
            int fileTagIndex = fileTagNames.indexOf(fileTagName);
            if (fileTagIndex >= 0) {
                if (sort != fileTagSort.get(fileTagIndex)) {
                    log.error("LansaLor: conflicting sort direction for item tag name '" + tagName + "'");
                }
            } else {
                itemTagNames.add(tagName);
                fileTagNames.add(fileTagName);
                fileTagSort.add(sort);
                numItemTags++;
            }
        }
        if (!fileTagNames.contains("ARTIST")) {
            itemTagNames.add("Artist");
            fileTagNames.add("ARTIST");
            fileTagSort.add(Character.valueOf('+'));
            numItemTags++;
        }
        itemTagNames.add("[artistValue]");
        fileTagNames.add("[artistValue]");
        fileTagSort.add(Character.valueOf('+'));
        numItemTags++;
        cachedTags = new Object[numItemTags];
        prevItemTags = null;
        for (int i = 0; i < REQUIRED_FILE_TAGS.length; i++) {
            String tagName = REQUIRED_FILE_TAGS[i];
            if (!fileTagNames.contains(tagName)) {
                fileTagNames.add(tagName);
                fileTagSort.add(Character.valueOf('+'));
            }
        }
        numFileTags = fileTagNames.size();
        for (int i = 0; i < numFileTags; i++) {
            fileTagMap.put(fileTagNames.get(i), i);
        }
        for (int i = 0; i < numIndexTags; i++) {
            indexTagMap.put(indexTagNames.get(i), i);
        }
        ARTISTINDEX_TAG = getFileTagIndex("[artistIndex]");
        ARTISTVALUE_TAG = fileTagMap.get("[artistValue]");
        DATE_TAG = getFileTagIndex("DATE");
        GENRE_TAG = getFileTagIndex("GENRE");
        ALBUMARTIST_TAG = fileTagMap.get("ALBUMARTIST");
        ALBUM_ARTIST_TAG = fileTagMap.get("ALBUM ARTIST");
        ARTIST_TAG = fileTagMap.get("ARTIST");
        TITLE_TAG = fileTagMap.get("TITLE");
        ALBUM_TAG = fileTagMap.get("ALBUM");
        indexTagMap.put("Album", ALBUM_TAG);
        GROUP_TAG = fileTagMap.get("GROUP");
        TRACKNUMBER_TAG = fileTagMap.get("TRACKNUMBER");
        DISCNUMBER_TAG = fileTagMap.get("DISCNUMBER");
        DISCSUBTITLE_TAG = fileTagMap.get("DISCSUBTITLE");
        COMPOSER_TAG = getFileTagIndex("COMPOSER");
        CONDUCTOR_TAG = getFileTagIndex("CONDUCTOR");
        ORCHESTRA_TAG = getFileTagIndex("ORCHESTRA");
        COMMENT_TAG = getFileTagIndex("COMMENT");
        LABEL_TAG = getFileTagIndex("LABEL");
        AUDIOQUALITY_TAG = getFileTagIndex("#AUDIOQUALITY");
        AUDIOFORMAT_TAG = getFileTagIndex("#AUDIOFORMAT");
        AUDIODATA_TAG = getFileTagIndex("#AUDIODATA");
        AUDIOCHANNELS_TAG = getFileTagIndex("#AUDIOCHANNELS");
        AUDIODURATION_TAG = getFileTagIndex("#AUDIODURATION");
        if (log.isDebug()) {
            log.debug("numIndexTags = " + numIndexTags);
            log.debug("numItemTags = " + numItemTags);
            for (int i = 0; i < indexTagNames.size(); i++) {
                log.debug("indexTagNames/" + i + " = " + indexTagNames.get(i));
            }
            for (int i = 0; i < indexTagDisplayNames.size(); i++) {
                log.debug("indexTagDisplayNames/" + i + " = " + indexTagDisplayNames.get(i));
            }
            for (int i = 0; i < itemTagsPropNames.size(); i++) {
                log.debug("itemTagsPropNames/" + i + " = " + itemTagsPropNames.get(i));
            }
            for (int i = 0; i < numFileTags; i++) {
                log.debug("fileTagNames/" + i + " = " + fileTagNames.get(i) + " sort:" + fileTagSort.get(i));
            }
            for (Map.Entry<String, Integer> entry : indexTagMap.entrySet()) {
                log.debug("indexTagMap/" + entry.getKey() + " = " + entry.getValue());
            }
            for (Map.Entry<String, Integer> entry : fileTagMap.entrySet()) {
                log.debug("fileTagMap/" + entry.getKey() + " = " + entry.getValue());
            }
        }
        tagValueMaps = new TagValueMap[numFileTags + 1];
        for (int i = 0; i <= numFileTags; i++) {
            tagValueMaps[i] = new TagValueMap();
        }
        NO_TAG = numFileTags;
        // alias entries: aliasName:tagName
        int aliasTagEnd;
        for (int start = 0; start < aliasTags.length(); start = aliasTagEnd + 1) {
            aliasTagEnd = aliasTags.indexOf(',', start);
            if (aliasTagEnd == -1) {
                aliasTagEnd = aliasTags.length();
            }
            String aliasEntry = aliasTags.substring(start, aliasTagEnd).trim();
            String aliasName = "";
            String targetName = "";
            int colonPos = aliasEntry.indexOf(':');
            if (colonPos > 0) {
                aliasName = aliasEntry.substring(0, colonPos).trim();
                targetName = aliasEntry.substring(colonPos + 1).trim();
            }
            if ("".equals(aliasName) || "".equals(targetName) || aliasName.indexOf('=') >= 0
                    || targetName.indexOf('=') >= 0 || aliasName.charAt(0) == '[' || targetName.charAt(0) == '['
                    || aliasName.charAt(0) == '#' || targetName.charAt(0) == '#') {
                log.error("LansaLor: incorrect syntax for property 'aliasTags'");
            }
            String aliasKey = aliasName.toUpperCase();
            if (!aliasTagMap.containsKey(aliasKey)) {
                aliasTagMap.put(aliasKey, targetName.toUpperCase());
            } else {
                log.error("LansaLor: duplicate alias tag name '" + aliasName + "' in property 'aliasTags'");
            }
        }
        customTag = new boolean[numFileTags + 1];
        customTagLastRule = new int[numFileTags];
        ALBUMARTIST_ERROR = cachedTagValue(NO_TAG, "[albumArtistError]");
        ARTISTVALUE_NONE = cachedTagValue(NO_TAG, "[artistValueNone]");
        SORTVALUE_NONE = cachedTagValue(NO_TAG, "[sortValueNone]");
        autoSelect = new IdentityString[numIndexTags];
        for (int i = 0; i < numIndexTags; i++) {
            String autoSelectValue = autoSelectValues.get(i);
            if (autoSelectValue != null) {
                autoSelect[i] = cachedTagValue(NO_TAG, autoSelectValue);
            }
        }
        specialTag = new boolean[numFileTags];
        specialTag[TRACKNUMBER_TAG] = true;
        specialTag[DISCNUMBER_TAG] = true;
        specialTag[ALBUM_TAG] = true;
        specialTag[GROUP_TAG] = true;
        specialTag[TITLE_TAG] = true;
        specialTag[ALBUMARTIST_TAG] = true;
        specialTag[ALBUM_ARTIST_TAG] = true;
        specialTag[DISCSUBTITLE_TAG] = true;
        if (DATE_TAG != -1) {
            specialTag[DATE_TAG] = true;
        }
        ALBUMS_ALPHA = numFileTags + 1;
        ITEMS_ALPHA = numFileTags + 2;
        FOLDER_ALPHA = numFileTags + 3;
        ALL_ALPHA = numFileTags + 4;
        minAlphaGroups = new int[ALL_ALPHA + 1];
        // alphaGroup entries: name[=minimum]
        int alphaGroupEnd;
        for (int start = 0; start < alphaGroup.length(); start = alphaGroupEnd + 1) {
            alphaGroupEnd = alphaGroup.indexOf(',', start);
            if (alphaGroupEnd == -1) {
                alphaGroupEnd = alphaGroup.length();
            }
            String groupEntry = alphaGroup.substring(start, alphaGroupEnd).trim();
            int equalsPos = groupEntry.indexOf('=');
            String groupName;
            int minGroups;
            if (equalsPos == -1) {
                groupName = groupEntry.trim();
                minGroups = 1;
            } else {
                groupName = groupEntry.substring(0, equalsPos).trim();
                minGroups = -1;
                try {
                    minGroups = Integer.parseInt(groupEntry.substring(equalsPos + 1));
                } catch (NumberFormatException e) {
                    // reported below as an incorrect value
                }
                if (minGroups < 0) {
                    log.error("LansaLor: incorrect value for '" + groupName + "' in property 'alphaGroup'");
                }
            }
            int groupIndex = -1;
            for (int i = 0; i < indexTagNames.size(); i++) {
                if (indexTagNames.get(i).equalsIgnoreCase(groupName)) {
                    groupIndex = i;
                    break;
                }
            }
            if (groupIndex == -1) {
                if ("all".equalsIgnoreCase(groupName) || "[all]".equalsIgnoreCase(groupName)) {
                    groupIndex = ALL_ALPHA;
                } else if ("albums".equalsIgnoreCase(groupName) || "[albums]".equalsIgnoreCase(groupName)) {
                    groupIndex = ALBUMS_ALPHA;
                } else if ("items".equalsIgnoreCase(groupName) || "[items]".equalsIgnoreCase(groupName)) {
                    groupIndex = ITEMS_ALPHA;
                } else if ("folder".equalsIgnoreCase(groupName) || "[folder]".equalsIgnoreCase(groupName)) {
                    groupIndex = FOLDER_ALPHA;
                }
            }
            if (groupIndex == -1) {
                log.error("LansaLor: incorrect name '" + groupName + "' in property 'alphaGroup'");
            }
            if (minAlphaGroups[groupIndex] != 0) {
                log.error("LansaLor: duplicate name '" + groupName + "' in property 'alphaGroup'");
            }
            minAlphaGroups[groupIndex] = minGroups;
        }
        if (minAlphaGroups[ALL_ALPHA] != 0) {
            for (int i = 0; i < ALL_ALPHA; i++) {
                if (minAlphaGroups[i] == 0) {
                    minAlphaGroups[i] = minAlphaGroups[ALL_ALPHA];
                }
            }
        }
        if (tagCustom == null) {
            tagCustom = "";
        }
        String composerRole = null;
        boolean tagCustomChanged = false;
        if ("0.72".compareTo(configVersion) > 0) {
            // replace all composer display role options by a single Composer.displayRole option
            String tagCustomLower = tagCustom.toLowerCase();
            int roleStart = 0;
            int rolePos = tagCustomLower.lastIndexOf("composer.displayrole={");
            if (rolePos >= 0) {
                roleStart = rolePos + 22;
            }
            if (roleStart == 0) {
                int rolesPos = tagCustomLower.lastIndexOf("composer.displayroles={");
                if (rolesPos >= 0) {
                    roleStart = rolesPos + 23;
                }
            }
            if (roleStart > 0) {
                int braceEnd = tagCustomLower.indexOf('}', roleStart);
                if (braceEnd >= roleStart) {
                    composerRole = tagCustom.substring(roleStart, braceEnd);
                }
            }
            if (composerRole == null && upnpComposer != null && !"".equals(upnpComposer)) {
                composerRole = upnpComposer;
            }
            while (true) {
                int optionPos = tagCustomLower.lastIndexOf("composer.displayrole={");
                if (optionPos < 0) {
                    break;
                }
                int valueStart = optionPos + 22;
                int braceEnd = tagCustomLower.indexOf('}', valueStart);
                if (braceEnd < valueStart) {
                    break;
                }
                int commaPos = tagCustomLower.lastIndexOf(',', optionPos - 1);
                if (commaPos >= 0 && "".equals(tagCustomLower.substring(commaPos + 1, optionPos).trim())) {
                    optionPos = commaPos;
                }
                tagCustom = tagCustom.substring(0, optionPos) + tagCustom.substring(braceEnd + 1);
                tagCustomChanged = true;
                tagCustomLower = tagCustom.toLowerCase();
            }
            while (true) {
                int optionPos = tagCustomLower.lastIndexOf("composer.displayroles={");
                if (optionPos < 0) {
                    break;
                }
                int valueStart = optionPos + 23;
                int braceEnd = tagCustomLower.indexOf('}', valueStart);
                if (braceEnd < valueStart) {
                    break;
                }
                int commaPos = tagCustomLower.lastIndexOf(',', optionPos - 1);
                if (commaPos >= 0 && "".equals(tagCustomLower.substring(commaPos + 1, optionPos).trim())) {
                    optionPos = commaPos;
                }
                tagCustom = tagCustom.substring(0, optionPos) + tagCustom.substring(braceEnd + 1);
                tagCustomChanged = true;
                tagCustomLower = tagCustom.toLowerCase();
            }
            if (composerRole != null) {
                String composerOption = "Composer.displayRole={" + composerRole + "}";
                String trimmedCustom = tagCustom.trim();
                if ("".equals(trimmedCustom)) {
                    tagCustom = composerOption;
                } else if (trimmedCustom.endsWith(",")) {
                    tagCustom = trimmedCustom + " " + composerOption;
                } else {
                    tagCustom = trimmedCustom + ", " + composerOption;
                }
                tagCustomChanged = true;
            }
            if (tagCustomChanged) {
                context.saveProperty("tagCustom", tagCustom, this);
                tagCustomChanged = false;
            }
        }
        if (!"true".equals(previousAlbumArtistDisplayRole)) {
            if (!tagCustom.toLowerCase().contains("albumartist.displayrole={")) {
                String albumArtistOption = "AlbumArtist.displayRole={artist}";
                String trimmedCustom = tagCustom.trim();
                if ("".equals(trimmedCustom)) {
                    tagCustom = albumArtistOption;
                } else if (trimmedCustom.endsWith(",")) {
                    tagCustom = trimmedCustom + " " + albumArtistOption;
                } else {
                    tagCustom = trimmedCustom + ", " + albumArtistOption;
                }
                tagCustomChanged = true;
            }
            context.saveProperty("previousAlbumArtistDisplayRole", "true", this);
        }
        if (COMPOSER_TAG != -1 && !lastIndexTagList.contains("composer") && !lastItemTagList.contains("composer")
                && !tagCustom.toLowerCase().contains("composer.displayrole={")) {
            String composerOption = "Composer.displayRole={artist}";
            String trimmedCustom = tagCustom.trim();
            if ("".equals(trimmedCustom)) {
                tagCustom = composerOption;
            } else if (trimmedCustom.endsWith(",")) {
                tagCustom = trimmedCustom + " " + composerOption;
            } else {
                tagCustom = trimmedCustom + ", " + composerOption;
            }
            tagCustomChanged = true;
        }
        if (tagCustomChanged) {
            context.saveProperty("tagCustom", tagCustom, this);
        }
        if ("0.71".compareTo(configVersion) > 0 && tagFormat == null && (CONDUCTOR_TAG != -1 || ORCHESTRA_TAG != -1)) {
            tagFormat = "Artist.displayFormat={$artist" + (ORCHESTRA_TAG != -1 ? "$orchestra" : "")
                    + (CONDUCTOR_TAG != -1 ? "$conductor" : "") + "}";
            context.saveProperty("tagFormat", tagFormat, this);
        }
        if (tagFormat == null) {
            tagFormat = "";
        }
        context.saveProperty("configVersion", moduleVersion, this);
        ALL_TAGS = numFileTags;
        FOLDER_OPTION = numFileTags + 1;
        ITEMS_OPTION = FOLDER_OPTION + 1;
        tagOptions = new TagOptionMap[ITEMS_OPTION + 1];
        displayFormats = new TagValueFormat[numFileTags];
        indexFormats = new TagValueFormat[numIndexTags];
        albumSortTags = null;
        folderSortTags = null;
        itemSortTags = null;
        parseTagOptions(tagOptionsProp, "tagOptions");
        parseTagOptions(tagCustom, "tagCustom");
        parseTagOptions(tagFormat, "tagFormat");
        tagValueRuleList = new ArrayList<>();
        parseTagOptions(tagValue, "tagValue");
        tagValueRules = tagValueRuleList.toArray(new TagValueRule[tagValueRuleList.size()]);
        tagValueRuleList = null;
        // apply options given for all tags to each file tag
        if (tagOptions[ALL_TAGS] != null) {
            for (Map.Entry<String, String> entry : tagOptions[ALL_TAGS].entrySet()) {
                for (int i = 0; i < numFileTags; i++) {
                    parseTagOption(i, null, entry.getKey(), entry.getValue(), null, true);
                }
            }
        }
        ArrayList<Integer> artistRoleList = new ArrayList<>();
        ArrayList<Integer> authorRoleList = new ArrayList<>();
        for (int i = 0; i < numFileTags; i++) {
            TagOptionMap options = tagOptions[i];
            if (options != null) {
                String fileTagName = fileTagNames.get(i);
                for (Map.Entry<String, String> entry : options.entrySet()) {
                    String key = entry.getKey();
                    String value = entry.getValue();
                    if (value != OPTION_DISABLE) {
                        if ("displayFormat".equals(key)) {
                            displayFormats[i] = createTagValueFormat(value, fileTagName + "." + key, null, false);
                        } else if ("indexFormat".equals(key)) {
                            if (i == ARTIST_TAG) {
                                indexFormats[ARTISTINDEX_TAG] = createTagValueFormat(value, fileTagName + "." + key,
                                        null, false);
                            } else {
                                indexFormats[i] = createTagValueFormat(value, fileTagName + "." + key, null, false);
                            }
                        } else if ("displayRole".equals(key)) {
                            parseDisplayRole(i, value, fileTagName + "." + key, artistRoleList, authorRoleList);
                        }
                    }
                }
            }
        }
        artistRoles = toIntArray(artistRoleList);
        authorRoles = toIntArray(authorRoleList);
        // drop option maps that have no enabled options
        for (int i = 0; i < numFileTags; i++) {
            if (tagOptions[i] != null) {
                boolean hasOptions = false;
                for (Map.Entry<String, String> entry : tagOptions[i].entrySet()) {
                    if (!entry.getKey().endsWith("=") && entry.getValue() != OPTION_DISABLE) {
                        hasOptions = true;
                    }
                }
                if (!hasOptions) {
                    tagOptions[i] = null;
                }
            }
        }
        for (int i = 0; i < displayFormats.length; i++) {
            if (displayFormats[i] == null) {
                displayFormats[i] = new TagValueFormat(i);
            }
        }
        if (albumSortTags == null) {
            albumSortTags = new int[2];
            albumSortTags[0] = ALBUM_TAG;
            albumSortTags[1] = ARTIST_TAG;
            albumSortDirection = new char[2];
            albumSortDirection[0] = fileTagSort.get(ALBUM_TAG);
            albumSortDirection[1] = fileTagSort.get(ARTIST_TAG);
        }
        customTagRules = new CustomTagRule[numFileTags][];
        for (int i = 0; i < numFileTags; i++) {
            TagOptionMap options = tagOptions[i];
            if (options != null) {
                ArrayList<CustomTagRule> rules = new ArrayList<>();
                for (Map.Entry<String, String> entry : options.entrySet()) {
                    String key = entry.getKey();
                    String value = entry.getValue();
                    CustomTagRule rule = null;
                    if ("reverseName.".equals(key)) {
                        String optionName = key + value;
                        if (OPTION_ENABLE == options.get(optionName)) {
                            log.debug("adding custom tag rule " + optionName + " for tag " + i);
                            int customType = parseCustomType(value);
                            rule = new CustomTagRuleReverseName(customType);
                        }
                    } else if ("yearOnly.".equals(key)) {
                        String optionName = key + value;
                        if (OPTION_ENABLE == options.get(optionName)) {
                            log.debug("adding custom tag rule " + optionName + " for tag " + i);
                            int customType = parseCustomType(value);
                            rule = new CustomTagRuleYearOnly(customType);
                        }
                    } else if ("yearMonth.".equals(key)) {
                        String optionName = key + value;
                        if (OPTION_ENABLE == options.get(optionName)) {
                            log.debug("adding custom tag rule " + optionName + " for tag " + i);
                            int customType = parseCustomType(value);
                            rule = new CustomTagRuleYearMonth(customType);
                        }
                    } else if ("decade.".equals(key)) {
                        String optionName = key + value;
                        if (OPTION_ENABLE == options.get(optionName)) {
                            log.debug("adding custom tag rule " + optionName + " for tag " + i);
                            int customType = parseCustomType(value);
                            rule = new CustomTagRuleDecade(customType);
                        }
                    } else if ("ignore.".equals(key)) {
                        String optionName = key + value;
                        String ignoreList = options.get(optionName);
                        if (OPTION_DISABLE != ignoreList) {
                            ArrayList<String> ignoreNames = parseCommaList(ignoreList);
                            if (ignoreNames.size() > 0) {
                                log.debug("adding custom tag rule " + optionName + " for tag " + i);
                                int customType = parseCustomType(value);
                                rule = new CustomTagRuleIgnore(customType, ignoreNames);
                            }
                        }
                    }
                    if (rule != null) {
                        rules.add(rule);
                    }
                }
                if (rules.size() > 0) {
                    customTagRules[i] = rules.toArray(new CustomTagRule[rules.size()]);
                }
            }
        }
        try {
            context.componentStarted(this);
        } catch (ActionException e) {
            if (!(e.getCause() instanceof InterruptedException)) {
                throw new LogErrorException(e);
            }
            log.error("LansaLor: startup thread interrupted");
        }
        if (delayStart > 0 && !restarted && !relaunch) {
            // the delay is not counted as time since the last event
            long elapsed = System.currentTimeMillis() - lastEventTime;
            try {
                Thread.sleep(delayStart * 1000);
            } catch (InterruptedException e) {
                log.error("LansaLor: startup thread interrupted");
            }
            lastEventTime = System.currentTimeMillis() - elapsed;
        }
        String[] contentDirNames = new String[8];
        numContentDirs = 0;
        if (contentDirProp != null && !"".equals(contentDirProp)) {
            // one content directory per line
            int lineEnd;
            for (int start = 0; start < contentDirProp.length(); start = lineEnd + 1) {
                lineEnd = contentDirProp.indexOf('\n', start);
                if (lineEnd == -1) {
                    lineEnd = contentDirProp.length();
                }
                if (start != lineEnd) {
                    if (numContentDirs == 8) {
                        log.error("LansaLor: can't have more than 8 content directories");
                    }
                    String dirName = contentDirProp.substring(start, lineEnd).trim();
                    Path dirPath = checkUserContentDirName(dirName);
                    String contentDirName = getContentDirName(dirPath);
                    if (contentDirName == null) {
                        log.error("LansaLor: content directory has no name: " + dirName);
                    }
                    for (int i = 0; i < numContentDirs; i++) {
                        if (checkContentDirNameConflict(contentDirNames[i], contentDirName)) {
                            log.error("LansaLor: content directory name conflict: " + contentDirName);
                        }
                    }
                    log.debug("adding content directory " + dirName);
                    contentDirNames[numContentDirs] = contentDirName;
                    contentDirs[numContentDirs++] = dirPath;
                    contextDirs.put(contentDirName, dirPath);
                }
            }
        } else {
            File selectedDir = control.getContentDir();
            checkStopping();
            if (selectedDir == null) {
                log.error("LansaLor: no content directory selected");
            } else {
                Path dirPath = checkUserContentDirName(selectedDir.getPath());
                String contentDirName = getContentDirName(dirPath);
                if (contentDirName == null) {
                    log.error("LansaLor: content directory has no name: " + selectedDir.getPath());
                }
                String dirName = PathUtil.toString(dirPath);
                log.debug("setting content directory " + dirName);
                context.saveLocalProperty("contentDir", dirName, this);
                contentDirNames[numContentDirs] = contentDirName;
                contentDirs[numContentDirs++] = dirPath;
                contextDirs.put(contentDirName, dirPath);
            }
        }
        cacheFiles = new Path[numContentDirs];
        cacheData = new RandomAccessFile[numContentDirs];
        cacheDataLock = new Object[numContentDirs];
        allCacheItems = new CacheItems[numContentDirs];
        String componentName = context.getComponentName(this);
        http = (HTTPContext) context.getService("org.midaza.lib.HTTPService", HTTPContext.class);
        http.setPath(componentName, new ServerRequestHandler(this, contextDirs, http, resourceFactory, streamerVersion, log));
        for (int i = 0; i < numContentDirs; i++) {
            contextDirPrefix[i] = componentName + "/*/" + HTTPContext.urlEncodePath(contentDirNames[i] + "/", '*');
            cacheDataLock[i] = new Object();
        }
        if (streamer != null) {
            http.setPath("minimstreamer", new StreamerRequestHandler());
        }
        if (tagUpdatePath != null) {
            getTagUpdates(tagUpdatePath);
        }
        if (tagChangesLog != null && !tagUpdates.isEmpty()) {
            try {
                log.debug("Opening tag changes log file " + PathUtil.toString(tagChangesLog));
                OutputStream stream = Files.newOutputStream(tagChangesLog);
                tagWriter = new BufferedWriter(new OutputStreamWriter(stream, UTF8_CHARSET));
            } catch (IOException e) {
                try {
                    if (tagWriter != null) {
                        try {
                            tagWriter.close();
                        } catch (IOException closeEx) {
                            // ignored
                        }
                        tagWriter = null;
                    }
                } finally {
                    checkStopping();
                    log.errorEx("LansaLor: error opening tag changes log file " + PathUtil.toString(tagChangesLog),
                            e);
                }
            }
        }
        if (resourceInfo > 0) {
            printResourceInfo("properties processed");
        }
        if (numContentDirs > 1) {
            log.trace("childFolders[0] = 1");
            childFolders.put(0, '\u0001');
            allFolders.add(cachedTagValue(NO_TAG, "contentDirs"));
        }
        updateTagsContext = new UpdateTagsContext();
        try {
            for (int i = 0; i < numContentDirs; i++) {
                contentDirIndex = i;
                contentDir = contentDirs[i];
                contentDirURI = contentDir.toUri();
                readFiles(contentDirNames[i]);
            }
        } finally {
            updateTagsContext = null;
            try {
                if (tagWriter != null) {
                    try {
                        tagWriter.close();
                    } catch (IOException e) {
                        if (!isStoppingException) {
                            checkStopping();
                            log.errorEx("LansaLor: error closing tag changes log file "
                                    + PathUtil.toString(tagChangesLog), e);
                        }
                    }
                    tagWriter = null;
                }
            } finally {
                if (tagChangesLog != null && !tagUpdates.isEmpty()) {
                    log.debug("Forcing sync for tag changes log file " + PathUtil.toString(tagChangesLog));
                    FileChannel channel = null;
                    try {
                        channel = FileChannel.open(tagChangesLog, StandardOpenOption.WRITE);
                        channel.force(true);
                    } catch (IOException e) {
                        log.debug("Unable to force sync for tag changes log file " + PathUtil.toString(tagChangesLog));
                    } finally {
                        if (channel != null) {
                            try {
                                channel.close();
                            } catch (IOException e) {
                                // ignored
                            }
                        }
                    }
                }
            }
        }
        scanCompleted = true;
        if (resourceInfo > 0) {
            printResourceInfo("processed all audio files");
        }
        constructMergedAlbums();
        if (resourceInfo > 0) {
            printResourceInfo("merged albums constructed");
        }
        log.debug("Finished scanning audio files");
        if (allTagsFile != null) {
            BufferedWriter writer = null;
            try {
                log.debug("Opening all tags output file " + PathUtil.toString(allTagsFile));
                OutputStream stream = Files.newOutputStream(allTagsFile);
                writer = new BufferedWriter(new OutputStreamWriter(stream, UTF8_CHARSET));
            } catch (IOException e) {
                try {
                    if (writer != null) {
                        try {
                            writer.close();
                        } catch (IOException closeEx) {
                            // ignored
                        }
                    }
                } finally {
                    checkStopping();
                    log.errorEx("LansaLor: error opening all tags output file " + PathUtil.toString(allTagsFile),
                            e);
                }
            }
            ArrayList<String> allTagList = new ArrayList<>(allTags);
            Collections.sort(allTagList);
            try {
                try {
                    for (int i = 0; i < allTagList.size(); i++) {
                        writer.write(allTagList.get(i));
                        writer.newLine();
                    }
                } catch (IOException e) {
                    try {
                        writer.close();
                    } catch (IOException closeEx) {
                        // ignored
                    }
                    writer = null;
                    checkStopping();
                    log.errorEx("LansaLor: error writing all tags output file "
                            + PathUtil.toString(allTagsFile), e);
                }
            } finally {
                try {
                    if (writer != null) {
                        try {
                            writer.close();
                        } catch (IOException e) {
                            if (!isStoppingException) {
                                checkStopping();
                                log.errorEx("LansaLor: error closing all tags output file "
                                        + PathUtil.toString(allTagsFile), e);
                            }
                        }
                    }
                } finally {
                    log.debug("Forcing sync for all tags output file " + PathUtil.toString(allTagsFile));
                    FileChannel channel = null;
                    try {
                        channel = FileChannel.open(allTagsFile, StandardOpenOption.WRITE);
                        channel.force(true);
                    } catch (IOException e) {
                        log.debug("Unable to force sync for all tags output file " + PathUtil.toString(allTagsFile));
                    } finally {
                        if (channel != null) {
                            try {
                                channel.close();
                            } catch (IOException e) {
                                // ignored
                            }
                        }
                    }
                }
            }
        }
        log.debug("tags matched and cached: " + cachedTagsMatch);
        if (resourceInfo > 0) {
            printResourceInfo("tags matched and cached");
        }
        for (int i = 0; i < allPlaylists.size(); i++) {
            Playlist playlist = allPlaylists.get(i);
            playlist.readEntries();
            playlist.resolveItems();
        }
        log.debug("resolved playlist items");
        if (resourceInfo > 0) {
            printResourceInfo("resolved playlist items");
        }
        Collections.sort(allPlaylists);
        for (int i = 0; i < allPlaylists.size(); i++) {
            allPlaylists.get(i).setKey(i);
        }
        allItems.sortItems(ITEM_LIST_COMPARATOR);
        for (int i = 0; i < allItems.size(); i++) {
            allItems.get(i).setKey(i);
        }
        allAlbums.sortAlbums();
        for (int i = 0; i < allAlbums.size(); i++) {
            ((CompleteAlbum) allAlbums.get(i)).setKey(i);
        }
        rootContainer = new TagContainer("root", "0", "-1", new NullFilter(), allPlaylists, allItems, new FilterChain());
        // release data only needed while scanning
        tagValueMaps = null;
        aliasTagMap = null;
        albumSortTagNames = null;
        contentDir = null;
        contentDirURI = null;
        contextDirs = null;
        allTags = null;
        customTagRules = null;
        tagUpdates = null;
        inCache = null;
        outCache = null;
        outCacheTemp = null;
        cachedItem = null;
        cachedFolder = null;
        currentFolder = null;
        cachedTags = null;
        dirAlbums = null;
        dirAlbumGroups = null;
        nonAlbumGroups = null;
        dirItemGroups = null;
        nonPictureItems = null;
        cacheVersion = null;
        streamIDs = null;
        if (resourceInfo > 0) {
            printResourceInfo("root container created");
        }
        ohnet = (OhNetActions) context.getService("org.midaza.lib.OhNetService", OhNetActions.class);
        IDvDeviceFactory deviceFactory = ohnet.createDeviceFactory();
        log.debug("Creating UPnP MediaServer device " + udn);
        device = deviceFactory.createDeviceStandard(udn, new ResourceManager());
        ohnet.disposeDeviceFactory(deviceFactory);
        device.setAttribute("Upnp.Domain", "upnp.org");
        device.setAttribute("Upnp.Type", "MediaServer");
        device.setAttribute("Upnp.Version", "1");
        device.setAttribute("Upnp.FriendlyName", displayName);
        device.setAttribute("Upnp.Manufacturer", "media-vendor.example");
        device.setAttribute("Upnp.ModelName", "LansaLor");
        String resourcePath = "/" + udn + "/Upnp/resource/";
        String iconList = "<iconList><icon><mimetype>image/png</mimetype><width>120</width><height>120</height><depth>24</depth><url>"
                + resourcePath + "minimicon-120.png</url></icon>"
                + "<icon><mimetype>image/png</mimetype><width>48</width><height>48</height><depth>24</depth>"
                + "<url>" + resourcePath + "minimicon-48.png</url></icon>"
                + "<icon><mimetype>image/jpeg</mimetype><width>120</width><height>120</height><depth>24</depth>"
                + "<url>" + resourcePath + "minimicon-120.jpg</url></icon>"
                + "<icon><mimetype>image/jpeg</mimetype><width>48</width><height>48</height><depth>24</depth>"
                + "<url>" + resourcePath + "minimicon-48.jpg</url></icon></iconList>";
        device.setAttribute("Upnp.DeviceXmlExtension", iconList);
        cmProvider = new ConnectionManagerProvider(device);
        cdProvider = new ContentDirectoryProvider(device);
        device.setEnabled();
    }
}
