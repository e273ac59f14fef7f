/*
 * Models a browsable audio library inside a server component: groups and albums gather audio
 * items, and aliases and streams each wrap an entry that can become a browse container. Group and
 * Album answer tag queries by checking their own title or complete album first and otherwise
 * scanning member items in order, taking the first non-null answer. Albums order themselves by the
 * configured sort tags and directions, then fall back to an item comparator on their first items.
 * The tag index fields, displayFormats, the album sort settings and pictureLocations are shared by
 * every inner class, so they must be set up before any of these objects are queried.
 */
package com.lansalor;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;

import org.midaza.Component;
import org.midaza.Log;
import org.midaza.PropertyCallback;
import org.midaza.PropertyListener;

public class Server implements Component, PropertyCallback, PropertyListener {

	/**
	 * Compared with albumSortDirection entries; any other character leaves a sort tag ascending.
	 */
	private static final Character SORT_DESCENDING = '-';

	private final AllItemsComparator ALL_ITEMS_COMPARATOR = new AllItemsComparator();
	private final AlbumItemsComparator ALBUM_ITEMS_COMPARATOR = new AlbumItemsComparator();

	/**
	 * Tag indices used both for comparison with tag arguments and as indexes into displayFormats;
	 * a DATE_TAG of -1 makes Group.getDate return null.
	 */
	private int ARTISTVALUE_TAG;
	private int DATE_TAG;
	private int ALBUMARTIST_TAG;
	private int ALBUM_TAG;
	private int GROUP_TAG;
	private int DISCNUMBER_TAG;
	private int DISCSUBTITLE_TAG;
	private int COMMENT_TAG;

	/**
	 * Sentinel artist value, tested by reference so that getAlbumArtistSearchValue treats it like
	 * a missing artist.
	 */
	private IdentityString ARTISTVALUE_NONE;

	private Log log;

	private TagValueFormat[] displayFormats;

	/**
	 * Parallel to albumSortDirection: entry i of the direction array applies to tag i, so it must
	 * be at least as long as this array.
	 */
	private int[] albumSortTags;
	private char[] albumSortDirection;
	/**
	 * Chooses compareNumeric instead of compareAlpha when two album sort values are both present.
	 */
	private boolean numericSort;

	/**
	 * Fallback picture locations looked up by Group.getAlbumArtInfo after its picture item and
	 * complete album give nothing.
	 */
	private Map<ContainedItem,Integer> pictureLocations;

	/**
	 * List that rejects a value only if that same object is already in it; two distinct objects
	 * with equal text are both kept, and each add scans the whole list.
	 */
	private class IdentityStringListNoDup extends ArrayList<IdentityString> {
		@SuppressWarnings("null")
		public boolean addNoDup(IdentityString val) {
			for (int i = 0; i < size(); i++) {
				IdentityString s = get(i);
				if (s == val)
					return false;
			}
			return add(val);
		}
	}

	/**
	 * Base for browse entries that know their own id and their parent's id; getParent resolves the
	 * parent by id through findContainer on each call.
	 */
	private abstract class Contained {
		protected String title;
		protected String id;
		protected String parentID;

		public Contained(String title, String id, String parentID) {
			this.title = title;
			this.id = id;
			this.parentID = parentID;
		}

		public String getTitle() {
			return title;
		}

		public String getID() {
			return id;
		}

		public String getParentID() {
			return parentID;
		};

		public Container<? extends Contained> getParent() {
			return findContainer(parentID);
		};

		public Item getSortableItem() {
			// Throws ActionException with ACTION_ERROR_720 unless a subclass overrides it.
			throw new ActionException("LansaLor: getSortableItem not supported for container " + id, ACTION_ERROR_720);
		};

		public abstract void getDIDL(StringBuilder sb, String rootContext, String contextDirPrefix);
	};

	private interface ContainedItem {
		public String getTitle();
		public int getKey();
		public void setKey(int key);
		public String getDisplayTitle();
		public Contained createContainerItem(String rootContext, String containerPart);
		public PictureInfo getAlbumArtInfo();
	}

	private interface PictureInfo {

		public String getMimeType();

		public int getWidth();

		public int getHeight();

		public void setURIPrefix(String uriPrefix);

		public String getPictureURI();

		public void readDataCache(DataInputStream is) throws IOException;

		public boolean readData(long presentComponentId) throws IOException;

		public void writeData(DataOutputStream os) throws IOException;

		public String getDLNAProfile();

	}


	private interface IdentityString {
		public byte[] getBytes();

		public int getKey();

		public boolean equalsValue(IdentityString val);

		/* Compare if the strings match. */
		public boolean compareEqual(byte[] val);

		public int compareAlpha(IdentityString val);

		public int compareNumeric(IdentityString val);

		/* Get the collation function that best orders this string */
		public int getCollation();
	}





	private class Group extends Item implements Iterable<AudioItem> {
		private ArrayList<AudioItem> items;
		private AudioItem pictureItem;

		/**
		 * The title is the group's tag value; member tracks are added later through add.
		 */
		public Group(IdentityString title)
		{
			items = new ArrayList<AudioItem>();
			this.title = title;
		}

		/**
		 * Groups cannot be aliased; the call logs an error and returns null.
		 */
		public ContainedItem createAlias(String displayTitle) {
			log.error("LansaLor internal error: can't call Group.createAlias");
			return null;
		}

		@Override
		public IdentityString getFirstTagValue(int tag) {
			if (tag == GROUP_TAG)
				return title;
			if (tag == ALBUM_TAG) {
				CompleteAlbum a = getCompleteAlbum();
				if (a != null)
					return a.getIdentityTitle();
			}
			else {
				for (int i = 0; i < items.size(); i++) {
					Item item = items.get(i);
					IdentityString val = item.getFirstTagValue(tag);
					if (val != null)
						return val;
				}
			}
			return null;
		}
		
		@Override
		public void copyValuesFirstTag(int tag, IdentityStringListNoDup list, int componentId) {
			if (tag == GROUP_TAG) {
				if (title instanceof IdentityStringCustom)
					list.add(((IdentityStringCustom)title).getValueCustom(componentId));
				else
					list.add(title);
			}
			else if (tag == ALBUM_TAG) {
				CompleteAlbum a = getCompleteAlbum();
				if (a != null) {
					IdentityString val = a.getIdentityTitle(); 
					if (val instanceof IdentityStringCustom)
						list.add(((IdentityStringCustom)val).getValueCustom(componentId));
					else
						list.add(val);
				}
			}
			else {
				int beforeSize = list.size();
				for (int i = 0; i < items.size(); i++) {
					Item item = items.get(i);
					item.copyValuesNoDup(tag, list, componentId);
					if (tag == COMMENT_TAG && list.size() > beforeSize)
						return;
				}
			}
		}
		
		@Override
		public void copyValuesNoDup(int tag, IdentityStringListNoDup list, int componentId) {
			if (tag == GROUP_TAG) {
				if (title instanceof IdentityStringCustom)
					list.addNoDup(((IdentityStringCustom)title).getValueCustom(componentId));
				else
					list.addNoDup(title);
			}
			else if (tag == ALBUM_TAG) {
				CompleteAlbum a = getCompleteAlbum();
				if (a != null) {
					IdentityString val = a.getIdentityTitle(); 
					if (val instanceof IdentityStringCustom)
						list.addNoDup(((IdentityStringCustom)val).getValueCustom(componentId));
					else
						list.addNoDup(val);
				}
			}
			else {
				int beforeSize = list.size();
				for (int i = 0; i < items.size(); i++) {
					Item item = items.get(i);
					item.copyValuesNoDup(tag, list, componentId);
					if (tag == COMMENT_TAG && list.size() > beforeSize)
						return;
				}
			}
		}

		@Override
		public String getDate() {
			if (DATE_TAG == -1)
				return null;
			for (int i = 0; i < items.size(); i++) {
				Item item = items.get(i);
				String dStr = item.getDate();
				if (dStr != null)
					return dStr;
			}
			return null;
		}

		/**
		 * These getters read the first track, so the group must hold at least one item before any
		 * of them is called.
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

		public IdentityString getDiscSubtitle() {
			return items.get(0).getDiscSubtitle();
		}
		
		public IdentityString getAlbumArtist() {
			return items.get(0).getAlbumArtist();
		}
		
		public CompleteAlbum getAlbumPart() {
			return items.get(0).getAlbumPart();
		}
		
		public CompleteAlbum getCompleteAlbum() {
			return items.get(0).getCompleteAlbum();
		}
		
		/**
		 * Looks for art in three places in turn: the chosen picture item, with its URI prefix set
		 * from that item's context directory, then the complete album, then a cached location
		 * stored for this group.
		 */
		public PictureInfo getAlbumArtInfo() {
			if (pictureItem != null) {
				PictureInfo info = pictureItem.getCachedItem().getPictureInfo();
				info.setURIPrefix(pictureItem.getContextDirPrefix());
				return info;
			}
			
			CompleteAlbum a = getCompleteAlbum();
			if (a != null)
				return a.getAlbumArtInfo();
			
			Integer pictureLocation = pictureLocations.get(this);
			if (pictureLocation != null)
				return getCachedPictureInfo(pictureLocation);

			return null;
		}
		
		/**
		 * Formats up to the group values through the GROUP_TAG display format, and falls back to
		 * the plain title when the format yields no values.
		 */
		public String getDisplayTitle() {
			TagValueFormat tFormat = displayFormats[GROUP_TAG];
			ArrayList<IdentityString> vals = tFormat.copyValues(this, 2);
			if (vals.size() > 0)
				return tFormat.format(vals);
			
			return getTitle();
		}

		/**
		 * The container id joins rootContext, "$*i" and containerPart, so root "r" with part "5"
		 * gives "r$*i5", with rootContext as its parent id.
		 */
		public Contained createContainerItem(String rootContext, String containerPart) {
			return new GroupContainer(this, rootContext + "$*i" + containerPart, rootContext, getTitle());
		}
		
		public GroupContainer createGroupContainer(String rootContext, String containerPart) {
			return new GroupContainer(this, rootContext + "$*i" + containerPart, rootContext, getTitle());
		}
		
		public AudioItem getPictureItem() {
			return pictureItem;
		}
		
		/**
		 * Prefers the lowest non-zero track number, where zero means unnumbered: holding track 0,
		 * an offer of 3 replaces it; holding 3, an offer of 0 is ignored and an offer of 2
		 * replaces it.
		 */
		public void setPictureItem(AudioItem item) {
			if (pictureItem == null)
				pictureItem = item;
			else if (item.getTrackNumber() != 0 && (pictureItem.getTrackNumber() == 0 || item.getTrackNumber() < pictureItem.getTrackNumber()))
				pictureItem = item;
		}

		public void add(AudioItem item) {
			items.add(item);
		}
		
		public Iterator<AudioItem> iterator() {
			return items.iterator();
		}

		public AudioItem get(int i) {
			return items.get(i);
		}

		public int size() {
			return items.size();
		}

		public ArrayList<AudioItem> getItems() {
			return items;
		}

		/**
		 * Reorders tracks in place with the album item comparator, which changes which track the
		 * first-item getters read.
		 */
		public void sortTracks() {
			Collections.sort(items, ALBUM_ITEMS_COMPARATOR);
		}
	}

	/**
	 * Stream entry whose key stays -1 until setKey is called; audio details and art are supplied
	 * later through their setters.
	 */
	private class AudioStream implements ContainedItem {
		private String title;
		private String streamURL;
		private int duration;
		private String streamID;
		private int key = -1;
		private String streamType;
		private String sampleRate;
		private String channels;
		private PictureInfo pictureInfo;

		public AudioStream(String title, String streamURL, int duration, String streamID) {
			this.title = title;
			this.streamURL = streamURL;
			this.duration = duration;
			this.streamID = streamID;
		}

		public String getTitle() {
			return title;
		}

		/**
		 * An unset key is logged but still returned as -1.
		 */
		public int getKey() {
			if (key < 0)
				log.error("LansaLor internal error: key not found for audio stream " + title);
			return key;
		}

		public void setKey(int key) {
			this.key = key;
		}

		public String getDisplayTitle() {
			return title;
		}

		public Contained createContainerItem(String rootContext, String containerPart) {
			// Streams use the "$*c" id marker, unlike the "$*i" used for groups.
			return new StreamItem(this, rootContext + "$*c" + containerPart, rootContext);
		}

		public PictureInfo getAlbumArtInfo() {
			return pictureInfo;
		}

		public void setAudioData(String streamType, String sampleRate, String channels) {
			this.streamType = streamType;
			this.sampleRate = sampleRate;
			this.channels = channels;
		}

		public void setPictureInfo(PictureInfo pictureInfo) {
			this.pictureInfo = pictureInfo;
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

		public String getSampleRate() {
			// A null or empty sample rate is reported as "44100", and null or empty channels as
			// "2".
			if (sampleRate == null || "".equals(sampleRate))
				return "44100";
			return sampleRate;
		}

		public String getChannels() {
			if (channels == null || "".equals(channels))
				return "2";
			return channels;
		}
		/**
		 * Falls back to 2 when the channel text is not an integer, so a value such as "stereo"
		 * yields 2.
		 */
		public int getChannelsInt() {
			try {
				return Integer.parseInt(getChannels());
			}
			catch (NumberFormatException e) {
				return 2;
			}
		}
	}
	
	/**
	 * Gives an existing audio item a second listing name; its container is a TrackItem built from
	 * the wrapped item, and it never supplies album art.
	 */
	private class AudioItemAlias implements ContainedItem {
		private AudioItem item;
		private String title;
		private int key = -1;

		public AudioItemAlias(AudioItem item, String title) {
			this.item = item;
			this.title = title;
		}

		public String getTitle() {
			return title;
		}

		public int getKey() {
			if (key < 0)
				log.error("LansaLor internal error: key not found for aliased audio item " + title);
			return key;
		}

		public void setKey(int key) {
			this.key = key;
		}

		public String getDisplayTitle() {
			return title;
		}

		public Contained createContainerItem(String rootContext, String containerPart) {
			return new TrackItem(item, rootContext + "$*c" + containerPart, rootContext);
		}

		public PictureInfo getAlbumArtInfo() {
			return null;
		}

		public AudioItem getItem() {
			return item;
		}
	}
	
	/**
	 * Gives a playlist a second listing name; the container keeps this alias, not the bare
	 * playlist, and no album art is supplied.
	 */
	private class PlaylistAlias implements ContainedItem {
		private Playlist playlist;
		private String title;
		private int key = -1;

		public PlaylistAlias(Playlist playlist, String title) {
			this.playlist = playlist;
			this.title = title;
		}

		public String getTitle() {
			return title;
		}

		public int getKey() {
			if (key < 0)
				log.error("LansaLor internal error: key not found for aliased playlist " + title);
			return key;
		}

		public void setKey(int key) {
			this.key = key;
		}

		public String getDisplayTitle() {
			return title;
		}

		public Contained createContainerItem(String rootContext, String containerPart) {
			return new PlaylistContainer(this, rootContext + "$*c" + containerPart, rootContext);
		}

		public PictureInfo getAlbumArtInfo() {
			return null;
		}

		public Playlist getPlaylist() {
			return playlist;
		}
	}
	
	/**
	 * Collection of items under one album title, with a cached album artist and artist type plus
	 * two possible sources of art: a chosen track or a cached picture location.
	 */
	private class Album implements Iterable<Item>, Comparable<Album> {
		private IdentityString title;
		private ArrayList<Item> items;
		private AudioItem pictureItem;
		private int pictureLocation;
		private IdentityString artist;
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

		public void setIdentityTitle(IdentityString title) {
			this.title = title;
		}

		/**
		 * Read from the first item, so an empty album cannot answer this, nor isComplete,
		 * getDisplayTitle or the comparisons that use it.
		 */
		public CompleteAlbum getCompleteAlbum() {
			return items.get(0).getCompleteAlbum();
		}
		
		public boolean isComplete() {
			CompleteAlbum a = getCompleteAlbum();
			// Complete when this part holds as many items as the complete album reports in total.
			return items.size() == a.totalSize();
		}
		
		public byte getArtistType() {
			return artistType;
		}
		public void setArtistType(byte artistType) {
			this.artistType = artistType;
		}
		public IdentityString getArtist() {
			return artist;
		}
		public String getAlbumArtistSearchValue() {
			if (artist == null || artist == ARTISTVALUE_NONE)
				return null;
			return artist.toString();
		}
		
		/**
		 * A null artist resets the type to 0; otherwise the type already stored is kept.
		 */
		public void setAlbumArtist(IdentityString albumArtist) {
			this.artist = albumArtist;
			if (albumArtist == null)
				artistType = 0;
		}
		public void setAlbumArtist(IdentityString albumArtist, byte type) {
			this.artist = albumArtist;
			if (albumArtist == null)
				artistType = 0;
			else
				artistType = type;
		}
		
		/**
		 * Sets the artist type to 1, while setMultipleArtists sets it to 2.
		 */
		public void setSingleArtist(IdentityString artistValue) {
			this.artist = artistValue;
			this.artistType = 1;
		}
		
		public void setMultipleArtists(IdentityString artistValue) {
			this.artist = artistValue;
			this.artistType = 2;
		}
		
		/**
		 * A stored picture location of 0 means none, so the method returns null when there is also
		 * no picture item.
		 */
		public PictureInfo getAlbumArtInfo() {
			if (pictureItem != null) {
				PictureInfo info = pictureItem.getCachedItem().getPictureInfo();
				info.setURIPrefix(pictureItem.getContextDirPrefix());
				return info;
			}
			if (pictureLocation != 0)
				return getCachedPictureInfo(pictureLocation);
			return null;
		}
		
		/**
		 * Display values are taken from the complete album rather than from this album part.
		 */
		public String getDisplayTitle() {
			TagValueFormat tFormat = displayFormats[ALBUM_TAG];
			ArrayList<IdentityString> vals = tFormat.copyValues(getCompleteAlbum(), 2);
			if (vals.size() > 0)
				return tFormat.format(vals);
			
			return getTitle();
		}
		
		public int getPictureLocation() {
			return pictureLocation;
		}

		public void setPictureLocation(int location) {
			this.pictureLocation = location;
		}

		public AudioItem getPictureItem() {
			return pictureItem;
		}
		
		public void setPictureItem(AudioItem item) {
			if (pictureItem == null)
				pictureItem = item;
			else if (item.getTrackNumber() != 0 && (pictureItem.getTrackNumber() == 0 || item.getTrackNumber() < pictureItem.getTrackNumber()))
				pictureItem = item;
		}

		public void add(Item item) {
			items.add(item);
		}
		public void add(int index, Item item) {
			items.add(index, item);
		}
		public Item remove(int index) {
			return items.remove(index);
		}
		public void addAll(ArrayList<Item> album) {
			items.addAll(album);
		}
		
		public Iterator<Item> iterator() {
			return items.iterator();
		}

		public Item get(int i) {
			return items.get(i);
		}

		public int size() {
			return items.size();
		}

		public ArrayList<Item> getItems() {
			return items;
		}

		public ArrayList<Item> getAllItems() {
			return items;
		}

		public void sortItems() {
			Collections.sort(items, ALBUM_ITEMS_COMPARATOR);
		}

		@Override
		public int compareTo(Album o) {
			if (o == null)
				throw new NullPointerException("can't compare null");
			if (this.equals(o))
				return 0;
			for (int i = 0; i < albumSortTags.length; i++) {
				int tag = albumSortTags[i];
				int comp = compareTag(o, tag);
				if (comp != 0) {
					if (albumSortDirection[i] == SORT_DESCENDING)
						comp = -comp;
					return comp;
				}
			}

			int comp = ALL_ITEMS_COMPARATOR.compare(getFirstItem(), o.getFirstItem());
			if (comp == 0)
				log.error("LansaLor internal error: comparison failed for " + this + " and " + o);

			return comp;
		}

		protected Item getFirstItem() {
			return items.get(0);
		}

		/**
		 * Returns the value used for a tag as text: the disc number in decimal, or "null" when no
		 * value is found.
		 */
		public String getCompareTagValue(int tag) {
			if (tag == DISCNUMBER_TAG)
				return Integer.toString(getCompleteAlbum().getDiscNum());
			IdentityString compValue;
			if (tag == ALBUM_TAG)
				compValue = title;
			else if (tag == ARTISTVALUE_TAG)
				compValue = getCompleteAlbum().getArtist();
			else
				compValue = getFirstValue(tag);
			return compValue != null ? compValue.toString() : "null";
		}

		/**
		 * Album title comes from this album part, while artist, disc number, disc subtitle and
		 * album artist come from the complete album; other tags use the first value found among
		 * the items. Disc numbers are compared by subtraction, so 3 against 1 gives 2.
		 */
		private int compareTag(Album a2, int tag) {
			if (tag == ALBUM_TAG) {
				return compareValue(title, a2.title);
			} else if (tag == ARTISTVALUE_TAG) {
				return compareValue(getCompleteAlbum().getArtist(), a2.getCompleteAlbum().getArtist());
			} else if (tag == DISCNUMBER_TAG) {
				return getCompleteAlbum().getDiscNum() - a2.getCompleteAlbum().getDiscNum();
			} else if (tag == DISCSUBTITLE_TAG) {
				return compareValue(getCompleteAlbum().getDiscSubtitle(), a2.getCompleteAlbum().getDiscSubtitle());
			} else if (tag == ALBUMARTIST_TAG) {
				return compareValue(getCompleteAlbum().getAlbumArtist(), a2.getCompleteAlbum().getAlbumArtist());
			} else {
				IdentityString compValue1 = getFirstValue(tag);
				IdentityString compValue2 = a2.getFirstValue(tag);
				return compareValue(compValue1, compValue2);
			}
		}

		@SuppressWarnings("null")
		private int compareValue(IdentityString compValue1, IdentityString compValue2) {
			if (compValue1 != null) {
				if (compValue2 != null) {
					return numericSort ? compValue1.compareNumeric(compValue2) : compValue1.compareAlpha(compValue2);
				}
				return -1;
			}
			else if (compValue2 != null)
				return 1;
			else
				return 0;
		}

		/**
		 * Returns the first non-null value of the tag across the items in list order, or null when
		 * no item has one.
		 */
		public IdentityString getFirstValue(int tag) {
			for (int i = 0; i < items.size(); i++) {
				Item item = items.get(i);
				IdentityString val = item.getFirstValue(tag);
				if (val != null)
					return val;
			}
			return null;
		}

		/**
		 * Album collation follows the title string's preferred collation.
		 */
		public int getCollation() {
			return title.getCollation();
		}
	}

}
