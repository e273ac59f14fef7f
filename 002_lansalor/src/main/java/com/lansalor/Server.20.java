package com.lansalor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.midaza.Component;
import org.midaza.Log;
import org.midaza.MIMEType;
import org.midaza.PropertyCallback;
import org.midaza.PropertyListener;
import org.solnonix.net.device.ActionError;

public class Server implements Component, PropertyCallback, PropertyListener
{
	// constants

	private static final char[] ILLEGAL_FILENAME_CHARS = { '"', '*', '/', ':', '<', '>', '?', '\\', '|' };

	private static final ActionError ACTION_ERROR_701 = new ActionError("No such object", 701);
	private static final ActionError ACTION_ERROR_710 = new ActionError("No such container", 710);
	
	private static final boolean isWindows = isWindows();
	private static final boolean isMacOSX = isMacOSX();
	
	private int ALBUMARTIST_TAG;
	private int TITLE_TAG;
	private int ALBUM_TAG;
	private int GROUP_TAG;
	private int DISCSUBTITLE_TAG;
	private int INFOFILE_PROPERTY;

	// property

	private Log log;
	private int numItemTags;
	private int firstFormatProperty;
	private boolean enableInfoFile;
	private boolean enableInfoFileMap;
    
	// definitions
	
	private class ItemList extends ArrayList<Item> 
	{
		private Comparator<Item> sortComparator; 

		/**
		 * Adding drops the remembered comparator, so the next sortItems call sorts again.
		 * Comparators are compared by reference, so a new instance also forces a sort.
		 */
		public boolean add(Item item) {
			if (sortComparator != null) 
				sortComparator = null;
			return super.add(item);
		}

		/**
		 * Skips the sort when the list is already in this comparator's order.
		 */
		public synchronized void sortItems(Comparator<Item> comparator) {
			if (comparator != sortComparator) {
				Collections.sort(this, comparator);
				sortComparator = comparator;
			}
		}
		
		public Item find(int index) {
			return get(index);
		}
	}

	private class AlbumList extends ArrayList<Album> 
	{
		private boolean sorted;
		private Comparator<Album> sortComparator; 
		
		public AlbumList() {
		}

		public AlbumList(Collection<? extends Album> value) {
			super(value);
		}

		public synchronized boolean add(Album album) {
			if (sorted)
				sorted = false;
			return super.add(album);
		}

		/**
		 * A null sortComparator with sorted set marks natural (Comparable) order.
		 */
		public synchronized void sortAlbums() {
			if (sorted == false || sortComparator != null) {
				Collections.sort(this);
				sorted = true;
				sortComparator = null;
			}
		}

		public synchronized void sortAlbums(Comparator<Album> comparator) {
			if (sorted == false || comparator != sortComparator) {
				Collections.sort(this, comparator);
				sorted = true;
				sortComparator = comparator;
			}
		}
		
		public Album find(int index) {
			return get(index);
		}
	}

	private class ItemFilterList extends ArrayList<ItemFilter> 
	{
		private boolean sorted;

		public ItemFilterList() {
		}

		public ItemFilterList(Collection<ItemFilter> value) {
			super(value);
		}

		/**
		 * Sorts only once. Later calls, even with another comparator, leave the order as it is.
		 */
		public synchronized void sortFilters(Comparator<ItemFilter> comparator) {
			if (sorted == false) {
				Collections.sort(this, comparator);
				sorted = true;
			}
		}
	}

	private class FilterListOr extends FilterList
	{
		// constructor

		private FilterListOr()
		{
			super();
		}

		// methods
		
		public boolean accept(Item item)
		{
			// An empty filter list accepts nothing.
			for (int i = 0; i < filters.size(); i++) {
				if (filters.get(i).accept(item))
					return true;
			}
			return false;
		}
	}

	private class AlbumArtistFilter extends ItemFilter
	{
		// constructor

		public AlbumArtistFilter(IdentityString value)
		{
			super(ALBUMARTIST_TAG, value);
		}

		// methods
		
		public boolean accept(Item item)
		{
			// Album artists are matched through hasAlbumArtist rather than by a plain tag
			// comparison.
			return item.hasAlbumArtist(indexValue);
		}
	}

	private static class ActionException extends RuntimeException
	{
		// property
		
		private ActionError error;

		// constructors
		
		public ActionException(String message)
		{
			// getError returns null for exceptions made with this constructor.
			super(message);
		}

		public ActionException(String message, ActionError error)
		{
			super(message);
			this.error = error;
		}
		
		// methods

		public ActionError getError()
		{
			return error;
		}
	}

	private interface ContainedItem
	{
		// methods
		
		public String getTitle();
		
		public int getKey(); 
		public void setKey(int key); 
		public String getKeyString(); 
		public String getDisplayTitle();
		
		public Contained createContainerItem(String parentId, String title);

		public PictureInfo getAlbumArtInfo();
		
		public String getSearchResource();
	} 

	private interface IdentityString
	{
		// methods
		
		public byte[] getBytes();
		public int getKey();
		public boolean equalsValue(IdentityString value);
		public boolean compareEqual(byte[] value);
		public int compareNumeric(IdentityString value);
		public int getCollation();
		
		public IdentityString getIndexValue(); 
		public IdentityString getDisplayValue(); 
		public IdentityString getSortValue(); 
		public IdentityString getValueCustom(int custom);
	}

	// methods

	// format spec is a sequence of $tag[$tag...][^prefix[^suffix[^separator]]]
	private TagValueFormat createTagValueFormat(String formatSpec, String option, String property, boolean checkOnly)
	{
		log.debug("createTagValueFormat: formatSpec=" + formatSpec);
		ArrayList<TagFormat> tagFormats = new ArrayList<TagFormat>();
		int start = 0;
		while (true) {
			if (formatSpec.length() <= start || formatSpec.charAt(start) != '$')
				log.error("LansaLor: missing tag name in option '" + option + "' in property '" + property + "'");

			int namesEnd = formatSpec.indexOf('^', start + 1);
			if (namesEnd == -1)
				namesEnd = formatSpec.length();
			int specEnd;
			if (namesEnd < formatSpec.length()) {
				specEnd = formatSpec.indexOf('$', namesEnd + 1);
				if (specEnd == -1)
					specEnd = formatSpec.length();
			} else {
				specEnd = formatSpec.length();
			}

			String tagSpec = formatSpec.substring(start, specEnd);
			log.debug("createTagValueFormat: tagSpec=" + tagSpec);
			// Offset of the first '^' inside tagSpec, which always starts at the group's '$'.
			int namesLength = namesEnd - start;

			ArrayList<String> tagNames = new ArrayList<String>();
			int nameStart = 1;
			while (true) {
				int nameEnd = tagSpec.indexOf('$', nameStart);
				if (nameEnd == -1)
					nameEnd = namesLength;
				tagNames.add(tagSpec.substring(nameStart, nameEnd));
				if (nameEnd >= namesLength)
					break;
				nameStart = nameEnd + 1;
			}

			int[] tags = new int[tagNames.size()];
			for (int i = 0; i < tags.length; i++) {
				String tagName = tagNames.get(i);
				log.debug("createTagValueFormat: tagName=" + tagName);
				int tagIndex = getFileTagIndex(tagName.toUpperCase());
				String kind = tagName.length() > 0 && tagName.charAt(0) == '*' ? "format property" : "tag name";
				// Tags from numItemTags up to firstFormatProperty are accepted only if they are
				// one of the five listed tags. Unknown names are logged but still stored as -1.
				if (tagIndex == -1 || (tagIndex >= numItemTags && tagIndex < firstFormatProperty
						&& tagIndex != TITLE_TAG && tagIndex != ALBUM_TAG && tagIndex != GROUP_TAG
						&& tagIndex != ALBUMARTIST_TAG && tagIndex != DISCSUBTITLE_TAG)) {
					log.error("LansaLor: incorrect " + kind + " '" + tagName + "' in option '" + option
							+ "' in property '" + property + "'");
				}
				if (tagIndex == INFOFILE_PROPERTY) {
					enableInfoFile = true;
					// The info-file map is enabled only by options whose name ends in
					// "indexformat", compared in lower case.
					if (option.toLowerCase().endsWith("indexformat"))
						enableInfoFileMap = true;
				}
				tags[i] = tagIndex;
			}

			String separator = null;
			String prefix = null;
			String suffix = null;
			if (namesLength < tagSpec.length()) {
				int prefixEnd = tagSpec.indexOf('^', namesLength + 1);
				if (prefixEnd == -1)
					prefixEnd = tagSpec.length();
				// An empty prefix stays null, but an empty suffix or separator becomes "".
				if (prefixEnd > namesLength + 1) {
					prefix = tagSpec.substring(namesLength + 1, prefixEnd);
					log.debug("createTagValueFormat: prefix='" + prefix + "'");
				}
				if (prefixEnd < tagSpec.length()) {
					int suffixEnd = tagSpec.indexOf('^', prefixEnd + 1);
					if (suffixEnd == -1)
						suffixEnd = tagSpec.length();
					suffix = tagSpec.substring(prefixEnd + 1, suffixEnd);
					log.debug("createTagValueFormat: suffix='" + suffix + "'");
					if (suffixEnd < tagSpec.length()) {
						separator = tagSpec.substring(suffixEnd + 1);
						log.debug("createTagValueFormat: separator='" + separator + "'");
					}
				}
			}

			if (!checkOnly)
				tagFormats.add(new TagFormat(tags, prefix, suffix, separator));
			if (specEnd >= formatSpec.length())
				return checkOnly ? null : new TagValueFormat(tagFormats, option);
			start = specEnd;
		}
	}

	/**
	 * Roles are comma-separated, trimmed and matched without case. A tag is added to each list at
	 * most once, and a null list is skipped. An empty role between two commas is logged as
	 * incorrect.
	 */
	private void parseDisplayRole(int tag, String roles, String option, ArrayList<Integer> artistTags, ArrayList<Integer> authorTags)
	{
		int end;
		for (int start = 0; start < roles.length(); start = end + 1) {
			end = roles.indexOf(',', start);
			if (end == -1)
				end = roles.length();
			String role = roles.substring(start, end).trim();
			String roleLower = role.toLowerCase();
			if ("artist".equals(roleLower)) {
				if (artistTags != null && !artistTags.contains(tag))
					artistTags.add(Integer.valueOf(tag));
			} else if ("author".equals(roleLower)) {
				if (authorTags != null && !authorTags.contains(tag))
					authorTags.add(Integer.valueOf(tag));
			} else {
				log.error("LansaLor: incorrect role '" + role + "' in option '" + option + "' in property 'tagCustom'");
			}
		}
	}

	/**
	 * Example: 3725 gives "1:02:05".
	 */
	private static String durationHMS(int seconds)
	{
		int secs = seconds % 60;
		int totalMinutes = seconds / 60;
		int minutes = totalMinutes % 60;
		int hours = totalMinutes / 60;
		return String.format("%d:%02d:%02d", Integer.valueOf(hours), Integer.valueOf(minutes), Integer.valueOf(secs));
	}

	/**
	 * Example: 3725042 gives "1:02:05.042".
	 */
	private static String getResDuration(long millis)
	{
		long ms = millis % 1000L;
		long totalSeconds = millis / 1000L;
		long seconds = totalSeconds % 60L;
		long totalMinutes = totalSeconds / 60L;
		long minutes = totalMinutes % 60L;
		long hours = totalMinutes / 60L;
		return String.format("%d:%02d:%02d.%03d", Long.valueOf(hours), Long.valueOf(minutes), Long.valueOf(seconds),
				Long.valueOf(ms));
	}

	/**
	 * Minutes are not wrapped into hours. Example: 3725042 gives "62:05".
	 */
	private static String getAudioDuration(long millis)
	{
		long totalSeconds = millis / 1000L;
		long seconds = totalSeconds % 60L;
		long minutes = totalSeconds / 60L;
		return String.format("%d:%02d", Long.valueOf(minutes), Long.valueOf(seconds));
	}

	private <E extends Item> E findKeyItem(String key, ArrayList<E> list, String prefix, String type)
	{
		int keyIndex = keyToIndex(key, prefix);
		E item = null;
		int i = 0;
		int size = list.size();
		for (; i < size; i++) {
			item = list.get(i);
			// The first entry with the key wins. Later duplicates are only logged, and a missing
			// key throws 701.
			if (keyIndex == item.getKey())
				break;
		}
		if (i == size)
			throw new ActionException("LansaLor: " + prefix + "$" + key + " isn't a valid object", ACTION_ERROR_701);
		// report any further entries with the same key
		for (i++; i < size; i++) {
			if (keyIndex == list.get(i).getKey())
				log.error("LansaLor internal error: duplicate key for " + type + " item " + item.getTitle());
		}
		return item;
	}

	private <E extends Album> E findKeyAlbum(String key, ArrayList<E> list, String prefix, String type)
	{
		int keyIndex = keyToIndex(key, prefix);
		E album = null;
		int i = 0;
		int size = list.size();
		for (; i < size; i++) {
			album = list.get(i);
			// Albums are matched by their complete album's key, not their own.
			if (keyIndex == album.getCompleteAlbum().getKey())
				break;
		}
		if (i == size)
			throw new ActionException("LansaLor: " + prefix + "$" + key + " isn't a valid object", ACTION_ERROR_701);
		// report any further entries with the same key
		for (i++; i < size; i++) {
			if (keyIndex == list.get(i).getCompleteAlbum().getKey())
				log.error("LansaLor internal error: duplicate key for " + type + " album " + album.getTitle());
		}
		return album;
	}

	private ItemFilter findKeyItemFilter(String key, ItemFilterList list, String prefix, String type)
	{
		int keyIndex = keyToIndex(key, prefix);
		ItemFilter filter = null;
		int i = 0;
		int size = list.size();
		for (; i < size; i++) {
			filter = list.get(i);
			if (keyIndex == filter.getKey())
				break;
		}
		if (i == size)
			throw new ActionException("LansaLor: " + prefix + "$" + key + " isn't a valid object", ACTION_ERROR_701);
		// report any further entries with the same key
		for (i++; i < size; i++) {
			if (keyIndex == list.get(i).getKey())
				log.error("LansaLor internal error: duplicate key for " + type + " filter " + filter.getName());
		}
		return filter;
	}

	// key format is value-tag[-tag...]
	private Filter getKeyArtistFilter(String key, ItemList items, ArrayList<Item> moreItems, String prefix, String type)
	{
		int dash = key.indexOf('-');
		if (dash >= 0 && dash <= key.length() - 2) {
			int valueKey = keyToInt(key, prefix, 0, dash);
			ArrayList<Integer> tags = new ArrayList<Integer>();
			int start = dash + 1;
			do {
				int nextDash = key.indexOf('-', start);
				int end = nextDash >= 0 ? nextDash : key.length();
				tags.add(Integer.valueOf(keyToInt(key, prefix, start, end)));
				start = end < key.length() ? end + 1 : end;
			} while (start != key.length());

			int tag = tags.get(0);
			for (ArrayList<Item> current = items; current != null; current = (current == items ? moreItems : null)) {
				int size = current.size();
				for (int i = 0; i < size; i++) {
					IdentityString value;
					if (tag == ALBUMARTIST_TAG) {
						value = current.get(i).getAlbumArtist();
						// Custom album-artist strings are matched by the key of their index value.
						if (value instanceof IdentityStringCustom)
							value = ((IdentityStringCustom) value).getIndexValue();
						if (value != null && valueKey != value.getKey())
							value = null;
					} else {
						value = current.get(i).getKeyValue(tag, valueKey);
					}
					if (value != null)
						return getItemFilter(tags, value);
				}
			}
			// No item carries this value under the first tag.
			throw new ActionException("LansaLor: " + prefix + "$" + key + " isn't a valid object", ACTION_ERROR_701);
		}
		throw new ActionException("LansaLor: incorrect format for container ID '" + prefix + "$" + key + "'",
				ACTION_ERROR_710);
	}

	/**
	 * A single tag gives a plain filter. Several tags give an OR filter, so an item matches if the
	 * same value appears under any of those tags.
	 */
	private Filter getItemFilter(ArrayList<Integer> tags, IdentityString value)
	{
		int tag = tags.get(0).intValue();
		ItemFilter filter = tag == ALBUMARTIST_TAG ? new AlbumArtistFilter(value) : new ItemFilter(tag, value);
		if (tags.size() == 1)
			return filter;
		FilterListOr filterOr = new FilterListOr();
		filterOr.addFilter(filter);
		for (int i = 1; i < tags.size(); i++) {
			int otherTag = tags.get(i).intValue();
			filterOr.addFilter(otherTag == ALBUMARTIST_TAG ? new AlbumArtistFilter(value) : new ItemFilter(otherTag, value));
		}
		return filterOr;
	}

	/**
	 * Discs are numbered 1 to numDiscs, and getDisc may return null for gaps. stateful picks
	 * keyToIntStateful to decode the key.
	 */
	private AlbumDisc findKeyDisc(String key, AlbumSet set, String prefix, String type, boolean stateful)
	{
		int keyValue = stateful ? keyToIntStateful(key, prefix, 1) : keyToInt(key, prefix, 1);
		AlbumDisc disc = null;
		int i = 1;
		int numDiscs = set.numDiscs();
		for (; i <= numDiscs; i++) {
			disc = set.getDisc(i);
			if (disc != null && keyValue == disc.getKey())
				break;
		}
		if (i > numDiscs)
			throw new ActionException("LansaLor: " + prefix + "$" + key + " isn't a valid object", ACTION_ERROR_701);
		// report any further discs with the same key
		for (i++; i <= numDiscs; i++) {
			AlbumDisc otherDisc = set.getDisc(i);
			if (otherDisc != null && keyValue == otherDisc.getKey())
				log.error("LansaLor internal error: duplicate key for " + type + " album " + set.getTitle() + " disc "
						+ disc.getTitle());
		}
		return disc;
	}

	private static String computeDLNAProfile(String mimeType, int width, int height)
	{
		String format;
		if ("image/jpeg".equals(mimeType))
			format = "JPEG";
		else if ("image/png".equals(mimeType))
			format = "PNG";
		else
			format = null;

		String size;
		// A zero dimension means the size is unknown, so there is no profile. Both sides must fit
		// a band. Example: 600x600 fails _SM on height and gives "JPEG_MED". Over 4096 on either
		// side gives null.
		if (width != 0 && height != 0) {
			if (width <= 160 && height <= 160)
				size = "_TN";
			else if (width <= 640 && height <= 480)
				size = "_SM";
			else if (width <= 1024 && height <= 768)
				size = "_MED";
			else if (width <= 4096 && height <= 4096)
				size = "_LRG";
			else
				size = null;
		} else {
			size = null;
		}

		if (format != null && size != null)
			return format + size;
		return null;
	}

	private String getDLNAProfileName(MIMEType type, int channels, int bitrate)
	{
		String profile = null;
		if (type == MIMEType.MPEG) {
			profile = "MP3";
		} else if (type == MIMEType.MP4) {
			// MP4 with more than 2 channels, or a bitrate over 576000, gets no profile name, and
			// the DLNA.ORG_PN field is then left out.
			if (channels <= 2) {
				if (bitrate <= 320000)
					profile = "AAC_ISO_320";
				else if (bitrate <= 576000)
					profile = "AAC_ISO";
			}
		} else if (type == MIMEType.L16 || type == MIMEType.L24) {
			profile = "LPCM";
		}
		return profile;
	}

	private String getDLNAInfo(MIMEType type, int channels, int bitrate)
	{
		String profileName = getDLNAProfileName(type, channels, bitrate);
		if (profileName != null)
			return "DLNA.ORG_PN=" + profileName + ";DLNA.ORG_OP=01;DLNA.ORG_FLAGS=01700000000000000000000000000000";
		return "DLNA.ORG_OP=01;DLNA.ORG_FLAGS=01700000000000000000000000000000";
	}

	private AlbumList doPopulateAlbums(ArrayList<Item> items)
	{
		// Groups items by CompleteAlbum through HashMap, so its equals and hashCode decide which
		// items share an album. Items with no complete album are skipped. Items keep their list
		// order inside each album, and the result is in natural album order.
		Map<CompleteAlbum, Album> albumMap = new HashMap<CompleteAlbum, Album>();
		int size = items.size();
		for (int i = 0; i < size; i++) {
			Item item = items.get(i);
			CompleteAlbum completeAlbum = item.getCompleteAlbum();
			if (completeAlbum != null) {
				Album album = albumMap.get(completeAlbum);
				if (album == null) {
					album = new Album(completeAlbum.getIdentityTitle());
					albumMap.put(completeAlbum, album);
				}
				album.add(item);
			}
		}
		AlbumList albums = new AlbumList(albumMap.values());
		albums.sortAlbums();
		return albums;
	}

	/**
	 * The seen set is shared across calls so an item found in several lists or playlists is added
	 * only once. Items with no album are still marked as seen.
	 */
	private void populateAlbumMap(Map<CompleteAlbum, Album> albumMap, ArrayList<Item> items, Set<Item> seen)
	{
		int size = items.size();
		for (int i = 0; i < size; i++) {
			Item item = items.get(i);
			if (!seen.contains(item)) {
				CompleteAlbum completeAlbum = item.getCompleteAlbum();
				if (completeAlbum != null) {
					Album album = albumMap.get(completeAlbum);
					if (album == null) {
						album = new Album(completeAlbum.getIdentityTitle());
						albumMap.put(completeAlbum, album);
					}
					album.add(item);
				}
				seen.add(item);
			}
		}
	}

	private void populateAlbumMap(Map<CompleteAlbum, Album> albumMap, Playlist playlist, Set<Item> seen)
	{
		for (int i = 0; i < playlist.size(); i++) {
			ContainedItem contained = playlist.get(i);
			// Entries that are not Items are skipped.
			if (contained instanceof Item) {
				Item item = (Item) contained;
				if (!seen.contains(item)) {
					CompleteAlbum completeAlbum = item.getCompleteAlbum();
					if (completeAlbum != null) {
						Album album = albumMap.get(completeAlbum);
						if (album == null) {
							album = new Album(completeAlbum.getIdentityTitle());
							albumMap.put(completeAlbum, album);
						}
						album.add(item);
					}
					seen.add(item);
				}
			}
		}
	}

	// removes characters that are not allowed in file names
	private static String checkFileName(String name)
	{
		StringBuilder result = null;
		int length = name.length();
		int copyStart = 0;
		for (int i = 0; i < length; i++) {
			char c = name.charAt(i);
			// binarySearch needs ILLEGAL_FILENAME_CHARS in ascending order. Control characters
			// below space are removed as well.
			if (Arrays.binarySearch(ILLEGAL_FILENAME_CHARS, c) >= 0 || c < ' ') {
				if (result == null)
					result = new StringBuilder();
				if (copyStart < i)
					result.append(name.substring(copyStart, i));
				copyStart = i + 1;
			}
		}
		if (result != null) {
			if (copyStart < length)
				result.append(name.substring(copyStart));
			// The result is trimmed only if something was removed. Example: "AC/DC: Live" gives
			// "ACDC Live".
			return result.toString().trim();
		}
		return name;
	}

	private static String escapePath(String path)
	{
		// Existing "^M" and "^J" must be doubled before CR and LF are turned into "^M" and "^J".
		// Otherwise the new escapes would be doubled as well, and unescapePath would no longer
		// give back the input.
		return path.replace("^M", "^^M").replace("^J", "^^J").replace("\r", "^M").replace("\n", "^J");
	}

	/**
	 * Reverses escapePath. Only "^J", "^M" and a "^^" just before J or M are escapes; every other
	 * caret passes through unchanged, so "^x", a lone trailing "^" and "^^x" come out as written.
	 * Example: "x^^^Jy" gives "x^^Jy", and "a^Jb" gives "a" + LF + "b".
	 */
	private static String unescapePath(String path)
	{
		int index = path.indexOf('^');
		if (index < 0)
			return path;
		int length = path.length();
		StringBuilder result = new StringBuilder(length);
		result.append(path, 0, index);
		while (true) {
			if (++index == length) {
				result.append('^');
			} else {
				char c = path.charAt(index++);
				switch (c) {
				case 'J':
					result.append('\n');
					break;
				case 'M':
					result.append('\r');
					break;
				case '^':
					result.append('^');
					if (index < length) {
						switch (path.charAt(index)) {
						case 'J':
						case 'M':
							break;
						// A third caret follows "^^". Step back so the second caret starts a new
						// escape, which keeps "^^^J" as "^^J".
						case '^':
							index--;
							break;
						default:
							result.append('^');
							break;
						}
						break;
					}
					result.append('^');
					break;
				default:
					result.append('^');
					result.append(c);
					break;
				}
				if (index != length) {
					int next = path.indexOf('^', index);
					if (next >= 0) {
						result.append(path, index, next);
						index = next;
						continue;
					}
					result.append(path, index, length);
				}
			}
			return result.toString();
		}
	}

	/**
	 * Returns null when the name is valid, otherwise an error message.
	 */
	public static String checkProfileNameChars(String name)
	{
		int length = name.length();
		for (int i = 0; i < length; i++) {
			char c = name.charAt(i);
			if (Arrays.binarySearch(ILLEGAL_FILENAME_CHARS, c) >= 0 || c < ' ')
				return "Profile name " + name + " is not valid";
		}
		return null;
	}

	public static int getSampleRateValue(String rate)
	{
		if ("44".equals(rate))
			return 44100;
		if ("48".equals(rate))
			return 48000;
		if ("88".equals(rate))
			return 88200;
		if ("96".equals(rate))
			return 96000;
		if ("176".equals(rate))
			return 176400;
		if ("192".equals(rate))
			return 192000;
		if ("352".equals(rate))
			return 352800;
		if ("384".equals(rate))
			return 384000;
		// Any rate other than the listed kHz values gives 0.
		return 0;
	}

	private static boolean isWindows()
	{
		String osName = System.getProperty("os.name");
		return osName != null && osName.startsWith("Windows");
	}

	private static boolean isMacOSX()
	{
		return System.getProperty("os.name").startsWith("Mac OS X");
	}
}
