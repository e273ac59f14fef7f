package com.lansalor;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Map;

import org.midaza.Component;
import org.midaza.Log;
import org.midaza.PropertyCallback;
import org.midaza.PropertyListener;
import org.midaza.path.PathUtil;
import org.solnonix.net.device.ActionError;

public class Server implements Component, PropertyCallback, PropertyListener {
        /**
         * Built with new String so this is a distinct object. Callers compare with ==, so an
         * option only counts as enabled when getTagOption returns this very instance; an equal "+"
         * string from elsewhere does not match.
         */
        private static final String OPTION_ENABLE = new String("+");
        private static final ActionError ACTION_ERROR_710 = new ActionError("No such container", 710);

        /**
         * The one-argument constructor leaves error null, so callers of getError must allow for
         * that.
         */
        private static class ActionException extends RuntimeException {
                private ActionError error;

                public ActionException(String s) {
                        super(s);
                }

                public ActionException(String s, ActionError error) {
                        super(s);
                        this.error = error;
                }

                public ActionError getError() { return error; }
        }

        /**
         * GENRE_TAG, LABEL_TAG and COMMENT_TAG are checked against -1 before use, meaning the tag
         * is absent. The other indices are used without that check.
         */
        private int GENRE_TAG, ALBUMARTIST_TAG, ARTIST_TAG, ALBUM_TAG, GROUP_TAG, COMMENT_TAG, LABEL_TAG;
        private Log log;
        private ArrayList<String> itemTagNames;
        private int numItemTags;
        private CustomTagRule[][] customTagRules;
        private String[] contextDirPrefix;
        private Path[] cacheFiles;
        private RandomAccessFile[] cacheData;
        private Object[] cacheDataLock;
        /**
         * Read without locking. Switching it between null and a map changes how getCachedInfoFile
         * resolves references.
         */
        private volatile Map<Integer,InfoFile> infoFileMap;
        private int[] artistRoles;
        private int[] authorRoles;
        private TagValueFormat[] displayFormats;

        private interface IdentityString {
                byte[] getBytes();
                int getCollation();
                int getKey();
                boolean equalsValue(IdentityString str);
                boolean compareEqual(byte[] bb);
                int compareNumeric(IdentityString other);
                IdentityString getIndexValue();
                IdentityString getDisplayValue();
                IdentityString getSortValue();
                IdentityString getValueCustom(int type);
        }

        private interface PictureInfo extends CacheEntry {
                public String getMimeType();
                public int getWidth();
                public int getHeight();
                public String getDLNAProfile();
        }

        private interface ItemAlbum {
                public String getTitle();
                public IdentityString getFirstTagValue(int tag);

                // Copy values for the given tag into destination, not including any duplicates.
                public void copyValuesNoDup(int tag, TagValueList destination, int filter);

                public void copyValuesFirstTag(int tag, TagValueList destination, int filter);
        }

        private interface ArtItem {
                public PictureInfo getAlbumArtInfo();
        }

        private abstract class CustomTagRule {
                protected int customType;
                public CustomTagRule(int type) {
                        customType = type;
                }
                abstract public IdentityString createIdentityValue(int t, String s, byte[] b);
        }

        /**
         * Parses key[start, limit) as a non-negative int. Non-numeric text, a negative number or a
         * value beyond int range all become an ActionException carrying error 710. start and limit
         * must lie within key.
         */
        private int keyToInt(String key, String name, int start, int limit) {
                int x;
                try {
                        x = Integer.parseInt(key.substring(start, limit));
                        if (x >= 0) return x;
                } catch (NumberFormatException nx) {}
                throw new ActionException("LansaLor: incorrect format for container ID '" + name + "$" + key + "'", ACTION_ERROR_710);
        }

        /**
         * Parses the digits from start up to the next '.', so for key "12.5" with start 0 the
         * result is 12. A key with no '.' after start is rejected with error 710.
         */
        private int keyToIntStateful(String key, String name, int start) {
                int dot = key.indexOf('.', start);
                if (dot > 0) {
                        try {
                                int x = Integer.parseInt(key.substring(start, dot));
                                if (x >= 0) return x;
                        } catch (NumberFormatException nx) {}
                }
                throw new ActionException("LansaLor: incorrect format for container ID '" + name + "$" + key + "'", ACTION_ERROR_710);
        }

        /**
         * Appends the pieces in argument order without building an intermediate concatenated
         * string.
         */
        private static void append(StringBuilder sb, String... strings) {
                int limit = strings.length;
                for (int i=0; i<limit; ++i) sb.append(strings[i]);
        }

        private PictureInfo getCachedPictureInfo(int p) {
                // A cache reference packs the cache index into the top 3 bits (0..7) and the byte
                // offset into the low 29 bits. For example, 0x40000010 gives cache 2 at offset
                // 0x10, so offsets are limited to 0x1FFFFFFF.
                int cidx = p>>>29;
                int off = p&0x1FFFFFFF;
                PictureInfo pi = null;
                // Each cache file is one shared RandomAccessFile. Holding its lock keeps another
                // thread's reads from interleaving with this positioned read.
                synchronized (cacheDataLock[cidx]) {
                        RandomFileInputStream rdin = new RandomFileInputStream(cacheData[cidx], off, log);
                        try  {
                                DataInputStream in = new DataInputStream(rdin);
                                // A record starts with a type int, then a second int that is
                                // skipped here. Only types 2 and 9 store a UTF URI before the
                                // picture data.
                                int type = in.readInt();
                                in.readInt();
                                if (type == 2 || type == 9) {
                                        String uri = in.readUTF();
                                        pi = new PictureFileInfo(uri);
                                } else {
                                        pi = new PictureItemInfo();                              
                                }
                                pi.readDataCache(in);
                        } catch (IOException ix) {
                                // On a read failure the cache file is closed. Close errors are
                                // swallowed so that the original exception is still logged from
                                // the finally block.
                                try {
                                        cacheData[cidx].close();
                                } catch (IOException ix2) {
                                } finally {
                                        // The logged offset is the record start plus the bytes
                                        // consumed, which points at where the read failed.
                                        log.errorEx("LansaLor: error 1 reading data cache file " + PathUtil.toString(cacheFiles[cidx].getFileName()) + " at offset " + (off+rdin.getOffset()), ix);
                                }
                        }
                        // The stored URI is relative to its cache; the per-cache prefix is
                        // attached on every lookup.
                        pi.setURIPrefix(contextDirPrefix[cidx]);
                        return pi;
                }
        }

        private InfoFile getCachedInfoFile(int fileRef) {
                // Same packing as picture references: top 3 bits select the cache, low 29 bits
                // give the location.
                int cacheIndex = fileRef>>>29;
                // While infoFileMap is set, info files come from the map keyed by the full
                // reference, and the cache file is not read.
                if (infoFileMap != null) {
                        InfoFile file = infoFileMap.get(fileRef);
                        if (file == null) {
                                log.error("LansaLor internal error: no infoFileMap entry for cache location 0x"
                                        + String.format("%08X", fileRef));
                        }
                        file.setURIPrefix(contextDirPrefix[cacheIndex]);
                        return file;
                }
                int cacheLocation = fileRef&0x1FFFFFFF;
                InfoFile file = null;
                synchronized (cacheDataLock[cacheIndex]) {
                        RandomFileInputStream rdin = new RandomFileInputStream(cacheData[cacheIndex], cacheLocation, log);
                        try  {
                                DataInputStream in = new DataInputStream(rdin);
                                int type = in.readInt();
                                in.readInt();
                                // Only record types 11 and 12 are info files. Any other type is
                                // logged as a format error.
                                if (type == 11 || type == 12) {
                                        String uri = in.readUTF();
                                        file = new InfoFile(uri);
                                        file.readDataCache(in);
                                } else {
                                        log.error("LansaLor internal error: data cache file format error 15 at location 0x"
                                                + String.format("%08X", fileRef));                              
                                }
                        } catch (IOException ix) {
                                try {
                                        cacheData[cacheIndex].close();
                                } catch (IOException ix2) {
                                } finally {
                                        log.errorEx("LansaLor: error 5 reading data cache file " + PathUtil.toString(cacheFiles[cacheIndex].getFileName()) + " at offset " + (cacheLocation+rdin.getOffset()), ix);
                                }
                        }
                        file.setURIPrefix(contextDirPrefix[cacheIndex]);
                        return file;
                }
        }

        private IdentityString getArtistDisplayValue(ItemAlbum v) {
                return displayFormats[ARTIST_TAG].getFormattedValue(ARTIST_TAG, v, 2);
        }

        private IdentityString getIndexFormatValue(int tag, TagValueFormat f, ItemAlbum v) {
                return f.getFormattedValue(tag, v, 1);
        }

        // Get the id string for the given tag/value, applying any custom tag rules.
        private IdentityString getIdentityValue(int tag, String s) {
                // customTagRules is indexed by tag number. A null entry means the tag has no
                // custom rules.
                CustomTagRule[] list = customTagRules[tag];
                if (list != null) return cachedTagValue(tag, s, list);
                return cachedTagValue(tag, s);
        }

        private static String getAdapterIP(int ip) {
                return String.format("%d.%d.%d.%d", (ip>>>24)&0xff, (ip>>>16)&0xff,
                        (ip>>>8)&0xff, ip&0xff);
        }

        private void addGenreTags(StringBuilder sb, ItemAlbum album) {
                if (GENRE_TAG == -1) return;
                if (getTagOption(GENRE_TAG, "display.multiTag") == OPTION_ENABLE) {
                        TagValueList values = new TagValueList();
                        album.copyValuesFirstTag(GENRE_TAG, values, 2);
                        int limit = values.size();
                        for (int i=0; i<limit; ++i) {
                                append(sb, "<upnp:genre>", xmlEscape(values.get(i)), "</upnp:genre>");
                        }
                } else {
                        String genreValue = displayFormats[GENRE_TAG].format(album, 2);
                        if (genreValue != null) append(sb, "<upnp:genre>", xmlEscape(genreValue), "</upnp:genre>");
                }                       
        }

        //
        // A '^' delimiter is added after each value.
        //
        private String getGenreSearchValue(ItemAlbum album) {
                if (GENRE_TAG == -1) return null;
                if (getTagOption(GENRE_TAG, "display.multiTag") == OPTION_ENABLE) {
                        TagValueList values = new TagValueList();
                        album.copyValuesFirstTag(GENRE_TAG, values, 2);
                        int limit = values.size();
                        // An empty list yields null, not an empty string. With values "Rock" and
                        // "Pop" the result is "Rock^Pop^". The single-tag path may also return
                        // null.
                        if (limit == 0) return null;
                        StringBuilder sb = new StringBuilder();
                        for (int i=0; i<limit; ++i) {
                                sb.append(values.get(i));
                                sb.append('^');
                        }
                        return sb.toString();
                }
                return displayFormats[GENRE_TAG].format(album, 2);
        }

        private void addAlbumTag(StringBuilder sb, Item item) {
                // A group takes precedence over the complete album. Either way the title stands in
                // when formatting yields null, and no album element is written when the item has
                // neither.
                Group group = item.getGroup();
                if (group != null) {
                        String albumValue = displayFormats[GROUP_TAG].format(group, 2);
                        if (albumValue != null) {
                                append(sb, "<upnp:album>", xmlEscape(albumValue), "</upnp:album>");
                        } else {
                                append(sb, "<upnp:album>", xmlEscape(group.getTitle()), "</upnp:album>");
                        }
                } else {
                        CompleteAlbum album = item.getCompleteAlbum();
                        if (album != null) {
                                String albumValue = displayFormats[ALBUM_TAG].format(album, 2);
                                if (albumValue != null) {
                                        append(sb, "<upnp:album>", xmlEscape(albumValue), "</upnp:album>");
                                } else {
                                        append(sb, "<upnp:album>", xmlEscape(album.getTitle()), "</upnp:album>");
                                }
                        }
                }
        }

        private void addArtistRoleTags(StringBuilder sb, ItemAlbum item) {
                for (int i=0; i<artistRoles.length; ++i) {
                        int role = artistRoles[i];
                        // When the album artist index lies beyond the item tags, its value lives
                        // on the complete album rather than on items. Here item must be either a
                        // CompleteAlbum or an Item, or the cast fails.
                        if (ALBUMARTIST_TAG == role && ALBUMARTIST_TAG >= numItemTags) {
                                CompleteAlbum album = (item instanceof CompleteAlbum)?
                                        (CompleteAlbum)item : ((Item)item).getCompleteAlbum();
                                if (album != null && album.getAlbumArtist() != null) {
                                        String artistValue = displayFormats[ALBUMARTIST_TAG].format(album, 2);
                                        if (artistValue != null)
                                                append(sb, "<upnp:artist role=\"AlbumArtist\">", xmlEscape(artistValue), "</upnp:artist>");
                                }
                        } else if (getTagOption(role, "display.multiTag") == OPTION_ENABLE) {
                                TagValueList values = new TagValueList();
                                item.copyValuesFirstTag(role, values, 2);
                                int limit = values.size();
                                for (int v=0; v<limit; ++v) {
                                        // The role attribute is the tag's name, so every
                                        // configured role must index into itemTagNames.
                                        append(sb, "<upnp:artist role=\"", itemTagNames.get(role), "\">",
                                                xmlEscape(values.get(v)), "</upnp:artist>");
                                }
                        } else {
                                String artistValue = displayFormats[role].format(item, 2);
                                if (artistValue != null) {
                                        append(sb, "<upnp:artist role=\"", itemTagNames.get(role), "\">",
                                                xmlEscape(artistValue), "</upnp:artist>");
                                }
                        }
                }
        }

        private String getArtistRoleSearchValue(int role, ItemAlbum item) {
                // Same album-artist rule as addArtistRoleTags. A value is returned only for artist
                // types 3 and 4, the same types that writeAlbumDIDL shows as album artist.
                if (ALBUMARTIST_TAG == role && ALBUMARTIST_TAG >= numItemTags) {
                        CompleteAlbum album = (item instanceof CompleteAlbum)?
                                (CompleteAlbum)item : ((Item)item).getCompleteAlbum();
                        if (album == null) return null;
                        IdentityString artistValue = album.getArtist();
                        if (artistValue == null) return null;
                        byte artistType = album.getArtistType();
                        if (artistType != 4 && artistType != 3) return null;
                        // Custom identity values are searched by their display form, not their
                        // stored form.
                        if (artistValue instanceof IdentityStringCustom) {
                                artistValue = ((IdentityStringCustom)artistValue).getDisplayValue();
                        }
                        return artistValue.toString();
                }
                if (getTagOption(role, "display.multiTag") == OPTION_ENABLE) {
                        TagValueList values = new TagValueList();
                        item.copyValuesFirstTag(role, values, 2);
                        int limit = values.size();
                        // An empty list yields null, not an empty string. With values "Rock" and
                        // "Pop" the result is "Rock^Pop^".
                        if (limit == 0) return null;
                        StringBuilder sb = new StringBuilder();
                        for (int i=0; i<limit; ++i) {
                                sb.append(values.get(i));
                                sb.append('^');
                        }
                        return sb.toString();
                }
                return displayFormats[role].format(item, 2);
        }

        // Each artist value is added as a creator as well.
        private void addArtistCreatorTags(StringBuilder sb, ItemAlbum item) {
                if (getTagOption(ARTIST_TAG, "display.multiTag") == OPTION_ENABLE) {
                        TagValueList values = new TagValueList();
                        item.copyValuesFirstTag(ARTIST_TAG, values, 2);
                        int limit = values.size();
                        for (int i=0; i<limit; ++i) {
                                String value = values.get(i);
                                append(sb, "<upnp:artist>", xmlEscape(value), "</upnp:artist>");
                                append(sb, "<dc:creator>", xmlEscape(value), "</dc:creator>");
                        }
                } else {
                        String value = displayFormats[ARTIST_TAG].format(item, 2);
                        if (value != null) {
                                // Escaped once and reused for both the artist and creator
                                // elements.
                                value = xmlEscape(value);
                                append(sb, "<upnp:artist>", value, "</upnp:artist>");
                                append(sb, "<dc:creator>", value, "</dc:creator>");
                        }
                }      
        }

        private void addAuthorRoleTags(StringBuilder sb, ItemAlbum item) {
                for (int i=0; i<authorRoles.length; ++i) {
                        int role = authorRoles[i];
                        if (ALBUMARTIST_TAG == role && ALBUMARTIST_TAG >= numItemTags) {
                                CompleteAlbum album = (item instanceof CompleteAlbum)?
                                        (CompleteAlbum)item : ((Item)item).getCompleteAlbum();
                                if (album != null && album.getAlbumArtist() != null) {
                                        String authorValue = displayFormats[ALBUMARTIST_TAG].format(album, 2);
                                        if (authorValue != null)
                                                append(sb, "<upnp:author role=\"AlbumArtist\">", xmlEscape(authorValue), "</upnp:author>");
                                }
                        } else if (getTagOption(role, "display.multiTag") == OPTION_ENABLE) {
                                TagValueList values = new TagValueList();
                                item.copyValuesFirstTag(role, values, 2);
                                int limit = values.size();
                                for (int v=0; v<limit; ++v) {
                                        append(sb, "<upnp:author role=\"", itemTagNames.get(role), "\">",
                                                xmlEscape(values.get(v)), "</upnp:author>");
                                }
                        } else {
                                String authorValue = displayFormats[role].format(item, 2);
                                if (authorValue != null) {
                                        append(sb, "<upnp:author role=\"", itemTagNames.get(role), "\">",
                                                xmlEscape(authorValue), "</upnp:author>");
                                }
                        }
                }
        }

        private void addPublisherTags(StringBuilder sb, ItemAlbum item) {
                if (LABEL_TAG == -1) return;
                if (getTagOption(LABEL_TAG, "display.multiTag") == OPTION_ENABLE) {
                        TagValueList values = new TagValueList();
                        item.copyValuesFirstTag(LABEL_TAG, values, 2);
                        int limit = values.size();
                        for (int i=0; i<limit; ++i) {
                                append(sb, "<dc:publisher>", xmlEscape(values.get(i)), "</dc:publisher>");
                        }
                } else {
                        String labelValue = displayFormats[LABEL_TAG].format(item, 2);
                        if (labelValue != null) append(sb, "<dc:publisher>", xmlEscape(labelValue), "</dc:publisher>");
                }                               
        }

        private void addDescriptionTag(StringBuilder sb, ItemAlbum album) {
                if (COMMENT_TAG == -1) return;
                String commentValue = displayFormats[COMMENT_TAG].format(album, 2);
                if (commentValue != null) append(sb, "<dc:description>", xmlEscape(commentValue), "</dc:description>");
        }

        private void addAlbumArtURITag(StringBuilder sb, ArtItem f, String uriPrefix) {
                PictureInfo pi = f.getAlbumArtInfo();
                if (pi != null) addArtInfoURITag(sb, pi, uriPrefix);
        }

        private void addArtInfoURITag(StringBuilder sb, PictureInfo pi, String uriPrefix) {
                String dlnaProfile = pi.getDLNAProfile();
                sb.append("<upnp:albumArtURI");
                if (dlnaProfile != null) append(sb, " dlna:profileID=\"", dlnaProfile, "\"");
                // Only the picture URI is escaped. uriPrefix and the DLNA profile are inserted as
                // given, so they must already be valid XML text.
                append(sb, ">", uriPrefix, xmlEscape(pi.getURI()), "</upnp:albumArtURI>");              
        }

        /**
         * Element order here sets the order in the DIDL output: title, genre, date, artist roles,
         * artist and creator, author roles, publisher, description, album art.
         */
        private void writeAlbumDIDL(StringBuilder sb, String uriPrefix, CompleteAlbum album) {
                String albumTitle = album.getDisplayTitle();
                append(sb, "<dc:title>", xmlEscape(albumTitle), "</dc:title>");
                addGenreTags(sb, album);
                String yearString = album.getDate();
                if (yearString != null) append(sb, "<dc:date>", xmlEscape(yearString), "</dc:date>");
                addArtistRoleTags(sb, album);
                IdentityString artist = album.getArtist();
                if (artist != null) {
                        byte artistType = album.getArtistType();
                        // Artist types 3 and 4 use the album-artist format. Types 1 and 2 list the
                        // item artist values. Any other type writes no plain artist or creator.
                        if (artistType == 4 || artistType == 3) {
                                String artistValue = displayFormats[ALBUMARTIST_TAG].format(album, 2);
                                if (artistValue != null) {
                                        artistValue = xmlEscape(artistValue);
                                        append(sb, "<upnp:artist>", artistValue, "</upnp:artist>");
                                        append(sb, "<dc:creator>", artistValue, "</dc:creator>");
                                }
                        } else if (artistType == 2) {
                                addArtistCreatorTags(sb, album);
                        } else if (artistType == 1) {
                                addArtistCreatorTags(sb, album);
                        }
                }
                addAuthorRoleTags(sb, album);
                addPublisherTags(sb, album);
                addDescriptionTag(sb, album);
                addAlbumArtURITag(sb, album, uriPrefix);
        }

        private String getDateDisplayValue(IdentityString value) {
                String s = null;
                // A custom value with no display form gives null. A plain value must be non-null
                // here, since toString is called on it directly.
                if (value instanceof IdentityStringCustom) {
                        value = ((IdentityStringCustom)value).getDisplayValue();
                        if (value != null) s = value.toString();
                } else {
                        s = value.toString();
                }
                return s;
        }

        private static String getYearMonthDay(String dateString) {
                // Accepts only a "YYYY-MM-DD" prefix that names a real calendar day. Day 31 is
                // refused in months 02, 04, 06, 09 and 11. Day 29 in month 02 needs a year
                // divisible by 4 and, if divisible by 100, also by 400. Trailing text is cut off
                // after ten characters.
                if (dateString.length() < 10) return null;
                if (dateString.charAt(4) != '-' || dateString.charAt(7) != '-') return null;
                int year = numFromString(dateString, 0, 4);
                if (year < 1) return null;
                int month = numFromString(dateString, 5, 7);
                if (month < 1 || month > 12) return null;
                int day = numFromString(dateString, 8, 10);
                if (day < 1) return null;
                if (day > 31) return null;
                if (day == 31 && (month == 2 || month == 4 || month == 6 || month == 9 || month == 11)) return null;
                if ((day == 30 && month == 2) || (day==29 && month==2 && (year%4!=0 || (year%100==0 && year%400!=0)))) return null;
                return (dateString.length()) == 10? dateString : dateString.substring(0,10);
        }

        private static String getYearMonth(String dateString) {
                // Only the '-' at index 4 is checked. Whatever follows the two month digits is
                // dropped, not validated.
                if (dateString.length() < 7) return null;
                if (dateString.charAt(4) != '-') return null;
                if (numFromString(dateString, 0, 4) < 1) return null;
                int month = numFromString(dateString, 5, 7);
                if (month < 1 || month > 12) return null;
                return (dateString.length()) == 7? dateString : dateString.substring(0,7);
        }

        private static String getYear(String dateString) {
                // Only the first four characters are examined. Year zero or any non-digit there
                // gives null.
                if (dateString.length() < 4) return null;
                if (numFromString(dateString, 0, 4) < 1) return null;
                return (dateString.length()) == 4? dateString : dateString.substring(0,4);
        }

        /**
         * Returns 0 when any character in the range is not a digit. Callers treat 0 as invalid
         * because they require at least 1, which also rejects "00" months and days. At most four
         * digits are read, so the value cannot overflow.
         */
        private static int numFromString(String s, int begin, int end) {
                int value = 0;
                for (int ix=begin; ix<end; ++ix) {
                        int ch = s.charAt(ix);
                        ch -= '0';
                        if (ch < 0 || ch >= 10) return 0;
                        value = (value*10)+ch;
                }
                return value;
        }
}
