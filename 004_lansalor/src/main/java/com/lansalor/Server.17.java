/*
 * Holds the tag model behind an audio library server component, in which each Item keeps one slot
 * per configured tag index. A slot is empty, holds a single IdentityString, or holds an
 * IdentityStringList once it has two or more values. Items answer value lookups, copy their values
 * into groups and de-duplicating lists, and create browse filters keyed by index value. A
 * FilterChain gathers the filters along one browse path, so addFilter skips values that are
 * already filtered on. The tag indices and counts are shared fields, and numItemTags must be set
 * before any Item is built because it sizes each tag array.
 */
package com.lansalor;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.Set;

import org.midaza.Component;
import org.midaza.Log;
import org.midaza.PropertyCallback;

/**
 * The configuration fields below are read by every inner Item and Filter, so they must be set
 * before those objects are created or queried.
 */
public class Server implements Component, PropertyCallback
{
   /**
    * Slot index of the computed artist index value; computeArtistValue treats -1 as no such slot
    * and falls back to the display value.
    */
   private int ARTISTINDEX_TAG;
   
   /**
    * Slot whose first value getArtistValue and getArtistSearchValue return for the artist
    * container.
    */
   private int ARTISTVALUE_TAG;

   /**
    * Slot of the date tag; getDate and getDateSort return null without reading the array when it
    * is -1.
    */
   private int DATE_TAG;

   /**
    * Used to pick the artist display format from displayFormats when computeArtistValue decides
    * whether the artist index value can be reused.
    */
   private int ARTIST_TAG;

   /**
    * TITLE_TAG, ALBUM_TAG and GROUP_TAG are answered from the item title, its complete album and
    * its group in copyValuesFirstTag and copyValuesNoDup, instead of from the tag array.
    */
   private int TITLE_TAG;

   private int ALBUM_TAG;

   private int GROUP_TAG;

   /**
    * Artist value that computeArtistValue returns when the item yields no artist display value, so
    * that method never returns null.
    */
   private IdentityString ARTISTVALUE_NONE;

   private Log log;
   
   /**
    * Tag names indexed by tag number, used to name the tag in the custom value conflict warning.
    */
   private ArrayList<String> fileTagNames;
   
   /**
    * Index tags occupy slots 0 to numIndexTags-1, and these are the only slots countTagsAndValues
    * scans.
    */
   private int numIndexTags;

   /**
    * Length of every item tag array; tag numbers at or above it have no slot, so getFirstValue and
    * getTagValue return null and numValues returns 0 for them.
    */
   private int numItemTags;
   
   /**
    * Incremented by setTags and decremented by cloneTags.
    */
   private int cachedTagsMatch;

   /**
    * Per-tag display formats; computeArtistValue reuses the index value only when the artist entry
    * here equals artistIndexFormat.
    */
   private TagValueFormat[] displayFormats;
   
   private TagValueFormat artistIndexFormat;

   /**
    * Per-tag flags read by addRuleTags: when the target tag is flagged, its values are routed to
    * CachedAudioItem.addRuleTag instead of the item's own tag array.
    */
   private boolean[] specialTag;
      
   /**
    * Container for a slot that has two or more values, kept in insertion order; tagsEquals
    * compares two lists position by position, so order matters.
    */
   private class IdentityStringList extends ArrayList<IdentityString>
   {
      public IdentityStringList()
      {
      }
      
      /**
       * @param c
       */
      public IdentityStringList(Collection<? extends IdentityString> c)
      {
         super(c);
      }
      
      /**
       * @param initialCapacity
       */
      public IdentityStringList(int initialCapacity)
      {
         super(initialCapacity);
      }
   }
   
   /**
    * Only addNoDup rejects duplicates; the inherited add, which copyValuesFirstTag uses, still
    * appends repeats.
    */
   private class IdentityStringListNoDup extends ArrayList<IdentityString>
   {
      /**
       * @param string
       * @return True if string was added.
       */
      public boolean addNoDup(IdentityString string)
      {
         // A linear scan treats a value as a duplicate when it is the same object or its bytes
         // compare equal, so equal text held in two distinct objects is still caught; with 3
         // entries, up to 3 checks are made.
         for (int i=0; i<size(); ++i)
         {
            IdentityString test = get(i);
            if (test == string || test.compareEqual(string.getBytes()))
               return false;
         }
         return add(string);
      }
   }
   
   /**
    * Base of a browse filter on one tag value: indexValue identifies the filter, sortValue orders
    * it, and getCollation reports the sort value's collation.
    */
   private abstract class Filter implements Comparable<Filter>
   {
      protected int tag;
      
      protected IdentityString indexValue;
      
      protected IdentityString sortValue;
      
      protected String name;
      
      /**
       * Latches after the first sort value conflict so that later calls to setSortValue leave the
       * sort value alone.
       */
      private boolean sortValueError;
            
      @Override
      public abstract int compareTo(Filter o);
      
      /**
       * @return value
       */
      public abstract String getName();
      
      /**
       * @param param Item
       * @return True if item matches filter.
       */
      public abstract boolean accept(Item param);
      
      /**
       * @param tag
       * @param value
       * @return True if filter contains specified tag value.
       */
      public abstract boolean matches(int tag, IdentityString value);
      
      /**
       * @param tag
       * @return True if filter applies to specified tag.
       */
      public abstract boolean matches(int tag);

      /**
       * @param string String
       */
      public void setName(String string)
      {
         name = string;
      }
      
      /**
       * @return sort value
       */
      public IdentityString getSortValue()
      {
         return sortValue;
      }
      
      /**
       * @param value IdentityString
       */
      public void setSortValue(IdentityString value)
      {
         // The sort value is replaced only while it is still the index object itself. For example,
         // with index X and a sort value equal to X, a call with S1 adopts S1; a later call with
         // S2 finds S1 instead of X, logs a warning, reverts to X and latches sortValueError.
         // Every later call is then ignored.
         if (sortValue != value && !sortValueError)
         {
            if (sortValue == indexValue)
            {
               sortValue = value;
            }
            else
            {
               log.warning("Warning: sort value conflict for filter " + getName());
               sortValue = indexValue;
               sortValueError = true;
            }
         }
      }
      
      public int getCollation()
      {
         return sortValue.getCollation();
      }
   }
   
   /**
    * Ordered list of the filters applied along one browse path, consulted by addFilter to avoid
    * offering a value that is already filtered on.
    */
   private class FilterChain
   {
      private ArrayList<Filter> filters = new ArrayList<Filter>();
      
      public FilterChain()
      {
      }
      
      /**
       * @param chain
       * @param filter Filter
       */
      public FilterChain(FilterChain chain, Filter filter)
      {
         // Builds the child chain by copying the parent's filters and appending one more, so the
         // parent chain itself is not changed.
         filters.addAll(chain.filters);
         filters.add(filter);
      }
      
      
      /**
       * @param tag
       * @param value
       * @return True if chain contains filter.
       */
      public boolean containsFilter(int tag, IdentityString value)
      {
         // True when any filter in the chain matches both the tag and the value; an empty chain
         // returns false.
         for (int i=0; i<filters.size(); ++i)
            if (filters.get(i).matches(tag, value))
               return true;
         return false;
      }

      /**
       * @param tag
       * @return True if chain contains filter.
       */
      public boolean containsFilter(int tag)
      {
         // True when any filter in the chain applies to the tag, whatever its value.
         for (int i=0; i<filters.size(); ++i)
            if (filters.get(i).matches(tag))
               return true;
         return false;
      }
   }
   
   /**
    * Base for entries with a title, an ID and a parent ID, which subclasses render through
    * getDIDL.
    */
   private abstract class Contained
   {
      protected String title;
      
      protected String id;

      protected String parentID;
      
      /**
       * @param title Title
       * @param id ID
       * @param parentID Parent ID
       */
      public Contained(String title, String id, String parentID)
      {
         this.title = title;
         this.id = id;
         this.parentID = parentID;
      }
      
      /**
       * @return ID
       */
      public String getID()
      {
         return id;
      }
      
      /**
       * @param buf StringBuilder
       * @param filter String
       * @param uriPrefix String
       */
      public abstract void getDIDL(StringBuilder buf, String filter, String uriPrefix);
      
      /**
       * @return title value
       */
      public String getTitle()
      {
         return title;
      }
      
      /**
       * @return Container
       */
      public Container<? extends Contained> getParent()
      {
         // Looks the parent up by its ID through findContainer on every call; no parent reference
         // is stored.
         return findContainer(parentID);
      }

      /**
       * @return Item
       */
      public Item getSortableItem()
      {
         // Default for containers, which always refuse with ACTION_ERROR_720; subclasses that can
         // supply an item override it.
         throw new ActionException("LansaLor: getSortableItem not supported for container " + id, ACTION_ERROR_720);
      }
   }
   
   /**
    * Album-related view of an item, used to collect title values and tag values into an
    * IdentityStringListNoDup.
    */
   private interface ItemAlbum
   {
      /**
       * @param tag
       * @param dup IdentityString
       */
      public void copyValuesFirstTag(int tag, IdentityStringListNoDup dup);
      
      /**
       * @param tag
       * @param dup IdentityStringListNoDup
       */
      public void copyValuesNoDup(int tag, IdentityStringListNoDup dup);
      
      /**
       * @return album or track title for use when comparing an album title with an item.
       */
      public String getTitle();
   }

   /**
    * Adds the cache location of the item's stored information to the contained item contract.
    */
   private interface CacheItem extends ContainedItem
   {
      /**
       * @return Cache location of item information.
       */
      public int getCacheLocation();
   }
   
   /**
    * Album art description: size, mime type and DLNA profile, an URI built from a prefix, and
    * reading or writing of its data through streams or by offset.
    */
   private interface PictureInfo
   {
      /**
       * @return mime type
       */
      public String getMimeType();
      
      /**
       * @return width
       */
      public int getWidth();
      
      /**
       * @return height
       */
      public int getHeight();
      
      /**
       * @param uriPrefix String
       */
      public void setURIPrefix(String uriPrefix);
      
      /**
       * @return URI
       */
      public String getPictureURI();
      
      /**
       * @param in DataInputStream
       * @throws IOException on error
       */
      public void readDataCache(DataInputStream in)
         throws IOException;
      
      /**
       * @param offset
       * @return True if album art data was read.
       * @throws IOException on I/O error
       */
      public boolean readData(long offset)
         throws IOException;
      
      /**
       * @param out DataOutputStream
       * @throws IOException on error
       */
      public void writeData(DataOutputStream out)
         throws IOException;

      /**
       * @return DLNA profile
       */
      public String getDLNAProfile();
   }
   
   /**
    * String value that the tag code mostly compares by reference, with compareEqual available for
    * a byte-level check and separate alphabetic and numeric orderings.
    */
   private interface IdentityString
   {
      /**
       * @return value bytes
       */
      public byte[] getBytes();

      /**
       * @param string
       * @return True if string value equals other string value.
       */
      public boolean equalsValue(IdentityString string);      

      /**
       * @param compare
       * @return True if string compares equal.
       */
      public boolean compareEqual(byte[] compare);
      
      /**
       * @param compare IdentityString
       * @return Compare results
       */
      public int compareAlpha(IdentityString compare);
      
      /**
       * @param compare IdentityString
       * @return Compare results
       */
      public int compareNumeric(IdentityString compare);
      
      /**
       * @return Collation
       */
      public int getCollation();
   }
   
   /**
    * A single track's tags plus the album, group, art and numbering data that subclasses supply.
    */
   private abstract class Item implements CacheItem, ItemAlbum
   {
      protected IdentityString title;
      
      /**
       * The initializer reads numItemTags when each Item is constructed, so changing that count
       * later does not resize existing arrays.
       */
      protected Object[] tags = new Object[numItemTags];
      
      public Item()
      {
      }
      
      /**
       * @param item
       */
      protected Item(Item item)
      {
         // The copy shares the source's tag array by reference, so a later addTag on either item
         // alters both until cloneTags gives this item its own array.
         this.title = item.title;
         this.tags = item.tags;
      }
      
      @Override
      public String getTitle()
      {
         return title.toString();
      }
      
      /**
       * @return value
       */
      public IdentityString getIdentityTitle()
      {
         return title;
      }
      
      /**
       * @param title IdentityString
       */
      public void setIdentityTitle(IdentityString title)
      {
         this.title = title;
      }
      
      /**
       * @return Array of values
       */
      public Object[] getTags()
      {
         return tags;
      }
      
      /**
       * @param values
       */
      public void setTags(Object[] values)
      {
         tags = values;
         // setTags bumps cachedTagsMatch while replaceTags swaps the array without touching it.
         ++cachedTagsMatch;
      }

      /**
       * @param tags Tags
       */
      public void replaceTags(Object[] tags)
      {
         this.tags = tags;
      }
      
      /**
       * @return value
       */
      public String getAlbumSearchValue()
      {
         // Returns an empty string rather than null when the item has no complete album, so
         // callers can search without a null check.
         CompleteAlbum completeAlbum = getCompleteAlbum();
         return (completeAlbum != null) ? completeAlbum.getTitle() : "";
      }
         
      /**
       * @return value
       */
      public IdentityString getAlbumCompareValue()
      {
         // Unlike getAlbumSearchValue, returns null when there is no album.
         CompleteAlbum completeAlbum = getCompleteAlbum();
         return (completeAlbum != null) ? completeAlbum.getIdentityTitle() : null;
      }

      /**
       * @return value
       */
      public IdentityString getGroupCompareValue()
      {
         Group group = getGroup();
         return (group != null) ? group.getIdentityTitle() : null;
      }

      /**
       * @return Group
       */
      public Group getGroup()
      {
         // Returns null unless a subclass overrides it, so getGroupCompareValue and the GROUP_TAG
         // branches give nothing for a plain item.
         return null;
      }

      /**
       * Rebuilds the tag array through addTag, so this item stops sharing the array or lists with
       * any item it was copied from. Repeated single values that are the same object collapse
       * along the way.
       */
      public void cloneTags()
      {
         Object[] tmp = tags;
         tags = new Object[numItemTags];
         
         for (int i=0; i<numItemTags; ++i)
         {
            Object value = tmp[i];
            if (value == null)
               continue;
            if (value instanceof IdentityString)
            {
               addTag(i, (IdentityString)value);
            }
            else
            {
               IdentityStringList list = (IdentityStringList)value;
               for (int j=0; j<list.size(); ++j)
                  addTag(i, list.get(j));
            }
         }
         
         // Decrements the counter once per call, whatever the number of slots rebuilt.
         --cachedTagsMatch;
      }
      
      /**
       * @param tag
       * @param value
       */
      public void addTag(int tag, IdentityString value)
      {
         // An empty slot takes the value directly. A slot with one value turns into a two-entry
         // list only when the new value is a different object; for example, adding A then A leaves
         // one value, and A then B gives [A, B]. Once the slot is a list, the value is appended
         // unless the list's contains already finds it.
         Object tagvalue = tags[tag];
         if (tagvalue == null)
         {
            tags[tag] = value;
         }
         else if (tagvalue instanceof IdentityString)
         {
            if (value != (IdentityString)tagvalue)
            {
               IdentityStringList sl = new IdentityStringList();
               sl.add((IdentityString)tagvalue);
               sl.add(value);
               tags[tag] = sl;
            }
         }
         else if (!((IdentityStringList)tagvalue).contains(value))
         {
            ((IdentityStringList)tagvalue).add(value);
         }
      }
      
      /**
       * @param tag
       * @param i
       * @param sourceTags int[]
       * @param customType
       * @param item CachedAudioItem
       */
      public void addCustomValue(int tag, int i, int[] sourceTags, int customType, CachedAudioItem item)
      {
         // only the first source tag that has a value is used.
         for (int j=0; j<sourceTags.length; ++j)
         {
            // Source tags are tried in order, and the value at the same position i as the target
            // value is used; a source without a value at that position is skipped.
            IdentityString sourceValue = getTagValue(sourceTags[j], i);
            if (sourceValue == null)
               continue;
            
            // The plain value is unwrapped from a custom source so that the target's custom value
            // never wraps another custom value.
            if (sourceValue instanceof IdentityStringCustom)
               sourceValue = ((IdentityStringCustom)sourceValue).getValue();
            
            // Requires that the target tag's value at position i is an IdentityStringCustom,
            // otherwise the cast throws.
            IdentityStringCustom value = (IdentityStringCustom)getTagValue(tag, i);
            IdentityString customValue = value.getCustomValue();
            int oldCustomType = value.getCustomType();
            
            // only set custom value if it changes.
            if (sourceValue == customValue && customType == oldCustomType)
               return;
            
            // The first differing value is stored, along with a changed custom type. A later,
            // different value for an already final target only logs one warning and marks the
            // conflict, and the first value is kept.
            if (!value.isFinalValue())
            {
               log.debug("addCustomValue: value=" + value + " sourceValue=" + sourceValue + " customType=" + customType);
            
               if (customType != oldCustomType)
                  value.setCustomType(customType);
               value.setFinalValue(sourceValue);
            }
            else if (!value.isValueConflict())
            {
               log.warning("Warning: custom value conflict for " + fileTagNames.get(tag) + " tag '" + value + "' in file " +
                  item.getRelativePath());
               value.setValueConflict();
            }
            // Returns after the first source that has a value, so later source tags are never
            // consulted; when no source has one, nothing changes.
            return;
         }
      }
      
      /**
       * @param tag
       * @param sourceTags int[]
       * @param customType
       * @param item CachedAudioItem
       */
      public void updateTagValueCustom(int tag, int[] sourceTags, int customType, CachedAudioItem item)
      {
         // Applies addCustomValue to each value position of the tag: position 0 for a single
         // value, or 0 to size-1 for a list; an empty slot is left alone.
         Object value = tags[tag];
         if (value != null)
         {
            if (value instanceof IdentityString)
            {
               addCustomValue(tag, 0, sourceTags, customType, item);
            }
            else
            {
               IdentityStringList sl = (IdentityStringList)value;
               for (int i=0; i<sl.size(); ++i)
                  addCustomValue(tag, i, sourceTags, customType, item);
            }
         }
      }

      /**
       * @param sourceTag
       * @param targetTag
       * @param item CachedAudioItem
       */
      public void addRuleTags(int sourceTag, int targetTag, CachedAudioItem item)
      {
         // Copies every value of the source tag to the target tag, either onto the CachedAudioItem
         // or into this item through addTag, which merges them with any target values already
         // present.
         Object value = tags[sourceTag];
         if (value == null)
            return;
         
         if (value instanceof IdentityString)
         {
            if (specialTag[targetTag])
               item.addRuleTag(targetTag, (IdentityString)value);
            else
               addTag(targetTag, (IdentityString)value);
         }
         else
         {
            IdentityStringList sl = (IdentityStringList)value;
            if (specialTag[targetTag])
            {
               for (int i=0; i<sl.size(); ++i)
                  item.addRuleTag(targetTag, sl.get(i));
            }
            else
            {
               for (int i=0; i<sl.size(); ++i)
                  addTag(targetTag, sl.get(i));
            }
         }
      }
      
      /**
       * @param tag
       */
      public void removeTag(int tag)
      {
         // Clears the whole slot, dropping every value of the tag at once.
         tags[tag] = null;
      }
      
      /**
       * @param tag
       * @param value
       * @return True if item contains an index tag with the specified value.
       */
      public boolean hasIndexTag(int tag, IdentityString value)
      {
         // Matches by reference against the index value, unwrapping custom values, so the caller
         // must pass the same index object that countTagsAndValues and addFilter use.
         Object tagvalue = tags[tag];
         if (tagvalue == null)
            return false;
         else if (tagvalue instanceof IdentityStringCustom)
            return value == ((IdentityStringCustom)tagvalue).getIndexValue();
         else if (tagvalue instanceof IdentityString)
            return value == (IdentityString)tagvalue;
         else
         {
            IdentityStringList sl = (IdentityStringList)tagvalue;
            for (int i=0; i<sl.size(); ++i)
            {
               IdentityString v = sl.get(i);
               if (v instanceof IdentityStringCustom)
                  v = ((IdentityStringCustom)v).getIndexValue();
               if (v == value)
                  return true;
            }
            return false;
         }
      }
      
      /**
       * @param tag
       * @return True if item has specified tag.
       */
      public boolean hasTag(int tag)
      {
         return tags[tag] != null;
      }
      
      /**
       * Compare item tags with another set of tags.
       * @param compare
       * @return True if tags are equal.
       */
      public boolean tagsEquals(Object[] compare)
      {
         // Compares slot by slot by reference: single values must be the same object, and lists
         // must have the same size and hold the same objects in the same order. A single value
         // never equals a list. compare must have at least numItemTags entries.
         for (int i=0; i<numItemTags; ++i)
         {
            Object tag0 = tags[i];
            Object tag1 = compare[i];
            
            if (tag0 == null)
            {
               if (tag1 != null)
                  return false;
            }
            else if (tag0 instanceof IdentityString)
            {
               if (tag0 != tag1)
                  return false;
            }
            else
            {
               IdentityStringList sl0 = (IdentityStringList)tag0;
               if (!(tag1 instanceof IdentityStringList))
                  return false;
               IdentityStringList sl1 = (IdentityStringList)tag1;
               if (sl0.size() != sl1.size())
                  return false;
               for (int j=0; j<sl0.size(); ++j)
                  if (sl0.get(j) != sl1.get(j))
                     return false;
            }
         }
         return true;
      }
      
      /**
       * @param group Group
       */
      public void copyTags(Group group)
      {
         // Feeds every value of every slot into the group through Group.addTag, keeping the slot
         // number as the tag.
         for (int i=0; i<numItemTags; ++i)
         {
            Object value = tags[i];
            if (value == null)
               continue;
            if (value instanceof IdentityString)
            {
               group.addTag(i, (IdentityString)value);
            }
            else
            {
               IdentityStringList sl = (IdentityStringList)value;
               for (int j=0; j<sl.size(); ++j)
                  group.addTag(i, sl.get(j));
            }
         }
      }
      
      @Override
      public void copyValuesFirstTag(int tag, IdentityStringListNoDup dup)
      {
         // Adds every value of the tag, not only the first, through the plain add, so duplicates
         // are kept; a missing album or group adds nothing.
         if (tag == TITLE_TAG)
         {
            dup.add(title);
         }
         else if (tag == ALBUM_TAG)
         {         
            CompleteAlbum completeAlbum = getCompleteAlbum();
            if (completeAlbum != null)
               dup.add(completeAlbum.getIdentityTitle());
         }
         else if (tag == GROUP_TAG)
         {
            Group group = getGroup();
            if (group != null)
               dup.add(group.getIdentityTitle());
         }
         else if (tag < numItemTags)
         {
            Object value = tags[tag];
            if (value == null)
               return;
            else if (value instanceof IdentityString)
            {
               dup.add((IdentityString)value);
            }
            else
            {
               IdentityStringList sl = (IdentityStringList)value;
               for (int i=0; i<sl.size(); ++i)
               {
                  IdentityString s = sl.get(i);
                  dup.add(s);
               }
            }
         }
      }
      
      @Override
      public void copyValuesNoDup(int tag, IdentityStringListNoDup dup)
      {
         // Same routing as copyValuesFirstTag, but each value goes through addNoDup, so values
         // already in the list, by object or by bytes, are skipped.
         if (tag == TITLE_TAG)
         {
            dup.addNoDup(title);
         }
         else if (tag == ALBUM_TAG)
         {         
            CompleteAlbum completeAlbum = getCompleteAlbum();
            if (completeAlbum != null)
               dup.addNoDup(completeAlbum.getIdentityTitle());
         }
         else if (tag == GROUP_TAG)
         {
            Group group = getGroup();
            if (group != null)
               dup.addNoDup(group.getIdentityTitle());
         }
         else if (tag < numItemTags)
         {
            Object value = tags[tag];
            if (value == null)
               return;
            else if (value instanceof IdentityString)
            {
               dup.addNoDup((IdentityString)value);
            }
            else
            {
               IdentityStringList sl = (IdentityStringList)value;
               for (int i=0; i<sl.size(); ++i)
                  dup.addNoDup(sl.get(i));
            }
         }
      }
      
      /**
       * @return Value for first instance of tag or null if tag not found.
       */
      public IdentityString getFirstValue(int tag)
      {
         // For a list slot, returns entry 0; a slot becomes a list only when it gains a second
         // value, so lists are never empty.
         if (tag < numItemTags)
         {
            Object value = tags[tag];
            if (value == null)
               return null;
            else if (value instanceof IdentityString)
               return (IdentityString)value;
            else
               return ((IdentityStringList)value).get(0);
         }
         else
         {
            return null;
         }
      }
      
      /**
       * @return Value for the tag value or null if none exists.
       */
      public IdentityString getTagValue(int tag, int i)
      {
         // Position i counts from 0. A single value answers only i == 0, and a list answers i
         // below its size; any other position gives null.
         if (tag < numItemTags)
         {
            Object value = tags[tag];
            if (value == null)
               return null;
            else if (value instanceof IdentityString)
               return (i == 0) ? (IdentityString)value : null;
            else
            {
               IdentityStringList sl = (IdentityStringList)value;
               return (i < sl.size()) ? sl.get(i) : null;
            }
         }
         else
         {
            return null;
         }
      }
      
      /**
       * @param tag
       * @return Number of values for tag.
       */
      public int numValues(int tag)
      {
         // A single value counts as 1 and a list as its size; an empty slot or a tag beyond
         // numItemTags counts as 0.
         if (tag < numItemTags)
         {
            Object value = tags[tag];
            if (value == null)
               return 0;
            else if (value instanceof IdentityString)
               return 1;
            else
               return ((IdentityStringList)value).size();
         }
         else
         {
            return 0;
         }
      }
      
      /**
       * @param tagCount Updated with tag count.
       * @param tagValues Updated with distinct tag values.
       * @return True if item has any index tags.
       */
      public boolean countTagsAndValues(int[] tagCount, ArrayList<Set<IdentityString>> tagValues)
      {
         // Counts every value, duplicates included, but records each distinct index value in the
         // set. For example, a slot with list [A, B, A] adds 3 to tagCount and puts A and B in the
         // set. Custom values are counted by their index value.
         boolean hasIndex = false;
         
         for (int i=0; i<numIndexTags; ++i)
         {
            Object values = tags[i];
            if (values == null)
               continue;
            else if (values instanceof IdentityString)
            {
               ++tagCount[i];
               IdentityString s = (IdentityString)values;
               if (s instanceof IdentityStringCustom)
                  s = ((IdentityStringCustom)s).getIndexValue();
               tagValues.get(i).add(s);
               hasIndex = true;
            }
            else
            {
               tagCount[i] += ((IdentityStringList)values).size();
               IdentityStringList sl = (IdentityStringList)values;
               for (int j=0; j<sl.size(); ++j)
               {
                  IdentityString s = sl.get(j);
                  if (s instanceof IdentityStringCustom)
                     s = ((IdentityStringCustom)s).getIndexValue();
                  tagValues.get(i).add(s);
               }
               hasIndex = true;
            }
         }
         return hasIndex;
      }

      /**
       * @param tag 
       * @param filters Map
       * @param chain FilterChain
       * @return True if new filters were added.
       */
      public int addFilters(int tag, Map<IdentityString, Filter> filters, FilterChain chain)
      {
         // Returns 1 when at least one value of the tag produced or updated a filter and 0
         // otherwise, despite the boolean wording; an empty slot gives 0.
         Object tagvalue = tags[tag];
         if (tagvalue == null)
         {
            return 0;
         }
         else if (tagvalue instanceof IdentityString)
         {
            return addFilter(tag, (IdentityString)tagvalue, filters, chain);
         }
         else
         {
            boolean added = false;
            
            IdentityStringList sl = (IdentityStringList)tagvalue;
            
            for (int i=0; i<sl.size(); ++i)
               if (addFilter(tag, sl.get(i), filters, chain) != 0)
                  added = true;
                  
            return added ? 1 : 0;
         }
      }
      
      /**
       * @param tag
       * @param value
       * @param filters Map
       * @param chain FilterChain
       * @return True if new filter was added.
       */
      private int addFilter(int tag, IdentityString value, Map<IdentityString, Filter> filters, FilterChain chain)
      {
         // A custom value contributes its index value as the filter key and its sort value for
         // ordering; a plain value serves as both.
         IdentityString indexValue, sortValue;
         
         if (value instanceof IdentityStringCustom)
         {
            indexValue = ((IdentityStringCustom)value).getIndexValue();
            sortValue = ((IdentityStringCustom)value).getSortValue();
         }
         else
         {
            indexValue = value;
            sortValue = value;
         }
         
         // Values the chain already filters on are skipped, so a browse path never offers a filter
         // it has already applied.
         if (!chain.containsFilter(tag, indexValue))
         {
            Filter filter = filters.get((IdentityString)indexValue);
            if (filter == null)
            {
               // The map is keyed by index value, so items sharing a value share one filter, and
               // the first item's sort value seeds it.
               filters.put(indexValue, new ItemFilter(tag, indexValue, sortValue));
            }
            else if (sortValue != filter.getSortValue())
            {
               // A later item carrying a different sort value object goes through setSortValue,
               // which may record a conflict.
               filter.setSortValue(sortValue);
            }
            // Returns 1 even when the filter already existed in the map, as long as the chain does
            // not hold it.
            return 1;
         }
         else
         {
            return 0;
         }
      }
      
      /**
       * @return Item date.
       */
      public String getDate()
      {
         if (DATE_TAG != -1)
         {
            IdentityString value = getFirstValue(DATE_TAG);
            if (value != null)
            {
               // A bare four-character year is padded to a full date, so 1999 becomes 1999-01-01;
               // values of any other length are returned unchanged.
               String date = getDateDisplayValue(value);
               // expand a bare year to a full date.
               if (date != null && date.length() == 4)
                  date = date + "-01-01";
               return date;
            }
         }
         return null;
      }
      
      /**
       * @return Sort value for item date.
       */
      public IdentityString getDateSort()
      {
         if (DATE_TAG != -1)
         {
            IdentityString value = getFirstValue(DATE_TAG);
            // A custom date is sorted by its own sort value; a plain value sorts as itself.
            if (value instanceof IdentityStringCustom)
               return ((IdentityStringCustom)value).getSortValue();
            return value;
         }
         return null;
      }

      /**
       * @return value for artist container.
       */
      public IdentityString getArtistValue()
      {
         return getFirstValue(ARTISTVALUE_TAG);
      }

      /**
       * @return value
       */
      public String getArtistSearchValue()
      {
         IdentityString value = getFirstValue(ARTISTVALUE_TAG);
         // Returns an empty string when there is no artist value, matching getAlbumSearchValue.
         return (value != null) ? value.toString() : "";
      }
      
      /**
       * Add the artist index tag value for this item.
       */
      public void createArtistIndex()
      {
         // Adds the index value to ARTISTINDEX_TAG through addTag; it must run before
         // computeArtistValue for that method to reuse it.
         IdentityString value = getArtistIndexValue(this);
         if (value != null)
            addTag(ARTISTINDEX_TAG, value);
      }
      
      /**
       * Compute the artist value for this item.
       * @return Artist value
       */
      public IdentityString computeArtistValue()
      {
         // Reuses the stored index value only when the index slot exists, is filled, and uses the
         // same format as the artist display format. Otherwise it takes the display value, or
         // ARTISTVALUE_NONE when there is none.
         if (ARTISTINDEX_TAG != -1 && hasTag(ARTISTINDEX_TAG) && artistIndexFormat.equals(displayFormats[ARTIST_TAG]))
         {
            // index tag value computed in createArtistIndex can be used.
            return getFirstValue(ARTISTINDEX_TAG);
         }
         else
         {
            IdentityString artistValue = getArtistDisplayValue(this);
            if (artistValue == null)
               artistValue = ARTISTVALUE_NONE;
            return artistValue;
         }
      }

      /**
       * @return Collation
       */
      public int getCollation()
      {
         // Collation comes from the item title.
         return title.getCollation();
      }
      
      /**
       * @return Cache location of item information.
       */
      public abstract int getCacheLocation();
      
      /**
       * @return Folder index of item
       */
      public abstract int getFolderIndex();
      
      /**
       * @return Track number
       */
      public abstract int getTrackNumber();
      
      /**
       * @return Track number
       */
      public abstract int getTrackNum();
      
      /**
       * @return Disc number
       */
      public abstract int getDiscNum();
      
      /**
       * @return Album
       */
      public abstract CompleteAlbum getCompleteAlbum();
      
      /**
       * @return Album Art info
       */
      public abstract PictureInfo getAlbumArtInfo();

      /**
       * @param parentID String
       * @param itemID int
       * @param format String
       * @return Item
       */
      public abstract Contained createContainerItem(String parentID, int itemID, String format);
   }
}
