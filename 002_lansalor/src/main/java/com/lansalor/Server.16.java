package com.lansalor;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

import org.midaza.Component;
import org.midaza.Log;
import org.midaza.PropertyCallback;
import org.midaza.PropertyListener;

public class Server implements Component, PropertyCallback, PropertyListener
{
    private interface IdentityString
    {
        byte[] getBytes();
        int getKey();
        boolean equalsValue(IdentityString str);
        boolean compareEqual(byte[] bytes);
        int compareNumeric(IdentityString str);
        int getCollation();
        IdentityString getIndexValue();
        IdentityString getDisplayValue();
        IdentityString getSortValue();
        IdentityString getValueCustom(int type);
    }

    /**
     * Marker artist set on both albums when their album artists conflict. It is compared by
     * reference, and an album carrying it is excluded from later conflict checks, so each conflict
     * is reported only once.
     */
    private IdentityString ALBUMARTIST_ERROR;
    private Log log;
    private Path outCache;
    
    // directory fields
    private int testScalable;
    /**
     * Tag array last shared between a group and its items. It is never cleared here, so it carries
     * over from one group and directory to the next.
     */
    private Object[] cachedTags;
    private Map<IdentityString, CompleteAlbum> dirAlbums;
    private Map<CompleteAlbum, Map<IdentityString, Group>> 
        dirAlbumGroups;
    private Map<IdentityString, Group> dirNonAlbumGroups; // groups with no album tag
    private Map<AudioItem, Group> dirItemGroups; // groups for all items in album
    private ArrayList<CachedAudioItem> dirAudioItems;
    private ArrayList<Playlist> dirPlaylists;
    private Map<Path, BasicFileAttributes> dirFiles; // all eligible files in directory
    private Map<ContainedItem, Integer> artFileLocations; // art files by item 
    private Map<ContainedItem, Integer> folderArtFileLocations; // folder art by item 
    private Map<Item, Integer> itemInfoFileLocations; // info files by item
    private Map<CompleteAlbum, Integer> albumInfoFileLocations; // info files by album
    private Map<Integer, Integer> folderInfoFileLocations; // folder info by folder id
    private volatile Map<Integer, InfoFile> infoFileMap;
    private Map<Group, Integer> groupFolderInfoFileLocations;
    private Map<CompleteAlbum, Integer> albumFolderInfoFileLocations;
    /**
     * First album seen for each title, used as the starting point when later albums with the same
     * title are merged.
     */
    private Map<IdentityString, CompleteAlbum> mergeAlbums; 
    private Map<CompleteAlbum, ArrayList<CompleteAlbum>> otherAlbumsSameTitle;
    private Map<CompleteAlbum, Map<IdentityString, Group>> mergeAlbumGroups;
    private Map<CompleteAlbum, Map<AudioItem, Group>> mergeAlbumItemGroups;
    /**
     * When true, every album in the directory is a merge candidate, not only album sets.
     */
    private boolean dirIsPart;
            
    private int resourceInfo;
    private boolean enableInfoFile;
    
    /**
     * Wraps the runtime exception from building a path. Callers treat it as "file not present".
     */
    public static class CreatePathException extends Exception {
        public CreatePathException(RuntimeException e)
        {
            super(e);
        }
    }    
    
    /**
     * Attaches art and info cache locations to this directory's items, playlists and groups, then
     * builds or merges its albums. The dir* collections must be filled before the call. Each is
     * cleared once its stage is done, so nothing carries into the next directory except the merge
     * maps.
     */
    private void processDir(Path root, String relDir, String absDir, Map<String, PictureFileInfo> 
        pictureFileInfoMap, Map<String, InfoFile> infoFileInfoMap, int folderArtFileLocation, 
        int folderInfoFileLocation, ArrayList<CachedAudioItem> items)
    {
        Map<String, PictureFileInfo> dirPictureFileInfoMap = pictureFileInfoMap;
        Map<String, InfoFile> dirInfoFileInfoMap = infoFileInfoMap;
        Object[] tags;
        String title;
        
        if (testScalable != 0)
        {
            for (int i = 0; i < testScalable; i++)
            {
                for (int j = 0; j < items.size(); j++)
                {
                    CachedAudioItem item = (CachedAudioItem)items.get(j);
                    item = item.createTestCopy();

                    item.updateTestCopy(i);
                    item.updateTags();
                }
            }
            tags = null;
        }
        
        long heapMemory = 0;
        if (resourceInfo > 0)
        {
            heapMemory = getHeapMemory();
        }
        
        // Stays null when info files are disabled or this folder has no info file. In that case
        // groups and albums get no folder info fallback.
        Integer folderInfoID = null;
        if (enableInfoFile)
        {
            folderInfoID = (Integer)folderInfoFileLocations.get
                (Integer.valueOf(folderInfoFileLocation));
        }

        if (resourceInfo > 0)
        {
            heapMemory = getHeapMemory();
        }
        
        for (int i = 0; i < dirAudioItems.size(); i++)
        {
            CachedAudioItem item = (CachedAudioItem)dirAudioItems.get(i);
            AudioItem audioItem = item.getAudioItem();
            String path = item.getRelativePath();
            // Takes the file name up to its first dot. For example, "Live/01 Song.live.flac" gives
            // "01 Song". When there is no '/', lastIndexOf returns -1 and the whole path is used.
            int index = path.lastIndexOf('/');
            
            String filename = path.substring(index + 1);
            index = filename.indexOf('.');
            if (index != -1)
            {
                filename = filename.substring(0, index);
            }
            filename = checkFileName(filename);
            // An empty name after checkFileName skips both the art and the info file lookup for
            // this item.
            if (!"".equals(filename))
            {
                // Only items without an embedded picture look for an art file. JPEG is tried
                // before PNG.
                if (item.getPictureLength() == 0)
                {                
                    PictureFileInfo fileInfo = getPathArtFileInfo(root, relDir, filename, 
                        "image/jpeg", dirPictureFileInfoMap);
                    if (fileInfo == null)
                    {
                        fileInfo = getPathArtFileInfo(root, relDir, filename, 
                            "image/png", dirPictureFileInfoMap);
                    }
                    
                    int location;
                    if (fileInfo != null)
                    {
                        location = writeArtFileCacheEntry(fileInfo);
                        artFileLocations.put(audioItem, Integer.valueOf(location));
                    }
                    else if (folderArtFileLocation != 0)
                    {
                        // Folder art goes only to items outside an album part. Album members get
                        // folder art through their album in computeAlbumInfoLocations.
                        if (audioItem.getAlbumPart() == null)
                        {
                            folderArtFileLocations.put(audioItem, 
                                Integer.valueOf(folderArtFileLocation));
                        }
                    }
                }
                
                InfoFile infoFile = getPathInfoFile(root, relDir, filename, dirInfoFileInfoMap);
                if (infoFile != null)
                {
                    // The cache entry is written whether or not enableInfoFile is set. Only
                    // recording the location depends on the flag.
                    int location = writeInfoFileCacheEntry(infoFile);
                    if (enableInfoFile)
                    {
                        itemInfoFileLocations.put(audioItem, Integer.valueOf(location));
                        // infoFileMap may be null. When it is, only the location lookup is kept.
                        if (infoFileMap != null)
                        {
                            infoFileMap.put(Integer.valueOf(location), infoFile);
                        }
                    }
                }
            }
        }

        if (resourceInfo > 0 && log.isDebug())
        {
            long nbytes = getHeapMemory() - heapMemory;
            // Reported only with debug logging on, and only when the stage grew the heap by more
            // than 100000 bytes.
            if (nbytes > 100000)
            {
                log.warning("resourceInfo: used " + nbytes + " bytes for audio items in directory " +
                    absDir);
            }
        }
        
        dirAudioItems.clear();
        
        if (resourceInfo > 0)
        {
            heapMemory = getHeapMemory();
        }

        for (int i = 0; i < dirPlaylists.size(); i++)
        {
            Playlist pl = (Playlist)dirPlaylists.get(i);
            
            title = pl.getTitle();
            title = checkFileName(title); // don't allow invalid chars in file name
            PictureFileInfo fileInfo = null;
            if (!"".equals(title))
            {            
                fileInfo = getPathArtFileInfo(root, relDir, title, "image/jpeg", 
                    dirPictureFileInfoMap);
                if (fileInfo == null)
                {
                    fileInfo = getPathArtFileInfo(root, relDir, title, "image/png", 
                        dirPictureFileInfoMap);
                }
            }
                    
            int location;
            if (fileInfo != null)
            {
                location = writeArtFileCacheEntry(fileInfo);
                artFileLocations.put(pl, Integer.valueOf(location));
            }
            else if (folderArtFileLocation != 0)
            {
                folderArtFileLocations.put(pl, Integer.valueOf(folderArtFileLocation));
            }
            
            // Streams are resolved while the playlist entries still exist. The entries are then
            // dropped to free memory.
            pl.resolveStreams(root, relDir, dirPictureFileInfoMap, folderArtFileLocation);
            pl.clearEntries();
        }

        if (resourceInfo > 0 && log.isDebug())
        {
            long nbytes = getHeapMemory() - heapMemory;
            if (nbytes > 100000)
            {
                log.warning("resourceInfo: used " + nbytes + " bytes for playlists in directory " +
                    absDir);
            }
        }

        dirPlaylists.clear();
        
        if (resourceInfo > 0)
        {
            heapMemory = getHeapMemory();
        }
        
        for (Iterator<Group>it = dirNonAlbumGroups.values().iterator(); it.hasNext();)
        {
            Group group = it.next();

            int numItems = group.size();
            
            title = group.getTitle();
            title = checkFileName(title); // don't allow invalid chars in file name
            // try to find art file for group
            if (group.getPictureItem() == null)
            {
                PictureFileInfo fileInfo = null;
                if (!"".equals(title))
                {
                    fileInfo = getPathArtFileInfo(root, relDir, title, "image/jpeg", 
                        dirPictureFileInfoMap);
                    if (fileInfo == null)
                    {
                        fileInfo = getPathArtFileInfo(root, relDir, title, "image/png", 
                            dirPictureFileInfoMap);
                    }
                }
                    
                int location;
                if (fileInfo != null)
                {
                    location = writeArtFileCacheEntry(fileInfo);
                    artFileLocations.put(group, Integer.valueOf(location));
                }
                else if (folderArtFileLocation != 0)
                {
                    folderArtFileLocations.put(group, Integer.valueOf(folderArtFileLocation));
                }
            }
            InfoFile groupInfoFile = null;
            if (!"".equals(title))
            {
                groupInfoFile = getPathInfoFile(root, relDir, title, dirInfoFileInfoMap);
            }
            if (groupInfoFile != null)
            {
                int location = writeInfoFileCacheEntry(groupInfoFile);
                if (enableInfoFile)
                {
                    itemInfoFileLocations.put(group, Integer.valueOf(location));
                    if (infoFileMap != null)
                    {
                        infoFileMap.put(Integer.valueOf(location), groupInfoFile);
                    }
                }
            }
            else if (folderInfoID != null)
            {
                itemInfoFileLocations.put(group, folderInfoID);
            }
            
            group.sortTracks();
            // Relies on sortTracks having run, so this is the first track. Every group here must
            // hold at least one item.
            AudioItem item = (AudioItem)group.get(0);
            item.copyTags(group);
            // Identical tag sets share one array. If the group's tags equal the last array, the
            // group adopts that array. Otherwise the group's array becomes the new shared
            // candidate for the items that follow.
            if (group.tagsEquals(cachedTags))
            {
                group.setTags(cachedTags);
            }
            else
            {
                cachedTags = group.getTags();
            }

            item.setTags(cachedTags);
            for (int i = 1; i < numItems; i++)
            {
                item = (AudioItem)group.get(i);

                if (item.tagsEquals(cachedTags))
                {
                    item.setTags(cachedTags);
                    continue;
                }
                
                // If the group still holds the shared cachedTags array, it gets its own copy
                // before item.copyTags(group) writes into it below. Without this, the write would
                // change the tags of every item already pointed at that array.
                if (cachedTags == group.getTags())
                {
                    group.cloneTags();
                }
                
                cachedTags = item.getTags();
                
                item.copyTags(group);
                if (group.tagsEquals(cachedTags))
                {
                    group.setTags(cachedTags);
                }
            }
            
            // Artist tags are set after tag sharing is settled, on the group and on each of its
            // items.
            setArtistTags(group);

            for (int i = 0; i < numItems; i++)
            {
                setArtistTags(group.get(i));
            }
        }
        
        if (resourceInfo > 0 && log.isDebug())
        {
            long nbytes = getHeapMemory() - heapMemory;
            if (nbytes > 100000)
            {
                log.warning("resourceInfo: used " + nbytes + " bytes for dirNonAlbumGroups " +
                    "in directory " + absDir);
            }
        }

        dirNonAlbumGroups.clear();
        
        if (resourceInfo > 0)
        {
            heapMemory = getHeapMemory();
        }

        // The values are copied into a set so that an album reachable under more than one title
        // key is processed only once.
        HashSet<CompleteAlbum> albums = new HashSet<CompleteAlbum>(dirAlbums.values());
        for (Iterator<CompleteAlbum>albumIt = albums.iterator(); albumIt.hasNext();)
        {
            CompleteAlbum album = albumIt.next();
            IdentityString albumTitle = album.getIdentityTitle();
            if (log.isTrace())
            {
                log.trace("processDir: dirAlbum " + albumTitle);
            }
            
            computeAlbumInfoLocations(root, relDir, album, 
                folderArtFileLocation, folderInfoID, dirPictureFileInfoMap, dirInfoFileInfoMap);
            
            Map<IdentityString, Group> groupMap = (Map<IdentityString, Group>)dirAlbumGroups.get
                (album);
            if (groupMap != null)
            {
                for (Iterator<Group> git = groupMap.values().iterator(); git.hasNext();)
                {
                    Group group = git.next();
                    title = group.getTitle();
                    title = checkFileName(title); // don't allow invalid chars in file name
                    // Album groups with no art file of their own get no folder art fallback here,
                    // unlike non-album groups.
                    if (group.getPictureItem() == null)
                    {
                        PictureFileInfo fileInfo = null;
                        if (!"".equals(title))
                        {
                            fileInfo = getPathArtFileInfo(root, relDir, title, "image/jpeg", 
                                dirPictureFileInfoMap);
                            if (fileInfo == null)
                            {
                                fileInfo = getPathArtFileInfo(root, relDir, title, "image/png", 
                                    dirPictureFileInfoMap);
                            }
                        }
                        
                        int location;
                        if (fileInfo != null)
                        {
                            location = writeArtFileCacheEntry(fileInfo);
                            artFileLocations.put(group, Integer.valueOf(location));
                        }
                    }
                    InfoFile groupInfoFile = null;
                    if (!"".equals(title))
                    {
                        groupInfoFile = getPathInfoFile(root, relDir, title, dirInfoFileInfoMap);
                    }
                    if (groupInfoFile != null)
                    {
                        int location = writeInfoFileCacheEntry(groupInfoFile);
                        if (enableInfoFile)
                        {
                            itemInfoFileLocations.put(group, Integer.valueOf(location));
                            if (infoFileMap != null)
                            {
                                infoFileMap.put(Integer.valueOf(location), groupInfoFile);
                            }
                        }
                    }
                    else if (folderInfoID != null)
                    {
                        groupFolderInfoFileLocations.put(group, folderInfoID);
                    }
                    
                }   
            }
            
            AlbumSet albumSet = null;
            
            if (album instanceof AlbumSet)
            {
                albumSet = (AlbumSet)album;
                if (log.isTrace())
                {
                    log.trace("processDir: dirAlbumSet " + albumSet);
                }
                // compute separate disc artwork files and info files
                for (int i = 1; i <= albumSet.numDiscs(); i++)
                {
                    AlbumDisc disc = albumSet.getDisc(i);
                    if (disc != null)
                    {
                        computeAlbumInfoLocations(root, relDir, disc, folderArtFileLocation, 
                            folderInfoID, dirPictureFileInfoMap, dirInfoFileInfoMap);
                        checkAlbumArtists(album, "album", disc, 
                            "disc " + i, albumTitle);
                        for (int j = i + 1; j <= albumSet.numDiscs(); j++)
                        {
                            AlbumDisc disc2 = albumSet.getDisc(j);
                            if (disc2 != null)
                            {
                                checkAlbumArtists(disc, "disc " + i, disc2, 
                                    "disc " + j, albumTitle);
                            }
                        }
                    }
                }
            }

            // album sets, and albums in a directory that is part of a larger album,
            // are merged with a matching album of the same title seen earlier
            CompleteAlbum target = null;
            if (album instanceof AlbumSet || dirIsPart)
            {
                target = (CompleteAlbum)mergeAlbums.get(albumTitle);
                if (log.isTrace())
                {
                    log.trace("processDir: album " + target);
                }
                if (target != null)
                {
                    CompleteAlbum prev = null;
                    // Walks the albums of this title whose artist matches, one at a time, with
                    // prev as the cursor. When the walk ends without a match, the album is
                    // recorded as another album of the same title and stays separate.
                    for ( ; ; )
                    {
                        CompleteAlbum next = target.getNextArtistMatch(album, prev);
                        
                        if (log.isTrace())
                        {
                            log.trace("processDir: nextMatch " + next + " for " + 
                                target.getTitle());
                        }
                        
                        if (next == null)
                        {
                            target.addAlbumSameTitle(album);
                            target = null;
                            break;
                        }

                        // albums with several discs, and partial albums, must match
                        // on MATCHFILTER
                        if ((album.numDiscs() > 1 || next.numDiscs() > 1 || 
                            (dirIsPart && (!(next instanceof AlbumSet) || ((AlbumSet)next).isPart()))))
                        {
                            String filter = album.getMatchFilter();
                            String nextFilter = next.getMatchFilter();
                            if (filter == null ? nextFilter == null : 
                                filter.equals(nextFilter))
                            {
                                if (log.isTrace())
                                {
                                    log.trace("processDir: exact match for " + target.getTitle());
                                }
                                target = next;
                                break;
                            }
                        }
                        
                        prev = next;
                    }
                }
                else
                {
                    // The first album seen with this title becomes the merge candidate for later
                    // directories. It is itself built as a standalone album below.
                    mergeAlbums.put(albumTitle, album);
                }
                
                if (target == null)
                {
                    target = album;
                }
                else
                {
                    if (log.isTrace())
                    {
                        log.trace("processDir: merge contents for " + target.getTitle());
                    }
                    target.mergeContents(album);
                    
                    // merge discs if they're not already present
                    for (int i = 1; i <= album.numDiscs(); i++)
                    {
                        AlbumDisc disc = ((AlbumSet)album).getDisc(i);
                        if (disc != null)
                        {
                            // Disc numbers above the target's disc count count as absent, so the
                            // disc is added rather than merged.
                            AlbumDisc target2 = i <= target.numDiscs() ? ((AlbumSet)target).getDisc(i) : 
                                null;
                            if (target2 == null)
                            {
                                if (log.isTrace())
                                {
                                    log.trace("processDir: adding disc " + i + " to " + 
                                        target.getTitle());
                                }
                                // A plain album that gains a disc is promoted to an AlbumSet.
                                // Every map keyed by the old album is re-keyed to the new set, so
                                // later lookups by the set still find art, info, same-title albums
                                // and groups.
                                if (!(target instanceof AlbumSet))
                                {
                                    if (log.isTrace())
                                    {
                                        log.trace("processDir: creating AlbumSet for album " + 
                                            target.getTitle());
                                    }
                                    AlbumSet set = new AlbumSet(albumTitle);
                                    set.setAlbumArtist(target.getArtist());
                                    set.setArtistType(target.getArtistType());
                                    set.setPictureItem(target.getPictureItem());
                                    if (log.isTrace())
                                    {
                                        log.trace("processDir: setting art file location to " +
                                            target.getArtFileLocation());
                                        log.trace("processDir: setting folder art file location to " +
                                            target.getFolderArtFileLocation());
                                    }
                                    set.setArtFileLocation(target.getArtFileLocation());
                                    set.setFolderArtFileLocation(target.getFolderArtFileLocation());
                                    if (enableInfoFile)
                                    {
                                        // The album's own info file location takes precedence. The
                                        // folder info location is moved only when the album had no
                                        // info file entry.
                                        Integer infoFileLocation = albumInfoFileLocations.remove
                                            (target);
                                        if (infoFileLocation != null)
                                        {
                                            albumInfoFileLocations.put(set, infoFileLocation);
                                        }
                                        else
                                        {
                                            infoFileLocation = albumFolderInfoFileLocations.remove
                                                (target);
                                            if (infoFileLocation != null)
                                            {
                                                albumFolderInfoFileLocations.put(set, 
                                                    infoFileLocation);
                                            }
                                        }
                                    }
                    
                                    ArrayList<AudioItem> setItems = target.getItems();
                                    // Each item is re-parented to the set before the item list is
                                    // copied into it.
                                    for (int j = 0; j < setItems.size(); j++)
                                    {
                                        ((AudioItem)setItems.get(j)).setAlbumPart(set);
                                    }
                                    set.getItems().addAll(setItems);
                                    target.replaceAlbum(set);
                                    
                                    ArrayList<CompleteAlbum> sameTitleAlbums = 
                                         otherAlbumsSameTitle.remove(target);
                                    if (sameTitleAlbums != null)
                                    {
                                        otherAlbumsSameTitle.put(set, sameTitleAlbums);
                                    }

                                    Map<IdentityString, Group> albumGroup = mergeAlbumGroups.remove(target);
                                    if (albumGroup != null)
                                    {
                                        mergeAlbumGroups.put(set, albumGroup);
                                    }
                                    
                                    Map<AudioItem, Group> itemGroup = 
                                        (Map<AudioItem, Group>)mergeAlbumItemGroups.remove(target);
                                    if (itemGroup != null)
                                    {
                                        mergeAlbumItemGroups.put(set, itemGroup);
                                    }

                                    target = set;
                                }
                                
                                ((AlbumSet)target).addDisc(disc);
                            }
                            else 
                            {
                                if (log.isTrace())
                                {
                                    log.trace("processDir: merge contents for disc " + i + " of " + 
                                        target.getTitle());
                                }
                                target2.mergeContents(disc);
                            }
                        }
                    }
                }
            }
            
            // An album that was not merged is built from this directory's item groups. A merged
            // album only has its groups folded into the target's maps.
            if (target == null)
            {
                target = album;
                constructAlbum(target, dirItemGroups);
            }
            else
            {
                Map<IdentityString, Group> addAlbumGroups = dirAlbumGroups.get(album);
                Map<IdentityString, Group> targetAlbumGroups = mergeAlbumGroups.get(target);
                Map<AudioItem, Group> targetAlbumItemGroups = mergeAlbumItemGroups.get(target);
                if (addAlbumGroups != null)
                {
                    // The first group map merged into a target is adopted as it is, along with a
                    // filtered copy of the item-to-group map.
                    if (targetAlbumGroups == null)
                    {
                        mergeAlbumGroups.put(target, addAlbumGroups);
                        Map<AudioItem, Group> itemGroups = new HashMap<AudioItem, Group>();
                        // dirItemGroups holds items from every album in the directory. Only items
                        // whose group belongs to this album are copied. For example, 12 items
                        // across two albums with 6 each gives 6 entries.
                        for (Iterator<Map.Entry<AudioItem, Group>>it = dirItemGroups.entrySet().iterator(); it.hasNext();)
                        {
                            Map.Entry<AudioItem, Group> entry = it.next();
                            Group addGroup = entry.getValue();
                            if (!addAlbumGroups.containsValue(addGroup))
                            {
                                continue;
                            }
                            itemGroups.put(entry.getKey(), entry.getValue());
                        }
                        mergeAlbumItemGroups.put(target, itemGroups);
                    }
                    else
                    {
                        for (Iterator<Map.Entry<IdentityString, Group>>it = addAlbumGroups.entrySet().iterator(); it.hasNext();)
                        {
                            Map.Entry<IdentityString, Group> entry = it.next();
                            IdentityString groupTitle = entry.getKey();
                            
                            // When both directories have a group with this title, the group
                            // already in the target wins.
                            if (targetAlbumGroups.containsKey(groupTitle))
                            {
                                continue;
                            }
                            
                            targetAlbumGroups.put(groupTitle, entry.getValue());
                        }
                        
                        for (Iterator<Map.Entry<AudioItem, Group>>it = dirItemGroups.entrySet().iterator(); it.hasNext();)
                        {
                            Map.Entry<AudioItem, Group> entry = it.next();
                            Group addGroup = entry.getValue();
                            if (!addAlbumGroups.containsValue(addGroup))
                            {
                                continue;
                            }
                            
                            // Each item is pointed at the target's group with the same identity
                            // title, which may be a group from an earlier directory. This relies
                            // on group map keys being equal to each group's getIdentityTitle().
                            targetAlbumItemGroups.put(entry.getKey(), targetAlbumGroups.get(
                                addGroup.getIdentityTitle()));
                        }
                    }

                }
            }
        }

        if (resourceInfo > 0 && log.isDebug())
        {
            long nbytes = getHeapMemory() - heapMemory;
            if (nbytes > 100000)
            {
                log.warning("resourceInfo: used " + nbytes + " bytes for dirAlbums " +
                    "in directory " + absDir);
            }
        }
        
        // These are cleared last because the album merge above still reads dirItemGroups and
        // dirAlbumGroups.
        dirAlbums.clear();
        dirAlbumGroups.clear();
        dirItemGroups.clear();
    }
    
    /**
     * Without an output cache, the file is looked up by key as relDir followed directly by the
     * file name, for example "Rock/" and "Cover" give "Rock/Cover.jpg". With an output cache, the
     * file must appear in dirFiles. A name that cannot form a path counts as not found.
     */
    private PictureFileInfo getPathArtFileInfo(Path absDir, String relDir, String name, 
        String mimeType, Map<String, PictureFileInfo> fileInfoMap)
    {
        String filename;
        
        // Compared by reference, so callers must pass the literal "image/jpeg". An equal string
        // built at run time would get the ".png" extension.
        filename = name + ("image/jpeg" == mimeType ? ".jpg" : ".png");

        if (outCache == null)
        {
            return fileInfoMap.get(relDir + filename);
        }
        
        Path filePath = null;
        try
        {
            filePath = createPath(absDir, filename);
        }
        catch (CreatePathException e)
        {
            return null;
        }
        
        if (dirFiles.containsKey(filePath))
        {
            return getArtFileInfo(filePath, relDir + filename, fileInfoMap, mimeType);
        }
        else
        {
            return null;
        }
    }
    
    /**
     * Same lookup rules as getPathArtFileInfo, for the PDF info file.
     */
    private InfoFile getPathInfoFile(Path absDir, String relDir, String name, 
        Map<String, InfoFile> fileInfoMap)
    {
        String filename = name + ".pdf";

        if (outCache == null)
        {
            return fileInfoMap.get(relDir + filename);
        }
        
        Path filePath = null;
        try
        {
            filePath = createPath(absDir, filename);
        }
        catch (CreatePathException e)
        {
            return null;
        }
        
        if (dirFiles.containsKey(filePath))
        {
            return getInfoFileCacheEntry(filePath, relDir + filename, fileInfoMap);
        }
        else
        {
            return null;
        }
    }
    
    /**
     * Sets the album's art location, falling back to folder art, and records its info file
     * location, falling back to the folder info file. A null title gives an empty name, which
     * skips both file lookups but still applies the folder fallbacks. Returns the album's own info
     * file, or null.
     */
    private InfoFile computeAlbumInfoLocations(Path root, String relDir, CompleteAlbum album, 
        int folderArtFileLocation, Integer folderInfoID, Map<String, PictureFileInfo> pictureFileInfoMap,
        Map<String, InfoFile> infoFileInfoMap)
    {
        IdentityString albumTitle = album.getIdentityTitle();
        String name = albumTitle != null ? checkFileName(albumTitle.toString()) : "";
        PictureFileInfo albumFileInfo = null;
        if (!"".equals(name))
        {
            albumFileInfo = getPathArtFileInfo(root, relDir, name, "image/jpeg", 
                pictureFileInfoMap);
            if (albumFileInfo == null)
            {
                albumFileInfo = getPathArtFileInfo(root, relDir, name, "image/png", 
                    pictureFileInfoMap);
            }
        }
        
        int location;
        if (albumFileInfo != null)
        {
            if (log.isTrace())
            {
                log.trace("computeAlbumInfoLocations: setting art file location to album art file for " +
                    albumTitle + " " + album);
            }
            location = writeArtFileCacheEntry(albumFileInfo);
            album.setArtFileLocation(location);
        }
        else if (folderArtFileLocation != 0)
        {
            if (log.isTrace())
            {
                log.trace("computeAlbumInfoLocations: setting folder art file location to folder art file for " +
                    albumTitle + " " + album);
            }
            album.setFolderArtFileLocation(folderArtFileLocation);
        }

        InfoFile albumInfoFile = null;
        if (!"".equals(name))
        {
            albumInfoFile = getPathInfoFile(root, relDir, name, infoFileInfoMap);
        }
        if (albumInfoFile != null)
        {
            location = writeInfoFileCacheEntry(albumInfoFile);
            if (enableInfoFile)
            {
                albumInfoFileLocations.put(album, Integer.valueOf(location));
                if (infoFileMap != null)
                {
                    infoFileMap.put(Integer.valueOf(location), albumInfoFile);
                }
            }
        }
        else if (folderInfoID != null)
        {
            albumFolderInfoFileLocations.put(album, folderInfoID);
        }
        
        return albumInfoFile;
    }
    
    /**
     * Warns and clears both album artists when they differ by reference and share the same artist
     * type. Albums with different artist types, a null artist or the error marker are left
     * untouched.
     */
    private void checkAlbumArtists(CompleteAlbum album, String albumStr, CompleteAlbum album2, 
        String album2Str, IdentityString albumTitle)
    {
        if (album.getArtist() != null && album2.getArtist() != null &&
            album.getArtist() != album2.getArtist() && 
            album.getArtist() != ALBUMARTIST_ERROR && album2.getArtist() != ALBUMARTIST_ERROR &&
            album.getArtistType() == album2.getArtistType())
        {
            log.warning("Warning: conflicting " + 
                (album.getArtistType() == 4 ? 
                "ALBUMARTIST" : "ALBUM ARTIST") + " values ignored for album " +
                albumTitle);
            log.warning(" " + albumStr + ": " + album.getArtist());
            log.warning(" " + album2Str + ": " + album2.getArtist());
            album.setAlbumArtist(ALBUMARTIST_ERROR);
            album.removeAlbumArtistTags();
            album2.setAlbumArtist(ALBUMARTIST_ERROR);
            album2.removeAlbumArtistTags();
        }
    }
}
