/*
 * Keeps an in-memory catalog of audio tracks, groups, streams and albums, and reads each track's
 * full details on demand from on-disk cache files. A track's int cache location packs two values:
 * the top 3 bits pick an index shared by contentDirs, contextDirPrefix, cacheFiles, cacheData and
 * cacheDataLock, and the low 29 bits give a byte offset into that cache file. Album art is looked
 * up through a fixed chain: the item's own cached picture, then its album's art, then the
 * pictureLocations map. Albums sort by walking albumSortTags in order, with per-tag direction
 * taken from fileTagSort. When every tag ties, they fall back to comparing their first items.
 */
package com.lansalor;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;

import org.midaza.Component;
import org.midaza.Log;
import org.midaza.PropertyCallback;

public class Server implements Component,PropertyCallback {
   /**
    * compareTo tests this with ==, which matches because autoboxed chars up to 127 come from
    * Character's shared cache.
    */
   private static final Character SORT_DESCENDING = '-';

   private final AllItemsComparator ALL_ITEMS_COMPARATOR = new AllItemsComparator();
   private final AlbumItemsComparator ALBUM_ITEMS_COMPARATOR = new AlbumItemsComparator();


   /**
    * Tag indices used to pick which field is copied, read or compared. getDate treats a DATE_TAG
    * of -1 as no date tag.
    */
   private int ARTISTINDEX_TAG;
   private int DATE_TAG;
   private int ALBUM_TAG;
   private int GROUP_TAG;

   /**
    * Compared by identity in getAlbumArtistSearchValue, where it yields an empty search value just
    * as a null artist does.
    */
   private IdentityString ARTISTVALUE_NONE;
   private Log log;
   /**
    * Indexed by tag number. An entry equal to SORT_DESCENDING reverses Album.compareTo's result
    * for that tag, so it needs an entry for every tag listed in albumSortTags.
    */
   private ArrayList<Character> fileTagSort;
   /**
    * Tags compared in this order by Album.compareTo; the first non-zero result decides.
    */
   private int[] albumSortTags;
   /**
    * These five arrays are parallel and indexed by cacheLocation >>> 29, so at most 8 content
    * directories can be addressed.
    */
   private File[] contentDirs;
   private String[] contextDirPrefix;
   private boolean numericSort;
   private File[] cacheFiles;
   private RandomAccessFile[] cacheData;
   private Object[] cacheDataLock;
   /**
    * Last-resort picture cache locations per item, consulted by AudioItem and Group only after
    * their own picture sources fail.
    */
   private Map<Item, Integer> pictureLocations;


   private class IdentityStringListNoDup extends ArrayList<IdentityString> {
	   /**
	    * Linear scan, so each add costs O(size). Returns false and leaves the list unchanged for
	    * the same instance or for equal bytes.
	    */
	   public boolean addNoDup(IdentityString s) {
		   for (int i = 0; i < this.size(); i++) {
			   IdentityString s1 = this.get(i);
			   // The identity check is a cheap shortcut before the byte-by-byte comparison.
			   if (s1 == s)
				   return false;
			   if (s1.compareEqual(s.getBytes()))
				   return false;
		   }
		   return this.add(s);
	   }
   }


   /************************************************
    **
    ** class Contained
    **
    ************************************************/

   private abstract class Contained {
	   protected String title;
	   protected String id;
	   protected String parentID;

	   public Contained(String s, String cid, String pid) {
		   title = s;
		   id = cid;
		   parentID = pid;
	   }

	   public String getID() {
		   return id;
	   }

	   public String getTitle() {
		   return title;
	   }

	   /**
	    * The parent is looked up by ID through findContainer on every call rather than held as a
	    * reference.
	    */
	   public Container<? extends Contained> getParent() {
		   return findContainer(parentID);
	   }

	   public Item getSortableItem() {
		   // Default for every container: fails with ActionException and code ACTION_ERROR_720
		   // unless a type overrides it.
		   throw new ActionException("LansaLor: getSortableItem not supported for container " + id, ACTION_ERROR_720);
	   }

	   abstract public void getDIDL(StringBuilder sb, String requestID, String album);
   }

   /************************************************
    **
    ** class ContainedItem
    **
    ************************************************/

   private interface ContainedItem {
	   public String getTitle();
	   /**
	    * The implementations here build the child ID as pid + '$' + num and use the item's own
	    * title when title is null.
	    */
	   public Contained createContainerItem(String pid, int num, String title);
   }

   /****************************************
    **
    ** class PictureInfo
    **
    ****************************************/

   private interface PictureInfo {
	   public String getMimeType();
	   public int getWidth();
	   public int getHeight();
	   /**
	    * Callers in this class set the prefix to the owning item's context dir prefix before
	    * returning the info, on every lookup.
	    */
	   public void setURIPrefix(String prefix);
	   public String getPictureURI();
	   public void readDataCache(DataInputStream dis) throws IOException;
	   public boolean readData(long format) throws IOException;
	   public void writeData(DataOutputStream dos) throws IOException;
	   public String getDLNAProfile();
   }

   /****************************************
    ***
    *** Class IdentityString
    ***
    **************************************** */

   private interface IdentityString {
	   public byte[] getBytes();
	   public boolean equalsValue(IdentityString s);
	   public boolean compareEqual(byte[] s);
	   public int compareAlpha(IdentityString obj);
	   public int compareNumeric(IdentityString obj);
	   public int getCollation();
   }

   /************************************************
    **
    ** class AudioItem
    **
    ************************************************/

   private class AudioItem extends Item {
	   private CompleteAlbum albumPart;
	   private int cacheLocation;  // highest 3 bits are cacheData index
	   /**
	    * char fields hold 16 unsigned bits, so folder indices and track numbers above 65535 are
	    * truncated.
	    */
	   private char folderIndex;
	   private char trackNumber;

	   public AudioItem(int n) {
		   // Only the low 16 bits of n are kept.
		   folderIndex = (char) n;
	   }

	   protected AudioItem(AudioItem x) {
		   super(x);
		   // The album part is shared, not copied, so both items point at the same CompleteAlbum.
		   albumPart = x.albumPart;
		   cacheLocation = x.cacheLocation;
		   folderIndex = x.folderIndex;
		   trackNumber = x.trackNumber;
	   }

	   public int getCacheLocation() {
		   return cacheLocation;
	   }

	   public void setCacheLocation(int location) {
		   cacheLocation = location;
	   }

	   public File getContextDir() {
		   // The unsigned shift keeps the top 3 bits without sign extension; e.g. 0xA0000010 >>>
		   // 29 = 5.
		   return contentDirs[cacheLocation >>> 29];
	   }

	   public String getContextDirPrefix() {
		   return contextDirPrefix[cacheLocation >>> 29];
	   }

	   public int getFolderIndex() {
		   return (int) folderIndex & 0xffff;
	   }

	   // Disc number in the high 16 bits, track number in the low 16 bits
	   public int getTrackNumber() {
		   // Example: disc 2, track 7 gives (2 << 16) | 7 = 131079, so comparing these values
		   // orders by disc first and then by track.
		   return (int) getDiscNum() << 16 | (int) trackNumber & 0xffff;
	   }

	   public void setTrackNumber(int num) {
		   // Stores only the low 16 bits; the disc comes from albumPart, not from this value.
		   trackNumber = (char) num;
	   }

	   public int getTrackNum() {
		   return (int) trackNumber & 0xffff;
	   }

	   public int getDiscNum() {
		   // An item with no album part reports disc 0.
		   return (albumPart != null) ? albumPart.getDiscNum() : 0;
	   }

	   public CompleteAlbum getAlbumPart() {
		   return albumPart;
	   }

	   public void setAlbumPart(CompleteAlbum a) {
		   albumPart = a;
	   }

	   public CompleteAlbum getCompleteAlbum() {
		   return (albumPart != null) ? albumPart.getCompleteAlbum() : null;
	   }

	   /**
	    * Lookup order: picture stored in this track's cache entry, then the complete album's art,
	    * then pictureLocations. Once albumPart is set, the map is never consulted, even if the
	    * album returns null.
	    */
	   public PictureInfo getAlbumArtInfo() {
		   CachedAudioItem item;
		   PictureInfo i;
		   Integer pictureLocation;

		   item = getCachedItem();
		   i = item.getPictureInfo();
		   if (i != null) {
			   // The prefix is set on a freshly read PictureInfo each time, tying the URI to this
			   // item's content directory.
			   i.setURIPrefix(getContextDirPrefix());
			   return i;
		   }

		   if (albumPart != null)
			   return albumPart.getCompleteAlbum().getAlbumArtInfo();

		   pictureLocation = pictureLocations.get(this);
		   if (pictureLocation != null)
			   return getCachedPictureInfo(pictureLocation);

		   return null;
	   }

	   public Contained createContainerItem(String pid, int num, String title) {
		   String haveTitle;
		   haveTitle = (title != null) ? title : getTitle();
		   // Example: pid "0$3" and num 5 give the ID "0$3$5" with parent "0$3".
		   return new TrackItem(this, pid + '$' + num, pid, haveTitle);
	   }



	   /**
	    * Reads this item's entry from its cache file and returns a fresh CachedAudioItem, or null
	    * after an IOException.
	    */
	   private CachedAudioItem getCachedItem() {
		   int cacheDataIndex;
		   int offset;
		   CachedAudioItem item = null;
		   RandomFileInputStream rfis;

		   cacheDataIndex = cacheLocation >>> 29;
		   // Reads on one RandomAccessFile share its file pointer, so the per-file lock keeps each
		   // entry read from interleaving with others.
		   synchronized (cacheDataLock[cacheDataIndex]) {
			   // The low 29 bits allow offsets up to 0x1FFFFFFF (536870911 bytes) per cache file.
			   offset = cacheLocation & 0x1FFFFFFF;
			   rfis = new RandomFileInputStream(cacheData[cacheDataIndex], offset, log);
			   try {
				   DataInputStream dis = new DataInputStream(rfis);
				   String title;

				   // Skip the two leading int fields of the cache entry
				   dis.readInt();
				   dis.readInt();
				   // readUTF expects a 2-byte length prefix followed by modified UTF-8 bytes.
				   title = dis.readUTF();
				   item = new CachedAudioItem(title);
				   item.readDataCache(dis);
				   // Links the cached data back to this in-memory item.
				   item.setAudioItem(this);
			   } catch (IOException e) {
				    try {
				   		// After this close, later reads on the same cache index also fail and
				   		// return null.
				   		cacheData[cacheDataIndex].close();
				   } catch (IOException e1) {
				   } finally {
					   // The reported position is the entry start plus the bytes the stream had
					   // consumed when it failed.
					   log.errorEx("LansaLor: error reading data cache file " + cacheFiles[cacheDataIndex].getName() + " at offset " + (offset + rfis.getOffset()), e);
				   }
			   }
		   }
  		   return item;
	   }

   }

   /****************************************
    ***
    *** class GroupItem
    ***
    ****************************************/

   private class GroupItem extends AudioItem {
	   /**
	    * Not set by the constructor; setGroup must be called separately.
	    */
	   private Group group;

	   public GroupItem(AudioItem x) {
		   super(x);
	   }

	   public Group getGroup() {
		   return group;
	   }

	   public void setGroup(Group g) {
		   group = g;
	   }
   }

   /****************************************
    **
    ** class Group
    **
    ****************************************/

   private class Group extends Item implements Iterable<AudioItem> {
	   private ArrayList<AudioItem> items;
	   private AudioItem pictureItem;

	   public Group(IdentityString title) {
		   items = new ArrayList<AudioItem>();
		   this.title = title;
	   }

		/**
		 * Group and album tags are added without a duplicate check. Other tags go through each
		 * track's copyValuesNoDup and are deduplicated.
		 */
		public void copyValuesFirstTag(int tag, IdentityStringListNoDup l) {
		 	   if (tag == GROUP_TAG)
				   l.add(title);
			   else if (tag == ALBUM_TAG) {
				   CompleteAlbum c = getCompleteAlbum();
				   if (c != null)
					   l.add(c.getIdentityTitle());
			   } else {
				   for (int i = 0; i < this.size(); i++)
					   items.get(i).copyValuesNoDup(tag, l);
			   }
		}

	   /**
	    * Same selection as copyValuesFirstTag, but every value passes through addNoDup.
	    */
	   public void copyValuesNoDup(int tag, IdentityStringListNoDup l) {
		   if (tag == GROUP_TAG)
			   l.addNoDup(title);
		   else if (tag == ALBUM_TAG) {
			   CompleteAlbum c = getCompleteAlbum();
			   if (c != null)
				   l.addNoDup(c.getIdentityTitle());
		   } else {
			   for (int i = 0; i < this.size(); i++)
				   items.get(i).copyValuesNoDup(tag, l);
		   }
	   }

	   /**
	    * Returns the first non-null date in current item order, so the result depends on whether
	    * sortTracks has run.
	    */
	   public String getDate() {
		   String date;

		   if (DATE_TAG == -1)
			   return null;

		   for (int i = 0; i < size(); i++) {
			   date = items.get(i).getDate();
			   if (date != null) {
				   return date;
			   }
		   }
		   return null;
	   }

	   /**
	    * This and the following getters treat the first item as the group's representative. They
	    * throw IndexOutOfBoundsException on an empty group.
	    */
	   public int getCacheLocation() {
		   return items.get(0).getCacheLocation();
	   }

	   public int getFolderIndex() {
		   return items.get(0).getFolderIndex();
	   }

	   public int getTrackNumber() {
		   return items.get(0).getTrackNumber();
	   }

	   public int getTrackNum() {
		   return items.get(0).getTrackNum();
	   }

	   public int getDiscNum() {
		   return items.get(0).getDiscNum();
	   }

	   public CompleteAlbum getCompleteAlbum() {
		   return items.get(0).getCompleteAlbum();
	   }

	   /**
	    * Lookup order: the chosen picture item's cached picture, then the complete album's art,
	    * then pictureLocations, else null.
	    */
	   public PictureInfo getAlbumArtInfo() {
		   Integer pictureLocation;

		   if (pictureItem != null) {
			   PictureInfo i = pictureItem.getCachedItem().getPictureInfo();
			   i.setURIPrefix(pictureItem.getContextDirPrefix());
			   return i;
		   }

		   CompleteAlbum completeAlbum = getCompleteAlbum();
		   if (completeAlbum != null)
			   return completeAlbum.getAlbumArtInfo();

		   pictureLocation = pictureLocations.get(this);
		   if (pictureLocation != null)
			   return getCachedPictureInfo(pictureLocation);

		   return null;
	   }

	   public Contained createContainerItem(String pid, int num, String title) {
		   return createGroupContainer(pid, num, title);
	   }

	   public GroupContainer createGroupContainer(String pid, int num, String title) {
		   String haveTitle;
		   haveTitle = (title != null) ? title : getTitle();
		   return new GroupContainer(this, pid + '$' + num, pid, haveTitle);
	   }

	   public AudioItem getPictureItem() {
		   return pictureItem;
	   }

	   // Prefer the item with the lowest non-zero track number
	   public void setPictureItem(AudioItem x) {
		   // Compares combined disc/track values. Example: a disc-0 track 3 (value 3) beats disc 1
		   // track 1 (65537). An item with value 0 replaces nothing once one is set.
		   if (pictureItem == null)
			   pictureItem = x;
		   else if (x.getTrackNumber() != 0 && (pictureItem.getTrackNumber() == 0 || x.getTrackNumber() < pictureItem.getTrackNumber()))
			   pictureItem = x;
	   }

	   public void add(AudioItem i) {
		   items.add(i);
	   }

	   public Iterator<AudioItem> iterator() {
		   return items.iterator();
	   }

	   public AudioItem get(int index) {
		   return items.get(index);
	   }

	   public int size() {
		   return items.size();
	   }

	   public void sortTracks() {
		   // Reorders the shared list in place, which changes which item the first-item getters
		   // report.
		   Collections.sort(items, ALBUM_ITEMS_COMPARATOR);
	   }

   }

   /****************************************
    ***
    *** Class AudioStream
    ***
    **************************************** */

   private class AudioStream implements ContainedItem {
	   private String title, streamURL, streamID, streamType, sampleRate, channels;
	   private int duration;

	   public AudioStream(String title, String streamURL, int duration, String streamID) {
		   this.title = title;
		   this.streamURL = streamURL;
		   this.duration = duration;
		   this.streamID = streamID;
	   }

	   public Contained createContainerItem(String pid, int num, String title) {
		   String haveTitle;
           haveTitle = (title != null) ? title : getTitle();
           return new StreamItem(this, pid + '$' + num, pid, haveTitle);
	   }

	   public void setAudioData(String streamType, String sampleRate, String channels) {
		   this.streamType = streamType;
		   this.sampleRate = sampleRate;
		   this.channels = channels;
	   }

	   public String getTitle() {
		   return title;
	   }

	   public String getStreamURL() {
		   return streamURL;
	   }

	   public int getDuration() {
		   return duration;
	   }

	   public String getStreamID() {
		   return streamID;
	   }

	   public String getStreamType() {
		   return streamType;
	   }

	   /**
	    * Missing or empty values fall back to defaults. Example: rate "48000" with null channels
	    * gives ";rate=48000;channels=2".
	    */
	   public String getMimeAudioData() {
		   return ";rate=" + ( sampleRate != null && !"".equals(sampleRate) ? sampleRate : "44100") +
			  ";channels=" + ( channels != null &&  !"".equals(channels) ? channels : "2");
	   }
	}

   /****************************************
    **
    ** class Album
    **
    ****************************************/

   private class Album implements Iterable<Item>,Comparable<Album> {
	   private IdentityString title;
	   private ArrayList<Item> items;
	   private AudioItem pictureItem;
	   /**
	    * 0 means no cached picture location; getAlbumArtInfo checks for that.
	    */
	   private int pictureLocation;
	   private IdentityString artist;
	   /**
	    * 0 when no artist is set; 1 and 2 are set by setSingleArtist and setMultipleArtists.
	    */
	   private byte artistType;

	   public Album(IdentityString title) {
		   this.title = title;
		   items = new ArrayList<Item>();
	   }

	   public String getTitle() {
		   return title.toString();
	   }

	   public IdentityString getIdentityTitle() {
		   return title;
	   }

	   public void setIdentityTitle(IdentityString t) {
		   title = t;
	   }

	   public CompleteAlbum getCompleteAlbum() {
		   // The first item stands for the album; an empty album throws IndexOutOfBoundsException.
		   return items.get(0).getCompleteAlbum();
	   }

	   public boolean isComplete() {
		   // True when this album holds as many items as its complete album's total size.
		   return items.size() == getCompleteAlbum().totalSize();
	   }

	   public byte getArtistType() {
		   return artistType;
	   }

	   public void setArtistType(byte type) {
		   artistType = type;
	   }

	   public IdentityString getAlbumArtist() {
		   return artist;
	   }

	   public String getAlbumArtistSearchValue() {
		   return (artist != null && artist != ARTISTVALUE_NONE) ? artist.toString() : "";
	   }

	   public void setAlbumArtist(IdentityString s) {
		   artist = s;
		   // Only clearing the artist resets the type. A non-null artist keeps whatever type was
		   // set before.
		   if (s == null) {
			   artistType = 0;
		   }
	   }

	   public void setAlbumArtist(IdentityString s, byte type) {
		   artist = s;
		   artistType = (artist != null) ? type : (byte) 0;
	   }

	   // Artist type 1: single artist
	   public void setSingleArtist(IdentityString s) {
		   artist = s;
		   artistType = 1;
	   }

	   // Artist type 2: multiple artists
	   public void setMultipleArtists(IdentityString s) {
		   artist = s;
		   artistType = 2;
	   }

	   private IdentityString getArtistIndex() {
		   return artist;
	   }

	   /**
	    * Lookup order: picture item's cached picture, then the stored picture location.
	    * pictureLocations is not consulted here.
	    */
	   public PictureInfo getAlbumArtInfo() {
		   if (pictureItem != null) {
			   PictureInfo i = pictureItem.getCachedItem().getPictureInfo();
			   i.setURIPrefix(pictureItem.getContextDirPrefix());
			   return i;
		   }

		   if (pictureLocation != 0)
			   return getCachedPictureInfo(pictureLocation);

		   return null;
	   }

	   public int getPictureLocation() {
		   return pictureLocation;
	   }

	   public void setPictureLocation(int location) {
		   pictureLocation = location;
	   }

	   public AudioItem getPictureItem() {
		   return pictureItem;
	   }

	   // Prefer the item with the lowest non-zero track number
	   public void setPictureItem(AudioItem x) {
		   if (pictureItem == null)
			   pictureItem = x;
		   else if (x.getTrackNumber() != 0 && (pictureItem.getTrackNumber() == 0 || x.getTrackNumber() < pictureItem.getTrackNumber()))
			   pictureItem = x;
	   }

	   public void add(Item i) {
		   items.add(i);
	   }

	   public void add(int ix, Item i) {
		   items.add(ix, i);
	   }

	   public Item remove(int ix) {
		   return items.remove(ix);
	   }

	   public void addAll(ArrayList<Item> x) {
		   items.addAll(x);
	   }

	   public Iterator<Item> iterator() {
		   return items.iterator();
	   }

	   public Item get(int index) {
		   return items.get(index);
	   }

	   public int size() {
		   return items.size();
	   }

	   /**
	    * Both getters return the live list, so changes made by callers change the album itself.
	    */
	   public ArrayList<Item> getItems() {
		   return items;
	   }

	   public ArrayList<Item> getAllItems() {
		   return items;
	   }

	   public void sortItems() {
		   Collections.sort(items, ALBUM_ITEMS_COMPARATOR);
	   }

	   /**
	    * The first tag in albumSortTags with a non-zero comparison decides, negated when
	    * fileTagSort marks that tag descending. A full tie falls back to the first items, and a
	    * zero from that is logged as an internal error but still returned.
	    */
	   public int compareTo(Album a) {
			int tag, c, t;

			if (a == null)
				throw new NullPointerException("can't compare null");

			if (equals(a))
				return 0;

			for (t = 0; t < albumSortTags.length; t++) {
				tag = albumSortTags[t];
				c = compareTag(a, tag);
				if (c != 0)
					return (fileTagSort.get(tag) == SORT_DESCENDING) ? -c : c;
			}

			c = ALL_ITEMS_COMPARATOR.compare(getFirstItem(), a.getFirstItem());
			if (c == 0)
				log.error("LansaLor internal error: comparison failed for " + this + " and " + a);
			return c;
	   }

	   protected Item getFirstItem() {
		   return items.get(0);
	   }

	   public String getCompareTagValue(int tag) {
		   IdentityString identityTitle;

		   if (tag == ALBUM_TAG)
			   identityTitle = title;
		   else if (tag == ARTISTINDEX_TAG)
			   identityTitle = getArtistIndex();
		   else
			   identityTitle = getFirstValue(tag);

		   // A missing value yields the literal string "null" rather than a null reference.
		   return identityTitle != null ? identityTitle.toString() : "null";

	   }

	   private int compareTag(Album a, int tag) {
		   if (tag == ALBUM_TAG)
			   return compareValue(title, a.title);
		   else if (tag == ARTISTINDEX_TAG)
			   return compareValue(getArtistIndex(), a.getArtistIndex());
		   else
			   return compareValue(getFirstValue(tag), a.getFirstValue(tag));
	   }

	   /**
	    * Nulls sort after any value. Example: v1 "Abba" with v2 null returns -1, so Abba comes
	    * first. Two nulls compare equal. numericSort picks numeric over alphabetic comparison.
	    */
	   private int compareValue(IdentityString v1, IdentityString v2) {
		   if (v1 != null) {
			   if (v2 != null)
				   return numericSort ? v1.compareNumeric(v2) : v1.compareAlpha(v2);
			   else
				   return -1;
		   }
		   if (v2 != null)
			   return 1;
		   return 0;
	   }

	   /**
	    * Scans items in current order and returns the first non-null value, so sortItems can
	    * change the result.
	    */
	   public IdentityString getFirstValue(int tag) {
		   IdentityString i;
		   for (int n = 0; n < items.size(); n++) {
			   i = items.get(n).getFirstValue(tag);
			   if (i != null)
				   return i;
		   }
		   return null;
	   }

	   public int getCollation() {
		   return title.getCollation();
	   }
   }
}
