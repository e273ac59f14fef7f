package com.lansalor;

import com.lansalor.lib.ServerControl;
import com.lansalor.lib.ServerView;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.URI;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.midaza.Component;
import org.midaza.Context;
import org.midaza.Log;
import org.midaza.LogErrorException;
import org.midaza.PropertyCallback;
import org.midaza.RuntimeActions;
import org.midaza.RuntimeEvents;
import org.midaza.lib.HTTPContext;
import org.midaza.lib.OhNetActions;
import org.solnonix.net.device.DvDevice;
import org.solnonix.net.device.IDvDeviceFactory;

public class Server implements Component, PropertyCallback
{
    private static final String[] PROPERTY_NAMES = {
        "aliasTags",
        "alphaGroup",
        "contentDir",
        "displayName",
        "indexTags",
        "itemTags",
        "listViewAlbums",
        "mergeFolderAlbums",
        "tagOptions",
        "tagValue",
    };

    private static final String[] REQUIRED_FILE_TAGS = 
        new String[] {
            "ALBUMARTIST",
            "ALBUM ARTIST",
            "TITLE",
            "ALBUM",
            "GROUP",
            "TRACKNUMBER",
            "DISCNUMBER",
            "DISCSUBTITLE",
        };
    
    // distinct instances so that option values can be compared by identity
    private static final String OPTION_ENABLE = new String("+");
    private static final String OPTION_DISABLE = new String("-");

    private static final Character SORT_ASCENDING = '+';
    private static final Character SORT_DESCENDING = '-';

    public static final Charset UTF8_CHARSET = Charset.forName("UTF-8");

    private static int[] collationTable;
    private static char[] alphaChars;

    private int ARTISTINDEX_TAG;
    private int ARTISTVALUE_TAG;

    private int DATE_TAG;
    private int GENRE_TAG;
    
    private int ALBUMARTIST_TAG;  // the "ALBUMARTIST" tag
    private int ALBUM_ARTIST_TAG; // the "ALBUM ARTIST" tag
    private int ARTIST_TAG;       // the "ARTIST" tag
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
    private ArrayList<String> itemTagNames;
    private ArrayList<String> fileTagNames;
    private ArrayList<Character> fileTagSort;       // sort order of each file tag
    private int numIndexTags;
    private int numItemTags;
    private int numFileTags;
    private Map<String, Integer> indexTagMap;       // index tags, plus "Album"
    private Map<String, Integer> fileTagMap;
    private Map<String, String> aliasTagMap;
    private ArrayList<String> albumSortTagNames;

    private int[] albumSortTags;
    private int[] folderSortTags;

    private CustomTagRule[][] customTagRules;

    private CacheItems[] allCacheItems;

    private ArrayList<Item> allItems;
    private ArrayList<Album> allAlbums;
    private ArrayList<Item> allNonAlbumItems;
    private ArrayList<IdentityString> allFolders;
    private ArrayList<Playlist> allPlaylists;
    private FolderCharArray parentFolders;      // index of parent folder
    private FolderCharArray siblingFolders;     // index of next sibling folder
    private FolderCharArray childFolders;       // index of first child folder
    private FolderIntArray folderCacheStart;
    private FolderArtLocations folderArtLocations;

    private Map<String, Container<? extends Contained>> containers;
    private Object containersLock;
    private Map<String, ContainerState> savedState;
    private Object savedStateLock;

    private TagContainer rootContainer;

    private int numContentDirs;
    private File[] contentDirs;
    private char[] contentDirFolders;
    private Map<String, File> contextDirs;
    private String[] contextDirPrefix;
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
    private BufferedWriter tagWriter;           // writer for tag changes
    private File inCache;
    private File outCache;
    private File outCacheTemp;
    private File[] cacheFiles;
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

    private long systemUpdateID;

    
    private void doStart()
    {
        log.debug("starting LansaLor");
        
        lastEventTime = System.currentTimeMillis();

        moduleVersion = null;
        URL versionURL = getClass().getClassLoader().getResource("com/lansalor/Server.class");
        if (versionURL != null) {
            String url = versionURL.toString();
            if (url.startsWith("jar:")) {
                int end = url.indexOf("!", 4);
                if (end >= 0) {
                    int start = url.lastIndexOf("/", end);
                    if (start >= 0) {
                        String module = url.substring(start + 1, end);
                        if (module.startsWith("lansalor-") && module.endsWith(".jar")) {
                            moduleVersion = module.substring("lansalor-".length(), module.length() - 4);
                        }
                    }
                }
            }
        }
        if ((moduleVersion == null) || "".equals(moduleVersion)) {
            log.error("LansaLor: module version not available");
        }

        log.debug("LansaLor: module version is " + moduleVersion);

        String propNames = getNameList(PROPERTY_NAMES);
        context.setProperty("propNames", propNames, this);

        String advancedPropNames = getNameList(ADVANCED_PROPERTY_NAMES);
        log.debug("advancedPropNames=" + advancedPropNames);

        if (streamer != null) {
            String streamerPropNames = context.getProperty("propNames", streamer);
            int pos = 0, nextPos;
            while (pos < streamerPropNames.length()) {
                nextPos = streamerPropNames.indexOf(',', pos);
                if (nextPos == -1) {
                    nextPos = streamerPropNames.length();
                }
                String propertyName = "stream." + streamerPropNames.substring(pos, nextPos);
                if (! "".equals(advancedPropNames)) {
                    advancedPropNames += ",";
                }
                advancedPropNames += propertyName;
                pos = nextPos + 1;
            }
        }
        context.setProperty("advancedPropNames", advancedPropNames, this);

        control = null;
        RuntimeActions actions = null;
        control = (ServerControl) context.getService("com.lansalor.WatchService", ServerControl.class);

        // if I own the WatchService, give it a description, and tell it that it's alive
        if (control.getServerContextName() == null) {
            control.setServerContextName(context.getName());
            control.setServerComponentName(context.getComponentName(this));
            actions = (RuntimeActions) context.getService("org.midaza.lib.RuntimeService", RuntimeActions.class);
            actions.addEventListener(control);
            control.componentStarting(context.getComponentName(this), getClass().getName(), context.getName());
        }

        ServerView view = control.getView();

        if (view.isInteractive()) {
            keepAlive = true;
        }

        if (actions == null) {
            actions = (RuntimeActions) context.getService("org.midaza.lib.RuntimeService", RuntimeActions.class);
        }

        if (ohnetStarted) {
            String lastOhnetPort = ohnetPort;
            String lastOhnetSubnet = ohnetSubnet;
            
            readOhnetProperties(actions);
            
            log.debug("Server: ohnetPort=" + ohnetPort + " lastOhnetPort=" + lastOhnetPort);
            log.debug("Server: ohnetSubnet=" + ohnetSubnet + " lastOhnetSubnet=" + lastOhnetSubnet);
            if (! ohnetPort.equals(lastOhnetPort) || ! ohnetSubnet.equals(lastOhnetSubnet)) {
                context.restartService("org.midaza.lib.MonitorService");
            }
        }

        RuntimeEvents monitor = (RuntimeEvents) context.getService("org.midaza.lib.MonitorService", RuntimeEvents.class);
        boolean listenerAdded = actions.addEventListener(monitor);

        if (! ohnetStarted) {
            readOhnetProperties(actions);
            ohnetStarted = true;
        }

        log.debug("LansaLor: added monitor as runtime event listener");

        if (listenerAdded) {
            monitor.componentStarting(context.getComponentName(this), getClass().getName(), context.getName());
        }

        keepAlive = true;

        LogErrorException serviceError = context.getServiceError("org.midaza.lib.MonitorService");
        if (serviceError != null) {
            throw serviceError;
        }

        String launchError = context.getLaunchError();
        if (launchError != null) {
            log.error(launchError);
        }

        if (httpIndex == null) {
            HTTPContext http = (HTTPContext) context.getService("org.midaza.lib.HTTPService", HTTPContext.class);
            http.setPath("", new IndexRequestHandler(view.isInteractive()));
            httpIndex = http;
        }

        String configFile = context.getSystemProperty(".configFile");
        String configLockFile = configFile + ".lock";
        lockFile = new File(configLockFile);
        try {
            lockFileAccess = new RandomAccessFile(lockFile, "rw");
            fileLock = lockFileAccess.getChannel().tryLock();
            if (fileLock == null) {
                log.error("LansaLor: can't run multiple instances with the same configuration file");
            }
        }
        catch (IOException e1) {
            log.error("LansaLor: error locking config file");
        }

        log.debug("setting initial values for LansaLor");

        ITEMS_UNSORTED = new Group(null);
        ALBUMS_UNSORTED = new CompleteAlbum(null);

        indexTagNames = new ArrayList<String>();
        indexTagDisplayNames = new ArrayList<String>();
        itemTagNames = new ArrayList<String>();
        fileTagNames = new ArrayList<String>();
        fileTagSort = new ArrayList<Character>();
        indexTagMap = new HashMap<String, Integer>();
        fileTagMap = new HashMap<String, Integer>();
        aliasTagMap = new HashMap<String, String>();
        albumSortTagNames = new ArrayList<String>();
        
        allItems = new ArrayList<Item>();
        allAlbums = new ArrayList<Album>();
        allNonAlbumItems = new ArrayList<Item>();
        allFolders = new ArrayList<IdentityString>();
        allPlaylists = new ArrayList<Playlist>();
        parentFolders = new FolderCharArray();
        parentFolders.put(0, (char) -1);
        siblingFolders = new FolderCharArray();
        childFolders = new FolderCharArray();
        folderCacheStart = new FolderIntArray();
        folderArtLocations = new FolderArtLocations();

        containers = new HashMap<String, Container<? extends Contained>>();
        containersLock = new Object();

        savedState = new HashMap<String, ContainerState>();
        savedStateLock = new Object();

        contentDirs = new File[8];
        contentDirFolders = new char[8];
        contextDirs = new HashMap<String, File>();
        contextDirPrefix = new String[8];

        allTags = new HashSet<String>();
        tagUpdates = new HashMap<String, ArrayList<String>>();

        cachedItem = null;
        cachedFolder = null;
        currentFolder = null;

        dirAlbums = new HashMap<IdentityString, CompleteAlbum>();
        dirAlbumGroups = new HashMap<CompleteAlbum, Map<IdentityString, Group>>();
        nonAlbumGroups = new HashMap<IdentityString, Group>();
        dirItemGroups = new HashMap<>();
        nonPictureItems = new ArrayList<>();
        pictureLocations = new HashMap<>();

        systemUpdateID = 0;

        dirIndex = 0;

        cachedTagsMatch = 0;
        mergeAlbums = new HashMap<>();
        otherAlbumsSameTitle = new HashMap<>();
        mergeAlbumGroups = new HashMap<>();
        mergeAlbumItemGroups = new HashMap<>();

        cacheVersion = null;
        numAudioFiles = 0;
        urlFactory = null;

        streamIDs = new HashSet<>();

        String language = null;
        Locale currentLocale = null;
        try {
            Locale.Category cat = Locale.Category.FORMAT;
            currentLocale = Locale.getDefault(cat);
        } catch (Throwable e) {
            currentLocale = Locale.getDefault();
        }
        try {
            language = currentLocale.getISO3Language();
        } catch (Throwable e) {
            // language is not supported
        }
        String osLanguage = System.getenv("MINIM_LANG");
        if ((osLanguage != null) && !"".equals(osLanguage)) {
            int pos = osLanguage.indexOf('_');
            if (pos != -1) {
                osLanguage = osLanguage.substring(0, pos);
            }
            else {
                pos = osLanguage.indexOf('-');
                if (pos != -1) {
                    osLanguage = osLanguage.substring(0, pos);
                }
            }
            if ("no".equals(osLanguage)) {
                osLanguage = "nor";
            }
            else if ("da".equals(osLanguage)) {
                osLanguage = "dan";
            }
            else if ("sv".equals(osLanguage)) {
                osLanguage = "swe";
            }
            language = osLanguage.toLowerCase();
        }
        log.warning("Language setting is " + ((language != null) ? ("'" + language + "'") : "null"));
        collationTable = Collation.getCollationTable(language);
        alphaChars = Collation.getAlphaChars(language);

        boolean relaunch = "true".equals(context.getSystemProperty(".relaunch"));

        String displayName = context.getProperty("displayName", this);
        if ((displayName == null) || ("".equals(displayName))  || ("none".equals(displayName))) {
            String hostName = null;
            try {
                hostName = InetAddress.getLocalHost().getHostName();
            }
            catch (IOException e2) {
                // some unexpected error, so just use the constant name
            }
            displayName = ((hostName != null) ? ("LansaLor[" + hostName + "]") : "LansaLor");
            context.setLocalProperty("displayName", displayName, this);
        }
        control.setServerDisplayName(displayName);

        String contentDirPropValue = context.getProperty("contentDir", this);

        // previous index tags, without sort prefix or display name
        String lastIndexTags = context.getProperty("lastIndexTags", this);
        if (lastIndexTags == null) {
            lastIndexTags = "";
        }
        ArrayList<String> previousIndexTagNames = parseCommaList(lastIndexTags);
        for (int i = 0; i < previousIndexTagNames.size(); i++) {
            String tag = previousIndexTagNames.get(i);
            if ((tag.charAt(0) == '+') || (tag.charAt(0) == '-')) {
                tag = tag.substring(1);
            }
            int pos = tag.indexOf(':');
            if (pos >= 0) {
                tag = tag.substring(0, pos);
            }
            previousIndexTagNames.set(i, tag.trim().toLowerCase());
        }

        String indexTags = context.getProperty("indexTags", this);
        if ((indexTags == null) || "".equals(indexTags)) {
            indexTags = "Artist, Date, Genre, All Artists, Composer, Conductor, Orchestra";
            context.setLocalProperty("indexTags", indexTags, this);
        }
        else if ("none".equals(indexTags)) {
            indexTags = "";
        }
        context.saveProperty("lastIndexTags", indexTags, this);  // for comparison next time in case of change  

        // previous item tags, without sort prefix
        String lastItemTags = context.getProperty("lastItemTags", this);
        if (lastItemTags == null) {
            lastItemTags = "";
        }
        ArrayList<String> previousItemTagNames = parseCommaList(lastItemTags);
        for (int i = 0; i < previousItemTagNames.size(); i++) {
            String tag = previousItemTagNames.get(i);
            if ((tag.charAt(0) == '+') || (tag.charAt(0) == '-')) {
                tag = tag.substring(1).trim();
            }
            previousItemTagNames.set(i, tag.toLowerCase());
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

        String configVersionPropValue = context.getProperty("configVersion", this);
        if (configVersionPropValue == null) {
            configVersionPropValue = "0.0.0";
        }

        if ("0.8".compareTo(configVersionPropValue) > 0) {
            String tagUpdatesPropValue = context.getProperty("tagUpdates", this);
            if ((tagUpdatesPropValue != null) && (!"".equals(tagUpdatesPropValue)) && (!"none".equals(tagUpdatesPropValue))) {
                context.saveProperty("tagUpdate", tagUpdatesPropValue, this);
            }
        }
        
        String tagUpdate = context.getProperty("tagUpdate", this);
        if ("".equals(tagUpdate) || "none".equals(tagUpdate)) {
            tagUpdate = null;
        }

        File tagUpdateFile = null;
        if (tagUpdate != null) {
            tagUpdateFile = new File(tagUpdate);
            if (! tagUpdateFile.isAbsolute()) {
                tagUpdateFile = new File(configDir, tagUpdate);
            }
        }

        String writeTagChanges = context.getProperty("writeTagChanges", this);
        if ("".equals(writeTagChanges) || "none".equals(writeTagChanges)) {
            writeTagChanges = null;
        }
        if (writeTagChanges != null) {
            tagChangesLog = new File(writeTagChanges);
            if (! tagChangesLog.isAbsolute()) {
                tagChangesLog = new File(configDir, writeTagChanges);
            }
        }
        else {
            tagChangesLog = null;
        }

        if ((tagChangesLog != null) && (tagUpdateFile != null) && tagChangesLog.equals(tagUpdateFile)) {
            log.error("LansaLor: can't use the same file for \"tagUpdates\" and \"writeTagChanges\" properties");
        }

        String writeAllTags = context.getProperty("writeAllTags", this);
        if ("".equals(writeAllTags) || "none".equals(writeAllTags)) {
            writeAllTags = null;
        }
        if (writeAllTags != null) {
            allTagsFile = new File(writeAllTags);
            if (! allTagsFile.isAbsolute()) {
                allTagsFile = new File(configDir, writeAllTags);
            }
        }
        else {
            allTagsFile = null;
        }

        if ((allTagsFile != null) && (tagUpdateFile != null) && allTagsFile.equals(tagUpdateFile)) {
            log.error("LansaLor: can't use the same file for \"tagUpdates\" and \"writeAllTags\" properties");
        }

        String showExtrasPropValue = context.getProperty("showExtras", this);
        if ((showExtrasPropValue == null) || ("".equals(showExtrasPropValue))) {
            showExtras = true;
            context.setLocalProperty("showExtras", "true", this);
        }
        else if ("true".equals(showExtrasPropValue)) {
            showExtras = true;
        }
        else if ("false".equals(showExtrasPropValue)) {
            showExtras = false;
        }
        else {
            log.error("LansaLor: incorrect value for property 'showExtras'");
        }
        log.debug("showExtras is " + (showExtras ? "enabled" : "disabled"));

        String startupScanValue = context.getProperty("startupScan", this);
        boolean scanOnStart = false;
        boolean fullRescan = false;
        if ((startupScanValue == null) || ("".equals(startupScanValue))) {
            scanOnStart = true;
            context.setLocalProperty("startupScan", "true", this);
        }
        else if ("true".equals(startupScanValue)) {
            scanOnStart = true;
        }
        else if ("false".equals(startupScanValue)) {
            scanOnStart = false;
        }
        else if ("full".equals(startupScanValue)) {
            scanOnStart = true;
            fullRescan = true;
        }
        else {
            log.error("LansaLor: incorrect value for property 'startupScan'");
        }
        log.debug("startupScan is " + (scanOnStart ? "enabled" : "disabled"));
        log.debug("fullRescan is " + (fullRescan ? "enabled" : "disabled"));

        boolean relaunchScan = false;
        if (relaunch) {
            String relaunchScanValue = context.getProperty("relaunchScan", this);
            if ((relaunchScanValue == null) || ("".equals(relaunchScanValue))) {
                // leave default
            }
            else if ("true".equals(relaunchScanValue)) {
                relaunchScan = true;
            }
            else if ("false".equals(relaunchScanValue)) {
                relaunchScan = false;
            }
            else {
                log.debug("incorrect value '" + relaunchScanValue + "' for property 'relaunchScan'");
            }
            log.debug("relaunchScan is " + (relaunchScan ? "enabled" : "disabled"));
        }
        context.saveLocalProperty("relaunchScan", "", this);  // remove property with only one scan
        
        if (!started) {
            doScanFiles = (relaunch) ? relaunchScan : scanOnStart;
        }
        else {
            String restartScan = context.getProperty("restartScan", this);
            if ((restartScan == null) || ("".equals(restartScan))) {
                doScanFiles = true;
            }
            else { 
                doScanFiles = !"false".equals(restartScan);
                context.setProperty("restartScan", "", this);  // remove property with only one scan
            }
        }
        log.debug("doScanFiles is " + doScanFiles);

        String mergeFolderAlbumsPropValue = context.getProperty("mergeFolderAlbums", this);
        if ((mergeFolderAlbumsPropValue == null) || ("".equals(mergeFolderAlbumsPropValue))) {
            mergeFolderAlbums = false;  
            context.setLocalProperty("mergeFolderAlbums", "false", this);  
        }
        else if ("true".equals(mergeFolderAlbumsPropValue)) {
            mergeFolderAlbums = true;
        }
        else if ("false".equals(mergeFolderAlbumsPropValue)) {
            mergeFolderAlbums = false;
        }
        else {
            log.error("LansaLor: incorrect value for property 'mergeFolderAlbums'");
        }
        log.debug("mergeFolderAlbums is " + (mergeFolderAlbums ? "enabled" : "disabled"));

        String numericSortPropValue = context.getProperty("numericSort", this);
        if ((numericSortPropValue == null) || ("".equals(numericSortPropValue))) {
            numericSort = true;
            context.setLocalProperty("numericSort", "true", this);
        }
        else if ("true".equals(numericSortPropValue)) {
            numericSort = true;
        }
        else if ("false".equals(numericSortPropValue)) {
            numericSort = false;
        }
        else {
            log.error("LansaLor: incorrect value for property 'numericSort'");
        }
        log.debug("numericSort is " + (numericSort ? "enabled" : "disabled"));

        String resourceInfoValue = context.getProperty("resourceInfo", this);
        resourceInfo = 0;
        if ((resourceInfoValue != null) && (!"".equals(resourceInfoValue))) {
            try {
                resourceInfo = new Integer(resourceInfoValue);
                if (resourceInfo <= 0) {
                    log.error("LansaLor: incorrect value for property 'resourceInfo'");
                }
            }
            catch (NumberFormatException ex) {
                log.error("LansaLor: incorrect number format for property 'resourceInfo'");
            }
        }
        log.debug("resourceInfo setting is " + resourceInfo);
        
        String alphaGroup = context.getProperty("alphaGroup", this);
        if (alphaGroup == null) {
            alphaGroup = "";
        }

        String tagOptionsPropValue = context.getProperty("tagOptions", this);
        if (tagOptionsPropValue == null) {
            tagOptionsPropValue = "";
        }
        
        String albumSortTagsPropValue = context.getProperty("albumSortTags", this);

        if (("0.71".compareTo(configVersionPropValue) > 0) && !tagOptionsPropValue.toLowerCase().contains("album.sorttags={")) {
            String tagOption;
            if ((albumSortTagsPropValue == null) || "".equals(albumSortTagsPropValue)) {
                tagOption = "Album.sortTags={Album, Artist}";
            }
            else if ("none".equals(albumSortTagsPropValue)) {
                tagOption = "Album.sortTags={}";
            }
            else {
                tagOption = "Album.sortTags={" + albumSortTagsPropValue + "}";
            }
            tagOptionsPropValue = tagOptionsPropValue.trim();
            if ("".equals(tagOptionsPropValue)) {
                tagOptionsPropValue = tagOption;
            }
            else if (tagOptionsPropValue.endsWith(",")) {
                tagOptionsPropValue += " " + tagOption;
            }
            else {
                tagOptionsPropValue += ", " + tagOption;
            }
            context.saveProperty("tagOptions", tagOptionsPropValue, this);
        }

        String previousAlbumArtistDisplayRole = context.getProperty("previousAlbumArtistDisplayRole", this);

        String tagOptionCustom = context.getProperty("tagCustom", this);

        String tagOptionFormat = context.getProperty("tagFormat", this);

        String tagValueRules = context.getProperty("tagValue", this);
        if (tagValueRules == null) {
            tagValueRules = "";
        }
        
        String upnpComposer = context.getProperty("upnpComposer", this);

        String testScalableValue = context.getProperty("testScalable", this);
        if ((testScalableValue != null) && (!"".equals(testScalableValue))) {
            try {
                testScalable = new Integer(testScalableValue);
                if (testScalable <= 0) {
                    log.error("LansaLor: incorrect value for property 'testScalable'");
                }
            }
            catch (NumberFormatException e1) {
                log.error("LansaLor: incorrect number format for property 'testScalable'");
            }
        }

        String delayStartValue = context.getProperty("delayStart", this);
        int delayStart = 0;
        if ((delayStartValue != null) && (!"".equals(delayStartValue))) {
            try {
                delayStart = new Integer(delayStartValue);
                if (delayStart < 0) {
                    log.error("LansaLor: incorrect value for property 'delayStart'");
                }
            }
            catch (NumberFormatException ex) {
                log.error("LansaLor: incorrect number format for property 'delayStart'");
            }
        }
        
        String listViewAlbumsValue = context.getProperty("listViewAlbums", this);
        listViewAlbums = 0;
        if ((listViewAlbumsValue != null) && (!"".equals(listViewAlbumsValue))) {
            try {
                listViewAlbums = new Integer(listViewAlbumsValue);
                if (listViewAlbums < 0) {
                    log.error("LansaLor: incorrect value for property 'listViewAlbums'");
                }
            }
            catch (NumberFormatException e) {
                log.error("LansaLor: incorrect number format for property 'listViewAlbums'");
            }
        }

        String updateReminderValue = context.getProperty("updateReminder", this);
        if ((updateReminderValue != null) && (! "".equals(updateReminderValue))) {
            try {
                updateReminder = new Integer(updateReminderValue);
                if ((updateReminder < 1) || (updateReminder > 30)) {
                    log.error("LansaLor: incorrect value for property 'updateReminder'");
                }
            }
            catch (NumberFormatException e) {
                log.error("LansaLor: incorrect number format for property 'updateReminder'");
            }
        }
        else {
            updateReminder = 1;
            context.setLocalProperty("updateReminder", "1", this);
        }
        log.debug("updateReminder setting is " + updateReminder);

        String udn = context.getProperty("udn", this);
        if ((udn == null) || "".equals(udn)) {
            udn = UUID.randomUUID().toString();
            context.saveLocalProperty("udn", udn, this);
        }
        else {
            try {
                UUID.fromString(udn);
            }
            catch (IllegalArgumentException ex) {
                log.error("LansaLor: incorrect format for \"udn\" property");
            }
        }

        // parse index tags, each with an optional sort prefix and display name
        ArrayList<Character> indexTagSort = new ArrayList<Character>();
        int pos = 0, nextPos;
        while (pos < indexTags.length()) {
            nextPos = indexTags.indexOf(',', pos);
            if (nextPos == -1) {
                nextPos = indexTags.length();
            }
            String tagName = indexTags.substring(pos, nextPos).trim();
            if (! "".equals(tagName)) {
                String displayTagName = null;
                int colon = tagName.indexOf(':');
                if (colon != -1) {
                    displayTagName = tagName.substring(colon + 1).trim();
                    tagName = tagName.substring(0, colon).trim();
                    if ("".equals(displayTagName)) {
                        log.error("LansaLor: missing display name for index tag '" + tagName + "'");
                    }
                }
                Character sort;
                if (tagName.charAt(0) == '+') {
                    sort = SORT_ASCENDING;
                    tagName = tagName.substring(1);
                }
                else if (tagName.charAt(0) == '-') {
                    sort = SORT_DESCENDING;
                    tagName = tagName.substring(1);
                }
                else if ("Date".equalsIgnoreCase(tagName) || "#AudioQuality".equalsIgnoreCase(tagName) ||
                        "#AudioData".equalsIgnoreCase(tagName)) {
                    sort = SORT_DESCENDING;
                }
                else {
                    sort = SORT_ASCENDING;
                }
                if (displayTagName == null) {
                    displayTagName = tagName;
                }
                if ("ALBUM ARTIST".equals(tagName) || (tagName.indexOf('=') >= 0) || (tagName.charAt(0) == '[')) {
                    log.error("LansaLor: invalid index tag name '" + tagName + "'");
                }
                for (int i = 0; i < indexTagNames.size(); i++) {
                    if (tagName.equalsIgnoreCase(indexTagNames.get(i))) {
                        log.error("LansaLor: duplicate index tag name '" + tagName + "'");
                    }
                }
                for (int i = 0; i < indexTagDisplayNames.size(); i++) {
                    if (displayTagName.equalsIgnoreCase(indexTagDisplayNames.get(i))) {
                        log.error("LansaLor: duplicate index tag display name '" + displayTagName + "'");
                    }
                }
                indexTagNames.add(tagName);
                indexTagDisplayNames.add(displayTagName);
                indexTagSort.add(sort);
            }
            pos = nextPos + 1;
        }
        numIndexTags = indexTagNames.size();

        ArrayList<String> itemTagNames = new ArrayList<String>();
        ArrayList<Character> itemTagSort = new ArrayList<Character>();
        pos = 0;
        while (pos < itemTags.length()) {
            nextPos = itemTags.indexOf(',', pos);
            if (nextPos == -1) {
                nextPos = itemTags.length();
            }
            String tagName = itemTags.substring(pos, nextPos).trim();
            if (! "".equals(tagName)) {
                Character sort;
                if (tagName.charAt(0) == '+') {
                    sort = SORT_ASCENDING;
                    tagName = tagName.substring(1);
                }
                else if (tagName.charAt(0) == '-') {
                    sort = SORT_DESCENDING;
                    tagName = tagName.substring(1);
                }
                else {
                    sort = SORT_ASCENDING;
                }
                if ("ALBUM ARTIST".equals(tagName) || (tagName.indexOf('=') >= 0) || (tagName.charAt(0) == '[')) {
                    log.error("LansaLor: invalid item tag name '" + tagName + "'");
                }
                for (int i = 0; i < indexTagNames.size(); i++) {
                    if (tagName.equalsIgnoreCase(indexTagNames.get(i))) {
                        log.error("LansaLor: item tag name '" + tagName + "' is listed in indexTags");
                    }
                }
                for (int i = 0; i < itemTagNames.size(); i++) {
                    if (tagName.equalsIgnoreCase(itemTagNames.get(i))) {
                        log.error("LansaLor: duplicate item tag name '" + tagName + "'");
                    }
                }
                itemTagNames.add(tagName);
                itemTagSort.add(sort);
            }
            pos = nextPos + 1;
        }

        // file tag names: index tags, then item tags, then the tags always needed for reading files

        // start with index tags
        for (int i = 0; i < numIndexTags; i++) {
            String tagName = indexTagNames.get(i);
            fileTagSort.add(indexTagSort.get(i));
            String fileTagName = tagName.toUpperCase();
            if ("ALL ARTISTS".equals(fileTagName)) {
                fileTagName = "ARTIST";
                this.itemTagNames.add("Artist");
            }
            else if ("ARTIST".equals(fileTagName)) {
                fileTagName = "[artistIndex]";
                this.itemTagNames.add(fileTagName);
            }
            else {
                this.itemTagNames.add(tagName);
            }
            fileTagNames.add(fileTagName);
        }
        numItemTags = numIndexTags;

        // then add item tags
        for (int i = 0; i < itemTagNames.size(); i++) {
            String tagName = itemTagNames.get(i);
            String fileTagName = tagName.toUpperCase();
            Character itemSort = itemTagSort.get(i);
            int fileIndex = fileTagNames.indexOf(fileTagName);
            if (fileIndex >= 0) {
                if (itemSort != fileTagSort.get(fileIndex)) {
                    log.error("LansaLor: conflicting sort direction for item tag name '" + tagName + "'");
                }
            }
            else {
                this.itemTagNames.add(tagName);
                fileTagNames.add(fileTagName);
                fileTagSort.add(itemSort);
                numItemTags++;
            }
        }
        // ARTIST is always an item tag
        if (! fileTagNames.contains("ARTIST")) {
            this.itemTagNames.add("Artist");
            fileTagNames.add("ARTIST");
            fileTagSort.add(SORT_ASCENDING);
            numItemTags++; 
        }

        // add the item tag holding the artist value
        this.itemTagNames.add("[artistValue]");
        fileTagNames.add("[artistValue]");
        fileTagSort.add(SORT_ASCENDING);
        numItemTags++;
        cachedTags = new Object[numItemTags];
        prevItemTags = null;

        for (int i = 0; i < REQUIRED_FILE_TAGS.length; i++) {
            String tagName = REQUIRED_FILE_TAGS[i];
            if (! fileTagNames.contains(tagName)) {
                fileTagNames.add(tagName);
                fileTagSort.add(SORT_ASCENDING);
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
        AUDIOQUALITY_TAG = getFileTagIndex("#AUDIOQUALITY");
        AUDIOFORMAT_TAG = getFileTagIndex("#AUDIOFORMAT");
        AUDIODATA_TAG = getFileTagIndex("#AUDIODATA");
        AUDIOCHANNELS_TAG = getFileTagIndex("#AUDIOCHANNELS");

        if (log.isDebug()) {
            log.debug("numIndexTags = " + numIndexTags);
            log.debug("numItemTags = " + numItemTags);

            for (int i = 0; i < indexTagNames.size(); i++) {
                log.debug("indexTagNames/" + i + " = " + indexTagNames.get(i));
            }
            for (int i = 0; i < indexTagDisplayNames.size(); i++) {
                log.debug("indexTagDisplayNames/" + i + " = " + indexTagDisplayNames.get(i));
            }
            for (int i = 0; i < itemTagNames.size(); i++) {
                log.debug("itemTagsPropNames/" + i + " = " + itemTagNames.get(i));
            }
            for (int i = 0; i < numFileTags; i++) {
                log.debug("fileTagNames/" + i + " = " + fileTagNames.get(i) + " sort:" + fileTagSort.get(i));
            }
            for (Iterator<Map.Entry<String, Integer>> i = indexTagMap.entrySet().iterator(); i.hasNext(); ) {
                Map.Entry<String, Integer> entry = i.next();
                log.debug("indexTagMap/" + entry.getKey() + " = " + entry.getValue());
            }
            for (Iterator<Map.Entry<String, Integer>> i = fileTagMap.entrySet().iterator(); i.hasNext(); ) {
                Map.Entry<String, Integer> entry = i.next();
                log.debug("fileTagMap/" + entry.getKey() + " = " + entry.getValue());
            }
        }

        tagValueMaps = new TagValueMap[numFileTags + 1];
        for (int i = 0; i <= numFileTags; i++) {
            tagValueMaps[i] = new TagValueMap();
        }

        NO_TAG = numFileTags;

        // each alias is written as "tag:alias"
        for (int i = 0; i < aliasTags.length(); ) { // i incremented at end
            int aliasNext = aliasTags.indexOf(',', i);
            if (aliasNext == -1) {
                aliasNext = aliasTags.length();
            }
            String tagSpec = aliasTags.substring(i, aliasNext).trim();
            String tagRealName = "";
            String tagAlias = "";
            int colon = tagSpec.indexOf(':');
            if (colon > 0) {
                tagRealName = tagSpec.substring(0, colon).trim();
                tagAlias = tagSpec.substring(colon + 1).trim();
            }
            if ("".equals(tagRealName) || "".equals(tagAlias) || (tagRealName.indexOf('=') >= 0) || (tagAlias.indexOf('=') >= 0) ||
                    (tagRealName.charAt(0) == '[') || (tagAlias.charAt(0) == '[') || (tagRealName.charAt(0) == '#') || (tagAlias.charAt(0) == '#')) {
                log.error("LansaLor: incorrect syntax for property 'aliasTags'");
            }
            String tagKey = tagRealName.toUpperCase();
            if (!aliasTagMap.containsKey(tagKey)) {
                aliasTagMap.put(tagKey, tagAlias.toUpperCase());
            }
            else {
                log.error("LansaLor: duplicate alias tag name '" + tagRealName + "' in property 'aliasTags'");
            }
            i = aliasNext + 1;
        }

        customTag = new boolean[numFileTags + 1];

        ALBUMARTIST_ERROR = cachedTagValue(NO_TAG, "[albumArtistError]");
        ARTISTVALUE_NONE = cachedTagValue(NO_TAG, "[artistValueNone]");
        SORTVALUE_NONE = cachedTagValue(NO_TAG, "[sortValueNone]");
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
        for (int i = 0; i < alphaGroup.length(); i = pos + 1) {
            pos = alphaGroup.indexOf(',', i);
            if (pos == -1) {
                pos = alphaGroup.length();
            }
            String tagSpec = alphaGroup.substring(i, pos).trim();
            int equals = tagSpec.indexOf('=');
            String tagName;
            int minAlphaGroupSize;
            if (equals == -1) {
                tagName = tagSpec.trim();
                minAlphaGroupSize = 1;
            }
            else {
                tagName = tagSpec.substring(0, equals).trim();
                minAlphaGroupSize = -1;
                try {
                    minAlphaGroupSize = new Integer(tagSpec.substring(equals + 1));
                }
                catch (NumberFormatException ex) {
                    // minAlphaGroupSize is already invalid
                }
                if (minAlphaGroupSize < 0) {
                    log.error("LansaLor: incorrect value for '" + tagName + "' in property 'alphaGroup'");
                }
            }
            int alphaIndex = -1;
            for (int j = 0; j < indexTagNames.size(); j++) {
                if (indexTagNames.get(j).equalsIgnoreCase(tagName)) {
                    alphaIndex = j;
                    break;
                }
            }
            if (alphaIndex == -1) {
                if ("all".equalsIgnoreCase(tagName) || "[all]".equalsIgnoreCase(tagName)) {
                    alphaIndex = ALL_ALPHA;
                }
                else if ("albums".equalsIgnoreCase(tagName) || "[albums]".equalsIgnoreCase(tagName)) {
                    alphaIndex = ALBUMS_ALPHA;
                }
                else if ("items".equalsIgnoreCase(tagName) || "[items]".equalsIgnoreCase(tagName)) {
                    alphaIndex = ITEMS_ALPHA;
                }
                else if ("folder".equalsIgnoreCase(tagName) || "[folder]".equalsIgnoreCase(tagName)) {
                    alphaIndex = FOLDER_ALPHA;
                }
            }
            if (alphaIndex == -1) {
                log.error("LansaLor: incorrect name '" + tagName + "' in property 'alphaGroup'");
            }
            if (minAlphaGroups[alphaIndex] != 0) {
                log.error("LansaLor: duplicate name '" + tagName + "' in property 'alphaGroup'");
            }
            minAlphaGroups[alphaIndex] = minAlphaGroupSize;
        }
        if (minAlphaGroups[ALL_ALPHA] != 0) {
            for (int i = 0; i < ALL_ALPHA; i++) {
                if (minAlphaGroups[i] == 0) {
                    minAlphaGroups[i] = minAlphaGroups[ALL_ALPHA];
                }
            }
        }

        if (tagOptionCustom == null) {
            tagOptionCustom = "";
        }

        String artistRole = null;
        boolean updateCustomTags = false;

        if ("0.72".compareTo(configVersionPropValue) > 0) {
            String previousCustomTags = tagOptionCustom;
            String lowerPreviousCustomTags = previousCustomTags.toLowerCase();
            // find start of display role, if it already exists
            int roleStart = lowerPreviousCustomTags.lastIndexOf("composer.displayrole={");
            if (roleStart >= 0) {
                roleStart += "composer.displayrole={".length();
            }
            if (roleStart < 0) {
                roleStart = lowerPreviousCustomTags.lastIndexOf("composer.displayroles={");
                if (roleStart >= 0) {
                    roleStart += "composer.displayroles={".length();
                }
            }
            if (roleStart > 0) {
                int end = lowerPreviousCustomTags.indexOf('}', roleStart);
                if (end >= roleStart) {
                    artistRole = previousCustomTags.substring(roleStart, end);
                }
            }
            // if no displayRole for Composer, but previous upnpComposer was set, use that instead
            if ((artistRole == null) && (upnpComposer != null) && (!"".equals(upnpComposer))) {
                artistRole = upnpComposer;
            }
            // remove all Composer displayRole entries
            roleStart = lowerPreviousCustomTags.lastIndexOf("composer.displayrole={");
            while (roleStart >= 0) {
                int roleEnd = lowerPreviousCustomTags.indexOf('}', roleStart + "composer.displayrole={".length());
                if (roleEnd < roleStart + "composer.displayrole={".length()) {
                    break;
                }
                pos = lowerPreviousCustomTags.lastIndexOf(',', roleStart - 1);
                if ((pos >= 0) && "".equals(lowerPreviousCustomTags.substring(pos + 1, roleStart).trim())) {
                    roleStart = pos;
                }
                previousCustomTags = previousCustomTags.substring(0, roleStart) + previousCustomTags.substring(roleEnd + 1);
                updateCustomTags = true;
                lowerPreviousCustomTags = previousCustomTags.toLowerCase();
                roleStart = lowerPreviousCustomTags.lastIndexOf("composer.displayrole={");
            }
            roleStart = lowerPreviousCustomTags.lastIndexOf("composer.displayroles={");
            while (roleStart >= 0) {
                int roleEnd = lowerPreviousCustomTags.indexOf('}', roleStart + "composer.displayroles={".length());
                if (roleEnd < roleStart + "composer.displayroles={".length()) {
                    break;
                }
                pos = lowerPreviousCustomTags.lastIndexOf(',', roleStart - 1);
                if ((pos >= 0) && "".equals(lowerPreviousCustomTags.substring(pos + 1, roleStart).trim())) {
                    roleStart = pos;
                }
                previousCustomTags = previousCustomTags.substring(0, roleStart) + previousCustomTags.substring(roleEnd + 1);
                updateCustomTags = true;
                lowerPreviousCustomTags = previousCustomTags.toLowerCase();
                roleStart = lowerPreviousCustomTags.lastIndexOf("composer.displayroles={");
            }

            if (artistRole != null) {
                String tagOption = "Composer.displayRole={" + artistRole + "}";
                previousCustomTags = previousCustomTags.trim();
                if ("".equals(previousCustomTags)) {
                    previousCustomTags = tagOption;
                }
                else if (previousCustomTags.endsWith(",")) {
                    previousCustomTags += " " + tagOption;
                }
                else {
                    previousCustomTags += ", " + tagOption;
                }
                updateCustomTags = true;
            }
            tagOptionCustom = previousCustomTags;
            if (updateCustomTags) {
                context.saveProperty("tagCustom", tagOptionCustom, this);
                updateCustomTags = false;
            }
        }

        if (!"true".equals(previousAlbumArtistDisplayRole)) {
            if (!tagOptionCustom.toLowerCase().contains("albumartist.displayrole={")) {
                String tagOption = "AlbumArtist.displayRole={artist}";
                tagOptionCustom = tagOptionCustom.trim();
                if ("".equals(tagOptionCustom)) {
                    tagOptionCustom = tagOption;
                }
                else if (tagOptionCustom.endsWith(",")) {
                    tagOptionCustom += " " + tagOption;
                }
                else {
                    tagOptionCustom += ", " + tagOption;
                }
                updateCustomTags = true;
            }
            context.saveProperty("previousAlbumArtistDisplayRole", "true", this);
        }

        if (COMPOSER_TAG != -1) {
            if (!(previousIndexTagNames.contains("composer") || previousItemTagNames.contains("composer")) &&
                    !tagOptionCustom.toLowerCase().contains("composer.displayrole={")) {
                String tagOption = "Composer.displayRole={artist}";
                tagOptionCustom = tagOptionCustom.trim();
                if ("".equals(tagOptionCustom)) {
                    tagOptionCustom = tagOption;
                }
                else if (tagOptionCustom.endsWith(",")) {
                    tagOptionCustom += " " + tagOption;
                }
                else {
                    tagOptionCustom += ", " + tagOption;
                }
                updateCustomTags = true;
            }
        }

        if (updateCustomTags) {
            context.saveProperty("tagCustom", tagOptionCustom, this);
        }

        // For configVersion 0.71, automatically add custom formatting tag options for Conductor or Orchestra
        // if "tagFormat" property was not in previous configuration
        if (("0.71".compareTo(configVersionPropValue) > 0) && (tagOptionFormat == null) && (CONDUCTOR_TAG != -1 || ORCHESTRA_TAG != -1)) {
            tagOptionFormat = "Artist.displayFormat={$artist";
            tagOptionFormat += (ORCHESTRA_TAG != -1 ? "$orchestra" : "");
            tagOptionFormat += (CONDUCTOR_TAG != -1 ? "$conductor" : "");
            tagOptionFormat += "}";
            
            context.saveProperty("tagFormat", tagOptionFormat, this);
        }

        if (tagOptionFormat == null) {
            tagOptionFormat = "";
        }

        context.saveProperty("configVersion", moduleVersion, this);

        ALL_TAGS = numFileTags;
        FOLDER_OPTION = numFileTags + 1;

        tagOptions = new TagOptionMap[FOLDER_OPTION + 1];
        displayFormats = new TagValueFormat[numFileTags];
        artistIndexFormat = null;

        albumSortTags = null;
        folderSortTags = null;

        parseTagOptions(tagOptionsPropValue, "tagOptions");

        parseTagOptions(tagOptionCustom, "tagCustom");

        parseTagOptions(tagOptionFormat, "tagFormat");

        tagValueRuleList = new ArrayList<>();
        parseTagOptions(tagValueRules, "tagValue");
        this.tagValueRules = tagValueRuleList.toArray(new TagValueRule[tagValueRuleList.size()]);
        tagValueRuleList = null;

        if (tagOptions[ALL_TAGS] != null) {
            for (Iterator<Map.Entry<String, String>> k = tagOptions[ALL_TAGS].entrySet().iterator(); k.hasNext(); ) {
                Map.Entry<String, String> optionEntry = k.next();
                for (int j = 0; j < numFileTags; j++) {
                    parseTagOption(j, null, optionEntry.getKey(), optionEntry.getValue(), null, true);
                }
            }
        }

        ArrayList<Integer> artistRoleList = new ArrayList<Integer>();
        ArrayList<Integer> authorRoleList = new ArrayList<Integer>();
        
        for (int i = 0; i < numFileTags; i++) {
            TagOptionMap options = tagOptions[i];
            if (options != null) {
                String tagName = fileTagNames.get(i);
                for (Iterator<Map.Entry<String, String>> k = options.entrySet().iterator(); k.hasNext(); ) {
                    Map.Entry<String, String> optionEntry = k.next();
                    String key = optionEntry.getKey();
                    String value = optionEntry.getValue();

                    if ("displayFormat".equals(key)) {
                        displayFormats[i] = createTagValueFormat(value, tagName + "." + key, null, false);
                    }
                    else if ("displayRole".equals(key)) {
                        parseDisplayRole(i, value, tagName + "." + key, artistRoleList, authorRoleList);
                    }
                    else if ("indexFormat".equals(key) && (i == ARTIST_TAG)) {
                        artistIndexFormat = createTagValueFormat(value, tagName + "." + key, null, false);
                    }
                }
            }
        }
        
        artistRoles = toIntArray(artistRoleList);
        authorRoles = toIntArray(authorRoleList);

        // drop option maps in which every option is disabled
        for (int j = 0; j < numFileTags; j++) {
            if (tagOptions[j] != null) {
                boolean clean = true;
                for (Iterator<Map.Entry<String, String>> k = tagOptions[j].entrySet().iterator(); k.hasNext(); ) {
                    Map.Entry<String, String> optionEntry = k.next();
                    if (optionEntry.getValue() != OPTION_DISABLE) {
                        clean = false;
                    }
                }
                if (clean) {
                    tagOptions[j] = null;
                }
            }
        }

        for (int i = 0; i < displayFormats.length; i++) {
            if (displayFormats[i] == null) {
                displayFormats[i] = new TagValueFormat(i);
            }
        }

        if (artistIndexFormat == null) {
            artistIndexFormat = new TagValueFormat(ARTIST_TAG);
        }

        if (albumSortTags == null) {
            albumSortTags = new int[2];
            albumSortTags[0] = ALBUM_TAG;
            albumSortTags[1] = ARTIST_TAG;
        }

        customTagRules = new CustomTagRule[numFileTags][];
        for (int j = 0; j < numFileTags; j++) {
            TagOptionMap options = tagOptions[j];
            if (options != null) {
                ArrayList<CustomTagRule> ruleList = new ArrayList<CustomTagRule>();
                for (Iterator<Map.Entry<String, String>> k = options.entrySet().iterator(); k.hasNext(); ) {
                    Map.Entry<String, String> optionEntry = k.next();
                    String key = optionEntry.getKey();
                    String value = optionEntry.getValue();

                    CustomTagRule rule = null;
                    String option;
                    String setting;

                    if ("reverseName.".equals(key)) {
                        option = key + value;
                        setting = options.get(option);
                        if (OPTION_ENABLE == setting) {
                            log.debug("adding custom tag rule " + option + " for tag " + j);
                            int mask = parseCustomType(value);
                            rule = new CustomTagRuleReverseName(mask);
                        }
                    }
                    else if ("yearOnly.".equals(key)) {
                        option = key + value;
                        setting = options.get(option);
                        if (OPTION_ENABLE == setting) {
                            log.debug("adding custom tag rule " + option + " for tag " + j);
                            int mask = parseCustomType(value);
                            rule = new CustomTagRuleYearOnly(mask);
                        }
                    }
                    else if ("decade.".equals(key)) {
                        option = key + value;
                        setting = options.get(option);
                        if (OPTION_ENABLE == setting) {
                            log.debug("adding custom tag rule " + option + " for tag " + j);
                            int mask = parseCustomType(value);
                            rule = new CustomTagRuleDecade(mask);
                        }
                    }
                    else if ("ignore.".equals(key)) {
                        option = key + value;
                        ArrayList<String> list = parseCommaList(options.get(option));
                        if (list.size() > 0) {
                            log.debug("adding custom tag rule " + option + " for tag " + j);
                            int mask = parseCustomType(value);
                            rule = new CustomTagRuleIgnore(mask, list);
                        }
                    }

                    if (rule != null) {
                        ruleList.add(rule);
                    }
                }
                if (ruleList.size() > 0) {
                    customTagRules[j] = ruleList.toArray(new CustomTagRule[ruleList.size()]);
                }
            }
        }

        if ((delayStart > 0) && !started && !relaunch) {
            long elapsed = System.currentTimeMillis() - lastEventTime;
            try {
                Thread.sleep(delayStart * 1000);
            }
            catch (InterruptedException e) {
                // ignore
            }
            lastEventTime = System.currentTimeMillis() - elapsed;
        }

        // Convert the contentDir property (one directory per line) to a list of content directories,
        // or use the directory selected in the view
        String[] newContentDirs = new String[8];
        numContentDirs = 0;
        if ((contentDirPropValue == null) || "".equals(contentDirPropValue)) {
            File selectedContentDir = view.getContentDir();
            if (selectedContentDir == null) {
                log.error("LansaLor: no content directory selected");
            }
            else {
                checkUserContentDir(selectedContentDir);
                String name = getContentDirName(selectedContentDir);
                if ("".equals(name)) {
                    log.error("LansaLor: content directory has no name: " + selectedContentDir.getPath());
                }
                log.debug("setting content directory " + selectedContentDir.getPath());
                context.saveLocalProperty("contentDir", selectedContentDir.getPath(), this);
                newContentDirs[numContentDirs] = name;
                contentDirs[numContentDirs++] = selectedContentDir;
                contextDirs.put(name, selectedContentDir);
            }
        }
        else {
            int pos1 = 0, pos2;
            while (pos1 < contentDirPropValue.length()) {
                pos2 = contentDirPropValue.indexOf('\n', pos1);
                if (pos2 == -1) {
                    pos2 = contentDirPropValue.length();
                }
                if (pos1 != pos2) {
                    if (numContentDirs == 8) {
                        log.error("LansaLor: can't have more than 8 content directories");
                    }
                    String path = contentDirPropValue.substring(pos1, pos2).trim();
                    if (isJava7()) {
                        Paths.get(path);
                    }
                    File contentDir = new File(path);
                    checkUserContentDir(contentDir);
                    String name = getContentDirName(contentDir);
                    if ("".equals(name)) {
                        log.error("LansaLor: content directory has no name: " + path);
                    }
                    for (int i = 0; i < numContentDirs; i++) {
                        if (checkContentDirNameConflict(newContentDirs[i], name)) {
                            log.error("LansaLor: content directory name conflict: " + name);
                        }
                    }
                    log.debug("adding content directory " + path);
                    newContentDirs[numContentDirs] = name;
                    contentDirs[numContentDirs++] = contentDir;
                    contextDirs.put(name, contentDir);
                }
                pos1 = pos2 + 1;
            }
        }

        allCacheItems = new CacheItems[numContentDirs];
        cacheFiles = new File[numContentDirs];
        cacheData = new RandomAccessFile[numContentDirs];
        cacheDataLock = new Object[numContentDirs];

        ServerResourceFactory factory = null;
        streamerTranscode = null;
        if (streamer != null) {
            factory = (ServerResourceFactory) context.getPropertyObject("resourceFactory", streamer);
            urlFactory = (ServerURLFactory) context.getPropertyObject("urlFactory", streamer);
            context.setProperty("serverVersion", moduleVersion, streamer);
            context.startComponent(streamer);
            streamerTranscode = (Map) context.getPropertyObject("transcodePairs", streamer);
            log.debug("LansaLor: using streamer transcode pairs " + streamerTranscode);
        }
        if (streamerTranscode == null) {
            streamerTranscode = new HashMap<>();
        }

        String path = context.getComponentName(this);
        http = (HTTPContext) context.getService("org.midaza.lib.HTTPService", HTTPContext.class);
        http.setPath(path, new ServerRequestHandler(this, contextDirs, http, factory, log));
        for (int i = 0; i < numContentDirs; i++) {
            contextDirPrefix[i] = path + "/*/" + HTTPContext.urlEncodePath(newContentDirs[i] + "/", '*');
            cacheDataLock[i] = new Object();
        }

        if (streamer != null) {
            http.setPath("minimstreamer", new StreamerRequestHandler());
        }

        if (tagUpdateFile != null) {
            getTagUpdates(tagUpdateFile);
        }

        if (tagChangesLog != null) {
            try {
                log.debug("Opening tag changes log file " + tagChangesLog);
                FileOutputStream writer = new FileOutputStream(tagChangesLog);
                tagWriter = new BufferedWriter(new OutputStreamWriter(writer));
            }
            catch (IOException ex) {
                try {
                    if (tagWriter != null) {
                        try {
                            tagWriter.close();
                        } catch (IOException ex1) {
                        }
                        tagWriter = null;
                    }
                }
                finally {
                    log.errorEx("LansaLor: error opening tag changes log file " + tagChangesLog, ex);
                }
            }
        }

        if (resourceInfo > 0) {
            printResourceInfo("properties processed");
        }

        // with several content directories, folder 0 holds them as its children
        if (numContentDirs > 1) {
            log.trace("childFolders[0] = 1");
            childFolders.put(0, '\u0001');
            allFolders.add(cachedTagValue(NO_TAG, "contentDirs"));
        }

        try {
            for (int i = 0; i < numContentDirs; i++) {
                contentDirIndex = i;
                this.contentDir = contentDirs[contentDirIndex];
                contentDirName = newContentDirs[i];
                contentDirURI = this.contentDir.toURI();
                readFiles(fullRescan);
            }
        }
        finally {
            if (tagWriter != null) {
                try {
                    tagWriter.close();
                }
                catch (IOException ex2) {
                    // ignore
                }
                tagWriter = null;
            }
        }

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
                log.debug("Opening all tags output file " + allTagsFile);
                FileOutputStream stream = new FileOutputStream(allTagsFile);
                writer = new BufferedWriter(new OutputStreamWriter(stream, UTF8_CHARSET));
            }
            catch (IOException ex) {
                try {
                    if (writer != null) {
                        try {
                            writer.close();
                        }
                        catch (IOException ex1) {
                            // ignore
                        }
                    }
                }
                finally {
                    log.errorEx("LansaLor: error opening all tags output file " + allTagsFile, ex);
                }
            }
            ArrayList<String> sortedTags = new ArrayList<String>(allTags);
            Collections.sort(sortedTags);
            try {
                for (int i = 0; i < sortedTags.size(); i++) {
                    writer.write(sortedTags.get(i));
                    writer.newLine();
                }
            }
            catch (IOException ex) {
                try {
                    writer.close();
                }
                catch (IOException ex2) {
                    // ignore
                }
                log.errorEx("LansaLor: error writing all tags output file " + allTagsFile, ex);
            }
            try {
                writer.close();
            }
            catch (IOException ex1) {
                log.errorEx("LansaLor: error closing all tags output file " + allTagsFile, ex1);
            }
        }

        log.debug("tags matched and cached: " + cachedTagsMatch);

        for (int i = 0; i < allPlaylists.size(); i++) {
            allPlaylists.get(i).resolveItems();
        }
        Collections.sort(allPlaylists);

        allItems.add(ITEMS_UNSORTED);
        allAlbums.add(ALBUMS_UNSORTED);
        allNonAlbumItems.add(ITEMS_UNSORTED);

        rootContainer = new TagContainer("root", "0", "-1", new NullFilter(), allPlaylists, allItems, new FilterChain());

        // release data that is only needed while scanning
        tagValueMaps = null;
        aliasTagMap = null;
        albumSortTagNames = null;
        this.contentDir = null;
        contentDirName = null;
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
        device.setAttribute("Upnp.Manufacturer", "lansalor.com");
        device.setAttribute("Upnp.ModelName", "LansaLor");

        String icons = "/" + udn + "/Upnp/resource/";
        device.setAttribute("Upnp.DeviceXmlExtension",
                "<iconList>" +
                "<icon>" +
                "<mimetype>image/png</mimetype>" +
                "<width>120</width>" +
                "<height>120</height>" +
                "<depth>24</depth>" +
                "<url>" + icons + "minimicon-120.png</url>" +
                "</icon>" +
                "<icon>" +
                "<mimetype>image/png</mimetype>" +
                "<width>48</width>" +
                "<height>48</height>" +
                "<depth>24</depth>" +
                "<url>" + icons + "minimicon-48.png</url>" +
                "</icon>" +
                "<icon>" +
                "<mimetype>image/jpeg</mimetype>" +
                "<width>120</width>" +
                "<height>120</height>" +
                "<depth>24</depth>" +
                "<url>" + icons + "minimicon-120.jpg</url>" +
                "</icon>" +
                "<icon>" +
                "<mimetype>image/jpeg</mimetype>" +
                "<width>48</width>" +
                "<height>48</height>" +
                "<depth>24</depth>" +
                "<url>" + icons + "minimicon-48.jpg</url>" +
                "</icon>" +
                "</iconList>");

        cmProvider = new ConnectionManagerProvider(device);
        cdProvider = new ContentDirectoryProvider(device);

        device.setEnabled();
    }
}
