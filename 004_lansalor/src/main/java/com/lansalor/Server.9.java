/*
 * Loads metadata for the audio and M3U playlist files of a content directory and answers content
 * directory actions by resolving '$'-separated object IDs into containers and items. readMetadata
 * walks files in step with a sequential input cache, using a single look-ahead entry to decide
 * whether to reuse a cached record or parse the file. Resolved containers are kept in a map
 * guarded by containersLock; populating one path evicts cached containers on unrelated paths.
 * Picture details are read back from random-access data files addressed by a packed location.
 * Lists carry sentinel marker objects as their last element to flag that sorting is still pending.
 */
package com.lansalor;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.net.URI;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Map;

import org.midaza.Component;
import org.midaza.Context;
import org.midaza.Log;
import org.midaza.MIMEType;
import org.midaza.PropertyCallback;
import org.solnonix.net.device.ActionError;

/**
 * A Server instance loads and controls access to a LansaLor content directory
 */
public class Server implements Component, PropertyCallback
{
    // static variables
    private final static String OPTION_ENABLE        = new String("+");


    // needed for ContentDirectory actions
    public final static ActionError ACTION_ERROR_701 = new ActionError("No such object", 701);
    /**
     * Thrown from getContainer and keyToIndex when a container ID is malformed; ACTION_ERROR_701
     * plays the same role for object IDs in getContained.
     */
    public final static ActionError ACTION_ERROR_710 = new ActionError("No such container", 710);
    
    public final static Charset UTF8_CHARSET = Charset.forName("UTF-8");
    /**
     * Assigned once when the class loads; used for ".m3u" files, while ".m3u8" files are always
     * decoded as UTF-8.
     */
    public final static Charset M3U_CHARSET  = getM3UCharset();
    /**
     * Sentinel compared by identity. When readMetadata reads an end-of-folder cache entry it
     * places this in cachedItem, which stops the current folder's files from consuming the entries
     * that follow.
     */
    private final CachedItem FOLDER_END_ITEMS_MARKER = new CachedItemMarker();
    /**
     * Tag indices used to index displayFormats, customTagRules and fileTagNames. GENRE_TAG may be
     * -1, which addGenreTags treats as no genre tag.
     */
    private int GENRE_TAG;
    private int ARTIST_TAG;
    private int TITLE_TAG;
    
    /**
     * Sentinel that, when it is the last element of an item list, marks the list as unsorted.
     * sortItemList removes it before sorting and itemListSize leaves it out of the count.
     */
    private Item ITEMS_UNSORTED;
    
    /**
     * Album counterpart of ITEMS_UNSORTED, handled by sortAlbumList and albumListSize.
     */
    private CompleteAlbum ALBUMS_UNSORTED;

    private Log log;
    private Context context;
    private ArrayList<String> fileTagNames;

    private int[] albumSortTags;
    private CustomTagRule[][] customTagRules;
    /**
     * Cache of resolved containers keyed by full ID. Reads go through findContainer/findContained,
     * and only populateContainer adds or evicts entries; every access holds containersLock.
     */
    private Map<String, Container<? extends Contained>> containers;
    private Object containersLock;
    private TagContainer rootContainer;
    /**
     * One URI prefix per data file, indexed the same way as cacheData, and set on each PictureInfo
     * read from that file.
     */
    private String[] contextDirPrefix;
    private File contentDir;
    private URI contentDirURI;                           // file URI of the top level content directory
    private File inCache;
    /**
     * cacheInStr is the stream underneath cacheIn, kept so its byte offset can be read. Both are
     * set to null together once the cache is exhausted or fails, which turns cache lookup off for
     * later calls.
     */
    private CustomInputStream cacheInStr;
    private DataInputStream cacheIn;
    private File[] cacheFiles;
    private RandomAccessFile[] cacheData;
    /**
     * One lock per data file, so reads of different files can proceed in parallel while the shared
     * file position of each RandomAccessFile is protected.
     */
    private Object[] cacheDataLock;
    /**
     * Look-ahead cache entry, read but not yet matched to a file. It persists across readMetadata
     * calls, so a file missing from the cache leaves the entry waiting for its own file.
     */
    private CachedItem cachedItem;
    /**
     * When non-null, the input cache is consulted only while currentFolder equals this folder.
     */
    private String cachedFolder;
    private String currentFolder;
    private int dirIndex;
    private TagValueFormat[] displayFormats;
    private TagValueFormat artistIndexFormat;

    /**
     * Version of the input cache being read. readMetadata compares it as a string to decide
     * whether cached M4A audio entries can be reused.
     */
    private String cacheVersion;

    private abstract class CustomTagRule
    {
        protected int customType;

        public CustomTagRule(int customType)
        {
            this.customType = customType;
        }

        /**
         * Builds the identity value for a tag from its display text and rule-specific custom
         * bytes; customType is left for subclasses to interpret.
         */
        public abstract IdentityString createIdentityValue(int cachedTag, String displayValue, byte[] customData);
    }

    private abstract class CachedItem
    {
        protected String relativePath;
        protected long lastModified;
        protected long fileLength;

        public CachedItem(String relativePath)
        {
            this.relativePath = relativePath;
        }

        public String getRelativePath()
        {
            return relativePath;
        }

        public long getLastModified()
        {
            return lastModified;
        }

        public void setLastModified(long lastModified)
        {
            this.lastModified = lastModified;
        }

        public long getFileLength()
        {
            return fileLength;
        }

        public void setFileLength(long fileLength)
        {
            this.fileLength = fileLength;
        }

        /**
         * Subclasses supply the cache layout. readData reads fields up to the absolute stream
         * offset endOfData and reports whether the entry is usable.
         */
        public abstract void setCacheLocation(int data);
        public abstract boolean readData(long endOfData) throws IOException;
        public abstract void writeData(DataOutputStream out) throws IOException;
    }

    private class IdentityStringListNoDup extends ArrayList<IdentityString>
    {
        /**
         * Linear scan that rejects the value when the list already holds the same object or one
         * with equal bytes. It returns false on a duplicate, so each add costs O(n).
         */
        public boolean addNoDup(IdentityString idStr)
        {
            for (int i = 0; i < size(); i++)
            {
                IdentityString idStrItem = get(i);
                if (idStrItem == idStr || idStrItem.compareEqual(idStr.getBytes()))
                    return false;
            }
            return add(idStr);
        }
    }

    private static class ActionException extends RuntimeException
    {
        /**
         * Null when the one-argument constructor was used.
         */
        private ActionError error;

        public ActionException(String message)
        {
            super(message);
        }

        public ActionException(String message, ActionError error)
        {
            super(message);
            this.error = error;
        }

        public ActionError getError()
        {
            return error;
        }
    }

    /**
     * Unchecked exception used to abandon the directory scan once the context is stopping or shut
     * down.
     */
    private static class StoppingException extends RuntimeException
    {
        public StoppingException(String message)
        {
            super(message);
        }
    }

    private abstract class Contained
    {
        protected String title;
        protected String id;
        protected String parentID;

        public Contained(String title, String id, String parentID)
        {
            this.title = title;
            this.id = id;
            this.parentID = parentID;
        }

        public String getID()
        {
            return id;
        }

        public String getTitle()
        {
            return title;
        }

        /**
         * Looks the parent up by ID on every call, so it may be rebuilt through getContainer if it
         * has been evicted from the cache.
         */
        public Container<? extends Contained> getParent()
        {
            return findContainer(parentID);
        }
        
        public Item getSortableItem()
        {
            // Default for objects that cannot act as a sortable item; subclasses that can will
            // override it.
            throw new ActionException("LansaLor: getSortableItem not supported for container " +
                                      id, ACTION_ERROR_720);
        }
        
        public abstract void getDIDL(StringBuilder didl, String childCount, String result);
    }

    private interface ItemAlbum
    {
        void copyValuesFirstTag(int tag, IdentityStringListNoDup values);
        void copyValuesNoDup(int tag, IdentityStringListNoDup values);
        String getTitle();        
    }

    private interface PictureInfo
    {
        String getMimeType();
        int getWidth();
        int getHeight();
        void setURIPrefix(String uriPrefix);
        String getPictureURI();
        void readDataCache(DataInputStream in) throws IOException;
        boolean readData(long endOfData) throws IOException;
        void writeData(DataOutputStream out) throws IOException;
        String getDLNAProfile();
    }

    private interface IdentityString
    {
        byte[] getBytes();
        boolean equalsValue(IdentityString idStr);
        boolean compareEqual(byte[] strData);
        int compareAlpha(IdentityString idStr);
        int compareNumeric(IdentityString idStr);
        int getCollation();
    }

    private CachedItem readMetadata(File contentFile)
    {
        // Checked once per file, so a long scan stops promptly; the exception ends the whole walk
        // rather than just this file.
        if (context.isStopping() || context.isShutdown())
            throw new StoppingException("LansaLor: startup interrupted");

        int fileFormat;
        String fileName = contentFile.getName().toLowerCase();
        // Each extension maps to a small format code used below to choose a reader. Any other
        // extension returns null, so the file is skipped and no cache entry is consumed.
        if (fileName.endsWith(".flac"))             // FLAC file extension
            fileFormat = 1;
        else if (fileName.endsWith(".mp4") ||  // MPEG-4 AAC or ALAC file extension
                 fileName.endsWith(".m4a"))
            fileFormat = 2;
        else if (fileName.endsWith(".mp3"))    // MP3 file extension
            fileFormat = 3;
        else if (fileName.endsWith(".aif") ||  // AIFF file extension
                 fileName.endsWith(".aiff"))
            fileFormat = 4;
        else if (fileName.endsWith(".wav"))    // WAV file extension
            fileFormat = 5;
        else if (fileName.endsWith(".aac"))    // MPEG ADTS AAC file extension
            fileFormat = 6;
        else if (fileName.endsWith(".dff"))    // Philips DSDIFF file extension
            fileFormat = 8;
        else if (fileName.endsWith(".dsf"))    // Sony DSF file extension
            fileFormat = 7;
        else if (fileName.endsWith(".m3u"))    // M3U playlist file extension (default M3U character encoding)
            fileFormat = 9;
        else if (fileName.endsWith(".m3u8"))    // M3U playlist file extension (UTF-8 character encoding)
            fileFormat = 10;
        else
            return null;

        // if there is an input cache and either the cache is not specific to a folder or we are
        // in the folder specified, check for a valid entry in the input cache
        if (cacheIn != null && (cachedFolder == null || currentFolder.equals(cachedFolder)))
        {
            // check the input cache for the next entry if necessary
            while (true)
            {
                // Reads a new entry only when none is pending; a pending entry from an earlier
                // call is matched first.
                if (cachedItem == null)
                {
                    try
                    {
                        int cacheTag;
                        try                                                  // read the next entry tag from the input cache
                        {
                            // Each entry starts with an int tag. Hitting EOF here is the normal
                            // end of the cache, not an error.
                            cacheTag = cacheIn.readInt();
                        }
                        catch (EOFException ex)
                        {
                            log.debug("reached end of input cache file " + inCache.getName());
                            try
                            {
                                cacheIn.close();
                            }
                            catch (IOException ex2)
                            {
                            }
                            cacheIn = null;
                            cacheInStr = null;
                            break;
                        }
                        // Tag 1 entries are still parsed so the stream moves past them, but the
                        // entry is then dropped and the loop reads the next one.
                        if (cacheTag == 3 ||               // if the entry tag is for an audio item
                            cacheTag == 1)
                        {
                            int metadataAddress = cacheIn.readInt();         // read the address of the end of the entry
                            // The stored address counts from just after itself, so adding the
                            // current offset gives an absolute end. For example, an offset of 120
                            // after reading the int plus an address of 80 gives an end of 200.
                            long endOfData = cacheInStr.getOffset() + metadataAddress;
                            String relativePath = cacheIn.readUTF();         // read the relative path of the entry
                            cachedItem = new CachedAudioItem(relativePath);
                            if (!cachedItem.readData(endOfData) || cacheTag == 1)
                            {
                                cachedItem = null;
                            }        // end if
                        }
                        else if (cacheTag == 6)         // if the entry is for a playlist
                        {
                            // read the entry
                            int metadataAddress = cacheIn.readInt();
                            long endOfData = cacheInStr.getOffset() + metadataAddress;
                            String relativePath = cacheIn.readUTF();
                            String buffer;
                            int pos = relativePath.lastIndexOf('.');
                            // Strips the folder and the extension to form the playlist title. For
                            // "music/Road Trip.m3u" the last '.' is found first, then the '/'
                            // before it, which yields "Road Trip"; with no '/', the index -1 + 1
                            // starts the title at 0.
                            buffer = relativePath.substring(relativePath.lastIndexOf('/', pos - 1) + 1, pos);
                            cachedItem = new Playlist(cachedTagValue(TITLE_TAG, buffer), relativePath, dirIndex);
                            cachedItem.readData(endOfData);
                        }
                        else if (cacheTag == 8)       // if the entry is for the end of a folder
                        {
                            // End-of-folder entries carry one int that is read and discarded.
                            cacheIn.readInt();
                            cachedItem = FOLDER_END_ITEMS_MARKER;
                        }
                        else                                             // otherwise it is an invalid entry
                        {
                            throw new IOException("input cache file format error 8 at offset " +
                                                  cacheInStr.getOffset());
                        }
                    }
                    catch (IOException ex)
                    {
                        // Any read error turns the cache off for the rest of the scan; the current
                        // file and all later ones are parsed from disk.
                        log.warning("Warning: problem reading input cache file " +
                                     inCache.getName() + ": " + ex);
                        try
                        {
                            cacheIn.close();
                        }
                        catch (IOException ex2)
                        {
                        }
                        cacheIn = null;
                        cacheInStr = null;
                        cachedItem = null;
                    }
                }
                // With no pending entry, or at a folder end, no cache entry can match this file,
                // so it is parsed directly.
                if (cachedItem == null || cachedItem == FOLDER_END_ITEMS_MARKER)
                    break;
                // Entries are matched by path relative to the content directory, using the same
                // relativize form that new items are given below.
                if (cachedItem.getRelativePath().equals(
                        contentDirURI.relativize(contentFile.toURI()).getPath()))
                {
                    // Reused only if the modification time and length are unchanged. Also, M4A
                    // audio entries are reused only when the cache version is at least the fixed
                    // version shown, compared as strings; older M4A entries are parsed again.
                    if (cachedItem.getLastModified() == contentFile.lastModified() &&
                        cachedItem.getFileLength() == contentFile.length() &&
                        ("0.8.123".compareTo(cacheVersion) <= 0 ||
                         !(cachedItem instanceof CachedAudioItem) ||
                         ((CachedAudioItem)cachedItem).getAudioMimeType() != MIMEType.M4A))
                    {
                        // return the valid entry
                        CachedItem ci = cachedItem;
                        cachedItem = null;
                        if (log.isTrace())
                            log.trace("using cache entry for " + ci.getRelativePath());
                        return ci;
                    }
                    log.debug("discarding outdated or invalid cache entry for " +
                                      cachedItem.getRelativePath());
                    // A stale entry for this same file is dropped, and the file is parsed again
                    // below.
                    cachedItem = null;
                    break;
                }
                File itemFile = new File(contentDir, cachedItem.getRelativePath());
                // The pending entry belongs to some other file. If that file still exists, the
                // entry is kept for when that file's turn comes and the current file is parsed. If
                // it no longer exists, the entry is dropped and the loop moves on to the next one.
                if (itemFile.isFile() && !itemFile.isHidden())
                {
                    log.debug("provisionally retaining cache entry for " +
                              cachedItem.getRelativePath());
                    log.debug("no cache entry for " + contentFile.toURI());
                    break;
                }
                log.debug("deleting cache entry for " + cachedItem.getRelativePath());
                cachedItem = null;
            }
        }
        String relativePath = contentDirURI.relativize(contentFile.toURI()).getPath();
        FileInputStream fis;                            // read the file metadata
        try
        {
            fis = new FileInputStream(contentFile);
        }
        catch (IOException ex)
        {
            log.warning("Error: couldn't open file " + relativePath + ": " + ex);
            return null;
        }
        CachedItem cachedItem;
        // Playlist format codes go to the else branch; every other accepted format is audio.
        if (fileFormat != 9 && fileFormat != 10 && fileFormat != 11)
        {
            cachedItem = new CachedAudioItem(relativePath);
        }
        else     // if it's an M3U playlist file (either encoding)
        {
            // create a new playlist
            String name = contentFile.getName();
            cachedItem = new Playlist(cachedTagValue(TITLE_TAG, name.substring(0,
                                name.lastIndexOf('.'))),
                                         relativePath,
                                         dirIndex);
        }
        // These values are stored so that a later scan can compare them against the file, as in
        // the check above.
        cachedItem.setLastModified(contentFile.lastModified());
        cachedItem.setFileLength(contentFile.length());
        if (cachedItem instanceof CachedAudioItem)          // if it's an audio file
        {
            CachedAudioItem audioItem = (CachedAudioItem)cachedItem;
            CustomInputStream cis = new CustomInputStream(fis, log);
            DataInputStream in = new DataInputStream(cis);   // read the file metadata
            FileReader reader;
            if (fileFormat == 1)  // if it is a FLAC file
                reader = new FLACFileReader(in, cis, audioItem, log);
            else if (fileFormat == 2)
                reader = new MP4FileReader(in, cis, audioItem, false, log);
            else if (fileFormat == 3)
                reader = new MPEGFileReader(in, cis, audioItem, log);
            else if (fileFormat == 4)
                reader = new AIFFFileReader(in, cis, audioItem, log);
            else if (fileFormat == 5)
                reader = new WaveFileReader(in, cis, audioItem, log);
            else if (fileFormat == 6) 
                reader = new ADTSFileReader(in, cis, audioItem, log);
            else if (fileFormat == 7)
                reader = new DSFFileReader(in, cis, audioItem, log);
            else if (fileFormat == 8)
                reader = new DFFFileReader(in, cis, audioItem, log);
            else
                return null;
            log.debug("reading audio file " + contentFile.getName());
            // A reader that returns false means the file cannot be used; the method returns null
            // and the file is skipped.
            if (!reader.readFileData())
                return null;
            // An audio item with a zero timescale is rejected even after a successful read.
            if (audioItem.getTimescale() == 0)
            {
                log.warning("Error: zero timescale in file " + relativePath);
                return null;
            }
            // The item is still returned, but the warning flag records that the reader reported a
            // problem.
            if (reader.isWarning())
                audioItem.setWarning(true);
        }
        else                                                // open the playlist file
        {
            Charset charset;
            // ".m3u8" is always UTF-8, while ".m3u" uses the class-wide M3U_CHARSET.
            if (fileFormat == 10)
                charset = UTF8_CHARSET;
            else
                charset = M3U_CHARSET;
            BufferedReader reader = new BufferedReader(new InputStreamReader(fis, charset));
            Playlist playlist = (Playlist)cachedItem;
            PlaylistReader playlistReader;
            if (fileFormat == 9 ||                    // if it's an M3U playlist file
                fileFormat == 10)
                playlistReader = new M3UPlaylistReader(reader, playlist, relativePath, log);
            else
                return null;
            log.debug("reading playlist file " + relativePath);
            if (!playlistReader.readFileData())
                return null;
        }
        return cachedItem;  // return the metadata
    }

    private String xmlEscape(String s)
    {
        // "&" must be replaced first. Otherwise the '&' inside the entities added afterwards would
        // be escaped again. For example, "a<b" becomes "a&lt;b".
        return s.replace("&", "&" + "amp;").replace("'", "&" + "apos;").replace("<", "&" + "lt;").replace(">", "&" + "gt;").replace("\"", "&" + "quot;");
    }

    private String xmlUnescape(String s)
    {
        // "&amp;" is decoded last so that escaped entity text survives a single pass: "&amp;lt;"
        // becomes "&lt;", not "<".
        return s.replace("&" + "apos;", "'").replace("&" + "lt;", "<").replace("&" + "gt;", ">").replace("&" + "quot;", "\"").replace("&" + "amp;", "&");
    }

    /**
     * Maps a short format name to its MIME type. Both "alac" and "mp4" give MP4, and any unknown
     * name, including null, gives null.
     */
    private MIMEType getAudioMIMEType(String mimeType)
    {
        MIMEType mime;
        if ("aac".equals(mimeType))
            mime = MIMEType.AAC;
        else if ("aiff".equals(mimeType))
            mime = MIMEType.AIFF;
        else if ("alac".equals(mimeType))
            mime = MIMEType.MP4;
        else if ("dff".equals(mimeType))
            mime = MIMEType.DFF;
        else if ("dsf".equals(mimeType))
            mime = MIMEType.DSF;
        else if ("flac".equals(mimeType))
            mime = MIMEType.FLAC;
        else if ("L16".equals(mimeType))
            mime = MIMEType.L16;
        else if ("L24".equals(mimeType))
            mime = MIMEType.L24;
        else if ("mp3".equals(mimeType))
            mime = MIMEType.MPEG;
        else if ("mp4".equals(mimeType))
            mime = MIMEType.MP4;
        else if ("wav".equals(mimeType))
            mime = MIMEType.WAVE;
        else
            mime = null;
        return mime;
    }

    private Container<? extends Contained> getContainer(String containerID)
    {
        // "0" is always the root. Any other ID is parentID + "$" + childKey; for example, "0$3$5"
        // has parent "0$3" and key "5".
        if ("0".equals(containerID))
            return rootContainer;
        int splitPos = containerID.lastIndexOf('$');
        if (splitPos == -1)
            throw new ActionException("LansaLor: incorrect format for container ID '" +
                                      containerID + "'", ACTION_ERROR_710);
        String parentID = containerID.substring(0, splitPos);
        String childID = containerID.substring(splitPos + 1);
        // The parent is populated, and may be built and cached, before the child is looked up.
        // That builds the chain recursively from the root down.
        Container<? extends Contained> childContainer = populateContainer(parentID, false).childContainer(childID);
        // verify that childContainer.getID() now equals containerID
        if (!containerID.equals(childContainer.getID()))
            log.error("LansaLor internal error: getContainer() created " +
                      childContainer.getID() + " instead of " + containerID);
        return childContainer;
    }

    private Contained getContained(String containedID)
    {
        // Same splitting as getContainer, but the last key may name an item as well as a
        // container, and a malformed ID is reported with ACTION_ERROR_701.
        if ("0".equals(containedID))
            return rootContainer;
        int splitPos = containedID.lastIndexOf('$');
        if (splitPos == -1)
            throw new ActionException("LansaLor: incorrect format for object ID '" +
                                      containedID + "'", ACTION_ERROR_701);
        String parentID = containedID.substring(0, splitPos);
        String childID = containedID.substring(splitPos + 1);
        Contained child = populateContainer(parentID, false).childObject(childID);
        // verify that child.getID() now equals containedID
        if (!containedID.equals(child.getID()))
            log.error("LansaLor internal error: getContained() created " +
                      child.getID() + " instead of " + containedID);
        return child;
    }

    // return the container with the ID given
    private Container<? extends Contained> findContainer(String containerID)
    {
        synchronized (containersLock)
        {
            // A cache miss goes to getContainer, which populates and caches the parents but not
            // this container itself.
            if (containers.containsKey(containerID))
                return containers.get(containerID);
            else return getContainer(containerID);
        }
    }

    private Contained findContained(String containedID)
    {
        synchronized (containersLock)
        {
            if (containers.containsKey(containedID))
                return containers.get(containedID);
            else return getContained(containedID);
        }
    }

    // ensure that a container and its view are cached and that all cached views are valid, returning the container
    private Container<? extends Contained> populateContainer(String containerID, boolean pictureLocation)
    {
        synchronized (containersLock)
        {
            // Evicts every cached container not on the path to containerID, keeping ancestors
            // (prefixes of the ID) and descendants (IDs with this prefix). For example, asking for
            // "0$3" keeps "0" and "0$3$5" but removes "0$4".
            Iterator<Map.Entry<String, Container<? extends Contained>>> iter = containers.entrySet().iterator();
            while (iter.hasNext())
            {
                Map.Entry<String, Container<? extends Contained>> entry = iter.next();
                if (!containerID.startsWith(entry.getKey()) &&
                    !entry.getKey().startsWith(containerID))
                {
                    log.debug("removing container from cache: " + entry.getKey());
                    iter.remove();
                }
            }
            if (containers.containsKey(containerID))
                return containers.get(containerID);
            // getContainer re-enters populateContainer for the parent on this same thread, which
            // is possible because synchronized locks are reentrant.
            Container<? extends Contained> container = getContainer(containerID);
            // Populated before it is put in the map, so a cached container is always populated.
            container.populate(pictureLocation);
            log.debug("adding container to cache: " + containerID);
            containers.put(containerID, container);
            return container;
        }
    }

    private void sortAlbumList(ArrayList<Album> list)
    {
        if (list.size() > 0)
        {
            // Sorting happens only when the unsorted marker is present. Once the marker is
            // removed, later calls skip the sort until something appends it again.
            if (list.get(list.size() - 1) == ALBUMS_UNSORTED)
            {
                list.remove(list.size() - 1);
                // Trace output lists each album's values for the album sort tags before the sort;
                // the sort uses Album's natural ordering.
                if (log.isTrace())
                {
                    for (int i = 0; i < list.size(); i++)
                    {
                        Album album = list.get(i);
                        if (log.isTrace())
                        {
                            log.trace("sorting album " + album.getTitle());
                            for (int j = 0; j < albumSortTags.length; j++)
                            {
                                int tag = albumSortTags[j];
                                log.trace(fileTagNames.get(tag) + ": " +
                                          album.getCompareTagValue(tag));
                            }
                        }
                    }
                }
                Collections.sort(list);
            }
        }
    }

    private void sortItemList(ArrayList<Item> list, Comparator<Item> comparator)
    {
        if (list.size() > 0)
        {
            if (list.get(list.size() - 1) == ITEMS_UNSORTED)
            {
                list.remove(list.size() - 1);
                Collections.sort(list, comparator);
            }
        }
    }

    private int albumListSize(ArrayList<Album> list)
    {
        int size = list.size();
        if (size == 0)
            return 0;
        // Leaves the trailing unsorted marker out of the count, so callers get the real number of
        // entries whether or not the list is sorted yet.
        if (list.get(size - 1) == ALBUMS_UNSORTED)
            return size - 1;
        else
            return size;
    }

    private int itemListSize(ArrayList<Item> list)
    {
        int size = list.size();
        if (size == 0)
            return 0;
        if (list.get(size - 1) == ITEMS_UNSORTED)
            return size - 1;
        else
            return size;
    }

    // convert a numeric key within a container ID to an index into the parent container, throwing
    // ActionException on error
    private int keyToIndex(String key, String containerID)
    {
        try
        {
            // Rejects non-numeric keys, values beyond the int range (both via
            // NumberFormatException) and negative numbers. "12" gives 12, while "-1" and "x" throw
            // ACTION_ERROR_710 with the full ID in the message.
            int keyIndex = new Integer(key);
            if (keyIndex >= 0)
                return keyIndex;
        }
        catch (NumberFormatException ex)
        {
        }
        throw new ActionException("LansaLor: incorrect format for container ID '" +
                                  containerID + "$" + key + "'", ACTION_ERROR_710);
    }
    
    /**
     * Appends the strings in order to sb; the XML builders below use it to add several pieces at
     * once.
     */
    private static void append(StringBuilder sb, String... strings)
    {
        for (int i = 0; i < strings.length; i++)
            sb.append(strings[i]);
    }
            
    private PictureInfo getCachedPictureInfo(int cacheLocation)
    {
        // the top 3 bits select the data file, the remaining bits give the offset within it
        int dataFile = cacheLocation >>> 29;
        synchronized (cacheDataLock[dataFile])
        {
            PictureInfo pictureInfo = null;
            int pos = cacheLocation & 0x1fffffff;
            RandomFileInputStream ris = new RandomFileInputStream(cacheData[dataFile], pos, log);
            try
            {
                DataInputStream in = new DataInputStream(ris);
                int dataType = in.readInt();
                // Skips an int that picture lookups do not need. Data types 2 and 9 store a
                // relative file path before the picture details; other types hold the picture data
                // itself.
                in.readInt();
                if (dataType != 2 &&
                    dataType != 9)
                    pictureInfo = new PictureItemInfo();
                else
                {
                    String relativePath = in.readUTF();
                    pictureInfo = new PictureFileInfo(relativePath);
                }
                pictureInfo.readDataCache(in);
            }
            catch (IOException ex)
            {
                try
                {
                    cacheData[dataFile].close();
                }
                catch (IOException ex2)
                {
                }
                finally
                {
                    // In a finally block, so the error is logged even if closing the file fails.
                    log.errorEx("LansaLor: error reading data cache file " +
                                      cacheFiles[dataFile].getName() + " at offset " +
                                      (pos + ris.getOffset()), ex);
                }
            }
            pictureInfo.setURIPrefix(contextDirPrefix[dataFile]);
            return pictureInfo;
        }
    }

    private IdentityString getArtistDisplayValue(ItemAlbum itemAlbum)
    {
        // Type 2 formats the artist for display, while getArtistIndexValue uses type 1 with the
        // separate index format. Both return null when the item or album has no values.
        ArrayList<IdentityString> albumValues = displayFormats[ARTIST_TAG].copyValues(itemAlbum);
        if (albumValues.size() == 0)
            return null;
        return getArtistFromValues(displayFormats[ARTIST_TAG], albumValues, 2);
    }

    private IdentityString getArtistIndexValue(ItemAlbum itemAlbum)
    {
        if (artistIndexFormat != null)
        {
            ArrayList<IdentityString> albumValues = artistIndexFormat.copyValues(itemAlbum);
            if (albumValues.size() == 0)
                return null;
            return getArtistFromValues(artistIndexFormat, albumValues, 1);
        }
        else
            return null;
    }

    private IdentityString getArtistFromValues(TagValueFormat format, ArrayList<IdentityString> albumValues, int type)
    {
        String albumValue = format.format(albumValues, type);
        if (albumValue != null)
        {
            IdentityString tagValue = null;
            // Takes the first non-null value, which supplies any custom sort value for the
            // formatted result.
            for (int i = 0; i < albumValues.size() && tagValue == null; i++)
                tagValue = albumValues.get(i);
            IdentityString customValue = null;
            if (tagValue instanceof IdentityStringCustom)
            {
                IdentityStringCustom idStrCustom = (IdentityStringCustom) tagValue;
                IdentityString sortValue = idStrCustom.getSortValue();
                // A custom sort value is attached only when it is a different object from the
                // custom value for this format type; otherwise the formatted text stands alone.
                if (sortValue != idStrCustom.getValueCustom(type))
                    customValue = sortValue;
            }
            if (customValue != null)
                return cachedTagValue(ARTIST_TAG, albumValue, 4, customValue);
            else
                return cachedTagValue(ARTIST_TAG, albumValue);
        }
        else
            return null;
    }

    private IdentityString getIdentityValue(int tag, String value)
    {
        // Rules are kept per tag index, and a null slot means the tag has no custom rules.
        CustomTagRule[] customRules = customTagRules[tag];
        if (customRules != null)
            return cachedTagValue(tag, value, customRules);
        else
            return cachedTagValue(tag, value);
    }

    private static String getAdapterIP(int address)
    {
        // Prints the high byte first; masking each shifted value with 255 keeps every part within
        // 0 to 255.
        return String.format("%d.%d.%d.%d",
                    (address >>> 24) & 255,
                    (address >>> 16) & 255,
                    (address >>> 8) & 255,
                    address & 255);
    }

    private void addTitleTag(StringBuilder res, ItemAlbum itemAlbum, int titleTag)
    {
        TagValueFormat titleFormat = displayFormats[titleTag];
        ArrayList<IdentityString> titleTagValues = titleFormat.copyValues(itemAlbum);
        // Uses the formatted title tag values when there are any; otherwise it falls back to the
        // object's own title. Either way, the title is XML-escaped.
        if (titleTagValues.size() > 0)
            append(res, "<dc:title>",
                   xmlEscape(titleFormat.format(titleTagValues, 2)),
                   "</dc:title>");
        else append(res, "<dc:title>",
                    xmlEscape(itemAlbum.getTitle()),
                    "</dc:title>");
    }

    private void addGenreTags(StringBuilder res, ItemAlbum itemAlbum)
    {
        if (GENRE_TAG != -1)
        {
            // Multi-tag mode writes one genre element for each distinct value of the first
            // matching tag. Otherwise a single element holds the formatted values, and none is
            // written when there are no values.
            if (getTagOption(GENRE_TAG, "display.multiTag") == OPTION_ENABLE)
            {
                IdentityStringListNoDup tagValues = new IdentityStringListNoDup();
                itemAlbum.copyValuesFirstTag(GENRE_TAG, tagValues);
                for (int j = 0; j < tagValues.size(); j++)
                {
                    IdentityString tagValue = tagValues.get(j);
                    if (tagValue instanceof IdentityStringCustom)
                        tagValue = ((IdentityStringCustom)tagValue).getDisplayValue();
                    append(res, "<upnp:genre>", xmlEscape(tagValue.toString()), "</upnp:genre>");
                }
            }
            else
            {
                TagValueFormat genreFormat = displayFormats[GENRE_TAG];
                ArrayList<IdentityString> genreTagValues = genreFormat.copyValues(itemAlbum);
                if (genreTagValues.size() > 0)
                    append(res, "<upnp:genre>",
                           xmlEscape(genreFormat.format(genreTagValues, 2)),
                           "</upnp:genre>");
            }
        }
    }
}
