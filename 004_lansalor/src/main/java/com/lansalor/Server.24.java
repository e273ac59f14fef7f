/*
 * Serves a browsable media library as a tree of containers: albums (groups of tracks), single
 * playlists and lists of playlists, each written out as DIDL-Lite XML fragments. A child's id is
 * its parent's id plus "$" and either an index or a special "?" key. The keys "?albums", "?items",
 * "?playlists" and "?artists" return search containers scoped to the parent. Playlist-backed
 * containers build their album and artist lists on the first such request, sort them and keep them
 * in fields for later calls. Failed lookups throw ActionException carrying an ActionError code.
 */
package com.lansalor;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.midaza.Component;
import org.midaza.PropertyCallback;
import org.solnonix.net.device.ActionError;

public class Server implements Component, PropertyCallback {
    /**
     * Attached to an ActionException when a key names no valid object (701) or no valid container
     * (710).
     */
    public static final ActionError ACTION_ERROR_701 = new ActionError("No such object", 701);
    public static final ActionError ACTION_ERROR_710 = new ActionError("No such container", 710);

    /**
     * Tested by reference (!=) in GroupContainer, so an artist value counts as absent only when it
     * is this exact instance.
     */
    private IdentityString ARTISTVALUE_NONE;
    /**
     * Tag passed to addTitleTag when a group's title is written.
     */
    private int GROUP_TAG;
    /**
     * Tag used with getFirstValue to read a group's artist for "?artists" searches.
     */
    private int ARTISTVALUE_TAG;
    /**
     * Shared item appended to the end of every artist's item list after the artist lists are
     * sorted.
     */
    private Item ITEMS_UNSORTED;

    /**
     * Unchecked, so it can leave any lookup without a throws clause; error stays null when the
     * one-argument constructor is used.
     */
    private static class ActionException extends RuntimeException {
        private ActionError error;

        public ActionException(String message) {
            super(message);
        }

        public ActionException(String message, ActionError error) {
            super(message);
            this.error = error;
        }

        public ActionError getError() {
            return error;
        }
    }


    /**
     * Byte-backed string with value equality, raw byte comparison, and alphabetic or numeric
     * ordering used when sorting.
     */
    private interface IdentityString {
        byte[] getBytes();

        boolean equalsValue(IdentityString s);

        boolean compareEqual(byte b[]);

        int compareAlpha(IdentityString s);

        int compareNumeric(IdentityString s);

        int getCollation();
    }

    // Search container that always has no children
    private class NullSearchContainer extends Container<Contained> {
        /**
         * The id joins parent and name, e.g. parentID "0$3" with name "$?playlists" gives
         * "0$3$?playlists".
         */
        public NullSearchContainer(String title, String name, String parentID) {
            super(title, parentID + name, parentID);
        }

        public Contained get(int index) {
            // Size is zero, so every index is out of range.
            throw new ActionException("LansaLor: " + "NullSearchContainer index out of bounds: " + index, ACTION_ERROR_720);
        }

        public int size() {
            return 0;
        }

        public Contained childObject(String key) {
            throw new ActionException("LansaLor: " + id + "$" + key + " isn't a valid object", ACTION_ERROR_701);
        }

        public Container<? extends Contained> childContainer(String key) {
            throw new ActionException("LansaLor: " + id + "$" + key + " isn't a valid container", ACTION_ERROR_710);
        }

        /**
         * Adds nothing, so a search over this container matches nothing.
         */
        public void search(ArrayList<Contained> childContainers, SearchQuery q) {
        }
    }

    /**
     * Collects the items that share one artist value, so artists can be sorted and listed with
     * their items.
     */
    private class ArtistItems implements Comparable<ArtistItems> {
        private IdentityString artistValue;
        private ArrayList<Item> items;

        public ArtistItems(IdentityString artistValue) {
            items = new ArrayList<Item>();
            this.artistValue = artistValue;
        }

        public int compareTo(ArtistItems other) {
            if (other == null) throw new NullPointerException("can't compare null");
            // Uses numeric or alphabetic order depending on numericSort; a null argument throws
            // instead of ordering nulls.
            return numericSort ? artistValue.compareNumeric(other.artistValue) : artistValue.compareAlpha(other.artistValue);
        }

        public boolean equals(ArtistItems other) {
            return artistValue.equals(other.artistValue);
        }

        public IdentityString getArtistValue() {
            return artistValue;
        }

        public ArrayList<Item> getItems() {
            return items;
        }
    }

    /**
     * Base of every node in the tree; the parent is not stored but looked up again by parentID
     * through findContainer on each getParent call.
     */
    private abstract class Contained {
        protected String title;
        protected String id;
        protected String parentID;

        public Contained(String title, String id, String parentID) {
            this.title = title;
            this.id = id;
            this.parentID = parentID;
        }

        public String getID() {
            return id;
        }

        public String getTitle() {
            return title;
        }

        public Container<? extends Contained> getParent() {
            return findContainer(parentID);
        }

        /**
         * Appends this node's DIDL-Lite element to sb; hostURI is put in front of resource URIs
         * such as album art.
         */
        public abstract void getDIDL(StringBuilder sb, String hostURI, String resourceTags);

        public Item getSortableItem() {
            // Only GroupContainer overrides this, returning its group; other containers refuse.
            throw new ActionException("LansaLor: getSortableItem not supported for container " + id, ACTION_ERROR_720);
        }
    }

    /**
     * Presents one Group as a music album whose children are its tracks; setPopulated in the
     * constructor means childCount is always written.
     */
    private class GroupContainer extends Container<TrackItem> {
        private Group group;

        public GroupContainer(Group group, String id, String parentID) {
            this(group, id, parentID, group.getTitle());
        }

        public GroupContainer(Group group, String id, String parentID, String title) {
            super(title, id, parentID);
            this.group = group;
            setPopulated();
        }

        public Group getGroup() {
            return group;
        }

        public TrackItem get(int index) {
            // Builds a new TrackItem on each call, e.g. index 5 under "0$2" gets id "0$2$5"; range
            // checking is left to group.get.
            return new TrackItem(group.get(index), id + "$" + index, id);
        }

        public int size() {
            return group.size();
        }

        public Contained childObject(String key) {
            // The "?" keys answer searches scoped to this group: at most one album, the group
            // itself as the only item, no playlists, and at most one artist.
            if ("?albums".equals(key)) {
                ArrayList<Album> albums = new ArrayList<Album>();
                CompleteAlbum ga = group.getCompleteAlbum();
                if (ga != null) {
                    Album a = new Album(ga.getIdentityTitle());
                    a.add(group);
                    albums.add(a);
                }
                return new AlbumSearchContainer("Album search list", "$?albums", id, albums);
            } else if ("?items".equals(key)) {
                ArrayList<Item> items = new ArrayList<Item>();
                items.add(group);
                return new ItemSearchContainer("Item search list", "$?items", id, items, null, true);
            } else if ("?playlists".equals(key)) {
                return new NullSearchContainer("Playlist search list", "$?playlists", id);
            } else if ("?artists".equals(key)) {
                ArrayList<ArtistItems> artists = new ArrayList<ArtistItems>();
                IdentityString artist = group.getFirstValue(ARTISTVALUE_TAG);
                // Reference comparison with the shared sentinel, so the group is listed under an
                // artist only when one was found.
                if (artist != ARTISTVALUE_NONE) {
                    ArtistItems ar = new ArtistItems(artist);
                    ar.getItems().add(group);
                    artists.add(ar);
                }
                return new ArtistSearchContainer("Artist search list", "$?artists", id, artists);
            }
            // An out-of-range index from keyToIndex or get becomes error 701 instead of escaping
            // as IndexOutOfBoundsException.
            try {
                return get(keyToIndex(key, id));
            } catch (IndexOutOfBoundsException e) {
                throw new ActionException("LansaLor: " + id + "$" + key + " isn't a valid object", ACTION_ERROR_701);
            }
        }

        public Container<? extends Contained> childContainer(String key) {
            // Tracks are never containers, so every container key is rejected with 710.
            throw new ActionException("LansaLor: " + id + "$" + key + " isn't a valid container", ACTION_ERROR_710);
        }

        public void getDIDL(StringBuilder sb, String hostURI, String resourceTags) {
            append(sb, "<container id=\"", id, "\" parentID=\"", parentID);
            // Always true here, since the constructor called setPopulated.
            if (populated) {
                append(sb, "\" childCount=\"", Integer.toString(size()));
            }
            sb.append("\" restricted=\"1\" searchable=\"1\">");

            // Title, genre, date, album, artist and author tags follow the attributes in this
            // order; date and track number are written only when present.
            addTitleTag(sb, group, GROUP_TAG);

            addGenreTags(sb, group);

            String date = group.getDate();
            if (date != null) {
                append(sb, "<dc:date>", xmlEscape(date), "</dc:date>");
            }

            addAlbumTag(sb, group);
            addArtistRoleTags(sb, group);
            addArtistCreatorTags(sb, group);
            addAuthorRoleTags(sb, group);

            int trackNum = group.getTrackNum();
            // Zero or negative means no track number, so the tag is left out.
            if (trackNum > 0) {
                append(sb, "<upnp:originalTrackNumber>", Integer.toString(trackNum), "</upnp:originalTrackNumber>");
            }

            PictureInfo pictureInfo = group.getAlbumArtInfo();
            // Album art is optional; when present its URI is escaped and prefixed with hostURI,
            // and the DLNA profile attribute is added only if known.
            if (pictureInfo != null) {
                String profileID = pictureInfo.getDLNAProfile();
                sb.append("<upnp:albumArtURI");
                if (profileID != null) {
                    append(sb, " dlna:profileID=\"", profileID, "\"");
                }
                append(sb, ">", hostURI, xmlEscape(pictureInfo.getPictureURI()), "</upnp:albumArtURI>");
            }

            append(sb, "<upnp:class>object.container.album.musicAlbum</upnp:class></container>");
        }

        public Item getSortableItem() {
            // Returns the group so sorting can use the group's own values.
            return group;
        }
    }

    /**
     * Playlist entry that builds its own child node when given the parent id, its position and the
     * title to show.
     */
    private interface ContainedItem {
        Contained createContainerItem(String parentID, int index, String title);

        String getTitle();
    }

    /**
     * Album-art details: size and MIME type, a URI completed by setURIPrefix, and reading and
     * writing of cached data.
     */
    private interface PictureInfo {
        String getMimeType();

        int getWidth();

        int getHeight();

        void setURIPrefix(String prefix);

        String getPictureURI();

        void readDataCache(DataInputStream in) throws IOException;

        boolean readData(long offset) throws IOException;

        void writeData(DataOutputStream out) throws IOException;

        String getDLNAProfile();
    }

    /**
     * Presents one playlist; each entry makes its own child, and album and artist search lists are
     * built once and cached.
     */
    private class PlaylistContainer extends Container<Contained> {
        private Playlist playlist;
        private ArrayList<Album> albums;
        private ArrayList<ArtistItems> artists;

        public PlaylistContainer(Playlist playlist, String id, String parentID) {
            this(playlist, id, parentID, playlist.getTitle());
        }

        public PlaylistContainer(Playlist playlist, String id, String parentID, String title) {
            super(title, id, parentID);
            this.playlist = playlist;
            setUpnpClass("object.container.playlistContainer");
            setPopulated();
        }

        public Contained get(int index) {
            ContainedItem containedItem = playlist.get(index);
            // The shown title comes from the playlist, not from the entry itself.
            return containedItem.createContainerItem(id, index, playlist.getItemTitle(containedItem));
        }

        public int size() {
            return playlist.size();
        }

        public Contained childObject(String key) {
            if ("?albums".equals(key)) {
                populateAlbums();
                return new AlbumSearchContainer("Album search list", "$?albums", id, albums);
            } else if ("?items".equals(key)) {
                ArrayList<Playlist> items = new ArrayList<Playlist>();
                items.add(playlist);
                // Passes an empty item list and this playlist as the only playlist.
                return new ItemSearchContainer("Item search list", "$?items", id, new ArrayList<Item>(), items, true);
            } else if ("?playlists".equals(key)) {
                ArrayList<Playlist> playlists = new ArrayList<Playlist>();
                playlists.add(playlist);
                return new PlaylistSearchContainer("Playlist search list", "$?playlists", id, playlists);
            } else if ("?artists".equals(key)) {
                populateArtists();
                return new ArtistSearchContainer("Artist search list", "$?artists", id, artists);
            }
            try {
                return get(keyToIndex(key, id));
            } catch (IndexOutOfBoundsException e) {
                throw new ActionException("LansaLor: " + id + "$" + key + " isn't a valid object", ACTION_ERROR_701);
            }
        }

        public Container<? extends Contained> childContainer(String key) {
            // Resolves through childObject first, so a bad index still fails with 701 before the
            // container check can give 710.
            Contained containable = childObject(key);
            // Search results and child containers pass; a non-container child is rejected.
            if (containable instanceof Container) {
                return (Container) containable;
            }
            throw new ActionException("LansaLor: " + id + "$" + key + " isn't a valid container", ACTION_ERROR_710);
        }

        /**
         * Synchronized with a null check so concurrent first requests build the list once; albums
         * are sorted, then the items inside each album.
         */
        private synchronized void populateAlbums() {
            if (albums == null) {
                HashSet<Item> ucAlbums = new HashSet<Item>();
                Map<CompleteAlbum, Album> albumMap = new HashMap<CompleteAlbum, Album>();
                populateAlbumMap(albumMap, playlist, ucAlbums);
                albums = new ArrayList<Album>(albumMap.values());
                Collections.sort(albums);
                for (int i = 0; i < albums.size(); i++) {
                    albums.get(i).sortItems();
                }
            }
        }

        /**
         * Built once like the albums; after sorting, ITEMS_UNSORTED is appended to each artist's
         * items.
         */
        private synchronized void populateArtists() {
            if (artists == null) {
                HashSet<Item> ucArtists = new HashSet<Item>();
                Map<IdentityString, ArtistItems> artistMap = new HashMap<IdentityString, ArtistItems>();
                populateArtistMap(artistMap, playlist, ucArtists);
                artists = new ArrayList<ArtistItems>(artistMap.values());
                Collections.sort(artists);
                for (int i = 0; i < artists.size(); i++) {
                    artists.get(i).getItems().add(ITEMS_UNSORTED);
                }
            }
        }
    }

    /**
     * Lists playlists, making a new PlaylistContainer for each index; its search lists merge every
     * playlist into one map, so each CompleteAlbum or artist value yields one entry.
     */
    private class PlaylistListContainer extends Container<PlaylistContainer> {
        private ArrayList<Playlist> playlists;
        private ArrayList<Album> albums;
        private ArrayList<ArtistItems> artists;

        public PlaylistListContainer(String title, String name, String parentID, ArrayList<Playlist> playlists) {
            super(title, parentID + name, parentID);
            this.playlists = playlists;
        }

        public PlaylistContainer get(int index) {
            return new PlaylistContainer(playlists.get(index), id + "$" + index, id);
        }

        public int size() {
            return playlists.size();
        }

        public Contained childObject(String key) {
            // Every child here is a container, so object lookup simply goes through
            // childContainer.
            return childContainer(key);
        }

        public Container<? extends Contained> childContainer(String key) {
            if ("?albums".equals(key)) {
                populateAlbums();
                return new AlbumSearchContainer("Album search list", "$?albums", id, albums);
            } else if ("?items".equals(key)) {
                // Item search gets an empty item list and every playlist in this list.
                return new ItemSearchContainer("Item search list", "$?items", id, new ArrayList<Item>(), playlists, true);
            } else if ("?playlists".equals(key)) {
                return new PlaylistSearchContainer("Playlist search list", "$?playlists", id, playlists);
            } else if ("?artists".equals(key)) {
                populateArtists();
                return new ArtistSearchContainer("Artist search list", "$?artists", id, artists);
            }
            try {
                return get(keyToIndex(key, id));
            } catch (IndexOutOfBoundsException e) {
                // Same 701 translation for out-of-range indexes as in the other containers.
                throw new ActionException("LansaLor: " + id + "$" + key + " isn't a valid object", ACTION_ERROR_701);
            }
        }

        private synchronized void populateAlbums() {
            if (albums == null) {
                HashSet<Item> ucAlbums = new HashSet<Item>();
                Map<CompleteAlbum, Album> albumMap = new HashMap<CompleteAlbum, Album>();
                // One map and one set are shared across all playlists, so entries from different
                // playlists merge under the same key.
                for (int i = 0; i < playlists.size(); i++) {
                    populateAlbumMap(albumMap, playlists.get(i), ucAlbums);
                }
                albums = new ArrayList<Album>(albumMap.values());
                Collections.sort(albums);
                for (int i = 0; i < albums.size(); i++) {
                    albums.get(i).sortItems();
                }
            }
        }

        private synchronized void populateArtists() {
            if (artists == null) {
                HashSet<Item> ucArtists = new HashSet<Item>();
                Map<IdentityString, ArtistItems> artistMap = new HashMap<IdentityString, ArtistItems>();
                for (int i = 0; i < playlists.size(); i++) {
                    populateArtistMap(artistMap, playlists.get(i), ucArtists);
                }
                artists = new ArrayList<ArtistItems>(artistMap.values());
                Collections.sort(artists);
                for (int i = 0; i < artists.size(); i++) {
                    // Appended after the sort, so ITEMS_UNSORTED is always last in each artist's
                    // list.
                    artists.get(i).getItems().add(ITEMS_UNSORTED);
                }
            }
        }
    }

}
