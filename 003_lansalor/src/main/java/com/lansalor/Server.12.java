/*
 * Builds the DIDL-Lite XML fragments for albums, turns tag format specs and role lists into
 * display settings, and checks or trims date strings. It also formats durations, picks DLNA
 * profile strings for pictures and audio, and finds objects by key. Most key lookups scan a list,
 * return the first element whose key matches, log any later matches as duplicates, and throw an
 * ActionException with error 701 when nothing matches. The populate methods group items into
 * albums or artists through hash maps and then sort the result. The two-map variants share one set
 * of items already seen, so the same item is not grouped twice across several calls.
 */
package com.lansalor;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.midaza.Component;
import org.midaza.Log;
import org.midaza.MIMEType;
import org.midaza.PropertyCallback;
import org.midaza.PropertyListener;
import org.solnonix.net.device.ActionError;

public class Server implements Component, PropertyCallback, PropertyListener {
    /**
     * Every findKey lookup below attaches this error when the key matches no element.
     */
    public static final ActionError ACTION_ERROR_701 = new ActionError("No such object", 701);
    /**
     * Indexes into the tag table. createTagValueFormat accepts these five even when they are at or
     * beyond numItemTags.
     */
    private int ALBUMARTIST_TAG;
    private int TITLE_TAG;
    private int ALBUM_TAG;
    private int GROUP_TAG;
    private int DISCSUBTITLE_TAG;
    /**
     * A value of -1 means there is no comment tag, and addDescriptionTag then writes nothing.
     */
    private int COMMENT_TAG;
    private Log log;
    /**
     * Tag indexes below this count are accepted in format specs without being one of the special
     * tag fields.
     */
    private int numItemTags;
    /**
     * Indexed by tag index; addDescriptionTag reads the entry at COMMENT_TAG.
     */
    private TagValueFormat[] displayFormats;

    // List of albums that remembers whether it is currently sorted
    private class AlbumList extends ArrayList<Album> {
        /**
         * True only after sortAlbums has run and before the next add. A list built from a
         * collection starts unsorted.
         */
        private boolean sorted;

        public AlbumList() {}

        public AlbumList(Collection<? extends Album> albums) {
            super(albums);
        }

        /**
         * Clearing the flag makes the next sortAlbums call sort again instead of skipping.
         */
        @Override
        public boolean add(Album album) {
            if (sorted) {
                sorted = false;
            }
            return super.add(album);
        }

        /**
         * Sorts by Album's natural ordering, and does nothing when the list is already marked
         * sorted.
         */
        public void sortAlbums() {
            if (!sorted) {
                Collections.sort(this);
                sorted = true;
            }
        }

        /**
         * Plain positional access, so an index outside 0..size()-1 throws
         * IndexOutOfBoundsException.
         */
        public Album find(int index) {
            return get(index);
        }
    }

    //class that holds respective artists and items
    private class ArtistItems implements Comparable<ArtistItems> {
        private IdentityString artistValue;
        private ItemList items;

        public ArtistItems(IdentityString artistValue) {
            items = new ItemList();
            this.artistValue = artistValue;
        }

        /**
         * The order follows the outer numericSort flag as it stands at comparison time. Comparing
         * against null throws with a message instead of failing later.
         */
        public int compareTo(ArtistItems artistItems) {
            if(artistItems == null) {
                throw new NullPointerException("can't compare null");
            }
            return numericSort ? artistValue.compareNumeric(artistItems.artistValue) :
            artistValue.compareAlpha(artistItems.artistValue);
        }

        /**
         * This takes an ArtistItems parameter, so it is an overload and not an override of
         * Object.equals. List.contains and hash-based collections do not call it.
         */
        public boolean equals(ArtistItems other) {
            return artistValue.equals(other.artistValue);
        }

        public IdentityString getArtistValue() {
            return artistValue;
        }

        public ItemList getItems() {
            return items;
        }

        /**
         * The key of the artist value; findKeyArtistItems matches request keys against it.
         */
        public int getKey() {
            return artistValue.getKey();
        }
    }

    /**
     * An unchecked exception, so lookups can abort deep inside a call. With the one-argument
     * constructor getError returns null.
     */
    private static class ActionException extends RuntimeException {
        private ActionError error;

        public ActionException(String message) {
            super(message);
        }

        public ActionException(String message, ActionError error) {
            super(message);
            this.error = error;
        }

        public ActionError getError() {
            return error;
        }
    }

    private interface ItemAlbum {
        String getTitle();

        IdentityString getFirstTagValue(int tag);

        void copyValuesFirstTag(int tag, IdentityStringListNoDup dups, int max);

        void copyValuesNoDup(int tag, IdentityStringListNoDup dups, int max);
    }

    private interface ContainedItem {
        String getTitle();
        int getKey();
        void setKey(int itemKey);
        String getDisplayTitle();
        Contained createContainerItem(String browseFlag, String upnpType);
        PictureInfo getAlbumArtInfo();
    }

    private interface PictureInfo {
      String getMimeType();

      int getWidth();

      int getHeight();

      void setURIPrefix(String urlPrefix);

      String getPictureURI();

      void readDataCache(DataInputStream in) throws IOException;

      boolean readData(long length) throws IOException;

      void writeData(DataOutputStream out) throws IOException;

      String getDLNAProfile();

    }

    private interface IdentityString {
        byte[] getBytes();

        int getKey();

        // returns if this element has an equal value to another element
        boolean equalsValue(IdentityString str);

        // returns if this element equals a certain byte array
        boolean compareEqual(byte[] a);

        // returns comparison to another element
        int compareAlpha(IdentityString identityString);

        // same as above but numeric
        int compareNumeric(IdentityString identityString);

        int getCollation();
    }

    /**
     * Copies at most two comment values through the comment tag's display format and writes them
     * as one escaped description element. Nothing is written when the tag is absent or has no
     * values.
     */
    private void addDescriptionTag(StringBuilder builder, ItemAlbum album) {
        if (COMMENT_TAG != -1) {
            TagValueFormat format = displayFormats[COMMENT_TAG];
            ArrayList values = format.copyValues(album, 2);
            if (values.size() > 0) {
                append(builder, "<dc:description>", xmlEscape(format.format(values)), "</dc:description>");
            }
        }
    }

    /**
     * Appends child elements only, so the caller supplies the surrounding item or container
     * element. The order is fixed: title, genres, date, artist roles, artist, author roles,
     * publisher, description, album art.
     */
    private void writeAlbumDIDL(StringBuilder builder, String uriPrefix, CompleteAlbum album) {
        String displayTitle = album.getDisplayTitle();
        append(builder, "<dc:title>", xmlEscape(displayTitle), "</dc:title>");
        addGenreTags(builder, album);
        String date = album.getDate();
        if (date != null) {
            append(builder, "<dc:date>", xmlEscape(date), "</dc:date>");
        }
        addArtistRoleTags(builder, album);
        IdentityString artist = album.getArtist();
        if (artist != null) {
            byte artistType = album.getArtistType();
            // Types 3 and 4 write a single artist value as both upnp:artist and dc:creator. Types
            // 1 and 2 hand off to addArtistCreatorTags. Any other type writes no artist here.
            if (artistType != 4 && artistType != 3) {
                if (artistType == 2) {
                    addArtistCreatorTags(builder, album);
                } else if (artistType == 1) {
                    addArtistCreatorTags(builder, album);
                }
            } else {
                // A custom identity string is replaced by its display value. That value can be
                // null, so the check below can skip the artist elements.
                if (artist instanceof IdentityStringCustom) {
                    artist = ((IdentityStringCustom) artist).getDisplayValue();
                }
                if (artist != null) {
                    String artistText = xmlEscape(artist.toString());
                    append(builder, "<upnp:artist>", artistText, "</upnp:artist>");
                    append(builder, "<dc:creator>", artistText, "</dc:creator>");
                }
            }
        }
        addAuthorRoleTags(builder, album);
        addPublisherTags(builder, album);
        addDescriptionTag(builder, album);
        PictureInfo albumArtInfo = album.getAlbumArtInfo();
        if (albumArtInfo != null) {
            String dlnaProfile = albumArtInfo.getDLNAProfile();
            // The dlna:profileID attribute is added only when the picture has a profile. uriPrefix
            // is joined unescaped in front of the escaped picture URI.
            builder.append("<upnp:albumArtURI");
            if (dlnaProfile != null) {
                append(builder, " dlna:profileID=\"", dlnaProfile, "\"");
            }
            append(builder, ">", uriPrefix, xmlEscape(albumArtInfo.getPictureURI()), "</upnp:albumArtURI>");
        }
    }

    /**
     * For custom strings this returns the display value, or null when there is none; any other
     * value uses its own text.
     */
    private String getDateDisplayValue(IdentityString value) {
        if (value instanceof IdentityStringCustom) {
            IdentityString displayValue = ((IdentityStringCustom) value).getDisplayValue();
            return displayValue != null ? displayValue.toString() : null;
        }
        return value.toString();
    }

    // Returns the leading YYYY-MM-DD part if it is a valid calendar date, otherwise null
    private static String getYearMonthDay(String date) {
        // Needs at least "YYYY-MM-DD"; any text after the tenth character is dropped.
        if (date.length() < 10) {
            return null;
        }
        if (date.charAt(4) == '-' && date.charAt(7) == '-') {
            int year = numFromString(date, 0, 4);
            // numFromString returns 0 for non-digits, so "0000" and "19x9" are both rejected here.
            if (year < 1) {
                return null;
            }
            int month = numFromString(date, 5, 7);
            if (month >= 1 && month <= 12) {
                int day = numFromString(date, 8, 10);
                if (day < 1) {
                    return null;
                }
                // Rejects day 31 in February, April, June, September and November, day 30 in
                // February, and day 29 in February unless it is a Gregorian leap year. For
                // example, "1900-02-29" fails because 1900 % 100 == 0 and 1900 % 400 != 0.
                // "2000-02-29T10:00" passes and returns "2000-02-29".
                if (day <= 31 && (day != 31 || month != 2 && month != 4
                        && month != 6 && month != 9 && month != 11)
                        && (day != 30 || month != 2) && (day != 29 || month != 2
                        || year % 4 == 0 && (year % 100 != 0 || year % 400 == 0))) {
                    return date.length() == 10 ? date : date.substring(0, 10);
                }
                return null;
            }
            return null;
        }
        return null;
    }

    // Returns the leading YYYY-MM part if it is valid, otherwise null
    private static String getYearMonth(String date) {
        // The character at position 7 is not checked, so "2021-05-01" and "2021-05x" both give
        // "2021-05".
        if (date.length() < 7) {
            return null;
        }
        if (date.charAt(4) != '-') {
            return null;
        }
        if (numFromString(date, 0, 4) < 1) {
            return null;
        }
        // Month digits are positions 5 and 6, so "2021-13" returns null.
        int month = numFromString(date, 5, 7);
        if (month >= 1 && month <= 12) {
            return date.length() == 7 ? date : date.substring(0, 7);
        }
        return null;
    }

    // Returns the leading YYYY part if it is valid, otherwise null
    private static String getYear(String date) {
        // For example, "1999-07" gives "1999" and "0000" gives null.
        if (date.length() < 4) {
            return null;
        }
        if (numFromString(date, 0, 4) < 1) {
            return null;
        }
        return date.length() == 4 ? date : date.substring(0, 4);
    }

    // Parses the decimal digits in [start, end); returns 0 if any character isn't a digit
    private static int numFromString(String text, int start, int end) {
        int result = 0;
        for (int pos = start; pos < end; pos++) {
            // Subtracting '0' maps '0'..'9' to 0..9; any other character yields a value outside
            // that range. At most four digits are read by the callers, so the result cannot
            // overflow.
            int digit = text.charAt(pos);
            digit -= '0';
            if (digit < 0 || digit >= 10) {
                return 0;
            }
            result = result * 10 + digit;
        }
        return result;
    }

    // Format spec: one or more "$TAG[$TAG...][^prefix[^suffix[^separator]]]" entries
    private TagValueFormat createTagValueFormat(String formatSpec, String optionName, String propertyName,
            boolean checkOnly) {
        // Splits the spec into entries, each made of tag names, then optional prefix, suffix and
        // separator fields split by '^'. In check-only mode it only logs problems and returns
        // null; otherwise it returns one TagFormat per entry.
        log.debug("createTagValueFormat: formatSpec=" + formatSpec);
        ArrayList<TagFormat> tagFormats = new ArrayList<>();
        int start = 0;
        while (true) {
            // A missing '$' is logged as an error, but parsing continues with the same positions.
            if (formatSpec.length() <= start || formatSpec.charAt(start) != '$') {
                log.error("LansaLor: missing tag name in option '" + optionName + "' in property '"
                        + propertyName + "'");
            }
            // Tag names end at the first '^'. The next entry starts at the first '$' after that
            // '^', so "$ARTIST$ALBUM" with no '^' is one entry with two names. A '$' inside a
            // prefix, suffix or separator starts a new entry.
            int namesEnd = formatSpec.indexOf('^', start + 1);
            if (namesEnd == -1) {
                namesEnd = formatSpec.length();
            }
            int specEnd;
            if (namesEnd < formatSpec.length()) {
                specEnd = formatSpec.indexOf('$', namesEnd + 1);
                if (specEnd == -1) {
                    specEnd = formatSpec.length();
                }
            } else {
                specEnd = formatSpec.length();
            }
            // Example: for "$ARTIST^by ^^, $DATE" the first tagSpec is "$ARTIST^by ^^, " with
            // namesLength 7, and the next loop starts at "$DATE".
            String tagSpec = formatSpec.substring(start, specEnd);
            log.debug("createTagValueFormat: tagSpec=" + tagSpec);
            int namesLength = namesEnd - start;
            ArrayList<String> tagNames = new ArrayList<>();
            int nameStart = 1;
            // There is no '$' between namesEnd and specEnd, so any '$' found here lies inside the
            // names section. "$$X" yields an empty name before "X".
            while (true) {
                int nameEnd = tagSpec.indexOf('$', nameStart);
                if (nameEnd == -1) {
                    nameEnd = namesLength;
                }
                tagNames.add(tagSpec.substring(nameStart, nameEnd));
                if (nameEnd >= namesLength) {
                    break;
                }
                nameStart = nameEnd + 1;
            }
            int[] tagIndexes = new int[tagNames.size()];
            for (int n = 0; n < tagIndexes.length; n++) {
                String tagName = tagNames.get(n);
                log.debug("createTagValueFormat: tagName=" + tagName);
                // Names are matched case-insensitively by upper-casing them. An unknown or
                // disallowed index is logged but still stored, including -1.
                int fileTagIndex = getFileTagIndex(tagName.toUpperCase());
                if (fileTagIndex == -1 || fileTagIndex >= numItemTags && fileTagIndex != TITLE_TAG
                        && fileTagIndex != ALBUM_TAG && fileTagIndex != GROUP_TAG && fileTagIndex != ALBUMARTIST_TAG
                        && fileTagIndex != DISCSUBTITLE_TAG) {
                    log.error("LansaLor: incorrect tag name '" + tagName + "' in option '" + optionName
                            + "' in property '" + propertyName + "'");
                }
                tagIndexes[n] = fileTagIndex;
            }
            String separator = null;
            String prefix = null;
            String suffix = null;
            // Continuing the example: prefixEnd is 11, so prefix is "by ". suffixEnd is 12, so
            // suffix is the empty string. The separator is ", ". An empty prefix stays null, while
            // an empty suffix becomes "".
            if (namesLength < tagSpec.length()) {
                int prefixEnd = tagSpec.indexOf('^', namesLength + 1);
                if (prefixEnd == -1) {
                    prefixEnd = tagSpec.length();
                }
                if (prefixEnd > namesLength + 1) {
                    prefix = tagSpec.substring(namesLength + 1, prefixEnd);
                    log.debug("createTagValueFormat: prefix='" + prefix + "'");
                }
                if (prefixEnd < tagSpec.length()) {
                    int suffixEnd = tagSpec.indexOf('^', prefixEnd + 1);
                    if (suffixEnd == -1) {
                        suffixEnd = tagSpec.length();
                    }
                    suffix = tagSpec.substring(prefixEnd + 1, suffixEnd);
                    log.debug("createTagValueFormat: suffix='" + suffix + "'");
                    if (suffixEnd < tagSpec.length()) {
                        separator = tagSpec.substring(suffixEnd + 1);
                        log.debug("createTagValueFormat: separator='" + separator + "'");
                    }
                }
            }
            if (!checkOnly) {
                tagFormats.add(new TagFormat(tagIndexes, prefix, suffix, separator));
            }
            // The entry that reaches the end of the spec finishes parsing; otherwise the loop
            // resumes at the '$' that starts the next entry.
            if (specEnd >= formatSpec.length()) {
                return checkOnly ? null : new TagValueFormat(tagFormats);
            }
            start = specEnd;
        }
    }

    // Adds the tag index to the artist and/or author role lists named in a comma-separated list
    private void parseDisplayRole(int tagIndex, String roles, String optionName, ArrayList<Integer> artistTags,
            ArrayList<Integer> authorTags) {
        // Roles are comma-separated, trimmed and matched case-insensitively. For example, "Artist,
        // author" adds tagIndex to both lists once each, and a null list silently skips its role.
        // A trailing comma ends the loop, but an empty middle segment such as "artist,,author"
        // logs an error.
        int roleEnd;
        for (int roleStart = 0; roleStart < roles.length(); roleStart = roleEnd + 1) {
            roleEnd = roles.indexOf(',', roleStart);
            if (roleEnd == -1) {
                roleEnd = roles.length();
            }
            String role = roles.substring(roleStart, roleEnd).trim();
            String roleLower = role.toLowerCase();
            if ("artist".equals(roleLower)) {
                if (artistTags != null && !artistTags.contains(tagIndex)) {
                    artistTags.add(Integer.valueOf(tagIndex));
                }
            } else if ("author".equals(roleLower)) {
                if (authorTags != null && !authorTags.contains(tagIndex)) {
                    authorTags.add(Integer.valueOf(tagIndex));
                }
            } else {
                log.error("LansaLor: incorrect role '" + role + "' in option '" + optionName
                        + "' in property 'tagCustom'");
            }
        }
    }

    /**
     * For example, 3725 gives "1:02:05". Hours are not wrapped, so 90000 gives "25:00:00".
     */
    private static String durationHMS(int totalSeconds) {
        int seconds = totalSeconds % 60;
        int totalMinutes = totalSeconds / 60;
        int minutes = totalMinutes % 60;
        int hours = totalMinutes / 60;
        return String.format("%d:%02d:%02d", hours, minutes, seconds);
    }

    /**
     * For example, 3725042 ms gives "1:02:05.042".
     */
    private static String getResDuration(long millis) {
        long ms = millis % 1000L;
        long totalSeconds = millis / 1000L;
        long seconds = totalSeconds % 60L;
        long totalMinutes = totalSeconds / 60L;
        long minutes = totalMinutes % 60L;
        long hours = totalMinutes / 60L;
        return String.format("%d:%02d:%02d.%03d", hours, minutes, seconds, ms);
    }

    /**
     * Minutes are not wrapped into hours and milliseconds are dropped, so 3725042 ms gives
     * "62:05".
     */
    private static String getAudioDuration(long millis) {
        long totalSeconds = millis / 1000L;
        long seconds = totalSeconds % 60L;
        long minutes = totalSeconds / 60L;
        return String.format("%d:%02d", minutes, seconds);
    }

    /**
     * Converts the key with keyToIndex, then scans linearly and keeps the first item whose key
     * matches. The rest of the list is still scanned only to log duplicates, so a found key always
     * costs a full pass.
     */
    private <E extends Item> E findKeyItem(String key, ArrayList<E> list, String prefix, String description) {
        int index = keyToIndex(key, prefix);
        E item = null;
        int i = 0;
        int size = list.size();
        for (; i < size; i++) {
            item = list.get(i);
            if (index == item.getKey()) {
                break;
            }
        }
        if (i == size) {
            throw new ActionException("LansaLor: " + prefix + "$" + key + " isn't a valid object", ACTION_ERROR_701);
        }
        // Skips the matched element so it is not reported as its own duplicate.
        i++;
        for (; i < size; i++) {
            if (index == list.get(i).getKey()) {
                log.error("LansaLor internal error: duplicate key for " + description + " item " + item.getTitle());
            }
        }
        return item;
    }

    /**
     * Same scan as findKeyItem, but it matches against the key of each album's CompleteAlbum
     * rather than the album itself.
     */
    private <E extends Album> E findKeyAlbum(String key, ArrayList<E> list, String prefix, String description) {
        int index = keyToIndex(key, prefix);
        E album = null;
        int i = 0;
        int size = list.size();
        for (; i < size; i++) {
            album = list.get(i);
            if (index == album.getCompleteAlbum().getKey()) {
                break;
            }
        }
        if (i == size) {
            throw new ActionException("LansaLor: " + prefix + "$" + key + " isn't a valid object", ACTION_ERROR_701);
        }
        i++;
        for (; i < size; i++) {
            if (index == list.get(i).getCompleteAlbum().getKey()) {
                log.error("LansaLor internal error: duplicate key for " + description + " album " + album.getTitle());
            }
        }
        return album;
    }

    /**
     * Same first-match and duplicate-logging scan, applied to item filters and their names.
     */
    private ItemFilter findKeyItemFilter(String key, ArrayList<ItemFilter> list, String prefix, String description) {
        int index = keyToIndex(key, prefix);
        ItemFilter filter = null;
        int i = 0;
        int size = list.size();
        for (; i < size; i++) {
            filter = list.get(i);
            if (index == filter.getKey()) {
                break;
            }
        }
        if (i == size) {
            throw new ActionException("LansaLor: " + prefix + "$" + key + " isn't a valid object", ACTION_ERROR_701);
        }
        i++;
        for (; i < size; i++) {
            if (index == list.get(i).getKey()) {
                log.error("LansaLor internal error: duplicate key for " + description + " filter " + filter.getName());
            }
        }
        return filter;
    }

    /**
     * Same scan over artist groups, keyed by the artist value's key.
     */
    private ArtistItems findKeyArtistItems(String key, ArrayList<ArtistItems> list, String prefix,
            String description) {
        int index = keyToIndex(key, prefix);
        ArtistItems items = null;
        int i = 0;
        int size = list.size();
        for (; i < size; i++) {
            items = list.get(i);
            if (index == items.getKey()) {
                break;
            }
        }
        if (i == size) {
            throw new ActionException("LansaLor: " + prefix + "$" + key + " isn't a valid object", ACTION_ERROR_701);
        }
        i++;
        for (; i < size; i++) {
            if (index == list.get(i).getKey()) {
                log.error("LansaLor internal error: duplicate key for " + description + " artist "
                        + items.getArtistValue());
            }
        }
        return items;
    }

    /**
     * Discs are numbered from 1 to numDiscs and null discs are skipped. The stateful flag only
     * chooses which key parser turns the key into the disc key compared here.
     */
    private AlbumDisc findKeyDisc(String key, AlbumSet albumSet, String prefix, String description, boolean stateful) {
        int discKey = stateful ? keyToIntStateful(key, prefix, 1) : keyToInt(key, prefix, 1);
        AlbumDisc disc = null;
        int discNum = 1;
        int numDiscs = albumSet.numDiscs();
        for (; discNum <= numDiscs; discNum++) {
            disc = albumSet.getDisc(discNum);
            if (disc != null && discKey == disc.getKey()) {
                break;
            }
        }
        if (discNum > numDiscs) {
            throw new ActionException("LansaLor: " + prefix + "$" + key + " isn't a valid object", ACTION_ERROR_701);
        }
        // Continues after the matched disc so that only later discs with the same key are logged.
        discNum++;
        for (; discNum <= numDiscs; discNum++) {
            AlbumDisc otherDisc = albumSet.getDisc(discNum);
            if (otherDisc != null && discKey == otherDisc.getKey()) {
                log.error("LansaLor internal error: duplicate key for " + description + " album "
                        + albumSet.getTitle() + " disc " + disc.getTitle());
            }
        }
        return disc;
    }

    // DLNA image profile from MIME type and picture size, or null if none applies
    private static String computeDLNAProfile(String mimeType, int width, int height) {
        String format;
        if ("image/jpeg".equals(mimeType)) {
            format = "JPEG";
        } else if ("image/png".equals(mimeType)) {
            format = "PNG";
        } else {
            format = null;
        }
        String size;
        if (width != 0 && height != 0) {
            if (width <= 160 && height <= 160) {
                size = "_TN";
            } else if (width <= 640 && height <= 480) {
                size = "_SM";
            } else if (width <= 1024 && height <= 768) {
                size = "_MED";
            } else if (width <= 4096 && height <= 4096) {
                size = "_LRG";
            } else {
                size = null;
            }
        } else {
            size = null;
        }
        if (format != null && size != null) {
            return format + size;
        }
        return null;
    }

    /**
     * MPEG maps to MP3 and L16/L24 map to LPCM. MP4 needs at most two channels: up to 320000 bit/s
     * gives AAC_ISO_320 (for example stereo at 256000), up to 576000 gives AAC_ISO, and above that
     * gives null. All other types give null.
     */
    private String getDLNAProfileName(MIMEType type, int channels, int bitRate) {
        String profileName = null;
        if (type == MIMEType.MPEG) {
            profileName = "MP3";
        } else if (type == MIMEType.MP4) {
            if (channels <= 2) {
                if (bitRate <= 320000) {
                    profileName = "AAC_ISO_320";
                } else if (bitRate <= 576000) {
                    profileName = "AAC_ISO";
                }
            }
        } else if (type == MIMEType.L16 || type == MIMEType.L24) {
            profileName = "LPCM";
        }
        return profileName;
    }

    /**
     * Both forms carry the same operation and flags fields; the DLNA.ORG_PN field is prepended
     * only when a profile name exists.
     */
    private String getDLNAInfo(MIMEType type, int channels, int bitRate) {
        String dlnaProfileName = getDLNAProfileName(type, channels, bitRate);
        if (dlnaProfileName != null) {
            return "DLNA.ORG_PN=" + dlnaProfileName + ";DLNA.ORG_OP=01;DLNA.ORG_FLAGS=01700000000000000000000000000000";
        }
        return "DLNA.ORG_OP=01;DLNA.ORG_FLAGS=01700000000000000000000000000000";
    }

    /**
     * Groups items by CompleteAlbum, which relies on CompleteAlbum's equals and hashCode. Items
     * with no album are dropped, and each album keeps its items in input order.
     */
    private AlbumList doPopulateAlbums(ArrayList<Item> temp) {
        Map<CompleteAlbum, Album> albumMap = new HashMap<CompleteAlbum, Album>();
        int numItems = itemListSize(temp);

        for (int i = 0; i < numItems; i++) {
            CompleteAlbum completeAlbum;
            Item item = temp.get(i);

            completeAlbum = item.getCompleteAlbum();

            if (completeAlbum != null) {
                Album album = albumMap.get(completeAlbum);
                if (album == null) {
                    album = new Album(completeAlbum.getIdentityTitle());
                    albumMap.put(completeAlbum, album);
                }

                album.add(item);
            }
        }

        // HashMap values come back in no defined order, so the sort is what gives a repeatable
        // album order.
        AlbumList albumList = new AlbumList(albumMap.values());
        albumList.sortAlbums();

        return albumList;
    }

    /**
     * Each item files itself under its artist values in the shared map through addItemArtists. The
     * groups are then sorted with ArtistItems.compareTo, so the order depends on numericSort.
     */
    private ArrayList<ArtistItems> doPopulateArtists(ArrayList<Item> temp) {
        Map<IdentityString, ArtistItems> artistMap = new HashMap<IdentityString, ArtistItems>();

        int numItems = itemListSize(temp);
        for (int i = 0; i < numItems; i++) {
            temp.get(i).addItemArtists(artistMap);
        }

        ArrayList<ArtistItems> artists = new ArrayList<>(artistMap.values());
        Collections.sort(artists);

        return artists;
    }

    /**
     * The itemsPlayed set is shared across calls, so grouping several lists into one map adds each
     * item at most once. Items with no album are still marked as seen.
     */
    private void populateAlbumMap(Map<CompleteAlbum, Album> albumMap, ArrayList<Item> items,
                                  Set<Item> itemsPlayed) {
        int numItems = itemListSize(items);
        for (int i = 0; i < numItems; i++) {
            CompleteAlbum album;
            Item item = items.get(i);
            if (itemsPlayed.contains(item)) {
                continue;
            }

            album = item.getCompleteAlbum();
            if (album != null) {
                Album albumGroup = albumMap.get(album);
                if (albumGroup == null) {
                    albumGroup = new Album(album.getIdentityTitle());
                    albumMap.put(album, albumGroup);
                }
                albumGroup.add(item);
            }
            itemsPlayed.add(item);
        }
    }

    /**
     * Playlist entries that are not Items are skipped and not marked. Otherwise this follows the
     * list variant, adding into the same map and seen set.
     */
    private void populateAlbumMap(Map<CompleteAlbum, Album> albumMap, Playlist playlist, Set<Item>
    itemsPlayed) {
        for(int i = 0; i < playlist.size(); i++ ) {
            ContainedItem containedItem = playlist.get(i);
            if(!(containedItem instanceof Item)) {
                continue;
            }

            Item item = (Item)containedItem;
            if(itemsPlayed.contains(item)) {
                continue;
            }

            CompleteAlbum completeAlbum = item.getCompleteAlbum();
            if(completeAlbum != null) {
                Album album = albumMap.get(completeAlbum);
                if(album == null) {
                    album = new Album(completeAlbum.getIdentityTitle());
                    albumMap.put(completeAlbum, album);
                }

                album.add(item);
            }
            itemsPlayed.add(item);
        }
    }

    /**
     * Like populateAlbumMap, the shared itemsPlayed set stops an item from being filed under its
     * artists twice when several lists feed one map.
     */
    private void populateArtistMap(Map<IdentityString, ArtistItems> artistMap,
                                   ArrayList<Item> items, Set<Item> itemsPlayed) {
        int numItems = itemListSize(items);

        for(int i = 0; i < numItems; i++) {
            Item item = items.get(i);
            if(itemsPlayed.contains(item)) {
                continue;
            }

            item.addItemArtists(artistMap);
            itemsPlayed.add(item);
        }
    }

    /**
     * Non-Item playlist entries are ignored; Items share the same seen set as the list variant.
     */
    private void populateArtistMap(Map<IdentityString, ArtistItems> artistMap,
                                   Playlist playlist, Set<Item> itemsPlayed) {

        for(int i = 0; i < playlist.size(); i++) {
            ContainedItem containedItem = playlist.get(i);
            if(!(containedItem instanceof Item)) {
                continue;
            }
            Item item = (Item) containedItem;
            if(itemsPlayed.contains(item)) {
                continue;
            }
            item.addItemArtists(artistMap);
            itemsPlayed.add(item);
        }
    }
}
