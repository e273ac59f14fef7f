/*
 * Presents a media library as a tree of browsable and searchable containers for a server
 * component. Search containers for artists, playlists, items, albums and an empty result each
 * offer indexed browsing through get and size, ID lookup through childContainer, and a search that
 * appends matching children to a destination list. Each search builds a SearchFilter from the
 * query's content filters through createSearchFilter and a search context of its own type. Child
 * IDs extend the container's ID with "$" plus a key, or with a marker such as "$*p", "$*c" or
 * "$*a". Playlists can nest other playlists directly or through PlaylistAlias entries, so the
 * counting, indexing and search methods recurse depth-first in the same order, which keeps size
 * and get consistent.
 */
package com.lansalor;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Set;

import org.midaza.Component;
import org.midaza.Context;
import org.midaza.PropertyCallback;
import org.midaza.PropertyListener;
import org.solnonix.net.device.ActionError;

public class Server implements Component, PropertyCallback, PropertyListener {

	/**
	 * Carried by ActionException when an index or ID does not resolve to a child; the item and
	 * empty containers use 710 from childContainer instead.
	 */
	public final static ActionError ACTION_ERROR_701 = new ActionError("No such object", 701);
	public final static ActionError ACTION_ERROR_710 = new ActionError("No such container", 710);

	/**
	 * Every search compares the built filter to this exact instance by identity and returns at
	 * once, adding nothing, when createSearchFilter hands it back.
	 */
	private final SearchFilterComparison MATCHFILTER_NONE = new SearchFilterFalse();

	private Context context;

	/**
	 * Filter given to each artist TagContainer: it matches no number but accepts every item.
	 */
	private class NullFilter extends Filter
	{

		private NullFilter()
		{
			super();
		}

		/**
		 * Any two NullFilter instances are equal, whatever their names.
		 */
		public boolean equals(Filter obj) {
			if (obj instanceof NullFilter) return true;
			return false;
		}

		@Override
		public int compareTo(Filter filter) {
			// A null argument throws; otherwise an unequal filter is ordered by comparing fully
			// qualified class names.
			if (null == filter)
				throw new NullPointerException("can't compare null");
			if (this.equals(filter))
				return 0;
			return this.getClass().getName().compareTo(filter.getClass().getName());
		}

		@Override
		public String getName() {
			// Uses the inherited name field and falls back to "(null)" when it is unset.
			return this.name != null ? this.name : "(null)";
		}

		@Override
		public boolean matches(int number, IdentityString defaultName) {
			return false;
		}

		@Override
		public boolean matches(int number) {
			return false;
		}

		@Override
		public boolean accept(Item item) {
			return true;
		}

	}

	/**
	 * Lists one musicArtist container per ArtistItems entry, in the order of the given list.
	 */
	private class ArtistSearchContainer extends Container<TagContainer>
	{
		private ArrayList<ArtistItems> artists;
		private ArrayList<Item> playlistItems;

		public ArtistSearchContainer(String title, String id, String parentID, ArrayList<ArtistItems> artists, ArrayList<Item> items, ArrayList<Playlist> playlists)
		{
			// The ID is parentID and id joined with no separator, so parentID "0" and id "$ar"
			// give "0$ar".
			super(title, parentID + id, parentID);
			this.artists = artists;

			this.playlistItems = new ArrayList<Item>();
			// A null playlist list leaves playlistItems empty instead of failing.
			if (playlists != null) {
				for (int i = 0; i < playlists.size(); i++) {
					addPlaylistItems(playlists.get(i));
				}
			}
		}

		/**
		 * Walks nested playlists depth-first; an alias is replaced by its target before the
		 * Playlist check so aliased playlists are walked too, and only AudioItemAlias entries
		 * contribute their wrapped item.
		 */
		private void addPlaylistItems(Playlist playlist) {
			for (int i = 0; i < playlist.size(); i++) {
				ContainedItem entry = playlist.get(i);
				if (entry instanceof PlaylistAlias)
					entry = ((PlaylistAlias) entry).getPlaylist();
				if (entry instanceof Playlist)
					addPlaylistItems((Playlist) entry);
				else {
					if (entry instanceof AudioItemAlias)
						this.playlistItems.add(((AudioItemAlias) entry).getItem());
				}
			}

		}

		@Override
		public TagContainer get(int index) {
			ArtistItems entry = artists.get(index);
			// Child ID is this ID, "$" and the artist key, so key 12 under "0$ar" gives "0$ar$12";
			// a new container is built on every call.
			TagContainer result = new TagContainer(entry.getArtistValue().toString(), this.id + "$" + entry.getKey(), this.id, new NullFilter(), null, entry.getItems(), new FilterChain());
			result.setUpnpClassDefault("object.container.person.musicArtist");
			return result;
		}

		@Override
		public int size() {
			return this.artists.size();
		}

		@Override
		public Contained childObject(String ID)
		{
			return childContainer(ID);
		}

		@Override
		public Container<? extends Contained> childContainer(String ID)
		{
			// Resolves ID to an artist entry, then builds the child exactly as get does, so browse
			// and lookup yield the same ID and class.
			ArtistItems entry = findKeyArtistItems(ID, this.artists, this.id, "ArtistSearchContainer");
			// return a TagContainer for the specified artist
			TagContainer result = new TagContainer(entry.getArtistValue().toString(), this.id + "$" + entry.getKey(), this.id, new NullFilter(), null, entry.getItems(), new FilterChain());
			result.setUpnpClassDefault("object.container.person.musicArtist");
			return result;
		}

		@Override
		public void search(ArrayList<Contained> dest, SearchQuery query)
		{
			ArrayList<ArrayList<String[]>> contentFilters = query.getContentFiltersList();
			SearchFilter searchFilter = null;
			ArtistItemsSearchContext context = null;
			// Without content filters the filter stays null and every artist is added.
			if (contentFilters != null) {
				context = new ArtistItemsSearchContext();
				searchFilter = createSearchFilter(contentFilters, context);
				if (searchFilter == MATCHFILTER_NONE)
					return;
			}

			for (int i = 0; i < this.artists.size(); i++) {
				if (searchFilter != null) {
					// The single context object is refilled for each artist before matches is
					// called.
					context.setArtistItems(this.artists.get(i));
					if (!searchFilter.matches(context))
						continue;
				}
				dest.add(get(i));
			}
		}

	}

	/**
	 * Shows an AudioItem under another title; the key stays -1 until setKey is called.
	 */
	private class AudioItemAlias implements ContainedItem {

		private AudioItem item;
		private String title;
		private int key;

		public AudioItemAlias(AudioItem item, String title) {
			key = -1;
			this.item = item;
			this.title = title;
		}

		@Override
		public String getTitle() { return this.title; }

		@Override
		public int getKey() {
			// An unset key is logged but still returned as -1.
			if (key < 0)
				log.error("LansaLor internal error: key not found for aliased audio item " + title);
			return key;
		}

		public void setKey(int key) { this.key = key; }

		@Override
		public String getDisplayTitle() { return this.title; }

		@Override
		public Contained createContainerItem(String id, String title) {
			// Callers pass the key string as the second argument, so key 7 under "0$it" gives
			// TrackItem ID "0$it$*c7".
			return new TrackItem(this.item, id + "$*c" + title, id);
		}

		@Override
		public PictureInfo getAlbumArtInfo() { return null; }

		public AudioItem getItem() { return item; }

	}

	/**
	 * Shows a Playlist under another title; getKey logs and returns -1 until setKey has been
	 * called.
	 */
	private class PlaylistAlias implements ContainedItem {

		private Playlist playlist;
		private String title;
		private int key;

		public PlaylistAlias(Playlist playlist, String title) {
			key = -1;
			this.playlist = playlist;
			this.title = title;
		}

		@Override
		public String getTitle() { return this.title; }

		@Override
		public int getKey() {
			if (key < 0)
				log.error("LansaLor internal error: key not found for aliased playlist " + title);
			return key;
		}

		public void setKey(int key) { this.key = key; }

		@Override
		public String getDisplayTitle() { return this.title; }

		@Override
		public Contained createContainerItem(String id, String title) {
			// The PlaylistContainer wraps the alias itself, not its target.
			return new PlaylistContainer(this, id + "$*c" + title, id);
		}

		@Override
		public PictureInfo getAlbumArtInfo() { return null; }

		public Playlist getPlaylist() { return playlist; }

	}

	/**
	 * Lists every playlist reachable from the roots in depth-first pre-order, one position for
	 * each occurrence.
	 */
	private class PlaylistSearchContainer extends Container<PlaylistContainer>
	{
		private ArrayList<Playlist> playlists;
		private ContainedItem singlePlaylist;
	
		public PlaylistSearchContainer(String title, String id, String parentID, ArrayList<Playlist> playlists)
		{
			super(title, parentID + id, parentID);
			this.playlists = playlists;
		}

		/**
		 * The item must be a Playlist or a PlaylistAlias, or the cast fails; search uses the item
		 * as given, while get and size walk the underlying Playlist.
		 */
		public PlaylistSearchContainer(String title, String id, String parentID, ContainedItem playlist)
		{
			super(title, parentID + id, parentID);
			this.singlePlaylist = playlist;
			this.playlists = new ArrayList<Playlist>();
			if (playlist instanceof Playlist)
				this.playlists.add((Playlist) playlist);
			else
				this.playlists.add(((PlaylistAlias) playlist).getPlaylist());
		}
	
		@Override
		public PlaylistContainer get(int index) {
			// With roots A holding B and C, then D, the positions are A=0, B=1, C=2, D=3; get(2)
			// walks A (0), B (1), then finds C at 2.
			int currentPos = 0;
			// A one-element array serves as an out-parameter, and the return value carries the
			// running position.
			Playlist[] result = new Playlist[1];
			for (int i = 0; i < this.playlists.size(); i++) {
				currentPos = getPlaylist(result, this.playlists.get(i), currentPos, index);
				Playlist pl = result[0];
				if (pl != null)
					return new PlaylistContainer(pl, this.id + "$*p" + pl.getKey(), this.id);
			}

			// An index at or past size finds nothing and fails with 701.
			throw new ActionException("LansaLor: " + id + '$' + index + ' ' + "isn't a valid object", ACTION_ERROR_701);
		}

		/**
		 * Returns the next free position; result[0] is set once currentIndex reaches target.
		 */
		private int getPlaylist(Playlist[] result, Playlist playlist, int currentIndex, int target) {
			if (currentIndex == target)
				result[0] = playlist;
			else {
				currentIndex++;
				for (int i = 0; i < playlist.size(); i++) {
					ContainedItem entry = playlist.get(i);
					if (entry instanceof PlaylistAlias)
						entry = ((PlaylistAlias) entry).getPlaylist();
					if (entry instanceof Playlist) {
						currentIndex = getPlaylist(result, (Playlist) entry, currentIndex, target);
						// Returning as soon as a match is found keeps later playlists from moving
						// the position.
						if (result[0] != null)
							return currentIndex;
					}
				}
			}

			return currentIndex;
		}

		@Override
		public int size() {
			int result = 0;
			for (int i = 0; i < this.playlists.size(); i++)
				result = countPlaylist(this.playlists.get(i), result);

			return result;
		}

		private int countPlaylist(Playlist playlist, int total) {
			// Counts the playlist before its nested ones, matching the increment in getPlaylist,
			// so the example above gives 4.
			total++;
			for (int i = 0; i < playlist.size(); i++) {
				ContainedItem entry = playlist.get(i);
				if (entry instanceof PlaylistAlias)
					entry = ((PlaylistAlias) entry).getPlaylist();
				if (entry instanceof Playlist)
					total = countPlaylist((Playlist) entry, total);
			}

			return total;
		}

		@Override
		public Contained childObject(String ID)
		{
			return childContainer(ID);
		}
	
		@Override
		public Container<? extends Contained> childContainer(String ID)
		{
			// Lookup by ID is not supported; every ID fails with 701.
			throw new ActionException("LansaLor: " + this.id + '$' + ID + ' ' + "isn't a valid object", ACTION_ERROR_701);
		}
	
		@Override
		public void search(ArrayList<Contained> dest, SearchQuery query)
		{
			ArrayList<ArrayList<String[]>> contentFilters = query.getContentFiltersList();
			SearchFilter searchFilter = null;
			ContainedItemSearchContext context = null;
			if (contentFilters != null) {
				context = new ContainedItemSearchContext();
				searchFilter = createSearchFilter(contentFilters, context);
				if (searchFilter == MATCHFILTER_NONE)
					return;
			}

			// A single-playlist container searches from its original item, so an alias is tested
			// as an alias.
			if (this.singlePlaylist == null) {
				int currentIndex = 0;
				for (int i = 0; i < this.playlists.size(); i++)
					currentIndex = searchPlaylist(dest, this.playlists.get(i), currentIndex, searchFilter, context);
			}
			else
				searchPlaylist(dest, this.singlePlaylist, 0, searchFilter, context);
		}

		/**
		 * Tests the entry itself and then always recurses into nested playlists, so a child can
		 * match when its parent does not; real playlists get "$*p" plus their key, aliases "$*c"
		 * plus the alias key.
		 */
		private int searchPlaylist(ArrayList<Contained> dest, ContainedItem sortable, int currentIndex, SearchFilter searchFilter, ContainedItemSearchContext context) {
			if (searchFilter != null)
				context.setContainedItem(sortable);
			if (searchFilter == null || searchFilter.matches(context)) {
				if (sortable instanceof Playlist)
					dest.add(new PlaylistContainer(sortable, this.id + "$*p" + sortable.getKey(), this.id));
				else
					dest.add(new PlaylistContainer(sortable, this.id + "$*c" + sortable.getKey(), this.id));
			}

			currentIndex++;
			// For an alias, recursion continues into its target playlist.
			Playlist playlist = sortable instanceof Playlist ? (Playlist) sortable : ((PlaylistAlias) sortable).getPlaylist();
			for (int i = 0; i < playlist.size(); i++) {
				ContainedItem entry = playlist.get(i);
				if (entry instanceof Playlist || entry instanceof PlaylistAlias)
					currentIndex = searchPlaylist(dest, entry, currentIndex, searchFilter, context);
			}

			return currentIndex;
		}

	}

	/**
	 * Virtual index: all entries of items come first, then the non-playlist entries of the
	 * playlists, flattened depth-first.
	 */
	private class ItemSearchContainer extends Container<Contained>
	{
		private ArrayList<Item> items;
		private ArrayList<Playlist> playlists;
		private SortableItemComparator sortableItemComparator;
	
		public ItemSearchContainer(String title, String id, String parentID, ArrayList<Item> items, ArrayList<Playlist> playlists, SortableItemComparator sortableItemComparator)
		{
			super(title, parentID + id, parentID);
			this.items = items;
			this.playlists = playlists;
			this.sortableItemComparator = sortableItemComparator;
		}
	
		@Override
		public Contained get(int index) {
			// With 3 items and a playlist [t1, P(t2), t3], indexes 3, 4 and 5 resolve to t1, t2
			// and t3.
			int listSize = itemListSize(this.items);
			if (index < listSize) {
				Item item = (Item) this.items.get(index);
				return item.createContainerItem(this.id, Integer.toString(item.getKey()));
			}

			ContainedItem[] result = new ContainedItem[1];
			if (this.playlists != null) {
				int currentIndex = itemListSize(this.items);
				for (int i = 0; i < this.playlists.size(); i++) {
					currentIndex = getPlaylistItem(result, this.playlists.get(i), currentIndex, index);
					if (result[0] != null) {
						ContainedItem item = result[0];
						return item.createContainerItem(this.id, Integer.toString(item.getKey()));
					}
				}
			}
	
			throw new ActionException("LansaLor: " + this.id + '$' + index + ' ' + "isn't a valid object", ACTION_ERROR_701);
		}

		/**
		 * Only non-playlist entries consume a position; playlists and unwrapped aliases are
		 * recursed into.
		 */
		private int getPlaylistItem(ContainedItem[] result, Playlist playlist, int currentIndex, int target) {
			for (int i = 0; i < playlist.size(); i++) {
				ContainedItem entry = playlist.get(i);
				if (entry instanceof PlaylistAlias)
					entry = ((PlaylistAlias) entry).getPlaylist();
				if (entry instanceof Playlist) {
					currentIndex = getPlaylistItem(result, (Playlist) entry, currentIndex, target);
					if (result[0] != null)
						return currentIndex;
				}
				else {
					if (currentIndex == target) {
						result[0] = entry;
						return currentIndex;
					}
					else {
						currentIndex++;
					}
				}
			}

			return currentIndex;
		}

		@Override
		public int size() {
			// Uses the same flattening as getPlaylistItem, so the example above has size 6.
			int result = itemListSize(this.items);
			if (this.playlists != null)
				for (int i = 0; i < this.playlists.size(); i++)
					result = countItems(this.playlists.get(i), result);

			return result;
		}

		private int countItems(Playlist playlist, int total) {
			for (int i = 0; i < playlist.size(); i++) {
				ContainedItem entry = playlist.get(i);
				if (entry instanceof PlaylistAlias)
					entry = ((PlaylistAlias) entry).getPlaylist();
				if (entry instanceof Playlist)
					total = countItems((Playlist) entry, total);
				else
					total++;
			}

			return total;
		}

		@Override
		public Contained childObject(String ID)
		{
			return childContainer(ID);
		}
	
		@Override
		public Container<? extends Contained> childContainer(String ID)
		{
			// Lookup by ID is not supported; every ID fails with 710.
			throw new ActionException("LansaLor: " + this.id + '$' + ID + ' ' + "isn't a valid object", ACTION_ERROR_710);
		}
	
		@Override
		public void search(ArrayList<Contained> dest, SearchQuery query)
		{
			ArrayList<ArrayList<String[]>> contentFilters = query.getContentFiltersList();
			SearchFilter searchFilter = null;
			ItemSearchContext context = null;
			if (contentFilters != null) {
				context = new ItemSearchContext();
				searchFilter = createSearchFilter(contentFilters, context);
				if (searchFilter == MATCHFILTER_NONE)
					return;
			}
	
			// Records every item and track already emitted so the playlist pass does not repeat
			// them; AudioItemAlias entries are recorded by their wrapped item.
			Set<Object> filterSet = new HashSet<Object>();
			ArrayList<Contained> result = new ArrayList<Contained>();
			int listSize = itemListSize(this.items);
			for (int i = 0; i < listSize; i++) {
				Item item = this.items.get(i);
				if (searchFilter != null)
					context.setItem(item);
				if (searchFilter == null || searchFilter.matches(context)) {
					if (item instanceof Group) {
						Group group = (Group) item;
						GroupContainer groupContainer = group.createGroupContainer(this.id, Integer.toString(group.getKey()));
						// A musicAlbum query gets the group as one container; any other query gets
						// the group's tracks. Both paths record all members.
						if (query.matchesUpnpClass("object.container.album.musicAlbum"))
							result.add(groupContainer);
						else
							for (int g = 0; g < groupContainer.size(); g++)
								result.add(groupContainer.get(g));
						for (int j = 0; j < group.size(); j++)
							filterSet.add(group.get(j));
					}
					else
						result.add(item.createContainerItem(this.id, Integer.toString(item.getKey())));
				}
				else {
					// a non-matching group may still contain matching tracks
					if (item instanceof Group && !query.matchesUpnpClass("object.container.album.musicAlbum")) {
						Group group = (Group) item;
						for (int j = 0; j < group.size(); j++) {
							Item trackItem = group.get(j);
							context.setItem(trackItem);
							if (searchFilter.matches(context)) {
								result.add(trackItem.createContainerItem(this.id, Integer.toString(trackItem.getKey())));
								filterSet.add(trackItem);
							}
						}
					}
					// Skips recording the rejected item itself; only tracks that matched were
					// recorded.
					continue;
				}

				filterSet.add(item);
			}

			// Only the results from items are sorted; playlist results follow unsorted, in walk
			// order.
			if (this.sortableItemComparator != null)
				Collections.sort(result, this.sortableItemComparator);
			dest.addAll(result);

			if (this.playlists != null)
				for (int i = listSize, p = 0; p < this.playlists.size(); p++)
					searchPlaylist(dest, this.playlists.get(p), filterSet, i, searchFilter, context);
		}

		/**
		 * Nested playlists are searched with the same filterSet, so a track reached twice is
		 * emitted once.
		 */
		private void searchPlaylist(ArrayList<Contained> dest, Playlist playlist, Set<Object> filterSet, int currentIndex, SearchFilter searchFilter, ItemSearchContext context) {
			ContainedItemSearchContext altContext = null;
			for (int i = 0; i < playlist.size(); i++) {
				ContainedItem entry = playlist.get(i);
				if (entry instanceof PlaylistAlias)
					entry = ((PlaylistAlias) entry).getPlaylist();
				if (entry instanceof Playlist) {
					searchPlaylist(dest, (Playlist) entry, filterSet, currentIndex, searchFilter, context);
					continue;
				}

				if (entry instanceof Item) {
					Item item = (Item) entry;
					if (searchFilter != null)
						context.setItem(item);
					if (searchFilter == null || searchFilter.matches(context)) {
						if (!filterSet.contains(item)) {
							dest.add(item.createContainerItem(this.id, Integer.toString(item.getKey())));
							filterSet.add(item);
						}
					}
				}
				else {
					if (searchFilter != null) {
						// Non-item entries need a ContainedItemSearchContext, which is created on
						// first use and reused.
						if (altContext == null)
							altContext = new ContainedItemSearchContext();
						altContext.setContainedItem(entry);
					}
					// altContext is null only when the filter is null, and the short-circuit then
					// skips matches.
					if (searchFilter == null || searchFilter.matches(altContext)) {
						Object source = entry instanceof AudioItemAlias ? ((AudioItemAlias) entry).getItem() : entry;
						if (!filterSet.contains(source)) {
							dest.add(entry.createContainerItem(this.id, Integer.toString(entry.getKey())));
							filterSet.add(source);
						}
					}
				}

				currentIndex++;
			}
		}

	}
	
	/**
	 * Empty result: size is 0, get and childContainer always throw, and search adds nothing.
	 */
	private class NullSearchContainer extends Container<Contained>
	{
	
		public NullSearchContainer(String title, String id, String parrentID) {
			super(title, parrentID + id, parrentID);
		}
	
		@Override
		public Contained get(int index) {
			throw new ActionException("LansaLor: NullSearchContainer index out of bounds: " + index, ACTION_ERROR_720);
		}
	
		@Override
		public int size() {
			return 0;
		}
	
		@Override
		public Contained childObject(String ID)
		{
			return childContainer(ID);
		}
	
		@Override
		public Container<? extends Contained> childContainer(String ID)
		{
			throw new ActionException("LansaLor: " + this.id + '$' + ID + ' ' + "isn't a valid object", ACTION_ERROR_710);
		}
	
		@Override
		public void search(ArrayList<Contained> dest, SearchQuery query)
		{
		}
	
	}

	/**
	 * Sorts the album list once at construction so indexes stay stable across calls.
	 */
	private class AlbumSearchContainer extends Container<Container<Contained>>
	{
	
		private AlbumList albums;
	
		public AlbumSearchContainer(String title, String id, String parrentID, AlbumList result)
		{
			super(title, parrentID + id, parrentID);
			this.albums = result;
			this.albums.sortAlbums();
		}
	
		@Override
		public Container<Contained> get(int index) {
			// Both branches take the key from the complete album; a complete album becomes an
			// AlbumContainer under "$*a", any other becomes an AlbumItemList under "$".
			Album album = this.albums.get(index);
			int albumKey = album.getCompleteAlbum().getKey();
			if (album.isComplete())
				return new AlbumContainer(album.getCompleteAlbum(), this.id + "$*a" + albumKey, this.id, false);
			else
				return new AlbumItemList(album, this.id + "$" + albumKey, this.id, null);
		}
	
		@Override
		public int size() {
			return this.albums.size();
		}
	
		@Override
		public Contained childObject(String ID)
		{
			return childContainer(ID);
		}
	
		@Override
		public Container<? extends Contained> childContainer(String ID)
		{
			// Unlike get, it returns an AlbumItemList even for a complete album, using the
			// requested ID as the suffix.
			Album album = findKeyAlbum(ID, this.albums, this.id, "AlbumSearchContainer");
			return new AlbumItemList(album, this.id + "$" + ID, this.id, null);
		}
	
		@Override
		public void search(ArrayList<Contained> dest, SearchQuery query)
		{
			ArrayList<ArrayList<String[]>> contentFilters = query.getContentFiltersList();
			SearchFilter searchFilter = null;
			AlbumSearchContext context = null;
			if (contentFilters != null) {
				context = new AlbumSearchContext();
				searchFilter = createSearchFilter(contentFilters, context);
				if (searchFilter == MATCHFILTER_NONE)
					return;
			}
	
			for (int i = 0; i < this.albums.size(); i++) {
				if (searchFilter != null) {
					context.setAlbum(this.albums.get(i));
					if (!searchFilter.matches(context))
						continue;
				}
				dest.add(get(i));
			}
		}
	
	}

	private class AlbumList extends ArrayList<Album> {

		/**
		 * Records whether the list is in Album's natural order; add clears it.
		 */
		private boolean sorted;
		
		public AlbumList() {
			super();
		}

		/**
		 * The copied list starts unsorted in the flag, so the first sortAlbums call sorts it.
		 */
		public AlbumList(Collection<? extends Album> c) {
			super(c);
		}

		public boolean add(Album a) {
			if (this.sorted)
				this.sorted = false;
			return super.add(a);
		}

		public void sortAlbums() {
			if (!this.sorted) {
				Collections.sort(this);
				this.sorted = true;
			}
		}

		public Album find(int i) {
			return (Album) get(i);
		}

	}

	/**
	 * Adapts an Item comparator to Contained through getSortableItem; any element that keeps
	 * Contained's default makes the sort throw.
	 */
	private class SortableItemComparator implements Comparator<Contained> {

		private Comparator<Item> itemComparator;

		public SortableItemComparator(Comparator<Item> itemComparator) {
			this.itemComparator = itemComparator;
		}

		public int compare(Contained obj1, Contained obj2) {
			return this.itemComparator.compare(obj1.getSortableItem(), obj2.getSortableItem());
		}

	}

	private abstract class SearchFilter {
		
		public abstract boolean matches(SearchContext context);

	}

	/**
	 * Unchecked, so it passes through Container methods undeclared; the one-argument form leaves
	 * the error null.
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

		public ActionError getError() { return this.error; }

	}

	/**
	 * Entry of a Playlist; createContainerItem takes the parent ID and a key string and builds the
	 * browsable object.
	 */
	private interface ContainedItem {
		
		public String getTitle();
		public int getKey();
		public void setKey(int i);
		public String getDisplayTitle();
		public Contained createContainerItem(String parentID, String id);
		public PictureInfo getAlbumArtInfo();

	}

	private abstract class Contained {

		protected String title;
		protected String id;
		protected String parentID;
		
		public Contained(String title, String id, String parentID) {
			this.title = title;
			this.id = id;
			this.parentID = parentID;
		}

		public String getTitle() { return this.title; }

		public String getID() { return this.id; }

		public String getParentID() { return this.parentID; }

		/**
		 * Resolves the parent through findContainer on every call instead of holding a reference.
		 */
		public Container<? extends Contained> getParent() { 
			return findContainer(this.parentID); 
		}

		/**
		 * Containers fail here with 720; item types supply the Item used for sorting.
		 */
		public Item getSortableItem() { throw new ActionException("LansaLor: getSortableItem not supported for container " + this.id, ACTION_ERROR_720); }

		public abstract void getDIDL(StringBuilder strBuilder, String host, String proto);

	}

}
