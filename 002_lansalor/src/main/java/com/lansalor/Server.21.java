package com.lansalor;

import com.lansalor.lib.ServerControl;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.midaza.Component;
import org.midaza.Context;
import org.midaza.Log;
import org.midaza.LogErrorException;
import org.midaza.PropertyCallback;
import org.midaza.PropertyListener;
import org.midaza.RuntimeErrorException;
import org.midaza.path.PathUtil;

public class Server implements Component, PropertyCallback, PropertyListener {

    private int ARTISTINDEX_TAG;
    private int GENRE_TAG;
    private int ALBUMARTIST_TAG;
    private int ARTIST_TAG;
    private int COMPOSER_TAG;

    private Log log;

    private Context context;

    private ArrayList<IdentityString> allFolders;
    private FolderCharArrayList siblingFolders;
    private FolderCharArrayList childFolders;
    private FolderIntArrayList folderCacheStart;

    private ArrayList<ContentsHiddenState> contentsHidden;
    private Object contentsHiddenLock;
    private int lastCurrentID;

    private Path[]     contentDirs;
    private int[] contentDirFolders;

    // data cache
    private Path[] cacheFiles;
    private RandomAccessFile[] cacheData;
    private Object[] cacheDataLock;

    private int systemUpdateID;
    private Object updateIDLock = new Object();

    private TagValueFormat displayFormats[];
    private boolean doScanFiles;

    private boolean isQNAP;
    private boolean isSynology;
    private boolean isASUSTOR;
    private boolean isReadyNAS;
    private boolean isMelcoEX;
    private boolean isDELA;
    private boolean isMelcoN1;

    private boolean isDocker;
    private boolean isLXC;

    private String excludeNames[];

    private static final int LICENSE_STARTER = 1;
    private static final int LICENSE_TRIAL   = 2;
    private static final int LICENSE_FULL    = 3;
    private int licenseType;
    private long licenseExpiry;
    private long updatesExpiry;
    private long streamerExpiry;

    private ServerControl control;

    //
    // Nested classes
    //
    private class IdentityStringList extends ArrayList<IdentityString> {

        public IdentityStringList() {
            super();
        }

        public IdentityStringList(Collection<? extends IdentityString> list) {
            super(list);
        }

        public IdentityStringList(int capacity) {
            super(capacity);
        }
    }

    //
    // Exceptions
    //
    public static class CreatePathException extends Exception {

        public CreatePathException(RuntimeException e) {
            super(e);
        }
    }

    //
    // Interfaces
    //
    private interface IdentityString {

        byte[] getBytes();

        int getKey();

        boolean equalsValue(IdentityString other);

        boolean compareEqual(byte[] bytes);

        int compareNumeric(IdentityString other);

        int getCollation();

        IdentityString getIndexValue();

        IdentityString getDisplayValue();

        IdentityString getSortValue();

        IdentityString getValueCustom(int index);
    }

    // check if the server is running in a QNAP device
    private boolean isQNAP() {
        String libExtDir = context.getSystemProperty(".libExtDir");

        return libExtDir != null &&
               libExtDir.endsWith(".qpkg/LansaLor/libext");
    }

    // check if the server is running in a Synology device
    private boolean isSynology() {
        String libExtDir = context.getSystemProperty(".libExtDir");

        return (libExtDir != null &&
               libExtDir.endsWith("@appstore/LansaLor/libext"));
    }

    // check if the server is running in an ASUSTOR device
    private boolean isASUSTOR() {
        return "/volume1/.@plugins/AppCentral/lansalor/libext".equals(context.getSystemProperty(".libExtDir"));
    }

    // check if the server is running in a ReadyNAS device
    private boolean isReadyNAS() {
        return "/etc/frontview/addons/bin/LANSALOR/libext".equals(context.getSystemProperty(".libExtDir"));
    }

    // check if the server is running in a Melco device
    private boolean isMelcoEX() {
        String libExtDir = context.getSystemProperty(".libExtDir");
        String defaultLogDir = context.getSystemProperty(".defaultLogDir");
        String licenseDir = context.getSystemProperty(".licenseDir");
        // The Melco and DELA checks share the same three directories and differ only in the BRAND
        // environment variable.
        return "/mnt/app/opt/LansaLor/lansalor/libext".equals(libExtDir) &&
               "/mnt/app/share/log/LansaLor".equals(defaultLogDir) &&
               "/mnt/app/opt/config/LansaLor/license".equals(licenseDir) &&
               "MELCO".equals(System.getenv("BRAND"));
    }

    private boolean isDELA() {
        String libExtDir = context.getSystemProperty(".libExtDir");
        String defaultLogDir = context.getSystemProperty(".defaultLogDir");
        String licenseDir = context.getSystemProperty(".licenseDir");
        return "/mnt/app/opt/LansaLor/lansalor/libext".equals(libExtDir) &&
               "/mnt/app/share/log/LansaLor".equals(defaultLogDir) &&
               "/mnt/app/opt/config/LansaLor/license".equals(licenseDir) &&
               "DELA".equals(System.getenv("BRAND"));
    }

    private boolean isMelcoN1() {
        String libExtDir = context.getSystemProperty(".libExtDir");
        String defaultLogDir = context.getSystemProperty(".defaultLogDir");
        String licenseDir = context.getSystemProperty(".licenseDir");
        return "/mnt/system/config/Apps/LansaLor/lansalor/libext".equals(libExtDir) &&
               "/mnt/disk1/share/MinimServer".equals(defaultLogDir) &&
               "/mnt/disk1/spool/MinimServer/license".equals(licenseDir);
    }

    private boolean isDocker() {
        Path path = Paths.get("/proc/1/cgroup");
        List<String> lines;
        try {
            // Reads the first line of PID 1's cgroup file. A missing or unreadable file, or an
            // empty one, means not Docker.
            lines = Files.readAllLines(path);
        } catch (IOException e) {
            return false;
        }
        return lines.size() > 0 && lines.get(0).contains("/docker");
    }

    private boolean isLXC() {
        Path path = Paths.get("/proc/1/environ");
        List<String> lines;
        try {
            lines = Files.readAllLines(path);
        } catch (IOException e) {
            return false;
        }
        // Entries in /proc/1/environ are separated by NUL, not newlines, so the whole environment
        // is normally in the first line.
        return lines.size() > 0 && lines.get(0).contains("container=lxc");
    }

    //
    // isLicenseTypeStarter - return true if a starter license is in use
    //
    public boolean isLicenseTypeStarter() {
        return licenseType == LICENSE_STARTER;
    }

    //
    // isLicenseTypeTrial - return true if a trial license is in use
    //
    public boolean isLicenseTypeTrial() {
        return licenseType == LICENSE_TRIAL;
    }

    //
    // isLicenseTypeFull - return true if a full license is in use
    //
    public boolean isLicenseTypeFull() {
        return licenseType == LICENSE_FULL;
    }

    //
    // isLicenseTypeUnknown - return true if license type is unknown
    //
    public boolean isLicenseTypeUnknown() {
        // A licence type of 0 means none of the known types has been set.
        return licenseType == 0;
    }

    public long getLicenseExpiry() {
        return licenseExpiry;
    }

    public long getUpdatesExpiry() {
        return updatesExpiry;
    }

    public long getStreamerExpiry() {
        return streamerExpiry;
    }

    public String selectProfile(String profileName, List<String> warnings) {
        return context.selectProfile(profileName, this, warnings, excludeNames);
    }

    public String checkStarterProfile(String profileFile, Map<String, String> restrictions) {
        return context.checkStarterProfile(profileFile, restrictions, this, excludeNames);
    }

    public String checkStarterProfileData(String profileData, String imageFile, Map<String, String> restrictions) {
        return context.checkStarterProfileData(profileData, imageFile, restrictions, this, excludeNames);
    }

    public String resetActiveProfile() {
        return context.resetActiveProfile(excludeNames);
    }

    public String importProfile(String importPath, String importName) {
        return context.importProfile(importPath, importName, this, excludeNames);
    }

    public void restartServer() {
        try {
            // A failed restart is ignored and nothing is reported to the caller.
            control.restartServer(doScanFiles);
        } catch (RuntimeErrorException e) {
        }
    }

    private Path createPath(String fileName) throws CreatePathException {
        Path path;

        try {
            // When Paths.get rejects the string, the code retries through a URI built from a File.
            // A relative name is made relative to user.dir again, and any IllegalArgumentException
            // becomes a checked CreatePathException.
            path = Paths.get(fileName);
        } catch (InvalidPathException e) {
            try {
                File file = new File(fileName);
                URI uri = fileToURI(file);
                if (file.isAbsolute()) {
                    path = Paths.get(uri);
                } else {
                    // fall back to a relative path
                    String userDir = System.getProperty("user.dir");
                    path = Paths.get(fileToURI(new File(userDir))).relativize(Paths.get(uri));
                }
            } catch (IllegalArgumentException ex) {
                throw new CreatePathException(ex);
            }
        }

        return path;
    }

    private Path createPath(String dir, String fileName) throws CreatePathException {
        Path path;

        try {
            // Same fallback as the one-argument form, but the result is always absolute or
            // relative as given by dir.
            path = Paths.get(dir, fileName);
        } catch (InvalidPathException e) {
            try {
                path = Paths.get(fileToURI(new File(dir, fileName)));
            } catch (IllegalArgumentException ex) {
                throw new CreatePathException(ex);
            }
        }

        return path;
    }

    public Path createPath(Path folder, String fileName) throws CreatePathException {
        Path path;

        try {
            // Falls back to a URI built from the folder's string form when resolve rejects
            // fileName.
            path = folder.resolve(fileName);
        } catch (InvalidPathException e) {
            try {
                String dir = PathUtil.toString(folder);
                path = Paths.get(fileToURI(new File(dir, fileName)));
            } catch (IllegalArgumentException ex) {
                throw new CreatePathException(ex);
            }
        }

        return path;
    }

    private static String toUnicode(String s) {
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            if (ch < 0x80) {
                result.append(ch);
            } else {
                result.append(String.format("\\u%04x", (int) ch));
            }
        }
        return result.toString();
    }

    // check if a range of a string contains only decimal digits
    private static boolean isNumeric(String s, int index, int len) {
        int i = 0;
        // len is an exclusive end index, not a length. An empty range returns true; for example,
        // isNumeric("ab12", 2, 4) is true.
        for (i = index; i < len; i++) {
            char ch = s.charAt(i);
            if (ch < '0' || ch > '9') {
                return false;
            }
        }
        return true;
    }

    // get upnp class based on the tag
    private String getTagUpnpClass(int tag) {
        String upnpClass = null;

        // Artist-like tags, including tags used in the artist display format, map to the music
        // artist class and the genre tag maps to the genre class. Any other tag gives null.
        if (tag == ALBUMARTIST_TAG || tag == ARTIST_TAG || tag == ARTISTINDEX_TAG ||
            tag == COMPOSER_TAG || isArtistAuthorRole(tag) ||
            displayFormats[ARTIST_TAG].usesTag(tag)) {
            upnpClass = "object.container.person.musicArtist";
        } else if (tag == GENRE_TAG) {
            upnpClass = "object.container.genre.musicGenre";
        }

        return upnpClass;
    }

    /**
     * Make a current ID.
     *
     * @return The current ID suffix.
     */
    private synchronized String currentIDSuffix() {
        // Synchronized on this object, separately from contentsHiddenLock. Every call gives a new
        // suffix even when two containers are hidden at once.
        lastCurrentID++;
        return '.' + Integer.toString(lastCurrentID);
    }

    private static int compareUpdateID(int update1, int update2) {
        // Compares two update IDs as unsigned 32-bit counters that may wrap. The difference is cut
        // back to int, so an ID just past the wrap counts as newer. For example, update1=1 and
        // update2=0xFFFFFFFF give 1-4294967295=-4294967294, which becomes 2 as an int, so 1 is
        // after 0xFFFFFFFF.
        return (int)((update1 & 0xffffffffL) - (update2 & 0xffffffffL));
    }

    private int getSystemUpdateID() {
        synchronized (updateIDLock) {
            return systemUpdateID;
        }
    }

    private void checkHiddenUpdateID(ContentsHiddenState state) {
        int minUpdateID = state.getMinUpdateID();
        int parentUpdateID = state.getParentUpdateID();
        int contentUpdateID = state.getContentUpdateID();
        int newSystemUpdateID;
        // Callers already hold contentsHiddenLock, so the lock order is always contentsHiddenLock,
        // then updateIDLock. Taking them in the other order elsewhere could deadlock.
        synchronized (updateIDLock) {
            newSystemUpdateID = systemUpdateID;
            // A parent update ID handed out at or after minUpdateID may already have been seen by
            // a client. The system update ID is raised to one past it so it never falls back below
            // that value.
            if (compareUpdateID(parentUpdateID, minUpdateID) >= 0 &&
                compareUpdateID(parentUpdateID + 1, newSystemUpdateID) > 0) {
                newSystemUpdateID = parentUpdateID + 1;
            }
            // The content update ID is taken into account only for containers whose ID ends in
            // ".0".
            if (state.getContainerID().endsWith(".0") &&
                compareUpdateID(contentUpdateID, minUpdateID) >= 0 &&
                compareUpdateID(contentUpdateID + 1, newSystemUpdateID) > 0) {
                newSystemUpdateID = contentUpdateID + 1;
            }
            // The system update ID only ever moves forward. When it does, the container cache is
            // cleared and the new value is saved.
            if (compareUpdateID(newSystemUpdateID, systemUpdateID) > 0) {
                systemUpdateID = newSystemUpdateID;
                long ui = systemUpdateID & 0xffffffffL;
                log.debug("checkHiddenUpdateID: systemUpdateID=" + ui);
                clearContainerCache();
                saveSystemUpdateID(ui);
            }
        }
    }

    private void resetContentsHidden(long now) {
        for (int i = 0; i < contentsHidden.size(); i++) {
            ContentsHiddenState state = contentsHidden.get(i);
            // An entry expires 15 seconds (15000 ms) after its last access. Expired slots are set
            // to null rather than removed, so indexes stay stable and slots are reused. Callers
            // must hold contentsHiddenLock.
            if (state != null && state.getLastAccess() + 15 * 1000 < now) {
                log.debug("resetContentsHidden: containerID=" + state.getContainerID() + " removing " + i);
                checkHiddenUpdateID(state);
                contentsHidden.set(i, null);
            }
        }
    }

    /*
     * hide the contents of a container until they are shown again or the entry expires
     */
    private void hideContents(String containerID, String parentID, String contentID) {
        synchronized (contentsHiddenLock) {
            long now = System.currentTimeMillis();
            resetContentsHidden(now);
            // check if containerID already exists
            for (int i = 0; i < contentsHidden.size(); i++) {
                ContentsHiddenState state = contentsHidden.get(i);
                // Hiding a container that is already hidden only renews its expiry time; it does
                // not create a new currentID.
                if (state != null && containerID.equals(state.getContainerID())) {
                    log.debug("hideContents: containerID=" + containerID + " renewing " + i);
                    state.setLastAccess(now);
                    return;
                }
            }
            // get the containerID base and a new currentID
            String baseID = containerID.substring(0, containerID.lastIndexOf('.'));
            String currentID = baseID + currentIDSuffix();
            // update all states with the same baseID
            for (int i = 0; i < contentsHidden.size(); i++) {
                ContentsHiddenState state = contentsHidden.get(i);
                if (state != null && baseID.equals(state.getBaseID())) {
                    log.debug("hideContents: containerID=" + state.getContainerID() + " updating " + i);
                    state.setCurrentID(currentID);
                }
            }
            // add the new state
            ContentsHiddenState state = new ContentsHiddenState(containerID, parentID, baseID, currentID, contentID, now);
            // Reuses the first slot freed by expiry or showContents before growing the list.
            for (int i = 0; i < contentsHidden.size(); i++) {
                if (contentsHidden.get(i) == null) {
                    log.debug("hideContents: containerID=" + containerID + " setting " + i);
                    contentsHidden.set(i, state);
                    return;
                }
            }
            log.debug("hideContents: containerID=" + containerID + " adding " + contentsHidden.size());
            contentsHidden.add(state);
        }
    }

    private void showContents(String containerID) {
        synchronized (contentsHiddenLock) {
            long now = System.currentTimeMillis();
            resetContentsHidden(now);
            for (int i = 0; i < contentsHidden.size(); i++) {
                ContentsHiddenState state = contentsHidden.get(i);
                if (state != null && containerID.equals(state.getContainerID())) {
                    log.debug("showContents: containerID=" + containerID + " removing " + i);
                    checkHiddenUpdateID(state);
                    contentsHidden.set(i, null);
                    break;
                }
            }
        }
    }

    private boolean isContentsHidden(String containerID) {
        synchronized (contentsHiddenLock) {
            long now = System.currentTimeMillis();
            resetContentsHidden(now);
            for (int i = 0; i < contentsHidden.size(); i++) {
                ContentsHiddenState state = contentsHidden.get(i);
                if (state != null && containerID.equals(state.getContainerID())) {
                    log.debug("isContentsHidden: containerID=" + containerID + " matches " + i);
                    return true;
                }
            }
            log.debug("isContentsHidden: containerID=" + containerID + " not found");
            return false;
        }
    }

    private int computeUpdateID(String containerID) {
        synchronized (contentsHiddenLock) {
            long now = System.currentTimeMillis();
            resetContentsHidden(now);
            int updateID = getSystemUpdateID();
            boolean changed = false;
            // The first pass finds the highest update ID recorded for this container as a parent
            // or content ID. It starts from the system update ID, so the result never goes below
            // it.
            for (int i = 0; i < contentsHidden.size(); i++) {
                ContentsHiddenState state = contentsHidden.get(i);
                if (state != null) {
                    if (containerID.equals(state.getParentID())) {
                        log.debug("computeUpdateID: parentID=" + containerID + " matches " + i);
                        changed = true;
                        int updateID0 = state.getMinUpdateID();
                        if (compareUpdateID(updateID0, updateID) > 0) {
                            log.debug("computeUpdateID: parentID=" + containerID + " minUpdateID=" + updateID0);
                            updateID = updateID0;
                        }
                        updateID0 = state.getParentUpdateID();
                        if (compareUpdateID(updateID0, updateID) > 0) {
                            log.debug("computeUpdateID: parentID=" + containerID + " parentUpdateID=" + updateID0);
                            updateID = updateID0;
                        }
                    } else {
                        if (containerID.equals(state.getContentID())) {
                            log.debug("computeUpdateID: contentID=" + containerID + " matches " + i);
                            changed = true;
                            int updateID0 = state.getMinUpdateID();
                            if (compareUpdateID(updateID0, updateID) > 0) {
                                log.debug("computeUpdateID: contentID=" + containerID + " minUpdateID=" + updateID0);
                                updateID = updateID0;
                            }
                            updateID0 = state.getContentUpdateID();
                            if (compareUpdateID(updateID0, updateID) > 0) {
                                log.debug("computeUpdateID: contentID=" + containerID + " contentUpdateID=" + updateID0);
                                updateID = updateID0;
                            }
                        }
                    }
                }
            }
            // The second pass writes the chosen ID back into every matching state. Later calls for
            // this container then report the same value.
            if (changed) {
                for (int i = 0; i < contentsHidden.size(); i++) {
                    ContentsHiddenState state = contentsHidden.get(i);
                    if (state != null) {
                        if (containerID.equals(state.getParentID())) {
                            if (compareUpdateID(updateID, state.getParentUpdateID()) != 0) {
                                log.debug("computeUpdateID: parentID=" + containerID + " updating " + i);
                                state.setParentUpdateID(updateID);
                            }
                        } else if (containerID.equals(state.getContentID())) {
                            if (compareUpdateID(updateID, state.getContentUpdateID()) != 0) {
                                log.debug("computeUpdateID: contentID=" + containerID + " updating " + i);
                                state.setContentUpdateID(updateID);
                            }
                        }
                    }
                }
            }
            return updateID;
        }
    }

    private String currentVersion(String baseID) {
        synchronized (contentsHiddenLock) {
            long now = System.currentTimeMillis();
            resetContentsHidden(now);
            for (int i = 0; i < contentsHidden.size(); i++) {
                ContentsHiddenState state = contentsHidden.get(i);
                if (state != null && baseID.equals(state.getBaseID())) {
                    return state.getCurrentID();
                }
            }
        }
        // With no hidden state for baseID, the current version is always the ".0" ID.
        return baseID + ".0";
    }

    private String objectToString(Object object) {
        // Builds the same form as the default Object.toString, even when the class overrides
        // toString.
        return object.getClass().getName() + '@' + Integer.toHexString(System.identityHashCode(object));
    }

    // compare two tag values by identity of the strings they contain

    private boolean tagValuesEqual(Object value1, Object value2) {
        boolean result = true;
        if (value1 == null) {
            if (value2 != null) {
                result = false;
            }
        } else if (value1 instanceof IdentityString) {
            // Single values are compared by reference, not content. Equal text held in different
            // IdentityString objects counts as different.
            result = value1 == value2;
        } else {
            // Any non-null value that is not an IdentityString must be an IdentityStringList, or
            // the cast throws.
            IdentityStringList list1 = (IdentityStringList) value1;
            if (value2 instanceof IdentityStringList) {
                IdentityStringList list2 = (IdentityStringList) value2;
                result = list1.size() == list2.size();
                if (result) {
                    for (int i = 0; i < list1.size(); i++) {
                        if (list1.get(i) != list2.get(i)) {
                            result = false;
                            break;
                        }
                    }
                }
            } else {
                result = false;
            }
        }
        return result;
    }

    private static int compareValue(IdentityString name1, IdentityString name2) {
        // A null value sorts after any non-null value, and two nulls are equal.
        return name1 != null ? (name2 != null ? name1.compareNumeric(name2) : -1) : (name2 != null ? 1 : 0);
    }

    private void reportKeyError(Object owner, String key, int oldValue, int newValue) {
        // internal server error
        String msg = "LansaLor internal error: " + owner.getClass().getName() + " title=" + key +
                     " oldKey=" + oldValue + " newKey=" + newValue;
        // The error is logged with its stack trace before being thrown, so it is recorded even if
        // a caller catches it.
        LogErrorException e = new LogErrorException(msg);
        log.printStackTrace(e);
        throw e;
    }

    private String getCacheLocationError(int cacheLocation) {
        String error = null;
        // The low-29-bit values 1 to 3 are the error codes returned by getItemCacheLocation, which
        // carry no file index bits. A real location has an offset above 3, so the two never
        // overlap. Any other small value is logged as unexpected.
        if ((cacheLocation & 0x1fffffff) <= 3) {
            if (cacheLocation == 1) {
                error = "no content directory";
            } else if (cacheLocation == 2) {
                error = "unknown folder";
            } else if (cacheLocation == 3) {
                error = "no matching file";
            } else {
                log.error("LansaLor internal error: unexpected cacheLocation 0x" + String.format("%08X", cacheLocation));
            }
        }
        return error;
    }

    private int getItemCacheLocation(Path itemPath) {
        // find the content directory index (start with the parent)
        int cdIndex = -1;
        ArrayList<Path> fileNames = new ArrayList<>();
        // For an absolute path, the code climbs parents until one is a configured content
        // directory. The folder names passed on the way are collected innermost first.
        if (itemPath.isAbsolute()) {
            for (Path file = itemPath.getParent(); file != null; file = file.getParent()) {
                cdIndex = getContentDirIndex(file);
                if (cdIndex >= 0) {
                    break;
                }
                fileNames.add(file.getFileName());
            }
        } else {
            for (Path file = itemPath.getParent(); file != null; file = file.getParent()) {
                // For a relative path, the first name component is the content directory name.
                if (file.getNameCount() == 1) {
                    // found the content directory index
                    cdIndex = getContentDirNameIndex(file.toString());
                    break;
                }
                fileNames.add(file.getFileName());
            }
        }
        // Code 1 means no content directory matched.
        if (cdIndex == -1) {
            return 1;
        }
        Path contentDir = contentDirs[cdIndex];

        // find the folder that contains the item
        int itemFolderIndex;
        Path folder = contentDir;
        int folderIndex = contentDirFolders[cdIndex];
        if (fileNames.size() > 0) {
            int childIndex = childFolders.get(folderIndex);
            itemFolderIndex = -1;
            int j;
            // Walks the collected names from outermost (the last index) to innermost, descending
            // one folder level per name.
            for (int i = fileNames.size() - 1; i >= 0; i--) {
                j = -1;
                Path file = folder.resolve(fileNames.get(i));
                int sibling = childIndex;
                // Child folders form linked lists: childFolders holds the first child and
                // siblingFolders the next sibling. Index 0 ends a list, so folder 0 can never be a
                // child.
                while (sibling != 0) {
                    try {
                        // Names are compared as resolved paths built with createPath, so a folder
                        // name that Paths.get rejects can still match. A name that fails even the
                        // fallback is skipped.
                        if (file.equals(createPath(folder, allFolders.get(sibling).toString()))) {
                            j = sibling;
                            folder = file;
                            break;
                        }
                    } catch (CreatePathException e) {
                    }
                    sibling = siblingFolders.get(sibling);
                }
                if (j == -1) {
                    break;
                }
                if (i == 0) {
                    itemFolderIndex = j;
                    log.trace("getItemCacheLocation: itemFolderIndex=" + itemFolderIndex);
                    break;
                }
                childIndex = childFolders.get(j);
            }
            // Code 2 means some folder on the path is not in the folder tree.
            if (itemFolderIndex == -1) {
                return 2;
            }
        } else {
            itemFolderIndex = contentDirFolders[cdIndex];
            log.trace("getItemCacheLocation: cdIndex=" + cdIndex + " itemFolderIndex=" + itemFolderIndex);
        }

        // get the cache location of the folder
        int nextCacheLocation = 0;
        Path baseFile = folder.resolve(itemPath.getFileName());
        int cacheLocation = folderCacheStart.get(itemFolderIndex);
        if (log.isTrace()) {
            log.trace("getItemCacheLocation: cacheLocation=" + String.format("%08X", cacheLocation) + " itemFile=" + PathUtil.toString(baseFile));
        }
        // A cache location packs the cache file index into the top 3 bits and a byte offset into
        // the low 29 bits. That allows at most 8 cache files and offsets below 536870912.
        int cacheFileIndex = cacheLocation >>> 29;
        // A folder cache start of 0 means the folder has no cached data, so the result is code 3.
        if (cacheLocation != 0) {
            int baseOffset, nextItemOffset = cacheLocation & 0x1fffffff;
            baseOffset = nextItemOffset;

            // search for this file in the file list
            RandomFileInputStream inData;
            DataInputStream input;
            int type, fileParameterSize, seekTo;
            String filename;
            Path path;
            // Each cache file has a single RandomAccessFile with one file position, so all reads
            // of the same file are serialized on its lock.
            synchronized (cacheDataLock[cacheFileIndex]) {
                inData = new RandomFileInputStream(cacheData[cacheFileIndex], nextItemOffset, log);
                try {
                    input = new DataInputStream(inData);
                    type = input.readInt();
                    if (type != 4) {
                        log.error("LansaLor: unexpected cache entry type " + type + " at offset " + nextItemOffset + " in data cache file " + PathUtil.toString(cacheFiles[cacheFileIndex].getFileName()));
                    }
                    // Skips the length-prefixed body of the type 4 folder entry to reach the file
                    // list that follows it.
                    input.skipBytes(input.readInt());
                    // get file list from data file
                    for (;;) {
                        seekTo = inData.getOffset();
                        type = input.readInt();
                        // Type 8 ends the file list, and types 3, 1 and 6 are file entries. If no
                        // entry matches, nextCacheLocation stays 0 and the result is 3.
                        if (type == 8) {
                            break;  // end of file list
                        } else if (type == 3 || type == 1 || type == 6) {
                            fileParameterSize = input.readInt();
                            filename = input.readUTF();
                            // Names are compared in NFC form, so a name stored in decomposed form
                            // still matches the same name in the path.
                            if (!Normalizer.isNormalized(filename, Normalizer.Form.NFC)) {
                                filename = Normalizer.normalize(filename, Normalizer.Form.NFC);
                            }
                            try {
                                path = createPath(contentDir, filename);
                                if (path.equals(baseFile)) {
                                    // The stored location points at this file's type word in the
                                    // list, measured from the start of the folder's cache block.
                                    nextCacheLocation = baseOffset + seekTo;
                                    break;
                                }
                            } catch (CreatePathException e) {
                            }
                            // fileParameterSize counts the bytes after the 8-byte type and size
                            // header. The next entry therefore starts 8+size bytes after this
                            // entry's type word; with size 40, that is 48 bytes on.
                            seekTo += 8 + fileParameterSize;    // skip to next entry
                            input.skipBytes(seekTo - inData.getOffset());   // skip to next file list entry
                        } else {
                            log.error("LansaLor: unexpected cache entry type " + type + " at offset " + (baseOffset + inData.getOffset() - 4) + " in data cache file " + PathUtil.toString(cacheFiles[cacheFileIndex].getFileName()));
                        }
                    }
                } catch (IOException e) {
                    // After a read error the cache file is closed and the error is logged. The
                    // method then returns code 3.
                    try {
                        cacheData[cacheFileIndex].close();
                    } catch (IOException e2) {
                    } finally {
                        log.errorEx("LansaLor: error 3 reading data cache file " + PathUtil.toString(cacheFiles[cacheFileIndex].getFileName()) + " at offset " + (baseOffset + inData.getOffset()), e);
                    }
                }
            }
        }
        // Returns error code 3 when no entry matched, and also after a read error. A match is
        // returned with the file index put back in the top 3 bits.
        return nextCacheLocation == 0 ? 3 : nextCacheLocation | (cacheFileIndex << 29);
    }

}
