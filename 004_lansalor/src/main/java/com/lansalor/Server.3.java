package com.lansalor;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;
import java.util.ArrayList;
import java.util.Map;

import org.midaza.Component;
import org.midaza.Log;
import org.midaza.PropertyCallback;
import org.midaza.RuntimeActions;
import org.midaza.lib.HTTPContext;
import org.midaza.lib.OhNetActions;
import org.solnonix.net.device.DvDevice;

public class Server implements Component, PropertyCallback {

    /**
     * new String makes each a distinct object, never == to the "+" or "-" literal or to any
     * substring with the same text.
     */
    private static final String OPTION_ENABLE = new String("+");
    private static final String OPTION_DISABLE = new String("-");

    // Special tagIndex values for the "all" and "folder" options
    private int ALL_TAGS;
    private int FOLDER_OPTION;

    private Log log;

    private OhNetActions ohnet;

    private HTTPContext http;

    private DvDevice device;

    // ConnectionManagerProvider that handles the device's ConnectionManager service
    private ConnectionManagerProvider cmProvider;

    // ContentDirectoryProvider that handles the device's ContentDirectory service
    private ContentDirectoryProvider cdProvider;

    // Tag names that can be indexed by tagIndex
    private ArrayList<String> indexTagNames;

    // Tag display names that can be indexed by tagIndex
    private ArrayList<String> indexTagDisplayNames;

    // Item tag names
    private ArrayList<String> itemTagNames;

    // The tag names that will be indexed from the file structure
    private ArrayList<String> fileTagNames;

    // The tag sort options for fileTags
    private ArrayList<Character> fileTagSort;

    // Map tag name to tagIndex for indexed tags
    private Map<String, Integer> indexTagMap;

    // Map tag name to tagIndex for tags that will be indexed from the file structure
    private Map<String, Integer> fileTagMap;

    // The tags to sort albums by, as an array of tagIndex values
    private int[] albumSortTags;

    // The tags to sort folders by, as an array of tagIndex values
    private int[] folderSortTags;

    // All cached data, indexed by content directory
    private CacheItems[] allCacheItems;

    // The master list of items
    private ArrayList<Item> allItems;

    // The albums
    private ArrayList<Album> allAlbums;

    // The non-album items
    private ArrayList<Item> allNonAlbumItems;

    // All folder info
    private ArrayList<IdentityString> allFolders;

    // All playlist info
    private ArrayList<Playlist> allPlaylists;

    // All parent folders
    private FolderCharArray parentFolders;

    // All sibling folders
    private FolderCharArray siblingFolders;

    // All child folders
    private FolderCharArray childFolders;

    // The cache start index of each folder
    private FolderIntArray folderCacheStart;

    // The art locations of each folder
    private FolderArtLocations folderArtLocations;

    // Map of containerID to container
    private Map<String, Container<? extends Contained>> containers;

    // The lock for containers
    private Object containersLock;

    // Saved ContainerState objects
    private Map<String, ContainerState> savedState;

    // The lock for savedState
    private Object savedStateLock;

    // The root container
    private TagContainer rootContainer;

    // The number of content directories
    private int numContentDirs;

    // Folder character for each content directory
    private char[] contentDirFolders;

    // Prefix for each content directory
    private String[] contextDirPrefix;

    // The content directory name
    private String contentDirName;

    // Set true to show extras
    private boolean showExtras;

    // The minimum alpha groups
    private int[] minAlphaGroups;

    // The cache files
    private File[] cacheFiles;

    // The cache data
    private RandomAccessFile[] cacheData;

    // Map of item to picture location
    private Map<Item, Integer> pictureLocations;

    // The locked config data file
    private File lockFile;
    /**
     * lockFileAccess may be open while fileLock is null. stop closes it in either case.
     */
    private RandomAccessFile lockFileAccess;
    private FileLock fileLock;

    // Program name and version
    private String programName;
    private String programVersion;

    // The types of artistRole that are merged into artist
    private int[] artistRoles;

    // The tags that are merged into author
    private int[] authorRoles;

    // TagValueFormat array containing the formatting info used to create the value for each indexTag
    private TagValueFormat[] displayFormats;

    // TagValueFormat containing the formatting info used to create the value for the artistIndex
    private TagValueFormat artistIndexFormat;

    // The resourceInfo setting (0 if disabled)
    private int resourceInfo;

    // The streamer component
    private Component streamer;

    // The version of the module
    private String moduleVersion;

    // The ohnet port property
    private String ohnetPort;

    // The ohnet subnet property
    private String ohnetSubnet;

    // The transcoding settings, keyed by MIME type
    private Map<String, String> streamerTranscode;

    // The custom tag setting for each tag, in an array of boolean indexed by tagIndex
    private boolean[] customTag;

    // The formatting rules for tag values, indexed by the tagIndex of the parent
    private TagValueRule[] tagValueRules;

    // Return the specified Java property as a string ("" if it does not exist)
    private String getJavaProperty(String property) {
        String s = System.getProperty(property);
        if (s != null) {
            return s;
        } else {
            return "";
        }
    }

    // Return true if the Java version is greater than or equal to 1.7.0
    private boolean isJava7() {
        String version = getJavaProperty("java.version");
        // This is a string comparison, not a numeric one. "1.8.0_45" and "10.0.1" both pass
        // because '8' > '7' and '0' > '.'. A missing property gives false.
        return "1.7.0".compareTo(version) <= 0;
    }

    // Destruct the server and its components
    @Override
    public void stop() {
        log.debug("stopping LansaLor");
        // The lock is released before its file is closed, and the file is deleted only after both.
        // If release throws, lockFileAccess and lockFile stay set.
        if (fileLock != null) {
            try {
                fileLock.release();
                fileLock = null;
                lockFileAccess.close();
                lockFileAccess = null;
                lockFile.delete();
                lockFile = null;
            } catch (IOException e) {
                log.errorEx("LansaLor: config file unlock error", e);
            }
        }
        else if (lockFileAccess != null) {
            try {
                lockFileAccess.close();
                lockFileAccess = null;
            } catch (IOException e) {
                log.errorEx("LansaLor: config file lock close error", e);
            }
        }
        // The service providers are disposed before the device they serve is destroyed.
        if (cdProvider != null) {
            log.debug("disposing cdProvider");
            cdProvider.dispose();
            log.debug("cdProvider disposed");
            cdProvider = null;
        }
        if (cmProvider != null) {
            log.debug("disposing cmProvider");
            cmProvider.dispose();
            log.debug("cmProvider disposed");
            cmProvider = null;
        }
        if (device != null) {
            log.debug("destroying device");
            device.destroy();
            log.debug("disposing device");
            // ohnet is cleared only together with device, so it stays set when no device was
            // created.
            ohnet.disposeDevice(device);
            log.debug("device disposed");
            device = null;
            ohnet = null;
        }
        if (http != null) {
            log.debug("disposing http service");
            http.dispose();
            log.debug("http service disposed");
            http = null;
        }
        if (cacheData != null) {
            // This assumes cacheData has at least numContentDirs entries. Close failures are
            // ignored so that the remaining files still get closed.
            for (int index = 0; index < numContentDirs; index++) {
                if (cacheData[index] != null) {
                    try {
                        log.debug("closing cacheData[" + index + "]");
                        cacheData[index].close();
                        log.debug("cacheData[" + index + "] closed");
                    } catch (IOException e) {
                        // Ignore any errors
                    }
                }
            }
        }
        indexTagNames = null;
        indexTagDisplayNames = null;
        itemTagNames = null;
        fileTagNames = null;
        fileTagSort = null;
        indexTagMap = null;
        fileTagMap = null;
        albumSortTags = null;
        folderSortTags = null;
        allCacheItems = null;
        allItems = null;
        allAlbums = null;
        allNonAlbumItems = null;
        allFolders = null;
        allPlaylists = null;
        parentFolders = null;
        siblingFolders = null;
        childFolders = null;
        folderCacheStart = null;
        folderArtLocations = null;
        containers = null;
        containersLock = null;
        savedState = null;
        savedStateLock = null;
        rootContainer = null;
        contentDirFolders = null;
        contextDirPrefix = null;
        minAlphaGroups = null;
        cacheFiles = null;
        pictureLocations = null;
        artistRoles = null;
        authorRoles = null;
        displayFormats = null;
        artistIndexFormat = null;
        moduleVersion = null;
        streamerTranscode = null;
        customTag = null;
        tagValueRules = null;
        // The streamer is stopped last, after all server state has been released.
        if (streamer != null) {
            streamer.stop();
        }
        log.debug("stopped LansaLor");
    }

    /**
     * Returns null for any property other than the two handled here.
     */
    public String refreshProperty(String property) {
        if ("licenseVersion".equals(property)) {
            return "0.8.1";
        } else if ("licenseHTML".equals(property)) {
            return programName + " " + programVersion + ", " +
                    "Copyright (c) 2012-2014 Alex Example. All rights reserved." +
                    "<p>By downloading, installing or using this software, you accept " +
                    "the following license terms:" +
                    "<ol>" +
                    "<li>You may use this software free of charge for personal and domestic purposes. "
                    + "Subject to condition 2, you may use this software free of charge for business purposes. "
                    + "If you would like to make a voluntary donation to support LansaLor development, "
                    + "please visit the <a href=\"http://downloads.example/donate.html\">Donate page</a>.</li>" +
                    "<li>You may not redistribute this software (with or without modification), and you may not " +
                    "sell or distribute any product containing this software (with or without modification).</li>" +
                    "<li>You may not decompile, disassemble or reverse engineer this software.</li>" +
                    "<li>THIS SOFTWARE IS PROVIDED BY THE COPYRIGHT HOLDERS AND CONTRIBUTORS " +
                    "\"AS IS\" AND ANY EXPRESS OR IMPLIED WARRANTIES, INCLUDING, BUT NOT LIMITED TO, " +
                    "THE IMPLIED WARRANTIES OF MERCHANTABILITY AND FITNESS FOR A PARTICULAR PURPOSE " +
                    "ARE DISCLAIMED. IN NO EVENT SHALL THE COPYRIGHT HOLDERS OR CONTRIBUTORS BE " +
                    "LIABLE FOR ANY DIRECT, INDIRECT, INCIDENTAL, SPECIAL, EXEMPLARY, OR " +
                    "CONSEQUENTIAL DAMAGES (INCLUDING, BUT NOT LIMITED TO, PROCUREMENT OF SUBSTITUTE " +
                    "GOODS OR SERVICES; LOSS OF USE, DATA, OR PROFITS; OR BUSINESS INTERRUPTION) " +
                    "HOWEVER CAUSED AND ON ANY THEORY OF LIABILITY, WHETHER IN CONTRACT, STRICT LIABILITY, " +
                    "OR TORT (INCLUDING NEGLIGENCE OR OTHERWISE) ARISING IN ANY WAY OUT OF THE USE " +
                    "OF THIS SOFTWARE, EVEN IF ADVISED OF THE POSSIBILITY OF SUCH DAMAGE.</li>" +
                    "<li>The files libohNet.so, libohNetJni.so, libohNet.dylib, libohNetJni.dylib, " +
                    "ohNet.dll, ohNetJni.dll and ohnet.jar are subject to separate copyright and license terms. " +
                    "For details, see the <a href=\"http://downloads.example/license.html\">License page</a> " +
                    "or the file LICENSE.txt in the installation package.</li>" +
                    "</ol>";
        } else {
            return null;
        }
    }

    // Return "" if value is a valid setting for the specified property,
    // or a non-empty error string if it is not.
    public String checkProperty(String property, String value) {
        // An empty value is valid for every property.
        if (!"".equals(value)) {
            if ("showExtras".equals(property)) {
                if (!"true".equalsIgnoreCase(value) && !"false".equalsIgnoreCase(value)) {
                    return "Must be 'true' or 'false'";
                }
            } else if ("mergeFolderAlbums".equals(property)) {
                if (!"true".equalsIgnoreCase(value) && !"false".equalsIgnoreCase(value)) {
                    return "Must be 'true' or 'false'";
                }
            } else if ("numericSort".equals(property)) {
                if (!"true".equalsIgnoreCase(value) && !"false".equalsIgnoreCase(value)) {
                    return "Must be 'true' or 'false'";
                }
            } else if ("resourceInfo".equals(property)) {
                // Zero, negatives and unparsable text all leave info <= 0 and are rejected.
                int info = 0;
                try {
                    info = new Integer(value);
                } catch (NumberFormatException e) {
                    // Ignore: check that info is still zero below
                }
                if (info <= 0) {
                    return "Must be a positive integer";
                }
            } else if ("delayStart".equals(property)) {
                // The -1 start rejects unparsable text while letting "0" through, despite the
                // "positive" message.
                int delay = -1;
                try {
                    delay = new Integer(value);
                } catch (NumberFormatException e) {
                    // Ignore: check that delay is still valid below
                }
                if (delay < 0) {
                    return "Must be a positive integer";
                }
            } else if ("contentDir".equals(property)) {
                // The value holds one directory per '\n'-separated line. Empty lines are skipped
                // but still counted, so the "{n}" prefix is the zero-based line index. For
                // example, "/a\n\n/b" reports /b as line 2.
                ArrayList<String> dirList = new ArrayList<String>();
                int startPos = 0;
                int line = 0;
                while (startPos < value.length()) {
                    int endPos = value.indexOf('\n', startPos);
                    if (endPos == -1) {
                        endPos = value.length();
                    }
                    if (startPos != endPos) {
                        String lineString = value.substring(startPos, endPos);
                        File lineFile = new File(lineString);
                        if (!lineFile.isAbsolute()) {
                            return "{" + line + "}Not an absolute path";
                        }
                        // A path that is not a directory as given is accepted, with a warning, if
                        // its canonical form is a directory.
                        if (!lineFile.isDirectory()) {
                            File canonicalFile;
                            try {
                                canonicalFile = lineFile.getCanonicalFile();
                            } catch (IOException e) {
                                log.println("getCanonicalFile exception: " + e.toString());
                                return "{" + line + "}Not a valid file";
                            }
                            if (canonicalFile.isDirectory()) {
                                log.println("Warning: used canonical file to validate content directory " + lineString);
                            } else {
                                return "{" + line + "}Must be a directory";
                            }
                        }
                        String newDirName = getContentDirName(lineFile);
                        if ("".equals(newDirName)) {
                            return "{" + line + "}No directory name";
                        }
                        // Each name is checked against every earlier accepted line, so a conflict
                        // is reported on the later of the two lines.
                        for (int test = 0; test < dirList.size(); test++) {
                            if (checkContentDirNameConflict(dirList.get(test), newDirName)) {
                                return "{" + line + "}Directory name conflict";
                            }
                        }
                        dirList.add(newDirName);
                    }
                    startPos = endPos + 1;
                    line++;
                }
            } else if ("tagUpdate".equals(property)) {
                // The literal "none" is accepted without a file check; the match is
                // case-sensitive.
                if (!"none".equals(value)) {
                    File updateFile = new File(value);
                    if (!updateFile.isFile()) {
                        return "Must be a filename";
                    }
                }
            }
        }
        return "";
    }

    public void updateProperty(String property, String value) {
        // Values that fail checkProperty are ignored without a log entry. Only showExtras and
        // resourceInfo are applied here.
        if (!"".equals(checkProperty(property, value))) {
            return;
        }
        if ("showExtras".equals(property)) {
            // Any value except "false" (in any case) enables, including the empty value.
            showExtras = !"false".equalsIgnoreCase(value);
            log.println("LansaLor: showExtras is " + (showExtras ? "enabled" : "disabled"));
        } else if ("resourceInfo".equals(property)) {
            // An empty value disables resourceInfo.
            if ("".equals(value)) {
                resourceInfo = 0;
                log.println("LansaLor: resourceInfo is disabled");
            } else {
                int info = 0;
                try {
                    info = new Integer(value);
                } catch (NumberFormatException e) {
                    // Ignore: check that info is still zero below
                }
                // Clamped so that resourceInfo is either 0 or positive.
                resourceInfo = (info > 0) ? info : 0;
                log.println("LansaLor: resourceInfo setting is " + resourceInfo);
            }
        }
    }

    // Return true if test mode is enabled
    // This mode is enabled by setting resourceInfo to 999
    public boolean isTestMode() {
        return resourceInfo == 999;
    }

    // Compare version strings like "1.5.1.2" and "1.10.3"
    private int compareVersion(String version1, String version2) {
        int startPos1 = 0;
        int startPos2 = 0;
        for (;;) {
            int endPos1 = version1.indexOf('.', startPos1);
            if (endPos1 == -1) {
                endPos1 = version1.length();
            }
            int endPos2 = version2.indexOf('.', startPos2);
            if (endPos2 == -1) {
                endPos2 = version2.length();
            }
            String level1 = version1.substring(startPos1, endPos1);
            String level2 = version2.substring(startPos2, endPos2);
            int value1 = 0;
            int value2 = 0;
            try {
                // An empty level such as the middle of "1..2" counts as zero. If level1 fails to
                // parse, level2 is never parsed, so both stay zero and that level compares equal.
                if (!"".equals(level1)) {
                    value1 = new Integer(level1);
                }
                if (!"".equals(level2)) {
                    value2 = new Integer(level2);
                }
            } catch (NumberFormatException e) {
                // Log the error; unparsed levels compare as zero
                log.error("Version comparison failure for " + version1 + " and " + version2);
            }
            if (value1 != value2) {
                return value1 - value2;
            }
            // With all shared levels equal, the version with fewer levels is lower even if its
            // extra levels are zero, so "1.5" against "1.5.0" returns -1.
            if (endPos1 == version1.length()) {
                if (endPos2 == version2.length()) {
                    return 0;
                } else {
                    // version1 has fewer levels
                    return -1;
                }
            }
            if (endPos2 == version2.length()) {
                // version2 has fewer levels
                return 1;
            }
            startPos1 = endPos1 + 1;
            startPos2 = endPos2 + 1;
        }
    }

    // Return a list of comma separated names
    private static String getNameList(String[] name) {
        // name must have at least one element; an empty array throws here.
        StringBuilder result = new StringBuilder(name[0]);
        for (int i = 1; i < name.length; i++) {
            result.append(',');
            result.append(name[i]);
        }
        return result.toString();
    }

    private void readOhnetProperties(RuntimeActions actions) {
        // A missing ohnet property is stored as "" so later uses need no null check.
        ohnetPort = actions.getProperty("ohnet", "port");
        if (ohnetPort == null) {
            ohnetPort = "";
        }
        ohnetSubnet = actions.getProperty("ohnet", "subnet");
        if (ohnetSubnet == null) {
            ohnetSubnet = "";
        }
    }

    // Parse a comma-separated list of tag options for the specified property
    private void parseTagOptions(String options, String property) {
        int start = 0;
        while (start < options.length()) {

            // Find next comma
            int end = options.indexOf(',', start);
            if (end == -1) {
                end = options.length();
            }

            // Extract and interpret individual suboption
            String name;
            String value;
            // The first "=" may lie beyond this suboption's comma; only an "=" before end counts,
            // so "t.a,t.b={x}" still treats "t.a" as a plain flag.
            int equals = options.indexOf('=', start);
            if ((equals < start) || (equals >= end)) {

                // No "="
                name = options.substring(start, end).trim();
                if ("".equals(name)) {
                    // empty entry
                    start = end + 1;
                    continue;
                } else if (name.charAt(0) == '+') {
                    name = name.substring(1);
                    value = OPTION_ENABLE;
                } else if (name.charAt(0) == '-') {
                    name = name.substring(1);
                    value = OPTION_DISABLE;
                } else {
                    value = OPTION_ENABLE;
                }
            } else {

                // Option text contains "=", so check for matching '{' and '}'
                name = options.substring(start, equals).trim();
                // The length test guards charAt against an "=" at the very end of the text.
                if ((equals < options.length() - 1) && options.charAt(equals + 1) == '{') {

                    // Matching braces, so process and skip text between them
                    int closingBrace = options.indexOf('}', equals + 2);
                    // The closing brace is searched from just past the "{", so a value may hold
                    // commas, and end moves past the brace so the next suboption starts after it.
                    // For example, "t.a={x,y},-t.b" gives "t.a" with "x,y", then "t.b" disabled.
                    if ((closingBrace == -1)
                            || ((closingBrace < options.length() - 1) && (options.charAt(closingBrace + 1) != ','))) {
                        log.error("LansaLor: syntax error for '" + name + "' in property '" + property + "'");
                    }
                    value = options.substring(equals + 2, closingBrace);
                    end = closingBrace + 1;
                } else {
                    // No opening brace after "="
                    log.error("LansaLor: syntax error for '" + name + "' in property '" + property + "'");
                    value = null;
                }
                // A '+' or '-' prefix is only valid on the flag form, not with "=".
                if ((name.charAt(0) == '+') || (name.charAt(0) == '-')) {
                    log.error("LansaLor: syntax error for '" + name + "' in property '" + property + "'");
                }
            }

            // Check for tag suboption
            int tagStart = 0;
            // The tag name is the text before the first '.', and the rest becomes the option name,
            // so an option name may itself contain dots.
            int dot = name.indexOf('.');
            if ((dot < 1) || (dot == name.length() - 1)) {
                log.error("LansaLor: syntax error for '" + name + "' in property '" + property + "'");
            }
            String tagName = name.substring(tagStart, dot);
            String optionName = name.substring(dot + 1);
            int tagIndex = getTagIndex(tagName);
            // getTagIndex returns -1 for an unknown name. "all", "folder" and their bracketed
            // forms match case-insensitively.
            if (tagIndex == -1) {
                if ("all".equalsIgnoreCase(tagName) || "[all]".equalsIgnoreCase(tagName)) {
                    tagIndex = ALL_TAGS;
                } else if ("folder".equalsIgnoreCase(tagName) || "[folder]".equalsIgnoreCase(tagName)) {
                    tagIndex = FOLDER_OPTION;
                }
            }
            if (tagIndex == -1) {
                log.error("LansaLor: incorrect tag name '" + tagName + "' in property '" + property + "'");
            }
            // This is reached even after a syntax or tag-name error has been logged, with tagIndex
            // possibly -1.
            parseTagOption(tagIndex, tagName, optionName, value, property, false);

            // Move to start of next suboption
            start = end + 1;
        }
    }

}
