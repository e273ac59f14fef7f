/*
 * Scans a content directory of audio files, playlists and cover art. For each file it reads the
 * metadata itself or reuses an entry from a sequential input cache file, and it writes entries to
 * an output cache whose locations pack a byte offset together with a content directory index.
 * readMetadata walks the input cache in step with the directory scan and keeps one look-ahead
 * entry in cachedItem between calls, so files must be visited in the same order the cache was
 * written. Art files are checked by modification time and size, and their width and height come
 * from JPEG or PNG headers. Container IDs are '$'-separated paths resolved from the root "0", and
 * failures are raised as ActionException carrying an ActionError.
 */
package com.lansalor;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Map;

import org.midaza.Component;
import org.midaza.Log;
import org.midaza.MIMEType;
import org.midaza.PropertyCallback;
import org.midaza.PropertyListener;
import org.midaza.path.PathUtil;
import org.solnonix.net.device.ActionError;

public class Server implements Component, PropertyCallback, PropertyListener {


    /**
     * Error code 710 is what getContainer attaches when a container ID is malformed or has an
     * empty parent or object part.
     */
    public static final ActionError ACTION_ERROR_710 = new ActionError("No such container", 710);
    public static final Charset UTF8_CHARSET = Charset.forName("UTF-8");
    /**
     * Used to decode .m3u playlists; .m3u8 playlists are always decoded as UTF-8 instead.
     */
    public static final Charset M3U_CHARSET = getM3UCharset();

    /**
     * Wraps a RuntimeException so callers of createPath must handle a bad relative path
     * explicitly; readMetadata treats it as "no matching path".
     */
    public static class CreatePathException extends Exception {
        public CreatePathException(RuntimeException cause) {
            super(cause);
        }
    }

    /**
     * Sentinel placed in cachedItem when the input cache reaches the end of a folder's entries; it
     * is only ever compared by identity and is never returned as a real item.
     */
    private final CachedItem FOLDER_END_ITEMS_MARKER = new CachedItemMarker();
    /**
     * Tag indices into an item's tag array; ARTISTINDEX_TAG set to -1 disables artist index
     * tagging, and ALBUMARTIST_TAG is only used when it is below numItemTags.
     */
    private int ARTISTINDEX_TAG;
    private int ARTISTVALUE_TAG;
    private int ALBUMARTIST_TAG;
    private int TITLE_TAG;
    private Log log;
    private int numItemTags;

    // cached art locations for each folder with valid art
    private FolderArtLocations folderArtLocations;

    private TagContainer rootContainer;
    private Path contentDir;
    private URI contentDirURI;
    /**
     * Stored in bits 29 and up of every cache location written, so locations from different
     * content directories can be told apart.
     */
    private int contentDirIndex;
    private Path inCache;
    private Path outCache;
    private Path outCacheTemp;

    /**
     * Kept alongside cacheIn because it reports the current byte offset, which is used to compute
     * where the next cache entry starts.
     */
    private CustomInputStream cacheInStr;
    private DataInputStream cacheIn;
    private DataOutputStream cacheOut;
    /**
     * Look-ahead entry read from the input cache but not yet matched to a file; it survives
     * between readMetadata calls, so an entry read for one file can be matched by a later one.
     */
    private CachedItem cachedItem;
    private String cachedFolder;
    private String currentFolder;
    /**
     * Identity of the tag array last processed by setAlbumArtistTags, used to skip repeat work for
     * the same array.
     */
    private Object[] prevItemTags;
    /**
     * Index of the folder being scanned; it keys folderArtLocations and is passed to each Playlist
     * created.
     */
    private int dirIndex;

    /**
     * Version string of the input cache, compared lexicographically against "0.8.123" when
     * deciding whether M4A entries can be reused.
     */
    private String cacheVersion;

    private abstract class Contained {

        protected String title;
        protected String id;
        protected String parentID;

        public Contained(String title, String id, String parentID) {
            this.title = title;
            this.id = id;
            this.parentID = parentID;
        }

        public String getTitle() {
            return title;
        }

        public String getID() {
            return id;
        }

        public String getParentID() {
            return parentID;
        }

        /**
         * Resolves the parent through findContainer on every call instead of holding a reference,
         * so the result follows whatever container that ID currently maps to.
         */
        public Container<? extends Contained> getParent() {
            return findContainer(parentID);
        }

        /**
         * Default for entries that have no sortable item; every call here throws an
         * ActionException, and only subclasses that override it return an item.
         */
        public Item getSortableItem() {
            throw new ActionException("LansaLor: getSortableItem not supported for container " + id,
                    Server.ACTION_ERROR_720);
        }

        public abstract void getDIDL(StringBuilder didl, String filter, String uriPrefix);

    }

    /**
     * Base for entries that can round-trip through the cache file; lastModified and fileLength are
     * the values checked against the file system to decide whether an entry is stale.
     */
    private abstract class CachedItem {

        protected String relativePath;

        public String getRelativePath() {
            return relativePath;
        }

        protected long lastModified;
        protected long fileLength;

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


        public CachedItem(String relPath) {
            relativePath = relPath;

        }

        public abstract void setCacheLocation(int location);

        /**
         * itemOffset is the byte offset where the next cache entry begins; a false result tells
         * readMetadata to discard the entry.
         */
        public abstract boolean readData(long itemOffset) throws IOException;

        public abstract void writeData(DataOutputStream out) throws IOException;

    }


    private interface IdentityString {

        byte[] getBytes();

        int getKey();

        boolean equalsValue(IdentityString str);

        boolean compareEqual(byte[] bytes);

        int compareAlpha(IdentityString other);

        int compareNumeric(IdentityString other);

        int getCollation();

    }



    /**
     * Resolves an ID by splitting at the last '$'. For "0$5" the parent "0" is populated and asked
     * for child "5". For "0$3$*a12" the object part starts with '*' and has at least 3 characters,
     * so a key container is built directly from "*a12" and "0$3". A short object such as "*a"
     * still goes through the parent lookup.
     */
    private Container<? extends Contained> getContainer(String id) {

        if ("0".equals(id)) {

            return rootContainer;
        } else {

            int index = id.lastIndexOf('$');
            if (index == -1)
                throw new ActionException("LansaLor: incorrect format for container ID '" + id + "'", Server.ACTION_ERROR_710);

            String parentID = id.substring(0, index);
            String objectID = id.substring(index+1);
            // IDs such as "$5" or "0$" split into an empty part and are rejected here rather than
            // being looked up.
            if ("".equals(parentID) || "".equals(objectID))
                throw new ActionException("LansaLor: " + id + " isn't a valid object", Server.ACTION_ERROR_710);

            Container<? extends Contained> obj;
            if (objectID.length() < 3 || objectID.charAt(0) != '*') {

                Container<? extends Contained> parent = populateContainer(parentID, false);
                obj = parent.childContainer(objectID);

            } else {
                obj = createKeyContainer(objectID, parentID, id);
            }
            // A mismatch is only logged, and the container that was built is still returned to the
            // caller.
            if (!id.equals(obj.getID())) {
                log.error("LansaLor internal error: getContainer() created " + obj.getID() + " instead of " + id);
            }

            return obj;
        }
    }

    /**
     * Unchecked so it can pass through the container lookup code; the one-argument constructor
     * leaves error null, so callers of getError must allow for that.
     */
    private static class ActionException extends RuntimeException {

        public ActionException(String message) {
            super(message);
        }

        public ActionException(String message, ActionError error) {
            super(message);
            this.error = error;
        }

        private ActionError error;

        public ActionError getError() {

            return error;
        }

    }


    /**
     * All tag work runs only when the item's tag array is a different object from the last one
     * handled, so a second call with the same array does nothing even if idString differs.
     */
    private void setAlbumArtistTags(Item item, IdentityString idString) {
        Object[] tags = item.getTags();
        if (tags != prevItemTags) {

            if (ALBUMARTIST_TAG < numItemTags) {
                // An existing album artist tag is kept only when it holds exactly one value that
                // is the very same object as idString; in every other case it is removed and, if
                // idString is non-null, replaced.
                if (item.hasTag(ALBUMARTIST_TAG) && (idString == null || item.numValues(ALBUMARTIST_TAG) != 1
                        || idString != item.getFirstValue(ALBUMARTIST_TAG))) {
                    item.removeTag(ALBUMARTIST_TAG);
                }
                if (idString != null && !item.hasTag(ALBUMARTIST_TAG)) {
                    item.addTag(ALBUMARTIST_TAG, idString);
                }
            }
            if (!item.hasTag(ARTISTVALUE_TAG)) {
                item.addTag(ARTISTVALUE_TAG, item.computeArtistValue());
            }
            // With no idString, the artist index is built from the item's own data instead of the
            // shared string.
            if (ARTISTINDEX_TAG != -1 && !item.hasTag(ARTISTINDEX_TAG)) {
                if (idString != null) {
                    item.addTag(ARTISTINDEX_TAG, idString);
                } else {
                    item.createArtistIndex();
                }
            }


            // Runs after the artist tags above are settled, since it is the last step before the
            // array is recorded as handled.
            item.createIndexTags();
            prevItemTags = tags;
        }
    }


    /**
     * With an output cache open, the art entry is written out (type 0x09) and also recorded
     * against the current folder; otherwise the location stored in the cached info is reused.
     */
    private int getFolderArtCacheEntry(Path folderArtPath, String mediaType, Map<String, PictureFileInfo> folderArtMap) {
        int entry;

            PictureFileInfo info = getArtFileInfo(folderArtPath, folderArtMap, mediaType);
            if (outCache != null) {
                entry = writeFolderArtCacheEntry(info, 0x09);
            } else {
                entry = info.getCacheLocation();
            }

        return entry;
    }

    /**
     * Same as the folder art path but writes entry type 0x02 and records no folder location.
     */
    private int getArtFileCacheEntry(Path artPath, String mediaType, Map<String, PictureFileInfo> artMap) {
        PictureFileInfo info = getArtFileInfo(artPath, artMap, mediaType);
        if (outCache != null) {
            return writeArtCacheEntry(info, 0x02);
        }
        return info.getCacheLocation();
    }

    /**
     * The map key is the path relative to the content directory, for example "Album/cover.jpg".
     * Without an output cache the map entry is returned as is, which may be null. With one, the
     * entry is kept only when both modification time and size still match, and otherwise a fresh
     * PictureFileInfo is built and its dimensions are read from the image.
     */
    private PictureFileInfo getArtFileInfo(Path folderArtPath, Map<String, PictureFileInfo> folderArtMap, String mediaType) {
        String path = contentDirURI.relativize(folderArtPath.toUri()).getPath();

        PictureFileInfo info = folderArtMap.get(path);
        if (outCache == null) {
            return info;
        }
        long lastModified;
        long fileLength;
        try {
            BasicFileAttributes attrs = Files.readAttributes(folderArtPath, BasicFileAttributes.class);
            lastModified = attrs.lastModifiedTime().toMillis();
            fileLength = attrs.size();
        } catch (IOException e) {
            // Unreadable attributes become zero, so a fresh entry is still created and stored with
            // zero time and length.
            lastModified = 0L;
            fileLength = 0L;
        }

        if (info != null) {
            if (info.getLastModified() == lastModified && info.getFileLength() == fileLength) {
                if (log.isTrace()) {
                    log.trace("using cache entry for art file " + path);
                }
            } else {
                log.debug("discarding outdated cache entry for " + path);
                info = null;
            }
        }

        if (info == null) {
            info = new PictureFileInfo(path);
            info.setLastModified(lastModified);
            info.setFileLength(fileLength);
            info.setMimeType(mediaType);
            getImageDimensions(folderArtPath, info);
        }

        return info;
    }

    /**
     * Without an output cache, existence is judged only by the art map; with one, the file system
     * is checked, and hidden files count as absent.
     */
    private boolean artFileExists(Path artPath, Map<String, PictureFileInfo> artMap) {
        if (outCache == null) {
            return artMap.get(contentDirURI.relativize(artPath.toUri()).getPath()) != null;
        }
        return Files.isRegularFile(artPath) && !isHiddenFile(artPath);
    }

    /**
     * Any type other than "image/jpeg" is parsed as PNG. A truncated file ends in an EOFException,
     * which is caught as an IOException and logged as a warning. The finally block closes the
     * stream on every return path.
     */
    private void getImageDimensions(Path picturePath, PictureFileInfo info) {
        DataInputStream in = null;
        try {
            log.debug("Opening image file " + PathUtil.toString(picturePath));
            in = new DataInputStream(new BufferedInputStream(PathUtil.newInputStream(picturePath)));
            String infoMimeType = info.getMimeType();
            if ("image/jpeg".equals(infoMimeType)) {
                int soi = in.readUnsignedShort();
                if (soi != 0xFFD8) {
                    log.debug("didn't find SOI marker in JPEG image");
                    return;
                }
                // Walks the JPEG segments in order. Each one is a 2-byte marker followed by a
                // 2-byte length that includes those 2 length bytes.
                do {
                    int marker = in.readUnsignedShort();
                    int markerSize = in.readUnsignedShort();
                    switch (marker) {
                        // Start-of-frame markers; 0xFFC4, 0xFFC8 and 0xFFCC are left out of this
                        // list. In the frame header a 1-byte sample precision comes first, then
                        // height, then width, which is the opposite order to PNG.
                        case 0xFFC0:
                        case 0xFFC1:
                        case 0xFFC2:
                        case 0xFFC3:
                        case 0xFFC5:
                        case 0xFFC6:
                        case 0xFFC7:
                        case 0xFFC9:
                        case 0xFFCA:
                        case 0xFFCB:
                        case 0xFFCD:
                        case 0xFFCE:
                        case 0xFFCF:
                            in.skipBytes(1);
                            int height = in.readUnsignedShort();
                            int width = in.readUnsignedShort();
                            log.debug("JPEG image width=" + width + " height=" + height);
                            info.setHeight(height);
                            info.setWidth(width);
                            return;
                        default:
                            ;
                    }
                    // Stops at end of image or start of scan, or when the bytes read are not a
                    // marker at all, so the loop never runs into compressed image data.
                    if (marker == 0xFFD9 || marker == 0xFFDA || (marker & 0xFF00) != 0xFF00) {
                        log.debug("didn't find SOF marker in JPEG image");
                        return;
                    }
                    // Length counts its own two bytes: a segment length of 16 means 14 more bytes
                    // to skip before the next marker.
                    in.skipBytes(markerSize - 2);
                } while (true);
            }
            long pngHeader = in.readLong();
            if (pngHeader != 0x89504e470D0A1A0AL) {
                log.debug("didn't find PNG header in PNG image");
                return;
            }
            // The first chunk after the signature must be a 13-byte IHDR chunk, whose data starts
            // with width and then height as 4-byte big-endian ints.
            int length = in.readInt();
            int ihdr = in.readInt();
            if (length == 13 && ihdr == 0x49484452) {
                int width = in.readInt();
                int height = in.readInt();
                log.debug("PNG image width=" + width + " height=" + height);
                info.setWidth(width);
                info.setHeight(height);
            } else {
                log.debug("didn't find IHDR chunk in PNG image");
                return;
            }
            return;
        }
        catch (IOException e) {
            log.warning("Warning: error reading image file " + PathUtil.toString(picturePath) + ": " + e);
        } finally {
            if (in != null) {
                try {
                    in.close();
                }
                catch (IOException e) {
                    // NOP
                }
            }
        }
    }

        /**
         * Writes the entry and then maps the current folder index to its location, so the folder's
         * art can be found by dirIndex.
         */
        private int writeFolderArtCacheEntry(PictureInfo info, int artWork) {
        // write the folder art cache entry
        int artEntry = this.writeArtCacheEntry(info, artWork);
        folderArtLocations.put(dirIndex, artEntry);
        return artEntry;
    }

    /**
     * The returned location is the entry's byte offset ORed with contentDirIndex shifted left 29
     * bits. Offset 1000 in directory 2 gives 1000 | 1073741824 = 1073742824. Offsets need to stay
     * below 536870911 (2^29 - 1) to avoid spilling into the index bits, and the limit is reported
     * only as an error log.
     */
    private int writeArtCacheEntry(PictureInfo info, int entryType) {
        try {
            int offset = cacheOut.size();
            if (offset >= 536870911) {
                log.error("LansaLor: exceeded cache size limit of 536870911 bytes");
            }
            // the content directory index is held in the top bits of the location
            int itemLocation = offset | contentDirIndex << 29;
            cacheOut.writeInt(entryType);
            info.writeData(cacheOut);
            return itemLocation;
        } catch (IOException e) {
            // After a write failure the output stream is closed and set to null, and 0 is returned
            // as the location.
            try {
                cacheOut.close();
            } catch (IOException e2) {
                // NOP
            } finally {
                cacheOut = null;
                checkStopping();
                log.errorEx("LansaLor: error 5 writing output cache file "
                        + PathUtil.toString(outCacheTemp.getFileName()), e);
            }
            return 0;
        }
    }

    /**
     * Returns a parsed or reused CachedAudioItem or Playlist, or null for unsupported extensions,
     * files outside the content directory, unreadable files, failed parses, zero timescale or
     * empty playlists. Extensions are matched case-insensitively because the name is lower-cased
     * first.
     */
    private CachedItem readMetadata(Path filePath) {
        checkStopping();
        int formatCode  = 0;
        String fileName = PathUtil.toString(filePath.getFileName()).toLowerCase();
        if (fileName.endsWith(".flac")) {
            formatCode = 1;
        } else if (fileName.endsWith(".mp4") || fileName.endsWith(".m4a")) {
            formatCode = 2;
        } else if (fileName.endsWith(".mp3")) {
            formatCode = 3;
        } else if (fileName.endsWith(".aif") || fileName.endsWith(".aiff")) {
            formatCode = 4;
        } else if (fileName.endsWith(".wav")) {
            formatCode = 5;
        } else if (fileName.endsWith(".aac")) {
            formatCode = 6;
        } else if (fileName.endsWith(".dsf")) {
            formatCode = 7;
        } else if (fileName.endsWith(".dff")) {
            formatCode = 8;
        } else if (fileName.endsWith(".ogg")) {
            formatCode = 9;
        } else if (fileName.endsWith(".m3u")) {
            formatCode = 10;
        } else if (fileName.endsWith(".m3u8")) {
            formatCode = 11;
        } else
            return null;

        // If filePath is not under contentDir, relativize returns it unchanged, and the
        // containment check further down then rejects it.
        String relativePath = contentDirURI.relativize(filePath.toUri()).getPath();
        String prevRelativePath = null;

        // check the input cache file for matching entry
        if (cacheIn != null && (cachedFolder == null || currentFolder.equals(cachedFolder))) {

            // for each entry until we get a match, EOF, the end of the folder's entries or an error
            while (true) {
                if (cachedItem == null) {
                    try {
                        int cacheEntryType;
                        try {
                            // Each cache entry starts with an int type. For types 0x01, 0x03 and
                            // 0x06 it is followed by an int length counted from the end of that
                            // length field, then the UTF relative path, then the entry data.
                            cacheEntryType = cacheIn.readInt();
                        }
                        catch (EOFException ignored) {
                            log.debug("reached end of input cache file " + PathUtil.toString(inCache.getFileName()));
                            try {
                                // close the input cache
                                cacheIn.close();
                            }
                            catch (IOException e) {
                                // NOP
                            }
                            cacheIn = null;
                            cacheInStr = null;
                            break;
                        }
                        // Entries of both types are parsed so the stream stays aligned, but a 0x01
                        // entry is always dropped after reading.
                        if (cacheEntryType == 0x03 || cacheEntryType == 0x01) {
                            // read the entry length from the input cache
                            int itemLength = cacheIn.readInt();
                            long startPos = cacheInStr.getOffset();
                            long fileOffset = startPos + itemLength; // start of next file entry
                            String relPath = cacheIn.readUTF();
                            cachedItem = new CachedAudioItem(relPath);
                            // read the AudioItem from the input cache
                            if (!cachedItem.readData(fileOffset) || cacheEntryType == 0x01) {
                                // entry not usable, skip it
                                cachedItem = null;
                            }
                        } else if (cacheEntryType == 0x06) {
                            int itemLength = cacheIn.readInt();
                            long startPos = cacheInStr.getOffset();
                            long fileOffset = startPos + itemLength; // start of next file entry
                            String relPath = cacheIn.readUTF();
                            // The title is the file name without its extension: for
                            // "music/Live/set.m3u" the last '.' is at delim, the last '/' before
                            // it gives start, and the title is "set".
                            int delim = relPath.lastIndexOf('.');
                            int start = relPath.lastIndexOf('/', delim - 1) + 1; // 0 if not found
                            String title = relPath.substring(start, delim);
                            cachedItem = new Playlist(cachedTagValue(TITLE_TAG, title), relPath, dirIndex);
                            // read the Playlist from the input cache
                            if (!cachedItem.readData(fileOffset)) {
                                // entry not usable, skip it
                                cachedItem = null;
                            }
                        } else if (cacheEntryType == 0x08) {
                            // end of the cached items for the folder
                            cacheIn.readInt();
                            cachedItem = FOLDER_END_ITEMS_MARKER;
                        } else
                            throw new IOException("input cache file format error 8 at offset " + cacheInStr.getOffset());
                    }
                    catch (IOException e) {
                        // Any read or format error abandons the input cache for the rest of the
                        // scan, and every later file is read directly from disk.
                        log.warning("Warning: problem reading input cache file " + PathUtil.toString(inCache.getFileName()) + ": " + e);
                        try {
                            // close the input cache and accept it may be incomplete
                            cacheIn.close();
                        }
                        catch (IOException e2) {
                            // NOP
                        }
                        cacheIn = null;
                        cacheInStr = null;
                        cachedItem = null;
                    }
                }
                if (cachedItem == null || cachedItem == FOLDER_END_ITEMS_MARKER) {
                    break;
                }
                // Matching compares the resolved Path of the cached entry with filePath, not the
                // relative strings.
                prevRelativePath = cachedItem.getRelativePath();
                // get Path for prevRelativePath
                Path path = null;
                try {
                    path = createPath(contentDir, prevRelativePath);
                }
                catch (CreatePathException ignored) {
                    // NOP
                }
                if (filePath.equals(path)) {
                    BasicFileAttributes attributes = null;
                    try {
                        attributes = Files.readAttributes(filePath, BasicFileAttributes.class);
                    }
                    catch (IOException e) {
                        // NOP
                    }
                    if (attributes != null) {
                        long modificationTime = attributes.lastModifiedTime().toMillis();
                        // Reused only if time and size both match. An M4A entry is also refused
                        // when cacheVersion sorts before "0.8.123" as a string; for example
                        // "0.8.124" passes.
                        if (cachedItem.getLastModified() == modificationTime &&
                                cachedItem.getFileLength() == attributes.size() &&
                                ("0.8.123".compareTo(cacheVersion) <= 0 || !(cachedItem instanceof CachedAudioItem) || ((CachedAudioItem) cachedItem).getAudioMimeType() != MIMEType.M4A)) {
                            // file time and length matches and cache wasn't made by affected release, or not an m4a
                            CachedItem matchedItem = cachedItem;
                            // Cleared before returning so the next call reads a new entry from the
                            // cache instead of matching this one again.
                            cachedItem = null;
                            if (log.isTrace()) {
                                log.trace("using cache entry for " + prevRelativePath);
                            }
                            return matchedItem;
                        }
                    }
                    // time and length differs, bad or outdated entry
                    log.debug("discarding outdated or invalid cache entry for " + prevRelativePath);
                    cachedItem = null;
                    break;
                } else if (path != null && Files.isRegularFile(path) && !isHiddenFile(path)) {
                    // prevRelativePath doesn't match but is a normal file which
                    // we've chosen not to delete in case filePath is a duplicate
                    log.debug("provisionally retaining cache entry for " + prevRelativePath);
                    log.debug("no cache entry for " + filePath.toUri());
                    break;
                } else {
                    // prevRelativePath doesn't match filePath and can't
                    // potentially match any later outCache entries
                    log.debug("deleting cache entry for " + prevRelativePath);
                    // The entry's file no longer exists or is not usable, so it is dropped and the
                    // loop reads the next entry.
                    cachedItem = null;
                }
            }
        }
        // check that the file is within the content directory
        Path path;
        try {
            path = createPath(contentDir, relativePath);
        }
        catch (CreatePathException e) {
            path = null;
        }
        // Resolving relativePath back against contentDir must give filePath again; if relativize
        // could not strip the prefix, it does not, and the file is refused.
        if (!filePath.equals(path)) { // filePath isn't contained within this.contentDir
            log.warning("Error: couldn't access file " + PathUtil.toString(filePath));
            return null;
        }
        // open the file
        InputStream pathInStr;
        CachedItem item;
        try {
            pathInStr = PathUtil.newInputStream(filePath);
        }
        catch (IOException e) {
            log.debug(e.toString());
            log.warning("Error: couldn't open file " + relativePath);
            return null;
        }
        // create appropriate cache item type
        if (formatCode == 10 || formatCode == 11 || formatCode == 12) {
            // create a Playlist to read the playlist file
            String fileNameNoExt = PathUtil.toString(filePath.getFileName());
            // Uses the original file name casing for the title, unlike the lower-cased name used
            // for extension matching.
            fileNameNoExt = fileNameNoExt.substring(0, fileNameNoExt.lastIndexOf('.'));
            item = new Playlist(cachedTagValue(TITLE_TAG, fileNameNoExt), relativePath, dirIndex);
        } else {
            // create a CachedAudioItem to read the file
            item = new CachedAudioItem(relativePath);
        }
        try {
            // read the file last modified date and size
            BasicFileAttributes attributes = Files.readAttributes(filePath, BasicFileAttributes.class);
            item.setLastModified(attributes.lastModifiedTime().toMillis());
            item.setFileLength(attributes.size());
        }
        catch (IOException e) {
            log.debug("attributes not available for file " + relativePath);
            item.setLastModified(0L);
            item.setFileLength(0L);
        }
        if (item instanceof CachedAudioItem) {
            CachedAudioItem audioItem = (CachedAudioItem) item;
            CustomInputStream customInStr = new CustomInputStream(pathInStr, log);
            DataInputStream dataInStr = new DataInputStream(customInStr);
            // select the FileReader type
            FileReader fileReader;
            if (formatCode == 1) {
                fileReader = new FLACFileReader(dataInStr, customInStr, audioItem, log);
            } else if (formatCode == 2) {
                fileReader = new MP4FileReader(dataInStr, customInStr, audioItem, false, log);
            } else if (formatCode == 3) {
                fileReader = new MPEGFileReader(dataInStr, customInStr, audioItem, log);
            } else if (formatCode == 4) {
                fileReader = new AIFFFileReader(dataInStr, customInStr, audioItem, log);
            } else if (formatCode == 5) {
                fileReader = new WaveFileReader(dataInStr, customInStr, audioItem, log);
            } else if (formatCode == 6) {
                fileReader = new ADTSFileReader(dataInStr, customInStr, audioItem, log);
            } else if (formatCode == 7) {
                fileReader = new DSFFileReader(dataInStr, customInStr, audioItem, log);
            } else if (formatCode == 8) {
                fileReader = new DFFFileReader(dataInStr, customInStr, audioItem, log);
            } else if (formatCode == 9) {
                fileReader = new OggFileReader(dataInStr, customInStr, audioItem, log);
            } else {
                return null;
            }
            log.debug("reading audio file " + PathUtil.toString(filePath.getFileName()));
            if (!fileReader.readFileData()) {
                return null;
            }
            // A zero timescale is treated as unreadable, and the file is rejected before it can be
            // returned or cached.
            if (audioItem.getTimescale() == 0) {
                log.warning("Error: zero timescale in file " + relativePath);
                return null;
            }
            if (fileReader.isWarning()) {
                audioItem.setWarning(true);
            }
        } else {
            // read the .m3u or .m3u8 file
            Charset charSet = formatCode == 11 ? UTF8_CHARSET : M3U_CHARSET;
            BufferedReader in = new BufferedReader(new InputStreamReader(pathInStr, charSet));
            // select the PlaylistReader type
            Playlist playlist = (Playlist) item;
            PlaylistReader fileReader;
            if (formatCode == 10 || formatCode == 11) {
                // create an M3UPlaylistReader instance
                fileReader = new M3UPlaylistReader(in, playlist, relativePath, log);
            } else {
                return null;
            }
            log.debug("reading playlist file " + relativePath);
            // A playlist that parses but lists no entries is rejected the same way as one that
            // fails to parse.
            if (!fileReader.readFileData() || playlist.numEntries() == 0) {
                // we failed to read the playlist or it has no entries
                return null;
            }
        }
        return item;
    }

    /**
     * '&' is replaced first so the entities added afterwards are not escaped again: "a<b" becomes
     * "a&lt;b", while a literal "&lt;" becomes "&amp;lt;".
     */
    private String xmlEscape(String value) {
        return value.replace("&", "&amp;").replace("'", "&apos;").replace("<", "&lt;")
                .replace(">", "&gt;").replace("\"", "&quot;");
    }

    /**
     * "&amp;" is replaced last so that "&amp;lt;" becomes the text "&lt;" rather than "<", which
     * undoes xmlEscape.
     */
    private String xmlUnescape(String value) {
        return value.replace("&apos;", "'").replace("&lt;", "<")
                .replace("&gt;", ">").replace("&quot;", "\"").replace("&amp;", "&");
    }
    /**
     * Labels are matched case-sensitively, so "l16" is not recognised; "alac" and "mp4" both give
     * MP4, and any unknown label returns null.
     */
    private MIMEType getAudioMIMEType(String audioTypeLabel) {
        MIMEType mimeType = null;
        if ("aac".equals(audioTypeLabel))
            mimeType = MIMEType.AAC;
        else if ("aiff".equals(audioTypeLabel))
            mimeType = MIMEType.AIFF;
        else if ("alac".equals(audioTypeLabel))
            mimeType = MIMEType.MP4;
        else if ("dff".equals(audioTypeLabel))
            mimeType = MIMEType.DFF;
        else if ("dsf".equals(audioTypeLabel))
            mimeType = MIMEType.DSF;
        else if ("flac".equals(audioTypeLabel))
            mimeType = MIMEType.FLAC;
        else if ("L16".equals(audioTypeLabel))
            mimeType = MIMEType.L16;
        else if ("L24".equals(audioTypeLabel))
            mimeType = MIMEType.L24;
        else if ("mp3".equals(audioTypeLabel))
            mimeType = MIMEType.MPEG;
        else if ("mp4".equals(audioTypeLabel))
            mimeType = MIMEType.MP4;
        else if ("ogg".equals(audioTypeLabel))
            mimeType = MIMEType.OGG;
        else if ("wav".equals(audioTypeLabel))
            mimeType = MIMEType.WAVE;
        return mimeType;
    }

    /**
     * Shared by art entries so writeArtCacheEntry can serialise any of them; readData follows the
     * same next-entry offset convention as CachedItem.
     */
    private interface PictureInfo  {
        String getMimeType();
        int getWidth();
        int getHeight();
        void setURIPrefix(String uriPrefix);

        String getPictureURI();
        void readDataCache(DataInputStream in) throws IOException;

        boolean readData(long itemOffset) throws IOException;

        void writeData(DataOutputStream out) throws IOException;

        String getDLNAProfile();
    }

}
