package com.lansalor;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.midaza.Component;
import org.midaza.PropertyCallback;
import org.midaza.PropertyListener;
import org.solnonix.net.device.ActionError;

public class Server implements Component, PropertyCallback, PropertyListener {
	
	/**
	 * Shared by all requests that fail with UPnP error code 720.
	 */
	private static final ActionError ACTION_ERROR_720 = new ActionError("Cannot process the request", 720);

	private int ALBUMARTIST_TAG;
	
	private ArrayList<String> indexTagNames;
	private ServerResourceBundle serverBundle;

	
	private class ItemList extends ArrayList<Item> {
		// comparator that was last used to sort this list, compared by reference
		private Comparator<Item> sortComparator;

		public boolean add(Item item) {
			// adding items must invalidate previous sort order
			if (sortComparator!=null) sortComparator=null;
			return super.add(item);
		}
		
		/**
		 * The comparator is compared by reference, so an equal but distinct comparator object
		 * still causes a full re-sort. Calling again with the same object after no add is a no-op.
		 */
		public synchronized void sortItems(Comparator<Item> comparator) {
			if (comparator!=sortComparator) {
				Collections.sort(this, comparator);
				sortComparator=comparator;
			}
		}
		
		public Item find(int index) {
			return get(index);
		}
	}
	
	private interface PictureInfo extends CacheEntry {
		public String getMimeType();
		public int getWidth();
		public int getHeight();
		public String getDLNAProfile();
	}
	
	private interface IdentityString {
		public byte[] getBytes();
		public int getKey();
		public boolean equalsValue(IdentityString string);
		public boolean compareEqual(byte[] bytes);
		public int compareNumeric(IdentityString string);
		public int getCollation();
		public IdentityString getIndexValue();
		public IdentityString getDisplayValue();
		public IdentityString getSortValue();
		public IdentityString getValueCustom(int groupIndex);
	}
	
	private abstract class CollationFilter extends Filter {
		protected int collation;
		
		/**
		 * Filters of different classes are ordered by class name. Collation filters of different
		 * subclasses are ordered by collation alone.
		 */
		public int compareTo(Filter filter) {
			if (filter==null) throw new NullPointerException("can't compare null");
			if (equals(filter)) return 0;
			if (filter instanceof CollationFilter) return collation-((CollationFilter)filter).collation;
			return getClass().getName().compareTo(filter.getClass().getName());
		}
		
		/**
		 * With no explicit name, this is the index tag name followed by the collation, for example
		 * "-2" appended for collation 2.
		 */
		public String getName() { return name!=null?name:(String)indexTagNames.get(tag)+"-"+collation; }
		
		public boolean matches(int index, IdentityString value) { return tag==index; }
		
		public boolean matches(int index) { return tag==index; }
		
		public abstract IdentityString acceptValue(Item item);	
	}
	
	private class CollationEqualsFilter extends CollationFilter {
		public CollationEqualsFilter(int index, int col) {
			tag=index;
			collation=col;
		}
		
		public boolean accept(Item item) {
			return item.sortCollationEquals(tag, collation);
		}
		
		public IdentityString acceptValue(Item item) {
			return item.sortCollationEqualsValue(tag, collation);
		}
	}
	
	private class CollationGreaterEqualFilter extends CollationFilter {	
		public CollationGreaterEqualFilter(int index, int col) {
			tag=index;
			collation=col;
		}
		
		public boolean accept(Item item) {
			return item.sortCollationGreaterEqual(tag, collation);
		}
		
		public IdentityString acceptValue(Item item) {
			return item.sortCollationGreaterEqualValue(tag, collation);
		}
	}
	
	private class CollationLessThanFilter extends CollationFilter {
		public CollationLessThanFilter(int index, int col) {
			tag=index;
			collation=col;
		}
		
		public boolean accept(Item item) {
			return item.sortCollationLessThan(tag, collation);
		}

		public IdentityString acceptValue(Item item) {
			return item.sortCollationLessThanValue(tag, collation);
		}
	}
	
	private class AlbumArtistFilter extends ItemFilter {
		public AlbumArtistFilter(IdentityString value) {
			super(ALBUMARTIST_TAG, value);
		}
		
		public boolean accept(Item item) {
			return item.hasAlbumArtist(indexValue);
		}
	}
	
	private class AgeGroupFilter extends Filter {
		protected int age; // number of age group
		private LastItemsMap lastItems;
		private AgeGroup group;
		public AgeGroupFilter(int a, LastItemsMap items, AgeGroup g) {
			age=a;
			lastItems=items;
			group=g;
		}
		
		/**
		 * Only the age group number is compared; the map and group objects are ignored.
		 */
		public boolean equals(Filter filter) {
			if (!(filter instanceof AgeGroupFilter) || age!=((AgeGroupFilter)filter).age) return false;
			return true;
		}

		public int compareTo(Filter filter) {
			if (filter==null) throw new NullPointerException("can't compare null");
			if (equals(filter)) return 0;
			if (filter instanceof AgeGroupFilter) return age-((AgeGroupFilter)filter).age;
			return getClass().getName().compareTo(filter.getClass().getName());
		}

		public String getName() { return name!=null?name:"(age)"; }
		
		/**
		 * Items with no entry in the map are never accepted.
		 */
		public boolean accept(Item item) {
			Long last=lastItems.get(item);
			return last!=null && group.matches(last);
		}
		
		/**
		 * Age filters match no tag index, so a chain never reports them as containing a tag.
		 */
		public boolean matches(int index, IdentityString value) { return false; }
		
		public boolean matches(int index) { return false; }
		
		public boolean accept(Playlist playlist) {
			Long last=lastItems.get(playlist);
			return last!=null && group.matches(last);
		}
			
		/**
		 * Holds the read lock for the whole scan so every per-item lookup in getPictureInfo(Item)
		 * sees the same map contents.
		 */
		public PictureInfo getPictureInfo(ItemList list) {
			lastItems.readLock().lock();
			try {
				return super.getPictureInfo(list);
			} finally {
				lastItems.readLock().unlock();
			}
		}
		
		/**
		 * Only items whose last entry falls in this age group supply album art; others yield null.
		 */
		protected PictureInfo getPictureInfo(Item item) {
			Long last=lastItems.get(item);
			return last!=null && group.matches(last)?item.getAlbumArtInfo():null;
		}
	}
	
	private class NullFilter extends Filter {
		
		public boolean equals(Filter filter) {
			return filter instanceof NullFilter;
		}
		
		public int compareTo(Filter filter) {
			if (filter==null) throw new NullPointerException("can't compare null");
			if (equals(filter)) return 0;
			return getClass().getName().compareTo(filter.getClass().getName());
		}
		
		public String getName() { return name!=null?name:"(null)"; }
		
		/**
		 * Accepts every item, and any two NullFilters are equal.
		 */
		public boolean accept(Item item) {	return true; }
		
		public boolean matches(int index, IdentityString value) { return false; }
		
		public boolean matches(int index) { return false; }
	}
	
	private class UnknownFilter extends Filter {
		
		public UnknownFilter(int index) {
			tag=index;
		}
		
		public boolean equals(Filter filter) {
			return filter instanceof UnknownFilter && tag==filter.tag;
		}
		
		public int compareTo(Filter filter) {
			if (filter==null) throw new NullPointerException("can't compare null");
			if (equals(filter)) return 0;
			if (filter instanceof UnknownFilter) return tag-filter.tag;
			return getClass().getName().compareTo(filter.getClass().getName());
		}
		
		/**
		 * The fallback name comes from the resource bundle, so it follows the server's locale
		 * texts.
		 */
		public String getName() { return name!=null?name:serverBundle.getString("text.unknown"); }
		
		/**
		 * Accepts only items that have no value for this tag.
		 */
		public boolean accept(Item item) { return !item.hasTag(tag); }
		
		public boolean matches(int index, IdentityString value) { return false; }
		
		public boolean matches(int index) { return false; }
	}
	
	private class ExclusionFilter extends Filter {
		
		public ExclusionFilter(Filter filter) {
			// the name of the excluded filter is not copied
			tag=filter.tag;
			indexValue=filter.indexValue;
		}
			
		public boolean equals(Filter filter) {
			// Index values are compared by reference, so two exclusions of equal but distinct
			// value objects are not equal.
			return filter instanceof ExclusionFilter && tag==filter.tag && indexValue==filter.indexValue;
		}
		
		public int compareTo(Filter filter) {
			if (filter==null) throw new NullPointerException("can't compare null");
			if (equals(filter)) return 0;
			if (filter instanceof ExclusionFilter) {
				if (tag!=filter.tag) return tag-filter.tag;
				// distinct index values should never compare equal
				int comparison=indexValue.compareNumeric(filter.indexValue);
				if (comparison!=0) return comparison;
				throw new ComparisonException("LansaLor internal error: comparison failed for filters "+getName()+" and "+filter.getName());
			}
			return getClass().getName().compareTo(filter.getClass().getName());
		}
		
		/**
		 * The default name is the excluded value prefixed with "!".
		 */
		public String getName() { return name!=null?name:"!"+indexValue.toString(); }
		
		/**
		 * Accepts items that do not carry this value for the tag, including items with no value
		 * for it at all.
		 */
		public boolean accept(Item item) {
			return !item.hasIndexTag(tag, indexValue);
		}
		
		public boolean matches(int index, IdentityString value) { return false; }
		
		public boolean matches(int index) { return false; }
	}
	
	private abstract class FilterList extends Filter {
		protected ArrayList<Filter> filters;
			
		private FilterList() { filters=new ArrayList<Filter>(); }
		
		/**
		 * Order matters: the same filters in a different order are not equal.
		 */
		public boolean equals(Filter filter) {
			if (filter instanceof FilterList && filters.size()==((FilterList)filter).filters.size()) {
				for (int n=0; n<filters.size(); n++) {
					if (!filters.get(n).equals(((FilterList)filter).filters.get(n))) return false;
				}
				return true;
			}
			return false;
		}
		
		/**
		 * Filter lists are ordered element by element, with a shorter list that is a prefix of the
		 * other first. For example [a] against [a,b] gives -1, and [a,b] against [a] gives 1.
		 */
		public int compareTo(Filter filter) {
			if (filter==null) throw new NullPointerException("can't compare null");
			if (equals(filter)) return 0;
			if (filter instanceof FilterList) {
				for (int n=0; n<filters.size(); n++) {
					if (n>=((FilterList)filter).filters.size()) return 1;
					int comparison=filters.get(n).compareTo(((FilterList)filter).filters.get(n));
					if (comparison!=0) return comparison;
				}
				return filters.size()<((FilterList)filter).filters.size()?-1:0;
			}
			return getClass().getName().compareTo(filter.getClass().getName());
		}
		
		public String getName() { return name!=null?name:"(filter list)"; }
		
		public boolean matches(int index, IdentityString value) {
			for (int n=0; n<filters.size(); n++) {
				if (filters.get(n).matches(index, value)) return true;
			}
			return false;
		}
		
		public boolean matches(int index) {
			for (int n=0; n<filters.size(); n++) {
				if (filters.get(n).matches(index)) return true;
			}
			return false;
		}
		
		public void addFilter(Filter filter) {
			filters.add(filter);
		}
		
		/**
		 * Returns null when the list is empty.
		 */
		public Filter getFirstFilter() {
			return filters.size()>0?filters.get(0):null;
		}
	}
	
	private class FilterListAnd extends FilterList {
		/**
		 * An empty list accepts every item.
		 */
		public boolean accept(Item item) {
			for (int n=0; n<filters.size(); n++) {
				if (!filters.get(n).accept(item)) return false;
			}
			return true;
		}
	}
	
	private class FilterListOr extends FilterList {
		/**
		 * An empty list accepts no item.
		 */
		public boolean accept(Item item) {
			for (int n=0; n<filters.size(); n++) {
				if (filters.get(n).accept(item)) return true;
			}
			return false;
		}
	}
	
	private class FilterChain {
		private ArrayList<Filter> filters;
		
		public FilterChain() { filters=new ArrayList<Filter>(); }
		
		/**
		 * Copies the list so the source chain is left unchanged; each derived chain has one filter
		 * more than its source.
		 */
		public FilterChain(FilterChain chain, Filter filter) {
			filters=new ArrayList<Filter>(chain.filters);
			filters.add(filter);
		}
		
		/**
		 * True if any filter in the chain matches; an empty chain matches nothing.
		 */
		public boolean containsFilter(int index, IdentityString value) {
			for (int n=0; n<filters.size(); n++) {
				if (filters.get(n).matches(index, value)) return true;
			}
			return false;
		}
		
		public boolean containsFilter(int index) {
			for (int n=0; n<filters.size(); n++) {
				if (filters.get(n).matches(index)) return true;
			}
			return false;
		}
	}

	
	// used to cause UPnP action call to exit with error code
	private static class ActionException extends RuntimeException {
		// optional error that may be given to the client
		private ActionError error;
		
		public ActionException(String msg) {
			super(msg);
		}
		
		/**
		 * With the one-argument constructor the error stays null.
		 */
		public ActionException(String msg, ActionError e) {
			super(msg);
			error=e;
		}
		
		public ActionError getError() { return error; }
	}
	
	private static class StoppingException extends RuntimeException {
		public StoppingException(String msg) { 
			super(msg);
		}
	}
	
	// thrown when two filters cannot be ordered, which indicates an internal error
	private static class ComparisonException extends RuntimeException {
		public ComparisonException(String msg) {
			super(msg);
		}
	}
	
	public static class CreatePathException extends Exception {
		public CreatePathException(RuntimeException ex) {
			super(ex);
		}
	}
	
	public static class NetworkException extends Exception {
		public NetworkException(String msg) { super(msg); }
	}
	
	private abstract class Contained implements Comparable<Contained> {
		protected String title;
		protected String id;
		protected String parentID;
		
		public Contained(String t, String i, String p) {
			title=t;
			id=i;
			parentID=p;
		}
		
		public int compareTo(Contained contained) {
			// anything is less than null
			if (contained!=null) return title.compareTo(contained.title);
			return -1;
		}
		
		public String getTitle() { return title; }
		public String getID() { return id; }
		public String getParentID() { return parentID; }
		/**
		 * The parent is looked up by ID on every call rather than held as a reference.
		 */
		public Container<? extends Contained> getParent() { return findContainer(parentID); }
		
		/**
		 * Containers have no sortable item, so this always fails the action with error 720.
		 */
		public Item getSortableItem() {
			throw new ActionException("LansaLor: getSortableItem not supported for container "+id, ACTION_ERROR_720);
		}
		
		public abstract void getDIDL(StringBuilder xml, String filter, String groupTag);
	}
	
	private class ContainerItem extends Contained {
		public ContainerItem(String t, String i, String p) {
			super(t, i, p);
		}
		
		/**
		 * The title is XML-escaped before it is written. The filter and groupTag arguments are not
		 * used here.
		 */
		public void getDIDL(StringBuilder xml, String filter, String groupTag) {
			append(xml, "<item id=\"", id, "\" parentID=\"", parentID, "\" restricted=\"1\">");
			append(xml, "<dc:title>", xmlEscape(title), "</dc:title>");
			append(xml, "<upnp:class>object.item</upnp:class></item>");
		}
	}
}
