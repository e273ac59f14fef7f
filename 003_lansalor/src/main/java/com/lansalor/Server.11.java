/*
 * Turns content-directory object IDs into container and item objects, and writes the DIDL-Lite
 * tags (genre, album, artist, author, publisher) for an item or album from its tag values. An ID
 * is a parent ID and a child ID joined at the last '$', and "0" names the root. A child ID that
 * starts with '*' and a type letter is decoded by numeric key into an item, playlist, contained
 * item or album. Any other child ID is looked up in its parent container after that container is
 * populated. Resolved containers are kept in a map guarded by containersLock, picture info is read
 * from random-access cache files each guarded by its own lock, and tag output follows a per-tag
 * multi-value option.
 */
package com.lansalor;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

import org.midaza.Component;
import org.midaza.Log;
import org.midaza.PropertyCallback;
import org.midaza.PropertyListener;
import org.midaza.path.PathUtil;
import org.solnonix.net.device.ActionError;

public class Server implements Component, PropertyCallback, PropertyListener {

    // PictureInfo

    private interface PictureInfo {
        // mimeType for album art
        String getMimeType();

        int getWidth();

        int getHeight();

        /**
         * getCachedPictureInfo calls this with the contextDirPrefix entry of the cache file the
         * record was read from.
         */
        void setURIPrefix(String prefix);

        String getPictureURI();

        // read picture info from the data cache
        void readDataCache(DataInputStream cacheFile) throws IOException;

        boolean readData(long length) throws IOException;

        void writeData(DataOutputStream httpStream) throws IOException;

        String getDLNAProfile();
    }

    // upnpIdentity interface

    public static final ActionError ACTION_ERROR_701 = new ActionError(
            "No such object", 701);

    /**
     * Thrown for malformed numeric keys, an empty half of an ID, an unknown type letter and a
     * non-container where a container is needed; 701 covers an ID with no '$' and a key outside
     * its list.
     */
    public static final ActionError ACTION_ERROR_710 = new ActionError(
            "No such container", 710);

    /**
     * Tag indexes into displayFormats, customTagRules and itemTagNames; only GENRE_TAG and
     * LABEL_TAG are checked for -1, and their elements are left out when they are -1.
     */
    private int GENRE_TAG;
    private int ALBUMARTIST_TAG;
    private int ARTIST_TAG;
    private int ALBUM_TAG;
    private int GROUP_TAG;
    private int LABEL_TAG;

    private Log log;

    /**
     * Tag names by tag index, written as the role attribute of artist and author elements.
     */
    private ArrayList<String> itemTagNames;

    /**
     * An ALBUMARTIST_TAG at or beyond this index is read from the item's complete album instead of
     * from per-item tag values.
     */
    private int numItemTags;

    // customTagRules[tagIndex] = rules for creating custom values, or null
    private CustomTagRule[][] customTagRules;

    /**
     * Looked up by the numeric key of a '*i' child ID.
     */
    private ItemList allItems;

    /**
     * Looked up by the numeric key of a '*a' child ID, and the result is cast to CompleteAlbum.
     */
    private AlbumList allAlbums;

    /**
     * Indexed directly by the numeric key of a '*p' child ID.
     */
    private ArrayList<Playlist> allPlaylists;

    /**
     * Indexed directly by the numeric key of a '*c' child ID.
     */
    private ArrayList<ContainedItem> allContainedItems;

    // Record containers passed out, so that they aren't recreated too often.
    private Map<String, Container<? extends Contained>> containers;

    /**
     * Every read and write of containers synchronizes on this, in findContainer, findContained,
     * populateContainer and clearContainerCache.
     */
    private Object containersLock;

    /**
     * Returned for the object ID "0", which has no '$' separator.
     */
    private TagContainer rootContainer;

    private String[] contextDirPrefix; // URI prefix for each cache file - see
    // setURIPrefix
    private Path[] cacheFiles; // files used in persistent cache

    // open data cache files, indexed like cacheFiles
    private RandomAccessFile[] cacheData;

    /**
     * One lock per cache file, held across the positioned read so that two readers of the same
     * RandomAccessFile do not interleave on its shared file pointer.
     */
    private Object[] cacheDataLock;

    /**
     * Tag indexes written as role-attributed upnp:artist and upnp:author elements, in array order.
     */
    private int[] artistRoles, authorRoles;

    /**
     * Format per tag index, used to join a tag's values into one display string when the
     * multi-value option is off.
     */
    private TagValueFormat[] displayFormats;

    /**
     * Unchecked exception that carries the ActionError for a failed request; the one-argument
     * constructor leaves error null.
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

    /**
     * Base of everything addressable by object ID; getParent resolves the parent on each call
     * through findContainer, which may return a cached container or build a new one.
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
        }

        public Container<? extends Contained> getParent() {
            return Server.this.findContainer(parentID);
        }

        /**
         * The default always throws; only subclasses that override it can be used where a sortable
         * item is required.
         */
        public Item getSortableItem() {
            throw new ActionException("LansaLor: getSortableItem not supported for container " + id,
                    Server.ACTION_ERROR_720);
        }

        public abstract void getDIDL(StringBuilder xml, String filter, String containerID);
    }

    private interface ItemAlbum {
        IdentityString getFirstTagValue(int tagID);

        void copyValuesFirstTag(int tagID, IdentityStringListNoDup results, int valueType);

        void copyValuesNoDup(int tagID, IdentityStringListNoDup results, int valueType);

        String getTitle();
    }

    private interface ContainedItem {
        String getTitle();

        int getKey();

        void setKey(int key);

        String getDisplayTitle();

        /**
         * For '*c' and '*i' IDs this receives the parent ID and the child ID without its
         * two-character prefix, e.g. "42" for "*c42".
         */
        Contained createContainerItem(String parentID, String instance);

        PictureInfo getAlbumArtInfo();
    }

    /**
     * Example: "0$3$*i42" splits at the last '$' into parent "0$3" and child "*i42", and
     * createKeyObject decodes that child to item key 42; a child such as "5" is instead asked of
     * the populated container "0$3".
     */
    private Contained getContained(String objectID) {
        Contained theContained;
        String parentID;
        String childID;
        int separatorIndex;

        // Checked before the '$' test because the root ID has no separator.
        if ("0".equals(objectID))
            return rootContainer;

        separatorIndex = objectID.lastIndexOf('$');

        if (separatorIndex == -1)
            throw new ActionException(
                    "LansaLor: incorrect format for object ID '" + objectID
                            + "'", ACTION_ERROR_701);

        parentID = objectID.substring(0, separatorIndex);
        childID = objectID.substring(separatorIndex + 1);

        // Rejects IDs such as "$5" or "0$" where one side of the separator is empty.
        if ("".equals(parentID) || "".equals(childID)) {
            throw new ActionException("LansaLor: " + objectID
                    + " isn't a valid object", ACTION_ERROR_710);
        }

        // Requiring three characters guarantees a type letter plus at least one key character, so
        // "*i" alone falls through to the container lookup.
        if (childID.length() >= 3 && childID.charAt(0) == '*') {
            theContained = createKeyObject(childID, parentID, objectID);
        } else
            theContained = populateContainer(parentID, false).childObject(
                    childID);

        // A mismatch is only logged, and the object that was built is still returned.
        if (!objectID.equals(theContained.getID()))
            log.error("LansaLor internal error: getContained() created "
                    + theContained.getID() + " instead of " + objectID);

        return theContained;
    }

    /**
     * Returns the cached container if there is one; otherwise it builds one with getContainer and
     * neither populates nor caches it.
     */
    private Container<? extends Contained> findContainer(String containerID) {
        synchronized (containersLock) {
            if (containers.containsKey(containerID))
                return containers.get(containerID);
            return getContainer(containerID);
        }
    }

    /**
     * The map holds only containers, so item IDs always fall through to getContained.
     */
    private Contained findContained(String containedID) {
        synchronized (containersLock) {
            if (containers.containsKey(containedID))
                return containers.get(containedID);
            return getContained(containedID);
        }
    }

    /**
     * Before looking up, evicts each cached entry whose key is neither a prefix of containerID nor
     * starts with it; e.g. requesting "0$2$7" keeps "0", "0$2" and "0$2$7$1" but drops "0$3".
     */
    private Container<? extends Contained> populateContainer(String containerID,
                                                             boolean oneLevelDown) {
        synchronized (containersLock) {
            // only want parent and ascendants in containers hashtable
            for (Iterator<Map.Entry<String, Container<? extends Contained>>> it = containers.entrySet()
                    .iterator(); it.hasNext(); ) {
                Map.Entry<String, Container<? extends Contained>> check;
                check = it.next();
                if (!containerID.startsWith(check.getKey())
                        && !check.getKey().startsWith(containerID)) {
                    log.debug("removing container from cache: " + check.getKey());
                    it.remove();
                }
            }
            // A cache hit is returned as previously populated, whatever oneLevelDown is this time.
            if (containers.containsKey(containerID))
                return containers.get(containerID);
            Container<? extends Contained> container = getContainer(containerID);
            // Populated before it is put in the map, so every entry this method adds is already
            // populated.
            container.populate(oneLevelDown);
            log.debug("adding container to cache: " + containerID);
            containers.put(containerID, container);
            return container;
        }
    }

    private void clearContainerCache() {
        synchronized (containersLock) {
            containers.clear();
        }
    }

    /**
     * Decodes the same way as createKeyObject, but anything other than a Container is rejected
     * with 710.
     */
    private Container<? extends Contained> createKeyContainer(String odq,
                                                              String parentID, String containerID) {
        Contained contained = createKeyObject(odq, parentID, containerID);
        if (contained instanceof Container)
            return (Container<? extends Contained>) contained;
        throw new ActionException("LansaLor: " + containerID
                + " isn't a valid container", ACTION_ERROR_710);
    }

    /**
     * odq is the child ID, and its second character chooses the source: 'i' items, 'p' playlists,
     * 'c' contained items, 'a' albums; any other letter gives 710.
     */
    private Contained createKeyObject(String odq, String parentID, String containerID) {
        switch (odq.charAt(1)) {
            case 'i':
                return itemContainedObject(odq, parentID, containerID);
            case 'p':
                return playlistContainedObject(odq, parentID, containerID);
            case 'c':
                return containedItemContainedObject(odq, parentID, containerID);
            case 'a':
                return completeAlbumContainedObject(odq, parentID, containerID);
        }
        throw new ActionException("LansaLor: " + containerID
                + " isn't a valid object", ACTION_ERROR_710);
    }

    private Contained itemContainedObject(String odq, String parentID, String containerID) {
        Item item;
        try {
            // keyToInt parses from index 2, so "*i42" gives 42; a negative or non-numeric key
            // throws 710 before the lookup, and an IndexOutOfBoundsException from the lookup is
            // reported as 701.
            item = allItems.find(keyToInt(odq, parentID, 2));
        } catch (IndexOutOfBoundsException ex) {
            throw new ActionException("LansaLor: " + containerID
                    + " isn't a valid object", ACTION_ERROR_701);
        }
        return item.createContainerItem(parentID, odq.substring(2));
    }

    private Contained playlistContainedObject(String odq, String parentID,
                                               String containerID) {
        Playlist playlist;
        try {
            playlist = allPlaylists.get(keyToInt(odq, parentID, 2));
        } catch (IndexOutOfBoundsException ex) {
            throw new ActionException("LansaLor: " + containerID
                    + " isn't a valid object", ACTION_ERROR_701);
        }
        // A new PlaylistContainer is built on each call, and objects built here are not added to
        // the containers map.
        return new PlaylistContainer(playlist, containerID, parentID);
    }

    private Contained containedItemContainedObject(String odq, String parentID,
                                                    String containerID) {
        ContainedItem item;
        try {
            item = allContainedItems.get(keyToInt(odq, parentID, 2));
        } catch (IndexOutOfBoundsException ex) {
            throw new ActionException("LansaLor: " + containerID
                    + " isn't a valid object", ACTION_ERROR_701);
        }
        return item.createContainerItem(parentID, odq.substring(2));
    }

    private Contained completeAlbumContainedObject(String odq, String parentID,
                                                   String containerID) {
        CompleteAlbum album;
        try {
            // Same key rules as items; the album found is cast to CompleteAlbum to build the
            // AlbumContainer.
            album = (CompleteAlbum) allAlbums.find(keyToInt(odq, parentID, 2));
        } catch (IndexOutOfBoundsException ex) {
            throw new ActionException("LansaLor: " + containerID
                    + " isn't a valid object", ACTION_ERROR_701);
        }
        return new AlbumContainer(album, containerID, parentID, false);
    }

    private int albumListSize(ArrayList<Album> list) {
        return list.size();
    }

    private int itemListSize(ArrayList<Item> list) {
        return list.size();
    }

    /**
     * Accepts only non-negative decimal integers: "12" gives 12, while "-1" or "x" throw 710
     * quoting parentID$idStr.
     */
    private int keyToIndex(String idStr, String parentID) {
        try {
            int key = Integer.parseInt(idStr);
            if (key >= 0)
                return key;
        } catch (NumberFormatException ex) {
            // do nothing
        }
        // only reached if number format error or negative
        throw new ActionException(
                "LansaLor: incorrect format for container ID '" + parentID
                        + "$" + idStr + "'", ACTION_ERROR_710);
    }

    /**
     * Parses odq from start to its end; with start 2, "*p7" gives 7.
     */
    private int keyToInt(String odq, String parentID, int start) {
        try {
            int key = Integer.parseInt(odq.substring(start));
            if (key >= 0)
                return key;
        } catch (NumberFormatException ex) {
            // do nothing
        }
        // only reached if number format error or negative
        throw new ActionException(
                "LansaLor: incorrect format for container ID '" + parentID
                        + "$" + odq + "'", ACTION_ERROR_710);
    }

    /**
     * Parses only odq[start, end), e.g. start 2 and end 4 on "*a123" give 12.
     */
    private int keyToInt(String odq, String parentID, int start, int end) {
        try {
            int key = Integer.parseInt(odq.substring(start, end));
            if (key >= 0)
                return key;
        } catch (NumberFormatException ex) {
            // do nothing
        }
        // only reached if number format error or negative
        throw new ActionException(
                "LansaLor: incorrect format for container ID '" + parentID
                        + "$" + odq + "'", ACTION_ERROR_710);
    }

    /**
     * Reads the number from popState up to the next '.'; e.g. "3.17.2" with popState 2 finds '.'
     * at 4 and returns 17. With no later dot, indexOf gives -1 and 710 is thrown, and a dot right
     * at popState leaves an empty string that also fails to parse.
     */
    private int keyToIntStateful(String idStr, String containerID, int popState) {
        int key;
        int pos = idStr.indexOf('.', popState);

        if (pos > 0)
            try {
                key = Integer.parseInt(idStr.substring(popState, pos));
                if (key >= 0)
                    return key;
            } catch (NumberFormatException ex) {
                // do nothing
            }
        throw new ActionException(
                "LansaLor: incorrect format for container ID '" + containerID
                        + "$" + idStr + "'", ACTION_ERROR_710);
    }

    /**
     * Appends each argument in order, letting one call write a start tag, escaped text and end
     * tag.
     */
    private static void append(StringBuilder xml, String... args) {
        for (int i = 0; i < args.length; i++) {
            xml.append(args[i]);
        }
    }

    /**
     * Example: cachePos 0x60000010 selects cache file 3 at offset 16; because the shift is
     * unsigned, a negative cachePos still yields a file index from 0 to 7.
     */
    private PictureInfo getCachedPictureInfo(int cachePos) {
        int cacheFileIx, offset;
        PictureInfo picInfo = null;

        // top 3 bits select the cache file, the low 29 bits give the offset
        cacheFileIx = cachePos >>> 29;
        offset = cachePos & 0x1FFFFFFF;

        synchronized (cacheDataLock[cacheFileIx]) {
            RandomFileInputStream rafIn = new RandomFileInputStream(
                    cacheData[cacheFileIx], offset, log);
            try {
                DataInputStream dataIn = new DataInputStream(rafIn);

                // A record starts with a type int and a second int that is skipped; types 2 and 9
                // are followed by a UTF file name and become PictureFileInfo, other types
                // PictureItemInfo, and either one then reads its own remaining fields.
                int intType = dataIn.readInt();
                dataIn.readInt();
                if (intType == 2 || intType == 9) { /* file */
                    String fName = dataIn.readUTF();
                    picInfo = new PictureFileInfo(fName);
                } else
                    picInfo = new PictureItemInfo();
                picInfo.readDataCache(dataIn);
            } catch (IOException err) {
                // On a read failure the cache file is closed and the error is logged with the file
                // name and the failing position, which is the start offset plus the bytes
                // consumed.
                try {
                    cacheData[cacheFileIx].close();
                } catch (IOException e2) {
                } finally {
                    log.errorEx("LansaLor: error 1 reading data cache file "
                            + PathUtil.toString(cacheFiles[cacheFileIx].getFileName())
                            + " at offset " + (offset + rafIn.getOffset()), err);
                }
            }
            picInfo.setURIPrefix(contextDirPrefix[cacheFileIx]);
            return picInfo;
        }
    }

    /**
     * Uses the artist display format with value type 2 and returns null when the album has no
     * artist values.
     */
    private IdentityString getArtistDisplayValue(ItemAlbum album) {
        ArrayList<IdentityString> itemValues = displayFormats[ARTIST_TAG].copyValues(album, 2);

        if (itemValues.size() == 0)
            return null;

        return getFormattedValue(ARTIST_TAG, displayFormats[ARTIST_TAG], itemValues, album, 2);
    }

    /**
     * Same as getArtistDisplayValue, but with a caller-supplied index format and value type 1.
     */
    private IdentityString getIndexFormatValue(int tagID,
                                               TagValueFormat tagIndexFormat, ItemAlbum album) {
        ArrayList<IdentityString> itemValues = tagIndexFormat.copyValues(album, 1);

        if (itemValues.size() == 0)
            return null;

        return getFormattedValue(tagID, tagIndexFormat, itemValues, album, 1);
    }

    /**
     * Joins values with valueFormat and returns the cachedTagValue for the text. A separate sort
     * value (kind 4) is attached only when the first tag value is an IdentityStringCustom whose
     * sort value is a different object from its custom value for valueType, and the test compares
     * references, not content.
     */
    private IdentityString getFormattedValue(int tagIndex,
                                             TagValueFormat valueFormat, ArrayList<IdentityString> values, ItemAlbum album,
                                             int valueType) {

        String nameValue;
        IdentityString sort = null;

        nameValue = valueFormat.format(values);

        if (nameValue != null) {

            // check whether the tag value has a different sort value
            IdentityString tagValue = valueFormat.getFirstTagValue(album);

            if (tagValue instanceof IdentityStringCustom) {
                IdentityStringCustom custom = (IdentityStringCustom) tagValue;
                IdentityString sortRaw = custom.getSortValue();
                IdentityString primaryValue = custom.getValueCustom(valueType);
                if (sortRaw != primaryValue)
                    sort = sortRaw;
            }

            if (sort != null)
                return cachedTagValue(tagIndex, nameValue, 4, sort);// custom sort value

            return cachedTagValue(tagIndex, nameValue);// no custom sort value
        }

        // Returned when the format yields no text.
        return null;
    }

    /**
     * Uses the tag's custom rules when customTagRules has an entry for it, otherwise the plain
     * cached value.
     */
    private IdentityString getIdentityValue(int tagIndex, String uniValue) {
        CustomTagRule[] tagTypeRules = customTagRules[tagIndex];

        if (tagTypeRules != null)
            return cachedTagValue(tagIndex, uniValue, tagTypeRules);

        return cachedTagValue(tagIndex, uniValue);
    }

    private static String getAdapterIP(int address) {
        return String.format("%d.%d.%d.%d", Integer.valueOf(address >>> 24 & 0xff),
                Integer.valueOf(address >>> 16 & 0xff), Integer.valueOf(address >>> 8 & 0xff),
                Integer.valueOf(address & 0xff));
    }

    /**
     * With the multi-value option on, one upnp:genre is written per value collected from the first
     * tag; otherwise one element holds the values joined by the genre display format, and nothing
     * is written when there are no values.
     */
    private void addGenreTags(StringBuilder xml, ItemAlbum album) {
        if (GENRE_TAG != -1) {
            if (getTagOption(GENRE_TAG, "display.multiTag") == OPTION_ENABLE) {
                IdentityStringListNoDup tagValues = new IdentityStringListNoDup();
                album.copyValuesFirstTag(GENRE_TAG, tagValues, 2);
                for (int ix = 0; ix < tagValues.size(); ix++) {
                    append(xml, "<upnp:genre>", xmlEscape(tagValues.get(ix).toString()), "</upnp:genre>");
                }
            } else {
                TagValueFormat valueFormat = displayFormats[GENRE_TAG];
                ArrayList<IdentityString> itemValues = valueFormat.copyValues(album, 2);
                if (itemValues.size() > 0) {
                    append(xml, "<upnp:genre>", xmlEscape(valueFormat.format(itemValues)), "</upnp:genre>");
                }
            }
        }
    }

    /**
     * Chooses values the same way as addGenreTags but returns text: in multi-value mode each value
     * is followed by '^', e.g. "Rock^Jazz^" with a trailing '^'. Returns null when GENRE_TAG is -1
     * or there are no values.
     */
    private String getGenreSearchValue(ItemAlbum album) {
        String searchValue = null;
        if (GENRE_TAG != -1) {
            if (getTagOption(GENRE_TAG, "display.multiTag") == OPTION_ENABLE) {
                IdentityStringListNoDup tagValues = new IdentityStringListNoDup();
                album.copyValuesFirstTag(GENRE_TAG, tagValues, 2);
                int size = tagValues.size();
                if (size > 0) {
                    // values separated by '^'
                    StringBuilder values = new StringBuilder();
                    for (int ix = 0; ix < size; ix++) {
                        values.append(tagValues.get(ix).toString());
                        values.append('^');
                    }
                    searchValue = values.toString();
                }
            } else {
                TagValueFormat valueFormat = displayFormats[GENRE_TAG];
                ArrayList<IdentityString> itemValues = valueFormat.copyValues(album, 2);
                if (itemValues.size() > 0) {
                    searchValue = valueFormat.format(itemValues);
                }
            }
        }
        return searchValue;
    }

    /**
     * Prefers the item's group, formatted with GROUP_TAG's display format, then its complete album
     * with ALBUM_TAG's; each falls back to its own title when the format finds no values, and
     * nothing is written when the item has neither.
     */
    private void addAlbumTag(StringBuilder xml, Item item) {
        Group group = item.getGroup();
        if (group != null) {
            TagValueFormat valueFormat = displayFormats[GROUP_TAG];
            ArrayList<IdentityString> itemValues = valueFormat.copyValues(group, 2);
            if (itemValues.size() > 0) {
                append(xml, "<upnp:album>", xmlEscape(valueFormat.format(itemValues)), "</upnp:album>");
            } else {
                append(xml, "<upnp:album>", xmlEscape(group.getTitle()), "</upnp:album>");
            }
        } else {
            CompleteAlbum completeAlbum = item.getCompleteAlbum();
            if (completeAlbum != null) {
                TagValueFormat valueFormat = displayFormats[ALBUM_TAG];
                ArrayList<IdentityString> itemValues = valueFormat.copyValues(completeAlbum, 2);
                if (itemValues.size() > 0) {
                    append(xml, "<upnp:album>", xmlEscape(valueFormat.format(itemValues)), "</upnp:album>");
                } else {
                    append(xml, "<upnp:album>", xmlEscape(completeAlbum.getTitle()), "</upnp:album>");
                }
            }
        }
    }

    /**
     * For each tag in artistRoles, writes upnp:artist elements whose role is the tag name. An
     * album-artist tag beyond the per-item tags comes from the complete album, is written only
     * when its artist type is 3 or 4, and always uses the role "AlbumArtist".
     */
    private void addArtistRoleTags(StringBuilder xml, ItemAlbum album) {
        for (int roleIx = 0; roleIx < artistRoles.length; roleIx++) {
            int tagID = artistRoles[roleIx];
            if (ALBUMARTIST_TAG == tagID && ALBUMARTIST_TAG >= numItemTags) {
                // album must be a CompleteAlbum or an Item here, since any other ItemAlbum fails
                // the cast.
                CompleteAlbum completeAlbum = album instanceof CompleteAlbum ? (CompleteAlbum) album
                        : ((Item) album).getCompleteAlbum();
                if (completeAlbum != null) {
                    IdentityString artist = completeAlbum.getArtist();
                    if (artist != null) {
                        byte artistType = completeAlbum.getArtistType();
                        if (artistType == 4 || artistType == 3) {
                            if (artist instanceof IdentityStringCustom) {
                                // A custom value is written as its display value rather than its
                                // stored form.
                                artist = ((IdentityStringCustom) artist).getDisplayValue();
                            }
                            append(xml, "<upnp:artist role=\"AlbumArtist\">", xmlEscape(artist.toString()),
                                    "</upnp:artist>");
                        }
                    }
                }
            } else if (getTagOption(tagID, "display.multiTag") == OPTION_ENABLE) {
                IdentityStringListNoDup tagValues = new IdentityStringListNoDup();
                album.copyValuesFirstTag(tagID, tagValues, 2);
                for (int ix = 0; ix < tagValues.size(); ix++) {
                    append(xml, "<upnp:artist role=\"", itemTagNames.get(tagID), "\">",
                            xmlEscape(tagValues.get(ix).toString()), "</upnp:artist>");
                }
            } else {
                TagValueFormat valueFormat = displayFormats[tagID];
                ArrayList<IdentityString> itemValues = valueFormat.copyValues(album, 2);
                if (itemValues.size() > 0) {
                    append(xml, "<upnp:artist role=\"", itemTagNames.get(tagID), "\">",
                            xmlEscape(valueFormat.format(itemValues)), "</upnp:artist>");
                }
            }
        }
    }

    /**
     * Text counterpart of one role in addArtistRoleTags; it returns null when nothing applies, and
     * in multi-value mode each value is followed by '^'.
     */
    private String getArtistRoleSearchValue(int tagID, ItemAlbum album) {
        String searchValue = null;
        if (ALBUMARTIST_TAG == tagID && ALBUMARTIST_TAG >= numItemTags) {
            CompleteAlbum completeAlbum = album instanceof CompleteAlbum ? (CompleteAlbum) album
                    : ((Item) album).getCompleteAlbum();
            if (completeAlbum != null) {
                IdentityString artist = completeAlbum.getArtist();
                if (artist != null) {
                    byte artistType = completeAlbum.getArtistType();
                    if (artistType == 4 || artistType == 3) {
                        if (artist instanceof IdentityStringCustom) {
                            artist = ((IdentityStringCustom) artist).getDisplayValue();
                        }
                        searchValue = artist.toString();
                    }
                }
            }
        } else if (getTagOption(tagID, "display.multiTag") == OPTION_ENABLE) {
            IdentityStringListNoDup tagValues = new IdentityStringListNoDup();
            album.copyValuesFirstTag(tagID, tagValues, 2);
            int size = tagValues.size();
            if (size > 0) {
                // values separated by '^'
                StringBuilder values = new StringBuilder();
                for (int ix = 0; ix < size; ix++) {
                    values.append(tagValues.get(ix).toString());
                    values.append('^');
                }
                searchValue = values.toString();
            }
        } else {
            TagValueFormat valueFormat = displayFormats[tagID];
            ArrayList<IdentityString> itemValues = valueFormat.copyValues(album, 2);
            if (itemValues.size() > 0) {
                searchValue = valueFormat.format(itemValues);
            }
        }
        return searchValue;
    }

    /**
     * Each artist value is written twice, as upnp:artist and as dc:creator with the same escaped
     * text; unlike genre and label, ARTIST_TAG is not checked for -1.
     */
    private void addArtistCreatorTags(StringBuilder xml, ItemAlbum album) {
        if (getTagOption(ARTIST_TAG, "display.multiTag") == OPTION_ENABLE) {
            IdentityStringListNoDup tagValues = new IdentityStringListNoDup();
            album.copyValuesFirstTag(ARTIST_TAG, tagValues, 2);
            for (int ix = 0; ix < tagValues.size(); ix++) {
                IdentityString value = tagValues.get(ix);
                append(xml, "<upnp:artist>", xmlEscape(value.toString()), "</upnp:artist>");
                append(xml, "<dc:creator>", xmlEscape(value.toString()), "</dc:creator>");
            }
        } else {
            TagValueFormat valueFormat = displayFormats[ARTIST_TAG];
            ArrayList<IdentityString> itemValues = valueFormat.copyValues(album, 2);
            if (itemValues.size() > 0) {
                String escaped = xmlEscape(valueFormat.format(itemValues));
                append(xml, "<upnp:artist>", escaped, "</upnp:artist>");
                append(xml, "<dc:creator>", escaped, "</dc:creator>");
            }
        }
    }

    /**
     * Same per-role handling as addArtistRoleTags, written as upnp:author, with no album-artist
     * special case.
     */
    private void addAuthorRoleTags(StringBuilder xml, ItemAlbum album) {
        for (int roleIx = 0; roleIx < authorRoles.length; roleIx++) {
            int tagID = authorRoles[roleIx];
            if (getTagOption(tagID, "display.multiTag") == OPTION_ENABLE) {
                IdentityStringListNoDup tagValues = new IdentityStringListNoDup();
                album.copyValuesFirstTag(tagID, tagValues, 2);
                for (int ix = 0; ix < tagValues.size(); ix++) {
                    append(xml, "<upnp:author role=\"", itemTagNames.get(tagID), "\">",
                            xmlEscape(tagValues.get(ix).toString()), "</upnp:author>");
                }
            } else {
                TagValueFormat valueFormat = displayFormats[tagID];
                ArrayList<IdentityString> itemValues = valueFormat.copyValues(album, 2);
                if (itemValues.size() > 0) {
                    append(xml, "<upnp:author role=\"", itemTagNames.get(tagID), "\">",
                            xmlEscape(valueFormat.format(itemValues)), "</upnp:author>");
                }
            }
        }
    }

    /**
     * Writes dc:publisher from LABEL_TAG and writes nothing when that tag is -1.
     */
    private void addPublisherTags(StringBuilder xml, ItemAlbum album) {
        if (LABEL_TAG != -1) {
            if (getTagOption(LABEL_TAG, "display.multiTag") == OPTION_ENABLE) {
                IdentityStringListNoDup tagValues = new IdentityStringListNoDup();
                album.copyValuesFirstTag(LABEL_TAG, tagValues, 2);
                for (int ix = 0; ix < tagValues.size(); ix++) {
                    append(xml, "<dc:publisher>", xmlEscape(tagValues.get(ix).toString()), "</dc:publisher>");
                }
            } else {
                TagValueFormat valueFormat = displayFormats[LABEL_TAG];
                ArrayList<IdentityString> itemValues = valueFormat.copyValues(album, 2);
                if (itemValues.size() > 0) {
                    append(xml, "<dc:publisher>", xmlEscape(valueFormat.format(itemValues)), "</dc:publisher>");
                }
            }
        }
    }

    /**
     * Held per tag in customTagRules and applied by cachedTagValue when getIdentityValue finds
     * rules for the tag; customType is stored for subclasses.
     */
    private abstract class CustomTagRule {
        protected int customType;

        public CustomTagRule(int customType) {
            this.customType = customType;
        }

        public abstract IdentityString createIdentityValue(int tagIndex,
                                                            String tagValue, byte[] match);
    }

    // compared by reference with the result of getTagOption
    static private final String OPTION_ENABLE = new String("+");

    @SuppressWarnings("serial")
    private class IdentityStringListNoDup extends ArrayList<IdentityString> {
        /**
         * Skips a value only when that very object is already in the list (== comparison over a
         * full scan) and returns false for it; otherwise it returns the result of add.
         */
        public boolean addNoDup(IdentityString value) {
            int ix;

            // do we already have this value?
            for (ix = 0; ix < size(); ix++) {
                if (get(ix) == value)
                    return false;
            }
            return add(value);
        }
    }

    /**
     * A tag value that exposes its bytes, a key and a collation, and can be compared by value, by
     * raw bytes, alphabetically or numerically.
     */
    private interface IdentityString {

        public byte[] getBytes();

        int getKey();

        public boolean equalsValue(IdentityString other);

        public boolean compareEqual(byte[] valCmp);

        public int compareAlpha(IdentityString other);

        public int compareNumeric(IdentityString other);

        int getCollation();
    }

}
