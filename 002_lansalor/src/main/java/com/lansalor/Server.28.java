package com.lansalor;
import com.lansalor.reader.CustomInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.midaza.Component;
import org.midaza.Log;
import org.midaza.PropertyCallback;
import org.midaza.PropertyListener;
import org.midaza.path.PathUtil;

public class Server implements Component, PropertyCallback, PropertyListener {
    
    public static class CreatePathException extends Exception {
        
        /**
         * Wraps a runtime failure from building a path. Callers treat it as a name that cannot be
         * a valid path.
         */
        public CreatePathException(RuntimeException ex) {
            super(ex);
        }
        
    }
    
    private static interface PlatformExcludeDir {
        abstract boolean excludeDir(String folderName);
    }
    
    private class AllPlatformsExcludeDir implements PlatformExcludeDir {
        @Override
        public boolean excludeDir(String folderName) {
            // Names are compared case-sensitively, which is why both "#Recycle" and "#recycle" are
            // listed.
            return ".Trashes".equals(folderName)
                    || ".AppleDouble".equals(folderName)
                    || ".@__thumb".equals(folderName)
                    || "@Recycle".equals(folderName)
                    || "@Recently-Snapshot".equals(folderName)
                    || "@eaDir".equals(folderName)
                    || "#snapshot".equals(folderName)
                    || "#Recycle".equals(folderName)
                    || "#recycle".equals(folderName);
        }
    }
    
    private interface CacheItem extends ContainedItem {
        abstract int getCacheLocation();
        abstract ContainedItem createAlias(String alias);
        abstract String getItemPath();
        abstract String getItemAbsolutePath();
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
    
    /**
     * Used as an identity marker for the end of a folder's items.
     */
    private final CachedItem FOLDER_END_ITEMS_MARKER = new CachedItemMarker();
    
    private final CachedFileItemComparator CACHED_FILE_ITEM_COMPARATOR = new CachedFileItemComparator();
    
    private Log log;
    
    private int numIndexTags;
    
    private int recentlyAddedIndex;
    
    private FolderCharArrayList siblingFolders;
    
    private FolderCharArrayList childFolders;
    
    private FolderIntArrayList folderCacheStart;
    
    private Path contentDir;
    
    private int contentDirIndex;
    
    private Path inCache;
    
    private CustomInputStream cacheInStr;
    
    private DataInputStream cacheIn;
    
    private boolean cacheInClosed;
    
    private DataOutputStream cacheOut;
    
    private CachedItem cachedItem;
    
    private String cachedFolder;
    
    private String currentFolder;
    
    private String validCachedFolder;
    
    private int testScalable;
    
    private Map<Path, BasicFileAttributes> dirFiles;
    
    private Map<Path, Integer> indexArtFileLocations;
    
    private Map<Path, Integer>[] artFileTypeLocations;
    
    private int resourceInfo;
    
    private String cacheVersion;
    
    private PatternMatchList excludePatterns;
    
    private boolean folderIndexArtwork;
    
    private String artworkFolderPath;
    
    private Map<String, Long> addedDates;
    
    private Map<String, CacheItem> addedItemsMap;
    
    private Map<CacheItem, Long> addedDatesMap;
    
    /**
     * The entry is kept if the file still exists as a regular file. In debug mode that case is
     * logged as an error, otherwise it is reported.
     */
    private void removeAddedDatesEntry(Path filePath, String relativePath) {
        if (Files.isRegularFile(filePath)) {
            // regular file still exists - retain added dates entry
            if (log.isDebug()) {
                log.error("removeAddedDatesEntry: " + relativePath + " is not a deleted file");
            }
            else {
                log.reportError("Error: retaining added dates entry for " + relativePath);
            }
        }
        else {
            if (addedDates.remove(filePath) != null) {
                log.debug("removed added dates entry for " + relativePath);
            }
        }
    }
    
    /**
     * addedItemsMap, keyed by absolute path, and addedDatesMap, keyed by the item, are kept in
     * step. The added dates map is used only when no item entry exists.
     */
    private void removeAddedItemsEntry(String relativePath) {
        Path filePath = contentDir.resolve(relativePath);
        String absolutePath = PathUtil.toString(filePath);
        CacheItem containedItem = addedItemsMap.remove(absolutePath);
        if (containedItem != null) {
            log.debug("removed added items entry for " + relativePath);
            addedDatesMap.remove(containedItem);
        }
        else {
            removeAddedDatesEntry(filePath, relativePath);
        }
    }
    
    private class Directory {
        private Path dirPath;
        private Directory parent;
        private String dirName;
        private Map<Path, BasicFileAttributes> files;
        private int folderIndex;
        private int lastSibling;
        
        public void postVisit() {
            log.debug("postVisit: dirPath=" + PathUtil.toString(dirPath));
            dirFiles = files;
            Path artFile = null;
            Path infoFilePath = null;
            String artFileName = null;
            String artMimeType = null;
            CachedAudioItem cachedAudioItem = null;
            int artCacheScore = 0;
            int artCacheLocation = 0;
            int infoFileScore = 0;
            String infoFileName = null;
            boolean addedOrAddingToCurrentFolder = false;
            ArrayList<CachedAudioItem> scalables = (testScalable!=0)? new ArrayList<>(): null;
            // Taken before this folder writes anything, so it marks where this folder's entries
            // begin in the output cache.
            int cacheOffsetStart = cacheOut.size();
            // The start offset has 29 bits, below the content directory index. Reaching 536870911
            // (2^29 - 1) only logs an error; the scan carries on.
            if (cacheOffsetStart >= 536870911) {
                log.error("LansaLor: exceeded cache size limit of 536870911 bytes");
            }
            // the top bits of the start offset hold the content directory index
            cacheOffsetStart |= contentDirIndex << 29;
            currentFolder = PathUtil.getRelativeDirPath(contentDir, dirPath);
            // The input cache is read in step with the folder visits. Each pass reads one folder
            // entry (type 4). The loop stops once cachedFolder is set or the input is gone. After
            // a deleted folder has been skipped, cachedFolder is null again and the next entry is
            // read.
            while (cacheIn != null && cachedFolder == null) {
                try {
                    int itemType = 0;
                    try {
                        itemType = cacheIn.readInt();
                        if (log.isTrace()) {
                            log.trace("postVisit: reading cache entry " + CACHE_ENTRY_TYPES[itemType]);
                        }
                    }
                    catch (EOFException ex) {
                        log.debug("reached end of input cache file " + PathUtil.toString(inCache.getFileName()));
                        try {
                            cacheIn.close();
                        }
                        catch (IOException ioe) {
                            // ignore
                        }
                        cacheIn = null;
                        cacheInStr = null;
                        cacheInClosed = true;
                        break;
                    }
                    // entry for a cached folder
                    if (itemType == 4) {
                        int entryLength = cacheIn.readInt();
                        // The length counts the bytes after the length field. Example: a length of
                        // 40 read at offset 100 means the entry ends at 140.
                        long cacheItemEnd = cacheInStr.getOffset() + entryLength;
                        cacheIn.skipBytes(4);
                        // An entry too short to hold the folder name after the 4 skipped bytes
                        // cannot be read in this layout.
                        if (cacheInStr.getOffset() < cacheItemEnd) {
                            cachedFolder = cacheIn.readUTF();
                            try {
                                Path cachedDir = createPath(contentDir, cachedFolder);
                                if (cachedDir.equals(dirPath)) {
                                    if (log.isTrace()) {
                                        log.trace("using cache entry for '" + cachedFolder + "'");
                                    }
                                    break;
                                }
                                // The folder is already held back for a later visit. It stays
                                // pending, and the current folder gets no cache entry.
                                if (cachedFolder.equals(validCachedFolder)) {
                                    // this folder has already been provisionally retained
                                    break;
                                }
                                // A cached folder under dirPath that has not been matched by now
                                // is not kept. The other conditions keep only folders that are
                                // still to be visited.
                                if (!cachedDir.startsWith(dirPath)) {
                                    // this is not a subfolder of the current folder
                                    if (parent == null || !parent.isFolderAdded(cachedFolder)) {
                                        // this is not a folder which has been added to the current parent folder
                                        if (Files.isDirectory(cachedDir)) {
                                            // this folder still exists
                                            if (!isHiddenFile(cachedDir)) {
                                                // keep this cached folder provisionally until we return to visit it
                                                log.debug("provisionally retaining cache entry for '" + cachedFolder + "'");
                                                // Only one folder can be held back at a time,
                                                // because this is a single field.
                                                validCachedFolder = cachedFolder;
                                                break;
                                            }
                                        }
                                    }
                                }
                            }
                            catch (CreatePathException ex) {
                                // cannot be a valid path
                            }
                            log.debug("deleting cache entry for '" + cachedFolder + "'");
                            if (parent != null && parent.isFolderAdded(cachedFolder)) {
                                parent.removeFolderAdded(cachedFolder);
                            }
                            // Skips every entry of the deleted folder up to its end marker (type
                            // 5). Each item type must be consumed with its exact layout, or the
                            // next read falls out of step.
                            while (cachedFolder != null && !currentFolder.equals(cachedFolder)) {
                                int entryType;
                                try {
                                    entryType = cacheIn.readInt();
                                    if (log.isTrace()) {
                                        log.trace("postVisit: reading cache entry (delete) " + CACHE_ENTRY_TYPES[entryType]);
                                    }
                                }
                                catch (EOFException ex) {
                                    log.debug("reached end of input cache file " + PathUtil.toString(inCache.getFileName()));
                                    try {
                                        cacheIn.close();
                                    }
                                    catch (IOException ioe) {
                                        // ignore
                                    }
                                    cacheIn = null;
                                    cacheInStr = null;
                                    // Clearing cachedFolder here ends the skip loop. Clearing
                                    // cacheIn ends the outer loop.
                                    cachedFolder = null;
                                    cacheInClosed = true;
                                    break;
                                }
                                int skipbytes;
                                switch (entryType) {
                                    // These entries are length-prefixed and begin with the
                                    // relative path. The path is read so the added-items maps can
                                    // be updated, and the rest is skipped.
                                    case 3:
                                    case 1:
                                    case 6:
                                        skipbytes = cacheIn.readInt();
                                        long deletedItemEnd = cacheInStr.getOffset() + skipbytes;
                                        String relativePath = cacheIn.readUTF();
                                        log.debug("deleting cache entry for " + relativePath);
                                        // Skips from the current offset to the end computed from
                                        // the length, whatever the UTF string used.
                                        cacheIn.skipBytes((int)(deletedItemEnd - cacheInStr.getOffset()));
                                        if (recentlyAddedIndex >= 0) {
                                            removeAddedItemsEntry(relativePath);
                                        }
                                        break;
                                    // This type carries only one int.
                                    case 8:
                                        cacheIn.readInt();
                                        break;
                                    case 2:
                                    case 9:
                                    case 7:
                                    case 11:
                                    case 12:
                                        skipbytes = cacheIn.readInt();
                                        cacheIn.skipBytes(skipbytes);
                                        break;
                                    case 5:
                                        // end of the deleted folder
                                        cacheIn.readInt();
                                        cachedFolder = null;
                                        break;
                                    default:
                                        // An unknown type means the input can no longer be parsed.
                                        // The outer catch then drops the input cache for the rest
                                        // of the scan.
                                        throw new IOException("input cache file format error 9 at offset " + cacheInStr.getOffset());
                                }
                            }
                            continue;
                        }
                        throw new IOException("input cache file incompatible format at offset " + cacheInStr.getOffset());
                    }
                    throw new IOException("input cache file format error 1 at offset " + cacheInStr.getOffset());
                }
                catch (IOException ex) {
                    log.warning("Warning: problem reading input cache file " + PathUtil.toString(inCache.getFileName()) + ": " + ex);
                    try {
                        cacheIn.close();
                    }
                    catch (IOException iox) {
                        // ignore it
                    }
                    cacheIn = null;
                    cacheInStr = null;
                    cachedFolder = null;
                }
            }
            boolean folderAdded = false;
            // The folder counts as new only while the input cache is still open. A folder without
            // a parent is never reported as added.
            if (cacheIn != null && !currentFolder.equals(cachedFolder)) {
                // folder not found in cache
                log.debug("no cache entry for folder '" + currentFolder + "'");
                if (parent != null) {
                    folderAdded = true;
                }
            }
            
            ArrayList<CachedFileItem> audioItems = null;
            // Only when compareVersion ranks 2.0.172 ahead of cacheVersion are audio items
            // buffered and sorted. The tests here, before audioItems.add and after the loop must
            // agree, because audioItems is null otherwise.
            if (cacheVersion != null) {
                if (compareVersion("2.0.172", cacheVersion) > 0) {
                    audioItems = new ArrayList<>();
                }
            }
            Map<Path, Integer> indexArtFiles = null;
            String indexSubFolder = null;
            if (folderIndexArtwork) {
                // The match is made on the lowercased folder, so artworkFolderPath must already be
                // lowercase to match. Example: artwork folder "artwork/" and folder
                // "Artwork/Genre/background/" give folder name GENRE and sub path "background/".
                String currentFolderLc = currentFolder.toLowerCase();
                if (currentFolderLc.startsWith(artworkFolderPath)) {
                    indexSubFolder = currentFolderLc.substring(artworkFolderPath.length());
                    if ("".equals(indexSubFolder) || "background/".equals(indexSubFolder)) {
                        indexArtFiles = indexArtFileLocations;
                    }
                    else {
                        // Relies on the remainder containing a '/', since relative folder paths
                        // here end with one.
                        int i = indexSubFolder.indexOf('/');
                        String indexFolderName = indexSubFolder.substring(0, i);
                        indexSubFolder = indexSubFolder.substring(i+1);
                        log.debug("postVisit: artSubPath=" + indexSubFolder + " subFolder=" + indexFolderName);
                        if ("".equals(indexSubFolder) || "background/".equals(indexSubFolder)) {
                            indexFolderName = indexFolderName.toUpperCase();
                            int index = getFileTagIndex(indexFolderName);
                            // The index must lie in 0..numIndexTags-1 to address
                            // artFileTypeLocations. Each map is created when first needed.
                            if (index >= 0 && index < numIndexTags) {
                                if (artFileTypeLocations[index] == null) {
                                    artFileTypeLocations[index] = new HashMap<>();
                                }
                                indexArtFiles = artFileTypeLocations[index];
                            }
                        }
                    }
                    // Deeper subfolders and names that are not index tags get no map. Their images
                    // are then treated as ordinary files.
                    if (indexArtFiles == null) {
                        log.warning("Index artwork subfolder '" + currentFolder + "' does not match index tags");
                    }
                }
            }
            
            ArrayList<Path> indexArtFilePaths = new ArrayList<>();
            
            for (Map.Entry<Path, BasicFileAttributes> entry : files.entrySet()) {
                Path file = entry.getKey();
                String filename = PathUtil.toString(file.getFileName());
                if (log.isTrace()) {
                    log.trace("found file " + toUnicode(filename));
                }
                // Names starting with "._" are always skipped, before the exclude patterns are
                // applied.
                if (filename.startsWith("._")) {
                    log.debug("excluding file " + filename);
                    continue;
                }
                String lowercaseFilename = filename.toLowerCase();
                // The patterns are matched against the lowercased name.
                if (excludePatterns != null && excludePatterns.matches(lowercaseFilename)) {
                    log.debug("excluding file " + filename);
                    continue;
                }
                long allocSize = 0L;
                if (resourceInfo > 0) {
                    // The heap is measured before and after each file, and a warning is logged at
                    // 1,000,000 bytes or more. A garbage collection in between can give a negative
                    // difference, which is not reported.
                    allocSize = getHeapMemory();
                }
                
                if (lowercaseFilename.endsWith(".jpg") || lowercaseFilename.endsWith(".png")) {
                    int score = 0;
                    if ("folder.jpg".equals(filename)) {
                        score = 8;
                    }
                    else if ("folder.jpg".equalsIgnoreCase(filename)) {
                        score = 7;
                    }
                    else if ("folder.png".equals(filename)) {
                        score = 8;
                    }
                    else if ("folder.png".equalsIgnoreCase(filename)) {
                        score = 5;
                    }
                    else if ("cover.jpg".equals(filename)) {
                        score = 4;
                    }
                    else if ("cover.jpg".equalsIgnoreCase(filename)) {
                        score = 3;
                    }
                    else if ("cover.png".equals(filename)) {
                        score = 2;
                    }
                    else if ("cover.png".equalsIgnoreCase(filename)) {
                        score = 1;
                    }
                    else if (indexArtFiles != null) {
                        // Any other image in an index artwork folder counts as content, so it
                        // opens the folder entry like a media file.
                        indexArtFilePaths.add(file);
                        if (!addedOrAddingToCurrentFolder) {
                            addedOrAddingToCurrentFolder = true;
                            // The parent is told about a new folder before this folder's start
                            // marker is written.
                            if (folderAdded) {
                                parent.setFolderAdded(currentFolder);
                            }
                            writeFolderStartMarker(currentFolder);
                        }
                    }
                    // Highest score wins, and a tie keeps the first file found. An image with
                    // score 0 is never chosen as folder art, because artCacheScore starts at 0.
                    if (score > artCacheScore) {
                        artFile = file;
                        artFileName = filename;
                        // Only ".jpg" and ".png" reach this branch, so the last four characters
                        // decide the MIME type.
                        artMimeType = ".jpg".equals(lowercaseFilename.substring(lowercaseFilename.length()-4))? "image/jpeg": "image/png";
                        artCacheScore = score;
                    }
                }
                else if (lowercaseFilename.endsWith(".pdf")) {
                    int score = 0;
                    if ("folder.pdf".equals(filename)) {
                        score = 4;
                    }
                    else if ("folder.pdf".equalsIgnoreCase(filename)) {
                        score = 3;
                    }
                    else if ("booklet.pdf".equals(filename)) {
                        score = 2;
                    }
                    else if ("booklet.pdf".equalsIgnoreCase(filename)) {
                        score = 1;
                    }
                    // Other PDF files are ignored and never passed to readMetadata.
                    if (score > infoFileScore) {
                        infoFilePath = file;
                        infoFileName = filename;
                        infoFileScore = score;
                    }
                }
                else {
                    // A null result means the file gives no item. The folder entry is opened
                    // lazily on the first item, so folders with no content write nothing.
                    CachedFileItem item = readMetadata(file, currentFolder + filename, folderIndex);
                    if (item != null) {
                        if (!addedOrAddingToCurrentFolder) {
                            addedOrAddingToCurrentFolder = true;
                            if (folderAdded) {
                                parent.setFolderAdded(currentFolder);
                            }
                            writeFolderStartMarker(currentFolder);
                        }
                        if (cacheVersion != null && compareVersion("2.0.172", cacheVersion) > 0) {
                            // sorted and processed after all files have been read
                            audioItems.add(item);
                        }
                        else {
                            cachedAudioItem = processAudioItem(item, cachedAudioItem, 0, scalables, folderIndex);
                        }
                    }
                }
                if (resourceInfo > 0) {
                    allocSize = getHeapMemory() - allocSize;
                    if (allocSize >= 1_000_000L) {
                        log.warning("resourceInfo: used " + allocSize + " bytes for file " + filename);
                    }
                }
            }
            if (cacheVersion != null) {
                if (compareVersion("2.0.172", cacheVersion) > 0) {
                    // sort and then process/write audio items
                    Collections.sort(audioItems, CACHED_FILE_ITEM_COMPARATOR);
                    for (int i=0; i<audioItems.size(); i++) {
                        cachedAudioItem = processAudioItem(audioItems.get(i), cachedAudioItem, 0, scalables, folderIndex);
                    }
                }
            }
            
            // Only when the input cache is positioned at this folder. A held-over audio item or
            // playlist in cachedItem was not matched by any file, so it is deleted. The remaining
            // item entries are then skipped up to the end-of-items marker (type 8).
            if (currentFolder.equals(cachedFolder)) {
                if (cachedItem == null
                        || cachedItem instanceof CachedAudioItem
                        || cachedItem instanceof Playlist) {
                    // process remaining items in this folder reported as deleted
                    if (cachedItem != null) {
                        // this is a cached audio item or playlist which has been deleted from folder
                        String relativePath = cachedItem.getRelativePath();
                        log.debug("deleting cache entry for " + relativePath);
                        cachedItem = null;
                        if (recentlyAddedIndex >= 0) {
                            removeAddedItemsEntry(relativePath);
                        }
                    }
                    
                    deletedItemsLoop:
                    while (cacheIn != null) {
                        try {
                            int itemType = 0;
                            try {
                                itemType = cacheIn.readInt();
                                if (log.isTrace()) {
                                    log.trace("postVisit: reading cache entry (delete) " + CACHE_ENTRY_TYPES[itemType]);
                                }
                            }
                            catch (EOFException ex) {
                                log.debug("reached end of input cache file " + PathUtil.toString(inCache.getFileName()));
                                try {
                                    cacheIn.close();
                                }
                                catch (IOException ioe) {
                                    // ignore
                                }
                                cacheIn = null;
                                cacheInStr = null;
                                cacheInClosed = true;
                                break deletedItemsLoop;
                            }
                            // The end-of-items marker ends the skip. The break leaves the
                            // surrounding while loop.
                            if (itemType == 8) {
                                cacheIn.readInt(); // skip bytes
                                cachedItem = null;
                                break;
                            }
                            if (itemType == 3
                                    || itemType == 1
                                    || itemType == 6) {
                                int skipbytes = cacheIn.readInt();
                                long deletedItemEnd = cacheInStr.getOffset() + skipbytes;
                                String relativePath = cacheIn.readUTF();
                                log.debug("deleting cache entry for " + relativePath);
                                cacheIn.skipBytes((int)(deletedItemEnd - cacheInStr.getOffset()));
                                if (recentlyAddedIndex >= 0) {
                                    removeAddedItemsEntry(relativePath);
                                }
                            }
                            else {
                                // After this folder's items, only item entries or the end-of-items
                                // marker may follow.
                                throw new IOException("input cache file format error 2 at offset " + cacheInStr.getOffset());
                            }
                        }
                        catch (IOException ex) {
                            log.warning("Warning: problem reading input cache file " + PathUtil.toString(inCache.getFileName()) + ": " + ex);
                            try {
                                cacheIn.close();
                            }
                            catch (IOException iox) {
                                // ignore it
                            }
                            cacheIn = null;
                            cacheInStr = null;
                        }
                    }
                }
                else if (cachedItem == FOLDER_END_ITEMS_MARKER) {
                    // nothing to do
                    cachedItem = null;
                }
                else {
                    log.error("LansaLor internal error: unexpected input cache file entry at offset " + cacheInStr.getOffset());
                }
            }
            // The end-of-items marker is written only if a start marker was written.
            if (addedOrAddingToCurrentFolder) {
                writeFolderEndItemsMarker();
            }
            Map<String, PictureFileInfo> artInfos = new HashMap<>();
            Map<String, InfoFile> infoFileInfos = new HashMap<>();
            // These entries follow the end-of-items marker in the input. They can only be read
            // after the item entries have been consumed above.
            if (currentFolder.equals(cachedFolder)) {
                readArtInfoCacheEntries(artInfos, infoFileInfos, folderIndex);
            }
          
            // A folder with only art or an info file still gets start and end-of-items markers.
            // Its art and info entries then sit in the same layout as in other folders.
            if ((artFile != null || infoFilePath != null) && !addedOrAddingToCurrentFolder) {
                addedOrAddingToCurrentFolder = true;
                if (folderAdded) {
                    parent.setFolderAdded(currentFolder);
                }
                writeFolderStartMarker(currentFolder);
                writeFolderEndItemsMarker();
            }
            // Only art from a file sets artCacheLocation. When the art comes from the last audio
            // item's picture, artCacheLocation stays 0.
            if (artFile != null) {
                PictureFileInfo pictureFileInfo = getArtFileInfo(artFile, currentFolder + artFileName, artInfos, artMimeType);
                artCacheLocation = writeFolderArtCacheEntry(pictureFileInfo, 9, folderIndex);
            }
            else if (cachedAudioItem != null) {
                // use the picture of the audio item as the folder artwork
                writeFolderArtCacheEntry(cachedAudioItem.getPictureInfo(), 7, folderIndex);
            }
            if (infoFilePath != null) {
                InfoFile infoFile = getInfoFileCacheEntry(infoFilePath, currentFolder + infoFileName, infoFileInfos);
                writeFolderInfoFileCacheEntry(infoFile, folderIndex);
            }
            
            processDir(dirPath, currentFolder, dirName, artInfos, infoFileInfos, artCacheLocation, folderIndex, scalables);
            
            // Index art is written after processDir. The key is the name without its 4-character
            // extension, prefixed by "background/" for background images. Example:
            // "background/Rock.jpg" gives key "background/Rock".
            int numIndexArtFiles = indexArtFilePaths.size();
            if (numIndexArtFiles > 0) {
                for (int i=0; i<numIndexArtFiles; i++) {
                    Path file = indexArtFilePaths.get(i);
                    String filename = PathUtil.toString(file.getFileName());
                    int n = filename.length() - 4;
                    String mimeType = ".jpg".equals(filename.toLowerCase().substring(n))? "image/jpeg": "image/png";
                    PictureFileInfo pictureFileInfo = getArtFileInfo(file, currentFolder + filename, artInfos, mimeType);
                    int location = writeArtFileCacheEntry(pictureFileInfo);
                    String key = filename.substring(0, n);
                    if (!"".equals(indexSubFolder)) {
                        key = indexSubFolder + key;
                    }
                    // the first file found for a key is kept
                    indexArtFiles.putIfAbsent(Paths.get(key), location);
                }
                setIndexArtLastUpdate();
            }
            
            if (log.isTrace()) {
                log.trace("finished scanning metadata in " + dirName);
            }
            // Only folders with content get an end marker and a start offset in folderCacheStart.
            if (addedOrAddingToCurrentFolder) {
                writeFolderEndMarker();
                if (log.isTrace()) {
                    log.trace("postVisit: folderCacheStart.put(" + folderIndex + ", " + String.format("%08X", cacheOffsetStart) + ")");
                }
                folderCacheStart.put(folderIndex, cacheOffsetStart);
            }
            // The last child ends the sibling chain with 0. The first child is taken to be
            // folderIndex+1, so children are numbered right after their parent.
            if (lastSibling > 0) {
                if (log.isTrace()) {
                    log.trace("siblingFolders[" + lastSibling + "] = 0");
                    log.trace("childFolders[" + folderIndex + "] = " + (folderIndex+1));
                }
                siblingFolders.put(lastSibling, 0);
                childFolders.put(folderIndex, folderIndex+1);
            }
            if (log.isTrace()) {
                log.trace("finished scanning directory " + dirName);
            }
            // dirFiles points at this folder's files only while postVisit runs.
            dirFiles = null;
        }
        
        /**
         * Filled before postVisit, which hands this map to dirFiles and scans it.
         */
        public void addFile(Path file, BasicFileAttributes attrs) {
            files.put(file, attrs);
        }
    }
}
