/*
 * Part of a media server that presents its library as numbered containers and answers content
 * searches over them. ItemSearchContainer, PlaylistSearchContainer, ArtistSearchContainer and
 * NullSearchContainer each map a child index to an object, report a size that agrees with that
 * numbering, and collect search matches into a caller-supplied list. Search filters arrive as
 * property/operator/value triples and are matched case-insensitively, with any one satisfied
 * criterion being enough. Lookup failures surface as ActionException carrying one of three
 * ActionError codes. ResourceManager serves the icon bytes loaded into fields when the object is
 * built, and StreamerRequestHandler forwards HTTP requests to a streaming handler it looks up
 * lazily through the shared HTTP context.
 */
package com.lansalor;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.midaza.Component;
import org.midaza.Context;
import org.midaza.PropertyCallback;
import org.midaza.lib.HTTPContext;
import org.midaza.lib.HTTPRequest;
import org.midaza.lib.HTTPRequestHandler;
import org.solnonix.net.device.ActionError;
import org.solnonix.net.device.IResourceManager;
import org.solnonix.net.device.IResourceWriter;

public class Server implements Component, PropertyCallback
{
    /**
     * Error codes carried by ActionException: 701 for an unknown object ID or an index outside a
     * container, 710 when the object exists but is not a container, 720 for a request the
     * container cannot serve.
     */
    public static final ActionError ACTION_ERROR_701 = new ActionError("No such object", 701);
    public static final ActionError ACTION_ERROR_710 = new ActionError("No such container", 710);
    public static final ActionError ACTION_ERROR_720 = new ActionError("Cannot process the request", 720);

    /**
     * Used only by ItemSearchContainer.search, and only when its item list is not already in
     * order.
     */
    private final SortableItemComparator SORTABLE_ITEM_COMPARATOR = new SortableItemComparator();

    /**
     * Each icon is loaded once, while the instance's fields are initialized; ResourceManager
     * writes these same arrays out.
     */
    private byte[] minimicon120png = loadResourceIcon("minimicon-120.png");
    private byte[] minimicon48png = loadResourceIcon("minimicon-48.png");
    private byte[] minimicon120jpg = loadResourceIcon("minimicon-120.jpg");
    private byte[] minimicon48jpg = loadResourceIcon("minimicon-48.jpg");

    private Context context;
    /**
     * Used by StreamerRequestHandler both to find the streaming handler and to send the 404 reply
     * when it is absent.
     */
    private HTTPContext http;

    /**
     * Groups the items that share one artist value; ArtistSearchContainer turns each group into a
     * TagContainer.
     */
    private class ArtistItems implements Comparable<ArtistItems>
    {
        private IdentityString artistValue;
        private ArrayList<Item> items = new ArrayList<Item>();
        public ArtistItems(IdentityString artistValue)
        {
            this.artistValue = artistValue;
        }
        public int compareTo(ArtistItems o)
        {
            if (o == null)
                throw new NullPointerException("can't compare null");
            // The outer numericSort flag is read on every comparison, so sorting a list before and
            // after that flag changes can give different orders.
            return numericSort ? artistValue.compareNumeric(o.artistValue) : artistValue.compareAlpha(o.artistValue);
        }
        public boolean equals(ArtistItems ai)
        {
            return artistValue.equals(ai.artistValue);
        }
        public IdentityString getArtistValue()
        {
            return artistValue;
        }
        public ArrayList<Item> getItems()
        {
            return items;
        }
    }

    /**
     * A filter that accepts every item and matches no artist or genre index, so a FilterChain
     * holding it never reports an artist or genre as already filtered.
     */
    private class NullFilter extends Filter
    {
        private NullFilter()
        {
            super();
        }

        public boolean equals(Filter o)
        {
            return (o instanceof NullFilter);
        }

        public int compareTo(Filter o)
        {
            if (o == null)
                throw new NullPointerException("can't compare null");
            // Two NullFilters always compare equal; any other filter is ordered by comparing class
            // names, giving a fixed order across filter kinds.
            if (equals(o))
                return 0;
            return this.getClass().getName().compareTo(o.getClass().getName());
        }

        // implementations of abstract methods:

        public String getName()
        {
            // Falls back to the literal "(null)" when no name has been set.
            return name != null ? name : "(null)";
        }

        public boolean accept(Item o)
        {
            return true;
        }

        /**
         * Returning false from both matches methods keeps FilterChain.containsFilter from counting
         * this filter.
         */
        public boolean matches(int artistIndex, IdentityString artistValue)
        {
            return false;
        }

        public boolean matches(int genreIndex)
        {
            return false;
        }

    }

    /**
     * Holds the filters applied on the way to a container. The two-argument constructor copies the
     * parent chain into a new list and appends one filter, so the parent chain and its other
     * descendants are left as they were.
     */
    private class FilterChain
    {
        private ArrayList<Filter> filters = new ArrayList<Filter>();
        public FilterChain()
        {
        }
        public FilterChain(FilterChain fc, Filter filter)
        {
            filters.addAll(fc.filters);
            filters.add(filter);
        }

        /**
         * True as soon as any filter in the chain matches the artist index and value; an empty
         * chain returns false.
         */
        public boolean containsFilter(int artistIndex, IdentityString artistValue)
        {
            for (int i = 0; i < filters.size(); ++i)
                if (filters.get(i).matches(artistIndex, artistValue))
                    return true;
            return false;
        }
        public boolean containsFilter(int artistIndex)
        {
            for (int i = 0; i < filters.size(); ++i)
                if (filters.get(i).matches(artistIndex))
                    return true;
            return false;
        }
    }

    /**
     * Unchecked exception used to abort an action with an ActionError; the one-argument
     * constructor leaves the error null.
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
     * Common base for everything placed in a container: title, own id and parent id. The parent is
     * looked up through findContainer on each call rather than stored.
     */
    private abstract class Contained
    {
        protected String title, id, parentID;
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
        public Container<? extends Contained> getParent()
        {
            return findContainer(parentID);
        }
        /**
         * By default a container cannot be sorted and fails with code 720; a subclass has to
         * override this to take part in sorting.
         */
        public Item getSortableItem()
        {
            throw new ActionException("LansaLor: getSortableItem not supported for container " + id, ACTION_ERROR_720);
        }

        // abstract methods implemented in subclasses:
        public abstract void getDIDL(StringBuilder sb, String filter, String sortCriteria);
    }

    /**
     * Implemented by entries that can sit inside a playlist; createContainerItem builds the object
     * shown under parentID at the given index.
     */
    private interface ContainedItem
    {
        String getTitle();
        Contained createContainerItem(String parentID, int index, String artId);
    }

    /**
     * A flat view in which indices below the item count map to items, and later indices continue
     * through every non-playlist entry of the playlists, depth first. With 3 items and one
     * playlist [x, [y, z], w], index 3 is x, 4 is y, 5 is z, 6 is w, and size is 7.
     */
    private class ItemSearchContainer extends Container<Contained>
    {
        private ArrayList<Item> items;
        private ArrayList<Playlist> playlists;
        /**
         * When false, search sorts its item matches before returning them.
         */
        private boolean sorted;
        private ArrayList<Album> albums;
        private ArrayList<ArtistItems> artists;

        public ItemSearchContainer(String title, String containerID, String parentID, ArrayList<Item> items, ArrayList<Playlist> playlists, boolean sorted)
        {
            // The container id is parentID and containerID joined with no separator.
            super(title, parentID + containerID, parentID);
            this.items = items;
            this.playlists = playlists;
            this.sorted = sorted;
        }

        public Contained get(int index)
        {
            if (index < itemListSize(items))
                return items.get(index).createContainerItem(id, index, null);
            // A one-element array acts as an out-parameter, so findItem can return the running
            // count and also hand back the entry it found.
            ContainedItem[] obj = new ContainedItem[1];
            if (playlists != null)
            {
                // Playlist numbering starts where the item list ends, matching the layout size()
                // reports.
                int cnt = itemListSize(items);
                for (int i = 0; i < playlists.size(); ++i)
                {
                    // Each playlist continues the count left by the one before it; obj[0] stays
                    // null until the requested position is reached.
                    cnt = findItem(obj, playlists.get(i), cnt, index);
                    if (obj[0] != null)
                        return obj[0].createContainerItem(id, index, null);
                }
            }
            // Reached when the index is past every item and every playlist entry, or when there
            // are no playlists.
            throw new ActionException("LansaLor: " + id + '$' + index + " isn't a valid object", ACTION_ERROR_701);
        }

        // walks nested playlists counting non-playlist entries; the entry at position index is stored in obj[0]
        private int findItem(ContainedItem[] obj, Playlist playlist, int cnt, int index)
        {
            for (int j = 0; j < playlist.size(); ++j)
            {
                ContainedItem ci = playlist.get(j);
                // Nested playlists take no index of their own; only their entries are counted, in
                // the order they appear.
                if (ci instanceof Playlist)
                {
                    cnt = findItem(obj, (Playlist)ci, cnt, index);
                    if (obj[0] != null)
                        return cnt;
                }
                else
                {
                    if (cnt == index)
                    {
                        obj[0] = ci;
                        // The count is returned without incrementing because the caller stops as
                        // soon as obj[0] is set.
                        return cnt;
                    }
                    ++cnt;
                }
            }
            return cnt;
        }

        /**
         * Must stay in step with get: it walks the playlists the same way and counts only
         * non-playlist entries, so an entry listed in two playlists is counted twice.
         */
        public int size()
        {
            int cnt = itemListSize(items);
            if (playlists != null)
            {
                for (int i = 0; i < playlists.size(); ++i)
                    cnt = countItems(playlists.get(i), cnt);
            }
            return cnt;
        }

        private int countItems(Playlist playlist, int cnt)
        {
            for (int j = 0; j < playlist.size(); ++j)
            {
                ContainedItem ci = playlist.get(j);
                if (ci instanceof Playlist)
                    cnt = countItems((Playlist)ci, cnt);
                else
                    ++cnt;
            }
            return cnt;
        }

        /**
         * An IndexOutOfBoundsException raised while resolving the key, for example by a negative
         * index reaching items.get, is reported as code 701.
         */
        public Contained childObject(String objectID)
        {
            try
            {
                return get(keyToIndex(objectID, id));
            }
            catch (IndexOutOfBoundsException x)
            {
                throw new ActionException("LansaLor: " + id + '$' + objectID + " isn't a valid object", ACTION_ERROR_701);
            }
        }
        public Container<? extends Contained> childContainer(String objectID)
        {
            Contained contained = childObject(objectID);
            // Objects that are not containers are rejected with code 710.
            if (contained instanceof Container)
                return (Container<? extends Contained>)contained;
            throw new ActionException("LansaLor: " + id + '$' + objectID + " isn't a valid container", ACTION_ERROR_710);
        }

        /**
         * Each filter is {property, operator, value}. Any operator other than "contains" is
         * treated as equality, and a later filter on the same property replaces an earlier one.
         * With a null filter list everything matches; with a list holding no known property
         * nothing does.
         */
        public void search(ArrayList<Contained> agg, SearchQuery query)
        {
            String containsTitle = null, equalsTitle = null, containsArtist = null, equalsArtist = null, containsAlbum = null, equalsAlbum = null,
                    containsGenre = null, equalsGenre = null;
            ArrayList filters = query.getContentFilters();
            if (filters != null)
            {
                for (int i = 0; i < filters.size(); ++i)
                {
                    String[] parts = (String[])filters.get(i);
                    if ("dc:title".equals(parts[0]))
                    {
                        if ("contains".equals(parts[1]))
                            containsTitle = parts[2].toLowerCase();
                        else
                            equalsTitle = parts[2].toLowerCase();
                    }
                    else if ("upnp:artist".equals(parts[0]))
                    {
                        if ("contains".equals(parts[1]))
                            containsArtist = parts[2].toLowerCase();
                        else
                            equalsArtist = parts[2].toLowerCase();
                    }
                    else if ("upnp:album".equals(parts[0]))
                    {
                        if ("contains".equals(parts[1]))
                            containsAlbum = parts[2].toLowerCase();
                        else
                            equalsAlbum = parts[2].toLowerCase();
                    }
                    else if ("upnp:genre".equals(parts[0]))
                    {
                        if ("contains".equals(parts[1]))
                            containsGenre = parts[2].toLowerCase();
                        else
                            equalsGenre = parts[2].toLowerCase();
                    }
                }
            }

            // Records matched items and the members of matched groups, so the playlist pass does
            // not add them a second time.
            Set matchedContainers = new HashSet();
            ArrayList matches = new ArrayList();
            int cnt = itemListSize(items);
            for (int i = 0; i < cnt; ++i)
            {
                Item item = items.get(i);
                if (filters == null ||
                        (containsTitle != null && item.getIdentityTitle().toString().toLowerCase().contains(containsTitle)) ||
                        (equalsTitle != null && item.getIdentityTitle().toString().toLowerCase().equals(equalsTitle)) ||
                        (containsArtist != null && item.getArtistSearchValue().toLowerCase().contains(containsArtist)) ||
                        (equalsArtist != null && item.getArtistSearchValue().toLowerCase().equals(equalsArtist)) ||
                        (containsAlbum != null && item.getAlbumSearchValue().toLowerCase().contains(containsAlbum)) ||
                        (equalsAlbum != null && item.getAlbumSearchValue().toLowerCase().equals(equalsAlbum)) ||
                        (containsGenre != null && getGenreSearchValue(item).toLowerCase().contains(containsGenre)) ||
                        (equalsGenre != null && getGenreSearchValue(item).toLowerCase().equals(equalsGenre)))
                {
                    // A matched group is added as one album container when the query asks for
                    // musicAlbum; otherwise its children are added one by one. Either way its
                    // members are recorded as already matched.
                    if (item instanceof Group)
                    {
                        Group group = (Group)items.get(i);
                        GroupContainer groupContainer = group.createGroupContainer(id, i, null);
                        if (query.matchesUpnpClass("object.container.album.musicAlbum"))
                            matches.add(groupContainer);
                        else
                        {
                            for (int j = 0; j < groupContainer.size(); ++j)
                                matches.add(groupContainer.get(j));
                        }
                        for (int j = 0; j < group.size(); ++j)
                            matchedContainers.add(group.get(j));
                    }
                    else
                        matches.add(item.createContainerItem(id, i, null));
                    matchedContainers.add(item);
                }
            }
            // Only the item matches are sorted; playlist matches are appended afterwards in
            // playlist order.
            if (!sorted)
                Collections.sort(matches, SORTABLE_ITEM_COMPARATOR);
            agg.addAll(matches);
            if (playlists != null)
            {
                // i starts at the item count and advances by each playlist's entry count, so the
                // search of each top-level playlist starts at the index get would give that
                // playlist's first entry.
                for (int i = cnt, j = 0; j < playlists.size(); i = countItems(playlists.get(j), i), ++j)
                    searchPlaylist(agg, playlists.get(j), matchedContainers, filters, i, containsTitle, equalsTitle, containsArtist, equalsArtist, containsAlbum, equalsAlbum, containsGenre, equalsGenre);
            }
        }

        /**
         * Items are tested against every criterion, using the title the playlist reports for them;
         * other entries are tested on title only. The first occurrence of an entry wins and later
         * duplicates are skipped.
         */
        private void searchPlaylist(ArrayList<Contained> agg, Playlist playlist, Set<Object> matchedContainers, ArrayList<String[]> filters, int index,
                                    String containsTitle, String equalsTitle, String containsArtist, String equalsArtist, String containsAlbum, String equalsAlbum,
                                    String containsGenre, String equalsGenre)
        {
            for (int i = 0; i < playlist.size(); ++i)
            {
                ContainedItem ci = playlist.get(i);
                if (ci instanceof Playlist)
                {
                    searchPlaylist(agg, (Playlist)ci, matchedContainers, filters, index, containsTitle, equalsTitle, containsArtist, equalsArtist, containsAlbum,
                            equalsAlbum, containsGenre, equalsGenre);
                }
                else
                {
                    String title = playlist.getItemTitleString(ci);
                    if (ci instanceof Item)
                    {
                        Item item = (Item)ci;
                        if (filters == null || (containsTitle != null && title.toLowerCase().contains(containsTitle)) ||
                                (equalsTitle != null && title.toLowerCase().equals(equalsTitle)) ||
                                (containsArtist != null && item.getArtistSearchValue().toLowerCase().contains(containsArtist)) ||
                                (equalsArtist != null && item.getArtistSearchValue().toLowerCase().equals(equalsArtist)) ||
                                (containsAlbum != null && item.getAlbumSearchValue().toLowerCase().contains(containsAlbum)) ||
                                (equalsAlbum != null && item.getAlbumSearchValue().toLowerCase().equals(equalsAlbum)) ||
                                (containsGenre != null && getGenreSearchValue(item).toLowerCase().contains(containsGenre)) ||
                                (equalsGenre != null && getGenreSearchValue(item).toLowerCase().equals(equalsGenre)))
                        {
                            // Skips items already matched from the item list or from an earlier
                            // playlist.
                            if (!matchedContainers.contains(item))
                            {
                                agg.add(item.createContainerItem(id, index, null));
                                matchedContainers.add(item);
                            }
                        }
                    }
                    else if (filters == null || (containsTitle != null && title.toLowerCase().contains(containsTitle)) ||
                            (equalsTitle != null && title.toLowerCase().equals(equalsTitle)))
                    {
                        if (!matchedContainers.contains(ci))
                        {
                            agg.add(ci.createContainerItem(id, index, null));
                            matchedContainers.add(ci);
                        }
                    }
                    // The index advances for every non-playlist entry, matched or not, so each
                    // added object carries the position it holds in the walk.
                    ++index;
                }
            }
        }

    }

    /**
     * Numbers every playlist, nested ones included, in depth-first pre-order. For top-level
     * playlists P = [Q = [R], item] and S, the numbering is P 0, Q 1, R 2, S 3, and size is 4.
     * Children get the id id + '$' + index.
     */
    private class PlaylistSearchContainer extends Container<PlaylistContainer>
    {
        private ArrayList<Playlist> playlists;

        public PlaylistSearchContainer(String title, String containerID, String parentID, ArrayList<Playlist> playlists)
        {
            super(title, parentID + containerID, parentID);
            this.playlists = playlists;
        }

        public PlaylistContainer get(int index)
        {
            Playlist[] ret = new Playlist[1];
            int cnt = 0;
            for (int i = 0; i < playlists.size(); ++i)
            {
                cnt = findPlaylist(ret, playlists.get(i), cnt, index);
                if (ret[0] != null)
                    return new PlaylistContainer(ret[0], id + '$' + index, id);
            }
            throw new ActionException("LansaLor: " + id + '$' + index + " isn't a valid object", ACTION_ERROR_701);
        }

        /**
         * A playlist takes index cnt before any of its nested playlists are numbered; non-playlist
         * entries take no index.
         */
        private int findPlaylist(Playlist[] ret, Playlist playlist, int cnt, int index)
        {
            if (cnt == index)
            {
                ret[0] = playlist;
                return cnt;
            }
            ++cnt;
            for (int i = 0; i < playlist.size(); ++i)
            {
                ContainedItem ci = playlist.get(i);
                if (ci instanceof Playlist)
                {
                    cnt = findPlaylist(ret, (Playlist)ci, cnt, index);
                    if (ret[0] != null)
                        return cnt;
                }
            }
            return cnt;
        }

        public int size()
        {
            int cnt = 0;
            for (int i = 0; i < playlists.size(); ++i)
                cnt = countPlaylist(playlists.get(i), cnt);
            return cnt;
        }

        /**
         * Uses the same pre-order as findPlaylist, so size() and get() agree.
         */
        private int countPlaylist(Playlist playlist, int cnt)
        {
            ++cnt;
            for (int i = 0; i < playlist.size(); ++i)
            {
                ContainedItem ci = playlist.get(i);
                if (ci instanceof Playlist)
                    cnt = countPlaylist((Playlist)ci, cnt);
            }
            return cnt;
        }

        /**
         * Every child here is a container, so object lookup goes through childContainer.
         */
        public Contained childObject(String objectID)
        {
            return childContainer(objectID);
        }
        public Container<? extends Contained> childContainer(String objectID)
        {
            try
            {
                return get(keyToIndex(objectID, id));
            }
            catch (IndexOutOfBoundsException x)
            {
                throw new ActionException("LansaLor: " + id + '$' + objectID + " isn't a valid object", ACTION_ERROR_701);
            }
        }

        /**
         * Only dc:title filters are used. If the list holds only other properties, neither title
         * criterion is set and nothing matches.
         */
        public void search(ArrayList<Contained> agg, SearchQuery query)
        {
            String containsTitle = null,
                    equalsTitle = null;
            ArrayList filters = query.getContentFilters();
            if (filters != null)
            {
                for (int i = 0; i < filters.size(); ++i)
                {
                    String[] parts = (String[])filters.get(i);
                    if ("dc:title".equals(parts[0]))
                    {
                        if ("contains".equals(parts[1]))
                            containsTitle = parts[2].toLowerCase();
                        else
                            equalsTitle = parts[2].toLowerCase();
                    }
                }
            }
            int index = 0;
            for (int i = 0; i < playlists.size(); ++i)
                index = searchPlaylist(agg, playlists.get(i), filters, index, containsTitle, equalsTitle);
        }

        /**
         * Returns the next free index after this subtree, so sibling playlists continue the
         * numbering. The index advances whether or not the playlist matched, so search results
         * carry the same ids that get produces.
         */
        private int searchPlaylist(ArrayList<Contained> agg, Playlist playlist, ArrayList<String[]> filters, int index, String containsTitle, String equalsTitle)
        {
            if (filters == null || (containsTitle != null && playlist.getIdentityTitle().toString().toLowerCase().contains(containsTitle)) ||
                    (equalsTitle != null && playlist.getIdentityTitle().toString().toLowerCase().equals(equalsTitle)))
            {
                agg.add(new PlaylistContainer(playlist, id + '$' + index, id));
            }
            ++index;
            for (int i = 0; i < playlist.size(); ++i)
            {
                ContainedItem ci = playlist.get(i);
                if (ci instanceof Playlist)
                    index = searchPlaylist(agg, (Playlist)ci, filters, index, containsTitle, equalsTitle);
            }
            return index;
        }

    }

    /**
     * Each ArtistItems becomes a TagContainer titled with the artist value, built anew on every
     * get. It uses a NullFilter and an empty FilterChain, so it holds exactly that artist's items.
     */
    private class ArtistSearchContainer extends Container<TagContainer>
    {
        private ArrayList<ArtistItems> artists;

        public ArtistSearchContainer(String databaseTitle, String containerID, String parentID, ArrayList<ArtistItems> artists)
        {
            super(databaseTitle, parentID + containerID, parentID);
            this.artists = artists;
            setUpnpClass("object.container.person.musicArtist");
        }

        public TagContainer get(int index)
        {
            // An index out of range throws IndexOutOfBoundsException here; childContainer turns it
            // into code 701, but direct callers of get receive it unchanged.
            ArtistItems ai = artists.get(index);
            TagContainer tc = new TagContainer(ai.getArtistValue().toString(), id + '$' + index, id, new NullFilter(), null, ai.getItems(), new FilterChain());
            tc.setUpnpClassDefault("object.container.person.musicArtist");
            return tc;
        }

        public int size()
        {
            return artists.size();
        }

        public Contained childObject(String objectID)
        {
            return childContainer(objectID);
        }
        public Container<? extends Contained> childContainer(String objectID)
        {
            try
            {
                return get(keyToIndex(objectID, id));
            }
            catch (IndexOutOfBoundsException x)
            {
                throw new ActionException("LansaLor: " + id + '$' + objectID + " isn't a valid object", ACTION_ERROR_701);
            }
        }

        public void search(ArrayList<Contained> agg, SearchQuery query)
        {
            String containsTitle = null,
                    equalsTitle = null;
            ArrayList filters = query.getContentFilters();
            if (filters != null)
            {
                for (int i = 0; i < filters.size(); ++i)
                {
                    String[] parts = (String[])filters.get(i);
                    if ("dc:title".equals(parts[0]))
                    {
                        if ("contains".equals(parts[1]))
                            containsTitle = parts[2].toLowerCase();
                        else
                            equalsTitle = parts[2].toLowerCase();
                    }
                }
            }
            // Matches on the artist value string in lower case. Results are built through get(i),
            // so they carry the same ids as when browsing.
            for (int i = 0; i < artists.size(); ++i)
            {
                if (filters == null ||
                        (containsTitle != null && artists.get(i).getArtistValue().toString().toLowerCase().contains(containsTitle)) ||
                        (equalsTitle != null && artists.get(i).getArtistValue().toString().toLowerCase().equals(equalsTitle)))
                {
                    agg.add(get(i));
                }
            }
        }
    }


    /**
     * A container with no children: size is 0, every lookup fails with the matching error code,
     * and search adds nothing.
     */
    private class NullSearchContainer extends Container<Contained>
    {

        public NullSearchContainer(String databaseTitle, String containerID, String parentID)
        {
            super(databaseTitle, parentID + containerID, parentID);
        }

        public Contained get(int index)
        {
            throw new ActionException("LansaLor: NullSearchContainer index out of bounds: " + index, ACTION_ERROR_720);
        }

        public int size()
        {
            return 0;
        }

        public Contained childObject(String objectID)
        {
            throw new ActionException("LansaLor: " + id + '$' + objectID + " isn't a valid object", ACTION_ERROR_701);
        }
        public Container<? extends Contained> childContainer(String objectID)
        {
            throw new ActionException("LansaLor: " + id + '$' + objectID + " isn't a valid container", ACTION_ERROR_710);
        }

        public void search(ArrayList<Contained> agg, SearchQuery query)
        {
        }
    }

    private class StreamerRequestHandler implements HTTPRequestHandler
    {
        private HTTPRequestHandler handler;
        /**
         * The handler is looked up on the first request and cached once found. While it is
         * missing, each request retries the lookup and gets a 404 reply; updateResourceInfo runs
         * only after a request has been delegated.
         */
        public void processRequest(HTTPRequest request) throws IOException
        {
            if (handler == null)
                handler = http.getHandler("minimstreamer-network");
            if (handler != null)
            {
                handler.processRequest(request);
                updateResourceInfo("network streaming request");
            }
            else
                http.errorResponse(request, "HTTP/1.1 404 Not Found\r\n", "network streamer not configured");
        }
        /**
         * Does nothing if no streaming handler has been found yet.
         */
        public void closeSocket(HTTPRequest request)
        {
            if (handler != null)
                handler.closeSocket(request);
        }
    }

    private class ResourceManager implements IResourceManager
    {
        /**
         * Serves the four icons by exact URI match; for any other URI it returns without calling
         * the writer at all.
         */
        public void writeResource(String uri, int linearTimeoutSecs, List<String> aLanguageList, IResourceWriter writer)
        {
            byte[] resource;
            if ("minimicon-120.png".equals(uri))
                resource = minimicon120png;
            else if ("minimicon-48.png".equals(uri))
                resource = minimicon48png;
            else if ("minimicon-120.jpg".equals(uri))
                resource = minimicon120jpg;
            else if ("minimicon-48.jpg".equals(uri))
                resource = minimicon48jpg;
            else
                return;
            // ".jpg" maps to image/jpeg; any other extension is appended to "image/", so
            // "minimicon-48.png" gives "image/png".
            String mimeType = uri.endsWith(".jpg") ? "image/jpeg" : "image/" + uri.substring(uri.lastIndexOf('.') + 1);
            // The writer is driven in the order begin, write, end, with the declared length equal
            // to the array length.
            writer.writeResourceBegin(resource.length, mimeType);
            writer.writeResource(resource, resource.length);
            writer.writeResourceEnd();
        }
    }

}
