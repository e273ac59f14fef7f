/*
 * Holds a media library's items in memory and serves browse and filter queries over them. Each
 * Item keeps its tag values in a tags array indexed by tag number, where a slot is null, a single
 * IdentityString or an IdentityStringList, and every accessor branches on those three shapes.
 * Index tags are counted by countTagsAndValues and turned into ItemFilter entries by addFilters,
 * with a FilterChain suppressing values already filtered on along the current path. AudioItem
 * packs a cache file number and an offset into one int, and reads its full record back from a
 * shared RandomAccessFile under a per-file lock whenever picture data is needed.
 */
package com.lansalor;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.Set;

import org.midaza.Component;
import org.midaza.Log;
import org.midaza.PropertyCallback;
import org.midaza.PropertyListener;
import org.midaza.path.PathUtil;

public class Server implements Component, PropertyCallback, PropertyListener
{
   /**
    * Tag numbers used as indexes into Item.tags, displayFormats and indexFormats; DATE_TAG is
    * compared with -1 before use, which marks that no date tag exists.
    */
   private int ARTISTINDEX_TAG;
   private int ARTISTVALUE_TAG;
   private int DATE_TAG;
   private int ALBUMARTIST_TAG;
   private int ARTIST_TAG;
   private int TITLE_TAG;
   private int ALBUM_TAG;
   private int GROUP_TAG;
   private int DISCSUBTITLE_TAG;
   private int COMMENT_TAG;

   /**
    * Returned by computeArtistValue when no artist display value can be built, so its callers
    * always get a non-null value.
    */
   private IdentityString ARTISTVALUE_NONE;

   private Log log;

   /**
    * One entry per index tag: null means countTagsAndValues counts every value of that tag,
    * otherwise only the value that is this very object (compared with ==).
    */
   private IdentityString[] autoSelect;

   /**
    * numIndexTags bounds the loop in countTagsAndValues, which reads tags[tag] unchecked, so it
    * must not exceed the length of any item's tags array; tags at or above numItemTags read as
    * null or zero values.
    */
   private int numIndexTags;
   private int numItemTags;

   /**
    * Both arrays are indexed by the top three bits of AudioItem.cacheLocation, so at most eight
    * entries are reachable.
    */
   private Path[] contentDirs;
   private String[] contextDirPrefix;

   /**
    * Parallel arrays indexed by cache file number; a RandomAccessFile has a single file pointer,
    * so each read of cacheData[i] must hold cacheDataLock[i].
    */
   private Path[] cacheFiles;
   private RandomAccessFile[] cacheData;
   private Object[] cacheDataLock;

   /**
    * Last fallback in AudioItem.getAlbumArtInfo, looked up with the item itself as key and giving
    * a location passed to getCachedPictureInfo.
    */
   private Map<ContainedItem, Integer> pictureLocations;

   /**
    * Indexed by tag number; getDisplayTitle dereferences displayFormats[TITLE_TAG] with no null
    * check, while a null indexFormats entry means no derived index value for that tag.
    */
   private TagValueFormat[] displayFormats;
   private TagValueFormat[] indexFormats;



   /**
    * Multi-value tag slot; Item code casts any slot value that is not an IdentityString to this
    * class, so lists of another class stored there would fail with ClassCastException.
    */
   private class IdentityStringList extends ArrayList<IdentityString>
   {
      public IdentityStringList()
      {
      }


      public IdentityStringList(Collection<? extends IdentityString> list)
      {
         super(list);
      }


      public IdentityStringList(int capacity)
      {
         super(capacity);
      }
   }



   /**
    * Adds only when no element is this same object; the check is by reference, not equalsValue, so
    * two distinct objects with equal text are both kept, and each add scans the whole list.
    */
   private class IdentityStringListNoDup extends ArrayList<IdentityString>
   {
      public boolean addNoDup(IdentityString value)
      {
         for (int i = 0; i < size(); i++)
            if (get(i) == value)
               return false;

         return add(value);
      }
   }



   /**
    * Filters applied so far along one browse path; the copy constructor builds a new list, so
    * several child chains can extend the same parent without changing it.
    */
   private class FilterChain
   {
      private ArrayList<Filter> filters = new ArrayList<>();


      public FilterChain()
      {
      }


      public FilterChain(FilterChain chain, Filter filter)
      {
         filters.addAll(chain.filters);
         filters.add(filter);
      }


      /**
       * True when any filter in the chain matches the tag and value; an empty chain never matches,
       * so nothing is suppressed at the top level.
       */
      public boolean containsFilter(int tag, IdentityString value)
      {
         for (int i = 0; i < filters.size(); i++)
            if (filters.get(i).matches(tag, value))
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
    * Node of the browse tree, linked to its parent only by string ID; getParent resolves parentID
    * through findContainer on each call rather than holding a reference.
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


      /**
       * Default for nodes that cannot be sorted: throws ActionException with error 720 naming the
       * node's ID, so only subclasses that override this support sorting.
       */
      public Item getSortableItem()
      {
         throw new ActionException("LansaLor: getSortableItem not supported for container " + id,
               ACTION_ERROR_720);
      }


      /**
       * Appends this node's DIDL output to builder, given the filter string and the parent ID to
       * report.
       */
      public abstract void getDIDL(StringBuilder builder, String filter, String parentID);
   }



   /**
    * Tag reads shared by Item and other implementers; the key argument is handed to getValueCustom
    * when a value is an IdentityStringCustom.
    */
   private interface ItemAlbum
   {
      IdentityString getFirstTagValue(int tag);

      void copyValuesFirstTag(int tag, IdentityStringListNoDup values, int key);

      void copyValuesNoDup(int tag, IdentityStringListNoDup values, int key);

      String getTitle();
   }



   private interface CacheItem extends ContainedItem
   {
      int getCacheLocation();

      ContainedItem createAlias(String id);
   }



   /**
    * Common view of a browsable item; key is read and written through getKey and setKey, and
    * createContainerItem builds the tree node shown under a given parent.
    */
   private interface ContainedItem
   {
      String getTitle();

      int getKey();

      void setKey(int key);

      String getDisplayTitle();

      Contained createContainerItem(String parentID, String index);

      PictureInfo getAlbumArtInfo();
   }



   /**
    * AudioItem.getAlbumArtInfo calls setURIPrefix on the picture it returns before handing it out,
    * so the prefix comes from the item's content directory.
    */
   private interface PictureInfo
   {
      String getMimeType();

      int getWidth();

      int getHeight();

      void setURIPrefix(String prefix);

      String getPictureURI();

      void readDataCache(DataInputStream stream) throws IOException;

      boolean readData(long offset) throws IOException;

      void writeData(DataOutputStream stream) throws IOException;

      String getDLNAProfile();
   }



   /**
    * Code here compares these with == in autoSelect checks, addNoDup and addFilter, so equal text
    * held in distinct objects counts as different there; equalsValue and compareEqual are the
    * value comparisons.
    */
   private interface IdentityString
   {
      byte[] getBytes();

      int getKey();

      boolean equalsValue(IdentityString value);

      boolean compareEqual(byte[] bytes);

      int compareAlpha(IdentityString other);

      int compareNumeric(IdentityString other);

      int getCollation();
   }



   private abstract class Item implements CacheItem, ItemAlbum
   {
      protected IdentityString title;
      /**
       * Each slot is null, one IdentityString or an IdentityStringList; lists are read at index 0
       * without a size check, so a stored list must hold at least one value.
       */
      protected Object[] tags;


      protected Item()
      {
      }


      /**
       * Shares the source's tags array rather than copying it, so a tag added through either item
       * is seen by both.
       */
      protected Item(Item item)
      {
         title = item.title;
         tags = item.tags;
      }


      /**
       * Title, album, group, album artist and disc subtitle are answered from the field or the
       * abstract getters before tags is read, so for example ALBUM_TAG returns getAlbumTitle()
       * even when tags[ALBUM_TAG] is set; tags at or above numItemTags give null.
       */
      @Override
      public IdentityString getFirstTagValue(int tag)
      {
         if (tag == TITLE_TAG)
            return title;
         if (tag == ALBUM_TAG)
            return getAlbumTitle();
         if (tag == GROUP_TAG)
            return getGroupTitle();
         if (tag == ALBUMARTIST_TAG)
            return getAlbumArtist();
         if (tag == DISCSUBTITLE_TAG)
            return getDiscSubtitle();

         if (tag < numItemTags)
         {
            Object value = tags[tag];
            if (value == null)
               return null;
            if (value instanceof IdentityString)
               return (IdentityString)value;
            return ((IdentityStringList)value).get(0);
         }

         return null;
      }


      /**
       * Appends values without removing duplicates, replacing each IdentityStringCustom with
       * getValueCustom(key); a list slot [A, B] appends A then B, except COMMENT_TAG, which
       * appends A only.
       */
      @Override
      public void copyValuesFirstTag(int tag, IdentityStringListNoDup values, int key)
      {
         if (tag == TITLE_TAG)
         {
            if (title instanceof IdentityStringCustom)
               values.add(((IdentityStringCustom)title).getValueCustom(key));
            else
               values.add(title);
         }
         else if (tag == ALBUM_TAG)
         {
            IdentityString albumTitle = getAlbumTitle();
            if (albumTitle != null)
            {
               if (albumTitle instanceof IdentityStringCustom)
                  values.add(((IdentityStringCustom)albumTitle).getValueCustom(key));
               else
                  values.add(albumTitle);
            }
         }
         else if (tag == GROUP_TAG)
         {
            IdentityString groupTitle = getGroupTitle();
            if (groupTitle != null)
            {
               if (groupTitle instanceof IdentityStringCustom)
                  values.add(((IdentityStringCustom)groupTitle).getValueCustom(key));
               else
                  values.add(groupTitle);
            }
         }
         else if (tag == ALBUMARTIST_TAG)
         {
            IdentityString albumArtist = getAlbumArtist();
            if (albumArtist != null)
            {
               if (albumArtist instanceof IdentityStringCustom)
                  values.add(((IdentityStringCustom)albumArtist).getValueCustom(key));
               else
                  values.add(albumArtist);
            }
         }
         else if (tag == DISCSUBTITLE_TAG)
         {
            IdentityString discSubtitle = getDiscSubtitle();
            if (discSubtitle != null)
            {
               if (discSubtitle instanceof IdentityStringCustom)
                  values.add(((IdentityStringCustom)discSubtitle).getValueCustom(key));
               else
                  values.add(discSubtitle);
            }
         }
         else if (tag < numItemTags)
         {
            Object value = tags[tag];
            if (value != null)
            {
               if (value instanceof IdentityStringCustom)
                  values.add(((IdentityStringCustom)value).getValueCustom(key));
               else if (value instanceof IdentityString)
                  values.add((IdentityString)value);
               else
               {
                  IdentityStringList list = (IdentityStringList)value;
                  int count = tag == COMMENT_TAG ? 1 : list.size();  // only the first comment is used
                  for (int i = 0; i < count; i++)
                  {
                     IdentityString string = list.get(i);
                     if (string instanceof IdentityStringCustom)
                        values.add(((IdentityStringCustom)string).getValueCustom(key));
                     else
                        values.add(string);
                  }
               }
            }
         }
      }


      /**
       * Same walk as copyValuesFirstTag but through addNoDup, so a value object already present in
       * values is not added again.
       */
      @Override
      public void copyValuesNoDup(int tag, IdentityStringListNoDup values, int key)
      {
         if (tag == TITLE_TAG)
         {
            if (title instanceof IdentityStringCustom)
               values.addNoDup(((IdentityStringCustom)title).getValueCustom(key));
            else
               values.addNoDup(title);
         }
         else if (tag == ALBUM_TAG)
         {
            IdentityString albumTitle = getAlbumTitle();
            if (albumTitle != null)
            {
               if (albumTitle instanceof IdentityStringCustom)
                  values.addNoDup(((IdentityStringCustom)albumTitle).getValueCustom(key));
               else
                  values.addNoDup(albumTitle);
            }
         }
         else if (tag == GROUP_TAG)
         {
            IdentityString groupTitle = getGroupTitle();
            if (groupTitle != null)
            {
               if (groupTitle instanceof IdentityStringCustom)
                  values.addNoDup(((IdentityStringCustom)groupTitle).getValueCustom(key));
               else
                  values.addNoDup(groupTitle);
            }
         }
         else if (tag == ALBUMARTIST_TAG)
         {
            IdentityString albumArtist = getAlbumArtist();
            if (albumArtist != null)
            {
               if (albumArtist instanceof IdentityStringCustom)
                  values.addNoDup(((IdentityStringCustom)albumArtist).getValueCustom(key));
               else
                  values.addNoDup(albumArtist);
            }
         }
         else if (tag == DISCSUBTITLE_TAG)
         {
            IdentityString discSubtitle = getDiscSubtitle();
            if (discSubtitle != null)
            {
               if (discSubtitle instanceof IdentityStringCustom)
                  values.addNoDup(((IdentityStringCustom)discSubtitle).getValueCustom(key));
               else
                  values.addNoDup(discSubtitle);
            }
         }
         else if (tag < numItemTags)
         {
            Object value = tags[tag];
            if (value != null)
            {
               if (value instanceof IdentityStringCustom)
                  values.addNoDup(((IdentityStringCustom)value).getValueCustom(key));
               else if (value instanceof IdentityString)
                  values.addNoDup((IdentityString)value);
               else
               {
                  IdentityStringList list = (IdentityStringList)value;
                  int count = tag == COMMENT_TAG ? 1 : list.size();  // only the first comment is used
                  for (int i = 0; i < count; i++)
                  {
                     IdentityString string = list.get(i);
                     if (string instanceof IdentityStringCustom)
                        values.addNoDup(((IdentityStringCustom)string).getValueCustom(key));
                     else
                        values.addNoDup(string);
                  }
               }
            }
         }
      }


      /**
       * Reads only the tags array, without the special cases of getFirstTagValue, so
       * getFirstValue(TITLE_TAG) returns tags[TITLE_TAG] rather than the title field.
       */
      public IdentityString getFirstValue(int tag)
      {
         if (tag < numItemTags)
         {
            Object value = tags[tag];
            if (value == null)
               return null;
            if (value instanceof IdentityString)
               return (IdentityString)value;
            return ((IdentityStringList)value).get(0);
         }

         return null;
      }


      /**
       * Counts values in a slot: 0 for null, 1 for a single string, otherwise the list size.
       */
      public int numValues(int tag)
      {
         if (tag < numItemTags)
         {
            Object value = tags[tag];
            if (value == null)
               return 0;
            if (value instanceof IdentityString)
               return 1;
            return ((IdentityStringList)value).size();
         }

         return 0;
      }


      /**
       * counts and valueSets must both have an entry per index tag. Each value is first mapped to
       * its index value, then counted only if autoSelect for that tag is null or that same object:
       * a slot [X, Y] adds 2 with no selection, 1 when autoSelect is Y. The result is true when
       * any index tag holds a value, even if none was counted.
       */
      public boolean countTagsAndValues(int[] counts, ArrayList<Set<IdentityString>> valueSets)
      {
         boolean found = false;

         for (int tag = 0; tag < numIndexTags; tag++)
         {
            Object value = tags[tag];
            if (value != null)
            {
               if (value instanceof IdentityString)
               {
                  IdentityString string = (IdentityString)value;
                  if (string instanceof IdentityStringCustom)
                     string = ((IdentityStringCustom)string).getIndexValue();

                  IdentityString selected = autoSelect[tag];
                  if (selected == null || selected == string)
                  {
                     valueSets.get(tag).add(string);
                     counts[tag]++;
                  }
                  found = true;
               }
               else
               {
                  IdentityStringList list = (IdentityStringList)value;
                  for (int i = 0; i < list.size(); i++)
                  {
                     IdentityString string = list.get(i);
                     if (string instanceof IdentityStringCustom)
                        string = ((IdentityStringCustom)string).getIndexValue();

                     IdentityString selected = autoSelect[tag];
                     if (selected == null || selected == string)
                     {
                        valueSets.get(tag).add(string);
                        counts[tag]++;
                     }
                  }
                  found = true;
               }
            }
         }

         return found;
      }


      /**
       * Returns 1 when at least one value of the slot added or updated a filter and 0 otherwise;
       * it is a flag, not a count, so a list [A, B] whose A is already in the chain still returns
       * 1 for B.
       */
      public int addFilters(int tag, Map<IdentityString, ItemFilter> filters, FilterChain chain)
      {
         Object value = tags[tag];
         if (value == null)
            return 0;
         if (value instanceof IdentityString)
            return addFilter(tag, (IdentityString)value, filters, chain);

         IdentityStringList list = (IdentityStringList)value;
         int added = 0;
         for (int i = 0; i < list.size(); i++)
            if (addFilter(tag, list.get(i), filters, chain) != 0)
               added = 1;

         return added;
      }


      /**
       * Filters are keyed by the index value; when one exists and this item's sort value is a
       * different object, the sort value is overwritten, so the last item processed decides it.
       */
      private int addFilter(int tag, IdentityString value, Map<IdentityString, ItemFilter> filters, FilterChain chain)
      {
         IdentityString indexValue;
         IdentityString sortValue;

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

         if (!chain.containsFilter(tag, indexValue))
         {
            ItemFilter filter = filters.get(indexValue);
            if (filter == null)
               filters.put(indexValue, new ItemFilter(tag, indexValue, sortValue));
            else if (sortValue != filter.getSortValue())
               filter.setSortValue(sortValue);
            return 1;
         }

         return 0;
      }


      /**
       * Pads partial dates to a full day: "1999" becomes "1999-01-01" and "1999-05" becomes
       * "1999-05-01"; other lengths pass through unchanged.
       */
      public String getDate()
      {
         if (DATE_TAG != -1)
         {
            IdentityString firstValue = getFirstValue(DATE_TAG);
            if (firstValue != null)
            {
               String date = getDateDisplayValue(firstValue);
               if (date != null)
               {
                  // complete a year or year-month to a full date
                  if (date.length() == 4)
                     date = date + "-01-01";
                  else if (date.length() == 7)
                     date = date + "-01";
               }
               return date;
            }
         }

         return null;
      }


      /**
       * Gives the custom sort value when the first date value is an IdentityStringCustom,
       * otherwise the raw value; null when there is no date tag or no date.
       */
      public IdentityString getDateSort()
      {
         if (DATE_TAG != -1)
         {
            IdentityString firstValue = getFirstValue(DATE_TAG);
            if (firstValue instanceof IdentityStringCustom)
               return ((IdentityStringCustom)firstValue).getSortValue();
            return firstValue;
         }

         return null;
      }


      public IdentityString getArtistValue()
      {
         return getFirstValue(ARTISTVALUE_TAG);
      }


      /**
       * Relies on the value's toString for the text used in searches.
       */
      public String getArtistSearchValue()
      {
         IdentityString firstValue = getFirstValue(ARTISTVALUE_TAG);
         return firstValue != null ? firstValue.toString() : null;
      }


      public IdentityString computeArtistValue()
      {
         IdentityString artistValue = getArtistDisplayValue(this);
         return artistValue != null ? artistValue : ARTISTVALUE_NONE;
      }


      /**
       * With no index format, the artist index slot shares the artist slot's object, single string
       * or whole list; with a format, the formatted value is added only when it is not null.
       */
      public void createArtistIndex()
      {
         if (indexFormats[ARTISTINDEX_TAG] == null)
            tags[ARTISTINDEX_TAG] = tags[ARTIST_TAG];
         else
         {
            IdentityString value = getIndexFormatValue(ARTIST_TAG, indexFormats[ARTISTINDEX_TAG], this);
            if (value != null)
               addTag(ARTISTINDEX_TAG, value);
         }
      }


      /**
       * Builds a value from indexFormats for each tag that has a format and no value yet; the
       * artist index is left out here because createArtistIndex fills it.
       */
      public void createIndexTags()
      {
         for (int tag = 0; tag < indexFormats.length; tag++)
         {
            if (tag != ARTISTINDEX_TAG && !hasTag(tag))
            {
               TagValueFormat format = indexFormats[tag];
               if (format != null)
               {
                  IdentityString value = getIndexFormatValue(tag, format, this);
                  if (value != null)
                     addTag(tag, value);
               }
            }
         }
      }


      /**
       * Delegates to the title, so the title must be set before this is called.
       */
      public int getCollation()
      {
         return title.getCollation();
      }


      @Override
      public abstract Contained createContainerItem(String parentID, String index);

      @Override
      public abstract int getCacheLocation();

      @Override
      public abstract ContainedItem createAlias(String id);

      public abstract int getFolderIndex();

      public abstract int getTrackNumber();

      public abstract int getTrackNum();

      public abstract int getDiscNum();

      public abstract IdentityString getDiscSubtitle();

      public abstract IdentityString getAlbumArtist();

      public abstract CompleteAlbum getAlbumPart();

      public abstract CompleteAlbum getCompleteAlbum();

      @Override
      public abstract PictureInfo getAlbumArtInfo();

      @Override
      public abstract String getDisplayTitle();
   }



   private class AudioItem extends Item
   {
      private CompleteAlbum albumPart;
      // top 3 bits select the cache file, low 29 bits hold the offset within it
      private int cacheLocation;
      /**
       * Stored as char, so values are kept as 16-bit unsigned numbers; 70000 would be stored as
       * 4464.
       */
      private char folderIndex;
      private char trackNumber;


      public AudioItem(int folderIndex)
      {
         super();
         this.folderIndex = (char)folderIndex;
      }


      /**
       * Shares albumPart and the cache location with the source, so the copy reads the same cache
       * record.
       */
      protected AudioItem(AudioItem item)
      {
         super(item);
         albumPart = item.albumPart;
         cacheLocation = item.cacheLocation;
         folderIndex = item.folderIndex;
         trackNumber = item.trackNumber;
      }


      @Override
      public int getCacheLocation()
      {
         return cacheLocation;
      }


      public void setCacheLocation(int cacheLocation)
      {
         this.cacheLocation = cacheLocation;
      }


      @Override
      public ContainedItem createAlias(String id)
      {
         return new AudioItemAlias(this, id);
      }


      /**
       * The unsigned shift keeps the file number in 0 to 7 even when the top bit of cacheLocation
       * is set.
       */
      public Path getContextDir()
      {
         return contentDirs[cacheLocation >>> 29];
      }


      public String getContextDirPrefix()
      {
         return contextDirPrefix[cacheLocation >>> 29];
      }


      @Override
      public int getFolderIndex()
      {
         return folderIndex & 0xffff;
      }


      @Override
      public int getTrackNumber()
      {
         // Disc number goes in the upper 16 bits and track in the lower: disc 2, track 5 gives 2
         // << 16 | 5 = 131077, so ordering by this value orders by disc, then track.
         return getDiscNum() << 16 | trackNumber & 0xffff;
      }


      public void setTrackNumber(int trackNumber)
      {
         this.trackNumber = (char)trackNumber;
      }


      @Override
      public int getTrackNum()
      {
         return trackNumber & 0xffff;
      }


      @Override
      public int getDiscNum()
      {
         return albumPart != null ? albumPart.getDiscNum() : 0;
      }


      @Override
      public IdentityString getDiscSubtitle()
      {
         return albumPart != null ? albumPart.getDiscSubtitle() : null;
      }


      @Override
      public IdentityString getAlbumArtist()
      {
         return albumPart != null ? albumPart.getAlbumArtist() : null;
      }


      @Override
      public CompleteAlbum getAlbumPart()
      {
         return albumPart;
      }


      public void setAlbumPart(CompleteAlbum albumPart)
      {
         this.albumPart = albumPart;
      }


      @Override
      public CompleteAlbum getCompleteAlbum()
      {
         return albumPart != null ? albumPart.getCompleteAlbum() : null;
      }


      /**
       * Falls back in three steps: the picture stored in this item's own cache record, read from
       * disk on every call; then the complete album's art whenever an album part exists, even if
       * that art is null; and only then pictureLocations.
       */
      @Override
      public PictureInfo getAlbumArtInfo()
      {
         PictureInfo pictureInfo = getCachedItem().getPictureInfo();
         if (pictureInfo != null)
         {
            pictureInfo.setURIPrefix(getContextDirPrefix());
            return pictureInfo;
         }

         if (albumPart != null)
            return albumPart.getCompleteAlbum().getAlbumArtInfo();

         Integer location = pictureLocations.get(this);
         if (location != null)
            return getCachedPictureInfo(location);

         return null;
      }


      /**
       * Formats the title from values the TITLE_TAG display format copies from this item, falling
       * back to the raw title when it copies none.
       */
      @Override
      public String getDisplayTitle()
      {
         TagValueFormat format = displayFormats[TITLE_TAG];
         ArrayList values = format.copyValues(this, 2);
         if (values.size() > 0)
            return format.format(values);

         return getTitle();
      }


      /**
       * The child ID appends "$*i" and the index to the parent ID, so parent "0$a" with index "3"
       * gives "0$a$*i3".
       */
      @Override
      public Contained createContainerItem(String parentID, String index)
      {
         return new TrackItem(this, parentID + "$*i" + index, parentID);
      }


      /**
       * Splits cacheLocation into file number and offset: 0x40000010 gives file 2, offset 16. The
       * lock is held for the whole read because all streams on one file share its pointer. On an
       * IOException the method closes that cache file, logs the absolute offset reached and
       * returns null.
       */
      private CachedAudioItem getCachedItem()
      {
         int fileIndex = cacheLocation >>> 29;
         int offset = cacheLocation & 0x1fffffff;
         CachedAudioItem cachedItem = null;
         CachedAudioItem result;

         synchronized (cacheDataLock[fileIndex])
         {
            RandomFileInputStream stream = new RandomFileInputStream(cacheData[fileIndex], offset, log);
            try
            {
               DataInputStream dataStream = new DataInputStream(stream);
               // The two leading ints of the record are read and discarded only to reach the
               // stored path.
               dataStream.readInt();
               dataStream.readInt();
               String path = dataStream.readUTF();
               cachedItem = new CachedAudioItem(path);
               cachedItem.readDataCache(dataStream);
               // Links the cached copy back to this item before it is returned.
               cachedItem.setAudioItem(this);
            }
            catch (IOException e)
            {
               try
               {
                  cacheData[fileIndex].close();
               }
               catch (IOException e1)
               {
               }
               finally
               {
                  log.errorEx("LansaLor: error 4 reading data cache file "
                        + PathUtil.toString(cacheFiles[fileIndex].getFileName()) + " at offset "
                        + (offset + stream.getOffset()), e);
               }
            }
            result = cachedItem;
         }

         return result;
      }
   }



   /**
    * AudioItem copy that also records a Group; built with the copy constructor, so it shares tags,
    * album part and cache location with the source item.
    */
   private class GroupItem extends AudioItem
   {
      private Group group;


      public GroupItem(AudioItem item)
      {
         super(item);
      }


      public Group getGroup()
      {
         return group;
      }


      public void setGroup(Group group)
      {
         this.group = group;
      }
   }


} // Server
