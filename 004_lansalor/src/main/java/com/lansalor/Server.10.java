/*
 * Builds DIDL-Lite metadata fragments (album, genre, date, artist, creator, author and album-art
 * elements) for albums and items, and groups items into albums or artists for browsing. Output
 * goes through per-tag display formats, role lists and tag-index fields that must all be set
 * before any writer method runs. Tag options are checked by comparing getTagOption's result by
 * reference to a single sentinel string. Helpers parse tag-format specs and role lists, check date
 * strings, and derive DLNA image and audio profile strings. The populate methods share a map and a
 * seen-item set across calls.
 */
package com.lansalor;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.midaza.Component;
import org.midaza.Log;
import org.midaza.MIMEType;
import org.midaza.PropertyCallback;

public class Server implements Component, PropertyCallback {

	/**
	 * Built with new String, so it is a distinct object. The == checks below succeed only when
	 * getTagOption returns this exact instance, not just any "+" string.
	 */
	private static final String OPTION_ENABLE = new String("+");

	private Log log;
	/**
	 * Indexed by tag number. The entry becomes the role attribute text of upnp:artist and
	 * upnp:author elements.
	 */
	private ArrayList<String> itemTagNames;
	
	/**
	 * Tag indexes at or above this count are treated as album-level, which triggers the
	 * album-artist special case in addArtistRoleTags.
	 */
	private int numItemTags;

	/**
	 * A value of -1 means no genre tag is defined; getGenreSearchValue then returns an empty
	 * string.
	 */
	private int GENRE_TAG;
	private int ALBUMARTIST_TAG;
	private int ARTIST_TAG;
	private int GROUP_TAG;
	private int ALBUM_TAG;
	private int ARTISTVALUE_TAG;
	/**
	 * Compared by reference when grouping artists: items whose first artist value is this very
	 * object are left out of every artist group.
	 */
	private IdentityString ARTISTVALUE_NONE;
	/**
	 * Appended after sorting as the last element of every artist's item list in doPopulateArtists.
	 */
	private Item ITEMS_UNSORTED;

	private int[] artistRoles;
	private int[] authorRoles;
	/**
	 * Indexed by tag number, like itemTagNames; each entry turns an item's values for that tag
	 * into one display string.
	 */
	private TagValueFormat[] displayFormats;

	/**
	 * addNoDup does a linear scan, so each add costs O(n). A value counts as a duplicate if it is
	 * the same object or compareEqual matches its bytes; in that case it returns false and the
	 * list is unchanged.
	 */
	private class IdentityStringListNoDup extends ArrayList<IdentityString> {
		public boolean addNoDup(IdentityString value) {
			for (int i=0; i<size(); i++) {
				IdentityString item = get(i);
				if (item==value || item.compareEqual(value.getBytes())) {
					return false;
				}
			}

			return add(value);
		}
	}

	private interface IdentityString {
		public byte[] getBytes();

		public boolean equalsValue(IdentityString value);

		// returns true if this is equal to those bytes
		public boolean compareEqual(byte[] bytes2);

		// return alphanumeric order of this and value
		public int compareAlpha(IdentityString value);

		public int compareNumeric(IdentityString value);

		public int getCollation();
	}

	private interface ItemAlbum {
		String getTitle();
		void copyValuesFirstTag(int tagIndex, IdentityStringListNoDup values);
		void copyValuesNoDup(int tagIndex, IdentityStringListNoDup values);
	}

	private interface ContainedItem {
		Contained createContainerItem(String playlistFile, int startIndex, String parentPath);

		String getTitle();
	}

	private interface PictureInfo {
		String getMimeType();

		int getWidth();

		int getHeight();

		void setURIPrefix(String uriPrefix);

		String getPictureURI();

		void readDataCache(DataInputStream input) throws IOException;

		boolean readData(long position) throws IOException;

		void writeData(DataOutputStream output) throws IOException;

		String getDLNAProfile();
	}

	/**
	 * In multiTag mode, each distinct genre of the first genre tag is followed by '^', so Rock and
	 * Pop give "Rock^Pop^" and no genres give "". Otherwise the genre display format joins the
	 * values into one string, or "" when the item has none.
	 */
	private String getGenreSearchValue(ItemAlbum item) {
		if (GENRE_TAG != -1) {
			if (getTagOption(GENRE_TAG, "display.multiTag")==OPTION_ENABLE) { 
				// complex case -- have to list all genre possibilities, separated by ^
				StringBuilder genre = new StringBuilder();
				IdentityStringListNoDup genres_i = new IdentityStringListNoDup();
				item.copyValuesFirstTag(GENRE_TAG, genres_i);

				for (int i=0; i<genres_i.size(); i++) {
					IdentityString genre_i = genres_i.get(i);
					// Custom strings are swapped for their display value before toString, so
					// output shows the display form rather than the stored one.
					if (genre_i instanceof IdentityStringCustom) {
						genre_i = ((IdentityStringCustom)genre_i).getDisplayValue();
					}

					genre.append(genre_i.toString());
					genre.append('^');
				}

				return genre.toString();
			}
			else {
				TagValueFormat tagFormat = displayFormats[GENRE_TAG];
				ArrayList<IdentityString> values = tagFormat.copyValues(item);
				if (values.size() > 0) {
					return tagFormat.format(values, 2);
				}
				else {
					return "";
				}
			}
		}
		else {
			return "";
		}
	}

	/**
	 * A group takes precedence over a complete album. Each uses its display format when values
	 * exist and falls back to its plain title otherwise. When the item has neither, no upnp:album
	 * element is written.
	 */
	private void addAlbumTag(StringBuilder stringBuilder, Item item) {
		Group group = item.getGroup();
		if (group != null) {
			TagValueFormat tagFormat = displayFormats[GROUP_TAG];
			ArrayList<IdentityString> values = tagFormat.copyValues(group);
			if (values.size() > 0) {
				append(stringBuilder, "<upnp:album>", xmlEscape(tagFormat.format(values, 2)), "</upnp:album>");
			}
			else {
				append(stringBuilder, "<upnp:album>", xmlEscape(group.getTitle()), "</upnp:album>");
			}
		}
		else {
			CompleteAlbum album = item.getCompleteAlbum();
			if (album != null) {
				TagValueFormat tagFormat = displayFormats[ALBUM_TAG];
				ArrayList<IdentityString> values = tagFormat.copyValues(album);
				if (values.size() > 0) {
					append(stringBuilder, "<upnp:album>", xmlEscape(tagFormat.format(values, 2)), "</upnp:album>");
				}
				else {
					append(stringBuilder, "<upnp:album>", xmlEscape(album.getTitle()), "</upnp:album>");
				}
			}
		}
	}

	/**
	 * Writes elements in artistRoles order. The album-artist special case takes the album either
	 * from the argument itself or from the Item it must then be, and writes only for artist types
	 * 3 and 4.
	 */
	private void addArtistRoleTags(StringBuilder stringBuilder, ItemAlbum item) {
		for (int i=0; i<artistRoles.length; i++) {
			int tagNum = artistRoles[i];

			if (ALBUMARTIST_TAG == tagNum && ALBUMARTIST_TAG >= numItemTags) {
				// special-case for album-artist
				CompleteAlbum album = item instanceof CompleteAlbum ? (CompleteAlbum)item : ((Item)item).getCompleteAlbum();
				if (album != null) {
					IdentityString albumArtist = album.getAlbumArtist();

					if (albumArtist != null) {
						byte artistType = album.getArtistType();
						if (artistType==4 || artistType==3) {
							if (albumArtist instanceof IdentityStringCustom) {
								albumArtist = ((IdentityStringCustom)albumArtist).getDisplayValue();
							}

							append(stringBuilder, "<upnp:artist role=\"AlbumArtist\">", xmlEscape(albumArtist.toString()), "</upnp:artist>");
						}
					}
				}
			}
			else {
				// multiTag gives one element per distinct value; otherwise one element carries the
				// formatted join, and none is written when the item has no values.
				if (getTagOption(tagNum, "display.multiTag")==OPTION_ENABLE) { 
					IdentityStringListNoDup values = new IdentityStringListNoDup();
					item.copyValuesFirstTag(tagNum, values);

					for (int j=0; j<values.size(); j++) {
						IdentityString value = values.get(j);
						if (value instanceof IdentityStringCustom) {
							value = ((IdentityStringCustom)value).getDisplayValue();
						}

						append(stringBuilder, "<upnp:artist role=\""+itemTagNames.get(tagNum)+"\">", xmlEscape(value.toString()), "</upnp:artist>");
					}
				}
				else {
					TagValueFormat tagFormat = displayFormats[tagNum];
					ArrayList<IdentityString> values = tagFormat.copyValues(item);
					if (values.size() > 0) {
						append(stringBuilder, "<upnp:artist role=\""+itemTagNames.get(tagNum)+"\">", xmlEscape(tagFormat.format(values, 2)), "</upnp:artist>");
					}
				}
			}
		}
	}

	/**
	 * In multiTag mode, one upnp:artist is written per distinct value, then one dc:creator with
	 * the joined format, but only if at least one value was found. Otherwise both elements share
	 * the same escaped formatted string.
	 */
	private void addArtistCreatorTags(StringBuilder stringBuilder, ItemAlbum item) {
		if (getTagOption(ARTIST_TAG, "display.multiTag")==OPTION_ENABLE) { 
			IdentityStringListNoDup values_i = new IdentityStringListNoDup();
			item.copyValuesFirstTag(ARTIST_TAG, values_i);
			
			for (int i=0; i<values_i.size(); i++) {
				IdentityString value_i = values_i.get(i);
				if (value_i instanceof IdentityStringCustom) {
					value_i = ((IdentityStringCustom)value_i).getDisplayValue();
				}

				append(stringBuilder, "<upnp:artist>", xmlEscape(value_i.toString()), "</upnp:artist>");
			}

			if (values_i.size() > 0) {
				TagValueFormat tagFormat = displayFormats[ARTIST_TAG];
				ArrayList<IdentityString> values = tagFormat.copyValues(item);
				append(stringBuilder, "<dc:creator>", xmlEscape(tagFormat.format(values, 2)), "</dc:creator>");
			}
		}
		else {
			TagValueFormat tagFormat = displayFormats[ARTIST_TAG];
			ArrayList<IdentityString> values = tagFormat.copyValues(item);
			if (values.size() > 0) {
				String artist = xmlEscape(tagFormat.format(values, 2));
				append(stringBuilder, "<upnp:artist>", artist, "</upnp:artist>");
				append(stringBuilder, "<dc:creator>", artist, "</dc:creator>");
			}
		}
	}

	/**
	 * Same scheme as addArtistRoleTags but emits upnp:author elements and has no album-artist
	 * special case.
	 */
	private void addAuthorRoleTags(StringBuilder stringBuilder, ItemAlbum item) {
		for (int i=0; i<authorRoles.length; i++) {
			int tagNum = authorRoles[i];

			if (getTagOption(tagNum, "display.multiTag")==OPTION_ENABLE) { 
				IdentityStringListNoDup values = new IdentityStringListNoDup();
				item.copyValuesFirstTag(tagNum, values);

				for (int j=0; j<values.size(); j++) {
					IdentityString value = values.get(j);
					if (value instanceof IdentityStringCustom) {
						value = ((IdentityStringCustom)value).getDisplayValue();
					}

					append(stringBuilder, "<upnp:author role=\""+itemTagNames.get(tagNum)+"\">", xmlEscape(value.toString()), "</upnp:author>");
				}
			}
			else {
				TagValueFormat tagFormat = displayFormats[tagNum];
				ArrayList<IdentityString> values = tagFormat.copyValues(item);
				if (values.size() > 0) {
					append(stringBuilder, "<upnp:author role=\""+itemTagNames.get(tagNum)+"\">", xmlEscape(tagFormat.format(values, 2)), "</upnp:author>");
				}
			}
		}
	}

	/**
	 * Elements are written in a fixed order: title, genres, date, artist roles, artist/creator,
	 * author roles, album art. Artist types 3 and 4 write the album artist directly; types 1 and 2
	 * fall back to per-value artist tags; a null album artist or any other type writes no artist
	 * or creator.
	 */
	private void writeAlbumDIDL(StringBuilder stringBuilder, String protocol_hostport, CompleteAlbum album) {
		addTitleTag(stringBuilder, album, ALBUM_TAG);
		addGenreTags(stringBuilder, album);

		String date = album.getDate();
		if (date != null) {
			append(stringBuilder, "<dc:date>", xmlEscape(date), "</dc:date>");
		}

		addArtistRoleTags(stringBuilder, album);

		IdentityString albumArtist = album.getAlbumArtist();
		if (albumArtist != null) {
			byte artistType = album.getArtistType();
			if (artistType==4 || artistType==3) {
				if (albumArtist instanceof IdentityStringCustom) {
					albumArtist = ((IdentityStringCustom)albumArtist).getDisplayValue();
				}

				String artist = xmlEscape(albumArtist.toString());
				append(stringBuilder, "<upnp:artist>", artist, "</upnp:artist>");
				append(stringBuilder, "<dc:creator>", artist, "</dc:creator>");
			}
			else if (artistType==2) {
				addArtistCreatorTags(stringBuilder, album);
			}
			else if (artistType==1) {
				addArtistCreatorTags(stringBuilder, album);
			}
		}

		addAuthorRoleTags(stringBuilder, album);

		PictureInfo albumArtInfo = album.getAlbumArtInfo();
		if (albumArtInfo != null) {
			String dlnaProfile = albumArtInfo.getDLNAProfile();
			stringBuilder.append("<upnp:albumArtURI");
			if (dlnaProfile != null) {
				append(stringBuilder, " dlna:profileID=\"", dlnaProfile, "\"");
			}

			// protocol_hostport is written unescaped in front of the escaped picture URI, forming
			// an absolute URI.
			append(stringBuilder, ">", protocol_hostport, xmlEscape(albumArtInfo.getPictureURI()), "</upnp:albumArtURI>");
		}
	}

	/**
	 * Returns null when a custom value has no display form. The date argument must not be null,
	 * since the plain branch calls toString on it.
	 */
	private String getDateDisplayValue(IdentityString date) {
		if (date instanceof IdentityStringCustom) {
			date = ((IdentityStringCustom)date).getDisplayValue();
			return date != null ? date.toString() : null;
		}
		else {
			return date.toString();
		}
	}

	/**
	 * Needs a "YYYY-MM-DD" prefix and rejects impossible days using Gregorian leap rules.
	 * "2000-02-29T10:00" yields "2000-02-29" because 2000 is divisible by 400; "1900-02-29" yields
	 * null because 1900 is divisible by 100 but not by 400.
	 */
	private static String getYearMonthDay(String date) {
		if (date.length() < 10) {
			return null;
		}
		else if (date.charAt(4)=='-' && date.charAt(7)=='-') {
			// A non-digit makes numFromString return 0, so the checks for values under 1 also
			// reject malformed fields.
			int year = numFromString(date, 0, 4);
			if (year < 1) {
				return null;
			}

			int month = numFromString(date, 5, 7);
			if (month<1 || month>12) {
				return null;
			}

			int day = numFromString(date, 8, 10);
			if (day < 1) {
				return null;
			}

			if (day > 31
				|| (day==31 && (month==2 || month==4 || month==6 || month==9 || month==11))
				|| (day==30 && month==2)
				|| (day==29
					&& month==2
					&& ((year%4)!=0 || ((year%100)==0 && (year%400)!=0)))) {
				return null;
			}

			return (date.length()==10 ? date : date.substring(0, 10));
		}
		else {
			return null;
		}
	}

	/**
	 * Checks only the first four characters as a year of 1 or more. "1999-05" gives "1999"; "0000"
	 * or "19x9" gives null.
	 */
	private static String getYear(String date) {
		if (date.length() < 4) {
			return null;
		}
		else {
			int year = numFromString(date, 0, 4);
			if (year < 1) {
				return null;
			}

			return (date.length()==4 ? date : date.substring(0, 4));
		}
	}

	/**
	 * Parses the digits in [start, end) as decimal; "2024" gives 2024. Any non-digit makes the
	 * whole result 0, for example "20a4", and callers treat 0 as invalid. Callers must ensure end
	 * does not exceed the string length.
	 */
	private static int numFromString(String s, int start, int end) {
		int num = 0;

		for (int i=start; i<end; i++) {
			int c = s.charAt(i);
			c -= '0';
			if (c < 0 || c >= 10) {
				return 0;
			}

			num = (num * 10) + c;
		}

		return num;
	}

	// formatSpec is one or more tagSpecs, each $tag[$tag...][^prefix[^suffix[^separator]]]
	private TagValueFormat createTagValueFormat(String formatSpec, String value, String propName, boolean skipCreate) {
		log.debug("createTagValueFormat: formatSpec="+formatSpec);

		ArrayList<TagFormat> tagFormats = new ArrayList<TagFormat>();
		int beginTagSpec = 0;

		do {
			if (formatSpec.charAt(beginTagSpec) != '$') {
				log.error("LansaLor: missing tag name in option '"+value+"' in property '"+propName+"'");
			}

			// locate prefix/suffix separator ^ and separator between tagSpecs $
			int prefixSuffix = formatSpec.indexOf('^', beginTagSpec+1);
			if (prefixSuffix == -1) {
				prefixSuffix = formatSpec.length();
			}

			int endTagSpec;
			if (prefixSuffix < formatSpec.length()) {
				// Prefix, suffix and separator cannot contain '$', because the next '$' ends this
				// tagSpec.
				endTagSpec = formatSpec.indexOf('$', prefixSuffix+1);
				if (endTagSpec == -1) {
					endTagSpec = formatSpec.length();
				}
			}
			else {
				endTagSpec = formatSpec.length();
			}

			// looking at whole tagSpec now
			String tagSpec = formatSpec.substring(beginTagSpec, endTagSpec);

			log.debug("createTagValueFormat: tagSpec="+tagSpec);

			// locate all tags -- prefix and suffix are not included
			// beginTag points to opening $
			int endTags = prefixSuffix-beginTagSpec;
			int beginTag = 0;
			int middleDollar = 0;
			ArrayList<String> tagNames = new ArrayList<String>();
			// Splits the tag section at each '$'; the last name runs up to endTags, so the prefix
			// text is never taken as a tag.
			do {
				middleDollar = tagSpec.indexOf('$', beginTag+1);
				if (middleDollar == -1) {
					middleDollar = endTags;
				}

				String tagName = tagSpec.substring(beginTag+1, middleDollar);
				tagNames.add(tagName);
				beginTag = middleDollar;
			} while (middleDollar < endTags);

			int [] tagIndexes = new int[tagNames.size()];
			for (int i=0; i<tagIndexes.length; i++) {
				String tagName = tagNames.get(i);

				log.debug("createTagValueFormat: tagName="+tagName);

				int tagIndex = getTagIndex(tagName);
				if (tagIndex == -1) {
					log.error("LansaLor: incorrect tag name '"+tagName+"' in option '"+value+"' in property '"+propName+"'");
				}

				tagIndexes[i] = tagIndex;
			}

			String prefix = null;
			String suffix = null;
			String separator = null;

			// An empty prefix, as in "$a^^x", stays null, while an empty suffix becomes "".
			// Everything after the third '^' is the separator.
			if (endTags < tagSpec.length()) {
				int suffixStart = tagSpec.indexOf('^', endTags+1);
				if (suffixStart == -1) {
					suffixStart = tagSpec.length();
				}

				if (suffixStart > endTags+1) {
					prefix = tagSpec.substring(endTags+1, suffixStart);
					log.debug("createTagValueFormat: prefix='"+prefix+"'");
				}

				if (suffixStart < tagSpec.length()) {
					int suffixEnd = tagSpec.indexOf('^', suffixStart+1);
					if (suffixEnd == -1) {
						suffixEnd = tagSpec.length();
					}

					suffix = tagSpec.substring(suffixStart+1, suffixEnd);
					log.debug("createTagValueFormat: suffix='"+suffix+"'");

					if (suffixEnd < tagSpec.length()) {
						separator = tagSpec.substring(suffixEnd+1);
						log.debug("createTagValueFormat: separator='"+separator+"'");
					}
				}
			}

			if (!skipCreate) {
				tagFormats.add(new TagFormat(tagIndexes, prefix, suffix, separator));
			}

			beginTagSpec = endTagSpec;
		} while (beginTagSpec < formatSpec.length());

		if (skipCreate) {
			return null;
		}
		else {
			return new TagValueFormat(tagFormats);
		}
	}

	/**
	 * Splits on commas, then trims and lowercases each role, so " Artist " matches. A null target
	 * list silently ignores that role, and repeated roles are added once. An empty segment, as in
	 * "artist,,author", is logged as an incorrect role; a trailing comma ends the loop with no
	 * error.
	 */
	private void parseDisplayRole(int tagIndex, String roles, String value, ArrayList<Integer> artistTags, ArrayList<Integer> authorTags) {
		// comma-separated list of roles
		for (int begin=0; begin<roles.length();) {
			int end = roles.indexOf(',', begin);
			if (end == -1) {
				end = roles.length();
			}

			String role = roles.substring(begin, end).trim();
			String lcRole = role.toLowerCase();
			if ("artist".equals(lcRole)) {
				if (artistTags != null && !artistTags.contains(tagIndex)) {
					artistTags.add(tagIndex);
				}
			}
			else if ("author".equals(lcRole)) {
				if (authorTags != null && !authorTags.contains(tagIndex)) {
					authorTags.add(tagIndex);
				}
			}
			else {
				log.error("LansaLor: incorrect role '"+role+"' in option '"+value+"' in property 'tagCustom'");
			}
			
			begin = end+1;
		}
	}

	/**
	 * Turns seconds into H:MM:SS without wrapping hours: 3725 gives "1:02:05" and 90000 gives
	 * "25:00:00".
	 */
	private static String durationHMS(int duration) {
		int second = duration % 60;
		duration /= 60;
		int minute = duration % 60;
		duration /= 60;
		int hour = duration;

		return String.format("%d:%02d:%02d", hour, minute, second);
	}

	/**
	 * Only JPEG and PNG get a profile, and the size class needs both dimensions within its bound.
	 * 640x480 gives "_SM"; 500x700 fails SM on height but fits MED, so a JPEG gives "JPEG_MED". A
	 * zero dimension, a side over 4096 or another MIME type gives null.
	 */
	private static String computeDLNAProfile(String mimeType, int width, int height) {
		String mimeName;
		if ("image/jpeg".equals(mimeType)) {
			mimeName = "JPEG";
		}
		else if ("image/png".equals(mimeType)) {
			mimeName = "PNG";
		}
		else {
			mimeName = null;
		}

		String resonName;
		if (width==0 || height==0) {
			resonName = null;
		}
		else if (width <= 160 && height <= 160) {
			resonName = "_TN";
		}
		else if (width <= 640 && height <= 480) {
			resonName = "_SM";
		}
		else if (width <= 1024 && height <= 768) {
			resonName = "_MED";
		}
		else if (width <= 4096 && height <= 4096) {
			resonName = "_LRG";
		}
		else {
			resonName = null;
		}

		if (mimeName!=null && resonName!=null) {
			return mimeName+resonName;
		}
		else {
			return null;
		}
	}

	/**
	 * MP3 and LPCM always get a profile name. MP4 gets one only for at most 2 channels and a bit
	 * rate up to 576000, with "AAC_ISO_320" up to 320000. All other cases return the string
	 * without DLNA.ORG_PN.
	 */
	private String getDLNAInfo(MIMEType mimeType, int channels_p, int bitRate_p) {
		String dlnaProfile = null;

		if (mimeType == MIMEType.MPEG) {
			dlnaProfile = "MP3";
		}
		else if (mimeType == MIMEType.MP4) {
			if (channels_p <= 2) {
				if (bitRate_p <= 320000) {
					dlnaProfile = "AAC_ISO_320";
				}
				else if (bitRate_p <= 576000) {
					dlnaProfile = "AAC_ISO";
				}
			}
		}
		else if (mimeType==MIMEType.L16 || mimeType==MIMEType.L24) {
			dlnaProfile = "LPCM";
		}

		if (dlnaProfile != null) {
			return "DLNA.ORG_PN="+dlnaProfile+";DLNA.ORG_OP=01;DLNA.ORG_FLAGS=01700000000000000000000000000000";
		}
		else {
			return "DLNA.ORG_OP=01;DLNA.ORG_FLAGS=01700000000000000000000000000000";
		}
	}

	/**
	 * Groups items by CompleteAlbum using HashMap keys, keeping input order within each album,
	 * then sorts albums by Album's natural ordering. Items without an album are dropped.
	 */
	private ArrayList<Album> doPopulateAlbums(ArrayList<Item> items) {
		Map<CompleteAlbum, Album> map = new HashMap<CompleteAlbum, Album>();

		int size = itemListSize(items);
		for (int i=0; i<size; i++) {
			Item item = items.get(i);
			CompleteAlbum album = item.getCompleteAlbum();
			if (album != null) {
				Album subList = map.get(album);
				if (subList == null) {
					subList = new Album(album.getIdentityTitle());
					map.put(album, subList);
				}

				subList.add(item);
			}
		}

		ArrayList<Album> albums = new ArrayList<Album>(map.values());
		Collections.sort(albums);
		return albums;
	}

	/**
	 * Holds one artist value and its items; ordering is numeric or alphabetic depending on
	 * numericSort.
	 */
	private class ArtistItems implements Comparable<ArtistItems> {
		private IdentityString artistValue;
		private ArrayList<Item> items;

		public ArtistItems(IdentityString _artistValue) {
			items = new ArrayList<Item>();
			artistValue = _artistValue;
		}

		public int compareTo(ArtistItems artistItems) {
			if (artistItems == null) {
				throw new NullPointerException("can't compare null");
			}

			return numericSort ? this.artistValue.compareNumeric(artistItems.artistValue) : this.artistValue.compareAlpha(artistItems.artistValue);
		}

		public boolean equals(ArtistItems artistItems) {
			return artistValue.equals(artistItems.artistValue);
		}

		public IdentityString getArtistValue() {
			return artistValue;
		}

		public ArrayList<Item> getItems() {
			return items;
		}
	}

	/**
	 * Groups items by their first artist value using HashMap keys and skips the none sentinel.
	 * After sorting the artists, ITEMS_UNSORTED is added at the end of every artist's list, so
	 * that entry is always last.
	 */
	private ArrayList<ArtistItems> doPopulateArtists(ArrayList<Item> items) {
		Map<IdentityString, ArtistItems> map = new HashMap<IdentityString, ArtistItems>();

		int size = itemListSize(items);
		for (int i=0; i<size; i++) {
			Item item = items.get(i);
			IdentityString artistValue = item.getFirstValue(ARTISTVALUE_TAG);
			if (artistValue != ARTISTVALUE_NONE) {
				ArtistItems artistItems = map.get(artistValue);
				if (artistItems == null) {
					artistItems = new ArtistItems(artistValue);
					map.put(artistValue, artistItems);
				}

				ArrayList<Item> subItems = artistItems.getItems();
				subItems.add(item);
			}
		}

		ArrayList<ArtistItems> artists = new ArrayList<ArtistItems>(map.values());
		Collections.sort(artists);

		for (int i=0; i<artists.size(); i++) {
			artists.get(i).getItems().add(ITEMS_UNSORTED);
		}

		return artists;
	}

	/**
	 * The map and seenItems carry over between calls, so an item found in several lists is grouped
	 * only once. An item is marked seen even when it has no album.
	 */
	private void populateAlbumMap(Map<CompleteAlbum, Album> map, ArrayList<Item> items, Set<Item> seenItems) {
		int size = itemListSize(items);
		for (int i=0; i<size; i++) {
			Item item = items.get(i);
			if (!seenItems.contains(item)) {
				CompleteAlbum album = item.getCompleteAlbum();
				if (album != null) {
					Album subList = map.get(album);
					if (subList == null) {
						subList = new Album(album.getIdentityTitle());
						map.put(album, subList);
					}

					subList.add(item);
				}

				seenItems.add(item);
			}
		}
	}

	/**
	 * Only Item entries are grouped; other contained entries are skipped and not added to
	 * seenItems.
	 */
	private void populateAlbumMap(Map<CompleteAlbum, Album> map, Playlist playlist, Set<Item> seenItems) {
		for (int i=0; i<playlist.size(); i++) {
			ContainedItem containedItem = playlist.get(i);
			// only items can belong to an album
			if (containedItem instanceof Item) {
				Item item = (Item)containedItem;
				if (!seenItems.contains(item)) {
					CompleteAlbum album = item.getCompleteAlbum();
					if (album != null) {
						Album subList = map.get(album);
						if (subList == null) {
							subList = new Album(album.getIdentityTitle());
							map.put(album, subList);
						}

						subList.add(item);
					}

					seenItems.add(item);
				}
			}
		}
	}

	/**
	 * Like doPopulateArtists but adds into a shared map across calls and neither sorts nor appends
	 * ITEMS_UNSORTED. Items with the none value are still marked seen.
	 */
	private void populateArtistMap(Map<IdentityString, ArtistItems> map, ArrayList<Item> items, Set<Item> seenItems) {
		int size = itemListSize(items);
		for (int i=0; i<size; i++) {
			Item item = items.get(i);
			if (!seenItems.contains(item)) {
				IdentityString artistValue = item.getFirstValue(ARTISTVALUE_TAG);
				if (artistValue != ARTISTVALUE_NONE) {
					ArtistItems artistItems = map.get(artistValue);
					if (artistItems == null) {
						artistItems = new ArtistItems(artistValue);
						map.put(artistValue, artistItems);
					}

					artistItems.getItems().add(item);
				}

				seenItems.add(item);
			}
		}
	}

}
