/*
 * Builds the browse tree that a UPnP content directory exposes: containers and items, each
 * addressed by a '$'-separated ID that extends its parent's ID, and able to write themselves as
 * DIDL XML. Group and playlist containers resolve a child ID either to a keyed track or playlist
 * entry, or to one of four search sub-containers named ":albums", ":items", ":playlists" and
 * ":artists", which are handed the albums, groups, playlists or artists in scope. Playlist
 * containers build their album and artist lists on first request, under a lock, and then reuse
 * them. Failures are raised as ActionException carrying one of the ActionError codes declared at
 * the top, so callers can report 701, 710 or 720.
 */
package com.lansalor;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.midaza.Component;
import org.midaza.PropertyCallback;
import org.midaza.PropertyListener;
import org.solnonix.net.device.ActionError;

public class Server implements Component, PropertyCallback, PropertyListener
{
  /**
   * Raised by PlaylistListContainer when a child name matches none of its search sub-containers.
   */
  public static final ActionError ACTION_ERROR_701 = new ActionError("No such object", 701);
  /**
   * Raised when a child ID does not resolve to a container, as in the childContainer methods of
   * the group, playlist and null-search containers.
   */
  public static final ActionError ACTION_ERROR_710 = new ActionError("No such container", 710);
  /**
   * Raised for requests that are valid IDs but cannot be served, such as indexing an empty or
   * hidden container or asking a container for a sortable item.
   */
  public static final ActionError ACTION_ERROR_720 = new ActionError("Cannot process the request", 720);
  
  /**
   * Album list that remembers whether it is already in Collections.sort order, so repeated
   * sortAlbums calls after no new adds skip the sort.
   */
  private class AlbumList extends ArrayList<Album>
  {
    /**
     * Starts false, so the first sortAlbums call always sorts, including lists built from a
     * collection.
     */
    private boolean sorted;
    
    public AlbumList()
    {
    }
    
    public AlbumList(Collection<? extends Album> albums)
    {
      super(albums);
    }
    
    public boolean add(Album item)
    {
      // Any add may break the order, so the flag is cleared and the next sortAlbums re-sorts.
      if (sorted)
      {
        sorted = false;
      }
      return super.add(item);
    }
    
    public void sortAlbums()
    {
      if (!sorted)
      {
        Collections.sort(this);
        sorted = true;
      }
    }
    
    public Album find(int index)
    {
      return get(index);
    }
  }

  /**
   * Presents an existing Playlist under a different title; the key is assigned later through
   * setKey rather than taken from the playlist.
   */
  private class PlaylistAlias implements ContainedItem
  {
    private Playlist playlist;
    private String title;
    /**
     * -1 marks a key that has not been set yet; valid keys are expected to be non-negative.
     */
    private int key = -1;
    
    public PlaylistAlias(Playlist playlist, String title)
    {
      this.playlist = playlist;
      this.title = title;
    }
    
    public String getTitle()
    {
      return title;
    }

    public int getKey()
    {
      // An unset key is logged as an internal error but still returned as -1, so the caller
      // receives the sentinel rather than an exception.
      if (key < 0)
      {
        log.error("LansaLor internal error: key not found for aliased playlist " + title);
      }
      
      return key;
    }
    
    public void setKey(int key)
    {
      this.key = key;
    }
    
    public String getDisplayTitle()
    {
      return title;
    }
    
    /**
     * The child ID is the parent ID plus "$*c" plus the suffix, so parent "0$5" with suffix "12"
     * gives "0$5$*c12".
     */
    public Contained createContainerItem(String parentID, String idSuffix)
    {
      return new PlaylistContainer(this, parentID + "$*c" + idSuffix, parentID);
    }
    
    public PictureInfo getAlbumArtInfo()
    {
      return null;
    }
    
    public Playlist getPlaylist()
    {
      return playlist;
    }
  }
  
  /**
   * Groups the items credited to one artist; instances are collected in maps keyed by
   * IdentityString and then sorted for the artist search lists.
   */
  private class ArtistItems implements Comparable<ArtistItems>
  {
    private IdentityString artistValue;
    private ItemList items;
    
    public ArtistItems(IdentityString artistValue)
    {
      this.items = new ItemList();
      this.artistValue = artistValue;
    }
    
    /**
     * Order depends on the server's numericSort flag, choosing a numeric or an alphabetic
     * comparison of the artist values; a null argument throws instead of ordering nulls.
     */
    public int compareTo(ArtistItems value)
    {
      if (value == null)
      {
        throw new NullPointerException("can't compare null");        
      }
      
      int result = numericSort ?
                       artistValue.compareNumeric(value.artistValue) :
                       artistValue.compareAlpha(value.artistValue);
      return result;
    }
    
    /**
     * Takes an ArtistItems parameter, so it is an overload: calls typed as Object still use
     * Object.equals.
     */
    public boolean equals(ArtistItems artistVal)
    {
      return artistValue.equals(artistVal.artistValue);
    }
    
    public IdentityString getArtistValue()
    {
      return artistValue;
    }
    
    public ItemList getItems()
    {
      return items;
    }
    
    /**
     * The artist's key comes from its IdentityString, not from the items.
     */
    public int getKey()
    {
      return artistValue.getKey();
    }
  }

  /**
   * Unchecked exception used to abort a browse or search action with a specific ActionError; the
   * one-argument constructor leaves the error null.
   */
  private static class ActionException extends RuntimeException
  {
    private ActionError error;
    
    public ActionException(String msg)
    {
      super(msg);
    }
    
    public ActionException(String msg, ActionError error)
    {
      super(msg);
      this.error = error;
    }

    public ActionError getError()
    {
      return error;
    }
  }
  
  /**
   * Base of every node in the tree: each node knows its own ID and its parent's ID, and getParent
   * resolves that parent ID through findContainer each time it is called.
   */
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
    
    public abstract void getDIDL(StringBuilder sb, String uriPrefix, String filter);
    
    /**
     * Containers are not sortable by default and fail with 720; GroupContainer overrides this to
     * return its group.
     */
    public Item getSortableItem()
    {
      throw new ActionException("LansaLor: getSortableItem not supported for container " + id, ACTION_ERROR_720);
    }
  }
  
  /**
   * Empty container used where a search category has nothing to offer: size is 0, any index throws
   * 720 and any child ID throws 710.
   */
  private class NullSearchContainer extends Container<Contained>
  {
    public NullSearchContainer(String title, String idSuffix, String parentID)
    {
      // The ID is the parent ID with the suffix appended, e.g. parent "0$7" and "$:playlists" give
      // "0$7$:playlists".
      super(title, parentID + idSuffix, parentID);
    }

    public Contained get(int index)
    {
      throw new ActionException("LansaLor: NullSearchContainer index out of bounds: " + index, ACTION_ERROR_720);
    }

    public int size()
    {
      return 0;
    }

    public Contained childObject(String id)
    {
      return childContainer(id);
    }

    public Container<? extends Contained> childContainer(String id)
    {
      throw new ActionException("LansaLor: " + this.id + "$" + id + " isn't a valid object", ACTION_ERROR_710);
    }

    public void search(ArrayList<Contained> list, SearchQuery criteria)
    {
      // do nothing
    }
  }
  
  private interface ContainedItem
  {
    String getTitle();
    int getKey();
    void setKey(int key);
    String getDisplayTitle();
    Contained createContainerItem(String parentID, String idSuffix);
    PictureInfo getAlbumArtInfo();
  }
  
  private interface PictureInfo
  {
    String getMimeType();
    int getWidth();
    int getHeight();
    void setURIPrefix(String uriPrefix);
    String getPictureURI();
    void readDataCache(DataInputStream dis) throws IOException;
    boolean readData(long pictureLength) throws IOException;
    void writeData(DataOutputStream dos) throws IOException;
    String getDLNAProfile();
  }

  /**
   * Wraps an AlbumView and can hide its contents when it is the special "hcalbum" child of a
   * parent whose contents are hidden.
   */
  private class AlbumContainer extends Container<Contained>
  {
    private boolean hidden;
    private AlbumView view;
    
    public AlbumContainer(CompleteAlbum album, String id, String parentID, boolean sortItems)
    {
      // An AlbumSet shown with sorted items is titled "[no disc]" instead of the album title, and
      // the view receives that same title.
      super(album instanceof AlbumSet && sortItems ? "[no disc]" : album.getTitle(), id, parentID);
      this.view = new AlbumView(id, parentID, title, album, sortItems);
    }
    
    /**
     * Runs its checks once per instance, because populated is set at the end; synchronized so
     * concurrent callers do not repeat the check.
     */
    public synchronized void populate(boolean sortItems)
    {
      if (!populated)
      {
        if (sortItems)
        {
          // Only the last ID segment is tested, e.g. "0$3$hcalbum" yields "hcalbum", which then
          // asks isContentsHidden about the parent ID.
          int i = id.lastIndexOf('$');
          if ((i != -1) && "hcalbum".equals(id.substring(i + 1)))
          {
            hidden = isContentsHidden(parentID);
          }
        }
        if (!hidden)
        {
        }
        populated = true;
      }
    }

    public Contained get(int index)
    {
      // A hidden container reports size 0, so any index is out of range and fails with 720 instead
      // of reaching the view.
      if (hidden)
      {
        throw new ActionException("LansaLor: AlbumContainer contents hidden index out of bounds: " + index, ACTION_ERROR_720);
      }
      return view.get(index);
    }

    public int size()
    {
      return hidden ? 0 : view.size();
    }

    public Contained childObject(String id)
    {
      return view.childObject(id);
    }
    
    public Container<? extends Contained> childContainer(String id)
    {
      return view.childContainer(id);
    }
    
    public void getDIDL(StringBuilder sb, String uriPrefix, String filter)
    {
      view.getDIDL(sb, uriPrefix, filter);
    }
  }
  
  /**
   * Exposes one Group's audio items as tracks; the constructor marks it populated because the
   * group already holds its items.
   */
  private class GroupContainer extends Container<TrackItem>
  {
    private Group group;

    public GroupContainer(Group group, String id, String parentID)
    {
      this(group, id, parentID, group.getTitle());
    }

    public GroupContainer(Group group, String id, String parentID, String title)
    {
      super(title, id, parentID);
      this.group = group;
      setPopulated();
    }

    public Group getGroup()
    {
      return group;
    }
    
    public TrackItem get(int index)
    {
      // Child IDs are built from the item key, e.g. container "0$7" and key 42 give "0$7$42"; a
      // new TrackItem is created on each call.
      AudioItem item = group.get(index);
      return new TrackItem(item, id + '$' + item.getKey(), id);
    }
    
    public int size()
    {
      return group.size();
    }

    /**
     * The four names starting with ':' select search sub-containers scoped to this single group;
     * any other ID is treated as an item key.
     */
    public Contained childObject(String id)
    {
      if (":albums".equals(id))
      {
        AlbumList albums = new AlbumList();
        CompleteAlbum parentAlbum = group.getCompleteAlbum();
        
        // A group without a complete album yields an empty album search list rather than an error.
        if (parentAlbum != null)
        {
          Album album = new Album(parentAlbum.getIdentityTitle());
          album.add(group);
          albums.add(album);
        }

        return new AlbumSearchContainer("Album search list", "$:albums", this.id, albums);
      }
      else if (":items".equals(id))
      {
        ArrayList<Group> items = new ArrayList<Group>();
        items.add(group);
        return new ItemSearchContainer("Item search list", "$:items", this.id, items, null, null);
      }
      else if (":playlists".equals(id))
      {
        return new NullSearchContainer("Playlist search list", "$:playlists", this.id);
      }
      else if (":artists".equals(id))
      {
        // Artists are gathered into a map keyed by IdentityString, so each artist appears once
        // before the values become the list.
        Map<IdentityString, ArtistItems> map = new HashMap<IdentityString, ArtistItems>();
        group.addItemArtists(map);
        ArrayList<ArtistItems> artists = new ArrayList<ArtistItems>(map.values());
        
        ArrayList<Group> groups = new ArrayList<Group>();
        groups.add(group);
        
        return new ArtistSearchContainer("Artist search list", "$:artists", this.id, artists, groups, null);
      }
      else
      {
        // Other IDs are looked up as keys among the group's items; the result is cast to
        // AudioItem, so the item list must hold only audio items.
        AudioItem item = (AudioItem)findKeyItem(id, group.getItems(), this.id, "GroupContainer");
        return new TrackItem(item, this.id + '$' + id, this.id);
      }
    }
    
    /**
     * Reuses childObject and accepts only container results, so a track key here fails with 710.
     */
    public Container<? extends Contained> childContainer(String id)
    {
      Contained child = childObject(id);
      
      if (child instanceof Container)
      {
        return (Container<? extends Contained>)child;
      }
      else
      {
        throw new ActionException("LansaLor: " + this.id + "$" + id + " isn't a valid container", ACTION_ERROR_710);
      }
    }

    public void getDIDL(StringBuilder sb, String uriPrefix, String filter)
    {
      append(sb, "<container id=\"", id, "\" parentID=\"", parentID);
      // childCount is written only once the container is populated.
      if (populated)
      {
        append(sb, "\" childCount=\"", Integer.toString(size()));
      }
      sb.append("\" restricted=\"1\" searchable=\"1\">");
      
      String displayTitle = group.getDisplayTitle();
      append(sb, "<dc:title>", xmlEscape(displayTitle), "</dc:title>");
      addGenreTags(sb, group);
      
      String date = group.getDate();
      if (date != null)
      {
        append(sb, "<dc:date>", xmlEscape(date), "</dc:date>");
      }
      
      addAlbumTag(sb, group);
      addArtistRoleTags(sb, group);
      addArtistCreatorTags(sb, group);
      addAuthorRoleTags(sb, group);
      addPublisherTags(sb, group);
      addDescriptionTag(sb, group);
      
      int trackNum = group.getTrackNum();
      if (trackNum > 0)
      {
        append(sb, "<upnp:originalTrackNumber>", Integer.toString(trackNum), "</upnp:originalTrackNumber>");
      }

      // Album art is optional; the DLNA profile attribute is added only when the picture reports
      // one, and the URI is the given prefix followed by the escaped picture URI.
      PictureInfo pictureInfo = group.getAlbumArtInfo();
      if (pictureInfo != null)
      {
        String profile = pictureInfo.getDLNAProfile();
        sb.append("<upnp:albumArtURI");
        if (profile != null)
        {
          append(sb, " dlna:profileID=\"", profile, "\"");
        }
        append(sb, ">", uriPrefix, xmlEscape(pictureInfo.getPictureURI()), "</upnp:albumArtURI>");
      }

      append(sb, "<upnp:class>object.container.album.musicAlbum</upnp:class></container>");
    }
    
    public Item getSortableItem()
    {
      return group;
    }
  }
  
  /**
   * Browsable view of one playlist, built either from a Playlist or from a PlaylistAlias, whose
   * underlying playlist is used for content.
   */
  private class PlaylistContainer extends Container<Contained>
  {
    private ContainedItem playlist;
    private Playlist plist;
    private AlbumList albums;
    private ArrayList<ArtistItems> artists;
    
    public PlaylistContainer(ContainedItem playlist, String id, String parentID)
    {
      super(playlist.getDisplayTitle(), id, parentID);
      this.playlist = playlist;
      // Any ContainedItem other than a Playlist or a PlaylistAlias fails this cast with
      // ClassCastException.
      this.plist = (playlist instanceof Playlist ?
                    (Playlist)playlist :
                    ((PlaylistAlias)playlist).getPlaylist());
      this.setUpnpClass("object.container.playlistContainer");
      setPopulated();
    }

    @SuppressWarnings("unchecked")
    public Contained get(int index)
    {
      ContainedItem item;
      // Each entry creates its own child node, keyed by the entry's key, so the entry type decides
      // what kind of node appears.
      item = plist.get(index);
      return item.createContainerItem(id, Integer.toString(item.getKey()));
    }

    public int size()
    {
      return plist.size();
    }
    
    public Contained childObject(String id)
    {
      return childContainer(id);
    }
    
    /**
     * Unlike GroupContainer, every child here must be one of the four search names; anything else
     * is rejected with 710.
     */
    public Container<? extends Contained> childContainer(String id)
    {
      if (":albums".equals(id))
      {
        populateAlbums();
        return new AlbumSearchContainer("Album search list", "$:albums", this.id, albums);
      }
      else if (":items".equals(id))
      {
        ArrayList<Playlist> playlists = new ArrayList<Playlist>();
        playlists.add(plist);
        return new ItemSearchContainer("Item search list", "$:items", this.id, new ArrayList<Group>(), playlists, null);
      }
      else if (":playlists".equals(id))
      {
        // The playlist search list receives the original ContainedItem, so an alias is searched
        // under its alias title.
        return new PlaylistSearchContainer("Playlist search list", "$:playlists", this.id, playlist);
      }
      else if (":artists".equals(id))
      {
        populateArtists();
        ArrayList<Playlist> playlists = new ArrayList<Playlist>();
        playlists.add(plist);
        return new ArtistSearchContainer("Artist search list", "$:artists", this.id, artists, new ArrayList<Group>(), playlists);
      }
      else
      {
        throw new ActionException("LansaLor: " + this.id + "$" + id + " isn't a valid object", ACTION_ERROR_710);
      }
    }
    
    /**
     * Built lazily and cached: the first ":albums" request fills the map through populateAlbumMap,
     * then sorts the albums and each album's items, and later requests reuse the same list.
     */
    private synchronized void populateAlbums()
    {
      if (albums == null)
      {
        // The key set is created here and passed into the map build, so it lives only for this one
        // build.
        Set<Item> keySet = new HashSet<Item>();
        Map<CompleteAlbum, Album> map = new HashMap<CompleteAlbum, Album>();
        populateAlbumMap(map, plist, keySet);
        albums = new AlbumList(map.values());
        albums.sortAlbums();
        for (int i = 0; i < albums.size(); i++)
        {
          albums.get(i).sortItems();
        }
      }
    }
    
    /**
     * Same lazy, synchronized build as populateAlbums, but the artist list is sorted with
     * ArtistItems.compareTo, so order follows the numericSort setting at build time.
     */
    private synchronized void populateArtists()
    {
      if (artists == null)
      {
        Set<Item> keySet = new HashSet<Item>();
        Map<IdentityString, ArtistItems> map = new HashMap<IdentityString, ArtistItems>();
        populateArtistMap(map, plist, keySet);
        artists = new ArrayList<ArtistItems>(map.values());
        Collections.sort(artists);
      }
    }
  }
  
  /**
   * Top-level list of playlists: each child is a PlaylistContainer whose ID is this ID plus "$*p"
   * and the playlist key, e.g. "0$2$*p9".
   */
  private class PlaylistListContainer extends Container<PlaylistContainer>
  {
    private ArrayList<Playlist> playlists;
    private AlbumList albums;
    private ArrayList<ArtistItems> artists;
    
    public PlaylistListContainer(String title, String idSuffix, String parentID, ArrayList<Playlist> playlists)
    {
      super(title, parentID + idSuffix, parentID);
      this.playlists = playlists;
    }

    public PlaylistContainer get(int index)
    {
      Playlist playlist = playlists.get(index);
      return new PlaylistContainer(playlist, id + "$*p" + playlist.getKey(), this.id);
    }

    public int size()
    {
      return playlists.size();
    }

    public Contained childObject(String id)
    {
      return childContainer(id);
    }

    /**
     * Search sub-containers here span every playlist in the list; an unknown child name fails with
     * 701, not the 710 used by PlaylistContainer.
     */
    public Container<? extends Contained> childContainer(String id)
    {
      if (":albums".equals(id))
      {
        populateAlbums();
        return new AlbumSearchContainer("Album search list", "$:albums", this.id, albums);
      }
      else if (":items".equals(id))
      {
        return new ItemSearchContainer("Item search list", "$:items", this.id, new ArrayList<Group>(), playlists, null);
      }
      else if (":playlists".equals(id))
      {
        return new PlaylistSearchContainer("Playlist search list", "$:playlists", this.id, playlists);
      }
      else if (":artists".equals(id))
      {
        populateArtists();
        return new ArtistSearchContainer("Artist search list", "$:artists", this.id, artists, new ArrayList<Group>(), playlists);
      }
      else
      {
        throw new ActionException("LansaLor: " + this.id + "$" + id + " isn't a valid object", ACTION_ERROR_701);
      }
    }

    /**
     * Marks this container's DIDL entry with a "playlists" user annotation.
     */
    protected void appendContainerDIDL(StringBuilder sb)
    {
      sb.append("<upnp:userAnnotation>playlists</upnp:userAnnotation>");
    }
    
    /**
     * One map and one key set are shared across all playlists, so albums that occur in several
     * playlists feed into a single combined list, which is then sorted once along with each
     * album's items.
     */
    private synchronized void populateAlbums()
    {
      if (albums == null)
      {
        Set<Item> keySet = new HashSet<Item>();
        Map<CompleteAlbum, Album> map = new HashMap<CompleteAlbum, Album>();
        
        for (int i = 0; i < playlists.size(); i++)
        {
          populateAlbumMap(map, playlists.get(i), keySet);
        }

        albums = new AlbumList(map.values());
        albums.sortAlbums();
        for (int i = 0; i < albums.size(); i++)
        {
          albums.get(i).sortItems();
        }
      }
    }
    
    /**
     * Collects artists from every playlist into one map keyed by IdentityString, then sorts once;
     * the result is cached after the first ":artists" request.
     */
    private synchronized void populateArtists()
    {
      if (artists == null)
      {
        Set<Item> keySet = new HashSet<Item>();
        Map<IdentityString, ArtistItems> map = new HashMap<IdentityString, ArtistItems>();
        
        for (int i = 0; i < playlists.size(); i++)
        {
          populateArtistMap(map, playlists.get(i), keySet);
        }

        artists = new ArrayList<ArtistItems>(map.values());
        Collections.sort(artists);
      }
    }
    
  }
}
