package com.lansalor;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.midaza.Component;
import org.midaza.PropertyCallback;
import org.midaza.PropertyListener;
import org.solnonix.net.device.ActionError;

public class Server implements Component,
                               PropertyCallback,
                               PropertyListener
{ 
    /**
     * UPnP ContentDirectory error codes that are returned to the control point with a failed
     * action.
     */
    private static final ActionError ACTION_ERROR_701 =
        new ActionError("No such object", 701);
    
    private static final ActionError ACTION_ERROR_710 =
        new ActionError("No such container", 710);
    
    private static final ActionError ACTION_ERROR_720 =
        new ActionError("Cannot process the request", 720);
    
    /**
     * Volatile, because each new AlbumView reads it and views may be built on threads other than
     * the one that changes the setting.
     */
    private volatile boolean showExtras;
    
    private ServerResourceBundle serverBundle;
    private boolean folderIndexArtwork;
    private boolean autoIndexArtwork;
    
    private interface PictureInfo
        extends CacheEntry
    {
        String getMimeType();
        int getWidth();
        int getHeight();
        String getDLNAProfile();
    }
    
    private interface ContainedItem
    {
        String getTitle();
        int getKey();
        void setKey(int key);
        String getKeyString();
        String getDisplayTitle();
        Contained createContainerItem(String uplink, String keySuffix);
        PictureInfo getAlbumArtInfo();
        String getSearchResource();
    }
    
    private class ItemList
        extends ArrayList<Item>
    {
        private Comparator<Item> sortComparator;
        
        /**
         * Adding an item clears the remembered comparator, so the next sortItems() sorts again
         * even with the same comparator.
         */
        public boolean add(Item item)
        {
            if (sortComparator != null)
                sortComparator = null;
            return super.add(item);
        }
        
        /**
         * The sort is skipped when the list was last sorted with this same comparator instance.
         * Comparators are compared by identity, not equality.
         */
        public synchronized void sortItems(Comparator<Item> c)
        {
            if (c != sortComparator) {
                Collections.sort(this, c);
                sortComparator = c;
            }
        }

        /**
         * The key is used directly as the list position. A key outside 0..size()-1 throws
         * IndexOutOfBoundsException.
         */
        public Item find(int key)
        {
            return get(key);
        }
    }

    private class AlbumList
        extends ArrayList<Album>
    {
        /**
         * Together, sorted and sortComparator record the last ordering applied. A null comparator
         * with sorted set means natural order.
         */
        private boolean sorted;
        private Comparator<Album> sortComparator;
        
        public AlbumList()
        {
            super();
        }
        
        public AlbumList(Collection<? extends Album> c)
        {
            super(c);
        }
        
        public synchronized boolean add(Album album)
        {
            if (sorted)
                sorted = false;
            return super.add(album);
        }
        
        /**
         * Sorts again if the list has changed since the last sort, or if it was last sorted with a
         * comparator rather than by natural order.
         */
        public synchronized void sortAlbums()
        {
            if (!sorted || sortComparator != null) {
                Collections.sort(this);
                sorted = true;
                sortComparator = null;
            }
        }
        
        public synchronized void sortAlbums(Comparator<Album> c)
        {
            if (!sorted || c != sortComparator) {
                Collections.sort(this, c);
                sorted = true;
                sortComparator = c;
            }
        }

        /**
         * The key is used directly as the list position, as in ItemList.find.
         */
        public Album find(int key)
        {
            return get(key);
        }
    }
    
    /**
     * Carries an optional UPnP error. With the one-argument constructor, getError() returns null.
     */
    private static class ActionException
        extends RuntimeException
    {
        private ActionError error;
        
        public ActionException(String reason)
        {
            super(reason);
        }
        
        public ActionException(String reason, ActionError error)
        {
            super(reason);
            this.error = error;
        }
        
        public ActionError getError()
        {
            return error;
        }
    }
    
    private abstract class Contained
        implements Comparable<Contained>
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
        
        /**
         * Orders by title. A null argument sorts after every non-null one.
         */
        public int compareTo(Contained contained)
        {
            if (contained != null)
                return title.compareTo(contained.title);
            return -1;
        }
        
        public String getTitle()
        {
            return title;
        }
        
        public String getID()
        {
            return id;
        }
        
        public String getParentID()
        {
            return parentID;
        }

        public Container<? extends Contained> getParent()
        {
            return findContainer(parentID);
        }

        /**
         * Only containers backed by a single item can be sorted as one. Others fail with error
         * 720, and GroupContainer overrides this method.
         */
        public Item getSortableItem()
        {
            throw new ActionException("LansaLor: getSortableItem not supported for container " +
                                      id, ACTION_ERROR_720);
        }
        
        public abstract void getDIDL(StringBuilder builder, String protocolInfo, String resBase);
    }

    private class DiscItem
        extends ContainerItem
    {
        private CompleteAlbum disc;
        
        public DiscItem(CompleteAlbum disc, String id, String parentID)
        {
            // An AlbumSet heading stands for its loose tracks, so it uses the localized "no disc"
            // text instead of a disc subtitle.
            super((disc instanceof AlbumSet) ? 
                                        serverBundle.getString("text.no_disc"):
                                        disc.getDisplaySubtitle(),
                  id, parentID);
            this.disc = disc;
        }
    }
    
    /**
     * An empty search list. Its ID is the parent ID with the suffix appended, every index is out
     * of range, every child ID gives error 701, and search adds nothing.
     */
    private class NullSearchContainer
        extends Container<Contained>
    {
        public NullSearchContainer(String title, String id,
                         String parentID, Container<? extends Contained> container)
        {
            super(title, parentID + id, parentID, container);
        }

        public Contained get(int index)
        {
            throw new ActionException("LansaLor: NullSearchContainer index out of bounds: " + index,
                                      ACTION_ERROR_720);
        }
    
        public int size()
        {
            return 0;
        }
    
        public Contained childObject(String childID)
        {
            return childContainer(childID);
        }
    
        public Container<? extends Contained> childContainer(String childID)
        {
            throw new ActionException("LansaLor: " + id + "$" + childID + " isn't a valid object", ACTION_ERROR_701);
        }
    
        public void search(ArrayList<Contained> result, SearchQuery searchQuery)
        {
        }
    }
    
    private interface ContainerView<T extends Contained>
    {
        T get(int index);
        int size();
        Contained childObject(String id);
        Container<? extends Contained> childContainer(String id);
    }
    
    private class AlbumContainer
        extends Container<Contained>
    {
        private boolean hidden;
        private AlbumView view;

        public AlbumContainer(CompleteAlbum album, String id, String parentID,
                              Container<? extends Contained> container,
                              boolean albumSetNoDisc)
        {
            // When a set is shown without discs, its title becomes the localized "no disc" text.
            // The view is created after super() so that it receives this title.
            super((album instanceof AlbumSet && albumSetNoDisc) ? serverBundle.getString("text.no_disc") :
                                                                  album.getTitle(),
                  id, parentID, container);
            view = new AlbumView(id, parentID, this, title, album, albumSetNoDisc);
        }

        public AlbumContainer(CompleteAlbum album, String id, String parentID,
                              boolean albumSetNoDisc)
        {
            this(album, id, parentID, findContainer(parentID), albumSetNoDisc);
        }
    
        /**
         * Runs only once per container. Contents are hidden only for an ID whose last '$' part is
         * "hcalbum", and then only if the parent's contents are hidden.
         */
        public synchronized void populate(boolean checkHidden)
        {
            if (!populated) {
                if (checkHidden) {
                    int suffixPos = id.lastIndexOf('$');
                    if (suffixPos != -1) {
                        String idSuffix = id.substring(suffixPos + 1);
                        if ("hcalbum".equals(idSuffix))
                            this.hidden = isContentsHidden(parentID);
                    }
                }
                
                if (!hidden) {
                }

                setPopulated();
            }
        }

        /**
         * A hidden container reports size 0, and any index into it fails with error 720.
         */
        public Contained get(int index)
        {
            if (hidden)
                throw new ActionException("LansaLor: AlbumContainer contents hidden index out of bounds: " + index,
                                          ACTION_ERROR_720);
            return view.get(index);
        }
    
        public int size()
        {
            return (hidden) ? 0 : view.size();
        }
        
        public Contained childObject(String childID)
        {
            return view.childObject(childID);
        }
    
        public Container<? extends Contained> childContainer(String childID)
        {
            return view.childContainer(childID);
        }
        
        public void getDIDL(StringBuilder builder, String protocolInfo, String resBase)
        {
            view.getDIDL(builder, protocolInfo, resBase);
        }
    }
    
    private class AlbumView
        implements ContainerView<Contained>
    {
        private String id;
        private String parentID;
        private Container<? extends Contained> container;
        private String title;
        private CompleteAlbum album;
        private boolean albumSetNoDisc;
        private boolean isShowExtras;
        /**
         * Either 0 or 1. When it is 1, each section (the loose tracks, then each non-null disc)
         * gets one header entry just before its tracks. get() and size() both add this value per
         * section, so they must stay in step.
         */
        private int showSections;

        public AlbumView(String id, String parentID,
                         Container<? extends Contained> container, String title,
                         CompleteAlbum album, boolean albumSetNoDisc)
        {
            this.id = id;
            this.parentID = parentID;
            this.container = container;
            this.title = title;
            this.album = album;
            this.albumSetNoDisc = albumSetNoDisc;
            // The volatile flag is read once, so a view keeps choosing the same header type even
            // if the setting changes later.
            this.isShowExtras = showExtras;
            
            // Headers are shown only for a multi-disc set with at least two sections. Loose tracks
            // count as one section when the album itself holds any. The loop stops as soon as a
            // second section is found.
            if (album instanceof AlbumSet) {
                AlbumSet showSet = (AlbumSet)album;
                if (showSet.numDiscs() > 0 && !albumSetNoDisc) {
                    int itemCount = (album.size() > 0) ? 1 : 0;
                    for (int disc = 1; disc <= showSet.numDiscs(); ++disc) {
                        if (showSet.getDisc(disc) != null) {
                            ++itemCount;
                            if (itemCount > 1) {
                                showSections = 1;
                                break;
                            }
                        }
                    }
                }
            }
        }

        /**
         * Indexes follow the layout that size() counts. For example, with 2 loose tracks, disc 1
         * of 3 tracks, disc 2 null and disc 3 of 1 track, 0 is the loose header, 1-2 are loose
         * tracks, 3 is the disc 1 header, 4-6 are its tracks, 7 is the disc 3 header and 8 is its
         * track.
         */
        public Contained get(int index)
        {
            if (album instanceof AlbumSet) {
                AlbumSet showSet = (AlbumSet)album;
                
                if (showSet.numDiscs() > 0 && !albumSetNoDisc) {
                    if (album.size() > 0) {
                        if (showSections == 1 && index == 0) {
                            if (isShowExtras) {
                                return new ShowDisc(album, currentVersion(id + "$sd"), id, container);
                            }
                            return new DiscItem(album, id + "$di", id);
                        }
                        
                        if (index - showSections < album.size()) {
                            Item item = album.get(index - showSections);
                            return item.createContainerItem(id, item.getKeyString());
                        }
                    }
                    
                    // Discs start after the loose tracks and their header. When the album has no
                    // loose tracks there is no header, so the offset starts at 0.
                    int offset = album.size() + ((album.size() > 0) ? showSections : 0);
                    for (int disc = 1; disc <= showSet.numDiscs(); ++disc) {
                        AlbumDisc albumDisc = showSet.getDisc(disc);
                        
                        if (albumDisc != null) {
                            if (showSections == 1 && index == offset) {
                                if (isShowExtras) {
                                    return new ShowDisc(albumDisc, currentVersion(id + "$s" + albumDisc.getKey()), id, container);
                                }
                                return new DiscItem(albumDisc, id + "$d" + albumDisc.getKey(), id);
                            }
                            
                            if (index - offset - showSections < albumDisc.size()) {
                                Item item = albumDisc.get(index - offset - showSections);
                                return item.createContainerItem(id, item.getKeyString());
                            }
                            
                            // Only non-null discs move the offset, so missing disc numbers leave
                            // no gap in the index range.
                            offset += albumDisc.size() + showSections;
                        }
                    }
                    
                    // Reached when the index is past the last disc, or when there are no non-null
                    // discs at all.
                    throw new ActionException("LansaLor: AlbumContainer index out of bounds: " + index,
                                              ACTION_ERROR_720);
                }
            }
            
            // Plain albums, sets with no discs and sets shown without discs are indexed straight
            // into the album's own items.
            Item item = album.get(index);
            return item.createContainerItem(id, item.getKeyString());
        }

        public int size()
        {
            if (album instanceof AlbumSet) {
                AlbumSet showSet = (AlbumSet)album;
                
                if (showSet.numDiscs() > 0 && !albumSetNoDisc) {
                    // Must match the layout in get(): the loose tracks plus their header if any,
                    // then each non-null disc's tracks plus its header.
                    int count = album.size() + ((album.size() > 0) ? showSections : 0);
                    
                    for (int disc = 1; disc <= showSet.numDiscs(); ++disc) {
                        AlbumDisc albumDisc = showSet.getDisc(disc);
                        if (albumDisc != null)
                            count += albumDisc.size() + showSections;
                    }
                    
                    return count;
                }
            }
            return album.size();
        }
        
        public Contained childObject(String childID)
        {
            // "sd." names the header for the loose tracks and must be tested before any other "s"
            // ID, which is resolved as a disc key. The same order applies to "di" ahead of other
            // "d" IDs. For an album that is not an AlbumSet, these prefixes fall through to error
            // 701.
            if (childID.startsWith("s")) {
                if (album instanceof AlbumSet) {
                    if (childID.startsWith("sd."))
                        return new ShowDisc(album, id + "$" + childID, id, container);
                    return new ShowDisc(findKeyDisc(childID, (AlbumSet)album, id, "AlbumView", true), id + "$" + childID, id, container);
                }
            }
            else if (childID.startsWith("d")) {
                if (album instanceof AlbumSet) {
                    if ("di".equals(childID))
                        return new DiscItem(album, id + "$" + childID, id);
                    return new DiscItem(findKeyDisc(childID, (AlbumSet)album, id, "AlbumView", false), id + "$" + childID, id);
                }
            }
            else if (":albums".equals(childID)) {
                // A one-element list, so an album search under this album can only return this
                // album.
                AlbumList albums = new AlbumList();
                albums.add(album);
                return new AlbumSearchContainer("Album search list", "$:albums", id,
                                                container, albums);
            }
            else if (":items".equals(childID)) {
                return new ItemSearchContainer("Item search list", "$:items", id,
                                               container, album.getAllItems(), null, null);
            }
            else if (":playlists".equals(childID)) {
                return new NullSearchContainer("Playlist search list", "$:playlists", id, container);
            }
            else if (":artists".equals(childID)) {
                return new ArtistSearchContainer("Artist search list", "$:artists", id,
                                                 container, album.getAllItems(), null);
            }
            
            throw new ActionException("LansaLor: " + id + "$" + childID + " isn't a valid object",
                                      ACTION_ERROR_701);
        }

        public Container<? extends Contained> childContainer(String childID)
        {
            // Header items such as DiscItem are objects but not containers, so asking for them as
            // a container gives error 710.
            Contained contained = childObject(childID);
            if (contained instanceof Container<?>)
                return (Container<? extends Contained>)contained;
            
            throw new ActionException("LansaLor: " + id + "$" + childID + " isn't a valid container",
                                      ACTION_ERROR_710);
        }

        public void getDIDL(StringBuilder builder, String protocolInfo, String resBase)
        {
            append(builder, "<container id=\"", id, "\" parentID=\"", parentID);
            // childCount is size(), so it includes any section header entries.
            append(builder, "\" childCount=\"", Integer.toString(size()),
                   "\" restricted=\"1\" searchable=\"1\">");
            writeAlbumDIDL(builder, protocolInfo, album);
            append(builder, "<upnp:class>object.container.album.musicAlbum</upnp:class></container>");
        }
    }
    
    private class GroupContainer
        extends Container<TrackItem>
    {
        private Group group;
        
        public GroupContainer(Group group, String id, String parentID,
                              Container<? extends Contained> container)
        {
            this(group, id, parentID, container, group.getTitle());
        }

        public GroupContainer(Group group, String id, String parentID)
        {
            this(group, id, parentID, findContainer(parentID));
        }

        public GroupContainer(Group group, String id, String parentID,
                              Container<? extends Contained> container, String title)
        {
            super(title, id, parentID, container);
            this.group = group;
            setPopulated();
        }
        
        public GroupContainer(Group group, String id, String parentID, String title)
        {
            this(group, id, parentID, findContainer(parentID), title);
        }

        public Group getGroup()
        {
            return group;
        }

        public TrackItem get(int index)
        {
            AudioItem item = group.get(index);
            return new TrackItem(item, id + "$" + item.getKeyString(), id);
        }
    
        public int size()
        {
            return group.size();
        }
    
        public Contained childObject(String childID)
        {
            if (":albums".equals(childID)) {
                // The result holds a new Album that contains only this group, titled with its
                // complete album's identity title. It is empty when the group has no complete
                // album.
                AlbumList albums = new AlbumList();
                CompleteAlbum album = group.getCompleteAlbum();
                if (album != null) {
                    Album newAlbum = new Album(album.getIdentityTitle());
                    newAlbum.add(group);
                    albums.add(newAlbum);
                }
                return new AlbumSearchContainer("Album search list", "$:albums", id,
                                                this, albums);
            }
            else if (":items".equals(childID)) {
                ArrayList<Item> items = new ArrayList<Item>();
                items.add(group);
                return new ItemSearchContainer("Item search list", "$:items", id,
                                               this, items, null, null);
            }
            else if (":playlists".equals(childID)) {
                return new NullSearchContainer("Playlist search list", "$:playlists", id, this);
            }
            else if (":artists".equals(childID)) {
                ItemList itemList = new ItemList();
                itemList.add(group);
                return new ArtistSearchContainer("Artist search list", "$:artists", id,
                                                 this, itemList, null);
            }

            // Track IDs have the form <prefix>-<key>
            int keyPos = childID.indexOf('-');
            if (keyPos > 0) {
                String trackKey = childID.substring(keyPos + 1);
                AudioItem item = (AudioItem)findKeyItem(trackKey, group.getItems(), id, "GroupContainer");
                return new TrackItem(item, id + '$' + childID, id);
            }
            
            throw new ActionException("LansaLor: " + id + "$" + childID + " isn't a valid object",
                                      ACTION_ERROR_701);
        }

        public Container<? extends Contained> childContainer(String childID)
        {
            Contained contained = childObject(childID);
            if (contained instanceof Container<?>)
                return (Container<? extends Contained>)contained;
            
            throw new ActionException("LansaLor: " + id + "$" + childID + " isn't a valid container",
                                      ACTION_ERROR_710);
        }

        public void getDIDL(StringBuilder builder, String protocolInfo, String resBase)
        {
            // childCount is written only once the container is populated. The GroupContainer
            // constructors always mark it populated.
            append(builder, "<container id=\"", id, "\" parentID=\"", parentID);
            if (populated)
                append(builder, "\" childCount=\"", Integer.toString(size()));
            builder.append("\" restricted=\"1\" searchable=\"1\">");
            String title = group.getDisplayTitle();
            append(builder, "<dc:title>", xmlEscape(title), "</dc:title>");
            addGenreTags(builder, group);
            String date = group.getDate();
            if (date != null)
                append(builder, "<dc:date>", xmlEscape(date), "</dc:date>");
            addAlbumTag(builder, group);
            addArtistRoleTags(builder, group);
            addArtistCreatorTags(builder, group);
            addAuthorRoleTags(builder, group);
            addPublisherTags(builder, group);
            addDescriptionTag(builder, group);
            int trackNum = group.getTrackNum();
            if (trackNum > 0)
                append(builder, "<upnp:originalTrackNumber>", Integer.toString(trackNum), "</upnp:originalTrackNumber>");
            addAlbumArtURITag(builder, group, protocolInfo);
            append(builder, "<upnp:class>object.container.album.musicAlbum</upnp:class></container>");
        }

        public Item getSortableItem()
        {
            return group;
        }
    }

    private class PlaylistListContainer
        extends Container<PlaylistContainer>
    {
        private ArrayList<Playlist> playlists;
        private String folderArtName;
        private AlbumList albums;
        
        public PlaylistListContainer(String title, String id, String parentID,
                                     Container<? extends Contained> container,
                                     ArrayList<Playlist> playlists, String folderArtName)
        {
            // The ID is the parent ID with the given suffix appended. Each child ID is this ID
            // plus "$*p" and the playlist key.
            super(title, parentID + id, parentID, container);
            this.playlists = playlists;
            this.folderArtName = folderArtName;
        }
    
        public PlaylistContainer get(int index)
        {
            Playlist playlist = playlists.get(index);
            return new PlaylistContainer(playlist, id + "$*p" + playlist.getKey(), id);
        }
    
        public int size()
        {
            return playlists.size();
        }
        
        /**
         * Only containers are reachable as children, so every lookup goes through
         * childContainer().
         */
        public Contained childObject(String childID)
        {
            return childContainer(childID);
        }
    
        public Container<? extends Contained> childContainer(String childID)
        {
            if (":albums".equals(childID)) {
                populateAlbums();
                return new AlbumSearchContainer("Album search list", "$:albums", id,
                                                this, albums);
            }
            else if (":items".equals(childID)) {
                return new ItemSearchContainer("Item search list", "$:items", id,
                                               this, new ArrayList<>(), playlists, null);
            }
            else if (":playlists".equals(childID)) {
                return new PlaylistSearchContainer("Playlist search list", "$:playlists", id,
                                                   this, playlists);
            }
            else if (":artists".equals(childID)) {
                return new ArtistSearchContainer("Artist search list", "$:artists", id,
                                                 this, new ItemList(), playlists);
            }
            
            throw new ActionException("LansaLor: " + id + "$" + childID + " isn't a valid object",
                                      ACTION_ERROR_701);
        }

        protected void appendContainerDIDL(StringBuilder builder, String protocolInfo, String resBase)
        {
            PictureInfo artInfo = getIndexArtInfo();
            if (artInfo != null)
                addArtInfoURITag(builder, artInfo, protocolInfo);
            builder.append("<upnp:userAnnotation>playlists</upnp:userAnnotation>");
        }
        
        protected PictureInfo findIndexArtInfo()
        {
            // Folder artwork wins when enabled. Automatic artwork is used only if folder artwork
            // is off or finds nothing.
            PictureInfo info = null;
            if (folderIndexArtwork)
                info = getFolderIndexArtwork(folderArtName);
            if (info == null && autoIndexArtwork)
                info = getAutoIndexArtwork();
            return info;
        }
        
        /**
         * Returns the first playlist, in list order, that has album art or item art. For each
         * playlist, album art is checked before item art.
         */
        protected PictureInfo getAutoIndexArtwork()
        {
            int size = playlists.size();
            
            for (int index = 0; index < size; ++index) {
                Playlist playlist = playlists.get(index);
                PictureInfo info = playlist.getAlbumArtInfo();
                if (info != null)
                    return info;
                info = playlist.getItemArtInfo();
                if (info != null)
                    return info;
            }
            
            return null;
        }
        
        /**
         * Built lazily once, under the lock. The same map and set are shared by all playlists, so
         * albums from different playlists go into one result. Albums are then sorted in natural
         * order, followed by the items in each album.
         */
        private synchronized void populateAlbums()
        {
            if (albums == null) {
                final HashSet<String> condensed = new HashSet<String>();
                final Map<String, Album> map = new HashMap<String, Album>();
                for (int index = 0; index < playlists.size(); ++index)
                    populateAlbumMap(map, playlists.get(index), condensed);
                albums = new AlbumList(map.values());
                albums.sortAlbums();
                for (int index = 0; index < albums.size(); ++index)
                    albums.get(index).sortItems();
            }
        }
    }
    
    private class PlaylistContainer
        extends Container<Contained>
    {
        private ContainedItem playlist;
        private Playlist plist;
        private AlbumList albums;
        
        public PlaylistContainer(ContainedItem playlist, String id, String parentID,
                                 Container<? extends Contained> container)
        {
            super(playlist.getDisplayTitle(), id, parentID, container);
            this.playlist = playlist;
            // Entries are either a Playlist or a PlaylistAlias, and an alias is resolved to its
            // target playlist. Any other ContainedItem type throws ClassCastException.
            plist = ((playlist instanceof Playlist) ?
                        (Playlist)playlist :
                        ((PlaylistAlias)playlist).getPlaylist());
            setUpnpClass("object.container.playlistContainer");
            setPopulated();
        }

        public PlaylistContainer(ContainedItem playlist, String id, String parentID)
        {
            this(playlist, id, parentID, findContainer(parentID));
        }
    
        public Contained get(int index)
        {
            ContainedItem entry = plist.get(index);
            return entry.createContainerItem(id, entry.getKeyString());
        }
    
        public int size()
        {
            return plist.size();
        }
        
        public Contained childObject(String childID)
        {
            return childContainer(childID);
        }
    
        public Container<? extends Contained> childContainer(String childID)
        {
            if (":albums".equals(childID)) {
                populateAlbums();
                return new AlbumSearchContainer("Album search list", "$:albums", id,
                                                this, albums);
            }
            else if (":items".equals(childID)) {
                ArrayList<Playlist> playlists = new ArrayList<Playlist>();
                playlists.add(plist);
                return new ItemSearchContainer("Item search list", "$:items", id,
                                               this, new ArrayList<>(),
                                               playlists, null);
            }
            else if (":playlists".equals(childID)) {
                return new PlaylistSearchContainer("Playlist search list", "$:playlists", id,
                                                   this, playlist);
            }
            else if (":artists".equals(childID)) {
                ArrayList<Playlist> playlists = new ArrayList<Playlist>();
                playlists.add(plist);
                return new ArtistSearchContainer("Artist search list", "$:artists", id,
                                                 this, new ItemList(), playlists);
            }
            
            throw new ActionException("LansaLor: " + id + "$" + childID + " isn't a valid object",
                                      ACTION_ERROR_701);
        }

        /**
         * The playlist's own album art comes first. Index art is used only as a fallback, and that
         * fallback is item art only when automatic index artwork is enabled.
         */
        protected void appendContainerDIDL(StringBuilder builder, String protocolInfo, String resBase)
        {
            PictureInfo artInfo = plist.getAlbumArtInfo();
            if (artInfo == null)
                artInfo = getIndexArtInfo();
            if (artInfo != null)
                addArtInfoURITag(builder, artInfo, protocolInfo);
        }
    
        protected PictureInfo findIndexArtInfo()
        {
            return (autoIndexArtwork) ? plist.getItemArtInfo() : null;
        }
    
        /**
         * Built lazily once, under the lock, from this playlist alone. Albums are then sorted,
         * followed by each album's items.
         */
        private synchronized void populateAlbums()
        {
            if (albums == null) {
                final HashSet<String> condensed = new HashSet<String>();
                final Map<String, Album> map = new HashMap<String, Album>();
                populateAlbumMap(map, plist, condensed);
                albums = new AlbumList(map.values());
                albums.sortAlbums();
                for (int index = 0; index < albums.size(); ++index)
                    albums.get(index).sortItems();
            }
        }
    }
    
    // Splits an object ID at each '$'; every part after the first keeps its leading '$'
    private String[] idSplit(String id)
    {
        // The first pass sizes the array at one more than the number of '$' characters, because
        // the final probe that returns -1 is still counted.
        int count = 0;
        int start = 0;
        int pos = 0;
        while (pos != -1) {
            pos = id.indexOf('$', start);
            ++count;
            start = pos + 1;
        }
        
        String[] parts = new String[count];
        int part = 0;
        int next = 0;
        int begin = 0;
        int length = id.length();
        while (next < length) {
            int sep = id.indexOf('$', next);
            if (sep == -1)
                sep = length;
            parts[part++] = id.substring(begin, sep);
            next = sep + 1;
            // The next part begins at the separator itself rather than after it, which is what
            // keeps the leading '$'.
            begin = sep;
        }
        
        return parts;
    }
}
