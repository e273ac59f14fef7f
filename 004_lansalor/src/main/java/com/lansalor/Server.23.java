/*
 * Presents a music library as a browsable tree of UPnP containers whose IDs are parent IDs
 * extended with '$' and a child key, and writes them out as DIDL-Lite XML. ValueContainer splits a
 * list of items into one child per distinct tag value, represented by a Filter, and first buckets
 * the values into letter groups when there are enough of them; each chosen value opens a
 * TagContainer whose FilterChain carries the filters picked so far. AlbumView lays out an album's
 * entries, adding disc header entries for multi-disc sets, and AlbumContainer wraps it with a
 * hidden-contents check. Failures surface as ActionException carrying one of the three ActionError
 * codes. A ValueContainer built without a filter list gets its filters only in populate, which
 * runs once per object, so populate must come before get or size.
 */
package com.lansalor;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.midaza.Component;
import org.midaza.PropertyCallback;
import org.solnonix.net.device.ActionError;

public class Server implements Component, PropertyCallback {
	/**
	 * Compared with a tag's entry in fileTagSort; this character marks a tag whose values, and
	 * letter groups, are listed in reverse order.
	 */
	private static final Character SORT_DESCENDING = '-';

	/**
	 * Error 701 is raised for child keys that resolve to nothing, 710 when a key names a
	 * non-container, and 720 for hidden contents, out-of-range album indexes and unsupported
	 * calls.
	 */
	public static final ActionError ACTION_ERROR_701 = new ActionError("No such object", 701);
	public static final ActionError ACTION_ERROR_710 = new ActionError("No such container", 710);
	public static final ActionError ACTION_ERROR_720 = new ActionError("Cannot process the request", 720);

	/**
	 * Names the letter groups: group i, from 1 up to the array length, is shown as alphaChars[i -
	 * 1], while group 0 is "#" and group length + 1 is "+".
	 */
	private static char[] alphaChars;

	private int ARTISTINDEX_TAG;
	private int DATE_TAG;
	private int GENRE_TAG;
	private int ALBUMARTIST_TAG;
	private int ARTIST_TAG;
	private int COMPOSER_TAG;
	/**
	 * Indexed by tag number, as are minAlphaGroups and displayFormats.
	 */
	private ArrayList<Character> fileTagSort;

	private boolean showExtras;

	/**
	 * Values of a tag are split into letter groups only when this entry is positive and no larger
	 * than the value count plus one for an extra filter.
	 */
	private int[] minAlphaGroups;
	/**
	 * The ARTIST_TAG entry decides, in initUpnpClass, whether another tag is treated as
	 * artist-like.
	 */
	private TagValueFormat displayFormats[];

	// ArtistItems
	private class ArtistItems implements Comparable<ArtistItems>
	{	private IdentityString artistValue;
		private ArrayList<Item> items = new ArrayList<Item>();

		public ArtistItems(IdentityString artistValue) { this.artistValue = artistValue; }

		/**
		 * Orders by artist value, numerically or alphabetically depending on numericSort; a null
		 * argument throws instead of sorting first or last.
		 */
		public int compareTo(ArtistItems ai) {
			if (ai == null) throw new NullPointerException("can't compare null");
			return numericSort ? artistValue.compareNumeric(ai.artistValue) : artistValue.compareAlpha(ai.artistValue); }
		public boolean equals(ArtistItems ai) {
			return artistValue.equals(ai.artistValue); }

		public IdentityString getArtistValue() { return artistValue; }
		public ArrayList<Item> getItems() { return items; } }

	// Filter
	private abstract class Filter implements Comparable<Filter>
	{	protected int tag;
		protected IdentityString indexValue;
		protected IdentityString sortValue;
		protected String name;
		private boolean sortValueError;

		public abstract int compareTo(Filter f);
		public abstract String getName();
		public abstract boolean accept(Item i);
		public abstract boolean matches(int tag, IdentityString indexValue);
		public abstract boolean matches(int tag);

		public void setName(String name) { this.name = name; }
		public IdentityString getSortValue() { return sortValue; }
		/**
		 * The first differing value is adopted only while sortValue is still the same object as
		 * indexValue; a later, different value logs a conflict, reverts to indexValue and sets
		 * sortValueError, after which every call is ignored. Passing A, then A, then B leaves
		 * indexValue.
		 */
		public void setSortValue(IdentityString sortValue)
		{	if (this.sortValue == sortValue || sortValueError) return;
			if (this.sortValue == indexValue) this.sortValue = sortValue;
			else
			{	log.warning("Warning: sort value conflict for filter " + getName());
				this.sortValue = indexValue;
				this.sortValueError = true; } }
		/**
		 * This collation number is what doPopulate uses to place the value in a letter group.
		 */
		public int getCollation() { return sortValue.getCollation(); } }

	// UnknownFilter
	private class UnknownFilter extends Filter
	{	public UnknownFilter(int tag) { this.tag = tag; }

		public boolean equals(Filter f) {
			return f instanceof UnknownFilter && tag == f.tag; }
		public int compareTo(Filter f)
		{	if (f == null) throw new NullPointerException("can't compare null");
			if (equals(f)) return 0;
			// Two unknown filters order by tag difference, e.g. tags 3 and 5 give -2; against any
			// other filter type the class names decide.
			if (f instanceof UnknownFilter) return tag - f.tag;
			else return getClass().getName().compareTo(f.getClass().getName()); }

		public String getName() { return this.name != null ? name : "[unknown]"; }
		/**
		 * Selects the items that have no value at all for this tag.
		 */
		public boolean accept(Item i) { return !i.hasTag(tag); }
		/**
		 * Because both matches methods return false, FilterChain.containsFilter never counts an
		 * unknown filter as a filter on its tag.
		 */
		public boolean matches(int tag, IdentityString indexValue) { return false; }
		public boolean matches(int tag) { return false; } }

	// FilterChain
	private class FilterChain
	{	private ArrayList<Filter> filters = new ArrayList<Filter>();

		public FilterChain() { }
		/**
		 * Copies fc's filters and appends f, leaving fc unchanged so sibling children can each
		 * extend the same parent chain.
		 */
		public FilterChain(FilterChain fc, Filter f)
		{	filters.addAll(fc.filters);
			filters.add(f); }

		/**
		 * An empty chain returns false for both forms.
		 */
		public boolean containsFilter(int tag, IdentityString indexValue)
		{	for (int i = 0; i < filters.size(); ++i)
				if (filters.get(i).matches(tag, indexValue)) return true;
			return false; }

		public boolean containsFilter(int tag)
		{	for (int i = 0; i < filters.size(); ++i)
				if (filters.get(i).matches(tag)) return true;
			return false; } }

	// ActionException
	private static class ActionException extends RuntimeException
	{	private ActionError error;

		public ActionException(String message) { super(message); }
		/**
		 * With the one-argument constructor getError returns null.
		 */
		public ActionException(String message, ActionError error)
		{	super(message);
			this.error = error; }

		public ActionError getError() { return error; } }

	// Contained
	private abstract class Contained
	{	protected String title;
		protected String id;
		protected String parentID;

		public Contained(String title, String id, String parentID)
		{	this.title = title;
			this.id = id;
			this.parentID = parentID; }

		public String getID() { return id; }
		public String getTitle() { return title; }
		/**
		 * The parent is looked up by ID on every call rather than held as a reference.
		 */
		public Container<? extends Contained> getParent() { return findContainer(this.parentID); }
		public Item getSortableItem()
		{	throw new ActionException("LansaLor: getSortableItem not supported for container " + this.id, ACTION_ERROR_720); }

		public abstract void getDIDL(StringBuilder sb, String filter, String sort);
	}

	// ValueContainer
	private class ValueContainer extends Container<Container<? extends Contained>>
	{	private ArrayList<Item> items;
		private FilterChain filterChain;
		private int tag;
		private ArrayList<Filter> filters;
		private Filter extraFilter;
		private int alphaSelect;
		private ArrayList<Integer> alphaSelections;
		private ArrayList<String> alphaNames;
		private String upnpContentsDefaultClass;
		private boolean hidden;

		/**
		 * Only this constructor derives the UPnP classes from the tag; the letter-group children
		 * made in get copy them from their parent instead.
		 */
		public ValueContainer(String title, String id, String parentID, ArrayList<Item> items,
			FilterChain filterChain, int tag)
		{	this(title, id, parentID, items, filterChain, tag, null, null, -1);
			initUpnpClass(); }

		/**
		 * A non-null filters list skips building the value list in doPopulate, and a non-negative
		 * alphaSelect restricts the container to that letter group.
		 */
		public ValueContainer(String title, String id, String parentID, ArrayList<Item> items,
			FilterChain filterChain, int tag, ArrayList<Filter> filters, Filter extraFilter, int alphaSelect)
		{	super(title, id, parentID);
			this.items = items;
			this.filterChain = filterChain;
			this.tag = tag;
			this.filters = filters;
			this.extraFilter = extraFilter;
			this.alphaSelect = alphaSelect; }

		/**
		 * Artist tags, author roles and any tag used by the artist display format mark both this
		 * container and its children as musicArtist; the genre tag sets only the children's class.
		 */
		private void initUpnpClass()
		{	if (tag == ALBUMARTIST_TAG || tag == ARTIST_TAG || tag == ARTISTINDEX_TAG ||
					tag == COMPOSER_TAG || isArtistAuthorRole(tag))
				setUpnpClass("object.container.person.musicArtist");
			else if (displayFormats[ARTIST_TAG].usesTag(tag))
				setUpnpClass("object.container.person.musicArtist");

			// this is for the contents of the ValueContainer, not for the ValueContainer itself
			if (tag == ALBUMARTIST_TAG || tag == ARTIST_TAG || tag == ARTISTINDEX_TAG ||
					tag == COMPOSER_TAG || isArtistAuthorRole(tag))
				setUpnpContentsDefaultClass("object.container.person.musicArtist");
			else if (displayFormats[ARTIST_TAG].usesTag(tag))
				setUpnpContentsDefaultClass("object.container.person.musicArtist");
			else if (tag == GENRE_TAG) setUpnpContentsDefaultClass("object.container.genre"); }

		/**
		 * With filtered set, an ID ending in "values.<key>" asks the parent whether <key> is
		 * hidden, e.g. "0$2$values.genre" checks "genre" (i + 8 skips '$' and the seven-character
		 * prefix). A hidden container stays empty but is still marked populated.
		 */
		public synchronized void populate(boolean filtered)
		{	if (populated) return;
			if (filtered)
			{	int i = id.lastIndexOf('$');
				if (i != -1)
				{	String s = id.substring(i + 1);
					if (s.startsWith("values."))
						hidden = findContainer(parentID).isContentsHidden(id.substring(i + 8)); }
				if (!hidden) doPopulate(); }
			else doPopulate();
			populated = true; }

		private void doPopulate()
		{	Map<String, Filter> filterMap;
			int classified;

			// Each item adds filters for its own values of the tag to the shared map and returns a
			// count that is summed; a total below the item count means some items need the extra
			// child.
			if (filters == null)
			{	filterMap = new HashMap<String, Filter>();
				classified = 0;
				for (int i = 0; i < itemListSize(items); ++i)
					classified += items.get(i).addFilters(tag, filterMap, filterChain);
				filters = new ArrayList<Filter>(filterMap.values());
				if (classified < itemListSize(items))
				{	if (!filterChain.containsFilter(tag)) extraFilter = new UnknownFilter(tag);
					else
					{	FilterList filter = new FilterList();
						filter.setName("[none of above]");
						for (int i = 0; i < filters.size(); ++i)
							filter.addFilter(new ExclusionFilter(filters.get(i)));
						extraFilter = filter; } } }
			int size = filters.size();

			// if alphaSelect is set, only return matching items
			if (alphaSelect >= 0)
			{	ArrayList<Filter> fil = new ArrayList<Filter>();
				for (int i = 0; i < size; ++i)
				{	Filter f = filters.get(i);
					int collation = f.getCollation();
					if (collation < 160) { if (alphaSelect == 0) fil.add(f); }
					else if (collation >= 208) { if (alphaSelect == alphaChars.length + 1) fil.add(f); }
					else if (alphaSelect == collation + 1 - 160) fil.add(f); }
				filters = fil; }
			// unless the values are grouped alphabetically, sort them by value
			if (tag == DATE_TAG || alphaSelect != -1 ||
					minAlphaGroups[tag] <= 0 || minAlphaGroups[tag] > size + (extraFilter == null ? 0 : 1))
				Collections.sort(filters, fileTagSort.get(tag) == SORT_DESCENDING ? Collections.<Filter>reverseOrder() : null);
			else
			{	boolean[] alphaCapitals = new boolean[alphaChars.length + 2];
				for (int i = 0; i < size; ++i)
				{	int collation = filters.get(i).getCollation();
					if (collation < 160) alphaCapitals[0] = true;
					else if (collation >= 208) alphaCapitals[alphaChars.length + 1] = true;
					else alphaCapitals[collation + 1 - 160] = true; }
				alphaSelections = new ArrayList<Integer>();
				alphaNames = new ArrayList<String>();
				for (int i = 0; i < alphaCapitals.length; ++i)
					if (alphaCapitals[i])
					{	alphaSelections.add(i);
						if (i == 0) alphaNames.add("#");
						else if (i == alphaCapitals.length - 1) alphaNames.add("+");
						else alphaNames.add(Character.toString(alphaChars[i - 1])); }
				// if more than one category, or there is a [none of above] category,
				//   tack on a [showAll] as first item
				if (showExtras && (alphaSelections.size() > 1 ||
						alphaSelections.size() == 1 && extraFilter != null))
				{	alphaSelections.add(0, -2);
					alphaNames.add(0, "[showAll]"); } } }

		/**
		 * Children are the values, or the letter groups when grouping is on, followed by the extra
		 * filter, if any, at the index equal to their count.
		 */
		public Container<? extends Contained> get(int index)
		{	if (hidden) throw new ActionException(
				"LansaLor: ValueContainer contents hidden index out of bounds: " + index, ACTION_ERROR_720);
			if (alphaSelections == null)
			{	if (index == filters.size() && extraFilter != null)
					return new TagContainer(extraFilter.getName(), id + "$" + index,
						id, extraFilter, null, items, filterChain);
				Filter f = filters.get(index);
				TagContainer tc = new TagContainer(f.getName(), id + "$" + index,
					id, f, null, items, filterChain);
				tc.setUpnpClassDefault(this.upnpContentsDefaultClass);
				return tc; }
			else
			{	int n = alphaSelections.size();
				if (index == n && extraFilter != null)
					return new TagContainer(extraFilter.getName(), id + "$" + index,
						id, extraFilter, null, items, filterChain);
				if (alphaSelections.get(index) == -2)
					return new ShowAllValues(id + "$showav", id, items, filterChain,
						tag, filters, extraFilter);
				// Descending tags serve groups in reverse while [showAll] stays at index 0. For
				// selections [-2, 0, 3, 5], index 1 gives n2 = 4 − 1 − 0 = 3 (group 5) and index 3
				// gives n2 = 1 (group 0); for [0, 3, 5], index 0 gives 3 − 0 − 1 = 2.
				int n2 = fileTagSort.get(tag) == SORT_DESCENDING ?
					n - index - (alphaSelections.get(0) == -2 ? 0 : 1) : index;
				// The letter-group child keeps the full filter list plus its selection, so its
				// doPopulate only keeps that group's values and sorts them; it never has an extra
				// child.
				ValueContainer vc = new ValueContainer(alphaNames.get(n2), id + "$" + index,
					id, items, filterChain, tag, filters, null, alphaSelections.get(n2));
				vc.setUpnpClass(getUpnpClass());
				vc.setUpnpContentsDefaultClass(this.upnpContentsDefaultClass);
				return vc; } }

		public int size()
		{	if (hidden) return 0;
			int n = extraFilter == null ? 0 : 1;
			if (alphaSelections == null) return filters.size() + n;
			else return alphaSelections.size() + n; }

		public Contained childObject(String key) { return childContainer(key); }
		/**
		 * "showav" works even when no [showAll] entry is listed; other keys go through keyToIndex,
		 * and an index outside the children is reported as 701.
		 */
		public Container<? extends Contained> childContainer(String key)
		{	if ("showav".equals(key))
				return new ShowAllValues(id + "$" + key, id, items, filterChain, tag, filters, extraFilter);
			try { return get(keyToIndex(key, id)); }
			catch (IndexOutOfBoundsException exc)
			{	throw new ActionException("LansaLor: " + id + "$" + key + " isn't a valid object", ACTION_ERROR_701);}}

		public String getUpnpContentsDefaultClass() { return this.upnpContentsDefaultClass; }
		public void setUpnpContentsDefaultClass(String upnpContentsDefaultClass) { this.upnpContentsDefaultClass = upnpContentsDefaultClass; } }

	// AlbumView
	private class AlbumView implements ContainerView<Contained>
	{	private String id;
		private String parentID;
		private String title;
		private CompleteAlbum album;
		private boolean albumSetNoDisc;
		private ArrayList<ArtistItems> artists;

		public AlbumView(String id, String parentID, String title,
			CompleteAlbum album, boolean albumSetNoDisc)
		{	this.id = id;
			this.parentID = parentID;
			this.title = title;
			this.album = album;
			this.albumSetNoDisc = albumSetNoDisc; }

		/**
		 * Multi-disc layout: with 2 album-level entries and discs of 3 and 1, index 0 is the album
		 * header, 1–2 its entries, 3 the disc 1 header, 4–6 its entries, 7 the disc 2 header and 8
		 * its entry. Null discs are skipped; headers are ShowDisc with showExtras, else DiscItem.
		 */
		public Contained get(int index)
		{	if (album instanceof AlbumSet && ((AlbumSet) album).numDiscs() > 0 && !albumSetNoDisc)
			{	AlbumSet albumSet = (AlbumSet) album;
				if (album.size() > 0)
				{	if (index == 0)
						return showExtras ? new ShowDisc(album, id + "$showdisc0", id) :
							new DiscItem(album, id + "$" + index, id);
					else if (index - 1 < album.size())
						return album.get(index - 1).createContainerItem(id, index, null); }
				// The album-level block takes its entries plus a header slot, and no slots at all
				// when it is empty.
				int first = album.size() + (album.size() > 0 ? 1 : 0);
				for (int i = 1; i <= albumSet.numDiscs(); ++i)
				{	AlbumDisc albumDisc = albumSet.getDisc(i);
					if (albumDisc != null)
					{	if (index == first) return showExtras ?
							new ShowDisc(albumDisc, id + "$showdisc" + i, id) :
							new DiscItem(albumDisc, id + "$" + index, id);
						else if (index <= first + albumDisc.size())
							return albumDisc.get(index - first - 1).createContainerItem(id, index, null);
						first += albumDisc.size() + 1; } }
			throw new ActionException(
				"LansaLor: AlbumContainer index out of bounds: " + index,
					ACTION_ERROR_720); }
		else return album.get(index).createContainerItem(id, index, null); }

		/**
		 * Counts slots exactly as get lays them out, so the example above gives 2 + 1 + 4 + 2 = 9.
		 */
		public int size()
		{	if (album instanceof AlbumSet && ((AlbumSet) album).numDiscs() > 0 && !albumSetNoDisc)
			{	AlbumSet albumSet = (AlbumSet) album;
				int count = album.size() + (album.size() > 0 ? 1 : 0);
				for (int i = 1; i <= albumSet.numDiscs(); ++i)
				{	AlbumDisc albumDisc = albumSet.getDisc(i);
					if (albumDisc != null)
						count += albumDisc.size() + 1; }
				return count; }
			else return album.size(); }

		/**
		 * "showdisc0" shows the album-level entries and "showdisc<n>" disc n, which assumes an
		 * AlbumSet; a non-numeric suffix gives 701. The "?" keys return search containers limited
		 * to this album.
		 */
		public Contained childObject(String key)
		{	if (key.startsWith("showdisc"))
			{	int disc;
				try { disc = new Integer(key.substring(8)); }
				catch (NumberFormatException exc)
				{	throw new ActionException("LansaLor: incorrect format for object ID '" +
						id + "$" + key + "'", ACTION_ERROR_701); }
				if (disc == 0) return new ShowDisc(album, id + "$" + key, id);
				return new ShowDisc(((AlbumSet) album).getDisc(disc), id + "$" + key, id); }
			if ("?albums".equals(key))
			{	ArrayList<CompleteAlbum> l = new ArrayList<CompleteAlbum>();
				l.add(album);
				return new AlbumSearchContainer("Album search list", "$?albums", id, l); }
			if ("?items".equals(key))
				return new ItemSearchContainer("Item search list", "$?items", id, album.getAllItems(), null, true);
			if ("?playlists".equals(key))
				return new NullSearchContainer("Playlist search list", "$?playlists", id);
			if ("?artists".equals(key))
			{	this.populateArtists();
				return new ArtistSearchContainer("Artist search list", "$?artists", id, artists); }
			try { return get(keyToIndex(key, id)); }
			catch (IndexOutOfBoundsException exc)
			{	throw new ActionException("LansaLor: " + id + "$" + key + " isn't a valid object", ACTION_ERROR_701);}}

		public Container<? extends Contained> childContainer(String key)
		{	Contained obj = childObject(key);
			if (obj instanceof Container) return (Container<? extends Contained>) obj;
			else throw new ActionException("LansaLor: " + id + "$" + key + " isn't a valid container", ACTION_ERROR_710); }

		/**
		 * childCount comes from size(), so it includes the disc header entries.
		 */
		public void getDIDL(StringBuilder sb, String filter, String sort)
		{	append(sb, "<container id=\"", id, "\" parentID=\"", parentID);
			append(sb, "\" childCount=\"", Integer.toString(size()), "\" restricted=\"1\" searchable=\"1\">");
			writeAlbumDIDL(sb, filter, album);
			append(sb, "<upnp:class>object.container.album.musicAlbum</upnp:class></container>"); }

		/**
		 * Synchronized so the artist list is built once even when several artist searches arrive
		 * together.
		 */
		private synchronized void populateArtists()
		{	if (artists == null) artists = doPopulateArtists(album.getAllItems()); } }

	// AlbumContainer
	private class AlbumContainer extends Container<Contained>
	{	private boolean hidden;
		private AlbumView view;

		public AlbumContainer(CompleteAlbum album, String id, String parentID, boolean albumSetNoDisc)
		{	super(album instanceof AlbumSet && albumSetNoDisc ? "[no disc]" : album.getTitle(), id, parentID);
			view = new AlbumView(this.id, this.parentID, this.title, album, albumSetNoDisc); }

		/**
		 * Same hidden check as ValueContainer but for an "album." suffix, where i + 7 skips '$'
		 * and the six-character prefix; nothing else is prepared since the view reads the album
		 * directly.
		 */
		public synchronized void populate(boolean filtered)
		{	if (populated) return;
			if (filtered)
			{	int i = id.lastIndexOf('$');
				if (i != -1)
				{	String s = id.substring(i + 1);
					if (s.startsWith("album."))
						hidden = findContainer(parentID).isContentsHidden(id.substring(i + 7)); } }
			populated = true; }

		public Contained get(int index)
		{	if (hidden) throw new ActionException(
				"LansaLor: AlbumContainer contents hidden index out of bounds: " + index, ACTION_ERROR_720);
			return view.get(index); }
		public int size()
		{	if (hidden) return 0;
			return view.size(); }
		public Contained childObject(String key) { return view.childObject(key); }
		public Container<? extends Contained> childContainer(String key) { return view.childContainer(key); }
		public void getDIDL(StringBuilder sb, String filter, String sort) { view.getDIDL(sb, filter, sort); } }
}
