package com.lansalor;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.midaza.Component;
import org.midaza.Log;
import org.midaza.PropertyCallback;

public class Server implements Component, PropertyCallback
{
	private int TITLE_TAG;
	private int NO_TAG;
	private IdentityString ALBUMARTIST_ERROR; //fixed object used as error marker: we compare by reference
    
    private Log log;
	
    //folder hierarchy information for all folders, numbered sequentially
    private ArrayList<IdentityString> allFolders; //list of folder names
	/**
	 * Char entries limit folder indexes to 65535, and a zero sibling entry ends a chain.
	 */
	private FolderCharArray parentFolders; //array giving the index of the parent folder for each folder index
    private FolderCharArray siblingFolders; //array giving the index of the next sibling folder for each folder index
    private FolderCharArray childFolders; //array giving the index of the first child folder for each folder index
	//for accessing folder cache
	private FolderIntArray folderCacheStart; //array of offsets of first entry for every folder
	private FolderArtLocations folderArtLocations; //store location for folder art per folder
        
    private File contentDir;
    private URI contentDirURI;
    /**
     * Only the bits from 29 upward are left for this index, so cache offsets must fit in 29 bits.
     */
    private int contentDirIndex; //content directory index, stored in the top bits of cache locations
    
    //dynamic fields used while working on a folder
    private File inCache;
    private CustomInputStream cacheInStr;
    private DataInputStream cacheIn;
    private String cachedFolder; //folder of the input cache file at cache reading position: null if none
    private int testScalable; //number of test copy cycles for each item: 0 if none (for debugging)
    private Object[] cachedTags; //tags array shared between items with equal tags
    private Map<IdentityString, CompleteAlbum> dirAlbums;
    private Map<CompleteAlbum, Map<IdentityString, Group>> dirAlbumGroups; //groups are stored under group title
    private Map<IdentityString, Group> nonAlbumGroups; //accumulating non-album groups details
    private Map<AudioItem, Group> dirItemGroups; //map items to groups
    private ArrayList<CachedAudioItem> nonPictureItems;
    private Map<Item, Integer> pictureLocations;
    private int dirIndex;
    private Map<IdentityString, CompleteAlbum> mergeAlbums; //albums with distributed contents merged
    private Map<CompleteAlbum, Map<IdentityString, Group>> mergeAlbumGroups; //groups are stored under group title
    private Map<CompleteAlbum, Map<AudioItem, Group>> mergeAlbumItemGroups; //map items to groups
    private boolean dirIsPart;
    private int resourceInfo; //resource usage reporting: 0 if none
    private int numAudioFiles;
    private int cacheFolderStart; //offset of the current folder start entry in the input cache file
    
    //base class for file entries read from or written to the cache
    private abstract class CachedItem
    {
        protected String relativePath;
        protected long lastModified;
        protected long fileLength;
        
        public CachedItem(String relativePath)
        {
            this.relativePath= relativePath;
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
            this.lastModified= lastModified;
        }
        
        public long getFileLength()
        {
            return fileLength;
        }
        
        public void setFileLength(long fileLength)
        {
            this.fileLength= fileLength;
        }
        
        public abstract void setCacheLocation(int location);
        
        /**
         * Reads the entry body up to the offset end and returns false if the entry was incomplete.
         */
        public abstract boolean readData(long end) throws IOException;
        
        public abstract void writeData(DataOutputStream cacheOut) throws IOException;
    } //CachedItem
    
    private interface IdentityString
    {
        byte[] getBytes();
        
        boolean equalsValue(IdentityString other);
        
        boolean compareEqual(byte[] bytes);
        
        int compareAlpha(IdentityString other);
        
        int compareNumeric(IdentityString other);
        
        int getCollation();
    } //IdentityString
    
    private void readFolderCache(File dirFile) 
    {
        //get folder name
        String dirName= dirFile.getName().trim();
        // This uses the folder's own name, before an empty name is replaced by the full path.
        setDirIsPart(dirName);
		// File.getName() is empty for a file system root.
		if ("".equals(dirName)) //folder has no name: use full path as a 'folder'
			dirName= dirFile.getPath().trim();
        allFolders.add(cachedTagValue(NO_TAG, dirName)); //add folder name to folder names list
		// Folder start offset with the content directory index in bits 29 and up, so offsets must
		// stay below 2^29. For example, index 2 and offset 1000 give 1073741824 | 1000 =
		// 1073742824.
		folderCacheStart.put(dirIndex, cacheFolderStart | (contentDirIndex<<29)); //offset of first entry for this folder in cache
        String folderPath= getRelativeDirPath(contentDirURI, dirFile); //get folder path relative to content directory
        if (log.isTrace()) log.trace("readFolderCache: dirName=" + dirName + " dirFileURI=" + dirFile.toURI() + " folderPath=" + folderPath);

        //read audio files from base directory if it is folder on input cache file
        if (folderPath.equals(cachedFolder)) 
        {
            log.verbose("Reading folder cache for " + dirName);
            // The list is collected only when test copies are wanted. Otherwise it stays null.
            ArrayList<CachedAudioItem> audioList= null; //if simulating scalable read, collect items for test copies
            if (testScalable != 0)
            {
                audioList= new ArrayList<CachedAudioItem>();
            }
            CachedAudioItem prevItem= null; //previous audio item
            //read audio entries for folder
            while (true) 
            {
                CachedItem item= null; //current item
                //save item's offset within input cache
                int location= ((int)cacheInStr.getOffset()) | (contentDirIndex<<29);
                try
                { 
                    int type= cacheIn.readInt();
                    // Types 1 and 3 are both audio entries. Type 1 also marks the item with a
                    // warning.
                    if (type == 3 || type == 1) //audio file
                    {
                        int len= cacheIn.readInt();
                        // The length counts the bytes after the length field, so end is the offset
                        // just past this entry.
                        long end= cacheInStr.getOffset() + len;
                        String path= cacheIn.readUTF();
                        CachedAudioItem newItem= new CachedAudioItem(path);
                        if (log.isTrace()) log.trace("reading cache entry for audio file " + path);
                        if (!newItem.readData(end))
                            log.error("LansaLor internal error: incomplete cache entry at offset " + cacheInStr.getOffset());
                        if (type == 1)
                            newItem.setWarning(true);
                        item= newItem;
                    }
                    else if (type == 6) //playlist file
                    {
                        int len= cacheIn.readInt();
                        long end= cacheInStr.getOffset() + len;
                        String path= cacheIn.readUTF();
                        //derive title as base name less extension: pattern=/<title>.<ext>
                        int extPosn= path.lastIndexOf('.');
                        // The title is the text between the last slash and the last dot. For
                        // example, "music/My List.m3u" gives "My List", and a path with no slash
                        // starts the title at 0.
                        String title= path.substring(path.lastIndexOf('/', extPosn-1)+1, extPosn);
                        Playlist playlist= new Playlist(cachedTagValue(TITLE_TAG, title), path, dirIndex); 
                        if (log.isTrace()) log.trace("reading cache entry for playlist file " + path);
                        playlist.readData(end);

                        item= playlist;
                    }
                    else if (type == 8) //art file entries follow the audio entries
                    {
                        // Only the length is consumed, leaving the stream at the first art entry
                        // for readArtFileCacheEntries.
                        cacheIn.readInt(); //skip entry length
                        break; //exit this loop
                    }
                    else //log unexpected content in input cache file
                    {
                        throw new IOException("input cache file format error 11 at offset " + cacheInStr.getOffset());
                    }
                }
                //catch any read exception
                catch (IOException e)
                {
                    // On a read failure the input cache is closed and its fields cleared, and item
                    // stays null.
                    log.warning("Warning: problem reading input cache file " + inCache.getName() + ": " + e);
                    try { cacheIn.close(); } catch (IOException e3) { }
                    cacheIn= null;
                    cacheInStr= null;
                    log.error("LansaLor: error reading folder cache entries");
                } 
         
                prevItem= processAudioItem(item, prevItem, location, audioList);
            } //loop to read audio entries for folder

            //read art file entries: folder art location in high word, other location in low word
            Map<String, PictureFileInfo> dirArtFiles= new HashMap<String, PictureFileInfo>();
            // The result packs the folder art location in the high word and other art in the low
            // word, with zero meaning none. Folder art is preferred for the folder's picture.
            long artLocations= readArtFileCacheEntries(dirArtFiles);
            int folderArtLocation= (int)(artLocations >>> 32);
            int otherArtLocation= (int)artLocations;
            if (folderArtLocation != 0)
                folderArtLocations.put(dirIndex, folderArtLocation);
            else if (otherArtLocation != 0)
                folderArtLocations.put(dirIndex, otherArtLocation);
            // Only the folder art location is passed on as the default picture for items, groups
            // and albums.
            processDir(dirFile, dirName, dirArtFiles, folderArtLocation, audioList);
            if (log.isTrace()) log.trace("finished reading folder cache for " + dirName);
        }
        else
        {
            log.debug("Skipping empty parent folder " + dirName);
        }

        //read subfolders of this folder from the input cache file
        int parentIndex= dirIndex;
        int lastChild= 0;
        // A null folder here is refilled from the next folder start entry before the subfolder
        // loop compares paths.
        if (cachedFolder == null)
        {
            readCacheFolderStart();
            if (log.isTrace()) log.trace("moving to next cached folder " + cachedFolder);
        }
        while (true)
        {
            if (log.isTrace()) log.trace("readFolderCache: folderPath=" + folderPath + " cachedFolder=" + cachedFolder);
            // Cache folder entries follow the folder tree depth first, so descendants of this
            // folder come next and share its path prefix. The first entry outside that prefix ends
            // this level.
            if (cachedFolder == null || !cachedFolder.startsWith(folderPath))
                break;
            // The next slash after this folder's path ends the immediate child's path. For
            // folderPath "a/" and cachedFolder "a/b/c/", the child is "a/b/", and "a/b/c/" is then
            // read inside the recursive call.
            int slashPosn= cachedFolder.indexOf('/', folderPath.length());
            if (slashPosn == -1)
                log.error("LansaLor: unexpected cached folder '" + cachedFolder + "' for folder path '" + folderPath + "'");
            File subFile= new File(contentDir, cachedFolder.substring(0, slashPosn+1));
            int prevNumAudioFiles= numAudioFiles;
            int prevDirIndex= dirIndex;
            // Folder indexes are stored as chars in the parent, sibling and child arrays, so they
            // must stay below 65536.
            if (++dirIndex >= 65000)
                log.error("LansaLor: exceeded limit of 65000 folders");
            if (log.isTrace()) log.trace("parentFolders[" + dirIndex + "] = " + parentIndex);
            parentFolders.put(dirIndex, (char)parentIndex);
            readFolderCache(subFile);
            // Numbering continues after any kept subfolders, and indexes taken by an empty subtree
            // are reused by the next subfolder.
            if (prevNumAudioFiles == numAudioFiles) //no audio files found: remove the subfolder and its descendants
            {
                // Remove from the highest index down, so each removal leaves the lower indexes
                // still to be removed in place. This relies on allFolders positions matching
                // folder indexes.
                for (int index= dirIndex; index > prevDirIndex; index--)
                {
                    if (log.isTrace()) log.trace("removing folder [" + index + "] " + subFile.getName());
                    allFolders.remove(index);
                    folderArtLocations.put(index, 0);
                }
                dirIndex= prevDirIndex;
                continue;
            }
            // Folders are numbered depth first, so the child just read is prevDirIndex + 1. Its
            // next sibling, if any, gets the first index after its descendants.
            lastChild= prevDirIndex + 1;
            if (log.isTrace()) log.trace("siblingFolders[" + lastChild + "] = " + (dirIndex + 1));
            // For example, parent 5 with child 6 (descendants 7 and 8) and child 9 gives
            // siblingFolders[6] = 9, then siblingFolders[9] = 10 until the chain is ended below.
            siblingFolders.put(lastChild, (char)(dirIndex + 1));
        }
        if (lastChild > 0) //terminate the sibling chain and link the first child
        {
            if (log.isTrace())
            {
                log.trace("siblingFolders[" + lastChild + "] = 0");
                log.trace("childFolders[" + parentIndex + "] = " + (parentIndex + 1));
            }
            // Zero ends the sibling chain. The first child is always parentIndex + 1 because of
            // depth-first numbering.
            siblingFolders.put(lastChild, '\0');
            childFolders.put(parentIndex, (char)(parentIndex + 1));
        }
        if (log.isTrace()) log.trace("finished reading subfolder cache entries for " + dirName);
	} //readFolderCache()

	//read a folder start entry from the input cache file
	private void readCacheFolderStart()
	{
		//read folder start entry from folder cache
		cacheFolderStart= (int)cacheInStr.getOffset(); //start offset of folder entry
		try 
		{           
			// The loop body runs at most once, and every path leaves it by break, return or
			// exception.
			while (true)
			{
                //read entry type and length
				int type;
				try { type= cacheIn.readInt(); }
                catch (EOFException ee)
                {
                    // End of file at an entry boundary is the normal end of the cache. The null
                    // cachedFolder ends every subfolder loop.
                    log.debug("reached end of input cache file " + inCache.getName());
                    try { cacheIn.close(); } catch (IOException e3) { }
                    cacheIn= null;
                    cacheInStr= null;
                    cachedFolder= null;
                    return;
                }
                // Only folder start entries (type 4) may appear at this point.
                if (type != 4) throw new IOException("input cache file format error 10 at offset " + cacheInStr.getOffset()); //folder start entry
                int len= cacheIn.readInt();
                long endOffset= cacheInStr.getOffset() + len;
                // A 4-byte field before the folder name is not used here.
                cacheIn.skipBytes(4);
                //read folder if folder info entry is complete
                if (cacheInStr.getOffset() >= endOffset) throw new IOException("input cache file incompatible format at offset " + cacheInStr.getOffset());
                cachedFolder= cacheIn.readUTF(); //extract folder key as string
                break;
            }
            return;
        }
        catch (IOException e)
        {
            log.warning("Warning: problem reading input cache file " + inCache.getName() + ": " + e);
            try { cacheIn.close(); } catch (IOException e3) { }
            cacheIn= null;
            cacheInStr= null;
            cachedFolder= null;
            log.error("LansaLor: error reading folder cache start entry");
            return;
        }
	} //readCacheFolderStart()

    //assign art locations and build groups and albums for the items read for a folder
    private void processDir(File dirFile, String dirName, Map<String, PictureFileInfo> dirArtFiles, int folderArtLocation,
            ArrayList<CachedAudioItem> audioList)
    {
        //simulate a larger collection by processing test copies of the items
        if (testScalable != 0)
        {
            // Each cycle adds one set of test copies of every collected item. The copies only
            // affect tags and memory use.
            for (int cycle= 0; cycle < testScalable; cycle++)
            {
                for (int n= 0; n < audioList.size(); n++)
                {
                    CachedAudioItem testItem= audioList.get(n).createTestCopy();
                    testItem.updateTestCopy(cycle);
                    testItem.updateTags();
                }
            }
        }
        long memBefore= 0L;
        // Heap use is sampled around each phase, and a phase is reported only above 100000 bytes.
        if (resourceInfo > 0)
            memBefore= getHeapMemory();

        //art file with the same base name as the item, or folder art
        for (int n= 0; n < nonPictureItems.size(); n++)
        {
            CachedAudioItem fileItem= nonPictureItems.get(n);
            AudioItem audioItem= fileItem.getAudioItem();
            String relativePath= fileItem.getRelativePath();
            String fileName= relativePath.substring(relativePath.lastIndexOf('/')+1);
            // The first dot ends the base name, so "01.Intro.flac" looks for "01.jpg" and then
            // "01.png".
            int dotPosn= fileName.indexOf('.');
            String baseName= dotPosn != -1 ? fileName.substring(0, dotPosn) : fileName;
            File artFile= null;
            String artMime= null;
            // A file name starting with a dot has an empty base name and gets no item art of its
            // own.
            if (!"".equals(baseName))
            {
                artFile= new File(dirFile, baseName + ".jpg");
                artMime= "image/jpeg";
                if (!artFileExists(artFile, dirArtFiles))
                {
                    artFile= new File(dirFile, baseName + ".png");
                    artMime= "image/png";
                    if (!artFileExists(artFile, dirArtFiles)) { artFile= null; artMime= null; } //no artwork
                }
            }
            // Item art takes precedence over folder art, and an item with neither gets no picture
            // location.
            if (artFile != null)
                pictureLocations.put(audioItem, getArtFileCacheEntry(artFile, artMime, dirArtFiles));
            else if (folderArtLocation != 0)
                pictureLocations.put(audioItem, folderArtLocation);
        }
        if (resourceInfo > 0)
        {
            long memUsed= getHeapMemory() - memBefore;
            if (memUsed > 100000L)
                log.warning("resourceInfo: used " + memUsed + " bytes for nonPictureItems in directory " + dirName);
        }
        nonPictureItems.clear();
        if (resourceInfo > 0)
            memBefore= getHeapMemory();

        //process each non-album group for this folder
        for (Group group : nonAlbumGroups.values())
        {
            int size= group.size();
            if (group.getPictureItem() == null) //group does not have a picture item
            {
                File artFile= new File(dirFile, group.getTitle() + ".jpg");
                String artMime= "image/jpeg";
                if (!artFileExists(artFile, dirArtFiles))
                {
                    artFile= new File(dirFile, group.getTitle() + ".png");
                    artMime= "image/png";
                    if (!artFileExists(artFile, dirArtFiles)) { artFile= null; artMime= null; } //no artwork
                }
                int artLocation= 0;
                if (artFile != null)
                    artLocation= getArtFileCacheEntry(artFile, artMime, dirArtFiles);
                else if (folderArtLocation != 0)
                    artLocation= folderArtLocation;
                // Group art is also put for every item in the group, replacing any item art stored
                // above.
                if (artLocation != 0) //art applies to the group and all its items
                {
                    pictureLocations.put(group, artLocation);
                    for (int n= 0; n < size; n++)
                        pictureLocations.put(group.get(n), artLocation);
                }
            }
            // Tracks are sorted first so the first item is the group's first track.
            group.sortTracks();
            AudioItem firstItem= group.get(0);
            firstItem.copyTags(group);
            //share tag arrays between group and items where the tags are equal
            if (group.tagsEquals(cachedTags))
                group.setTags(cachedTags);
            else
                cachedTags= group.getTags();
            firstItem.setTags(cachedTags);
            for (int n= 1; n < size; n++)
            {
                AudioItem item= group.get(n);
                if (item.tagsEquals(cachedTags))
                {
                    item.setTags(cachedTags);
                }
                else
                {
                    // The group is given its own copy before item.copyTags(group), so the array
                    // held by earlier items is not changed through the group.
                    if (cachedTags == group.getTags())
                        group.cloneTags();
                    cachedTags= item.getTags();
                    item.copyTags(group);
                    if (group.tagsEquals(cachedTags))
                        group.setTags(cachedTags);
                }
            }
            setArtistTags(group);
            for (int n= 0; n < size; n++)
                setArtistTags(group.get(n));
        }
        if (resourceInfo > 0)
        {
            long memUsed= getHeapMemory() - memBefore;
            if (memUsed > 100000L)
                log.warning("resourceInfo: used " + memUsed + " bytes for nonAlbumGroups in directory " + dirName);
        }
        nonAlbumGroups.clear();
        if (resourceInfo > 0)
            memBefore= getHeapMemory();

        //process each album for this folder, merging album sets and parts with albums of the same title
        for (CompleteAlbum album : new HashSet<CompleteAlbum>(dirAlbums.values()))
        {
            IdentityString albumTitle= album.getIdentityTitle();
            if (log.isTrace()) log.trace("processDir: dirAlbum " + albumTitle);
            computePictureLocation(dirFile, album, folderArtLocation, dirArtFiles);
            if (album instanceof AlbumSet)
            {
                AlbumSet albumSet= (AlbumSet)album;
                if (log.isTrace()) log.trace("processDir: dirAlbumSet " + albumSet);
                // Disc numbers start at 1 and may have gaps. Every disc is checked against the
                // album and against each later disc.
                for (int disc= 1; disc <= albumSet.numDiscs(); disc++)
                {
                    AlbumDisc albumDisc= albumSet.getDisc(disc);
                    if (albumDisc != null)
                    {
                        computePictureLocation(dirFile, albumDisc, folderArtLocation, dirArtFiles);
                        checkAlbumArtists(album, "album", albumDisc, "disc " + disc, albumTitle);
                        for (int otherDisc= disc + 1; otherDisc <= albumSet.numDiscs(); otherDisc++)
                        {
                            AlbumDisc otherAlbumDisc= albumSet.getDisc(otherDisc);
                            if (otherAlbumDisc != null)
                                checkAlbumArtists(albumDisc, "disc " + disc, otherAlbumDisc, "disc " + otherDisc, albumTitle);
                        }
                    }
                }
            }
            // A single album in a folder that is not a part is built at once and never merged.
            if (!(album instanceof AlbumSet) && !dirIsPart)
            {
                constructAlbum(album, dirItemGroups);
                continue;
            }
            CompleteAlbum mergeAlbum= mergeAlbums.get(albumTitle);
            if (log.isTrace()) log.trace("processDir: album " + mergeAlbum);
            if (mergeAlbum != null)
            {
                CompleteAlbum prevMatch= null;
                // The search walks the albums with this title whose artists match. A candidate is
                // taken only when its match filter equals this album's filter, including both
                // being null.
                while (true)
                {
                    CompleteAlbum nextMatch= mergeAlbum.getNextArtistMatch(album, prevMatch);
                    if (log.isTrace()) log.trace("processDir: nextMatch " + nextMatch + " for " + mergeAlbum.getTitle());
                    // The album keeps its own identity, linked to the first album that has the
                    // same title.
                    if (nextMatch == null) //no matching album: keep as separate album with the same title
                    {
                        mergeAlbum.addAlbumSameTitle(album);
                        mergeAlbum= null;
                        break;
                    }
                    // && binds tighter than ||, so the part-folder test is one alternative here. A
                    // match also counts if either album has more than one disc.
                    if (album.numDiscs() > 1 || nextMatch.numDiscs() > 1 || dirIsPart
                            && (!(nextMatch instanceof AlbumSet) || ((AlbumSet)nextMatch).isPart()))
                    {
                        String matchFilter= album.getMatchFilter();
                        String nextMatchFilter= nextMatch.getMatchFilter();
                        if (matchFilter == null ? nextMatchFilter == null : matchFilter.equals(nextMatchFilter))
                        {
                            if (log.isTrace()) log.trace("processDir: exact match for " + mergeAlbum.getTitle());
                            mergeAlbum= nextMatch;
                            break;
                        }
                    }
                    prevMatch= nextMatch;
                }
            }
            else
            {
                // The first album seen with a title becomes the merge target for later folders.
                mergeAlbums.put(albumTitle, album);
            }
            if (mergeAlbum == null)
            {
                mergeAlbum= album;
            }
            else
            {
                if (log.isTrace()) log.trace("processDir: merge contents for " + mergeAlbum.getTitle());
                mergeAlbum.mergeContents(album);
                for (int disc= 1; disc <= album.numDiscs(); disc++)
                {
                    AlbumDisc albumDisc= ((AlbumSet)album).getDisc(disc);
                    if (albumDisc != null)
                    {
                        AlbumDisc mergeDisc= disc <= mergeAlbum.numDiscs() ? ((AlbumSet)mergeAlbum).getDisc(disc) : null;
                        if (mergeDisc == null)
                        {
                            if (log.isTrace()) log.trace("processDir: adding disc " + disc + " to " + mergeAlbum.getTitle());
                            // Before a new disc can be added, a plain album is replaced by an
                            // album set. Its items, title entry and group maps are moved across.
                            if (!(mergeAlbum instanceof AlbumSet)) //replace the merged album by an album set
                            {
                                if (log.isTrace()) log.trace("processDir: creating AlbumSet for " + mergeAlbum.getTitle());
                                AlbumSet albumSet= new AlbumSet(albumTitle);
                                albumSet.setAlbumArtist(mergeAlbum.getAlbumArtist());
                                albumSet.setArtistType(mergeAlbum.getArtistType());
                                albumSet.setPictureItem(mergeAlbum.getPictureItem());
                                ArrayList items= mergeAlbum.getItems();
                                for (int n= 0; n < items.size(); n++)
                                    ((AudioItem)items.get(n)).setAlbumPart(albumSet);
                                albumSet.getItems().addAll(items);
                                mergeAlbums.put(albumTitle, albumSet);
                                Map<IdentityString, Group> groups= mergeAlbumGroups.remove(mergeAlbum);
                                if (groups != null)
                                    mergeAlbumGroups.put(albumSet, groups);
                                Map<AudioItem, Group> itemGroups= mergeAlbumItemGroups.remove(mergeAlbum);
                                if (itemGroups != null)
                                    mergeAlbumItemGroups.put(albumSet, itemGroups);
                                mergeAlbum= albumSet;
                            }
                            ((AlbumSet)mergeAlbum).addDisc(albumDisc);
                        }
                        else
                        {
                            if (log.isTrace()) log.trace("processDir: merge contents for disc " + disc + " of " + mergeAlbum.getTitle());
                            mergeDisc.mergeContents(albumDisc);
                        }
                    }
                }
            }
            //merge the folder's groups for this album into the merged album's groups
            Map<IdentityString, Group> dirGroups= dirAlbumGroups.get(album);
            Map<IdentityString, Group> mergeGroups= mergeAlbumGroups.get(mergeAlbum);
            Map<AudioItem, Group> mergeItemGroups= mergeAlbumItemGroups.get(mergeAlbum);
            if (dirGroups != null)
            {
                // The first folder contributing groups to a merged album hands over its group map
                // directly, and the item map is limited to items of those groups.
                if (mergeGroups == null)
                {
                    mergeAlbumGroups.put(mergeAlbum, dirGroups);
                    Map<AudioItem, Group> itemGroups= new HashMap<AudioItem, Group>();
                    for (Map.Entry<AudioItem, Group> entry : dirItemGroups.entrySet())
                    {
                        if (dirGroups.containsValue(entry.getValue()))
                            itemGroups.put(entry.getKey(), entry.getValue());
                    }
                    mergeAlbumItemGroups.put(mergeAlbum, itemGroups);
                    continue;
                }
                for (Map.Entry<IdentityString, Group> entry : dirGroups.entrySet())
                {
                    IdentityString key= entry.getKey();
                    // For a title already present, the group from the earlier folder is kept.
                    if (!mergeGroups.containsKey(key))
                        mergeGroups.put(key, entry.getValue());
                }
                for (Map.Entry<AudioItem, Group> entry : dirItemGroups.entrySet())
                {
                    if (dirGroups.containsValue(entry.getValue()))
                        mergeItemGroups.put(entry.getKey(), mergeGroups.get(entry.getValue().getIdentityTitle()));
                }
            }
        }
        if (resourceInfo > 0)
        {
            long memUsed= getHeapMemory() - memBefore;
            if (memUsed > 100000L)
                log.warning("resourceInfo: used " + memUsed + " bytes for dirAlbums in directory " + dirName);
        }
        // These maps hold only the current folder, while the merge maps keep their contents for
        // later folders.
        dirAlbums.clear();
        dirAlbumGroups.clear();
        dirItemGroups.clear();
    } //processDir()

    //set album picture location from an art file named after the album title, or from folder art
    private void computePictureLocation(File dirFile, CompleteAlbum album, int folderArtLocation, Map<String, PictureFileInfo> dirArtFiles)
    {
        IdentityString albumTitle= album.getIdentityTitle();
        File artFile= null;
        String artMime= null;
        // An album with no title gets only the folder art.
        if (albumTitle != null)
        {
            String title= albumTitle.toString();
            artFile= new File(dirFile, title + ".jpg");
            artMime= "image/jpeg";
            if (!artFileExists(artFile, dirArtFiles))
            {
                artFile= new File(dirFile, title + ".png");
                artMime= "image/png";
                if (!artFileExists(artFile, dirArtFiles)) { artFile= null; artMime= null; } //no artwork
            }
        }
        if (artFile != null)
            album.setPictureLocation(getArtFileCacheEntry(artFile, artMime, dirArtFiles));
        else if (folderArtLocation != 0)
            album.setPictureLocation(folderArtLocation);
    } //computePictureLocation()

    //mark conflicting album artist values of two albums as errors
    private void checkAlbumArtists(CompleteAlbum album, String albumName, CompleteAlbum otherAlbum, String otherName,
            IdentityString albumTitle)
    {
        // Artists are compared by reference. Albums already marked with ALBUMARTIST_ERROR, or of
        // different artist types, are not reported again.
        if (album.getAlbumArtist() != null && otherAlbum.getAlbumArtist() != null
                && album.getAlbumArtist() != otherAlbum.getAlbumArtist() && album.getAlbumArtist() != ALBUMARTIST_ERROR
                && otherAlbum.getAlbumArtist() != ALBUMARTIST_ERROR && album.getArtistType() == otherAlbum.getArtistType())
        {
            // Artist type 4 is reported as ALBUMARTIST and any other type as ALBUM ARTIST.
            log.warning("Warning: conflicting " + (album.getArtistType() == 4 ? "ALBUMARTIST" : "ALBUM ARTIST")
                    + " values ignored for album " + albumTitle);
            log.warning(" " + albumName + ": " + album.getAlbumArtist());
            log.warning(" " + otherName + ": " + otherAlbum.getAlbumArtist());
            // Both albums get the marker, so later comparisons against either one are skipped.
            album.setAlbumArtist(ALBUMARTIST_ERROR);
            album.removeAlbumArtistTags();
            otherAlbum.setAlbumArtist(ALBUMARTIST_ERROR);
            otherAlbum.removeAlbumArtistTags();
        }
    } //checkAlbumArtists()
}
