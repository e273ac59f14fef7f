/*
 * Groups audio items into albums and settles one album artist for each album from the artist
 * values its items carry. CompleteAlbum holds items and resolves the artist as items arrive
 * (addAudioItem) or when albums are merged (mergeContents). AlbumSet adds discs stored by disc
 * number, and each AlbumDisc points back to its set. Artist values are compared by reference, and
 * the shared ALBUMARTIST_ERROR marker records an unresolved conflict, after which album-artist
 * tags are stripped from the affected items. AllItemsComparator gives one overall item order, and
 * otherAlbumsSameTitle, filled by addAlbumSameTitle, is what getNextArtistMatch walks to find
 * same-titled albums with a matching artist.
 */
package com.lansalor;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Map;

import org.midaza.Component;
import org.midaza.Log;
import org.midaza.PropertyCallback;
import org.midaza.PropertyListener;

public class Server implements Component, PropertyCallback, PropertyListener {

    /**
     * Tag indices select which tag a call refers to; a DATE_TAG of -1 makes every getDate in this
     * class return null without looking at items.
     */
    private int DATE_TAG;
    private int ALBUMARTIST_TAG;
    private int ARTIST_TAG;
    private int ALBUM_TAG;
    private int DISCSUBTITLE_TAG;
    private int COMMENT_TAG;
    /**
     * Conflict marker, compared with == everywhere, so only this exact object counts as the error
     * state.
     */
    private IdentityString ALBUMARTIST_ERROR;
    private Log log;
    /**
     * Tags are removed from items only when ALBUMARTIST_TAG is below this count.
     */
    private int numItemTags;
    private ArrayList<IdentityString> allFolders;
    /**
     * Chooses compareNumeric over compareAlpha for every string key in AllItemsComparator.
     */
    private boolean numericSort;
    /**
     * Keyed by album object; each list holds the other albums registered through
     * addAlbumSameTitle, in insertion order.
     */
    private Map<CompleteAlbum, ArrayList<CompleteAlbum>> otherAlbumsSameTitle;

    private class IdentityStringListNoDup extends ArrayList<IdentityString> {
        // duplicates are detected by identity, not by value
        public boolean addNoDup(IdentityString value) {
            // The scan is linear, so adding n values costs O(n²); two distinct objects with equal
            // bytes are both kept.
            for (int i = 0; i < size(); i++) {
                if (get(i) == value) {
                    return false;
                }
            }
            return add(value);
        }
    }
    
    /**
     * Orders items by title, then artist value, then date sort key, then cache location, and
     * finally Group before AudioItem; a null key at any level sorts after a non-null one.
     */
    private class AllItemsComparator implements Comparator<Item> {
        public int compare(Item item1, Item item2) {
            if (item1 == null || item2 == null) {
                throw new NullPointerException("can't compare null");
            }
            // Equal items return 0 at once, so none of the later keys or the error log are reached
            // for them.
            if (item1.equals(item2)) {
                return 0;
            }
            int cmp; 

            IdentityString s1 = item1.getIdentityTitle();
            IdentityString s2 = item2.getIdentityTitle();
            if (s1 != null) {
                if (s2 == null) {    // null sorts after other values
                    return -1;        
                }
                if ((cmp = (numericSort ? s1.compareNumeric(s2) : s1.compareAlpha(s2))) != 0) {
                    return cmp;
                }
            }
            else if (s2 != null) {
                return 1;
            }

            s1 = item1.getArtistValue();
            s2 = item2.getArtistValue();
            if (s1 != null) {
                if (s2 == null) {    // null sorts after other values
                    return -1;        
                }
                if ((cmp = (numericSort ? s1.compareNumeric(s2) : s1.compareAlpha(s2))) != 0) {
                    return cmp;
                }
            }
            else if (s2 != null) {
                return 1;
            }

            s1 = item1.getDateSort();
            s2 = item2.getDateSort();
            if (s1 != null) {
                if (s2 == null) {    // null sorts after other values
                    return -1;        
                }
                if ((cmp = (numericSort ? s1.compareNumeric(s2) : s1.compareAlpha(s2))) != 0) {
                    return cmp;
                }
            }
            else if (s2 != null) {
                return 1;
            }

            // When all string keys tie, the cache location decides, smaller location first.
            int l1 = item1.getCacheLocation();
            int l2 = item2.getCacheLocation();
            if (l1 != l2) {
                return (int)((long)l1 - l2);
            }
            // A Group sorts before an AudioItem with the same cache location
            if (item1 instanceof Group && item2 instanceof AudioItem) {
                return -1;
            }
            if (item1 instanceof AudioItem && item2 instanceof Group) {
                return 1;
            }
             
            // Two different items that tie on every key and type are reported as an internal error
            // and still treated as equal.
            log.error("LansaLor internal error: all items comparison failed for " + item1 + " and " + item2 + ", item1 title: " + item1.getTitle());
            return 0;
        }
    }
    
    /**
     * Lets callers read album-level values without caring whether an album is a plain album, a set
     * or a disc.
     */
    private interface ItemAlbum {
        public String getTitle();
        public IdentityString getFirstTagValue(int tag);
        public void copyValuesNoDup(int tag, IdentityStringListNoDup list, int valueIndex);
        public void copyValuesFirstTag(int tag, IdentityStringListNoDup list, int valueIndex);
    }
    
    /**
     * Code in this class compares these by reference (==) for identity and uses equalsValue only
     * where value equality is wanted.
     */
    private interface IdentityString {
        public byte[] getBytes();
        public int getKey();
        public boolean equalsValue(IdentityString val);
        public boolean compareEqual(byte[] b);
        public int compareAlpha(IdentityString key);
        public int compareNumeric(IdentityString key);
        public int getCollation();
    }

    /**
     * An album built from a folder value; items are kept in the inherited list, and artist state
     * is read and written through getArtist, getArtistType and setAlbumArtist.
     */
    private class CompleteAlbum extends Album implements ItemAlbum {
        
        /**
         * Stays -1 until setKey is called; getKey logs an error in that case but still returns -1.
         */
        private int key = -1;
        
        public CompleteAlbum(IdentityString folder) {
            super(folder);
        }
        
        @Override
        public CompleteAlbum getCompleteAlbum() {
            return this;
        }

        public boolean isComplete() {
            return true;
        }

        public int getKey() {
            if (key < 0) log.error("LansaLor internal error: key not found for album " + getTitle());
            return key;
        }

        public void setKey(int key) {
            this.key = key;
        }
        
        public int totalSize() {
            return size();
        }

        /**
         * Returns the first non-null date found among the items, in list order.
         */
        public String getDate() {
            if (DATE_TAG == -1) {
                return null;
            }
            String date;
            for (int i = 0; i < size(); i++) {
                if ((date = get(i).getDate()) != null) {
                    return date;
                }
            }
            return null;
        }

        /**
         * A plain album has no disc number or subtitle; AlbumDisc overrides both.
         */
        public int getDiscNum() {
            return 0;
        }

        public IdentityString getDiscSubtitle() {
            return null;
        }

        // artist type 4 is ALBUMARTIST, 3 is ALBUM ARTIST
        public IdentityString getAlbumArtist() {
            // Any other artist type yields null even when an artist value is present.
            byte artistType = getArtistType();
            if (artistType != 4 && artistType != 3) {
                return null;
            }
            return getArtist();
        }

        /**
         * The album tag is answered from the album's own title; any other tag comes from the first
         * item that has a value for it.
         */
        public IdentityString getFirstTagValue(int tag) {
            if (tag == ALBUM_TAG) {
                return getIdentityTitle();
            }
            IdentityString groupValue;
            for (int i = 0; i < size(); i++) {
                if ((groupValue = get(i).getFirstTagValue(tag)) != null) {
                    return groupValue;
                }
            }
            return null;
        }
        
        /**
         * Unlike copyValuesNoDup, the album title is appended with add, so the same reference can
         * end up in the list twice.
         */
        public void copyValuesFirstTag(int tag, IdentityStringListNoDup list, int valueIndex) {
            if (tag == ALBUM_TAG) {
                IdentityString groupValue = getIdentityTitle();
                if (groupValue instanceof IdentityStringCustom) {
                    // A custom identity string supplies the variant picked by valueIndex instead
                    // of itself.
                    list.add(((IdentityStringCustom)groupValue).getValueCustom(valueIndex));
                }
                else {
                    list.add(groupValue);
                }
            }
            else {
                copyValuesNoDup(tag, list, valueIndex);
            }
        }

        public void copyValuesNoDup(int tag, IdentityStringListNoDup list, int valueIndex) {
            if (tag == ALBUM_TAG) {
                IdentityString groupValue = getIdentityTitle();
                if (groupValue instanceof IdentityStringCustom) {
                    list.addNoDup(((IdentityStringCustom)groupValue).getValueCustom(valueIndex));
                }
                else {
                    list.addNoDup(groupValue);
                }
            }
            else {
                // The size is taken before copying so that, for COMMENT_TAG, the loop stops at the
                // first item that adds anything; for other tags every item contributes.
                int count = list.size();
                for (int i = 0; i < size(); i++) {
                    get(i).copyValuesNoDup(tag, list, valueIndex);
                    if (tag == COMMENT_TAG && list.size() > count) {
                        break; // only takes the first non-empty Comment
                    }
                }
            }
        }

        /**
         * No artist value at all clears the album artist; one reference shared by every item
         * becomes the single artist; otherwise a combined display value is stored as multiple
         * artists.
         */
        public void createArtistValue() {
            IdentityString groupValue = getFirstValue(ARTIST_TAG);
            if (groupValue == null) {
                setAlbumArtist(null);
            }
            else if (compareArtistValues(groupValue)) {
                log.debug("album=" + getTitle() + " singleArtist=" + groupValue);
                setSingleArtist(groupValue);
            }
            else {
                groupValue = getArtistDisplayValue(this);
                log.debug("album=" + getTitle() + " multipleArtists=" + groupValue);
                setMultipleArtists(groupValue);
            }
        }
        
        /**
         * Uses reference equality, so an empty album returns true for any value.
         */
        protected boolean compareArtistValues(IdentityString artistValue) {
            for (int i = 0; i < size(); i++) {
                if (artistValue != get(i).getArtistValue()) {
                    return false;
                }
            }
            return true;
        }
        
        /**
         * Resolves the album artist from a new item's value and type, where a higher type outranks
         * a lower one. Example: the album holds X with type 3 and an item brings Y with type 4, so
         * the existing items lose their tags, Y with type 4 becomes the artist and the item goes
         * first; if Y came with type 3 instead, the conflict is logged and ALBUMARTIST_ERROR is
         * stored.
         */
        public void addAudioItem(AudioItem audioFile, IdentityString groupValue, byte artistType, int pictureLocation) {
            // Used only for the title in warnings; for a disc this is the owning set.
            CompleteAlbum album = getCompleteAlbum();
            // Items without a value, or with a weaker type than the current one, are appended
            // without touching the artist.
            if (groupValue == null || artistType < getArtistType()) {
                add(audioFile);
            }
            else if (groupValue == ALBUMARTIST_ERROR) {
                if (getArtist() != ALBUMARTIST_ERROR) {
                    setAlbumArtist(ALBUMARTIST_ERROR, artistType);
                    removeAlbumArtistTags();
                }
                else if (artistType > getArtistType()) {
                    setArtistType(artistType);
                }
                add(audioFile);
            }
            else if (getArtist() == null) {
                setAlbumArtist(groupValue, artistType);
                // Items that supplied the album artist go to the front, so get(0) names the first
                // conflicting item in the warnings below.
                add(0, audioFile);
            }
            else if (artistType > getArtistType()) {
                if (getArtist() != groupValue && getArtist() != ALBUMARTIST_ERROR) {
                    removeAlbumArtistTags();
                }
                setAlbumArtist(groupValue, artistType);
                add(0, audioFile);
            }
            else {
                if (getArtist() != groupValue && getArtist() != ALBUMARTIST_ERROR) {
                    log.warning("Warning: conflicting " + (artistType == 4 ? "ALBUMARTIST" : "ALBUM ARTIST") + " values ignored for album " + album.getTitle());
                    if (this instanceof AlbumDisc) {
                        log.warning(" on disc " + ((AlbumDisc)this).getDiscNum());
                    }
                    log.warning(" first conflicting value: " + getArtist());
                    log.warning(" first conflicting item: " + get(0).getTitle());
                    log.warning(" second conflicting value: " + groupValue);
                    log.warning(" second conflicting item: " + audioFile.getTitle());
                    setAlbumArtist(ALBUMARTIST_ERROR);
                    // The new item is not in the list yet, so removeAlbumArtistTags would miss it;
                    // its tag is removed here.
                    if (ALBUMARTIST_TAG < numItemTags) {
                        audioFile.removeTag(ALBUMARTIST_TAG);
                    }
                    removeAlbumArtistTags();
                }
                add(audioFile);
            }
            audioFile.setAlbumPart(this);
            // Any non-zero picture location makes this item the picture item, so a later item with
            // a picture replaces an earlier one.
            if (pictureLocation != 0) {
                setPictureItem(audioFile);
            }
        }

        public void removeAlbumArtistTags() {
            if (ALBUMARTIST_TAG < numItemTags) {
                for (int i = 0; i < size(); i++) {
                    get(i).removeTag(ALBUMARTIST_TAG);
                }
            }
        }

        /**
         * Resolves artists first, then moves the other album's items here. With equal types: a
         * null artist adopts the other's, the error state wins over a value, and two different
         * values become ALBUMARTIST_ERROR with tags stripped on both sides. A higher type on the
         * other album replaces ours; a lower one with a different non-error value only has its
         * tags stripped.
         */
        public void mergeContents(CompleteAlbum otherAlbum) {
            IdentityString artist1 = otherAlbum.getArtist();
            if (artist1 != null) {
                IdentityString artist0 = getArtist();
                if (otherAlbum.getArtistType() == getArtistType()) {
                    if (artist0 == null) {
                        setAlbumArtist(artist1);
                    }
                    else if (artist0 == ALBUMARTIST_ERROR) {
                        if (artist1 != ALBUMARTIST_ERROR) {
                            otherAlbum.removeAlbumArtistTags();
                        }
                    }
                    else if (artist1 == ALBUMARTIST_ERROR) {
                        setAlbumArtist(ALBUMARTIST_ERROR);
                        removeAlbumArtistTags();
                    }
                    else if (artist1 != artist0) {
                        log.warning("Warning: conflicting " + (getArtistType() == 4 ? "ALBUMARTIST" : "ALBUM ARTIST") + " values ignored for album " + getCompleteAlbum().getTitle());
                        log.warning(" " + (this instanceof AlbumDisc ? "disc " + ((AlbumDisc)this).getDiscNum() : "album") + ": " + getArtist());
                        log.warning(" " + (otherAlbum instanceof AlbumDisc ? "disc " + ((AlbumDisc)otherAlbum).getDiscNum() : "album") + ": " + otherAlbum.getArtist());
                        setAlbumArtist(ALBUMARTIST_ERROR);
                        removeAlbumArtistTags();
                        otherAlbum.removeAlbumArtistTags();
                    }
                }
                else if (otherAlbum.getArtistType() > getArtistType()) {
                    if (artist0 != ALBUMARTIST_ERROR && artist0 != null && artist0 != artist1) {
                        removeAlbumArtistTags();
                    }
                    setAlbumArtist(artist1);
                    setArtistType(otherAlbum.getArtistType());
                }
                else if (artist1 != ALBUMARTIST_ERROR && artist1 != artist0) {
                    otherAlbum.removeAlbumArtistTags();
                }
            }
            // Each moved item is re-pointed to this album and must be an AudioItem, or the cast
            // throws.
            for (int i = 0; i < otherAlbum.size(); i++) {
                ((AudioItem)otherAlbum.get(i)).setAlbumPart(this);
            }
            getItems().addAll(otherAlbum.getItems());
            AudioItem picture = otherAlbum.getPictureItem();
            if (picture != null) {
                setPictureItem(picture);
            }
            // The other album's picture location is taken only when this album has none.
            if (getPictureLocation() == 0) {
                setPictureLocation(otherAlbum.getPictureLocation());
            }
        }

        public int numDiscs() {
            return 0;
        }
        
        // This method starts the search after cursor
        public CompleteAlbum getNextArtistMatch(CompleteAlbum original, CompleteAlbum cursor) {
            CompleteAlbum album0; 
            // The original's value is computed once and compared with equalsIdentityValue for each
            // candidate.
            IdentityString originalValue = original.getArtistMatchValue();
            if (cursor == null) {
                if (equalsIdentityValue(getArtistMatchValue(), originalValue))  {
                    return this;
                }
            }
            else if (cursor == this) {
                cursor = null;
            }
            ArrayList<CompleteAlbum> matches = otherAlbumsSameTitle.get(this);
            if (matches == null) {
                return null;
            }
            for (int i = 0; i < matches.size(); i++) {
                if (cursor == null) { 
                    if (equalsIdentityValue((album0 = matches.get(i)).getArtistMatchValue(), originalValue))  {
                        return album0;
                    }
                }
                else if ((album0 = matches.get(i)) == cursor) {
                    cursor = null;
                }
            }
            return null;
        }

        /**
         * Uses the album artist unless it is null or the error marker; then the items must all
         * agree on computeArtistValue by reference or null is returned. A null item value does not
         * break agreement, because the next item's value simply becomes the candidate.
         */
        protected IdentityString getArtistMatchValue() {
            IdentityString groupValue = getArtist();
            if (groupValue == null || groupValue == ALBUMARTIST_ERROR) {
                groupValue = null;
                for (int i = 0; i < size(); i++) {
                    IdentityString itemArtist = get(i).computeArtistValue();
                    if (groupValue == null) {
                        groupValue = itemArtist;
                    }
                    else if (itemArtist == groupValue) {
                        continue;
                    }
                    else return null;
                }
            }
            return groupValue;
        }

        /**
         * The list is created on first use, and the same album can be added more than once.
         */
        public void addAlbumSameTitle(CompleteAlbum otherAlbum) {
            ArrayList<CompleteAlbum> albumList = otherAlbumsSameTitle.get(this);
            if (albumList == null) {
                albumList = new ArrayList<CompleteAlbum>();
                otherAlbumsSameTitle.put(this, albumList);
            }
            albumList.add(otherAlbum);
        }
        
        /**
         * The folder is found through the first item's folder index. Example: a folder named "Rock
         * ['live']" gives "['live']"; names of four characters or fewer, or without the ending
         * quote and bracket, give null.
         */
        public String getMatchFilter() {
            Item item = getFirstItem();
            String s1 = allFolders.get(item.getFolderIndex()).toString();
            // returns the trailing ['...'] suffix of the folder name, if present
            if (s1.length() > 4 && s1.charAt(s1.length() - 1) == ']' && s1.charAt(s1.length() - 2) == '\'') {
                int i = s1.lastIndexOf("['");
                if (i != -1) {
                    return s1.substring(i);
                }
            }
            return null;
        }
        
    }
    
    /**
     * A set keeps some items directly plus discs stored at index discNum - 1, with null entries
     * for missing disc numbers; most methods look at its own items first and then each present
     * disc in order.
     */
    private class AlbumSet extends CompleteAlbum {
        
        private ArrayList<AlbumDisc> discs;
        /**
         * -1 until setSingleDisc is called; the value is narrowed to a short when stored.
         */
        private short singleDisc = -1;
        private boolean part;
        
        public AlbumSet(IdentityString folder) {
            super(folder);
        }

        public int totalSize() {
            int totalSize = size();
            if (discs != null) {
                AlbumDisc disc;
                for (int i = 0; i < discs.size(); i++) {
                    if ((disc = discs.get(i)) != null) {
                        totalSize += disc.size();
                    }
                }
            }
            return totalSize;
        }

        /**
         * With discs present, a new list holds the set's own items followed by each disc's items;
         * otherwise the set's item list is returned.
         */
        public ArrayList<Item> getAllItems() {
            if (discs != null) {
                ArrayList<Item> albumItems = new ArrayList<Item>();
                albumItems.addAll(getItems());
                AlbumDisc disc;
                for (int i = 0; i < discs.size(); i++) {
                    if ((disc = discs.get(i)) != null) {
                        albumItems.addAll(disc.getItems());
                    }
                }
                return albumItems;
            }
            return getItems();
        }
    
        /**
         * All own items and every present disc must share the given reference.
         */
        protected boolean compareArtistValues(IdentityString artistValue) {
            if (!super.compareArtistValues(artistValue)) {
                return false;
            }
            if (discs != null) {
                for (int i = 0; i < discs.size(); i++) {
                    AlbumDisc disc = discs.get(i);
                    if (disc != null && !disc.compareArtistValues(artistValue)) {
                        return false;
                    }
                }
            }
            return true;
        }
        
        public String getDate() {
            if (DATE_TAG == -1) {
                return null;
            }
            String date;
            if ((date = super.getDate()) != null) {
                return date;
            }
            if (discs != null) {
                AlbumDisc disc;
                for (int i = 0; i < discs.size(); i++) {
                    if ((disc = discs.get(i)) != null && (date = disc.getDate()) != null) {
                        return date;
                    }
                }
            }
            return null;
        }

        public void copyValuesNoDup(int tag, IdentityStringListNoDup list, int valueIndex) {
            int count = list.size();
            super.copyValuesNoDup(tag, list, valueIndex);
            // The album tag is skipped for discs because super already added the set's own title.
            if (discs != null && tag != ALBUM_TAG && !(tag == COMMENT_TAG && list.size() > count)) {
                AlbumDisc disc;
                // The count is taken before the set's own items are copied, so for COMMENT_TAG a
                // comment found there skips the discs; otherwise the first disc that adds one stops the loop.
                for (int i = 0; i < discs.size(); i++) {
                    if ((disc = discs.get(i)) != null) {
                        disc.copyValuesNoDup(tag, list, valueIndex);
                        if (tag == COMMENT_TAG && list.size() > count) {
                            break; 
                        }
                    }
                }
            }
        }

        /**
         * Returns the first own item, otherwise the first item of the lowest-numbered disc
         * present.
         */
        protected Item getFirstItem() {
            if (size() > 0) {
                return get(0);
            }
            if (discs != null) {
                AlbumDisc disc;
                for (int i = 0; i < discs.size(); i++) {
                    if ((disc = discs.get(i)) != null) {
                        return disc.get(0);
                    }
                }
            }
            return null;
        }
    
        /**
         * Own items are searched first; discs are tried in disc-number order only when that finds
         * nothing.
         */
        public IdentityString getFirstValue(int tag) {
            IdentityString groupValue = super.getFirstValue(tag);
            if (groupValue == null && discs != null) {
                AlbumDisc disc;
                for (int i = 0; i < discs.size(); i++) {
                    if ((disc = discs.get(i)) != null && (groupValue = disc.getFirstValue(tag)) != null) {
                        return groupValue;
                    }
                }
            }
            return groupValue;
        }
        
        public int numDiscs() {
            return discs == null ? 0 : discs.size();
        }
        
        /**
         * computeAlbumArtist(false) lets disc album artists count without changing the set, and
         * the agreement check then runs over own items and all disc items together.
         */
        protected IdentityString getArtistMatchValue() {
            IdentityString groupValue = computeAlbumArtist(false);
            if (groupValue == null || groupValue == ALBUMARTIST_ERROR) {
                groupValue = null;
                for (int i = 0; i < size(); i++) {
                    IdentityString itemArtist = get(i).computeArtistValue();
                    if (groupValue == null) {
                        groupValue = itemArtist;
                    }
                    else if (itemArtist == groupValue) {
                        continue;
                    }
                    else return null;
                }
                if (discs != null) {
                    AlbumDisc disc; 
                    for (int i = 0; i < discs.size(); i++) {
                        if ((disc = discs.get(i)) != null) {
                            for (int j = 0; j < disc.size(); j++) {
                                IdentityString itemArtist = disc.get(j).computeArtistValue();
                                if (groupValue == null) {
                                    groupValue = itemArtist;
                                }
                                else if (itemArtist == groupValue) {
                                    continue;
                                }
                                else return null;
                            }
                        }
                    }
                }
            }
            return groupValue;
        }
        
        /**
         * Folds the discs' album artists into the set's. A disc with the same type fills a null
         * artist or passes on the error marker; a different non-error value is only logged. A disc
         * with a higher type wins outright, and lower types are ignored. Example: the set has
         * none, disc 1 gives X with type 4, disc 2 gives Y with type 4, so X is kept and an error
         * is logged.
         */
        public IdentityString computeAlbumArtist(boolean setAlbumArtist) {
            IdentityString artist0 = getArtist();
            byte artistType = getArtistType();
            boolean update = false;
            if (discs != null) {
                AlbumDisc disc;
                for (int i = 0; i < discs.size(); i++) {
                    if ((disc = discs.get(i)) != null) {
                        if (disc.getArtist() != null) {
                            if (disc.getArtistType() == artistType) {
                                if (artist0 == null) {
                                    artist0 = disc.getArtist();
                                    update = true;
                                }
                                else if (artist0 != ALBUMARTIST_ERROR) {
                                    if (disc.getArtist() == ALBUMARTIST_ERROR) {
                                         artist0 = ALBUMARTIST_ERROR;
                                         update = true;
                                    }
                                    else if (disc.getArtist() != artist0) {
                                        log.error("LansaLor internal error: unresolved albumArtist conflict in album set " + getTitle());
                                    }
                                }
                            }
                            else if (disc.getArtistType() > artistType) {
                                artist0 = disc.getArtist();
                                artistType = disc.getArtistType();
                                update = true;
                            }
                        }
                    }
                }
                // Stored only when requested and something changed, so getArtistMatchValue can
                // call this without side effects.
                if (update  && setAlbumArtist) {
                    setAlbumArtist(artist0, artistType);
                }
            }
            return artist0;
        }
        
        public AlbumDisc getDisc(int discNum) {
            // Disc numbers start at 1; a gap yields null.
            return discs.get(discNum - 1); 
        }

        public int getSingleDisc() {
            return singleDisc;
        }
        
        public void setSingleDisc(int discNum) {
            singleDisc = (short)discNum;
        }
        
        public boolean isPart() {
            return part;
        }
        
        public void setPart(boolean part) {
            this.part = part;
        }
        
        /**
         * Pads the list with nulls up to the disc number. Example: an empty set given disc 3
         * becomes [null, null, disc3]; adding another disc 3 overwrites it.
         */
        public synchronized void addDisc(AlbumDisc disc) {
            if (discs == null) {
                discs = new ArrayList<AlbumDisc>();
            }
            int discNum = disc.getDiscNum();
            while (discs.size() < discNum) {
                discs.add(null);
            }
            discs.set(discNum - 1, disc);
            disc.setCompleteAlbum(this);
        }
        
        /**
         * Flattens every disc into the set's own items, offsetting each disc's track numbers by
         * the track number of the set's last item at the moment that disc starts. Example: own
         * items end at 10 and disc 1 has tracks 1 to 5, so they become 11 to 15 and disc 2 is
         * offset by 15. discs must be non-null here, and it is null afterwards.
         */
        public void mergeDiscs() {
            for (int i = 0; i < discs.size(); i++) {
                int adjustTrackNum = (size() == 0 ? 0 : get(size() - 1).getTrackNumber());
                AlbumDisc disc;
                if ((disc = discs.get(i)) != null) {
                    for (int j = 0; j < disc.size(); j++) {
                        AudioItem audioFile = (AudioItem)disc.get(j);
                        audioFile.setTrackNumber(audioFile.getTrackNum() + adjustTrackNum);
                        audioFile.setAlbumPart(this);
                        add(audioFile);
                    }
                }
            }
            discs = null;
        }
    }

    /**
     * A disc whose title is its disc title; it belongs to an AlbumSet that addDisc assigns, and
     * until then getCompleteAlbum returns null.
     */
    private class AlbumDisc extends CompleteAlbum {
        private int discNum;
        private IdentityString discTitle;
        private AlbumSet albumSet;
        
        public AlbumDisc(IdentityString discTitle, int discNum) {
            super(discTitle);
            this.discNum = discNum;
            this.discTitle = discTitle;
        }

        public CompleteAlbum getCompleteAlbum() {
            return albumSet;
        }
        
        public void setCompleteAlbum(AlbumSet albumSet)  {
            this.albumSet = albumSet;
        }
        
        /**
         * Only an untitled disc gets the default value "Disc " plus its number.
         */
        public void setDefaultTitle() {
            if (getIdentityTitle() == null) {
                setIdentityTitle(getIdentityValue(DISCSUBTITLE_TAG, "Disc " + discNum));  
            }
        }
        
        public IdentityString getDiscTitle() {
            return discTitle;
        }

        /**
         * Keeps the disc title and the album title pointing at the same value.
         */
        public void setDiscTitle(IdentityString discTitle) {
            this.discTitle = discTitle;
            setIdentityTitle(discTitle);
        }

        public int getDiscNum() {
            return discNum;
        }

        public IdentityString getDiscSubtitle() {
            return discTitle;
        }

        /**
         * Reads through to the owning set, so the set must be assigned first.
         */
        public IdentityString getAlbumArtist() {
            return albumSet.getAlbumArtist();
        }
        
    }
            
}
