package com.lansalor;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Map;

import org.midaza.Component;
import org.midaza.Log;
import org.midaza.PropertyCallback;

//      ------------------------------------------------------------------------------------------------------------------
public class Server
implements 		Component,
				PropertyCallback
{

    /** interface for objects describing different picture files with thumbnail versions */
    private interface PictureInfo
	{
    	/** get mime type string of full-size picture */
    	public String getMimeType();

    	/** get image width */
    	public int getWidth();

    	/** get image height */
    	public int getHeight();

    	/** set URI prefix to build actual URI  */
    	public void setURIPrefix(String prefix);

    	/** get URI for full-size picture */
    	public String getPictureURI();

    	/** read data from given input stream in cache file load */
    	public void readDataCache(DataInputStream cacheIn) throws IOException;

    	/**
         * read picture and thumbnail metadata
         * @param read	number of bytes read in this update
         * @return true if data completely represents file, false for interrupted reading
         */
        public boolean readData(long read) throws IOException;

        /** write cache info */
    	public void writeData(DataOutputStream out) throws IOException;

        /** get DLNA profile ID */
        public String getDLNAProfile();
	}

    private interface IdentityString
    {
        /** get bytes to use for UPnP identities */
        public byte[] getBytes();

        /** compare value with other IdentityString */
        public boolean equalsValue(IdentityString other);

        /** compare value with UTF-8 bytes of other title */
        public boolean compareEqual(byte[] utf8Title);

        /** compare value alphabetically */
        public int compareAlpha(IdentityString other);

        /** compare value with other as numbers */
        public int compareNumeric(IdentityString other);

        /** get collation for dividing by initial letter  */
        public int getCollation();
    }

//  ------------------------------------------------------------------------------------------------------------------
private int ARTISTINDEX_TAG;
private int ARTISTVALUE_TAG;
private int ALBUMARTIST_TAG;
private IdentityString ALBUMARTIST_ERROR;

private Log log;
private int numItemTags;
private ArrayList<Item> allItems;
private ArrayList<Album> allAlbums;
private FolderArtLocations folderArtLocations;
private URI contentDirURI;
private int contentDirIndex;
private File outCache;
private File outCacheTemp;
private DataOutputStream cacheOut;
/**
 * Tag array of the last item processed. It is carried from one album to the next, so equal tags
 * are shared across albums.
 */
private Object[] cachedTags;
private Object[] prevItemTags;
private int dirIndex;

    /**
     * set album artist, move grouped tracks into their groups and set artist tags of all items
     */
    @SuppressWarnings("null")
	private void constructAlbum(CompleteAlbum album, Map<AudioItem, Group> groups)
    {
        AlbumSet albumSet = null;
        int maxDisc = 0;

        IdentityString albumArtist;
        byte artistType;

        boolean noCompilationTag = false;

        if (album instanceof AlbumSet)
        {
            albumSet = (AlbumSet)album;
            maxDisc = albumSet.numDiscs();

            // Discs are merged into the set only when it has discs and no items of its own. The
            // loop below keeps this only if every disc from 1 to maxDisc is present and none has
            // its own title.
            noCompilationTag = (maxDisc != 0 && albumSet.size() == 0);

            // set-up disc titles and get album picture item from discs
            for (int discIdx = 1; discIdx <= maxDisc; discIdx++)
            {
                AlbumDisc disc = albumSet.getDisc(discIdx);
                if (disc != null)
                {
                    // The set takes its picture item and location from the first disc that has
                    // them, and location 0 counts as unset.
                    if (albumSet.getPictureItem() == null)
                        albumSet.setPictureItem(disc.getPictureItem());
                    if (albumSet.getPictureLocation() == 0)
                        albumSet.setPictureLocation(disc.getPictureLocation());

                    if (disc.getIdentityTitle() != null)
                    {
                        // don't merge discs if a disc has its own title
                        noCompilationTag = false;
                    }
                    else
                        disc.setDefaultTitle();

                    disc.sortItems();

                    // check album artists of set against disc and of each pair of discs
                    checkAlbumArtists(albumSet, "album", disc, ("disc " + discIdx), albumSet.getIdentityTitle());

                    for (int checkIdx = discIdx + 1; checkIdx <= maxDisc; ++checkIdx)
                    {
                        AlbumDisc checkDisc = albumSet.getDisc(checkIdx);
                        if (checkDisc != null)
                            checkAlbumArtists(disc, ("disc " + discIdx), checkDisc, ("disc " + checkIdx), albumSet.getIdentityTitle());
                    }
                }
                else
                {
                    //  don't merge sets with a missing disc
                    noCompilationTag = false;
                }
            }

            // compute album artist for AlbumSet
            albumArtist = albumSet.computeAlbumArtist(true);
            artistType = albumSet.getArtistType();

            // The error value is replaced by no album artist and artist type 0, so it never
            // reaches a disc, album or item tag.
            if (albumArtist == ALBUMARTIST_ERROR)
            {
                albumArtist = null;
                artistType = 0;
            }

            // apply album artist of the set to all discs
            for (int discIdx = 1; discIdx <= maxDisc; discIdx++)
            {
                AlbumDisc disc = albumSet.getDisc(discIdx);
                // Album artists are compared by reference, and a disc is updated only when its
                // artist object or type differs from the set's.
                if (disc != null && (albumArtist != disc.getAlbumArtist() ||
                                     artistType != disc.getArtistType()))
                {
                    disc.setAlbumArtist(albumArtist, artistType);
                }
            }
        }
        else
        {
            albumArtist = album.getAlbumArtist();
            artistType = album.getArtistType();
            if (albumArtist == ALBUMARTIST_ERROR)
            {
                albumArtist = null;
                artistType = 0;
            }
        }

        // Reset so that the identity check in setArtistAlbumTags cannot skip this album's first
        // item when its shared tag array matches an item tagged for an earlier album.
        prevItemTags = null;

        // set album with album artist tag and keys
        if (albumArtist != album.getAlbumArtist() ||
            artistType != album.getArtistType())
        {
            album.setAlbumArtist(albumArtist, artistType);
         }

        if (albumArtist != null)
        {
            log.debug("album=" + album.getTitle() + " albumArtist=" + albumArtist + " artistType=" + artistType);
        }

        album.sortItems();

        // After merging, maxDisc 0 makes the loops below walk only the set's own items.
        if (noCompilationTag)
        {
            albumSet.mergeDiscs();
            maxDisc = 0;
        }

        int itemIdx = 0;
        int discIdx = 0;
        CompleteAlbum currentAlbum = album;

        // Walks the album's own items first (discIdx 0), then each present disc in order. itemIdx
        // indexes currentAlbum, whose contents change as groups replace runs of tracks.
        nextItem:
        while (true)
        {
            if (itemIdx >= currentAlbum.size())
            {
                while (++discIdx <= maxDisc)
                {
                    currentAlbum = albumSet.getDisc(discIdx);
                    if (currentAlbum != null)
                        break;
                }

                if (discIdx > maxDisc)
                    break;

                itemIdx = 0;
            }

            Item item = currentAlbum.get(itemIdx);
            Group group = (groups != null) ? groups.get(item) : null;

            // first go through group to determine if it will all fit into album
            if (group != null)
            {
                boolean faultyGroup = false;

                Item testItem;

                // find end of group on this disc
                int testIdx = itemIdx;
                int discGroupEndIdx = discIdx;
                CompleteAlbum discGroupEnd = currentAlbum;

                // testIdx ends as the exclusive end of the run of consecutive group tracks on this
                // disc. If the run reaches the end of the disc and the next present disc starts
                // with a track of the same group, the group is faulty.
                while (true)
                {
                    if (++testIdx >= currentAlbum.size())
                    {
                        // disc is done, check if the group continues on the next disc
                        AlbumDisc nextDisc = null;

                        while (++discGroupEndIdx <= maxDisc)
                        {
                            nextDisc = albumSet.getDisc(discGroupEndIdx);
                            if (nextDisc != null)
                                break;
                        }

                        if (nextDisc != null && groups.get(nextDisc.get(0)) == group)
                        {
                            log.warning(
                                    "Error: group spans multiple discs: " + group.getTitle() + " in album " + album.getTitle());
                            faultyGroup = true;
                        }

                        break;
                    }

                    // stop at the first item that isn't in the group
                    testItem = discGroupEnd.get(testIdx);
                    if (groups.get(testItem) != group)
                        break;
                }

                // check that no later item belongs to the group
                if (!faultyGroup)
                {
                    int groupEndIdx = testIdx;
                    int groupEndDisc = discGroupEndIdx;
                    CompleteAlbum testAlbum = discGroupEnd;

                    gotToEndOfDisc:
                    while (true)
                    {
                        if (++groupEndIdx >= testAlbum.size())
                        {
                            // disc is done, check if there's another disc
                            AlbumDisc nextDisc = null;

                            while (++groupEndDisc <= maxDisc)
                            {
                                nextDisc = albumSet.getDisc(groupEndDisc);
                                if (nextDisc != null)
                                    break;
                            }

                            if (groupEndDisc > maxDisc)
                                break gotToEndOfDisc;

                            testAlbum = nextDisc;
                            groupEndIdx = 0;
                        }

                        // is this item in the group again?
                        if (groups.get(testAlbum.get(groupEndIdx)) == group)
                            break gotToEndOfDisc;
                    }

                    if (groupEndDisc <= maxDisc)
                    {
                        log.warning("Error: group contains tracks that aren't consecutive: " + group.getTitle() + " in album " + album.getTitle());
                        faultyGroup = true;
                    }
                }

                // The tracks of a valid group are removed and replaced by the group at the first
                // track's position. Only the group, not its tracks, is added to allItems here.
                if (!faultyGroup)
                {
                    // put group in place of its first track and move tracks into group
                    currentAlbum.remove(itemIdx);
                    group.add((AudioItem) item);
                    item.copyTags(group);

                    // Consecutive items with equal tags share one tag array object, held in
                    // cachedTags. The group takes the first track's tags and shares the array when
                    // they are equal.
                    if (group.tagsEquals(cachedTags))
                        group.setTags(cachedTags);
                    else
                        cachedTags = group.getTags();

                    item.setTags(cachedTags);

                    // move the remaining consecutive tracks of the group
                    for (int groupIdx = itemIdx + 1; groupIdx < testIdx; groupIdx++)
                    {
                        // Each removal shifts the list, so the next group track is always at
                        // itemIdx. For a run at 3..5 (testIdx 6), index 3 is removed once above
                        // and twice here.
                        item = currentAlbum.remove(itemIdx);
                        group.add((AudioItem) item);

                        if (item.tagsEquals(cachedTags))
                            item.setTags(cachedTags);
                        else
                        {
                            if (cachedTags == group.getTags())
                            {
                                // group tags were shared cache, so need to clone them
                                // otherwise overwritten by item tags
                                group.cloneTags();
                            }

                            cachedTags = item.getTags();
                            item.copyTags(group);
                            if (group.tagsEquals(cachedTags))
                                group.setTags(cachedTags);
                        }
                    }

                    currentAlbum.add(itemIdx, group);
                    allItems.add(group);

                    // Continues after the inserted group, so its tracks are not visited again by
                    // this loop.
                    ++itemIdx;
                    continue nextItem;
                }

                // drop faulty group from the map so its tracks are processed as single items
                int groupEndIdx = itemIdx;
                int groupEndDisc = discIdx;
                CompleteAlbum clearAlbum = currentAlbum;
                while (true)
                {
                    item = clearAlbum.get(groupEndIdx);
                    if (groups.get(item) == group)
                        groups.remove(item);

                    ++groupEndIdx;
                    if (groupEndIdx >= clearAlbum.size())
                    {
                        // disc is done, check if there's another disc
                        AlbumDisc nextDisc = null;

                        while (++groupEndDisc <= maxDisc)
                        {
                            nextDisc = albumSet.getDisc(groupEndDisc);
                            if (nextDisc != null)
                                break;
                        }

                        if (groupEndDisc > maxDisc)
                            continue nextItem;

                        clearAlbum = nextDisc;
                        groupEndIdx = 0;
                    }
                }
            }

            // just copy tags if unchanged from previous item
            if (item.tagsEquals(cachedTags))
                item.setTags(cachedTags);
            else
                cachedTags = item.getTags();

            allItems.add(item);

            ++itemIdx;
        }

        // set album artist and artist tags on all items of the album and its discs
        int tagItemIdx = 0;
        int tagDiscIdx = 0;
        CompleteAlbum tagAlbum = album;
        while (true)
        {
            if (tagItemIdx >= tagAlbum.size())
            {
                // A disc with no album artist builds its own artist value after its items are
                // tagged. The album builds one last, just before it is added to allAlbums.
                if (tagAlbum != album && albumArtist == null)
                    tagAlbum.createArtistValue();

                while (++tagDiscIdx <= maxDisc)
                {
                    tagAlbum = albumSet.getDisc(tagDiscIdx);
                    if (tagAlbum != null)
                        break;
                }

                if (tagDiscIdx > maxDisc)
                {
                    if (albumArtist == null)
                        album.createArtistValue();

                    allAlbums.add(album);
                    return;
                }

                tagItemIdx = 0;
            }

            Item item = tagAlbum.get(tagItemIdx);
            setArtistAlbumTags(item, albumArtist);
            // Both the group and each of its tracks get album artist and artist tags.
            if (item instanceof Group)
            {
                Group group = (Group) item;
                for (int groupIdx = 0; groupIdx < group.size(); groupIdx++)
                    setArtistAlbumTags(group.get(groupIdx), albumArtist);
            }

            ++tagItemIdx;
        }
    }

    /**
     * add/replace artist tag for item
     */
    private void setArtistTags(Item item)
    {
        // just copy tags if unchanged from previous item
        Object[] tags = item.getTags();
        if (tags == prevItemTags)
            return;

        // When ARTISTINDEX_TAG is -1 no artist index is added.
        if (ARTISTINDEX_TAG != -1 && !item.hasTag(ARTISTINDEX_TAG))
            item.createArtistIndex();

        if (!item.hasTag(ARTISTVALUE_TAG))
            item.addTag(ARTISTVALUE_TAG, item.computeArtistValue());

        prevItemTags = tags;
    }

    /**
     * add/replace album artist and artist tags for item
     */
    private void setArtistAlbumTags(Item item, IdentityString albumArtist)
    {
        // just copy tags if unchanged from previous item
        Object[] tags = item.getTags();
        // An item that shares its tag array with the previously tagged item was already tagged
        // through that same array, so it is skipped.
        if (tags == prevItemTags)
            return;

        // The album artist tag is handled only when its index lies below numItemTags.
        if (ALBUMARTIST_TAG < numItemTags)
        {
            // An existing album artist tag is kept only if it holds exactly one value that is the
            // same object as albumArtist. Otherwise it is removed and replaced below.
            if (item.hasTag(ALBUMARTIST_TAG))
            {
                // remove existing tag that is not required
                if (albumArtist == null || item.numValues(ALBUMARTIST_TAG) != 1 ||
                    albumArtist != item.getFirstValue(ALBUMARTIST_TAG))
                    item.removeTag(ALBUMARTIST_TAG);
            }

            // copy new albumArtist tag
            if (albumArtist != null && !item.hasTag(ALBUMARTIST_TAG))
                item.addTag(ALBUMARTIST_TAG, albumArtist);
        }

        // When ARTISTINDEX_TAG is -1 no artist index is added. When there is an album artist, that
        // value is used as the index; otherwise the item builds its own.
        if (ARTISTINDEX_TAG != -1 && !item.hasTag(ARTISTINDEX_TAG))
        {
            if (albumArtist != null)
                item.addTag(ARTISTINDEX_TAG, albumArtist);
            else
                item.createArtistIndex();
        }

        if (!item.hasTag(ARTISTVALUE_TAG))
            item.addTag(ARTISTVALUE_TAG, item.computeArtistValue());

        prevItemTags = tags;
    }

    /**
     * write folder art cache entry for artFile and store its location for the current folder
     * @return	return cache entry created or 0 if error creating cache
     */
    private int getFolderArtCacheEntry(File artFile, String mimeType, Map<String, PictureFileInfo> pictureNames)
    {
        PictureFileInfo artFileInfo = getArtFileInfo(artFile, pictureNames, mimeType);

        // write cache if there is one otherwise return the existing location
        return (outCache != null) ?
        		writeFolderArtCacheEntry(artFileInfo, 9) :
        		artFileInfo.getCacheLocation();
    }

    /**
     * get art file cache entry for artFile
     * @return	return cache entry created or 0 if error creating cache
     */
    private int getArtFileCacheEntry(File artFile, String mimeType, Map<String, PictureFileInfo> pictureNames)
    {
        // With no output cache, the location of the loaded entry is returned instead of writing a
        // new one.
        PictureFileInfo artFileInfo = getArtFileInfo(artFile, pictureNames, mimeType);

        // write cache if there is one otherwise return the existing location
        return (outCache != null) ?
        		writeArtCacheEntry(artFileInfo, 2) :
        		artFileInfo.getCacheLocation();
    }

    /**
     * write new cache entry of folder art and store location
     * @param artFileInfo	data for new entry
     * @return	return cache entry created or 0 if error creating cache
     */
    private int writeFolderArtCacheEntry(PictureInfo artFileInfo, int type)
    {
        int location = writeArtCacheEntry(artFileInfo, type);
        // The location is stored for the current folder index even when it is 0.
        folderArtLocations.put(dirIndex, location);
        return location;
    }

    /**
     * write new cache entry of art data
     * @return	return cache entry created or 0 if error creating cache
     */
    private int writeArtCacheEntry(PictureInfo artFileInfo, int type)
    {
        try
        {
            // The location is the stream offset before anything is written, so it points at the
            // type word that starts this entry.
            int location = cacheOut.size();
            // The offset must stay below 0x1FFFFFFF (2^29 - 1) because the top three bits then
            // carry the content directory index, so indexes 0 to 7 fit. For example, index 2 and
            // offset 1000 give 0x400003E8. Index 4 or more sets the sign bit, which makes the
            // location negative.
            if (location >= 0x1FFFFFFF)
                log.error("LansaLor: exceeded cache size limit of " + 0x1FFFFFFF + " bytes");

            // top bits of the location hold the content directory index
            location |= (contentDirIndex << 29);
            cacheOut.writeInt(type);
            artFileInfo.writeData(cacheOut);

            return location;
        }
        catch (IOException e)
        {
            // On a write failure the stream is closed and dropped, and 0 is returned, which
            // callers read as no cache entry.
            try
            {
                cacheOut.close();
            }
            catch (IOException ee)
            {
            }
            finally
            {
                cacheOut = null;
            }
            log.errorEx("LansaLor: error 5 writing output cache file " + outCacheTemp.getName(), e);
            return 0;
        }
    }

    /**
     * get art file data for artFile, reusing the cached entry if it is up to date
     */
    private PictureFileInfo getArtFileInfo(File artFile, Map<String, PictureFileInfo> pictureNames, String mimeType)
    {
        // Picture entries are keyed by the file's path relative to the content directory URI.
        String artPath = contentDirURI.relativize(artFile.toURI()).getPath();
        PictureFileInfo info = pictureNames.get(artPath);

        // Without an output cache the loaded entry is returned as it is, possibly null, and the
        // file is neither checked nor read.
        if (outCache == null)
            return info;

        if (info != null)
        {
            // An entry is reused only when both the modification time and the length match the
            // file.
            if (info.getLastModified() != artFile.lastModified() ||
                    info.getFileLength() != artFile.length())
            {
                // reset if the file has changed
                log.debug("discarding outdated cache entry for " + artPath);
                info = null;
            }
            else if (log.isTrace())
                log.trace("using cache entry for art file " + artPath);
        }

        if (info == null)
        {
            // no existing info for file - create new
            info = new PictureFileInfo(artPath);
            // The time and length are stored for the next comparison. If the image is not
            // recognised, its width and height are left unset.
            info.setLastModified(artFile.lastModified());
            info.setFileLength(artFile.length());

            info.setMimeType(mimeType);

            // get image file width and height
            getImageDimensions(artFile, info);
        }

        return info;
    }

    /**
     * return true if file exists
     */
	private boolean artFileExists(File artFile, Map<String, PictureFileInfo> pictureNames)
    {
        // Without an output cache, existence is decided from the loaded entries alone, without
        // touching the file system. With one, the path must be a regular, non-hidden file.
        if (outCache == null)
        {
            String artPath = contentDirURI.relativize(artFile.toURI()).getPath();
            PictureFileInfo artFileInfo = pictureNames.get(artPath);
            return artFileInfo != null;
        }
        else
        {
            return (artFile.isFile() && !artFile.isHidden());
        }
    }

    /**
     * get image dimensions of file
     */
    private void getImageDimensions(File artFile, PictureFileInfo info)
    {
        DataInputStream in = null;

        try
        {
            log.debug("Opening image file " + artFile.getPath());
            FileInputStream file = new FileInputStream(artFile);
            in = new DataInputStream(new BufferedInputStream(file));

            // Any mime type other than image/jpeg is read as PNG.
            if ("image/jpeg".equals(info.getMimeType()))
            {
                // The file must start with FFD8. After that, each segment is a two-byte marker and
                // a two-byte length that counts the length bytes too, so a length of 16 means 14
                // bytes are skipped.
                int USHORT_SOI_MARKER = 0xFFD8;
                int USHORT_SOF0_MARKER = 0xFFC0;
                int MARKER_MASK = 0xFF00;

                // read jpeg file to find image size in SOF marker
                if (in.readUnsignedShort() != USHORT_SOI_MARKER)
                {
                    log.debug("didn't find SOI marker in JPEG image");
                    return; // file not recognised
                }

                while (true)
                {
                    // read marker
                    int curMarker = in.readUnsignedShort();

                    // read packet length
                    // (look for SOF0 marker, FFC0) packet, or reject if
                    // it doesn't follow the marker pattern
                    // length should include these two bytes
                    int length = in.readUnsignedShort();

                    // Only FFC0 is read, where one precision byte is followed by height and then
                    // width, both unsigned 16-bit. All other segments are skipped whole.
                    if (curMarker == USHORT_SOF0_MARKER)
                    {
                        // skip sample precision byte
                        in.skipBytes(1);

                        int height = in.readUnsignedShort();
                        int width = in.readUnsignedShort();
                        log.debug("JPEG image width=" + width + " height=" + height);
                        info.setHeight(height);
                        info.setWidth(width);
                        return;
                    }
                    else if ((curMarker & MARKER_MASK) != MARKER_MASK)
                    {
                        // reject if not marker
                        log.debug("didn't find valid marker in JPEG image");
                        return;
                    }

                    // payload size is 2 less than what is stated
                    // because it has read the length
                    in.skipBytes(length - 2);
                }
            }
            else
            {
                // The first 8 bytes must match this signature, and the first chunk must be IHDR
                // with data length 13. IHDR starts with width and then height, each a 4-byte
                // big-endian int.
                long PNG_MAGIC = 0x89504E470D0A1A0AL;
                int PNG_IHDR_LENGTH = 0x0000000D;
                int PNG_IHDR_NAME = 0x49484452;

                // read PNG file to find IHDR chunk
                long magic = in.readLong();
                if (magic != PNG_MAGIC)
                {
                    log.debug("didn't find PNG header in PNG image");
                    return; // file not recognised
                }

                int chunkLength = in.readInt();
                int chunkName = in.readInt();
                if (chunkLength != PNG_IHDR_LENGTH || chunkName != PNG_IHDR_NAME)
                {
                    log.debug("didn't find IHDR chunk in PNG image");
                    return;
                }

                int width = in.readInt();
                int height = in.readInt();
                log.debug("PNG image width=" + width + " height=" + height);
                info.setWidth(width);
                info.setHeight(height);
                return;
            }

        }
        catch (IOException e)
        {
            // Reaching end of file before a size is found throws EOFException, which lands here
            // and leaves the dimensions unset.
            log.warning("Warning: error reading image file " + artFile.getPath() + ": " + e);
        }
        finally
        {
            if (in != null)
            {
                try
                {
                    // Closing the data stream also closes the wrapped FileInputStream.
                    in.close();
                }
                catch (IOException e)
                {
                }
            }
        }
    }

}
