package com.lansalor;
import com.lansalor.reader.CustomInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.DosFileAttributes;
import java.util.ArrayList;
import java.util.Map;
import java.util.SortedSet;

import org.midaza.Component;
import org.midaza.Log;
import org.midaza.PropertyCallback;
import org.midaza.PropertyListener;
import org.midaza.lib.HTTPContext;
import org.midaza.path.PathUtil;

public class Server implements Component, PropertyCallback, PropertyListener
{
    public static class CreatePathException extends Exception
    {
        public CreatePathException(RuntimeException e) {super(e);}
    }

    private int NO_TAG, FOLDER_NAME;

    private final static boolean isWindows = isWindows();
    private Log log;
    private int recentlyAddedIndex;
    private CacheItems[] allCacheItems;
    private ArrayList<IdentityString> allFolders;
    private Object allFoldersLock;
    private ArrayList<Playlist> allPlaylists;

    private FolderCharArrayList parentFolders;
    private FolderCharArrayList siblingFolders;
    private FolderCharArrayList childFolders;
    private FolderIntArrayList folderArtLocations;

    private Path contentDir;
    private int contentDirIndex;
    private Path inCache, outCache, outCacheTemp;
    private CustomInputStream cacheInStr;
    private DataInputStream cacheIn;
    private boolean cacheInClosed;
    private DataOutputStream cacheOut;
    private String cachedFolder;
    private ArrayList<Playlist> dirPlaylists;
    private Map<Integer, Integer> folderInfoFileLocations;
    private volatile Map<Integer, InfoFile> infoFileMap;
    private boolean dirIsPart;
    private boolean mergeFolderAlbums;
    private int resourceInfo;
    private int numAudioFiles;
    private boolean enableInfoFile;
    private int recentAddedItems;
    private Map<String, Long> addedDates;
    private long firstAddedDate;
    private Map<String, CacheItem> addedItemsMap;
    private Map<CacheItem, Long> addedDatesMap;
    private Map<CacheItem, Long> lastAddedComparatorMap;
    private SortedSet<CacheItem> lastAddedSortedSet;

    private int dirIndex;

    private interface CacheItem extends ContainedItem
    {
        ContainedItem createAlias(String s);

        int getCacheLocation();

        String getItemPath();

        String getItemAbsolutePath();
    }

    private abstract class CachedFileItem extends CachedItem
    {

        protected CachedFileItem(String path) {super(path);}

        public abstract String getItemPath();
        public abstract String getItemAbsolutePath();

        public abstract boolean isAdded();
        public abstract void setAdded(boolean val);
    }

    private interface IdentityString
    {

        byte[] getBytes();
        int getKey();

        boolean equalsValue(IdentityString other);
        boolean compareEqual(byte[] b);
        int compareNumeric(IdentityString iid2);
        int getCollation();
        IdentityString getIndexValue();
        IdentityString getDisplayValue();
        IdentityString getSortValue();
        IdentityString getValueCustom(int field);
    }

    private void checkTagUpdateLine(String newLine, Path path) {
        char s1_0 = newLine.charAt(0);

        int equalsPos = newLine.indexOf('=', 1);
        if (equalsPos == -1  &&  s1_0 == '-') {
            equalsPos = newLine.length();
        }
        if (equalsPos > 1) {
            if (newLine.charAt(1) == '#'  &&  (s1_0 == '=' || s1_0 == '-' || s1_0 == '+')) {
                log.error("LansaLor: cannot update special tag " + newLine.substring(1, equalsPos) + " in tag update file " + PathUtil.toString(path) + ": " + newLine);
            }
            for (int i = 1; i < equalsPos; i++) {
                char ci = newLine.charAt(i);
                if (Character.toUpperCase(ci) != ci) {
                    log.error("LansaLor: tag name isn't upper case in tag update file " + PathUtil.toString(path) + ": " + newLine);
                }
            }
            if (newLine.indexOf(0) >= 0) {
                log.warning("Warning: removing NUL character(s) from tag update line in " + PathUtil.toString(path) + ": " + newLine);
                newLine.replace("\u0000", "");
            }
        } else {
            log.error("LansaLor: missing tag name in " + PathUtil.toString(path) + ": " + newLine);
        }
    }

    private URI fileToURI(File f) {
        String s = f.toURI().getPath();
        s = HTTPContext.urlEncodePath(s, '%');
        return URI.create("file://" + s);
    }

    private boolean isHiddenFile(Path f, BasicFileAttributes bfa) {
        if (isWindows) {
            DosFileAttributes dfa = (DosFileAttributes) bfa;
            return dfa.isHidden();
        }
        return false;
    }
    public boolean isHiddenFile(Path f) {
        try {
            if (isWindows) {
                DosFileAttributes dfa = Files.readAttributes(f, DosFileAttributes.class);
                return dfa.isHidden();
            }
            return false;
        } catch (IOException exc) {
            log.warning("Warning: unable to access file " + PathUtil.toString(f));
            return true;
        }
    }

    private void setDirIsPart(String s) {
        if (!mergeFolderAlbums) {
            dirIsPart = false;
            for (int i = 0;  i < s.length();) {
                i = s.indexOf('[', i);
                if (i == -1  ||  i > s.length() - 6) {
                    break;
                }
                ++i;
                if ("Part]".equalsIgnoreCase(s.substring(i, i+5))) {
                    dirIsPart = true;
                }
            }
        } else {
            dirIsPart = true;
        }
    }

    private CachedAudioItem processAudioItem(CachedFileItem item, CachedAudioItem firstArtItem, int entryLocation, ArrayList<CachedAudioItem> cachedItemsTemp, int i) {
        int entryType;
        if (entryLocation != 0) {
            if (item instanceof CachedAudioItem) {
                ((CachedAudioItem) item).setAudioItem(createAudioItem(i));
            }
            item.setCacheLocation(entryLocation);
        } else {
            try {
                entryLocation = (int) cacheOut.size();
                if (entryLocation >= (1 << 29) - 1) {
                    log.error("LansaLor: exceeded cache size limit of " + ((1 << 29) - 1) + " bytes");
                }
                // the top bits of a cache location hold the content directory index
                entryLocation |= contentDirIndex << 29;
                if (item instanceof CachedAudioItem) {
                    CachedAudioItem citem = (CachedAudioItem) item;
                    if (citem.isWarning()) {
                        entryType = 1;
                    } else {
                        entryType = 3;
                    }
                    if (log.isTrace()) {
                        log.trace("processAudioItem: writing cache entry " + CACHE_ENTRY_TYPES[entryType]);
                    }
                    cacheOut.writeInt(entryType);
                    citem.setAudioItem(createAudioItem(i));
                } else {
                    log.trace("processAudioItem: writing cache entry CACHE_ENTRY_PLAYLIST");
                    cacheOut.writeInt(6);
                }
                item.setCacheLocation(entryLocation);

                item.writeData(cacheOut);
            } catch (IOException exc) {
                try {
                    cacheOut.close();
                } catch (IOException exc2) {
                } finally {
                    checkStopping();
                    log.errorEx("LansaLor: error writing cache data for file " + item.getRelativePath(), exc);
                }
            }
        }
        if (item instanceof CachedAudioItem) {
            CachedAudioItem citem = (CachedAudioItem) item;
            if (firstArtItem == null  &&  citem.getPictureLength() != 0) {
                firstArtItem = citem;
            }
            if (cachedItemsTemp != null) {
                cachedItemsTemp.add(citem.createTestCopy());
            }
            citem.updateTags();
            AudioItem audioItem = citem.getAudioItem();
            if (log.isTrace()) {
                log.trace("processAudioItem: adding " + audioItem.getTitle() + " item=" + allCacheItems[contentDirIndex].size());
            }
            allCacheItems[contentDirIndex].add(audioItem);
        } else {
            Playlist citem = (Playlist) item;
            dirPlaylists.add(citem);
            allCacheItems[contentDirIndex].add(citem);
            allPlaylists.add(citem);
        }
        if (recentlyAddedIndex >= 0) {
            String path2 = item.getItemAbsolutePath();
            CacheItem citem = (item instanceof CachedAudioItem) ? ((CachedAudioItem) item).getAudioItem() : (Playlist) item;
            if (item.isAdded()) {
                Long addedDate = System.currentTimeMillis();
                addedItemsMap.put(path2, citem);
                addedDatesMap.put(citem, addedDate);
            } else {
                Long addedDate = addedDates.get(path2);
                if (addedDate == null) {
                    long lastModified = item.getLastModified();
                    if (lastModified < firstAddedDate) {
                        addedDate = Long.valueOf(lastModified);
                    }
                }
                if (addedDate != null) {
                    addRecentCacheItem(citem, addedDate);
                }
            }
        }
        ++numAudioFiles;
        if (resourceInfo > 0  &&  numAudioFiles % resourceInfo == 0) {
            printResourceInfo("processed " + numAudioFiles + " audio files");
        }
        return firstArtItem;
    }

    private void addRecentCacheItem(CacheItem citem, Long addedDate) {
        if (lastAddedSortedSet.size() < recentAddedItems) {
            lastAddedComparatorMap.put(citem, addedDate);
            lastAddedSortedSet.add(citem);
        } else {
            CacheItem earliestCacheItem = (CacheItem) lastAddedSortedSet.first();
            if (addedDate > lastAddedComparatorMap.get(earliestCacheItem)) {
                lastAddedComparatorMap.put(citem, addedDate);
                lastAddedSortedSet.add(citem);
                lastAddedSortedSet.remove(earliestCacheItem);
                lastAddedComparatorMap.remove(earliestCacheItem);
            }
        }
    }

    private void writeFolderStartMarker(String relativePath) {
        try {
            log.trace("writeFolderStartMarker: writing cache entry CACHE_ENTRY_FOLDER_START");
            cacheOut.writeInt(4);
            ByteArrayOutputStream byteStr = new ByteArrayOutputStream();
            DataOutputStream outStr = new DataOutputStream(byteStr);
            outStr.writeInt(0);
            outStr.writeUTF(relativePath);
            int size = outStr.size();
            cacheOut.writeInt(size);
            byteStr.writeTo(cacheOut);
        } catch (IOException exc) {
            try {
                cacheOut.close();
            } catch (IOException exc2) {
            } finally {
                cacheOut = null;
                checkStopping();
                log.errorEx("LansaLor: error 2 writing output cache file " + PathUtil.toString(outCacheTemp.getFileName()), exc);
            }
        }
    }
    private void writeFolderEndItemsMarker() {
        try {
            log.trace("writeFolderEndItemsMarker: writing cache entry CACHE_ENTRY_FOLDER_END_ITEMS");
            cacheOut.writeInt(8);
            cacheOut.writeInt(0);
        } catch (IOException exc) {
            try {
                cacheOut.close();
            } catch (IOException exc2) {
            } finally {
                cacheOut = null;
                checkStopping();
                log.errorEx("LansaLor: error 3 writing output cache file " + PathUtil.toString(outCacheTemp.getFileName()), exc);
            }
        }
    }

    private void writeFolderEndMarker() {
        try {
            log.trace("writeFolderEndMarker: writing cache entry CACHE_ENTRY_FOLDER_END");
            cacheOut.writeInt(5);
            cacheOut.writeInt(0);
        } catch (IOException exc) {
            try {
                cacheOut.close();
            } catch (IOException exc2) {
            } finally {
                cacheOut = null;
                checkStopping();
                log.errorEx("LansaLor: error 4 writing output cache file " + PathUtil.toString(outCacheTemp.getFileName()), exc);
            }
        }
    }

    private long readArtInfoCacheEntries(Map<String, PictureFileInfo> pictureMap, Map<String, InfoFile> itemsMap, int dirIndex) {
        int firstImageLocation = 0;
        int folderEndItemsLocation = 0;
        readLoop:
        while (cacheIn != null) {
            try {
                int entryLocation = (int) cacheInStr.getOffset();
                entryLocation |= contentDirIndex << 29;
                int entryType;
                try {
                    entryType = cacheIn.readInt();
                    if (log.isTrace()) {
                        log.trace("readArtInfoCacheEntries: reading cache entry " + CACHE_ENTRY_TYPES[entryType]);
                    }
                } catch (EOFException eofException) {
                    log.debug("reached end of input cache file " + PathUtil.toString(inCache.getFileName()));
                    try {
                        cacheIn.close();
                    } catch (IOException exception) {
                    }
                    cacheIn = null;
                    cacheInStr = null;
                    cacheInClosed = true;
                    break;
                }
                switch (entryType) {
                    case 2:
                    case 9:
                        int length = cacheIn.readInt();
                        long offset = cacheInStr.getOffset() + length;
                        String path2 = cacheIn.readUTF();
                        PictureFileInfo pictureInfo = new PictureFileInfo(path2);
                        pictureInfo.readData(offset);
                        if (outCache == null) {
                            pictureInfo.setCacheLocation(entryLocation);
                            if (entryType == 9) {
                                firstImageLocation = entryLocation;
                            }
                        }
                        pictureMap.put(path2, pictureInfo);
                        break;
                    case 11:
                    case 12:
                        length = cacheIn.readInt();
                        offset = cacheInStr.getOffset() + length;
                        path2 = cacheIn.readUTF();
                        InfoFile infoFile = new InfoFile(path2);
                        infoFile.readData(offset);
                        if (outCache == null) {
                            infoFile.setCacheLocation(entryLocation);
                            if (entryType == 12  &&  enableInfoFile) {
                                folderInfoFileLocations.put(dirIndex, entryLocation);
                                if (infoFileMap != null) {
                                    infoFileMap.put(entryLocation, infoFile);
                                }
                            }
                        }
                        itemsMap.put(path2, infoFile);
                        break;
                    case 7:
                        length = cacheIn.readInt();
                        cacheIn.skipBytes(length);
                        if (outCache == null) {
                            folderEndItemsLocation = (int) (entryLocation & 0xffffffffL);
                        }
                        break;
                    case 5:
                        length = cacheIn.readInt();
                        cachedFolder = null;
                        break readLoop;
                    default:
                        throw new IOException("input cache file format error 3 at offset " + cacheInStr.getOffset());
                }
            } catch (IOException exc) {
                log.warning("Warning: problem reading input cache file " + PathUtil.toString(inCache.getFileName()) + ": " + exc);
                try {
                    cacheIn.close();
                } catch (IOException exc2) {
                }
                cacheIn = null;
                cacheInStr = null;
            }
        }
        return ((long) firstImageLocation << 32) | ((long) folderEndItemsLocation & 0xffffffffL);
    }


    private void readFolderCache(Path folderPath, String folderPathString) {
        Path shortPath = folderPath.getFileName();
        String folderName = (shortPath != null  ?  PathUtil.toString(shortPath) : "");
        String displayName = folderName.trim();
        setDirIsPart(displayName);
        if ("".equals(displayName)) {
            folderName = PathUtil.toString(folderPath);
            displayName = folderName.trim();
        }
        if (folderName.equals(displayName)) {
            allFolders.add(cachedTagValue(FOLDER_NAME, folderName));
        } else {
            String indexString = getIndexString(folderName, displayName);
            IdentityString indexValue = cachedTagValue(NO_TAG, indexString);
            allFolders.add(cachedTagValue(FOLDER_NAME, folderName, 7, indexValue));
        }

        int firstFolderIndex = dirIndex;
        if (cachedFolder == null) {
            return;
        }
        if (log.isTrace()) {
            log.trace("readFolderCache: dirName=" + folderName + " folderPath=" + folderPathString + " cachedFolder=" + cachedFolder);
        }
        if (cachedFolder.equals(folderPathString)) {
            readCachedFolder(folderPath, folderPathString, folderName, firstFolderIndex);
        } else {
            log.debug("Skipping empty parent folder " + folderName);
        }
        int prevFolderIndex = 0;
        while (true) {
            if (log.isTrace()) {
                log.trace("readFolderCache: folderPath=" + folderPathString + " cachedFolder=" + cachedFolder);
            }
            if (cachedFolder == null) {
                if (log.isTrace()) {
                    log.trace("readFolderCache: break: cachedFolder null");
                }
                break;
            }
            if (cachedFolder.equals(folderPathString)) {
                if (log.isTrace()) {
                    log.trace("readFolderCache: break: cachedFolder.equals(folderPath)");
                }
                break;
            } else if (cachedFolder.startsWith(folderPathString)) {
                int i = cachedFolder.indexOf('/', folderPathString.length());
                if (i == -1) {
                    log.error("LansaLor: unexpected cached folder '" + cachedFolder + "' for folder path '" + folderPathString + "'");
                }
                String subFolderString = cachedFolder.substring(0, i + 1);
                int numAudioFilesBefore = numAudioFiles;
                int prevDirIndex = dirIndex;
                ++dirIndex;
                if (dirIndex >= 65000) {
                    setFoldersExtended();
                }
                if (log.isTrace()) {
                    log.trace("parentFolders[" + dirIndex + "] = " + firstFolderIndex);
                }
                parentFolders.put(dirIndex, firstFolderIndex);
                Path subFolderPath = null;
                try {
                    subFolderPath = createPath(contentDir, subFolderString);

                } catch (CreatePathException exc) {
                    log.error("LansaLor: unable to create subfolder path for " + subFolderString);
                }
                readFolderCache(subFolderPath, subFolderString);
                if (numAudioFilesBefore == numAudioFiles) {
                    // the subfolder tree holds no audio files, so drop its folders again
                    synchronized (allFoldersLock) {
                        for (int j = dirIndex;  j > prevDirIndex;  --j) {
                            if (log.isTrace()) {
                                log.trace("removing folder [" + j + "] " + PathUtil.toString(subFolderPath.getFileName()));
                            }
                            allFolders.remove(j);
                            folderArtLocations.put(j, 0);
                            if (enableInfoFile) {
                                folderInfoFileLocations.remove(Integer.valueOf(j));
                                if (infoFileMap != null) {
                                    infoFileMap.remove(Integer.valueOf(j));
                                }
                            }
                        }
                    }
                    dirIndex = prevDirIndex;
                } else {
                    prevFolderIndex = prevDirIndex + 1;
                    if (log.isTrace()) {
                        log.trace("siblingFolders[" + prevFolderIndex + "] = " + (dirIndex+1));
                    }
                    siblingFolders.put(prevFolderIndex, dirIndex + 1);
                }
            } else {
                if (log.isTrace()) {
                    log.trace("readFolderCache: break: cachedFolder=" + cachedFolder + " folderPath=" + folderPathString);
                }
                break;
            }
        }

        if (prevFolderIndex > 0) {
            if (log.isTrace()) {
                log.trace("siblingFolders[" + prevFolderIndex + "] = 0");
                log.trace("childFolders[" + firstFolderIndex + "] = " + (firstFolderIndex+1));
            }
            siblingFolders.put(prevFolderIndex, 0); // last in list
            childFolders.put(firstFolderIndex, firstFolderIndex + 1); // first folder is child
        }
        if (log.isTrace()) {
            log.trace("finished reading subfolder cache entries for " + folderName);
        }
        if (folderPathString.equals(cachedFolder)) {
            readCachedFolder(folderPath, folderPathString, folderName, firstFolderIndex);
        }
    }
    private String getIndexString(String folderName, String displayName) {
        StringBuilder builder = new StringBuilder();
        int index = folderName.indexOf(displayName);
        for (int i = 0; i < index; i++) {
            builder.append('^');
        }
        builder.append(displayName);
        for (int i = index + displayName.length(); i < folderName.length(); i++) {
            builder.append('^');
        }
        return builder.toString();
    }
}
