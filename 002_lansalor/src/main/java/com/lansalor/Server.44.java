package com.lansalor;
import java.text.MessageFormat;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;

import org.midaza.Component;
import org.midaza.Log;
import org.midaza.PropertyCallback;
import org.midaza.PropertyListener;
import org.solnonix.net.device.ActionError;

public class Server implements Component, PropertyCallback, PropertyListener
{
	/**
	 * 701 is used for unknown object IDs; 720 for indexes out of range and unsupported requests.
	 */
	private static final ActionError ACTION_ERROR_701 = new ActionError("No such object", 701);
	private static final ActionError ACTION_ERROR_720 = new ActionError("Cannot process the request", 720);

	private Log log;
	private ServerResourceBundle serverBundle;
	private boolean folderIndexArtwork;
	private boolean autoIndexArtwork;
	private int recentYearGroups;
	/**
	 * Millisecond precision is used only in the debug log lines.
	 */
	private DateTimeFormatter dateTimeFormat = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");

	// Remembers the last sort order so that sorting again with the same comparator is skipped
	private class ItemList extends ArrayList<Item>
	{
		private Comparator<Item> sortComparator;

		@Override
		public boolean add(Item item)
		{
			// Any added item drops the remembered comparator, so the next sortItems call sorts
			// again.
			if (sortComparator != null)
				sortComparator = null;
			return super.add(item);
		}

		public synchronized void sortItems(Comparator<Item> sortComparator)
		{
			// Comparators are compared by identity, so an equal but different instance still
			// causes a sort.
			if (sortComparator != this.sortComparator) {
				Collections.sort(this, sortComparator);
				this.sortComparator = sortComparator;
			}
		}

		public Item find(int n)
		{
			return get(n);
		}
	}

	// Remembers whether the albums are sorted in natural order or by a given comparator
	private class AlbumList extends ArrayList<Album>
	{
		private boolean sorted;
		private Comparator<Album> sortComparator;

		public AlbumList()
		{
		}

		public AlbumList(Collection<? extends Album> albums)
		{
			super(albums);
		}

		@Override
		public synchronized boolean add(Album album)
		{
			if (sorted)
				sorted = false;
			return super.add(album);
		}

		public synchronized void sortAlbums()
		{
			// The natural-order sort is skipped only when the list is unchanged and was last
			// sorted without a comparator.
			if (!sorted || (sortComparator != null)) {
				Collections.sort(this);
				sorted = true;
				sortComparator = null;
			}
		}

		public synchronized void sortAlbums(Comparator<Album> sortComparator)
		{
			// A null comparator gives natural order in Collections.sort, so it counts the same as
			// sortAlbums().
			if (!sorted || (sortComparator != this.sortComparator)) {
				Collections.sort(this, sortComparator);
				sorted = true;
				this.sortComparator = sortComparator;
			}
		}

		public Album find(int n)
		{
			return get(n);
		}
	}

	private class FilterChain
	{
		private ArrayList<Filter> filters;

		public FilterChain()
		{
			filters = new ArrayList<Filter>();
		}

		/**
		 * The new chain copies the given chain's filters and appends one, leaving the given chain
		 * unchanged.
		 */
		public FilterChain(FilterChain parallelFilters, Filter filter)
		{
			filters = new ArrayList<Filter>();
			filters.addAll(parallelFilters.filters);
			filters.add(filter);
		}

		/**
		 * True if any filter in the chain matches; an empty chain such as NULL_FILTER_CHAIN
		 * matches nothing.
		 */
		public boolean containsFilter(int i, IdentityString airplayer)
		{
			for (int index = 0; index < filters.size(); index++) {
				if (filters.get(index).matches(i, airplayer))
					return true;
			}
			return false;
		}

		/**
		 * Test if a particular item matches any of the filters in the chain
		 * @return true if it matches, false otherwise
		 */
		public boolean containsFilter(int i)
		{
			for (int index = 0; index < filters.size(); index++) {
				if (filters.get(index).matches(i))
					return true;
			}
			return false;
		}
	}

	private final NullFilter NULL_FILTER = new NullFilter();
	private final FilterChain NULL_FILTER_CHAIN = new FilterChain();
	private static class ActionException extends RuntimeException
	{
		private ActionError error;
		/**
		 * An exception built this way carries a null ActionError.
		 */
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
	private abstract class Contained implements Comparable<Contained>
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

		@Override
		public int compareTo(Contained other)
		{
			// Ordering is by title; a null other sorts after this one.
			return (other != null)? title.compareTo(other.title): -1;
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
		public Item getSortableItem()
		{
			// Containers have no sortable item; only overriding classes return one.
			throw new ActionException("LansaLor: getSortableItem not supported for container " + id, ACTION_ERROR_720);
		}

		abstract public void getDIDL(StringBuilder sb, String filter, String starting_index);
	}
	private interface ContainerView<T extends Contained>
	{
		T get(int n);
		int size();
		Contained childObject(String id);
		Container<? extends Contained> childContainer(String id);
	}
	private interface PictureInfo extends CacheEntry
	{
		String getMimeType();
		int getWidth();
		int getHeight();
		String getDLNAProfile();
	}
	private class ShowAllItems extends Container<Contained>
	{
		private ItemList items;
		private PictureInfo autoIndexArtInfo;

		public ShowAllItems(String id, String parentID, Container<? extends Contained> parent, ItemList items, PictureInfo autoIndexArtInfo)
		{
			super(">> " + serverBundle.getString("text.show_all"), id, parentID, parent);
			this.items = items;
			this.autoIndexArtInfo = autoIndexArtInfo;
		}

		@Override
		public Contained get(int n)
		{
			// The two children are fixed: 0 is the hide entry and 1 the full list. get and
			// childContainer must build the same IDs for them.
			if (n == 0)
				return new HideContents(id + "$hchide", id, id + "$hcilist", this);
			else if (n == 1)
				return new ItemListContainer(serverBundle.getString("text.view_all"), id + "$hcilist", id, this, items, -2, null);
			else
				throw new ActionException("LansaLor: ShowAllItems index out of bounds: " + n, ACTION_ERROR_720);
		}

		@Override
		public int size()
		{
			return 2;
		}

		@Override
		public Contained childObject(String id)
		{
			return childContainer(id);
		}

		@Override
		public Container<? extends Contained> childContainer(String id)
		{
			// The id received here is the suffix after "$", without this container's own ID.
			if ("hchide".equals(id))
				return new HideContents(this.id + "$" + id, this.id, this.id + "$hcilist", this);
			else if ("hcilist".equals(id))
				return new ItemListContainer(serverBundle.getString("text.view_all"), this.id + "$" + id, this.id, this, items, -2, null);
			else
				throw new ActionException("LansaLor: " + this.id + "$" + id + " isn't a valid object", ACTION_ERROR_701);
		}

		@Override
		protected void appendContainerDIDL(StringBuilder buffer, String filter, String starting_index)
		{
			PictureInfo artInfo = getIndexArtInfo();
			if (artInfo != null)
				addArtInfoURITag(buffer, artInfo, filter);
		}

		@Override
		protected PictureInfo findIndexArtInfo()
		{
			PictureInfo artInfo = null;
			if (folderIndexArtwork)
				artInfo = getFolderIndexArtwork(title.substring(3));
			// Automatic artwork is used only when folder artwork is off or finds nothing.
			if (artInfo == null)
				if (autoIndexArtwork)
					artInfo = autoIndexArtInfo;
			return artInfo;
		}
	}
	private class ShowAllFolders extends Container<Contained>
	{
		private int folderIndex;
		private ArrayList<Playlist> playlists;
		private ItemList items;
		private PictureInfo folderArtInfo;

		public ShowAllFolders(String id, String parentID, Container<? extends Contained> parent, int folderIndex, ArrayList<Playlist> playlists, ItemList items, PictureInfo folderArtInfo)
		{
			super(">> " + serverBundle.getString("text.show_all"), id, parentID, parent);
			this.folderIndex = folderIndex;
			this.playlists = playlists;
			this.items = items;
			this.folderArtInfo = folderArtInfo;
		}

		@Override
		public Contained get(int n)
		{
			if (n == 0)
				return new HideContents(id + "$hchide", id, id + "$hcflist", this);
			else if (n == 1)
				return new FolderContainer(serverBundle.getString("text.view_all"), id + "$hcflist", id, this, folderIndex, playlists, items, folderIndex, -2);
			else
				throw new ActionException("LansaLor: ShowAllFolders index out of bounds: " + n, ACTION_ERROR_720);
		}

		@Override
		public int size()
		{
			return 2;
		}

		@Override
		public Contained childObject(String id)
		{
			return childContainer(id);
		}

		@Override
		public Container<? extends Contained> childContainer(String id)
		{
			if ("hchide".equals(id))
				return new HideContents(this.id + "$" + id, this.id, this.id + "$hcflist", this);
			else if ("hcflist".equals(id))
				return new FolderContainer(serverBundle.getString("text.view_all"), this.id + "$" + id, this.id, this, folderIndex, playlists, items, folderIndex, -2);
			else
				throw new ActionException("LansaLor: " + this.id + "$" + id + " isn't a valid object", ACTION_ERROR_701);
		}

		@Override
		protected void appendContainerDIDL(StringBuilder buffer, String filter, String starting_index)
		{
			PictureInfo artInfo = getIndexArtInfo();
			if (artInfo != null)
				addArtInfoURITag(buffer, artInfo, filter);
		}

		@Override
		protected PictureInfo findIndexArtInfo()
		{
			PictureInfo artInfo = null;
			if (folderIndexArtwork)
				artInfo = getFolderIndexArtwork(title.substring(3));
			if (artInfo == null)
				if (autoIndexArtwork)
					artInfo = folderArtInfo;
			return artInfo;
		}
	}

	private class ShowTagView extends Container<Contained>
	{
		private String folderName;
		private ArrayList<Playlist> playlists;
		private ItemList items;

		public ShowTagView(String id, String parentID, Container<? extends Contained> parent, String folderName, ArrayList<Playlist> playlists, ItemList items)
		{
			super(">> " + serverBundle.getString("text.tag_view"), id, parentID, parent);
			this.folderName = folderName;
			this.playlists = playlists;
			this.items = items;
		}

		@Override
		public Contained get(int n)
		{
			if (n == 0)
				return new HideContents(id + "$hchide", id, id + "$hctags", this);
			else if (n == 1)
				return new TagContainer(folderName, id + "$hctags", id, this, NULL_FILTER, playlists, items, NULL_FILTER_CHAIN, null);
			else
				throw new ActionException("LansaLor: ShowTagView index out of bounds: " + n, ACTION_ERROR_720);
		}

		@Override
		public int size()
		{
			return 2;
		}

		@Override
		public Contained childObject(String id)
		{
			return childContainer(id);
		}

		@Override
		public Container<? extends Contained> childContainer(String id)
		{
			if ("hchide".equals(id))
				return new HideContents(this.id + "$" + id, this.id, this.id + "$hctags", this);
			else if ("hctags".equals(id))
				return new TagContainer(folderName, this.id + "$" + id, this.id, this, NULL_FILTER, playlists, items, NULL_FILTER_CHAIN, null);
			else
				throw new ActionException("LansaLor: " + this.id + "$" + id + " isn't a valid object", ACTION_ERROR_701);
		}

		@Override
		protected void appendContainerDIDL(StringBuilder buffer, String filter, String starting_index)
		{
			PictureInfo artInfo = getIndexArtInfo();
			if (artInfo != null)
				addArtInfoURITag(buffer, artInfo, filter);
		}

		@Override
		protected PictureInfo findIndexArtInfo()
		{
			// Unlike the other show-all views, there is no automatic artwork fallback.
			return folderIndexArtwork? getFolderIndexArtwork(title.substring(3)): null;
		}
	}

	private class AgeGroup
	{
		private String title;
		private ZonedDateTime startDateTime;
		private ZonedDateTime endDateTime;
		private long startTimeMillis;
		private long endTimeMillis;
		private int numItems;

		public AgeGroup(String title, ZonedDateTime startDateTime, ZonedDateTime endDateTime)
		{
			this.title = title;
			this.startDateTime = startDateTime;
			this.endDateTime = endDateTime;
			// A missing bound becomes 0, and whole seconds times 1000 drop any sub-second part.
			this.startTimeMillis = (startDateTime != null) ? startDateTime.toEpochSecond() * 1000 : 0;
			this.endTimeMillis = (endDateTime != null) ? endDateTime.toEpochSecond() * 1000 : 0;
		}

		public String getTitle()
		{
			return title;
		}
		public void addItem()
		{
			numItems++;
		}
		public void addItems(int count)
		{
			numItems += count;
		}
		public int itemCount()
		{
			return numItems;
		}
		public ZonedDateTime getStartDateTime()
		{
			return startDateTime;
		}
		
		/**
		 * The range is half-open, from start inclusive to end exclusive; an end of 0 means no
		 * upper bound.
		 */
		public boolean matches(long itemTimeMillis)
		{
			if (endTimeMillis > 0)
				return (itemTimeMillis >= startTimeMillis) && (itemTimeMillis < endTimeMillis);
			else
				return itemTimeMillis >= startTimeMillis;
		}
	}

	/*
	 * Collects item times and groups them into recent periods and years, with a filter for each group.
	 */
	private class AgeGroups
	{
		private ArrayList<AgeGroup> groups;
		private DateTimeFormatter yearFormat = DateTimeFormatter.ofPattern("yyyy");
		private ArrayList<Long> itemTimes = new ArrayList<Long>();
		private int numYearGroups;

		public String getTitle(int n)
		{
			return groups.get(n).getTitle();
		}

		/**
		 * Add an item time; the times are sorted when the filters are built.
		 * @param time Time of item in milliseconds since start of epoch
		 */
		public void addItemTime(Long time)
		{
			itemTimes.add(time);
		}

		/**
		 * Build the age groups from the item times
		 * @return a filter for each group, ending with a group for all items
		 */
		public synchronized AgeGroupFilter[] getFilters(LastItemsMap lastItemsMap)
		{
			groups = new ArrayList<AgeGroup>();
			// Truncating to the day makes the recent periods start at midnight, so "last day" runs
			// from the start of yesterday.
			ZonedDateTime now = ZonedDateTime.now().truncatedTo(ChronoUnit.DAYS);
			// Sorting ascending lets each group be counted by scanning down from the newest item.
			Collections.sort(itemTimes);
			int lastItemIndex = itemTimes.size() - 1;
			lastItemIndex = addGroup(serverBundle.getString("text.last_day"), now.minusDays(1), null, lastItemIndex);
			lastItemIndex = addGroup(serverBundle.getString("text.last_week"), now.minusWeeks(1), null, lastItemIndex);
			lastItemIndex = addGroup(serverBundle.getString("text.last_month"), now.minusMonths(1), null, lastItemIndex);
			lastItemIndex = addGroup(MessageFormat.format(serverBundle.getString("text.last_months"), 3), now.minusMonths(3), null, lastItemIndex);

			// Year groups count back from the start of next year over all items
			ZonedDateTime endDateTime = now.withDayOfMonth(1).withMonth(1).plusYears(1);
			// Year groups restart from the newest item, so they cover every item whatever the
			// recent groups took.
			lastItemIndex = itemTimes.size() - 1;
			while (lastItemIndex >= 0) {
				lastItemIndex = addYearGroup(endDateTime, lastItemIndex);
				ZonedDateTime startDateTime = groups.get(groups.size() - 1).getStartDateTime();
				log.debug("added year group: start=" + dateTimeFormat.format(startDateTime) + " end=" + dateTimeFormat.format(endDateTime));
				endDateTime = startDateTime;
			}

			// The final group has no bounds and matches every item time, so the last filter is
			// always "show all".
			groups.add(new AgeGroup(serverBundle.getString("text.show_all"), null, null));
			AgeGroupFilter[] filters = new AgeGroupFilter[groups.size()];
			for (int n = 0; n < filters.length; n++) {
				filters[n] = new AgeGroupFilter(n, lastItemsMap, groups.get(n));
			}
			return filters;
		}

		/**
		 * Add a recent group if it holds any items
		 * @return index of the newest item not in the group
		 */
		private int addGroup(String title, ZonedDateTime startDateTime, ZonedDateTime endDateTime, int lastItemIndex)
		{
			AgeGroup ageGroup = new AgeGroup(title, startDateTime, endDateTime);
			int firstItemIndex = addGroupItems(ageGroup, lastItemIndex);
			log.debug("addGroup: title=" + title + " start=" + dateTimeFormat.format(startDateTime) + ((endDateTime != null)? " end=" + dateTimeFormat.format(endDateTime): "") + " lastItem=" + lastItemIndex + " newLastItem=" + firstItemIndex);
			// The group is kept only if it reaches at least one item older than the previous
			// recent group. Its count holds only those extra items, since scanning resumes where
			// the newer group stopped.
			if (lastItemIndex > firstItemIndex)
				groups.add(ageGroup);
			return firstItemIndex;
		}

		/**
		 * Add the next year group ending at the given date, skipping empty years and
		 * joining all older years into the last allowed year group
		 * @return index of the newest item not in the group
		 */
		private int addYearGroup(ZonedDateTime startDateTime, int lastItemIndex)
		{
			log.debug("addYearGroup: endDateTime=" + dateTimeFormat.format(startDateTime) + " lastYearItem=" + lastItemIndex);
			ZonedDateTime endDateTime = startDateTime.minusYears(1);
			AgeGroup yearGroup = createYearGroup(endDateTime, startDateTime);
			int newLastItem = lastItemIndex;
			// Look for items starting the year before
			while (true) {
				lastItemIndex = addGroupItems(yearGroup, newLastItem);
				log.debug("addYearGroup: groupStartItem=" + newLastItem + " groupLastItem=" + lastItemIndex);
				// Once this is the last allowed year group, it widens back a year at a time and
				// keeps its count until every older item is in it. With recentYearGroups 3 and
				// items only in the current year, two years back and five years back, the groups
				// are those two years and then one joined group covering five to three years back.
				if (numYearGroups == recentYearGroups - 1) {
					// If we have not found all the items, switch to using a joined year group
					if (lastItemIndex >= 0) {
						endDateTime = endDateTime.minusYears(1);
						AgeGroup nextYearGroup = createYearGroup(endDateTime, startDateTime);
						nextYearGroup.addItems(yearGroup.itemCount());
						yearGroup = nextYearGroup;
						newLastItem = lastItemIndex;
					}
					else
						break;
				}
				else if (lastItemIndex == newLastItem) {
					endDateTime = endDateTime.minusYears(1);
					startDateTime = startDateTime.minusYears(1);
					yearGroup = createYearGroup(endDateTime, startDateTime);
				}
				else
					break;
			}

			log.debug("addYearGroup: adding group " + yearGroup.getTitle() + " itemCount=" + yearGroup.itemCount());
			groups.add(yearGroup);
			numYearGroups++;

			return lastItemIndex;
		}

		private AgeGroup createYearGroup(ZonedDateTime endDateTime, ZonedDateTime startDateTime)
		{
			// A one-year window is titled with its year; a wider window gets its first and last
			// year joined by a hyphen.
			String title = yearFormat.format(endDateTime);
			ZonedDateTime year = startDateTime.minusYears(1);
			if (year.isAfter(endDateTime))
				title += "-" + yearFormat.format(year);
			return new AgeGroup(title, endDateTime, startDateTime);
		}

		/**
		 * itemTimes must be sorted ascending. The scan stops at the first item outside the group
		 * and returns its index, or -1 when all remaining items matched.
		 */
		private int addGroupItems(AgeGroup ageGroup, int lastItemIndex)
		{
			// Scan items latest to oldest
			int n = lastItemIndex;
			while ((n >= 0) && ageGroup.matches(itemTimes.get(n))) {
				ageGroup.addItem();
				n--;
			}
			return n;
		}
	}

	// Tag view container for a filter applied to the parent's playlists and items
	private class TagContainer extends Container<Contained>
	{
		protected Filter filter;
		private ArrayList<Playlist> parentPlaylists;
		private ItemList parentItems;
		private FilterChain parentFilterChain;
		private ArrayList<Item> playlistItems;
		String[] idComp;
		int n;
		String[] idCompParent;
		int np;
		private ItemList items;
		private AlbumList albums;
		private ArrayList<Playlist> playlists;
		private ItemList nonAlbumItems;
		private ItemList untagged = new ItemList();
		private FilterChain filterChain;
		private ArrayList<String> tagNames;
		int[] tagTotals;
		int[] valueSetSize;
		private int numTagNames;
		private int indexRecentlyAddedItems;
		private int indexRecentlyPlayedItems;
		private int indexListViewAlbums;
		private ContainerView<? extends Contained> view;
		private int itemsAlbums;
		private int untaggedSelection;
		private int itemsIndex = -1;
		private int albumsIndex = -1;
		private int playlistsIndex = -1;
		private int untaggedIndex = -1;
		private int folderIndex = -1;
		private int indexTag = -1;
		private boolean hidden;
		private String artistRole;
		private long lastAddedModifiedTime;
		private long lastPlayedModifiedTime;

		public TagContainer(String title, String id, String parentID, Container<? extends Contained> parent, Filter filter, ArrayList<Playlist> playlists, ItemList items, FilterChain filterChain, ArrayList<Item> playlistItems)
		{
			super(title, id, parentID, parent);
			this.filter = filter;
			this.parentPlaylists = playlists;
			this.parentItems = items;
			this.parentFilterChain = filterChain;
			this.playlistItems = playlistItems;
			idComp = idSplit(id);
			// n is the index of the last ID component; np is the same for the parent ID.
			n = idComp.length - 1;
			idCompParent = idSplit(parentID);
			np = idCompParent.length - 1;
		}

		@Override
		public synchronized void populate(boolean deep)
		{
			if (!populated) {
				// When the last ID component is "$hctags", a deep populate takes the hidden state
				// from the parent.
				if (deep && "$hctags".equals(idComp[n]))
					hidden = isContentsHidden(parentID);
				if (!hidden)
					doPopulate();
				// Marked populated even when hidden, so a hidden view is not populated again on
				// later calls.
				setPopulated();
			}
		}
	}
}
