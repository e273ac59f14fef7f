package com.lansalor;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Map;
import java.util.Set;

import org.midaza.Component;
import org.midaza.PropertyCallback;
import org.midaza.PropertyListener;

public class Server implements Component, PropertyCallback, PropertyListener {

	private int ARTISTVALUE_TAG;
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
	private int NO_TAG;
	private IdentityString ARTISTVALUE_NONE;
	private IdentityString[] autoSelect;
	private int numIndexTags;
	private int numItemTags;
	private UpdateTagsContext updateTagsContext;
	
	private class ItemList extends ArrayList<Item> {
		
		private Comparator<Item> sortComparator;
		
		@Override
		public boolean add(Item item) {
			// Any append invalidates the recorded order, so the next sortItems call sorts again
			// even if it passes the same comparator.
			if (sortComparator != null)
				sortComparator = null;
			return super.add(item);
		}
		
		public synchronized void sortItems(Comparator<Item> newComparator) {
			// Comparators are matched by reference, so a new but equivalent comparator instance
			// still triggers a full sort.
			if (newComparator != sortComparator) {
				Collections.sort(this, newComparator);
				sortComparator = newComparator;
			}
		}
		
		public Item find(int index) {
			return get(index);
		}
	}
	
	private class IdentityStringList extends ArrayList<IdentityString> {
		
		public IdentityStringList() {
			super();
		}
		
		public IdentityStringList(Collection<? extends IdentityString> col) {
			super(col);
		}
		
		public IdentityStringList(int capacity) {
			super(capacity);
		}
	}
	
	private class FilterChain {
		
		private ArrayList<Filter> filters;
		
		public FilterChain() {
			filters = new ArrayList<Filter>();
		}
		
		/**
		 * Copies the parent's filters into a fresh list, so extending a chain never changes the
		 * chain it was built from.
		 */
		public FilterChain(FilterChain chain, Filter filter) {
			filters = new ArrayList<Filter>();
			filters.addAll(chain.filters);
			filters.add(filter);
		}
		
		public boolean containsFilter(int key, IdentityString value) {
			for (int i = 0; i < filters.size(); i++) {
				if (filters.get(i).matches(key, value))
					return true;
			}
			return false;
		}
		
		public boolean containsFilter(int key) {
			for (int i = 0; i < filters.size(); i++) {
				if (filters.get(i).matches(key))
					return true;
			}
			return false;
		}
	}
	
	private interface ArtItem {
		PictureInfo getAlbumArtInfo();
	}
	
	private interface ItemAlbum {
		IdentityString getFirstTagValue(int key);
		void copyValuesFirstTag(int key, TagValueList list, int sortCollation);
		void copyValuesNoDup(int key, TagValueList list, int sortCollation);
		String getTitle();
	}
	
	private interface CacheItem extends ContainedItem {
		int getCacheLocation();
		ContainedItem createAlias(String itemPath);
		String getItemPath();
		String getItemAbsolutePath();
	}
	
	private interface IdentityString {
		
		byte[] getBytes();

		int getKey();
		
		boolean equalsValue(IdentityString str);
		
		boolean compareEqual(byte[] value);
		
        int compareNumeric(IdentityString value);

		// collation code used for sorting
		int getCollation();
		
		IdentityString getIndexValue();
		
		IdentityString getDisplayValue();
		
		IdentityString getSortValue();
		
		IdentityString getValueCustom(int sortCollation);
	}
	
	private abstract class Item implements CacheItem, ItemAlbum, ArtItem {
		
		protected IdentityString title;
		/**
		 * Each slot holds null, a single IdentityString (which may be an IdentityStringCustom) or
		 * an IdentityStringList; every reader below branches on those three shapes.
		 */
		protected Object[] tags;
		
		/**
		 * A single value (using its sort value if custom) must have collation at most
		 * sortCollation. For a list, one such value is enough.
		 */
		public boolean sortCollationLessThan(int sortTag, int sortCollation) {
			Object tagValue = tags[sortTag];
			if (tagValue == null)
				return false;
			if (tagValue instanceof IdentityStringCustom)
				return sortCollation >= ((IdentityStringCustom)tagValue).getSortValue().getCollation();
			if (tagValue instanceof IdentityString)
				return sortCollation >= ((IdentityString)tagValue).getCollation();
			IdentityStringList list = (IdentityStringList)tagValue;
			for (int i = 0; i < list.size(); i++) {
				IdentityString aValue = list.get(i);
				if (aValue instanceof IdentityStringCustom) {
					aValue = ((IdentityStringCustom)aValue).getSortValue();
				}
				if (sortCollation >= aValue.getCollation()) {
					return true;
				}
			}
			return false;
		}
		
		public IdentityString sortCollationEqualsValue(int sortTag, int sortCollation) {
			Object tagValue = tags[sortTag];
			if (tagValue == null)
				return null;
			if (tagValue instanceof IdentityStringCustom) {
				IdentityString sortValue = ((IdentityStringCustom)tagValue).getSortValue();
				return sortCollation == sortValue.getCollation() ? sortValue : null;
			}
			if (tagValue instanceof IdentityString) {
				IdentityString sortValue = (IdentityString)tagValue;
				return sortCollation == sortValue.getCollation() ? sortValue : null;
			}
			IdentityStringList list = (IdentityStringList)tagValue;
			for (int i = 0; i < list.size(); i++) {
				IdentityString aValue = list.get(i);
				if (aValue instanceof IdentityStringCustom) {
					aValue = ((IdentityStringCustom)aValue).getSortValue();
				}
				if (sortCollation == aValue.getCollation()) {
					return aValue;
				}
			}
			return null;
		}
		
		/**
		 * Returns the first value whose collation is strictly above sortCollation, or null.
		 */
		public IdentityString sortCollationGreaterEqualValue(int sortTag, int sortCollation) {
			Object tagValue = tags[sortTag];
			if (tagValue == null)
				return null;
			if (tagValue instanceof IdentityStringCustom) {
				IdentityString sortValue = ((IdentityStringCustom)tagValue).getSortValue();
				return sortCollation < sortValue.getCollation() ? sortValue : null;
			}
			if (tagValue instanceof IdentityString) {
				IdentityString sortValue = (IdentityString)tagValue;
				return sortCollation < sortValue.getCollation() ? sortValue : null;
			}
			IdentityStringList list = (IdentityStringList)tagValue;
			for (int i = 0; i < list.size(); i++) {
				IdentityString aValue = list.get(i);
				if (aValue instanceof IdentityStringCustom) {
					aValue = ((IdentityStringCustom)aValue).getSortValue();
				}
				if (sortCollation < aValue.getCollation()) {
					return aValue;
				}
			}
			return null;
		}
		
		public IdentityString sortCollationLessThanValue(int sortTag, int sortCollation) {
			Object tagValue = tags[sortTag];
			if (tagValue == null)
				return null;
			if (tagValue instanceof IdentityStringCustom) {
				IdentityString sortValue = ((IdentityStringCustom)tagValue).getSortValue();
				return sortCollation >= sortValue.getCollation() ? sortValue : null;
			}
			if (tagValue instanceof IdentityString) {
				IdentityString sortValue = (IdentityString)tagValue;
				return sortCollation >= sortValue.getCollation() ? sortValue : null;
			}
			IdentityStringList list = (IdentityStringList)tagValue;
			for (int i = 0; i < list.size(); i++) {
				IdentityString aValue = list.get(i);
				if (aValue instanceof IdentityStringCustom) {
					aValue = ((IdentityStringCustom)aValue).getSortValue();
				}
				if (sortCollation >= aValue.getCollation()) {
					return aValue;
				}
			}
			return null;
		}
		
		/**
		 * Custom values are compared by their index value's key, and that index value is what is
		 * returned.
		 */
		public IdentityString getKeyValue(int inIndexTag, int inKey) {
			Object tagValue = tags[inIndexTag];
			if (tagValue == null)
				return null;
			if (tagValue instanceof IdentityString) {
				IdentityString indexValue = (IdentityString)tagValue;
				if (indexValue instanceof IdentityStringCustom) {
					indexValue = ((IdentityStringCustom)indexValue).getIndexValue();
				}
				return inKey == indexValue.getKey() ? indexValue : null;
			}
			IdentityStringList list = (IdentityStringList)tagValue;
			for (int i = 0; i < list.size(); i++) {
				IdentityString indexValue = list.get(i);
				if (indexValue instanceof IdentityStringCustom) {
					indexValue = ((IdentityStringCustom)indexValue).getIndexValue();
				}
				if (inKey == indexValue.getKey()) {
					return indexValue;
				}
			}
			return null;
		}
		
		public boolean hasTag(int tag) {
			return tags[tag] != null;
		}
		
		/**
		 * Keys below numItemTags are read from the tag array before the named keys are tested.
		 * getFirstTagValue tests the named keys first, so the two can disagree if a named key
		 * falls below numItemTags.
		 */
		public boolean hasRuleTag(int key) {
			if (key < numItemTags) {
				return tags[key] != null;
			} else if (key == TITLE_TAG) {
				return title != null;
			} else if (key == ALBUM_TAG) {
				return updateTagsContext.getAlbumTitle() != null;
			} else if (key == GROUP_TAG) {
				return updateTagsContext.getGroupTitle() != null;
			} else if (key == ALBUMARTIST_TAG) {
				return updateTagsContext.getAlbumArtist() != null;
			} else if (key == DISCSUBTITLE_TAG) {
				return updateTagsContext.getDiscSubtitle() != null;
			} else if (key == TRACKNUMBER_TAG) {
				// A track or disc number of 0 counts as absent.
				return getTrackNumber() != 0;
			} else if (key == DISCNUMBER_TAG) {
				return updateTagsContext.getDiscNumber() != 0;
			}
			return false;
		}
		
		/**
		 * Values are matched by reference, not content. A single value and a one-element list
		 * holding it count as different, and list entries must match in the same order.
		 */
		public boolean tagsEquals(Object[] otherTags) {
			for (int iTag = 0; iTag < numItemTags; iTag++) {
				Object tagValue1 = tags[iTag];
				Object tagValue2 = otherTags[iTag];
				if (tagValue1 == null) {
					if (tagValue2 != null)
						return false;
				} else if (tagValue1 instanceof IdentityString) {
					if (tagValue1 != tagValue2)
						return false;
				} else {
					IdentityStringList list1 = (IdentityStringList)tagValue1;
					if (!(tagValue2 instanceof IdentityStringList)) {
						return false;
					}
					IdentityStringList list2 = (IdentityStringList)tagValue2;
					if (list1.size() != list2.size())
						return false;
					for (int iTagValue = 0; iTagValue < list1.size(); iTagValue++) {
						if (list1.get(iTagValue) != list2.get(iTagValue))
							return false;
					}
				}
			}
			return true;
		}
		
		/**
		 * Tags are added value by value, so a list contributes each entry separately.
		 */
		public void copyTags(Group group) {
			for (int iTag = 0; iTag < numItemTags; iTag++) {
				// The group's existing comment is kept, so only the first item that supplies a
				// comment sets it.
				if (iTag == COMMENT_TAG && group.hasTag(iTag)) {
					continue; // keep the group's existing comment
				}
				Object tagValue = tags[iTag];
				if (tagValue != null) {
					if (tagValue instanceof IdentityString) {
						group.addTag(iTag, (IdentityString)tagValue);
					} else {
						IdentityStringList list = (IdentityStringList)tagValue;
						for (int iTagValue = 0; iTagValue < list.size(); iTagValue++) {
							group.addTag(iTag, list.get(iTagValue));
						}
					}
				}
			}
		}

		@Override
		public IdentityString getFirstTagValue(int key) {
			if (key == TITLE_TAG) {
				return title;
			} else if (key == ALBUM_TAG) {
				return getAlbumTitle();
			} else if (key == GROUP_TAG) {
				return getGroupTitle();
			} else if (key == ALBUMARTIST_TAG) {
				return getAlbumArtist();
			} else if (key == DISCSUBTITLE_TAG) {
				return getDiscSubtitle();
			} else if (key < numItemTags) {
				Object tagValue = tags[key];
				if (tagValue == null) {
					return null;
				} else if (tagValue instanceof IdentityString) {
					return (IdentityString)tagValue;
				} else {
					return ((IdentityStringList)tagValue).get(0);
				}
			} else if (key == INFOFILE_PROPERTY) {
				Integer infoFileLocation = getInfoFileLocation();
				if (infoFileLocation != null) {
					InfoFile infoFile = getCachedInfoFile(infoFileLocation);
					// The info file URI is returned as a cached value under NO_TAG rather than
					// under a real tag.
					return cachedTagValue(NO_TAG, infoFile.getURI());
				} else {
					return null;
				}
			} else {
				return null;
			}
		}

		@Override
		public void copyValuesFirstTag(int key, TagValueList list, int sortCollation) {
			if (key == TITLE_TAG) {
				if (title instanceof IdentityStringCustom) {
					list.add(((IdentityStringCustom)title).getValueCustom(sortCollation));
				} else {
					list.add(title);
				}
			} else if (key == ALBUM_TAG) {
				IdentityString albumTitle = getAlbumTitle();
				if (albumTitle != null) {
					if (albumTitle instanceof IdentityStringCustom) {
						list.add(((IdentityStringCustom)albumTitle).getValueCustom(sortCollation));
					} else {
						list.add(albumTitle);
					}
				}
			} else if (key == GROUP_TAG) {
				IdentityString groupTitle = getGroupTitle();
				if (groupTitle != null) {
					if (groupTitle instanceof IdentityStringCustom) {
						list.add(((IdentityStringCustom)groupTitle).getValueCustom(sortCollation));
					} else {
						list.add(groupTitle);
					}
				}
			} else if (key == ALBUMARTIST_TAG) {
				IdentityString albumArtist = getAlbumArtist();
				if (albumArtist != null) {
					if (albumArtist instanceof IdentityStringCustom) {
						list.add(((IdentityStringCustom)albumArtist).getValueCustom(sortCollation));
					} else {
						list.add(albumArtist);
					}
				}
			} else if (key == DISCSUBTITLE_TAG) {
				IdentityString discSubtitle = getDiscSubtitle();
				if (discSubtitle != null) {
					if (discSubtitle instanceof IdentityStringCustom) {
						list.add(((IdentityStringCustom)discSubtitle).getValueCustom(sortCollation));
					} else {
						list.add(discSubtitle);
					}
				}
			} else if (key < numItemTags) {
				Object tagValue = tags[key];
				if (tagValue != null) {
					if (tagValue instanceof IdentityStringCustom) {
						list.add(((IdentityStringCustom)tagValue).getValueCustom(sortCollation));
					} else if (tagValue instanceof IdentityString) {
						list.add((IdentityString)tagValue);
					} else {
						IdentityStringList valueList = (IdentityStringList)tagValue;
						// Only the first comment is used, even when several are stored.
						int numValues = key == COMMENT_TAG ? 1 : valueList.size();
						for (int i = 0; i < numValues; i++) {
							IdentityString rawValue = valueList.get(i);
							if (rawValue instanceof IdentityStringCustom) {
								list.add(((IdentityStringCustom)rawValue).getValueCustom(sortCollation));
							} else {
								list.add(rawValue);
							}
						}
					}
				}
			} else if (key == INFOFILE_PROPERTY) {
				Integer infoFileLocation = getInfoFileLocation();
				if (infoFileLocation != null) {
					InfoFile infoFile = getCachedInfoFile(infoFileLocation);
					list.add(infoFile.getURI());
				}
			}
		}
		
		@Override
		public void copyValuesNoDup(int key, TagValueList list, int sortCollation) {
			if (key == TITLE_TAG) {
				if (title instanceof IdentityStringCustom) {
					list.addNoDup(((IdentityStringCustom)title).getValueCustom(sortCollation));
				} else {
					list.addNoDup(title);
				}
			} else if (key == ALBUM_TAG) {
				IdentityString albumTitle = getAlbumTitle();
				if (albumTitle != null) {
					if (albumTitle instanceof IdentityStringCustom) {
						list.addNoDup(((IdentityStringCustom)albumTitle).getValueCustom(sortCollation));
					} else {
						list.addNoDup(albumTitle);
					}
				}
			} else if (key == GROUP_TAG) {
				IdentityString groupTitle = getGroupTitle();
				if (groupTitle != null) {
					if (groupTitle instanceof IdentityStringCustom) {
						list.addNoDup(((IdentityStringCustom)groupTitle).getValueCustom(sortCollation));
					} else {
						list.addNoDup(groupTitle);
					}
				}
			} else if (key == ALBUMARTIST_TAG) {
				IdentityString albumArtist = getAlbumArtist();
				if (albumArtist != null) {
					if (albumArtist instanceof IdentityStringCustom) {
						list.addNoDup(((IdentityStringCustom)albumArtist).getValueCustom(sortCollation));
					} else {
						list.addNoDup(albumArtist);
					}
				}
			} else if (key == DISCSUBTITLE_TAG) {
				IdentityString discSubtitle = getDiscSubtitle();
				if (discSubtitle != null) {
					if (discSubtitle instanceof IdentityStringCustom) {
						list.addNoDup(((IdentityStringCustom)discSubtitle).getValueCustom(sortCollation));
					} else {
						list.addNoDup(discSubtitle);
					}
				}
			} else if (key < numItemTags) {
				Object tagValue = tags[key];
				if (tagValue != null) {
					if (tagValue instanceof IdentityStringCustom) {
						list.addNoDup(((IdentityStringCustom)tagValue).getValueCustom(sortCollation));
					} else if (tagValue instanceof IdentityString) {
						list.addNoDup((IdentityString)tagValue);
					} else {
						IdentityStringList valueList = (IdentityStringList)tagValue;
						int numValues = key == COMMENT_TAG ? 1 : valueList.size();
						for (int i = 0; i < numValues; i++) {
							IdentityString rawValue = valueList.get(i);
							if (rawValue instanceof IdentityStringCustom) {
								list.addNoDup(((IdentityStringCustom)rawValue).getValueCustom(sortCollation));
							} else {
								list.addNoDup(rawValue);
							}
						}
					}
				}
			} else if (key == INFOFILE_PROPERTY) {
				Integer infoFileLocation = getInfoFileLocation();
				if (infoFileLocation != null) {
					InfoFile infoFile = getCachedInfoFile(infoFileLocation);
					list.addNoDup(infoFile.getURI());
				}
			}
		}
		
		public IdentityString getFirstValue(int tag) {
			if (tag < numItemTags) {
				Object tagValue = tags[tag];
				if (tagValue == null) {
					return null;
				} else if (tagValue instanceof IdentityString) {
					return (IdentityString)tagValue;
				} else {
					return ((IdentityStringList)tagValue).get(0);
				}
			} else {
				return null;
			}
		}
		
		/**
		 * Pairs values by position. If the parent tag holds [A, B] and this tag holds [x, y],
		 * passing B finds index 1 and returns y. A single-valued tag matches only when
		 * parentTagValue is the parent's first value by reference.
		 */
		public IdentityString getMatchingValue(int loopTag, int parentTag, IdentityString parentTagValue) {
			if (loopTag < numItemTags) {
				Object tagValue = tags[loopTag];
				if (tagValue == null)
					return null;
				if (tagValue instanceof IdentityString) {
					return parentTagValue == getFirstValue(parentTag) ? (IdentityString)tagValue : null;
				} else {
					IdentityStringList list = (IdentityStringList)tagValue;
					int index = getValueIndex(parentTag, parentTagValue);
					if (index >= 0 && index < list.size()) {
						return list.get(index);
					}
				}
			}
			return null;
		}
		
		/**
		 * Returns -1 when the tag is absent, out of range or lacks the value. List entries are
		 * compared by their index value.
		 */
		private int getValueIndex(int tag, IdentityString value) {
			if (tag < numItemTags) {
				Object tagValue = tags[tag];
				if (tagValue == null)
					return -1;
				if (tagValue instanceof IdentityString) {
					return value == (IdentityString)tagValue ? 0 : -1;
				} else {
					IdentityStringList list = (IdentityStringList)tagValue;
					for (int i = 0, len = list.size(); i < len; i++) {
						IdentityString listValue = list.get(i);
						if (listValue instanceof IdentityStringCustom) {
							listValue = ((IdentityStringCustom)listValue).getIndexValue();
						}
						if (value == listValue) {
							return i;
						}
					}
				}
			}
			return -1;
		}
		
		/**
		 * Returns 0 for an absent tag and for keys at or beyond numItemTags.
		 */
		public int numValues(int tag) {
			if (tag < numItemTags) {
				Object tagValue = tags[tag];
				if (tagValue == null) {
					return 0;
				} else if (tagValue instanceof IdentityString) {
					return 1;
				} else {
					return ((IdentityStringList)tagValue).size();
				}
			} else {
				return 0;
			}
		}
		
		/**
		 * Only index tags are counted. When autoSelect has a value for a tag, only that value is
		 * counted. numCounts counts every occurrence while the sets keep distinct values. Returns
		 * true if any non-special tag is present, even when autoSelect filtered out all its
		 * values.
		 */
		public boolean countTagsAndValues(int[] numCounts, ArrayList<Set<IdentityString>> countSets) {
			boolean allTagsCounted = false;
			for (int tag = 0; tag < numIndexTags; tag++) {
				Object tagValue = tags[tag];
				if (tagValue != null) {
					if (tagValue instanceof IdentityString) {
						IdentityString value = (IdentityString)tagValue;
						if (value instanceof IdentityStringCustom) {
							value = ((IdentityStringCustom)value).getIndexValue();
						}
						IdentityString selectedValue = autoSelect[tag];
						if (selectedValue == null || selectedValue == value) {
							countSets.get(tag).add(value);
							numCounts[tag]++;
						}
					} else {
						IdentityStringList list = (IdentityStringList)tagValue;
						for (int i = 0; i < list.size(); i++) {
							IdentityString value = list.get(i);
							if (value instanceof IdentityStringCustom) {
									value = ((IdentityStringCustom)value).getIndexValue();
							}
							IdentityString selectedValue = autoSelect[tag];
							if (selectedValue == null || selectedValue == value) {
								countSets.get(tag).add(value);
								numCounts[tag]++;
							}
						}
					}
					if (!isSpecialTag(tag)) {
						allTagsCounted = true;
					}
				}
			}
			return allTagsCounted;
		}
		
		/**
		 * Returns 1 if at least one value added a filter, not the number added. A list of three
		 * values with two new ones still returns 1.
		 */
		public int addItemFilters(int tag, Map<IdentityString, ItemFilter> itemFilters, FilterChain filters, Map<IdentityString, ItemList> filterItems) {
			int numTagFilters = 0;
			Object tagValue = tags[tag];
			if (tagValue != null) {
				if (tagValue instanceof IdentityString) {
					numTagFilters = addItemFilter(tag, (IdentityString)tagValue, itemFilters, filters, filterItems);
				} else {
					IdentityStringList list = (IdentityStringList)tagValue;
					for (int i = 0; i < list.size(); i++) {
						int numAdded = addItemFilter(tag, list.get(i), itemFilters, filters, filterItems);
						if (numAdded != 0) {
							numTagFilters = 1;
						}
					}
				}
			}
			return numTagFilters;
		}
		
		private int addItemFilter(int tag, IdentityString value, Map<IdentityString, ItemFilter> itemFilters, FilterChain filters, Map<IdentityString, ItemList> filterItems) {
			IdentityString indexValue = value;
			IdentityString sortValue = value;
			if (value instanceof IdentityStringCustom) {
				indexValue = ((IdentityStringCustom)value).getIndexValue();
				sortValue = ((IdentityStringCustom)value).getSortValue();
			}
			// Values already filtered on in this chain are skipped, compared by index value.
			if ((!filters.containsFilter(tag, indexValue))) {
				if (itemFilters != null) {
					ItemFilter itemFilter = itemFilters.get(indexValue);
					if (itemFilter == null) {
						itemFilter = new ItemFilter(tag, indexValue, sortValue, this);
						itemFilters.put(indexValue, itemFilter);
					} else if (sortValue != itemFilter.getSortValue()) {
						itemFilter.setSortValue(sortValue, this);
					}
				}
				if (filterItems != null) {
					ItemList items = filterItems.get(indexValue);
					if (items == null) {
						items = new ItemList();
						filterItems.put(indexValue, items);
					}
					// Adding clears the list's recorded sort, so it is re-sorted before its next
					// ordered use.
					items.add(this);
				}
				return 1;
			} else {
				return 0;
			}
		}
		
		public String getDate() {
			// A DATE_TAG of -1 means no date tag is configured.
			if (DATE_TAG != -1) {
				IdentityString dateValue = getFirstValue(DATE_TAG);
				if (dateValue != null) {
					String date = getDateDisplayValue(dateValue);
					if (date != null) {
						int len = date.length();
						// Partial dates are padded to a full date: "1999" becomes "1999-01-01" and
						// "1999-05" becomes "1999-05-01". Other lengths are returned unchanged.
						if (len == 4) {
							date += "-01-01";
						} else if (len == 7) {
							date += "-01";
						}
					}
					return date;
				}
			}
			return null;
		}
		
		/**
		 * Custom dates sort by their sort value. Plain values sort as stored.
		 */
		public IdentityString getDateSort() {
			if (DATE_TAG != -1) {
				IdentityString dateValue = getFirstValue(DATE_TAG);
				if (dateValue instanceof IdentityStringCustom) {
					return ((IdentityStringCustom)dateValue).getSortValue();
				} else {
					return dateValue;
				}
			} else {
				return null;
			}
		}

		public IdentityString getArtistValue() {
			return getFirstValue(ARTISTVALUE_TAG);
		}
		
		public String getArtistSearchValue() {
			IdentityString artistFirstValue = getFirstValue(ARTISTVALUE_TAG);
			return artistFirstValue != null ? artistFirstValue.toString() : null;
		}
		
		/**
		 * Falls back to ARTISTVALUE_NONE, so this never returns null.
		 */
		public IdentityString computeArtistValue() {
			IdentityString artistValue = getArtistDisplayValue(this);
			return artistValue != null ? artistValue : ARTISTVALUE_NONE;
		}
	}
}
