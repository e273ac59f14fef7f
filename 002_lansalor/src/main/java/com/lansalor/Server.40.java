package com.lansalor;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Map;

import org.midaza.Component;
import org.midaza.Log;
import org.midaza.PropertyCallback;
import org.midaza.PropertyListener;

public class Server implements Component, PropertyCallback, PropertyListener
{
	private static final Character SORT_DESCENDING = '-';

	private final AllItemsComparator ALL_ITEMS_COMPARATOR = new AllItemsComparator();
	private int DATE_TAG;
	private int ALBUMARTIST_TAG;

	private int TITLE_TAG;
	private int ALBUM_TAG;
	private int GROUP_TAG;
	private int TRACKNUMBER_TAG;
	private int DISCNUMBER_TAG;
	private int DISCSUBTITLE_TAG;
	private int COMMENT_TAG;
	private int INFOFILE_PROPERTY;

	private IdentityString ALBUMARTIST_ERROR;

	private Log log;

	private ArrayList<String> itemTagNames;

	private int[] folderSortTags;
	private char[] folderSortDirection;
	private int[] itemSortTags;
	private char[] itemSortDirection;

	private Map<CompleteAlbum,Integer> albumInfoFileLocations;
	private Map<CompleteAlbum,Integer> albumFolderInfoFileLocations;

	private boolean enableInfoFile;

	private class ItemList extends ArrayList<Item>
	{

		private Comparator<Item> sortComparator;

		/**
		 * Any add invalidates the remembered sort, so the next sortItems call sorts again.
		 */
		public boolean add(Item item)
		{
			if (sortComparator != null) {
				sortComparator = null;
			}
			return super.add(item);
		}

		/**
		 * Sorting is skipped when this same comparator instance produced the current order.
		 */
		public synchronized void sortItems(Comparator<Item> comparator)
		{
			if (comparator != sortComparator) {
				Collections.sort(this, comparator);
				sortComparator = comparator;
			}
		}

		public Item find(int start)
		{
			return get(start);
		}

	}

	private static class ComparisonException extends RuntimeException
	{
		public ComparisonException(String message)
		{
			super(message);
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

		public int compareTo(Contained other)
		{
			// A null other makes this one sort first.
			return other != null ? title.compareTo(other.title) : -1;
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
			throw new ActionException(
					"LansaLor: getSortableItem not supported for container " + id,
					ACTION_ERROR_720);
		}

		public abstract void getDIDL(StringBuilder result, String requestedList, String subfilter);

	}

	private interface PictureInfo extends CacheEntry
	{
		public String getMimeType();

		public int getWidth();

		public int getHeight();

		public String getDLNAProfile();
	}

	private interface IdentityString
	{
		public byte[] getBytes();

		public int getKey();

		public boolean equalsValue(IdentityString other);

		public boolean compareEqual(byte[] otherValue);

		public int compareNumeric(IdentityString other);

		public int getCollation();

		public IdentityString getIndexValue();

		public IdentityString getDisplayValue();

		public IdentityString getSortValue();

		public IdentityString getValueCustom(int tag);
	}

	private class AlbumSet extends CompleteAlbum
	{
		private ArrayList<AlbumDisc> discs;
		private short singleDisc;
		private boolean part;

		public AlbumSet(IdentityString title)
		{
			super(title);
			// -1 marks that no single disc has been set.
			singleDisc = -1;
		}

		/**
		 * Counts the set's own items plus those of every disc present; null gaps left by addDisc
		 * are skipped.
		 */
		public int totalSize()
		{
			AlbumDisc disc;
			int result = size();

			if (discs != null) {
				for (int i = 0; i < discs.size(); i++) {
					disc = discs.get(i);
					if (disc != null) {
						result += disc.size();
					}
				}
			}

			return result;
		}

		/**
		 * Without discs the set's own list is returned; otherwise a new list holds the set's items
		 * followed by each disc's items in disc order.
		 */
		public ItemList getAllItems()
		{
			AlbumDisc disc;

			if (discs != null) {
				ItemList allItems = new ItemList();
				allItems.addAll(getItems());
				for (int i = 0; i < discs.size(); i++) {
					disc = discs.get(i);
					if (disc != null) {
						allItems.addAll(disc.getItems());
					}
				}
				return allItems;
			}
			else {
				return getItems();
			}
		}

		protected boolean compareArtistValues(IdentityString value)
		{
			// Every disc present must also match the value.
			if (!super.compareArtistValues(value)) {
				return false;
			}
			if (discs != null) {
				AlbumDisc disc;
				for (int i = 0; i < discs.size(); i++) {
					disc = discs.get(i);
					if (disc != null && !disc.compareArtistValues(value)) {
						return false;
					}
				}
			}
			return true;
		}

		public String getDate()
		{
			// A DATE_TAG of -1 disables date lookup; otherwise the first date found, set before
			// discs, is returned.
			if (DATE_TAG != -1) {
				String date = super.getDate();

				if (date != null) {
					return date;
				}

				if (discs != null) {
					AlbumDisc disc;
					String discDate;
					for (int i = 0; i < discs.size(); i++) {
						disc = discs.get(i);
						if (disc != null) {
							discDate = disc.getDate();
							if (discDate != null) {
								return discDate;
							}
						}
					}
				}
			}

			return null;
		}

		public void copyValuesNoDup(int tag, TagValueList result, int maxResults)
		{
			super.copyValuesNoDup(tag, result, maxResults);
			// Album titles and info file properties are taken from the set alone.
			if (discs == null || tag == ALBUM_TAG || tag==INFOFILE_PROPERTY) {
				return;
			}
			// Taken after the set's own values, so for comments only the first disc that adds
			// anything contributes.
			int oldSize = result.size();

			AlbumDisc disc;
			for (int i = 0; i < discs.size(); i++) {
				disc = discs.get(i);
				if (disc != null) {
					disc.copyValuesNoDup(tag, result, maxResults);
					// for comments, stop once a disc has added values
					if (tag == COMMENT_TAG && result.size() > oldSize) {
						return;
					}
				}
			}
		}

		/**
		 * The set's own items come first; otherwise the first item of the lowest-numbered disc
		 * present is used.
		 */
		protected Item getFirstItem()
		{
			Item item;
			if (size() > 0) {
				item = get(0);
				return item;
			}
			else if (discs != null) {
				AlbumDisc disc;
				for (int i = 0; i < discs.size(); i++) {
					disc = discs.get(i);
					if (disc != null) {
						item = disc.get(0);
						return item;
					}
				}
				return null;
			}
			else {
				return null;
			}

		}

		public IdentityString getFirstValue(int tag)
		{
			IdentityString result = super.getFirstValue(tag);
			if (result != null || discs == null) {
				return result;
			}

			AlbumDisc disc;
			for (int i = 0; i < discs.size(); i++) {
				disc = discs.get(i);
				if (disc != null) {
					result = disc.getFirstValue(tag);
					if (result != null) {
						return result;
					}
				}
			}

			return null;
		}

		public int numDiscs()
		{
			return discs == null ? 0 : discs.size();
		}

		/**
		 * Prefers the album artist unless it is the error marker. Otherwise it returns the one
		 * artist shared by every item, or null when any two differ. Values are compared by
		 * reference. A null artist is skipped while nothing has been found yet, but after a value
		 * is found it counts as a mismatch.
		 */
		protected IdentityString getArtistMatchValue()
		{
			IdentityString result = computeAlbumArtist(false);
			if (result != null && result != ALBUMARTIST_ERROR) {
				return result;
			}

			Item item;
			IdentityString artist;

			result = null;
			for (int i = 0; i < size(); i++) {
				item = get(i);
				artist = item.computeArtistValue();
				if (result == null) {
					result = artist;
				}
				else if (artist == result) {
					continue;
				}
				else {
					return null;
				}
			}

			if (discs == null) {
				return result;
			}

			AlbumDisc disc;

			for (int i = 0; i < discs.size(); i++) {
				disc = discs.get(i);
				if (disc != null) {
					for (int j = 0; j < disc.size(); j++) {
						item = disc.get(j);
						artist = item.computeArtistValue();
						if (result == null) {
							result = artist;
						}
						else if (artist == result) {
							continue;
						}
						else {
							return null;
						}
					}
				}
			}

			return result;
		}

		/**
		 * A disc whose artist type is higher than the current one replaces the result. At equal
		 * type, the first value wins, and the error marker wins once either side has it. Differing
		 * values of equal type are only logged. The set's artist is overwritten only when a disc
		 * supplied the result.
		 */
		public IdentityString computeAlbumArtist(boolean overwrite)
		{
			IdentityString result = getArtist();
			byte type = getArtistType();

			if (discs == null) {
				return result;
			}

			boolean found = false;
			AlbumDisc disc;

			for (int i = 0; i < discs.size(); i++) {
				disc = discs.get(i);
				if (disc != null && disc.getArtist() != null) {
					if (disc.getArtistType() == type) {
						if (result == null) {
							found = true;
							result = disc.getArtist();
						}
						else if (result == ALBUMARTIST_ERROR) {
							// skip
						}
						else if (disc.getArtist() == ALBUMARTIST_ERROR) {
							found = true;
							result = ALBUMARTIST_ERROR;
						}
						else if (disc.getArtist() == result) {
							// skip
						}
						else {
							log.error(
									"LansaLor internal error: unresolved albumArtist conflict in album set "
											+ getTitle());
						}
					}
					else if (disc.getArtistType() > type) {
						found = true;
						result = disc.getArtist();
						type = disc.getArtistType();
					}
				}
			}

			if (overwrite && found) {
				setAlbumArtist(result, type);
			}
			return result;
		}

		/**
		 * num is the 1-based disc number; a gap in the numbering returns null.
		 */
		public AlbumDisc getDisc(int num)
		{
			return discs.get(num - 1);
		}

		public int getSingleDisc()
		{
			return singleDisc;
		}

		public void setSingleDisc(int num)
		{
			// Values outside the short range are truncated by the cast.
			singleDisc = (short) num;
		}

		public boolean isPart()
		{
			return part;
		}

		public void setPart(boolean p)
		{
			part = p;
		}

		/**
		 * Disc numbers are 1-based and the list is padded with nulls up to the disc number. Adding
		 * disc 3 to a list holding only disc 1 gives [disc1, null, disc3]. A disc number below 1
		 * makes set fail, and a repeated number replaces the earlier disc.
		 */
		public synchronized void addDisc(AlbumDisc disc)
		{
			if (discs == null) {
				discs = new ArrayList<AlbumDisc>();
			}
			int ct = disc.getDiscNum();
			while (discs.size() < ct) {
				discs.add(null);
			}
			discs.set(ct - 1, disc);
			disc.setCompleteAlbum(this);
		}

		/**
		 * Folds every disc into this set's own list and drops the disc list. A disc whose first
		 * track number is not above the set's current last track is shifted by that last number.
		 * For example, if the set ends at 12 and the disc starts at 1, its tracks become 13, 14
		 * and so on; a disc starting at 13 keeps its numbers. Every disc item must be an
		 * AudioItem, and each non-null disc must hold at least one item.
		 */
		public void mergeDiscs()
		{
			AlbumDisc disc;
			AudioItem item;
			int nextTrackNum;
			int lastTrackNum;
			int trackNumDelta;

			for (int i = 0; i < discs.size(); i++) {
				disc = discs.get(i);
				if (disc != null) {
					int numTracks = size();
					// The last track is read after each earlier disc has been appended, so the
					// offsets add up from disc to disc.
					lastTrackNum = numTracks == 0 ? 0 : get(numTracks - 1).getTrackNum();
					nextTrackNum = disc.get(0).getTrackNum();
					trackNumDelta = nextTrackNum > lastTrackNum ? 0 : lastTrackNum;
					log.debug("mergeDiscs: numTracks=" + numTracks + " nextTrackNum=" + nextTrackNum
							+ " lastTrackNum=" + lastTrackNum + " trackNumDelta=" + trackNumDelta);
					for (int j = 0; j < disc.size(); j++) {
						item = (AudioItem) disc.get(j);
						item.setTrackNumber(item.getTrackNum() + trackNumDelta);
						item.setAlbumPart(this);
						add(item);
					}
					if (enableInfoFile) {
						// An info file location is recorded in at most one of the two maps, so the
						// folder map is only tried when the album map had no entry.
						if (albumInfoFileLocations.remove(disc) == null) {
							albumFolderInfoFileLocations.remove(disc);
						}
					}
				}

			}
			discs = null;
		}

	}

	private class AllItemsComparator implements Comparator<Item>
	{

		/**
		 * Orders by title, then artist, then date sort, then cache location, with Groups before
		 * AudioItems at equal location. At each level a null value sorts after a present one. Zero
		 * for two distinct items is logged as an error.
		 */
		public int compare(Item item, Item other)
		{
			if (item == null || other == null) {
				throw new NullPointerException("can't compare null");
			}

			if (item.equals(other)) {
				return 0;
			}

			IdentityString title = item.getIdentityTitle();
			IdentityString otherTitle = other.getIdentityTitle();

			if (title != null) {
				if (otherTitle == null) {
					return -1;
				}
				int c = title.compareNumeric(otherTitle);
				if (c != 0) {
					return c;
				}
			}
			else if (otherTitle != null) {
				return 1;
			}

			IdentityString artist = item.getArtistValue();
			IdentityString otherArtist = other.getArtistValue();

			if (artist != null) {
				if (otherArtist == null) {
					return -1;
				}
				int c = artist.compareNumeric(otherArtist);
				if (c != 0) {
					return c;
				}
			}
			else if (otherArtist != null) {
				return 1;
			}

			IdentityString dateSort = item.getDateSort();
			IdentityString otherDateSort = other.getDateSort();

			if (dateSort != null) {
				if (otherDateSort == null) {
					return -1;
				}
				int c = dateSort.compareNumeric(otherDateSort);
				if (c != 0) {
					return c;
				}
			}
			else if (otherDateSort != null) {
				return 1;
			}

			int loc1 = item.getCacheLocation();
			int loc2 = other.getCacheLocation();

			if (loc1 != loc2) {
				return (int) ((long) loc1 - loc2);
			}
			else if (item instanceof Group && other instanceof AudioItem) {
				return -1;
			}
			else if (item instanceof AudioItem && other instanceof Group) {
				return 1;
			}

			log.error("LansaLor internal error: all items comparison failed for " + item + " and "
					+ other + ", item1 title: " + item.getTitle());

			return 0;
		}

	}

	private class AlbumItemsComparator implements Comparator<Item>
	{

		public int compare(Item item, Item other)
		{
			if (item == null || other == null) {
				throw new NullPointerException("can't compare null");
			}

			if (item.equals(other)) {
				return 0;
			}

			CompleteAlbum album1 = item.getCompleteAlbum();
			CompleteAlbum album2 = other.getCompleteAlbum();

			// Albums are compared only when the items belong to different album instances. Items
			// with no album sort last, then by track number and title.
			if (album1 != album2) {
				if (album1 != null) {
					if (album2 == null) {
						return -1;
					}
					int c = album1.compareTo(album2);
					if (c != 0) {
						return c;
					}
				}
				else if (album2 != null) {
					return 1;
				}
			}

			int num1 = item.getTrackNumber();
			int num2 = other.getTrackNumber();

			int t = num1 - num2;
			if (t != 0) {
				return t;
			}

			IdentityString title = item.getIdentityTitle();
			IdentityString otherTitle = other.getIdentityTitle();

			if (title != null) {
				if (otherTitle == null) {
					return -1;
				}
				t = title.compareNumeric(otherTitle);
				if (t != 0) {
					return t;
				}
			}
			else if (otherTitle != null) {
				return 1;
			}

			int loc1 = item.getCacheLocation();
			int loc2 = other.getCacheLocation();

			if (loc1 != loc2) {
				return (int) ((long) loc1 - loc2);
			}

			else if (item instanceof Group && other instanceof AudioItem) {
				return -1;
			}
			else if (item instanceof AudioItem && other instanceof Group) {
				return 1;
			}

			log.error("LansaLor internal error: album items comparison failed for " + item + " and "
					+ other + ", item1 title: " + item.getTitle());

			return 0;
		}

	}

	private class FolderItemsComparator implements Comparator<Item>
	{

		public int compare(Item item, Item other)
		{
			if (item == null || other == null) {
				throw new NullPointerException("can't compare null");
			}

			if (item.equals(other)) {
				return 0;
			}

			// folderSortDirection runs parallel to folderSortTags; a '-' at the same index
			// reverses that key. Ties after all keys fall back to the all-items order.
			for (int i = 0; i < folderSortTags.length; i++) {

				int t = compareTag(item, other, folderSortTags[i]);
				if (t != 0) {
					if (folderSortDirection[i] == SORT_DESCENDING) {
						t = -t;
					}
					return t;
				}

			}

			int t = ALL_ITEMS_COMPARATOR.compare(item, other);
			if (t == 0) {
				log.error("LansaLor internal error: folder comparison failed for " + item + " and "
						+ other);
			}

			return t;
		}

		private int compareTag(Item item, Item other, int tag)
		{

			if (tag == TITLE_TAG) {
				return compareValue(item.getIdentityTitle(), other.getIdentityTitle());
			}
			else if (tag == ALBUM_TAG) {
				return compareValue(item.getAlbumTitle(), other.getAlbumTitle());
			}
			else if (tag == GROUP_TAG) {
				return compareValue(item.getGroupTitle(), other.getGroupTitle());
			}
			else if (tag == DISCNUMBER_TAG) {
				return item.getDiscNum() - other.getDiscNum();
			}
			else if (tag == TRACKNUMBER_TAG) {
				return item.getTrackNum() - other.getTrackNum();
			}
			else if (tag == DISCSUBTITLE_TAG) {
				return compareValue(item.getDiscSubtitle(), other.getDiscSubtitle());
			}
			else if (tag == ALBUMARTIST_TAG) {
				return compareValue(item.getAlbumArtist(), other.getAlbumArtist());
			}
			else {
				return compareValue(item.getFirstValue(tag), other.getFirstValue(tag));
			}
		}

	}

	private class ItemListComparator implements Comparator<Item>
	{

		public int compare(Item item, Item other)
		{
			if (item == null || other == null) {
				throw new NullPointerException("can't compare null");
			}

			if (item.equals(other)) {
				return 0;
			}

			int t;

			// With no item sort tags configured, only the all-items order applies.
			if (itemSortTags != null) {

				for (int i = 0; i < itemSortTags.length; i++) {

					t = compareTag(item, other, itemSortTags[i]);
					if (t != 0) {
						if (itemSortDirection[i] == SORT_DESCENDING) {
							t = -t;
						}
						return t;
					}

				}
			}

			t = ALL_ITEMS_COMPARATOR.compare(item, other);
			if (t == 0) {
				log.error("LansaLor internal error: item list comparison failed for " + item + " and "
						+ other);
			}

			return t;
		}

		private int compareTag(Item item, Item other, int tag)
		{

			if (tag == TITLE_TAG) {
				return compareValue(item.getIdentityTitle(), other.getIdentityTitle());
			}
			else if (tag == ALBUM_TAG) {
				return compareValue(item.getAlbumTitle(), other.getAlbumTitle());
			}
			else if (tag == GROUP_TAG) {
				return compareValue(item.getGroupTitle(), other.getGroupTitle());
			}
			else if (tag == DISCNUMBER_TAG) {
				return item.getDiscNum() - other.getDiscNum();
			}
			else if (tag == TRACKNUMBER_TAG) {
				return item.getTrackNum() - other.getTrackNum();
			}
			else if (tag == DISCSUBTITLE_TAG) {
				return compareValue(item.getDiscSubtitle(), other.getDiscSubtitle());
			}
			else if (tag == ALBUMARTIST_TAG) {
				return compareValue(item.getAlbumArtist(), other.getAlbumArtist());
			}
			else {
				return compareValue(item.getFirstValue(tag), other.getFirstValue(tag));
			}
		}

	}

	private class SortableItemComparator implements Comparator<Contained>
	{

		private Comparator<Item> itemComparator;

		public SortableItemComparator(Comparator<Item> comparator)
		{
			itemComparator = comparator;
		}

		/**
		 * Containers are ordered by their representative item. Any container without one makes
		 * getSortableItem throw an ActionException.
		 */
		public int compare(Contained o1, Contained o2)
		{
			return itemComparator.compare(o1.getSortableItem(), o2.getSortableItem());
		}

	}

	private abstract class Filter implements Comparable<Filter>
	{

		protected int tag;
		protected IdentityString indexValue;
		protected IdentityString sortValue;
		protected String name;
		protected Item sortItem;
		private boolean sortValueError;

		public abstract int compareTo(Filter other);

		public abstract String getName();

		public abstract boolean accept(Item item);

		public abstract boolean matches(int tag2, IdentityString indexValue2);

		public abstract boolean matches(int tag2);

		public void setName(String name)
		{
			this.name = name;
		}

		public IdentityString getIndexValue()
		{
			return indexValue;
		}

		public IdentityString getSortValue()
		{
			return sortValue;
		}

		protected String getTagName()
		{
			return "";
		}

		/**
		 * The first sort value that differs from the index value is accepted. A later, different
		 * value counts as a conflict: it is logged, the filter falls back to its index value, and
		 * sortValueError stops any further changes.
		 */
		public void setSortValue(IdentityString sortValue, Item item)
		{

			if (this.sortValue == sortValue || sortValueError) {
				return;
			}

			if (this.sortValue == indexValue) {
				this.sortValue = sortValue;
				sortItem = item;
			}
			else {
				log.warning("Warning: sort value conflict for " + getTagName() + "filter " + getName());
				log.warning(" first conflicting value is '" + this.sortValue
						+ (sortItem != null ? "' in item '" + sortItem.getTitle() + "'" : "'"));
				log.warning(" second conflicting value is '" + sortValue + "' in item '" + item.getTitle()
						+ "'");
				this.sortValue = indexValue;
				sortValueError = true;
			}
		}

		public int getCollation()
		{
			return sortValue.getCollation();
		}

		public boolean accept(Playlist list)
		{
			return false;
		}

		public PictureInfo getPictureInfo(ItemList list)
		{

			int n = list.size();
			// Returns the art of the first accepted item in list order that has any.
			for (int i = 0; i < n; i++) {
				PictureInfo result = getPictureInfo(list.get(i));
				if (result != null) {
					return result;
				}
			}
			return null;
		}

		protected PictureInfo getPictureInfo(Item item)
		{

			if (accept(item)) {
				return item.getAlbumArtInfo();
			}
			return null;
		}

	}

	private class ItemFilter extends Filter
	{

		public ItemFilter(int tag, IdentityString value)
		{
			this.tag = tag;
			indexValue = value;
			sortValue = value;
		}

		public ItemFilter(int tag, IdentityString indexValue, IdentityString sortValue, Item item)
		{
			this.tag = tag;
			this.indexValue = indexValue;
			this.sortValue = sortValue;
			sortItem = item;
		}

		public boolean equals(Filter other)
		{
			return other instanceof ItemFilter && tag == other.tag && indexValue == other.indexValue
					&& sortValue == other.sortValue;
		}

		/**
		 * Orders by sort value, then index value, then tag. Two filters that differ yet tie on all
		 * three throw a ComparisonException, and filters of different classes order by class name.
		 */
		public int compareTo(Filter other)
		{
			if (other == null) {
				throw new NullPointerException("can't compare null");
			}
			else if (equals(other)) {
				return 0;
			}

			else if (other instanceof ItemFilter) {
				int t = sortValue.compareNumeric(other.sortValue);
				if (t != 0) {
					return t;
				}

				t = indexValue.compareNumeric(other.indexValue);
				if (t != 0) {
					return t;
				}
				if (tag != other.tag) {
					return tag - other.tag;
				}

				throw new ComparisonException(
						"LansaLor internal error: comparison failed for filters " + getName()
								+ " and " + other.getName());
			}
			else {
				return getClass().getName().compareTo(other.getClass().getName());
			}
		}

		public String getName()
		{
			// Without an explicit name, the index value's text is used.
			return name != null ? name : indexValue.toString();
		}

		public boolean accept(Item item)
		{
			return item.hasIndexTag(tag, indexValue);
		}

		/**
		 * Index values are matched by reference, not by content.
		 */
		public boolean matches(int tag2, IdentityString indexValue2)
		{
			return tag == tag2 && indexValue == indexValue2;
		}

		public boolean matches(int tag2)
		{
			return tag == tag2;
		}

		protected String getTagName()
		{
			// The trailing space separates the tag name from "filter" in the conflict warning.
			return itemTagNames.get(tag) + " ";
		}

		public int getKey()
		{
			return indexValue.getKey();
		}

		public int getTag()
		{
			return tag;
		}

	}

}
