/*
 * Holds the server's media-library sorting and filtering types: comparators that order items,
 * filters that decide which items pass, and simple DIDL-producing container entries. Items live in
 * ItemList, which remembers the comparator it last sorted with so a repeated sort with the same
 * instance does no work. The album, folder and item-list comparators share the sort configuration
 * fields at the end of the class, and every text comparison goes through IdentityString, choosing
 * numeric or alphabetical order from the shared numericSort flag. Filter subclasses answer accept
 * for an item and matches for a tag, and FilterChain collects them along a path so callers can ask
 * whether a tag or tag value is already filtered.
 */
package com.lansalor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.midaza.Component;
import org.midaza.Log;
import org.midaza.PropertyCallback;
import org.midaza.PropertyListener;
import org.solnonix.net.device.ActionError;

@SuppressWarnings("serial")
public class Server implements Component, PropertyCallback, PropertyListener
{
	/**
	 * An item list that records which comparator instance last sorted it, so callers can ask for a
	 * sort cheaply before each use.
	 */
	private class ItemList extends ArrayList<Item>
	{
		private Comparator<Item> sortComparator; 
		
		@Override
		public boolean add(Item item)
		{
			// An appended item may be out of order, so the recorded comparator is cleared and the
			// next sortItems call sorts again whatever comparator it gets.
			if (sortComparator != null)
				sortComparator = null;
			return super.add(item);
		}
		
		public void sortItems(Comparator<Item> comparator)
		{
			// Compares by reference: sortItems(c) twice sorts once, but add then sortItems(c)
			// sorts again; changing numericSort or the sort tag arrays does not trigger a new sort
			// on its own.
			if (comparator != sortComparator)
			{
				Collections.sort(this, comparator);
				// Recorded only after Collections.sort returns, so if a comparator throws, the
				// list stays marked as unsorted.
				sortComparator = comparator;
			}
		}
		
		/**
		 * The key is used as a list position, so an out-of-range key throws
		 * IndexOutOfBoundsException.
		 */
		public Item find(int key)
		{
			return get(key);
		}
	}

	/**
	 * Text value used for sorting and filtering; every comparator here picks compareNumeric or
	 * compareAlpha according to numericSort.
	 */
	private interface IdentityString
	{
		byte[] getBytes();

		int getKey();

		boolean equalsValue(IdentityString other);

		boolean compareEqual(byte[] bytes);

		int compareAlpha(IdentityString other);

		int compareNumeric(IdentityString other);

		int getCollation();
	}

	/**
	 * Orders by album, then track number, then title, then cache location, then groups before
	 * audio items at the same location.
	 */
	private class AlbumItemsComparator implements Comparator<Item>
	{
		@Override
		public int compare(Item arg0, Item arg1)
		{
			if (arg0 == null || arg1 == null)
				throw new NullPointerException("can't compare null");
			if (arg0.equals(arg1))
				return 0;
			CompleteAlbum album0 = arg0.getCompleteAlbum();
			CompleteAlbum album1 = arg1.getCompleteAlbum();
			// Album objects are compared by reference first, so both null or the same album goes
			// straight to the track number; an item with an album sorts before one without.
			if (album0 != album1)
			{
				if (album0 != null)
				{
					if (album1 == null)
						return -1;
					int result = album0.compareTo(album1);
					if (result != 0)
						return result;
				}
				else if (album1 != null)
					return 1;
			}
			// Difference of track numbers, e.g. tracks 3 and 5 give -2, so track 3 comes first.
			int trackDiff = arg0.getTrackNumber() - arg1.getTrackNumber();
			if (trackDiff != 0)
				return trackDiff;
			IdentityString title0 = arg0.getIdentityTitle();
			IdentityString title1 = arg1.getIdentityTitle();
			// Titles follow the same rule as albums: a present title sorts before a missing one.
			if (title0 != null)
			{
				if (title1 == null)
					return -1;
				int result = numericSort ? title0.compareNumeric(title1)
						: title0.compareAlpha(title1);
				if (result != 0)
					return result;
			}
			else if (title1 != null)
				return 1;
			// Cache locations ordered ascending, e.g. 7 against 2 returns 5.
			int location0 = arg0.getCacheLocation();
			int location1 = arg1.getCacheLocation();
			if (location0 != location1)
				return (int) ((long) location0 - location1);
			// at the same cache location, a group sorts before an audio item
			if (arg0 instanceof Group && arg1 instanceof AudioItem)
				return -1;
			if (arg0 instanceof AudioItem && arg1 instanceof Group)
				return 1;
			// Reached only when every key ties; returning 0 lets the stable Collections.sort keep
			// the two items in their current order.
			log.error("LansaLor internal error: album items comparison failed for "
					+ arg0 + " and " + arg1 + ", item1 title: " + arg0.getTitle());
			return 0;
		}
	}

	/**
	 * Walks folderSortTags in order and lets the first non-zero tag comparison decide. Example:
	 * tags ALBUM then TRACKNUMBER with directions '+' and '-', same album, tracks 2 and 5: -3 is
	 * negated to 3, so track 5 sorts first.
	 */
	private class FolderItemsComparator implements Comparator<Item>
	{
		@Override
		public int compare(Item arg0, Item arg1)
		{
			if (arg0 == null || arg1 == null)
				throw new NullPointerException("can't compare null");
			if (arg0.equals(arg1))
				return 0;
			int result;
			// Needs folderSortTags to be set and folderSortDirection to hold an entry for each tag
			// index.
			for (int i = 0; i < folderSortTags.length; i++)
				if ((result = compareTag(arg0, arg1, folderSortTags[i])) != 0)
					return folderSortDirection[i] != SORT_DESCENDING ? result
							: -result;
			// When every configured tag ties, ALL_ITEMS_COMPARATOR breaks the tie; a 0 from it is
			// logged as a failure.
			result = ALL_ITEMS_COMPARATOR.compare(arg0, arg1);
			if (result == 0)
				log.error("LansaLor internal error: folder comparison failed for "
						+ arg0 + " and " + arg1);
			return result;
		}

		/**
		 * Maps a tag id to its accessor; a tag matching none of the known fields is compared by
		 * the item's first value for that tag.
		 */
		private int compareTag(Item item1, Item item2, int sortTag)
		{
			if (sortTag == TITLE_TAG)
			{
				IdentityString v1 = item1.getIdentityTitle();
				IdentityString v2 = item2.getIdentityTitle();
				return compareValue(v1, v2);
			}
			else if (sortTag == ALBUM_TAG)
				return compareValue(item1.getAlbumTitle(), item2.getAlbumTitle());
			else if (sortTag == GROUP_TAG)
				return compareValue(item1.getGroupTitle(), item2.getGroupTitle());
			else if (sortTag == DISCNUMBER_TAG)
				return item1.getDiscNum() - item2.getDiscNum();
			else if (sortTag == TRACKNUMBER_TAG)
				return item1.getTrackNum() - item2.getTrackNum();
			else if (sortTag == DISCSUBTITLE_TAG)
			{
				IdentityString v1 = item1.getDiscSubtitle();
				IdentityString v2 = item2.getDiscSubtitle();
				return compareValue(v1, v2);
			}
			else if (sortTag == ALBUMARTIST_TAG)
			{
				IdentityString v1 = item1.getAlbumArtist();
				IdentityString v2 = item2.getAlbumArtist();
				return compareValue(v1, v2);
			}
			else
				return compareValue(item1.getFirstValue(sortTag),
						item2.getFirstValue(sortTag));
		}

		/**
		 * Present values sort before null ones and two nulls tie, so items missing a tag go to the
		 * end in ascending order.
		 */
		private int compareValue(IdentityString value1, IdentityString value2)
		{
			if (value1 != null)
			{
				if (value2 != null)
					return numericSort ? value1.compareNumeric(value2) : value1
							.compareAlpha(value2);
				else
					return -1;
			}
			else if (value2 != null)
				return 1;
			else
				return 0;
		}
	}

	/**
	 * Same scheme as the folder comparator but driven by itemSortTags; when that array is null,
	 * ordering falls straight to ALL_ITEMS_COMPARATOR.
	 */
	private class ItemListComparator implements Comparator<Item>
	{
		@Override
		public int compare(Item arg0, Item arg1)
		{
			if (arg0 == null || arg1 == null)
				throw new NullPointerException("can't compare null");
			if (arg0.equals(arg1))
				return 0;
			int result;
			if (itemSortTags != null)
				for (int i = 0; i < itemSortTags.length; i++)
					if ((result = compareTag(arg0, arg1, itemSortTags[i])) != 0)
						return itemSortDirection[i] != SORT_DESCENDING ? result
								: -result;
			result = ALL_ITEMS_COMPARATOR.compare(arg0, arg1);
			if (result == 0)
				log.error("LansaLor internal error: item list comparison failed for "
						+ arg0 + " and " + arg1);
			return result;
		}

		private int compareTag(Item item1, Item item2, int sortTag)
		{
			if (sortTag == TITLE_TAG)
			{
				IdentityString v1 = item1.getIdentityTitle();
				IdentityString v2 = item2.getIdentityTitle();
				return compareValue(v1, v2);
			}
			else if (sortTag == ALBUM_TAG)
				return compareValue(item1.getAlbumTitle(), item2.getAlbumTitle());
			else if (sortTag == GROUP_TAG)
				return compareValue(item1.getGroupTitle(), item2.getGroupTitle());
			else if (sortTag == DISCNUMBER_TAG)
				return item1.getDiscNum() - item2.getDiscNum();
			else if (sortTag == TRACKNUMBER_TAG)
				return item1.getTrackNum() - item2.getTrackNum();
			else if (sortTag == DISCSUBTITLE_TAG)
			{
				IdentityString v1 = item1.getDiscSubtitle();
				IdentityString v2 = item2.getDiscSubtitle();
				return compareValue(v1, v2);
			}
			else if (sortTag == ALBUMARTIST_TAG)
			{
				IdentityString v1 = item1.getAlbumArtist();
				IdentityString v2 = item2.getAlbumArtist();
				return compareValue(v1, v2);
			}
			else
				return compareValue(item1.getFirstValue(sortTag),
						item2.getFirstValue(sortTag));
		}

		private int compareValue(IdentityString value1, IdentityString value2)
		{
			if (value1 != null)
			{
				if (value2 != null)
					return numericSort ? value1.compareNumeric(value2) : value1
							.compareAlpha(value2);
				else
					return -1;
			}
			else if (value2 != null)
				return 1;
			else
				return 0;
		}
	}

	/**
	 * Lets an Item comparator order Contained entries through getSortableItem; with the base
	 * getSortableItem, sorting a list that holds a container throws ActionException with error
	 * 720.
	 */
	private class SortableItemComparator implements Comparator<Contained>
	{
		private Comparator<Item> itemComparator;

		public SortableItemComparator(Comparator<Item> comparator)
		{
			itemComparator = comparator;
		}

		@Override
		public int compare(Contained arg0, Contained arg1)
		{
			return itemComparator.compare(arg0.getSortableItem(), arg1
					.getSortableItem());
		}
	}

	/**
	 * Groups items under one artist value; instances order by that value using the numericSort
	 * choice.
	 */
	private class ArtistItems implements Comparable<ArtistItems>
	{
		private IdentityString artistValue;
		private ItemList items = new ItemList();

		public ArtistItems(IdentityString value)
		{
			artistValue = value;
		}

		@Override
		public int compareTo(ArtistItems arg0)
		{
			if (arg0 != null)
				return numericSort ? artistValue.compareNumeric(arg0.artistValue)
						: artistValue.compareAlpha(arg0.artistValue);
			else
				throw new NullPointerException("can't compare null");
		}

		/**
		 * Overloads rather than overrides equals(Object), so collections and equals(Object) calls
		 * still use identity.
		 */
		public boolean equals(ArtistItems items)
		{
			return artistValue.equals(items.artistValue);
		}

		public IdentityString getArtistValue()
		{
			return artistValue;
		}

		public ItemList getItems()
		{
			return items;
		}

		public int getKey()
		{
			return artistValue.getKey();
		}
	}

	/**
	 * Base filter: tag and indexValue select items, while sortValue orders filters and may differ
	 * from the index value.
	 */
	private abstract class Filter implements Comparable<Filter>
	{
		protected IdentityString indexValue;
		protected IdentityString sortValue;
		protected int tag;
		protected String name;
		private boolean sortValueError;

		@Override
		public abstract int compareTo(Filter arg0);

		public abstract String getName();

		public abstract boolean accept(Item item);

		public abstract boolean matches(int tag, IdentityString indexValue);

		public abstract boolean matches(int tag);

		public void setName(String name)
		{
			this.name = name;
		}

		public IdentityString getSortValue()
		{
			return sortValue;
		}

		/**
		 * Allows one replacement of the sort value. Example: index A, sort A; set B gives sort B;
		 * set C logs a warning, resets to A and latches the error, and later calls are ignored.
		 * Passing the current instance does nothing.
		 */
		public void setSortValue(IdentityString value)
		{
			if (sortValue != value && !sortValueError)
			{
				if (sortValue == indexValue)
					sortValue = value;
				else
				{
					log.warning("Warning: sort value conflict for filter "
							+ getName());
					sortValue = indexValue;
					sortValueError = true;
				}
			}
		}

		/**
		 * Collation comes from the sort value, so sortValue must be non-null here.
		 */
		public int getCollation()
		{
			return sortValue.getCollation();
		}
	}

	/**
	 * Accepts items that carry indexValue under tag.
	 */
	private class ItemFilter extends Filter
	{
		public ItemFilter(int tag, IdentityString index, IdentityString sort)
		{
			this.tag = tag;
			indexValue = index;
			sortValue = sort;
		}

		/**
		 * Values are compared by reference, not by content.
		 */
		public boolean equals(Filter filter)
		{
			return filter instanceof ItemFilter && tag == filter.tag
					&& indexValue == filter.indexValue
					&& sortValue == filter.sortValue;
		}

		@Override
		public int compareTo(Filter arg0)
		{
			if (arg0 == null)
				throw new NullPointerException("can't compare null");
			else if (equals(arg0))
				return 0;
			else if (arg0 instanceof ItemFilter)
			{
				int i;
				// Orders by tag, then sort value, then index value. Two distinct filters that tie
				// on all three throw ComparisonException rather than return 0; filters of
				// different classes order by class name.
				if (tag != arg0.tag)
					return tag - arg0.tag;
				else if ((i = numericSort ? sortValue.compareNumeric(arg0.sortValue)
						: sortValue.compareAlpha(arg0.sortValue)) != 0)
					return i;
				else if ((i = numericSort ? indexValue
						.compareNumeric(arg0.indexValue) : indexValue
						.compareAlpha(arg0.indexValue)) != 0)
					return i;
				else
					throw new ComparisonException(
							"LansaLor internal error: comparison failed for filters "
									+ getName() + " and " + arg0.getName());
			}
			else
				return getClass().getName().compareTo(arg0.getClass().getName());
		}

		@Override
		public String getName()
		{
			return name != null ? name : indexValue.toString();
		}

		@Override
		public boolean accept(Item item)
		{
			return item.hasIndexTag(tag, indexValue);
		}

		@Override
		public boolean matches(int tag, IdentityString indexValue)
		{
			// Matches only the same IdentityString instance for the same tag.
			return this.tag == tag && this.indexValue == indexValue;
		}

		@Override
		public boolean matches(int tag)
		{
			return this.tag == tag;
		}

		public int getKey()
		{
			return indexValue.getKey();
		}
	}

	/**
	 * Accepts every item and matches no tag, so it never marks a tag as filtered in a FilterChain.
	 */
	private class NullFilter extends Filter
	{
		private NullFilter()
		{
		}

		public boolean equals(Filter filter)
		{
			return filter instanceof NullFilter;
		}

		@Override
		public int compareTo(Filter arg0)
		{
			if (arg0 == null)
				throw new NullPointerException("can't compare null");
			else if (equals(arg0))
				return 0;
			else
				return getClass().getName().compareTo(arg0.getClass().getName());
		}

		@Override
		public String getName()
		{
			return name != null ? name : "(null)";
		}

		@Override
		public boolean accept(Item item)
		{
			return true;
		}

		@Override
		public boolean matches(int tag, IdentityString indexValue)
		{
			return false;
		}

		@Override
		public boolean matches(int tag)
		{
			return false;
		}
	}

	/**
	 * Accepts only items that have no value at all for its tag.
	 */
	private class UnknownFilter extends Filter
	{
		public UnknownFilter(int tag)
		{
			this.tag = tag;
		}

		public boolean equals(Filter filter)
		{
			return filter instanceof UnknownFilter && tag == filter.tag;
		}

		@Override
		public int compareTo(Filter arg0)
		{
			if (arg0 == null)
				throw new NullPointerException("can't compare null");
			else if (equals(arg0))
				return 0;
			else if (arg0 instanceof UnknownFilter)
				return tag - arg0.tag;
			else
				return getClass().getName().compareTo(arg0.getClass().getName());
		}

		@Override
		public String getName()
		{
			return name != null ? name : "[unknown]";
		}

		@Override
		public boolean accept(Item item)
		{
			return !item.hasTag(tag);
		}

		@Override
		public boolean matches(int tag, IdentityString indexValue)
		{
			return false;
		}

		@Override
		public boolean matches(int tag)
		{
			return false;
		}
	}

	/**
	 * Copies tag and index value from the given filter and rejects the items that filter's index
	 * value would select; it matches no tag.
	 */
	private class ExclusionFilter extends Filter
	{
		public ExclusionFilter(Filter filter)
		{
			this.tag = filter.tag;
			this.indexValue = filter.indexValue;
		}

		public boolean equals(Filter filter)
		{
			return filter instanceof ExclusionFilter && tag == filter.tag
					&& indexValue == filter.indexValue;
		}

		@Override
		public int compareTo(Filter arg0)
		{
			if (arg0 == null)
				throw new NullPointerException("can't compare null");
			else if (equals(arg0))
				return 0;
			else if (arg0 instanceof ExclusionFilter)
			{
				int i;
				// Same ordering as ItemFilter but without the sort value step.
				if (tag != arg0.tag)
					return tag - arg0.tag;
				else if ((i = numericSort ? indexValue
						.compareNumeric(arg0.indexValue) : indexValue
						.compareAlpha(arg0.indexValue)) != 0)
					return i;
				else
					throw new ComparisonException(
							"LansaLor internal error: comparison failed for filters "
									+ getName() + " and " + arg0.getName());
			}
			else
				return getClass().getName().compareTo(arg0.getClass().getName());
		}

		@Override
		public String getName()
		{
			return name != null ? name : "!" + indexValue.toString();
		}

		@Override
		public boolean accept(Item item)
		{
			return !item.hasIndexTag(tag, indexValue);
		}

		@Override
		public boolean matches(int tag, IdentityString indexValue)
		{
			return false;
		}

		@Override
		public boolean matches(int tag)
		{
			return false;
		}
	}

	private class FilterList extends Filter
	{
		private ArrayList<Filter> filters = new ArrayList<Filter>();

		private FilterList()
		{
		}

		/**
		 * Equal only to a FilterList of the same length whose members are equal position by
		 * position.
		 */
		public boolean equals(Filter filter)
		{
			if (filter instanceof FilterList
					&& filters.size() == ((FilterList) filter).filters.size())
			{
				for (int i = 0; i < filters.size(); i++)
					if (!filters.get(i).equals(
							((FilterList) filter).filters.get(i)))
						return false;
				return true;
			}
			return false;
		}

		@Override
		public int compareTo(Filter arg0)
		{
			if (arg0 == null)
				throw new NullPointerException("can't compare null");
			else if (equals(arg0))
				return 0;
			else if (arg0 instanceof FilterList)
			{
				// Lexicographic order: the first differing member decides; with an equal prefix,
				// the longer list sorts after, e.g. [A,B] vs [A] gives 1 and [A] vs [A,B] gives
				// -1.
				for (int i = 0; i < filters.size(); i++)
					if (i >= ((FilterList) arg0).filters.size())
						return 1;
					else
					{
						int j = filters.get(i).compareTo(
								((FilterList) arg0).filters.get(i));
						if (j != 0)
							return j;
					}
				return filters.size() < ((FilterList) arg0).filters.size() ? -1
						: 0;
			}
			else
				return getClass().getName().compareTo(arg0.getClass().getName());
		}

		@Override
		public String getName()
		{
			return name != null ? name : "(filter list)";
		}

		/**
		 * Logical AND of the members; an empty list accepts every item.
		 */
		@Override
		public boolean accept(Item item)
		{
			for (int i = 0; i < filters.size(); i++)
				if (!filters.get(i).accept(item))
					return false;
			return true;
		}

		/**
		 * Logical OR: any member matching the tag and value counts.
		 */
		@Override
		public boolean matches(int tag, IdentityString indexValue)
		{
			for (int i = 0; i < filters.size(); i++)
				if (filters.get(i).matches(tag, indexValue))
					return true;
			return false;
		}

		@Override
		public boolean matches(int tag)
		{
			for (int i = 0; i < filters.size(); i++)
				if (filters.get(i).matches(tag))
					return true;
			return false;
		}

		public void addFilter(Filter filter)
		{
			filters.add(filter);
		}
	}

	/**
	 * Ordered path of filters; the two-argument constructor copies the parent chain before
	 * appending, so the parent stays unchanged.
	 */
	private class FilterChain
	{
		private ArrayList<Filter> filters = new ArrayList<Filter>();

		public FilterChain()
		{
		}

		public FilterChain(FilterChain chain, Filter filter)
		{
			filters.addAll(chain.filters);
			filters.add(filter);
		}

		public boolean containsFilter(int tag, IdentityString indexValue)
		{
			for (int i = 0; i < filters.size(); i++)
				if (filters.get(i).matches(tag, indexValue))
					return true;
			return false;
		}

		public boolean containsFilter(int tag)
		{
			for (int i = 0; i < filters.size(); i++)
				if (filters.get(i).matches(tag))
					return true;
			return false;
		}
	}

	/**
	 * Carries an ActionError for the caller to report; the message-only constructor leaves it
	 * null.
	 */
	private static class ActionException extends RuntimeException
	{
		private ActionError error;
		
		public ActionException(String message, ActionError error)
		{
			super(message);
			this.error = error;
		}
		
		public ActionException(String message)
		{
			super(message);
		}
		
		public ActionError getError()
		{
			return error;
		}
	}

	private static class StoppingException extends RuntimeException
	{
		public StoppingException(String message)
		{
			super(message);
		}
	}

	private static class ComparisonException extends RuntimeException
	{
		public ComparisonException(String message)
		{
			super(message);
		}
	}

	/**
	 * Checked exception that wraps a runtime failure raised while creating a path.
	 */
	public static class CreatePathException extends Exception
	{
		public CreatePathException(RuntimeException cause)
		{
			super(cause);
		}
	}

	/**
	 * Entry with title, id and parent id; getParent looks up the parent through findContainer on
	 * each call instead of holding a reference.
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

		public abstract void getDIDL(StringBuilder sb, String filter,
				String clientIP);

		/**
		 * Containers cannot be sorted as items, so this reports action error 720.
		 */
		public Item getSortableItem()
		{
			throw new ActionException(
					"LansaLor: getSortableItem not supported for container " + id,
					ACTION_ERROR_720);
		}
	}

	private class ContainerItem extends Contained
	{
		public ContainerItem(String title, String id, String parentID)
		{
			super(title, id, parentID);
		}

		/**
		 * Writes a minimal restricted item element; only the title goes through xmlEscape, and the
		 * output does not depend on filter or clientIP.
		 */
		@Override
		public void getDIDL(StringBuilder sb, String filter, String clientIP)
		{
			append(sb, "<item id=\"", id, "\" parentID=\"",
					parentID, "\" restricted=\"1\">");
			append(sb, "<dc:title>", xmlEscape(title), "</dc:title>");
			append(sb, "<upnp:class>object.item</upnp:class></item>");
		}
	}

	/**
	 * A direction entry equal to '-' reverses that tag's comparison; any other character keeps
	 * ascending order.
	 */
	private static final Character SORT_DESCENDING = '-';
	
	public static final ActionError ACTION_ERROR_720 = new ActionError("Cannot process the request",
			720);

	private final AllItemsComparator ALL_ITEMS_COMPARATOR = new AllItemsComparator();

	/**
	 * Tag ids that compareTag tests with ==; a sort tag equal to none of them is compared through
	 * getFirstValue.
	 */
	private int ALBUMARTIST_TAG;
	private int TITLE_TAG;
	private int ALBUM_TAG;
	private int GROUP_TAG;
	private int TRACKNUMBER_TAG;
	private int DISCNUMBER_TAG;
	private int DISCSUBTITLE_TAG;

	private Log log;

	/**
	 * Parallel arrays: direction entry i applies to sort tag i.
	 */
	private int[] folderSortTags;
	private char[] folderSortDirection;
	private int[] itemSortTags;
	private char[] itemSortDirection;
	/**
	 * Chooses compareNumeric over compareAlpha in every comparator and filter ordering here.
	 */
	private boolean numericSort;
}
