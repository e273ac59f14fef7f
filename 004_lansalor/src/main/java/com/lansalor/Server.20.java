/*
 * Builds DIDL-Lite XML for browse results and orders the items and filters behind them. Entries
 * extend Contained and append their own XML through getDIDL; TrackItem checks the file on disk
 * against cached metadata and works out the stream's MIME type, size, bitrate and URL when a
 * transcoded format is configured. Filters pick items by tag and identity value, FilterList
 * combines them with AND, and FilterChain collects the filters applied along one browse path. The
 * comparators and filters all read the shared fields numericSort, folderSortTags, fileTagSort and
 * the three tag numbers, so those fields decide every ordering here.
 */
package com.lansalor;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Map;

import org.midaza.Component;
import org.midaza.Log;
import org.midaza.MIMEType;
import org.midaza.PropertyCallback;
import org.midaza.lib.HTTPContext;
import org.solnonix.net.device.ActionError;

public class Server implements Component, PropertyCallback {

    /**
     * Marker stored in fileTagSort that reverses a tag's result in FolderItemsComparator.
     */
    private static final Character SORT_DESCENDING = '-';
    /**
     * Error code 720 attached to the ActionException thrown when an entry that is not a track is
     * asked for a sortable item.
     */
    public static final ActionError ACTION_ERROR_720 = new ActionError("Cannot process the request", 720);
    /**
     * Final tiebreak in FolderItemsComparator once every configured folder sort tag compares
     * equal.
     */
    private final AllItemsComparator ALL_ITEMS_COMPARATOR = new AllItemsComparator();
    /**
     * Shared by every SortableItemComparator, which passes it the AudioItem behind each track
     * entry.
     */
    private final AlbumItemsComparator ALBUM_ITEMS_COMPARATOR = new AlbumItemsComparator();
    /**
     * The three tag numbers are matched against each tag from folderSortTags to choose the title,
     * album or group compare value instead of the tag's first value.
     */
    private int TITLE_TAG;
    private int ALBUM_TAG;
    private int GROUP_TAG;
    private Log log;
    private HTTPContext http;
    /**
     * Indexed by tag number, so it needs an entry for every tag listed in folderSortTags; an entry
     * equal to SORT_DESCENDING reverses that tag.
     */
    private ArrayList<Character> fileTagSort;
    /**
     * Tags FolderItemsComparator tries in order; the first tag that differs decides the result.
     */
    private int[] folderSortTags;
    /**
     * Switches every IdentityString comparison in this class between compareNumeric and
     * compareAlpha.
     */
    private boolean numericSort;
    /**
     * Maps a source MIME type code to a stream type name; TrackItem drops everything from the
     * first dash onward, so "wav24-x" is handled as "wav24".
     */
    private Map<String, String> streamerTranscode;

        /**
         * Interface for picture item information.
         */
        private interface PictureInfo {
                public String getMimeType();
                public int getWidth();
                public int getHeight();
                public void setURIPrefix(String prefix);
                /**
                 * TrackItem XML-escapes this URI and places it after the request prefix inside
                 * upnp:albumArtURI.
                 */
                public String getPictureURI();
                public void readDataCache(DataInputStream in) throws IOException;
                public boolean readData(long dataOffset) throws IOException;
                public void writeData(DataOutputStream out) throws IOException;
                public String getDLNAProfile();
        }

        /**
         * Groups items under one artist value; its natural order follows the artist value using
         * the numericSort setting.
         */
        private class ArtistItems implements Comparable<ArtistItems> {

                private IdentityString artistValue;
                private ArrayList<Item> items = new ArrayList<Item>();

                public ArtistItems(IdentityString value) {
                        artistValue = value;
                }

                @Override
                public int compareTo(ArtistItems a) {
                        // Rejects null explicitly, so sorting a list that holds null fails with
                        // this message rather than inside IdentityString.
                        if (a == null) {
                                throw new NullPointerException("can't compare null");
                        }

                        return numericSort ? artistValue.compareNumeric(a.artistValue) : artistValue.compareAlpha(a.artistValue);
                }

                /**
                 * Takes an ArtistItems parameter, so it overloads Object.equals and Java picks it
                 * only when the argument's static type is ArtistItems.
                 */
                @SuppressWarnings("unused")
                public boolean equals(ArtistItems a) {
                        return artistValue.equals(a.artistValue);
                }

                public IdentityString getArtistValue() {
                        return artistValue;
                }

                public ArrayList<Item> getItems() {
                        return items;
                }
        }

        /**
         * Base for browse entries: a title plus the entry's own id and its parent's id, and the
         * parent is looked up by id through findContainer whenever getParent is called.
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

                public String getID() {
                        return id;
                }

                public String getTitle() {
                        return title;
                }

                public Container<? extends Contained> getParent() {
                        return findContainer(parentID);
                }

                /**
                 * In the code shown, only TrackItem overrides this; SortableItemComparator calls
                 * it on both operands, so any other entry in a sorted list throws ActionException
                 * with error 720.
                 */
                public Item getSortableItem() {
                        throw new ActionException("LansaLor: getSortableItem not supported for container " + id,
                                ACTION_ERROR_720);
                }

                /**
                 * Appends one XML element to sb; prefix is put before resource and album art URLs,
                 * and the implementations here do not read magic.
                 */
                public abstract void getDIDL(StringBuilder sb, String prefix, String magic);
        }

        /**
         * Plain object.item entry that shows only a title.
         */
        private class ContainerItem extends Contained {

                public ContainerItem(String title, String id, String parentID) {
                        super(title, id, parentID);
                }

                /**
                 * The title is XML-escaped, while id and parentID go in as they are.
                 */
                public void getDIDL(StringBuilder sb, String prefix, String magic) {
                        append(sb, "<item id=\"", id, "\" parentID=\"", parentID, "\" restricted=\"1\">");
                        append(sb, "<dc:title>", xmlEscape(title), "</dc:title>");
                        append(sb, "<upnp:class>object.item</upnp:class></item>");
                }
        }

        /**
         * Track entry backed by an AudioItem and its cached metadata.
         */
        private class TrackItem extends ContainerItem {

                private AudioItem item;                
                
                /**
                 * Uses the audio item's own title when no display title is given.
                 */
                public TrackItem(AudioItem item, String id, String parentID) {
                        this(item, id, parentID, item.getTitle());
                }

                public TrackItem(AudioItem item, String id, String parentID, String title) {
                        super(title, id, parentID);
                        this.item = item;
                }

                @Override
                public void getDIDL(StringBuilder sb, String prefix, String magic) {
                        // The file is resolved as the item's context directory plus the cached
                        // relative path.
                        CachedAudioItem citem = item.getCachedItem();
                        File file = new File(item.getContextDir(), citem.getRelativePath());

                        // The entry is stale if the file is missing, is not a regular file, or
                        // differs in modification time or length from the cache; it then gets a
                        // placeholder entry with no resource, so outdated metadata and sizes are
                        // never advertised.
                        if (!file.isFile() || file.lastModified() != citem.getLastModified() ||
                                file.length() != citem.getFileLength()) {
                                append(sb, "<item id=\"", id, "\" parentID=\"", parentID, "\" restricted=\"1\">");
                                sb.append("<dc:title>Modified or deleted item</dc:title>");
                                sb.append("<upnp:class>object.item</upnp:class></item>");
                                return;
                        }

                        append(sb, "<item id=\"", id, "\" parentID=\"", parentID, "\" restricted=\"1\">");
                        // Track metadata is written in a fixed order: title, genres, date, album,
                        // artist roles, creators, author roles, then track number.
                        addTitleTag(sb, item, TITLE_TAG);
                        addGenreTags(sb, item);

                        String date = item.getDate();

                        if (date != null) {
                                append(sb, "<dc:date>", xmlEscape(date), "</dc:date>");
                        }

                        addAlbumTag(sb, item);
                        addArtistRoleTags(sb, item);
                        addArtistCreatorTags(sb, item);
                        addAuthorRoleTags(sb, item);

                        int trackNum = item.getTrackNum();

                        // Track numbers of zero or below are treated as unknown and left out.
                        if (trackNum > 0) {
                                append(sb, "<upnp:originalTrackNumber>", Integer.toString(trackNum), "</upnp:originalTrackNumber>");
                        }

                        PictureInfo pictureInfo = citem.getAlbumArtInfo();

                        // Album art appears only when the cache holds picture info; the DLNA
                        // profile attribute is optional within it.
                        if (pictureInfo != null) {
                                String dlnaProfile = pictureInfo.getDLNAProfile();

                                sb.append("<upnp:albumArtURI");
                                if (dlnaProfile != null) {
                                        append(sb, " dlna:profileID=\"", dlnaProfile, "\"");
                                }
                                append(sb, ">", prefix, xmlEscape(pictureInfo.getPictureURI()), "</upnp:albumArtURI>");
                        }

                        // The stream values describe what the client will receive, which differs
                        // from the source fields when a transcode applies.
                        MIMEType streamMimeType;
                        long fileLength;
                        String suffix;
                        int streamBitsPerSample;
                        int streamBitsPerSecond;
                        int bitsPerSample = citem.getBitsPerSample();
                        int channels = citem.getChannels();
                        long samples = citem.getDuration();
                        int samplesPerSecond = citem.getSampleRate();
                        int bitsPerSecond = citem.getBitRate();

                        MIMEType mimeType = citem.getAudioMimeType();
                        // A null name means no transcode is configured for this type, and the
                        // final else branch streams the file unchanged.
                        String streamTypeName = streamerTranscode.get(mimeType.typeCode());

                        if (streamTypeName != null) {
                                int dash = streamTypeName.indexOf('-');

                                if (dash != -1) {
                                        streamTypeName = streamTypeName.substring(0, dash);
                                }
                        }
                        // Every name starting with "wav" counts as a WAV target; only "wav24" and
                        // "wav16" fix a bit depth.
                        boolean wavFormat = streamTypeName != null && streamTypeName.startsWith("wav");
                        int wavResolution = 0;

                        // Any other wav name leaves wavResolution at 0, which keeps the source
                        // depth, or uses 16 bits if the source depth is unknown.
                        if (wavFormat) {
                                if ("wav24".equals(streamTypeName)) {
                                        wavResolution = 24;
                                } else if ("wav16".equals(streamTypeName)) {
                                        wavResolution = 16;
                                }
                        }
                        // WAV needs a known sample count to compute the size. The depth must suit:
                        // no fixed target, an unknown source, an exact match, or a 16/24
                        // conversion. Otherwise, for example "wav24" with a 32-bit source, none of
                        // the later names match and the track streams natively.
                        if (wavFormat && samples != 0 &&
                                (wavResolution == 0 || bitsPerSample == 0 || wavResolution == bitsPerSample ||
                                wavResolution == 24 && bitsPerSample == 16 || wavResolution == 16 && bitsPerSample == 24)) {
                                streamMimeType = MIMEType.WAVE;
                                // Example choices: wav24 with a 16-bit or unknown source gives
                                // transcode-24; wav16 with a 24-bit or unknown source gives
                                // transcode-16; a generic wav name with an unknown depth gives
                                // transcode-16; matching depths keep the plain transcode.wav
                                // suffix.
                                if (wavResolution == 24 && (bitsPerSample == 16 || bitsPerSample == 0)) {
                                        suffix = "/$!transcode-24.wav";
                                        streamBitsPerSample = 24;
                                } else if (wavResolution == 16 && (bitsPerSample == 24 || bitsPerSample == 0)) {
                                        suffix = "/$!transcode-16.wav";
                                        streamBitsPerSample = 16;
                                } else if (bitsPerSample == 0) {
                                        suffix = "/$!transcode-16.wav";
                                        streamBitsPerSample = 16;
                                } else {
                                        suffix = "/$!transcode.wav";
                                        streamBitsPerSample = bitsPerSample;
                                }
                                // Bits per second, for example 44100 Hz times 2 channels times 24
                                // bits gives 2,116,800, written later as 264,600 bytes per second.
                                streamBitsPerSecond = samplesPerSecond * channels * streamBitsPerSample;
                                // A 44-byte WAV header plus the PCM data; the int product is
                                // widened to long by samples, so 2 channels times 24 bits times
                                // 10,000,000 samples divided by 8, plus 44, gives 60,000,044 with
                                // no int overflow.
                                fileLength = 44 + channels * streamBitsPerSample * samples / 8;
                        } else if ("dopwav".equals(streamTypeName)) {
                                streamMimeType = MIMEType.WAVE;
                                // Sample count and rate are both divided by 16, rounding the count
                                // up: 2,822,400 samples becomes 176,400, and 2,822,401 becomes
                                // 176,401. With Java's truncating division, a zero count becomes
                                // 1.
                                samples = (samples - 1) / 16 + 1;
                                streamBitsPerSample = 24;
                                samplesPerSecond /= 16;
                                streamBitsPerSecond = samplesPerSecond * channels * streamBitsPerSample;
                                fileLength = 44 + channels * streamBitsPerSample * samples / 8;
                                suffix = "/$!transcode.wav";
                        } else if ("L16".equals(streamTypeName)) {
                                streamMimeType = MIMEType.L16;
                                streamBitsPerSample = 16;
                                // L16 and L24 reuse the source bitrate rather than computing one,
                                // and their size has no header.
                                streamBitsPerSecond = bitsPerSecond;
                                fileLength = channels * streamBitsPerSample * samples / 8;
                                suffix = "/$!transcode.L16";
                        } else if ("L24".equals(streamTypeName)) {
                                streamMimeType = MIMEType.L24;
                                streamBitsPerSample = 24;
                                streamBitsPerSecond = bitsPerSecond;
                                fileLength = channels * streamBitsPerSample * samples / 8;
                                suffix = "/$!transcode.L24";
                        } else {
                                streamMimeType = mimeType;
                                streamBitsPerSample = bitsPerSample;
                                // A native stream advertises the cached file length and adds no
                                // URL suffix.
                                fileLength = citem.getFileLength();
                                suffix = null;
                                streamBitsPerSecond = bitsPerSecond;
                        }

                        // The attributes are built as one open tag; bitsPerSample and bitrate are
                        // left out when zero, and bitrate is given in bytes per second.
                        append(sb, "<res duration=\"", citem.getDurationMillis());
                        append(sb, "\" size=\"", Long.toString(fileLength));
                        if (streamBitsPerSample != 0) {
                                append(sb, "\" bitsPerSample=\"", Integer.toString(streamBitsPerSample));
                        }
                        if (streamBitsPerSecond != 0) {
                                append(sb, "\" bitrate=\"", Integer.toString(streamBitsPerSecond / 8));
                        }
                        append(sb, "\" sampleFrequency=\"", Integer.toString(samplesPerSecond));
                        append(sb, "\" nrAudioChannels=\"", Integer.toString(channels));

                        String convertedDLNAInfo = getDLNAInfo(streamMimeType, channels, streamBitsPerSecond);
                        // getDLNAInfo returning null falls back to the wildcard "*" in the fourth
                        // protocolInfo field.
                        String dlnaInfo = (convertedDLNAInfo != null ? convertedDLNAInfo : "*");
                        String streamMimeTypeValue;

                        // Raw PCM types carry rate and channel parameters, for example the type
                        // value followed by ";rate=44100;channels=2".
                        if (streamMimeType == MIMEType.L16 || streamMimeType == MIMEType.L24) {
                                streamMimeTypeValue = streamMimeType.value() + ";rate=" + samplesPerSecond + ";channels=" + channels;
                        } else {
                                streamMimeTypeValue = streamMimeType.value();
                        }
                        append(sb, "\" protocolInfo=\"http-get:*:", streamMimeTypeValue, ":", dlnaInfo, "\">");
                        // The resource URL is the prefix, the item's context directory prefix and
                        // the URL-encoded relative path, then the transcode suffix if any; it is
                        // not XML-escaped here.
                        append(sb, prefix, item.getContextDirPrefix(), HTTPContext.urlEncodePath(citem.getRelativePath(), '*'));

                        if (suffix != null) {
                                sb.append(suffix);
                        }

                        sb.append("</res>");
                        sb.append("<upnp:class>object.item.audioItem.musicTrack</upnp:class></item>");
                }

                @Override
                public Item getSortableItem() {
                        return item;
                }
        }

        /**
         * Disc entry for a CompleteAlbum; an AlbumSet is shown as "[no disc]" instead of its
         * title.
         */
        private class DiscItem extends ContainerItem {

                private CompleteAlbum disc;

                public DiscItem(CompleteAlbum album, String id, String parentID) {
                        super(album instanceof AlbumSet ? "[no disc]" : album.getTitle(), id, parentID);
                        disc = album;
                }
        }

        /**
         * Filters compare these values by reference, not by content, so two instances with the
         * same text count as different index values.
         */
        private interface IdentityString {

                public byte[] getBytes();
                public boolean equalsValue(IdentityString s);
                public boolean compareEqual(byte[] b);
                public int compareAlpha(IdentityString s);
                public int compareNumeric(IdentityString s);
                public int getCollation();
        }

        /**
         * A tag plus an index value that selects items, and a sort value that orders the filter;
         * sortValueError stays set after a conflict.
         */
        private abstract class Filter implements Comparable<Filter> {

                protected int tag;
                protected IdentityString indexValue;
                protected IdentityString sortValue;
                protected String name;
                private boolean sortValueError;

                public abstract int compareTo(Filter f);
                public abstract String getName();
                public abstract boolean accept(Item item);
                public abstract boolean matches(int tag, IdentityString value);
                public abstract boolean matches(int tag);

                public void setName(String name) {
                        this.name = name;
                }

                public IdentityString getSortValue() {
                        return sortValue;
                }

                /**
                 * The sort value may change once, away from the index value. A second, different
                 * value logs a warning, restores the index value and locks it: with index A,
                 * setting B gives B, then setting C gives A for good.
                 */
                public void setSortValue(IdentityString value) {
                        if (sortValue != value && !sortValueError) {
                                if (sortValue == indexValue) {
                                        sortValue = value;
                                } else {
                                        // shouldn't happen
                                        log.warning("Warning: sort value conflict for filter " + getName());
                                        sortValue = indexValue;
                                        sortValueError = true;
                                }
                        }
                }

                /**
                 * Needs a non-null sortValue; NullFilter, UnknownFilter and ExclusionFilter never
                 * set one.
                 */
                public int getCollation() {
                        return sortValue.getCollation();
                }
        }

        /**
         * Selects items whose tag holds exactly this index value instance.
         */
        private class ItemFilter extends Filter {

                public ItemFilter(int tag, IdentityString indexValue, IdentityString sortValue) {
                        this.tag = tag;
                        this.indexValue = indexValue;
                        this.sortValue = sortValue;
                }

                /**
                 * Takes a Filter, so compareTo, whose argument is typed Filter, calls this
                 * overload rather than Object.equals; values are matched by reference.
                 */
                public boolean equals(Filter f) {
                        return f instanceof ItemFilter && tag == f.tag && indexValue == f.indexValue && sortValue == f.sortValue;
                }

                /**
                 * Filters of different classes are ordered by class name. Two ItemFilters are
                 * ordered by tag difference, then sort value, then index value, and two distinct
                 * filters that tie on all three throw ComparisonException instead of returning 0.
                 */
                @Override
                public int compareTo(Filter f) {
                        if (f == null) {
                                throw new NullPointerException("can't compare null");
                        }
                        if (equals(f)) {
                                return 0;
                        }
                        if (f instanceof ItemFilter) {
                                if (tag != f.tag) {
                                        return tag - f.tag;
                                }

                                int result = numericSort ? sortValue.compareNumeric(f.sortValue) : sortValue.compareAlpha(f.sortValue);

                                if (result != 0) {
                                        return result;
                                }

                                result = numericSort ? indexValue.compareNumeric(f.indexValue) : indexValue.compareAlpha(f.indexValue);

                                if (result != 0) {
                                        return result;
                                }

                                throw new ComparisonException("LansaLor internal error: comparison failed for filters " +
                                        getName() + " and " + f.getName());
                        }
                        return getClass().getName().compareTo(f.getClass().getName());
                }

                @Override
                public String getName() {
                        // Falls back to the index value's text when no name has been set.
                        return name != null ? name : indexValue.toString();
                }

                @Override
                public boolean accept(Item item) {
                        return item.hasIndexTag(tag, indexValue);
                }

                @Override
                public boolean matches(int tag, IdentityString indexValue) {
                        // Reference match on the value; FilterChain uses this to see whether a tag
                        // and value are already applied.
                        return this.tag == tag && this.indexValue == indexValue;
                }

                @Override
                public boolean matches(int tag) {
                        return this.tag == tag;
                }
        }

        /**
         * Accepts every item and matches no tag, so it never marks a tag as applied; all
         * NullFilters compare equal.
         */
        private class NullFilter extends Filter {

                public boolean equals(Filter f) {
                        return f instanceof NullFilter;
                }

                @Override
                public int compareTo(Filter f) {
                        if (f == null) {
                                throw new NullPointerException("can't compare null");
                        }
                        if (equals(f)) {
                                return 0;
                        }
                        return getClass().getName().compareTo(f.getClass().getName());
                }

                @Override
                public String getName() {
                        return name != null ? name : "(null)";
                }

                @Override
                public boolean accept(Item item) {
                        return true;
                }

                @Override
                public boolean matches(int tag, IdentityString indexValue) {
                        return false;
                }

                @Override
                public boolean matches(int tag) {
                        return false;
                }
        }

        /**
         * Accepts only items that lack the tag entirely; two of these are equal when their tags
         * are equal.
         */
        private class UnknownFilter extends Filter {

                public UnknownFilter(int tag) {
                        this.tag = tag;
                }

                public boolean equals(Filter f) {
                        return f instanceof UnknownFilter && tag == f.tag;
                }

                @Override
                public int compareTo(Filter f) {
                        if (f == null) {
                                throw new NullPointerException("can't compare null");
                        }
                        if (equals(f)) {
                                return 0;
                        }
                        // Two UnknownFilters are ordered by tag difference alone, since they hold
                        // no values.
                        if (f instanceof UnknownFilter) {
                                return tag - f.tag;
                        }
                        return getClass().getName().compareTo(f.getClass().getName());
                }

                @Override
                public String getName() {
                        return name != null ? name : "[unknown]";
                }

                @Override
                public boolean accept(Item item) {
                        // Item.hasTag decides absence.
                        return !item.hasTag(tag);
                }

                @Override
                public boolean matches(int tag, IdentityString indexValue) {
                        return false;
                }

                @Override
                public boolean matches(int tag) {
                        return false;
                }
        }

        /**
         * Negates the given filter's tag and value test; the sort value is left null and the name
         * falls back to "!" plus the value.
         */
        private class ExclusionFilter extends Filter {

                public ExclusionFilter(Filter f) {
                        tag = f.tag;
                        indexValue = f.indexValue;
                }

                public boolean equals(Filter f) {
                        return f instanceof ExclusionFilter && tag == f.tag && indexValue == f.indexValue;
                }

                @Override
                public int compareTo(Filter f) {
                        if (f == null) {
                                throw new NullPointerException("can't compare null");
                        }
                        if (equals(f)) {
                                return 0;
                        }
                        // Two ExclusionFilters are ordered by tag, then index value, and a tie
                        // between distinct instances throws ComparisonException.
                        if (f instanceof ExclusionFilter) {
                                if (tag != f.tag) {
                                        return tag - f.tag;
                                }

                                int result = numericSort ? indexValue.compareNumeric(f.indexValue) : indexValue.compareAlpha(f.indexValue);

                                if (result != 0) {
                                        return result;
                                }

                                throw new ComparisonException("LansaLor internal error: comparison failed for filters " +
                                        getName() + " and " + f.getName());
                        }
                        return getClass().getName().compareTo(f.getClass().getName());
                }

                @Override
                public String getName() {
                        return name != null ? name : "!" + indexValue.toString();
                }

                @Override
                public boolean accept(Item item) {
                        return !item.hasIndexTag(tag, indexValue);
                }

                /**
                 * Always false, so FilterChain.containsFilter never counts an exclusion as an
                 * applied value.
                 */
                @Override
                public boolean matches(int tag, IdentityString indexValue) {
                        return false;
                }

                @Override
                public boolean matches(int tag) {
                        return false;
                }
        }

        /**
         * AND of its members: an item must pass each one, so an empty list accepts every item,
         * while a tag matches when any member matches it.
         */
        private class FilterList extends Filter {

                private ArrayList<Filter> filters = new ArrayList<Filter>();

                /**
                 * Equal only for the same length and pairwise equal members in the same order.
                 */
                public boolean equals(Filter f) {
                        if (!(f instanceof FilterList) || filters.size() != ((FilterList)f).filters.size()) {
                                return false;
                        }

                        for (int i = 0; i < filters.size(); i++) {
                                if (!filters.get(i).equals(((FilterList)f).filters.get(i))) {
                                        return false;
                                }
                        }

                        return true;
                }

                @Override
                public int compareTo(Filter f) {
                        if (f == null) {
                                throw new NullPointerException("can't compare null");
                        }
                        if (equals(f)) {
                                return 0;
                        }
                        // Lists are compared member by member; when one list is a prefix of the
                        // other, the longer one sorts after the shorter.
                        if (f instanceof FilterList) {
                                for (int i = 0; i < filters.size(); i++) {
                                        if (i >= ((FilterList)f).filters.size()) {
                                                return 1;
                                        }

                                        int result = filters.get(i).compareTo(((FilterList)f).filters.get(i));

                                        if (result != 0) {
                                                return result;
                                        }
                                }

                                return filters.size() < ((FilterList)f).filters.size() ? -1 : 0;
                        }
                        return getClass().getName().compareTo(f.getClass().getName());
                }

                @Override
                public String getName() {
                        return name != null ? name : "(filter list)";
                }

                @Override
                public boolean accept(Item item) {
                        for (int i = 0; i < filters.size(); i++) {
                                if (!filters.get(i).accept(item)) {
                                        return false;
                                }
                        }
                        return true;
                }

                @Override
                public boolean matches(int tag, IdentityString indexValue) {
                        for (int i = 0; i < filters.size(); i++) {
                                if (filters.get(i).matches(tag, indexValue)) {
                                        return true;
                                }
                        }
                        return false;
                }

                @Override
                public boolean matches(int tag) {
                        for (int i = 0; i < filters.size(); i++) {
                                if (filters.get(i).matches(tag)) {
                                        return true;
                                }
                        }
                        return false;
                }

                public void addFilter(Filter f) {
                        filters.add(f);
                }
        }

        /**
         * Ordered filters applied along one browse path.
         */
        private class FilterChain {

                private ArrayList<Filter> filters = new ArrayList<Filter>();

                public FilterChain() {
                }

                /**
                 * Copies the source chain's filters into a new list and adds f at the end, so the
                 * source chain is not changed.
                 */
                public FilterChain(FilterChain chain, Filter f) {
                        for (Filter filter : chain.filters) {
                                filters.add(filter);
                        }
                        filters.add(f);
                }

                /**
                 * True if any filter in the chain matches the tag and value; exclusion, unknown
                 * and null filters never do.
                 */
                public boolean containsFilter(int tag, IdentityString indexValue) {
                        for (int i = 0; i < filters.size(); i++) {
                                if (filters.get(i).matches(tag, indexValue)) {
                                        return true;
                                }
                        }
                        return false;
                }

                public boolean containsFilter(int tag) {
                        for (int i = 0; i < filters.size(); i++) {
                                if (filters.get(i).matches(tag)) {
                                        return true;
                                }
                        }
                        return false;
                }
        }

        /**
         * Runtime failure that can carry an ActionError for the caller.
         */
        private static class ActionException extends RuntimeException {

                private ActionError error;

                public ActionException(String msg) {
                        super(msg);
                }

                public ActionException(String msg, ActionError error) {
                        super(msg);
                        this.error = error;
                }

                public ActionError getError() {
                        // will be null if error not specified in constructor
                        return error;
                }
        }

        private static class StoppingException extends RuntimeException {

                public StoppingException(String msg) {
                        super(msg);
                }
        }

        /**
         * Raised when two distinct filters cannot be ordered.
         */
        private static class ComparisonException extends RuntimeException {

                public ComparisonException(String msg) {
                        super(msg);
                }
        }

        /**
         * Orders items by the folderSortTags sequence, each tag reversible through fileTagSort,
         * then by ALL_ITEMS_COMPARATOR as the tiebreak.
         */
        private class FolderItemsComparator implements Comparator<Item> {

                @Override
                public int compare(Item item1, Item item2) {
                        if (item1 == null || item2 == null) {
                                throw new NullPointerException("can't compare null");
                        }
                        // Equal items return 0 at once, so the tiebreak and its error log are
                        // reached only for distinct items.
                        if (item1.equals(item2)) {
                                return 0;
                        }
                        for (int i = 0; i < folderSortTags.length; i++) {
                                int tag = folderSortTags[i];
                                int result = compareTag(item1, item2, tag);

                                if (result != 0) {
                                        // Reversal flips the whole result, including null
                                        // placement, so a descending tag puts items that lack a
                                        // value first.
                                        return fileTagSort.get(tag) == SORT_DESCENDING ? -result : result;
                                }
                        }

                        int result = ALL_ITEMS_COMPARATOR.compare(item1, item2);

                        // A 0 from the tiebreak means two distinct items are ordered as equal; it
                        // is logged and returned as it is.
                        if (result == 0) {
                                // Shouldn't happen, but just in case...
                                log.error("LansaLor internal error: folder comparison failed for " + item1 + " and " + item2);
                        }

                        return result;
                }

                /**
                 * Title, album and group use their own compare values on the item; every other tag
                 * compares the item's first value for that tag.
                 */
                private int compareTag(Item item1, Item item2, int tag) {
                        if (tag == TITLE_TAG) {
                                return compareValue(item1.getIdentityTitle(), item2.getIdentityTitle());
                        }
                        if (tag == ALBUM_TAG) {
                                return compareValue(item1.getAlbumCompareValue(), item2.getAlbumCompareValue());
                        }
                        if (tag == GROUP_TAG) {
                                return compareValue(item1.getGroupCompareValue(), item2.getGroupCompareValue());
                        }
                        return compareValue(item1.getFirstValue(tag), item2.getFirstValue(tag));
                }

                /**
                 * A present value sorts before a missing one, and two missing values compare
                 * equal.
                 */
                private int compareValue(IdentityString s1, IdentityString s2) {
                        if (s1 != null) {
                                if (s2 != null) {
                                        return numericSort ? s1.compareNumeric(s2) : s1.compareAlpha(s2);
                                }
                                // nulls sort last
                                return -1;
                        }
                        if (s2 != null) {
                                return 1;
                        }
                        return 0;
                }
        }
         
        /**
         * Sorts entries by handing their AudioItems to ALBUM_ITEMS_COMPARATOR; entries other than
         * tracks throw from getSortableItem.
         */
        private class SortableItemComparator implements Comparator<Contained> {

                @Override
                public int compare(Contained c1, Contained c2) {
                        return ALBUM_ITEMS_COMPARATOR.compare(c1.getSortableItem(), c2.getSortableItem());
                }
        }
}
